/*
 * Exercises the location and beacon side of the app. This covers saving shop master data,
 * registering geofences around a location fix, handling geofence enter, exit and error events in
 * GeofenceTransitionsIntentService, decoding beacon advertisements, acting on beacon scans and
 * sending notice history to the server. Tests share one database through DatabaseOpenHelper's
 * instance and read what the test server records: requests, notice history, visit points and
 * member points. Geofence tests follow a fixed order: masterData saves shops and a logged-in
 * member, registerGeofencesNear registers fences and simulates a fix, and transition delivers an
 * event and runs the service's handler.
 */
package jp.jalbenor.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import jp.jalbenor.members.db.DatabaseOpenHelper;
import jp.jalbenor.members.db.MasterAdapter;
import jp.jalbenor.members.db.dao.BeaconNotificationHisDao;
import jp.jalbenor.members.db.dao.BeaconNotificationHisTransFilDao;
import jp.jalbenor.members.db.dao.ShopDao;
import jp.jalbenor.members.stub.PointsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Master download, geofences, geofence enter/exit, beacons, notices and app state. */
public class RegionJobsTest extends AppTestBase {

    private Application app() {
        return (Application) context;
    }

    /**
     * Opens a writable database from DatabaseOpenHelper's shared instance, so the DAOs here read
     * the same rows the app writes.
     */
    private SQLiteDatabase db() {
        return DatabaseOpenHelper.getInstance(context).getWritableDatabase();
    }

    /** Saves the stand-in's master data through the app's MasterAdapter, as the download does. */
    private PointsServer.Member masterData() throws Exception {
        // Grants fine location first. Reads the master JSON from the file named by the stub.data
        // system property and saves it with MasterAdapter, then stores a member and records its id
        // as the logged-in member id in the default preferences.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new MasterAdapter(context, new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8))).save();
        PointsServer.Member member = storedMember();
        CommonUtilities.setLoginMemberId(PreferenceManager.getDefaultSharedPreferences(context), member.memberId);
        return member;
    }

    private static Location at(double latitude, double longitude) {
        // A GPS-provider location with only latitude and longitude set, which is all the geofence
        // and fix code here reads.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private void registerGeofencesNear(Location location) {
        // Connects a client with the location services API and asks GeofenceHandler to update the
        // geofences. It then simulates a fix at the given point; idling the looper lets that fix
        // reach its listeners, which register the fences near it.
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        client.connect();
        new GeofenceHandler(context, client).updateGeofence();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a transition through the stand-in and runs the service Android would start for it. */
    private void transition(int transition, String shopId) throws Exception {
        // After the event is delivered, started services are taken in order until the geofence
        // service's intent appears, because a beacon monitoring start may be queued ahead of it.
        LocationServices.GeofencingApi.deliver(context, transition, shopId);
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();   // passes beacon monitoring started before
        } while (!intent.getComponent().getClassName().equals(GeofenceTransitionsIntentService.class.getName()));
        handle(intent);
    }

    private void handle(Intent intent) throws Exception {
        assertEquals(GeofenceTransitionsIntentService.class.getName(), intent.getComponent().getClassName());
        // Builds the IntentService and calls its protected onHandleIntent by reflection on the
        // test thread, so the handling is finished when this returns. The assert above stops
        // another service's intent from being run here.
        IntentService service = Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().get();
        java.lang.reflect.Method onHandle = GeofenceTransitionsIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandle.setAccessible(true);
        onHandle.invoke(service, intent);
    }

    private long notices(int shopId) {
        // Counts history records for one shop by comparing SHOP_ID as text. The count is taken
        // while holding the list's own lock, since awaits poll it while the app sends history.
        synchronized (server.notificationHistory) {
            return server.notificationHistory.stream().filter(r -> String.valueOf(shopId).equals(r.optString("SHOP_ID"))).count();
        }
    }

    @Test
    public void beaconsOnDownloadsTheMasterDataThenRegistersTheNearestShopsAndStartsBeacons() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The server reports the beacon function as on, so the login that follows downloads master
        // data and starts beacon monitoring.
        server.beaconFunctionSetting = "1";
        pushAsked(false);
        PointsServer.Member member = storedMember();
        MainActivity main = startMain(new Intent());
        awaitPage(main, "viewPurchaseHisList");
        // The member id is passed wrapped as xx + app id + yy, the same form used for the stored
        // id preference.
        page(main, "regist", "updateMemberId", "xx" + member.getAppId() + "yy");

        // Waits until the member id is stored, the progress bar is hidden and a service has been
        // started; all 22 shops are saved by then.
        await(() -> CommonUtilities.getLoginMemberId(PreferenceManager.getDefaultSharedPreferences(context)) == member.memberId
                && main.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE
                && shadowOf(main).peekNextStartedService() != null);
        assertEquals(22, new ShopDao(db()).findAll().size());
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // the location fix registers the 20 shops nearest to it
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A fix here registers 20 of the 22 shops. Shops 1 and 2 are left out, being the two not
        // among the 20 nearest this point.
        shadowOf(locationManager).simulateLocation(at(35.8900, 139.7600));
        shadowOf(Looper.getMainLooper()).idle();
        List<Geofence> geofences = LocationServices.GeofencingApi.getGeofences();
        assertEquals(20, geofences.size());
        assertFalse(geofences.stream().anyMatch(g -> g.getRequestId().equals("1") || g.getRequestId().equals("2")));

        // Switching region monitoring off removes every registered geofence.
        page(main, "regionMonitoring", "disable");
        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());
    }

    @Test
    public void openedFromSplashWhileLoggedInTheBeaconCheckRunsTheMasterDownload() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server.beaconFunctionSetting = "1";
        pushAsked(false);
        storedMember();
        MyApplication.getInstance().setLoggedIn(true);
        // The request count is taken first, so the wait sees a new download. The runMasterDownload
        // extra, together with the logged-in flag, is what makes MainActivity start it.
        long downloads = requests("/myPoint/coupon/viewGetShopBeaconList");
        MainActivity main = startMain(new Intent().putExtra("runMasterDownload", true));
        await(() -> requests("/myPoint/coupon/viewGetShopBeaconList") > downloads && main.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE
                && shadowOf(main).peekNextStartedService() != null);
        assertEquals(22, new ShopDao(db()).findAll().size());
        // The logged-in flag lives on the application instance, so it is cleared here to keep it
        // from affecting other tests.
        MyApplication.getInstance().setLoggedIn(false);
    }

    @Test
    public void enteringAShopInTheForegroundShowsTheNoticeStoresAndSendsItsHistoryAndStartsBeacons() throws Exception {
        PointsServer.Member member = masterData();
        registerGeofencesNear(at(35.68, 139.76));
        // With Splash set up, an enter starts the dialog activity. In the background test below,
        // with no activity, a status bar notice is posted instead.
        Robolectric.buildActivity(Splash.class).setup();
        long before = notices(1);

        // One enter has several results: a dialog intent, a local history row for shop 1, a beacon
        // monitoring start, Geofencing marked as entering, and state ENTER saved for request id
        // "1" in the Geofencing preferences. The server also receives one history record for this
        // member.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        Intent dialog = shadowOf(app()).getNextStartedActivity();
        assertEquals(RegionNotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("お知らせがあります。\nお知らせを確認しますか？", dialog.getStringExtra("message"));
        assertEquals(1, (int) new BeaconNotificationHisDao(db()).findByShopIdOfLatestUpdate(1).getShopId());
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(Geofencing.getInstance().isEntering());
        assertEquals(GeofenceModel.State.ENTER, GeofenceModel.deserialize(context.getSharedPreferences(
                Geofencing.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString("1", null)).getState());
        await(() -> notices(1) == before + 1);
        assertTrue(server.notificationHistory.stream().anyMatch(r -> r.optInt("MEMBER_ID") == member.memberId));

        // within the shop action's interval no second notice
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void inTheBackgroundAStatusNoticeIsPostedAndUnsentHistoryIsQueuedThenSentAlong() throws Exception {
        masterData();
        registerGeofencesNear(at(35.68, 139.76));
        // With the server failing, the history send fails and the record stays in the trans-fil
        // queue. The single notification's tap intent opens Splash with the coupon detail URL for
        // shop 2.
        server.failing = true;
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "2");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("url").startsWith("https://shop-portal.example/myPoint/couponDetail/viewCouponDetail?shopId=2"));
        BeaconNotificationHisTransFilDao queue = new BeaconNotificationHisTransFilDao(db());
        await(() -> queue.findAll().size() == 1);

        server.failing = false;
        long before = notices(2);
        // Once the server works again, the next enter, for shop 1, also sends the queued shop 2
        // record, leaving the queue empty.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        await(() -> queue.findAll().isEmpty() && notices(2) == before + 1);
    }

    @Test
    public void expiredNewsIsNotNoticedAndLeavingTheLastFenceWithNoActivityStopsBeacons() throws Exception {
        masterData();
        registerGeofencesNear(at(35.68, 139.76));
        // Shop 3's news has expired, so no notification is posted. The beacon start is taken off
        // the list so the stop below can be checked on its own.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "3");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(app()).getNextStartedService();

        // Leaving the only entered fence clears the entering state and, with no activity open,
        // stops beacon monitoring.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "3");
        assertFalse(Geofencing.getInstance().isEntering());
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // An error event is handled by the same service and also stops beacon monitoring.
        LocationServices.GeofencingApi.deliverError(context, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        handle(shadowOf(app()).getNextStartedService());
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with UUID, major, minor and measured power. */
    static byte[] advertisement(int minor) {
        // Fills a 62-byte record. It holds the fixed 9-byte head, 16 UUID bytes parsed from hex
        // pairs into indexes 9 to 24, major 1 big-endian at 25 and 26, minor big-endian at 27 and
        // 28, and measured power -59 at 29; the rest stays zero. For example, minor 3 gives bytes
        // 0x00 and 0x03, and minor 300 gives 0x01 and 0x2C.
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String uuid = "b9407f30f5f8466eaff925556b57fe6d";
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuid.substring(i * 2, i * 2 + 2), 16);
        }
        record[25] = 0;
        record[26] = 1;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    @Test
    public void beaconsGiveNoticesVisitPointsAndPurchasePointsWithinRange() throws Exception {
        PointsServer.Member member = masterData();
        Robolectric.buildActivity(Splash.class).setup();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth must be on before the service starts so it registers an LE scan callback. The
        // test takes that callback from the adapter and feeds it records directly.
        shadowOf(adapter).setEnabled(true);
        ServiceController<BeaconMonitoringService> controller = Robolectric.buildService(BeaconMonitoringService.class).create().startCommand(0, 1);
        try {
            BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
            android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

            // The RSSI passed with each record sets the distance against the -59 measured power.
            // At -95, minor 2 is out of range and starts nothing. At -59, about 1 m, minor 1
            // starts the notice dialog.
            scan.onLeScan(device, -95, advertisement(2));   // event beacon, about 35 m away
            assertNull(shadowOf(app()).getNextStartedActivity());
            scan.onLeScan(device, -59, advertisement(1));   // news beacon, 1 m
            assertEquals("お知らせがあります。\nお知らせを確認しますか？", shadowOf(app()).getNextStartedActivity().getStringExtra("message"));

            scan.onLeScan(device, -76, advertisement(3));   // visit point beacon, 7 m: beyond its 5 m
            // Each sleep of 1.1 s puts more than a second between scans of minor 3 before the next
            // one is expected to act.
            Thread.sleep(1100);
            server.failing = true;                           // a failed login grants nothing and starts no wait
            long logins = requests("/myPoint/login/login");
            // In range but with the server failing, this scan makes a login request that grants
            // nothing. After recovery, the next scan records member:301:2 as a visit point and
            // starts the point-granted message.
            scan.onLeScan(device, -59, advertisement(3));
            await(() -> requests("/myPoint/login/login") > logins);
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idle();
            server.failing = false;
            scan.onLeScan(device, -59, advertisement(3));
            await(() -> server.visitPoints.contains(member.memberId + ":301:2"));
            await(() -> "ポイントを付与しました".equals(lastStartedMessage()));

            // A scan of minor 4 adds purchase points, bringing the member's total to 60.
            scan.onLeScan(device, -59, advertisement(4));   // purchase point beacon
            await(() -> member.points == 60);
            await(() -> "ポイントを付与しました".equals(lastStartedMessage()));

            Thread.sleep(1100);
            scan.onLeScan(device, -59, advertisement(3));   // within the visit interval: not sent again
            await(() -> true);
            // The repeated minor 3 scan falls inside the visit interval, so exactly one visit
            // record exists for the member.
            assertEquals(1, server.visitPoints.stream().filter(v -> v.startsWith(member.memberId + ":")).count());
        } finally {
            // Destroying the service in finally ends its scan even when an assertion fails.
            controller.destroy();
        }
    }

    private String lastStartedMessage() {
        // Consumes the next started activity intent and returns its message extra, or null when no
        // activity was started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("message");
    }

    @Test
    public void aMalformedAdvertisementIsRefusedAndDistanceComesFromMeasuredPower() throws Exception {
        byte[] broken = advertisement(1);
        // Altering one head byte must make create throw BeaconDecodeException instead of returning
        // a beacon.
        broken[6] = 0x01;
        try {
            Beacon.create(-59, broken);
            throw new AssertionError("decoded a non-iBeacon frame");
        } catch (Beacon.BeaconDecodeException expected) {
            // refused
        }
        // An RSSI of -79 is 20 below the record's -59 and must give 10.0 m. The UUID comes back in
        // 8-4-4-4-12 lower-case form, and a beacon built from the same record at -40 must be
        // equal, so equality does not depend on RSSI.
        Beacon beacon = Beacon.create(-79, advertisement(3));
        assertEquals("b9407f30-f5f8-466e-aff9-25556b57fe6d", beacon.getProximityUUID());
        assertEquals(1, beacon.getMajor());
        assertEquals(3, beacon.getMinor());
        assertEquals(10.0, beacon.calculateDistance(), 0.01);
        assertEquals(beacon, Beacon.create(-40, advertisement(3)));
    }
}
