/*
 * Hosts the membership web pages in a WebView and bridges them to native features through objects
 * registered as JavaScript interfaces. onCreate configures the WebView and picks a start path from
 * stored state: fetch an AppKey for a saved member ID, log in with a saved AppKey, or load the
 * agreement page. A successful AppKey login copies its cookies into the WebView, and navigatePages
 * picks a page from the fields bindIntentExtras parsed. Lifecycle callbacks re-login on return to
 * the foreground, watch connectivity, and run a one-shot session timer from an expiry stored in
 * brand_pref. Geofence and beacon monitoring follow a server setting and user switches.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
    implements RegionMonitoringFragment.OnFragmentInteractionListener {
    private final String TAG = MainActivity.class.getSimpleName();
    WebView webView;
    MyWebViewClient webClient;
    ConnectionCheck connectionCheck;
    private ProgressBar mProgress;
    private GoogleApiClient mGoogleApiClient;
    private GeofenceHandler mGeofenceHandler;
    private FrameLayout root;
    private Handler handler;

    /**
     * Navigation inputs filled by bindIntentExtras and cleared by unbindIntentExtras;
     * navigatePages reads them to choose which page to load.
     */
    private String pushData;
    private String webUrl;
    private String type;
    private String itemId;
    private String coordinateId;
    private String searchType;
    private String areaId;
    private String brandId;
    private String shopId;
    private String categoryId;
    private String keyword;
    private String genderId;
    private String userId;
    private String userSettingValue;

    /**
     * Set from the runMasterDownload intent extra. When true, onStart re-reads the server beacon
     * setting even if the app did not just return to the foreground; onStart clears it only on its
     * logged-in path.
     */
    private boolean runMasterDownload = false;

    /**
     * Shared by onResume, the connectivity receiver and login(AppKey, ...); its isLoggingIn and
     * isLoggedIn state keeps the receiver from starting another login while one is running or
     * already done.
     */
    private AppKeyLogin mAppKeyLogin = new AppKeyLogin();
    /**
     * Daemon timer (the true argument), so its thread does not keep the process alive; it runs
     * SessionExpiredTimerTask off the UI thread.
     */
    private Timer mTimer = new Timer(true);
    /**
     * Non-null exactly while a session check is scheduled: startTimer returns early when it is
     * set, and both stopTimer and the task itself clear it.
     */
    private SessionExpiredTimerTask mTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Registers this instance with the application object before any listener or JavaScript
        // bridge can run.
        MyApplication.getInstance().setMainActivity(this);
        // Extras are parsed before any login starts, because the login callbacks call
        // navigatePages, which reads these fields to choose the first page.
        bindIntentExtras(getIntent());

        // Window features must be requested before setContentView; Android rejects the request
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_activity);
        root = (FrameLayout)findViewById(R.id.viewRoot);
        // APIに接続
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                                              .addApi(LocationServices.API)
                                              .build();
        // connect is asynchronous; the same client is later handed to each GeofenceHandler that
        // startMonitoring creates.
        mGoogleApiClient.connect();

        webView = (WebView)findViewById(R.id.webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);

        // DOM storage databases are kept in the app-private localstorage directory.
        String dir = this.getApplicationContext().getDir("localstorage",Context.MODE_PRIVATE).getPath();
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(dir);
        webView.clearHistory();

        final Window window = getWindow();
        webClient = new MyWebViewClient(this, window);
        // When the start page finishes loading while the app counts as logged in, it logs out
        // through LogoutService, which also fires the didLogout listener registered below.
        webClient.setOnLoadStartPageListener(new OnLoadPageListener(){

            @Override
            public void onPostLoadStartPage() {
                Log.d(TAG, "onPostLoadStartPage");
                // ログインしている場合、一度ログアウト処理を行う
                if (MyApplication.getInstance().isLoggedIn()) {
                    MyApplication.getInstance().getLogoutService().logout();
                }
            }

            @Override
            public void onPostLoadSmStartPage() {}
        });
        webView.setWebViewClient(webClient);

        webView.setWebChromeClient(new WebChromeClient());

        // RegistMember is exposed to page scripts as regist and reports registration, login and
        // finish through the three listeners set next.
        final RegistMember registMember = new RegistMember(this, webView);
        registMember.setOnRegistrationListener(new OnRegistrationMemberListener() {
            @Override
            public void onRegistration(String netShopMemberId) {
                Log.d(TAG, "onRegistration");
                Log.d(TAG, "netShopMemberId: " + netShopMemberId);

                // A new registration only fetches and stores the AppKey for the returned member
                // ID; no login or navigation follows here, and a failed fetch is just logged.
                GetAppKeyAsyncTask task = new GetAppKeyAsyncTask(netShopMemberId);
                task.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
                    @Override
                    public void onResult(boolean success, AppKey appKey) {
                        if (success) {
                            SharedPreferences brandPref = getSharedPreferences("brand_pref", MODE_PRIVATE);
                            // AppKeyを保存
                            CommonUtilities.setAppKey(brandPref, appKey);
                        } else {
                            Log.w(TAG, "AppKey acquisition failure");
                        }
                    }
                });
                task.execute();
            }
        });

        // Runs when the page reports a login. It refreshes the location-permission flag, fetches
        // the beacon setting only when the app is not yet marked logged in, then marks it logged
        // in and starts the session timer.
        registMember.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLogin() {
                Log.d(TAG, "MainActivity.onLogin()");

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // checkPermission may raise the system permission prompt; the flag read next is
                // the value written before the user answers, and onRequestPermissionsResult
                // overwrites it later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermission();
                }else{
                    CommonUtilities.setLocationPermisson(pref, true);
                }
                boolean locationPermissionSetting = CommonUtilities.getLocationPermission(pref);
                Log.d(TAG, "setOnLoginListener locationPermission: " + locationPermissionSetting);

                if (!MyApplication.getInstance().isLoggedIn()) {
                    new HttpAsyncTask() {
                        @Override
                        protected void onPostExecute(String responce) {
                            Log.d(TAG, "HttpAsyncTask#onPostExecute: " + responce);

                            boolean beaconFunctionSetting = CommonUtilities.checkBeaconFunctionSetting(responce);
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            CommonUtilities.setBeaconFunctionSetting(pref, beaconFunctionSetting);

                            boolean locationPermissionSetting = CommonUtilities.getLocationPermission(pref);
                            Log.d(TAG, "locationPermissionSetting: " + locationPermissionSetting);
                            // Three outcomes: a response with the beacon setting on and location
                            // allowed starts the master download, which then starts monitoring;
                            // any other response with location allowed stops geofences and
                            // beacons; without location permission nothing is started or stopped.
                            // For example, a null response with location allowed stops both.
                            if (responce != null && beaconFunctionSetting && locationPermissionSetting) {
                                Log.d(TAG, "ビーコン機能利用設定: ON");
                                downloadMasterIfNotRunning();
                            }else if(locationPermissionSetting){
                                Log.d(TAG, "ビーコン機能利用設定: OFF");
                                stopMonitoring();
                                stopBeaconMonitoring();
                            }

                            // Runs whatever the beacon setting turned out to be, once per
                            // completed check.
                            MainActivity.this.updateMemberBrandAppStartUsingDate();
                        }
                    }.execute("https://points-service.example/myPoint/coupon/getBeaconFunctionSetting?t=YOUR_SERVICE_TOKEN");
                }


                // These run right after the request is started, before its result arrives.
                // updateSessionExpires reads the session timeout cookie already in the WebView
                // cookie store, and startTimer does nothing if a check is already scheduled.
                MyApplication.getInstance().setLoggedIn(true);
                updateSessionExpires();
                startTimer();
            }
        });
        registMember.setOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                Log.d(TAG, "MainActivity.onFinish()");

                MainActivity.this.finish();
            }
        });
        // Every logout reported by LogoutService stops geofence and beacon monitoring, but only
        // when the stored location-permission flag is true.
        MyApplication.getInstance().getLogoutService().addListener(new LogoutService.Listener() {
            @Override
            public void didLogout() {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                boolean locationPermissionSetting = CommonUtilities.getLocationPermission(pref);

                if(locationPermissionSetting) {
                    stopMonitoring();
                    stopBeaconMonitoring();
                }
            }
        });

        // The second argument is the global name page scripts use, regist here; renaming any of
        // these names breaks the matching web pages.
        webView.addJavascriptInterface(registMember, "regist");
        // Created on the UI thread. Bridge methods run on a WebView background thread, so those
        // that touch views post work through this handler; it is set before any page is loaded.
        handler = new Handler();
        //輝度設定
        webView.addJavascriptInterface(new Brightness(), "brightness");
        //プッシュ通知設定
        webView.addJavascriptInterface(new PushNotification(), "pushNotification");
        //クリップボードへのコピー
        webView.addJavascriptInterface(new Clipboard(), "clipboard");
        //メッセージ通知
        webView.addJavascriptInterface(new Message(), "message");
        //バージョン取得
        webView.addJavascriptInterface(new Package(), "package");
        // 退会
        webView.addJavascriptInterface(new WithdrawInterface(), "withdrawInterface");
        // ログイン
        webView.addJavascriptInterface(new Authentication(), "authentication");
        // 位置情報・ビーコン監視設定
        webView.addJavascriptInterface(new RegionMonitoring(), "regionMonitoring");

        // Lets page scripts report a session error; the call is moved to the UI thread before
        // onSessionError clears the logged-in flag.
        webView.addJavascriptInterface(new OnJsEventListener() {

            @JavascriptInterface
            @Override
            public void onSessionError() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.onSessionError();
                    }
                });
            }

        }, "listener");

        // GPS利用設定ON/OFF
        webView.addJavascriptInterface(new OptionSetting(), "optionSetting");

        // クーポンJavascript
        webView.addJavascriptInterface(new Coupon(), "coupon");

        // マイページから戻るボタンで戻るか終了するか問い合わせる
        webView.addJavascriptInterface(new BackViewMyPage(), "backViewMyPage");

        // GooglePlay起動
        webView.addJavascriptInterface(new startMarket(), "startMarket");

        // ブラウザでの位置情報許可のための処理
        webView.getSettings().setGeolocationEnabled(true);
        // Replaces the plain WebChromeClient set earlier, since only the last client set is used.
        // The callback answers each geolocation prompt with allow, without retaining the choice.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }
        });

        // Cookieを読み書きできるように設定
        CookieSyncManager.createInstance(this);
        // createInstance must run before the CookieSyncManager.getInstance calls in onResume,
        // onPause and setCookiesToWebView.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // セッションCookieと期限切れCookieを削除
        cookieManager.removeSessionCookie();
        cookieManager.removeExpiredCookie();

        // Three start paths follow: a saved member ID without an AppKey fetches a key and then
        // logs in, a saved AppKey logs in directly, and otherwise the agreement page is shown.
        SharedPreferences brandPref = getSharedPreferences("brand_pref", MODE_PRIVATE);
        String netShopMemberId = CommonUtilities.getNetShopMemberId(brandPref);
        AppKey appKey = CommonUtilities.getAppKey(brandPref);
        Log.d(TAG, "netShopMemberId: " + netShopMemberId);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        if (!CommonUtilities.isEmpty(netShopMemberId) && appKey == null) {
            Log.d(TAG, "!CommonUtilities.isEmpty(netShopMemberId) && appKey == null");
            progressDialog.show();
            // setContentView is called after show so the custom spinner layout replaces the
            // content the dialog builds when first shown; every progress dialog here uses the same
            // order.
            progressDialog.setContentView(R.layout.mprogressdialog);

            try {
                GetAppKeyAsyncTask task = new GetAppKeyAsyncTask(netShopMemberId);
                task.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
                    @Override
                    public void onResult(boolean success, AppKey appKey) {
                        if (success) {
                            SharedPreferences brandPref = getSharedPreferences("brand_pref", MODE_PRIVATE);
                            CommonUtilities.setAppKey(brandPref, appKey);

                            // Logs in with the key read back from preferences rather than the
                            // callback's, so the login proceeds only if the save round-trips to a
                            // non-null key; otherwise the dialog is closed.
                            AppKey savedAppKey = CommonUtilities.getAppKey(brandPref);
                            if (savedAppKey != null) {
                                Log.d(TAG, "appKey != null");
                                // false means navigatePages runs after a successful login, loading
                                // the page selected by the intent extras.
                                login(savedAppKey, progressDialog, false);
                            } else {
                                Log.d(TAG, "appKey == null");
                                progressDialog.dismiss();
                            }
                        } else {
                            Log.w(TAG, "AppKey acquisition failure");
                            progressDialog.dismiss();
                        }
                    }
                });
                task.execute();
            } catch (Exception e) {
                // Only covers exceptions thrown while creating or starting the task; failures
                // reported later arrive through onResult.
                progressDialog.dismiss();
            }
        } else if (appKey != null) {
            Log.d(TAG, "appKey != null");
            // ログイン処理を行う
            progressDialog.show();
            progressDialog.setContentView(R.layout.mprogressdialog);
            login(appKey, progressDialog, false);
        }else{
            // 未ログイン状態の場合、利用規約へ飛ばす
            webView.loadUrl("https://points-service.example/t/30021/design"
                    + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/agreement.html"
                    + "?app=1&t=YOUR_SERVICE_TOKEN" + CommonUtilities.getMultiBrandAppIdRequestParameter());
        }

        // On a launch before firstPushAsked is set, the push question and a device-token send run
        // instead of the update check. Later launches run checkUpdate, whose failures, including
        // the RuntimeException it throws when store data cannot be read, are only logged.
        NCMBHelper.init(this);

        // 初回起動時のみ、プッシュ通知に関する問い合わせダイアログを表示する
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstPushAsked",false)){

            DialogManarger.getInstance().showUsePushNotificationDialog(this, this);
            SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
            Log.d("SendDeviceToken", "execute from onCreate");
            new SendDeviceToken(pref, "SEND_6,7").execute();

        }else{
                try {
                    checkUpdate();
                } catch (Exception e) {
                    Log.d(TAG, "更新チェックエラー");
                }
        }
    }

    /**
     * Check and show confirm exit
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back presses are handled here and return false, so the default back behaviour does not
        // run. The page name is the last path segment of the WebView URL: viewMyPage defers to the
        // page script, the three listed pages ask before exiting, and any other page calls
        // window.goBack. For example, a path ending in /purchaseHis/viewPurchaseHisList asks to
        // exit.
        boolean bRet = true;

        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK ) {

            // 終了確認を行うページ
            ArrayList<String> pages = new ArrayList<String>();
            pages.add("top.html");
            pages.add("agreement.html");
            pages.add("viewPurchaseHisList");

            try {

                String url = webView.getUrl();

                if(url == null) {
                    // 戻るボタン、終了の確認ダイアログを表示
                    confirmFinish();
                    return false;
                }

                URI uri = new URI(url);

                // The -1 limit keeps trailing empty strings, so a path ending in a slash yields an
                // empty last segment, which matches no listed page and goes back.
                String[]path= uri.getPath().split("/",-1);
                String page = path[path.length-1];

                if("viewMyPage".equals(page)){
                    // マイページではJavaScript側の戻るボタン処理を呼び出す
                    webView.loadUrl("javascript:goBackViewMyPage();");
                    return false;
                }

                // 上記のページでは終了の確認ダイアログを出し、それ以外は一つ前に戻る
                if(pages.contains(page)){
                    // 戻るボタン、終了の確認ダイアログを表示
                    confirmFinish();
                }else{
                    webView.loadUrl("javascript:window.goBack()");
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return false;
        }
        // Menu is consumed with no action; every other key goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU ) {
            bRet = true;
        }else{
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    @Override
    protected void onStart() {
        // Permission state is refreshed on every start. While logged in, the beacon setting is
        // fetched again when the app has come back to the foreground or an intent asked for a
        // master download; the result handling matches the login path in onCreate.
        super.onStart();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Build >= 23");
            checkPermission();
        }else{
            CommonUtilities.setLocationPermisson(pref, true);
        }

        MyApplication application = (MyApplication)getApplication();
        if (MyApplication.getInstance().isLoggedIn()) {
            getIntent().getStringExtra("from");
            if (application.getApplicationState() == ApplicationState.RETURNED_TO_FOREGROUND
                    || runMasterDownload) {

                new HttpAsyncTask() {
                    @Override
                    protected void onPostExecute(String responce) {
                        Log.d(TAG, "HttpAsyncTask#onPostExecute: " + responce);

                        boolean beaconFunctionSetting = CommonUtilities.checkBeaconFunctionSetting(responce);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        CommonUtilities.setBeaconFunctionSetting(pref, beaconFunctionSetting);

                        boolean locationPermissionSetting = CommonUtilities.getLocationPermission(pref);
                        Log.d(TAG, "locationPermissionSetting2: " + locationPermissionSetting);
                        if (responce != null && beaconFunctionSetting && locationPermissionSetting) {
                            Log.d(TAG, "ビーコン機能利用設定: ON");
                            downloadMasterIfNotRunning();
                        }else if(locationPermissionSetting){
                            Log.d(TAG, "ビーコン機能利用設定: OFF");
                            stopMonitoring();
                            stopBeaconMonitoring();
                        }

                        MainActivity.this.updateMemberBrandAppStartUsingDate();
                    }
                }.execute("https://points-service.example/myPoint/coupon/getBeaconFunctionSetting?t=YOUR_SERVICE_TOKEN");
            }
            // Cleared after each logged-in start so one intent triggers at most one extra check;
            // when not logged in the flag is kept for a later start.
            runMasterDownload = false;
        }
    }

    @Override
    protected void onResume() {
        // Resumes the WebView and cookie syncing that onPause stops.
        super.onResume();
        webView.onResume();
        CookieSyncManager.getInstance().startSync();

        MyApplication application = (MyApplication)getApplication();
        SharedPreferences brandPref = getSharedPreferences("brand_pref", MODE_PRIVATE);

        // A silent re-login, with no progress dialog, happens only on return to the foreground
        // with a saved AppKey. Whatever its result, the account check follows: when the account is
        // unavailable and a network exists, the app logs out, loads the agreement page and shows a
        // notice.
        AppKey appKey = CommonUtilities.getAppKey(brandPref);
        if (appKey != null) {
            if (application.getApplicationState() == ApplicationState.RETURNED_TO_FOREGROUND) {
                mAppKeyLogin.login(appKey, null, new AppKeyLogin.OnResultListener() {
                    @Override
                    public void onResult(boolean success, CookieStore cookieStore) {
                        if (success) {
                            setCookiesToWebView(cookieStore);
                        }
                        ConnectivityManager connectivityManager = null;
                        NetworkInfo activeNetwork = null;
                        boolean isConnected = true;

                        if(getApplicationContext() != null){
                            connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(MainActivity.this.CONNECTIVITY_SERVICE);
                            activeNetwork = connectivityManager.getActiveNetworkInfo();
                            // Here any active network counts as connected, without checking
                            // isConnected; with no application context the account check below is
                            // skipped anyway.
                            isConnected = activeNetwork != null;
                        }

                        // アカウントが利用できない場合は、通信できない場合を除き、自動的にログアウトさせる
                        if (getApplicationContext() != null
                                && !(MyApplication.getInstance().getLogoutService().checkAccountAvailable())
                                && isConnected) {

                            // 通知を表示し、その後、AgreementPageを表示
                            MyApplication.getInstance().getLogoutService().logout();
                            webClient.loadAgreementPage(webView);
                            webClient.showNotificationAccountUnavailable();
                        }
                    }
                });
            }
        }

        // Restarts the session timer that onPause cancelled.
        if(MyApplication.getInstance().isLoggedIn()){
            startTimer();
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean openedMemberPage = pref.getBoolean("opendMmberPage", false);
        // 会員ページを開いていない場合は、画面の明るさをシステム設定に戻す
        WindowManager.LayoutParams layout= getWindow().getAttributes();
        // The window brightness override, such as one set through the brightness bridge, is
        // dropped unless the opendMmberPage flag is set.
        if(!openedMemberPage) {
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(layout);
        }

        // A new ConnectionCheck is made on each resume; onPause destroys its error view and drops
        // it.
        connectionCheck = new ConnectionCheck(this,root,getWindow());

        // Must stay paired with the unregisterReceiver in onPause; the receiver reads
        // connectionCheck, which exists only between these two calls.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Used only for the log line below.
        ActivityManager.RunningTaskInfo ar = am.getRunningTasks(1).get(0);
        Log.d(TAG, "TopActive ClassName = " + ar.topActivity.getClassName());
        boolean isPushable = pref.getBoolean("canReceivePush",false);
        // With push enabled, registration and the device-token send run on every resume, not just
        // once.
        if(isPushable) {
            NCMBHelper.init(this).setupRegistrationId();
            SharedPreferences brandPref1 = getSharedPreferences("brand_pref", MODE_PRIVATE);
            Log.d("SendDeviceToken", "execute from onResume");
            new SendDeviceToken(brandPref1, "SEND_6,7").execute();
        }

        // 溜まっているクーポン利用情報を送信
        Log.d("--- splash ---", "stack coupon info send.");
        // The sending flag is written and committed before the coupon stack task starts.
        pref.edit().putBoolean("pref_now_sending", true).commit();
        new CouponStackAsyncTask(this).execute();
    }

    /**
     * Handles connectivity broadcasts while resumed. The error view follows the current state, and
     * when a network is up and neither the application nor mAppKeyLogin is logged in or logging
     * in, a saved AppKey triggers a login with a progress dialog. With no saved key nothing more
     * happens.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("connectivityReceiver", "run");

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(MainActivity.this.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // Unlike onResume, this requires the active network to report isConnected, so a
            // network that is still connecting counts as offline.
            boolean isConnected = (activeNetwork != null) ? activeNetwork.isConnected() : false;

            connectionCheck.connectivityReceieved(isConnected);

            Log.d(TAG, String.format("connected: %s, isLoggedIn: %s, loggingIn: %s, LoggedIn: %s",
                        String.valueOf(isConnected),
                        String.valueOf(MyApplication.getInstance().isLoggedIn()),
                        String.valueOf(mAppKeyLogin.isLoggingIn()),
                        String.valueOf(mAppKeyLogin.isLoggedIn())));
            if (isConnected &&
                    !MyApplication.getInstance().isLoggedIn() &&
                    !mAppKeyLogin.isLoggingIn() &&
                    !mAppKeyLogin.isLoggedIn()) {
                Log.d(TAG, "ネットワーク復帰による自動ログイン");

                SharedPreferences brandPref = getSharedPreferences("brand_pref", MODE_PRIVATE);
                AppKey appKey = CommonUtilities.getAppKey(brandPref);
                if (appKey != null) {
                    final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    progressDialog.setContentView(R.layout.mprogressdialog);
                    login(appKey, progressDialog, false);
                }
            }
        }
    };

    @Override
    protected void onStop() {
        Log.d(TAG, "-- onStop --");
        super.onStop();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "-- onDestroy --");

        // The WebView is detached from its parent and its history cleared before destroy.
        if (webView != null) {
            root.removeView(webView);
            webView.clearHistory();
            webView.destroy();
        }
        if (mGeofenceHandler != null) {
            mGeofenceHandler.stopUsingGPS();
        }
        // Beacon monitoring is stopped only when Geofencing reports no region being entered;
        // otherwise it is not stopped here.
        if(false == Geofencing.getInstance().isEntering()){
            stopBeaconMonitoring();
        }

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        CookieSyncManager.getInstance().stopSync();
        stopTimer();
        // unregisterReceiver comes before connectionCheck is nulled, so a late broadcast never
        // sees a null connectionCheck. stopTimer above cancels any scheduled session check;
        // onResume restarts it when logged in.
        unregisterReceiver(connectivityReceiver);
        connectionCheck.destroyErrorView();
        connectionCheck = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, as in onStart, see this intent.
        setIntent(intent);
        bindIntentExtras(intent);

        // Without an AppKey the extras are not used and the agreement page is shown.
        if (MyApplication.getInstance().hasAppKey()) {
            navigatePages();
        } else {
            webView.loadUrl("https://points-service.example/t/30021/design"
                    + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/agreement.html"
                    + "?app=1&t=YOUR_SERVICE_TOKEN" + CommonUtilities.getMultiBrandAppIdRequestParameter());
        }

        // Extras are cleared right after use, so a later navigatePages, for example after a
        // re-login, falls back to the purchase history page unless new extras arrive.
        // runMasterDownload is not reset here.
        unbindIntentExtras();
    }

    /**
     * <pre>
     * 更新チェックを行います。ストアのバージョンが上がっていたら、お知らせダイアログを表示します。
     * </pre>
     */
    private void checkUpdate(){
        // Reads the store's version and required OS version through GooglePlayApplication and
        // compares them with the device and the installed app. The notification flag is reset to
        // true whenever the store version is new to this check; the notice then appears while the
        // flag is true and the installed version is lower. Example: stored 1.2.0, store 1.3.0,
        // installed 1.2.0 resets the flag and shows the notice.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        GooglePlayApplication app;
        // Geting playStore version
        try {
            app = new GooglePlayApplication(this, getPackageName());
        } catch (Exception e) {
            Log.d(TAG, "PlayStoreの情報取得エラー");
            e.printStackTrace();
            // Any failure reading store data becomes an unchecked exception for the caller;
            // onCreate catches and logs it.
            throw new RuntimeException();
        }

        // system version
        Log.d("version", android.os.Build.VERSION.RELEASE);

        String latestVersion = pref.getString("latestVersion", null);
        String playstoreVersion = "" + app.getVersion();
        // Nothing happens on a device whose OS release is below the store's requirement.
        // compareVersion parses each dotted part as an integer, so a non-numeric part throws and
        // ends the check in onCreate's catch.
        String requiredOSVersion = app.getRequiredOSVersion();
        Log.d("version", "playstoreVersion" + ": " + playstoreVersion);
        Log.d("version", "playstoreVersion" + ": " + requiredOSVersion);

        // compare system requirements.
        if (compareVersion(Build.VERSION.RELEASE, requiredOSVersion) >= 0) {
            if( latestVersion == null || compareVersion(latestVersion, playstoreVersion) == -1 ) {
                Log.d("version", "通知フラグクリア");
                // Two separate commits: the flag and the recorded store version are saved one
                // after the other.
                pref.edit().putBoolean("latestVersionNotification", true).commit();
                pref.edit().putString("latestVersion", playstoreVersion).commit();
            }

            boolean check = pref.getBoolean("latestVersionNotification", true);
            String info = "";
            PackageManager pm = this.getPackageManager();
            try {
                // If the package cannot be found the version stays empty, and compareVersion then
                // throws when parsing it.
                info = pm.getPackageInfo(getPackageName(),
                        PackageManager.GET_ACTIVITIES).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (check && compareVersion(info, playstoreVersion) == -1) {
                DialogManarger.getInstance().notifyLatestVersion(this);
            }
        }
    }
    private void notifyLatestVersion(){
        // Builds an update notice whose do-not-show checkbox starts checked. The store button
        // opens the store page; closing while checked saves latestVersionNotification as false,
        // which suppresses the notice until checkUpdate sees a newer store version.
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.latest_version_notification_dialog,
                (ViewGroup)findViewById(R.id.alertdialog_layout));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("お知らせ");
        builder.setView(layout);

        // 「今後表示しない」チェックボックスは初期状態でチェック済み
        CheckBox doNotShowAgain = (CheckBox)layout.findViewById(R.id.checkbox);
        doNotShowAgain.setChecked(true);

        builder.setPositiveButton("PlayStore", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CheckBox confcheck = (CheckBox)layout.findViewById(R.id.checkbox);
                if (confcheck.isChecked()) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    pref.getBoolean("firstPushAsked", false);
                    pref.edit().putBoolean("latestVersionNotification", false).commit();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * <pre>
     * 0: 同じバージョン
     * 1: 引数1のバージョンが大きい
     * -1: 引数2のバージョンが大きい
     * </pre>
     */
    private int compareVersion(String str1, String str2) {

        // 同じ
        if (str1.equals(str2)) {
            return 0;
        }

        // The 0 limit drops trailing empty strings. Parts are compared as integers from the left,
        // and when all shared parts match, the version with more parts is greater. Examples: 1.10
        // against 1.9 gives 1 because 10 > 9; 1.2 against 1.2.0 gives -1 because the second has an
        // extra part, even a zero. Identical strings return 0 without parsing.
        String[] fromArray = str1.split("\\.", 0);
        String[] toArray = str2.split("\\.", 0);

        int maxloop = fromArray.length;
        if (maxloop < toArray.length) {
            maxloop = toArray.length;
        }

        //先頭の桁から順に比較
        for (int i = 0; i < maxloop; i++) {

            if (fromArray.length > i) {
                if (toArray.length > i) {
                    //数字に変換して比較
                    if (Integer.parseInt(fromArray[i]) > Integer.parseInt(toArray[i])) {
                        //from>to
                        return 1;
                    } else if (Integer.parseInt(fromArray[i]) < Integer.parseInt(toArray[i])) {
                        //from<to
                        return -1;
                    }

                } else {
                    //toのほうが桁数が少ないのでfromが大きい
                    return 1;
                }
            } else {
                //fromのほうが桁数が少ないのでtoのほうが大きい
                return -1;
            }
        }

        //すべての桁が同じ
        return 0;
    }

    private void bindIntentExtras(Intent intent) {
        Log.d(TAG, "bindIntentExtras");
        // Fills the navigation fields from a new intent. runMasterDownload keeps its current value
        // when the extra is absent.
        pushData = intent.getStringExtra("pushData");
        webUrl = intent.getStringExtra("webUrl");

        itemId = intent.getStringExtra("itemId");
        coordinateId = intent.getStringExtra("coordinateId");
        runMasterDownload = intent.getBooleanExtra("runMasterDownload", runMasterDownload);

        Log.d(TAG, "pushData " + pushData);
        Log.d(TAG, "webUrl " + webUrl);
        Log.d(TAG, "itemId " + itemId);
        Log.d(TAG, "coordinateId " + coordinateId);

        // The push payload comes from pushData when the push data extra is also present, else from
        // that extra itself; pushData alone is not parsed.
        if (pushData != null && intent.hasExtra("com.nifcloud.mbaas.Data")) {
            userSettingValue = pushData;
        } else if (intent.hasExtra("com.nifcloud.mbaas.Data")) {
            userSettingValue = intent.getStringExtra("com.nifcloud.mbaas.Data");
        } else {
            userSettingValue = null;
        }
        Log.d(TAG, "userSettingValue" + userSettingValue);

        if (userSettingValue != null) {
            try {
                // Parsed fields overwrite the plain itemId and coordinateId extras; optString
                // returns an empty string for a missing key, which navigatePages treats as unset.
                // On malformed JSON the values read from the plain extras remain.
                JSONObject json = new JSONObject(userSettingValue);
                type = json.optString("type");
                itemId = json.optString("itemId");
                coordinateId = json.optString("coordinateId");

                searchType = json.optString("searchType");
                areaId = json.optString("areaId");
                brandId = json.optString("brandId");
                shopId = json.optString("shopId");
                categoryId = json.optString("categoryId");
                keyword = json.optString("keyword");
                genderId = json.optString("genderId");
                userId = json.optString("userId");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void unbindIntentExtras() {
        pushData = null;
        webUrl = null;
        type = null;
        itemId = null;
        coordinateId = null;

        searchType = null;
        areaId = null;
        brandId = null;
        shopId = null;
        categoryId = null;
        keyword = null;
        genderId = null;
        userId = null;

        userSettingValue = null;
    }

    private void navigatePages() {
        Log.d(TAG, "navigatePages");

        if (!MyApplication.getInstance().hasAppKey()) {
            return;
        }

        // Priority order: item detail, style detail, a style or item list by push type, an
        // explicit webUrl, a URL built from the push payload, then the purchase history page. The
        // push content URL is built up front but used only when nothing earlier matches. Example:
        // a payload with type itemList and an empty itemId loads the item list with its search
        // fields.
        String webUrlPushContent = CommonUtilities.buildPushContentUrl(this, userSettingValue);

        if (itemId != null && !itemId.equals("")) {
            // 商品詳細画面
            webView.loadUrl("https://points-service.example"
                    + "/myPoint/itemDetail/viewItemDetail?t=YOUR_SERVICE_TOKEN"
                    + "&itemId=" + itemId + "&app=1" + CommonUtilities.getMultiBrandAppIdRequestParameter());

        } else if (coordinateId != null && !coordinateId.equals("")) {
            webView.loadUrl("https://points-service.example"
                    + "/myPoint/styleDetail/viewStyleDetail?t=YOUR_SERVICE_TOKEN"
                    + "&coordinateId=" + coordinateId + "&app=1" + CommonUtilities.getMultiBrandAppIdRequestParameter());

        } else if("coordinateList".equals(type)) {
            webView.loadUrl(String.format("%s/myPoint/styleList/viewStyleList?t=%s&fromFlg=1&search_type=%s&areaId=%s&brandId=%s&shopId=%s&categoryId=%s&crdUserId=%s&keyword=%s&isSearchFlg=1%s"
                    , "https://points-service.example"
                    , "YOUR_SERVICE_TOKEN"
                    , searchType
                    , areaId
                    , brandId
                    , shopId
                    , categoryId
                    , userId
                    , keyword
                    , CommonUtilities.getMultiBrandAppIdRequestParameter()));

        } else if("itemList".equals(type)) {
            webView.loadUrl(String.format("%s/myPoint/itemList/viewItemList?t=%s&fromFlg=2&search_type=%s&genderId=%s&brandId=%s"
                            + "&categoryId=%s&keyword=%s&isSearchFlg=1%s"
                    , "https://points-service.example"
                    , "YOUR_SERVICE_TOKEN"
                    , searchType
                    , genderId
                    , brandId
                    , categoryId
                    , keyword
                    , CommonUtilities.getMultiBrandAppIdRequestParameter()));

        } else if(webUrl != null) {
            // Only http or https URLs on the service host load inside the WebView; anything else
            // is handed to another app, and a failure to start one is only logged.
            if (isServiceUrl(webUrl)) {
                webView.loadUrl(webUrl);
            } else {
                // サービス外のURLは外部ブラウザで開く
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
                } catch (Exception e) {
                    Log.w(TAG, "cannot open url: " + e.toString());
                }
            }
        } else if(webUrlPushContent != null) {
            webView.loadUrl(webUrlPushContent);
        } else {
            webView.loadUrl("https://points-service.example"
                    + "/myPoint/purchaseHis/viewPurchaseHisList?t=YOUR_SERVICE_TOKEN"
                    + CommonUtilities.getMultiBrandAppIdRequestParameter());
        }
    }

    private boolean isServiceUrl(String url) {
        // The host is compared case-insensitively with the host of the service base URL, and a URL
        // without a host, such as a relative path, is rejected.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String serviceHost = Uri.parse("https://points-service.example").getHost();
        return host != null && host.equalsIgnoreCase(serviceHost)
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
    }

    private void login(AppKey appKey, ProgressDialog progressDialog, Boolean isReturnedToForeGround) {

        // Runs through the shared mAppKeyLogin with the given dialog. On success the login cookies
        // replace the WebView's and navigatePages runs unless isReturnedToForeGround is true;
        // every caller in this class passes false. On failure the account check mirrors onResume:
        // an unavailable account with a network present logs out and returns to the agreement
        // page.
        mAppKeyLogin.login(appKey, progressDialog, new AppKeyLogin.OnResultListener() {
            @Override
            public void onResult(boolean success, CookieStore cookieStore) {
                if (success) {
                    setCookiesToWebView(cookieStore);

                    if (!isReturnedToForeGround) {
                        navigatePages();
                    }
                } else {

                    ConnectivityManager connectivityManager = null;
                    NetworkInfo activeNetwork = null;
                    boolean isConnected = true;

                    if(getApplicationContext() != null){
                        connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                        activeNetwork = connectivityManager.getActiveNetworkInfo();
                        isConnected = activeNetwork != null;
                    }

                    if (getApplicationContext() != null
                            && !(MyApplication.getInstance().getLogoutService().checkAccountAvailable())
                            && isConnected) {

                        // アカウントが利用できない場合は、ログアウトして利用規約ページへ戻し、通知を表示する
                        MyApplication.getInstance().getLogoutService().logout();
                        webClient.loadAgreementPage(webView);
                        webClient.showNotificationAccountUnavailable();
                    }
                }
            }
        });
    }

    private void onSessionError() {
        Log.d(TAG, "onSessionError");
        // Only clears the flag: a pending session timer then stops without rescheduling, and the
        // connectivity receiver may log in again on a later network change.
        MyApplication.getInstance().setLoggedIn(false);
    }

    private void setCookiesToWebView(CookieStore cookieStore) {
        CookieManager cookieManager = CookieManager.getInstance();
        // WebView cookies are cleared before the login cookies are written.
        cookieManager.removeAllCookie();

        List<Cookie> cookies = cookieStore.getCookies();
        for (Cookie cookie : cookies) {
            Log.d(TAG, "cookie.: " + cookie.getName());
            // Each cookie is written as a bare name=value pair for the service's /myPoint path and
            // again for the SERVER_URL_HTTP address with Secure added. Domain, path and expiry of
            // the source cookie are not copied, so these are session cookies; updateSessionExpires
            // later reads SESSION_TIMEOUT_IN_SECONDS from them.
            cookieManager.setCookie("https://points-service.example/myPoint", cookie.getName() + "=" + cookie.getValue());
            cookieManager.setCookie(CommonUtilities.SERVER_URL_HTTP + "/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");
            CookieSyncManager.getInstance().sync();
        }
    }

    private void downloadMasterIfNotRunning() {
        Log.d(TAG, "downloadMasterIfNotRunning");

        // mProgress doubles as the running flag: it is set before the task starts and cleared in
        // onPostDownload, so overlapping beacon checks start only one download.
        if (isRunningMasterDownload()) {
            Log.d(TAG, "MasterDownload is already running...");
            return;
        }

        mProgress = (ProgressBar)findViewById(R.id.progressbar);
        MasterDownloadAsyncTask task = new MasterDownloadAsyncTask(this, mProgress);
        task.setOnDownloadListener(new OnDownloadListener() {
            @Override
            public void onPostDownload() {
                // Geofences and beacons start only after the download reports completion.
                startMonitoring();
                startBeaconMonitoring();
                mProgress = null;
            }
        });
        // The thread pool executor lets the download run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isRunningMasterDownload() {
        return mProgress != null;
    }

    private void startMonitoring() {
        Log.d(TAG, "startMonitoring");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Requires both the stored server beacon setting and the user's location switch, which
        // defaults to true when unset. Each call creates a fresh GeofenceHandler that replaces the
        // previous field value before updating geofences.
        boolean beaconFunctionSetting = CommonUtilities.getBeaconFunctionSetting(pref);
        if(beaconFunctionSetting) {
            Log.d(TAG, "ビーコン機能利用設定: ON");
            boolean locationSwitch = pref.getBoolean("pref_location_switch", true);
            Log.d(TAG, "Monitoring: ユーザ設定" + (locationSwitch ? "ON" : "OFF"));
            if (locationSwitch) {
                mGeofenceHandler = new GeofenceHandler(this, mGoogleApiClient);
                mGeofenceHandler.updateGeofence();
            }
        }else{
            Log.d(TAG, "ビーコン機能利用設定: OFF");
        }

    }

    private void startBeaconMonitoring() {
        Log.d(TAG, "startBeaconMonitoring");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Requires the server setting and the user's beacon switch, default true. Beacon scanning
        // lives in a headless RegionMonitoringFragment found by its class-name tag, so repeated
        // calls restart the existing fragment instead of adding a second one.
        boolean beaconFunctionSetting = CommonUtilities.getBeaconFunctionSetting(pref);
        if(beaconFunctionSetting) {
            Log.d(TAG, "ビーコン機能利用設定: ON");
            boolean beaconSwitch = pref.getBoolean("pref_beacon_switch", true);
            Log.d(TAG, "Monitoring: ユーザ設定" + (beaconSwitch ? "ON" : "OFF"));
            if (beaconSwitch) {
                String tag = RegionMonitoringFragment.class.getSimpleName();
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.findFragmentByTag(tag) == null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(new RegionMonitoringFragment(), tag);
                    // commitAllowingStateLoss lets the add go through even after the activity
                    // state is saved, as can happen when this runs from an asynchronous callback,
                    // instead of throwing IllegalStateException.
                    transaction.commitAllowingStateLoss();
                } else {
                    // フラグメントが既にある場合は、作成せずにビーコン監視を再開する
                    ((RegionMonitoringFragment) fragmentManager.findFragmentByTag(tag)).startMonitoringBeacon();
                }
            }
        }else{
            Log.d(TAG, "ビーコン機能利用設定: OFF");
        }
    }

    private void stopMonitoring() {
        // Does nothing unless startMonitoring created a handler in this activity.
        if (mGeofenceHandler != null) {
            mGeofenceHandler.offAllGeofences();
        }
    }

    private void stopBeaconMonitoring() {

        Log.d(TAG, "stopBeaconMonitoring");
        // Any exception while finding or stopping the fragment is printed and ignored, so the
        // logout and destroy paths continue.
        try{
            String tag = RegionMonitoringFragment.class.getSimpleName();
            FragmentManager fragmentManager = getFragmentManager();
            RegionMonitoringFragment fragment = (RegionMonitoringFragment)fragmentManager.findFragmentByTag(tag);
            if(fragment != null) {
                fragment.stopMonitoringBeacon();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private void confirmFinish() {
        // Exit confirmation used by the back key; OK finishes the activity, while Cancel or
        // dismissal leaves it open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage("アプリを終了します。\nよろしいですか？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    public class RegionMonitoring {
        private final String TAG = RegionMonitoring.class.getSimpleName();

        /**
         * Defaults returned by isEnabled and isEnabledBeacon while the preference was never
         * written; each enable or disable call updates them before saving.
         */
        private boolean monitoring = true;
        private boolean beaconMonitoring = true;

        /**
         * Saves the location switch before starting, because startMonitoring reads the same
         * pref_location_switch value. Exceptions are logged and not passed back to the page.
         */
        @JavascriptInterface
        public void enable() {
            Log.d(TAG, "enable");

            try {
                monitoring = true;
                update();

                startMonitoring();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        @JavascriptInterface
        public void disable() {
            Log.d(TAG, "disable");

            try {
                monitoring = false;
                update();

                // Removes geofences without touching the stored server beacon setting.
                stopMonitoring();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        /**
         * Same order as enable: the beacon switch is saved first so startBeaconMonitoring sees it.
         */
        @JavascriptInterface
        public void enableBeacon() {
            Log.d(TAG, "enableBeacon");

            try {
                beaconMonitoring = true;
                updateBeacon();

                startBeaconMonitoring();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        @JavascriptInterface
        public void disableBeacon() {
            Log.d(TAG, "disableBeacon");

            try {
                beaconMonitoring = false;
                updateBeacon();

                stopBeaconMonitoring();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        private void update() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref_location_switch", monitoring);
            editor.commit();
        }

        private void updateBeacon() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref_beacon_switch", beaconMonitoring);
            editor.commit();
        }

        @JavascriptInterface
        public boolean isEnabled() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // pref_location_switch is also written by OptionSetting.set, so both bridges report
            // the same switch.
            return pref.getBoolean("pref_location_switch", monitoring);
        }

        @JavascriptInterface
        public boolean isEnabledBeacon() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("pref_beacon_switch", beaconMonitoring);
        }
    }

    /**
     * 退会。
     */
    public class WithdrawInterface {
        /**
         * Reused while a withdrawal runs; releaseProgress drops it so the next withdrawal creates
         * a new one.
         */
        ProgressDialog progress;

        /**
         * @param leaveReasonId 退会理由番号。
         * @param leaveRemarks 退会備考。
         */
        @JavascriptInterface
        public void invokeWithdraw(final int leaveReasonId, final String leaveRemarks) {
            // Asks for confirmation first; only OK starts the withdrawal, and cancel or dismissal
            // does nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("退会");
            builder.setMessage("全てご利用いただけなくなります。本当によろしいですか？");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    execWithdraw(leaveReasonId, leaveRemarks);
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // 何もしない
                }
            });

            builder.setCancelable(true);
            builder.create().show();
        }

        private void execWithdraw(int leaveReasonId, String leaveRemarks) {

            showProgress();

            // <br /> を改行コードに置換する
            leaveRemarks = leaveRemarks.replaceAll("<br />", System.getProperty("line.separator"));

            // The saved member ID, the leave reason as text and the remarks are the three task
            // parameters. For example, remarks a<br />b are sent as a, a line separator and b.
            SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
            String netShopMemberId = CommonUtilities.getNetShopMemberId(pref);

            WithdrawMembershipAsyncTask task = new WithdrawMembershipAsyncTask();
            task.setListener(new WithdrawMembershipAsyncTask.OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    // The progress dialog closes before the result is shown. On success the app
                    // logs out and returns to the agreement page; either way a dialog reports the
                    // outcome.
                    releaseProgress();

                    String message;
                    if (success) {
                        message = "退会処理が完了しました";
                    } else {
                        message = "退会処理が失敗しました。通信環境を確認の上、再度実行してください。";
                    }
                    Log.d(TAG, message);

                    if (success) {
                        MyApplication.getInstance().getLogoutService().logout();
                        webClient.loadAgreementPage(webView);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("退会");
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // 何もしない
                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                }
            });
            task.execute(netShopMemberId, String.valueOf(leaveReasonId), leaveRemarks);
        }

        private void showProgress() {
            if (progress == null) {
                progress = new ProgressDialog(MainActivity.this);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.setCancelable(false);
            }

            progress.show();
            progress.setContentView(R.layout.mprogressdialog);
        }

        private void releaseProgress() {
            if (progress == null) {
                Log.w(TAG, "progress == null");
                return;
            }
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * ログイン
     */
    public class Authentication {
        /** ログイン中はtrue/ログイン中以外はfalse */
        private boolean loggingIn = false;

        private ProgressDialog progressDialog;

        private String errorMessage = "入力されたログイン情報に誤りがあります。";

        /**
         * 自動ログイン
         */
        @JavascriptInterface
        public void login() {
            // Blocks a second call while this method runs; the finally block clears loggingIn once
            // the login task has been started, so the guard covers only this setup, not the
            // network login.
            if (loggingIn) {
                return;
            }
            loggingIn = true;

            try {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                progressDialog.setContentView(R.layout.mprogressdialog);

                SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
                AppKey appKey = CommonUtilities.getAppKey(pref);
                if (appKey != null) {
                    // Uses this class's own login, which navigates on success; with no saved
                    // AppKey the dialog just closes.
                    login(appKey, progressDialog);
                } else {
                    progressDialog.dismiss();
                }

            } finally {
                loggingIn = false;
            }
        }

        /**
         * 手動ログイン。
         * AppKeyを取得してログインを行う。
         */
        @JavascriptInterface
        public void login(final String mailAddress, final String password) {
            // Here loggingIn stays set until the AppKey result arrives, since the task callback
            // clears it rather than this method's return.
            if (loggingIn) {
                return;
            }
            loggingIn = true;

            try {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                progressDialog.setContentView(R.layout.mprogressdialog);

                // Must execute on the android UI thread,
                handler.post(new Runnable() {
                    public void run() {
                        GetAppKeyAsyncTask task = new GetAppKeyAsyncTask(mailAddress, password);
                        task.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
                            @Override
                            public void onResult(boolean success, AppKey appKey) {
                                try {
                                    if (success) {
                                        SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
                                        // AppKeyを保存
                                        CommonUtilities.setAppKey(pref, appKey);
                                        // Tells the page first, then logs in with the new key; the
                                        // dialog stays open until that login finishes.
                                        webView.loadUrl("javascript:loginForm.onSuccess()");
                                        login(appKey, progressDialog);

                                    } else {
                                        Log.w(TAG, "AppKey acquisition failure");
                                        progressDialog.dismiss();
                                        // The page receives the fixed errorMessage, embedded in
                                        // single quotes in the script call.
                                        webView.loadUrl("javascript:"
                                                + "loginForm.onFailure('" + errorMessage + "')");
                                    }
                                } finally {
                                    loggingIn = false;
                                }
                            }
                        });
                        task.execute();
                    }
                });
            } catch (Exception e) {
                progressDialog.dismiss();
            }
        }

        /**
         * AppKeyでログインし、成功した場合はページを表示する。
         */
        private void login(AppKey appKey, final ProgressDialog progressDialog) {
            // Uses a fresh AppKeyLoginAsyncTask rather than mAppKeyLogin, so the connectivity
            // receiver does not see this login in progress. The dialog is dismissed in finally
            // after either outcome; failure reports errorMessage to the page without the account
            // check the activity's login makes.
            AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);
            task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
                @Override
                public void onResult(boolean success, CookieStore cookieStore) {
                    Log.d(TAG, "onResult");
                    try {
                        if (success) {
                            Log.d(TAG, "success");
                            setCookiesToWebView(cookieStore);
                            navigatePages();
                        } else {
                            Log.d(TAG, "failure");
                            webView.loadUrl("javascript:"
                                    + "loginForm.onFailure('" + errorMessage + "')");
                        }
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            });
            task.execute();
        }
    }

    /**
     * 画面の輝度を変更するWebViewとのインタフェース
     */
    public class Brightness {
        /**
         * Starts at BRIGHTNESS_OVERRIDE_NONE, meaning the system brightness; maximize switches to
         * BRIGHTNESS_OVERRIDE_FULL.
         */
        private float brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

        @JavascriptInterface
        public void maximize() {
            brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            update();
        }

        @JavascriptInterface
        public void initialize() {
            brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            update();
        }

        private void update() {
            // Posted to the UI thread because bridge calls arrive on a WebView thread and window
            // attributes are changed on the UI thread. onResume resets the override unless
            // opendMmberPage is set.
            handler.post(new Runnable() {
                public void run() {
                    try {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.screenBrightness = brightness;
                        MainActivity.this.getWindow().setAttributes(params);
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * GPS利用設定のWebViewとのインタフェース
     */
    public class OptionSetting {

        @JavascriptInterface
        public void set(String value) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

            // Comparison is case-insensitive and anything other than on turns the switch off; for
            // example ON enables it and yes disables it.
            String onOff = value.toLowerCase(Locale.ENGLISH);

            if(onOff.equals("on")) {
                pref.edit().putBoolean("pref_location_switch", true).commit();
            }else{
                pref.edit().putBoolean("pref_location_switch", false).commit();
            }
        }

        @JavascriptInterface
        public String get() {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // An unset switch reports on, matching the true default used by startMonitoring.
            boolean locationPermission = pref.getBoolean("pref_location_switch", true);

            String value = "on";
            if(locationPermission == false) {
                value = "off";
            }

            return value;
        }
    }

    public class Clipboard {
        @JavascriptInterface
        public void copy(String text) {
            // The text is stored as a plain-text clip, and the toast reports a copied URL whatever
            // the text was.
            ClipData clip = ClipData.newPlainText("simple text", text);
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clip);
            String message = "URLをコピーしました。";
            notify(message);
        }

        private void notify(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    public class Message {
        /**
         * Shows the page's text as a short toast; dialog shows it with a single OK button.
         */
        @JavascriptInterface
        public void toast(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void dialog(String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    /**
     * クーポン関連
     */
    public class Coupon {
        /** 変更なし */
        private static final int L_RET_NO_CHANGE = 0;
        /** 変更あり */
        private static final int L_RET_CHANGE = 1;
        /** エラー */
        private static final int L_RET_ERROR = -1;

        /**
         * JavaScriptからクーポン情報を受け取り、ローカルデータベースのCouponテーブルにクーポン情報を保存・更新する
         * @return
         *   L_RET_NO_CHANGE 保存・更新済み
         *   L_RET_ERROR     エラー
         */
        @JavascriptInterface
        public int saveCouponInfo(String pShopId, String pCouponId, String pUsedCountText,
                                  String pMaxCountText, String pCouponValue) {

            // All five fields must be non-empty and both counts must parse as integers, else
            // L_RET_ERROR. A coupon unknown for this coupon and shop ID pair is added with all
            // values; a known one only gets its used count updated. Both cases return
            // L_RET_NO_CHANGE; a max count of abc returns L_RET_ERROR before the database is
            // touched.
            if (TextUtils.isEmpty(pShopId) ||
                TextUtils.isEmpty(pCouponId) ||
                TextUtils.isEmpty(pUsedCountText) ||
                TextUtils.isEmpty(pMaxCountText) ||
                TextUtils.isEmpty(pCouponValue)
            ) {
                return L_RET_ERROR;
            }

            int liUsedCount;
            try {
                liUsedCount = Integer.parseInt(pUsedCountText);
            } catch (Exception e) {
                e.printStackTrace();
                return L_RET_ERROR;
            }
            int liMaxCount;
            try {
                liMaxCount = Integer.parseInt(pMaxCountText);
            } catch (Exception e) {
                e.printStackTrace();
                return L_RET_ERROR;
            }
            CouponUtils couponUtils = new CouponUtils(MainActivity.this);

            CouponInfo lCouponInfo = couponUtils.searchCoupon(pCouponId, pShopId);
            if (lCouponInfo == null) {
                couponUtils.addCoupon(pCouponId, pShopId, pCouponValue, liUsedCount, liMaxCount);
            } else {
                couponUtils.updateCoupon(pCouponId, pShopId, liUsedCount);
            }
            return L_RET_NO_CHANGE;
        }

        /**
         * JavaScriptからクーポンの使用を受け取り、ローカルデータベースのCouponテーブルにそのクーポンがあるかチェックし、あった場合使用回数を1回インクリメントする
         * 更新実行後、使用回数が指定の回数（MaxCount）以上かどうか検査して結果を返す
         * また、CouponUseAsyncTaskを起動して使用情報を送信する
         * @return ret
         *   L_RET_NO_CHANGE 使用回数が上限未満
         *   L_RET_CHANGE    使用回数が上限以上
         *   L_RET_ERROR     エラー
         */
        @JavascriptInterface
        public int useCoupon(String pCouponId, String pShopId, String pMemberId) {

            CouponUtils couponUtils = new CouponUtils(MainActivity.this);

            // The lookup uses the coupon ID alone, and the update keeps the shop ID stored on the
            // record.
            CouponInfo lCoupon = couponUtils.searchCoupon(pCouponId);
            if (lCoupon == null) {
                return L_RET_ERROR;
            }

            lCoupon.mUsedCount++;
            couponUtils.updateCoupon(pCouponId, lCoupon.mShopId, lCoupon.mUsedCount);

            // Computed after the increment: with 2 used and a maximum of 3 the count becomes 3,
            // and 3 >= 3 returns L_RET_CHANGE.
            int ret = lCoupon.mUsedCount >= lCoupon.mMaxCount ? L_RET_CHANGE : L_RET_NO_CHANGE;

            // Shop and member IDs from the page are set on the in-memory object only after the
            // database update, so the stored row keeps its shop ID while the use-report task
            // receives the caller's values.
            lCoupon.mShopId = pShopId;
            lCoupon.mMemberId = pMemberId;

            new CouponUseAsyncTask(MainActivity.this).execute(couponUtils, lCoupon);

            return ret;
        }
    }

    public class Package {
        @JavascriptInterface
        public String versionName() throws PackageManager.NameNotFoundException {
            // Returns the installed version name to the page; a missing package surfaces as the
            // declared exception.
            return getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        }
    }

    /** MainActivity内、WebViewとのJavascript連携に使われるリスナー */
    public interface OnJsEventListener {
        /**
         * Called by page scripts as listener.onSessionError on a WebView thread; the
         * implementation in onCreate posts to the UI thread.
         */
        void onSessionError();
    }

    /** セッション期限が切れているかどうかを判断するタイマー */
    class SessionExpiredTimerTask extends TimerTask {
        /**
         * Runs once on the timer thread. Clearing mTimerTask first lets startTimer schedule the
         * next check. Being logged out ends the chain. An expired session re-logs in with the
         * saved AppKey and, on success, refreshes cookies and expiry and reschedules; after a
         * failed re-login no check is scheduled until onResume or a login calls startTimer. An
         * unexpired session just reschedules for the remaining time.
         */
        @Override
        public void run() {
            stopTimer();

            if (!MyApplication.getInstance().isLoggedIn()) {
                return;
            }

            if (isExpiredSession()) {
                SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
                AppKey appKey = CommonUtilities.getAppKey(pref);
                AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);
                task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
                    @Override
                    public void onResult(boolean success, CookieStore cookieStore) {
                        if (success) {
                            setCookiesToWebView(cookieStore);
                            updateSessionExpires();
                            startTimer();
                        }
                    }
                });
                task.execute();
            } else {
                startTimer();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
        Log.d("MainActivity", "onRequestPermissionsResult");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        switch (aRequestCode) {
            case REQUEST_PERMISSION:
                // Only the first grant result is read, since a single permission is requested; an
                // empty result, as on a cancelled prompt, counts as denied.
                if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CommonUtilities.setLocationPermisson(pref, true);
                } else {
                    Toast.makeText(this, "位置情報関連機能を停止した状態で実行します", Toast.LENGTH_SHORT).show();
                    CommonUtilities.setLocationPermisson(pref, false);
                }

                boolean locationPermissionSetting = CommonUtilities.getLocationPermission(pref);
                Log.d(TAG, "onRequestPermissionsResult REQUEST_PERMISSION: " + locationPermissionSetting);

                break;
        }
    }

    public void checkPermission() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean locationPermissionSetting = CommonUtilities.getLocationPermission(pref);
        Log.d(TAG, "checkPermission: " + locationPermissionSetting);

        // 位置情報の権限の状態を取得する
        int LocationPermission = ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_FINE_LOCATION");
        // パーミッションの許可状態を確認する
        if (LocationPermission == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkPermission 既に許可: " + locationPermissionSetting);
            CommonUtilities.setLocationPermisson(pref, true);
        } else {

            Log.d(TAG, "checkPermission 拒否していた場合");
            requestLocationPermission();

        }
    }

    private void requestLocationPermission() {
        Log.d(TAG, "requestLocationPermission");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both branches show the system request; the rationale branch stores true and the other
        // stores false before the user answers, and onRequestPermissionsResult then stores the
        // actual answer.
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, "android.permission.ACCESS_FINE_LOCATION")) {

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_PERMISSION);

            Log.d(TAG, "requestLocationPermission 許可する");
            CommonUtilities.setLocationPermisson(pref, true);
        } else {
            Log.d(TAG, "requestLocationPermission 許可しない");
            Toast.makeText(this, "許可されないとアプリの全ての機能が実行できません", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_PERMISSION);
            CommonUtilities.setLocationPermisson(pref, false);

        }
        boolean locationPermissionSetting = CommonUtilities.getLocationPermission(pref);
        Log.d(TAG, "requestLocationPermission: " + locationPermissionSetting);
    }

    /**
     * Request code matched in onRequestPermissionsResult; as a constant variable it is usable as a
     * switch case label.
     */
    private final int REQUEST_PERMISSION = 1000;

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    public class PushNotification {
        /**
         * Holds the last value set from the page and is the default isEnabled returns while
         * canReceivePush is unset, false until enable is called.
         */
        private boolean pushPermission;

        @JavascriptInterface
        public void enable() {
            pushPermission = true;
            update();
        }

        @JavascriptInterface
        public void disable() {
            pushPermission = false;
            update();
        }

        private void update() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            // onResume reads canReceivePush to decide whether to register and send the device
            // token.
            editor.putBoolean("canReceivePush", pushPermission);
            editor.commit();
        }

        @JavascriptInterface
        public boolean isEnabled() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("canReceivePush", pushPermission);
        }
    }

    private class startMarket{
        @JavascriptInterface
        public void appname(String myAppName){
            // Opens the store listing for the package ID the page passes in.
            Uri uri = Uri.parse("market://details?id=" + myAppName);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    /** セッション期限を保存する設定キー */
    private final static String SESSION_EXPIRES = "SESSION_EXPIRES";

    private long getSessionRemaining() {
        Calendar now = Calendar.getInstance();

        SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
        // The expiry is stored as epoch milliseconds; a missing value reads as -1, so the result
        // is negative and the session counts as expired. Example: an expiry 30000 ms ahead of now
        // returns 30000.
        long sessionExpires = pref.getLong(SESSION_EXPIRES, -1);

        return sessionExpires - now.getTimeInMillis();
    }

    private boolean isExpiredSession() {
        // Zero remaining also counts as expired.
        return getSessionRemaining() <= 0;
    }

    private void updateSessionExpires() {
        Integer expiresIn = 0;
        // Reads the service cookies, for example a=1; SESSION_TIMEOUT_IN_SECONDS=1800, and stores
        // now plus 1800 seconds as the new expiry. A missing or non-positive timeout leaves the
        // stored expiry unchanged, and a non-numeric value throws NumberFormatException from
        // Integer.valueOf.
        String cookieStr = CookieManager.getInstance().getCookie("https://points-service.example/myPoint");

        if (cookieStr != null) {
            for (String value: cookieStr.split(";")) {
                // Only the text between the first and second equals sign is taken as the value; a
                // pair without one yields an empty value.
                String name = value.trim().split("=")[0];
                String str = value.trim().split("=").length > 1 ? value.trim().split("=")[1] : "";

                if ("SESSION_TIMEOUT_IN_SECONDS".equals(name)) {
                    expiresIn = Integer.valueOf(str);

                }
            }
        }

        if (expiresIn <= 0) {
            return;
        }
        Log.d(TAG, "セッション期限更新 +" + expiresIn);

        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, expiresIn);
        SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(SESSION_EXPIRES, now.getTimeInMillis());
        editor.commit();
    }

    private void startTimer() {
        if (mTimerTask != null) {
            return;
        }

        // Waits for the remaining session time; if the expiry has passed or was never stored, the
        // check runs after one second instead. Example: remaining -5000 ms schedules the task in
        // 1000 ms, which then finds the session expired and logs in again.
        long delay = getSessionRemaining();
        if (delay <= 0) {
            delay = 1000L;
        }
        Log.d(TAG, "タイマー開始 +" + (delay/1000));

        mTimerTask = new SessionExpiredTimerTask();
        mTimer.schedule(mTimerTask, delay);
    }

    private void stopTimer() {
        if (mTimerTask != null) {
            Log.d(TAG, "タイマー停止");
            // Cancelling one TimerTask leaves the timer itself usable for later schedules.
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private void updateMemberBrandAppStartUsingDate() {
        Log.d(TAG, "updateMemberBrandAppStartUsingDate");
        // Runs on the thread pool executor rather than queuing behind other AsyncTasks.
        new UpdateMemberBrandAppStartUsingDate(this, null, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BackViewMyPage {
        @JavascriptInterface
        public void onGoBackViewMyPage(boolean flag){
            // Called from page scripts with the back decision for the my page view: true goes back
            // in the page history on the UI thread, false asks whether to exit the app.
            if(flag){
                runOnUiThread(new Runnable() {
                    public void run() {
                        // フラグがtrueの場合は一つ前に戻る
                        webView.loadUrl("javascript:window.goBack()");
                    }
                });
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.confirm)
                        .setMessage("アプリを終了します。\nよろしいですか？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing to do.
                            }
                        })
                        .setCancelable(true)
                        .create()
                        .show();
            }
        }
    }

}
