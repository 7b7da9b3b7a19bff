/*
 * Keeps links to the service hosts inside the main WebView and opens other http or https links in
 * SubWebViewActivity; other schemes are left to the WebView. After each page load it does four
 * things: it records in default preferences whether the member page is showing, caches that page
 * through MyPageCache, restores normal brightness on other pages, and notifies a listener when the
 * top page finishes.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

/**
 * MainActivityのWebViewClient。サービス外のリンクはSubWebViewActivityで開き、
 * 会員ページ（マイページ）を開いたかどうかとその画面のキャッシュを保存する
 */
public class MyWebViewClient extends WebViewClient {

    private static final String TAG = MyWebViewClient.class.getSimpleName();

    /** アプリ内のWebViewで表示するサービスのホスト */
    private static final List<String> SERVICE_HOSTS = Arrays.asList(
            "points-service.example", "points-portal.example", "shop-portal.example");

    private Activity mActivity;
    private Window mWindow;
    private OnLoadPageListener mOnLoadStartPageListener;

    public MyWebViewClient(Activity activity, Window window) {
        mActivity = activity;
        mWindow = window;
    }

    public void setOnLoadStartPageListener(OnLoadPageListener listener) {
        mOnLoadStartPageListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && !SERVICE_HOSTS.contains(uri.getHost())) {
            Intent intent = new Intent(mActivity, SubWebViewActivity.class);
            intent.putExtra("IntentURLKey", url);
            mActivity.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, "onPageFinished: " + url);
        String path = Uri.parse(url).getPath();
        boolean memberPage = path != null && path.endsWith("/viewMyPage");

        // Written on every finished page, so it always reflects the latest one. Readers must use
        // this exact key spelling.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putBoolean("opendMmberPage", memberPage).commit();
        if (memberPage) {
            new MyPageCache().saveCache(mActivity, view);
        } else {
            // BRIGHTNESS_OVERRIDE_NONE hands the window back to the system brightness setting.
            WindowManager.LayoutParams params = mWindow.getAttributes();
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            mWindow.setAttributes(params);
        }

        // Only the path is checked, so a top.html on any host triggers the listener.
        if (path != null && path.endsWith("/top.html") && mOnLoadStartPageListener != null) {
            mOnLoadStartPageListener.onPostLoadStartPage();
        }
    }

    /**
     * 利用規約ページを表示する
     */
    public void loadAgreementPage(WebView webView) {
        // Both helpers return "", so this loads a fixed URL.
        webView.loadUrl("https://points-service.example/t/30021/design"
                + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/agreement.html"
                + "?app=1&t=YOUR_SERVICE_TOKEN" + CommonUtilities.getMultiBrandAppIdRequestParameter());
    }

    /**
     * アカウントが利用できなくなったことを知らせる
     */
    public void showNotificationAccountUnavailable() {
        // The dialog is built on the activity, because AlertDialog needs an activity context.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.confirm)
                .setMessage("アカウントが利用できなくなったため、ログアウトしました。")
                .setPositiveButton(R.string.ok, null)
                .setCancelable(true)
                .show();
    }
}
