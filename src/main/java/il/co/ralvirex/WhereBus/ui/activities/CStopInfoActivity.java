/*
 * Shows one bus stop: a header with its name and stop ID, a map, and a two-page pager where page 0
 * lists the routes at the stop and page 1 lists nearby stops. onCreate wires the views and the map
 * handler, then runs handleIntent before initializeViewPager, so the selected stop and any manual
 * location are stored before either list fragment exists. The fragments read their setup back
 * through the getStartupParams overloads, from fields that createFragment fills just before
 * building each fragment. Picking a stop in the nearby list or on the map updates the header and
 * marker and asks the server for a walking route. A serial counter throws away answers to walk
 * requests that a newer request has replaced.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.MapFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CEBWatchInterface;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.CVoiceDirectionsHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.fragments.CEBBaseFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavStopRoutesSelectorDialog;
import il.co.ralvirex.WhereBus.ui.listFragments.CPlainStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CStopRoutesListFragment;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the server delegate and host for both list fragments, and keeps the state they share:
 * the selected stop, the last nearby-stops list, and the walking routes drawn on the map.
 */
public class CStopInfoActivity extends CBaseNativeActivity implements CServerFEDelegate {
    private ViewPager2 m_pViewPager;

    private TextView m_pStopName;
    private TextView m_pStopGTFSID;
    private ImageView m_pFavoriteBtn;
    private ImageView m_pHomeBtn;
    private ImageView m_pShowOnWatchBtn;
    private FloatingActionButton m_pScrollToTopFab;
    private NestedScrollView m_pTopLevelScrollView;
    private boolean m_bFirstTime = true;
    private ImageView m_pMyLocationBtn;
    private CLLocation m_pLastLocationForMarker;
    private Toolbar m_pToolbar;
    private View m_pStopTitleLayout;
    private AppBarLayout m_pAppBarLayout;
    private MapFragment m_pMapFragment;
    private CoordinatorLayout m_pCoordinatorLayout;
    private View m_pAppBarScroller;
    private String m_pWatchNodeID;
    /**
     * Walking routes currently drawn on the map; onShowWalkInstructions removes their polylines
     * before it sends a new request, so only the latest request's routes stay visible.
     */
    private ArrayList<CVoiceDirectionsHandler.CNavigationRoute> m_pWalkingRoutes;
    private CVoiceDirectionsHandler m_pVoiceDirectionsHandler;
    private boolean m_bNightMode;
    private EBStorageManager m_pStorageManager;
    private int m_LastTabUsed;
    private ImageView m_pMyBusStopCameraBtn;
    private boolean m_bFullScreen;
    private ArrayList<CRouteStop> m_pCurrentStopsList;
    /**
     * Stop shown in the header; handleIntent sets it first and onNewStopSelected replaces it, and
     * setFavIcon and the favorite and watch buttons read it.
     */
    private CEBLocation m_pSelectedStopLocation;
    private SectionsPagerAdapter m_pSectionsPagerAdapter;
    private CStopRoutesListFragment m_pRoutesListFragment;
    private CPlainStopsListFragment m_pNearByStopsListFragment;
    /**
     * Together with m_NearByStopsListFragmentScrollPosition, never read or written by the code
     * below.
     */
    private int m_RoutesListFragmentScrollPosition;
    private int m_NearByStopsListFragmentScrollPosition;
    private String[] m_pRoutesNamesList;
    private boolean[] m_pCheckedItems;
    private CGoogleMapHandler m_pMapHandler;
    /**
     * Setup values for the two list fragments. createFragment saves them and the getStartupParams
     * overloads hand them over, so they must be set before a fragment asks for them.
     */
    private CEBLocation m_pLastSelectedStopParam;
    private CPlainStopsListFragment.IClickListener m_pListenerParam;
    private boolean m_bEnableMapBtnParam;
    private CEBLocation m_pLocationParam;
    private CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops m_pFavStopEntry;
    private CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse m_pLastStopInfoResponse;
    /**
     * Goes up by one with each walk request; a response is applied only if its captured serial
     * still equals this value.
     */
    private int m_WalkRequestSerial;
    private TabLayoutMediator m_pTabLayoutMediator;
    private ViewPager2.OnPageChangeCallback m_pPageChangeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater();
        setContentView(R.layout.stop_info_activity);

        try {

            // handle orientation change in post layout
            getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            if (m_bOrientationChanged) {

                                try {
                                    // Stores the new display size in the shared
                                    // ConstAndGlobals.screenSize, then reapplies the current
                                    // full-screen state so the map sizes itself from the updated
                                    // dimensions.
                                    Display display = getWindowManager().getDefaultDisplay();
                                    ConstAndGlobals.screenSize = new Point();
                                    display.getSize(ConstAndGlobals.screenSize);

                                    m_pMapHandler.setFullScreen(m_bFullScreen);

                                } catch (Exception e) {

                                }

                                // Called after the resize attempt even if that attempt threw, so
                                // the orientation-change handling is always completed.
                                onOrienationChangeCompleted();
                            }

                        }

                    });
        } catch (Exception e) {

        }

        m_pStorageManager = EBStorageManager.getInstance(this);

        m_pCoordinatorLayout = (CoordinatorLayout)findViewById(R.id.main_content);
        m_pToolbar = (Toolbar) findViewById(R.id.toolbar_transparent);
        m_pAppBarLayout = (AppBarLayout)findViewById(R.id.appbar_stop);
        m_pMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.stop_map_fragment);

        m_pTopLevelScrollView = (NestedScrollView) findViewById((R.id.stop_activity_nested_scroll_view));

        m_pScrollToTopFab = (FloatingActionButton) findViewById(R.id.scroll_to_top_fab);
        m_pScrollToTopFab.setVisibility(View.GONE);

        m_pAppBarScroller = findViewById(R.id.app_bar_scroller);
        m_pStopTitleLayout = findViewById(R.id.stop_title_layout);
        // The map handler reports stop, bus and full-screen events through this listener; the stop
        // and bus callback with a route ID, the bus icon callback and the map type callback do
        // nothing here.
        m_pMapHandler = new CGoogleMapHandler(m_pMapFragment, m_pCoordinatorLayout, m_pStopTitleLayout, new CGoogleMapHandler.IClickListener() {
            @Override
            public void onStopClick(CEBLocation stopLocation, Long routeID, boolean bMapFullScreen) {
            }

            @Override
            public void onStopClick(String stopGTFSID, boolean bMapFullScreen) {
                // Outside full-screen map mode, expand the app bar, switch to the nearby tab
                // (page 1) and scroll the list to the clicked stop.
                if(!bMapFullScreen) {
                    expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
                    m_pViewPager.setCurrentItem(1);
                    m_pNearByStopsListFragment.onScrollToStop(stopGTFSID);
                }

                // m_pCurrentStopsList holds the last list the nearby fragment sent through
                // onShowStopMarkers. A walk request starts only for the first stop whose GTFS ID
                // matches the clicked one; with no list or no match, nothing is requested.
                if (m_pCurrentStopsList != null) {
                    for (int i = 0; i < m_pCurrentStopsList.size(); i++) {
                        CRouteStop stop =  m_pCurrentStopsList.get(i);
                        if (stop.getGTFSStopID().equals(stopGTFSID)) {
                            CEBLocation location = new CEBLocation(stop);
                            onShowWalkInstructions(location);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onBusIconClick(CStopRoute route) {
            }

            @Override
            public void onMapFullScreenChanged(boolean bFullScreen) {
                // Remembered so that later expandAppBar calls and the orientation relayout keep
                // the same full-screen state.
                m_bFullScreen = bFullScreen;
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
            }

            @Override
            public void onMapReady() {
                // The selected stop can only be marked once the map is ready; location services
                // are checked after that.
                m_pMapHandler.showLocationMarker(m_pSelectedStopLocation, true, null);
                ensureLocationServices();
            }

            @Override
            public void onMapTypeChanged() {

            }

        });

        m_pStopName = (TextView)findViewById(R.id.stop_name);
        m_pStopGTFSID = (TextView)findViewById(R.id.stop_gtfsid);
        m_pShowOnWatchBtn = findViewById(R.id.stop_show_on_watch_btn);
        m_pFavoriteBtn = findViewById((R.id.favorite_stop_btn));
        m_pHomeBtn = findViewById(R.id.home_btn);
        m_pMyLocationBtn = findViewById((R.id.toolbar_my_location_icon));

        m_pMyBusStopCameraBtn = findViewById((R.id.toolbar_map_bus_stop_camera_btn));
        m_pMyBusStopCameraBtn.setVisibility(View.GONE);

        resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);

        setOnClickListeners();

        // lock the collapsing toolbar to be open
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)m_pAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });
        params.setBehavior(behavior);



        setSupportActionBar(m_pToolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        m_pToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_pHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller gets RESULT_OK with the goBackHome extra set to true, and this
                // activity closes.
                Intent data = new Intent();
                data.putExtra("goBackHome", true);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        m_pMyLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
                // Unlike onNewGPSLocation, this passes true for both flags and hands over the
                // button.
                m_pMapHandler.showMyLocation(true, true, m_pMyLocationBtn);
            }
        });

        m_pScrollToTopFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pTopLevelScrollView.smoothScrollTo(0,0);
            }
        });

        // Must run before initializeViewPager. createFragment reads m_pSelectedStopLocation and
        // m_pLastLocationForMarker, so the fragments built there see the values set here.
        handleIntent(getIntent());

        initializeViewPager();

        m_pAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                try {
                    // Sets the map's bottom padding to 70 percent of the app bar offset, using
                    // integer division; for example, an offset of -200 gives -200*70/100 = -140.
                    m_pMapHandler.setBottomPadding(verticalOffset * 70 / 100);
                } catch (Exception e) {
                }
            }
        });

        m_pMapHandler.showMap(true);

        // The watch button stays hidden until a nearby node answers for this capability. The
        // button then sends the selected stop to that node.
        CEBWatchInterface.listenForNodes(this, "show_routes_for_stop", new CEBWatchInterface.INearByNodeListener() {
            @Override
            public void onNearByNodeFound(String nodeID) {
                m_pWatchNodeID = nodeID;
                m_pShowOnWatchBtn.setVisibility(View.VISIBLE);
                m_pShowOnWatchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CEBWatchInterface.sendMessage(CStopInfoActivity.this, "show_routes_for_stop", "/start-activity", m_pSelectedStopLocation, "showRoutesForStop", null, "זמני האמת של הקווים בתחנה יוצגו בשעון. יש לשחרר את נעילת מסך השעון.");
                    }
                });
            }

            @Override
            public void onNoNearByNodeFound() {

            }
        });

    }

    private void removeAllBusesFromMap() {
        // Replaces every bus marker with an empty list, which leaves none on the map.
        m_pMapHandler.showBusMarkers(new ArrayList<>(), true);
    }

    /**
     * Finds a starting point and, if it is more than 100 units of distanceTo away from the
     * destination, asks the server for walking instructions. Any older routes are cleared first.
     */
    private void onShowWalkInstructions(CEBLocation destinationLocation) {
        if (m_pWalkingRoutes != null) {
            for (int i = 0; i < m_pWalkingRoutes.size(); i++) {
                CVoiceDirectionsHandler.CNavigationRoute currentRoute = m_pWalkingRoutes.get(i);
                currentRoute.removePolyline();
            }
        }

        m_pWalkingRoutes = null;
        // The serial is captured before the request goes out. If a second stop is tapped before
        // the first answer arrives, the serial moves from 1 to 2 and the answer tagged 1 is
        // ignored.
        final int requestSerial = ++m_WalkRequestSerial;
        // The manual marker from the intent comes first, then the latest selected location in
        // storage. With neither, the method returns after the old routes are already cleared.
        CLLocation currentLocationForWalkRequest = m_pLastLocationForMarker;

        if (currentLocationForWalkRequest == null) {
            CEBLocation latestSelectedLocation = m_pStorageManager.getLatestSelectedLocation();
            if (latestSelectedLocation == null)
                return;   // cannot calculate distance w/o a source point - no marker and no latest selected location

            currentLocationForWalkRequest = new CLLocation(latestSelectedLocation.getLatitude(), latestSelectedLocation.getLongitude());
        }

        if (currentLocationForWalkRequest != null) {

            if (destinationLocation.distanceTo(currentLocationForWalkRequest) > 100) {

                CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest walkingRequest = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest();

                CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans[] pPlans = walkingRequest.allocatePlans(1);

                CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans plan = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans();
                plan.setLatitudeFrom(currentLocationForWalkRequest.getLatitude());
                plan.setLongitudeFrom(currentLocationForWalkRequest.getLongitude());
                plan.setLatitudeTo(destinationLocation.getLatitude());
                plan.setLongitudeTo(destinationLocation.getLongitude());

                pPlans[0] = plan;

                // The plan always starts from the point chosen above, but the request's current
                // position uses live GPS when it is available and falls back to that same point
                // otherwise.
                CLLocation myCurrentLocation = getLocationManager().getCurrentLocation(false);

                if (myCurrentLocation == null) {
                    walkingRequest.setCurrentLatitude(currentLocationForWalkRequest.getLatitude());
                    walkingRequest.setCurrentLongitude(currentLocationForWalkRequest.getLongitude());
                } else {
                    walkingRequest.setCurrentLatitude(myCurrentLocation.getLatitude());
                    walkingRequest.setCurrentLongitude(myCurrentLocation.getLongitude());
                }

                RemoteData.submitFIXRequest(new CServerFEDelegate() {
                    @Override
                    public void onServerResponse(CServerFE sender, CDictionary userData, CTrailcorderFIX.Cmessage_Base msg) throws JSONException {

                        // Drops answers that belong to a replaced request, so a slow answer cannot
                        // draw a route to a stop the user has left.
                        if (requestSerial != m_WalkRequestSerial) {
                            return;
                        }

                        if (msg != null) {
                            switch (msg.header().getMsgType()) {

                                // walk instructions response
                                case 1304:

                                    CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse walkResponse = (CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse) msg;

                                   CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse.Cgroup_Plans[] pPlans = walkResponse.getPlans();

                                   // Only the first plan is used, and only if its instruction text
                                   // is not empty.
                                   if (pPlans != null && pPlans.length > 0) {
                                       CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse.Cgroup_Plans firstPlan = pPlans[0];
                                       if(firstPlan.getWalkInstructions() != null && firstPlan.getWalkInstructions().length() > 0) {
                                           showWalkingTrail(firstPlan.getWalkInstructions());
                                       }
                                   }

                                   break;
                            }
                        }
                    }

                    @Override
                    public void onServerRequestFailed(CServerFE sender, CDictionary userData) {

                    }
                }, walkingRequest);
            }
        }
    }

    /**
     * Parses the walking instruction JSON and draws each route in its "routes" array whose
     * distance lies between 100 and 1500 inclusive. The voice directions handler is created on
     * first use.
     */
    private void showWalkingTrail(String walkingTrailData) {
        if (m_pVoiceDirectionsHandler == null) {
            m_pVoiceDirectionsHandler = new CVoiceDirectionsHandler(this, m_pMapHandler, null);
        }

        // A stored value of 1, which is also the default when nothing is stored, means day mode;
        // any other value turns on night mode, which only changes the line color below.
        int nightModeFromStorage = CWhereBusApp.localStorageGetItem("night_mode_key", 1);
        if (nightModeFromStorage == 1) {
            m_bNightMode = false;
        } else {
            m_bNightMode = true;
        }

        try {
            CDictionary jsonDictionary = new CDictionary(walkingTrailData);

            JSONArray routes = jsonDictionary.optJSONArray("routes");

            if (routes == null || routes.length() <= 0) {
                return;
            }

            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.optJSONObject(i);

                double routeDistance = route.optDouble("distance", 0);

                // Routes with a missing distance count as 0 and are skipped. A route of 80 or 1600
                // is skipped, and one of 500 is drawn.
                if (routeDistance < 100 || routeDistance > 1500) {
                    continue;
                }

                ArrayList<Integer> walkingStepIndices = new ArrayList<>();
                // Starts the step index list at 0 and passes empty lists to
                // extractNavigationRouteSteps, which fills them from the route JSON.
                walkingStepIndices.add(0);
                ArrayList<CLLocation> routePolyline = new ArrayList<>();
                ArrayList<JSONObject> walkingSteps = new ArrayList<>();
                CVoiceDirectionsHandler.CNavigationRoute walkingRoute = m_pVoiceDirectionsHandler.newNavigationRoute(routePolyline, walkingSteps);

                if(m_pWalkingRoutes == null) {
                    m_pWalkingRoutes = new ArrayList<>();
                }

                // The route is recorded before its steps are parsed, so its polyline is tracked
                // for removal even if parsing stops partway.
                m_pWalkingRoutes.add(walkingRoute);

                m_pVoiceDirectionsHandler.extractNavigationRouteSteps(routePolyline, walkingStepIndices, route, walkingSteps, true, true);

                m_pVoiceDirectionsHandler.showWalkingCoordsOnMap(walkingRoute, true, m_bNightMode ? Color.CYAN: 0xFF00CC00);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stop to show and an optional manual location marker from the intent; it is called
     * once from onCreate.
     */
    private void handleIntent(Intent intent) {
        super.onNewIntent(intent);

        // The manual location is used only if both coordinates are non-zero and the manual flag is
        // set; an exact 0 latitude or longitude is treated as missing.
        if (intent.getDoubleExtra("currentLocationMarkerLatitude",0) != 0 && intent.getDoubleExtra("currentLocationMarkerLongitude", 0) != 0 &&
                intent.getBooleanExtra("currentLocationMarkerIsManual", false)) {
            m_pLastLocationForMarker = new CLLocation(getIntent().getDoubleExtra("currentLocationMarkerLatitude", 0), getIntent().getDoubleExtra("currentLocationMarkerLongitude", 0));
            m_pMapHandler.setUseManualLocationOnly(true);

            // On the call from onCreate the routes fragment does not exist yet, so createFragment
            // applies this location later.
            if (m_pRoutesListFragment != null) {
                m_pRoutesListFragment.setCurrentLocationForWalkInstructions(m_pLastLocationForMarker, false);
            }
        }

        String selectedLocationXMLString = intent.getStringExtra(CEBLocation.class.getName());

        if (selectedLocationXMLString != null) {
            CEBLocation stopLocation = CEBLocation.createFromString(selectedLocationXMLString);

            if (stopLocation != null) {

                boolean bLoadWithFloorAndDock = intent.getBooleanExtra("withFloorAndDock", false);

                // Unless the intent asks for them, the floor and dock are cleared before the stop
                // is stored in recent locations and shown.
                if (!bLoadWithFloorAndDock) {
                    stopLocation.setGTFSDock(null);
                    stopLocation.setGTFSFloor(null);
                }

                // Adds the stop to the recent locations in storage, with 32 passed as the limit
                // argument.
                m_pStorageManager.updateRecentLocations(stopLocation, 32);

                m_pSelectedStopLocation = stopLocation;

                m_pStopName.setText(stopLocation.getName());
                m_pStopGTFSID.setText(CGeneralUtils.getGTFSStopIDToDisplay(m_pSelectedStopLocation.getGTFSID()));

                setFavIcon();

                onShowWalkInstructions(stopLocation);
            }
        }
    }

    /**
     * Runs in onCreate and again on every configuration change. The earlier tab mediator and page
     * callback are removed first, so tabs and callbacks are not attached twice.
     */
    private void initializeViewPager() {

        m_pViewPager = findViewById(R.id.container);
        if (m_pTabLayoutMediator != null)
            m_pTabLayoutMediator.detach();
        if (m_pPageChangeCallback != null)
            m_pViewPager.unregisterOnPageChangeCallback(m_pPageChangeCallback);
        // A new adapter makes createFragment run again, which replaces the fragment fields and the
        // saved dialog parameters.
        m_pViewPager.setAdapter(new SectionsPagerAdapter(this));

        TabLayout tabLayout = findViewById(R.id.tabs);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, m_pViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

                // Position 0 is the routes at the selected stop and position 1 is the nearby
                // stops, the same order createFragment uses.
                switch (position) {

                    case 0:
                        tab.setIcon(R.drawable.ic_bus_vector);
                        tab.getIcon().setTint(getResources().getColor(R.color.white));
                        tab.setText(R.string.stop_selected);
                        break;
                    case 1:
                        tab.setIcon(R.drawable.ic_station_selected);
                        tab.getIcon().setTint(getResources().getColor(R.color.white));
                        tab.setText(R.string.stops_nearby);
                        break;
                    default:
                        tab.setText("לא ידוע");
                        break;

                }
            }
        });

        tabLayoutMediator.attach();
        m_pTabLayoutMediator = tabLayoutMediator;

        // With only two pages, this limit keeps both pages created, so code that switches to page
        // 1 and uses m_pNearByStopsListFragment finds it already built.
        m_pViewPager.setOffscreenPageLimit(2);


        m_pTopLevelScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The scroll-to-top button appears once the page has scrolled more than 100 pixels
                // down and hides again at 100 or less.
                if(scrollY > 100) {
                    m_pScrollToTopFab.setVisibility(View.VISIBLE);
                } else {
                    m_pScrollToTopFab.setVisibility(View.GONE);
                }
            }
        });

        // The callback added by an earlier initialization was removed above.
        m_pViewPager.registerOnPageChangeCallback(m_pPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                try {
                    // m_LastTabUsed is kept across re-initializations, so a rotation brings back
                    // the tab that was open.
                    m_LastTabUsed = position;
                } catch (Exception e) {

                }
            }
        });

        m_pViewPager.setCurrentItem(m_LastTabUsed);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initializeViewPager();
    }

    /**
     * Called when the nearby fragment shows its stop markers. The map's stop-click handler later
     * searches this list by GTFS ID.
     */
    private void onNewStopsList(ArrayList<CRouteStop> currentStopsList) {

        m_pCurrentStopsList = currentStopsList;
    }

    /**
     * Handles a stop picked in the nearby list. It updates the header and favorite icon, reloads
     * page 0 for the new stop, switches to that page, moves the marker and requests a walking
     * route. An exception at any step skips the steps after it.
     */
    private void onNewStopSelected(CEBLocation location) {

        try {
            m_pSelectedStopLocation = location;

            m_pStopName.setText(location.getName());

            m_pStopGTFSID.setText(CGeneralUtils.getGTFSStopIDToDisplay(m_pSelectedStopLocation.getGTFSID()));

            setFavIcon();

            expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);

            // Relies on createFragment having run for page 0; until then m_pRoutesListFragment is
            // null.
            m_pRoutesListFragment.getStopInfo(location);

            m_pViewPager.setCurrentItem(0);

            m_pMapHandler.showLocationMarker(location, true, null);

            onShowWalkInstructions(location);
        } catch (Exception e) {

        }
    }

    /**
     * Saved here for the nearby-stops fragment, which reads them through
     * getStartupParams(CPlainStopsListFragment.startupParams).
     */
    private void saveParamsForDialog(CEBLocation location, boolean enableFloorAndDockView, CPlainStopsListFragment.IClickListener listener) {
        m_pLocationParam = location;
        m_bEnableMapBtnParam = enableFloorAndDockView;
        m_pListenerParam = listener;
    }
    /**
     * Saved here for the routes fragment, which reads it through
     * getStartupParams(CStopRoutesListFragment.startupParams).
     */
    private void saveParamsForDialog(CEBLocation location) {
        m_pLastSelectedStopParam = location;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the two pages. Besides making each fragment, it stores it in an activity field and
     * saves its startup parameters first.
     */
    public class SectionsPagerAdapter extends FragmentStateAdapter {

        public SectionsPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        public SectionsPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        public SectionsPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {

                case 0:

                    saveParamsForDialog(m_pSelectedStopLocation);

                    m_pRoutesListFragment = new CStopRoutesListFragment();

                    // A manual marker from the intent is passed on so that the fragment's own walk
                    // instructions start from that point.
                    if(m_pLastLocationForMarker != null) {
                        m_pRoutesListFragment.setCurrentLocationForWalkInstructions(m_pLastLocationForMarker, false);
                    }

                    m_pRoutesListFragment.setOnLayoutCompletedListener(new CEBBaseFragment.ILayoutComplete() {
                        @Override
                        public void onLayoutCompleted() {
                            // The list's height changes after layout, so the pager is measured
                            // again to fit the page's view.
                            reMeasureViewSize(m_pViewPager, m_pRoutesListFragment.getView());
                        }
                    });

                    m_pRoutesListFragment.setOnSearchRoutesForBrowserResponseListener(new CStopRoutesListFragment.IRoutesListListener() {
                        @Override
                        public void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse response) {
                            showBottomNotificationMessage(response);

                            // The top-level scroll reset runs 500 ms after the response message is
                            // shown.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    m_pTopLevelScrollView.scrollTo(0,0);

                                }
                            }, 500);
                        }
                    });

                    return m_pRoutesListFragment;

                case 1:

                    // The listener saved here sends nearby-list events back into the activity:
                    // picking a stop reloads everything through onNewStopSelected, while the map
                    // icon only moves the map and requests a walk.
                    saveParamsForDialog(m_pSelectedStopLocation, true, new CPlainStopsListFragment.IClickListener() {
                        @Override
                        public void onStopSelected(CEBLocation location) {
                            try {
                                onNewStopSelected(location);
                            } catch (Exception e) {

                            }

                        }
                        @Override
                        public void onStopMapIconClick(CEBLocation location) {

                            expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
                            m_pMapHandler.moveToLocationMarker(location, true, false);
                            onShowWalkInstructions(location);
                        }

                        @Override
                        public void onShowStopMarkers(ArrayList<CRouteStop> list) {
                            m_pMapHandler.showStopMarkers(list, true, false, null, false);
                            onNewStopsList(list);
                        }
                    });

                    m_pNearByStopsListFragment = new CPlainStopsListFragment();
                    m_pNearByStopsListFragment.setOnLayoutCompletedListener(new CEBBaseFragment.ILayoutComplete() {
                        @Override
                        public void onLayoutCompleted() {
                            reMeasureViewSize(m_pViewPager,  m_pNearByStopsListFragment.getView());

                        }
                    });

                    return m_pNearByStopsListFragment;
            }

            // Not reached, because getItemCount reports two pages and both positions return above.
            return null;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    private void setOnClickListeners() {

        m_pFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog edits favorites for the selected stop. Each of its three outcomes
                // shows a toast and refreshes the star icon from storage.
                CFavStopRoutesSelectorDialog dialog = new CFavStopRoutesSelectorDialog(CStopInfoActivity.this, m_pSelectedStopLocation.getGTFSID(), new CFavStopRoutesSelectorDialog.IFavStopEditListener() {
                    @Override
                    public void onFavStopUpdated(String stopGTFSID) {

                        Toast.makeText(getApplicationContext(), R.string.fav_stop_updated, Toast.LENGTH_LONG).show();
                        setFavIcon();
                    }

                    @Override
                    public void onFavStopDeleted(String stopGTFSID) {

                        Toast.makeText(getApplicationContext(), getString(R.string.stop_removed_from_favs), Toast.LENGTH_LONG).show();
                        setFavIcon();
                    }

                    @Override
                    public void onFavStopAdded(String stopGTFSID) {

                        Toast.makeText(getApplicationContext(), R.string.stop_added_to_favs, Toast.LENGTH_LONG).show();
                        setFavIcon();
                    }
                });

                dialog.show(getSupportFragmentManager(), "favoriteStopRoutes");


            }
        });

    }

    /**
     * Reads favorite status from storage each time rather than caching it, so the icon matches
     * whatever the dialog last saved.
     */
    private void setFavIcon() {
        if (m_pStorageManager.isFavoriteStop(m_pSelectedStopLocation.getGTFSID(), null, false)) {
            m_pFavoriteBtn.setImageResource(R.drawable.ic_shape_star_full);
        } else {
            m_pFavoriteBtn.setImageResource(R.drawable.ic_shape_star_border);
        }
    }

    @Override
    public void onNewGPSLocation(CLLocation loc) {

        m_pMapHandler.showMyLocation(false, false, null);

    }

    @Override
    public boolean getStartupParams(CStopRoutesListFragment.startupParams params) throws NoSuchMethodException {
        params.setParams(m_pLastSelectedStopParam);
        return true;
    }

    @Override
    public boolean getStartupParams(CPlainStopsListFragment.startupParams params) throws NoSuchMethodException {
        params.setParams(m_pLocationParam, m_bEnableMapBtnParam, m_pListenerParam);
        return true;
    }

    @Override
    protected void onBusAlertsListUpdated() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onNoLocationServicesActive() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_CODE_SCAN_BUS_STOP_GTFSID: bus stop bar code scanner result
        if (requestCode == ConstAndGlobals.REQUEST_CODE_SCAN_BUS_STOP_GTFSID) {
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    String scannedStationID = data.getStringExtra("stationGTFSID");
                    if(scannedStationID != null) {
                        onBusStopGTFSIDScanned(scannedStationID);
                    }
                }
            }
        }
    }

    /**
     * Only shows a toast with the scanned ID; the selected stop does not change.
     */
    private void onBusStopGTFSIDScanned(String stationID) {

        if (stationID != null) {
            // The ID is formatted with Locale.US, so the formatting does not depend on the device
            // locale.
            Toast.makeText(this, String.format(Locale.US, getString(R.string.bus_stop_location_updated), stationID), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {

        // m_pMapHandler is set in onCreate; the null check covers a destroy or pause that happens
        // before that point is reached.
        if (m_pMapHandler != null) {
            m_pMapHandler.enableHFLocationUpdate(false);
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Location updates are turned off when the activity leaves the foreground, before the base
        // class pauses.
        if (m_pMapHandler != null) {
            m_pMapHandler.enableHFLocationUpdate(false);
        }
        super.onPause();

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
