package Extensions;

import static org.junit.Assert.assertEquals;

import RunLoop.CRun;
import RunObjects.CExtension;
import Runtime.MMFRuntime;

import example.WebView2Example;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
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

	@Test
	public void loadUrlIsReported()
	{
		assertEquals("extensions.webview2", runtime.getPackageName());
		rh.action(ho, CRunWebView2.LOADURL, "https://example.org/page");
		assertEquals("https://example.org/page", rh.expression(ho, CRunWebView2.GETCURRENTURL).getString());
	}
}
