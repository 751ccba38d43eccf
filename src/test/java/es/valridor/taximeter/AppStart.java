/*
 * Starts the StandIns servers, shows the launcher SplashActivity and waits for it to finish, then
 * opens LoginActivity from the intent the splash started and prints the text of each screen. print
 * walks the view tree depth first. It prints a TextView's text or, when that is empty, its hint in
 * brackets, so empty input fields still show.
 */
package es.valridor.taximeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start (mvn test -Pstart, see README): the stand-in servers, then the launcher activity
 * and the screen it opens, printing the text each one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIns.startServers();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(splash);
		// Polls every 100 ms for at most 50 rounds; if the splash never finishes, the test carries
		// on after about five seconds.
		for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
			Thread.sleep(100);
		}
		// Runs what is queued on the main looper so the splash's startActivity is recorded before
		// it is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		print(Robolectric.buildActivity(LoginActivity.class, next).setup().get());
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View v) {
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println("   " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
