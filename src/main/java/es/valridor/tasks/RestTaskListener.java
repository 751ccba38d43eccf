/*
 * Callbacks that RestTask forwards from its AsyncTask lifecycle; onPostExecute receives the result
 * code and the JSON.
 */
package es.valridor.tasks;

import org.json.JSONObject;

public interface RestTaskListener {

	public void onCancelled();
	
	public void onPreExecute();

	public void onPostExecute(int result, JSONObject json);
	
	public void onProgressUpdate(Integer... values);

}
