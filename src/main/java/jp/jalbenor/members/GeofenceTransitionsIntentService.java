/*
 * Handles geofence transition intents from Google Play services, treating each fence's request ID
 * as a numeric shop ID. On entry, it finds the shop's action in the local database and checks that
 * the linked news or event is valid. It also checks that the shop's interval since its last
 * notification has passed. It then shows a dialog or status-bar notification, records it in
 * history, and uploads it with any queued unsent records. Queued records are deleted after a
 * successful upload, and the current one is queued after a failed upload. Entries and exits update
 * the shared Geofencing states and start or stop beacon monitoring.
 */
package jp.jalbenor.members;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;

import jp.jalbenor.members.db.DatabaseOpenHelper;
import jp.jalbenor.members.db.dao.BeaconNotificationHisDao;
import jp.jalbenor.members.db.dao.BeaconNotificationHisTransFilDao;
import jp.jalbenor.members.db.dao.EventDao;
import jp.jalbenor.members.db.dao.NewsDao;
import jp.jalbenor.members.db.dao.ShopActionDao;
import jp.jalbenor.members.db.dao.ShopDao;
import jp.jalbenor.members.db.entity.BeaconNotificationHisEntity;
import jp.jalbenor.members.db.entity.BeaconNotificationHisTransFilEntity;
import jp.jalbenor.members.db.entity.EventEntity;
import jp.jalbenor.members.db.entity.NewsEntity;
import jp.jalbenor.members.db.entity.ShopActionEntity;
import jp.jalbenor.members.db.entity.ShopEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジオフェンスの入場/退場イベントを受け取るサービス
 */
public class GeofenceTransitionsIntentService extends IntentService {

  private final static String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

  /**
   * Set in onHandleIntent before onGeofenceShopEnter runs. The database lookups and the upload
   * callback read it.
   */
  private Context context;

  /**
   * IntentService needs a no-argument constructor; the name labels its worker thread.
   */
  public GeofenceTransitionsIntentService() {
    super("GeofenceTransitionsIntentService");
    Log.d(TAG, "Created");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
    Log.d(TAG, "catch a intent");

    // An event with an error carries no transition, so the service only logs and returns. The
    // NO_ACTIVITY check keeps beacons running while an activity is open.
    if (geofencingEvent.hasError()) {
      Log.e(TAG, getErrorString(geofencingEvent.getErrorCode()));
      if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
        if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY) {
          // Geofenceが無効の場合はビーコン検知も停止する
          Log.d(TAG, "ビーコン検知を停止する");
          BeaconController.stopMonitoring();
        }
      }
      return;
    }

    context = getApplicationContext();

    int geofenceTransition = geofencingEvent.getGeofenceTransition();
    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
      //Geofenceお知らせを表示
      for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
        // A request ID that is not numeric throws NumberFormatException here, outside
        // onGeofenceShopEnter's try. The remaining fences in this event are then not handled.
        onGeofenceShopEnter(Integer.parseInt(geofence.getRequestId()));
        //Geofencingのステータスを更新
        Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.ENTER);
      }
      // ビーコン検知開始
      Log.d(TAG, "ビーコン検知を開始する");
      // Starts once per entry event, after every triggered fence has been handled.
      BeaconController.startMonitoring();
    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
      Log.d(TAG, "ApplicationState: "
          + MyApplication.getInstance().getApplicationState().toString());
      for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
        Log.d(TAG, String.format("ショップID: %s のGeofenceから退場", geofence.getRequestId()));
        //Geofencingのステータスを更新
        Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.EXIT);
        // Checked for each exiting fence after its state is already EXIT. So when the last entered
        // fence is left, isEntering returns false and monitoring stops.
        if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY) {
          // アプリ未起動時にすべてのGeofenceを退場したらビーコン検知を停止する
          if (!Geofencing.getInstance().isEntering()) {
            Log.d(TAG, "ビーコン検知を停止する");
            BeaconController.stopMonitoring();
          }
        }
      }
    } else {
      // Reached for any other transition type, such as dwell. Nothing changes in that case.
      Log.d(TAG, "ジオフェンスタイプは侵入、退出ではありません");
    }
  }

  /**
   * Runs the notification flow for one shop. Missing data, out-of-period content or a too-recent
   * notification each return without notifying. Any exception in the flow is only logged.
   */
  private void onGeofenceShopEnter(int shopId) {
    try {
      // データベースオープン
      SQLiteDatabase db =
          DatabaseOpenHelper.getInstance(context).getWritableDatabase();
      ShopDao shopDao = new ShopDao(db);
      ShopEntity shopEntity = shopDao.findByShopId(shopId);
      Shop shop = new Shop(shopEntity.getShopId(), shopEntity.getBrandIds(),
          shopEntity.getLatitude(), shopEntity.getLongitude());
      ShopActionDao shopActionDao = new ShopActionDao(db);
      BeaconNotificationHisDao beaconNotificationHisDao = new BeaconNotificationHisDao(db);
      BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao =
          new BeaconNotificationHisTransFilDao(db);
      NewsDao newsDao = new NewsDao(db);
      EventDao eventDao = new EventDao(db);

      // Only logs. The same lookup is repeated below for the actual check.
      if (shopActionDao.findByShopId(shop.getShopId()) != null) {
        Log.d(TAG, "ジオフェンスに反応したShopId: " + shop.getShopId());
      }
      ShopActionEntity shopActionEntity = shopActionDao.findByShopId(shop.getShopId());
      // A shop with no action row is never notified from a geofence.
      if (shopActionEntity == null) {
        Log.d(TAG, "shopActionデータが存在しない: " + shop.getShopId());
        return;
      }

      // イベントかお知らせかチェックする
      if (shopActionEntity.getControlId() == 1) {
        // お知らせチェック
        NewsEntity newsEntity = newsDao.findByNewsId(shopActionEntity.getActionId());
        // Control ID 1 links to news. The news must exist and be within its publishing period.
        if (newsEntity == null) {
          Log.d(TAG, "newsデータが存在しない: " + shopActionEntity.getActionId());
          return;
        }
        if (!CommonUtilities.checkNewsInPeriod(newsEntity)) {
          Log.d(TAG, "お知らせの掲載期間外です");
          return;
        }
      } else if (shopActionEntity.getControlId() == 2) {
        // イベントチェック
        EventEntity eventEntity = eventDao.findByEventId(shopActionEntity.getActionId());
        // Control ID 2 links to an event. Any other control ID skips both checks and goes straight
        // to the interval check.
        if (eventEntity == null) {
          Log.d(TAG, "eventデータが存在しない: " + shopActionEntity.getActionId());
          return;
        }
        // Returns without a log line, unlike the news branch.
        if (!CommonUtilities.checkEventAvailable(eventEntity)) {
          return;
        }
      }

      // 通知履歴を取得
      BeaconNotificationHisEntity beaconNotificationHisEntity =
                    beaconNotificationHisDao.findByShopIdOfLatestUpdate(shopActionEntity.getShopId());
      // The control value is taken as seconds. For example, with 3600, a shop last notified 1800 s
      // ago is skipped, and one notified 3600 s or more ago is notified again.
      int intervalSecond = shopActionEntity.getControlVal();
      // 通知判定：前回通知時刻から指定時間を経過しているか
      if (!canNotification(beaconNotificationHisEntity, intervalSecond)) {
        Log.d(TAG, "前回通知日時から指定時間経過していない: " + shopActionEntity.getControlVal());
        return;
      }

      SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
      // 通知
      RegionNotifier regionNotifier = new RegionNotifier(context);
      // The same fields are copied into the history row and the JSON sent below.
      RegionNotificationContent regionNotificationContent = new RegionNotificationContent(
          shop.getShopId(),
          // ビーコンIDなし
          null,
          CommonUtilities.getLoginMemberId(prefs),
          shopActionEntity.getActionId(),
          shopActionEntity.getControlId(),
          shop.getLatitude(),
          shop.getLongitude()
      );
      // アプリがフォアグラウンドか判定
      if (CommonUtilities.isForeground(context.getApplicationContext())) {
        // アプリがフォアグラウンド
        // イベント/お知らせ / ダイアログ通知
        Log.d(TAG, "イベント/お知らせをダイアログで通知する: " + shopActionEntity.getActionId());
        // Foreground is decided when the event arrives. An app that moves to the background
        // afterwards still gets a dialog request.
        regionNotifier.dialog(regionNotificationContent);
      } else {
        // アプリがバックグラウンド
        // イベント/お知らせ / ステータス通知
        Log.d(TAG, "イベント/お知らせをステータス通知する: " + shopActionEntity.getActionId());
        regionNotifier.statusBar(regionNotificationContent);
      }

      // 通知履歴のINSERT
      beaconNotificationHisEntity = new BeaconNotificationHisEntity();
      beaconNotificationHisEntity.setShopId(regionNotificationContent.getShopId());
      beaconNotificationHisEntity.setControlId(regionNotificationContent.getControlId());
      beaconNotificationHisEntity.setActionId(regionNotificationContent.getActionId());
      beaconNotificationHisEntity.setMemberId(regionNotificationContent.getMemberId());
      beaconNotificationHisEntity.setNotificationDatetime(new Date());
      beaconNotificationHisDao.insert(beaconNotificationHisEntity);
      // 未送信の通知履歴を取得
      List<BeaconNotificationHisTransFilEntity> beaconNotificationHisTransFilEntityList =
                    beaconNotificationHisTransFilDao.findAll();
      // HTTPパラメータを作成
      JSONArray jsonArray =  new JSONArray();
      // 今回の通知内容
      jsonArray.put(createNotificationHisJsonObject(regionNotificationContent));
      // 以前の通知履歴
      for (BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity :
              beaconNotificationHisTransFilEntityList) {
        // The array holds the current notification first, then every queued record read just
        // above. Only those rows are deleted on success.
        jsonArray.put(createNotificationHisJsonObject(beaconNotificationHisTransFilEntity));
      }
      // URI生成
      String jsonStr = jsonArray.toString();
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("https");
      builder.authority("members-app.example");
      builder.path("/myPoint/coupon/updateBeaconNotifHisList");
      builder.appendQueryParameter("t", "YOUR_API_TOKEN");
      builder.appendQueryParameter("json", Uri.encode(jsonStr));
      Uri uri = builder.build();
      // The JSON is percent-encoded by Uri.encode and again by appendQueryParameter. Decoding the
      // whole URI removes one layer, so the final URL carries the JSON encoded once.
      String url = Uri.decode(uri.toString());
      HttpAsyncTask regionNotificationHttpAsyncTask =
          new HttpAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
              Log.d(TAG, "onPostExecute");
              try {
                // A null result is treated as a failed upload.
                if (result != null) {
                  Log.d(TAG, "通知履歴の送信成功");
                  // Gets its own database handle instead of reusing the one in the enclosing
                  // method.
                  SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
                  BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao =
                          new BeaconNotificationHisTransFilDao(db);
                  // 送信した通知履歴転送ファイルを削除する
                  for (BeaconNotificationHisTransFilEntity sent : beaconNotificationHisTransFilEntityList) {
                    // Deletes by row ID only the rows that went into this request. Rows queued
                    // after the read stay for the next upload.
                    beaconNotificationHisTransFilDao.delete(sent.getRowId());
                  }
                } else {
                  // On failure, the earlier queued rows were never deleted and will be sent again
                  // next time. Only the current notification is added to the queue.
                  Log.d(TAG, "通知履歴の送信失敗");
                  // 通知履歴を転送ファイルに登録
                  registerNotificationHisTransFil(regionNotificationContent);
                }
              } catch (Exception e) {
                Log.w(TAG, e.toString());
                e.printStackTrace();
              }
            }
          };
      // 通知履歴を送信
      Log.d(TAG, "通知履歴を送信する");
      regionNotificationHttpAsyncTask.execute(url);
    } catch (Exception e) {
      Log.d(TAG, e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Returns true when there is no earlier history, when that history has no datetime, or when at
   * least intervalSecond whole seconds have passed.
   */
  private boolean canNotification(BeaconNotificationHisEntity beaconNotificationHisEntity,
                                  int intervalSecond) {
    // 前回の通知日時を取得
    if (beaconNotificationHisEntity != null) {
      if (beaconNotificationHisEntity.getNotificationDatetime() != null) {
        // 経過日数を取得：今回通知日時、前回通知日時の差分をミリ秒で取得し
        // 時間差（秒）に変換する
        long currentTime = new Date().getTime();
        long previousTime = beaconNotificationHisEntity.getNotificationDatetime().getTime();
        // Integer division truncates: 59,999 ms becomes 59 s, so an interval of 60 still blocks. A
        // negative difference, from a clock set back, also blocks.
        long elapsedTime = (currentTime - previousTime) / 1000L;

        if (elapsedTime < intervalSecond) {
          // 前回通知日時から指定時間を経過していなければ
          return false;
        }
      }
    }
    return true;
  }

  /**
   * jsonObject作成
   */
  private JSONObject createNotificationHisJsonObject(
          RegionNotificationContent regionNotificationContent) {
    // Builds the entry for the current notification. The beacon ID is always empty, and the
    // control, action and member IDs are sent as decimal strings.
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("t", "YOUR_API_TOKEN");
      jsonObject.put("beaconId", "");
      jsonObject.put("shopId", regionNotificationContent.getShopId());
      jsonObject.put("controlId", Integer.toString(regionNotificationContent.getControlId()));
      jsonObject.put("actionId", Integer.toString(regionNotificationContent.getActionId()));
      jsonObject.put("memberId", Integer.toString(regionNotificationContent.getMemberId()));
    } catch (JSONException e) {
      // Rethrown unchecked, so it reaches the catch in onGeofenceShopEnter and cancels the whole
      // upload.
      throw new RuntimeException(e);
    }
    return jsonObject;
  }

  /**
   * jsonObject作成
   */
  private JSONObject createNotificationHisJsonObject(
          BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity) {
    // Same layout as the overload above, but for a queued row. Its beacon or shop ID may be null,
    // and a null one is sent as an empty string.
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("t", "YOUR_API_TOKEN");
      if (beaconNotificationHisTransFilEntity.getBeaconId() != null) {
        jsonObject.put("beaconId", beaconNotificationHisTransFilEntity.getBeaconId());
      } else {
        jsonObject.put("beaconId", "");
      }
      if (beaconNotificationHisTransFilEntity.getShopId() != null) {
        jsonObject.put("shopId", beaconNotificationHisTransFilEntity.getShopId());
      } else {
        jsonObject.put("shopId", "");
      }
      jsonObject.put("controlId",
              Integer.toString(beaconNotificationHisTransFilEntity.getControlId()));
      jsonObject
              .put("actionId", Integer.toString(beaconNotificationHisTransFilEntity.getActionId()));
      jsonObject
              .put("memberId", Integer.toString(beaconNotificationHisTransFilEntity.getMemberId()));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return jsonObject;
  }

  /**
   * 通知履歴を転送ファイルに登録する
   */
  private void registerNotificationHisTransFil(RegionNotificationContent regionNotificationContent) {
    // Copies the current notification into the transfer queue with the current time, so the next
    // successful upload includes it. The beacon ID is left unset.
    BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity =
            new BeaconNotificationHisTransFilEntity();
    beaconNotificationHisTransFilEntity.setShopId(regionNotificationContent.getShopId());
    beaconNotificationHisTransFilEntity.setControlId(regionNotificationContent.getControlId());
    beaconNotificationHisTransFilEntity.setActionId(regionNotificationContent.getActionId());
    beaconNotificationHisTransFilEntity.setMemberId(regionNotificationContent.getMemberId());
    beaconNotificationHisTransFilEntity.setUpdateDatetime(new Date());
    SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
    BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao =
            new BeaconNotificationHisTransFilDao(db);
    beaconNotificationHisTransFilDao.insert(beaconNotificationHisTransFilEntity);
  }

  // エラーメッセージ
  private String getErrorString(int errorCode) {
    // Maps the three known status codes to log messages. Any other code gets the generic message.
    switch (errorCode) {
      case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
        return "ジオフェンスが有効でありません。";
      case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
        return "ジオフェンスが100個を越えて登録されています。";
      case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
        return "Pending Intentが5つを越えて登録されています。";
      default:
        return "ジオフェンスコードにない不明なエラーです。";
    }
  }
}
