/*
 * Checks the splash screen. By default it shows the bytaxi string, finishes and starts
 * LoginActivity. With the pref_elite preference set, it shows the pref_elite string instead. Both
 * tests go through startSplash.
 */
package es.valridor.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Polls isFinishing every 100 ms, at most 50 times (about 5 s), then idles the main looper so
	 * work posted meanwhile runs before the asserts. It returns even if the splash never finished.
	 */
	private SplashActivity startSplash() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
			Thread.sleep(100);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	/**
	 * Assumes the first child of the content frame is a TextView; any other layout fails with a
	 * ClassCastException.
	 */
	private static String shown(SplashActivity splash) {
		return ((TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void opensLoginAfterTheSplash() throws Exception {
		SplashActivity splash = startSplash();
		assertEquals(splash.getString(R.string.bytaxi), shown(splash));
		assertTrue(splash.isFinishing());
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void eliteDriversSeeTheEliteSplash() throws Exception {
		// commit writes synchronously, so the flag is stored before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_elite", true).commit();
		SplashActivity splash = startSplash();
		assertEquals(splash.getString(R.string.pref_elite), shown(splash));
	}
}
