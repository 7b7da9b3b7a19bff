/*
 * Checks the region notice and visit point result activities by pressing their dialog buttons, and
 * follows ApplicationStateMonitor through one activity's lifecycle. Each click is followed by
 * idling the main looper so queued dialog work runs before the assertions.
 */
package jp.jalbenor.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Region notice dialog, visit point result and app state. */
public class NoticeAndStateTest extends AppTestBase {

    @Test
    public void theRegionNoticeAsksAndYesOpensItsPageInTheApp() {
        String url = "https://shop-portal.example/myPoint/news/viewNewsDetail?newsId=101&memberId=1&t=x";
        RegionNotificationDialogActivity notice = Robolectric.buildActivity(RegionNotificationDialogActivity.class,
                new Intent().putExtra("message", "お知らせがあります。").putExtra("url", url)).setup().get();
        assertEquals("お知らせがあります。", shadowOf(latestAlert()).getMessage().toString());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity returns the intent that the yes button started and removes it
        // from Robolectric's queue.
        Intent open = shadowOf(notice).getNextStartedActivity();
        assertEquals(SubWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("IntentURLKey"));
        // isFinishing is true once finish has been called, before the activity is destroyed.
        assertTrue(notice.isFinishing());
    }

    @Test
    public void theVisitPointResultIsShownWithOk() {
        AddVisitPointDialogActivity result = Robolectric.buildActivity(AddVisitPointDialogActivity.class,
                new Intent().putExtra("message", "ポイントを付与しました")).setup().get();
        assertEquals("ポイントを付与しました", shadowOf(latestAlert()).getMessage().toString());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isFinishing());
    }

    @Test
    public void theAppTellsNoActivityForegroundBackgroundAndReturnedApart() {
        ApplicationStateMonitor monitor = ApplicationStateMonitor.getInstance();
        assertEquals(ApplicationState.NO_ACTIVITY, monitor.getState());
        // setup runs the activity through resume, so a single started activity reads as
        // FOREGROUND.
        ActivityController<AddVisitPointDialogActivity> controller =
                Robolectric.buildActivity(AddVisitPointDialogActivity.class, new Intent()).setup();
        assertEquals(ApplicationState.FOREGROUND, monitor.getState());
        assertTrue(CommonUtilities.isForeground(context));
        controller.pause().stop();
        // Stopping the only activity gives BACKGROUND; restarting it then gives
        // RETURNED_TO_FOREGROUND.
        assertEquals(ApplicationState.BACKGROUND, monitor.getState());
        controller.restart();
        assertEquals(ApplicationState.RETURNED_TO_FOREGROUND, monitor.getState());
        controller.resume().pause();
        // A pause alone keeps FOREGROUND; only stop moves to BACKGROUND, and stop then destroy
        // returns to NO_ACTIVITY.
        assertEquals(ApplicationState.FOREGROUND, monitor.getState());
        controller.stop().destroy();
        assertEquals(ApplicationState.NO_ACTIVITY, monitor.getState());
    }
}
