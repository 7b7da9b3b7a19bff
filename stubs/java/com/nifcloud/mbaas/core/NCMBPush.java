/* Stand-in for the NIFCLOUD mobile backend push SDK: records which push opened the app (the SDK would report it to its server). */
package com.nifcloud.mbaas.core;

import android.content.Intent;
import android.util.Log;

public class NCMBPush {
    static String lastOpenedPushId;

    public static void trackAppOpened(Intent intent) {
        if (intent != null && intent.hasExtra("com.nifcloud.mbaas.PushId")) {
            lastOpenedPushId = intent.getStringExtra("com.nifcloud.mbaas.PushId");
            Log.d("NCMBPush", "app opened by push " + lastOpenedPushId);
        }
    }
}
