/*
 * Shows a web page whose URL arrives in the launching intent's extras under "IntentURLKey", with a
 * footer of five image buttons for back, forward, reload or stop, open in another app, and close.
 * The inner WebViewClient flips the shared loading flag when a page starts and finishes, and calls
 * footBarChange each time; that method re-reads the WebView's history and the flag, then resets
 * every button's opacity and click listener. onTouch dims a button while it is pressed, and
 * footBarChange restores it on release. The WebViewClient intercepts tel: and mailto: links.
 * onResume and onPause create and tear down a ConnectionCheck, which the connectivity receiver
 * feeds with the current network state.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SubWebViewActivity
    extends Activity
    implements View.OnTouchListener,
               RegionMonitoringFragment.OnFragmentInteractionListener {

    private WebView     webView;

    private ImageView   left;
    private ImageView   right;
    private ImageView   reload;
    private ImageView   browser;
    private ImageView   close;

    /**
     * Set once in onCreate from the intent extra and loaded once; later navigation inside the
     * WebView does not update it.
     */
    private String      url;
    /**
     * True from onPageStarted until onPageFinished, and set true in onCreate before the first
     * load; footBarChange reads it to choose between the stop and reload actions.
     */
    private boolean     loading;

    private FrameLayout root;

    /**
     * Non-null only between onResume and onPause, so the receiver checks for null before passing
     * it the network state.
     */
    ConnectionCheck connectionCheck;

    // 透明度（1:100%,0.5:50%）※フッダの透明度にのみ利用
    private final float NO_TRANS   = 1.0F;    // [0, 1]の範囲で不透明度を指定する
    /**
     * Used for two purposes: the pressed look in onTouch and the disabled look in footBarChange.
     */
    private final float SEMI_TRANS = 0.5F;    // [0, 1]の範囲で不透明度を指定する
    private final String TAG = "SubWebViewClient";
    /**
     * Every page start and finish updates the loading flag before calling footBarChange, because
     * footBarChange reads that flag to pick the reload button's image and action.
     */
    private class SubWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            footBarChange();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            footBarChange();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("SubWebViewClient shouldOverrideUrlLoading", url);
            // Only a URL that starts with "tel:" is a phone link; substring(4) shows the number.
            if ( url.startsWith( "tel:" ) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SubWebViewActivity.this);
                builder.setTitle("この番号に電話しますか？");
                builder.setMessage(url.substring(4));

                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {

                    // ACTION_CALL places the call directly without the dialer asking first, so
                    // this dialog is the only confirmation; Android requires the CALL_PHONE
                    // permission for it. The url here is the parameter captured from
                    // shouldOverrideUrlLoading.
                    public void onClick(DialogInterface dialog, int which) {

                        Intent callIntent = new Intent();
                        callIntent.setAction(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse(url));

                        startActivity(callIntent);
                    }
                });
                builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       dialog.cancel();
                    }
                });
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
                // Returning true tells the WebView the link is handled, so it does not try to load
                // the tel: URL as a page.
                return true;
            }
            // Likewise only a URL that starts with "mailto:"; with no mail app nothing opens.
            if ( url.startsWith( "mailto:" ) ) {
                Uri uri     = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch( ActivityNotFoundException e) {
                    Log.w(TAG, "Activity Not Found");
                }
                return true;
            }
            // The default returns false, so http and other links load inside this same WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_webview);

        root = (FrameLayout) findViewById(R.id.subWebViewRoot);

        // Precondition: the intent must carry extras. getExtras() returns null when it has none,
        // and this line would then throw.
        url = this.getIntent().getExtras().getString("IntentURLKey");
        webView = (WebView)findViewById(R.id.subWebView);
        // The client is set before loadUrl so that the first page's start and finish callbacks
        // already reach footBarChange.
        webView.setWebViewClient(new SubWebViewClient());
        webView.loadUrl(url);
        left        = (ImageView) findViewById(R.id.footerLeft);
        right       = (ImageView) findViewById(R.id.footerRight);
        reload      = (ImageView) findViewById(R.id.footerReload);
        // Starts on the cancel image to match loading being true while the first page loads.
        reload.setImageResource(R.drawable.footer_cancel);
        browser     = (ImageView) findViewById(R.id.footerBrowser);
        close       = (ImageView) findViewById(R.id.footerClose);

        left.setOnTouchListener(this);
        right.setOnTouchListener(this);
        reload.setOnTouchListener(this);
        browser.setOnTouchListener(this);
        close.setOnTouchListener(this);

        loading = true;

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);
        webSettings.setBuiltInZoomControls(true);
        // Builds the first footer state; back and forward come out dimmed because the history is
        // still empty at this point.
        footBarChange();

    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A null view maps to id 0, which falls to the default branch and changes nothing.
            switch (v != null ? v.getId() : 0) {
                case R.id.footerLeft:
                case R.id.footerRight:
                case R.id.footerReload:
                case R.id.footerBrowser:
                case R.id.footerClose:
                    v.setAlpha(SEMI_TRANS);      // 指定した透過に設定する
                    break;
                default:
                    break;
            }
        }

        // On release or cancel, footBarChange recomputes every button's opacity from state. A
        // pressed enabled button returns to 1.0, and a disabled one stays at 0.5.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            footBarChange();
        }



        // The event is not consumed, so the click listeners set in footBarChange still fire.
        return false;
    }

    // フッタを変更する
    private void footBarChange() {
        // 戻るボタン
        if (webView.canGoBack()) {
            // Each call replaces the earlier listener with a new one. Setting a null listener
            // makes a dimmed button ignore taps, although onTouch still dims it while pressed.
            left.setAlpha(NO_TRANS);
            left.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    webView.goBack();
                }
            });
        } else {
            left.setAlpha(SEMI_TRANS);     // 半透明にする
            left.setOnClickListener(null);
        }

        // 進むボタン
        if (webView.canGoForward()) {
            right.setAlpha(NO_TRANS);
            right.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    webView.goForward();
                }
            });
        } else {
            right.setAlpha(SEMI_TRANS);     // 半透明にする
            right.setOnClickListener(null);
        }

        // リロードボタン
        reload.setAlpha(NO_TRANS);
        // While a page loads, the button shows cancel and calls stopLoading. Afterwards it shows
        // reload and calls reload.
        if (loading) {
            reload.setImageResource(R.drawable.footer_cancel);
            reload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    webView.stopLoading();
                }
            });
        } else {
            reload.setImageResource(R.drawable.footer_reload);
            reload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    webView.reload();
                }
            });
        }

        // ブラウザボタン
        final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
                PackageManager.MATCH_DEFAULT_ONLY);
        // The apps list holds the activities that handle ACTION_VIEW for an http URI. It is
        // queried again on every footer refresh: each page start, each page finish and each touch
        // release.
        if (apps != null && apps.size() != 0) {
            // Labels are added in the same order as apps, so the dialog's index which picks
            // apps.get(which).
            final List<String> browserNames = new ArrayList<String>();
            for (ResolveInfo app : apps) {
                browserNames.add((String)app.loadLabel(getPackageManager()));
            }
            browser.setAlpha(NO_TRANS);
            browser.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SubWebViewActivity.this);
                    builder.setTitle("アプリケーションを選択");
                    builder.setItems(browserNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the page currently shown.
                            Uri uri = Uri.parse(webView.getUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri );
                            // Naming the exact package and activity opens the chosen app directly
                            // instead of showing the system chooser.
                            intent.setClassName(apps.get(which).activityInfo.packageName,
                                    apps.get(which).activityInfo.name);
                            try {
                                startActivity(intent);
                            } catch( ActivityNotFoundException e) {
                                Log.w(TAG, "Activity Not Found");
                            } catch( Exception e ) {
                                Log.w(TAG, e.getMessage());
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        } else {
            browser.setAlpha(SEMI_TRANS);     // 半透明にする
            browser.setOnClickListener(null);
        }

        // 閉じるボタン
        close.setAlpha(NO_TRANS);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishes only this activity; the screen that launched it shows again.
                finish();
            }
        });
    }

    // メニューボタン、戻るボタンの不要な画面遷移を無効化して、
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On key-down, the menu key is swallowed. Back walks the WebView history and finishes the
        // activity only when there is no earlier page.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void onResume() {
        super.onResume();
        webView.onResume();
        // A new ConnectionCheck is built on every resume, before the receiver is registered.
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver may fire at once and must
        // already find it.
        connectionCheck = new ConnectionCheck(this, root, getWindow());
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // The receiver is unregistered before the check is destroyed and cleared, so no broadcast
        // reaches a destroyed check. This call depends on the registration in onResume;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
        connectionCheck.destroyErrorView();
        connectionCheck = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.onPause();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("connectivityReceiver", "run");
            final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network, which counts as disconnected.
            final boolean isNetworkConnected = (networkInfo != null) ? networkInfo.isConnected() : false;

            if (null != connectionCheck) {
                connectionCheck.connectivityReceieved(isNetworkConnected);
            }
        }
    };
}
