/*
 * Posts the two app keys as a form to the login endpoint on a background thread. It reports
 * success only when the HTTP status is 200 and the JSON body's "status" is "success". Cookies set
 * by the server stay in the client's cookie store. On the UI thread, onPostExecute copies them
 * into the WebView's CookieManager before passing the store to the listener.
 */
package jp.jalbenor.members;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * AppKeyでポイントサービスにログインし、セッションのCookieを返す
 */
public class AppKeyLoginAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = AppKeyLoginAsyncTask.class.getSimpleName();

    private static final String LOGIN_URL = "https://points-portal.example/myPoint/login/login?t=ade1549d7ec6f891";

    private AppKey mAppKey;
    private CookieStore mCookieStore;
    private OnResultListener mListener;

    public AppKeyLoginAsyncTask(AppKey appKey) {
        mAppKey = appKey;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // With the browser-compatible policy, the client accepts the server's cookies as a browser
        // would. The timeouts are 5 s to connect and 60 s to read.
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
        httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
        // The store is captured before the null check so onPostExecute can always iterate it; with
        // a null AppKey no request is made, and the store stays empty.
        mCookieStore = httpClient.getCookieStore();
        if (mAppKey == null) {
            return false;
        }
        try {
            // The appended parameter is "" in this app, so the URL is used unchanged.
            HttpPost post = new HttpPost(LOGIN_URL + CommonUtilities.getMultiBrandAppIdRequestParameter());
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("id", mAppKey.getAppKey1()));
            postParams.add(new BasicNameValuePair("pw", mAppKey.getAppKey2()));
            postParams.add(new BasicNameValuePair("chk", "on"));
            postParams.add(new BasicNameValuePair("app", "1"));
            post.setEntity(new UrlEncodedFormEntity(postParams));

            HttpResponse response = httpClient.execute(post);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.d(TAG, "response=" + body);
            // A body that is not JSON makes the JSONObject constructor throw, which ends in the
            // catch and returns false.
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                    && "success".equals(new JSONObject(body).optString("status"));
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // ログイン応答のCookie（ACCOUNT_AVAILABLEなど）はログイン先のCookieとしてWebViewにも残す
        CookieManager cookieManager = CookieManager.getInstance();
        // Runs on failure too, so cookies from a rejected login are copied as well. Only name and
        // value plus Secure are written; the server's domain, path and expiry are not carried
        // over.
        for (Cookie cookie : mCookieStore.getCookies()) {
            cookieManager.setCookie(CommonUtilities.SERVER_URL_HTTP + "/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");
        }
        if (mListener != null) {
            // Passing the store itself lets callers reuse the logged-in session with another
            // HttpClient.
            mListener.onResult(success, mCookieStore);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        mListener = listener;
    }

    public interface OnResultListener {
        void onResult(boolean success, CookieStore cookieStore);
    }
}
