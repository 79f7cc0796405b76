/*
 * Abstract fragment that lists the transit stops near a searched location, each with the routes
 * that serve it, and keeps their next-bus times current. A search-routes response is grouped by
 * nearby stop into m_pStopsAtLocation and the stop dictionary, sorted, and handed to
 * showStopsList. Next-bus requests are then polled on a timer while the fragment is resumed, and
 * each response updates the routes' realtime data before the list is rebuilt. Subclasses must call
 * the eight-argument onCreateView before onViewCreated builds the adapter, because the feature
 * flags it stores are read then. Subclasses also supply the display, the realtime switch and the
 * favorite hooks.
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
import il.co.ralvirex.WhereBus.domain.DataSources.CStopsListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;
import il.co.ralvirex.WhereBus.ui.listAdapters.CStopsListAdapter;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;

import java.util.ArrayList;

import org.json.JSONException;

public abstract class CBaseStopsListFragment extends CEBBaseListFragment
{
    /**
     * Built in onViewCreated. scrollToStop reads its current paged list to find an item's
     * position.
     */
    protected CStopsListAdapter m_pStopsListAdapter;
    protected LinearLayoutManager m_pLayoutManager;

    protected NestedScrollView m_pScrollView;
    protected TextView m_pListTitle;

    /**
     * Stops in display order, sorted by distance after each search response. It holds the same
     * CRouteStop instances as m_pStopsAtCurrentLocationDict, and both are replaced together on
     * every response. It is null until the first response arrives.
     */
    protected ArrayList<CRouteStop> m_pStopsAtLocation;
    protected CDictionary m_pStopsAtCurrentLocationDict; // key = GTFSStopID, object = CRouteStop
    /**
     * Keyed by file-level GTFS id. Only the first route seen for each id is kept, even if later
     * stops carry a route with the same id.
     */
    protected CDictionary m_pRoutesAtCurrentLocationDict;

    /**
     * Set from the search response's origin coordinates. When it is non-null, every screen
     * launched from this list receives it as the current-location marker.
     */
    public CLLocation m_pLocationForSearchRoutes;

    /**
     * Passed unchanged into every bus-alert dialog opened from the list.
     */
    protected String m_pVehicleRefCandidate;
    public void setVehicleRefCandidate(String pVehicleRefCandidate) {this.m_pVehicleRefCandidate = pVehicleRefCandidate;}

    /**
     * Realtime polling period in milliseconds, 15000 = 15 s by default. A response can override
     * it: a refresh interval of 20 seconds becomes 20 * 1000 = 20000.
     */
    protected long m_RealtimeRefreshInterval = 15000;

    /**
     * These three flags start false and are set only by the eight-argument onCreateView. They are
     * consumed once, when the adapter is constructed.
     */
    private boolean m_bEnableStopsFav;
    private boolean m_bEnableRouteActions;
    private boolean m_bEnableMapBtn;

    public CBaseStopsListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    /**
     * Overload that subclasses call with their own layout id. It records the adapter feature flags
     * and inflates the layout.
     */
    public View onCreateView(LayoutInflater inflater,
                                ViewGroup container,
                                Bundle savedInstanceState,
                                int viewId,
                                boolean bEnableStopsFavorites,
                                int ListItemHfPaddingLft,
                                boolean bEnableRouteActions,
                                boolean bEnableMapBtn)
    {
        m_bEnableStopsFav = bEnableStopsFavorites;
        m_bEnableRouteActions = bEnableRouteActions;
        m_bEnableMapBtn = bEnableMapBtn;

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(viewId, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        // The layout passed to onCreateView must contain these three ids, since the adapter and
        // layout manager are attached to the recycler view below.
        m_pRecyclerView = rootView.findViewById(R.id.list_recyclerView);
        m_pScrollView = rootView.findViewById(R.id.list_scrollView);
        m_pListTitle = rootView.findViewById(R.id.fragment_list_title);

        m_pLayoutManager = new LinearLayoutManager(getActivity());

        // The listeners route every adapter click back into this fragment's methods, so subclasses
        // change behavior by overriding those methods rather than the adapter.
        m_pStopsListAdapter = new CStopsListAdapter(getChildFragmentManager(),
                getContext(),
                true,
                m_bEnableStopsFav,
                1,
                m_bEnableRouteActions,
                m_bEnableMapBtn,
                new CStopsListAdapter.IStopClickListener() {
                    @Override
                    public void onStopClick(CEBLocation stop, View clickedView)
                    {
                        onStopClicked(stop);
                    }
                    @Override
                    public void onNearByWrongLocationClick(CEBLocation stop, View clickedView)
                    {
                        showWrongStopLocationDialog();
                    }
                    @Override
                    public void onStopMapIconClick(CEBLocation stop, View clickedView) {}

                },
                new CStopsListAdapter.IRouteClickListener() {
                    @Override
                    public void onRouteClick(CStopRoute route, String stopID)
                    {
                        onRouteClicked(route, stopID);
                    }

                    @Override
                    public void onStartNavigation(CStopRoute stopRoute)
                    {
                        CBaseStopsListFragment.this.onStartNavigation(stopRoute.getRouteID(),false, null,
                                null);
                    }

                    @Override
                    public void onMiniMapVisibiltyChanged(CRouteStop stop, CStopRoute route, int visibility) {
                        try {
                            if (visibility == View.VISIBLE) {
                                route.setMiniMapVisibilityTime(new Timestamp());
                            } else {
                                route.setMiniMapVisibilityTime(null);
                            }
                            sortAllRoutesLists();
                            showStopsList(CStopsListDataSource.createStopsPagedListWrapper(m_pStopsAtLocation));
                            scrollToStop(stop);
                        }
                        catch (Exception ex){}
                    }

                    @Override
                    public void onShowStopScheduleClick(CStopRoute stopRoute)
                    {
                        onShowStopScheduleClicked(stopRoute);
                    }

                    @Override
                    public void onBusAlertIconClick(CStopRoute stopRoute,
                                                    long alertID,
                                                    boolean bActive)
                    {
                        // create may return null, in which case no dialog is shown. This overload
                        // refreshes the app-wide bus-alerts list on update, while the two
                        // overloads below post a busAlertsListUpdated notification instead.
                        CBusAlertSettingsDialog pFrag = CBusAlertSettingsDialog.create(stopRoute, null, alertID,
                                m_pVehicleRefCandidate, getActivity(), new CBusAlertSettingsDialog.IBusAlertUpdateDelegate()
                                {
                                    @Override
                                    public void onBusAlertUpdated()
                                    {
                                        CWhereBusApp.refreshBusAlertsList(0, true);
                                    }

                                });

                        if (pFrag != null)
                            pFrag.show(getActivity().getSupportFragmentManager(), "busAlertEdit");
                    }

                    @Override
                    public void onBusAlertIconClick(CRouteStop stop,
                                                    long alertID,
                                                    boolean bActive)
                    {
                        // Looks up the stop's own route by the stop's file-level GTFS id. If the
                        // stop has no such route, nothing opens.
                        CStopRoute route = stop.getRoute(stop.getFileLevelGTFSID());
                        if (route != null)
                        {
                            CBusAlertSettingsDialog pFrag = CBusAlertSettingsDialog.create(route, stop, alertID,
                                    m_pVehicleRefCandidate, getActivity(), new CBusAlertSettingsDialog.IBusAlertUpdateDelegate() {
                                        @Override
                                        public void onBusAlertUpdated() {
                                            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
                                        }

                                    });

                            if (pFrag != null)
                                pFrag.show(getActivity().getSupportFragmentManager(), "busAlertEdit");
                        }
                    }

                    @Override
                    public void onBusAlertIconClick(CStopRoute stopRoute, CRouteStop stop, long alertID, boolean bActive)
                    {

                        CBusAlertSettingsDialog pFrag = CBusAlertSettingsDialog.create(stopRoute, stop, alertID,
                                m_pVehicleRefCandidate, getActivity(), new CBusAlertSettingsDialog.IBusAlertUpdateDelegate() {
                                    @Override
                                    public void onBusAlertUpdated() {
                                        CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
                                    }

                                });

                        if (pFrag != null)
                            pFrag.show(getActivity().getSupportFragmentManager(), "busAlertEdit");
                    }

                    @Override
                    public void onShowPaymentApp(CEBLocation location)
                    {

                    }
                },
                new CStopsListAdapter.IFavStopClickListener() {
                    @Override
                    public void onFavStopEditClick(String stopID) {
                        onFavStopEditClicked(stopID);
                    }
                },
                new CStopsListAdapter.IFavRouteClickListener() {
                    @Override
                    public void onFavRouteEditClick(CStopRoute route) {
                            onFavRouteEditClicked(route);
                    }
                });

        // Receives the fragment's saved bundle, which is null on first creation.
        m_pStopsListAdapter.saveinstanceState(savedInstanceState);
        m_pRecyclerView.setAdapter(m_pStopsListAdapter);
        // The list starts hidden. Nothing in this class makes it visible again.
        m_pRecyclerView.setVisibility(View.GONE);
        // Keeps the recycler view from taking focus, which inside a NestedScrollView can make the
        // scroll position jump.
        m_pRecyclerView.setFocusable(false);
        m_pRecyclerView.setLayoutManager(m_pLayoutManager);

    }

    /**
     * Scans the adapter's current paged list in order and stops at the first wrapper whose stop
     * equals the given one. It then scrolls the outer NestedScrollView to that item's view. If the
     * list is null or the item's view holder is not bound, the exception is swallowed and nothing
     * scrolls.
     */
    private void scrollToStop(CRouteStop stop)
    {
        try
        {
            PagedList<CRouteStopWrapper> adapterList = m_pStopsListAdapter.getCurrentList();
            for (int i = 0 ; i < adapterList.size() ; i++)
            {
                CRouteStopWrapper item = adapterList.get(i);
                if (item.getStop().equals(stop))
                {
                    View v = m_pRecyclerView.findViewHolderForAdapterPosition(i).itemView;
                    CGeneralUtils.scrollIntoView(v,m_pScrollView);
                    break;
                }
            }
        }
        catch (Exception ex)
        {}
    }

    /**
     * The storage manager performs the edit. Each outcome is forwarded to the matching abstract
     * hook so the subclass can refresh its own data.
     */
    protected void onFavRouteEditClicked(CStopRoute route)
    {
        getStorageManager().onEditFavoriteRoute(getActivity(), route, new CFavRouteStopsSelectorDialog.IFavRouteEditListener(){
            @Override
            public void onFavRouteUpdated(String routeGTFSID)
            {
                CBaseStopsListFragment.this.onFavRouteUpdated(routeGTFSID);
            }

            @Override
            public void onFavRouteDeleted(String routeGTFSID)
            {
                CBaseStopsListFragment.this.onFavRouteDeleted(routeGTFSID);
            }

            @Override
            public void onFavRouteAdded(String routeGTFSID)
            {
                CBaseStopsListFragment.this.onFavRouteAdded(routeGTFSID);
            }
        });
    }

    /**
     * Called after a favorite route edit deletes the route, with its GTFS id.
     */
    protected abstract void onFavRouteDeleted(String routeGTFSID);

    protected abstract void onFavRouteAdded(String routeGTFSID);

    protected abstract void onFavRouteUpdated(String routeGTFSID);


    /**
     * Each outcome of the favorite-stop dialog shows its own toast first and then calls the
     * matching subclass hook with the stop's GTFS id.
     */
    protected void onFavStopEditClicked(String stopID)
    {
        new CFavStopRoutesSelectorDialog(
                getContext(),
                stopID,
                new CFavStopRoutesSelectorDialog.IFavStopEditListener() {
                    @Override
                    public void onFavStopUpdated(String stopGTFSID)
                    {
                        Toast.makeText(getContext(), R.string.fav_stop_updated, Toast.LENGTH_LONG).show();
                        onFaveStopUpdated(stopGTFSID);
                    }

                    @Override
                    public void onFavStopDeleted(String stopGTFSID)
                    {
                        Toast.makeText(getActivity(), getString(R.string.stop_removed_from_favs), Toast.LENGTH_LONG).show();
                    onFaveStopDeleted(stopGTFSID);

                    }

                    @Override
                    public void onFavStopAdded(String stopGTFSID)
                    {
                        Toast.makeText(getContext(), R.string.stop_added_to_favs, Toast.LENGTH_LONG).show();
                        onFaveStopAdded(stopGTFSID);

                    }
                }).show(getActivity().getSupportFragmentManager(), "favStopEdit");
    }

    /**
     * Stop favorite hooks, called after the toast for each dialog outcome.
     */
    protected abstract void onFaveStopUpdated(String stopGTFSID);
    protected abstract void onFaveStopAdded(String stopGTFSID);

    protected abstract void onFaveStopDeleted(String stopGTFSID);

    /**
     * Opens route info positioned at this route's stop, passing the stop's GTFS id and sequence.
     * The location extras are added only once a search response has set
     * m_pLocationForSearchRoutes.
     */
    private void onShowStopScheduleClicked(CStopRoute stopRoute)
    {
        Intent intent = new Intent(getActivity(), CRouteInfoActivity.class);

        intent.putExtra("routeGTFSID", stopRoute.getGTFSID());
        intent.putExtra("routeName", stopRoute.getRouteName());
        intent.putExtra("endStopGTFSID", stopRoute.getEndStopGTFSID());
        intent.putExtra("companyID", stopRoute.getCompanyID());
        intent.putExtra("stationGTFSID", stopRoute.getStopGTFSID());
        intent.putExtra("stationGTFSSeq", stopRoute.getStopSeq());
        intent.putExtra("modeForRouteInfo", 21);

        if (m_pLocationForSearchRoutes != null)
        {
            intent.putExtra("currentLocationMarkerLatitude", m_pLocationForSearchRoutes.getLatitude());
            intent.putExtra("currentLocationMarkerLongitude", m_pLocationForSearchRoutes.getLongitude());
            intent.putExtra("currentLocationMarkerIsManual", isUseManualLocation());
        }

        // All three launches here share request code GENERAL_ACTIVITY_CODE, so a result cannot
        // tell which of them started the activity.
        this.startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    /**
     * Unlike the schedule launch, the station id is added only when a stop was selected, so a null
     * id opens the route without a stop.
     */
    protected void onRouteClicked(CStopRoute route, String selectedStopGTFSID)
    {
        Intent intent = new Intent(getActivity(), CRouteInfoActivity.class);

        intent.putExtra("routeGTFSID", route.getGTFSID());
        intent.putExtra("routeName", route.getRouteName());
        intent.putExtra("endStopGTFSID", route.getEndStopGTFSID());
        intent.putExtra("companyID", route.getCompanyID());
        if (selectedStopGTFSID != null)
            intent.putExtra("stationGTFSID", selectedStopGTFSID);
        if (m_pLocationForSearchRoutes != null)
        {
            intent.putExtra("currentLocationMarkerLatitude", m_pLocationForSearchRoutes.getLatitude());
            intent.putExtra("currentLocationMarkerLongitude", m_pLocationForSearchRoutes.getLongitude());
            intent.putExtra("currentLocationMarkerIsManual", isUseManualLocation());
        }
        this.startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);

    }

    /**
     * The stop travels to the stop-info screen as its string form, under the class name as key.
     */
    protected void onStopClicked(CEBLocation stop)
    {
        Intent intent = new Intent(getActivity(), CStopInfoActivity.class);
        intent.putExtra(CEBLocation.class.getName(), stop.toString());

        if (m_pLocationForSearchRoutes != null)
        {
            intent.putExtra("currentLocationMarkerLatitude", m_pLocationForSearchRoutes.getLatitude());
            intent.putExtra("currentLocationMarkerLongitude", m_pLocationForSearchRoutes.getLongitude());
            intent.putExtra("currentLocationMarkerIsManual", isUseManualLocation());
        }
        this.startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    /**
     * The non-immediate fetch does nothing while a poll is already scheduled. Resuming therefore
     * restarts polling only if the timer chain stopped while paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        fetchNextBusTimes(false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Rebuilds all stop state from a search response. Each route group describes one route at one
     * nearby stop, so a stop is created from the first group that names it and later groups only
     * add routes to it.
     */
    @Override
    protected void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse responseMsg)
    {

        // A missing or empty response empties the stored stop collections, shows an empty list and
        // returns.
        if (responseMsg == null ||
                responseMsg.getRoutes() == null ||
                responseMsg.getRoutes().length == 0)
        {
            m_pStopsAtLocation = new ArrayList<CRouteStop>();
            m_pStopsAtCurrentLocationDict = new CDictionary();
            m_pRoutesAtCurrentLocationDict = new CDictionary();
            showStopsList(CStopsListDataSource.createStopsPagedListWrapper(new ArrayList<>()));
            return;
        }


        m_pStopsAtLocation = new  ArrayList<CRouteStop>();
        m_pStopsAtCurrentLocationDict = new CDictionary();
        m_pRoutesAtCurrentLocationDict = new CDictionary();

        m_pLocationForSearchRoutes = new CLLocation(responseMsg.getLatitudeFrom(),
                responseMsg.getLongitudeFrom());

        for (CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes routeGroup : responseMsg.getRoutes())
        {
            // The dictionary lookup is what merges several route groups into a single stop. For
            // example, three groups naming the same station id give one CRouteStop with three
            // routes.
            CRouteStop pBusStop= (CRouteStop)m_pStopsAtCurrentLocationDict.opt(routeGroup.getNearByStationGTFSID());
            if (pBusStop == null) { // first time we got a route for this stop

                pBusStop = new CRouteStop(routeGroup);

                // The stop's favorite flag is checked only once, when the stop is created.
                if (getStorageManager().isFavoriteStop(pBusStop.getGTFSStopID(), null, false))
                    pBusStop.isFavorite(true);

                // If storing the stop in the dictionary fails, the continue skips both the stop
                // and this route. A later group for the same station then tries to create the stop
                // again.
                try {
                    m_pStopsAtCurrentLocationDict.put(pBusStop.getGTFSStopID(), pBusStop);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                m_pStopsAtLocation.add(pBusStop);

            }
            CStopRoute route = new CStopRoute(routeGroup);
            // A route counts as nearby only when its distance is known and within the last search
            // radius. For example, a distance of 300 against a radius of 500 is nearby, while a
            // null distance never is. The result feeds the favorite check.
            boolean isNearbyRoute = routeGroup.getNearByDistance() != null 
                    && routeGroup.getNearByDistance()
                                 .intValue() <= getLastRadiusUsed();
            route.isFavorite(getStorageManager().isFavoriteRoute(routeGroup.getGTFSID(),
                    routeGroup.getNearByStationGTFSID(), isNearbyRoute));
            pBusStop.addRouteAtStop(route);

            // The route dictionary keeps only the first route per file-level id. Later duplicates
            // are still added to their stops above.
            CStopRoute existingRoute = (CStopRoute) m_pRoutesAtCurrentLocationDict.opt(routeGroup.getFileLevelGTFSID());
            if (existingRoute == null)
            {
                try {
                    m_pRoutesAtCurrentLocationDict.put (routeGroup.getFileLevelGTFSID (),
                            route);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Stops are sorted before their routes, and the list is shown before realtime is
        // requested. The immediate fetch bypasses the pending-timer check so fresh stops get times
        // at once.
        sortBusStopsByDistance(m_pStopsAtLocation, null);
        sortAllRoutesLists();
        showStopsList(CStopsListDataSource.createStopsPagedListWrapper(m_pStopsAtLocation));
        fetchNextBusTimes(true);
    }

    /**
     * Builds one request entry per (stop, route) pair. For example, two stops with three and two
     * routes give five entries, and a stop with no routes contributes none.
     */
    private CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] buildEntriesForNextBus (ArrayList<CRouteStop> stops)
    {
        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses> nextBuses =
                new ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses>();
        for (CRouteStop stop : stops)
        {
            ArrayList<CStopRoute> routes = stop.getRoutesAtStop();
            if (routes != null && routes.size() > 0)
            {
                for (CStopRoute route : routes)
                {

                    CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses nextBus = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
                    nextBus.setFileLevelGTFSID(route.getFileLevelGTFSID());
                    nextBus.setRouteGTFSID(route.getGTFSID());
                    nextBus.setStationGTFSID(stop.getGTFSStopID());
                    nextBuses.add(nextBus);
                }

            }
        }

        return nextBuses.toArray(new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[0]);
    }

    /**
     * The guards run in order: the fragment must be resumed, realtime must be enabled, no poll may
     * be pending unless bImmediately is set, and there must be stops. Because isResumed is checked
     * on every call, the timer chain ends on its own after onPause.
     */
    private void fetchNextBusTimes(boolean bImmediately)
    {
        if (!isResumed())
            return ;
        if (!isRealTimeEnabled())
            return ;
        if (m_bRealtimeForStopsTimerPending && !bImmediately)
            return;

        if (m_pStopsAtLocation == null || m_pStopsAtLocation.size() <= 0)
            return;


        // Asks for every detail of the next four hours, including the last bus and each bus's
        // position on its trail, for the app's current region.
        CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest pRequest = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
        pRequest.setAllDetailsResponse(true);
        pRequest.setHoursAhead(4);
        pRequest.setWithLastBusInfo(true);
        pRequest.setRegionCode(CWhereBusApp.getCurrentRegionCode());
        pRequest.setWithBusIndexOnTrail(true);
        pRequest.setNextBuses(buildEntriesForNextBus(m_pStopsAtLocation));
        RemoteData.submitFIXRequest(this,pRequest);
        // The pending flag is set only after the request is submitted. An immediate call made
        // while it is set still sends a request and schedules a new timeout.
        m_bRealtimeForStopsTimerPending = true;
        // Registered under one fixed timer code. When it fires, it clears the pending flag and
        // polls again if realtime is still on. It uses the interval current at this moment, so a
        // new interval from the response applies from the next poll.
        replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
            @Override
            public void onTimeout(int timerId) {
                m_bRealtimeForStopsTimerPending = false;
                if (isRealTimeEnabled())
                    fetchNextBusTimes(false);
            }
        }, m_RealtimeRefreshInterval, ConstAndGlobals.BASE_STOPS_LIST_FETCH_NEXTBUS_TIME_CODE);

    }

    /**
     * Clears realtime data on every route of every stop. It then applies each response entry that
     * carries a next-departure index to every route whose file-level id matches, across all stops,
     * not just the entry's station.
     */
    private void resetAllRealtimeInfo(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] nextBuses)
    {
        for (CRouteStop stop : m_pStopsAtLocation)
        {
            ArrayList<CStopRoute> routes = stop.getRoutesAtStop();
            if (routes != null)
            {
                for (CStopRoute route : routes)
                {
                    route.clearRealtimeInfo();
                    if (nextBuses != null)
                    {
                        for (int i = 0; i < nextBuses.length; i++)
                        {
                            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses nextBus = nextBuses[i];
                            // Only entries with a next-departure index are applied here.
                            // onGetNextBusTimeResponse handles the others as realtime info.
                            if (nextBus.getNextDepartureIndex() == null)
                                continue;
                            if (nextBus.getFileLevelGTFSID().equals(
                                    route.getFileLevelGTFSID()))
                            {
                                route.updateNextDepartureIndex(
                                        nextBus.getNextDepartureIndex(),
                                        nextBus.getBusIndexOnTrail());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Realtime responses are ignored when null or when realtime has been switched off since the
     * request. Otherwise all routes are reset, the per-bus entries are attached, and the list is
     * re-sorted and rebuilt.
     */
    @Override
    public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse responseMsg)
    {
        if (responseMsg == null)
            return;

        if (!isRealTimeEnabled())
            return ;

        // The server gives seconds, which are converted to milliseconds. For example, 30 becomes
        // 30000.
        if (responseMsg.getRealtimesRefreshIntervalSeconds() != null)
            m_RealtimeRefreshInterval = responseMsg.getRealtimesRefreshIntervalSeconds().intValue() * 1000;

        // The reset runs even when the response has no entries, so stale times are cleared from
        // all routes.
        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] nextBuses = responseMsg.getNextBuses();
        resetAllRealtimeInfo(nextBuses);
        if (nextBuses != null)
        {
            CRouteStop currentStopInstance = null;
            for (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses nextBus : nextBuses)
            {
                // Entries with a next-departure index were already applied by resetAllRealtimeInfo
                // and are skipped here.
                if (nextBus.getNextDepartureIndex() != null)
                    continue;
                CRouteStop stop;
                // Caches the last stop looked up, so consecutive entries for the same station
                // reuse it without a dictionary lookup. A stop that is not found leaves the cache
                // null, and the next entry is looked up again.
                if (currentStopInstance == null || !currentStopInstance.getGTFSStopID().equals(nextBus.getStationGTFSID()))
                {
                    currentStopInstance = stop = (CRouteStop)m_pStopsAtCurrentLocationDict.opt(nextBus.getStationGTFSID());
                }
                else
                    stop = currentStopInstance;

                if (stop == null)
                    continue;

                CStopRoute route = stop.getRoute(nextBus.getFileLevelGTFSID());
                if (route == null)
                    continue;

                route.addRealtimeInfo(nextBus);
            }
        }

        // Runs after every accepted response, even one with no entries, so the shown list always
        // reflects the reset.
        sortAllRoutesLists();
        showStopsList(CStopsListDataSource.createStopsPagedListWrapper(m_pStopsAtLocation));

    }

    /**
     * Iterates m_pStopsAtLocation, which is null until the first search response. The mini-map
     * callback that calls this catches the resulting exception.
     */
    protected void sortAllRoutesLists()
    {
        for (CRouteStop stop : m_pStopsAtLocation)
            stop.sortRoutesLists();
    }

    /**
     * Gates every realtime request, the rescheduling of the poll timer, and the handling of
     * realtime responses.
     */
    protected abstract boolean isRealTimeEnabled();

    /**
     * Receives a newly built paged list after each search response, realtime response and mini-map
     * toggle.
     */
    public abstract void showStopsList(PagedList<CRouteStopWrapper> groupBusStops);

}
