package il.co.ralvirex.WhereBus.ui.listFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.ui.activities.CLocationSearchActivity;
import il.co.ralvirex.WhereBus.ui.activities.CNearbyStopsMapActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.CTransitNetwork;

/** The Nearby tab: where the device is and what it is called, browsing the map, choosing a place, and the actions of its bar and rows. */
@RunWith(RobolectricTestRunner.class)
public class CNearbyStopsListFragmentTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private MainActivity m_pActivity;
    private View m_pScreen;

    @Before
    public void setUp() throws Exception {
        // the fix the app starts with is ten minutes old, so that the fixes the tests make now are new to it
        fix(CStandInHost.LATITUDE, CStandInHost.LONGITUDE, System.currentTimeMillis() - 600000);
    }

    private void launch() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        m_pScreen = m_pActivity.getWindow().getDecorView();
        assertTrue(CStandInHost.waitFor(() -> placeName().equals("Central Terminal, Shaked")));
    }

    private String placeName() {
        List<String> pTexts = CStandInHost.texts(m_pScreen, R.id.location_text);
        return pTexts.isEmpty() ? "" : pTexts.get(0);
    }

    private String firstStop() {
        List<String> pStops = CStandInHost.texts(m_pScreen.findViewById(R.id.list_recyclerView), R.id.station_name_main);
        return pStops.isEmpty() ? "" : pStops.get(0);
    }

    private CNearbyStopsListFragment nearby() {
        for (Fragment pFragment : m_pActivity.getSupportFragmentManager().getFragments())
            if (pFragment instanceof CNearbyStopsListFragment)
                return (CNearbyStopsListFragment) pFragment;
        throw new AssertionError("no Nearby tab");
    }

    /** A GPS fix now; the location manager hands the app at most one fix per 5 s of its clock. */
    private static void moveDevice(double nLatitude, double nLongitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fix(nLatitude, nLongitude, System.currentTimeMillis());
    }

    private static void fix(double nLatitude, double nLongitude, long nTime) {
        Location pLocation = new Location(LocationManager.GPS_PROVIDER);
        pLocation.setLatitude(nLatitude);
        pLocation.setLongitude(nLongitude);
        pLocation.setAccuracy(10);
        pLocation.setTime(nTime);
        pLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager pManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(pManager).simulateLocation(pLocation);
    }

    /** A finger drag on the map view from one pixel to another. */
    private static void drag(View pMapView, Point pFrom, Point pTo) {
        long nDown = SystemClock.uptimeMillis();
        pMapView.dispatchTouchEvent(MotionEvent.obtain(nDown, nDown, MotionEvent.ACTION_DOWN, pFrom.x, pFrom.y, 0));
        for (int i = 1; i <= 10; i++)
            pMapView.dispatchTouchEvent(MotionEvent.obtain(nDown, nDown + i * 16, MotionEvent.ACTION_MOVE,
                    pFrom.x + (pTo.x - pFrom.x) * i / 10f, pFrom.y + (pTo.y - pFrom.y) * i / 10f, 0));
        pMapView.dispatchTouchEvent(MotionEvent.obtain(nDown, nDown + 200, MotionEvent.ACTION_UP, pTo.x, pTo.y, 0));
    }

    // a new GPS fix far from the last one names the new place and lists the stops there
    @Test
    public void movingTheDeviceNamesTheNewPlaceAndListsItsStops() throws Exception {
        launch();
        assertEquals("Central Terminal, Shaked", firstStop());

        moveDevice(32.0805, 34.7830);
        assertTrue(CStandInHost.waitFor(() -> placeName().equals("North Park, Shaked") && firstStop().equals("North Park, Shaked")));
        assertEquals("North Park", EBStorageManager.getInstance(m_pActivity).getLatestGPSLocation().getName());
    }

    // a new radius chosen in Settings lists the stops within it once the user is back on the tab
    @Test
    public void backFromSettingsTheStopsWithinTheNewRadiusAreListed() throws Exception {
        ActivityController<MainActivity> pController = Robolectric.buildActivity(MainActivity.class).setup();
        m_pActivity = pController.get();
        m_pScreen = m_pActivity.getWindow().getDecorView();
        assertTrue(CStandInHost.waitFor(() -> listsStop("Olive Square")));
        assertFalse(listsStop("Cedar St / Library"));

        // 7 steps of 100 m reach the stop 567 m away
        PreferenceManager.getDefaultSharedPreferences(m_pActivity).edit().putInt(m_pActivity.getString(R.string.pref_radius_key), 7).commit();
        pController.pause().resume();
        moveDevice(CStandInHost.LATITUDE, CStandInHost.LONGITUDE);
        assertTrue(CStandInHost.waitFor(() -> listsStop("Cedar St / Library")));
    }

    private boolean listsStop(String sName) {
        return CStandInHost.texts(m_pScreen.findViewById(R.id.list_recyclerView), R.id.station_name_main).stream().anyMatch(s -> s.startsWith(sName));
    }

    // dragging the map puts another point under the centre pin; its name and its stops are shown, and GPS fixes wait
    @Test
    public void draggingTheMapShowsThePlaceUnderTheCentrePinAndHoldsOffGps() throws Exception {
        launch();
        CGoogleMapHandler pHandler = ReflectionHelpers.getField(nearby(), "m_pMapHandler");
        View pMapView = ReflectionHelpers.getField(nearby(), "m_pRouteMapView");
        GoogleMap pMap = pHandler.m_pMap;
        Point pPin = pMap.getProjection().toScreenLocation(new LatLng(CStandInHost.LATITUDE, CStandInHost.LONGITUDE));
        Point pOliveSquare = pMap.getProjection().toScreenLocation(new LatLng(32.0725, 34.7805));

        drag(pMapView, pOliveSquare, pPin);
        assertTrue(CStandInHost.waitFor(() -> placeName().equals("Olive Square, Shaked") && firstStop().equals("Olive Square, Shaked")));

        // while the user browses, a GPS fix elsewhere leaves the browsed place on screen
        moveDevice(32.0805, 34.7830);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("Olive Square, Shaked", placeName());
    }

    /** Picks a place on the location search screen that the Nearby tab opened, as a user would, and hands its answer back. */
    private void chooseInLocationSearch(String sQuery, String sRow) throws Exception {
        Intent pSearchIntent = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CLocationSearchActivity.class.getName(), pSearchIntent.getComponent().getClassName());
        assertEquals(1012, pSearchIntent.getIntExtra("requestCode", 0));
        CLocationSearchActivity pSearch = Robolectric.buildActivity(CLocationSearchActivity.class, pSearchIntent).setup().get();
        if (sQuery != null)
            ((SearchView) pSearch.findViewById(R.id.search_field)).setQuery(sQuery, false);
        RecyclerView pResults = pSearch.findViewById(R.id.locations_results_recyclerview);
        View[] pRow = new View[1];
        assertTrue(CStandInHost.waitFor(() -> {
            for (int i = 0; i < pResults.getChildCount(); i++)
                if (CStandInHost.texts(pResults.getChildAt(i), 0).contains(sRow))
                    pRow[0] = pResults.getChildAt(i);
            return pRow[0] != null;
        }));
        pRow[0].findViewById(R.id.location_layout).performClick();
        assertTrue(pSearch.isFinishing());
        shadowOf(m_pActivity).receiveResult(pSearchIntent, shadowOf(pSearch).getResultCode(), shadowOf(pSearch).getResultIntent());
    }

    // a place chosen on the location search screen replaces the GPS point, and choosing the GPS point brings it back
    @Test
    public void aPlaceChosenInLocationSearchReplacesTheGpsPointUntilGpsIsChosenAgain() throws Exception {
        launch();
        m_pScreen.findViewById(R.id.location_field).performClick();
        chooseInLocationSearch("Lighthouse", "Lighthouse Promenade");
        assertTrue(CStandInHost.waitFor(() -> placeName().equals("Lighthouse Promenade, Shaked") && firstStop().equals("Harbor Gate, Shaked")));
        assertEquals("Lighthouse Promenade", EBStorageManager.getInstance(m_pActivity).getLatestManualLocation().getName());

        m_pScreen.findViewById(R.id.edit_location).performClick();
        chooseInLocationSearch(null, m_pActivity.getString(R.string.gps_current_location));
        moveDevice(CStandInHost.LATITUDE, CStandInHost.LONGITUDE);
        assertTrue(CStandInHost.waitFor(() -> placeName().equals("Central Terminal, Shaked") && firstStop().equals("Central Terminal, Shaked")));
    }

    private void launchWithoutFix() throws Exception {
        m_pActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        m_pScreen = m_pActivity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Without permission or with location off, the app gets no last known fix. */
    private static void noLastKnownLocation() {
        LocationManager pManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String sProvider : pManager.getAllProviders())
            shadowOf(pManager).setLastKnownLocation(sProvider, null);
    }

    private boolean shown(int nId) {
        return m_pScreen.findViewById(nId).getVisibility() == View.VISIBLE;
    }

    // on first run the app asks for location; once it is granted the stops appear
    @Test
    public void withoutPermissionTheAppAsksForLocationAndListsTheStopsOnceGranted() throws Exception {
        Application pApp = RuntimeEnvironment.getApplication();
        shadowOf(pApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        noLastKnownLocation();
        launchWithoutFix();

        ShadowActivity.PermissionsRequest pRequest = shadowOf(m_pActivity).getLastRequestedPermission();
        assertEquals(876, pRequest.requestCode);
        assertTrue(Arrays.asList(pRequest.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(m_pActivity.getString(R.string.no_location_services_msg), ((TextView) m_pScreen.findViewById(R.id.notification_msg_text)).getText().toString());
        assertFalse(shown(R.id.list_recyclerView));

        shadowOf(pApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        m_pActivity.onRequestPermissionsResult(876, pRequest.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        moveDevice(CStandInHost.LATITUDE, CStandInHost.LONGITUDE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(CStandInHost.waitFor(() -> firstStop().equals("Central Terminal, Shaked") && shown(R.id.list_recyclerView)));
    }

    // after the user once refused, the tab explains why and its button leads to the app's settings page
    @Test
    public void afterARefusalTheGrantButtonExplainsAndOpensTheAppsSettings() throws Exception {
        Application pApp = RuntimeEnvironment.getApplication();
        shadowOf(pApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(pApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        noLastKnownLocation();
        launchWithoutFix();
        assertEquals(null, shadowOf(m_pActivity).getLastRequestedPermission());
        assertTrue(shown(R.id.grant_permission_cardview));
        assertFalse(shown(R.id.turn_on_gps_cardview));

        m_pScreen.findViewById(R.id.grant_permission_btn).performClick();
        AlertDialog pDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(CStandInHost.texts(pDialog.getWindow().getDecorView(), R.id.dialog_title).contains(m_pActivity.getString(R.string.grant_location_services_permission)));
        pDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pSettings = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pSettings.getAction());
        assertEquals(Uri.fromParts("package", m_pActivity.getPackageName(), null), pSettings.getData());
    }

    // with location turned off on the device, the tab offers the location settings
    @Test
    public void withLocationOffTheTurnOnButtonOpensTheLocationSettings() throws Exception {
        LocationManager pManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(pManager).setLocationEnabled(false);
        noLastKnownLocation();
        launchWithoutFix();
        assertTrue(shown(R.id.turn_on_gps_cardview));
        assertFalse(shown(R.id.grant_permission_cardview));

        m_pScreen.findViewById(R.id.turn_on_gps_btn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m_pActivity).getNextStartedActivity().getAction());
    }

    private View firstRoute() {
        RecyclerView pRoutes = ((RecyclerView) m_pScreen.findViewById(R.id.list_recyclerView)).getChildAt(0).findViewById(R.id.nested_recyclerview);
        return pRoutes.getChildAt(0);
    }

    // in a stop row the name opens the stop, the row folds its routes, a route opens the route and its clock icon the timetable
    @Test
    public void stopAndRouteRowsOpenTheStopTheRouteAndItsTimetable() throws Exception {
        launch();
        View pStopRow = ((RecyclerView) m_pScreen.findViewById(R.id.list_recyclerView)).getChildAt(0);
        pStopRow.findViewById(R.id.station_name_main).performClick();
        Intent pStopInfo = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CStopInfoActivity.class.getName(), pStopInfo.getComponent().getClassName());
        CEBLocation pStop = CEBLocation.createFromString(pStopInfo.getStringExtra(CEBLocation.class.getName()));
        assertEquals("21001", pStop.getGTFSID());
        assertEquals("Central Terminal", pStop.getName());

        View pRoutes = pStopRow.findViewById(R.id.nested_recyclerview);
        assertEquals(View.VISIBLE, pRoutes.getVisibility());
        pStopRow.performClick();
        assertEquals(View.GONE, pRoutes.getVisibility());
        pStopRow.performClick();
        assertTrue(CStandInHost.waitFor(() -> pRoutes.getVisibility() == View.VISIBLE && firstRoute() != null));

        View pRoute = firstRoute();
        pRoute.findViewById(R.id.li_route_name_alpha_layout).performClick();
        Intent pRouteInfo = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pRouteInfo.getComponent().getClassName());
        assertTrue(CStandInHost.texts(pRoute, R.id.li_destination_city).get(0).startsWith(pRouteInfo.getStringExtra("routeName") + " "));
        assertEquals("21001", pRouteInfo.getStringExtra("stationGTFSID"));
        assertFalse(pRouteInfo.hasExtra("modeForRouteInfo"));

        pRoute.findViewById(R.id.bus_stop_schedule_icon).performClick();
        Intent pTimetable = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(pRouteInfo.getStringExtra("routeGTFSID"), pTimetable.getStringExtra("routeGTFSID"));
        assertEquals(21, pTimetable.getIntExtra("modeForRouteInfo", 0));
    }

    private int starOfFirstRoute() {
        return shadowOf(((ImageView) firstRoute().findViewById(R.id.li_route_fav_icon)).getDrawable()).getCreatedFromResId();
    }

    // the star of a route row makes that route at this stop a favourite, and a second tap undoes it
    @Test
    public void theStarOfARouteRowTogglesTheRouteAtThisStopAsAFavourite() throws Exception {
        launch();
        EBStorageManager pStorage = EBStorageManager.getInstance(m_pActivity);
        firstRoute().findViewById(R.id.li_route_fav_icon).performClick();
        assertTrue(CStandInHost.waitFor(() -> starOfFirstRoute() == R.drawable.ic_shape_star_full));
        String sRoute = pStorage.getFavRoutesEntries()[0].getRouteGTFSID();
        assertTrue(pStorage.isFavoriteRoute(sRoute, "21001", false));
        assertNotNull(pStorage.findFavoriteStopEntry("21001"));

        firstRoute().findViewById(R.id.li_route_fav_icon).performClick();
        assertTrue(CStandInHost.waitFor(() -> starOfFirstRoute() == R.drawable.ic_shape_star_border));
        assertFalse(pStorage.isFavoriteRoute(sRoute, "21001", false));
    }

    // tapping a route's live arrival opens a map in the row with the route's path, its stops and its coming bus
    @Test
    public void tappingARoutesArrivalOpensAMiniMapWithTheRouteAndItsBuses() throws Exception {
        launch();
        // the arrival takes taps once the row has its bus's live distance
        assertTrue(CStandInHost.waitFor(() -> firstRoute().findViewById(R.id.li_route_realtime_data).hasOnClickListeners()));
        View pRoute = firstRoute();
        pRoute.findViewById(R.id.li_route_realtime_data).performClick();
        assertEquals(View.VISIBLE, pRoute.findViewById(R.id.embedded_map_container).getVisibility());
        GoogleMap[] pMap = new GoogleMap[1];
        ((MapView) pRoute.findViewById(R.id.embedded_google_map_view)).getMapAsync(pReady -> pMap[0] = pReady);
        assertTrue(CStandInHost.waitFor(() -> pMap[0] != null && !pMap[0].getPolylines().isEmpty()));
        assertTrue(pMap[0].getPolylines().get(0).getPoints().size() > 2);
        boolean bStop = false, bBus = false;
        for (Marker pMarker : pMap[0].getMarkers()) {
            bStop |= pMarker.getTitle() != null && pMarker.getTitle().endsWith(". Central Terminal");
            bBus |= pMarker.getSnippet() != null && pMarker.getSnippet().contains("Vehicle ");
        }
        assertTrue(bStop);
        assertTrue(bBus);
    }

    /** The stand-in's clock, set by the test; its zone decides the stand-in's time of day. */
    private static class CTestClock extends Clock {
        private final ZoneId m_pZone;
        private long m_Millis;

        CTestClock(ZoneId pZone) { m_pZone = pZone; }
        @Override public ZoneId getZone() { return m_pZone; }
        @Override public Clock withZone(ZoneId pZone) { return this; }
        @Override public Instant instant() { return Instant.ofEpochMilli(m_Millis); }
    }

    /**
     * Rides line 5's 02:00 trip toward North Park for up to four minutes that end now: each 5 s the device reports a fix
     * where that bus is. The stand-in's clock runs nServerAhead ms ahead of the phone's (behind when negative), in a zone
     * where the ride starts at 02:00:30, so the ride is the same whatever the time of day here. Stops when the place
     * line names a bus. Returns the bus's vehicle reference.
     */
    private String rideLineFive(long nServerAhead) throws Exception {
        CTransitNetwork pNetwork = new CTransitNetwork(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/transit-network.json")), StandardCharsets.UTF_8)));
        long nStart = System.currentTimeMillis() - 49 * 5000L;
        LocalDateTime pUtcStart = LocalDateTime.ofEpochSecond((nStart + nServerAhead) / 1000, 0, ZoneOffset.UTC);
        LocalDateTime pLocalStart = pUtcStart.toLocalDate().atTime(2, 0, 30);
        if (Duration.between(pUtcStart, pLocalStart).getSeconds() < -18 * 3600)
            pLocalStart = pLocalStart.plusDays(1);
        CTestClock pClock = new CTestClock(ZoneOffset.ofTotalSeconds((int) Duration.between(pUtcStart, pLocalStart).getSeconds()));
        pNetwork.setClock(pClock);
        m_pHost.server().setClock(pClock);
        CTransitNetwork.CTrip pTrip = pNetwork.trips(pNetwork.route("10051"), pLocalStart.toLocalDate()).stream().filter(t -> t.m_Departure == 120).findFirst().get();

        String sRiding = m_pActivity.getString(R.string.riding_on_bus);
        for (int i = 0; i < 50 && !placeName().startsWith(sRiding); i++) {
            long nFixTime = nStart + i * 5000L;
            pClock.m_Millis = nFixTime + nServerAhead;
            CTransitNetwork.CVehicle pBus = pNetwork.place(pTrip, nFixTime + Math.max(nServerAhead, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            fix(pBus.m_Lat, pBus.m_Lon, nFixTime);
            for (int j = 0; j < 5; j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        assertEquals(sRiding + " 5 To North Park", placeName());
        assertFalse(shown(R.id.fav_location_main));
        return pTrip.vehicleRef();
    }

    // riding a bus, the place line names the bus and its button opens that bus on its route
    @Test
    public void ridingABusTheBannerNamesItAndOpensItsRoute() throws Exception {
        // the home screen fetches the server's settings (1182), whose on-the-bus detection interval lets the app ask for buses
        launch();
        // the stand-in's clock is ten minutes ahead: its reports of the bus are fresh
        String sBus = rideLineFive(600000);
        assertTrue(shown(R.id.show_current_bus_btn));
        assertFalse(shown(R.id.got_off_bus_icon));

        m_pScreen.findViewById(R.id.show_current_bus_btn).performClick();
        Intent pRoute = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pRoute.getComponent().getClassName());
        assertEquals(51L, pRoute.getLongExtra("routeID", 0));
        assertEquals(sBus, pRoute.getStringExtra("vehicleRef"));
    }

    // when the bus has not been heard of for over a minute, the banner offers "I got off", which forgets the bus
    @Test
    public void aBusNotHeardOfForAMinuteCanBeLeftWithTheGotOffButton() throws Exception {
        launch();
        // the stand-in's clock is 30 s behind: by the time the bus is recognised, its last report is over a minute old
        rideLineFive(-30000);
        assertTrue(shown(R.id.got_off_bus_icon));
        assertFalse(shown(R.id.show_current_bus_btn));

        m_pScreen.findViewById(R.id.got_off_bus_icon).performClick();
        assertNull(EBStorageManager.getInstance(m_pActivity).getCurrentBusInfo());
        moveDevice(CStandInHost.LATITUDE, CStandInHost.LONGITUDE);
        assertTrue(CStandInHost.waitFor(() -> placeName().equals("Central Terminal, Shaked")));
    }

    // the star beside the place name adds the place to the favourite places and takes it out again
    @Test
    public void theStarBesideThePlaceNameAddsAndRemovesAFavouritePlace() throws Exception {
        launch();
        ImageView pStar = m_pScreen.findViewById(R.id.fav_location_main);
        EBStorageManager pStorage = EBStorageManager.getInstance(m_pActivity);
        assertTrue(pStorage.getFavoriteLocationsEntriesAsList().isEmpty());

        pStar.performClick();
        assertEquals(m_pActivity.getString(R.string.place_added_to_favs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_shape_star_full, shadowOf(pStar.getDrawable()).getCreatedFromResId());
        List<CEBLocation> pFavourites = pStorage.getFavoriteLocationsEntriesAsList();
        assertEquals(1, pFavourites.size());
        assertEquals("Central Terminal", pFavourites.get(0).getName());

        pStar.performClick();
        assertEquals(m_pActivity.getString(R.string.place_removed_from_favs), ShadowToast.getTextOfLatestToast());
        assertTrue(pStorage.getFavoriteLocationsEntriesAsList().isEmpty());
    }

    // a place found by name is a favourite by its record ID, so a second tap on its star takes it out again
    @Test
    public void theStarOfAPlaceChosenByNameTogglesItAsAFavourite() throws Exception {
        launch();
        m_pScreen.findViewById(R.id.location_field).performClick();
        chooseInLocationSearch("Lighthouse", "Lighthouse Promenade");
        assertTrue(CStandInHost.waitFor(() -> placeName().equals("Lighthouse Promenade, Shaked")));
        ImageView pStar = m_pScreen.findViewById(R.id.fav_location_main);
        EBStorageManager pStorage = EBStorageManager.getInstance(m_pActivity);

        pStar.performClick();
        assertEquals(m_pActivity.getString(R.string.place_added_to_favs), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Lighthouse Promenade"), pStorage.getFavoriteLocationsEntriesAsList().stream().map(CEBLocation::getName).toList());
        pStar.performClick();
        assertEquals(m_pActivity.getString(R.string.place_removed_from_favs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_shape_star_border, shadowOf(pStar.getDrawable()).getCreatedFromResId());
        assertTrue(pStorage.getFavoriteLocationsEntriesAsList().isEmpty());
    }

    // the share icon sends a link that leads others to the place shown
    @Test
    public void theShareIconSendsADirectionsLinkToThePlaceShown() throws Exception {
        launch();
        m_pScreen.findViewById(R.id.route_share_btn).performClick();

        Intent pChooser = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pChooser.getAction());
        Intent pSend = pChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, pSend.getAction());
        assertEquals("text/plain", pSend.getType());
        String sText = pSend.getStringExtra(Intent.EXTRA_TEXT);
        Uri pLink = Uri.parse(sText.substring(sText.indexOf("https://")).trim());
        assertEquals("/navigation", pLink.getPath());
        assertEquals(32.07, Double.parseDouble(pLink.getQueryParameter("destLat")), 1e-6);
        assertEquals(34.78, Double.parseDouble(pLink.getQueryParameter("destLng")), 1e-6);
        assertEquals("Central Terminal, Shaked", pLink.getQueryParameter("destName"));
    }

    // the map icon opens the stops map around the place shown
    @Test
    public void theMapIconOpensTheStopsMapAtThePlaceShown() throws Exception {
        launch();
        m_pScreen.findViewById(R.id.route_on_map_btn).performClick();

        Intent pStarted = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CNearbyStopsMapActivity.class.getName(), pStarted.getComponent().getClassName());
        assertEquals(CStandInHost.LATITUDE, pStarted.getDoubleExtra("currentLocationMarkerLatitude", 0), 1e-6);
        assertEquals(CStandInHost.LONGITUDE, pStarted.getDoubleExtra("currentLocationMarkerLongitude", 0), 1e-6);
        assertFalse(pStarted.getBooleanExtra("currentLocationMarkerIsManual", true));
    }
}
