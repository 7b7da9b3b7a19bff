/*
 * Drives MainActivity's page-facing helper objects through the base class's page call, which takes
 * a helper name, a method name and arguments and can return a value. Each check then reads the
 * result through the window, preferences, clipboard, toasts, alert dialogs and started or stopped
 * services. Each test first builds a fresh activity with main(). The back-key test loads URLs into
 * the activity's web view and checks which of three things follows: the exit question appears, a
 * script URL is loaded, or the activity finishes.
 */
package jp.jalbenor.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The page's helper interfaces and the back key. */
public class PageHelpersTest extends AppTestBase {

    /**
     * Calls pushAsked(false) before starting MainActivity with an empty intent, so every test
     * starts from the same push state; the back-key test uses it again for its second activity.
     */
    private MainActivity main() {
        pushAsked(false);
        return startMain(new Intent());
    }

    @Test
    public void brightnessIsMaximizedThenGivenBackToTheSystem() throws Exception {
        MainActivity main = main();
        page(main, "brightness", "maximize");
        // Idling the main looper lets work posted there run before the window attributes are read.
        // 1.0f is full brightness, and the -1.0f checked after initialize is the window's value
        // for following the system setting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.0f, main.getWindow().getAttributes().screenBrightness, 0f);
        page(main, "brightness", "initialize");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1.0f, main.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void thePushSettingIsStoredAndReadBack() throws Exception {
        MainActivity main = main();
        page(main, "pushNotification", "enable");
        // isEnabled must return a Boolean, because assertEquals compares it with an autoboxed
        // true; a text result such as "true" would fail.
        assertEquals(true, page(main, "pushNotification", "isEnabled"));
        page(main, "pushNotification", "disable");
        assertEquals(false, page(main, "pushNotification", "isEnabled"));
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndMessagesShow() throws Exception {
        MainActivity main = main();
        page(main, "clipboard", "copy", "https://points-service.example/x");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must come back unchanged as item 0 of the primary clip, and a toast
        // confirming the copy must follow it.
        assertEquals("https://points-service.example/x", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("URLをコピーしました。", ShadowToast.getTextOfLatestToast());

        page(main, "message", "toast", "こんにちは");
        assertEquals("こんにちは", ShadowToast.getTextOfLatestToast());
        page(main, "message", "dialog", "お知らせです");
        // The dialog helper shows its argument as the alert message, with a positive button
        // labelled OK.
        assertEquals("お知らせです", shadowOf(latestAlert()).getMessage().toString());
        assertEquals("OK", latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theVersionNameIsTheInstalledOne() throws Exception {
        // The expected name is the version name of the package installed for the test run.
        assertEquals("1.0.0", page(main(), "package", "versionName"));
    }

    @Test
    public void locationAndBeaconSwitchesAreStoredAndStartOrStopMonitoring() throws Exception {
        MainActivity main = main();
        // The beacon function setting is switched on in the default preferences first; the test
        // then expects enableBeacon to start BeaconMonitoringService and disableBeacon to stop it.
        CommonUtilities.setBeaconFunctionSetting(android.preference.PreferenceManager.getDefaultSharedPreferences(context), true);
        page(main, "regionMonitoring", "disable");
        assertEquals(false, page(main, "regionMonitoring", "isEnabled"));
        page(main, "regionMonitoring", "enable");
        assertEquals(true, page(main, "regionMonitoring", "isEnabled"));

        page(main, "regionMonitoring", "enableBeacon");
        // Idling the looper before the check lets a service start posted to the main thread be
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, page(main, "regionMonitoring", "isEnabledBeacon"));
        assertEquals(BeaconMonitoringService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        page(main, "regionMonitoring", "disableBeacon");
        assertEquals(false, page(main, "regionMonitoring", "isEnabledBeacon"));
        assertEquals(BeaconMonitoringService.class.getName(),
                shadowOf(main).getNextStoppedService().getComponent().getClassName());

        // The option is read back in lower case whatever case it was set in: "OFF" gives "off" and
        // "On" gives "on".
        page(main, "optionSetting", "set", "OFF");
        assertEquals("off", page(main, "optionSetting", "get"));
        page(main, "optionSetting", "set", "On");
        assertEquals("on", page(main, "optionSetting", "get"));
    }

    @Test
    public void backAsksBeforeExitOnTopPagesCallsThePageOnMyPageAndGoesBackElsewhere() {
        MainActivity main = main();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Three pages on which back asks before exiting: the shop portal top page, the agreement
        // page and the purchase history list.
        String[] exitPages = {"https://shop-portal.example/t/30021/design/ap/template/top.html?app=1",
            "https://points-service.example/t/30021/design/ap/template/agreement.html?app=1",
            "https://points-service.example/myPoint/purchaseHis/viewPurchaseHisList?t=x"};
        for (String url : exitPages) {
            main.webView.loadUrl(url);
            // Each back press on these pages shows the exit question. Dismissing it keeps the
            // activity alive so the next URL can be tried, and the alert left last is the one
            // confirmed below.
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals("アプリを終了します。\nよろしいですか？", shadowOf(latestAlert()).getMessage().toString());
            latestAlert().dismiss();
        }
        // Pressing the positive button of the last exit question, then idling the looper, finishes
        // the activity.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        // A second activity is needed because the first is already finishing.
        MainActivity other = main();
        other.webView.loadUrl("https://points-service.example/myPoint/mypage/viewMyPage?t=x");
        other.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // On the my page, back loads a script URL that calls goBackViewMyPage and does not ask. On
        // another service page, back calls window.goBack() instead.
        assertEquals("javascript:goBackViewMyPage();", lastUrl(other));
        other.webView.loadUrl("https://points-service.example/myPoint/news/viewNewsList?t=x");
        other.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("javascript:window.goBack()", lastUrl(other));
    }

    @Test
    public void myPageBackGoesBackOrAsksToExit() throws Exception {
        MainActivity main = main();
        // With true the callback makes the page go back. With false it shows the exit question,
        // whose positive button finishes the activity.
        page(main, "backViewMyPage", "onGoBackViewMyPage", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.goBack()", lastUrl(main));
        page(main, "backViewMyPage", "onGoBackViewMyPage", false);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theStoreLinkOpensTheMarket() throws Exception {
        MainActivity main = main();
        page(main, "startMarket", "appname", "jp.example.app");
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link starts an ACTION_VIEW intent whose market URI carries the given package
        // name as its id, and the activity stays open.
        assertEquals("market://details?id=jp.example.app", market.getDataString());
        assertFalse(main.isFinishing());
    }
}
