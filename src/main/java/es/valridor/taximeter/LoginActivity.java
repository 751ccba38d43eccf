/*
 * Shows the login form and, when the button is tapped, sends the typed user and password to
 * /taxi/login through BTRestTask; the listener runs once the answer arrives. A result of 0 that
 * carries a taxiId and a hash stores both in Config, opens MainMapActivity and finishes this
 * screen. Any other result, or a missing or mistyped field, ends in the login_failed alert with
 * the form still open.
 */
package es.valridor.taximeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.BTUtil;
import es.valridor.taximeter.util.Config;

import org.json.JSONObject;

/**
 * Asks the server for this taxi's id with the driver's user and password, then opens the map.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login(((EditText) findViewById(R.id.login_user)).getText().toString(),
						((EditText) findViewById(R.id.login_password)).getText().toString());
			}
		});
	}

	private void login(String user, String password) {
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject response) {
				try {
					if (result == 0) {
						Config.setTaxiId(getApplicationContext(), response.getInt("taxiId"));
						Config.setHash(response.getString("hash"));
						startActivity(new Intent(LoginActivity.this, MainMapActivity.class));
						finish();
						// Returning here keeps the failure alert below from showing after a
						// successful login.
						return;
					}
				} catch (Exception e) {
					// A result of 0 that lacks taxiId or hash lands here and then in the same
					// alert as a refused login.
					e.printStackTrace();
				}
				BTUtil.alertError(LoginActivity.this, R.string.login_failed);
			}
		}, this);
		rt.addParameter("user", user);
		rt.addParameter("password", password);
		rt.execute("/taxi/login");
	}
}
