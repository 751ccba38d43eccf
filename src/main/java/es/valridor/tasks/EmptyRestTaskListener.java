/*
 * A no-op RestTaskListener whose callbacks all have empty bodies, so a task can run while ignoring
 * every event.
 */
package es.valridor.tasks;

import org.json.JSONObject;

public class EmptyRestTaskListener implements RestTaskListener{

	@Override
	public void onCancelled() {

	}

	@Override
	public void onPostExecute(int result, JSONObject json) {

	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onProgressUpdate(Integer... values) {

	}

}
