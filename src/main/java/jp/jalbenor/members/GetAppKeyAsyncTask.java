/*
 * Requests a pair of app login keys from a remote API on a background thread. The caller
 * identifies the user by a net-shop member ID or by mail address and password, depending on the
 * constructor. doInBackground sends a signed GET and keeps the response body only for HTTP 200.
 * onPostExecute parses that XML and calls the listener with a success flag and the keys. The
 * listener must be set before the task finishes, or the result is dropped.
 */
package jp.jalbenor.members;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetAppKeyAsyncTask extends AsyncTask<Void, Void, String> {

  private static final String TAG = GetAppKeyAsyncTask.class.getSimpleName();

  /**
   * Each constructor sets one identification mode. buildUrl uses the member ID whenever it is
   * non-null.
   */
  private String mNetShopMemberId;
  private String mMailAddress;
  private String mPassword;
  private OnResultListener mListener;

  public GetAppKeyAsyncTask(String netShopMemberId) {
    mNetShopMemberId = netShopMemberId;
  }

  public GetAppKeyAsyncTask(String mailAddress, String password) {
    mMailAddress = mailAddress;
    mPassword = password;
  }

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected String doInBackground(Void... params) {
    Log.d(TAG, "doInBackground");

    String result = null;
    // Returns null for any non-200 status, and onPostExecute treats null as failure.
    ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
      @Override
      public String handleResponse(HttpResponse response) throws IOException {
        String result = null;
        // The labeled block lets break skip reading the body when the status is not 200.
        with: {
          int status = response.getStatusLine().getStatusCode();
          if (status != HttpStatus.SC_OK) {
            break with;
          }

          HttpEntity entity = response.getEntity();
          result = EntityUtils.toString(entity, "UTF-8");
        }
        return result;
      }
    };
    DefaultHttpClient httpclient = new DefaultHttpClient();
    try {
      HttpGet httpget = new HttpGet(buildUrl());
      // If the request throws, the exception is logged and result stays null.
      result = httpclient.execute(httpget, responseHandler);
    } catch (ClientProtocolException e) {
      Log.w(TAG, e.toString());
    } catch (IOException e) {
      Log.w(TAG, e.toString());
    } finally {
      // Runs in finally, so connections are released whether the request succeeded or threw.
      httpclient.getConnectionManager().shutdown();
    }
    return result;
  }

  @Override
  protected void onPostExecute(String result) {
    Log.d(TAG, "onPostExecute");

    AppKey appKey = null;
    boolean success = false;
    // success is true only when a body arrived and parse returned keys.
    if (result != null) {
      appKey = parse(result);
      if (appKey != null) {
        success = true;
      }
    }
    if (mListener != null) {
      mListener.onResult(success, appKey);
    }
  }

  private String buildUrl() {
    Uri.Builder builder = Uri.parse("https://loyalty-api.example").buildUpon();
    builder.path("/cpapi/getAppKey");
    builder.appendQueryParameter("tenantCd", "YOUR_TENANT_CODE");
    builder.appendQueryParameter("shopCd", "9999");
    if (mNetShopMemberId != null) {
      builder.appendQueryParameter("netShopMemberId", mNetShopMemberId);
    } else {
      builder.appendQueryParameter("mailAddress", mMailAddress);
      builder.appendQueryParameter("password", mPassword);
    }
    // Signs the decoded query built so far plus a secret suffix, before signing itself is
    // appended. The parameter order set above is therefore part of the signature: tenantCd,
    // shopCd, then the identity fields.
    String signing = ServerUtils.md5(builder.build().getQuery() + "YOUR_SIGNING_SECRET");
    builder.appendQueryParameter("signing", signing);
    return builder.build().toString();
  }

  private AppKey parse(String result) {
    XmlPullParser xmlPullParser = Xml.newPullParser();
    boolean isSuccess = false;
    String key1 = null;
    String key2 = null;

    try {
      xmlPullParser.setInput(new StringReader(result));
      int eventType = xmlPullParser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        // Success is any text node equal to success anywhere in the document, whatever element
        // holds it.
        if (eventType == XmlPullParser.TEXT && xmlPullParser.getText().equals("success")) {
          isSuccess = true;
        }
        if (eventType == XmlPullParser.START_TAG) {
          if (xmlPullParser.getName().equals("AppLoginKey1")) {
            // Moves from the key's start tag to its content and reads that as the key.
            xmlPullParser.next();
            key1 = xmlPullParser.getText();
          } else if (xmlPullParser.getName().equals("AppLoginKey2")) {
            xmlPullParser.next();
            key2 = xmlPullParser.getText();
          }
        }
        eventType = xmlPullParser.next();
      }
    } catch (XmlPullParserException e) {
      Log.e(TAG, e.toString());
      return null;
    } catch (IOException e) {
      Log.e(TAG, e.toString());
      return null;
    }
    // Keys may still be null when their tags are missing. Only the success marker decides whether
    // an AppKey is returned.
    if (isSuccess) {
      return new AppKey(key1, key2);
    }

    return null;
  }

  public interface OnResultListener {
    void onResult(boolean success, AppKey appKey);
  }

  /**
   * Replaces any earlier listener. Only the one set when onPostExecute runs is called.
   */
  public void setOnResultListener(OnResultListener listener) {
    mListener = listener;
  }

}
