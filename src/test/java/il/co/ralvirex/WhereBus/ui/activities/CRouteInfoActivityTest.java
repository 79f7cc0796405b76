/*
 * Robolectric tests of the route screen. Most tests open it with the intent produced by tapping
 * route 12 in the Nearby list of the main activity that the rule launches, then wait for the stop
 * list to fill before checking headers, tabs, the stop spinner, timetable rows and the intents the
 * screen starts. The timetable tests drive the main looper by hand and click a weekend day button
 * until the expected trips appear, because server answers arrive on background threads and can
 * bring back today's view. The Bluetooth test first feeds GPS fixes along a trip of the transit
 * network, under a hand-set clock shared with the server, until storage records the current bus.
 * Some tests change process-wide state: the default time zone, granted permissions and the storage
 * singleton.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CBLEService;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CAltRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.util.CServerFE;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.CTransitNetwork;

@RunWith(RobolectricTestRunner.class)
public class CRouteInfoActivityTest {
    /**
     * The rule gives each test a host that launches the main activity, exposes the server and
     * provides the waiting and text helpers used below.
     */
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    /** Taps route 12 at Central Terminal in the Nearby list: the intent that opens the route screen. */
    private Intent routeIntentFromTheNearbyList() throws Exception {
        Activity pMain = m_pHost.launchMainActivity();
        // The title being sought joins the route number, the inter-city label resource and the
        // destination city. find returns the first view whose text contains it.
        View pTitle = find(pMain.getWindow().getDecorView(), "12 " + pMain.getString(R.string.inter_city_bus_label) + " Gan Tamar");
        // The match is a text view inside the list item, so the walk climbs parents until it
        // reaches the item layout that takes the click.
        while (pTitle.getId() != R.id.li_route_name_alpha_layout)
            pTitle = (View) pTitle.getParent();
        pTitle.performClick();
        // getNextStartedActivity consumes the recorded intent. Checking its class ensures the tap
        // opened the route screen and not some other screen.
        Intent pIntent = shadowOf(pMain).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pIntent.getComponent().getClassName());
        return pIntent;
    }

    @Test
    public void stopsPageShowsTheRouteWithItsStopsInOrderSharesItAndKeepsItInRecents() throws Exception {
        // setup() runs the activity through create, start and resume, so the screen starts loading
        // its route at once.
        CRouteInfoActivity pActivity = Robolectric.buildActivity(CRouteInfoActivity.class, routeIntentFromTheNearbyList()).setup().get();
        View pScreen = pActivity.getWindow().getDecorView();
        // The stops come from the server off the main thread, so the checks below must wait until
        // the list has rows.
        assertTrue(CStandInHost.waitForList(pScreen, R.id.route_stops_recyclerView));

        assertEquals("12", text(pScreen, R.id.route_name));
        assertEquals("Tamar Transit", text(pScreen, R.id.company_name));
        assertEquals("Shaked", text(pScreen, R.id.origin_city));
        assertEquals("Gan Tamar", text(pScreen, R.id.dest_city));
        assertEquals(Arrays.asList("Harbor Gate", "Harbor Rd / Shell St", "Market Hall", "Central Terminal", "City Hall",
                "Pine Ave / Orchard St", "Gan Tamar Center"), CStandInHost.texts(pScreen, R.id.station_name));
        // stops and times only: the driver's trips page is not there without driver mode
        assertEquals(2, ((TabLayout) pScreen.findViewById(R.id.tabs)).getTabCount());
        // The recent-routes entry is keyed by the GTFS ID "10120", while the share link further
        // down carries route ID 120.
        assertNotNull(EBStorageManager.getInstance(pActivity).findRecentRouteEntry("10120"));
        // the route's trips of the last week, as a table
        pScreen.findViewById(R.id.latest_route_stats_btn).performClick();
        WebView pStats = pScreen.findViewById(R.id.latestStatsWebView);
        assertEquals(View.VISIBLE, pStats.getVisibility());
        // The stats page is loaded as base64 data. After decoding, the regex needs an element with
        // id LRSTripsCount that holds a positive count with no leading zero. (?s) lets .* run
        // across line breaks.
        assertTrue(new String(Base64.decode(shadowOf(pStats).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8).matches("(?s).*id=\"LRSTripsCount\">[1-9]\\d*<.*"));

        pScreen.findViewById(R.id.route_share_btn).performClick();
        // The share button starts a chooser, and the text to share is carried by the intent nested
        // in its EXTRA_INTENT.
        Intent pShare = shadowOf(pActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(pShare.getStringExtra(Intent.EXTRA_TEXT).endsWith("action=showRouteMap&routeID=120"));
    }

    @Test
    public void aRouteTheServerNoLongerKnowsOpensTheAlternativesOfItsLine() throws Exception {
        // as a route kept from an earlier timetable, e.g. among the recent routes: its GTFS ID is gone from the server
        Intent pIntent = routeIntentFromTheNearbyList().putExtra("routeGTFSID", "10129");
        CRouteInfoActivity pActivity = Robolectric.buildActivity(CRouteInfoActivity.class, pIntent).setup().get();
        // The screen finishes itself once the route proves unknown. The loop below then drains
        // started intents until it reaches the alternatives screen.
        assertTrue(CStandInHost.waitFor(pActivity::isFinishing));
        Intent pStarted;
        do
            pStarted = shadowOf(pActivity).getNextStartedActivity();
        while (!pStarted.getComponent().getClassName().equals(CAltRoutesActivity.class.getName()));
        assertEquals("12", pStarted.getStringExtra("routeName"));
        String[] pAlts = pStarted.getStringArrayExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY);
        assertEquals(1, pAlts.length);
        CAltRoute pAlt = new CAltRoute();
        // fromString parses the serialized form of an alternative. The single entry must be the
        // current route, 10120.
        pAlt.fromString(pAlts[0]);
        assertEquals("10120", pAlt.getRouteGTFSID());
    }

    @Test
    public void timesPageShowsTheTimetableOfTheBoardingStopOrOfAnotherStopForTheChosenDay() throws Exception {
        CRouteInfoActivity pActivity = Robolectric.buildActivity(CRouteInfoActivity.class, routeIntentFromTheNearbyList()).setup().get();
        View pScreen = pActivity.getWindow().getDecorView();
        assertTrue(CStandInHost.waitForList(pScreen, R.id.route_stops_recyclerView));
        ((TabLayout) pScreen.findViewById(R.id.tabs)).getTabAt(1).select();
        Spinner pStops = pScreen.findViewById(R.id.stops_spinner);
        // Spinner entries read "position. name <code>". Central Terminal, the fourth stop and the
        // one tapped in the Nearby list, comes preselected.
        assertEquals("4. Central Terminal <21001>", pStops.getSelectedItem());
        RecyclerView pTimes = pScreen.findViewById(R.id.stop_times_recyclerView);
        // today: route 12 is at Central Terminal 9 minutes after leaving Harbor Gate, each trip with its bus
        waitForTodaysTrips(pTimes, ":09");
        String sFirstDeparture = CStandInHost.texts(pTimes.getChildAt(0), R.id.departure_time).get(0);
        // The bus of each trip is "32-120-" followed by the departure time without its colon. For
        // example, a departure at 07:40 would show 32-120-0740.
        assertEquals(Arrays.asList("32-120-" + sFirstDeparture.replace(":", "")), CStandInHost.texts(pTimes.getChildAt(0), R.id.vehicle_ref));

        // on Fridays and Saturdays it leaves every 12 minutes from 00:00 to 23:48: 120 trips
        showFridayOrSaturday(pScreen, "00:09");
        // 24 h × 60 / 12 = 120 trips, the first leaving at 00:00 and the last at 23:48.
        assertEquals(120, pTimes.getAdapter().getItemCount());
        assertEquals(Arrays.asList("00:00"), CStandInHost.texts(pTimes.getChildAt(0), R.id.departure_time));

        // and reaches Gan Tamar Center 19 minutes after leaving
        pStops.setSelection(6);
        waitForTodaysTrips(pTimes, ":19");
        showFridayOrSaturday(pScreen, "00:19");
        assertEquals(120, pTimes.getAdapter().getItemCount());
    }

    // live times of today that come after the rider moved on stay off the screen: off another day's timetable,
    // and off the first stop's, which has no live times of its own
    @Test
    public void todaysLiveTimesThatComeLateStayOffAnotherDayAndTheFirstStop() throws Exception {
        CRouteInfoActivity pActivity = Robolectric.buildActivity(CRouteInfoActivity.class, routeIntentFromTheNearbyList()).setup().get();
        View pScreen = pActivity.getWindow().getDecorView();
        assertTrue(CStandInHost.waitForList(pScreen, R.id.route_stops_recyclerView));
        ((TabLayout) pScreen.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView pTimes = pScreen.findViewById(R.id.stop_times_recyclerView);
        waitForTodaysTrips(pTimes, ":09");
        // A day other than today is shown first, so the stop changes below happen while that day
        // is selected.
        View pWeekend = weekendButton(pScreen);
        pWeekend.performClick();
        Spinner pStops = pScreen.findViewById(R.id.stops_spinner);
        TextView pDay = pScreen.findViewById(R.id.day_label);
        BooleanSupplier pTodayShown = () -> pDay.getText().toString().equals(pActivity.getString(R.string.today));
        View pLiveColumn = pScreen.findViewById(R.id.next_bus_title_layout);

        // another stop: once its timetables are in, today is shown and its live times are asked for; then another day is picked
        pStops.setSelection(4, false);
        // runUntil runs one main-thread task at a time, so the test can act in the gap after today
        // is shown and before the live times are answered.
        runUntil(pTodayShown);
        pWeekend.performClick();
        // answered delivers the late live-time answer only after the other day has been picked.
        // The live column must stay hidden and the weekend's 120 trips must remain.
        answered();
        assertEquals(View.INVISIBLE, pLiveColumn.getVisibility());
        assertTrue(CStandInHost.waitFor(() -> pTimes.getAdapter().getItemCount() == 120));

        // and again, but then the first stop is picked
        pStops.setSelection(5, false);
        runUntil(pTodayShown);
        // Position 0 is Harbor Gate, the first stop, chosen while that stop's live-time request is
        // still pending.
        pStops.setSelection(0, false);
        answered();
        // the first stop's own timetable: each trip is there when it leaves
        assertTrue(CStandInHost.waitFor(() -> pTimes.getChildCount() > 0
                && CStandInHost.texts(pTimes.getChildAt(0), R.id.arrival_time).equals(CStandInHost.texts(pTimes.getChildAt(0), R.id.departure_time))));
        assertEquals(View.INVISIBLE, pLiveColumn.getVisibility());
    }

    /** Runs the main thread's work one task at a time, the server's answers coming in between, until pDone. */
    private static void runUntil(BooleanSupplier pDone) throws InterruptedException {
        // The loop is capped at 10000 rounds of at least 1 ms each. The sleep gives background
        // threads time to post their answers between tasks.
        for (int i = 0; i < 10000 && !pDone.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        // If the cap is reached first, this assertion fails the test.
        assertTrue(pDone.getAsBoolean());
    }

    /** Lets every request sent so far be answered, and the answers handled. */
    private static void answered() throws InterruptedException {
        // The cast relies on CServerFE's executor being a ThreadPoolExecutor. Both the running
        // count and the queue are checked, because a request may be waiting or already in
        // progress.
        ThreadPoolExecutor pRequests = (ThreadPoolExecutor) CServerFE.getExecutor();
        while (pRequests.getActiveCount() > 0 || !pRequests.getQueue().isEmpty())
            Thread.sleep(5);
        // idle then runs every main-looper task that the finished requests posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // after the day's last trip has left a stop, its row offers a new alert and shows none as set
    @Test
    public void aStopWithNoMoreTripsTodayShowsOnlyTheAddAlertIcon() throws Exception {
        // The route intent is taken from the Nearby list before the time zone changes, so that
        // list is built under the real clock.
        Intent pIntent = routeIntentFromTheNearbyList();
        // The default time zone is JVM-wide, so it is saved here and restored in finally;
        // otherwise later tests would also see 23:55.
        TimeZone pZone = TimeZone.getDefault();
        // the device's clock at 23:55, after the last trips of the day (23:50, or 23:48 at weekends) left Harbor Gate
        int nOffset = Math.floorMod(23 * 60 + 55 - (int) (System.currentTimeMillis() / 60000 % 1440), 1440);
        // Offsets above 720 are made negative to stay within ±12 h. For example, 835 becomes −605,
        // that is UTC−10:05, and 10:00 UTC is then 23:55.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((nOffset > 720 ? nOffset - 1440 : nOffset) * 60)));
        try {
            CRouteInfoActivity pActivity = Robolectric.buildActivity(CRouteInfoActivity.class, pIntent).setup().get();
            assertTrue(CStandInHost.waitForList(pActivity.getWindow().getDecorView(), R.id.route_stops_recyclerView));
            View pRow = find(pActivity.getWindow().getDecorView(), "Harbor Gate");
            while (pRow.getId() != R.id.station_li)
                pRow = (View) pRow.getParent();
            // isShown needs the icon and all of its ancestors to be visible.
            assertTrue(pRow.findViewById(R.id.bus_alert_icon_inactive).isShown());
            assertFalse(pRow.findViewById(R.id.bus_alert_icon_active).isShown());
        } finally {
            TimeZone.setDefault(pZone);
        }
    }

    @Test
    public void theAlternativesButtonOpensTheOtherDirectionsOfTheLine() throws Exception {
        CRouteInfoActivity pActivity = Robolectric.buildActivity(CRouteInfoActivity.class, routeIntentFromTheNearbyList()).setup().get();
        View pScreen = pActivity.getWindow().getDecorView();
        assertTrue(CStandInHost.waitForList(pScreen, R.id.route_stops_recyclerView));
        View pButton = pScreen.findViewById(R.id.more_routes_button);
        assertTrue(pButton.isShown());

        pButton.performClick();
        Intent pAlternatives = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(CAltRoutesActivity.class.getName(), pAlternatives.getComponent().getClassName());
        // The alternatives screen gets the current route's GTFS ID and a list with one other
        // direction.
        assertEquals("10120", pAlternatives.getStringExtra("routeGTFSID"));
        assertEquals(1, pAlternatives.getStringArrayExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY).length);
    }

    @Test
    public void aStopRowsPayButtonOpensThePaymentPageForTheRideToThatStop() throws Exception {
        CRouteInfoActivity pActivity = Robolectric.buildActivity(CRouteInfoActivity.class, routeIntentFromTheNearbyList()).setup().get();
        View pScreen = pActivity.getWindow().getDecorView();
        assertTrue(CStandInHost.waitForList(pScreen, R.id.route_stops_recyclerView));
        View pRow = find(pScreen, "Gan Tamar Center");
        while (pRow.getId() != R.id.station_li)
            pRow = (View) pRow.getParent();
        pRow.findViewById(R.id.pay_app_btn).performClick();
        // The payment page is not started at once by the click, so the test waits until a started
        // activity is recorded.
        assertTrue(CStandInHost.waitFor(() -> shadowOf(pActivity).peekNextStartedActivity() != null));

        Intent pPay = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pPay.getAction());
        assertEquals("/pay", pPay.getData().getPath());
        assertEquals("120", pPay.getData().getQueryParameter("routeID"));
        // Only the digits of the row's station code are kept. A code shown as <21001> would become
        // 21001, which must be the ride's destination.
        assertEquals(CStandInHost.texts(pRow, R.id.station_code).get(0).replaceAll("\\D", ""), pPay.getData().getQueryParameter("to"));
    }

    @Test
    public void ridingABusWithBluetoothOnTheScanButtonStartsTheBeaconService() throws Exception {
        // Both Bluetooth permissions are granted and the adapter is enabled, so the screen can
        // offer the scan button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        m_pHost.launchMainActivity();
        CTransitNetwork.CTrip pTrip = rideLineFive();

        // Only the route ID of the ride is passed, with no GTFS ID and no other extras.
        Intent pIntent = new Intent().putExtra("routeID", pTrip.m_pRoute.m_RouteID);
        CRouteInfoActivity pActivity = Robolectric.buildActivity(CRouteInfoActivity.class, pIntent).setup().get();
        View pButton = pActivity.findViewById(R.id.to_bt_scan_page);
        // The scan button becomes visible only after the screen has finished its asynchronous
        // work.
        assertTrue(CStandInHost.waitFor(() -> pButton.getVisibility() == View.VISIBLE));
        pButton.performClick();
        Intent pScan = shadowOf(pActivity).getNextStartedActivity();
        // The scan page is the main menu started with the action showBTScan.
        assertEquals(CMainMenuActivity.class.getName(), pScan.getComponent().getClassName());
        assertEquals("showBTScan", pScan.getAction());

        // the rider agrees to the beacon monitoring
        CMainMenuActivity pMenu = Robolectric.buildActivity(CMainMenuActivity.class, pScan).setup().get();
        // The positive button of the latest dialog is the rider's consent. Idling the looper lets
        // the menu act on it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CBLEService.class.getName(), shadowOf(pMenu).getNextStartedService().getComponent().getClassName());
    }

    // looking up a stop's next scheduled time leaves its timetable as it was, so later stops can be matched to it
    @Test
    public void theNextScheduledTimeLeavesTheStopsTimetableAsItWas() {
        // A stop whose timetable string holds 00:00 and 23:59.
        CRouteStop pStop = new CRouteStop("Central Terminal", "21001", 1, null, "00:00,23:59", 0);
        // The next time is looked up for entry 1, after which entry 0 must still read 0 minutes,
        // the 00:00 trip.
        pStop.getTimeToDisplay(1);
        assertEquals(0, pStop.getScheduledTimeMinutes(0));
    }

    @Test
    public void aRiderWhoRefusesTheScanPermissionGetsNoBeaconServiceAndTheConsentCountsAsCancelled() {
        // Only the scan permission is denied, so the menu must ask for it after consent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        CMainMenuActivity pMenu = Robolectric.buildActivity(CMainMenuActivity.class, new Intent("showBTScan")).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the system asks the rider, who refuses
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_SCAN }, shadowOf(pMenu).getLastRequestedPermission().requestedPermissions);
        // The request code the menu used is fed back with a denial, as the system would deliver
        // the rider's refusal.
        pMenu.onRequestPermissionsResult(shadowOf(pMenu).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.BLUETOOTH_SCAN }, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(pMenu).getNextStartedService());
        assertTrue(pMenu.isFinishing());
        // The stored item, read with 0 as its default, must now be 1.
        assertEquals(1, CWhereBusApp.localStorageGetItem("BLEMonitoringCancelled", 0));
    }

    /**
     * Rides line 5's first trip after 10:00 next Monday, the stand-in's clock set to each fix: a fix every 10 s where
     * its bus is, until the app takes that bus for the bus it is on.
     */
    private CTransitNetwork.CTrip rideLineFive() throws Exception {
        // The network model is read from a path relative to the working directory.
        CTransitNetwork pWorld = new CTransitNetwork(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/transit-network.json")), StandardCharsets.UTF_8)));
        // A one-element array lets the anonymous Clock read the time that the loop below advances.
        long[] pNow = { 0 };
        Clock pClock = new Clock() {
            @Override public ZoneId getZone() { return ZoneId.systemDefault(); }
            // withZone returns the same clock, so the zone passed in is ignored.
            @Override public Clock withZone(ZoneId pZone) { return this; }
            @Override public Instant instant() { return Instant.ofEpochMilli(pNow[0]); }
        };
        pWorld.setClock(pClock);
        // The same clock drives the network model and the server, so both place the bus at the
        // same moment.
        m_pHost.server().setClock(pClock);
        // TemporalAdjusters.next gives a Monday strictly after today, so the ride follows a
        // weekday timetable whatever today is.
        LocalDate pMonday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        // Departures are in minutes, so 600 means 10:00. get() throws if no trip of route 10051
        // leaves that late.
        CTransitNetwork.CTrip pTrip = pWorld.trips(pWorld.route("10051"), pMonday).stream().filter(t -> t.m_Departure >= 600).findFirst().get();
        LocationManager pLocations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        EBStorageManager pStorage = EBStorageManager.getInstance(RuntimeEnvironment.getApplication());
        // The ride starts 30 s after the trip's departure and moves 10 s per fix until storage
        // reports a current bus.
        for (pNow[0] = pWorld.instant(pMonday, pTrip.m_Departure) + 30000; pStorage.getCurrentBusInfo() == null; pNow[0] += 10000) {
            CTransitNetwork.CVehicle pBus = pWorld.place(pTrip, pNow[0]);
            // place returns null once the trip is over, which ends the test with this message.
            assertNotNull("the ride ended before the app knew its bus", pBus);
            Location pFix = new Location(LocationManager.GPS_PROVIDER);
            pFix.setLatitude(pBus.m_Lat);
            pFix.setLongitude(pBus.m_Lon);
            pFix.setAccuracy(5);
            pFix.setTime(pNow[0]);
            // The fix is stamped with the device's current elapsed realtime, alongside the
            // hand-set wall-clock time.
            pFix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(pLocations).simulateLocation(pFix);
            // Ten idles of 1 s move the looper's clock by the same 10 s as the fix step. The short
            // sleeps let background threads run.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(20);
            }
        }
        assertEquals(pTrip.vehicleRef(), pStorage.getCurrentBusInfo().getVehicleRef());
        return pTrip;
    }

    /** Waits for today's trips at the chosen stop, the first one's bus shown. */
    private static void waitForTodaysTrips(RecyclerView pTimes, String sMinute) throws InterruptedException {
        // The first row must arrive at the given minute, such as ":09" at Central Terminal, and
        // must already show its bus.
        assertTrue(CStandInHost.waitFor(() -> pTimes.getChildCount() > 0 && CStandInHost.texts(pTimes.getChildAt(0), R.id.arrival_time).get(0).endsWith(sMinute)
                && !CStandInHost.texts(pTimes.getChildAt(0), R.id.vehicle_ref).isEmpty()));
    }

    @Test
    public void onResumeTheVehicleIsReidentifiedAndTheScreenMovesToTheRouteItServesNow() throws Exception {
        // busOnTheRoad supplies a bus that the host reports as driving now.
        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBus = CStandInHost.busOnTheRoad();
        // The other of routes 51 and 120 is picked, so the screen opens on a route that the bus
        // does not serve.
        long nOtherRoute = pBus.getRouteID() == 51 ? 120 : 51;
        Intent pIntent = new Intent().putExtra("routeID", nOtherRoute).putExtra("autoStartDriverMode", true)
                .putExtra("autoStartByVehicleRef", true).putExtra("vehicleRef", pBus.getVehicleRef());
        ActivityController<CRouteInfoActivity> pController = Robolectric.buildActivity(CRouteInfoActivity.class, pIntent).setup();
        CRouteInfoActivity pActivity = pController.get();
        assertTrue(CStandInHost.waitForList(pActivity.getWindow().getDecorView(), R.id.route_stops_recyclerView));

        // The pause and resume are what make the screen identify the vehicle again and move to the
        // route it serves.
        pController.pause().resume();
        assertTrue(CStandInHost.waitFor(pActivity::isFinishing));
        Intent pStarted;
        do
            pStarted = shadowOf(pActivity).getNextStartedActivity();
        while (!pStarted.getComponent().getClassName().equals(CRouteInfoActivity.class.getName()));
        // The new screen gets the bus's real route, its vehicle ref and driver mode again.
        assertEquals((long) pBus.getRouteID(), pStarted.getLongExtra("routeID", 0));
        assertEquals(pBus.getVehicleRef(), pStarted.getStringExtra("vehicleRef"));
        assertTrue(pStarted.getBooleanExtra("autoStartDriverMode", false));
    }

    /**
     * Taps the day button of the coming Friday (of tomorrow when today is Friday) until the first trip arrives at
     * sFirstArrival: today's trips of a newly chosen stop can still come in after a tap and bring back today's view.
     */
    private static void showFridayOrSaturday(View pScreen, String sFirstArrival) throws InterruptedException {
        View pWeekend = weekendButton(pScreen);
        RecyclerView pTimes = pScreen.findViewById(R.id.stop_times_recyclerView);
        // Each failed check clicks the day button again, because today's trips of a newly chosen
        // stop may arrive after a click and replace the chosen day. The check ends when the first
        // arrival and the count of 120 match.
        assertTrue(CStandInHost.waitFor(() -> {
            if (CStandInHost.texts(pTimes.getChildAt(0), R.id.arrival_time).contains(sFirstArrival) && pTimes.getAdapter().getItemCount() == 120)
                return true;
            pWeekend.performClick();
            return false;
        }));
    }

    /** The day button of the next Friday, or of Saturday when today is Friday. */
    private static View weekendButton(View pScreen) {
        ViewGroup pDays = pScreen.findViewById(R.id.week_days_layout);
        List<View> pButtons = new ArrayList<>();
        for (int i = 0; i < pDays.getChildCount(); i++)
            if (pDays.getChildAt(i).getId() == R.id.single_day_layout)
                pButtons.add(pDays.getChildAt(i));
        // Calendar numbers days from Sunday = 1 to Saturday = 7, so this counts the days until
        // Friday. On a Tuesday (3) it gives (6 − 3 + 7) % 7 = 3, the fourth button. On a Friday it
        // gives 0, and button 1, Saturday, is used.
        int nFriday = (Calendar.FRIDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
        return pButtons.get(nFriday == 0 ? 1 : nFriday);
    }

    private static String text(View pScreen, int nId) {
        // The view with the given id is cast to TextView.
        return ((TextView) pScreen.findViewById(nId)).getText().toString();
    }

    private static View find(View pRoot, String sText) {
        ArrayList<View> pFound = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains sText, ignoring case.
        pRoot.findViewsWithText(pFound, sText, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + sText, pFound.isEmpty());
        // When several views match, the first in traversal order is used.
        return pFound.get(0);
    }
}
