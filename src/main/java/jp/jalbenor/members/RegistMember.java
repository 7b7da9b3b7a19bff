/*
 * Bridges a WebView page's JavaScript to native member handling: the page calls the annotated
 * methods to register a member, pass a net-shop member id, hand over session values and have them
 * restored into the WebView cookie store. State lives in the "brand_pref" preferences (member id,
 * init flag, session values), while the canReceivePush flag in the default preferences gates
 * device-token work. Registration runs in LoginAsyncTask, and its callbacks reach the listeners
 * given to the setters through the Handler made in the constructor. Member ids arrive padded by
 * two characters at each end, which are stripped before the id is saved and SendDeviceToken is
 * started. setCookie must have stored values before createSession copies them into cookies.
 */
package jp.jalbenor.members;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistMember  implements OnLoginAsyncErrorListener {
	
	private String TAG = "RegistMember";
	private Context context;
    private WebView webView;
    private OnRegistrationMemberListener mRegistrationListener;
    private OnLoginListener mLoginListener;
    private OnFinishListener mFinishListener;
    private Handler handler;
    
    public RegistMember(Context context, WebView webView){
    	this.context = context;
        this.webView = webView;

        // The Handler is bound to the looper of the thread that builds this object, which is where
        // posted listener calls later run.
        handler = new Handler();
    }

    public void callBrowser(String url) {
    	
    	Log.d(TAG + " callBrowser", "url = " + url);
    	
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        context.startActivity(intent);
    }
    
    @JavascriptInterface
    public void insMember(String jsondata){
        Log.d(TAG+" jsonData", jsondata);

        // These defaults remain if the JSON is malformed or lacks a key; because prefName is read
        // first, a missing prefName also leaves push at "1".
        String push = "1";
        String prefName = "";
        try {
            JSONObject object = new JSONObject(jsondata);
            prefName = object.getString("prefName");
            push = object.getString("push");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG + " prefName no-dec", prefName);
        Log.d(TAG + " prefName", URLDecoder.decode(prefName));
        Log.d(TAG + " push", push);
        
        SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        
        // insmember非同期処理
        LoginAsyncTask loginAsyncTask = new LoginAsyncTask(context, webView, URLDecoder.decode(prefName), preferences);
        // The task's registration callback is reposted through handler so mRegistrationListener
        // runs on the constructing thread rather than the task's thread; the listener must be set
        // before this callback fires.
        loginAsyncTask.setOnRegistrationListener(new OnRegistrationMemberListener(){
            @Override
            public void onRegistration(final String netShopMemberId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRegistrationListener.onRegistration(netShopMemberId);
                    }
                });
            }
        });
        // Passing this object routes task errors to onLoginAsyncErrorListener below.
        loginAsyncTask.setListener(this);
        loginAsyncTask.setJsonData(jsondata);
        loginAsyncTask.execute();
        
    	// The push flag comes from the default preferences, not brand_pref; registGCM only clears
    	// the token success flag so a later SendDeviceToken will send again.
    	if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("canReceivePush", false)) {
    		// プッシュ受信可能な場合のみ実行
    		registGCM();
    	}

    }
    
    @Override
    public Void onLoginAsyncErrorListener(String error){

    	// The error text passed in is not shown; the dialog offers either reloading the top page,
    	// built from the multi-brand folder path and app id parameter, or ending the app through
    	// mFinishListener, which must have been set.
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    	alertDialog.setTitle("通信エラーが発生しました。");
    	alertDialog.setCancelable(true);
    	alertDialog.setCanceledOnTouchOutside(false);
    	alertDialog.setMessage("お手数ですが、もう一度最初からやり直してください。");
    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "やり直す", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
				dialog.cancel();
				// トップページを読み込み直す
            	String url = "https://shop-portal.example/t/30021/design" + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/top.html?app=1&t=" +
						"YOUR_APP_TOKEN" + CommonUtilities.getMultiBrandAppIdRequestParameter();
				webView.loadUrl(url);
			}
		});
    	alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "アプリ終了", new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			
    			dialog.cancel();
    			// アプリを終了する
    			mFinishListener.onFinish();
    		}
    	});
    	alertDialog.show();
    	return null;
    }
    
	/**
	 * 端末トークンの登録成功フラグをリセットする
	 */
	protected void registGCM() {
		
		// Logs the current token, or "NO_DATA" when it is empty, then clears the
		// last-update-success flag so SendDeviceToken.judgeToExecuteOrNote returns true on its
		// next run as long as a member id and token exist; any exception is printed and swallowed.
		try {
		
			SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
			String deviceToken = CommonUtilities.getPreferencesTokenId(preferences);

			long timeMilli =System.currentTimeMillis();
			Date date = new Date(timeMilli);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			if(deviceToken.equals("")){
				deviceToken = "NO_DATA";
			}
			Log.d("sendDeviceTokenStatus", "send Time = "+ sdf.format(date)+"\ndevice Token = "+deviceToken+"\nsend Pattern = SEND_4, SP");
	
			// 端末トークンの登録成功フラグをfalseにする
			CommonUtilities.editPreferencesLastTokenUpdateSuccess(context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE), false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
    *【Webviewへの状態引き継ぎ処理】 
    */
    @JavascriptInterface
	public void updateMemberId(final String netShopMemberId) {
    	
    	Log.d(TAG+" updateMemberId:", netShopMemberId);
    	
		// Ids that fail isNetIdRightFormat are ignored with no feedback to the page.
		if (isNetIdRightFormat(netShopMemberId)) {
			String strMemberID = netIdDecodeToMemberID(netShopMemberId);
			
			// 端末保存
			SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("id", strMemberID);
			editor.putBoolean("init", true);
			// commit writes synchronously, so the SendDeviceToken built below already reads the
			// new id from the same preferences.
			editor.commit();
			
			// 端末トークン登録
			SharedPreferences sp = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
			Log.d("SendDeviceToken", "execute from RegistMember.updateMemberId");
			// Unlike getNetShopMemberId, this send is not gated by canReceivePush.
			new SendDeviceToken(sp, "SEND_5").execute();
			
			// The login listener is optional; when set, it is called on the constructing thread
			// via handler.
			if (mLoginListener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mLoginListener.onLogin();
					}
				});
			}

		}
	}
    
    /**
    *【Webviewへの状態引き継ぎ処理】 
    */
    @JavascriptInterface
	public void setCookie(String sessionID) {

		Log.d(TAG+" setCookie:", "called");
		
			try{
				// The argument is a JSON object that must contain both keys; if either is missing,
				// the exception skips the commit and nothing is stored.
				JSONObject json = new JSONObject(sessionID);
				String jsessionID = json.getString("JSESSIONID");
				String bigipID = json.getString("AWSELBCORS");
				
				SharedPreferences.Editor editor = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit();
				editor.putString("JSESSIONID", jsessionID);
				editor.putString("AWSELBCORS", bigipID);
				editor.commit();
				
			}catch(JSONException e){
			  e.printStackTrace();
			}
    }
    
   @JavascriptInterface
   public void createSession(){

	   	// Copies the session values saved by setCookie into the WebView cookie store, calling sync
	   	// after each setCookie so every cookie is flushed.
	   	CookieSyncManager.createInstance(context);
	   	CookieManager cookieManager = CookieManager.getInstance();
	   	
	   	//■ Cookie確認
	    String cookies = cookieManager.getCookie("https://shop-portal.example");
	    if ( cookies == null ){
	    	Log.d(TAG + " cookie https://shop-portal.example","No Cookie!!!");
	    	
	    }else{
	    	String cookie[] = cookies.split(";");
	    	for (int i = 0; i < cookie.length; i++) {
				// 値は出力せず名前のみ記録する
				String cookieName = cookie[i].trim().split("=", 2)[0];
				Log.d(TAG + "::createSession() cookie https://shop-portal.example", cookieName);

			}
	    }
	    
	    SharedPreferences sp = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
	    String  bigipID = sp.getString("AWSELBCORS","");
	    String  jesnID = sp.getString("JSESSIONID","");
	    String  tenantCode = sp.getString("TENANTCODE","");
	    // The stored tenant code is itself used as the key of a second preference and then as a
	    // cookie name: tenant code "A1" with stored "A1"="x" yields cookies TENANTCODE=A1 and
	    // A1=x.
	    String  tenantCodeValue = sp.getString(tenantCode,"");

		//■ Cookie設定
		// AWSELBCORSを設定
	    cookieManager.setCookie( "https://shop-portal.example",  "AWSELBCORS="+bigipID);
	    CookieSyncManager.getInstance().sync();
	    // JSESSIONIDを設定（セッション保持）
	    cookieManager.setCookie( "https://shop-portal.example", "JSESSIONID="+jesnID);
	    CookieSyncManager.getInstance().sync();
	    // TENANTCODEを設定(テナント機能)
	    cookieManager.setCookie( "https://shop-portal.example", "TENANTCODE="+tenantCode);
	    CookieSyncManager.getInstance().sync();
	    // テナントコードに応じた値を設定(テナント機能)
	    cookieManager.setCookie( "https://shop-portal.example", tenantCode +"="+tenantCodeValue);
	    CookieSyncManager.getInstance().sync();


   }

	/**
	 * Accepts ids that are non-empty, not the text "undefined" and at least 5 characters long.
	 * Example: "ab123cd" passes and "abcd" fails; the length rule also leaves at least one
	 * character after netIdDecodeToMemberID trims both ends.
	 */
	public boolean isNetIdRightFormat(String id){
		if (!TextUtils.isEmpty(id) && !id.equals("undefined")) {
			if (id.length() >= 5) {
				return true;
			}
		}
		return false;
	}

	//受け取った会員IDの前後の文字を取り除く
	public String netIdDecodeToMemberID(String id) {
		// Drops URL_DECODE_HEAD characters from the front and URL_DECODE_TAIL from the end, so
		// "xx1234yy" becomes "1234"; callers check the format first because an id shorter than 4
		// would make substring throw.
		return id.substring(URL_DECODE_HEAD, id.length() - URL_DECODE_TAIL);
	}

	// ネットショップIDを受け取り保存する
	@JavascriptInterface
	public void getNetShopMemberId(String netShopMemberId) {
		if (isNetIdRightFormat(netShopMemberId)) {
			String strMemberID = netIdDecodeToMemberID(netShopMemberId);

			// 保存
			SharedPreferences sp = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
			// Saves the id without setting the init flag, unlike updateMemberId, and sends the
			// token only when push is allowed.
			sp.edit().putString("id", strMemberID).commit();

			// プッシュ受信可能な場合のみ実行
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("canReceivePush", false)) {
				Log.d("SendDeviceToken", "execute from RegistMember.getNetShopMemberId");
				new SendDeviceToken(sp, "SEND_5").execute();
			}
		}

	}
    	   
   public void setOnRegistrationListener(OnRegistrationMemberListener listener){
	   mRegistrationListener = listener;
   }

   public void setOnLoginListener(OnLoginListener listener){
	   mLoginListener = listener;
   }

   public void setOnFinishListener(OnFinishListener listener){
	   mFinishListener = listener;
   }

	/**
	 * Number of padding characters stripped from each end of a received member id.
	 */
	private static final int URL_DECODE_HEAD = 2;
	private static final int URL_DECODE_TAIL = 2;

}
