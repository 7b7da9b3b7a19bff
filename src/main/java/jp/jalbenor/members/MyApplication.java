/*
 * Holds process-wide state: a static self-reference, an in-memory login flag, the current main
 * activity, a LogoutService and the lifecycle monitor registered on start. hasAppKey checks stored
 * preferences for an app key.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MyApplication extends Application {

	private static final String TAG = MyApplication.class.getSimpleName();
	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static MyApplication instance;
	/**
	 * Kept only in memory, so it reads false again after the process restarts.
	 */
	private boolean isLoggedIn = false;
	private ApplicationStateMonitor applicationState;
	private LogoutService logoutService;
	private Activity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		try {
			applicationState = ApplicationStateMonitor.getInstance();
			registerActivityLifecycleCallbacks(applicationState);
		} catch (NoClassDefFoundError e) {
			// Android 2.xでは自動的にタスク移動が検出できない
			applicationState = null;
		} catch (NoSuchMethodError e) {
			// registerActivityLifecycleCallbacks()が使えない場合は無視する
		}

		logoutService = new LogoutService(this);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public ApplicationState getApplicationState() {
		return applicationState == null ? null : applicationState.getState();
	}

	public LogoutService getLogoutService() {
		return logoutService;
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

	public void setMainActivity(Activity activity) {
		mainActivity = activity;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	public boolean hasAppKey() {
		// Reads the private "brand_pref" preferences file and returns true only when
		// CommonUtilities.getAppKey yields a non-null key.
		SharedPreferences pref = getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
		AppKey appKey = CommonUtilities.getAppKey(pref);
		return (appKey != null);
	}
}
