/*
 * Performs one GET per execute with the WebView's cookies for that URL attached by hand. It
 * returns the body, or null for a status of 400 or above or any exception. The result goes to
 * onPostExecute, which this class does not override.
 */
package jp.jalbenor.members;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * URLをWebViewのCookieを付けてGETし、onPostExecuteに応答本文を渡す。失敗時はnull
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = HttpAsyncTask.class.getSimpleName();

    @Override
    protected String doInBackground(String... urls) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // Only spaces are escaped. Cookies are looked up with the unescaped URL, and
            // characters HttpGet rejects end in the catch and return null.
            HttpGet get = new HttpGet(urls[0].replace(" ", "%20"));
            String cookie = CookieManager.getInstance().getCookie(urls[0]);
            if (cookie != null) {
                get.setHeader("Cookie", cookie);
            }
            HttpResponse response = httpClient.execute(get);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            // The body is read before the status check, so the entity is consumed either way.
            if (response.getStatusLine().getStatusCode() >= 400) {
                return null;
            }
            return body;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
