/*
 * Shows a splash layout for about a second and then opens LoginActivity. The layout depends on the
 * pref_elite boolean in default shared preferences, false when unset. A background thread waits,
 * then finishes this activity and starts the login screen.
 */
package es.valridor.taximeter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

/**
 * Activity that is shown for a few moments when the app is started.
 */
public class SplashActivity extends Activity 
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {      
    	// Window features must be requested before setContentView, so this comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isElite = prefs.getBoolean("pref_elite", false);        
        if (isElite)
        	setContentView(R.layout.splash_elite);
        else
        	setContentView(R.layout.splash); 
        Thread splashThread = new Thread() 
        {
            @Override
            public void run() 
            {
                try 
                {
                    // wait needs the monitor of the object it is called on; here this is the
                    // thread itself, so the block holds that lock.
                    synchronized(this) 
                    {
                        // Wait given period of time
                        wait(1000);
                    }
                }catch(InterruptedException ex){                    
                }

              finally {
                    // Running in finally means the login screen opens even if the wait is
                    // interrupted.
                    finish();                                                       
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class); 
                    startActivity(intent);                   	
                }
            }
        };

        splashThread.start();
    }

}
