/*
 * Shows the app's startup dialogs through one shared instance: a push-notification consent prompt,
 * an update notice and a loading spinner. The consent buttons save preferences, run the update
 * check, and then ask for the spinner. The update check compares the OS release, the last stored
 * store version and the installed version, and may open the update notice. The two builder fields
 * also mark that a dialog is open: the spinner appears only when both are null and the flag from
 * setshowLoadingProgressDialogFlag is true.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class DialogManarger {

	/**
	 * Created eagerly when the class loads; every caller shares its dialog fields, so each new
	 * prompt replaces the builder reference left by an earlier one.
	 */
	private static final DialogManarger instance = new DialogManarger();

	/**
	 * Non-null while the push consent prompt is open; each button handler sets it back to null
	 * before asking for the spinner.
	 */
	private AlertDialog.Builder mAlert;

	private static final String TAG = "DialogManarger";

	private ProgressDialog mProgressDialog;

	/**
	 * Non-null from the moment the update notice is built until one of its buttons clears it;
	 * while it is set, showLoadingProgressDialog only logs.
	 */
	private AlertDialog.Builder mNotifyLatestVersionDialog;

	/**
	 * Defaults to false, so no spinner appears until setshowLoadingProgressDialogFlag(true) has
	 * been called.
	 */
	private boolean mIsShowLoadingProgressDialog;

	// コンストラクタ。外部クラスの生成を禁じる
	private DialogManarger() {
	}

	// シングルトン
	public static DialogManarger getInstance() {
		return instance;
	}

	/**
	 * プッシュ通知を有効にするかを問う。
	 */
	public void showUsePushNotificationDialog(final Context context, final Activity activity) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		mAlert = new AlertDialog.Builder(context);
		mAlert.setTitle("“MAKES”はあなたにプッシュ通知を送信します");

		mAlert.setMessage("アプリがあなたにプッシュ通知を送信します。よろしいですか？");
		mAlert.setCancelable(false);

		// The positive slot carries the decline label: it records only that the question was asked
		// and leaves canReceivePush unchanged.
		mAlert.setPositiveButton(R.string.no_thankyou, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sp.edit().putBoolean("firstPushAsked", true).commit();
				// checkUpdate runs while mAlert is still set. If it opens the update notice,
				// mNotifyLatestVersionDialog becomes non-null and the spinner request below is
				// skipped. Its exceptions, such as the RuntimeException for a failed gpApp or a
				// NumberFormatException from version parsing, are only logged, so the prompt still
				// closes.
				try {
					// アップデートチェック
					checkUpdate(context, activity);
				} catch (Exception e) {
					Log.d(TAG, "更新チェックエラー");
				}
				dialog.dismiss();
				// Must be cleared before showLoadingProgressDialog, whose guard refuses to show
				// the spinner while mAlert is non-null.
				mAlert = null;
				showLoadingProgressDialog(context);
			}
		});

		// OKボタン
		mAlert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// プッシュ通知受信可設定
				sp.edit().putBoolean("canReceivePush", true).commit();
				sp.edit().putBoolean("firstPushAsked", true).commit();
				try {
					// アップデートチェック
					checkUpdate(context, activity);
				} catch (Exception e) {
					Log.d(TAG, "更新チェックエラー");
				}
				// Read back right after the commit above, so this branch runs on every OK tap and
				// starts push registration through NCMBHelper.
				if (sp.getBoolean("canReceivePush", false)){
					NCMBHelper ncmb_helper = NCMBHelper.init(context);
					ncmb_helper.setupRegistrationId();
				}
				dialog.dismiss();
				mAlert = null;
				showLoadingProgressDialog(context);
			}
		});

		// The prompt is not cancelable, so one of the two buttons must close it; any spinner is
		// dismissed so it does not sit over the prompt.
		mAlert.show();
		hideLoadingProgressDialog();
	}


	/**
	 * 通信中のプログレスダイアログを表示する
	 *
	 * @param context
	 */
	public void showLoadingProgressDialog(Context context) {

		// Example: with mAlert null, mNotifyLatestVersionDialog set by an open update notice and
		// the flag true, only the log runs; once the notice's button nulls the field, the next
		// call shows the spinner.
		if (mAlert == null && mNotifyLatestVersionDialog == null) {
			if(mIsShowLoadingProgressDialog) {
				// Each call replaces the field without dismissing the previous spinner; it is not
				// cancelable, so it stays until one of the dismiss methods runs.
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				mProgressDialog.setContentView(R.layout.mprogressdialog);
			}
		} else {
			Log.d(TAG, "mAlert == null");
		}
	}

	/**
	 * Throws RuntimeException when gpApp cannot be built; otherwise it decides from gpApp's two
	 * values and the stored latestVersion preference whether to open the update notice.
	 */
	private void checkUpdate(final Context context, final Activity activity) {

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		//google play　から次期バージョンとプッシュ送信判定
		GooglePlayApplication gpApp = null;
		try {
			gpApp = new GooglePlayApplication(activity, context.getPackageName());
		} catch (Exception e) {
			Log.d(TAG, "PlayStoreの情報取得エラー");
			e.printStackTrace();
			throw new RuntimeException();
		}
		///// OS比較
		Log.d("version", "" + Build.VERSION.RELEASE);
		String currentVersion = sp.getString("latestVersion", null);
		String playStoreVersion = gpApp.getVersion();
		String playStoreVersion_string = "";
		// Concatenation turns a null store version into the text "null".
		playStoreVersion_string = playStoreVersion_string + playStoreVersion;
		String version = gpApp.getRequiredOSVersion();
		Log.d("version", "playstoreVersion: " + playStoreVersion_string);
		Log.d("version", "playstoreVersion: " + version);


		// The notice logic runs only when the OS release is at least the required version, e.g.
		// "8.1.0" against "5.0" gives 1 at the first part.
		if (compareVersion(Build.VERSION.RELEASE, version) >= 0) { // 比較OS版が満たしている場合
			// A store version newer than the stored one, or no stored one yet, re-arms the notice
			// flag and saves that version. Example: stored "1.0.0", store "1.1.0" gives -1, so the
			// flag becomes true and "1.1.0" is saved; later runs with the same store version keep
			// a flag the user cleared.
			if (currentVersion == null || compareVersion(currentVersion, playStoreVersion_string) < 0) { // 初回または判定値1
				Log.d("version", "通知フラグクリア");
				sp.edit().putBoolean("latestVersionNotification", true).commit();     // フラグ立て
				sp.edit().putString("latestVersion", playStoreVersion_string).commit();//バージョン保存
			}
			boolean notifyLatestVersion = sp.getBoolean("latestVersionNotification", true);
			// インストールされているバージョン取得
			String packageName = context.getPackageName();
			PackageManager packageManager = context.getPackageManager();
			// Stays empty if the package lookup fails; compareVersion then parses "" and throws
			// NumberFormatException, which the button handlers' catch blocks log.
			String installedVersion = "";
			try {
				installedVersion = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (notifyLatestVersion) {
				// The notice opens only when the installed versionName is older, e.g. installed
				// "1.0.0" against store "1.1.0".
				if (compareVersion(installedVersion, playStoreVersion_string) < 0) {
					notifyLatestVersion(context);
				}
			}
		}
	}

	/**
	 * Compares dot-separated numeric parts left to right and returns 1, -1 or 0. Example: "1.2" vs
	 * "1.10" gives -1 because 2 < 10 numerically. "1.2" vs "1.2.1" gives -1 and "1.2.0" vs "1.2"
	 * gives 1, so extra parts count as larger even when zero. A non-numeric part throws
	 * NumberFormatException.
	 */
	private int compareVersion(String currentVersion, String playStoreVersion) {

		// Identical text returns 0 before any parsing.
		if (currentVersion.equals(playStoreVersion)) return 0;
		String[] currentVersionBuf = currentVersion.split("\\.", 0);
		String[] playStoreVersionBuf = playStoreVersion.split("\\.", 0);
		int currentVersionBufLen = currentVersionBuf.length;
		if (currentVersionBuf.length < playStoreVersionBuf.length) {
			currentVersionBufLen = playStoreVersionBuf.length;
		}
		for (int i = 0; i < currentVersionBufLen; i++) {
			if (currentVersionBuf.length > i) {
				if (playStoreVersionBuf.length > i) {
					if (Integer.parseInt(currentVersionBuf[i]) > Integer.parseInt(playStoreVersionBuf[i])) {
						return 1;
					} else if (Integer.parseInt(currentVersionBuf[i]) < Integer.parseInt(playStoreVersionBuf[i])) {
						return -1;
					}
				} else {
					return 1;
				}
			} else {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * The context must be an Activity: it is cast to look up the parent view, and another context
	 * type throws ClassCastException. The checkbox starts checked, so closing suppresses notices
	 * for this store version unless the user unticks it.
	 */
	public void notifyLatestVersion(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.latest_version_notification_dialog, (ViewGroup) ((Activity) context).findViewById(R.id.alertdialog_layout));

		mNotifyLatestVersionDialog = new AlertDialog.Builder(context);
		mNotifyLatestVersionDialog.setTitle("お知らせ");
		mNotifyLatestVersionDialog.setView(layout);

		((CheckBox) layout.findViewById(R.id.checkbox)).setChecked(true);

		mNotifyLatestVersionDialog.setPositiveButton("PlayStore", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the store page through the market scheme, then clears the field so the
				// spinner may come back.
				Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
				mNotifyLatestVersionDialog = null;
				showLoadingProgressDialog(context);
			}
		});
		mNotifyLatestVersionDialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Only a checked box saves the suppression and clears the field; with it
				// unchecked, the field stays set and showLoadingProgressDialog keeps skipping the
				// spinner.
				if (((CheckBox) layout.findViewById(R.id.checkbox)).isChecked()) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					sp.edit().putBoolean("latestVersionNotification", false).commit();
					mNotifyLatestVersionDialog = null;
					showLoadingProgressDialog(context);
				}
			}
		});
		mNotifyLatestVersionDialog.create().show();
		hideLoadingProgressDialog();
	}


	/**
	 * Acts only on the latest spinner; earlier ones replaced in showLoadingProgressDialog are no
	 * longer reachable from here.
	 */
	public void hideShowLoadingProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Read on every showLoadingProgressDialog call, so it must be true before the startup dialogs
	 * for a spinner to appear.
	 */
	public void setshowLoadingProgressDialogFlag(boolean flag) {
		mIsShowLoadingProgressDialog = flag;
	}


	/**
	 * 通信中のダイアログを消す
	 * 生成はしない。
	 */
	private void hideLoadingProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void dismissLoadingProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}


}
