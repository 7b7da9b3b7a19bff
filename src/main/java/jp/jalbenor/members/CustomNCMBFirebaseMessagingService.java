/*
 * Handles incoming push messages on top of the NCMB Firebase messaging service. onMessageReceived
 * turns the message data into JSON and checks the canReceivePush preference. The notification part
 * and the data part are each handled by two calls. sendNotification opens
 * NotificationFragmentActivity, but only while one of two app screens is in front.
 * printNotification posts a tray notification built by notificationSettings. toBundle converts the
 * JSON into the Bundle both of them use.
 */
package jp.jalbenor.members;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.nifcloud.mbaas.core.NCMBFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CustomNCMBFirebaseMessagingService
 */
public class CustomNCMBFirebaseMessagingService extends NCMBFirebaseMessagingService {

    private static final String TAG = "CustomNCMBFcmMessaging";

    // リクエストコード
    private static final int REQUEST_CODE = (CustomNCMBFirebaseMessagingService.class.getName()).hashCode();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onReceive");
        Log.d(TAG, String.valueOf(remoteMessage.getData()));
        // データをjsonに変換
        JSONObject json = new JSONObject(remoteMessage.getData());
        //キャンペーンプッシュ通知のBoolean値
        // true -> 受け取る / false -> 受け取らない
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to false, so nothing is shown until the flag has been stored as
        // true; both display paths below sit inside this check.
        Boolean canReceivePush= sharedPref.getBoolean("canReceivePush",false);
        // キャンペーンプッシュフラグがONの場合
        if(canReceivePush) {
            // プッシュ通知の送信元取得
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // 「notification」から、通知のタイトルや本文を取得する
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "getNotification Message");
                // 通知のjsonからタイトルと本文を取得します
                String NotificationTitle = remoteMessage.getNotification().getTitle();
                Log.d(TAG, "getNotification Message Title: " + NotificationTitle);
                String NotificationMessage = remoteMessage.getNotification().getBody();
                Log.d(TAG, "getNotification Message Body: " + NotificationMessage);

                // プッシュ通知を表示します
                if (NotificationTitle != null || NotificationMessage != null) {
                    // Only the title and body come from the notification part, and the data and
                    // push id stay null. The full data still travels in json and in the converted
                    // Bundle.
                    sendNotification(NotificationTitle, NotificationMessage, null, null, json, CustomNCMBFirebaseMessagingService.toBundle(json));
                    printNotification(CustomNCMBFirebaseMessagingService.toBundle(json));
                }
            }

            // 「data」から、通知のタイトルや本文を取得する
            if (remoteMessage.getData() != null) {
                // This block runs independently of the one above. A message with both a
                // notification part and a title or message in its data therefore goes through
                // sendNotification and printNotification twice.
                Log.d(TAG, "Data Message");

                Map<String, String> data = remoteMessage.getData();

                // 通知のjsonからタイトルと本文を取得します
                String title = data.get("title");
                Log.d(TAG, "Notification Message Title: " + title);
                String message = data.get("message");
                Log.d(TAG, "Notification Message Body: " + message);
                // Either key may be absent; its value is then null and is passed on as null.
                String notificationData = data.get("com.nifcloud.mbaas.Data");
                Log.d(TAG, "Notification Message Data: " + notificationData);
                String pushId = data.get("com.nifcloud.mbaas.PushId");
                Log.d(TAG, "Notification Message com.nifcloud.mbaas.PushId: " + pushId);

                // プッシュ通知を表示します
                Log.d(TAG, "Data Message");
                if (title != null || message != null) {
                    sendNotification(title, message, notificationData, pushId, json, CustomNCMBFirebaseMessagingService.toBundle(json));
                    printNotification(CustomNCMBFirebaseMessagingService.toBundle(json));
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void sendNotification(String notificationTitle, String notificationMessage, String notificationData, String pushId, JSONObject json, Bundle extras) {

        // 最前面がMainActivityかSubWebViewActivityの場合、NotificationFragmentActivityを起動する
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the front task. An empty list or a missing top
        // activity gives an empty class name, which matches neither screen below.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo r = tasks.isEmpty() ? null : tasks.get(0);
        String shortClassName = (r == null || r.topActivity == null) ? "" : r.topActivity.getClassName();
        Log.d(TAG, "TopActive ClassName = " + shortClassName);
        String packageName = getPackageName();
        String mainActName = packageName+".MainActivity";
        String subWebViewName = packageName+".SubWebViewActivity";

        // With any other screen in front nothing happens here, and the user sees only the tray
        // notification from printNotification.
        if(shortClassName.equals(mainActName) || shortClassName.equals(subWebViewName)) {
            // Intentの設定
            Intent intent = new Intent(this, NotificationFragmentActivity.class);
            intent.putExtra("pushTitle", notificationTitle);
            intent.putExtra("pushBody", notificationMessage);
            intent.putExtra("pushData", notificationData);
            intent.putExtra("pushId", pushId);
            intent.putExtra("pushJson", String.valueOf(json));
            intent.putExtra("com.nifcloud.mbaas.PushId", pushId);
            // The converted extras are added after the named keys, so a data key with the same
            // name, such as com.nifcloud.mbaas.PushId, overwrites the value set above.
            intent.putExtras(extras);
            Log.d(TAG, "put:" + intent.getIntExtra("com.nifcloud.mbaas.PushId", -1) + ", " + intent.getStringExtra("messageKey"));

            // Pendingの作成
            PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // PendingIntentの実行
            try {
                // Sending the PendingIntent starts the activity at once, without the user tapping
                // anything.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void printNotification(Bundle extras) {
        NotificationCompat.Builder notificationBuilder = notificationSettings(extras);
        ApplicationInfo appInfo;
        boolean isSetOverlap = false;
        int overlapInt = 0;
        Random random = new Random();
        // By default each notification gets a random id, so new pushes are listed beside the
        // earlier ones.
        int notificationID = random.nextInt();

        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }

        //metaDataに指定した値が入っているか
        if (appInfo.metaData.containsKey("notificationOverlap")) {
            isSetOverlap = true;
        }
        overlapInt = appInfo.metaData.getInt("notificationOverlap");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // metaDataに重複しない指定が行われていた場合
        if (overlapInt == 0 && isSetOverlap) {
            notificationID = 0;
        }
        notificationManager.notify(notificationID, notificationBuilder.build());
    }

    /**
     * notificationの設定を変更するためのメソッド
     * @param extras プッシュ通知のextras情報
     * @return NotificationCompat.Builder
     */
    @Override
    public NotificationCompat.Builder notificationSettings(Bundle extras) {

        String title;
        try {
            // The app's own label is the fallback title.
            title = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getPackageName(), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }

        // A non-empty title in the extras overrides the label; an empty string keeps the label.
        if (extras.getString("title") != null &&
            !extras.getString("title").isEmpty())
            title = extras.getString("title");

        // titleとmessageは必ず通知するようにします。
        NotificationCompat.Builder notificationBuilder = super.notificationSettings(extras)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
            .setContentTitle(title);

        return notificationBuilder;
    }

    /**
     * JSONObject を Bundle に変換する
     * @param json 変換する JSONObject
     * @return 変換された Bundle
     */
    public static Bundle toBundle(final JSONObject json) {
        // Converts recursively: nested objects become Bundles, arrays become lists of Bundles, a
        // JSON null becomes a null String, and values of any other type are skipped. The data from
        // onMessageReceived comes from a string map, so there every top-level value arrives as a
        // String.
        Bundle bundle = new Bundle();
        for (final Iterator<String> i = json.keys(); i.hasNext(); ) {
            final String key = i.next();
            if (json.isNull(key)) {
                bundle.putString(key, null);
                continue;
            }
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                bundle.putParcelableArrayList(key, toBundle((JSONArray) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            }
        }
        return bundle;
    }

    /**
     * JSONArray を ArrayList<Bundle> に変換する
     * @param jsonArray 変換する JSONArray
     * @return 変換された ArrayList<Bundle>
     */
    public static ArrayList<Bundle> toBundle(final JSONArray jsonArray) {
        ArrayList<Bundle> arrayList = new ArrayList<>();
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            // Each element goes through optJSONObject, so the list holds one Bundle per position
            // in the array.
            arrayList.add(toBundle(jsonArray.optJSONObject(i)));
        }
        return arrayList;
    }
}
