/*
 * Touch listener that gives the view focus on press or release and performs a click on release,
 * then returns false so the view still handles the touch itself.
 */
package Extensions;

import android.view.MotionEvent;
import android.view.View;

class FocusOnTouchListener
implements View.OnTouchListener
{
        final CRunWebView2 webView;

        FocusOnTouchListener(CRunWebView2 webView) {
            this.webView = webView;
        }

        @Override
        public boolean onTouch( View v , MotionEvent event ) {

            final int evt = event.getAction();
			switch( evt ) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				if( v.hasFocus() == false ) 
					v.requestFocus();
				if( evt == MotionEvent.ACTION_UP )
					v.performClick();
				break;
			default:
		    	break;
			}
            return false;
        }
}
