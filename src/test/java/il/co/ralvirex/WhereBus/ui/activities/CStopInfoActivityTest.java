/*
 * Tests the stop screen by reaching it the way the app does: the @Before method launches
 * MainActivity, taps "Olive Square" in the Nearby list and builds CStopInfoActivity from the
 * intent that tap recorded. It then waits until both the routes list and the nearby-stops list
 * have rows, and every test reads the shared m_pActivity and m_pScreen. The small helpers below
 * read text views, route numbers and polyline ends from that one screen.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRoutesListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.EBStorageManager;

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

/** The stop screen as the Nearby list opens it: the routes at the stop and the stops around it. */
@RunWith(RobolectricTestRunner.class)
public class CStopInfoActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private CStopInfoActivity m_pActivity;
    private View m_pScreen;

    @Before
    public void openOliveSquareFromTheNearbyList() throws Exception {
        Activity pMain = m_pHost.launchMainActivity();
        clickText(pMain.getWindow().getDecorView(), "Olive Square");
        // Robolectric records the started intent but does not launch it, so the next lines build
        // the activity from it by hand.
        Intent pIntent = shadowOf(pMain).getNextStartedActivity();
        assertEquals(CStopInfoActivity.class.getName(), pIntent.getComponent().getClassName());
        m_pActivity = Robolectric.buildActivity(CStopInfoActivity.class, pIntent).setup().get();
        m_pScreen = m_pActivity.getWindow().getDecorView();
        // Both lists must hold rows before any test runs, otherwise assertions on row texts would
        // read empty lists.
        assertTrue(CStandInHost.waitForList(m_pScreen, R.id.list_recyclerView));
        assertTrue(CStandInHost.waitForList(m_pScreen, R.id.plain_stops_recyclerView));
    }

    @Test
    public void showsTheStopWithEveryRouteThatServesItAndItsNextArrivals() {
        assertEquals("Olive Square", text(R.id.stop_name));
        assertTrue(text(R.id.stop_gtfsid).contains("21002"));
        RecyclerView pRoutes = m_pScreen.findViewById(R.id.list_recyclerView);
        String sInterCity = m_pActivity.getString(R.string.inter_city_bus_label);
        // Sets are compared so the adapter's row order does not matter; both directions of route 5
        // plus route 27 give three rows, matching the three arrival times checked next.
        assertEquals(new HashSet<>(Arrays.asList("5 " + sInterCity + " North Park", "5 " + sInterCity + " South Station", "27 " + sInterCity + " Gan Tamar")),
                new HashSet<>(CStandInHost.texts(pRoutes, R.id.li_destination_city)));
        assertEquals(3, CStandInHost.texts(pRoutes, R.id.li_arrival_time).size());
        // the stop joins the recent stops (flag 32)
        boolean bStored = false;
        // Every recent entry under flag 32 is scanned and the matches are ORed, so neither the
        // order nor the number of entries matters.
        for (CTrailcorderFIX.C_class_NativeLocation pLocation : EBStorageManager.getInstance(m_pActivity).getRecentLocationsEntries(32))
            bStored |= "21002".equals(pLocation.getGTFSID());
        assertTrue(bStored);
    }

    @Test
    public void nearbyPageListsTheOtherStopsNearestFirstAndATapSwitchesTheScreenToThatStopWithAWalkToIt() throws Exception {
        RecyclerView pNearby = m_pScreen.findViewById(R.id.plain_stops_recyclerView);
        List<String> pNames = CStandInHost.texts(pNearby, R.id.station_name_main);
        assertEquals(Arrays.asList("Central Terminal, Shaked", "Cedar St / Library, Shaked", "Market Hall, Shaked", "City Hall, Shaked"), pNames);

        ViewPager2 pPager = m_pScreen.findViewById(R.id.container);
        // Page 1 shows the nearby list so the click reaches a shown row; after the switch the
        // screen is expected back on page 0.
        pPager.setCurrentItem(1);
        clickText(pNearby, "Cedar St / Library");
        // The map handler is a private field, so reflection reads it by name; renaming
        // m_pMapHandler breaks this test.
        GoogleMap pMap = ((CGoogleMapHandler) ReflectionHelpers.getField(m_pActivity, "m_pMapHandler")).m_pMap;
        // The new stop's two route-5 rows, the single walk line and its end at the picked stop all
        // arrive asynchronously, so one wait checks them together.
        assertTrue(CStandInHost.waitFor(() -> routeNumbers().equals(Arrays.asList("5", "5")) && pMap.getPolylines().size() == 1
                && lastPoint(pMap.getPolylines().get(0)).latitude == 32.0750));
        assertEquals("Cedar St / Library", text(R.id.stop_name));
        assertTrue(text(R.id.stop_gtfsid).contains("21003"));
        assertEquals(0, pPager.getCurrentItem());
        assertEquals(Arrays.asList("5", "5"), routeNumbers());
        // the walk from the device's location (the Nearby list's) to the picked stop, drawn green
        Polyline pWalk = pMap.getPolylines().get(0);
        assertEquals(0xFF00CC00, pWalk.getColor());
        assertEquals(new LatLng(CStandInHost.LATITUDE, CStandInHost.LONGITUDE), pWalk.getPoints().get(0));
        assertEquals(new LatLng(32.0750, 34.7812), lastPoint(pWalk));
    }

    // a stop's routes list holds no more routes than the screen's limit
    @Test
    public void theRoutesListStopsAtItsLimit() {
        ArrayList<CStopRoute> pRoutes = new ArrayList<>();
        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes pRow = new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes();
        pRow.setEndStationName("Harbor Gate");
        for (int i = 0; i < 3; i++)
            pRoutes.add(new CStopRoute(pRow));
        // Three rows given with a limit of 2 must come back as a wrapper of size 2; the last two
        // arguments are passed as null.
        assertEquals(2, CRoutesListDataSource.createRoutesPagedListWrapper(pRoutes, 2, null, null).size());
    }

    /** The route numbers of the routes list (each row's title starts with its number), sorted. */
    private List<String> routeNumbers() {
        List<String> pNumbers = new ArrayList<>();
        for (String sTitle : CStandInHost.texts(m_pScreen.findViewById(R.id.list_recyclerView), R.id.li_destination_city))
            pNumbers.add(sTitle.split(" ")[0]);
        // A null comparator sorts by natural String order, so "27" would come before "5".
        pNumbers.sort(null);
        return pNumbers;
    }

    private static LatLng lastPoint(Polyline pLine) {
        // Throws if the polyline has no points; it is only called on polylines already seen on the
        // map.
        return pLine.getPoints().get(pLine.getPoints().size() - 1);
    }

    private String text(int nId) {
        return ((android.widget.TextView) m_pScreen.findViewById(nId)).getText().toString();
    }

    private static void clickText(View pRoot, String sText) {
        ArrayList<View> pFound = new ArrayList<>();
        // findViewsWithText matches substrings without regard to case, so "Cedar St / Library"
        // also finds "Cedar St / Library, Shaked"; the first view found is clicked.
        pRoot.findViewsWithText(pFound, sText, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + sText, pFound.isEmpty());
        pFound.get(0).performClick();
    }
}
