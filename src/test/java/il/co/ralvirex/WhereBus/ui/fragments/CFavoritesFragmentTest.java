/*
 * Tests the Favorites tab of MainActivity, creating favourites either through the screen, by
 * tapping a route's star in the Nearby tab, or directly through EBStorageManager for trips. Static
 * helpers find a tab's page by fragment class, open the Favorites tab, locate a route row by
 * walking the view tree and drain the main looper after clicks, so fragment transactions and list
 * updates have applied before each assertion. The public static helpers need only a MainActivity.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.tabs.TabLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.ui.activities.CFavRoutesMapActivity;
import il.co.ralvirex.WhereBus.ui.listFragments.CNearbyStopsListFragment;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Favorites tab: its three sub-lists and the favourite routes map, on favourites added the way the app adds them. */
@RunWith(RobolectricTestRunner.class)
public class CFavoritesFragmentTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    /**
     * Set by each test; reassigned when a test starts the app again.
     */
    private MainActivity m_pActivity;

    @Test
    public void subTabsShowOneListAtATimeAndTheLastOneIsReopened() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        View pFavorites = openFavoritesTab(m_pActivity);
        assertEquals(View.VISIBLE, pFavorites.findViewById(R.id.fav_routes_fragment_frame).getVisibility());
        assertTrue(CStandInHost.texts(pFavorites, 0).contains("No favorite routes yet."));

        pFavorites.findViewById(R.id.plan_a_trip_btn).performClick();
        // Runs pending main-looper work so the pane switch has finished before its texts are read.
        idle();
        assertTrue(CStandInHost.texts(pFavorites, 0).contains("No favorite trips yet."));
        pFavorites.findViewById(R.id.stops_search_btn).performClick();
        idle();
        assertEquals(View.GONE, pFavorites.findViewById(R.id.fav_routes_fragment_frame).getVisibility());
        assertEquals(View.GONE, pFavorites.findViewById(R.id.fav_trip_plans_fragment_frame).getVisibility());
        View pStops = pFavorites.findViewById(R.id.fav_stops_fragment_frame);
        assertTrue(CStandInHost.texts(pStops, 0).contains("No favorite stops yet."));

        // the empty list's search button leads to the Search tab's stops pane
        pStops.findViewById(R.id.goto_search_btn).performClick();
        idle();
        // Index 2 of the main pager is the Search tab, the same index the Search tab test taps.
        assertEquals(2, ((ViewPager2) m_pActivity.findViewById(R.id.main_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, page(m_pActivity, CSearchFragment.class).findViewById(R.id.stops_search_fragment_frame).getVisibility());

        // a new start of the app reopens the Stops list of the Favorites tab
        m_pActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pFavorites = openFavoritesTab(m_pActivity);
        assertEquals(View.VISIBLE, pFavorites.findViewById(R.id.fav_stops_fragment_frame).getVisibility());
        assertEquals(View.GONE, pFavorites.findViewById(R.id.fav_routes_fragment_frame).getVisibility());
    }

    @Test
    public void favouriteRouteIsListedAtItsStarredStopWithItsNextArrival() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        starRoute5TowardsNorthParkAtCentralTerminal(m_pActivity);
        View pRoutes = openFavoritesTab(m_pActivity).findViewById(R.id.fav_routes_fragment_frame);
        assertTrue(CStandInHost.waitForList(pRoutes, R.id.list_recyclerView));

        RecyclerView pList = pRoutes.findViewById(R.id.list_recyclerView);
        // Exactly one row means only the starred route is listed.
        assertEquals(1, pList.getChildCount());
        assertEquals("South Station - North Park", CStandInHost.texts(pList.getChildAt(0), 0).get(0));
        // the starred stop, with the time of the route's next bus there
        assertEquals(1, CStandInHost.texts(pList, R.id.station_name).size());
        assertTrue(CStandInHost.texts(pList, R.id.station_name).get(0).startsWith("Central Terminal"));
        // The pattern only asks for a digit somewhere in the time, so any time format passes.
        assertTrue(CStandInHost.texts(pList, R.id.time_at_stop).get(0).matches(".*\\d.*"));
        // isShown is true only when the icon and all its ancestors are visible.
        assertTrue(pRoutes.findViewById(R.id.favs_on_map_icon).isShown());
    }

    @Test
    public void favouriteStopListsOnlyTheRoutesStarredAtIt() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        starRoute5TowardsNorthParkAtCentralTerminal(m_pActivity);
        View pFavorites = openFavoritesTab(m_pActivity);
        pFavorites.findViewById(R.id.stops_search_btn).performClick();
        View pStops = pFavorites.findViewById(R.id.fav_stops_fragment_frame);
        assertTrue(CStandInHost.waitForList(pStops, R.id.list_recyclerView));

        List<String> pTexts = CStandInHost.texts(pStops.findViewById(R.id.list_recyclerView), 0);
        assertTrue(CStandInHost.texts(pStops, R.id.station_name_main).get(0).startsWith("Central Terminal"));
        assertTrue(pTexts.toString(), pTexts.contains("South Station - North Park"));
        // the other routes that serve Central Terminal are not starred
        assertFalse(pTexts.toString(), pTexts.contains("North Park - South Station"));
        assertFalse(pTexts.toString(), pTexts.contains("Gan Tamar Center"));
    }

    @Test
    public void favouriteTripOpensThePlannerAndItsStarRemovesItAfterConfirmation() throws Exception {
        EBStorageManager pStorage = EBStorageManager.getInstance(RuntimeEnvironment.getApplication());
        // The trip is built on a new recent entry and then saved as a favourite under the title
        // "To the roses".
        CTripPlanParams pTrip = new CTripPlanParams(pStorage.addRecentTripPlanParamsEntry());
        pTrip.setToFromType(6);
        pTrip.setToLocation(roseGarden());
        pStorage.saveAsFavorite(pTrip, "To the roses");
        m_pActivity = m_pHost.launchMainActivity();
        View pFavorites = openFavoritesTab(m_pActivity);
        pFavorites.findViewById(R.id.plan_a_trip_btn).performClick();
        View pTrips = pFavorites.findViewById(R.id.fav_trip_plans_fragment_frame);
        assertTrue(CStandInHost.waitForList(pTrips, R.id.list_recyclerView));
        assertEquals("To the roses", CStandInHost.texts(pTrips, R.id.trip_title).get(0));
        // The destination reads as name and city, with a "To: " prefix.
        assertEquals("To: Rose Garden, Shaked", CStandInHost.texts(pTrips, R.id.trip_to).get(0));

        // a tap plans the trip in the Search tab
        pTrips.findViewById(R.id.trip_layout).performClick();
        View pPlanner = page(m_pActivity, CSearchFragment.class).findViewById(R.id.trip_plans_search_fragment_frame);
        // Rows in the planner's results mean the favourite trip was actually searched, not just
        // copied into the fields.
        assertTrue(CStandInHost.waitFor(() -> ((ViewGroup) pPlanner.findViewById(R.id.results_recyclerview)).getChildCount() > 0));
        assertEquals(2, ((ViewPager2) m_pActivity.findViewById(R.id.main_pager)).getCurrentItem());
        assertEquals("Rose Garden, Shaked", ((TextView) pPlanner.findViewById(R.id.search_destination)).getText().toString());

        // the star asks before removing the favourite
        openFavoritesTab(m_pActivity);
        // pTrips is the view found before switching tabs, so its star is tapped in the same list.
        pTrips.findViewById(R.id.trip_fav_icon).performClick();
        // The cast expects the androidx AlertDialog the star raises.
        AlertDialog pConfirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove To the roses from favorites?", CStandInHost.texts(pConfirm.getWindow().getDecorView(), android.R.id.message).get(0));
        pConfirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, pTrips.findViewById(R.id.list_recyclerView).getVisibility());
        assertTrue(CStandInHost.texts(pTrips, 0).contains("No favorite trips yet."));
        // After removal every favourite trip slot must be null or marked free.
        for (CTrailcorderFIX.C_class_NativeTripPlanParams pEntry : pStorage.getFavoriteTripPlansParamsEntries())
            assertTrue(pEntry == null || pEntry.getFreeEntry());
    }

    @Test
    public void favouriteRoutesMapDrawsTheRoutesTheUserPicks() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        starRoute5TowardsNorthParkAtCentralTerminal(m_pActivity);
        View pRoutes = openFavoritesTab(m_pActivity).findViewById(R.id.fav_routes_fragment_frame);
        assertTrue(CStandInHost.waitForList(pRoutes, R.id.list_recyclerView));
        pRoutes.findViewById(R.id.favs_on_map_icon).performClick();
        Intent pIntent = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CFavRoutesMapActivity.class.getName(), pIntent.getComponent().getClassName());

        CFavRoutesMapActivity pMapActivity = Robolectric.buildActivity(CFavRoutesMapActivity.class, pIntent).setup().get();
        // no route is marked for the map yet: the user picks them
        assertTrue(CStandInHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog pPicker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, pPicker.getListView().getAdapter().getCount());
        assertEquals("5 from South Station to North Park", pPicker.getListView().getAdapter().getItem(0));
        // Checks item 0 with a null view, then confirms with the positive button.
        pPicker.getListView().performItemClick(null, 0, 0);
        pPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CGoogleMapHandler pHandler = ReflectionHelpers.getField(pMapActivity, "m_pMapHandler");
        GoogleMap pMap = pHandler.m_pMap;
        assertTrue(CStandInHost.waitFor(() -> !pMap.getPolylines().isEmpty()));
        // 10051 is the same route ID the trip details test opens for route 5.
        assertNotNull(pHandler.findRoute("10051"));
        // Confirming the picker stores the route's show-on-map flag.
        assertTrue(EBStorageManager.getInstance(pMapActivity).findFavoriteRouteEntry("10051").getShowOnMap());
        // and the route's buses, as the server places them
        String sBusTitle = pMapActivity.getString(R.string.route_name_label) + " 5";
        assertTrue(CStandInHost.waitFor(() -> pMap.getMarkers().stream().anyMatch(m -> sBusTitle.equals(m.getTitle()))));
    }

    /** Taps the star of route 5 (to North Park) in the Nearby tab's row of Central Terminal, the stop at the device's location. */
    public static void starRoute5TowardsNorthParkAtCentralTerminal(MainActivity pActivity) {
        // The Nearby list's first child is expected to be Central Terminal's row, the stop at the
        // device's location.
        RecyclerView pNearby = page(pActivity, CNearbyStopsListFragment.class).findViewById(R.id.list_recyclerView);
        // If no row matches, routeRow returns null and the next line throws.
        View pRow = routeRow(pNearby.getChildAt(0), "South Station - North Park");
        pRow.findViewById(R.id.li_route_fav_icon).performClick();
        idle();
    }

    /** The li_route row under pView whose first text (the route's description) is sDescription. */
    private static View routeRow(View pView, String sDescription) {
        // A route row is a direct child of a RecyclerView that has a route star but no stop star,
        // which sets it apart from the stop row that holds it.
        if (pView.getParent() instanceof RecyclerView && pView.findViewById(R.id.li_route_fav_icon) != null
                && pView.findViewById(R.id.li_station_fav_icon) == null) {
            List<String> pTexts = CStandInHost.texts(pView, 0);
            // A route row that does not match ends its branch with null rather than being searched
            // inside.
            return !pTexts.isEmpty() && pTexts.get(0).equals(sDescription) ? pView : null;
        }
        // Depth-first over the children; the condition ends the loop at once for views that are
        // not ViewGroups.
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            View pRow = routeRow(((ViewGroup) pView).getChildAt(i), sDescription);
            if (pRow != null)
                return pRow;
        }
        return null;
    }

    public static View openFavoritesTab(MainActivity pActivity) {
        ((TabLayout) pActivity.findViewById(R.id.main_tabs)).getTabAt(1).view.performClick();
        idle();
        return page(pActivity, CFavoritesFragment.class);
    }

    public static View page(MainActivity pActivity, Class<?> pClass) {
        // Returns the view of the first attached fragment of the class, or null if none is
        // attached.
        for (Fragment pFragment : pActivity.getSupportFragmentManager().getFragments())
            if (pClass.isInstance(pFragment))
                return pFragment.getView();
        return null;
    }

    /** A place as the location search returns it. */
    public static CEBLocation roseGarden() {
        // Same coordinates as the Rose Garden the trip details test plans to.
        CEBLocation pPlace = new CEBLocation(32.0765, 34.7850);
        pPlace.setName("Rose Garden");
        pPlace.setCityName("Shaked");
        pPlace.setDescription("Shaked");
        pPlace.setNativeLocationFlags(0);
        pPlace.setProviderID(1);
        return pPlace;
    }

    private static void idle() {
        // Runs only tasks already due, without moving the clock the way idleFor does.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
