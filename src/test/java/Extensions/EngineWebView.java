package Extensions;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The web engine's part that Robolectric's WebView leaves out: it takes focus as a view group does,
// reports the progress the page reached, and measures the page's size.
@Implements(WebView.class)
public class EngineWebView extends ShadowWebView
{
	@RealObject
	WebView	web;
	int		progress;
	int		pageWidth, pageHeight;

	@Implementation
	protected boolean requestFocus(int direction, Rect previouslyFocusedRect) throws Throwable
	{
		MethodHandle groupFocus = MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup()).findSpecial(
				ViewGroup.class, "requestFocus", MethodType.methodType(boolean.class, int.class, Rect.class), WebView.class);
		return (boolean) groupFocus.invoke(web, direction, previouslyFocusedRect);
	}

	@Implementation
	protected int getProgress()
	{
		return progress;
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
				ClassParameter.from(int.class, pageWidth), ClassParameter.from(int.class, pageHeight));
	}
}
