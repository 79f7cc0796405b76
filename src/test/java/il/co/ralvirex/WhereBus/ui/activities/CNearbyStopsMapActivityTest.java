/*
 * Opens CNearbyStopsMapActivity from the main activity's route_on_map_btn and waits until its map
 * shows stop markers. It then tests the buses toggle, the walk line drawn to a tapped stop, and
 * the lanes drawn once the show_ptls preference is on. Markers are sorted by tag type:
 * CStopMarkerTag for stops and CNearByBusMarkerTag for buses, counting only visible bus markers.
 * The expected buses come from sending CStandInHost the same 1500 m query around LATITUDE and
 * LONGITUDE, so the check follows whatever buses the server returns at that moment.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The stops map as the Nearby tab's map button opens it: live buses on request, a walk to a tapped stop. */
@RunWith(RobolectricTestRunner.class)
public class CNearbyStopsMapActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private CNearbyStopsMapActivity m_pActivity;
    private GoogleMap m_pMap;

    @Before
    public void openTheStopsMapFromTheNearbyTab() throws Exception {
        Activity pMain = m_pHost.launchMainActivity();
        pMain.findViewById(R.id.route_on_map_btn).performClick();
        Intent pIntent = shadowOf(pMain).getNextStartedActivity();
        m_pActivity = Robolectric.buildActivity(CNearbyStopsMapActivity.class, pIntent).setup().get();
        // The handler is private and read by reflection, and its map appears later, so m_pMap is
        // stored only once stop markers exist.
        CGoogleMapHandler pHandler = ReflectionHelpers.getField(m_pActivity, "m_pMapHandler");
        assertTrue(CStandInHost.waitFor(() -> pHandler.m_pMap != null && !stopMarkers(pHandler.m_pMap).isEmpty()));
        m_pMap = pHandler.m_pMap;
    }

    @Test
    public void busesButtonShowsTheBusesAroundTheMapCentreAndHidesThemAgain() throws Exception {
        // Bus markers are absent or hidden until the toolbar icon is clicked.
        assertTrue(busMarkers().isEmpty());
        m_pActivity.findViewById(R.id.toolbar_show_buses_icon).performClick();
        assertTrue(CStandInHost.waitFor(() -> !busMarkers().isEmpty()));
        // markers for the buses the server places within 1500 m, titled with their routes
        Set<String> pExpected = new HashSet<>();
        // Each expected bus becomes the title "Route " plus its route name. Because sets are
        // compared, two buses on one route give a single title, and order is ignored.
        for (CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBus : busesWithin1500m())
            pExpected.add("Route " + pBus.getRouteName());
        Set<String> pShown = new HashSet<>();
        for (Marker pMarker : busMarkers())
            pShown.add(pMarker.getTitle());
        assertEquals(pExpected, pShown);

        // busMarkers skips invisible markers, so this second click passes whether it removes the
        // bus markers or only hides them.
        m_pActivity.findViewById(R.id.toolbar_show_buses_icon).performClick();
        assertTrue(busMarkers().isEmpty());
    }

    @Test
    public void tappingAStopDrawsTheWalkFromTheMapCentreToIt() throws Exception {
        // If no stop carries this title, pStop stays null.
        Marker pStop = null;
        for (Marker pMarker : stopMarkers(m_pMap))
            if ("Cedar St / Library".equals(pMarker.getTitle()))
                pStop = pMarker;
        m_pMap.clickMarker(pStop);
        assertTrue(CStandInHost.waitFor(() -> m_pMap.getPolylines().size() == 1));
        Polyline pWalk = m_pMap.getPolylines().get(0);
        // The walk must end exactly at the stop, 32.0750, 34.7812, and start at the device
        // location within 1e-4 degrees, about 11 m of latitude.
        assertEquals(new LatLng(32.0750, 34.7812), pWalk.getPoints().get(pWalk.getPoints().size() - 1));
        assertEquals(CStandInHost.LATITUDE, pWalk.getPoints().get(0).latitude, 1e-4);
        assertEquals(CStandInHost.LONGITUDE, pWalk.getPoints().get(0).longitude, 1e-4);
    }

    // the public-transport lanes, once the user switches them on, are drawn from the server's region data at the next camera stop
    @Test
    public void switchedOnLanesNearTheMapCentreAreDrawnWithTheirNames() throws Exception {
        // commit writes the preference synchronously, so it is already on when the camera move
        // below makes the map redraw.
        PreferenceManager.getDefaultSharedPreferences(m_pActivity).edit().putBoolean(m_pActivity.getString(R.string.show_ptls_key), true).commit();
        m_pMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.0765, 34.7816), 16));
        Set<String> pLanes = new HashSet<>();
        // Lane names are gathered across polls into one set until a CPTLTag polyline named "Cedar
        // St" appears.
        assertTrue(CStandInHost.waitFor(() -> {
            for (Polyline pLine : m_pMap.getPolylines())
                if (pLine.getTag() instanceof CGoogleMapHandler.CPTLTag)
                    pLanes.add(((CGoogleMapHandler.CPTLTag) pLine.getTag()).PTLNAME);
            return pLanes.contains("Cedar St");
        }));
    }

    private static List<Marker> stopMarkers(GoogleMap pMap) {
        List<Marker> pFound = new ArrayList<>();
        for (Marker pMarker : pMap.getMarkers())
            if (pMarker.getTag() instanceof CGoogleMapHandler.CStopMarkerTag)
                pFound.add(pMarker);
        return pFound;
    }

    /**
     * Only visible bus markers count, which lets the toggle test treat hidden markers as gone.
     */
    private List<Marker> busMarkers() {
        List<Marker> pFound = new ArrayList<>();
        for (Marker pMarker : m_pMap.getMarkers())
            if (pMarker.getTag() instanceof CGoogleMapHandler.CNearByBusMarkerTag && pMarker.isVisible())
                pFound.add(pMarker);
        return pFound;
    }

    /** The server's answer to the question the map asks: the buses within 1500 m of the device's location. */
    private static CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses[] busesWithin1500m() throws InterruptedException {
        CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest pRequest = new CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest();
        pRequest.setLatitude(CStandInHost.LATITUDE);
        pRequest.setLongitude(CStandInHost.LONGITUDE);
        pRequest.setMaxDistance(1500);
        // ask sends the request to the server directly, and the result is cast to the bus response
        // type to read its buses.
        return ((CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse) CStandInHost.ask(pRequest)).getBuses();
    }
}
