package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The "I'm on a bus" picker on the server stand-in, opened from the location search. */
@RunWith(RobolectricTestRunner.class)
public class CNearByBusesActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    @Test
    public void theBusesAroundAreListedAndTheOneChosenIsHandedBack() throws Exception {
        m_pHost.launchMainActivity();
        // DISABLE_BUS_SELECTION is set to false so that the search lists the i_am_on_the_bus entry
        // among the places.
        Intent pSearchIntent = new Intent(CWhereBusApp.getContext(), CLocationSearchActivity.class).putExtra("requestCode", 1010)
                .putExtra(ConstAndGlobals.DISABLE_BUS_SELECTION, false);
        CLocationSearchActivity pSearch = Robolectric.buildActivity(CLocationSearchActivity.class, pSearchIntent).setup().get();
        RecyclerView pPlaces = pSearch.findViewById(R.id.locations_results_recyclerview);
        assertTrue(CStandInHost.waitFor(() -> CStandInHost.texts(pPlaces, R.id.location_name).contains(pSearch.getString(R.string.i_am_on_the_bus))));
        // The entry's position among the location_name texts is used as the child index, which
        // holds while each visible row has exactly one such text.
        pPlaces.getChildAt(CStandInHost.texts(pPlaces, R.id.location_name).indexOf(pSearch.getString(R.string.i_am_on_the_bus))).findViewById(R.id.location_layout).performClick();
        Intent pPicker = shadowOf(pSearch).getNextStartedActivity();
        assertEquals(CNearByBusesActivity.class.getName(), pPicker.getComponent().getClassName());

        CNearByBusesActivity pActivity = Robolectric.buildActivity(CNearByBusesActivity.class, pPicker).setup().get();
        RecyclerView pBuses = pActivity.findViewById(R.id.nearby_buses_recyclerview);
        assertTrue("no bus in service now", CStandInHost.waitFor(() -> pBuses.getChildCount() > 0));
        CGoogleMapHandler pMap = ReflectionHelpers.getField(pActivity, "m_pMapHandler");
        // The map is reached by reflection on the private m_pMapHandler field, and it must end up
        // holding more markers than the list has rows.
        assertTrue(CStandInHost.waitFor(() -> pMap.m_pMap != null && pMap.m_pMap.getMarkers().size() > pBuses.getChildCount()));
        // The first row's destination text is kept so that it can be checked against the routeName
        // that gets returned.
        String sRoute = CStandInHost.texts(pBuses.getChildAt(0), R.id.li_destination_city).get(0);

        // Tapping the route number and logo area picks that bus. The picker then finishes with a
        // positive routeID and a routeCommonID starting with "L".
        pBuses.getChildAt(0).findViewById(R.id.li_route_num_and_logo).performClick();
        assertTrue(pActivity.isFinishing());
        Intent pBus = shadowOf(pActivity).getResultIntent();
        assertTrue(pBus.getLongExtra("routeID", 0) > 0);
        // The row text must begin with the route name and a space; for a routeName of "5", the
        // text must start "5 ".
        assertTrue(sRoute, sRoute.startsWith(pBus.getStringExtra("routeName") + " "));
        assertTrue(pBus.getStringExtra("routeCommonID").startsWith("L"));

        // the location search hands the bus on to its own caller as the chosen origin
        shadowOf(pSearch).receiveResult(pPicker, Activity.RESULT_OK, pBus);
        // The picker's own intent serves as the request; the search then finishes with RESULT_OK
        // and carries the same routeGTFSID.
        assertTrue(pSearch.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pSearch).getResultCode());
        assertEquals(pBus.getStringExtra("routeGTFSID"), shadowOf(pSearch).getResultIntent().getStringExtra("routeGTFSID"));
    }
}
