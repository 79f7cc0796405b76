/*
 * Covers the nearby-stops map. Before each test the map activity opens at a manual location, and
 * the main looper is pumped until CGoogleMapHandler's map has markers. The tests count the markers
 * tagged as stops, compare their titles and a position, and tap a marker and its info window. They
 * then check that the started CStopInfoActivity intent carries the stop as a CEBLocation string.
 */
package il.co.ralvirex.WhereBus.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.ui.activities.CNearbyStopsMapActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The nearby-stops map: stops from the server become titled markers through CGoogleMapHandler, and a tap leads to the stop's screen. */
@RunWith(RobolectricTestRunner.class)
public class CGoogleMapHandlerTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private CNearbyStopsMapActivity m_pActivity;
    /**
     * Taken from the handler once the polling in setUp ends; the tests read and click markers
     * through it.
     */
    private GoogleMap m_pMap;

    @Before
    public void openMapNearTwoStops() throws Exception {
        // A manual location 1.1 km north of North Park: the stand-in network has two stops within the 1500 m the activity asks for.
        Intent intent = new Intent().putExtra("currentLocationMarkerLatitude", 32.09).putExtra("currentLocationMarkerLongitude", 34.783)
                .putExtra("currentLocationMarkerIsManual", true);
        m_pActivity = Robolectric.buildActivity(CNearbyStopsMapActivity.class, intent).setup().get();
        // The handler is a private field of the activity, so it is read by reflection under its
        // field name, and renaming that field breaks the lookup.
        CGoogleMapHandler handler = ReflectionHelpers.getField(m_pActivity, "m_pMapHandler");
        // Up to 200 rounds of a 25 ms sleep plus a looper drain (about 5 s), ending once the map
        // exists and shows at least one marker.
        for (int i = 0; i < 200 && (handler.m_pMap == null || handler.m_pMap.getMarkers().isEmpty()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        m_pMap = handler.m_pMap;
    }

    /**
     * Returns the first marker with that title, and fails the test with an AssertionError naming
     * the title when there is none.
     */
    private Marker marker(String title) {
        for (Marker marker : m_pMap.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        throw new AssertionError("no marker titled " + title);
    }

    @Test
    public void eachStopAroundTheLocationGetsOneMarkerTitledWithItsName() {
        List<Marker> markers = new ArrayList<>();
        // Only markers tagged as stops are counted, so any other marker on the map is left out.
        for (Marker marker : m_pMap.getMarkers())
            if (marker.getTag() instanceof CGoogleMapHandler.CStopMarkerTag)
                markers.add(marker);
        assertEquals(2, markers.size());
        assertEquals(new HashSet<>(Arrays.asList("North Park", "Cedar St / Lily St")),
                new HashSet<>(Arrays.asList(markers.get(0).getTitle(), markers.get(1).getTitle())));
        // The 1e-9 tolerance means the marker must sit at the stop's own latitude, not near it.
        assertEquals(32.0805, marker("North Park").getPosition().latitude, 1e-9);
    }

    @Test
    public void tappingAStopMarkerAndItsInfoWindowOpensThatStopsScreen() {
        Marker northPark = marker("North Park");
        m_pMap.clickMarker(northPark);
        assertTrue(northPark.isInfoWindowShown());

        m_pMap.clickInfoWindow(northPark);
        Intent started = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CStopInfoActivity.class.getName(), started.getComponent().getClassName());
        // The stop travels as a string extra keyed by the CEBLocation class name, and
        // createFromString parses it back so its GTFS ID and name can be compared.
        CEBLocation stop = CEBLocation.createFromString(started.getStringExtra(CEBLocation.class.getName()));
        assertEquals("21005", stop.getGTFSID());
        assertEquals("North Park", stop.getName());
    }
}
