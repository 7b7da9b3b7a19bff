/*
 * Logs a member in from a background thread in three network steps, each of which can stop the
 * task with false. doInBackground first asks the server for an app ID (URL from
 * ServerUtils.getAppId) and saves it. It then trades that ID for an ID and password pair through
 * getAppkey, buildUrl and parse. Finally it posts the pair to the portal login form and copies the
 * portal's cookies into the given SharedPreferences. onPostExecute runs afterwards on the UI
 * thread: on success it notifies the WebView page and the optional registration and login
 * listeners, otherwise it hands the JSON set through setJsonData to the error listener.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ログイン処理を非同期で行う
 */
public class LoginAsyncTask extends AsyncTask<String, Integer, Boolean> {

	private final static String TAG = "LoginAsyncTask";
	/**
	 * prefName selects the app-ID request URL and is passed on to registPreferences. The
	 * preferences object receives the app ID, the AppKey and the portal cookies.
	 */
	public LoginAsyncTask(Context context, WebView webView, String prefName, SharedPreferences preferences) {

		this.context = context;
		this.webView = webView;
		this.prefName = prefName;
		this.preferences = preferences;
	}

	private WebView webView;

	private OnRegistrationMemberListener mRegistrationListener;
	private OnLoginListener mListener;

	/**
	 * Called only on failure, and without a null check.
	 */
	public OnLoginAsyncErrorListener listener;

	private String prefName;

	private SharedPreferences preferences;

	private Context context;

	/**
	 * Not read by this class itself; it is only handed back to the error listener.
	 */
	private String jsonData;

	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it, so
	 * onRegistration gets the ID from this same run.
	 */
	private String appId;

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public void setListener(OnLoginAsyncErrorListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... values) {

		DefaultHttpClient client = new DefaultHttpClient();

		//HTTP通信のセッティング
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		// Connect timeout 5 s and read timeout 60 s, both in milliseconds. They apply only to this
		// first client; the app-key and login clients keep their defaults.
		int timeoutConnection = 5000;

		client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				timeoutConnection);
		int timeoutSocket = 60000;

		client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, timeoutSocket);

		//レスポンス受信用
		String responseId = "";
		//appIdを問い合わせるリクエストURIを取得する
		String requestUrl = ServerUtils.getAppId(this.prefName);
        Log.i("LoginAsyncTaskCPAPI-getAppID", requestUrl);
		try {
			HttpGet get = new HttpGet(requestUrl);
			//appIdを問い合わせる
			HttpResponse response = client.execute(get);
			//レスポンスを文字列に変換する
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			response.getEntity().writeTo(baos);
			// This reply is decoded as Windows-31J, whereas getAppkey reads its reply as UTF-8.
			String responseStr = new String(baos.toByteArray(), "Windows-31J");

			Log.d(TAG, "response=" + responseStr);

			//タグをセットして、タグに応じて格納する
			String status = ServerUtils.searchXmlTag(responseStr, "InsStatus");
			// Only an InsStatus of error stops here; any other value is treated as success, and
			// the AppID tag is read.
			if (status.equals("error")) {
				String code = ServerUtils.searchXmlTag(responseStr, "Code");
				String message = ServerUtils.searchXmlTag(responseStr, "Message");
				Log.e(TAG, "code:" + code + "Message:" + message);
				return false;
			} else {
				responseId = ServerUtils.searchXmlTag(responseStr, "AppID");
			}

		} catch (Exception e) {
			// Network, decoding and parsing exceptions all fail the task here; the finally block
			// still shuts the client down.
			Log.e(TAG, e.getMessage(), e);
			//例外発生
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}

		//プリファレンスにappIdを保存する
		CommonUtilities.registPreferences(preferences, responseId, prefName, true);
		appId = responseId;

		// 取得したappIDを使って、AppKeyを取得する
		AppKey appkey = getAppkey(responseId);
		// getAppkey returns null on a non-200 reply, an I/O or XML error, or a reply without
		// success text.
		if(appkey == null){
			Log.e(TAG, "error has been occurred in GetAppKey.");
			return false;
		}

		// シェアプリに格納する
		CommonUtilities.setAppKey(preferences, appkey);
		Log.i(TAG, "getAppKey id:"+appkey.getAppKey1());


		//ログイン用の新規HttpClientをつくる
		DefaultHttpClient httpClient = new DefaultHttpClient();

		//post通信用
		HttpPost post2 = new HttpPost("https://points-portal.example/myPoint/login/login?t=ade1549d7ec6f891"+CommonUtilities.getMultiBrandAppIdRequestParameter());
		// Form fields: the two app keys as id and pw, with chk and app fixed to on and 1.
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("id", appkey.getAppKey1()));
		postParams.add(new BasicNameValuePair("pw", appkey.getAppKey2()));
		postParams.add(new BasicNameValuePair("chk", "on"));
            postParams.add(new BasicNameValuePair("app", "1"));
		try {

			//プリファレンスからセッションを取得する
			String sessionId = preferences.getString("JSESSIONID", "");
			//新しくセッションを生成したときはこれしない
			if(sessionId!= null && !sessionId.equals("")){
				//セッションをセットする / ドメインを指定する
				Log.d(TAG, "すでに設定されているJSESSIONIDをセットします。");
				BasicClientCookie bCookie = new BasicClientCookie("JSESSIONID", preferences.getString("JSESSIONID", ""));
				bCookie.setDomain("points-portal.example");
				bCookie.setPath("/myPoint");
				BasicClientCookie bCookie2 = new BasicClientCookie("AWSELBCORS", preferences.getString("AWSELBCORS", ""));
				bCookie2.setDomain("points-portal.example");
				bCookie2.setPath("/myPoint");
				Log.d(TAG, "bCookie2="+bCookie2);
				CookieStore cookieStore = httpClient.getCookieStore();
				cookieStore.addCookie(bCookie);
				cookieStore.addCookie(bCookie2);
				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			}
			//ユーザーIDとパスワードをセットする
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams);
			post2.setEntity(entity);

			//データを受信する
			HttpResponse httpResponse = httpClient.execute(post2);
			//レスポンスを文字列に変換する
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(baos);
			String returnApp = new String(baos.toByteArray(), "Windows-31j");
			Log.d(TAG, "response=" + returnApp);
			baos.close();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			//例外発生のお知らせ
			httpClient.getConnectionManager().shutdown();
			return false;
		}

		CookieStore cookies = httpClient.getCookieStore();

		// Expired cookies are removed first so they are never written to preferences.
		cookies.clearExpired(new Date());
		List<Cookie> cookieList = cookies.getCookies();

		SharedPreferences.Editor prefEditor = preferences.edit();
		for (Cookie cookie : cookieList) {

			Log.d("LoginAsyncTask cookie domain", cookie.getDomain());
			// Keeps cookies whose domain string occurs inside the portal base address, e.g. one
			// set for the portal host itself. Each kept cookie is stored under its own name, which
			// is how JSESSIONID and AWSELBCORS reach the next run.
			if ("https://points-portal.example".contains(cookie.getDomain())) {
				Log.d(TAG, "cookieString="+cookie.getName()+" path="+cookie.getPath());
				Log.d(TAG, "cookieString="+cookie.getName()+" exp="+cookie.getExpiryDate());
				Log.d(TAG, "cookieString="+cookie.getName()+" domain="+cookie.getDomain());
				Log.d(TAG, "cookieString="+cookie.getName()+" ports="+cookie.getPorts());
				Log.d(TAG, "cookieString="+cookie.getName()+" version="+cookie.getVersion());

				prefEditor.putString(cookie.getName(), cookie.getValue());
				Log.d(TAG, "putString");
			}
		}

		// commit writes synchronously on this background thread, so the cookies are stored before
		// onPostExecute runs.
		prefEditor.commit();
		Log.d(TAG, "commit");

		httpClient.getConnectionManager().shutdown();
		Log.d(TAG, "connection shutdown");

		return true;

	}

	/**
	 * 会員IDを元にCPAPIからAppLoginKey1（ID）とAppLoginKey2（パスワード）を取得する
	 * @param netShopMemberId 会員ID
	 * @return 取得したAppKey。失敗時はnull
	 */
	private AppKey getAppkey(String netShopMemberId){

		Log.d(TAG, "synced getAppkey is started in LoginAsyncTask");
		// Turns any non-200 reply into null instead of an exception; the null check below then
		// makes getAppkey return null.
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
				return null;
			}

		};

		String xmlText = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			HttpGet method = new HttpGet(buildUrl(netShopMemberId));
			// Protocol and I/O failures return null only after the finally block has shut the
			// client down.
			xmlText = httpClient.execute(method, responseHandler);
		} catch (ClientProtocolException e) {
			Log.w(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.w(TAG, e.toString());
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if (xmlText == null) {
			return null;
		}

		// xmlをパースする
		return parse(xmlText);

	}

	/**
	 * URIを生成します
	 * @return　URI
	 */
	private String buildUrl(String netShopMemberId){
		Uri.Builder builder = new Uri.Builder();

		builder.scheme("https");
		builder.authority("fsapi.point-service.jp");

		builder.path("/cpapi/getAppKey");
		builder.appendQueryParameter("tenantCd", "YOUR_TENANT_CD");
		builder.appendQueryParameter("shopCd", "9999");
		builder.appendQueryParameter("netShopMemberId", netShopMemberId);

		// 署名セット
		Uri uri = builder.build();
		// The signature covers the query as it stands before signing is appended, followed by a
		// fixed key. For member 123 the hashed text is tenantCd=…&shopCd=9999&netShopMemberId=123
		// plus that key.
		String query = uri.getQuery();
		String sign = ServerUtils.md5(query+"YOUR_SIGN_KEY");
		builder.appendQueryParameter("signing", sign);

		// The whole signed URL is passed through Uri.decode before HttpGet receives it.
		String url = Uri.decode(builder.build().toString());

		return url;
	}

	/**
	 * Walks the reply as pull-parser events. Any text node equal to success marks the call
	 * successful, and the text right after an AppLoginKey1 or AppLoginKey2 start tag becomes that
	 * key. Returns null on a parse error or when no success text appeared. If success appears but
	 * a key tag is missing, the AppKey is still built with that key null.
	 */
	private AppKey parse(String xml){

		XmlPullParser parser = Xml.newPullParser();
		boolean resultStatus = false;
		String appLoginKey1 = null;
		String appLoginKey2 = null;
		try {
			parser.setInput(new StringReader(xml));

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.TEXT: // タグの中身だったら
					String text =  parser.getText();
					if(text.equals("success")){
						// successのテキストがとれたらば
						// 成功
						resultStatus = true;
					}
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName.equals("AppLoginKey1")) {
						// AppLoginKey1タグだったらば
						// １回nextを呼べば次のテキストが取得できる
						eventType = parser.next();
						// The loop's own next() then moves past this text, so a key whose text is
						// success does not set resultStatus.
						appLoginKey1 = parser.getText();
					}else if (tagName.equals("AppLoginKey2")) {
						// AppLoginKey2タグだったらば
						// １回nextを呼べば次のテキストが取得できる
						eventType = parser.next();
						appLoginKey2 = parser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				// 次のイベントを取得
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return null;
		}
		AppKey appKey = null;
		if(resultStatus){
			appKey = new AppKey(appLoginKey1, appLoginKey2);
		}
		return appKey;
	};

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "onPostExecute - " + result);

		//ログイン失敗のときは、エラーリスナーを呼び出す。
		if (result) {

			// success よびだす
			String registMemberString = "https://points-portal.example/myPoint/staticpage/staticPage?page=uWd5eceVm&app=1&t=ade1549d7ec6f891" + CommonUtilities.getMultiBrandAppIdRequestParameter();

			Log.d(TAG, registMemberString);

			//ログインに成功しました。
			//プッシュ通知を受け取るかどうかの設定を取得します。
			boolean canReceivePush = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("canReceivePush", false);

			if(canReceivePush){
				//ログインに成功したので、デバイストークンをサーバに送信します。
				SharedPreferences prefs = this.context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
				Log.d("SendDeviceToken", "execute from LoginAsyncTask.onPostExecute");
				new SendDeviceToken(prefs, "SEND_4").execute();
			}

			// Calls the page's java2JsRegistSuccess function with the static page address as a
			// single-quoted string argument.
			this.webView.loadUrl("javascript:java2JsRegistSuccess('" + registMemberString + "');");

            // The page is notified first; the registration and login listeners are optional and
            // skipped when unset.
            if (mRegistrationListener != null) {
                mRegistrationListener.onRegistration(appId);
            }
            if (mListener != null){
                mListener.onLogin();
            }
		} else {

			// setListener must have been called before a failed run reaches this line.
			listener.onLoginAsyncErrorListener(jsonData);
		}
	}

	public void setOnRegistrationListener(
			OnRegistrationMemberListener listener) {
		this.mRegistrationListener = listener;
	}

    public void setOnLoginListener(
            OnLoginListener listener) {
        this.mListener = listener;
    }
}
