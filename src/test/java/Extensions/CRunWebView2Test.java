package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import RunLoop.CRun;
import RunObjects.CExtension;
import Runtime.MMFRuntime;

import example.WebView2Example;

import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebView.class)
public class CRunWebView2Test
{
	MMFRuntime	runtime;
	CRun		rh;
	CExtension	ho;

	@Before
	public void create()
	{
		runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
		rh = runtime.app.run;
		ho = rh.createObject(new CRunWebView2(), 10, 20, WebView2Example.properties(300, 200, 0));
		rh.loop();
	}

	WebView webView()
	{
		return (WebView) ho.ext.view;
	}

	// The engine's part: the page has loaded
	void finishPage(String url)
	{
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
	}

	// The page's part: once the object has sent this script, the page answers through HTMLOUT from its own thread
	void page(String script, Consumer<CRunWebView2.MyJavaScriptInterface> answer)
	{
		ShadowWebView web = shadowOf(webView());
		new Thread(() -> {
			long end = System.currentTimeMillis() + 3000;
			while (!script.equals(web.getLastLoadedUrl()) && System.currentTimeMillis() < end)
				Thread.yield();
			answer.accept((CRunWebView2.MyJavaScriptInterface) web.getJavascriptInterface("HTMLOUT"));
		}).start();
	}

	@Test
	public void loadUrlIsReported()
	{
		assertEquals("extensions.webview2", runtime.getPackageName());
		rh.action(ho, CRunWebView2.LOADURL, "https://example.org/page");
		assertEquals("https://example.org/page", rh.expression(ho, CRunWebView2.GETCURRENTURL).getString());
	}

	@Test
	public void tapGivesFocus()
	{
		assertFalse(webView().hasFocus());
		webView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(webView().hasFocus());
	}

	@Test
	public void destroyRemovesTheViewAndItsInterface()
	{
		WebView web = webView();
		rh.destroyObject(ho);
		assertNull(web.getParent());
		assertNull(shadowOf(web).getJavascriptInterface("HTMLOUT"));
	}

	@Test
	public void statusIsReadFromThePageAndRaisesItsChange()
	{
		finishPage("https://example.org/");
		page("javascript:window.HTMLOUT.GetStatus(window.status);", js -> js.GetStatus("Ready"));
		assertEquals("Ready", rh.expression(ho, CRunWebView2.GETSTATUSSTR).getString());
		assertTrue(rh.loop().contains(CRunWebView2.ONSTATUSCHANGE));
	}
}
