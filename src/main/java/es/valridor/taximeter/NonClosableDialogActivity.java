package es.valridor.taximeter;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base for dialog-style screens that cannot be dismissed. Back presses are ignored, and taps
 * outside the window are swallowed instead of closing it.
 */
public abstract class NonClosableDialogActivity extends Activity {
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Let touches outside this window go to the windows behind it.
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Be notified of touches outside this window.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }
	
	@Override
	public void onBackPressed() {
        /*This activity is not closable */
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// FLAG_WATCH_OUTSIDE_TOUCH delivers outside taps as ACTION_OUTSIDE. Consuming them here
		// keeps the dialog open.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return true;
        }
		return super.onTouchEvent(event);
    }
}
