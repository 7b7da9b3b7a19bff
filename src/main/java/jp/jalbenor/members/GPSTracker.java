/*
 * Obtains one location fix and hands it to an OnGeofencHandlerListener. getLocation() picks the
 * best enabled provider, offers the location settings when only the passive provider or none is
 * available, requests updates and starts a 30-second timer. The first onLocationChanged stores the
 * fix, stops the updates and the timer, and calls the listener. If the timer fires first while GPS
 * is the provider, requests move to the network provider, or to the passive one when network is
 * off.
 */
package jp.jalbenor.members;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class GPSTracker extends Service implements LocationListener {

	private static final String TAG = "GPSTracker";
	/**
	 * Every system service and dialog goes through this supplied context, since instances are
	 * built with new rather than started as a service.
	 */
	private final Context mContext;

	/**
	 * Latest fix from onLocationChanged; null until one arrives.
	 */
	Location location; // location
	/**
	 * Cached copies; getLatitude and getLongitude return 0.0 from these while no fix has arrived.
	 */
	double latitude; // latitude
	double longitude; // longitude


	/**
	 * Chosen by getLocation(); the timer task reads it to decide whether GPS must be swapped out.
	 */
	private String provider;

	// Declaring a Location Manager
	protected LocationManager locationManager;

	public OnGeofencHandlerListener listener;

	public void setListener(OnGeofencHandlerListener listener){
		this.listener = listener;
	}

	public GPSTracker(Context context) {
		this.mContext = context;
	}

	/**
	 * Start requesting location updates from the best available provider
	 */
	public void getLocation() {

		locationManager = (LocationManager) mContext
				.getSystemService(LOCATION_SERVICE);

		Criteria c = new Criteria();
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setAltitudeRequired(false);
		// Only enabled providers are considered (second argument true); dropping the bearing,
		// speed and altitude needs widens the choice.
		provider = locationManager.getBestProvider(c, true);
		Log.d(TAG, "provider is " + provider);

		// No usable provider: ask the user to enable location settings
		if (provider == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
			// The alert does not stop the method: a passive provider is still requested below and
			// the timer still starts.
			showSettingsAlert();
		}


		// 現在値を取得する
		if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
				== PermissionChecker.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PermissionChecker.PERMISSION_GRANTED) {
			if (provider != null) {
				// At least 10 000 ms between updates with a 0 m distance threshold; without either
				// location permission nothing is requested, but the timer still runs.
				locationManager.requestLocationUpdates(provider, 10000, 0, this);
			}
		}


		// A cancelled Timer cannot be reused, so timer, task and handler are rebuilt on each call;
		// the task fires once after 30 000 ms unless stopUsingGPS cancels it first.
		timer = new Timer();
		myTimerTask = new MyTimerTask();
		// Created on the calling thread, which must have a Looper; the timer task posts its work
		// back here.
		handler = new Handler();

		//タイマで30秒後にでGPS位置情報の利用終了を設定
		timer.schedule(myTimerTask, 30000L);
		Log.d(TAG, "位置情報取得開始");

	}

	/**
	 * 指定したプロバイダで位置情報取得（利用停止忘れ予防タイマーから利用）
	 * @param provider
	 */
	public void getLocation(String provider) {
			// 現在値を取得する
			if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
					== PermissionChecker.PERMISSION_GRANTED
					|| PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PermissionChecker.PERMISSION_GRANTED) {
				// Here provider is the parameter, not the field. This uses the locationManager
				// from getLocation() and starts no timer, so the fallback provider runs until a
				// fix arrives or stopUsingGPS is called.
				if (provider != null) {
					locationManager.requestLocationUpdates(provider, 10000, 0, this);
				}
			}
	}


	/**
	 * Stop using GPS listener Calling this function will stop using GPS in your
	 * app
	 * */
	public void stopUsingGPS() {
		if (timer != null) {
			timer.cancel();
		}
		// Null until getLocation() has run, so calling this earlier changes nothing.
		if (locationManager != null) {
			locationManager.removeUpdates(GPSTracker.this);
			Log.d(TAG, "位置情報検知停止");
		}
	}

	/**
	 * Function to get latitude
	 */
	public double getLatitude() {
		if (location != null) {
			latitude = location.getLatitude();
		}

		// return latitude
		return latitude;
	}

	/**
	 * Function to get longitude
	 */
	public double getLongitude() {
		if (location != null) {
			longitude = location.getLongitude();
		}

		// return longitude
		return longitude;
	}


	/**
	 * Function to show settings alert dialog On pressing Settings button will
	 * lauch Settings Options
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

		// Setting Dialog Title
		alertDialog.setTitle("位置情報");

		// Setting Dialog Message
		alertDialog
				.setMessage("位置情報の設定が有効になっていません。有効化しますか？");

		// On pressing Settings button
		alertDialog.setPositiveButton("設定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		//ダイアログだしたせいでプログレスが残ってる場合があるので
		//強制的に消す
		DialogManarger.getInstance().dismissLoadingProgressDialog();

		// Showing Alert Message
		alertDialog.show();
	}


	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged lat:"+location.getLatitude()+" lon"+location.getLongitude());
		this.location = location;
		// Updates are removed before the listener runs, so tracking stops after the first fix.
		stopUsingGPS();
		if(listener != null){
			this.listener.onGeofencHandlerListener(location);
		}
	}


	@Override
	public void onProviderDisabled(String provider) {

	}


	@Override
	public void onProviderEnabled(String provider) {

	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}


	/* GPS連続取得中断処理 */
	/*タイマを設定し解放を強制する*/

	private Timer timer;
	private Handler handler;
	private MyTimerTask myTimerTask;

	/**
	 * run executes on the Timer's own thread, so the provider switch is posted to handler and runs
	 * on the thread that started tracking.
	 */
	class MyTimerTask extends TimerTask{
		public MyTimerTask() {
		}
		public void run() {
			Log.d(TAG,
					"GPS連続使用停止タイマー起動：GPSであれば停止");

			// Handler を生成したスレッドで処理する
			handler.post(new Runnable(){
				@Override
				public void run() {
					//GPS利用の場合は解放
					if(provider != null){
							// Only a GPS provider is swapped; a network or passive choice keeps
							// running past 30 s until a fix arrives.
							if (provider.equals(
									LocationManager.GPS_PROVIDER)) {
								Log.d(TAG, "GPS連続使用停止タイマー起動：GPSだったので停止");
								stopUsingGPS();
								if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
									getLocation(LocationManager.NETWORK_PROVIDER);
									Log.d(TAG, "GPS監視を停止してWiFi監視に切替！");
								}else{
									getLocation(LocationManager.PASSIVE_PROVIDER);
									Log.d(TAG, "ユーザはWiFi監視を許可していないので受動監視に切替！");
								}
							}
					}
				}
			});
		}
	}

}
