/*
 * Presents a RegionNotificationContent to the user either as a status-bar notification or as a
 * dialog activity, and separately shows a dialog with a visit-point result message. Both content
 * paths first log the beacon id if present, otherwise the shop id, and then pass the content's
 * action URL as the "url" extra to the activity they open. The stored context supplies resources,
 * strings and the notification service, while intents are created and started from its application
 * context.
 */
package jp.jalbenor.members;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Date;

public class RegionNotifier {
    private static final String TAG = RegionNotifier.class.getSimpleName();

    private Context mContext;

    public RegionNotifier(Context context) {
        mContext = context;
    }

    public void statusBar(RegionNotificationContent content){
        Log.d(TAG, "statusBar");
        // The beacon id takes precedence in the log; when both ids are null, no id is logged.
        if (content.getBeaconId() != null) {
            Log.d(TAG, "beaconId: " + Integer.toString(content.getBeaconId()) + " " + (new Date()).toString());
        }else if (content.getShopId() != null) {
            Log.d(TAG, "shopId: " + Integer.toString(content.getShopId()) + " " + (new Date()).toString());
        }

        Intent intent = new Intent(mContext.getApplicationContext(), Splash.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("url", content.getActionUrl());
        // content.hashCode() is the request code, so contents with equal hashes share one
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), content.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap defaultArgb8888Bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext());
        builder.setContentIntent(pendingIntent);
        builder.setTicker(content.getStatusMessage());
        builder.setContentTitle(mContext.getString(R.string.app_name));
        builder.setContentText(content.getStatusMessage());
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(defaultArgb8888Bitmap);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same hash is used as the notification id, so a later content with an equal hash
        // replaces the shown notification instead of adding a second one.
        manager.notify(content.hashCode(), builder.build());
    }

    public void dialog(RegionNotificationContent content){
        Log.d(TAG, "dialog");

        if (content.getBeaconId() != null) {
            Log.d(TAG, "beaconId: " + Integer.toString(content.getBeaconId()) + " " + (new Date()).toString());
        }else if (content.getShopId() != null) {
            Log.d(TAG, "shopId: " + Integer.toString(content.getShopId()) + " " + (new Date()).toString());
        }

        Intent intent = new Intent(mContext.getApplicationContext(), RegionNotificationDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", content.getDialogMessage());
        intent.putExtra("url", content.getActionUrl());
        mContext.getApplicationContext().startActivity(intent);
    }

    public void addVisitPointResultDialog(String msg){
        Log.d(TAG, "addVisitPointResultDialog");

        // The message is passed through unchanged as the "message" extra, with no URL attached.
        Intent intent = new Intent(mContext.getApplicationContext(), AddVisitPointDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", msg);
        mContext.getApplicationContext().startActivity(intent);
    }
}
