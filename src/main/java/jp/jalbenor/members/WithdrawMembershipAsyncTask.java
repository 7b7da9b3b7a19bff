/*
 * Asks the server to withdraw a membership with a single GET request built by
 * ServerUtils.withdrawMembership, and reads status tags from the reply. The result is true only if
 * the reply body was read and none of the checked tags equals "error". Register a listener with
 * setListener, which returns this so it can be chained, before executing; onPostExecute passes the
 * result to the listener on the UI thread.
 */
package jp.jalbenor.members;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class WithdrawMembershipAsyncTask extends AsyncTask<String, Void, Boolean>{
	String TAG = WithdrawMembershipAsyncTask.class.getSimpleName();
	boolean isSuccess = false;

	@Override
	protected Boolean doInBackground(String... params) {

		// Needs at least three params, and params[1] must parse as an integer. This happens before
		// the try, so a missing or bad value throws out of doInBackground.
		String url = ServerUtils.withdrawMembership(
				params[0]
				, Integer.valueOf(params[1])
				, params[2]
				);
		Log.i(TAG + " CPAPI-delMember", url);
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		// Connecting times out after 5 seconds, and each read waits up to 60 seconds.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 60000);
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			String responseBody = new String(out.toByteArray(), "UTF-8");
			Log.d(TAG, "response="+responseBody);
			// A network or read failure lands in the catch, and the finally shuts the client down
			// on both paths.
			isSuccess = isResponseBodyTrue(responseBody);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			isSuccess = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "onPostExecute");
		if (listener != null) {
			listener.onResult(result);
		}
	}

	private boolean isResponseBodyTrue(String body) {
		// The tags are checked in a fixed order; the first one equal to "error" returns false. If
		// none matches, the reply counts as a success.
		if (ServerUtils.searchXmlTag(body, "InsStatus").equals("error")) {
			Log.i(TAG, "Cross Point error.");
			return false;
		}

		if (ServerUtils.searchXmlTag(body, "UpdStatus").equals("error")) {
			return false;
		}

		if (ServerUtils.searchXmlTag(body, "DelStatus").equals("error")) {
			return false;
		}

		if (ServerUtils.searchXmlTag(body, "Dummy").equals("error")) {
			return false;
		}

		return true;
	}

	public OnResultListener listener;

	public interface OnResultListener {
		public void onResult(boolean result);
	}


	public WithdrawMembershipAsyncTask setListener(OnResultListener  listener) {
		this.listener = listener;
		return this;
	}

}
