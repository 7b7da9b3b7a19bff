/*
 * Covers login and session handling in MainActivity. The cases are starting with a stored app key
 * or only a member id, routing start extras to pages, new intents, returning to the foreground,
 * session expiry, logout on the start page, and withdrawal. Each test stores a member on the test
 * server, starts MainActivity, waits for a page, and then checks cookies, the brand preferences,
 * the application-wide logged-in flag and the latest alert. After each test, restoreServer resets
 * the session timeout, because one test lowers it.
 */
package jp.jalbenor.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import jp.jalbenor.members.stub.PointsServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Returning start, new intents, foreground, session expiry, logout and withdrawal. */
public class SessionJobsTest extends AppTestBase {

    @After
    public void restoreServer() {
        server.sessionTimeoutSeconds = 1800;
    }

    private static String message(AlertDialog dialog) {
        // Reads the message text of the given alert through its shadow.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aStoredAppKeyLogsInAndOpensThePurchaseHistory() {
        pushAsked(false);
        storedMember();
        MainActivity main = startMain(new Intent());

        awaitPage(main, "/myPoint/purchaseHis/viewPurchaseHisList");
        String cookies = CookieManager.getInstance().getCookie("https://points-service.example/myPoint");
        // After login, the service cookies carry the 1800-second session timeout and a session id
        // for the HTTP server URL, while the portal host gets no cookie at all.
        assertTrue(cookies.contains("SESSION_TIMEOUT_IN_SECONDS=1800"));
        assertTrue(CookieManager.getInstance().getCookie(CommonUtilities.SERVER_URL_HTTP + "/myPoint").contains("JSESSIONID="));
        assertNull(CookieManager.getInstance().getCookie("http://points-portal.example/myPoint"));
    }

    @Test
    public void aStoredMemberIdWithoutAppKeyGetsTheKeyFirstAndOpensTheItem() {
        pushAsked(false);
        PointsServer.Member member = server.newMember();
        // Only the member id is stored. The app first fetches the key, whose appKey2 must match
        // the server's, and then opens the item detail for the itemId extra.
        brand().edit().putString("id", member.getAppId()).commit();
        MainActivity main = startMain(new Intent().putExtra("itemId", "I-1"));

        awaitPage(main, "/myPoint/itemDetail/viewItemDetail?t=YOUR_SERVICE_TOKEN&itemId=I-1");
        assertEquals(member.appKey2, CommonUtilities.getAppKey(brand()).getAppKey2());

        // a member id the service does not know: the key request fails and the progress dialog goes
        CommonUtilities.removeAppKey(brand());
        brand().edit().putString("id", "xx99999yy").commit();
        startMain(new Intent());
        // The latest dialog is captured right after start, so the wait checks that same progress
        // dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
    }

    @Test
    public void aUrlOutsideTheServiceOpensInTheBrowser() {
        pushAsked(false);
        storedMember();
        MainActivity main = startMain(new Intent().putExtra("webUrl", "https://elsewhere.example.org/page"));

        // A webUrl outside the service is handed to an external ACTION_VIEW intent and not loaded
        // in the web view.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example.org/page", browser.getDataString());
    }

    @Test
    public void anUnavailableAccountIsLoggedOutAndTold() {
        pushAsked(false);
        // With the account marked unavailable, start-up ends on the agreement page. The app key is
        // removed, the net shop member id is emptied, and an alert tells the user.
        storedMember().available = false;
        MainActivity main = startMain(new Intent());

        awaitPage(main, "agreement.html");
        assertNull(CommonUtilities.getAppKey(brand()));
        assertEquals("", CommonUtilities.getNetShopMemberId(brand()));
        assertTrue(message(latestAlert()).contains("アカウントが利用できなくなった"));
        // the account check logs the cookie names, not their values
        assertTrue(ShadowLog.getLogsForTag("LogoutService").stream().noneMatch(l -> l.msg.contains("=")));
    }

    @Test
    public void aNewIntentNavigatesWithAnAppKeyAndShowsTheAgreementWithout() {
        pushAsked(false);
        storedMember();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        awaitPage(main, "viewPurchaseHisList");

        controller.newIntent(new Intent().putExtra("coordinateId", "C-5"));
        // With an app key, a coordinateId extra on a new intent opens the style detail page. After
        // the key is removed, the same kind of intent shows the agreement page.
        assertTrue(lastUrl(main).contains("/myPoint/styleDetail/viewStyleDetail?t=YOUR_SERVICE_TOKEN&coordinateId=C-5"));

        CommonUtilities.removeAppKey(brand());
        controller.newIntent(new Intent().putExtra("coordinateId", "C-6"));
        assertTrue(lastUrl(main).contains("agreement.html"));
    }

    @Test
    public void backInTheForegroundLogsInAgainAndLogsOutAnUnavailableAccount() throws Exception {
        pushAsked(false);
        PointsServer.Member member = storedMember();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        awaitPage(main, "viewPurchaseHisList");
        page(main, "regist", "updateMemberId", "xx" + member.getAppId() + "yy");
        // Waits until the server has recorded the app start date that updateMemberId triggers.
        await(() -> member.appStartDate != null);

        // Pausing and stopping the only activity sets the application state to BACKGROUND. Restart
        // and resume then log in again, and because the account is now unavailable, the key is
        // cleared, the flag drops and the agreement page loads.
        controller.pause().stop();
        assertEquals(ApplicationState.BACKGROUND, MyApplication.getInstance().getApplicationState());
        member.available = false;
        controller.restart().resume();

        await(() -> CommonUtilities.getAppKey(brand()) == null);
        assertFalse(MyApplication.getInstance().isLoggedIn());
        assertTrue(lastUrl(main).contains("agreement.html"));
    }

    @Test
    public void anExpiredSessionLogsInAgain() throws Exception {
        pushAsked(false);
        // A 1-second timeout makes the session expire almost at once. The test then waits for a
        // new login request and a later SESSION_EXPIRES than the first one stored.
        server.sessionTimeoutSeconds = 1;
        PointsServer.Member member = storedMember();
        MainActivity main = startMain(new Intent());
        awaitPage(main, "viewPurchaseHisList");
        long logins = requests("/myPoint/login/login");
        page(main, "regist", "updateMemberId", "xx" + member.getAppId() + "yy");
        shadowOf(Looper.getMainLooper()).idle();
        long firstExpiry = brand().getLong("SESSION_EXPIRES", -1);
        assertTrue(firstExpiry > 0);

        await(() -> requests("/myPoint/login/login") > logins && brand().getLong("SESSION_EXPIRES", -1) > firstExpiry);
        MyApplication.getInstance().setLoggedIn(false);
    }

    @Test
    public void theStartPageLogsOutAndASessionErrorMarksLoggedOut() throws Exception {
        pushAsked(false);
        PointsServer.Member member = storedMember();
        MainActivity main = startMain(new Intent());
        awaitPage(main, "viewPurchaseHisList");
        page(main, "regist", "updateMemberId", "xx" + member.getAppId() + "yy");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.getInstance().isLoggedIn());

        // onSessionError only clears the logged-in flag. Finishing the portal top page then logs
        // out fully: the key and net shop id are gone, SESSION_EXPIRES is removed so the -1
        // default returns, and the service cookies are cleared.
        page(main, "listener", "onSessionError");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyApplication.getInstance().isLoggedIn());

        MyApplication.getInstance().setLoggedIn(true);
        main.webClient.onPageFinished(main.webView, "https://shop-portal.example/t/30021/design/ap/template/top.html?app=1");
        assertFalse(MyApplication.getInstance().isLoggedIn());
        assertNull(CommonUtilities.getAppKey(brand()));
        assertEquals("", CommonUtilities.getNetShopMemberId(brand()));
        assertEquals(-1, brand().getLong("SESSION_EXPIRES", -1));
        assertNull(CookieManager.getInstance().getCookie("https://points-service.example/myPoint"));
    }

    @Test
    public void withdrawalAsksThenLogsOutOrSaysItFailed() throws Exception {
        pushAsked(false);
        PointsServer.Member member = storedMember();
        MainActivity main = startMain(new Intent());
        awaitPage(main, "viewPurchaseHisList");

        // The withdrawal asks first; its positive button sends reason id 2, stored by the server
        // as the string "2". On success the key is removed and the agreement page loads.
        page(main, "withdrawInterface", "invokeWithdraw", 2, "理由<br />です");
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> message(latestAlert()).equals("退会処理が完了しました"));
        assertTrue(member.withdrawn);
        assertEquals("2", member.leaveReasonId);
        assertNull(CommonUtilities.getAppKey(brand()));
        assertTrue(lastUrl(main).contains("agreement.html"));

        // After the first withdrawal has logged the member out, a second one ends with the failure
        // message.
        page(main, "withdrawInterface", "invokeWithdraw", 2, "again");
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> message(latestAlert()).startsWith("退会処理が失敗しました"));
    }
}
