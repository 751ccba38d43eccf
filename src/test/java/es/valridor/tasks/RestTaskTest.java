/*
 * Runs RestTask against the StandIns servers and checks how each kind of outcome reaches the
 * listener as a result code and a JSON body. run sets the file and the parameters, executes
 * against a base address and blocks until onPostExecute has stored its arguments in the two
 * fields.
 */
package es.valridor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.valridor.taximeter.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestTaskTest {

	/**
	 * Integer.MIN_VALUE marks that no answer has come yet, and run waits until it changes; JUnit
	 * makes a fresh instance for each test, so every test starts unset.
	 */
	private int result = Integer.MIN_VALUE;
	private JSONObject json;

	@Before
	public void servers() {
		StandIns.startServers();
	}

	private void run(String base, String file, String... params) throws Exception {
		RestTask task = new RestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int r, JSONObject j) {
				result = r;
				json = j;
			}
		});
		task.setFile(file);
		// Parameters come as name, value pairs; an odd count would make params[i + 1] throw.
		for (int i = 0; i < params.length; i += 2) {
			task.addParameter(params[i], params[i + 1]);
		}
		task.execute(base);
		StandIns.await(() -> result != Integer.MIN_VALUE);
	}

	@Test
	public void anOkAnswerHandsOnItsResponse() throws Exception {
		run("https://service.example/m/app/121", "/taxi/login", "user", "rest-user", "password", "x", "taxiId", "0");
		assertEquals(RestTask.OK, result);
		assertTrue(json.getInt("taxiId") > 0);
	}

	@Test
	public void aServerErrorCodeIsPassedThrough() throws Exception {
		// With an empty user, the server's own code, 1, comes back as the result in place of OK.
		run("https://service.example/m/app/121", "/taxi/login", "user", "", "password", "x", "taxiId", "0");
		assertEquals(1, result);
	}

	@Test
	public void nothingListeningIsCannotConnect() throws Exception {
		// Nothing listens on port 1, so the connection fails before any answer.
		run("https://localhost:1", "/taxi/status");
		assertEquals(RestTask.ERROR_CANNOT_CONNECT, result);
	}

	@Test
	public void aBodyThatIsNotJsonIsABadResponse() throws Exception {
		// The directions xml path returns XML, so parsing the body as JSON fails.
		run("http://maps.googleapis.com", "/maps/api/directions/xml", "origin", "41.38,2.17", "destination", "41.39,2.18");
		assertEquals(RestTask.ERROR_BAD_RESPONSE, result);
	}
}
