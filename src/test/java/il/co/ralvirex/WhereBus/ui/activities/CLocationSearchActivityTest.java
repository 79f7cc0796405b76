/*
 * Tests CLocationSearchActivity on typed text, a spoken query, a line-number query, a tap on the
 * map, and stop markers around the stored device place. Every test starts with open(), which sets
 * request code 1012 and waits for the map handler's GoogleMap. names() reads the result list, and
 * map() reaches the map through the private m_pMapHandler field by reflection. returnedLocation()
 * requires the screen to have finished with RESULT_OK and decodes the CEBLocation string extra it
 * returned.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CAltRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The location search screen on the server stand-in: free text, line numbers, the map and voice input. */
@RunWith(RobolectricTestRunner.class)
public class CLocationSearchActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    /**
     * Set by open(); every helper reads it, so open must run first in each test.
     */
    private CLocationSearchActivity m_pActivity;

    /** Opens the screen as the Nearby tab and the stops search do (request 1012), with the given extras. */
    private CLocationSearchActivity open(Intent pExtras) throws InterruptedException {
        Intent intent = new Intent(CWhereBusApp.getContext(), CLocationSearchActivity.class).putExtra("requestCode", 1012).putExtras(pExtras);
        m_pActivity = Robolectric.buildActivity(CLocationSearchActivity.class, intent).setup().get();
        // The map is created asynchronously; this wait's result is not checked, so map() may still
        // return null afterwards if the wait ran out.
        CStandInHost.waitFor(() -> map() != null);
        return m_pActivity;
    }

    private View screen() { return m_pActivity.getWindow().getDecorView(); }

    /**
     * m_pMapHandler is private and read by reflection, so renaming that field breaks every map
     * test in this class.
     */
    private GoogleMap map() { return ((CGoogleMapHandler) ReflectionHelpers.getField(m_pActivity, "m_pMapHandler")).m_pMap; }

    private List<String> names() { return CStandInHost.texts(screen().findViewById(R.id.locations_results_recyclerview), R.id.location_name); }

    private CEBLocation returnedLocation() {
        ShadowActivity pShadow = shadowOf(m_pActivity);
        assertTrue(m_pActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, pShadow.getResultCode());
        // The chosen place travels as a string extra keyed by CEBLocation's class name and is
        // rebuilt with createFromString.
        return CEBLocation.createFromString(pShadow.getResultIntent().getStringExtra(CEBLocation.class.getName()));
    }

    /**
     * Returns the first marker whose title matches exactly, or null; the waits treat null as not
     * yet shown.
     */
    private Marker marker(String sTitle) {
        for (Marker pMarker : map().getMarkers())
            if (sTitle.equals(pMarker.getTitle()))
                return pMarker;
        return null;
    }

    @Test
    public void typedTextListsTheMatchingPlacesAndChoosingOneReturnsIt() throws Exception {
        open(new Intent());
        ((SearchView) screen().findViewById(R.id.search_field)).setQuery("ced", false);
        // The test first waits for one expected name, then requires the full list in this order,
        // so exactly two matches for "ced".
        assertTrue(CStandInHost.waitFor(() -> names().contains("Cedar St / Library")));
        assertEquals(Arrays.asList("Cedar St / Library", "Cedar St / Lily St"), names());

        RecyclerView pList = screen().findViewById(R.id.locations_results_recyclerview);
        // Child 1 is the second row, "Cedar St / Lily St"; tapping its layout returns that place
        // with GTFS ID 21004 and latitude 32.0778, checked to within 1e-9.
        pList.getChildAt(1).findViewById(R.id.location_layout).performClick();
        CEBLocation pChosen = returnedLocation();
        assertEquals("Cedar St / Lily St", pChosen.getName());
        assertEquals("21004", pChosen.getGTFSID());
        assertEquals(32.0778, pChosen.getLatitude(), 1e-9);
    }

    @Test
    public void aLineNumberQueryOpensTheAlternativesOfThatLine() throws Exception {
        m_pHost.launchMainActivity(); // the home screen fetches the server's settings: the line labels and number words
        open(new Intent());
        ((SearchView) screen().findViewById(R.id.search_field)).setQuery("line five", false);
        // A line query finishes the search screen instead of listing places; the number word
        // "five" must arrive as routeName "5".
        assertTrue(CStandInHost.waitFor(() -> m_pActivity.isFinishing()));

        Intent pStarted = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CAltRoutesActivity.class.getName(), pStarted.getComponent().getClassName());
        assertEquals("5", pStarted.getStringExtra("routeName"));
        List<String> pEnds = new ArrayList<>();
        for (String sAlt : pStarted.getStringArrayExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY)) {
            CAltRoute pAlt = new CAltRoute();
            pAlt.fromString(sAlt);
            assertEquals("5", pAlt.getRouteName());
            pEnds.add(pAlt.getLastStopName());
        }
        assertEquals(2, pEnds.size());
        assertTrue(pEnds.containsAll(Arrays.asList("North Park", "South Station")));
    }

    @Test
    public void aTapOnTheMapNamesThePlaceThereAndItsInfoWindowReturnsIt() throws Exception {
        open(new Intent());
        // A tap at 32.0766, 34.7852 yields a Rose Garden marker, yet the returned longitude is
        // 34.7850, so the place's own coordinates come back, not the tapped point.
        map().clickMap(new LatLng(32.0766, 34.7852));
        assertTrue(CStandInHost.waitFor(() -> marker("Rose Garden") != null));
        map().clickInfoWindow(marker("Rose Garden"));
        CEBLocation pChosen = returnedLocation();
        assertEquals("Rose Garden", pChosen.getName());
        assertEquals(34.7850, pChosen.getLongitude(), 1e-9);
    }

    @Test
    public void theStopsAroundTheLastPlaceShowOnTheMapAndAStopOpensItsScreen() throws Exception {
        m_pHost.launchMainActivity(); // the home screen has stored the device's place, around which the stops are shown
        // enableNearbyStops turns on stop markers around the stored place, and more than five
        // markers must then appear.
        open(new Intent().putExtra("enableNearbyStops", true));
        assertTrue(CStandInHost.waitFor(() -> marker("Olive Square") != null));
        assertTrue(map().getMarkers().size() > 5);
        Marker pStop = marker("Olive Square");
        // A marker click followed by an info-window click opens CStopInfoActivity with that stop's
        // CEBLocation, whose GTFS ID is 21002.
        map().clickMarker(pStop);
        map().clickInfoWindow(pStop);
        Intent pStarted = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CStopInfoActivity.class.getName(), pStarted.getComponent().getClassName());
        assertEquals("21002", CEBLocation.createFromString(pStarted.getStringExtra(CEBLocation.class.getName())).getGTFSID());
    }

    @Test
    public void aSpokenPlaceIsSearchedAndItsOnlyMatchIsChosen() throws Exception {
        open(new Intent());
        screen().findViewById(R.id.voice_search_btn).performClick();
        // The voice button starts speech recognition; the first result, "tamar mall", must become
        // the query, not the later "tamar".
        Intent pSpeech = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pSpeech.getAction());
        shadowOf(m_pActivity).receiveResult(pSpeech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("tamar mall", "tamar"))));
        assertEquals("tamar mall", ((SearchView) screen().findViewById(R.id.search_field)).getQuery().toString());
        // A query with a single match returns it without a tap, which finishes the screen.
        assertTrue(CStandInHost.waitFor(() -> m_pActivity.isFinishing()));
        assertEquals("Tamar Mall", returnedLocation().getName());
    }
}
