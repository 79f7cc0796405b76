/*
 * Tests the Search tab of MainActivity: @Before launches the activity, taps tab 2 and waits for
 * CSearchFragment's view, which every test then uses through m_pSearch. openPane taps a pane
 * button and waits for its frame to fill, and choosePlace drives CLocationSearchActivity end to
 * end, then hands its result back to the main activity; this is how the stops, trip and train
 * panes receive places. Several tests also read EBStorageManager to check what the screen saved,
 * and busNearby sends its own request through RemoteData to learn which bus to search for.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlan;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CLocationSearchActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;
import il.co.ralvirex.WhereBus.ui.activities.CTripPlanDetailsActivity;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Search tab of the home screen on the server stand-in: its panes, route and vehicle search, stops search and the trip planner. */
@RunWith(RobolectricTestRunner.class)
public class CSearchFragmentTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private MainActivity m_pActivity;
    private View m_pSearch;

    @Before
    public void openSearchTab() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        ((TabLayout) m_pActivity.findViewById(R.id.main_tabs)).getTabAt(2).view.performClick();
        // The wait's result is not asserted here; if the fragment never appears, getView() on the
        // next line throws.
        CStandInHost.waitFor(() -> searchFragment() != null && searchFragment().getView() != null);
        m_pSearch = searchFragment().getView();
    }

    private CSearchFragment searchFragment() {
        // Looked up on every call rather than kept, because a relaunch of the activity replaces
        // the fragment.
        for (Fragment pFragment : m_pActivity.getSupportFragmentManager().getFragments())
            if (pFragment instanceof CSearchFragment)
                return (CSearchFragment) pFragment;
        return null;
    }

    /** Taps a pane's button and gives back that pane's frame once it holds its fragment's views. */
    private View openPane(int nButton, int nFrame) throws InterruptedException {
        m_pSearch.findViewById(nButton).performClick();
        View pPane = m_pSearch.findViewById(nFrame);
        // A pane counts as open only once it is shown and holds at least one child; the frame must
        // be a ViewGroup.
        assertTrue(CStandInHost.waitFor(() -> pPane.isShown() && ((ViewGroup) pPane).getChildCount() > 0));
        return pPane;
    }

    private static boolean shows(View pRoot, int nId) {
        View pView = pRoot.findViewById(nId);
        // Returns false for an id absent from the layout rather than throwing.
        return pView != null && pView.isShown();
    }

    private static String text(View pRoot, int nId) { return ((TextView) pRoot.findViewById(nId)).getText().toString(); }

    /** Picks, in the location search that the tap on pField opened, the first place found for sText; hands the choice back to the screen. */
    private Intent choosePlace(View pField, String sText) throws InterruptedException {
        pField.performClick();
        // Robolectric records the intent without launching it, so the search activity is built
        // from it on the next lines.
        Intent pOpened = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CLocationSearchActivity.class.getName(), pOpened.getComponent().getClassName());
        CLocationSearchActivity pSearch = Robolectric.buildActivity(CLocationSearchActivity.class, pOpened).setup().get();
        ((SearchView) pSearch.findViewById(R.id.search_field)).setQuery(sText, false);
        RecyclerView pResults = pSearch.findViewById(R.id.locations_results_recyclerview);
        // Only the row text is lowercased, so sText must be given in lower case, as in "olive" or
        // "north park".
        assertTrue(CStandInHost.waitFor(() -> CStandInHost.texts(pResults, R.id.location_name).stream().anyMatch(s -> s.toLowerCase().contains(sText))));
        // Taps the first row whose name contains the text; the click goes to its location_layout.
        for (int i = 0; i < pResults.getChildCount(); i++)
            if (text(pResults.getChildAt(i), R.id.location_name).toLowerCase().contains(sText)) {
                pResults.getChildAt(i).findViewById(R.id.location_layout).performClick();
                break;
            }
        // Picking a place finishes the search activity; its result code and intent are then
        // delivered by hand, with pOpened as the request.
        assertTrue(pSearch.isFinishing());
        shadowOf(m_pActivity).receiveResult(pOpened, shadowOf(pSearch).getResultCode(), shadowOf(pSearch).getResultIntent());
        // The opening intent is returned so callers can check the extras the pane sent.
        return pOpened;
    }

    @Test
    public void eachPaneButtonShowsItsPaneAloneAndTheChoiceIsKept() throws Exception {
        int[] pButtons = {R.id.search_a_route_btn, R.id.stops_search_btn, R.id.plan_a_trip_btn, R.id.search_a_train_btn};
        int[] pFrames = {R.id.routes_search_fragment_frame, R.id.stops_search_fragment_frame, R.id.trip_plans_search_fragment_frame, R.id.trains_search_fragment_frame};
        // The trip and train panes both show a search_destination field.
        int[] pViews = {R.id.search_route_field, R.id.location_field_textview, R.id.search_destination, R.id.search_destination};
        // pTypes[i] is the value getLastSearchTypeUsed must return after pane i is opened.
        int[] pTypes = {0, 2, 3, 5};
        // Opens the panes from the train pane back to the routes pane; after each, exactly pane i
        // is shown, since i == j holds for one frame only.
        for (int i = pButtons.length - 1; i >= 0; i--) {
            View pPane = openPane(pButtons[i], pFrames[i]);
            assertTrue(shows(pPane, pViews[i]));
            for (int j = 0; j < pFrames.length; j++)
                assertEquals("pane " + j + " after button " + i, i == j, m_pSearch.findViewById(pFrames[j]).isShown());
            assertEquals(pTypes[i], EBStorageManager.getInstance(m_pActivity).getLastSearchTypeUsed(-1));
        }
        // the pane last chosen is the one the tab opens with next time
        openPane(R.id.stops_search_btn, R.id.stops_search_fragment_frame);
        // The wait on the next line is not asserted, so the checks after it fail if the stops pane
        // did not reopen.
        m_pActivity = m_pHost.launchMainActivity();
        CStandInHost.waitFor(() -> searchFragment() != null && searchFragment().getView() != null && shows(searchFragment().getView(), R.id.location_field_textview));
        assertTrue(searchFragment().getView().findViewById(R.id.stops_search_fragment_frame).isShown());
        assertFalse(searchFragment().getView().findViewById(R.id.routes_search_fragment_frame).isShown());
    }

    @Test
    public void aTripByTrainHandedToTheTripPaneOpensInTheTrainsPane() throws Exception {
        CTripPlanParams pParams = new CTripPlanParams(EBStorageManager.getInstance(m_pActivity).addRecentTripPlanParamsEntry());
        CEBLocation pTo = new CEBLocation(32.0805, 34.7830);
        pTo.setName("North Park");
        pParams.setToLocation(pTo);
        pParams.setTransportationType(2);
        // as the favourite trips list hands a chosen trip to the Search tab
        searchFragment().setSearchFragment(3, pParams, true);
        View pTrains = m_pSearch.findViewById(R.id.trains_search_fragment_frame);
        assertTrue(CStandInHost.waitFor(() -> shows(pTrains, R.id.search_destination) && text(pTrains, R.id.search_destination).length() > 0));
        assertEquals("North Park", text(pTrains, R.id.search_destination));
        assertFalse(m_pSearch.findViewById(R.id.trip_plans_search_fragment_frame).isShown());
        assertEquals(5, EBStorageManager.getInstance(m_pActivity).getLastSearchTypeUsed(-1));
    }

    @Test
    public void aLineNumberListsItsDirectionsWithTheirNextBusAndAnUnknownOneSaysSo() throws Exception {
        View pPane = openPane(R.id.search_a_route_btn, R.id.routes_search_fragment_frame);
        EditText pField = pPane.findViewById(R.id.search_route_field);
        pField.setText("99");
        pPane.findViewById(R.id.send_route_query_btn).performClick();
        assertTrue(CStandInHost.waitFor(() -> shows(pPane, R.id.route_search_message_text)));
        assertTrue(text(pPane, R.id.route_search_message_text).endsWith(" 99"));

        pField.setText("5");
        pPane.findViewById(R.id.send_route_query_btn).performClick();
        // Route 5 has two directions, so the wait holds until both rows are shown.
        assertTrue(CStandInHost.waitFor(() -> shows(pPane, R.id.alt_recyclerview) && CStandInHost.texts(pPane, R.id.toStop).size() == 2));
        assertFalse(shows(pPane, R.id.route_search_message_text));
        assertTrue(CStandInHost.texts(pPane, R.id.alt_title).get(0).endsWith(" 5"));
        // Sorted so the order of the directions does not matter.
        assertEquals(Arrays.asList("North Park", "South Station"), CStandInHost.texts(pPane, R.id.toStop).stream().sorted().toList());
        // the next bus of each direction at its stop nearest to the device, from the server's times
        assertTrue(CStandInHost.waitFor(() -> CStandInHost.texts(pPane, R.id.nextBusText).size() == 2));
        // Both directions' nearest stop is Central Terminal, the stop at the device's location.
        assertEquals(Arrays.asList("Central Terminal", "Central Terminal"), CStandInHost.texts(pPane, R.id.nearByStop));
    }

    @Test
    public void aRouteSeenIsListedAmongTheRecentRoutesUntilTheHistoryIsCleared() throws Exception {
        View pPane = openPane(R.id.search_a_route_btn, R.id.routes_search_fragment_frame);
        // No recents are shown before any route has been seen.
        assertFalse(shows(pPane, R.id.recent_routes_recyclerview));
        ((EditText) pPane.findViewById(R.id.search_route_field)).setText("12");
        pPane.findViewById(R.id.send_route_query_btn).performClick();
        // Waits for the result's stops button, whose tap opens route 10120's screen.
        assertTrue(CStandInHost.waitFor(() -> shows(pPane, R.id.stops_button)));
        pPane.findViewById(R.id.stops_button).performClick();
        Intent pRoute = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pRoute.getComponent().getClassName());
        assertEquals("10120", pRoute.getStringExtra("routeGTFSID"));
        // the route's own screen records it as recent once the server has described it
        CRouteInfoActivity pInfo = Robolectric.buildActivity(CRouteInfoActivity.class, pRoute).setup().get();
        assertTrue(CStandInHost.waitFor(() -> EBStorageManager.getInstance(m_pActivity).findRecentRouteEntry("10120") != null));
        pInfo.finish();

        // Clearing the field brings back the recent routes list.
        pPane.findViewById(R.id.clear_text_btn).performClick();
        RecyclerView pRecents = pPane.findViewById(R.id.recent_routes_recyclerview);
        assertTrue(CStandInHost.waitFor(() -> pRecents.isShown() && pRecents.getChildCount() > 0));
        assertEquals(Arrays.asList("Gan Tamar Center"), CStandInHost.texts(pRecents, R.id.li_destination_station));
        // The row title begins with the line number 12.
        assertTrue(CStandInHost.texts(pRecents, R.id.li_destination_city).get(0).startsWith("12 "));

        pPane.findViewById(R.id.clear_route_history_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CStandInHost.waitFor(() -> !shows(pPane, R.id.recent_routes_recyclerview));
        // The whole recents card goes, not just its list.
        assertFalse(shows(pPane, R.id.recents_cardview));
    }

    @Test
    public void aBusPlateOrRefOpensTheRouteItServesAndAnUnknownOneSaysSo() throws Exception {
        View pPane = openPane(R.id.search_a_route_btn, R.id.routes_search_fragment_frame);
        EditText pField = pPane.findViewById(R.id.search_route_field);
        // A ref that matches no vehicle must show the no_rides_for_vehicle text.
        pField.setText("000-00-000");
        pPane.findViewById(R.id.send_route_query_btn).performClick();
        assertTrue(CStandInHost.waitFor(() -> shows(pPane, R.id.route_search_message_text)));
        assertEquals(m_pActivity.getString(R.string.no_rides_for_vehicle), text(pPane, R.id.route_search_message_text));

        String[] pBus = busNearby();
        pField.setText(pBus[0]);
        pPane.findViewById(R.id.send_route_query_btn).performClick();
        // The vehicle lookup is asynchronous; peekNextStartedActivity checks without taking the
        // intent, so getNextStartedActivity below still gets it.
        assertTrue(CStandInHost.waitFor(() -> shadowOf(m_pActivity).peekNextStartedActivity() != null));
        Intent pRoute = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pRoute.getComponent().getClassName());
        // The route ID travels as a long extra and the vehicle ref as a string.
        assertEquals(Long.parseLong(pBus[1]), pRoute.getLongExtra("routeID", 0));
        assertEquals(pBus[0], pRoute.getStringExtra("vehicleRef"));
    }

    /** The ref and route ID of a bus in service near the device, as the stand-in places it now. */
    private String[] busNearby() throws InterruptedException {
        // An array lets the anonymous delegate hand back two values, since a captured local must
        // be effectively final.
        String[] pBus = new String[2];
        CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest pRequest = new CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest();
        pRequest.setLatitude(CStandInHost.LATITUDE);
        pRequest.setLongitude(CStandInHost.LONGITUDE);
        RemoteData.submitFIXRequest(new CServerFEDelegate() {
            public void onServerResponse(CServerFE pServer, CDictionary pParams, CTrailcorderFIX.Cmessage_Base pResponse) {
                CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pFirst = ((CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse) pResponse).getBuses()[0];
                pBus[0] = pFirst.getVehicleRef();
                // pBus[1] is written last, so once the wait below sees it, pBus[0] is already set.
                pBus[1] = String.valueOf(pFirst.getRouteID());
            }
            // A failed request leaves pBus empty, and the wait below then fails with its message.
            public void onServerRequestFailed(CServerFE pServer, CDictionary pParams) {}
        }, pRequest);
        assertTrue("no bus in service now", CStandInHost.waitFor(() -> pBus[1] != null));
        return pBus;
    }

    @Test
    public void aChosenPlaceListsItsStopsNearestFirstAndAStopSeenBecomesRecent() throws Exception {
        View pPane = openPane(R.id.stops_search_btn, R.id.stops_search_fragment_frame);
        Intent pOpened = choosePlace(pPane.findViewById(R.id.location_field_textview), "olive");
        // The stops pane opens the location search with request code 1012 and nearby stops
        // enabled.
        assertEquals(1012, pOpened.getIntExtra("requestCode", 0));
        assertTrue(pOpened.getBooleanExtra("enableNearbyStops", false));
        assertEquals("Olive Square, Shaked", text(pPane, R.id.location_field_textview));

        RecyclerView pResults = pPane.findViewById(R.id.results_recyclerview);
        // More than two rows are awaited so the distance order is checked over several stops.
        assertTrue(CStandInHost.waitFor(() -> shows(pPane, R.id.results_recyclerview) && pResults.getChildCount() > 2));
        List<String> pStops = CStandInHost.texts(pResults, R.id.station_name_main);
        // The chosen place's own stop comes first.
        assertEquals("Olive Square, Shaked", pStops.get(0));
        assertTrue(pStops.containsAll(Arrays.asList("Cedar St / Library, Shaked", "Central Terminal, Shaked")));
        List<String> pDistances = CStandInHost.texts(pResults, R.id.distance_main);
        // Each distance, converted to metres, must be no smaller than the one before it.
        for (int i = 1; i < pDistances.size(); i++)
            assertTrue(pDistances.toString(), metres(pDistances.get(i - 1)) <= metres(pDistances.get(i)));

        // a stop opened from the list is the stops search's recent stop once the place is cleared
        pResults.getChildAt(1).findViewById(R.id.station_name_main).performClick();
        Intent pStop = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CStopInfoActivity.class.getName(), pStop.getComponent().getClassName());
        // The stop travels as a CEBLocation string; its name and city must rebuild the list text.
        CEBLocation pSeen = CEBLocation.createFromString(pStop.getStringExtra(CEBLocation.class.getName()));
        assertEquals(pStops.get(1), pSeen.getName() + ", " + pSeen.getCityName());
        // Building the stop screen is what records the stop as recent; it is finished straight
        // away.
        Robolectric.buildActivity(CStopInfoActivity.class, pStop).setup().get().finish();
        pPane.findViewById(R.id.clear_location_icon).performClick();
        RecyclerView pRecents = pPane.findViewById(R.id.recents_recyclerview);
        assertTrue(CStandInHost.waitFor(() -> pRecents.isShown() && pRecents.getChildCount() > 0));
        assertEquals(Arrays.asList(pStops.get(1)), CStandInHost.texts(pRecents, R.id.station_name_main));
    }

    private static double metres(String sDistance) {
        // Keeps only digits and dots and scales by 1000 when the text has "km": "1.2 km" gives
        // 1200 and "394 m" gives 394.
        double nValue = Double.parseDouble(sDistance.replaceAll("[^0-9.]", ""));
        return sDistance.contains("km") ? nValue * 1000 : nValue;
    }

    @Test
    public void aTripFromHereToAChosenPlaceListsPlansThatOpenTheirDetails() throws Exception {
        View pPane = openPane(R.id.plan_a_trip_btn, R.id.trip_plans_search_fragment_frame);
        // The origin starts as the current-location text.
        assertEquals(m_pActivity.getString(R.string.gps_current_location), text(pPane, R.id.search_origin));
        Intent pOpened = choosePlace(pPane.findViewById(R.id.search_destination), "north park");
        // The trip pane opens the location search with request code 1009.
        assertEquals(1009, pOpened.getIntExtra("requestCode", 0));
        assertEquals("North Park, Shaked", text(pPane, R.id.search_destination));

        pPane.findViewById(R.id.send_query_btn).performClick();
        RecyclerView pPlans = pPane.findViewById(R.id.results_recyclerview);
        assertTrue(CStandInHost.waitFor(() -> shows(pPane, R.id.results_recyclerview) && pPlans.getChildCount() > 0));
        assertEquals(m_pActivity.getString(R.string.trip_plan_results_title), text(pPane, R.id.list_title_text));
        assertFalse(CStandInHost.texts(pPlans.getChildAt(0), R.id.trip_plan_departure_time).isEmpty());

        pPlans.getChildAt(0).findViewById(R.id.plan_cardview).performClick();
        Intent pDetails = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CTripPlanDetailsActivity.class.getName(), pDetails.getComponent().getClassName());
        // The chosen plan is handed to the details screen as a non-empty string.
        assertTrue(pDetails.getStringExtra(CTripPlan.class.getName()).length() > 0);
    }

    @Test
    public void theTrainPlannerFindsRailStationsAndListsATrainPlan() throws Exception {
        View pPane = openPane(R.id.search_a_train_btn, R.id.trains_search_fragment_frame);
        // Both train fields open the location search with trainStationsOnly set.
        assertTrue(choosePlace(pPane.findViewById(R.id.search_origin), "shaked south").getBooleanExtra("trainStationsOnly", false));
        assertTrue(choosePlace(pPane.findViewById(R.id.search_destination), "tamar hills").getBooleanExtra("trainStationsOnly", false));
        assertEquals("Tamar Hills Rail, Gan Tamar", text(pPane, R.id.search_destination));

        pPane.findViewById(R.id.send_query_btn).performClick();
        RecyclerView pPlans = pPane.findViewById(R.id.results_recyclerview);
        assertTrue(CStandInHost.waitFor(() -> shows(pPane, R.id.results_recyclerview) && pPlans.getChildCount() > 0));
        // The first plan's departure reads as the label, then the station name with its stop ID in
        // angle brackets.
        assertTrue(CStandInHost.texts(pPlans.getChildAt(0), 0).contains(m_pActivity.getString(R.string.trip_plan_departure_stop_label) + " Shaked South Rail <37001>"));
        // getCreatedFromResId confirms the stop icon was made from ic_train.
        assertEquals(R.drawable.ic_train, shadowOf(((ImageView) pPlans.getChildAt(0).findViewById(R.id.trip_plan_stop_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDestinationTooNearTheOriginIsRefused() throws Exception {
        View pPane = openPane(R.id.plan_a_trip_btn, R.id.trip_plans_search_fragment_frame);
        // Olive Square is chosen as the destination while the origin stays the current location.
        choosePlace(pPane.findViewById(R.id.search_destination), "olive");
        pPane.findViewById(R.id.send_query_btn).performClick();
        // This wait is not asserted; the message text check after it fails instead if nothing is
        // shown.
        CStandInHost.waitFor(() -> shows(pPane, R.id.message_text));
        // The refusal text is the distance_less_than string formatted with 500.
        assertEquals(String.format(m_pActivity.getString(R.string.distance_less_than), 500), text(pPane, R.id.message_text));
        assertFalse(shows(pPane, R.id.results_recyclerview));
    }
}
