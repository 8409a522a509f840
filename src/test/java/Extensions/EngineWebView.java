/*
 * Robolectric shadow that the test's Config installs for WebView; the test reads its fields
 * through Shadow.extract and sets them before the page callbacks it drives. Focus, frame and
 * measuring run AbsoluteLayout's own code on the real view, while progress, scale and content
 * height come straight from the fields.
 */
package Extensions;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

// The web engine's part that Robolectric's WebView leaves out: it hands focus and frame to the view
// group WebView is, reports the progress, scale and height the page reached,
// and measures the page's size where no size is set.
@Implements(WebView.class)
public class EngineWebView extends ShadowWebView
{
	@RealObject
	WebView	web;
	int		progress;
	int		pageWidth, pageHeight;
	float	scale;

	private Object superCall(String name, Class<?> returnType, Class<?>[] types, Object... args) throws Throwable
	{
		// findSpecial with WebView as the caller invokes the inherited version without virtual
		// dispatch, so WebView's shadowed override is not re-entered; privateLookupIn grants the
		// access that needs.
		return MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup())
				.findSpecial(AbsoluteLayout.class, name, MethodType.methodType(returnType, types), WebView.class)
				.bindTo(web).invokeWithArguments(args);
	}

	@Implementation
	protected boolean requestFocus(int direction, Rect previouslyFocusedRect) throws Throwable
	{
		return (Boolean) superCall("requestFocus", boolean.class, new Class<?>[] { int.class, Rect.class },
				direction, previouslyFocusedRect);
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable
	{
		return (Boolean) superCall("setFrame", boolean.class, new Class<?>[] { int.class, int.class, int.class, int.class },
				left, top, right, bottom);
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) throws Throwable
	{
		// setMeasuredDimension is called through the view group, since onMeasure must set a size
		// and the shadowed WebView does not.
		superCall("setMeasuredDimension", void.class, new Class<?>[] { int.class, int.class },
				size(widthMeasureSpec, pageWidth), size(heightMeasureSpec, pageHeight));
	}

	private static int size(int measureSpec, int pageSize)
	{
		// UNSPECIFIED sets no bound, so the page's size is used; with AT_MOST or EXACTLY the
		// spec's own size wins, so EXACTLY 300 gives 300 whatever pageWidth is.
		return View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.UNSPECIFIED ? pageSize
				: View.MeasureSpec.getSize(measureSpec);
	}

	@Implementation
	protected int getProgress()
	{
		return progress;
	}

	@Implementation
	protected float getScale()
	{
		return scale;
	}

	@Implementation
	protected int getContentHeight()
	{
		return pageHeight;
	}
}
