/*
 * Singleton lifecycle callback that derives one app-wide state from two counters. The count of
 * started activities separates foreground from background, and the count of created activities
 * tells whether any screen exists. Its state changes only as these callbacks are delivered.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 画面のライフサイクルからアプリの状態（前面・背面・画面なし）を判定する
 */
public class ApplicationStateMonitor implements Application.ActivityLifecycleCallbacks {

    private static final ApplicationStateMonitor instance = new ApplicationStateMonitor();

    private ApplicationState state = ApplicationState.NO_ACTIVITY;
    private int createdCount = 0;
    private int startedCount = 0;

    private ApplicationStateMonitor() {
    }

    public static ApplicationStateMonitor getInstance() {
        return instance;
    }

    public ApplicationState getState() {
        return state;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start after every activity stopped changes state. Coming from BACKGROUND
        // gives RETURNED_TO_FOREGROUND; coming from NO_ACTIVITY gives FOREGROUND. Example: A stops
        // (count 0, BACKGROUND), then A starts again (RETURNED_TO_FOREGROUND).
        if (startedCount == 0) {
            state = (state == ApplicationState.BACKGROUND)
                    ? ApplicationState.RETURNED_TO_FOREGROUND : ApplicationState.FOREGROUND;
        }
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // RETURNED_TO_FOREGROUND lasts only until the next pause of any activity.
        if (state == ApplicationState.RETURNED_TO_FOREGROUND) {
            state = ApplicationState.FOREGROUND;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // When A opens B, B starts (count 2) before A stops (count 1), so the state never passes
        // through BACKGROUND.
        if (startedCount == 0) {
            state = ApplicationState.BACKGROUND;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdCount--;
        if (createdCount == 0) {
            state = ApplicationState.NO_ACTIVITY;
        }
    }
}
