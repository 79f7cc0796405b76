/*
 * Checks that bus markers follow the server's high-frequency updates. setUp fixes the CStandInHost
 * server clock at 10:00 on the next Monday. Each test finds a map handler, either on
 * CNearByBusesActivity or inside the nearby-stops list fragment after favourite buses are toggled
 * on, and waits for bus markers. moveTheClockAndWaitForTheBuses then advances the server clock by
 * 5 s, asks the server where those routes' buses now are, and pumps the looper until every marker
 * carries the new timestamp and sits at the reported spot.
 */
package il.co.ralvirex.WhereBus.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.ui.activities.CNearByBusesActivity;
import il.co.ralvirex.WhereBus.ui.listFragments.CNearbyStopsListFragment;
import il.co.ralvirex.fix.CFIXObject;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.util.CDictionary;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Buses on a map move with the high-frequency updates that the server stand-in's web socket sends. */
@RunWith(RobolectricTestRunner.class)
public class CHFLocationUpdateConnectionTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    /**
     * Fixed start instant shared by setUp and the clock move, so the timestamp an update must
     * carry can be computed exactly.
     */
    private Instant m_pStart;

    @Before
    public void setUp() {
        // a weekday morning, when every line runs
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        // TemporalAdjusters.next returns a date strictly after today, so a run on a Monday uses
        // the following Monday; the time is 10:00 in the system zone.
        m_pStart = monday.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant();
        m_pHost.server().setClock(Clock.fixed(m_pStart, ZoneId.systemDefault()));
    }

    /** The bus markers the map keeps (one per company and vehicle). */
    private static List<Marker> busMarkers(CGoogleMapHandler map) {
        List<Marker> buses = new ArrayList<>();
        // The markers live in a private CDictionary read by reflection; if that field is null, the
        // loop never runs and the list comes back empty.
        CDictionary markers = ReflectionHelpers.getField(map, "m_pBusesMarkers");
        for (Iterator<String> keys = markers == null ? null : markers.keys(); keys != null && keys.hasNext(); )
            buses.add((Marker) markers.opt(keys.next()));
        return buses;
    }

    /**
     * The route record comes from the marker's tag, and the cast throws ClassCastException for a
     * marker tagged with anything else.
     */
    private static CStopRoute bus(Marker marker) { return ((CGoogleMapHandler.CNearByBusMarkerTag) marker.getTag()).m_pRoute; }

    /**
     * Moves the server's clock on by 5 s and waits (for less than the map's own 15 s refresh) until each bus has gone to
     * where the server now places it (GetBusesForRoutes); returns the positions before.
     */
    private List<LatLng> moveTheClockAndWaitForTheBuses(List<Marker> buses) throws Exception {
        List<LatLng> before = new ArrayList<>();
        // A LinkedHashSet keeps each route ID once, in marker order, so several buses on one route
        // produce a single request group.
        LinkedHashSet<String> routes = new LinkedHashSet<>();
        for (Marker marker : buses) {
            before.add(marker.getPosition());
            routes.add(bus(marker).getGTFSID());
        }
        m_pHost.server().setClock(Clock.fixed(m_pStart.plusSeconds(5), ZoneId.systemDefault()));
        CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest ask = new CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest();
        CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest.Cgroup_Routes[] groups = ask.allocateRoutes(routes.size());
        int i = 0;
        for (String route : routes) {
            groups[i] = new CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest.Cgroup_Routes();
            groups[i++].setRouteGTFSID(route);
        }
        Map<String, LatLng> placed = new HashMap<>();
        // The server's reply after the clock move gives each vehicle's coordinates, keyed by
        // VehicleRef, and the markers are matched against these later.
        for (CFIXObject b : (CFIXObject[]) CStandInHost.ask(ask).getField("Buses"))
            placed.put((String) b.getField("VehicleRef"), new LatLng(((Number) b.getField("Latitude")).doubleValue(), ((Number) b.getField("Longitude")).doubleValue()));
        // the updates arrive, then the buses glide there in the 5 s between the two reports
        long nUpdated = m_pStart.plusSeconds(5).toEpochMilli();
        // Up to 500 rounds of a 20 ms sleep plus 10 ms of looper time, ending once every bus's
        // last timestamp equals start plus 5 s, which shows each update has reached its route.
        for (int k = 0; k < 500 && !buses.stream().allMatch(m -> bus(m).getNearByBusLastTimestamp().getTime() == nUpdated); k++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Six seconds of looper time outlasts the glide, so each marker has stopped before its
        // position is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (Marker marker : buses) {
            assertEquals(nUpdated, bus(marker).getNearByBusLastTimestamp().getTime());
            assertTrue(bus(marker).getVehicleRef() + " " + marker.getPosition(), near(marker.getPosition(), placed.get(bus(marker).getVehicleRef())));
        }
        return before;
    }

    /**
     * Both coordinates must agree within 1e-6 degrees; a null b, meaning the server reported no
     * such vehicle, counts as not near.
     */
    private static boolean near(LatLng a, LatLng b) {
        return b != null && Math.abs(a.latitude - b.latitude) < 1e-6 && Math.abs(a.longitude - b.longitude) < 1e-6;
    }

    @Test
    public void busesAroundMoveWithTheUpdatesOfTheHFServer() throws Exception {
        m_pHost.launchMainActivity();
        CNearByBusesActivity activity = Robolectric.buildActivity(CNearByBusesActivity.class).setup().get();
        CGoogleMapHandler map = ReflectionHelpers.getField(activity, "m_pMapHandler");
        // At least two markers are required, so the movement check covers more than one bus.
        assertTrue(CStandInHost.waitFor(() -> busMarkers(map).size() > 1));
        List<Marker> buses = busMarkers(map);

        List<LatLng> before = moveTheClockAndWaitForTheBuses(buses);

        // before was built by iterating buses, so index i in both lists refers to the same marker,
        // and every bus must have moved.
        for (int i = 0; i < buses.size(); i++)
            assertNotEquals(before.get(i), buses.get(i).getPosition());
    }

    /**
     * Searches depth-first through each fragment and its child fragment manager, returning the
     * handler of the first CNearbyStopsListFragment found, or null when there is none.
     */
    private static CGoogleMapHandler nearbyMap(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof CNearbyStopsListFragment)
                return ReflectionHelpers.getField(fragment, "m_pMapHandler");
            CGoogleMapHandler map = nearbyMap(fragment.getChildFragmentManager());
            if (map != null)
                return map;
        }
        return null;
    }

    @Test
    public void favouriteLinesBusesToggledOnTheNearbyMapMoveWithTheUpdatesOfTheHFServer() throws Exception {
        // line 5 saved as a favourite shown at the nearest stop, as the favourite-route editor saves it
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes favourite = EBStorageManager.getInstance(RuntimeEnvironment.getApplication()).addFavoriteRouteEntry();
        // The entry appended by addFavoriteRouteEntry is filled in place before MainActivity
        // launches.
        favourite.setFreeEntry(false);
        favourite.setLastUpdateTime(new Timestamp());
        favourite.setRouteGTFSID("10051");
        favourite.setAlwaysShowNearbyStop(true);
        MainActivity activity = m_pHost.launchMainActivity();
        // the next buses at the nearby stops have arrived
        View list = activity.findViewById(R.id.list_recyclerView);
        assertTrue(CStandInHost.waitFor(() -> !CStandInHost.texts(list, R.id.li_arrival_time).isEmpty()));
        // Arrival times in the list show the stop data has loaded; only then is the
        // favourite-buses control expected on screen.
        assertTrue(activity.findViewById(R.id.toolbar_show_fav_buses_layout).isShown());

        activity.findViewById(R.id.toolbar_show_fav_buses_icon).performClick();
        assertTrue(CStandInHost.waitFor(() -> !busMarkers(nearbyMap(activity.getSupportFragmentManager())).isEmpty()));
        List<Marker> buses = busMarkers(nearbyMap(activity.getSupportFragmentManager()));
        for (Marker marker : buses)
            assertEquals("10051", bus(marker).getGTFSID());
        List<LatLng> before = moveTheClockAndWaitForTheBuses(buses);
        assertNotEquals(before.get(0), buses.get(0).getPosition());

        // toggled off: no buses
        activity.findViewById(R.id.toolbar_show_fav_buses_icon).performClick();
        // After the second click the marker dictionary must be empty at once, with no waiting.
        assertTrue(busMarkers(nearbyMap(activity.getSupportFragmentManager())).isEmpty());
    }
}
