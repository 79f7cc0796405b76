package il.co.ralvirex.WhereBus.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.MapFragment;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavSelectorDialog;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class CFavRoutesMapActivity extends CBaseNativeActivity implements
        CServerFEDelegate {

    private RelativeLayout m_pMainContent;
    private Toolbar m_pToolbar;
    private ImageView m_pFavoriteBtn;
    private ImageView m_pExpandMapBtn;
    private ImageView m_pHomeBtn;
    private ImageView m_pShowFavRoutesBtn;
    private ImageView m_pMyLocationBtn;
    private MapFragment m_pMapFragment;
    private CGoogleMapHandler m_pMapHandler;

    private String m_pRoutesNamesList[];
    private boolean m_pCheckedItems[];

    private String m_pTitle1Param;
    private String m_pTitle2Param;
    private String m_pCommentParam;
    private String m_pExtraChecBoxTextParam;
    private String m_pListItemsParam[];
    private boolean m_pCheckedItemsParam[];
    private boolean m_bWithRemoveParam;
    private boolean m_bCheckExtraParam;
    private CFavSelectorDialog.selectedItemsDelegate m_pDelegateParam;

    private boolean m_bRealtimeTimerEnabled, m_bRealtimeTimerPending;
    /**
     * Milliseconds between bus-position requests: 15000 ms is 15 seconds.
     */
    private long m_RealtimeRefreshInterval = 15000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater();
        setContentView(R.layout.all_purpose_map_layout);

        initializeContentView();
        resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);

        setOnClickListeners();

        // Setup the new action bar.
        setSupportActionBar(m_pToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup the home buttons in the toolbar.
        m_pToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        m_pMapHandler.showMap(false);
    }

    /**
     * Form the main content view - find the toolbar buttons and create the map handler.
     */
    private void initializeContentView() {
        m_pMainContent = findViewById(R.id.main_content);
        m_pToolbar = findViewById(R.id.toolbar_transparent);
        m_pFavoriteBtn = findViewById(R.id.like_route);
        m_pExpandMapBtn = findViewById(R.id.toolbar_expand_map_icon);
        // The layout is shared with other map screens, so the expand button is hidden here and the
        // favorite-routes button shown.
        m_pExpandMapBtn.setVisibility(View.GONE);
        m_pHomeBtn = findViewById(R.id.home_btn);
        m_pShowFavRoutesBtn = findViewById(R.id.toolbar_show_fav_routes_icon);
        m_pShowFavRoutesBtn.setVisibility(View.VISIBLE);

        m_pMyLocationBtn = findViewById(R.id.toolbar_my_location_icon);
        m_pMapFragment = (MapFragment) getFragmentManager().findFragmentById(
                R.id.map_fragment);

        // Create the map handler.
        m_pMapHandler = new CGoogleMapHandler(m_pMapFragment, m_pMainContent,
                null, new CGoogleMapHandler.IClickListener() {
            @Override
            public void onBusIconClick(CStopRoute i_pStopRoute) {
            }

            @Override
            public void onMapReady() {
                // Routes are added only once the map is ready, so the map handler has a map to
                // draw on.
                onShowFavRoutes();
                ensureLocationServices();
            }

            @Override
            public void onStopClick(CEBLocation i_pLocation, Long i_pRouteID,
                                    boolean i_bMapFullScreen) {
            }

            @Override
            public void onStopClick(String i_pStopID, boolean i_bMapFullScreen) {
            }

            @Override
            public void onMapFullScreenChanged(boolean i_bFullScreen) {
            }

            @Override
            public void onMapTypeChanged() {
            }
        });
    }

    /***
     * Places all existing favorite routes in the map and perhaps should update their location.
     */
    private void onShowFavRoutes() {
        // True here means that if no favorite is marked for the map, the selection dialog opens so
        // the user can pick routes.
        addRoutesToMap(true);
    }

    /***
     * Places the favorite routes marked for the map on it and removes the others.
     */
    private void addRoutesToMap(boolean withSelectionIfNone) {
        // Only routes marked for the map and not yet on it are requested. Routes already shown are
        // not fetched again, and unmarked ones are removed.
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pFavRouteEntries[] = getStorageManager().getFavRoutesEntries();

        // An empty favorites list closes the activity, since there is nothing to show.
        if ((null == pFavRouteEntries) || (0 == pFavRouteEntries.length)) {
            //No favorite routes. So there is no sense to be in this activity
            finish();
            return;
        }

        // Loop over the favorite entries. If a favorite route is enabled - place it on the map
        boolean bAtLeastOneToShow = false;
        for (CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pEntry : pFavRouteEntries) {
            // Is this just the placeholder "free" entry?
            if (pEntry.getFreeEntry() != null && pEntry.getFreeEntry())
            {
                continue;
            }

            // Check if the entry is not marked for the map
            if (pEntry.getShowOnMap() == null || !pEntry.getShowOnMap()) {
                //We need to remove this route from the map
                m_pMapHandler.removeRoute(pEntry.getRouteGTFSID());
            } else {
                bAtLeastOneToShow = true;

                // Is the route already on the map?
                CGoogleMapHandler.CMapRouteInfo pRouteInfo = m_pMapHandler.findRoute(pEntry.getRouteGTFSID());
                if (null == pRouteInfo) {
                    getRouteInfo(pEntry.getRouteGTFSID());
                }
            }
        }

        // No favorite route is marked for the map. If requested, let the user select the routes to show.
        if ((!bAtLeastOneToShow) && (withSelectionIfNone)) {
            showFavRouteSelectionDialog();
        }
    }

    /***
     * Shows the favorite selection dialog
     */
    private void showFavRouteSelectionDialog() {
        String pTitle1 = getString(R.string.select_fav_routes_to_show_on_map);
        String pTitle2 = "";
        String pCheckBoxText = null;

        // Maps each dialog row to its index in the storage array, skipping free entries. For
        // entries [A, free, B] this holds [0, 2], so dialog row 1 means storage entry 2.
        final ArrayList<Integer> pFavsIndexes = new ArrayList<>();
        final CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] pFavRouteEntries = getStorageManager().getFavRoutesEntries();

        //Select only the favorite entries with actual routes
        for (int i = 0; i < pFavRouteEntries.length; i++) {
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pEntry = pFavRouteEntries[i];

            // Is this just the placeholder "free" entry?
            if (pEntry.getFreeEntry() != null && pEntry.getFreeEntry())
            {
                continue;
            }

            //This entry has a route which we can show on the map. Let add the index of this entry
            pFavsIndexes.add(i);
        }

        m_pRoutesNamesList = new String[pFavsIndexes.size()];
        m_pCheckedItems = new boolean[pFavsIndexes.size()];
        for (int i = 0; i < pFavsIndexes.size(); i++) {
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pEntry = pFavRouteEntries[pFavsIndexes.get(i)];

            // Both ends in the same city: name the route by its first and last stops, otherwise by the cities.
            if (pEntry.getLastStopCity().equals(pEntry.getFirstStopCity()) && (pEntry.getFirstStopName() != null) && pEntry.getLastStopName() != null) {
                m_pRoutesNamesList[i] = String.format(Locale.US, getString(R.string.route_name_for_favorites_inter_city), pEntry.getRouteName(), pEntry.getFirstStopName(), pEntry.getLastStopName());
            } else {
                m_pRoutesNamesList[i] = String.format(Locale.US, getString(R.string.route_name_for_favorites_inter_city), pEntry.getRouteName(), pEntry.getFirstStopCity(), pEntry.getLastStopCity());
            }

            // A null showOnMap counts as unchecked.
            m_pCheckedItems[i] = (pEntry.getShowOnMap() != null) && (pEntry.getShowOnMap());
        }

        CFavSelectorDialog pSelector = new CFavSelectorDialog(pTitle1, pTitle2, pCheckBoxText, false, null, false, m_pRoutesNamesList, m_pCheckedItems, new CFavSelectorDialog.selectedItemsDelegate() {
            @Override
            public void onSelectionCompleted(boolean[] selectedItems, boolean bExtraChecked) {
                onUpdateFavRoutesForMap(selectedItems, pFavsIndexes);
            }

            @Override
            public void onDelete() {
            }

            @Override
            public void onDialogCanceled() {
            }

            @Override
            public void onItemChecked(int checkedItemIndex, boolean bChecked) {
            }
        });
        pSelector.show(getSupportFragmentManager(), "favRoutesForMap");
    }

    /***
     * Handles the user input after selection completion
     */
    private void onUpdateFavRoutesForMap(boolean[] selectedItems, ArrayList<Integer> favIndexes) {
        // Loop over selected routes
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pFavRouteEntries[] = getStorageManager().getFavRoutesEntries();
        for (int i = 0; i < favIndexes.size(); i++) {
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pEntry = pFavRouteEntries[favIndexes.get(i)];

            // Rows past the end of the returned selection keep their stored showOnMap value.
            if (i < selectedItems.length) {
                pEntry.setShowOnMap(selectedItems[i]);
            }
        }

        //Add the routes to the map
        addRoutesToMap(false);
    }

    private void onGetRouteForBrowserResponse(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse responseMsg) {
        try {
            // Show the returned route on the map
            this.m_pMapHandler.onGetRouteForBrowserResponse(responseMsg, false, true, true, true, true);

            // Make sure we display the map at this point
            m_pMapHandler.showMap(false);

            //Start the refresh of the next bus times
            m_bRealtimeTimerEnabled = true;
            fetchNextBusTimes();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a periodic request for the buses of all routes shown on the map.
     */
    private void fetchNextBusTimes() {
        // If we are supposed to stop displaying updates, do so now.
        if (this.getState() != CRalvirexActivity.TActivityState.active) {
            return;
        }

        // Check if we should stop displaying realtime times
        if (!m_bRealtimeTimerEnabled) {
            return;
        }

        // Check if we already have a timer pending for collecting realtime times
        if (m_bRealtimeTimerPending) {
            return;
        }

        // Get the list of the current routes on the map
        ArrayList<CGoogleMapHandler.CMapRouteInfo> routes = this.m_pMapHandler.getAllRoutes();
        if ((null == routes) || (routes.size() <= 0)) {
            return;
        }

        // Prepare a message requesting the buses for the list of the route as collected from the map
        CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest requestMsg = new CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest();
        CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest.Cgroup_Routes routeParams[] = requestMsg.allocateRoutes(routes.size());
        for (int i = 0; i < routes.size(); i++) {
            routeParams[i] = new CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest.Cgroup_Routes();
            routeParams[i].setFileLevelGTFSID(routes.get(i).getRoute().getFileLevelGTFSID());
            routeParams[i].setRouteGTFSID(routes.get(i).getRoute().getRouteGTFSID());
        }

        // Send the FIX-request.
        RemoteData.submitFIXRequest(this, requestMsg);

        //Set pending status for the real-time refresh
        m_bRealtimeTimerPending = true;

        // Initiate a timer to periodically fetch next-bus times.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_bRealtimeTimerPending = false;

                //If engine is still running - check the next buses for the same list of routes
                if (m_bRealtimeTimerEnabled) {
                    fetchNextBusTimes();
                }
            }
        }, m_RealtimeRefreshInterval);
    }

    /**
     * Perform a service fetch of routes.
     */
    private void getRouteInfo(String i_pRouteGTFSID) {
        // Build the FIX-request.
        CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest requestMsg = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
        // The route is identified by its GTFS ID, with the numeric route ID left at 0.
        requestMsg.setRouteID(0L);
        requestMsg.setRouteGTFSID(i_pRouteGTFSID);
        requestMsg.setWithStopTimes(true);
        requestMsg.setWithTrackDiffs(true);
        requestMsg.setWithRouteAlts(true);

        // Use the current latest location.
        CTrailcorderFIX.C_class_NativeLocation latestSelectedLoc = getStorageManager().getLatestSelectedLocation();
        // The current location is sent only when a latest selected location is stored; otherwise
        // the request goes without coordinates.
        if (null != latestSelectedLoc) {
            requestMsg.setCurrentLatitude(latestSelectedLoc.getRealLatitude());
            requestMsg.setCurrentLongitude(latestSelectedLoc.getRealLongitude());
        }

        // Send the FIX-request.
        RemoteData.submitFIXRequest(this, requestMsg);
    }

    @Override
    public void onServerRequestFailed(CServerFE i_pCaller, CDictionary i_pErrorParams) {
        // Handle the production of stop/route info requests.
        CTrailcorderFIX.Cmessage_Base requestOrigin1 = (CTrailcorderFIX.Cmessage_Base) i_pErrorParams.opt(CTrailcorderFIX.Cmessage_Base.class.getName());
        if (null == requestOrigin1) {
            // Quit if the FIX request doesn't exist.
            finish();
            return;
        } else if (requestOrigin1.header().getMsgType() != 1103) {
            // Only a failed periodic bus request is tolerated.
            finish();
            return;
        }

    }

    @Override
    public void onServerResponse(CServerFE i_pCaller, CDictionary i_pResponseParams,
                                 CTrailcorderFIX.Cmessage_Base i_pMessage) throws JSONException {
        try {
            // Use the fields from the response message.
            if (i_pMessage != null) {
                // Message types other than 1051 and 1260 are ignored. Exceptions thrown by either
                // handler are printed and swallowed, so one bad response does not end the
                // activity.
                switch (i_pMessage.header().getMsgType())
                {
                    case 1051:
                        onGetRouteForBrowserResponse((CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse) i_pMessage);
                        break;
                    case 1260:
                        onGetBusesForRoutesResponse((CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse) i_pMessage);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read bus data from the response and show them on the map.
     */
    private void onGetBusesForRoutesResponse(CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse i_pResponseMessage) {
        // Handle the buses in there.
        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses busesReturned[] = i_pResponseMessage.getBuses();

        // Convert the buses to stop route objects.
        ArrayList<CStopRoute> stopRoutes = new ArrayList<CStopRoute>();
        // A null bus array becomes an empty list, so the call below still clears the previous bus
        // markers.
        if (null != busesReturned) {
            for (int i = 0; i < busesReturned.length; i++) {
                CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses busData = busesReturned[i];
                stopRoutes.add(new CStopRoute(busData));
            }
        }

        // Display all routes (clear the map beforehand) if we have the data
        // to work with.
        if (m_pMapHandler.isMapReady())
            m_pMapHandler.showBusMarkers(stopRoutes, true);
    }

    @Override
    protected void onResume() {
        // High-frequency location updates run only while the activity is in the foreground. They
        // are enabled here and disabled in onPause and onDestroy.
        if (m_pMapHandler != null)
            m_pMapHandler.enableHFLocationUpdate(true);
        super.onResume();

        // Restart the bus refresh that stopped while the activity was not active.
        fetchNextBusTimes();
    }

    @Override
    protected void onDestroy() {
        if (null != m_pMapHandler)
            m_pMapHandler.enableHFLocationUpdate(false);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (m_pMapHandler != null)
            m_pMapHandler.enableHFLocationUpdate(false);
        super.onPause();
    }

    private void setOnClickListeners() {
        m_pHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The caller reads "goBackHome" from the result to tell a home request apart from
                // a plain back.
                intent.putExtra("goBackHome", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        m_pMyLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_pMapHandler.showMyLocation(true, true, m_pMyLocationBtn);
            }
        });
        m_pShowFavRoutesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFavRouteSelectionDialog();
            }
        });
    }

    @Override
    public void onNewGPSLocation(CLLocation pNewLoc) {
        // This refreshes the location marker on each GPS fix, passing no button.
        m_pMapHandler.showMyLocation(false, false, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu on this screen.
        return false;
    }

    @Override
    protected void onNoLocationServicesActive() {
    }

    @Override
    protected void onBusAlertsListUpdated() {
    }
}
