/*
 * Runs as an unbound Android service that keeps Bluetooth LE scanning alive on a background thread
 * and decodes each advertisement into a Beacon. A beacon is passed to onDiscover on first sight,
 * or when more than a second has passed since its last accepted sighting. onDiscover filters by
 * estimated distance and resolves the beacon through the local SQLite tables to one configured
 * action. Control ids 4 and 3 log in with the stored app key and request a visit-point grant,
 * recording the grant time in shared preferences; every other id goes on to a notification step,
 * after news (1) or event (2) checks. That step shows a dialog or status-bar notice, writes a
 * history row and uploads it with rows still pending, keeping failed uploads for the next try.
 * onStartCommand must run first, since it creates the list and DAOs that the scan callback and
 * onDiscover use.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.jalbenor.members.db.DatabaseOpenHelper;
import jp.jalbenor.members.db.dao.BeaconActionDao;
import jp.jalbenor.members.db.dao.BeaconDao;
import jp.jalbenor.members.db.dao.BeaconNotificationHisDao;
import jp.jalbenor.members.db.dao.BeaconNotificationHisTransFilDao;
import jp.jalbenor.members.db.dao.BeaconShopDao;
import jp.jalbenor.members.db.dao.EventDao;
import jp.jalbenor.members.db.dao.NewsDao;
import jp.jalbenor.members.db.dao.ShopDao;
import jp.jalbenor.members.db.entity.BeaconActionEntity;
import jp.jalbenor.members.db.entity.BeaconEntity;
import jp.jalbenor.members.db.entity.BeaconNotificationHisEntity;
import jp.jalbenor.members.db.entity.BeaconNotificationHisTransFilEntity;
import jp.jalbenor.members.db.entity.BeaconShopEntity;
import jp.jalbenor.members.db.entity.EventEntity;
import jp.jalbenor.members.db.entity.NewsEntity;
import jp.jalbenor.members.db.entity.ShopEntity;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beaconのモニタリングを行うサービスクラス
 */
public class BeaconMonitoringService extends Service {

	private static final String TAG = BeaconMonitoringService.class.getSimpleName();

	/**
	 * Set in onStartCommand and shared by the first scan, the restart loop and onDestroy.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * One entry per distinct Beacon seen since start, each holding the time of its last accepted
	 * sighting; only the scan callback reads or changes it.
	 */
	private List<Beacon> mDetectedBeaconList;

	/**
	 * A single writable database opened in onStartCommand; every DAO below wraps this same handle.
	 */
	private SQLiteDatabase db;
	private BeaconDao beaconDao;
	private BeaconActionDao beaconActionDao;
	private BeaconShopDao beaconShopDao;
	private ShopDao shopDao;
	private BeaconNotificationHisDao beaconNotificationHisDao;
	private BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao;
	private NewsDao newsDao;
	private EventDao eventDao;
	/**
	 * Kept in fields so that a later detection can see whether an earlier login or grant request
	 * is still RUNNING and skip starting another.
	 */
	AppKeyLoginAsyncTask loginAsyncTask;
	AddPurchasePointAsyncTask addPurchasePointAsyncTask;

	/**
	 * Loop condition for the scan thread; onDestroy clears it to let that thread finish.
	 */
	private boolean running = true;

	/**
	 * ローディングプログレス表示用ハンドラ
	 */
	private Handler loadingProgressHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds the service, so
		// the dialog is shown there whichever thread sends the message. The message content is
		// ignored, and nothing is shown when no main activity is registered.
		@Override
		public void handleMessage(Message msg) {
			Activity mainActivity = MyApplication.getInstance().getMainActivity();
			if (mainActivity!=null) {
				DialogManarger.getInstance().setshowLoadingProgressDialogFlag(true);
				DialogManarger.getInstance().showLoadingProgressDialog(mainActivity);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		try {
			BluetoothManager bluetoothManager =
					(BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			mBluetoothAdapter =
					bluetoothManager.getAdapter();
			// If the adapter is missing or scanning throws a RuntimeException, the catch below
			// returns before the list and DAOs are created.
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			// 別スレッドで2秒ごとにスキャンを開始・停止し、Beacon検知を継続する
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass scans for two seconds, then stops; the loop starts the next scan
					// straight away, so results keep arriving in short windows until running is
					// cleared.
					while (BeaconMonitoringService.this.running) {
						BeaconMonitoringService.this.mBluetoothAdapter.startLeScan(mLeScanCallback);
						try {
							Thread.sleep(2000);
							// When sleep is interrupted this stop is skipped, and the next pass
							// calls startLeScan again on the scan that is still active.
							BeaconMonitoringService.this.mBluetoothAdapter.stopLeScan(mLeScanCallback);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} catch (RuntimeException rte) {
			Log.w(TAG, rte.toString());
			rte.printStackTrace();
			return super.onStartCommand(intent, flags, startId);
		}

		// Created only after scanning has started, so callbacks arriving in between would meet a
		// null list; the catch in the callback logs such failures.
		mDetectedBeaconList = new ArrayList<Beacon>();

		DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(getApplicationContext());
		// The DAOs below all share this handle, and onDiscover needs every one of them.
		db = dbhelper.getWritableDatabase();
		beaconDao = new BeaconDao(db);
		beaconActionDao = new BeaconActionDao(db);
		beaconShopDao = new BeaconShopDao(db);
		shopDao = new ShopDao(db);
		beaconNotificationHisDao = new BeaconNotificationHisDao(db);
		beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
		newsDao = new NewsDao(db);
		eventDao = new EventDao(db);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// The scan thread sees the cleared flag at its next loop check, which can be up to one
		// two-second cycle later.
		running = false;
		try {
			// Stops the scan started by the restart loop; any failure, such as an adapter that was
			// never set, is only logged so that super.onDestroy still runs.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Beacon信号を受信したときにコールバックされるリスナーを定義する
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
				// Called for every advertisement received during a scan window; anything
				// Beacon.create can't decode is dropped before any other work.
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					Beacon beacon;
					try {
						beacon = Beacon.create(rssi, scanRecord);
						Log.d(TAG, "decoded");
					} catch (Beacon.BeaconDecodeException e) {
						// Beaconのデコードで失敗したら以後の処理は行わない
						return;
					}

					try {
						// 受信したBeaconのコールバックメソッドを呼び出す
						onBeacon(beacon);

						// 検知済みのBeaconと受信したBeaconが同じかチェックし、検知済みだった場合は
						// 前回検知時の日時から1秒を超えて経過していたら、もう一度検知したことにする
						int idx = mDetectedBeaconList.indexOf(beacon);
						// indexOf and contains both rely on Beacon.equals, so which sightings
						// count as the same beacon is decided by that method.
						boolean insert = !mDetectedBeaconList.contains(beacon);
						if (insert) {
							// 初検知
							Date datetimeTmp = beacon.getDetectedDatetime();
							beacon.setDetectedDatetime(datetimeTmp);
							mDetectedBeaconList.add(beacon);
							onDiscover(beacon);
							return;
						} else {
							// Example: stored sighting at 10.0 s; a new one at 10.8 s (800 ms) is
							// ignored, while one at 11.2 s (1200 ms > 1000) updates the stored
							// time to 11.2 s and calls onDiscover again.
							if (idx >= 0) {
								Date detectedDatetime = mDetectedBeaconList.get(idx).getDetectedDatetime();
								// The stored time only moves forward when a sighting is accepted,
								// so a beacon seen every 500 ms is passed on about every second
								// and a half.
								if (beacon.getDetectedDatetime().getTime() - detectedDatetime.getTime() > 1000) {
									// Beaconの検知日時を最後に検知したときの日時に変更し、Beaconのコールバック処理を呼ぶ
									mDetectedBeaconList.get(idx).setDetectedDatetime(beacon.getDetectedDatetime());
									onDiscover(beacon);
									return;
								}
							}
						}
					} catch (Exception e) {
						Log.w(TAG, e.toString());
						e.printStackTrace();
					}
				}
			};

	/**
	 * Beacon信号受信時に呼び出されるコールバックメソッド
	 * @param beacon
	 */
	public void onBeacon(Beacon beacon) {
	}

	/**
	 * Beaconを検知したときに呼び出されるコールバックメソッド
	 * @param beacon 検知したBeacon情報
	 */
	public void onDiscover(Beacon beacon) {

		Log.d(TAG, "onDiscover: " + "Beacon: " + beacon.getProximityUUID()
				+ ": " + beacon.getMajor() + ": " + beacon.getMinor());
		// This first block only logs; an unregistered beacon makes getBeaconId throw here, and the
		// exception is swallowed. The same lookup is repeated below, where a null result ends the
		// method.
		try {
			BeaconEntity beaconEntity = beaconDao.findByBeaconInformation(beacon.getProximityUUID(),
					beacon.getMajor(), beacon.getMinor());
			Log.d(TAG, "Beacon: " + beaconEntity.getBeaconId() + ": Distance: " + Double.toString(beacon.calculateDistance()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// 通知する内容のリスト
			List<RegionNotificationContent> regionNotificationContentList = new ArrayList<RegionNotificationContent>();

			// 検知したBeaconが一定範囲内にあるかどうかをチェックする
			double distance = beacon.calculateDistance();
			// Double.compare ranks NaN above every number, so a NaN distance is rejected along
			// with anything over 10; exactly 10.0 passes.
			if (Double.compare(distance, 10) > 0) {
				Log.d(TAG, "ビーコンとの距離が一定範囲外です: " + beacon.calculateDistance());
				return;
			}

			// 検知したBeaconのIDを元に該当データがDBに存在するかチェックする
			BeaconEntity beaconEntity = beaconDao.findByBeaconInformation(beacon.getProximityUUID(),
					beacon.getMajor(), beacon.getMinor());
			// Unregistered beacons stop here; nothing is notified and no history is written.
			if (beaconEntity == null) {
				Log.d(TAG, "検知したビーコンの識別子が未登録です: " + beacon.getProximityUUID()
						+ ": "	+ beacon.getMajor() + ": " + beacon.getMinor());
				return;
			}

			// One action row per beacon id; its control id picks the branch below, and its control
			// value is the wait used by the elapsed-time checks.
			BeaconActionEntity beaconActionEntity = beaconActionDao.findByBeaconId(beaconEntity.getBeaconId());
			if (beaconActionEntity== null) {
				Log.d(TAG, "beaconActionデータが存在しない: " + beaconEntity.getBeaconId());
				return;
			}

			// Control ids 4 and 3 always return inside their branch. Ids 1 and 2 fall through to
			// the notification step only if their news or event passes. Any other id goes straight
			// to the notification step.
			if (beaconActionEntity.getControlId() == 4) {

				// 来店ポイント（購入ポイント付与）

				Log.d(TAG, "来店ポイント（購入ポイント付与）");

				// 検知したBeaconが一定範囲内にあるかどうかをチェックする（半径５メートル以内）
				double purchasePointDistance = beacon.calculateDistance();
				// The grant branches use a tighter limit than the 10 checked above; for example, a
				// distance of 7.5 passes the first check and is rejected here.
				if (Double.compare(purchasePointDistance, 5) > 0) {
					Log.d(TAG, "ビーコンとの距離が一定範囲外です");
					return;
				}

				// 前回付与日時から指定時間経過しているかチェック
				VisitPointLastInfo visitPointLastInfo = getVisitPointLastInfo(beaconEntity
						.getBeaconId());
				// A null info means no grant was recorded for this beacon, or the stored one
				// couldn't be loaded; both allow a grant.
				if (visitPointLastInfo != null
						&& visitPointLastInfo.checkElapsed(beaconActionEntity.getControlVal()) == false) {
					Log.d(TAG,
							"来店付与ポイント: 前回付与日時から指定時間経過していない: "
									+ beaconActionEntity.getControlVal());
					return;
				}

				// AppKeyでログインして、ログインに成功したらもう一度最終付与日時をチェックし
				// て指定された間隔が経過している場合はポイントを付与する
				if (loginAsyncTask != null
						&& loginAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.d(TAG, "AsyncTask実行中のため処理終了");
					return;
				}
				if (addPurchasePointAsyncTask != null
						&& addPurchasePointAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.d(TAG, "AsyncTask実行中のため処理終了");
					return;
				}

				// バイブレーション
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// The vibration and progress dialog come before the login starts; the dialog is
				// hidden only in the grant result callback or in the catch below.
				vib.vibrate(500);

				// プログレスバー表示
				loadingProgressHandler.sendEmptyMessage(0);

				// AppKey
				SharedPreferences brandPref = BeaconMonitoringService.this
						.getSharedPreferences("brand_pref", MODE_PRIVATE);
				// The app key is read from the brand preferences file each time, so a key changed
				// there is used on the next grant.
				AppKey appKey = CommonUtilities.getAppKey(brandPref);

				// A fresh task each time, since an AsyncTask can execute only once; the field
				// keeps it visible to the running-state check above.
				loginAsyncTask = new AppKeyLoginAsyncTask(appKey);
				loginAsyncTask.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
					@Override
					public void onResult(boolean success,
							CookieStore cookieStore) {

						// ログイン完了時の処理
						try {

							// アプリのCookieをwebViewのCookieにセットする
							setCookiesToWebView(cookieStore);

							// 最終付与日時をチェック
							VisitPointLastInfo visitPointLastInfo = getVisitPointLastInfo(beaconEntity
									.getBeaconId());
							// Checked again after login, because a grant recorded while the login
							// was in flight must also block this one.
							if (visitPointLastInfo != null
									&& visitPointLastInfo
											.checkElapsed(beaconActionEntity.getControlVal()) == false) {
								Log.d(TAG,
										"来店付与ポイント: 前回付与日時から指定時間経過していない: "
												+ beaconActionEntity.getControlVal());
								return;
							}

							addPurchasePointAsyncTask = new AddPurchasePointAsyncTask(BeaconMonitoringService.this);
							addPurchasePointAsyncTask.setListener(new AddPurchasePointAsyncTask.OnResultListener() {
								@Override
								public void onResult(boolean success, HashMap<String,String> responseMap) {

									try {
										String message = null;
										// No success flag, no map, or no SpecialGrantPoint entry
										// all give the failure message.
										if (!success || responseMap == null || responseMap.get("SpecialGrantPoint") == null) {
											message = "ポイント付与に失敗しました";
										} else {
											Log.d(TAG, responseMap.get("SpecialGrantPoint"));
											// A value of 0 or below means no points were added
											// this time. For example, "0" gives the
											// already-granted message and "50" gives the granted
											// message.
											if (Integer.valueOf(responseMap.get("SpecialGrantPoint")) <= 0) {
												message = "既にポイントが付与されているか、付与対象条件が満たされていません。";
											} else {
												message = "ポイントを付与しました";
											}
										}
										new RegionNotifier(BeaconMonitoringService.this).addVisitPointResultDialog(message);
										// The last-grant time is recorded after each of the three
										// outcomes, so the wait set by the control value restarts
										// whatever the message was.
										updateVisitPointLastInfo(beaconEntity.getBeaconId(), new Date());
									} finally {
										// The flag and the dialog are cleared in finally, so they
										// are released even if building the message throws.
										DialogManarger.getInstance().setshowLoadingProgressDialogFlag(false);
										DialogManarger.getInstance().hideShowLoadingProgressDialog();
									}

								}
							} );

							// The purchase item code from the action row is the single argument to
							// the grant request.
							addPurchasePointAsyncTask.execute(String.valueOf(beaconActionEntity.getPurchaseItemCd()));

						} catch (Exception e) {
							e.printStackTrace();
							DialogManarger.getInstance().setshowLoadingProgressDialogFlag(false);
							DialogManarger.getInstance().hideShowLoadingProgressDialog();
						}

					}

				});
				loginAsyncTask.execute();
				return;

				// 来店ポイント（購入ポイント付与）ここまで

			// 来店ポイント（通常）
			} else if (beaconActionEntity.getControlId() == 3) {

				// 検知したBeaconが一定範囲内にあるかどうかをチェックする（半径５メートル以内）
				double visitPointDistance = beacon.calculateDistance();
				// Same 5-unit limit as the purchase-point branch; a distance over 5 but within 10
				// does nothing here.
				if (Double.compare(visitPointDistance, 5) > 0) {
					Log.d(TAG, "ビーコンとの距離が一定範囲外です");
					return;
				}

				// 前回付与日時から指定時間経過しているかチェック
				VisitPointLastInfo visitPointLastInfo = getVisitPointLastInfo(beaconEntity
						.getBeaconId());
				if (visitPointLastInfo != null
						&& visitPointLastInfo.checkElapsed(beaconActionEntity.getControlVal()) == false) {
					Log.d(TAG,
							"来店付与ポイント: 前回付与日時から指定時間経過していない: "
									+ beaconActionEntity.getControlVal());
					return;
				}

				final HashMap<String, String> requestParam = new HashMap<String, String>();

				// getShopEntry returns null when either the beacon-shop link or the shop row is
				// missing, and then no request is made.
				ShopEntity shopEntity = getShopEntry(beaconEntity
						.getBeaconId());
				if (shopEntity==null) {
					return;
				}

				// The request identifies the grant by the action id as eventId and by the shop
				// linked to this beacon.
				requestParam.put("eventId",
						Integer.toString(beaconActionEntity.getActionId()));
				requestParam.put("shopId",
						Integer.toString(shopEntity.getShopId()));

				// Only the login task is checked here; a grant request started by addVisitPoint
				// isn't tracked in a field.
				if (loginAsyncTask != null
						&& loginAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.d(TAG, "AsyncTask実行中のため処理終了");
					return;
				}

				// AppKey
				SharedPreferences brandPref = BeaconMonitoringService.this
						.getSharedPreferences("brand_pref", MODE_PRIVATE);
				AppKey appKey = CommonUtilities.getAppKey(brandPref);

				loginAsyncTask = new AppKeyLoginAsyncTask(appKey);
				loginAsyncTask.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
					@Override
					public void onResult(boolean success,
							CookieStore cookieStore) {

						// ログイン完了時の処理
						// A failed login grants nothing and leaves the last-grant time as it was.
						if (!success) {
							return;
						}

						// アプリのCookieをwebViewのCookieにセットする
						setCookiesToWebView(cookieStore);

						// 最終付与日時をチェック
						VisitPointLastInfo visitPointLastInfo = getVisitPointLastInfo(beaconEntity
								.getBeaconId());
						if (visitPointLastInfo != null
								&& visitPointLastInfo
										.checkElapsed(beaconActionEntity.getControlVal()) == false) {
							return;
						}

						// The last-grant time is stored right after the request is sent, before
						// its response arrives, so a later detection within the wait is blocked
						// even while the response is pending.
						addVisitPoint(requestParam);
						updateVisitPointLastInfo(beaconEntity.getBeaconId(),
								new Date());

					}

				});
				loginAsyncTask.execute();
				return;

				// 来店ポイント（通常）ここまで

			} else if (beaconActionEntity.getControlId() == 1) {

				// お知らせ

				NewsEntity newsEntity = newsDao.findByNewsId(beaconActionEntity
						.getActionId());
				// News-type actions need a news row under the action id that is inside its display
				// period; otherwise nothing is notified.
				if (newsEntity == null) {
					Log.d(TAG,
							"newsデータが存在しない: "
									+ beaconActionEntity.getActionId());
					return;
				}

				// お知らせ掲載期間チェック
				if (CommonUtilities.checkNewsInPeriod(newsEntity) == false) {
					Log.d(TAG, "お知らせの掲載期間外です");
					return;
				}

			} else if (beaconActionEntity.getControlId() == 2) {

				// イベント

				EventEntity eventEntity = eventDao
						.findByEventId(beaconActionEntity.getActionId());
				// Event-type actions need an event row under the action id that
				// CommonUtilities.checkEventAvailable accepts.
				if (eventEntity == null) {
					Log.d(TAG, "eventデータが存在しない: "
							+ beaconActionEntity.getActionId());
					return;
				}

				// イベントの有効性チェック
				if (CommonUtilities.checkEventAvailable(eventEntity) == false) {
					return;
				}

			}

			// 前回通知履歴の日時を参照して、指定時間経過していなければスキップ
			BeaconNotificationHisEntity history = beaconNotificationHisDao.findByBeaconIdOfLatestUpdate(beaconActionEntity.getBeaconId());
			// The latest history row for this beacon sets the wait: with none, or with no time on
			// it, the notification is allowed.
			boolean canNotification = canNotification(history, beaconActionEntity.getControlVal());
			if (canNotification) {
				// The notice is built only when the beacon links to a shop row; a missing link or
				// a missing shop is logged and nothing is shown.
				BeaconShopEntity beaconShopEntity = beaconShopDao.findByBeaconId(beaconEntity.getBeaconId());
				if (beaconShopEntity != null) {
					ShopEntity shopEntity = shopDao.findByShopId(beaconShopEntity.getShopId());
					if (shopEntity != null) {

						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

						// The content carries the logged-in member id from the default
						// preferences, and the shop's coordinates.
						RegionNotificationContent content = new RegionNotificationContent(
								shopEntity.getShopId(),
								beaconActionEntity.getBeaconId(),
								CommonUtilities.getLoginMemberId(preferences),
								beaconActionEntity.getActionId(),
								beaconActionEntity.getControlId(),
								shopEntity.getLatitude(),
								shopEntity.getLongitude());

						// The list gets at most one entry per detection, so the loop below runs
						// zero or one time.
						regionNotificationContentList.add(content);

					} else {
						Log.d(TAG, "shopデータが存在しない: "
								+ beaconShopEntity.getShopId());
					}
				} else {
					Log.d(TAG, "beaconShopデータが存在しない: "
							+ beaconEntity.getBeaconId());
				}
			} else {
				Log.d(TAG, "前回通知日時から指定時間経過していない: "
						+ beaconActionEntity.getControlVal());
			}

			RegionNotifier regionNotifier = new RegionNotifier(this);
			for (RegionNotificationContent cont : regionNotificationContentList) {

				// バイブレーション
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(500);

				// The notice is a dialog while the app is in the foreground and a status-bar
				// notification otherwise.
				if (CommonUtilities.isForeground(this)) {
					Log.d(TAG, "イベント/お知らせをダイアログで通知する: "
							+ beaconActionEntity.getActionId());
					regionNotifier.dialog(cont);
				} else {
					Log.d(TAG, "イベント/お知らせをステータス通知する: "
							+ beaconActionEntity.getActionId());
					regionNotifier.statusBar(cont);
				}

				// 通知履歴登録
				BeaconNotificationHisEntity beaconNotificationHisEntity = new BeaconNotificationHisEntity();
				beaconNotificationHisEntity.setBeaconId(cont.getBeaconId());
				beaconNotificationHisEntity.setControlId(cont.getControlId());
				beaconNotificationHisEntity.setActionId(cont.getActionId());
				beaconNotificationHisEntity.setMemberId(cont.getMemberId());
				beaconNotificationHisEntity.setNotificationDatetime(new Date());
				// The local history row is written before the upload and stays whether or not the
				// upload succeeds; the next canNotification check reads its time.
				beaconNotificationHisDao.insert(beaconNotificationHisEntity);

				// 送信未済の通知履歴もまとめて送信する
				List<BeaconNotificationHisTransFilEntity> beaconNotificationHisTransFilEntityList = beaconNotificationHisTransFilDao.findAll();
				// The new notification goes first in the array, followed by every pending row read
				// just above.
				JSONArray postData = new JSONArray();
				postData.put(createNotificationHisJsonObject(cont));
				for (BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity : beaconNotificationHisTransFilEntityList) {
					postData.put(createNotificationHisJsonObject(beaconNotificationHisTransFilEntity));
				}
				Uri.Builder builder = new Uri.Builder();
				builder.scheme("https");
				builder.authority("service.example");
				builder.path("/myPoint/coupon/updateBeaconNotifHisList");
				builder.appendQueryParameter("t", "YOUR_API_TOKEN");
				builder.appendQueryParameter("json", Uri.encode(postData.toString()));
				// The JSON is encoded once by Uri.encode and once more by appendQueryParameter,
				// and decoding the built string undoes one layer, so the URL carries the JSON
				// encoded a single time.
				final String requestUrl = Uri.decode(builder.build().toString());
				HttpAsyncTask asyncTask = new HttpAsyncTask() {

					@Override
					protected void onPostExecute(String response) {
						Log.d(TAG, "onPostExecute");

						try {
							// Any non-null response counts as success; its content isn't examined.
							if (response != null) {
								Log.d(TAG, "通知履歴の送信成功");
								// Clears the pending rows this request carried; any added since
								// stay for the next upload.
								for (BeaconNotificationHisTransFilEntity sent : beaconNotificationHisTransFilEntityList) {
									beaconNotificationHisTransFilDao.delete(sent.getRowId());
								}
							} else {
								Log.d(TAG, "通知履歴の送信失敗");
								// Only the new notification is queued on failure. The pending rows
								// it carried were never deleted, so they are sent again with the
								// next upload.
								registerNotificationHisTransFil(cont);
							}
						} catch (Exception e) {
							Log.w(TAG, e.toString());
							e.printStackTrace();
						}

					}
				};
				Log.d(TAG, "通知履歴を送信する");
				asyncTask.execute(requestUrl);
			}
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Follows beacon id to beacon-shop link to shop row; each missing step is logged and gives
	 * null.
	 */
	private ShopEntity getShopEntry(int beaconId) {

		ShopEntity retShopEntity = null;

		BeaconShopEntity beaconShopEntity = beaconShopDao.findByBeaconId(beaconId);
		if (beaconShopEntity != null) {
			ShopEntity shopEntity = shopDao.findByShopId(beaconShopEntity.getShopId());
			if (shopEntity != null) {
				retShopEntity = shopEntity;
			} else {
				Log.d(TAG, "shopデータが存在しない: " + beaconShopEntity.getShopId());
			}
		} else {
			Log.d(TAG, "beaconShopデータが存在しない: " + beaconId);
		}

		return retShopEntity;
	}

	/**
	 * バイブレーション後、来店ポイント付与のリクエストを行う
	 *
	 * @param requestParam
	 */
	private void addVisitPoint(HashMap<String, String> requestParam) {

		// バイブレーション
		Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrates before sending, while the result dialog appears only when the response callback
		// runs.
		vib.vibrate(500);

		requestToMyPointForAddVisitPoint(requestParam);

    }

	private VisitPointLastInfo getVisitPointLastInfo(int beaconId) {
		SharedPreferences preferences = getSharedPreferences(
				"visit_point_last_info", MODE_PRIVATE);
		// Records are kept per beacon id in the visit_point_last_info preferences file; a missing
		// record and a failed load both give null.
		if (VisitPointLastInfo.exists(preferences, beaconId) == true) {
			try {
				return VisitPointLastInfo.load(preferences, beaconId);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * A failure to save is only logged, so that beacon has no stored grant time and the next
	 * detection may grant again.
	 */
	private void updateVisitPointLastInfo(int beaconId, Date lastDateTime) {

		SharedPreferences preferences = getSharedPreferences(
				"visit_point_last_info", MODE_PRIVATE);
		try {
			VisitPointLastInfo visitPointLastInfo = new VisitPointLastInfo(
					preferences, beaconId, lastDateTime);
			visitPointLastInfo.save();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * 来店ポイント付与リクエスト
     *
     * @param requestParam
     */
    private void requestToMyPointForAddVisitPoint(HashMap<String, String> requestParam) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("service.example");
        builder.path("/myPoint/coupon/addVisitPoint");
        builder.appendQueryParameter("t", "YOUR_API_TOKEN");
        builder.appendQueryParameter("eventId", requestParam.get("eventId"));
        builder.appendQueryParameter("shopId", requestParam.get("shopId"));
        // Decoding the whole URL leaves the eventId and shopId values unescaped; both are decimal
        // strings built from ints.
        final String requestUrl = Uri.decode(builder.build().toString());
        HttpAsyncTask asyncTask = new HttpAsyncTask() {

			@Override
            protected void onPostExecute(String response) {
                Log.d(TAG, "onPostExecute");
                try {
                	Log.d(TAG, "来店ポイント付与結果: " + response);

                    // A null response, one that isn't a JSON object, or one without a status ends
                    // in the catch, so no dialog is shown.
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.getString("status");

                    String message = "";
                    if (status == null) {
                    	message = "通信にエラーがありました。";
                    } else if (status.equals("success")) {
                        message = "ポイントを付与しました";
                    } else if (status.equals("false")) {
                        message = "制限によりポイントが付与できませんでした";
                    }
                    // A status other than success or false leaves the message empty, and the
                    // dialog is still shown with it.
                    new RegionNotifier(BeaconMonitoringService.this).addVisitPointResultDialog(message);

                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        };
        asyncTask.execute(requestUrl);
    }

    /**
	 * 通知実行判定チェック
	 * 
	 * @param beaconNotificationHisEntity
	 * @param controlVal
	 * @return
	 */
	private boolean canNotification(
			BeaconNotificationHisEntity beaconNotificationHisEntity,
			int controlVal) {

		// No earlier notification, or one with no time, always allows a new one.
		if (beaconNotificationHisEntity == null
				|| beaconNotificationHisEntity.getNotificationDatetime() == null) {
			return true;
		}

		Date now = new Date();
		// Integer division drops the fraction: 90.9 s elapsed gives 90, which passes a control
		// value of 90, while 89.9 s gives 89 and fails.
		long elapsed =  (now.getTime() - beaconNotificationHisEntity
				.getNotificationDatetime().getTime())
				/ 1000;
		if (elapsed >= controlVal) {
			return true;
		}
		return false;
	}

	/**
	 * 通知履歴JSON生成
	 * @param regionNotificationContent
	 * @return
	 */
	private JSONObject createNotificationHisJsonObject(RegionNotificationContent regionNotificationContent) {

		JSONObject jsonHistory = new JSONObject();

		try {
			jsonHistory.put("t", "YOUR_API_TOKEN");
			jsonHistory.put("beaconId", Integer.toString(regionNotificationContent.getBeaconId()));
			// Live notifications always send an empty shop id, and ids go in as decimal strings.
			jsonHistory.put("shopId", "");
			jsonHistory.put("controlId", Integer.toString(regionNotificationContent.getControlId()));
			jsonHistory.put("actionId", Integer.toString(regionNotificationContent.getActionId()));
			jsonHistory.put("memberId", Integer.toString(regionNotificationContent.getMemberId()));
		} catch (JSONException e) {
			// A JSONException becomes unchecked; in onDiscover the outer catch logs it and stops
			// the loop for that detection.
			throw new RuntimeException(e);
		}

		return jsonHistory;
	}

	/**
	 * 通知履歴JSON生成
	 * @param beaconNotificationHisTransFilEntity
	 * @return
	 */
	private JSONObject createNotificationHisJsonObject(BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity) {

		JSONObject jsonHistory = new JSONObject();

		try {
			jsonHistory.put("t", "YOUR_API_TOKEN");
			// A null beacon id or shop id is sent as an empty string. Rows written by
			// registerNotificationHisTransFil set no shop id.
			if (beaconNotificationHisTransFilEntity.getBeaconId() != null) {
				jsonHistory.put("beaconId", beaconNotificationHisTransFilEntity.getBeaconId());
			} else {
				jsonHistory.put("beaconId", "");
			}
			if (beaconNotificationHisTransFilEntity.getShopId() != null) {
				jsonHistory.put("shopId", beaconNotificationHisTransFilEntity.getShopId());
			} else {
				jsonHistory.put("shopId", "");
			}
			// Control, action and member ids are sent as decimal strings, as in the overload
			// above.
			jsonHistory.put("controlId", Integer.toString(beaconNotificationHisTransFilEntity.getControlId()));
			jsonHistory.put("actionId", Integer.toString(beaconNotificationHisTransFilEntity.getActionId()));
			jsonHistory.put("memberId", Integer.toString(beaconNotificationHisTransFilEntity.getMemberId()));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		return jsonHistory;
	}

	/**
	 * 未送信の通知履歴を一時蓄積する
	 * @param regionNotificationContent
	 */
	private void registerNotificationHisTransFil(RegionNotificationContent regionNotificationContent) {
		// Queues a notification whose upload failed; the next successful upload sends it and
		// deletes it by row id.
		BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity = new BeaconNotificationHisTransFilEntity();
		beaconNotificationHisTransFilEntity.setBeaconId(regionNotificationContent.getBeaconId());
		beaconNotificationHisTransFilEntity.setControlId(regionNotificationContent.getControlId());
		beaconNotificationHisTransFilEntity.setActionId(regionNotificationContent.getActionId());
		beaconNotificationHisTransFilEntity.setMemberId(regionNotificationContent.getMemberId());
		// The update time records when the row was queued, not when the notification was shown.
		beaconNotificationHisTransFilEntity.setUpdateDatetime(new Date());
		beaconNotificationHisTransFilDao.insert(beaconNotificationHisTransFilEntity);
	}

	/**
	 * Beacon情報を基に店舗情報を返す
	 * @param beacon
	 * @return
	 */
	private Shop getShopByBeacon(Beacon beacon) {

		// Resolves beacon to shop through the same three tables as onDiscover and wraps the shop's
		// id, brand ids and coordinates in a Shop; it gives null when the link or the shop row is
		// missing.
		Shop retShop = null;

		BeaconEntity beaconEntity = beaconDao.findByBeaconInformation(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
		BeaconShopEntity beaconShopEntity = beaconShopDao.findByBeaconId(beaconEntity.getBeaconId());
		if (beaconShopEntity != null) {
			ShopEntity shopEntity = shopDao.findByShopId(beaconShopEntity.getShopId());
			if (shopEntity != null) {
				retShop = new Shop(shopEntity.getShopId(), shopEntity.getBrandIds(), shopEntity.getLatitude(), shopEntity.getLongitude());
			}
		}

		return retShop;
	}

	/**
	 * ログインで取得したCookieをwebViewのCookieにセットする
	 *
	 * @param cookieStore
	 */
	private void setCookiesToWebView(CookieStore cookieStore) {

		// 既存のCookieを削除
		CookieManager.getInstance().removeAllCookie();

		// Every cookie from the login replaces the WebView's cookies, because all existing ones
		// are removed first.
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			Log.d(TAG, "cookie.: " + cookie.getName());
			CookieManager.getInstance().setCookie(
				"https://service.example/myPoint",
				cookie.getName() + "=" + cookie.getValue());
			if (CommonUtilities.SERVER_URL_HTTP.regionMatches(true, 0, "https://", 0, 8)) {
				CookieManager.getInstance().setCookie(
					CommonUtilities.SERVER_URL_HTTP + "/myPoint",
					cookie.getName() + "=" + cookie.getValue() + "; Secure");
			}

			// Syncing inside the loop flushes the cookie store once per cookie.
			CookieSyncManager.getInstance().sync();
		}

	}

}
