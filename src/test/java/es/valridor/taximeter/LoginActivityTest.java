/*
 * Drives LoginActivity through its form against the StandIns servers. login fills the user and
 * password fields and taps the button, and each test then waits on the asynchronous answer. A good
 * login must store a taxi id and a hash and start MainMapActivity. A refused one must show the
 * error and leave the stored id empty.
 */
package es.valridor.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import es.valridor.taximeter.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void servers() {
		StandIns.startServers();
	}

	private LoginActivity login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	@Test
	public void aDriverLogsInAndTheMapOpens() throws Exception {
		final LoginActivity login = login("login-driver", "secret");
		// finish() runs only on a successful answer, so isFinishing marks that the answer has been
		// handled.
		StandIns.await(login::isFinishing);
		assertNotEquals(Config.EMPTY_TAXIID, Config.getTaxiId(login));
		assertFalse(Config.getHash().isEmpty());
		assertEquals(MainMapActivity.class.getName(),
				Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The same user logging in again must end with the same taxi id stored.
		String taxiId = Config.getTaxiId(login);
		login("login-driver", "secret");
		StandIns.await(() -> Config.getTaxiId(login).equals(taxiId));
	}

	@Test
	public void aRefusedLoginShowsTheErrorAndStays() throws Exception {
		// The server refuses an empty password.
		LoginActivity login = login("login-driver", "");
		// latestAlert skips the progress dialog shown while the request runs, so this waits for
		// the result's alert.
		StandIns.await(() -> MapScreen.latestAlert() != null);
		AlertDialog alert = MapScreen.latestAlert();
		assertEquals(login.getString(R.string.login_failed),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		assertFalse(login.isFinishing());
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());
		assertEquals(Config.EMPTY_TAXIID, Config.getTaxiId(login));
	}
}
