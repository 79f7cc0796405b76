/*
 * Lists the routes that serve one chosen stop. A caller supplies the stop through getStopInfo, or
 * the startup callback supplies it through initialize. getStopInfo sends a SearchRoutesForBrowser
 * request only while the fragment is resumed; otherwise it parks the stop and onResume sends the
 * request later. The reply goes through onSearchRoutesForBrowserResponse, which keeps the message,
 * rebuilds the floor and dock filters in driver mode, hands the message to the base class and
 * notifies the listener. Favorite toggles then either re-sort the local list or replay the kept
 * reply, and the list is paged in steps of 15 rows.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRoutesListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.fragments.CEBBaseFragment;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexBillingImpl;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * onSearchRoutesForBrowserResponse and fillFloorDockSpinners dereference m_pSelectedStop, so a
 * stop must be set before any routes reply is handled.
 */
public class CStopRoutesListFragment extends CBaseRoutesListFragment {
    /**
     * Set by getStopInfo when it is called before the fragment is resumed. onResume reads it once
     * and then clears it.
     */
    private CEBLocation m_pSavedLocationForResume;
    private IRoutesListListener m_pRoutesListListener;
    private startupParams m_pSetParamsCallback;
    /**
     * Stays null until a day is picked in the week-days spinner. Each request sends it as the
     * start time.
     */
    private Timestamp m_pStartTime;
    Spinner m_pWeekDaysSpinner;
    private Spinner m_pFloorsSpinner;
    private Spinner m_pDocksSpinner;
    private TextView m_pFloorsSpinnerTitle;
    private TextView m_pDocksSpinnerTitle;
    private CEBLocation m_pSelectedStop;
    private ImageView m_pMoreRoutesBtn;
    /**
     * Number of rows shown. It starts at 15 and grows by 15 on each press of the more-routes
     * button. Nothing in this class lowers it again.
     */
    private int m_DisplaySize = 15;
    private LinearLayout m_pFloorDockLayout;
    /**
     * Day offset passed to buildSearchRoutesForBrowserRequest. It is 0 until a day is chosen, and
     * it stays in effect for later queries, including the one that onResume sends.
     */
    private int m_DaysAhead;
    /**
     * Kept so that adding or removing a favorite can replay the last reply and rebuild the list
     * from it.
     */
    private CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse m_pLastRoutesResponse;
    /**
     * Kept so that the favorite handlers can check how old the next-bus data is before deciding
     * how to redraw.
     */
    private CTrailcorderFIX.Cmessage_GetNextBusTimeResponse m_pSavedNextBusTimeResponse;

    public interface startupParams {
        void setParams(CEBLocation location);
    }

    @Override
    public void onNewGPSLocation(CLLocation location) {

    }

    public void setOnSearchRoutesForBrowserResponseListener(IRoutesListListener pLis)
    {
        m_pRoutesListListener = pLis;
    }
    public interface IRoutesListListener {
        void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse pMsg);

    }
    /**
     * The adapter may not exist yet when the startup callback fires, so the parent stop ID is set
     * only when it does. A null stop throws inside the try and is silently ignored.
     */
    private void initialize(CEBLocation stopInfo){
        m_pSelectedStop = stopInfo;
        try {
            if (m_pRoutesListAdapter != null)
                m_pRoutesListAdapter.setParentStopGTFSID(m_pSelectedStop.getGTFSID());

        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_stop_routes, false,false,1,false,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept hidden until getMaxRoutesListSize finds more routes than the current page holds.
        m_pMoreRoutesBtn = view.findViewById(R.id.more_routes_btn);
        m_pMoreRoutesBtn.setVisibility(View.GONE);
        m_pSetParamsCallback = new startupParams() {
            @Override
            public void setParams(CEBLocation stopInfo) {
               initialize(stopInfo);
            }
        };

        // Startup parameters are fetched only when no stop is set yet, so a stop chosen earlier is
        // not replaced. Any failure to get them is ignored.
        if (m_pSelectedStop == null) {
            try {
                getStartupParams(m_pSetParamsCallback);

            } catch (Exception e) {
            }
        }

        setupView();
    }

    /**
     * Returns the number of rows to show and sets up the more-routes button as a side effect. For
     * example, with 40 routes it returns 15 and shows the button. Presses then raise the limit to
     * 30 and then to 45; at 45 the limit is at least 40, so the button hides. With 10 routes it
     * returns 10 and hides the button. If the list is null, the exception is swallowed and the
     * method returns 0.
     */
    @Override
    protected int getMaxRoutesListSize() {
        int ListSize = 0;
        try {
            if (m_pRoutesList.size() > m_DisplaySize) {
                ListSize = m_DisplaySize;
                m_pMoreRoutesBtn.setVisibility(View.VISIBLE);
                // A new click listener replaces the old one every time the list is longer than the
                // page.
                m_pMoreRoutesBtn.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            m_DisplaySize = m_DisplaySize + 15;
                                                            if (m_DisplaySize >= m_pRoutesList.size()) {
                                                                m_pMoreRoutesBtn.setVisibility(View.GONE);
                                                                m_pMoreRoutesBtn.setOnClickListener(null);
                                                            }
                                                            // Uses m_DisplaySize directly instead of calling
                                                            // getMaxRoutesListSize, so a press does not
                                                            // re-register the listener it is running in.
                                                            showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, m_DisplaySize, m_pSelectedFloor, m_pSelectedDock));
                                                        }

                                                    }

                );
            }

            else {
                m_pMoreRoutesBtn.setVisibility(View.GONE);
                m_pMoreRoutesBtn.setOnClickListener(null);
                ListSize = m_pRoutesList.size();
            }
        } catch (Exception e) {
            //do nothing
        }
        return ListSize;
    }
    @Override
    protected void addObsoleteFavRoutes(ArrayList<CStopRoute> favs) {

    }
    /**
     * Runs once per view because of the guard. A day change is ignored until a stop is
     * selected. Otherwise it stores the offset and start time that getStopInfo puts into the
     * request, and then queries again.
     */
    protected void setWeekDaysSpinner(View view) {
        // Compares the stored spinner with the one in this view. For the same view the setup is
        // skipped, so a second selection listener is never attached.
        if (m_pWeekDaysSpinner != view.findViewById(R.id.week_days_spinner)) {
            m_pWeekDaysSpinner = view.findViewById(R.id.week_days_spinner);
            setWeekDaysSelectorSpinnerForRoutesList(m_pWeekDaysSpinner, new CEBBaseFragment.IWeekDaysSpinnerClickInterface() {

                @Override
                public void onDayOffsetSelected(int daysOffset, Timestamp startTime) {
                    // A day picked before any stop is selected is dropped, not stored. That
                    // selection has no effect until the user picks a day again.
                    if (m_pSelectedStop != null) {
                        m_DaysAhead = daysOffset;
                        m_pStartTime = startTime;
                        getStopInfo(m_pSelectedStop);
                    }
                }
            });
        }
    }

    /**
     * Runs once per view. The row starts hidden and is shown only by fillFloorDockSpinners.
     */
    protected void setFloorDockSpinners(View view) {
        // Runs the lookups only when the layout differs from the stored one. The stored fields
        // then point at the views of the current layout.
        if (m_pFloorDockLayout != view.findViewById(R.id.floor_dock_spinners)) {
            m_pFloorDockLayout = view.findViewById(R.id.floor_dock_spinners);
            m_pFloorDockLayout.setVisibility(View.GONE);
            m_pDocksSpinner = view.findViewById(R.id.docks_spinner);
            m_pFloorsSpinner = view.findViewById(R.id.floors_spinner);
            m_pDocksSpinnerTitle = view.findViewById(R.id.docks_spinner_title);
            m_pFloorsSpinnerTitle = view.findViewById(R.id.floors_spinner_title);

        }
    }
    @Override
    protected void onFaveStopAdded(String stopID) {

    }

    @Override
    protected void onFavRouteAdded(String routeID) {
            // Two ways to redraw. If the saved next-bus reply was received more than 60,000 ms ago
            // and has at least one bus, the local list is re-sorted and shown. A reply received 90
            // s ago takes this path; one received 30 s ago does not. Otherwise the last routes
            // reply is replayed through onSearchRoutesForBrowserResponse. If neither reply exists,
            // nothing is redrawn.
            if (m_pSavedNextBusTimeResponse != null
                    && m_pSavedNextBusTimeResponse.getReceiveTime().getTime() < new Timestamp().getTime() - 1 * 60 * 1000
                    && m_pSavedNextBusTimeResponse.getNextBuses() != null && m_pSavedNextBusTimeResponse.getNextBuses().length > 0) {
                sortRoutesLists();
                showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, getMaxRoutesListSize(), m_pSelectedFloor, m_pSelectedDock));
        }
            else if (m_pLastRoutesResponse != null)
            {
                onSearchRoutesForBrowserResponse(m_pLastRoutesResponse);
            }

    }
    @Override
    protected void onFaveStopUpdated(String stopID) {

    }

    @Override
    protected void onFaveStopDeleted(String stopID) {

    }

    @Override
    protected void onFavRouteDeleted(String routeID) {
        // Uses the same age and non-empty test as onFavRouteAdded. That keeps removing a favorite
        // and adding one on the same redraw path.
        if (m_pSavedNextBusTimeResponse != null
                && m_pSavedNextBusTimeResponse.getReceiveTime().getTime() < new Timestamp().getTime() - 1 * 60 * 1000
                && m_pSavedNextBusTimeResponse.getNextBuses() != null && m_pSavedNextBusTimeResponse.getNextBuses().length > 0) {

            sortRoutesLists();
            showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, getMaxRoutesListSize() , m_pSelectedFloor, m_pSelectedDock));
        }
        else if (m_pLastRoutesResponse != null)
        {
            onSearchRoutesForBrowserResponse(m_pLastRoutesResponse);
        }
    }

    @Override
    protected void onFavRouteUpdated(String routeID) {

    }
    @Override
    public void onNewGPSLocationName(CEBLocation locationWithStopName, int localFavLocationIndex) {

    }

    @Override
    protected void onNoLocationServicesActive() {

    }
    @Override
    public void onServerRequestFailed(CServerFE server, CDictionary fixDict) {
    }
    @Override
    public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse pNextBusTimesResponse)
    {
        // Saved before the base class handles the reply, so the favorite handlers can check its
        // receive time later.
        m_pSavedNextBusTimeResponse = pNextBusTimesResponse;
        super.onGetNextBusTimeResponse(pNextBusTimesResponse);
    }
    @Override
    protected void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse msg) {

        // Stored first, so it is kept even if a later step throws.
        m_pLastRoutesResponse = msg;

        // The filter row is shown only in driver mode, and only when the stop has a floor or a
        // dock. Otherwise the row is hidden and both filters are reset to null before the list is
        // built.
        if (CRalvirexBillingImpl.isDriverModeEnabled()
                && (m_pSelectedStop.getGTFSFloor() !=null
                || m_pSelectedStop.getGTFSDock() != null))
        {
            fillFloorDockSpinners(msg);
        }
        else
        {
            m_pFloorDockLayout.setVisibility(View.GONE);
            m_pSelectedDock = null;
            m_pSelectedFloor = null;
        }

        // Called after the floor and dock fields are set, so the base class runs with the values
        // chosen just above.
        super.onSearchRoutesForBrowserResponse(msg);
        m_pScrollView.scrollTo(0, 0);
        if (m_pRoutesListListener != null)
        {
            // Any exception from the listener is swallowed, so a failing listener cannot break the
            // list update.
            try {
                m_pRoutesListListener.onSearchRoutesForBrowserResponse(msg);
            } catch (Exception ex)
            {}
        }
    }

    /**
     * Collects the distinct dock and floor texts of the routes, using CDictionary keys so that
     * repeats collapse. For example, docks "3", "1", "3" become the keys {3, 1}, and then the
     * sorted array [1, 3]. parseInt runs before put, so a non-numeric value is never stored.
     * Because both values share one try block, a bad dock also skips that route's floor.
     */
    private void fillFloorDockSpinners(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse pMsg)
    {
        // Both filters are cleared before rebuilding, so values from an earlier reply cannot carry
        // over.
        m_pSelectedFloor = null;
        m_pSelectedDock = null;

        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes[] routes = pMsg.getRoutes();
        Integer[] saDocks;
        Integer[] saFloors;
        CDictionary docks = new CDictionary();
        CDictionary floors = new CDictionary();

        if (routes != null) {
            for (int i = 0; i < routes.length; i++) {
                CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes route = routes[i];


                try {
                    if (route.getNearByStopDock() != null) {
                        docks.put(route.getNearByStopDock(), Integer.parseInt(route.getNearByStopDock()));

                    }
                    if (route.getNearByStopFloor() != null) {
                        floors.put(route.getNearByStopFloor(), Integer.parseInt(route.getNearByStopFloor()));
                    }

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        if (floors.length() > 0) {
            saFloors = new Integer[floors.length()];
            // names() returns the dictionary keys as a JSONArray. getInt turns each key text into
            // the number shown in the spinner.
            JSONArray laFloors = floors.names();
            for (int i = 0; i < laFloors.length(); i++) {
                try {
                    saFloors[i] = laFloors.getInt(i);
                } catch (JSONException e) {
                }
            }
            Arrays.sort(saFloors);
        }
        else
            saFloors = null;

        if (docks.length() > 0) {
            saDocks = new Integer[docks.length()];
            JSONArray laDocks = docks.names();
            for (int i = 0; i < laDocks.length(); i++) {
                try {
                    saDocks[i] = laDocks.getInt(i);
                } catch (JSONException e) {
                }
            }
            Arrays.sort(saDocks);
        }
        else
            saDocks = null;

        // The whole row hides only when both lists are empty. Otherwise each spinner and its title
        // are shown or hidden on their own.
        if (saDocks == null && saFloors == null)
            m_pFloorDockLayout.setVisibility(View.GONE);
        else {
            m_pFloorDockLayout.setVisibility(View.VISIBLE);
            if (saDocks != null) {


                final ArrayAdapter<Integer> pArrayAdapter = new ArrayAdapter<Integer>(
                        getActivity(), R.layout.floors_docks_spinner_item_small, saDocks);
                m_pDocksSpinner.setAdapter(pArrayAdapter);
                m_pDocksSpinner.setVisibility(View.VISIBLE);
                m_pDocksSpinnerTitle.setVisibility(View.VISIBLE);
                try {
                // The stop's own dock becomes the active filter and the preselected item, and the
                // selection listener is attached only in this case. If the stop has no dock, the
                // spinner is shown but picking a dock does not refilter the list.
                if (m_pSelectedStop.getGTFSDock() != null) {
                        m_pSelectedDock = m_pSelectedStop.getGTFSDock();
                    m_pDocksSpinner.setSelection(pArrayAdapter.getPosition(Integer.parseInt(m_pSelectedStop.getGTFSDock())));
                    m_pDocksSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                // The choice is stored as text, the same form the stop's own dock
                                // value takes. The list is then rebuilt with both filters.
                                m_pSelectedDock = pArrayAdapter.getItem(i).toString();
                                showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, getMaxRoutesListSize(), m_pSelectedFloor, m_pSelectedDock));

                            } catch (Exception ex) {

                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                } catch (Exception ex)
                {

                }
            }
            else
            {
                m_pDocksSpinner.setVisibility(View.GONE);
                m_pDocksSpinnerTitle.setVisibility(View.GONE);
            }
            if (saFloors != null) {

                final ArrayAdapter<Integer> pArrayAdapter = new ArrayAdapter<Integer>(
                        getActivity(), R.layout.floors_docks_spinner_item_small, saFloors);
                m_pFloorsSpinner.setAdapter(pArrayAdapter);
                m_pFloorsSpinner.setVisibility(View.VISIBLE);
                m_pFloorsSpinnerTitle.setVisibility(View.VISIBLE);
                try {
                    // Works like the dock case: the stop's floor becomes the filter, and a
                    // listener is attached only when the stop has a floor.
                    if (m_pSelectedStop.getGTFSFloor() != null) {
                        m_pSelectedFloor = m_pSelectedStop.getGTFSFloor();
                        m_pFloorsSpinner.setSelection(pArrayAdapter.getPosition(Integer.parseInt(m_pSelectedStop.getGTFSFloor())));
                        m_pFloorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                try {
                                    m_pSelectedFloor = pArrayAdapter.getItem(i).toString();
                                    showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, getMaxRoutesListSize(), m_pSelectedFloor, m_pSelectedDock));

                                } catch (Exception ex) {

                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }
                } catch (Exception ex) {

                }
            }

            else
            {
                m_pFloorsSpinner.setVisibility(View.GONE);
                m_pFloorsSpinnerTitle.setVisibility(View.GONE);

            }
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Sends the query that was deferred because getStopInfo ran before the fragment was
        // resumed. The field is then cleared so the query runs only once.
        if (m_pSavedLocationForResume != null)
        {
            getStopInfo(m_pSavedLocationForResume);
            m_pSavedLocationForResume = null;
        }
    }

    private void setupView() {
        setWeekDaysSpinner(getView());
        setFloorDockSpinners(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected boolean isRealTimeEnabled() {
        // Returns false when the spinner does not exist yet or when item position 1 is selected.
        // Any other position counts as real time.
        return m_pWeekDaysSpinner != null && m_pWeekDaysSpinner.getSelectedItemPosition() != 1;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onFavRouteEditClicked(final CStopRoute pRoute) {

        // Toggles the favorite. Removing or adding touches both the stop-to-route and the
        // route-to-stop records, then updates the route's flag. It then calls the matching
        // handler, which redraws the list.
        if (getStorageManager().isFavoriteRoute(pRoute.getGTFSID(), pRoute.getStopGTFSID(), false)) {
            getStorageManager().removeFavRouteFromStop(pRoute);
            getStorageManager().removeFavStopFromRoute(pRoute);
            pRoute.isFavorite(false);
            onFavRouteDeleted(pRoute.getGTFSID());
        } else {
            getStorageManager().addFavRouteToStop(pRoute);
            getStorageManager().addFavStopToRoute(pRoute);
            pRoute.isFavorite(true);
            onFavRouteAdded(pRoute.getGTFSID());
        }
    }
    // -------------------------------------------------------------------------------
    // Server requests
    // -------------------------------------------------------------------------------

    @Override
    protected void onErrorNotificationFromServer(CDictionary fixDict, CTrailcorderFIX.Cmessage_ErrorNotification msg) {

    }

    public void getStopInfo(CEBLocation stopInfo) {
        // Sends the query only while resumed. Otherwise the stop is parked for onResume, and a
        // null stop clears any stop already parked there. While resumed, a null stop is ignored.
        if (isResumed()) {
            if (stopInfo != null) {
                m_pSelectedStop = stopInfo;
                // The request is built from the stop and the current day offset.
                CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest searchRoutesMsg = CEBBaseFragment.buildSearchRoutesForBrowserRequest(stopInfo, 11, m_DaysAhead);
                searchRoutesMsg.setBaseQueryFlags(16);
                // Adds exactly one favorite-routes entry, which carries the stop's GTFS ID and
                // company ID 0.
                CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes[] favRoutes = searchRoutesMsg.allocateFavoriteRoutes(1);
                favRoutes[0] = new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes();
                favRoutes[0].setCompanyID(0);
                favRoutes[0].setGTFSStopID(stopInfo.getGTFSID());
                // Null until a day has been chosen in the week-days spinner.
                searchRoutesMsg.setStartTime(m_pStartTime);
                // This fragment is passed as the receiver of the reply.
                RemoteData.submitFIXRequest(this, searchRoutesMsg);

            }
        }
        else
        {
            // not resumed yet: run the query from onResume
            m_pSavedLocationForResume = stopInfo;
        }
    }

}
