/*
 * Covers member registration through the page's regist interface and handing a member id over from
 * the page. Also covers putting session cookies into the WebView and mail and password login
 * through the authentication interface. Checks the rule that decides when SendDeviceToken sends.
 * Assertions read state back from PointsServer and from brand_pref, waiting with await wherever
 * the app works in the background.
 */
package jp.jalbenor.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import jp.jalbenor.members.stub.PointsServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Registration, member id hand-over and login start (with the device token send and the app start date), login from the page. */
public class MemberJobsTest extends AppTestBase {

    @Test
    public void insMemberRegistersLogsInAndTellsThePage() throws Exception {
        pushAsked(true);
        MainActivity main = startMain(new Intent());
        // The baseline is taken after start, so only getAppKey calls caused by insMember count
        // below.
        long before = requests("/cpapi/getAppKey");
        // prefName arrives percent-encoded; the assertion below checks that it is stored decoded.
        page(main, "regist", "insMember", "{\"prefName\":\"%E6%9D%B1%E4%BA%AC\",\"push\":\"1\"}");

        // Success shows up as the page's javascript: callback being loaded into the WebView.
        await(() -> lastUrl(main).startsWith("javascript:java2JsRegistSuccess('https://points-portal.example/"));
        // Looks the member up by the id the app stored, tying the app's state to PointsServer's.
        PointsServer.Member member = server.member(CommonUtilities.getNetShopMemberId(brand()));
        assertEquals("東京", brand().getString("prefName", null));
        assertEquals(member.appKey1, CommonUtilities.getAppKey(brand()).getAppKey1());
        assertNotNull(brand().getString("JSESSIONID", null));
        // the registration listener fetches the AppKey once more by the new member's id
        await(() -> requests("/cpapi/getAppKey") == before + 2);
        // the new member's device token reaches the service
        await(() -> CommonUtilities.getPreferencesTokenId(brand()).equals(member.deviceToken));

        // the CPAPI insMember query carries the password encoded and logs none of it
        String query = ServerUtils.insMember("N1", "p&w+#%", "r");
        // Uri.parse decodes the query, so getting p&w+#% back shows the value was encoded. An
        // unencoded & or # would end the value early.
        assertEquals("p&w+#%", Uri.parse(query).getQueryParameter("password"));
        // Only messages under this tag are checked, and none may contain the word password.
        assertTrue(ShadowLog.getLogsForTag("insMember query").stream().noneMatch(l -> l.msg.contains("password")));
    }

    @Test
    public void aFailedRegistrationOffersRetryOfTheTopPage() throws Exception {
        pushAsked(false);
        MainActivity main = startMain(new Intent());
        // failing is switched on after start, so the app's own start-up calls still succeed.
        server.failing = true;
        page(main, "regist", "insMember", "{\"prefName\":\"x\",\"push\":\"0\"}");

        // The retry dialog is recognised by its positive button text. Pressing it must reload the
        // top page and leave no AppKey stored.
        await(() -> latestAlert() != null && latestAlert().isShowing()
                && latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("やり直す"));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastUrl(main).startsWith("https://shop-portal.example/t/30021/design/ap/template/top.html"));
        assertNull(CommonUtilities.getAppKey(brand()));
    }

    @Test
    public void updateMemberIdStoresTheIdSendsTheTokenAndStartsTheSession() throws Exception {
        pushAsked(true);
        PointsServer.Member member = storedMember();
        MainActivity main = startMain(new Intent());
        awaitPage(main, "viewPurchaseHisList");

        // The id is wrapped in extra text on both sides, yet only the bare member id may be
        // stored.
        page(main, "regist", "updateMemberId", "xx" + member.getAppId() + "yy");

        assertEquals(member.getAppId(), CommonUtilities.getNetShopMemberId(brand()));
        // Waits for PointsServer to record both the device token and the app start date for this
        // member.
        await(() -> member.deviceToken != null && member.appStartDate != null);
        assertEquals(CommonUtilities.getPreferencesTokenId(brand()), member.deviceToken);
        assertTrue(MyApplication.getInstance().isLoggedIn());
        // SESSION_EXPIRES must lie in the future; the -1 default fails if it was never written.
        assertTrue(brand().getLong("SESSION_EXPIRES", -1) > System.currentTimeMillis());
    }

    @Test
    public void aMalformedMemberIdIsIgnored() throws Exception {
        MainActivity main = startMain(new Intent());
        // Neither "undefined" given to updateMemberId nor 1234 given to getNetShopMemberId stores
        // an id or logs the member in.
        page(main, "regist", "updateMemberId", "undefined");
        page(main, "regist", "getNetShopMemberId", "1234");
        assertEquals("", CommonUtilities.getNetShopMemberId(brand()));
        assertFalse(MyApplication.getInstance().isLoggedIn());
    }

    @Test
    public void setCookieAndCreateSessionPutTheSessionIntoTheWebView() throws Exception {
        MainActivity main = startMain(new Intent());
        page(main, "regist", "setCookie", "{\"JSESSIONID\":\"s1\",\"AWSELBCORS\":\"e1\"}");
        page(main, "regist", "createSession");

        // Both cookies from the JSON object must end up in CookieManager for the shop portal host.
        String cookies = CookieManager.getInstance().getCookie("https://shop-portal.example");
        assertTrue(cookies.contains("JSESSIONID=s1"));
        assertTrue(cookies.contains("AWSELBCORS=e1"));
    }

    @Test
    public void loginWithMailAndPasswordStoresTheAppKeyAndOpensTheMembersPage() throws Exception {
        pushAsked(false);
        MainActivity main = startMain(new Intent());
        // Success loads the purchase history page and leaves a JSESSIONID cookie for the points
        // service path.
        page(main, "authentication", "login", "member@example.com", "secret");

        awaitPage(main, "/myPoint/purchaseHis/viewPurchaseHisList");
        assertEquals(server.memberByMail("member@example.com").appKey1, CommonUtilities.getAppKey(brand()).getAppKey1());
        assertTrue(CookieManager.getInstance().getCookie("https://points-service.example/myPoint").contains("JSESSIONID="));
    }

    @Test
    public void aWrongPasswordTellsTheLoginForm() throws Exception {
        pushAsked(false);
        MainActivity main = startMain(new Intent());
        page(main, "authentication", "login", "member@example.com", "wrong");

        // A wrong password makes the app call loginForm.onFailure in the page, and no AppKey is
        // stored.
        await(() -> lastUrl(main).startsWith("javascript:loginForm.onFailure('"));
        assertNull(CommonUtilities.getAppKey(brand()));

        // the automatic login with no key stored leaves no progress dialog up
        page(main, "authentication", "login");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDeviceTokenIsSentOnlyWhenSomethingChangedOrTheLastSendFailed() {
        SharedPreferences sp = brand();
        // Trace of the rule: with no member id nothing is sent. With an id and token it sends.
        // Once the last sent id and token match and the last send succeeded, it does not. A new
        // token t2 sends again. Going back to t1 after a failed send also sends again.
        assertFalse(new SendDeviceToken(sp, "T").judgeToExecuteOrNote());
        sp.edit().putString("id", "m1").commit();
        CommonUtilities.setPreferencesTokenId(sp, "t1");
        assertTrue(new SendDeviceToken(sp, "T").judgeToExecuteOrNote());

        CommonUtilities.editPreferencesLastNetShopMemberId(sp, "m1");
        CommonUtilities.editPreferencesLastTokenId(sp, "t1");
        CommonUtilities.editPreferencesLastTokenUpdateSuccess(sp, true);
        assertFalse(new SendDeviceToken(sp, "T").judgeToExecuteOrNote());
        CommonUtilities.setPreferencesTokenId(sp, "t2");
        assertTrue(new SendDeviceToken(sp, "T").judgeToExecuteOrNote());
        CommonUtilities.setPreferencesTokenId(sp, "t1");
        CommonUtilities.editPreferencesLastTokenUpdateSuccess(sp, false);
        assertTrue(new SendDeviceToken(sp, "T").judgeToExecuteOrNote());

        // a refused send waits before it retries, and other tasks run meanwhile
        new SendDeviceToken(sp, "T").execute();
        // Setting the flag by hand means the wait ends only when CouponStackAsyncTask writes
        // false, which shows it ran while the token send was waiting.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_now_sending", true).commit();
        new CouponStackAsyncTask(context).execute();
        await(() -> !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_now_sending", true));
    }
}
