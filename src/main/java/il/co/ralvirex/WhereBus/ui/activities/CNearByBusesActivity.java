/*
 * Shows buses near the latest stored GPS location on a map and in a list, and returns the route
 * the user picks to the caller through the activity result. onResume starts a fetch cycle:
 * sendGetBusesAtLocationRequest submits a request for the stored location and sets a 15-second
 * timer that repeats it while the activity is active. onServerResponse passes message type 1258 to
 * onGetBusesAtLocationResponse, which builds and sorts the route list, fills the adapter and, if
 * the map is ready, draws the markers. onMapReady draws the same stored list when the map becomes
 * ready after the data. A missing location, a failed request, a null response or an empty bus list
 * closes the activity.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.material.appbar.AppBarLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRoutesListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRouteWrapper;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBLocationManager;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRoutesListAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

/**
 * Passes itself to RemoteData.submitFIXRequest, and the delegate methods below handle the replies.
 */
public class CNearByBusesActivity extends CBaseNativeActivity implements CServerFEDelegate {

    private EBLocationManager m_pLocationManager;
    private EBStorageManager m_pStorageManager;

    private Toolbar m_pToolbar;
    private ImageView m_pHomeBtn;
    private ImageView m_pMyLocationBtn;
    private AppBarLayout m_pAppBarLayout;
    private CoordinatorLayout m_pCoordinatorLayout;

    private NestedScrollView m_pScrollView;
    private MapFragment m_pMapFragment;
    private RecyclerView m_pRecyclerView;
    private CRoutesListAdapter m_pRoutesListAdapter;
    private CGoogleMapHandler m_pMapHandler;

    /**
     * Holds the last sorted list and stays null until the first response arrives; onMapReady reads
     * it to draw markers when the map becomes ready after the data.
     */
    private ArrayList<CStopRoute> m_pRoutesList;

    private CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse m_pLastBusesResponse;

    /**
     * Set by onMapFullScreenChanged and applied to the map again after an orientation change, so
     * the map keeps its full-screen mode when the layout is rebuilt.
     */
    private boolean m_bFullScreen;

    @Override
    protected void onDestroy() {

        // Turns off the high-frequency updates that onResume turns on, so they stop once the
        // screen is gone.
        if( m_pMapHandler != null )
            m_pMapHandler.enableHFLocationUpdate(false);

        super.onDestroy();
    }

    protected void onPause() {

        // Mirrors onDestroy, so location updates run only between onResume and onPause.
        if( m_pMapHandler != null )
            m_pMapHandler.enableHFLocationUpdate(false);

        super.onPause();
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        m_pStorageManager = EBStorageManager.getInstance(this);

        setContentView(R.layout.activity_near_by_buses);

        ViewTreeObserver viewTreeObserver;
        View contentView;

        try {
            contentView = getWindow().getDecorView().getRootView();
            viewTreeObserver = contentView.getViewTreeObserver();
            // The listener fires on every global layout but acts only while the inherited
            // m_bOrientationChanged flag is set.
            viewTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {

                    if( m_bOrientationChanged ) {

                        try {
                            Display display = getWindowManager().getDefaultDisplay();
                            // Refreshes the shared ConstAndGlobals.screenSize from the display
                            // before the map's full-screen mode is applied again.
                            ConstAndGlobals.screenSize = new Point();
                            display.getSize(ConstAndGlobals.screenSize);

                            m_pMapHandler.setFullScreen(m_bFullScreen);
                        }
                        catch( Exception e ) {
                        }

                        // Runs even when the try block above throws, for example if the map
                        // handler has not been built yet.
                        onOrienationChangeCompleted();
                    }
                }
            });
        }
        catch( Exception e ) {
        }

        m_pCoordinatorLayout = (CoordinatorLayout)findViewById(R.id.nearby_buses_coordinator_layout);
        m_pAppBarLayout = (AppBarLayout)findViewById(R.id.appbar_nearby_buses);
        m_pToolbar = (Toolbar)findViewById(R.id.toolbar_transparent);
        m_pHomeBtn = (ImageView)findViewById(R.id.home_btn);
        m_pMyLocationBtn = (ImageView)findViewById(R.id.toolbar_my_location_icon);

        m_pScrollView = (NestedScrollView)findViewById(R.id.nearby_buses_scrollView);
        m_pMapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.nearby_buses_map_fragment);
        (m_pMapHandler = new CGoogleMapHandler( m_pMapFragment, m_pCoordinatorLayout, null, new CGoogleMapHandler.IClickListener() {

            public void onMapFullScreenChanged( boolean bFullScreen ) {
                m_pAppBarLayout.setExpanded(true);
                m_bFullScreen = bFullScreen;
            }

            // Covers the case where the bus response arrived before the map was ready, and repeats
            // the marker step at the end of onGetBusesAtLocationResponse.
            public void onMapReady() {

                if( m_pRoutesList != null && m_pRoutesList.size() > 0 ) {
                    m_pMapHandler.showBusMarkers(m_pRoutesList, true);

                    if( m_pRoutesList.get(0).isLocationMatch() )
                        m_pMapHandler.moveToBus(m_pRoutesList.get(0), true);
                }

                ensureLocationServices();
            }

            public void onMapTypeChanged() {
            }

            public void onStopClick(String stopGTFSID, boolean bMapFullScreen) {
            }

            public void onStopClick(CEBLocation stopLocation, Long routeID, boolean bMapFullScreen) {

            }

            // A tap on a bus marker scrolls the list to the row with the same GTFS id.
            public void onBusIconClick(CStopRoute route) {
                onScrollToBus(route);
            }

        })).showMap(false);

        m_pAppBarLayout.setExpanded(true);

        m_pRecyclerView = (RecyclerView)findViewById(R.id.nearby_buses_recyclerview);
        m_pRecyclerView.setVisibility(View.VISIBLE);
        m_pRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Starts with no list; rows arrive later through submitList in
        // onGetBusesAtLocationResponse.
        m_pRoutesListAdapter = new CRoutesListAdapter( null, getSupportFragmentManager(),
                this, true, false, false,
                false, true, new CRoutesListAdapter.IClickListener() {

            public void onRouteClick(CStopRoute route, String stopGTFSID) {
                onRouteSelected(route);
            }
            public void onStopClick( CEBLocation location ) {
            }
            public void onShowStopScheduleClick(CStopRoute route, CEBLocation location) {
            }
            public void onFavStopEditClick(CStopRoute route, CEBLocation location) {
            }
            public void onFavRouteEditClick(CStopRoute route) {
            }
            public void onShowStopOnMapClick(CStopRoute route, CEBLocation location) {
            }
            public void onMiniMapVisibiltyChanged(CStopRoute route, int visibiltyMode) {
            }
            // Expands the app bar so the map is in view, centres the map on the bus, then scrolls
            // the tapped row into view inside the NestedScrollView.
            public void onBusOnMapClick(CStopRoute route, View view ) {

                m_pAppBarLayout.setExpanded(true);
                m_pMapHandler.moveToBus( route, true );
                CGeneralUtils.scrollIntoView( view, m_pScrollView );
            }

            public void onShowRouteAlternatives(final CStopRoute route){
            }
            public void onShowPaymentApp( CEBLocation stop ) {
            }
            public void onBusAlertIconClick( CStopRoute route, long alertID, boolean bActive) {
            }
            public void onBusAlertIconClick( CStopRoute route, CRouteStop pStop, long alertID, boolean bActive) {
            }
            public void onStartNavigation(CStopRoute route ) {
            }
        });

        m_pRecyclerView.setAdapter(m_pRoutesListAdapter);


        resetAdUnitID( CWhereBusApp.getBannerAdUnit(), R.id.adView );

        setupToolbar();
    }
    /**
     * Returns the route's ids, names, end station and near-by coordinates as extras with RESULT_OK
     * and closes; the caller must read them by these exact keys.
     */
    private void onRouteSelected( CStopRoute route ) {

        Intent intent = new Intent();
        intent.putExtra("routeID", route.getRouteID() );
        intent.putExtra("routeGTFSID", route.getGTFSID());
        intent.putExtra("routeCommonID", route.getRouteCommonID());
        intent.putExtra( "routeName", route.getRouteName() );
        intent.putExtra("lastStopName", route.getEndStationName());
        intent.putExtra("lastStopCity", route.getEndStationDescription());
        intent.putExtra("latitude", route.getNearByLatitude() );
        intent.putExtra("longitude", route.getNearByLongitude() );

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    private void setupToolbar() {

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)m_pAppBarLayout.getLayoutParams();
        // The drag callback refuses every drag, so the user cannot drag the app bar itself; the
        // setExpanded calls in this class expand it.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {

            @Override public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }

        });
        params.setBehavior(behavior);

        setSupportActionBar(m_pToolbar);
        ActionBar actionBar = getSupportActionBar();

        if( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        m_pToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                onBackPressed();
            }
        });

        // Returns only goBackHome=true with RESULT_OK, so the caller can tell it apart from a
        // route selection, which carries route extras.
        m_pHomeBtn.setOnClickListener( new View.OnClickListener() {

            @Override public void onClick(View v) {

                Intent intent = new Intent();
                intent.putExtra("goBackHome", true);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        m_pMyLocationBtn.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

                m_pAppBarLayout.setExpanded(true);
                // Expands the app bar first so the map is visible when it moves to the user's
                // location.
                m_pMapHandler.showMyLocation(true, true, m_pMyLocationBtn);
            }
        });
    }
    protected void onNoLocationServicesActive() {
    }

    protected void onResume() {

        // Turns high-frequency updates on before super.onResume, the reverse of the order in
        // onPause.
        if( m_pMapHandler != null )
            m_pMapHandler.enableHFLocationUpdate(true);

        super.onResume();

        // Each resume sends a request at once, which restarts the timed fetch cycle.
        sendGetBusesAtLocationRequest();
    }

    public void sendGetBusesAtLocationRequest() {

        CEBLocation location = m_pStorageManager.getLatestGPSLocation();
        // Without a stored location there is nothing to search around, so the screen closes
        // instead of sending a request.
        if( location == null ) {
            finish();
        }
        else {

            final CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest uiRequest = new CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest();
            uiRequest.setLatitude( location.getLatitude() );
            uiRequest.setLongitude( location.getLongitude() );

            // The reply comes back through onServerResponse or onServerRequestFailed.
            RemoteData.submitFIXRequest(this, uiRequest);

            // Re-request periodically while the activity is active
            replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
                @Override
                public void onTimeout(int iTimeoutID) {

                    // When the timer fires while the activity is not active, no request is sent
                    // and no new timer is set, so the cycle stops until the next onResume.
                    if( getState() == CRalvirexActivity.TActivityState.active ) {
                        sendGetBusesAtLocationRequest();
                    }
                }
            }, 15000L, ConstAndGlobals.NEAR_BY_BUSES_FETCH_TIMER_CODE);
        }
    }
    protected void onBusAlertsListUpdated() {
    }

    public void onServerRequestFailed(CServerFE fe, CDictionary requestData) {

        // A failed request closes the screen.
        finish();
    }
    public void onServerResponse(CServerFE sender, CDictionary requestData, CTrailcorderFIX.Cmessage_Base pFIXResponse) throws JSONException {

        if( pFIXResponse != null ) {

            // Only message type 1258 is cast and handled; any other non-null message is ignored.
            if( pFIXResponse.header().getMsgType().intValue() == 1258 ) {

                onGetBusesAtLocationResponse((CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse)pFIXResponse);
            }
        }
        else {
            finish();
        }
    }
    private void onGetBusesAtLocationResponse(final CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse response ) {

        final CEBLocation pCurrentLocation = m_pStorageManager.getLatestGPSLocation();
        // Without a current location the distance sort is impossible, so the response is dropped
        // and the screen stays as it is.
        if( pCurrentLocation == null )
            return;

        m_pLastBusesResponse = response;

        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses[] buses = response.getBuses();
        // No nearby buses closes the screen.
        if( buses == null || buses.length == 0 ) {

            finish();
            return;
        }

        ArrayList<CStopRoute> routesList = new ArrayList<>();

        // Wraps each bus group in a CStopRoute, keeping the server's order until the sort below.
        for( int i = 0; i < buses.length; i++ )
            routesList.add( new CStopRoute(buses[i]) );


        // Routes that match the stored GPS trail come first; two matches compare as equal, and
        // Collections.sort is stable, so they keep the server's order. Routes that do not match
        // are ordered by distance from the current location. For example, if route A is 300 m away
        // and route B is 120 m away and neither matches, B comes before A. Distance is never used
        // when only one of the two routes matches.
        Collections.sort(routesList, new Comparator<CStopRoute>() {

            public int compare( CStopRoute route1, CStopRoute route2 ) {

                boolean bIsTrackingMatch1 = route1.hasLocationMatch( m_pStorageManager.getLastGPSLocations() );
                boolean bIsTrackingMatch2 = route2.hasLocationMatch( m_pStorageManager.getLastGPSLocations() );

                // Location matches first, then by distance from the current location
                if( bIsTrackingMatch1 )
                    return bIsTrackingMatch2 ? 0 : -1;
                else if( bIsTrackingMatch2 )
                    return +1;

                Double latitude1 = route1.getNearByLatitude();
                Double longitude1 = route1.getNearByLongitude();

                Double latitude2 = route2.getNearByLatitude();
                Double longitude2 = route2.getNearByLongitude();

                // Boxing both distances lets Double.compareTo order them in ascending order.
                return Double.valueOf(pCurrentLocation.distanceTo(new CLLocation(latitude1, longitude1)))
                        .compareTo(Double.valueOf(pCurrentLocation.distanceTo(new CLLocation(latitude2, longitude2))));
            }
        });

        m_pRoutesList = routesList;

        // Passes the whole list as one paged list sized to its length.
        m_pRoutesListAdapter.submitList(CRoutesListDataSource.createRoutesPagedListWrapper( routesList, routesList.size(), null, null));

        if( m_pMapHandler.isMapReady() ) {

            m_pMapHandler.showBusMarkers(routesList, true);

            // Only the first route is checked, because the sort places any route that matches the
            // trail first.
            if( m_pRoutesList.get(0).isLocationMatch() )
                m_pMapHandler.moveToBus(m_pRoutesList.get(0), true);
        }
    }
    /**
     * Searches the adapter's current list for the route with the same GTFS id. If the row has no
     * view holder because it is not laid out, or there is no list yet, the exception is caught and
     * nothing scrolls.
     */
    public void onScrollToBus(CStopRoute route) {

        try {
            PagedList<CStopRouteWrapper> stopRouteWrappers = m_pRoutesListAdapter.getCurrentList();
            for (int i = 0; i < stopRouteWrappers.size(); i++) {

                CStopRoute routeToCheck = (CStopRoute)stopRouteWrappers.get(i).getRoute();

                if (routeToCheck.getGTFSID().equals(route.getGTFSID())) {
                    CGeneralUtils.scrollIntoView(m_pRecyclerView.findViewHolderForAdapterPosition(i).itemView, m_pScrollView);
                    break;
                }
            }
        }
        catch( Exception e ) {
        }
    }
}
