/*
 * Covers the push message service, the push dialog screen, the secondary browser and the offline
 * cover. Push tests build CustomNCMBFirebaseMessagingService, feed it the message from push(),
 * then count posted notifications and check whether NotificationFragmentActivity was started with
 * the push title and data. The intent that screen starts is then given to a new MainActivity to
 * check that it reaches the news detail page. The browser and offline tests call MainActivity's
 * web client and connectivity receiver directly, then inspect the resulting views, drawables and
 * started activities.
 */
package jp.jalbenor.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.util.Collections;

import jp.jalbenor.members.stub.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push message, push screen, sub browser and offline screen. */
public class PushAndScreensTest extends AppTestBase {

    /**
     * Payload carried under the push data key. The screen's pushData extra is compared with it,
     * and MainActivity is expected to navigate to its news detail path with newsId 5.
     */
    private static final String DATA = "{\"url\":\"https://points-service.example/myPoint/news/viewNewsDetail?newsId=5\"}";

    private RemoteMessage push() {
        // Builds an equal message on every call, with the same title, body, data and push id "P1",
        // so repeated deliveries differ only in when they arrive.
        return new RemoteMessage.Builder("sender").addData("title", "セール").addData("message", "本日限り")
                .addData("com.nifcloud.mbaas.Data", DATA).addData("com.nifcloud.mbaas.PushId", "P1").build();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushIsPostedAndOpensThePushScreenOverMainActivity() {
        pushAsked(true);
        // With a running task present, one delivery posts one notification and also starts the
        // push screen from the application context, carrying the title and raw data as extras.
        Robolectric.buildService(CustomNCMBFirebaseMessagingService.class).create().get().onMessageReceived(push());

        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Intent screen = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(NotificationFragmentActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("セール", screen.getStringExtra("pushTitle"));
        assertEquals(DATA, screen.getStringExtra("pushData"));

        // with no task of the app running, the push is only posted
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        Robolectric.buildService(CustomNCMBFirebaseMessagingService.class).create().get().onMessageReceived(push());
        // After the tasks are cleared, the count grows to 2 and no screen is started.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void pushesStayApartUnlessOverlapIsSetToZeroAndNothingShowsWhenPushIsOff() throws Exception {
        pushAsked(true);
        // Splash is made the running task; the test then expects the pushes to be posted without
        // the push screen being started.
        AppHost.runningTask(context, new ComponentName(context, Splash.class));
        CustomNCMBFirebaseMessagingService service = Robolectric.buildService(CustomNCMBFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push());
        service.onMessageReceived(push());
        // Two identical pushes give two separate notifications while the notificationOverlap
        // meta-data is unset.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        assertNull(shadowOf((Application) context).getNextStartedActivity());

        // With notificationOverlap set to 0 in the installed package's meta-data, two further
        // deliveries raise the count only from 2 to 3, so they share one notification.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putInt("notificationOverlap", 0);
        service.onMessageReceived(push());
        service.onMessageReceived(push());
        assertEquals(3, shadowOf(notifications()).getAllNotifications().size());

        // With push switched off through pushAsked(false), a delivery posts nothing and the count
        // stays at 3.
        pushAsked(false);
        service.onMessageReceived(push());
        assertEquals(3, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void thePushScreenShowsTheMessageAndOpeningItNavigatesMainActivity() {
        Intent intent = new Intent(context, NotificationFragmentActivity.class).putExtra("pushTitle", "セール")
                .putExtra("pushBody", "本日限り").putExtra("pushData", DATA).putExtra("com.nifcloud.mbaas.Data", DATA);
        // The screen receives DATA both as pushData and under the push library's data key. Setup
        // shows an alert whose title and message are the pushTitle and pushBody extras.
        NotificationFragmentActivity screen = Robolectric.buildActivity(NotificationFragmentActivity.class, intent).setup().get();
        assertEquals("セール", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("本日限り", shadowOf(latestAlert()).getMessage().toString());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the alert starts MainActivity. Starting a MainActivity from that same intent,
        // with a stored member, must reach the news detail page.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        pushAsked(false);
        storedMember();
        MainActivity main = startMain(open);
        awaitPage(main, "/myPoint/news/viewNewsDetail?newsId=5");
    }

    @Test
    public void linksOutsideTheServiceOpenTheSubBrowserWithItsFooter() {
        pushAsked(false);
        MainActivity main = startMain(new Intent());
        // A link on the service host stays in the main web view and returns false. A foreign host
        // is taken over, returns true and starts SubWebViewActivity with the link.
        assertTrue(!main.webClient.shouldOverrideUrlLoading(main.webView, "https://points-service.example/myPoint/x"));
        assertTrue(main.webClient.shouldOverrideUrlLoading(main.webView, "https://shop.example.org/item"));
        Intent sub = shadowOf(main).getNextStartedActivity();
        assertEquals(SubWebViewActivity.class.getName(), sub.getComponent().getClassName());

        SubWebViewActivity browser = Robolectric.buildActivity(SubWebViewActivity.class, sub).setup().get();
        WebView webView = browser.findViewById(R.id.subWebView);
        assertEquals("https://shop.example.org/item", shadowOf(webView).getLastLoadedUrl());
        ImageView reload = browser.findViewById(R.id.footerReload);
        // The footer shows the cancel image while the page loads and swaps to the reload image
        // once onPageFinished runs.
        assertEquals(R.drawable.footer_cancel, shadowOf(reload.getDrawable()).getCreatedFromResId());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "https://shop.example.org/item");
        assertEquals(R.drawable.footer_reload, shadowOf(reload.getDrawable()).getCreatedFromResId());

        // A tel: link asks first, with the number as the message, and only the positive button
        // starts ACTION_CALL. A mailto: link starts an activity with the link as its data and does
        // not ask.
        client.shouldOverrideUrlLoading(webView, "tel:0312345678");
        assertEquals("0312345678", shadowOf(latestAlert()).getMessage().toString());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CALL, shadowOf(browser).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(webView, "mailto:info@example.org");
        assertEquals("mailto:info@example.org", shadowOf(browser).getNextStartedActivity().getDataString());

        // The close footer button finishes the browser.
        browser.findViewById(R.id.footerClose).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void offlineCoversThePageOnceAndShowsTheSavedMyPageWhenThereIsOne() throws Exception {
        pushAsked(false);
        MainActivity main = startMain(new Intent());
        FrameLayout root = main.findViewById(R.id.viewRoot);
        // The child count is taken before going offline, so the cover shows up as exactly one
        // extra child.
        int children = root.getChildCount();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(null);
        // Two loss broadcasts still add a single cover. No cache date view appears, because no my
        // page has been saved yet.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children + 1, root.getChildCount());
        assertNull(root.findViewById(R.id.capeDate));

        // Finishing a my page load stores a cache date, and reporting the connection back removes
        // the cover again.
        main.webClient.onPageFinished(main.webView, "https://points-service.example/myPoint/mypage/viewMyPage?t=x");
        assertNotNull(new MyPageCache().loadCacheDate(context));
        main.connectionCheck.connectivityReceieved(true);
        assertEquals(children, root.getChildCount());
        // the snapshot as a drawn page would have left it
        try (OutputStream out = context.openFileOutput("mypage_cache.jpg", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Going offline again, now with a snapshot saved, shows the capeDate text, which must
        // equal the stored cache date.
        main.connectionCheck.connectivityReceieved(false);
        TextView date = root.findViewById(R.id.capeDate);
        assertEquals(new MyPageCache().loadCacheDate(context), date.getText().toString());
    }
}
