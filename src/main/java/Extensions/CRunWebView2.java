/*
 * Hosts an Android WebView as a runtime view object and drives it through the numbered actions,
 * conditions and expressions routed by action(), condition() and expression(). WebView callbacks
 * for page start, finish, link clicks, errors and progress set bits in webStatus, stamp
 * webEventCount with the runtime event count and push a runtime event. Each condition method reads
 * and clears its bit. Values computed by page JavaScript come back through the HTMLOUT bridge into
 * shared fields such as webStrRes, so expressions inject a javascript: URL and sleep in webHolding
 * before reading the field. createRunView must run first because it builds myWebView. DownloadFile
 * saves a URL to disk on a background thread and reports through the same status bits.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;

import Services.CBinaryFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class CRunWebView2 extends CRunViewExtension
{

	// The view used to display web pages
	private WebView							myWebView	= null;
	/**
	 * Path of the last image saved by GrabWebImage; it is only updated when that action gets a
	 * non-empty name.
	 */
	private String							ImgName		= null;
	/**
	 * Text of window.status delivered by the GetStatus bridge call; GetStatusStr resets it to ""
	 * before each request.
	 */
	private String							webStatStr	= null;
	/**
	 * Page HTML delivered by the GetHTMLSource bridge call; GetHTMLSource resets it to "" before
	 * each request.
	 */
	private String							webSource	= null;
	/**
	 * Filled by the HTMLOUT.Execute bridge call.
	 */
	private String							webSnippet	= null;
	/**
	 * Shared string result slot written by the ExecuteStrValue and GetDOMInfo bridge calls; each
	 * reader resets it to "" first, so a callback that has not arrived yields an empty string.
	 */
	private String							webStrRes	= null;
	/**
	 * Absolute path of the app cache directory, also used as the geolocation database path.
	 */
	private String							webAppData	= null;
	/**
	 * URL most recently requested by LoadUrl; createRunView sets it to "about:blank" before the
	 * first load.
	 */
	private String							loadURL		= null;
	public String							OverideUserAgent	= "Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)"
																	+ "AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";

	/**
	 * URL passed to the most recent shouldOverrideUrlLoading call, returned by GetLastClicked.
	 */
	private String							webLastClick	= null;
	/**
	 * Raw flags read from the object data in createRunView.
	 */
	private int								webFlags	= 0;
	/**
	 * With 0, http and https links load inside the view; with any other value
	 * shouldOverrideUrlLoading returns true for them, so the WebView does not load them.
	 */
	private int								webNavMode	= 0;
	/**
	 * Zoom in percent. onPageFinished multiplies it by webCurrentScale for the initial scale:
	 * SetZoomWeb(1.5) gives 150, times scale 1.0 gives setInitialScale(150).
	 */
	private int								webZoom		= 100;
	/**
	 * Bitmask of WEB* flags. Callbacks set the bits and the condition methods clear them when
	 * tested.
	 */
	private int								webStatus	= 0;
	/**
	 * Raised by each onPageStarted and lowered by each redirected finish; a full finish resets it
	 * to 0. GetFormItem, GetTagId and GetTextId only run when it is 0.
	 */
	private int								webCount	= 0;
	/**
	 * Last PAGE_* state. Every JavaScript-based expression and ExecuteSnippet require
	 * PAGE_FINISHED.
	 */
	private int								webViewPreviousState	= 0;
	private int								webIntRes	= 0;
	private int								webWidth	= 0;
	private int								webHeight	= 0;
	/**
	 * Progress from 0 to 100, coming either from the WebView or from a DownloadFile transfer.
	 */
	private double							webProgress	= 0.0;
	private float							webFloatRes	= 0.0f;
	/**
	 * Set when a link override arrives before the current page has finished; the next
	 * onPageFinished consumes it instead of reporting a completed load.
	 */
	private boolean							webRedirect	= false;
	/**
	 * Makes the initial load in createWebView happen only once per instance.
	 */
	private boolean							webFirstTime	= true;

	public boolean							webHTML		= false;
	/**
	 * Set by HideWebWindow so handleRunObject stops making the view visible every frame.
	 */
	public boolean							webHide		= false;
	/**
	 * Last WebView error code. A failed download sets it to 404, and a scanned download sets it
	 * back to 0.
	 */
	public int								webError	= 0;
	/**
	 * MIME type passed to loadData by BlockHTML. LoadDocDocument uses its own parameter of the
	 * same name instead.
	 */
	private String							mimetype	= "text/html; charset=UTF-8;ISO-8859-1;ANSI";
	/**
	 * Latest scale reported by onScaleChanged; createWebView sets it to 1.
	 */
	private float							webCurrentScale;
	/**
	 * Runtime event count recorded when a callback sets a status bit. The conditions compare it
	 * with rh.rh4EventCount.
	 */
	private int								webEventCount;

	// Status events
	private final int						PAGE_STARTED		= 1, PAGE_REDIRECTED = 2, PAGE_FINISHED = 3,
			PAGE_STATUS = 4;
	/**
	 * Distinct powers of two, so several events can be pending in webStatus at the same time.
	 */
	private final int						WEBCLICK			= 1, WEBSTATS = 2, WEBLOADED = 4, WEBSTARTS = 8,
			WEBISNAV = 16, WEBERROR = 32, WEBPROGRESS = 64;

	/**
	 * Milliseconds webHolding sleeps. createRunView lowers it to 300 before any wait happens.
	 */
	private int								WEBDELAY	= 5000;
	/**
	 * When true, onPageFinished clicks the page element with id my_file through JavaScript.
	 */
	private boolean							mUploadFileOnLoad	= false;

	/**
	 * Expression numbers 0 to 6, continued from 7 further down; expression() maps each one to its
	 * getter.
	 */
	public static final int					GETERRORVAL				= 0;
	public static final int					GETSTATUSSTR			= 1;
	public static final int					GETCURRENTURL			= 2;
	public static final int					GETNAVIGATETURL			= 3;
	public static final int					GETLASTCLICKED			= 4;
	public static final int					GETHTMLSOURCE			= 5;
	public static final int					GETEXECUTESNIPPET		= 6;

	// Actions //////////////////////////////////////////
	public static final int					LOADURL					= 0;
	public static final int					BLOCKHTML				= 1;
	public static final int					GOFORWARDWEB			= 2;
	public static final int					GOBACKWEB				= 3;
	public static final int					STOPWEB					= 4;
	public static final int					REFRESHWEB				= 5;
	public static final int					EXECUTESNIPPET			= 6;
	public static final int					PUSHARGUMENT			= 7;
	public static final int					CALLSCRIPTFUNCTION		= 8;
	public static final int					HIDEWEBWINDOW			= 9;
	public static final int					SHOWWEBWINDOW			= 10;
	public static final int					SETWEBXPOSITION			= 11;
	public static final int					SETWEBYPOSITION			= 12;
	public static final int					SETWEBWSIZE				= 13;
	public static final int					SETWEBHSIZE				= 14;
	public static final int					RESIZETOFIT				= 15;
	public static final int					INLINEHTML5				= 16;
	public static final int					LOADDOCDOCUMENT			= 17;
	public static final int					SCROLLWEBTOP			= 18;
	public static final int					SCROLLWEBEND			= 19;
	public static final int					SCROLLWEBXY				= 20;
	public static final int					SETZOOMWEB				= 21;
	public static final int					GRABWEBIMAGE			= 22;
	public static final int					INSERTHTML				= 23;
	public static final int					SETNAVMODE				= 24;
	public static final int					SETUSERAGENT			= 25;
	public static final int					DOWNURLFILE				= 26;

	// Conditions ///////////////////////////////////////
	public static final int					ONLOADCOMPLETE			= 0;
	public static final int					ONSTATUSCHANGE			= 1;
	public static final int					STARTEDLOADING			= 2;
	public static final int					ONNAVIGATE				= 3;
	public static final int					ONWEBCLICK				= 4;
	public static final int					ONERROR					= 5;
	public static final int					ONPROGRESS				= 6;
	public static final int					CND_LAST				= 7;

	// Expressions //////////////////////////////////////
	public static final int					GETCALLFUNCTIONINT		= 7;
	public static final int					GETCALLFUNCTIONFLOAT	= 8;
	public static final int					GETCALLFUNCTIONSTR		= 9;
	public static final int					GETWEBPAGEWIDTH			= 10;
	public static final int					GETWEBPAGEHEIGHT		= 11;
	public static final int					GETWEBOPTICALZOOM		= 12;
	public static final int					GETFORMITEM				= 13;
	public static final int					GETTAGID				= 14;
	public static final int					GETTEXTID				= 15;
	public static final int					GETTEXTCLS				= 16;
	public static final int					GETWEBPROG				= 17;
	public static final int					GETUSERAGENT			= 18;

	/**
	 * Stores only non-null values, so a null from the page leaves the "" reset done by the calling
	 * expression.
	 */
	private void StrResult(String result)
	{
		if (result != null)
		{
			webStrRes = result;
		}
	}

	/**
	 * Uses Integer.parseInt, so text such as "3.5" throws NumberFormatException instead of being
	 * stored.
	 */
	private void IntResult(String result)
	{ // NOT TREATED
		if (result != null)
		{
			webIntRes = Integer.parseInt(result);
		}
	}

	/**
	 * Float.valueOf accepts forms such as "3.5" or "1e2".
	 */
	private void FloatResult(String result)
	{ // NOT TREATED
		if (result != null)
		{
			webFloatRes = Float.valueOf(result);
		}
	}

	private void SourceResult(String result)
	{
		if (result != null)
		{
			webSource = result;
		}
	}

	/**
	 * Besides storing the text, sets WEBSTATS, stamps the event count and pushes ONSTATUSCHANGE,
	 * so a status read also fires the status-change condition.
	 */
	private void StatusResult(String result)
	{
		if (result != null)
		{
			webStatStr = result;
			webStatus |= WEBSTATS;
			webEventCount = ho.getEventCount();
			ho.pushEvent(ONSTATUSCHANGE, 0);
		}
	}

	/**
	 * Receives document.body.clientWidth, which onPageFinished requests after each full load.
	 */
	private void WidthResult(String result)
	{
		if (result != null)
		{
			webWidth = Integer.parseInt(result);
		}
	}

	private void SnippetResult(String result)
	{
		if (result != null)
		{
			webSnippet = result;
		}
	}

	/**
	 * Background download taking two parameters, the source URL and the destination path.
	 * doInBackground returns the path on success and null otherwise, and onPostExecute registers a
	 * successful file with the media scanner.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String>
	{

		MediaScannerConnection	conn;

		/**
		 * Opens its own connection only to read Content-Length, and returns -1 when the header is
		 * absent or the request fails.
		 */
		public int getFileSizeAtURL(URL url){
			int size = -1;
			try{
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				size = urlConnection.getContentLength();
				urlConnection.disconnect();
			} catch (Exception e) {
				Log.d("WebView2", e.toString());
			}
			return size;
		}

		@Override
		protected String doInBackground(String... params){

			InputStream input = null;
			OutputStream output = null;
			try{
				URL url = new URL(params[0]);
				int total = getFileSizeAtURL(url);

				URLConnection connection = url.openConnection();
				connection.connect();

				// download the file
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(params[1]);

				// Streams the body in 4096-byte chunks.
				byte data[] = new byte[4096];
				long count, downloaded = 0;
				int buffer;
				while ((buffer = input.read(data)) != -1){
					downloaded += buffer;

					// Percentage done, e.g. 8192 of 16384 bytes gives 50. A total of 0 makes this
					// long division throw ArithmeticException, which the catch below reports as
					// error 404.
					count = downloaded * 100 / total;
					publishProgress((int)count);

					output.write(data, 0, buffer);

					// webProgress and the ONPROGRESS event are updated only when the size is
					// known.
					if ((buffer > 0) && (total > 0))
					{
						webProgress = (int) (downloaded * 100.0f / total);

						ho.pushEvent(ONPROGRESS, 0);

						webStatus |= WEBPROGRESS;
					}

				}

				// flushing output
				output.flush();
				// closing streams
				output.close();
				input.close();

				// Treated as complete when within 5 bytes of the expected size, e.g. 10000 - 10000
				// = 0. With an unknown size of -1 the difference is negative, so every finished
				// stream counts as complete.
				if (total - downloaded < 5)
				{
					webProgress = 100.0;
					ho.pushEvent(ONPROGRESS, 0);
					webStatus |= WEBPROGRESS;
					return params[1];
				} else
					return null;

			} catch (Exception e){

				// Any exception here, such as a malformed URL or an unwritable path, is reported
				// as error 404 with ONERROR.
				e.printStackTrace();
				webError = 404;
				webStatus |= WEBERROR;
				ho.pushEvent(ONERROR, 0);
			} finally {
				// Closes the streams again on every path; closing an already closed stream has no
				// effect.
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result){
			// Runs on the UI thread. Only the scan-completed callback sets WEBLOADED, clears
			// webError and pushes ONLOADCOMPLETE, so the load condition fires after the file is
			// registered.
			if (result != null)
			{
				// Scan the file and register its existence
				MediaScannerConnection.scanFile(ho.getControlsContext().getApplicationContext(),
						new String[] { result }, null, new MediaScannerConnection.OnScanCompletedListener()
						{
							@Override
							public void onScanCompleted(String path, Uri uri)
							{
								Log.i("TAG", "Finished scanning " + path);
								webStatus |= WEBLOADED;
								webError = 0;
								ho.pushEvent(ONLOADCOMPLETE, 0);
							}
						});
			}
		}

	}
	/**
	 * Builds the WebView hidden, enables cookies, configures settings, registers the HTMLOUT
	 * bridge and both clients, and attaches it with setView. On the first call only, it loads
	 * loadURL.
	 */
	private void createWebView()
	{

		myWebView = new WebView(ho.getControlsContext());
		// Stays hidden until handleRunObject shows it on the next frame.
		myWebView.setVisibility(View.INVISIBLE);

		// The sync manager must be created before getInstance can be called.
		CookieSyncManager.createInstance(ho.getControlsContext());
		CookieSyncManager.getInstance().startSync();
		final CookieManager webCookieManager = CookieManager.getInstance();
		webCookieManager.setAcceptCookie(true);
		webCookieManager.removeExpiredCookie();

		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(true);
		myWebView.getSettings().setAllowFileAccess(true);
		myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		// Pages loaded from file URLs may read other file URLs but not other origins.
		myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		webAppData = MMFRuntime.inst.getCacheDir().getAbsolutePath();

		mJavaScriptInterface = new MyJavaScriptInterface();
		// The name "HTMLOUT" must match the window.HTMLOUT calls injected by the expressions.
		myWebView.addJavascriptInterface(mJavaScriptInterface, "HTMLOUT");
		// Takes focus on touch so form fields in the page can receive keyboard input.
		myWebView.setOnTouchListener(new FocusOnTouchListener(this));

		myWebView.setWebChromeClient(new WebChromeClient()
		{
			/** Builds a dialog title from a page URL. */
			private String getTitleFromUrl(String url) {
				String title = url;
				try {
					URL uri = new URL(url);
					String host = uri.getHost();
					if (host != null && !host.isEmpty()) {
						title = uri.getProtocol() + "://" + host;
					} else if (url.startsWith("file:")) {
						host = uri.getFile();
						if (host != null && !host.isEmpty()) {
							title = host;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return title;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback){

				String[] perms;
				if (!enabled_perms){
					perms = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
					if (!MMFRuntime.inst.hasPermissionBlocked(perms[0]) && !MMFRuntime.inst.hasPermissionBlocked(perms[1])){
						MMFRuntime.inst.askForPermission(perms, new PermissionsResultAction()
						{
							@Override
							public void onGranted()
							{
								// Callback should be called with (String origin, boolean allow, boolean retain)
								callback.invoke(origin, true, false);
							}

							@Override
							public void onDenied(String permission)
							{
								callback.invoke(origin, false, false);
							}

						});
					}
				} else{
					callback.invoke(origin, true, false);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int progress){
				// if event count is different set as false
				if (webEventCount != ho.getEventCount())
				{
					webStatus &= ~WEBPROGRESS;
				}
				webStatus |= WEBPROGRESS;

				webEventCount = ho.getEventCount();
				webProgress = progress;
				ho.pushEvent(ONPROGRESS, 0);
			}

			@Override
			public boolean onJsAlert(final WebView view, String url, String message, final JsResult result){
				new AlertDialog.Builder(ho.getControlsContext()).setTitle(MMFRuntime.inst.getTitle())
						.setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){
						result.confirm();
					}
				}).setCancelable(false).create().show();

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
				String title = getTitleFromUrl(url);
				new AlertDialog.Builder(ho.getControlsContext()).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){
						result.confirm();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){
						result.cancel();
					}
				}).setCancelable(false).create().show();
				return true;
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage){
				Log.d("WebView2",
						consoleMessage.message() + " -- From line " + consoleMessage.lineNumber()
								+ " of " + consoleMessage.sourceId());
				return true;
			}

			// The openFileChooser and showFileChooser entries forward to the matching opener,
			// which stores the callback until onActivityResult answers it.
			public void openFileChooser(ValueCallback uploadMsg, String acceptType)
			{
				openFileChooserOldPlus(uploadMsg);
				return;
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg)
			{
				openFileChooserOld(uploadMsg);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				openFileChooserOld(uploadMsg);
			}

			// Returning true commits to calling filePathCallback later, which onActivityResult
			// does.
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams)
			{
				openFileChooserNew(filePathCallback);
				return true;
			}

			public void showFileChooser(ValueCallback<String[]> uploadMsg, String acceptType, boolean allowMultiple)
			{
				openFileChooserOldX(uploadMsg);
			}

			public void showFileChooser(ValueCallback<String[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams)
			{
				openFileChooserOldX(uploadMsg);
			}
		});

		myWebView.setWebViewClient(new WebViewClient()
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){

				webLastClick = url;

				// if event count is different set as false
				if (webEventCount != ho.getEventCount())
				{
					webStatus &= ~WEBCLICK;
				}
				webStatus |= WEBPROGRESS;
				webEventCount = ho.getEventCount();
				webStatus |= WEBCLICK;
				ho.pushEvent(ONWEBCLICK, 0);

				// A link arriving while a page is still loading, such as a redirect during load,
				// marks webRedirect so the next finish is not reported as complete.
				if (webViewPreviousState != PAGE_FINISHED)
					webRedirect = true;
				webViewPreviousState = PAGE_REDIRECTED;

				// Return false must be returned to continue navigate in same window
				if ((webNavMode == 0 && url.startsWith("http")) || url.equalsIgnoreCase("about:blank"))
				{
					// if event count is different set as false
					if (webEventCount != ho.getEventCount())
					{
						webStatus &= ~WEBISNAV;
					}
					webStatus |= WEBISNAV;
					webEventCount = ho.getEventCount();
					ho.pushEvent(ONNAVIGATE, 0);
					return false;
				}

				// tel: links open the dialer and mailto: links open an email chooser. Any other
				// scheme reaching this point is not loaded.
				if (url.startsWith("tel:")){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					MMFRuntime.inst.startActivity(intent);
				}

				if (url.startsWith("mailto:")){

					// Only the first "mailto:" is removed, so the rest of the URL, including any
					// query, becomes the address.
					String email = url.replaceFirst("mailto:", "");

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain"); // Email Intent
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
					MMFRuntime.inst.startActivity(Intent.createChooser(intent, "Send Email"));
				}

				// No load follows a returned true, so the page counts as finished again.
				webViewPreviousState = PAGE_FINISHED;

				return true;
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale){
				super.onScaleChanged(view, oldScale, newScale);
				webCurrentScale = newScale;
			}

			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				Log.v("WebView2", "page finished ...");

				if (mUploadFileOnLoad)
				{
					view.loadUrl("javascript:HTMLOUT.Execute(document.getElementById('my_file').click())");
				}

				// The file-input click above runs before this null check.
				if (url == null || view == null)
				{
					return;
				}

				if (url.contentEquals("about:blank"))
				{
					webProgress = 0.0;
				}

				// Multiplies zoom percent by scale, e.g. 150 × 1.0 gives an initial scale of 150.
				view.setInitialScale((int) (webZoom * webCurrentScale));

				if (!webRedirect)
					webViewPreviousState = PAGE_FINISHED;

				if (webViewPreviousState == PAGE_FINISHED && (!webRedirect))
				{
					// retrieve page width
					if (!url.contentEquals("about:blank"))
					{
						// Requests the width through the bridge, then sleeps so GetPageWidth can
						// store it before expressions read webWidth. This step is skipped for
						// about:blank.
						view.loadUrl("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);");
						webHolding();
					}

					// retrieve page height
					webHeight = view.getContentHeight();
					webViewPreviousState = PAGE_FINISHED;

					// if event count is different set as false
					if (webEventCount != ho.getEventCount())
					{
						webStatus &= ~WEBLOADED;
						webStatus |= WEBISNAV;
					}

					// check progress
					if (view.getProgress() >= 100)
					{
						webStatus |= WEBLOADED;
						webStatus &= ~WEBISNAV;
						webEventCount = ho.getEventCount();
						ho.pushEvent(ONLOADCOMPLETE, 0);
					}

					// Zero lets the DOM-query expressions run again.
					webCount = 0;
					// enable plugins once the page is loaded
					view.getSettings().setPluginState(WebSettings.PluginState.ON);

				} else
				{
					webRedirect = false;
					webCount--;
					view.invalidate();
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){

				// Each start raises webCount, so nested loads keep it above zero until a full
				// finish resets it.
				webCount++;
				webViewPreviousState = PAGE_STARTED;

				// if event count is different set as false
				if (webEventCount != ho.getEventCount())
				{
					webStatus &= ~WEBSTARTS;
				}
				webEventCount = ho.getEventCount();
				webStatus |= WEBSTARTS;
				ho.pushEvent(STARTEDLOADING, 0);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl){

				// Uses the older callback form that carries an int error code.
				webError = errorCode;

				// if event count is different set as false
				if (webEventCount != ho.getEventCount())
				{
					webStatus &= ~WEBERROR;
				}
				webEventCount = ho.getEventCount();
				webStatus |= WEBERROR;
				ho.pushEvent(ONERROR, 0);

			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
				// the default handling cancels the load on certificate errors
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onLoadResource(WebView view, String url){
				super.onLoadResource(view, url);
			}
		});

		// Don't let the webview scale the initial Web page (wide and small)
		myWebView.setInitialScale(100);
		myWebView.getSettings().setNeedInitialFocus(true);
		setView(myWebView);

		webCurrentScale = 1;
		if (view != null) view.setVisibility(View.INVISIBLE);

		// Loads the starting URL with no-cache headers, waits twice WEBDELAY, then reloads.
		// Progress is then reset to 0 so the first real load starts from zero.
		if (webFirstTime)
		{
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
			extraHeaders.put("Cache-Control", "no-cache");
			myWebView.loadUrl(loadURL, extraHeaders);

			webHolding();
			webHolding();
			myWebView.reload();

			webFirstTime = false;
			webProgress = 0.0;
		}

	}

	/**
	 * Stops loading, detaches the view from the control view, clears its data and destroys it. The
	 * null check lets this run more than once.
	 */
	private void destroyWebView()
	{
		if (myWebView != null){
			myWebView.stopLoading();
			ho.hoAdRunHeader.rhApp.controlView.removeView(myWebView);
			myWebView.clearHistory();
			myWebView.clearFormData();
			myWebView.removeJavascriptInterface("HTMLOUT");
			myWebView.clearCache(true);
			myWebView.destroyDrawingCache();
			myWebView.destroy();
		}
		myWebView = null;
	}

	// File chooser returning an array of URIs
	private ValueCallback<Uri[]>	uploadMessageNew;
	/**
	 * Request codes that let onActivityResult route a chooser result to the right callback slot.
	 */
	public final static int			FILECHOOSER_RESULTCODE_NEW	= 10029999;
	/**
	 * Opens a chooser limited to images under FILECHOOSER_RESULTCODE_NEW.
	 */
	private void openFileChooserNew(ValueCallback<Uri[]> uploadMsg)
	{
		uploadMessageNew = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

		MMFRuntime.inst.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_NEW);
	}

	// File choosers returning a single URI or path
	private ValueCallback<Uri>		uploadMessageOld;
	private ValueCallback			uploadMessageOldPlus;
	private ValueCallback<String[]>	uploadMessageOldX;
	public final static int			FILECHOOSER_RESULTCODE_OLD	= 10019999;
	private void openFileChooserOld(ValueCallback<Uri> uploadMsg)
	{
		uploadMessageOld = uploadMsg;
		uploadMessageOldX = null;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		MMFRuntime.inst.startActivityForResult(
				Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}

	private void openFileChooserOldPlus(ValueCallback uploadMsg)
	{
		uploadMessageOldPlus = uploadMsg;
		uploadMessageOldX = null;
		uploadMessageOld = null;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		MMFRuntime.inst.startActivityForResult(
				Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}

	private void openFileChooserOldX(ValueCallback<String[]> uploadMsg)
	{
		uploadMessageOldX = uploadMsg;
		uploadMessageOld = null;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		MMFRuntime.inst.startActivityForResult(
				Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}

	/**
	 * Reads the object properties and creates the web view.
	 */
	@Override
	public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version) {
		ho.hoOEFlags |= 0x2000;
		ho.hoImgWidth = file.readShort();
		ho.hoImgHeight = file.readShort();

		webFlags = file.readInt();
		// Shortens every later webHolding wait to 300 ms, including the two waits in
		// createWebView.
		WEBDELAY = 300;

		enabled_perms = MMFRuntime.inst.hasPermissionGranted("android.permission.ACCESS_COARSE_LOCATION")
				|| MMFRuntime.inst.hasPermissionGranted("android.permission.ACCESS_FINE_LOCATION");

		loadURL = "about:blank";

		createWebView();

		// Geolocation is enabled only when the manifest declares a location permission.
		if (MMFRuntime.inst.hasManifestPermission("android.permission.ACCESS_COARSE_LOCATION")
				|| MMFRuntime.inst.hasManifestPermission("android.permission.ACCESS_FINE_LOCATION"))
		{
			myWebView.getSettings().setGeolocationEnabled(true);
			myWebView.getSettings().setGeolocationDatabasePath(webAppData);
		}

	}

	/**
	 * Called at the beginning of the frame.
	 * @return always 2 (indicates the system to actually display objects after this call)
	 */
	@Override
	public int handleRunObject() {

		// Makes the view visible each frame unless HideWebWindow has set webHide.
		if (view != null && !webHide) view.setVisibility(View.VISIBLE);

		return 2;
	}

	@Override
	public void destroyRunObject(boolean bFast) {
		// Destroy the web view
		destroyWebView();
	}


	@Override
	public void pauseRunObject(){

		if (myWebView != null)
		{
			myWebView.stopLoading();
			myWebView.onPause();
		}
	}

	@Override
	public void continueRunObject(){

		myWebView.invalidate();
		myWebView.onResume();
		myWebView.resumeTimers();
	}


	/**
	 * Delivers the file chooser result to the pending upload callback.
	 */
	@Override
	public void	onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.v(
				"WebView2",
				" # onActivityResult # requestCode=" + requestCode + " # resultCode=" + resultCode);

		if (requestCode == FILECHOOSER_RESULTCODE_OLD)
		{
			if (uploadMessageOldX == null && uploadMessageOld == null && uploadMessageOldPlus == null)
				return;

			if (uploadMessageOld != null)
			{
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				Log.v("WebView2", "result: " + result);
				uploadMessageOld.onReceiveValue(result);
				uploadMessageOld = null;
			}

			if (uploadMessageOldX != null)
			{
				String result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData() .toString();
				Log.v("WebView2", "resultX: " + result);

				if (result != null)
					uploadMessageOldX.onReceiveValue(new String[] { result });
				else
					uploadMessageOldX.onReceiveValue(new String[0]);
				uploadMessageOldX = null;
			}

			if (uploadMessageOldPlus != null)
			{
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				Log.v("WebView2", "resultX: " + result);
				uploadMessageOldPlus.onReceiveValue(result);
				uploadMessageOldPlus = null;
			}

		} else
		{

			if (requestCode == FILECHOOSER_RESULTCODE_NEW)
			{
				if (uploadMessageNew == null)
					return;

				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				if (result != null)
				{
					Log.v("WebView2",
							" # result.getPath()=" + result.getPath());
					uploadMessageNew.onReceiveValue(new Uri[] { result });
				} else
					uploadMessageNew.onReceiveValue(new Uri[0]);
				uploadMessageNew = null;
			}
		}
	}

	

	@Override
	public boolean condition(int num, CCndExtension cnd){

		switch (num) {

			case ONLOADCOMPLETE:
				return OnLoadComplete(cnd);

			case ONSTATUSCHANGE:
				return OnStatusChange(cnd);

			case STARTEDLOADING:
				return StartedLoading(cnd);

			case ONWEBCLICK:
				return OnWebClick(cnd);

			case ONNAVIGATE:
				return OnNavigate(cnd);

			case ONERROR:
				return OnError(cnd);

			case ONPROGRESS:
				return OnProgress(cnd);

			default:
				break;
		}
		return false;
	}

	

	@Override
	public void action(int num, CActExtension act){

		switch (num) {
			case LOADURL:
				LoadUrl(act);
				break;

			case BLOCKHTML:
				BlockHTML(act);
				break;

			case GOFORWARDWEB:
				GoForwardWeb(act);
				break;

			case GOBACKWEB:
				GoBackWeb(act);
				break;

			case STOPWEB:
				StopWeb(act);
				break;

			case REFRESHWEB:
				RefreshWeb(act);
				break;

			case EXECUTESNIPPET:
				ExecuteSnippet(act);
				break;

			case HIDEWEBWINDOW:
				HideWebWindow(act);
				break;

			case SHOWWEBWINDOW:
				ShowWebWindow(act);
				break;

			case SETWEBXPOSITION:
				SetWebXPosition(act);
				break;

			case SETWEBYPOSITION:
				SetWebYPosition(act);
				break;

			case SETWEBWSIZE:
				SetWebWSize(act);
				break;

			case SETWEBHSIZE:
				SetWebHSize(act);
				break;

			case RESIZETOFIT:
				ResizeToFit(act);
				break;

			case INLINEHTML5:
				InlineHTML5(act);
				break;

			case LOADDOCDOCUMENT:
				LoadDocDocument(act);
				break;

			case SCROLLWEBTOP:
				ScrollWebTop(act);
				break;

			case SCROLLWEBEND:
				ScrollWebEnd(act);
				break;

			case SCROLLWEBXY:
				ScrollWebXY(act);
				break;

			case SETZOOMWEB:
				SetZoomWeb(act);
				break;

			case GRABWEBIMAGE:
				GrabWebImage(act);
				break;

			case INSERTHTML:
				InsertHTML(act);
				break;

			case SETNAVMODE:
				SetNavMode(act);
				break;

			case SETUSERAGENT:
				SetUserAgent(act);
				break;

			case DOWNURLFILE:
				DownloadURL(act);
				break;

			default:
				break;
		}
	}

	@Override
	public CValue expression(int num){

		switch (num) {

			case GETERRORVAL:
				return GetErrorVal();

			case GETSTATUSSTR:
				return GetStatusStr();

			case GETCURRENTURL:
				return GetCurrentURL();

			case GETNAVIGATETURL:
				return GetNavigatetURL();

			case GETLASTCLICKED:
				return GetLastClicked();

			case GETHTMLSOURCE:
				return GetHTMLSource();

			case GETEXECUTESNIPPET:
				return GetExecuteSnippet();

			case GETCALLFUNCTIONINT:
				return GetCallFunctionInt();

			case GETCALLFUNCTIONFLOAT:
				return GetCallFunctionFloat();

			case GETCALLFUNCTIONSTR:
				return GetCallFunctionStr();

			case GETWEBPAGEWIDTH:
				return GetWebPageWidth();

			case GETWEBPAGEHEIGHT:
				return GetWebPageHeight();

			case GETWEBOPTICALZOOM:
				return GetWebOpticalZoom();

			case GETFORMITEM:
				return GetFormItem();

			case GETTAGID:
				return GetTagId();

			case GETTEXTID:
				return GetTextId();

			case GETTEXTCLS:
				return GetTextClass();

			case GETWEBPROG:
				return new CValue(webProgress);

			case GETUSERAGENT:
				return GetUserAgent();
		}
		return null;
	}

	/**
	 * Reads and clears WEBLOADED. For example, if the bit was set with webEventCount equal to N,
	 * it tests true only while rh.rh4EventCount is still N, unless ho.hoFlags & 2 is nonzero. The
	 * other bit conditions follow the same pattern.
	 */
	private boolean OnLoadComplete(CCndExtension cnd){
		boolean ret = (webStatus & WEBLOADED) != 0;
		webStatus = webStatus & ~(WEBLOADED);
		if ((ho.hoFlags & 2) != 0) return ret;
		if (rh.rh4EventCount != webEventCount) // It was not this loop !
			return false;
		return ret;
	}

	/**
	 * Same read-and-clear pattern for WEBSTATS, which StatusResult sets.
	 */
	private boolean OnStatusChange(CCndExtension cnd){
		boolean ret = (webStatus & WEBSTATS) != 0;
		webStatus = webStatus & ~(WEBSTATS);
		if ((ho.hoFlags & 2) != 0) return ret;
		if (rh.rh4EventCount != webEventCount) // It was not this loop !
			return false;
		return ret;
	}

	/**
	 * Same pattern for WEBSTARTS, which onPageStarted sets.
	 */
	private boolean StartedLoading(CCndExtension cnd){
		boolean ret = (webStatus & WEBSTARTS) != 0;
		webStatus = webStatus & ~(WEBSTARTS);
		if ((ho.hoFlags & 2) != 0) return ret;
		if (rh.rh4EventCount != webEventCount) // It was not this loop !
			return false;
		return ret;
	}

	/**
	 * Same pattern for WEBCLICK, which shouldOverrideUrlLoading sets.
	 */
	private boolean OnWebClick(CCndExtension cnd){
		boolean ret = (webStatus & WEBCLICK) != 0;
		webStatus = webStatus & ~(WEBCLICK);
		if ((ho.hoFlags & 2) != 0) return ret;
		if (rh.rh4EventCount != webEventCount) // It was not this loop !
			return false;
		return ret;
	}

	private boolean OnNavigate(CCndExtension cnd){
		// Returns true whenever it is evaluated; the WEBISNAV bit is not consulted.
		return true;
	}

	/**
	 * Same pattern for WEBERROR, which load errors and failed downloads set.
	 */
	private boolean OnError(CCndExtension cnd){
		boolean ret = (webStatus & WEBERROR) != 0;
		webStatus = webStatus & ~(WEBERROR);
		if ((ho.hoFlags & 2) != 0) return ret;
		if (rh.rh4EventCount != webEventCount) // It was not this loop !
			return false;
		return ret;
	}

	/**
	 * Same pattern for WEBPROGRESS, which is set by page progress, link clicks and downloads.
	 */
	private boolean OnProgress(CCndExtension cnd){
		boolean ret = (webStatus & WEBPROGRESS) != 0;
		webStatus = webStatus & ~(WEBPROGRESS);
		if ((ho.hoFlags & 2) != 0) return ret;
		if (rh.rh4EventCount != webEventCount) // It was not this loop !
			return false;
		return ret;
	}

	private void LoadUrl(CActExtension act){

		// Overview mode and a wide viewport are applied before loading, and the load is sent with
		// no-cache headers.
		loadURL = act.getParamExpString(rh, 0);
		// This code fixes the scale of the web page
		myWebView.setInitialScale(100);
		myWebView.getSettings().setLoadWithOverviewMode(true);
		myWebView.getSettings().setUseWideViewPort(true);
		// Loading URL
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
		extraHeaders.put("Cache-Control", "no-cache");
		myWebView.loadUrl(loadURL, extraHeaders);
	}

	private void BlockHTML(CActExtension act){

		String html = act.getParamExpString(rh, 0);

		// Blanks the view before loading the HTML string with mimetype.
		myWebView.loadUrl("about:blank");
		myWebView.loadData(html, mimetype, null);
		Log.v("MMFRuntime", "Show ..");
	}

	private void GoForwardWeb(CActExtension act){
		// Cancels the current load only when there is a history entry to move to.
		if (myWebView.canGoForward())
		{
			myWebView.stopLoading();
		}

		myWebView.goForward();
	}

	private void GoBackWeb(CActExtension act){
		if (myWebView.canGoBack())
		{
			myWebView.stopLoading();
		}

		myWebView.goBack();
	}

	private void StopWeb(CActExtension act){
		myWebView.stopLoading();
	}

	private void RefreshWeb(CActExtension act){

		if (myWebView != null)
		{
			myWebView.stopLoading();
		}
		// location.replace reloads without adding a history entry.
		myWebView.loadUrl("javascript:window.location.replace( location.href );");
	}

	private void ExecuteSnippet(CActExtension act){
		String snippet = act.getParamExpString(rh, 0);
		String param = act.getParamExpString(rh, 1);

		// Runs only on a finished page. For example, snippet "alert" with parameter "'hi'" becomes
		// "javascript:alert('hi')". The parameter is inserted as written, so string arguments need
		// their own quotes.
		if (webViewPreviousState == PAGE_FINISHED && snippet.length() > 0)
		{
			if (param.length() > 0)
				snippet = "javascript:" + snippet + "(" + param + ")";
			else
				snippet = "javascript:" + snippet;
			myWebView.loadUrl(snippet);
		}
	}

	private void HideWebWindow(CActExtension act){
		// webHide keeps handleRunObject from showing the view again.
		myWebView.setVisibility(View.INVISIBLE);
		webHide = true;
	}

	private void ShowWebWindow(CActExtension act){
		myWebView.setVisibility(View.VISIBLE);
		webHide = false;
	}

	private void SetWebXPosition(CActExtension act){
		// Stores the position on the runtime object as well as moving the view.
		ho.hoX = act.getParamExpression(rh, 0);
		if (view != null) setViewX(ho.hoX);
	}

	private void SetWebYPosition(CActExtension act){
		ho.hoY = act.getParamExpression(rh, 0);
		if (view != null) setViewY(ho.hoY);
	}

	private void SetWebWSize(CActExtension act){
		if (view != null) setViewWidth(act.getParamExpression(rh, 0));
		if (myWebView != null) myWebView.invalidate();
	}

	private void SetWebHSize(CActExtension act){
		if (view != null) setViewHeight(act.getParamExpression(rh, 0));
		if (myWebView != null) myWebView.invalidate();
	}

	private void ResizeToFit(CActExtension act){
		// A positive parameter enables a wide viewport and zero or less disables it. Overview mode
		// ends up false in both branches.
		if (act.getParamExpression(rh, 0) > 0)
		{
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(true);
			myWebView.getSettings().setLoadWithOverviewMode(false);
		} else
		{
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(false);
			myWebView.getSettings().setLoadWithOverviewMode(false);
		}
	}

	private void InlineHTML5(CActExtension act){
		// Only a positive parameter changes settings; zero or less leaves them as they are.
		if (act.getParamExpression(rh, 0) > 0)
		{
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			myWebView.getSettings().setDatabaseEnabled(true);
			myWebView.getSettings().setDomStorageEnabled(true);
		}

	}

	private void LoadDocDocument(CActExtension act){

		String docDoc = act.getParamExpString(rh, 0);
		String mimetype = act.getParamExpString(rh, 1);
		String baseurl = act.getParamExpString(rh, 2);

		// Empty content is ignored. An empty base URL is passed as null, and the encoding is
		// always utf-8.
		if (docDoc.length() > 0)
		{
			if (baseurl.length() > 0)
				myWebView.loadDataWithBaseURL(baseurl, docDoc, mimetype, "utf-8", null);
			else
				myWebView.loadDataWithBaseURL(null, docDoc, mimetype, "utf-8", null);
		}
	}

	private void ScrollWebTop(CActExtension act){
		myWebView.setScrollContainer(true);
		myWebView.setScrollX(0);
		myWebView.setScrollY(0);
	}

	private void ScrollWebEnd(CActExtension act){
		myWebView.setScrollContainer(true);
		myWebView.setScrollX(0);
		// Content height is in CSS pixels, so it is multiplied by the scale to get view pixels,
		// e.g. 2000 × 1.5 = 3000.
		myWebView.setScrollY((int) (myWebView.getContentHeight() * myWebView.getScale()));
		myWebView.flingScroll(1, 1);
	}

	private void ScrollWebXY(CActExtension act){

		int x = act.getParamExpression(rh, 0);
		int y = act.getParamExpression(rh, 1);

		// Negative coordinates skip the scroll entirely.
		if (x >= 0 && y >= 0)
		{
			myWebView.setScrollContainer(true);
			myWebView.setScrollX(x);
			myWebView.setScrollY(y);
			myWebView.flingScroll(1, 1);
		}
	}

	private void SetZoomWeb(CActExtension act){

		float z = act.getParamExpFloat(rh, 0);

		// Accepts factors from 0 to 4.0; for example 1.25 stores 125. The reload makes
		// onPageFinished apply the new initial scale.
		if (z >= 0.0 && z < 4.01)
		{
			webZoom = (int) (z * 100);
			myWebView.reload();
		}

	}

	/**
	 * Measures the view unconstrained so it reports its full size, lays it out at that size and
	 * draws it into an ARGB bitmap. The format follows the text after the last dot: "shot.JPG"
	 * gives JPEG at quality 90, "png" gives PNG, and anything else, including a name with no dot,
	 * gives WEBP.
	 */
	private void GrabWebImage(CActExtension act){
		Bitmap bitmap;
		String ImgName = act.getParamExpString(rh, 0);
		if (ImgName.length() > 0)
		{
			this.ImgName = ImgName;
			myWebView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			myWebView.layout(0, 0, myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight());
			myWebView.setDrawingCacheEnabled(true);
			myWebView.buildDrawingCache();

			bitmap = Bitmap.createBitmap(myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight(),
					Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			final Paint paint = new Paint();
			final int topOfDest = bitmap.getHeight();
			canvas.drawBitmap(bitmap, 0, topOfDest, paint);
			myWebView.draw(canvas);

			if (bitmap != null)
			{
				String lowerName = this.ImgName.toLowerCase();
				String extension = lowerName.split("\\.")[lowerName.split("\\.").length - 1];

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				if (extension.equals("jpg"))
				{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				} else if (extension.equals("png"))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
				} else
				{
					bitmap.compress(Bitmap.CompressFormat.WEBP, 0, stream);
				}

				try
				{
					File imageFile = new File(this.ImgName);
					imageFile.createNewFile();
					imageFile.mkdir();
					// If the file cannot be written, nothing is saved and no error is reported.
					if (imageFile.canWrite())
					{
						FileOutputStream outputStream = new FileOutputStream(imageFile);
						try
						{
							outputStream.write(stream.toByteArray());
							// Forces the bytes to storage before the stream closes.
							outputStream.getFD().sync();
						} finally
						{
							outputStream.close();
						}
					}
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void InsertHTML(CActExtension act){
		int idx = act.getParamExpression(rh, 0);
		int place = act.getParamExpression(rh, 1);
		String html = act.getParamExpString(rh, 2);

		String[] places = { "beforebegin", "afterbegin", "beforeend", "afterend" };

		// idx indexes every element in the document and place picks one of the four positions. For
		// example, idx 5 and place 2 insert at 'beforeend' of the sixth element. JSONObject.quote
		// turns the HTML into a quoted, escaped script string.
		if (html.length() > 0 && idx > -1 && place > -1 && place < places.length)
		{
			String js_cmd = "javascript:document.getElementsByTagName('*')[" + idx + "].insertAdjacentHTML('" + places[place]
					+ "'," + JSONObject.quote(html) + ");";
			myWebView.loadUrl(js_cmd);
		}
	}

	private void SetNavMode(CActExtension act){
		webNavMode = act.getParamExpression(rh, 0);
	}

	private void SetUserAgent(CActExtension act){

		String userAgent = act.getParamExpString(rh, 0);
		// Applies to requests made after this call.
		myWebView.getSettings().setUserAgentString(userAgent);
	}

	private void DownloadURL(CActExtension act){

		String url = act.getParamExpString(rh, 0);
		String location = act.getParamExpString(rh, 1);
		String filename = act.getParamExpString(rh, 2);

		// For example, "/sdcard" and "a.zip" give "/sdcard/a.zip". With both parts empty the path
		// is just the separator, which fails the length check.
		String folder = location + File.separator + filename;

		if (folder.length() > 2 && url.length() > 0)
		{
			new DownloadFile().execute(url, folder);
		}
	}

	private CValue GetErrorVal()
	{
		expRet.forceInt(webError);
		return expRet;
	}

	/**
	 * Requests window.status through the bridge and sleeps. If the callback has not run by then,
	 * the result is "". A successful read also pushes ONSTATUSCHANGE.
	 */
	private CValue GetStatusStr()
	{
		webStatStr = "";

		if (webViewPreviousState == PAGE_FINISHED)
		{
			myWebView.loadUrl("javascript:window.HTMLOUT.GetStatus(window.status);");
			webHolding();
		}

		expRet.forceString(webStatStr);
		return expRet;
	}

	/**
	 * Returns the URL the current page was first requested with, before any redirects.
	 * GetNavigatetURL returns the page's current URL.
	 */
	private CValue GetCurrentURL(){

		expRet.forceString("");

		if (myWebView != null)
		{
			if (myWebView.getOriginalUrl() != null)
			{
				expRet.forceString(myWebView.getOriginalUrl());
			}
		}
		return expRet;
	}

	private CValue GetNavigatetURL(){

		expRet.forceString("");

		if (myWebView != null)
		{
			if (myWebView.getUrl() != null)
			{
				expRet.forceString(myWebView.getUrl());
			}
		}
		return expRet;
	}

	private CValue GetLastClicked()
	{
		expRet.forceString("");
		if (webLastClick != null)
		{
			expRet.forceString(webLastClick);
		}
		return expRet;
	}

	/**
	 * Only the inner HTML of the html element is wrapped in new html tags, so the doctype and the
	 * html element's attributes are not included.
	 */
	private CValue GetHTMLSource(){
		webSource = "";
		if (webViewPreviousState == PAGE_FINISHED)
		{
			myWebView.loadUrl("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			webHolding();
		}
		expRet.forceString(webSource);
		return expRet;
	}

	private CValue GetExecuteSnippet()
	{
		expRet.forceInt(0);
		return expRet;
	}

	/**
	 * Reads two string parameters in order. With a parameter, the result is snippet(param);
	 * without one, the snippet is evaluated as written. The value arrives through ExecuteIntValue
	 * during webHolding; otherwise the result stays 0.
	 */
	private CValue GetCallFunctionInt()
	{
		String snippet = ho.getExpParam().getString();
		String param = ho.getExpParam().getString();
		webIntRes = 0;
		if (webViewPreviousState == PAGE_FINISHED && snippet.length() > 0)
		{
			if (param.length() > 0)
				snippet = "javascript:window.HTMLOUT.ExecuteIntValue(" + snippet + "(" + param + "));";
			else
				snippet = "javascript:window.HTMLOUT.ExecuteIntValue(" + snippet + ");";
			myWebView.loadUrl(snippet);
			webHolding();
		}
		expRet.forceInt(webIntRes);
		return expRet;
	}

	/**
	 * Same flow as GetCallFunctionInt through ExecuteFloatValue; the result stays 0 if no value
	 * arrives.
	 */
	private CValue GetCallFunctionFloat()
	{
		String snippet = ho.getExpParam().getString();
		String param = ho.getExpParam().getString();

		webFloatRes = 0f;

		if (webViewPreviousState == PAGE_FINISHED && snippet.length() > 0)
		{
			if (param.length() > 0)
				snippet = "javascript:window.HTMLOUT.ExecuteFloatValue(" + snippet + "(" + param + "));";
			else
				snippet = "javascript:window.HTMLOUT.ExecuteFloatValue(" + snippet + ");";
			myWebView.loadUrl(snippet);
			webHolding();
		}
		expRet.forceDouble(webFloatRes);
		return expRet;
	}

	/**
	 * Same flow as GetCallFunctionInt through ExecuteStrValue; the result stays "" if no value
	 * arrives.
	 */
	private CValue GetCallFunctionStr()
	{
		webStrRes = "";
		String snippet = ho.getExpParam().getString();
		String param = ho.getExpParam().getString();

		// result is delivered through the HTMLOUT JavaScript interface
		if (webViewPreviousState == PAGE_FINISHED && snippet.length() > 0)
		{
			if (param.length() > 0)
				snippet = "javascript:window.HTMLOUT.ExecuteStrValue(" + snippet + "(" + param + "));";
			else
				snippet = "javascript:window.HTMLOUT.ExecuteStrValue(" + snippet + ");";
			myWebView.loadUrl(snippet);
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	/**
	 * Width recorded by the last full onPageFinished.
	 */
	private CValue GetWebPageWidth()
	{
		expRet.forceInt(webWidth);
		return expRet;
	}

	private CValue GetWebPageHeight()
	{
		expRet.forceInt(webHeight);
		return expRet;
	}

	/**
	 * Current scale of the view, or 0 when no view exists.
	 */
	private CValue GetWebOpticalZoom()
	{
		float zoom = 0;
		if (myWebView != null)
		{
			zoom = myWebView.getScale();
		}
		expRet.forceDouble(zoom);
		return expRet;
	}

	/**
	 * Returns the value of the first element whose name attribute matches. It also requires
	 * webCount to be 0.
	 */
	private CValue GetFormItem(){

		webStrRes = "";
		String snippet = ho.getExpParam().getString();

		// result is delivered through the HTMLOUT JavaScript interface
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED && snippet.length() > 0)
		{
			snippet = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('" + snippet
					+ "')[0].value);";
			myWebView.loadUrl(snippet);
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	/**
	 * Returns, as a string, the sourceIndex of the first element with the given tag name.
	 */
	private CValue GetTagId()
	{
		webStrRes = "";
		String snippet = ho.getExpParam().getString();
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED && snippet.length() > 0)
		{
			snippet = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByTagName('" + snippet
					+ "')[0].sourceIndex);";
			myWebView.loadUrl(snippet);
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	/**
	 * Defines getInfoID in the page and returns the textContent of the pos-th element with the
	 * given tag whose id equals the selector. For example, tag "div", selector "x" and pos 1 give
	 * the second such div. Negative pos is clamped to 0.
	 */
	private CValue GetTextId()
	{
		webStrRes = "";
		webWait = true;
		String selector = ho.getExpParam().getString();
		String tag = ho.getExpParam().getString();
		int pos = Math.max(0, ho.getExpParam().getInt());
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED
				&& selector.length() > 0 && tag.length() > 0)
		{
			String snippet = "javascript:function getInfoID() {var inputs = document.getElementsByTagName(\"" + tag
					+ "\");var count = 0;";
			snippet += "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"id\") == \"" + selector
					+ "\"){if(count == " + pos + ")return inputs[i].textContent;";
			snippet += "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoID())";

			myWebView.loadUrl(snippet);
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	/**
	 * Same as GetTextId but matches the whole class attribute, so selector "a" does not match
	 * class "a b". It does not check webCount.
	 */
	private CValue GetTextClass()
	{
		webStrRes = "";
		webWait = true;
		String selector = ho.getExpParam().getString();
		String tag = ho.getExpParam().getString();
		int pos = Math.max(0, ho.getExpParam().getInt());
		if (myWebView != null && webViewPreviousState == PAGE_FINISHED
				&& selector.length() > 0 && tag.length() > 0)
		{
			String snippet = "javascript:function getInfoClass() {var inputs = document.getElementsByTagName(\"" + tag
					+ "\");var count = 0;";
			snippet += "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"class\") == \"" + selector
					+ "\"){if(count == " + pos + ")return inputs[i].textContent;";
			snippet += "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoClass())";

			myWebView.loadUrl(snippet);
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	private CValue GetUserAgent()
	{
		webStrRes = "";
		if (myWebView != null)
		{
			if (myWebView.getSettings().getUserAgentString() != null)
			{
				webStrRes = myWebView.getSettings().getUserAgentString();
			}
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	public final class MyJavaScriptInterface {

		@JavascriptInterface
		public void GetStatus(String data) {
			StatusResult(data);
		}

		@JavascriptInterface
		public void GetHTMLSource(String data) {
			SourceResult(data);
		}

		@JavascriptInterface
		public void Execute(String data) {
			SnippetResult(data);
		}

		@JavascriptInterface
		public void ExecuteStrValue(String data) {
			StrResult(data);
		}

		@JavascriptInterface
		public void ExecuteIntValue(String data) {
			IntResult(data);
		}

		@JavascriptInterface
		public void ExecuteFloatValue(String data) {
			FloatResult(data);
		}

		/**
		 * Also clears webWait, which GetTextId and GetTextClass set before their request.
		 */
		@JavascriptInterface
		public void GetDOMInfo(String data) {
			StrResult(data);
			webWait = false;
		}

		@JavascriptInterface
		public void GetPageWidth(String data) {
			WidthResult(data);
		}
	}

	/**
	 * Sleeps the calling thread for WEBDELAY ms so a bridge callback can deliver its value. If
	 * interrupted, it sleeps the full delay again without interruption.
	 */
	public void webHolding()
	{
		try
		{
			Log.d("WebView2", "About to pause ...");
			Thread.sleep(WEBDELAY);
		} catch (InterruptedException e)
		{
			SystemClock.sleep(WEBDELAY);
			Log.d("WebView2", "using system delay ...");
		}
	}

	public MyJavaScriptInterface	mJavaScriptInterface;
	/**
	 * Static, so it is shared by all instances.
	 */
	public static boolean			webWait;
	/**
	 * True when a location permission was already granted at creation; read by the geolocation
	 * prompt.
	 */
	private boolean					enabled_perms;
	/**
	 * Shared return value reused by most expressions, so each result must be read before the next
	 * expression overwrites it.
	 */
	private CValue					expRet = new CValue(0);

	@Override
	public int getNumberOfConditions() {
		return CND_LAST;
	}

}
