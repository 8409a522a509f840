package Extensions;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import RunLoop.CRun;
import RunObjects.CExtension;
import Runtime.MMFRuntime;

import example.WebView2Example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWebView;

/**
 * EngineWebView is installed as the shadow of every WebView here, so the views get real focus,
 * frames and measuring, plus the progress, scale and page size the tests set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebView.class)
public class CRunWebView2Test
{
	/**
	 * The fine location permission, which the geolocation test expects the object to request and
	 * later grants to the application.
	 */
	static final String				FINE	= "android.permission.ACCESS_FINE_LOCATION";
	/**
	 * Set afresh by start before each test; ho is the object under test, and the location test
	 * replaces it with a second one.
	 */
	ActivityController<MMFRuntime>	controller;
	MMFRuntime						runtime;
	CRun							rh;
	CExtension						ho;

	@Before
	public void start()
	{
		// setup() runs the activity through create and resume, so onCreate has built app and its
		// run loop before they are read.
		controller = Robolectric.buildActivity(MMFRuntime.class).setup();
		runtime = controller.get();
		rh = runtime.app.run;
		// The properties encode width 300, height 200 and flags 0; together with x 10 and y 20
		// they give the frame the first test checks.
		ho = rh.createObject(new CRunWebView2(), 10, 20, WebView2Example.properties(300, 200, 0));
	}

	WebView webView()
	{
		return (WebView) ho.ext.view;
	}

	ShadowWebView web()
	{
		return shadowOf(webView());
	}

	EngineWebView engine()
	{
		// Gives the EngineWebView, because Config installs it as WebView's shadow; tests write its
		// progress, scale and page size fields before driving the page.
		return Shadow.extract(webView());
	}

	WebViewClient client()
	{
		// The clients the object installed on its view; calling them directly stands in for the
		// engine raising page and chrome events.
		return web().getWebViewClient();
	}

	WebChromeClient chrome()
	{
		return web().getWebChromeClient();
	}

	// The main thread runs what is due, a frame's layout included
	void idle()
	{
		// Advances the main looper's clock by 100 ms, so tasks posted with a delay up to that also
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	// The engine's part: the page has loaded
	void finishPage(String url)
	{
		// onPageFinished receives exactly the URL given, so tests choose whether it matches what
		// was loaded.
		client().onPageFinished(webView(), url);
	}

	// The page's part: once the object has sent this script, the page answers through HTMLOUT from its own thread
	void page(String script, Consumer<CRunWebView2.MyJavaScriptInterface> answer)
	{
		// The shadow is fetched here on the test thread, so the page thread touches only the
		// shadow's last URL and its interface.
		ShadowWebView web = web();
		new Thread(() -> {
			// The wait is bounded at 3 s, so the thread always ends and always answers, even when
			// the script never matches. The answer must come from this thread: the tests read the
			// value straight from the expression that sent the script, so it has to arrive while
			// that call is in progress.
			long end = System.currentTimeMillis() + 3000;
			while (!script.equals(web.getLastLoadedUrl()) && System.currentTimeMillis() < end)
				Thread.yield();
			answer.accept((CRunWebView2.MyJavaScriptInterface) web.getJavascriptInterface("HTMLOUT"));
		}).start();
	}

	// Android's part: the user answers the permission request
	void answerPermissions(int result)
	{
		// Activity.requestPermissions starts the system's request screen for result, with the
		// names in its intent; answering that intent with names and results comes back as
		// onRequestPermissionsResult.
		Intent request = shadowOf(runtime).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		// Every requested permission gets the same answer.
		Arrays.fill(results, result);
		shadowOf(runtime).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	@Test
	public void showsOnTheFrameFromItsPropertiesUntilDestroyed()
	{
		// The view starts hidden and is expected to show only after a loop has run the object and
		// the main thread has laid it out.
		assertEquals(View.INVISIBLE, webView().getVisibility());
		rh.loop();
		idle();
		assertEquals(View.VISIBLE, webView().getVisibility());
		// The frame comes from createObject's position and the property bytes: left 10, top 20,
		// 300 by 200.
		assertEquals(Arrays.asList(10, 20, 300, 200),
				Arrays.asList(webView().getLeft(), webView().getTop(), webView().getWidth(), webView().getHeight()));
		// The view is held before destroying, so the checks look at the same view whatever the
		// object does with its field.
		WebView web = webView();
		rh.destroyObject(ho);
		assertNull(web.getParent());
		assertNull(shadowOf(web).getJavascriptInterface("HTMLOUT"));
	}

	@Test
	public void pausesAndResumesWithTheApp()
	{
		// The pause reaches the object through MMFRuntime.onPause, which calls pauseRunObject on
		// each extension; resume works the same way through continueRunObject.
		controller.pause();
		assertTrue(web().wasOnPauseCalled());
		controller.resume();
		assertTrue(web().wasOnResumeCalled());
	}

	@Test
	public void loadUrlIsReported()
	{
		assertEquals("extensions.webview2", runtime.getPackageName());
		rh.action(ho, LOADURL, "https://example.org/page");
		assertEquals("https://example.org/page", rh.expression(ho, GETCURRENTURL).getString());
		assertEquals("https://example.org/page", rh.expression(ho, GETNAVIGATETURL).getString());
		// The URL is expected to be loaded with a no-cache Cache-Control header.
		assertEquals("no-cache", web().getLastAdditionalHttpHeaders().get("Cache-Control"));
	}

	@Test
	public void showsHtmlGivenAsText()
	{
		rh.action(ho, BLOCKHTML, "<p>block</p>");
		assertEquals("<p>block</p>", web().getLastLoadData().data);
		rh.action(ho, LOADDOCDOCUMENT, "<p>doc</p>", "text/html", "https://example.org/");
		// An empty document is expected to be ignored: the last loadDataWithBaseURL still holds
		// the first one and its base URL.
		rh.action(ho, LOADDOCDOCUMENT, "", "text/html", "https://example.org/empty");
		assertEquals("<p>doc</p>", web().getLastLoadDataWithBaseURL().data);
		assertEquals("https://example.org/", web().getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void historyBackForwardStopRefresh()
	{
		// Two pushed entries leave the shadow's history at b, so back goes to a and forward
		// returns to b.
		web().pushEntryToHistory("https://example.org/a");
		web().pushEntryToHistory("https://example.org/b");
		rh.action(ho, GOBACKWEB);
		assertEquals("https://example.org/a", rh.expression(ho, GETCURRENTURL).getString());
		rh.action(ho, GOFORWARDWEB);
		assertEquals("https://example.org/b", rh.expression(ho, GETCURRENTURL).getString());
		rh.action(ho, STOPWEB);
		rh.action(ho, REFRESHWEB);
		// Refresh is expected as a javascript: URL that replaces the location, not as a call to
		// reload.
		assertEquals("javascript:window.location.replace( location.href );", web().getLastLoadedUrl());
	}

	@Test
	public void pageEventsRaiseTheirConditions()
	{
		// Each engine callback is followed by its own loop, so each returned list holds only that
		// callback's condition.
		client().onPageStarted(webView(), "https://example.org/", null);
		assertEquals(Arrays.asList(STARTEDLOADING), rh.loop());
		chrome().onProgressChanged(webView(), 60);
		assertEquals(Arrays.asList(ONPROGRESS), rh.loop());
		assertEquals(60, rh.expression(ho, GETWEBPROG).getDouble(), 0);
		// The shadow reports progress 100 when the page finishes, as a complete load would.
		engine().progress = 100;
		finishPage("about:blank");
		assertEquals(Arrays.asList(ONLOADCOMPLETE), rh.loop());
		// This is the older onReceivedError overload, which takes an error code; GETERRORVAL is
		// expected to return that code.
		client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://none/");
		assertEquals(Arrays.asList(ONERROR), rh.loop());
		assertEquals(WebViewClient.ERROR_HOST_LOOKUP, rh.expression(ho, GETERRORVAL).getInt());
	}

	@Test
	public void linksNavigateByMode()
	{
		// In the default mode the link is left to the WebView (false), and both the click and the
		// navigation conditions are raised.
		assertFalse(client().shouldOverrideUrlLoading(webView(), "https://example.org/next"));
		assertEquals(Arrays.asList(ONWEBCLICK, ONNAVIGATE), rh.loop());
		assertEquals("https://example.org/next", rh.expression(ho, GETLASTCLICKED).getString());
		rh.action(ho, SETNAVMODE, 1);
		// After SETNAVMODE 1 the object takes the load itself (true), and only the click condition
		// is raised.
		assertTrue(client().shouldOverrideUrlLoading(webView(), "https://example.org/other"));
		assertEquals(Arrays.asList(ONWEBCLICK), rh.loop());
	}

	@Test
	public void telAndMailtoHandOff()
	{
		// tel: links are kept from the WebView and handed to a dial intent; mailto: links go
		// through a chooser wrapping a send intent that carries the address.
		assertTrue(client().shouldOverrideUrlLoading(webView(), "tel:5550100"));
		Intent dial = shadowOf(runtime).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		client().shouldOverrideUrlLoading(webView(), "mailto:ann@example.org");
		Intent chooser = shadowOf(runtime).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ann@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void statusIsReadFromThePageAndRaisesItsChange()
	{
		// The page must have finished first; the page thread then answers once the status script
		// has been loaded, and the new status raises ONSTATUSCHANGE at the next loop.
		finishPage("https://example.org/");
		page("javascript:window.HTMLOUT.GetStatus(window.status);", js -> js.GetStatus("Ready"));
		assertEquals("Ready", rh.expression(ho, GETSTATUSSTR).getString());
		assertTrue(rh.loop().contains(ONSTATUSCHANGE));
	}

	@Test
	public void snippetRunsOnceThePageHasFinished()
	{
		// Before any page has finished, the snippet is not sent: the last URL stays about:blank,
		// which the object loaded itself.
		rh.action(ho, EXECUTESNIPPET, "go", "1");
		assertEquals("about:blank", web().getLastLoadedUrl());
		// Once the page has finished, the name and parameters are joined as go(1) into a
		// javascript: URL.
		finishPage("about:blank");
		rh.action(ho, EXECUTESNIPPET, "go", "1");
		assertEquals("javascript:go(1)", web().getLastLoadedUrl());
	}

	@Test
	public void scriptResultsComeBackThroughHtmlout()
	{
		// The width arrives as the string "980" and is read back as the int 980.
		page("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);", js -> js.GetPageWidth("980"));
		finishPage("https://example.org/");
		assertEquals(980, rh.expression(ho, GETWEBPAGEWIDTH).getInt());
		page("javascript:window.HTMLOUT.ExecuteIntValue(sum(1,2));", js -> js.ExecuteIntValue("3"));
		// The name and argument text are joined as name(args), or as the bare name when args is
		// empty, as the half call shows.
		assertEquals(3, rh.expression(ho, GETCALLFUNCTIONINT, "sum", "1,2").getInt());
		page("javascript:window.HTMLOUT.ExecuteFloatValue(half);", js -> js.ExecuteFloatValue("0.5"));
		assertEquals(0.5, rh.expression(ho, GETCALLFUNCTIONFLOAT, "half", "").getDouble(), 0);
		page("javascript:window.HTMLOUT.ExecuteStrValue(greet('Ann'));", js -> js.ExecuteStrValue("Hi Ann"));
		assertEquals("Hi Ann", rh.expression(ho, GETCALLFUNCTIONSTR, "greet", "'Ann'").getString());
		// The script itself wraps the page's inner HTML in html tags before handing it back.
		page("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');",
				js -> js.GetHTMLSource("<html><body/></html>"));
		assertEquals("<html><body/></html>", rh.expression(ho, GETHTMLSOURCE).getString());
		page("javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('city')[0].value);", js -> js.GetDOMInfo("Oslo"));
		assertEquals("Oslo", rh.expression(ho, GETFORMITEM, "city").getString());
		// An empty function name is expected to send nothing: the last loaded URL stays as it was
		// and the result is an empty string.
		String sent = web().getLastLoadedUrl();
		assertEquals("", rh.expression(ho, GETCALLFUNCTIONSTR, "", "").getString());
		assertEquals(sent, web().getLastLoadedUrl());
	}

	@Test
	public void placesSizesHidesAndShows()
	{
		// One loop first, so the view is shown and placed before it is moved.
		rh.loop();
		rh.action(ho, SETWEBXPOSITION, 50);
		rh.action(ho, SETWEBYPOSITION, 60);
		rh.action(ho, SETWEBWSIZE, 120);
		rh.action(ho, SETWEBHSIZE, 80);
		// The new margins and sizes take effect only after the main thread lays the frame out
		// again.
		idle();
		assertEquals(Arrays.asList(50, 60, 120, 80),
				Arrays.asList(webView().getLeft(), webView().getTop(), webView().getWidth(), webView().getHeight()));
		// Hiding is expected to take effect at the next loop, while showing takes effect at once.
		rh.action(ho, HIDEWEBWINDOW);
		rh.loop();
		assertEquals(View.INVISIBLE, webView().getVisibility());
		rh.action(ho, SHOWWEBWINDOW);
		assertEquals(View.VISIBLE, webView().getVisibility());
	}

	@Test
	public void scrollsAndZooms()
	{
		// With a content height of 1000 and a scale of 2, scrolling to the end is expected to
		// reach 1000 × 2 = 2000.
		engine().pageHeight = 1000;
		engine().scale = 2;
		finishPage("about:blank");
		assertEquals(1000, rh.expression(ho, GETWEBPAGEHEIGHT).getInt());
		assertEquals(2, rh.expression(ho, GETWEBOPTICALZOOM).getDouble(), 0);
		rh.action(ho, SCROLLWEBXY, 30, 40);
		// A negative coordinate leaves the scroll where it was: neither -1 nor 5 is applied, so
		// the view stays at 30, 40.
		rh.action(ho, SCROLLWEBXY, -1, 5);
		assertEquals(Arrays.asList(30, 40), Arrays.asList(webView().getScrollX(), webView().getScrollY()));
		rh.action(ho, SCROLLWEBEND);
		assertEquals(2000, webView().getScrollY());
		rh.action(ho, SCROLLWEBTOP);
		assertEquals(0, webView().getScrollY());
		int reloads = web().getReloadInvocations();
		// Of the two zoom settings, only one is expected to reload the page.
		rh.action(ho, SETZOOMWEB, 2.5);
		rh.action(ho, SETZOOMWEB, 4.5);
		assertEquals(reloads + 1, web().getReloadInvocations());
	}

	@Test
	public void pageSettings()
	{
		WebSettings settings = webView().getSettings();
		// RESIZETOFIT switches the wide viewport off with 0 and on with 1.
		rh.action(ho, RESIZETOFIT, 0);
		assertFalse(settings.getUseWideViewPort());
		rh.action(ho, RESIZETOFIT, 1);
		assertTrue(settings.getUseWideViewPort());
		// Turning the inline HTML5 option on is expected to stop the cache.
		rh.action(ho, INLINEHTML5, 1);
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		rh.action(ho, SETUSERAGENT, "Agent/1");
		assertEquals("Agent/1", rh.expression(ho, GETUSERAGENT).getString());
	}

	@Test
	public void grabsThePageIntoAnImageFile() throws Exception
	{
		// These are the sizes the shadow measures when no size is set, so the grabbed page is 64
		// by 48.
		engine().pageWidth = 64;
		engine().pageHeight = 48;
		File png = new File(runtime.getCacheDir(), "page.png");
		File jpg = new File(runtime.getCacheDir(), "page.jpg");
		// The file's extension picks the format: the checks read the PNG signature of one file and
		// the JPEG start bytes of the other.
		rh.action(ho, GRABWEBIMAGE, png.getPath());
		rh.action(ho, GRABWEBIMAGE, jpg.getPath());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, Arrays.copyOf(Files.readAllBytes(jpg.toPath()), 3));
	}

	@Test
	public void insertsHtmlAtAPlace()
	{
		// Index 0 selects the first element and position 2 maps to beforeend. Quotes are escaped
		// and the closing tag's slash becomes \/, so <b class="x">x</b> arrives as a quoted string
		// that cannot close the script.
		rh.action(ho, INSERTHTML, 0, 2, "<b class=\"x\">x</b>");
		// Position 4 is expected to send nothing, so the last URL is still the first insertion.
		rh.action(ho, INSERTHTML, 0, 4, "<i>y</i>");
		assertEquals("javascript:document.getElementsByTagName('*')[0].insertAdjacentHTML('beforeend',\"<b class=\\\"x\\\">x<\\/b>\");",
				web().getLastLoadedUrl());
	}

	@Test
	public void downloadsAFileWithProgressAndReportsAnUnreachableUrl() throws Exception
	{
		// 10000 bytes counting 0 to 255 over and over, so a misplaced or missing block shows up in
		// the comparison.
		byte[] body = new byte[10000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;
		// Port 0 lets the system pick a free loopback port, which is then read back into the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/file", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
		File file = new File(runtime.getCacheDir(), "file.bin");
		try
		{
			rh.action(ho, DOWNURLFILE, url, runtime.getCacheDir().getPath(), "file.bin");
			long end = System.currentTimeMillis() + 10000;
			// The download runs off the main thread; its file counts as complete once the path has
			// been handed to the media scanner, so the main thread is idled until then or until 10
			// s pass.
			while (!ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()) && System.currentTimeMillis() < end)
				idle();
		} finally
		{
			// The server stops even when the wait fails, freeing its port.
			server.stop(0);
		}
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertTrue(rh.loop().contains(ONPROGRESS));
		assertEquals(100, rh.expression(ho, GETWEBPROG).getDouble(), 0);

		// With the server stopped the URL can no longer be fetched; the test expects ONERROR and
		// an error value of 404.
		rh.action(ho, DOWNURLFILE, url, runtime.getCacheDir().getPath(), "none.bin");
		boolean failed = false;
		for (long end = System.currentTimeMillis() + 10000; !failed && System.currentTimeMillis() < end;)
			failed = rh.loop().contains(ONERROR);
		assertTrue(failed);
		assertEquals(404, rh.expression(ho, GETERRORVAL).getInt());
	}

	@Test
	public void uploadHandsThePickedFileToThePage()
	{
		List<Uri[]> picked = new ArrayList<Uri[]>();
		ShadowActivity activity = shadowOf(runtime);
		// Returning true tells the WebView the object took the request; the chooser is expected to
		// start with FILECHOOSER_RESULTCODE_NEW.
		assertTrue(chrome().onShowFileChooser(webView(), picked::add, null));
		ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
		assertEquals(FILECHOOSER_RESULTCODE_NEW, chooser.requestCode);
		Uri image = Uri.parse("content://media/image/1");
		activity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
		// A cancelled pick is expected to still answer the callback, with an empty array, so the
		// page is not left waiting.
		chrome().onShowFileChooser(webView(), picked::add, null);
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Uri[] { image }, picked.get(0));
		assertEquals(0, picked.get(1).length);
	}

	@Test
	public void locationAsksForThePermissionUnlessGranted()
	{
		List<Boolean> allowed = new ArrayList<Boolean>();
		// Permission is not held, so the prompt asks for it; the first answer grants it (true),
		// and the next prompt asks again and is denied (false).
		chrome().onGeolocationPermissionsShowPrompt("https://maps.example.org", (origin, allow, retain) -> allowed.add(allow));
		assertEquals(FINE, shadowOf(runtime).getLastRequestedPermission().requestedPermissions[0]);
		answerPermissions(PackageManager.PERMISSION_GRANTED);
		chrome().onGeolocationPermissionsShowPrompt("https://maps.example.org", (origin, allow, retain) -> allowed.add(allow));
		answerPermissions(PackageManager.PERMISSION_DENIED);
		shadowOf(runtime.getApplication()).grantPermissions(FINE);
		// The permission is granted to the application before this new object is created; its
		// prompt then answers true, and its settings have geolocation enabled, as checked last.
		ho = rh.createObject(new CRunWebView2(), 0, 0, WebView2Example.properties(100, 100, 0));
		chrome().onGeolocationPermissionsShowPrompt("https://maps.example.org", (origin, allow, retain) -> allowed.add(allow));
		assertEquals(Arrays.asList(true, false, true), allowed);
		assertTrue(((RoboWebSettings) webView().getSettings()).getGeolocationEnabled());
	}

	@Test
	public void pageDialogsAndConsole()
	{
		List<Boolean> results = new ArrayList<Boolean>();
		// The alert's positive button confirms the result, which adds true to the list.
		assertTrue(chrome().onJsAlert(webView(), "https://example.org/", "Hello", new JsResult(r -> results.add(r.getResult()))));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JsResult confirm = new JsResult(r -> results.add(r.getResult()));
		assertTrue(chrome().onJsConfirm(webView(), "https://example.org/", "Sure?", confirm));
		// Robolectric's JsResult shadow only records cancel, without calling back, so the negative
		// answer shows as wasCancelled while the list keeps the alert's single true.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Dialog button answers go through the main looper, so it is run before the results are
		// checked.
		idle();
		assertEquals(Arrays.asList(true), results);
		assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
		// Console messages are expected in the log under the tag WebView2, starting with the
		// message text.
		chrome().onConsoleMessage(new ConsoleMessage("from page", "page.js", 3, ConsoleMessage.MessageLevel.LOG));
		assertTrue(ShadowLog.getLogsForTag("WebView2").stream().anyMatch(log -> log.msg.startsWith("from page")));
	}

	@Test
	public void tapGivesFocus()
	{
		rh.loop();
		assertFalse(webView().hasFocus());
		// A touch down at 5, 5 is expected to give the view focus, which EngineWebView's
		// requestFocus lets the view group actually take.
		webView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(webView().hasFocus());
	}
}
