/*
 * Shows one trip plan as a list of legs, a strip of route icons and a map, and keeps the legs' bus
 * times updated while the trip is near. On the first resume the plan is parsed from the launching
 * intent. Route data is then fetched one route at a time: each route response is added to its leg
 * and the map, then requests the next route. After the last route it asks for walking directions
 * and starts polling next-bus times on a single replaced timer. Server responses change the shared
 * legs of m_pTripPlan, and after each change the list adapter gets a rebuilt list.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CTripPlanLegsListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlan;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.CVoiceDirectionsHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.listAdapters.CTripPlanDetailsAdapter;
import il.co.ralvirex.WhereBus.ui.listAdapters.CTripPlanRoutesAdapter;
import il.co.ralvirex.WhereBus.ui.listFragments.CBusAlertSettingsDialog;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip Plan Details Activity
 * Displays complete trip plan with map, route segments, and real-time information
 */
public class CTripPlanDetailsActivity extends CBaseNativeActivity implements CServerFEDelegate {

    // UI Components
    private CTripPlanDetailsAdapter m_pPlanAdapter;
    /**
     * The views below are looked up in onCreate, except the plan list and scroll view, which
     * showPlan finds once the trip plan is loaded.
     */
    private RecyclerView m_pPlanRecyclerview;
    private RecyclerView m_pRoutesIconsRecyclerview;
    private NestedScrollView m_pPlanScrollView;
    private CoordinatorLayout m_pCoordinatorLayout;
    private AppBarLayout m_pAppBar;
    private MapFragment m_pMapFragment;

    // Header UI elements
    private TextView m_pFrom;
    private TextView m_pTo;
    private ImageView m_pHomeBtn;
    private ImageView m_pMyLocationBtn;
    private View m_pAppBarScroller;

    // State and data
    private CTripPlan m_pTripPlan;
    private EBStorageManager m_pStorageManager;
    private CGoogleMapHandler m_pMapHandler;
    private CVoiceDirectionsHandler m_pVoiceDirectionsHandler;
    /**
     * Walking routes now drawn on the map. showWalkingTrail adds to this list and
     * showAllWalkingTrails removes each polyline and clears the list before asking for new walking
     * directions.
     */
    private ArrayList<CVoiceDirectionsHandler.CNavigationRoute> m_pWalkingRoutes;

    // Map and UI state
    private boolean m_bNightMode;
    /**
     * Copied from the map handler's full-screen callback, then passed to expandAppBar and applied
     * to the map again after an orientation change.
     */
    private boolean m_bFullScreen;
    /**
     * Refresh period in milliseconds for the next-bus timer, taken from the latest next-bus
     * response.
     */
    private int m_RealtimeRefreshInterval;
    int m_ColorIndex;

    // Real-time tracking state
    private int m_LastStopIndex;
    /**
     * Search hint for the nearest point on the first leg's trail. With m_LastStopIndex it lets
     * resetPickupStopForFirstLeg resume where it stopped, so the pickup stop only moves forward.
     */
    private int m_LastIndexOnTrail;
    /**
     * True while a refresh timer is set. It keeps fetchNextBusTimes from starting a second polling
     * chain, for example from onResume, unless forced.
     */
    private boolean m_bRealtimeForStopsTimerPending;
    /**
     * onResume uses this to load the plan and start the route chain only once. Later resumes only
     * refresh bus times.
     */
    private boolean m_bFirstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_bFirstTime = true;
        super.onCreate(savedInstanceState);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_trip_plan_details);

        // Refresh screen size and map layout after an orientation change
        try {
            // The global layout listener runs on every layout pass but only acts while the
            // inherited m_bOrientationChanged flag is set. onOrienationChangeCompleted is called
            // even if the refresh throws.
            getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (m_bOrientationChanged) {
                        try {
                            Display display = getWindowManager().getDefaultDisplay();
                            // ConstAndGlobals.screenSize is shared by the whole app and is
                            // replaced with a new Point that holds the new display size.
                            ConstAndGlobals.screenSize = new Point();
                            display.getSize(ConstAndGlobals.screenSize);
                            // The handler is created later in onCreate, before any layout pass
                            // runs. If setting full screen throws, the exception is swallowed.
                            m_pMapHandler.setFullScreen(m_bFullScreen);
                        } catch (Exception ignore) {
                        }
                        onOrienationChangeCompleted();
                    }
                }
            });
        } catch (Exception ignore) {
        }

        // Needed before the stored trip parameters are read below and before extractTripPlan runs
        // on the first resume.
        m_pStorageManager = EBStorageManager.getInstance(this);

        setupToolbar(findViewById(R.id.toolbar_transparent));

        m_pCoordinatorLayout = findViewById(R.id.main_content);
        m_pFrom = findViewById(R.id.fromText);
        m_pTo = findViewById(R.id.toText);
        m_pHomeBtn = findViewById(R.id.home_btn);
        m_pMyLocationBtn = findViewById(R.id.toolbar_my_location_icon);
        m_pAppBarScroller = findViewById(R.id.app_bar_scroller);
        m_pMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.routes_map_fragment);

        // Initialize map handler
        m_pMapHandler = new CGoogleMapHandler(m_pMapFragment, m_pCoordinatorLayout, m_pAppBarScroller, new CGoogleMapHandler.IClickListener() {
            @Override
            public void onBusIconClick(CStopRoute stopRoute) {}

            @Override
            public void onStopClick(String stopGTFSID, boolean bMapFullScreen) {}

            @Override
            public void onStopClick(CEBLocation stop, Long routeID, boolean bMapFullScreen) {}

            @Override
            public void onMapReady() {
                // Walking trails are requested here and again when the route chain ends.
                // showAllWalkingTrails returns early until every leg has a valid route, so the
                // first of these calls to find all routes in place sends the request.
                ensureLocationServices();
                showAllWalkingTrails();
            }

            @Override
            public void onMapTypeChanged() {}

            @Override
            public void onMapFullScreenChanged(boolean fullScreen) {
                m_bFullScreen = fullScreen;
                // The app bar follows the map's full-screen state, so entering full screen expands
                // the bar over the content.
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
            }
        });

        // Setup button listeners
        m_pHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the calling activity, through the result extra "goBackHome", to go back to
                // its home screen, then closes this screen.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("goBackHome", true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        m_pMyLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The explicit button press passes true for both flags. GPS updates in
                // onNewGPSLocation call the same method with false flags and no view.
                m_pMapHandler.showMyLocation(true, true, m_pMyLocationBtn);
            }
        });

        m_ColorIndex = 0; // Used to determine route color

        // Load stored trip plan params and populate from/to
        CTrailcorderFIX.C_class_NativeTripPlanParams pTripPlanParams = m_pStorageManager.getLatestTripPlanParams();
        // For free-entry searches, or when no parameters are stored, the from/to labels keep their
        // layout text.
        if (pTripPlanParams != null && !pTripPlanParams.getFreeEntry()) {
            CTripPlanParams planParams = new CTripPlanParams(pTripPlanParams);
            m_pFrom.setText(planParams.getNameFrom());
            m_pTo.setText(planParams.getNameTo());
        }

        m_pAppBar = findViewById(R.id.trip_details_appbarlayout);
        setAppBar(m_pAppBar);

        resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);

        // Keeps the map's bottom padding in step with the app bar as it collapses or expands.
        m_pAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                try {
                    // Java integer division truncates toward zero. An offset of -200 gives a
                    // padding of -140, and an offset of -15 gives -1050 / 100 = -10.
                    m_pMapHandler.setBottomPadding(verticalOffset * 70 / 100);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Configures AppBarLayout to prevent manual dragging
     */
    private void setAppBar(AppBarLayout abl) {
        // Disable appBar drag
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) abl.getLayoutParams();
        // A new Behavior replaces the one in the layout params. Its drag callback always refuses,
        // so the bar only moves when expandAppBar or scrolling moves it, and never from a drag
        // that starts on the bar itself.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        p.setBehavior(behavior);
    }

    /**
     * Initializes and populates the trip plan list adapter
     */
    private void showPlan() {
        // Must run after extractTripPlan, because the list is built from m_pTripPlan's legs. Until
        // this runs, m_pPlanScrollView is null.
        m_pPlanScrollView = findViewById(R.id.trip_details_plan_scrollView);
        m_pPlanRecyclerview = findViewById(R.id.trip_details_plan_recyclerview);

        // Most tap handlers below expand the app bar so the map is visible, and point the map at
        // the tapped part of the leg.
        m_pPlanAdapter = new CTripPlanDetailsAdapter(this, new CTripPlanDetailsAdapter.IClickListener() {
            @Override
            public void onOriginClick(CTripPlanLeg leg, View view) {
                m_pMapHandler.zoomToOrigin(leg);
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
            }

            @Override
            public void onDestClick(CTripPlanLeg leg, View view) {
                m_pMapHandler.zoomToDest(leg);
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
            }

            @Override
            public void onFirstStopClick(CTripPlanLeg leg, View view) {
                m_pMapHandler.zoomToFirstStop(leg);
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
            }

            @Override
            public void onLastStopClick(CTripPlanLeg leg, View view) {
                m_pMapHandler.zoomToLastStop(leg);
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
            }

            @Override
            public void onRouteClick(CTripPlanLeg leg, View view) {
                // Here the app bar is expanded before the zoom, while the other handlers zoom
                // first.
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
                m_pMapHandler.zoomToRoute(leg);
            }

            @Override
            public void onPickupRealTimeClick(CTripPlanLeg leg) {
                // Acts only when a real-time pickup time is attached. It then centers the map on
                // the bus of this leg's route at the pickup station sequence.
                if (leg.getPickupNextBusTime() != null) {
                    expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
                    m_pMapHandler.moveToBus(leg.getRouteID(), leg.getPickUpStationSeq(), true);
                }
            }

            @Override
            public void onDropoffRealTimeClick(CTripPlanLeg leg) {
                if (leg.getPickupNextBusTime() != null) {
                    expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
                    m_pMapHandler.moveToBus(leg.getRouteID(), leg.getPickUpStationSeq(), true);
                }
            }

            @Override
            public void onShowPaymentApp(CTripPlanLeg leg) {
                onLaunchPaymentApp(leg);
            }

            @Override
            public void onShowNavApp(CEBLocation startPoint, CEBLocation endPoint) {
                // Both points must be set, but only the end point is used. The walk is always
                // routed from the device's current position.
                if (startPoint == null || endPoint == null) {
                    return;
                }

                // Does nothing when Google Maps is not installed. Locale.US keeps a dot as the
                // decimal mark: an end point of 1.5, 2.25 gives
                // "google.navigation:q=1.500000,2.250000&mode=w", and mode=w asks for walking
                // directions.
                if (CWhereBusApp.isGoogleMapInstalled()) {
                    // Start Google Maps walking navigation to the end point
                    Uri navigationIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f&mode=w", endPoint.getLatitude(), endPoint.getLongitude()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            }

            @Override
            public void onBusAlertIconClick(CTripPlanLeg leg, CTripPlanLeg.CLegStop stop, Integer scheduledTime, long alertID, boolean bActive) {
                // scheduledTime is unboxed here and must be non-null.
                CBusAlertSettingsDialog busAlertDialog = CBusAlertSettingsDialog.create(leg, stop, scheduledTime.intValue(), alertID, new CBusAlertSettingsDialog.IBusAlertUpdateDelegate() {
                    @Override
                    public void onBusAlertUpdated() {
                        // After an alert is added, changed or removed, the list is rebuilt from
                        // the same leg objects so the alert icons show the new state.
                        m_pPlanAdapter.submitList(CTripPlanLegsListDataSource.createTripPlanLegsPagedListWrapper(m_pTripPlan.getLegs()));
                    }
                }, CTripPlanDetailsActivity.this);

                // create may return null, and then no dialog is shown.
                if (busAlertDialog != null) {
                    busAlertDialog.show(getSupportFragmentManager(), "busAlertEdit");
                }
            }
        });

        m_pPlanRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        m_pPlanRecyclerview.setAdapter(m_pPlanAdapter);
        // Shows the legs as parsed from the intent. Route data and bus times are added later by
        // resubmitting a list from the same legs.
        m_pPlanAdapter.submitList(CTripPlanLegsListDataSource.createTripPlanLegsPagedListWrapper(m_pTripPlan.getLegs()));
    }

    /**
     * Launches payment app for the given trip plan leg
     */
    private void onLaunchPaymentApp(CTripPlanLeg leg) {
        // Retrieve app URL and launch
        CTrailcorderFIX.Cmessage_GetPaymentURLRequest req = new CTrailcorderFIX.Cmessage_GetPaymentURLRequest();
        // Sends the leg's fare details to the server with this activity as delegate. The reply is
        // handled in onServerResponse, which passes it to onGetPaymentURLResponse to launch the
        // app.
        req.setCompanyID(leg.getCompanyID());
        req.setLastStationGTFSID(leg.getDropOffStopGTFSID());
        req.setFirstStationGTFSID(leg.getPickUpStopGTFSID());
        req.setRideFareApp(leg.getRideFare());
        req.setRouteID(leg.getRouteID());
        req.setRouteName(leg.getRouteName());
        CServerFE.submitFIXRequest(this, req);
    }

    /**
     * Initializes the horizontal route icons recyclerview
     */
    private void showRoutesIcons() {
        // A horizontal strip with one entry per route of the plan. A tap opens that route's
        // details screen.
        m_pRoutesIconsRecyclerview = findViewById(R.id.plan_routes_icons_recyclerview);
        m_pRoutesIconsRecyclerview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        CTripPlanRoutesAdapter routesAdapter = new CTripPlanRoutesAdapter(m_pTripPlan, new CTripPlanRoutesAdapter.IClickListener() {
            @Override
            public void onRouteClick(CTripPlanLeg leg) {
                onRouteClicked(leg);
            }
        });
        m_pRoutesIconsRecyclerview.setAdapter(routesAdapter);
        // Made visible only after its adapter is set, so an empty strip is never shown.
        m_pRoutesIconsRecyclerview.setVisibility(View.VISIBLE);
    }

    /**
     * Handles route icon click - opens route details
     */
    private void onRouteClicked(CTripPlanLeg leg) {
        // The stop passed is the leg's pickup stop, which may have been moved by
        // resetPickupStopForFirstLeg. The request code is shared with other screens, and this
        // class handles no activity result.
        Intent viewIntent = new Intent(this, CRouteInfoActivity.class);
        viewIntent.putExtra("routeGTFSID", leg.getRouteGTFSID());
        viewIntent.putExtra("routeName", leg.getRouteName());
        viewIntent.putExtra("endStopGTFSID", leg.getEndStopGTFSID());
        viewIntent.putExtra("companyID", leg.getCompanyID());
        viewIntent.putExtra("stationGTFSID", leg.getPickupStop().getGTFSStopID());
        startActivityForResult(viewIntent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    /**
     * Extracts trip plan from intent data
     */
    private void extractTripPlan(Intent intent) {
        // The plan arrives as a string extra keyed by CTripPlan's class name. It is parsed
        // together with the latest stored search parameters.
        String newPlanString = intent.getStringExtra(CTripPlan.class.getName());
        m_pTripPlan = new CTripPlan(newPlanString, new CTripPlanParams(m_pStorageManager.getLatestTripPlanParams()));
    }

    /**
     * Sets up the toolbar with back navigation
     */
    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // Enable the Up button
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's navigation icon acts like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Lifecycle: onResume
     * Called when activity becomes visible
     */
    @Override
    protected void onResume() {
        super.onResume();
        // High-frequency location updates run only while this screen is in front. onPause and
        // onDestroy turn them off.
        if (m_pMapHandler != null) {
            m_pMapHandler.enableHFLocationUpdate(true);
        }
        // On the first resume the plan is loaded, the map is scheduled and route 0 is requested.
        // Later resumes only refresh bus times, and a pending timer blocks a second request.
        if (m_bFirstTime) {
            handleIntent(getIntent());
            getAllRoutesForMap(0);
            m_bFirstTime = false;
        } else {
            fetchNextBusTimes(false);
        }
        // Runs on every resume, so the scroll listener and the top button are set up again once
        // the plan view exists.
        monitorScrollingEvents(m_pPlanScrollView);
    }

    /**
     * Requests route data for each segment of trip plan
     */
    private void getAllRoutesForMap(int routeIndex) {
        // Sends one request, for the route at routeIndex in the plan's route array. A null array
        // or an index past its end sends nothing. The chain goes on from
        // onGetRouteForBrowserResponse, which asks for the next index.
        CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes[] pRoutesFromPlanning = m_pTripPlan.getRoutes();
        if (pRoutesFromPlanning != null && routeIndex < pRoutesFromPlanning.length) {
            CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest req = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
            req.setRouteID(pRoutesFromPlanning[routeIndex].getRouteID());
            // Asks for the track differences and stop times but not alternative routes. The stop
            // times and station data feed setRouteInfo and the trail search used when on the bus.
            req.setWithRouteAlts(false);
            req.setWithTrackDiffs(true);
            req.setWithStopTimes(true);
            RemoteData.submitFIXRequest(this, req);
        }
    }

    /**
     * Handles navigation intent - shows plan and map
     */
    private void handleIntent(Intent intent) {
        // The plan must be extracted first, because both lists below read m_pTripPlan.
        extractTripPlan(intent);
        showRoutesIcons();
        showPlan();

        // The map is shown one second later on the current thread's looper, here the main thread
        // since this runs from onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                m_pMapHandler.showMap(true);
            }
        }, 1000);
    }

    /**
     * Routes server responses to appropriate handlers
     */
    @Override
    public void onServerResponse(CServerFE server, CDictionary entry, CTrailcorderFIX.Cmessage_Base baseInput) throws JSONException {
        // Message types not listed below are ignored.
        if (baseInput == null) {
            return;
        }

        int msgType = baseInput.header().getMsgType();

        switch (msgType) {
            case 1104:
                // Any exception while handling next-bus data closes the activity instead of
                // leaving the screen half updated.
                try {
                    onGetNextBusTimeResponse((CTrailcorderFIX.Cmessage_GetNextBusTimeResponse) baseInput);
                } catch (Exception e) {
                    finish();
                }
                break;
            case 1051:
                onGetRouteForBrowserResponse((CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse) baseInput);
                break;
            case 1207:
                onGetPaymentURLResponse((CTrailcorderFIX.Cmessage_GetPaymentURLResponse) baseInput);
                break;
        }
    }

    /**
     * Server request failure callback
     */
    @Override
    public void onServerRequestFailed(CServerFE server, CDictionary entry) {
    }

    /**
     * Passes the launch URL, package ID and install URL from the server reply to the app-wide
     * launcher.
     */
    protected void onGetPaymentURLResponse(CTrailcorderFIX.Cmessage_GetPaymentURLResponse paymentAppUrlResponse) {
        // Launch the payment app with the URLs received from the server
        CWhereBusApp.launchPaymentApp(this, paymentAppUrlResponse.getAppLaunchURL(), paymentAppUrlResponse.getAppPackageID(), paymentAppUrlResponse.getAppInstallURL());
    }

    /**
     * Processes route response and adds to map
     */
    private void onGetRouteForBrowserResponse(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse response) {
        // Finds the first leg whose route ID equals the response's route ID. For example, with
        // three legs, the reply for leg 0 requests route index 1 and returns, and the reply for
        // leg 1 requests index 2. Only the reply for the last leg reaches the finishing steps
        // after the loop. A reply that matches no leg also reaches those steps.
        ArrayList<CTripPlanLeg> legs = m_pTripPlan.getLegs();
        int i = 0, paramCount = 0;
        for (; i < legs.size(); i++) {
            // Find matching leg for route
            if (!legs.get(i).getRouteID().equals(response.getRouteID())) {
                continue;
            }

            CTripPlanLeg oneLeg = legs.get(i);

            // Stores the route's trail, stations and stop times on the leg. Later matching,
            // walking requests and trail tracking depend on them.
            oneLeg.setRouteInfo(response);

            // The walk of the next leg starts at this leg's dropoff stop
            if (i < legs.size() - 1) {
                CTripPlanLeg nextLeg = legs.get(i + 1);
                nextLeg.setWalkingFromCoords(new CEBLocation(oneLeg.getDropoffStop()));
            }
            try {
                // The first leg is drawn with the plan's pickup point and the last with its
                // dropoff point. A single-leg plan gets both. If this throws, the leg is drawn
                // again without end points.
                m_pMapHandler.addTripPlanLeg(oneLeg, i == 0 ? m_pTripPlan.getPickupLocation() : null, i == legs.size() - 1 ? m_pTripPlan.getDropoffLocation() : null);
            } catch (Exception ignore) {
                m_pMapHandler.addTripPlanLeg(oneLeg, null, null);
            }

            // Continue if we still have routes to match
            if (i < legs.size() - 1) {
                // Asks for the next route and returns, so only one route request is pending at a
                // time.
                paramCount = i + 1;
                getAllRoutesForMap(paramCount);
                return;
            }
        }
        // All routes are now attached. Walking trails can be requested, the list is refreshed with
        // route details, and real-time polling starts.
        showAllWalkingTrails();
        m_pPlanAdapter.submitList(CTripPlanLegsListDataSource.createTripPlanLegsPagedListWrapper(m_pTripPlan.getLegs()));
        fetchNextBusTimes(false);
    }

    /**
     * Requests real-time bus times for all trip plan stops
     */
    private void fetchNextBusTimes(boolean bForce) {
        // Requests are sent only while the activity is active, real time applies and no timer is
        // pending. Every caller in this class passes bForce false.
        if (getState() != CRalvirexActivity.TActivityState.active) {
            return;
        }

        if (!isRealTimeEnabled()) {
            return;
        }

        if (m_bRealtimeForStopsTimerPending && !bForce) {
            return;
        }

        // If on the bus - set the pickup for first leg accordingly
        if (m_pTripPlan.isOnTheBus()) {
            resetPickupStopForFirstLeg();
        }

        CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] pNextBusesEntries = buildEntriesForNextBus(m_pTripPlan);
        // With no entries, no request is sent and no timer is set, so polling stops until the next
        // resume calls this again.
        if (pNextBusesEntries != null && pNextBusesEntries.length > 0) {
            CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest request = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
            request.setAllDetailsResponse(true);
            // Bus times are asked for up to four hours ahead, with each bus's position on its
            // trail and last-bus details.
            request.setHoursAhead(4);
            request.setNextBuses(pNextBusesEntries);
            request.setWithBusIndexOnTrail(true);
            request.setWithLastBusInfo(true);
            request.setRegionCode(CWhereBusApp.getCurrentRegionCode());
            RemoteData.submitFIXRequest(this, request);

            // Set right after sending, so calls made before the timer fires return early unless
            // forced.
            m_bRealtimeForStopsTimerPending = true;
            // Timer TRIP_PLAN_SEARCH_FETCH_NEXTBUS_TIME_CODE is replaced on each call, so at most
            // one refresh is pending. The interval comes from the last response; before any
            // response it is still 0. For example, a server value of 20 seconds gives 20000 ms,
            // and a missing value gives 15000.
            replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
                @Override
                public void onTimeout(int timerId) {
                    try {
                        // The flag is cleared before calling fetchNextBusTimes, or that call would
                        // return at once and polling would end.
                        m_bRealtimeForStopsTimerPending = false;
                        if (isRealTimeEnabled()) {
                            fetchNextBusTimes(false);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }, m_RealtimeRefreshInterval, ConstAndGlobals.TRIP_PLAN_SEARCH_FETCH_NEXTBUS_TIME_CODE);
        }
    }

    /**
     * Checks if real-time information should be fetched/displayed
     */
    private boolean isRealTimeEnabled() {
        // Riding the bus overrides all later checks, including the activity-state check at the
        // end.
        if (m_pTripPlan.isOnTheBus()) {
            return true;
        }

        // Not for plans with a day offset
        if (m_pTripPlan.getStopTimesDayOffset() > 0) {
            return false;
        }

        // Only when the departure/arrival type is 0
        CTrailcorderFIX.C_class_NativeTripPlanParams params = m_pStorageManager.getLatestTripPlanParams();
        if (params == null || params.getDepartureArrivalType().intValue() != 0) {
            return false;
        }

        // Only for trips starting soon - i.e. starting up to half and hour from now
        if (m_pTripPlan.getStartTime().getTime() > new Date().getTime() + 30 * 60 * 1000) {
            return false;
        }

        // Only while the activity is active
        return getState() == CRalvirexActivity.TActivityState.active;
    }

    /**
     * Builds request entries for real-time bus times from all stops in plan
     */
    private CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] buildEntriesForNextBus(CTripPlan pTripPlan) {
        // Build list of all pickup and dropoff stops to get next bus times
        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses> pStopsForNextBus = new ArrayList<>();
        // Adds two entries per leg, pickup then dropoff, each tagged with the leg's file-level and
        // route IDs. Stops with a null ID are skipped, so two complete legs give four entries.
        ArrayList<CTripPlanLeg> pLegs = pTripPlan.getLegs();
        if (pLegs != null) {
            for (int i = 0; i < pLegs.size(); i++) {
                CTripPlanLeg pLeg = pLegs.get(i);
                addNextBusEntry(pStopsForNextBus, pLeg.getPickUpStopGTFSID(), pLeg.getFileLevelGTFSID(), pLeg.getRouteGTFSID());
                addNextBusEntry(pStopsForNextBus, pLeg.getDropOffStopGTFSID(), pLeg.getFileLevelGTFSID(), pLeg.getRouteGTFSID());
            }
        }
        return pStopsForNextBus.toArray(new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[0]);
    }

    /**
     * Moves the first leg's pickup stop to the next stop ahead of the current location on the trail
     */
    private void resetPickupStopForFirstLeg() {
        // Uses the current position. In debug mode the coordinates of the last detected bus from
        // storage replace it when present.
        CLLocation pLocation = getLocationManager().getCurrentLocation(true);
        if (CWhereBusApp.DebugMode()) {
            // For debug - if we have last detected bus info work with it
            CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses stopDetected = m_pStorageManager.getCurrentBusInfo();
            if (stopDetected != null) {
                pLocation = new CLLocation(stopDetected.getLatitude(), stopDetected.getLongitude());
            }
        }

        if (pLocation != null) {
            // Only the first leg is adjusted, the one being ridden.
            CTripPlanLeg pLeg = (CTripPlanLeg) m_pTripPlan.getLegs().get(0);
            ArrayList<CLLocation> coords = pLeg.getTrailCoords();
            // The search starts from the last index found, so each call looks from the previous
            // match.
            m_LastIndexOnTrail = CVoiceDirectionsHandler.findNearestIndexOnRoute(coords, m_LastIndexOnTrail, pLocation, null);
            CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] pStations = pLeg.getRouteStops();
            if (pStations != null) {
                // Scans stations from the last chosen one. Stations still within 100 m along the
                // trail are skipped. The first station further than 100 m ahead ends the loop, and
                // it becomes the pickup only if its sequence does not pass the dropoff. For
                // example, at trail index 50, a station 60 m ahead is skipped and one 400 m ahead
                // is chosen.
                for (int i = m_LastStopIndex; i < pStations.length; i++) {
                    if (pStations[i].getIndexOnTrail() > m_LastIndexOnTrail) {
                        if (CLocationHandler.calcDistanceBetweenTrailIndexes(coords, m_LastIndexOnTrail, pStations[i].getIndexOnTrail(), 100000000f) > 100.0f) {
                            // We are not there yet
                            if (pStations[i].getGTFSSeq() <= pLeg.getDropOffStationSeq()) {
                                m_LastStopIndex = i;
                                pLeg.resetPickStop(pStations[i].getGTFSSeq());
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a single bus entry to request array
     */
    private void addNextBusEntry(ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses> nextBusesEntries, String stationGTFSID, String companyID, String routeID) {
        // A null station ID adds nothing. The parameter named companyID is put in the entry's
        // file-level ID field.
        if (stationGTFSID != null) {
            CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses entry = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
            entry.setFileLevelGTFSID(companyID);
            entry.setStationGTFSID(stationGTFSID);
            entry.setRouteGTFSID(routeID);
            nextBusesEntries.add(entry);
        }
    }

    /**
     * Clears all previous real-time data from legs
     */
    private void resetAllRealtimeInfo(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] pNextBuses) {

        // Every leg is cleared before new results are matched, so data from the last response does
        // not stay on any leg.
        ArrayList<CTripPlanLeg> pTripLegs = m_pTripPlan.getLegs();
        for (CTripPlanLeg pLeg : pTripLegs) {
            pLeg.clearRealtimeInfo();
        }
    }

    /**
     * Processes real-time bus times response
     */
    public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse pResponse) {

        // Called from onServerResponse. Any exception here makes that caller finish the activity.
        if (pResponse == null) {
            return;
        }

        // When real time no longer applies, the whole reply is dropped: the interval is not
        // updated, the legs keep their old data and the map is not told.
        if (!isRealTimeEnabled()) {
            return;
        }

        if (pResponse.getRealtimesRefreshIntervalSeconds() != null) {
            m_RealtimeRefreshInterval = pResponse.getRealtimesRefreshIntervalSeconds() * 1000;
        } else {
            m_RealtimeRefreshInterval = 15000;
        }
        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] pNextBuses = pResponse.getNextBuses();

        // Cleanup last results
        resetAllRealtimeInfo(pNextBuses);

        // With a null bus list the legs stay cleared and the list is not rebuilt, but the map
        // handler still gets the response below.
        if (pNextBuses != null) {
            // Place best matching for the leg stops
            for (int i = 0; i < m_pTripPlan.getLegs().size(); i++) {
                CTripPlanLeg pLeg = (CTripPlanLeg) m_pTripPlan.getLegs().get(i);
                for (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses cgroup_nextBuse : pNextBuses) {
                    // Only entries without a next departure index are matched
                    if (cgroup_nextBuse.getNextDepartureIndex() == null) {
                        if (pLeg.getFileLevelGTFSID().equals(cgroup_nextBuse.getFileLevelGTFSID())) {
                            // The stored current bus info is read anew at each check instead of
                            // being held in a local.
                            if (pLeg.isOnTheBus() && m_pStorageManager.getCurrentBusInfo() != null) {

                                if (m_pStorageManager.getCurrentBusInfo().getVehicleRef().equals(cgroup_nextBuse.getVehicleRef())) {

                                    if (pLeg.getPickUpStopGTFSID().equals(cgroup_nextBuse.getStationGTFSID())
                                            && (cgroup_nextBuse.getGTFSSeq() != null && cgroup_nextBuse.getGTFSSeq().equals(pLeg.getPickUpStationSeq()))) {
                                        pLeg.getPickupStop().addRealtimeInfo(cgroup_nextBuse);
                                    } else if (pLeg.getDropoffStop().getGTFSStopID().equals(cgroup_nextBuse.getStationGTFSID())
                                            && (cgroup_nextBuse.getGTFSSeq() != null && cgroup_nextBuse.getGTFSSeq().equals(pLeg.getDropOffStationSeq()))) {
                                        pLeg.getDropoffStop().addRealtimeInfo(cgroup_nextBuse);
                                    }
                                }
                            } else {
                                if (pLeg.getPickupStop().getGTFSStopID().equals(cgroup_nextBuse.getStationGTFSID())
                                        && (cgroup_nextBuse.getGTFSSeq() != null && cgroup_nextBuse.getGTFSSeq().equals(pLeg.getPickUpStationSeq()))
                                        && pLeg.hasSameDepartureTime(cgroup_nextBuse)) {
                                    pLeg.getPickupStop().addRealtimeInfo(cgroup_nextBuse);
                                } else if (pLeg.getDropoffStop().getGTFSStopID().equals(cgroup_nextBuse.getStationGTFSID())
                                        && (cgroup_nextBuse.getGTFSSeq() != null && cgroup_nextBuse.getGTFSSeq().equals(pLeg.getDropOffStationSeq()))
                                        && pLeg.hasSameDepartureTime(cgroup_nextBuse)) {
                                    pLeg.getDropoffStop().addRealtimeInfo(cgroup_nextBuse);
                                }
                            }
                        }
                    }
                }
            }
            // Chain each leg's dropoff time to the bus chosen at its pickup stop
            for (int i = 0; i < m_pTripPlan.getLegs().size(); i++) {
                CTripPlanLeg pLeg = (CTripPlanLeg) m_pTripPlan.getLegs().get(i);
                if (!pLeg.isOnTheBus() || m_pStorageManager.getCurrentBusInfo() == null || pLeg.getPickupNextBusTime() == null) {
                    if (pLeg.getPickupNextBusTime() != null) {
                        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pDestEntry = null;
                        if (i == 0) {
                            // First leg: take the first upcoming bus at the pickup stop
                            pDestEntry = pLeg.getPickupStop().getNextBusEntry(null);
                        } else if (m_pTripPlan.getLegs().get(i - 1).getDropoffNextBusTime() != null) {
                            // Later legs: take the first bus after the previous leg's arrival
                            pDestEntry = pLeg.getPickupStop().getNextBusEntryAfter(((CTripPlanLeg) m_pTripPlan.getLegs().get(i - 1)).getDropoffNextBusTime());
                        }

                        if (pDestEntry != null) {
                            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNxtBusEntry = pLeg.getDropoffStop().getNextBusEntry(pDestEntry);
                            if (pNxtBusEntry != null) {
                                pLeg.getDropoffStop().setNextBusEntry(pNxtBusEntry);
                            } else if (!pLeg.isOnTheBus()) {
                                pLeg.getDropoffStop().clearRealtimeInfo();
                            }
                        } else if (!pLeg.isOnTheBus()) {
                            pLeg.clearRealtimeInfo();
                        }
                    } else {
                        if (!pLeg.isOnTheBus()) {
                            pLeg.clearRealtimeInfo();
                        }
                    }
                }
            }
            // Rebuilt from the changed legs so the list shows the new pickup and dropoff times.
            m_pPlanAdapter.submitList(CTripPlanLegsListDataSource.createTripPlanLegsPagedListWrapper(m_pTripPlan.getLegs()));
        }

        ArrayList<CTripPlanLeg> pTripLegs = m_pTripPlan.getLegs();
        // The same full response goes to the map handler once per leg, with that leg's route ID.
        for (CTripPlanLeg pLeg : pTripLegs) {
            m_pMapHandler.onGetNextBusTimeResponse(pLeg.getRouteID(), pResponse);
        }
    }

    /**
     * GPS location change callback
     */
    @Override
    public void onNewGPSLocation(CLLocation location) {
        // Each GPS fix refreshes the location shown by the map handler.
        m_pMapHandler.showMyLocation(false, false, null);
    }

    /**
     * Monitor scrolling to show/hide FAB
     */
    protected void monitorScrollingEvents(NestedScrollView pScrollView) {
        // Returns on a null view, which happens until showPlan has run.
        if (pScrollView == null) {
            return;
        }

        // Deferred 200 ms on the current looper. The button is shown only when the scroll is more
        // than 100 px down: 150 shows it, and 100 or 80 hides it. setOnScrollChangeListener
        // replaces the listener set on the previous resume, so listeners do not pile up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    FloatingActionButton pFab = findViewById(R.id.scroll_to_top_fab);
                    if (pFab != null) {
                        if (pScrollView.getScrollY() > 100) {
                            pFab.setVisibility(View.VISIBLE);
                        } else {
                            pFab.setVisibility(View.GONE);
                        }

                        pScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                            @Override
                            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                if (scrollY > 100) {
                                    pFab.setVisibility(View.VISIBLE);
                                } else {
                                    pFab.setVisibility(View.GONE);
                                }
                            }
                        });

                        pFab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Scrolls the plan back to its top with animation.
                                pScrollView.smoothScrollTo(0, 0);
                            }
                        });
                    }
                } catch (Exception ignore) {
                }
            }
        }, 200);
    }

    @Override
    protected void onNoLocationServicesActive() {

    }

    /**
     * Lifecycle: onDestroy
     * Cleanup resources
     */
    @Override
    protected void onDestroy() {
        // Turns off high-frequency updates before the base class tears down, in case the activity
        // is destroyed without a pause first.
        if (m_pMapHandler != null) {
            m_pMapHandler.enableHFLocationUpdate(false);
        }
        super.onDestroy();
    }

    /**
     * Lifecycle: onPause
     * Disable high-frequency location updates
     */
    @Override
    protected void onPause() {
        // Enables high frequency location updates only when this activity is active
        if (m_pMapHandler != null) {
            m_pMapHandler.enableHFLocationUpdate(false);
        }
        super.onPause();
    }

    /**
     * Callback when bus alerts list is updated
     */
    @Override
    protected void onBusAlertsListUpdated() {

    }

    /**
     * Requests walking instructions for all walk segments of the trip
     * and shows them on the map
     */
    private void showAllWalkingTrails() {

        // Old walking polylines are removed before anything else, even when the method then
        // returns early. A plan with any leg lacking a valid route sends no request.
        try {
            if (m_pWalkingRoutes != null) {
                for (int i = 0; i < m_pWalkingRoutes.size(); i++) {
                    m_pWalkingRoutes.get(i).removePolyline();
                }
            }

            m_pWalkingRoutes = null;
            if (m_pTripPlan != null && m_pTripPlan.getLegs() != null && m_pTripPlan.getLegs().size() > 0) {

                ArrayList<CTripPlanLeg> pLegs = m_pTripPlan.getLegs();
                for (int i = 0; i < pLegs.size(); i++) {
                    CTripPlanLeg pOneLeg = pLegs.get(i);
                    if (!pOneLeg.hasValidRoute()) {
                        return;
                    }
                }
                CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest walkRequest = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest();

                // One slot per walk: slot 0 from the trip origin to the first pickup, one slot
                // between each pair of legs, and the last slot from the final dropoff to the
                // destination. Two legs give three slots.
                CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans[] arrPlans = walkRequest.allocatePlans(m_pTripPlan.getLegs().size() + 1);
                CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans onePlan = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans();
                // When the user is already on the bus there is no walk to the first stop, so slot
                // 0 stays null.
                if (!(m_pTripPlan.isOnTheBus() || pLegs.get(0).isOnTheBus())) {
                    onePlan.setLatitudeFrom(m_pTripPlan.getPickupLocation().getLatitude());
                    onePlan.setLongitudeFrom(m_pTripPlan.getPickupLocation().getLongitude());
                    onePlan.setLatitudeTo(pLegs.get(0).getPickupStop().getLatitude());
                    onePlan.setLongitudeTo(pLegs.get(0).getPickupStop().getLongitude());
                    arrPlans[0] = onePlan;
                }

                for (int i = 0; i < pLegs.size() - 1; i++) {
                    CTripPlanLeg legStart = pLegs.get(i);
                    CTripPlanLeg legEnd = pLegs.get(i + 1);
                    CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans plan = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans();
                    plan.setLatitudeFrom(legStart.getDropoffStop().getLatitude());
                    plan.setLongitudeFrom(legStart.getDropoffStop().getLongitude());
                    plan.setLatitudeTo(legEnd.getPickupStop().getLatitude());
                    plan.setLongitudeTo(legEnd.getPickupStop().getLongitude());
                    arrPlans[i + 1] = plan;
                }

                CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans endPlan = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans();
                endPlan.setLatitudeFrom(pLegs.get(pLegs.size() - 1).getDropoffStop().getLatitude());
                endPlan.setLongitudeFrom(pLegs.get(pLegs.size() - 1).getDropoffStop().getLongitude());
                endPlan.setLatitudeTo(m_pTripPlan.getDropoffLocation().getLatitude());
                endPlan.setLongitudeTo(m_pTripPlan.getDropoffLocation().getLongitude());
                arrPlans[pLegs.size()] = endPlan;

                // The server gets a current position to filter walking routes by. The trip's
                // pickup point is used when the device has no fix.
                CLLocation location = getLocationManager().getCurrentLocation(false);
                if (location == null) {
                    // Use pick up location as reference point to filter walking routes
                    walkRequest.setCurrentLatitude(m_pTripPlan.getPickupLocation().getLatitude());
                    walkRequest.setCurrentLongitude(m_pTripPlan.getPickupLocation().getLongitude());
                } else {
                    walkRequest.setCurrentLatitude(location.getLatitude());
                    walkRequest.setCurrentLongitude(location.getLongitude());
                }
                // A separate anonymous delegate handles this reply, so it never goes through the
                // activity's onServerResponse. Failures are ignored.
                RemoteData.submitFIXRequest(new CServerFEDelegate() {
                    @Override
                    public void onServerResponse(CServerFE server, CDictionary entry, CTrailcorderFIX.Cmessage_Base baseInput) throws JSONException {

                        try {
                            if (baseInput == null) {
                                return;
                            }

                            int msgType = baseInput.header().getMsgType().intValue();
                            // Only walking-instruction replies are handled. Other message types
                            // are ignored.
                            if (msgType == 1304) {
                                CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse.Cgroup_Plans[] pPlans = ((CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse) baseInput).getPlans();
                                if (pPlans != null && pPlans.length > 0) {
                                    for (int i = 0; i < pPlans.length; i++) {
                                        CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse.Cgroup_Plans pPlan = pPlans[i];
                                        // Plans with no instruction text are skipped, so walks the
                                        // server leaves empty draw nothing.
                                        if (pPlan.getWalkInstructions() == null || pPlan.getWalkInstructions().length() <= 0) {
                                            continue;
                                        }

                                        showWalkingTrail(pPlan.getWalkInstructions());
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    }

                    /**
                     * Server request failure callback
                     */
                    @Override
                    public void onServerRequestFailed(CServerFE server, CDictionary entry) {
                    }
                }, walkRequest);
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Displays a single walking trail on the map
     * Filters by distance (100m-1500m)
     */
    private void showWalkingTrail(String directions) {

        // The directions handler is created on first use and then reused for every walking trail.
        if (m_pVoiceDirectionsHandler == null) {
            m_pVoiceDirectionsHandler = new CVoiceDirectionsHandler(this, m_pMapHandler, null);
        }

        // A stored value of 1, which is also the default, means day mode. Any other value means
        // night mode and a cyan trail.
        if (CWhereBusApp.localStorageGetItem("night_mode_key", 1) == 1) {
            m_bNightMode = false;
        } else {
            m_bNightMode = true;
        }

        try {
            // The instructions string is parsed as JSON. Each entry of its "routes" array is drawn
            // as its own walking route.
            CDictionary response = new CDictionary(directions);
            JSONArray routes = response.optJSONArray("routes");
            if (routes != null && routes.length() > 0) {
                for (int i = 0; i < routes.length(); i++) {
                    JSONObject routesDict = routes.optJSONObject(i);
                    // A missing distance reads as 0 and is skipped. The range is inclusive, so 100
                    // and 1500 are drawn and 99.9 or 1500.5 are not.
                    double distanceDouble = routesDict.optDouble("distance", 0);
                    // Skip very short or very long walks
                    if (distanceDouble < 100 || distanceDouble > 1500) {
                        continue;
                    }
                    // The wait table starts with one zero entry and is passed to the step
                    // extraction along with the route's coordinates.
                    ArrayList<Integer> waitTable = new ArrayList<Integer>();
                    waitTable.add(0);
                    ArrayList<CLLocation> routeCoords = new ArrayList<CLLocation>();
                    ArrayList<JSONObject> navigationSteps = new ArrayList<JSONObject>();
                    // The route is added to m_pWalkingRoutes before its steps are extracted and
                    // drawn, so the next showAllWalkingTrails can remove its polyline.
                    CVoiceDirectionsHandler.CNavigationRoute newRoute = m_pVoiceDirectionsHandler.newNavigationRoute(routeCoords, navigationSteps);
                    if (m_pWalkingRoutes == null) {
                        m_pWalkingRoutes = new ArrayList<>();
                    }
                    m_pWalkingRoutes.add(newRoute);
                    m_pVoiceDirectionsHandler.extractNavigationRouteSteps(routeCoords, waitTable, routesDict, navigationSteps, true, true);
                    // Drawn in cyan at night, otherwise in the opaque ARGB green 0xff00cc00.
                    m_pVoiceDirectionsHandler.showWalkingCoordsOnMap(newRoute, true, m_bNightMode ? Color.CYAN : 0xff00cc00);
                }
            }
        } catch (JSONException e) {
            // A JSON error ends processing of this string. Routes already drawn stay on the map
            // and in m_pWalkingRoutes.
            e.printStackTrace();
        }
    }
}
