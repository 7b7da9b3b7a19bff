/* Stand-in for the NIFCLOUD mobile backend push SDK (its served build is AndroidX-only): keeps the keys and context it is initialised with. */
package com.nifcloud.mbaas.core;

import android.content.Context;

public class NCMB {
    static Context context;
    static String applicationKey;
    static String clientKey;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        NCMB.context = context.getApplicationContext();
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
    }
}
