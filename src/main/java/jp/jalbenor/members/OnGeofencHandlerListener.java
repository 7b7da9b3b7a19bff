/*
 * Callback interface that receives the Location fetched for a geofence update.
 */
package jp.jalbenor.members;

import android.location.Location;

/** ジオフェンス更新のための位置情報取得完了時のリスナー */
public interface OnGeofencHandlerListener {
    void onGeofencHandlerListener(Location location);
}
