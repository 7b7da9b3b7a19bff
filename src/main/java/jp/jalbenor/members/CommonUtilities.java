/*
 * Static helpers grouped by where their data lives. Login keys, member ID, tokens and settings go
 * to whatever SharedPreferences the caller passes. Session cookies move between WebView's
 * CookieManager and an Apache HttpClient. Text files live in app-private storage. Every preference
 * write uses commit, which blocks until the write finishes. Date helpers decide whether news and
 * events are current, and isForeground reads ApplicationStateMonitor.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;

import jp.jalbenor.members.db.entity.EventEntity;
import jp.jalbenor.members.db.entity.NewsEntity;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共通処理（プリファレンス、Cookie、ファイル、期間チェック）
 */
public class CommonUtilities {

    private static final String TAG = CommonUtilities.class.getSimpleName();

    /** ログインしたセッションのCookieを共有するサーバー */
    public static final String SERVER_URL_HTTP = "https://points-portal.example";

    /** writeText: ファイルを上書きする */
    public static final int L_OVERWRITE = Context.MODE_PRIVATE;

    /**
     * These strings are the names stored on disk, so renaming one loses values already saved.
     */
    private static final String KEY_APP_KEY1 = "AppLoginKey1";
    private static final String KEY_APP_KEY2 = "AppLoginKey2";
    private static final String KEY_NET_SHOP_MEMBER_ID = "id";
    private static final String KEY_TOKEN_ID = "deviceToken";
    private static final String KEY_LAST_TOKEN_ID = "lastDeviceToken";
    private static final String KEY_LAST_NET_SHOP_MEMBER_ID = "lastId";
    private static final String KEY_LAST_TOKEN_UPDATE_SUCCESS = "lastTokenUpdateSuccess";
    private static final String KEY_LAST_MULTI_BRAND_APP_ID = "lastMultiBrandAppId";
    private static final String KEY_BEACON_FUNCTION_SETTING = "beaconFunctionSetting";
    private static final String KEY_LOCATION_PERMISSION = "locationPermission";
    private static final String KEY_LOGIN_MEMBER_ID = "loginMemberId";

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    // ---- AppKey (brand_pref) ----

    public static AppKey getAppKey(SharedPreferences pref) {
        // Both keys must be stored, since one alone counts as no key.
        String key1 = pref.getString(KEY_APP_KEY1, null);
        String key2 = pref.getString(KEY_APP_KEY2, null);
        if (key1 == null || key2 == null) {
            return null;
        }
        return new AppKey(key1, key2);
    }

    /**
     * appKey must not be null.
     */
    public static void setAppKey(SharedPreferences pref, AppKey appKey) {
        pref.edit()
            .putString(KEY_APP_KEY1, appKey.getAppKey1())
            .putString(KEY_APP_KEY2, appKey.getAppKey2())
            .commit();
    }

    public static void removeAppKey(SharedPreferences pref) {
        pref.edit().remove(KEY_APP_KEY1).remove(KEY_APP_KEY2).commit();
    }

    // ---- 会員ID (brand_pref) ----

    public static String getNetShopMemberId(SharedPreferences pref) {
        // Returns "" rather than null when nothing is stored, so callers test with isEmpty.
        return pref.getString(KEY_NET_SHOP_MEMBER_ID, "");
    }

    public static void removeNetShopMemberId(SharedPreferences pref) {
        pref.edit().remove(KEY_NET_SHOP_MEMBER_ID).commit();
    }

    /**
     * 会員登録で取得したAppIDと登録元の名前を保存する
     */
    public static void registPreferences(SharedPreferences pref, String appId, String prefName, boolean init) {
        // Writes the ID under the same key that getNetShopMemberId reads.
        pref.edit()
            .putString(KEY_NET_SHOP_MEMBER_ID, appId)
            .putString("prefName", prefName)
            .putBoolean("init", init)
            .commit();
    }

    // ---- 端末トークン (brand_pref) ----

    public static String getPreferencesTokenId(SharedPreferences pref) {
        return pref.getString(KEY_TOKEN_ID, "");
    }

    public static void setPreferencesTokenId(SharedPreferences pref, String tokenId) {
        pref.edit().putString(KEY_TOKEN_ID, tokenId).commit();
    }

    public static String getPreferencesLastTokenId(SharedPreferences pref) {
        return pref.getString(KEY_LAST_TOKEN_ID, "");
    }

    public static void editPreferencesLastTokenId(SharedPreferences pref, String tokenId) {
        pref.edit().putString(KEY_LAST_TOKEN_ID, tokenId).commit();
    }

    public static String getLastNetShopMemberId(SharedPreferences pref) {
        return pref.getString(KEY_LAST_NET_SHOP_MEMBER_ID, "");
    }

    public static void editPreferencesLastNetShopMemberId(SharedPreferences pref, String memberId) {
        pref.edit().putString(KEY_LAST_NET_SHOP_MEMBER_ID, memberId).commit();
    }

    public static boolean getPreferencesLastTokenUpdateSuceess(SharedPreferences pref) {
        // An absent record reads as false, meaning the last token update did not succeed.
        return pref.getBoolean(KEY_LAST_TOKEN_UPDATE_SUCCESS, false);
    }

    public static void editPreferencesLastTokenUpdateSuccess(SharedPreferences pref, boolean success) {
        pref.edit().putBoolean(KEY_LAST_TOKEN_UPDATE_SUCCESS, success).commit();
    }

    public static String getPreferencesLastMultiBrandAppId(SharedPreferences pref) {
        return pref.getString(KEY_LAST_MULTI_BRAND_APP_ID, "");
    }

    public static void editPreferencesLastMultiBrandAppId(SharedPreferences pref, String appId) {
        pref.edit().putString(KEY_LAST_MULTI_BRAND_APP_ID, appId).commit();
    }

    // ---- マルチブランド（このアプリは単一ブランド） ----

    public static String getMultiBrandFolderPath() {
        // Both return "", so URLs built with them come out unchanged.
        return "";
    }

    public static String getMultiBrandAppIdRequestParameter() {
        return "";
    }

    // ---- 設定 (default preferences) ----

    /**
     * getBeaconFunctionSettingの応答（{"beaconFunctionSetting":"1"}）がONかどうか
     */
    public static boolean checkBeaconFunctionSetting(String response) {
        if (isEmpty(response)) {
            return false;
        }
        try {
            // optString turns a number into text, so a JSON number 1 also matches.
            // {"beaconFunctionSetting":"1"} gives true, while "0" or a missing key gives false.
            return "1".equals(new JSONObject(response).optString(KEY_BEACON_FUNCTION_SETTING));
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }

    public static boolean getBeaconFunctionSetting(SharedPreferences pref) {
        return pref.getBoolean(KEY_BEACON_FUNCTION_SETTING, false);
    }

    public static void setBeaconFunctionSetting(SharedPreferences pref, boolean setting) {
        pref.edit().putBoolean(KEY_BEACON_FUNCTION_SETTING, setting).commit();
    }

    public static boolean getLocationPermission(SharedPreferences pref) {
        return pref.getBoolean(KEY_LOCATION_PERMISSION, false);
    }

    public static void setLocationPermisson(SharedPreferences pref, boolean permission) {
        pref.edit().putBoolean(KEY_LOCATION_PERMISSION, permission).commit();
    }

    public static int getLoginMemberId(SharedPreferences pref) {
        // 0 means no login member is stored.
        return pref.getInt(KEY_LOGIN_MEMBER_ID, 0);
    }

    public static void setLoginMemberId(SharedPreferences pref, int memberId) {
        pref.edit().putInt(KEY_LOGIN_MEMBER_ID, memberId).commit();
    }

    // ---- URL / Cookie ----

    /**
     * プッシュのユーザー設定値（JSON）の "url" を返す。無い場合はnull
     */
    public static String buildPushContentUrl(Context context, String pushJson) {
        // Returns null for empty input, malformed JSON, or a missing or empty "url" (optString
        // gives "" when the key is absent).
        if (isEmpty(pushJson)) {
            return null;
        }
        try {
            String url = new JSONObject(pushJson).optString("url");
            return isEmpty(url) ? null : url;
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
            return null;
        }
    }

    /**
     * WebViewが持つセッションCookieをHttpClientへ写す
     */
    public static void webviewCookieTo(DefaultHttpClient httpClient, String name) {
        // Reads cookies from the same URL that AppKeyLoginAsyncTask writes to after login.
        String cookies = CookieManager.getInstance().getCookie(SERVER_URL_HTTP + "/myPoint");
        if (cookies == null) {
            return;
        }
        String host = Uri.parse(SERVER_URL_HTTP).getHost();
        // The domain runs from the host's first dot, dot included (a.b.c gives .b.c), so the
        // cookie matches sibling subdomains.
        String domain = host.substring(host.indexOf('.'));
        for (String column : cookies.split(";")) {
            // The limit of 2 keeps any '=' inside the value; a column without '=' has length 1 and
            // is skipped.
            String[] pair = column.trim().split("=", 2);
            if (name.equals(pair[0]) && pair.length > 1) {
                BasicClientCookie cookie = new BasicClientCookie(name, pair[1]);
                cookie.setDomain(domain);
                cookie.setAttribute(ClientCookie.DOMAIN_ATTR, domain);
                cookie.setPath("/");
                httpClient.getCookieStore().addCookie(cookie);
            }
        }
    }

    // ---- ファイル ----

    public static String readText(Context context, String fileName) {
        // null means the file is missing or unreadable, unlike "" for an empty file. Every line
        // gets '\n', so a final line gains one, and CRLF line ends become LF.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            Log.w(TAG, e.toString());
            return null;
        }
        return sb.toString();
    }

    /**
     * mode goes to openFileOutput, and L_OVERWRITE truncates. The result is false on I/O failure.
     */
    public static boolean writeText(Context context, String fileName, String text, int mode) {
        try (OutputStreamWriter writer = new OutputStreamWriter(
                context.openFileOutput(fileName, mode), "UTF-8")) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }

    // ---- 期間チェック ----

    public static boolean checkNewsInPeriod(NewsEntity news) {
        return inPeriod(news.getPeriodStart(), news.getPeriodEnd());
    }

    public static boolean checkEventAvailable(EventEntity event) {
        return inPeriod(event.getPeriodStart(), event.getPeriodEnd());
    }

    /** 開始日の0時から終了日の終わりまでを期間内とする */
    private static boolean inPeriod(Date start, Date end) {
        Date now = new Date();
        // before is strict, so the exact start moment counts as in the period.
        if (start != null && now.before(start)) {
            return false;
        }
        if (end != null) {
            Calendar endOfDay = Calendar.getInstance();
            endOfDay.setTime(end);
            endOfDay.add(Calendar.DAY_OF_MONTH, 1);
            return now.before(endOfDay.getTime());
        }
        return true;
    }

    /**
     * アプリの画面が前面にあるか
     */
    public static boolean isForeground(Context context) {
        ApplicationState state = ApplicationStateMonitor.getInstance().getState();
        // RETURNED_TO_FOREGROUND also counts as foreground.
        return state == ApplicationState.FOREGROUND || state == ApplicationState.RETURNED_TO_FOREGROUND;
    }
}
