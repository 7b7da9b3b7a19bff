/*
 * Ends the member's session on the device and announces it. logout clears the logged-in flag, the
 * WebView cookies and the session cookies and expiry saved in brand_pref. It then removes the
 * stored AppKey and member ID, and only after that notifies each registered Listener.
 * checkAccountAvailable reads the WebView cookie for the portal path and reports whether the
 * account is usable.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LogoutService {
    private final String TAG = LogoutService.class.getSimpleName();
    private Context context;
    /**
     * A copy-on-write set ignores duplicate listeners and lets a listener add another during
     * didLogout without breaking the loop.
     */
    private Set<Listener> listenerSet = new CopyOnWriteArraySet<Listener>();

    public LogoutService(Context context) {
        this.context = context;
    }

    public void logout() {
        Log.d(TAG, "logout");

        MyApplication.getInstance().setLoggedIn(false);
        CookieManager.getInstance().removeAllCookie();
        clearCookiePreferences();
        clearSessionExpires();

        SharedPreferences shardPref = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        CommonUtilities.removeAppKey(shardPref);
        CommonUtilities.removeNetShopMemberId(shardPref);

        for (Listener listener : listenerSet) {
            listener.didLogout();
        }
    }

    private void clearCookiePreferences() {
        SharedPreferences shardPref = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shardPref.edit();
        editor.remove("JSESSIONID");
        editor.remove("AWSELBCORS");
        editor.commit();
    }

    public boolean checkAccountAvailable() {
        // Only an ACCOUNT_AVAILABLE cookie equal to 0 gives false. For "a=1; ACCOUNT_AVAILABLE=0"
        // the second pair matches; a null cookie string or a missing key gives true.
        String accountAvailable = CookieManager.getInstance().getCookie("https://points-portal.example/myPoint");
        if (accountAvailable != null) {
            for (String column : accountAvailable.split(";")) {
                Log.d(TAG, "Cookie: " + column.trim().split("=")[0]);
                String key = column.trim().split("=")[0];
                // A pair with no equals sign gets an empty value, and a value containing one is
                // cut at it, e.g. k=a=b yields a.
                String value = (column.trim().split("=").length > 1) ? column.trim().split("=")[1] : "";
                if ("ACCOUNT_AVAILABLE".equals(key) && "0".equals(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void clearSessionExpires() {
        SharedPreferences shardPref = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shardPref.edit();
        editor.remove("SESSION_EXPIRES");
        editor.commit();
    }

    public void addListener(Listener listener) {
        listenerSet.add(listener);
    }

    public interface Listener {
        public void didLogout();
    }
}
