/*
 * Registers a shared ApplicationStateMonitor for activity lifecycle callbacks when the application
 * starts, and exposes the state it tracks.
 */
package jp.jalbenor.members;

import android.app.Application;

public class MembersApplication extends Application {

	private static final String TAG = MembersApplication.class.getSimpleName();
	private ApplicationStateMonitor applicationState;

	public MembersApplication() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			applicationState = ApplicationStateMonitor.getInstance();
			registerActivityLifecycleCallbacks(applicationState);
		} catch (NoClassDefFoundError e) {
			// Android 2.xでは自動的にタスク移動が検出できない
			applicationState = null;
		} catch (NoSuchMethodError e) {
			// registerActivityLifecycleCallbacks()が使えない場合は無視する
		}
	}

	/**
	 * Returns null when the monitor class could not be loaded on this platform.
	 */
	public ApplicationState getApplicationState() {
		return applicationState == null ? null : applicationState.getState();
	}


}
