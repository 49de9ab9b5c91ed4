package ch.quaronex.qoqa.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Fetches the url of a GetJSONParms with HTTP GET and hands the body, read as UTF-8 text whatever
 * the status code, to its action on the UI thread. The result is null only when no answer came.
 */
class GetJSON extends AsyncTask<GetJSONParms, Integer, String> {
	private ActionPostExecute action ;

	@Override
	protected String doInBackground(GetJSONParms... parms) {
		action = parms[0].action ;
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		try {
			HttpResponse response = httpclient.execute(new HttpGet(parms[0].url));
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line ;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			return sb.toString() ;
		} catch (IOException e) {
			Log.e("GetJSON", parms[0].url, e);
			return null ;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		action.Action(result);
	}
}
