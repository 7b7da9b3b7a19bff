/*
 * Keeps a process-wide map from geofence request ID to GeofenceModel. The map is mirrored in a
 * private SharedPreferences file, with each model stored as its serialized string under its
 * request ID. The single instance loads every stored entry when the class is first used. add,
 * setState and clear change the map and the file together, while isEntering answers from the map
 * alone. The field initializers call MyApplication.getInstance(), so that instance must exist
 * before this class is first touched.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalbenor.members.GeofenceModel.State;

/**
 * ジオフェンス登録/削除用クラス
 *
 */
public class Geofencing {

  private static final String TAG = Geofencing.class.getSimpleName();

  /** SharedPreferences に設定する名前 */
  public static final String SHARED_PREFERENCES_NAME = "geofencing";

  /** シングルトンなインスタンス */
  private final static Geofencing instance = new Geofencing();

  /** このクラスで取り扱うテーブル */
  private HashMap<String, GeofenceModel> geofences = new HashMap<String, GeofenceModel>();

  /** SharedPreferencesからのロード時に使う */
  private SharedPreferences prefs = MyApplication
      .getInstance()
      .getApplicationContext()
      .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

  /**
   * Load errors are only printed. Entries read before the failing one stay in the map.
   */
  private Geofencing() {
    // シングルトンなインスタンスしか持たない
    // 内部で永続化ストレージからロードする
    try {
      loadAll();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * このクラスのインスタンスを取得する
   *
   * @return Geofencingのインスタンス
   */
  public static Geofencing getInstance() {
    return instance;
  }

  /**
   * リクエストIDでエントリを追加する。
   *
   * @param requestId リクエストID
   */
  public void add(String requestId) {
    // Adding an ID that already exists replaces its entry with a fresh EXIT one, both in memory
    // and in storage.
    Geofencing geofencing = instance;
    GeofenceModel model = new GeofenceModel(requestId);
    // キャッシュに保存
    geofencing.geofences.put(requestId, model);
    // 永続化ストレージに保存（保存時のエラーは無視する）
    try {
      // If saving fails, the entry lives only in memory and is gone after the process restarts.
      geofencing.save(model);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * インスタンスでエントリを追加する。
   *
   * @param geofence ジオフェンスインスタンス
   */
  public void add(Geofence geofence) {
    Geofencing geofencing = instance;
    geofencing.add(geofence.getRequestId());
  }

  /**
   * インスタンスリストでエントリを追加する。
   *
   * @param geofences ジオフェンスのリスト
   */
  public void addAll(List<Geofence> geofences) {
    Geofencing geofencing = instance;
    for (Geofence geofence : geofences) {
      geofencing.add(geofence);
    }
  }

  /** キャッシュおよび永続化ストレージをクリアする。 */
  public void clear() {
    Geofencing geofencing = instance;
    geofencing.geofences.clear();
    // Both the map and the file are emptied, so later setState calls for old IDs do nothing until
    // they are added again.
    geofencing.prefs.edit().clear().commit();
  }

  /**
   * 状態変更を行う。
   *
   * @param requestId 状態を変更したいリクエストID
   * @param state 適用したい状態
   */
  public void setState(String requestId, State state) {
    Geofencing geofencing = instance;
    GeofenceModel model = geofencing.geofences.get(requestId);
    // Unknown IDs are ignored, so transitions for fences never added here change nothing.
    if (model == null) {
      return;
    }
    model.setState(state);
    // 永続化ストレージに保存（保存時のエラーは無視する）
    try {
      geofencing.save(model);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * どこかのGeofenceに入場しているか判定する。
   *
   * @return 入場中はtrue
   */
  public boolean isEntering() {
    for (GeofenceModel geofence : geofences.values()) {
      if (geofence.getState() == State.ENTER) {
        // 1つでも入場しているのがあればtrueを返す
        Log.d(TAG, String.format("isEntering: ショップID: %s, %s", geofence.getRequestId(), geofence.getState()));
        return true;
      }
    }
    // 一つも入場していなければfalseを返す
    return false;
  }

  /**
   * インスタンス単位で保存する。
   *
   * @param geofence 保存したいGeofence単位のエントリ
   * @throws IOException ファイル操作関連のエラー
   */
  private void save(GeofenceModel geofence) throws IOException {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(geofence.getRequestId(), geofence.serialize());
    // commit writes synchronously on the calling thread.
    editor.commit();
  }

  /**
   * 全て読み込む。
   *
   * @throws IOException ファイル操作関連のエラー
   * @throws ClassNotFoundException デシリアライズ時のクラス解決エラー
   */
  private void loadAll() throws IOException, ClassNotFoundException {
    Map<String, ?> serializedMap = prefs.getAll();
    GeofenceModel model;
    // Every value in the file must be a serialized model string. The first one that fails stops
    // loading of the rest, in HashMap order.
    for (Object serializedModel : serializedMap.values()) {
      model = GeofenceModel.deserialize(serializedModel.toString());
      // Keyed by the request ID inside the model, not by the preference key.
      geofences.put(model.getRequestId(), model);
    }
  }
}
