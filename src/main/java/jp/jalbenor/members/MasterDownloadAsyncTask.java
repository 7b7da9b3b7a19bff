/*
 * Pulls incremental master data from a remote API into the local database while advancing a
 * progress bar. onPreExecute opens the writable database and builds the DAOs and an HTTP client.
 * doInBackground asks six tables for their newest row, sends those timestamps in one GET, stores
 * the member id and saves the JSON reply through MasterAdapter. onPostExecute shuts the client
 * down, flags the shop list for rebuilding and calls the listener. The fields set in onPreExecute
 * are read on the worker thread, which AsyncTask starts only after onPreExecute returns.
 */
package jp.jalbenor.members;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.jalbenor.members.db.DatabaseOpenHelper;
import jp.jalbenor.members.db.MasterAdapter;
import jp.jalbenor.members.db.dao.BeaconActionDao;
import jp.jalbenor.members.db.dao.BeaconDao;
import jp.jalbenor.members.db.dao.BeaconNotificationHisDao;
import jp.jalbenor.members.db.dao.BeaconShopDao;
import jp.jalbenor.members.db.dao.EventDao;
import jp.jalbenor.members.db.dao.NewsDao;
import jp.jalbenor.members.db.dao.ShopActionDao;
import jp.jalbenor.members.db.dao.ShopDao;
import jp.jalbenor.members.db.entity.BeaconActionEntity;
import jp.jalbenor.members.db.entity.BeaconEntity;
import jp.jalbenor.members.db.entity.BeaconNotificationHisEntity;
import jp.jalbenor.members.db.entity.BeaconShopEntity;
import jp.jalbenor.members.db.entity.ShopActionEntity;
import jp.jalbenor.members.db.entity.ShopEntity;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterDownloadAsyncTask extends AsyncTask<Void, Object, Void> {
	private static final String TAG = MasterDownloadAsyncTask.class.getSimpleName();

	private SQLiteDatabase db;
	private ShopDao shopDao;
	private BeaconDao beaconDao;
	private ShopActionDao shopActionDao;
	private BeaconActionDao beaconActionDao;
	private BeaconShopDao beaconShopDao;
	private BeaconNotificationHisDao beaconNotificationHisDao;
	private NewsDao newsDao;
	private EventDao eventDao;
	private MainActivity mContext;
	private ProgressBar mProgress;
	private DefaultHttpClient httpClient;
	private HttpGet httpGet;
	/**
	 * A no-argument Handler binds to the looper of the thread running the constructor, so the task
	 * must be built on the UI thread for the posts from doInBackground to reach views.
	 */
	private Handler mHandler;
	private OnDownloadListener mListener;

	public MasterDownloadAsyncTask(final MainActivity context, ProgressBar progress) {
		mContext = context;
		mProgress = progress;
		mHandler = new Handler();
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		// Progress is counted out of 100, and onProgressUpdate adds each published value to the
		// current one rather than setting it.
		mProgress.setMax(100);
		mProgress.setProgress(0);
		mProgress.setVisibility(View.VISIBLE);
		db = DatabaseOpenHelper.getInstance(mContext).getWritableDatabase();

		shopDao = new ShopDao(db);
		shopDao.setSoftDelete(false);
		beaconDao = new BeaconDao(db);
		beaconDao.setSoftDelete(false);
		shopActionDao = new ShopActionDao(db);
		shopActionDao.setSoftDelete(false);
		beaconActionDao = new BeaconActionDao(db);
		beaconActionDao.setSoftDelete(false);
		beaconShopDao = new BeaconShopDao(db);
		beaconShopDao.setSoftDelete(false);
		beaconNotificationHisDao = new BeaconNotificationHisDao(db);
		beaconNotificationHisDao.setSoftDelete(false);
		newsDao = new NewsDao(db);
		eventDao = new EventDao(db);

		httpClient = new DefaultHttpClient();
		httpGet = new HttpGet();
		CommonUtilities.webviewCookieTo(httpClient, "JSESSIONID");
		CommonUtilities.webviewCookieTo(httpClient, "AWSELBCORS");
		PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");
		Date lastUpdateDate = null;
		try {
			try {
				try {
					// An empty table has no latest row, so 1900-01-01 00:00:00 is sent as its
					// update time instead.
					lastUpdateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("1900-01-01 00:00:00");
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
				ShopEntity shopEntity = shopDao.findByLatestUpdate();
				BeaconEntity beaconEntity = beaconDao.findByLatestUpdate();
				ShopActionEntity shopActionEntity = shopActionDao.findByLatestUpdate();
				BeaconActionEntity beaconActionEntity = beaconActionDao.findByLatestUpdate();
				BeaconShopEntity beaconShopEntity = beaconShopDao.findByLatestUpdate();
				BeaconNotificationHisEntity beaconNotificationHisEntity = beaconNotificationHisDao.findByLatestUpdate();

				Date shopEntityDatetime = (shopEntity == null) ? lastUpdateDate : shopEntity.getUpdateDatetime();
				Date beaconEntityDatetime = (beaconEntity == null) ? lastUpdateDate : beaconEntity.getUpdateDatetime();
				Date shopActionEntityDatetime = (shopActionEntity == null) ? lastUpdateDate : shopActionEntity.getUpdateDatetime();
				Date beaconActionEntityDatetime = (beaconActionEntity == null) ? lastUpdateDate : beaconActionEntity.getUpdateDatetime();
				Date beaconShopEntityDatetime = (beaconShopEntity == null) ? lastUpdateDate : beaconShopEntity.getUpdateDatetime();
				// Notification history is keyed by its notification time, not by an update time
				// like the other five tables.
				Date beaconNotifHisEntityDatetime = (beaconNotificationHisEntity == null) ? lastUpdateDate : beaconNotificationHisEntity.getNotificationDatetime();

				StringBuilder urlString = new StringBuilder();
				// Each table's latest timestamp goes in the query so the server can return only
				// newer rows; Android's DateFormat writes "kk" as 00-23, like "HH".
				urlString.append("https://api.example/myPoint/coupon/viewGetShopBeaconList")
						.append("?" + "t" + "=" + "YOUR_API_TOKEN")
						.append("&" + "shopUpdateTime" + "=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", shopEntityDatetime))
						.append("&" + "beaconUpdateTime" + "=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconEntityDatetime))
						.append("&" + "shopActionUpdateTime" + "=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", shopActionEntityDatetime))
						.append("&" + "beaconActionUpdateTime" + "=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconActionEntityDatetime))
						.append("&" + "beaconShopUpdateTime" + "=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconShopEntityDatetime))
						.append("&" + "beaconNotifHisUpdateTime" + "=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconNotifHisEntityDatetime));
				// Steps are 10 here, then 26 after the download (36 so far), then 8 per
				// onSavedOnce callback, so eight callbacks bring the bar to 100.
				publishProgress(10);
				JSONObject json = downloadJson(urlString.toString());

				publishProgress(26);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				// When no member id is found, 0 is stored as the login member.
				int memberId = extractMemberId(json);
				CommonUtilities.setLoginMemberId(pref, memberId);

				MasterAdapter adapter = new MasterAdapter(mContext, json);
				adapter.setOnSavedListener(new MasterAdapter.OnSaved() {
					@Override
					public void onSavedOnce() {
						publishProgress(8);
					}
				});
				adapter.save();
				// The pause comes after saving and before the finally block hides the bar, so the
				// last progress stays visible for half a second.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (RuntimeException e) {
				Log.d(TAG, e.toString());
				e.printStackTrace();
			} finally {
				// This code runs on a worker thread, so hiding the bar is posted to the Handler's
				// thread.
				if (mProgress != null) {
					try {
						mHandler.post( new Runnable() {
							@Override
							public void run() {
								mProgress.setVisibility(View.INVISIBLE);
							}
						});
					} catch (RuntimeException e) {
						Log.w(TAG, e.toString());
					}
				}
			}
		} finally {
			PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.d(TAG, "onPostExecute");
		// Releases the client's connections; an AsyncTask can run only once, so this client is
		// never used again.
		httpClient.getConnectionManager().shutdown();
		// Runs after every run, failed or not, so the shop list is rebuilt from whatever the
		// database now holds.
		ShopListFactory.needsRecreate();
		if (mProgress != null) {
			try {
				mProgress.setVisibility(View.INVISIBLE);
			} catch (RuntimeException e) {
				Log.w(TAG, e.toString());
			}
		}
		if (mListener != null) {
			mListener.onPostDownload();
		}
	}
	
	/**
	 * Returns null without throwing for a status of 400 or above; any exception from building the
	 * URI, the request or JSON parsing is rethrown as a RuntimeException with a fixed message.
	 */
	private JSONObject downloadJson(String url) {
		Log.d(TAG, url);
		JSONObject json = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Formatted timestamps contain a space, which new URI() rejects, so
			// "shopUpdateTime=1900-01-01 00:00:00" is sent as
			// "shopUpdateTime=1900-01-01%2000:00:00".
			String URL = url.replace(" ", "%20");
			httpGet.setURI(new URI(URL));
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (statusCode < 400) {
				response.getEntity().writeTo(bos);
				// toString() decodes the body with the platform default charset.
				String res = bos.toString();
				json = new JSONObject(res);
			}
		} catch (Exception e) {
			throw new RuntimeException("masterdata download error");
		}
		return json;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		try {
			if (mProgress != null) {
				// Values are increments: after 10 and then 26 the bar reads 36. A value that is
				// not an Integer throws ClassCastException, which is only logged.
				mProgress.setProgress(mProgress.getProgress() + (Integer) values[0]);
			}
		} catch (RuntimeException e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Expects {"memberId":[{"memberId":n}]} and reads n from the first element; a missing key, an
	 * empty array or a non-integer value is logged and yields 0.
	 */
	private int extractMemberId(JSONObject json) {
		int memberId = 0;
		try {
			JSONArray list = json.getJSONArray("memberId");
			JSONObject member = (JSONObject) list.get(0);
			memberId = member.getInt("memberId");
		} catch (JSONException e) {
			Log.d(TAG, "memberId not found");
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.d(TAG, "memberId not found");
		}
		return memberId;
	}

	/**
	 * The listener must be set before onPostExecute runs, or the callback is skipped.
	 */
	public void setOnDownloadListener(final OnDownloadListener listener) {
		mListener = listener;
	}
}
