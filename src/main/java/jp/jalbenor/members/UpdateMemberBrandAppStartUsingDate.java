/*
 * Sends one GET request in the background to update a member's brand app start-using date, and
 * sends the session cookies obtained from CommonUtilities with it. The client and request are
 * built in onPreExecute, used in doInBackground and shut down in onPostExecute. If the request
 * fails, retry schedules a new task with a higher loop count.
 */
package jp.jalbenor.members;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UpdateMemberBrandAppStartUsingDate  extends AsyncTask<Void, Object, JSONObject> {
    private MainActivity mContext;
    private Handler mHandler = new Handler();
    private Runnable updateText;
    /**
     * Counts retries. A task started with 0 retries at most five times after its first attempt,
     * because counts 0 to 4 each schedule one more task.
     */
    private int mLoopCount;

    private static final String TAG =  UpdateMemberBrandAppStartUsingDate.class.getSimpleName();

    public UpdateMemberBrandAppStartUsingDate(MainActivity context, ProgressBar progressBar, int loopCount) {
        mContext = context;
        mLoopCount = loopCount;
    }

    private DefaultHttpClient httpClient;
    private HttpGet httpGet;
    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute");
        httpClient = new DefaultHttpClient();
        httpGet = new HttpGet();
        // Runs on the UI thread before doInBackground, so the client already holds these two
        // cookies when the request is sent.
        CommonUtilities.webviewCookieTo(httpClient, "JSESSIONID");
        CommonUtilities.webviewCookieTo(httpClient, "AWSELBCORS");
    }
    @Override
    protected JSONObject doInBackground(Void... arg0) {
        Log.d(TAG, "doInBackground");
        try {
            String url
            ="https://points-service.example/myPoint/brand/updateMemberBrandAppStartUsingDate?t=TOKEN_PLACEHOLDER"
            + CommonUtilities.getMultiBrandAppIdRequestParameter();

            // A response with status 400 or higher returns null without a retry. Only a thrown
            // exception leads to a retry.
            return execute(url);
        } catch (RuntimeException e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
            retry();
        }
        return null;
    }
    @Override
    protected void onPostExecute(JSONObject output) {
        Log.d(TAG, "onPostExecute");
        // httpClient always exists here because onPreExecute created it. This also runs when the
        // result is null.
        httpClient.getConnectionManager().shutdown();
    }
    private JSONObject execute(String url) {

        Log.d(TAG, url);
        try {
            httpGet.setURI(new URI(url));
            HttpResponse response = httpClient.execute(httpGet);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String strResponse;
            if (response.getStatusLine().getStatusCode() < 400) {
                response.getEntity().writeTo(out);
                strResponse = out.toString();
                return new JSONObject(strResponse);
            }
        } catch (Exception e) {

            // Any failure (a bad URI, a network error, an unreadable body or invalid JSON) becomes
            // a RuntimeException, which doInBackground catches to trigger a retry.
            throw new RuntimeException("BrandAppStartUsingDate update error");
        }
        return null;

    }
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    }

    private void retry() {
        if (mLoopCount < 5) {
            mLoopCount++;
            try {
                updateText= new Runnable() {
                    public void run() {
                        new UpdateMemberBrandAppStartUsingDate(mContext, null, mLoopCount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                // The delay is 5 × 60 × 1000 = 300000 ms, which is five minutes. The new task is
                // given the already incremented count.
                mHandler.postDelayed(updateText, 5 * 60 * 1000);
            } catch (Exception e) {

            }
        }
    }
}
