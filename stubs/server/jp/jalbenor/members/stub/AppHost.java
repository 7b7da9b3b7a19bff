/*
 * Starts the app in its host here: Robolectric launches Splash as the launcher would, lets its
 * 750 ms pass so it opens MainActivity, and prints what the screen then shows. Run it with the
 * README's start command; it is no test and the test command leaves it out.
 */
package jp.jalbenor.members.stub;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import jp.jalbenor.members.MainActivity;
import jp.jalbenor.members.R;
import jp.jalbenor.members.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        PointsServer.get();
        Activity splash = Robolectric.buildActivity(Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("[screen] " + splash.getLocalClassName() + " shows splash_image");
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("[screen] Splash started " + next.getComponent().getShortClassName());
        runningTask(splash, next.getComponent());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        WebView webView = main.findViewById(R.id.webView);
        System.out.println("[screen] " + main.getLocalClassName() + " page: " + Shadows.shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            TextView message = alert.findViewById(android.R.id.message);
            System.out.println("[screen] dialog: " + Shadows.shadowOf(alert).getTitle() + " / " + message.getText()
                    + " [" + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    /** The running task list, as the device would have it with this activity on top. */
    public static void runningTask(Context context, ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }
}
