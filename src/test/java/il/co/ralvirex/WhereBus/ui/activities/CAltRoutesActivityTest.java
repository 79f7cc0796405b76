package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The alternatives of a line, as the location search opens them for a line-number query, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CAltRoutesActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    /**
     * The main activity is launched before each test; the location search test notes that this
     * step loads the server's line labels and number words that a line query relies on.
     */
    @Before
    public void setUp() throws Exception {
        m_pHost.launchMainActivity();
    }

    @Test
    public void eachDirectionShowsItsNearbyStopAndOpensTheRouteScreen() throws Exception {
        Intent pSearchIntent = new Intent(CWhereBusApp.getContext(), CLocationSearchActivity.class).putExtra("requestCode", 1012);
        CLocationSearchActivity pSearch = Robolectric.buildActivity(CLocationSearchActivity.class, pSearchIntent).setup().get();
        ((SearchView) pSearch.findViewById(R.id.search_field)).setQuery("line 5", false);
        // The wait's result is asserted so that a query which never starts an activity fails here
        // rather than on a null intent below.
        assertTrue(CStandInHost.waitFor(() -> shadowOf(pSearch).peekNextStartedActivity() != null));

        // getNextStartedActivity consumes the intent peeked above and passes it on unchanged, so
        // the alternatives screen gets exactly the extras the search put in.
        CAltRoutesActivity pActivity = Robolectric.buildActivity(CAltRoutesActivity.class, shadowOf(pSearch).getNextStartedActivity()).setup().get();
        // The route number comes after a label in the title, so only the ending " 5" is checked.
        assertTrue(pActivity.getSupportActionBar().getTitle().toString().endsWith(" 5"));
        View pScreen = pActivity.getWindow().getDecorView();
        RecyclerView pList = pScreen.findViewById(R.id.alt_recyclerview);
        // Rows are bound asynchronously; the test waits for exactly two destination texts before
        // comparing them as sets, which ignores their order.
        assertTrue(CStandInHost.waitFor(() -> CStandInHost.texts(pList, R.id.toStop).size() == 2));
        assertEquals(new HashSet<>(Arrays.asList("North Park", "South Station")), new HashSet<>(CStandInHost.texts(pList, R.id.toStop)));
        // each direction's stop nearest to the device, nearest direction first
        assertEquals(Arrays.asList("Central Terminal", "Central Terminal"), CStandInHost.texts(pList, R.id.nearByStop));
        // Both directions name the same stop at a walk of 0 m, so the device sits at Central
        // Terminal.
        assertEquals(Arrays.asList("(0 m)", "(0 m)"), CStandInHost.texts(pList, R.id.nearByWalkDistance));
        assertEquals(Arrays.asList("Shaked Lines"), CStandInHost.texts(pList, R.id.company_name));

        // findViewById on the decor view returns the first button with that id in the view tree,
        // so both clicks act on the same row.
        pScreen.findViewById(R.id.stops_button).performClick();
        Intent pStops = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pStops.getComponent().getClassName());
        // The stops button starts mode 20 with station 21001, and the schedule button starts mode
        // 21; both intents must carry the same routeGTFSID.
        assertEquals(20, pStops.getIntExtra("modeForRouteInfo", 0));
        assertEquals("21001", pStops.getStringExtra("stationGTFSID"));
        pScreen.findViewById(R.id.schedule_button).performClick();
        Intent pTimes = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(21, pTimes.getIntExtra("modeForRouteInfo", 0));
        assertEquals(pStops.getStringExtra("routeGTFSID"), pTimes.getStringExtra("routeGTFSID"));
    }
}
