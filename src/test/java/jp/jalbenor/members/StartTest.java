/*
 * Checks the app's launch path under Robolectric. Splash, given a VIEW deep link, waits 750 ms,
 * then starts MainActivity with the link's query values as string extras and finishes itself. On a
 * first start MainActivity loads the agreement page and shows a push question. The two later tests
 * each press one of its buttons and read what was stored in the default shared preferences and the
 * brand's token. The helpers and the server's request log come from AppTestBase.
 */
package jp.jalbenor.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Launch and first start. */
public class StartTest extends AppTestBase {

    @Test
    public void splashOpensMainActivityWithTheViewIntentsQueryAfter750ms() {
        // The url value is percent-encoded, so the webUrl extra checked below must come out
        // decoded, while itemId 7 and coordinateId 9 pass through as strings.
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("jalbenormembers://open?url=https%3A%2F%2Fpoints-service.example%2Fx&itemId=7&coordinateId=9"));
        Splash splash = Robolectric.buildActivity(Splash.class, view).setup().get();
        // One child under the content root means Splash has set its view before any time has
        // passed.
        assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());

        // After 700 ms nothing may have started, and after 50 ms more (750 in all) MainActivity
        // must have been. This pins the delay to more than 700 ms and at most 750 ms.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);

        // Unlike the peek above, this takes the intent off the queue.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://points-service.example/x", next.getStringExtra("webUrl"));
        assertEquals("7", next.getStringExtra("itemId"));
        assertEquals("9", next.getStringExtra("coordinateId"));
        assertTrue(next.getBooleanExtra("runMasterDownload", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstStartLoadsTheAgreementAndOkStoresThePushAnswerAndToken() {
        MainActivity main = startMain(new Intent());
        assertTrue(lastUrl(main).contains("/ap/template/agreement.html"));

        AlertDialog question = latestAlert();
        // The accepting answer, labelled OK, sits on BUTTON_NEGATIVE; the decline test below
        // presses BUTTON_POSITIVE.
        assertEquals("OK", question.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before the preferences and token are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(pref.getBoolean("canReceivePush", false));
        assertTrue(pref.getBoolean("firstPushAsked", false));
        assertFalse(CommonUtilities.getPreferencesTokenId(brand()).isEmpty());
        assertTrue(server.requests.contains("/store/apps/details"));
    }

    @Test
    public void noThanksStoresOnlyThatTheQuestionWasAsked() {
        startMain(new Intent());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(pref.getBoolean("firstPushAsked", false));
        assertFalse(pref.getBoolean("canReceivePush", false));
        // Declining must leave the token unset, unlike accepting.
        assertTrue(CommonUtilities.getPreferencesTokenId(brand()).isEmpty());
    }
}
