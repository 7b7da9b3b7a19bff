/*
 * Base class for Robolectric tests of the app. Before each test it resets PointsServer to succeed
 * with beacon setting "0" and clears cookies. It then uses reflection to reset process-wide
 * singletons: the state monitor counters, database helper, shop list pool, geofencing preferences
 * and dialog manager. This stops one test's state from leaking into the next. Helpers let tests
 * seed preferences, start MainActivity, call the page's JavaScript interfaces by name, and poll
 * with await until background work and the main looper have caught up.
 */
package jp.jalbenor.members;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import jp.jalbenor.members.db.DatabaseOpenHelper;
import jp.jalbenor.members.stub.AppHost;
import jp.jalbenor.members.stub.PointsServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the points service stand-in and gives each test a fresh app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PointsServer server;
    protected Context context;

    @Before
    public void startApp() throws Exception {
        server = PointsServer.get();
        // Tests set failing to true, so it is cleared before every test.
        server.failing = false;
        server.beaconFunctionSetting = "0";
        // Left in place, an earlier test's session cookies would reach this test's WebView.
        CookieManager.getInstance().removeAllCookie();
        context = RuntimeEnvironment.getApplication();
        // the monitor is a process-wide singleton: start each test with no activity
        ApplicationStateMonitor monitor = ApplicationStateMonitor.getInstance();
        // Both counters are zeroed and state set to NO_ACTIVITY, so activities from the previous
        // test do not shift this test's state readings.
        for (String name : new String[] {"createdCount", "startedCount"}) {
            Field f = ApplicationStateMonitor.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(monitor, 0);
        }
        Field state = ApplicationStateMonitor.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(monitor, ApplicationState.NO_ACTIVITY);
        AppHost.runningTask(context, new ComponentName(context, MainActivity.class));
        // other process-wide singletons that would keep the previous test's app
        set(DatabaseOpenHelper.class, null, "instance", null);
        set(ShopListFactory.class, null, "pool", null);
        set(Geofencing.class, Geofencing.getInstance(), "prefs",
                context.getSharedPreferences(Geofencing.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE));
        // Called after prefs has been pointed at this context's preferences file.
        Geofencing.getInstance().clear();
        set(DialogManarger.class, DialogManarger.getInstance(), "mAlert", null);
        set(DialogManarger.class, DialogManarger.getInstance(), "mNotifyLatestVersionDialog", null);
        // Request ids of every geofence left by earlier tests are gathered so they can all be
        // removed in one call.
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        LocationServices.GeofencingApi.removeGeofences(null, ids);
    }

    /**
     * Writes value into the field declared with that name on exactly this class, ignoring
     * superclasses. Pass null as target for a static field. A wrong name throws
     * NoSuchFieldException.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Marks the first-run push question answered, so MainActivity goes straight to its update check. */
    protected void pushAsked(boolean canReceivePush) {
        // commit writes synchronously, so the values are in place before a test starts
        // MainActivity.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("firstPushAsked", true).putBoolean("canReceivePush", canReceivePush).commit();
    }

    /** Stores a registered member as the page would have left it. */
    protected PointsServer.Member storedMember() {
        // Registers a new member with PointsServer, then stores its id and both app keys in
        // brand_pref, so the app starts as that member.
        PointsServer.Member m = server.newMember();
        brand().edit().putString("id", m.getAppId()).commit();
        CommonUtilities.setAppKey(brand(), new AppKey(m.appKey1, m.appKey2));
        return m;
    }

    protected MainActivity startMain(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the activity is fully
        // shown when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lets background tasks and the main looper run until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // Polls for up to 15 seconds. Each round idles the main looper so posted callbacks run,
        // checks the condition, then sleeps 20 ms so background threads can advance. On timeout
        // the condition is checked once more before failing.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Calls a method of the JavaScript interface the activity registered under that name, as the page would. */
    protected static Object page(MainActivity activity, String name, String method, Object... args) throws Exception {
        // Picks the first public method with that name and argument count that also carries
        // @JavascriptInterface, as the page could call it. Same-count overloads are taken in the
        // order getMethods returns. invoke only unboxes and widens, so arguments must already
        // match the parameter types. Exceptions thrown inside arrive wrapped in
        // InvocationTargetException.
        WebView webView = activity.findViewById(R.id.webView);
        Object target = shadowOf(webView).getJavascriptInterface(name);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    /** Waits until the main WebView has loaded a URL containing this part. */
    protected static void awaitPage(MainActivity activity, String part) {
        // The null check comes first because no URL may have loaded yet.
        await(() -> lastUrl(activity) != null && lastUrl(activity).contains(part));
    }

    /** How many requests for this path the stand-in has received so far. */
    protected long requests(String path) {
        // Counts exact path matches only, under the list's own lock; a path with a query string
        // appended is not counted.
        synchronized (server.requests) {
            return server.requests.stream().filter(path::equals).count();
        }
    }

    protected SharedPreferences brand() {
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences("brand_pref", 0);
    }

    protected static String lastUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        // Robolectric records the last string passed to loadUrl, including the javascript: URLs
        // the app uses to call into the page.
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static AlertDialog latestAlert() {
        // Returns null when no dialog has been shown, and throws ClassCastException if the latest
        // dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
