/*
 * Builds the routes list for a route search, optionally with each route's nearby stops, sorts it,
 * shows it through a paged adapter and keeps it refreshed with real-time next-bus times.
 * onSearchRoutesForBrowserResponse rebuilds m_pRoutesList and m_pRoutesDict, which hold the same
 * CStopRoute objects keyed by file-level GTFS id. fetchNextBusTimes sends one request entry per
 * route or per route-stop pair and re-arms a single timer. onGetNextBusTimeResponse clears old
 * real-time data, finds routes through the dictionary, attaches the new groups, re-sorts and
 * resubmits the list. The extended onCreateView must run before onViewCreated, because the adapter
 * is built from the flags it stores.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRoutesListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRouteWrapper;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CAltRoutesActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRoutesListAdapter;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public abstract class CBaseRoutesListFragment extends CEBBaseListFragment {

    /**
     * Maps a file-level GTFS id to the CStopRoute in m_pRoutesList. It is rebuilt on each search
     * response, and real-time groups use it to find their route without scanning the list.
     */
    protected CDictionary m_pRoutesDict;
    /**
     * Routes in display order. Each search response replaces it with a new list, and sorting
     * reorders it in place.
     */
    protected ArrayList<CStopRoute> m_pRoutesList;
    protected CRoutesListAdapter m_pRoutesListAdapter;

    private boolean m_bEnableRoutesActions;     //routesExpansionButton, close alerts button, minimap icon, stopsListExpansionButton, header-busAlert icon
    private boolean m_bEnableStopsFav;
    protected boolean m_bShowStops;
    private boolean m_bNoTimesMode;     //no realtimes shown


    /**
     * Milliseconds between real-time requests. The default of 15000 is 15 s. A server value in
     * seconds replaces it, so 20 becomes 20000.
     */
    protected long m_RealtimeRefreshInterval = 15000;


    /**
     * Passed with m_pSelectedFloor to the paged-list wrapper on every redisplay except the
     * empty-response case, which passes null for both.
     */
    protected String m_pSelectedDock;
    protected String m_pSelectedFloor;
    protected NestedScrollView m_pScrollView;
    protected TextView m_pListTitle;

    protected LinearLayoutManager m_pLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Overload that subclasses call from their own view creation. It stores the display flags that
     * onViewCreated reads when it builds the adapter, then inflates resourceID without attaching
     * it, because the fragment attaches the returned view itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resourceID, boolean showStops, boolean enableStopsFav, int stopsLimit, boolean routesActions, boolean bNoTimesMode) {

        m_bEnableStopsFav = enableStopsFav;
        m_bEnableRoutesActions = routesActions;
        m_bShowStops = showStops;
        m_bNoTimesMode = bNoTimesMode;

        return inflater.inflate(resourceID, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inflated layout must contain these three ids. The views are looked up here and not
        // in onCreateView.
        m_pRecyclerView = view.findViewById(R.id.list_recyclerView);
        m_pScrollView = view.findViewById(R.id.list_scrollView);
        m_pListTitle = view.findViewById(R.id.fragment_list_title);
        m_pLayoutManager = new LinearLayoutManager(getActivity());

        // The adapter starts with no list and gets one only through showRoutesList. The listener
        // forwards each row action to this fragment's handler methods.
        m_pRoutesListAdapter =
                new CRoutesListAdapter(null, getChildFragmentManager(), getContext(), m_bNoTimesMode,m_bShowStops, m_bEnableRoutesActions, m_bEnableStopsFav, false,new CRoutesListAdapter.IClickListener() {
                    @Override      //route, station
                    public void onRouteClick(CStopRoute routeToShow, String startStopIDForRouteInfo) {
                        onRouteClicked(routeToShow, startStopIDForRouteInfo);
                    }

                    @Override
                    public void onShowRouteAlternatives(CStopRoute pAlternativeRoute) {
                        showRouteAlternatives(pAlternativeRoute);
                    }

                    @Override
                    public void onStartNavigation(CStopRoute routeToNavigate) {
                        CBaseRoutesListFragment.this.onStartNavigation(routeToNavigate.getRouteID(), false, null, null);
                    }

                    @Override
                    public void onFavRouteEditClick(CStopRoute routeToEdit) {
                        onFavRouteEditClicked(routeToEdit);
                    }

                    @Override
                    public void onStopClick(CEBLocation stopToShow) {
                        onStopClicked(stopToShow);
                    }

                    @Override
                    public void onShowStopOnMapClick(CStopRoute pRoute, CEBLocation stopToShowOnMap) {
                        onShowStopOnMapClicked(pRoute, stopToShowOnMap);
                    }

                    @Override
                    public void onFavStopEditClick(CStopRoute pRoute, CEBLocation stopToEdit) {
                        onFavStopEditClicked(pRoute, stopToEdit);
                    }

                    @Override
                    public void onShowStopScheduleClick(CStopRoute pRoute, CEBLocation stopToShowSchedule) {
                        onShowStopScheduleClicked(pRoute, stopToShowSchedule);
                    }

                    @Override
                    public void onMiniMapVisibiltyChanged(CStopRoute pRoute, int visibilty) {
                        // Showing a minimap stamps the route with the current time and hiding it
                        // clears the stamp. The list is then re-sorted, resubmitted as a new paged
                        // list and scrolled to the top, and any exception along the way is
                        // ignored.
                        try {
                        if (visibilty == View.VISIBLE)
                            pRoute.setMiniMapVisibilityTime(new Timestamp());    //so it is visible till a new routesList is in force.
                        else    //GONE
                            pRoute.setMiniMapVisibilityTime(null);

                        sortRoutesLists();
                        showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, getMaxRoutesListSize(), m_pSelectedFloor, m_pSelectedDock));
                        m_pScrollView.scrollTo(0, 0);
                        } catch (Exception ignored){
                        }
                    }

                @Override
                public void onBusAlertIconClick(CStopRoute routeForAlert, long alertID, boolean bActive) {

                    // Alert for a whole route, with no stop. create may return null, and then no
                    // dialog is shown. A saved alert queues a busAlertsListUpdated notification.
                    CBusAlertSettingsDialog dialog =
                            CBusAlertSettingsDialog.create(routeForAlert, null, alertID, null, getActivity(), new CBusAlertSettingsDialog.IBusAlertUpdateDelegate() {
                                @Override
                                public void onBusAlertUpdated() {
                                    CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
                                }
                            });
                    if(dialog != null) {
                        dialog.show(getActivity().getSupportFragmentManager(), "busAlertEdit");
                    }
                }

                    @Override
                    public void onBusAlertIconClick(CStopRoute routeForAlert, CRouteStop stopForAlert, long alertID, boolean bActive) {

                        // Same as the route-only overload, except that the alert is tied to the
                        // given stop of the route.
                        CBusAlertSettingsDialog dialog =
                                CBusAlertSettingsDialog.create(routeForAlert, stopForAlert, alertID, null, getActivity(), new CBusAlertSettingsDialog.IBusAlertUpdateDelegate() {
                                    @Override
                                    public void onBusAlertUpdated() {
                                        CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
                                    }
                                });
                        if (dialog != null) {
                            dialog.show(getActivity().getSupportFragmentManager(), "busAlertEdit");
                        }
                    }

                    @Override
                    public void onBusOnMapClick(CStopRoute mostAccurateRoute, View focusView) {
                        //NA
                    }

                    @Override
                    public void onShowPaymentApp(CEBLocation paramStop) {
                        //NA
                    }
                });

        // The recycler stays hidden until showRoutesList submits the first list. Because of this,
        // an empty layout is never shown before data arrives.
        m_pRecyclerView.setAdapter(m_pRoutesListAdapter);
        m_pRecyclerView.setVisibility(View.GONE);  //shown once the first list is submitted
        m_pRecyclerView.setFocusable(false);

        m_pRecyclerView.setLayoutManager(m_pLayoutManager);


    }

    /**
     * Opens route info in schedule mode with the route's identity extras. If a stop is given, its
     * GTFS id and sequence are added so the screen can start at that stop.
     */
    private void onShowStopScheduleClicked(CStopRoute pRoute, CEBLocation selectedStop){
        Intent routeInfoActivity = new Intent(getActivity(), CRouteInfoActivity.class);
        routeInfoActivity.putExtra("routeGTFSID", pRoute.getGTFSID());
        routeInfoActivity.putExtra("routeName", pRoute.getRouteName());
        routeInfoActivity.putExtra("endStopGTFSID", pRoute.getEndStopGTFSID());
        routeInfoActivity.putExtra("companyID", pRoute.getCompanyID());

        if (selectedStop != null){
            routeInfoActivity.putExtra("stationGTFSID", selectedStop.getGTFSID());
            routeInfoActivity.putExtra("stationGTFSSeq", selectedStop.getGTFSSeq());
        }
        routeInfoActivity.putExtra("modeForRouteInfo", 21);     //schedule mode
        // Every activity started from this fragment uses request code GENERAL_ACTIVITY_CODE, so
        // results cannot be told apart by code.
        startActivityForResult(routeInfoActivity, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    protected void onFavStopEditClicked(CStopRoute pRoute, CEBLocation stopToEdit) {

        // The dialog works only on the stop's GTFS id. Each outcome shows its own toast and then
        // calls the matching abstract hook, so subclasses refresh their data after the dialog
        // closes.
        new CFavStopRoutesSelectorDialog(getContext(), stopToEdit.getGTFSID(),  new CFavStopRoutesSelectorDialog.IFavStopEditListener() {
            @Override
            public void onFavStopUpdated(String pStopID) {
                Toast.makeText(getContext(), R.string.fav_stop_updated, Toast.LENGTH_LONG).show();
                onFaveStopUpdated(pStopID);
            }
            @Override
            public void onFavStopDeleted(String pStopID) {
                Toast.makeText(getActivity(), getString(R.string.stop_removed_from_favs), Toast.LENGTH_LONG).show();
                onFaveStopDeleted(pStopID);
            }

            @Override
            public void onFavStopAdded(String pStopID) {
                Toast.makeText(getContext(), R.string.stop_added_to_favs, Toast.LENGTH_LONG).show();
                onFaveStopAdded(pStopID);
            }
        }).show(getActivity().getSupportFragmentManager(), "favStopEdit");   //shown with the activity's fragment manager
    }

    /**
     * Same extras as the schedule screen, but in map mode. Here the stop extras go after the mode
     * extra, and that order has no effect on the intent.
     */
    private void onShowStopOnMapClicked(CStopRoute pRoute, CEBLocation selectedStop){
        Intent routeInfoActivity = new Intent(getActivity(), CRouteInfoActivity.class);
        routeInfoActivity.putExtra("routeGTFSID", pRoute.getGTFSID());
        routeInfoActivity.putExtra("routeName", pRoute.getRouteName());
        routeInfoActivity.putExtra("endStopGTFSID", pRoute.getEndStopGTFSID());
        routeInfoActivity.putExtra("companyID", pRoute.getCompanyID());
        routeInfoActivity.putExtra("modeForRouteInfo", 20);     //map mode


        if (selectedStop != null){
            routeInfoActivity.putExtra("stationGTFSID", selectedStop.getGTFSID());
            routeInfoActivity.putExtra("stationGTFSSeq", selectedStop.getGTFSSeq());
        }
        startActivityForResult(routeInfoActivity, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }


    /**
     * Passes only the start stop id, with no sequence. When a walk-instructions location is known,
     * its coordinates are added. The "manual" flag is the negation of the GPS flag, so a GPS fix
     * is sent as false.
     */
    protected void onRouteClicked(CStopRoute pRoute, String pStartStopID) {

        Intent routeInfoActivity = new Intent(getActivity(), CRouteInfoActivity.class);
        routeInfoActivity.putExtra("routeGTFSID", pRoute.getGTFSID());
        routeInfoActivity.putExtra("routeName", pRoute.getRouteName());
        routeInfoActivity.putExtra("endStopGTFSID", pRoute.getEndStopGTFSID());
        routeInfoActivity.putExtra("companyID", pRoute.getCompanyID());


        if (pStartStopID != null){
            routeInfoActivity.putExtra("stationGTFSID", pStartStopID);
        }

        if(m_pCurrentLocationForWalkInstructions != null) {
            routeInfoActivity.putExtra("currentLocationMarkerLatitude", m_pCurrentLocationForWalkInstructions.getLatitude());
            routeInfoActivity.putExtra("currentLocationMarkerLongitude", m_pCurrentLocationForWalkInstructions.getLongitude());
            routeInfoActivity.putExtra("currentLocationMarkerIsManual", !m_bCurrentLocationForWalkInstructionsIsGPS); //note conversion of name.
        }

        startActivityForResult(routeInfoActivity, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }


    protected void onStopClicked(CEBLocation pStop){
        Intent stopsInfoActivity = new Intent(getActivity(), CStopInfoActivity.class);
        // The stop is sent as its toString form under the class name as key, so the stop info
        // screen must parse that string back into a stop.
        stopsInfoActivity.putExtra(CEBLocation.class.getName(), pStop.toString());

        if(m_pCurrentLocationForWalkInstructions != null){
            stopsInfoActivity.putExtra("currentLocationMarkerLatitude", m_pCurrentLocationForWalkInstructions.getLatitude());
            stopsInfoActivity.putExtra("currentLocationMarkerLongitude", m_pCurrentLocationForWalkInstructions.getLongitude());
            stopsInfoActivity.putExtra("currentLocationMarkerIsManual", !m_bCurrentLocationForWalkInstructionsIsGPS); //note conversion of name.
        }

        startActivityForResult(stopsInfoActivity, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    protected void onFavRouteEditClicked(CStopRoute pRoute) {

        // The storage manager runs the favorite-route editor. Each of the three outcomes is
        // forwarded to the abstract hook with the same name on this fragment.
        getStorageManager().onEditFavoriteRoute(getActivity(), pRoute, new CFavRouteStopsSelectorDialog.IFavRouteEditListener() {
                    @Override
                    public void onFavRouteUpdated(String pRouteID) {
                        CBaseRoutesListFragment.this.onFavRouteUpdated(pRouteID);
                    }

                    @Override
                    public void onFavRouteDeleted(String pRouteID) {
                        CBaseRoutesListFragment.this.onFavRouteDeleted(pRouteID);
                    }

                    @Override
                    public void onFavRouteAdded(String pRouteID) {
                        CBaseRoutesListFragment.this.onFavRouteAdded(pRouteID);
                    }
                });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The true argument bypasses the pending flag. A chain that ended while paused may have
        // left that flag set, and the refresh must restart right away.
        fetchNextBusTimes(true);
    }

    @Override
    public void onPause() {
        // The refresh timer is not cancelled here. If it fires while paused, fetchNextBusTimes
        // returns at its isResumed check, and the chain stops until onResume.
        super.onPause();
    }


    @Override
    protected void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse messageFromServer){

        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes[] routesFromServer;
        CStopRoute  routeFromMap;
        // A new list and dictionary are created before the empty check, so an empty response also
        // drops the previous routes and their real-time data.
        m_pRoutesList = new ArrayList<>();       //needed for future realTime update
        m_pRoutesDict = new CDictionary();

        // Null, missing or zero routes show an empty list, using a fixed size of 5 and no floor or
        // dock filter. No real-time fetch is started, because there is nothing to update.
        if (messageFromServer == null || messageFromServer.getRoutes() == null || messageFromServer.getRoutes().length == 0) {
            onNewRoutesListFromServer(m_pRoutesList);
            showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, 5, null, null));
            return;
        }

        routesFromServer = messageFromServer.getRoutes();
        CRouteStop stopForRoute;

        for (CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes serverRoute: routesFromServer) {

            // The server sends one group per route-stop pair, and groups with the same file-level
            // id are folded into one CStopRoute that collects stops. For example, (A, s1), (A,
            // s2), (B, s1) yields routes A with two stops and B with one. If put throws, that
            // group is skipped and the route is not listed.
            routeFromMap = (CStopRoute)m_pRoutesDict.opt(serverRoute.getFileLevelGTFSID());
            if (routeFromMap == null){  //need routeDict for future realtime updates
                routeFromMap = new CStopRoute(serverRoute);
                try {
                    m_pRoutesDict.put(serverRoute.getFileLevelGTFSID(), routeFromMap);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                m_pRoutesList.add(routeFromMap);
            }
            // Once a route is marked favorite it stays so. Later groups can only turn the flag on,
            // so a route counts as favorite if any of its groups' nearby stations matches.
            if (!routeFromMap.isFavorite()){
                routeFromMap.isFavorite(getStorageManager().isFavoriteRoute(serverRoute.getGTFSID(), serverRoute.getNearByStationGTFSID(), true));
            }

            // With stops shown, every group adds one CRouteStop to its route. Without stops, the
            // route keeps only the data from its first group.
            if(m_bShowStops) {
                stopForRoute = new CRouteStop(serverRoute);
                //only stops within the last used radius count as nearby for the favorite check
                stopForRoute.isFavorite(getStorageManager().isFavoriteStop(stopForRoute.getGTFSStopID(), routeFromMap.getGTFSID(), stopForRoute.getNearByDistance() != null && stopForRoute.getNearByDistance() <= getLastRadiusUsed()));
                routeFromMap.addStop(stopForRoute);
            }
        }

        // Subclasses may add routes here. Because this runs before sorting, added routes are
        // sorted and displayed with the server routes.
        addObsoleteFavRoutes(m_pRoutesList);

        // Stops inside each route are ordered by nearby distance first. Routes are then ordered
        // with favorites ahead and by distance.
        sortRouteStopsBySeq(m_pRoutesList);
        sortRoutesByDistance(m_pRoutesList);

        onNewRoutesListFromServer(m_pRoutesList);
        showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, getMaxRoutesListSize(), m_pSelectedFloor, m_pSelectedDock));
        // The real-time chain starts as soon as the new list is shown, and true replaces any timer
        // left from the previous list.
        fetchNextBusTimes(true);
    }

    private void sortRoutesByDistance(final ArrayList<CStopRoute> pRoutesList) {
        // A favorite always comes before a non-favorite, whatever the distances, so a favorite at
        // 300 precedes a non-favorite at 50. Within each group, routes go by ascending distance,
        // and a null distance goes last: 50, then 120, then null.
        Collections.sort(pRoutesList, new Comparator<CStopRoute>() {
            @Override public int compare(CStopRoute p1, CStopRoute p2) {
                if (p1.isFavorite() && !p2.isFavorite()) return -1; //Keep fav ahead of non-fav.
                if (p2.isFavorite() && !p1.isFavorite()) return 1;
                if (p1.getNearByDistance() == null) return p2.getNearByDistance() == null ? 0 : 1;
                if (p2.getNearByDistance() == null) return -1;
                return p1.getNearByDistance().compareTo(p2.getNearByDistance());
            }
        });
    }

    /**
     * Sorts each route's stops by ascending nearby distance, with null distances last, so that a
     * stop at 40 precedes one at 90. It sorts the list returned by getStops in place, and routes
     * that are null or have no stops are skipped.
     */
    private void sortRouteStopsBySeq(ArrayList<CStopRoute> pRoutesList) {
        CStopRoute routeFromList;
        for (int i=0; i < pRoutesList.size(); i++) {
            routeFromList = pRoutesList.get(i);
            if(routeFromList == null || routeFromList.getStops() == null)
                continue;
            Collections.sort(routeFromList.getStops(), new Comparator<CRouteStop>() {
                @Override public int compare(CRouteStop o1, CRouteStop o2) {
                    if (o1.getNearByDistance() == null) return o2.getNearByDistance() == null ? 0 : 1;
                    if (o2.getNearByDistance() == null) return -1;
                    return o1.getNearByDistance().compareTo(o2.getNearByDistance());
                }
            });
        }
    }

    /**
     * replaceIsFirstRun is true when called from resume or after a new routes list arrives. It
     * bypasses the pending-timer guard and re-arms the single timer
     * BASE_ROUTES_LIST_FETCH_NEXTBUS_TIME_CODE. The timer itself passes false. Every run re-arms
     * the same timer ID, so only one refresh chain exists.
     */
    private void fetchNextBusTimes(boolean replaceIsFirstRun) {
        // A call made while the fragment is not resumed does nothing and arms no timer. This is
        // what ends a chain that fires after onPause.
        if(!isResumed())
            return;
        if (!isRealTimeEnabled())
            return;
        if (m_bRealtimeForStopsTimerPending && !replaceIsFirstRun)    //a refresh is already scheduled
            return;

        // With no routes, no request is sent and no timer is armed. The chain then stays stopped
        // until a new list or onResume calls again with true.
        if(m_pRoutesList != null && m_pRoutesList.size() > 0){   //Meaning there's something to update.
            CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest getNextBusTime = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
            getNextBusTime.setAllDetailsResponse(true);
            getNextBusTime.setHoursAhead(4);
            getNextBusTime.setWithBusIndexOnTrail(true);
            getNextBusTime.setWithLastBusInfo(true);
            getNextBusTime.setRegionCode(CWhereBusApp.getCurrentRegionCode());
            // The entries list every route, or every route-stop pair, in the current list order.
            getNextBusTime.setNextBuses(buildEntriesForNextBus(m_pRoutesList));

            RemoteData.submitFIXRequest(this, getNextBusTime);
            // The flag is set before the timer is armed and is cleared inside the timeout before
            // the recursive call. That way, the false call from the timer always passes the guard.
            m_bRealtimeForStopsTimerPending = true;
            // The interval is read when the timer is armed. A new value from a response therefore
            // applies from the next arming, not to a timer that is already running.
            replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
                @Override
                public void onTimeout(int timerID) {
                    m_bRealtimeForStopsTimerPending = false;
                    if (isRealTimeEnabled())
                        fetchNextBusTimes(false);
                }
            }, m_RealtimeRefreshInterval, ConstAndGlobals.BASE_ROUTES_LIST_FETCH_NEXTBUS_TIME_CODE);
        }
    }

    /**
     * With stops shown, the request gets one entry per route-stop pair. Without stops, it gets one
     * entry per route, using the route's own stop id. For example, two routes with 3 and 2 stops
     * give 5 entries with stops and 2 without. An empty list gives an empty array.
     */
    private CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] buildEntriesForNextBus(ArrayList<CStopRoute> pRoutesList) {

        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses> allStopsWithRoutesForRequest = new ArrayList<>();
        CStopRoute route;
        CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses routeToAdd;
        for (int i=0; i < pRoutesList.size(); i++) {
            route = pRoutesList.get(i);
            if (m_bShowStops){
                if(route == null || route.getStops() == null)
                    continue;

                //one entry per stop of the route
                ArrayList<CRouteStop> stops = route.getStops();
                for (int j = 0; j < stops.size(); j++) {
                    routeToAdd = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
                    routeToAdd.setFileLevelGTFSID(route.getFileLevelGTFSID());
                    routeToAdd.setRouteGTFSID(route.getGTFSID());
                    routeToAdd.setStationGTFSID(stops.get(j).getGTFSStopID());
                    allStopsWithRoutesForRequest.add(routeToAdd);
                }
            }
            else{
                routeToAdd = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
                routeToAdd.setFileLevelGTFSID(route.getFileLevelGTFSID());
                routeToAdd.setRouteGTFSID(route.getGTFSID());
                routeToAdd.setStationGTFSID(route.getStopGTFSID());
                allStopsWithRoutesForRequest.add(routeToAdd);
            }
        }
        CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] nextBusesGroupForTimeRequest = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[allStopsWithRoutesForRequest.size()];
        allStopsWithRoutesForRequest.toArray(nextBusesGroupForTimeRequest);

        return nextBusesGroupForTimeRequest;
    }

    /**
     * For each route, the first group with a departure index and the same file-level id sets the
     * route's next departure index and bus-on-trail index. Then each stop of the route is cleared
     * and given the route's current index, even when no group matched.
     */
    private void resetAllRealtimeInfo(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] nextBusesFromServer) {
        ArrayList<CRouteStop> stops;

        for (CStopRoute r: m_pRoutesList) {
            if (nextBusesFromServer != null) {
                for (int i = 0; i < nextBusesFromServer.length; i++) {

                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses group = nextBusesFromServer[i];

                    //the first group with a departure index for this route sets it on the route
                    if (group.getNextDepartureIndex() != null && group.getFileLevelGTFSID().equals(r.getFileLevelGTFSID())) {
                        r.updateNextDepartureIndex(group.getNextDepartureIndex(), group.getBusIndexOnTrail());
                        break;
                    }
                }
            }

            stops = r.getStops();
            if (stops != null) {
                for (CRouteStop stop : stops) {
                    stop.clearRealtimeInfo();
                    stop.setNextDepartureIndex(r.getNextDepartureIndex(), r.getLastBusIndexOnTrail());
                }
            }
        }
    }

    /**
     * The first submission also makes the recycler visible. reMeasureLayout runs after every
     * submission, because each new list can change the content height.
     */
    public void showRoutesList(PagedList<CStopRouteWrapper> routesPaged){
        m_pRoutesListAdapter.submitList(routesPaged);

        if (m_pRecyclerView.getVisibility() == View.GONE)
            m_pRecyclerView.setVisibility(View.VISIBLE);

        reMeasureLayout();
    }


    @Override
    public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse messageFromServer) {
        // Responses are dropped when real-time is disabled. This covers a response that arrives
        // after the feature was turned off while a request was in flight.
        if(messageFromServer == null) {
            return;
        }
        if (!isRealTimeEnabled())
            return;

        if(messageFromServer.getRealtimesRefreshIntervalSeconds() != null) {
            m_RealtimeRefreshInterval = messageFromServer.getRealtimesRefreshIntervalSeconds() * 1000;   //server-provided interval for the next request
        }


        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] nextBusesFromServer = messageFromServer.getNextBuses();  //stops may arrive multiple times for different routes.
        CStopRoute routeFromMap = null;

        // Route-level real-time data is cleared first and stop-level data in resetAllRealtimeInfo.
        // Because of this, times from the previous response never survive a refresh, even for
        // routes with no group this time.
        for (CStopRoute r: m_pRoutesList) {
            r.clearRealtimeInfo();
        }
        resetAllRealtimeInfo(nextBusesFromServer);

        if (nextBusesFromServer != null) {
        for (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses group: nextBusesFromServer) {
            if (group.getNextDepartureIndex() != null) {   //handled in resetAllRealtimeInfo
                continue;
            }

            //reuse the previous route while consecutive groups belong to it
            if (routeFromMap == null || !routeFromMap.getFileLevelGTFSID().equals(group.getFileLevelGTFSID())) {
                routeFromMap = (CStopRoute)m_pRoutesDict.opt(group.getFileLevelGTFSID());
            }
            if (routeFromMap != null){
                // The favorite flag is recomputed with no station for each route that receives a
                // group. Favorite changes made since the search therefore show up at each refresh.
                routeFromMap.isFavorite(getStorageManager().isFavoriteRoute(routeFromMap.getGTFSID(), null, true));

               if(m_bShowStops) {
                    // A group whose station is not among the route's stops is dropped. The same
                    // happens to a group whose route is missing from the dictionary.
                    CRouteStop routeStopFromMap = routeFromMap.getStop(group.getStationGTFSID());
                    if (routeStopFromMap != null) {
                        routeStopFromMap.addRealtimeInfo(group);
                    }
                }
                else{   //no stops
                        routeFromMap.addRealtimeInfo(group);
                }
            }
        }
        }

        // The list is re-sorted and resubmitted even when the response had no groups, so the
        // cleared times are shown.
        sortRoutesLists();
        showRoutesList(CRoutesListDataSource.createRoutesPagedListWrapper(m_pRoutesList, getMaxRoutesListSize(), m_pSelectedFloor, m_pSelectedDock));
    }


    /**
     * The comparator depends on m_bShowStops. The ordering rules themselves are in CRoute, and
     * they replace the favorite-and-distance order used at search time.
     */
    protected void sortRoutesLists() {
        if (!m_bShowStops) {
            Collections.sort(m_pRoutesList, new Comparator<CStopRoute>() {
                @Override
                public int compare(CStopRoute o1, CStopRoute o2) {
                    return CRoute.compareRoutesAtStation(o1, o2);
                }
            });
        } else {
            Collections.sort(m_pRoutesList, new Comparator<CStopRoute>() {
                @Override
                public int compare(CStopRoute o1, CStopRoute o2) {
                    return CRoute.compareRoutesWithStops(o1, o2);
                }
            });
        }
    }


    /**
     * Only the company id and route name are sent. The result arrives later in
     * onSearchRouteAlternativesResponse.
     */
    private void showRouteAlternatives(CStopRoute pRoute){

        CTrailcorderFIX.Cmessage_SearchRouteAlternativesRequest routeAlternatives = new CTrailcorderFIX.Cmessage_SearchRouteAlternativesRequest();
        routeAlternatives.setCompanyID(pRoute.getCompanyID());
        routeAlternatives.setRouteName(pRoute.getRouteName());

        RemoteData.submitFIXRequest(this, routeAlternatives);
    }


    @Override
    public void onSearchRouteAlternativesResponse(CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse messageFromServer) {
        // A null or empty result is ignored, so no screen opens.
        CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse.Cgroup_AltRoutes[] altRoutesFromServer = messageFromServer.getAltRoutes();
        if(altRoutesFromServer == null || altRoutesFromServer.length <= 0)
            return;

        Intent intent = new Intent(getActivity(), CAltRoutesActivity.class);
        final int count = altRoutesFromServer.length;
        String[] stringRoutes = new String[count];
        for(int i = 0; i < count; i++){
            // Each alternative is passed as its toString form. The screen title uses the route
            // name of the first alternative.
            stringRoutes[i] = altRoutesFromServer[i].toString();
        }
        intent.putExtra("routeName", altRoutesFromServer[0].getRouteName());
        intent.putExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY, stringRoutes);

        startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    /**
     * Default does nothing. It runs with the new list before it is shown, for both empty and
     * non-empty responses.
     */
    protected void onNewRoutesListFromServer(ArrayList<CStopRoute> pGroupsWithServerRoutes) {
    }


    /**
     * Upper size passed to the paged-list wrapper on every redisplay except the empty response,
     * which uses 5.
     */
    protected abstract int getMaxRoutesListSize();
    protected abstract void addObsoleteFavRoutes(ArrayList<CStopRoute> pGroupsWithServerRoutes);
    /**
     * Controls whether requests are sent, whether the timer chain continues and whether responses
     * are applied.
     */
    protected abstract boolean isRealTimeEnabled();
    protected abstract void onFaveStopUpdated(String pStopID);
    protected abstract void onFaveStopDeleted(String pStopID);
    protected abstract void onFaveStopAdded(String pStopID);
    protected abstract void onFavRouteUpdated(String pRouteID);
    protected abstract void onFavRouteDeleted(String pRouteID);
    protected abstract void onFavRouteAdded(String pRouteID);
}
