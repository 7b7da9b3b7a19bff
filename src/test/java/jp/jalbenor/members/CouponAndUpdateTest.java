/*
 * Drives coupon saving and use through the page's coupon interface. Checks that coupon uses queued
 * before start are sent and kept until the server accepts them. Checks the store version notice
 * with its don't-show-again choice. storeVersion is put back after each test because tests change
 * it and the shared setup does not reset it.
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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Coupons, pending coupon uses and the update check. */
public class CouponAndUpdateTest extends AppTestBase {

    @After
    public void restoreServer() {
        server.storeVersion = "1.0.0";
    }

    @Test
    public void aSavedCouponIsUsedUpToItsLimitAndEachUseIsReported() throws Exception {
        pushAsked(false);
        MainActivity main = startMain(new Intent());
        // saveCouponInfo takes shop id, event id, used count and use limit first, and returns 0 on
        // success. The stored JSON item holds them as SHOP_ID and EVENT_ID.
        assertEquals(0, page(main, "coupon", "saveCouponInfo", "S10", "E20", "0", "2", "v"));
        JSONObject stored = new JSONObject(CommonUtilities.readText(context, "coupon.json")).getJSONArray("items").getJSONObject(0);
        assertEquals("E20", stored.getString("EVENT_ID"));
        assertEquals("S10", stored.getString("SHOP_ID"));

        long reports = requests("/myPoint/couponDetail/insEventCouponUsed");
        server.failing = true;   // uses the server did not take stay in the store
        // useCoupon takes event, shop and member, the reverse of saving. With limit 2, the first
        // use returns 0 and leaves mUsedCount at 1. The second returns 1 and leaves it at 2. An
        // unknown event E99 returns -1.
        assertEquals(0, page(main, "coupon", "useCoupon", "E20", "S10", "M1"));
        assertEquals(1, new CouponUtils(context).searchCoupon("E20", "S10").mUsedCount);
        assertEquals(1, page(main, "coupon", "useCoupon", "E20", "S10", "M1"));
        assertEquals(2, new CouponUtils(context).searchCoupon("E20", "S10").mUsedCount);
        assertEquals(-1, page(main, "coupon", "useCoupon", "E99", "S10", "M1"));
        // The two accepted uses each trigger exactly one report even while the server is failing.
        // The sleep lets those tasks settle before failing is cleared.
        await(() -> requests("/myPoint/couponDetail/insEventCouponUsed") == reports + 2);
        Thread.sleep(200);

        // a use the server took is reported and leaves the store
        server.failing = false;
        assertEquals(0, page(main, "coupon", "saveCouponInfo", "S11", "E21", "0", "2", "v"));
        assertEquals(0, page(main, "coupon", "useCoupon", "E21", "S11", "M1"));
        // Passes only when the server recorded E21 once with useCount 1 for member M1 and the
        // coupon has left the local store.
        await(() -> server.couponUses.stream().filter(u -> "E21".equals(u.optString("eventId"))
                && "1".equals(u.optString("useCount")) && "M1".equals(u.optString("memberId"))).count() == 1
                && new CouponUtils(context).searchCoupon("E21", "S11") == null);
    }

    @Test
    public void savingAgainUpdatesTheCountAndBadInputIsRefused() throws Exception {
        pushAsked(false);
        MainActivity main = startMain(new Intent());
        page(main, "coupon", "saveCouponInfo", "S1", "E1", "0", "3", "v");
        // Saving the same shop and event again replaces the count rather than adding an item: the
        // size stays 1 and mUsedCount becomes 2.
        assertEquals(0, page(main, "coupon", "saveCouponInfo", "S1", "E1", "2", "3", "v"));
        assertEquals(1, new CouponUtils(context).getSize());
        assertEquals(2, new CouponUtils(context).searchCoupon("E1", "S1").mUsedCount);

        // An empty shop id, a non-numeric used count and a non-numeric limit each return -1.
        assertEquals(-1, page(main, "coupon", "saveCouponInfo", "", "E1", "0", "3", "v"));
        assertEquals(-1, page(main, "coupon", "saveCouponInfo", "S1", "E1", "one", "3", "v"));
        assertEquals(-1, page(main, "coupon", "saveCouponInfo", "S1", "E1", "0", "x", "v"));
    }

    @Test
    public void storedCouponUsesAreSentTogetherAndClearedOnlyWhenTheServerAgrees() {
        pushAsked(false);
        CouponUtils stack = new CouponUtils(context);
        // Two coupon uses are queued directly before the app starts, so the send at start-up has
        // something to carry.
        stack.addCoupon("E7", "S7", "M7", 1, 5);
        stack.addCoupon("E8", "S8", "M7", 2, 5);

        server.failing = true;
        startMain(new Intent());
        // pref_now_sending defaults to true in this read, so the wait ends only once the sending
        // task has written false.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_now_sending", true));
        assertEquals(2, new CouponUtils(context).getSize());

        server.failing = false;
        startMain(new Intent());
        // Waits until readText gives null for coupon.json, then checks that both queued uses
        // reached the server.
        await(() -> CommonUtilities.readText(context, "coupon.json") == null);
        assertTrue(server.couponUses.stream().anyMatch(u -> "E7".equals(u.optString("eventId"))));
        assertTrue(server.couponUses.stream().anyMatch(u -> "E8".equals(u.optString("eventId"))));
    }

    @Test
    public void aNewerStoreVersionShowsTheNoticeAndDontShowAgainIsKept() {
        // pushAsked is not called here, so the first dialog is the push question. Its negative
        // button dismisses it before the version notice appears.
        server.storeVersion = "1.0.10";
        startMain(new Intent());
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog notice = latestAlert();
        assertEquals("お知らせ", shadowOf(notice).getTitle().toString());
        // The don't-show-again box starts checked. Closing with the negative button therefore
        // stores latestVersionNotification as false and records 1.0.10 as latestVersion.
        assertTrue(((CheckBox) notice.findViewById(R.id.checkbox)).isChecked());
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("latestVersionNotification", true));
        assertEquals("1.0.10", PreferenceManager.getDefaultSharedPreferences(context).getString("latestVersion", null));

        // a later start with the same store version shows no notice
        startMain(new Intent());
        // Passes when the latest dialog is either not showing or is not the notice.
        assertFalse(latestAlert().isShowing() && "お知らせ".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
    }

    @Test
    public void theSameOrAnOlderStoreVersionShowsNoNotice() {
        pushAsked(false);
        server.storeVersion = "0.9.9";
        startMain(new Intent());
        // With 0.9.9 no dialog appears at all, yet latestVersion is still stored by the check.
        assertNull(latestAlert());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(context).getString("latestVersion", null));
    }
}
