/*
 * Runs one HTTP GET on an AsyncTask worker thread and hands the parsed JSON body plus an integer
 * result code to a RestTaskListener. Callers set an optional path with setFile and query
 * parameters with addParameter, then execute with a base URL. doInBackground builds the full URL
 * through createURL, which also stores an MD5 signature that is sent as a request header. All
 * tasks share one static HttpClient, configured once when the class loads. The result field is
 * written on the worker thread and read in onPostExecute, and each lifecycle callback is forwarded
 * to the listener when one is set.
 */
package es.valridor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import es.valridor.taximeter.util.BTUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RestTask extends AsyncTask<String, Integer, JSONObject> {

	/**
	 * OK and any other value the server puts in its error field pass through unchanged as the
	 * result, while the negative constants below are set locally when a failure happens before or
	 * during the transfer.
	 */
	public static final int OK = 0;
	
	public static final int ERROR_NONE = -1;
	
	public static final int ERROR_MALFORMED_URL = -100;
	
	public static final int ERROR_CANNOT_CONNECT = -101;
	
	public static final int ERROR_BAD_RESPONSE = -102;
	
	private RestTaskListener listener = null;
	
	private Map<String, String> parameters = null;
	
	private String file = null;
	
	/**
	 * Stays ERROR_NONE until doInBackground assigns a code, and onPostExecute hands whatever it
	 * holds to the listener.
	 */
	private int result = ERROR_NONE;
	
	private String md5;
	
	/**
	 * Shared by every RestTask and built once in the static block, so all requests use the same
	 * timeouts and connection manager.
	 */
	private static HttpClient client = null;

	
	static {
	
		// Create and configure a new Http client only for this application.
		HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "UTF-8");

	    // Connect timeout is 5000 ms and read timeout 10000 ms; a slower server raises an
	    // IOException in doInBackground, and the task ends as ERROR_CANNOT_CONNECT.
	    HttpConnectionParams.setConnectionTimeout(params, 5000);
	    HttpConnectionParams.setSoTimeout(params, 10000);
	    
	    try {     
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
		    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", sf, 443));
		    
		    // The thread-safe manager lets several tasks running at the same time share the single
		    // client.
		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		    client = new DefaultHttpClient(ccm, params);
		    
		}catch (Exception e) {
			// If building the HTTP/HTTPS registry throws, a default client is used instead, still
			// with the same timeouts and charset.
			client = new DefaultHttpClient(params);
		}	    
	}
	
	public RestTask(RestTaskListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The map is created on first use, so a task with no parameters sends no query string; a
	 * repeated key keeps only its last value.
	 */
	public void addParameter(String key, String value) {
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}
		parameters.put(key, value);
	}

	public void addParameter(String key, Long value) {
		// A null Long throws NullPointerException here.
		addParameter(key, value.toString());
	}
	
	/**
	 * Builds the path-and-query suffix that is appended to the base URL; for example, file
	 * "/trips" with id=7 gives "/trips?id=7". HashMap iteration decides the parameter order, which
	 * is unspecified, but the MD5 is computed over the same string that is sent, so the two match.
	 * As a side effect this overwrites md5, which doInBackground reads right after the call.
	 */
	private URL createURL(String url) throws MalformedURLException {
		StringBuilder myURL = new StringBuilder();
		
		// Metemos el path
		char separator = '?';
		if (file != null) {
			myURL.append(file);
		}
		
		if (parameters != null) {
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				// The first pair gets '?' and every later pair '&'; only values are URL-encoded,
				// and keys are appended as they are.
				myURL.append(separator).append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue()));
				separator = '&';
			}
		}
		
		// Se guardan los datos y el MD5.
		md5 = BTUtil.getMD5forString(myURL.toString() + "&YOUR_SIGNING_SALT");
		
		// Creamos la url.
		URL returnURL = new URL(url + myURL.toString());
		
		return returnURL;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
   @Override
	protected JSONObject doInBackground(String... urls) {
		JSONObject json = null;

		BufferedReader rd = null;
		try {
			
			// Only urls[0] is used; with no URL the task ends as ERROR_MALFORMED_URL and returns
			// null.
			if ((urls == null) || (urls.length <= 0)) {
				result = ERROR_MALFORMED_URL;
				Log.d("RestTask", "<< result: "+result);
				return null;
			}
			
			URL url = createURL(urls[0]);
			Log.d("RestTask", ">>> "+url.toString());
			
			HttpGet get = new HttpGet(url.toURI());
			// md5 was just set by createURL, so this header must come after that call.
			get.setHeader("x-btmd5", md5);
			
			// Ejecutamos la llamada por GET.
			InputStream is = null;
			try {
				
	     		HttpResponse response = client.execute(get);
	     		HttpEntity entity = response.getEntity();

			    is = entity.getContent();
				if (is != null) {
				    // Exito de conexión.
				    result  = OK;
				} else {
				    // Ha ocurrido un error de conexión.
				    result = ERROR_CANNOT_CONNECT;
				}
					
			} catch (IOException ioEx) {
				// An I/O failure here is only logged; is stays null, so the branch below reports
				// ERROR_CANNOT_CONNECT.
				ioEx.printStackTrace();
				Log.w("RestTask", "IOException :"+ioEx.getMessage()); 
			}
					
			if (is != null) {
				
				rd = new BufferedReader(new InputStreamReader(is));
				String line = null;
				// Lines are joined without their line breaks, which does not change how the JSON
				// parses.
				StringBuffer sb = new StringBuffer();
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
			
				Log.d("RestTask", "<<< "+sb.toString());
				json = new JSONObject(sb.toString());
				// The server's error field becomes the result code; if the field is missing,
				// JSONException gives ERROR_BAD_RESPONSE while json already holds the parsed body
				// that gets returned.
				result = json.getInt("error");

				if (result == RestTask.OK) {
					try {
						// On success the listener receives only the nested response object; if
						// that key is absent, the whole body is kept.
						json = json.getJSONObject("response");
					}catch (JSONException e) { 
						// Si no tiene un response, 
						// es que es una respuesta solo con codigo de error.
					}
				}
				
				rd.close();
				
			} else {
				result = ERROR_CANNOT_CONNECT;
			}

		} catch (MalformedURLException e) {
			Log.d("BTerror", "MalformedURLException - no incidencies");
			result = ERROR_MALFORMED_URL;
		} catch (IOException e) {
			Log.d("BTerror", "IOException - no incidencies");
			result = ERROR_CANNOT_CONNECT;
		} catch (JSONException e) {
			Log.d("BTerror", "JSONException - no incidencies");
			result = ERROR_BAD_RESPONSE;
		} catch (URISyntaxException e) {
			Log.d("BTerror", "URISyntaxException - no incidencies");
			result = ERROR_MALFORMED_URL;
		} finally {
			
			// Closes the reader when an exception skipped the close above; closing it again after
			// a normal run has no effect.
			if (rd != null) {
				try {
					rd.close();
				} catch (Throwable e) {

				}
			}
			
			
		}
		
		Log.d("RestTask", "<< result: "+result);
		
		return json;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (listener != null) {
			listener.onCancelled();
		}
	}

	@Override
	protected void onPostExecute(JSONObject response) {
		super.onPostExecute(response);
		if (listener != null) {
			// Runs on the UI thread after doInBackground and passes the stored result code with
			// the returned JSON, which is null when the request or parse failed early.
			listener.onPostExecute(result, response);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (listener != null) {
			listener.onProgressUpdate(values);
		}		
	}
	
}
