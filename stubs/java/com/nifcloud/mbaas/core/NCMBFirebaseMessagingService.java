/*
 * Stand-in for the NIFCLOUD mobile backend push SDK's messaging service (its served build is
 * AndroidX-only, whose NotificationCompat the app's override cannot return). A run hands it a
 * RemoteMessage through onMessageReceived, as Firebase would.
 */
package com.nifcloud.mbaas.core;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

public class NCMBFirebaseMessagingService extends Service {

    /** A code of its own for each notification's intent, so that each keeps its push's extras. */
    private static int requestCode = (int) System.currentTimeMillis();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The notification for a push: the app's icon and label, the push message, opening the app. */
    public NotificationCompat.Builder notificationSettings(Bundle extras) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            launch = new Intent();
        }
        launch.putExtras(extras);
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode++, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(extras.getString("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }
}
