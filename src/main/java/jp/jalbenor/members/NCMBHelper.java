/*
 * Initializes the push SDK with the app's keys and copies the device token into "brand_pref". init
 * must run before setupRegistrationId. A null or empty token is skipped so that a token already
 * stored is not erased.
 */
package jp.jalbenor.members;

import android.content.Context;

import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBInstallation;

/**
 * プッシュ通知SDKの初期化と端末トークンの保存
 */
public class NCMBHelper {

    private static final String APPLICATION_KEY = "YOUR_APPLICATION_KEY";
    private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    private Context mContext;

    private NCMBHelper(Context context) {
        mContext = context;
    }

    public static NCMBHelper init(Context context) {
        // The SDK gets the application context, while the helper keeps the context it was given.
        NCMB.initialize(context.getApplicationContext(), APPLICATION_KEY, CLIENT_KEY);
        return new NCMBHelper(context);
    }

    /**
     * 端末トークンを取得し、SendDeviceTokenが読む場所に保存する
     */
    public void setupRegistrationId() {
        String token = NCMBInstallation.getCurrentInstallation().getDeviceToken();
        if (!CommonUtilities.isEmpty(token)) {
            CommonUtilities.setPreferencesTokenId(mContext.getSharedPreferences("brand_pref", Context.MODE_PRIVATE), token);
        }
    }
}
