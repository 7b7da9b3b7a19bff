/*
 * Keeps Google Play services geofences around shops chosen for the device's current location.
 * updateGeofence() starts a one-shot GPSTracker with this object as listener. When the fix
 * arrives, updateGeofence(Location) loads shops for that location from the local database and
 * keeps the first 20. It then removes the fences registered last time and registers 1 km
 * enter/exit fences for the new shops. The registered IDs are kept in the geofence_target_shop
 * preference so the next run can remove them by ID, and each fence is also mirrored into the
 * Geofencing singleton.
 */
package jp.jalbenor.members;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.jalbenor.members.db.DatabaseOpenHelper;

/**
 * 監視位置情報を更新するクラス
 */
public class GeofenceHandler implements OnGeofencHandlerListener {
    private static final String TAG = "GeofenceHandler";
    private Context mContext;

    /**
     * Default shared preferences, holding the pref_location_switch setting and the
     * geofence_target_shop ID set.
     */
    private SharedPreferences sp;

    /**
     * Google ApiClient
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * GeofenceTransitionsIntentService で受けとる PendingIntent を保持する。
     *
     * @see #getGeofencePendingIntent()
     */
    private PendingIntent mGeofencePendingIntent;

    //監視対象の店舗情報
    private ArrayList<Shop> targetShopList;

    // 監視対象の追加リスト
    private ArrayList<Geofence> mGeoFenceList;

    //現在地を取得するクラス
    private GPSTracker gps;

    /**
     * The client is only stored here; updateGeofence(Location) checks its connection on each run.
     */
    public GeofenceHandler(Context context, GoogleApiClient googleApiClient) {

        this.mContext = context;
        this.mGoogleApiClient = googleApiClient;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        targetShopList = new ArrayList<>();
        mGeoFenceList = new ArrayList<>();
    }

    /**
     * ジオフェンスの監視情報を更新
     */
    public void updateGeofence() {
        // A missing setting counts as on; when it is off, no location is requested and the
        // existing fences stay registered.
        boolean bgLocationSwitch = sp.getBoolean("pref_location_switch", true);
        Log.d(TAG, "位置情報取得許可:getTargetShops:"+(bgLocationSwitch?"ON":"OFF"));
        if(!bgLocationSwitch){
            return;
        }
        // Each call replaces the previous tracker reference, and stopUsingGPS acts only on this
        // latest one.
        gps = new GPSTracker(mContext);
        gps.setListener(this);
        gps.getLocation();
        Log.d(TAG, "ジオフェンスのための位置情報取得開始");
    }

    @Override
    public void onGeofencHandlerListener(Location location) {
        // Called by GPSTracker after it has stopped its own updates.
        updateGeofence(location);
    }

    /**
     * ジオフェンスの監視情報を更新
     */
    public void updateGeofence(Location nowLocation) {

        Log.d(TAG, "位置情報取得終了");
        // 端末内に保持されている店舗情報から算出
        DatabaseOpenHelper dbHelp = DatabaseOpenHelper.getInstance(mContext);
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        // Cap on fences per run. Example: 35 shops gives the first 20 in list order; 5 shops gives
        // all 5.
        int max = 20;
        List<Shop> shopLatestList = ShopListFactory.get(0, nowLocation, db);
        // A null list returns before anything is cleared, leaving the previous fences and stored
        // IDs in place.
        if (shopLatestList == null) {
            return;
        }
        Log.d(TAG, "DB内の店舗総数：" + shopLatestList.size() + "件");
        int i = 0;
        targetShopList.clear();
        for (Shop targetShop : shopLatestList) {
            i++;
            targetShopList.add(targetShop);
            // i is incremented before the check, so the loop breaks right after the 20th add.
            if (i >= max) {
                break;
            }
        }

        // Without a connected client the method returns having refreshed targetShopList only;
        // registered fences and stored IDs are untouched.
        if (!mGoogleApiClient.isConnected()) {
            Log.d(TAG, "利用端末でGoogle play serviceが利用できません");
            return;
        }

        // 現在受信中のものすべてを解除します
        offAllGeofences();

        // offAllGeofences has just removed the old fences by stored ID and emptied the Geofencing
        // singleton, so the loop refills both; clearing the list makes getGeofencingRequest see
        // only this run's fences.
        mGeoFenceList.clear();
        // 現在保持している店舗の位置を新たに登録（今の位置の店舗たち）
        Set<String> targetShopLists = new HashSet<String>();
        for (Shop shopData : targetShopList) {

            // The shop ID string becomes the request ID that offAllGeofences later passes to
            // removeGeofences; the fence has a 1000 m radius, reports both entry and exit, and
            // never expires.
            Geofence setGeo = new Geofence.Builder()
                    .setRequestId(String.valueOf
                            (shopData.getShopId()))
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(
                            shopData.getLatitude(),
                            shopData.getLongitude(),
                            1000 // 半径1キロ
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();

            mGeoFenceList.add(setGeo);
            Log.d(TAG, "監視対象ジオフェンス：shop id:" + String.valueOf
                    (shopData.getShopId()) + " location is " + shopData.getLatitude() + " , " + shopData.getLongitude());

            // A set, so duplicate shop IDs are stored once.
            targetShopLists.add(String.valueOf
                    (shopData.getShopId()));
            Geofencing.getInstance().add(setGeo);
        }
        // Without either location permission nothing is registered with Play services, yet the IDs
        // are still saved below and the Geofencing singleton is already filled.
        if (PermissionChecker.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker
                .PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(mContext,Manifest.permission
                .ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    getGeofencingRequest(),
                    getGeofencePendingIntent()
            );
        }

        //監視店舗設定
        sp.edit().clear();
        // The next offAllGeofences reads this set to know which fences to remove.
        sp.edit().putStringSet("geofence_target_shop", targetShopLists).commit();

        Log.d(TAG, "ジオフェンス監視開始");
    }

    /**
     * 位置情報の監視を一旦すべて停止
     */
    public void offAllGeofences() {

        Log.d(TAG, "offAllGeofences");
        // Dereferences gps, so updateGeofence() must have run at least once before this method, or
        // a NullPointerException follows.
        stopUsingGPS();
        //グローバル化された監視中店舗IDを指定
        Geofencing.getInstance().clear();
        //監視店舗設定
        Set<String> targetShopLists = sp.getStringSet("geofence_target_shop", null);

        // With no stored IDs, nothing is sent to Play services and the preference is left as it
        // is.
        if (targetShopLists != null && !targetShopLists.isEmpty()) {
            List<String> strings = new ArrayList<>();
            strings.addAll(targetShopLists);
            for (String item : strings) {
                Log.d(TAG, "監視解除対象のショップ：" + item);
            }

            // Removal is asynchronous; the callback only logs the status, and the code does not
            // wait for it.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, strings).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.d(TAG, "remove status code:" + status.getStatusCode() + " message:" + status.getStatusMessage() + " status:" + status.getStatus());
                }
            });
            // Writing null removes the key, so a repeated call finds nothing to remove.
            sp.edit().putStringSet("geofence_target_shop", null).commit();
            Log.d(TAG, "ジオフェンス監視解除");
        }
    }


    /**
     * 位置情報の利用を停止
     * 基本的に利用中の場合、店舗位置の監視内容変更のたびに停止させる
     */
    public void stopUsingGPS(){
        gps.stopUsingGPS();
        Log.d(TAG, "ジオフェンス対象店舗設定のための位置情報検知停止（既に停止済みであっても必ずコールする）");
    }


    /**
     * ジオフェンスのリクエスト内容を返す
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // 登録時に既に圏内にいる場合も通知
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // ジオフェンス追加
        builder.addGeofences(mGeoFenceList);
        // Built from mGeoFenceList, so this must be called after the loop in
        // updateGeofence(Location) has filled it.
        return builder.build();
    }

    /**
     * ジオフェンスに対するトランジションが起きる（エリア内に入る、さらに出るなど）と、
     * GeofenceTransitionsIntentService を起動するよう PendingIntent のインスタンスを返す。
     */
    private PendingIntent getGeofencePendingIntent() {

        // 同時に複数のインスタンスを発行しないように対策
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes the system update a matching PendingIntent
        // instead of creating another, and the field caches it for later registrations.
        return mGeofencePendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
