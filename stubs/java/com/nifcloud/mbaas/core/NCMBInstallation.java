/*
 * Stand-in for the NIFCLOUD mobile backend push SDK: the device's installation. Where the SDK
 * would get a token from Firebase, this one makes a random token once and keeps it in the app's
 * private preferences, so the device keeps the same token until its data is cleared.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class NCMBInstallation {
    private static final String PREFS = "ncmb_installation";
    private static final String KEY_TOKEN = "deviceToken";

    public static NCMBInstallation getCurrentInstallation() {
        if (NCMB.context == null) {
            throw new IllegalStateException("NCMB.initialize has not been called");
        }
        return new NCMBInstallation();
    }

    public String getDeviceToken() {
        SharedPreferences prefs = NCMB.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            token = sb.toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
