/* The start: plays the host's part under Robolectric. It starts the activity, creates the frame and
   the web view from its property bytes, runs a frame, loads the URL given with -Durl=, runs the loop
   and prints what the object reports. */
package example;

import Extensions.CRunWebView2;
import RunLoop.CRun;
import RunObjects.CExtension;
import Runtime.MMFRuntime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebView2Example
{
	// The object's property bytes: width short, height short, flags int
	public static byte[] properties(int width, int height, int flags)
	{
		// The layout is little-endian, 8 bytes: 300, 200, 0 give 2C 01 C8 00 00 00 00 00. A size
		// over 32767 wraps negative in the short.
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) width).putShort((short) height).putInt(flags).array();
	}

	@Test
	public void start()
	{
		String url = System.getProperty("url", "about:blank");
		MMFRuntime runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
		CRun rh = runtime.app.run;
		CExtension ho = rh.createObject(new CRunWebView2(), 0, 0, properties(480, 320, 0));
		// A frame runs before the load; in the tests, the view turns visible only after one.
		rh.loop();
		rh.action(ho, CRunWebView2.LOADURL, url);
		List<Integer> fired = rh.loop();
		System.out.println("current URL: " + rh.expression(ho, CRunWebView2.GETCURRENTURL).getString());
		System.out.println("user agent: " + rh.expression(ho, CRunWebView2.GETUSERAGENT).getString());
		System.out.println("conditions fired: " + fired);
	}
}
