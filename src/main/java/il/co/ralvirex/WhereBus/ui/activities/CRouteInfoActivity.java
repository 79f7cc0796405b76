/*
 * Shows one transit route: a header with route name, company and end stops, a map, and a pager of
 * stop-list, schedule and, when driver mode is enabled, trips tabs. On the first resume the
 * launching intent picks the route by GTFS ID or numeric ID, and a route request is sent to the
 * server. Its response, dispatched by message type in onServerResponse, fills the header, builds
 * the pager and hands the route to the map handler; a route with no stations falls back to an
 * alternatives search. A self-rescheduling timer then fetches next-bus times and splits them
 * between the map and the fragments. Once the map is ready, a route navigator runs driver-mode
 * navigation and toggles toolbar buttons through its listener. When launched by vehicle ref, the
 * activity asks the server for the vehicle's route and relaunches itself if that route changed.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.MapFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CStopTimes;
import il.co.ralvirex.WhereBus.general.CEBWatchInterface;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.CRouteNavigator;
import il.co.ralvirex.WhereBus.general.CVoiceDirectionsHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.fragments.CEBBaseFragment;
import il.co.ralvirex.WhereBus.ui.fragments.CRouteScheduleFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CBusAlertSettingsDialog;
import il.co.ralvirex.WhereBus.ui.listFragments.CDriverTripsFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavRouteStopsSelectorDialog;
import il.co.ralvirex.WhereBus.ui.listFragments.CRouteStopsListFragment;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CBLEListener;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexBillingImpl;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the server delegate for its own route, next-bus-time and alternatives requests, so every
 * such response comes back through onServerResponse or onServerRequestFailed. Requests whose
 * answers need other handling, such as walk instructions, route-ID refresh and buses on route, use
 * inline delegates instead.
 */
public class CRouteInfoActivity extends CBaseNativeActivity implements CServerFEDelegate {

    private NestedScrollView m_pTopLevelScrollView;
    private LinearLayout m_pRouteNameAndLogoLayout;
    private TextView m_pRouteName;
    private TextView m_pRouteNameAlpha;
    private ImageView m_pHomeBtn;
    private ImageView m_pShareBtn;
    private ImageView m_pShowOnWatchBtn;
    private ImageView m_pFavoriteBtn;
    private ImageView m_pRouteIcon;
    private ImageView m_pBTScanBtn;
    private ImageView m_pQRCodeReaderBtn;

    private CoordinatorLayout m_pCoordinatorLayout;
    private AppBarLayout m_pAppBarLayout;
    private CollapsingToolbarLayout m_pCollapsingToolbar;
    private FloatingActionButton m_pScrollToTopFab;
    private Toolbar m_pToolbar;
    private RelativeLayout m_pNavigationBtn;
    private TextView m_pCompanyName;
    private TextView m_pPurchaseInfoBtn;
    private View m_pNavigateToFirstStopBtn;
    private View m_pLineAndDirLayout;
    private View m_pAppBarScroller;
    private ImageView m_pMyLocationBtn;
    private TextView m_pOriginLabel;
    private TextView m_pDestLabel;
    /**
     * Set and cleared only by the route navigator's listener. While true, the share, my-location
     * and watch buttons stay hidden, the BT and QR checks do nothing, nearby watches are ignored,
     * and the next-bus timer stops in full-screen mode.
     */
    private boolean m_bNavigating;
    /**
     * Lets onResume process the launching intent exactly once; later resumes only refresh the
     * vehicle's route ID.
     */
    private boolean m_bFirstTime = true;
    /**
     * Mirrors the map handler's full-screen state as reported through onMapFullScreenChanged, and
     * is passed back on every expandAppBar call.
     */
    private boolean m_bFullScreen;

    // route identifiers received with the intent
    private long m_CurrentRouteID;
    /**
     * Null when the activity is launched with only a numeric route ID;
     * onGetRouteForBrowserResponse then fills it from the response, so removeRouteFromRecents can
     * find the entry.
     */
    private String m_CurrentRouteGTFSID;

    /**
     * GTFS stop ID of the stop to highlight. When no valid sequence is given, it is used to look
     * up that stop's sequence in the route's stations.
     */
    private String m_pNearByStopGTFSID;
    /**
     * One-based position of the highlighted stop in the station array; the intent default of -1
     * means unknown. A value of 3, for example, selects stations[2].
     */
    private Integer m_pNearByGTFSSeq;
    private ViewPager2 m_pViewPager;
    /**
     * Assigned only when the response has at least one station, so code that reads the first and
     * last station (stations[0] and stations[length - 1]) has valid indexes once this is set.
     */
    private CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse m_pLastGetRouteResponse;
    private CGoogleMapHandler m_pMapHandler;
    private MapFragment m_pMapFragment;
    private CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes m_pFavRouteEntry;
    /**
     * Snapshot of the route response and nearby sequence taken when each pager fragment is
     * created; the getStartupParams overloads hand it to the fragments.
     */
    private CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse m_pLastGetRouteResponseParam;
    private Integer m_pNearByGTFSSeqParam;
    /**
     * Holds the watch button's visibility from before navigation hid it, so that onNavigationEnded
     * can restore it exactly.
     */
    private int m_ShowOnWatchBtnVisibility;
    /**
     * Increments on each walk-instructions attempt. A response is used only if its captured serial
     * still equals this field, so an answer to an older request cannot draw over a newer one.
     */
    private int m_WalkRequestSerial;
    private CRouteScheduleFragment m_pRouteScheduleFragment;
    private CRouteStopsListFragment m_pStopsListFragment;
    private CDriverTripsFragment m_pDriverTripsFragment;

    /**
     * Manual location marker passed in the intent. When set, walk instructions start from here
     * instead of from the latest selected location.
     */
    private CLLocation m_pCurrentLocationForWalkInstructions;
    private CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse m_pRouteInfoForBusAlert;
    private CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts m_pSelectedBusAlertForBusAlert;
    private CStopTimes m_pStopTimesForBusAlert;
    private String m_pVehicleRef;
    /**
     * Vehicle ref taken from the stored current-bus info, as computed by
     * checkValidityForQRScanning. It is offered to the fragments, to bus alerts and to the QR
     * reader when no explicit vehicle ref exists.
     */
    private String m_pVehicleRefCandidate;
    private String m_pVehicleJourneyRef;
    private boolean m_bCanScanQRCode;
    private boolean m_bAutoStartDriverMode;
    private CVoiceDirectionsHandler m_pVoiceDirectionsHandler;
    /**
     * Walking-route polylines currently drawn on the map; onShowWalkInstructions removes them all
     * before a new request.
     */
    private ArrayList<CVoiceDirectionsHandler.CNavigationRoute> m_pWalkingRoutes;
    private String m_pWatchNodeID;
    /**
     * Stop last clicked on the map. When the map leaves full screen, the stops list scrolls to
     * this stop and the field is cleared.
     */
    private CEBLocation m_pStopToScrollToOnRestore;
    /**
     * Stop resolved from the nearby sequence. Its presence forces the map to zoom and makes the
     * stops tab scroll to it.
     */
    private CEBLocation m_pStopToZoom;
    private int m_LastScrollViewPosition_0;
    private int m_LastScrollViewPosition_1;
    private boolean m_bRestoreScroll;
    private boolean m_bNightMode;
    /**
     * Ensures that the automatic first-stop navigation prompt appears at most once per activity
     * instance; the toolbar button can still reopen it.
     */
    private boolean m_bAlreadyPromptedForNavigateToStart;
    private long m_NavigationAimedDepartureTimeMilli;
    private RelativeLayout m_pRouteDirectionsTextLayout;
    private CRouteNavigator m_pRouteNavigator;
    private boolean m_bAutoStartedByVehicleRef;
    /**
     * Time of the last route-ID refresh request, used to throttle refreshes to one per 30 seconds
     * unless forced by a resume.
     */
    private Date m_LastRefreshRouteIDTime;
    private String[] m_pRoutesNamesList;
    private boolean[] m_pCheckedItems;
    boolean m_bAlreadySelected_1 = false;
    boolean m_bAlreadySelected_0 = false;
    /**
     * Kept so that a rebuild of the pager can detach the previous mediator before attaching a new
     * one to the same tab layout.
     */
    private TabLayoutMediator m_pTabLayoutMediator;
    /**
     * Kept so that a rebuild of the pager unregisters the old page callback and does not stack
     * duplicates.
     */
    private ViewPager2.OnPageChangeCallback m_pPageChangeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater();

        setContentView(R.layout.route_info_activity);

        try {
            // orientation changes are detected through global layout passes
            (getWindow().getDecorView().getRootView()).getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // m_bOrientationChanged comes from the base activity. On the next
                            // layout pass the cached screen size is refreshed and the navigator is
                            // told the new orientation, which is derived from the size: for
                            // example, 1920 by 1080 gives landscape. onOrienationChangeCompleted
                            // runs even if those steps throw.
                            if (m_bOrientationChanged) {
                                try {
                                    Display display = getWindowManager().getDefaultDisplay();
                                    ConstAndGlobals.screenSize = new Point();
                                    display.getSize(ConstAndGlobals.screenSize);

                                    // Re-applies the current full-screen state so the map fits the
                                    // new screen dimensions.
                                    m_pMapHandler.setFullScreen(m_bFullScreen);
                                    if (m_pRouteNavigator != null) {
                                        int orientation = ConstAndGlobals.screenSize.x > ConstAndGlobals.screenSize.y ?
                                                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                                        m_pRouteNavigator.onOrientationChanged(orientation);
                                    }
                                } catch (Exception ignored) {

                                }

                                onOrienationChangeCompleted();
                            }
                        }
                    });
        } catch (Exception ignored) {

        }


        m_pCoordinatorLayout = findViewById(R.id.main_content);
        m_pCollapsingToolbar = findViewById(R.id.collapsing_toolbar_route);
        m_pToolbar = findViewById(R.id.toolbar_transparent);
        m_pCompanyName = findViewById(R.id.company_name);
        m_pOriginLabel = findViewById(R.id.origin_city);
        m_pDestLabel = findViewById(R.id.dest_city);

        m_pRouteNameAlpha = findViewById(R.id.route_name_alpha);
        m_pRouteNameAndLogoLayout = findViewById(R.id.route_num_logo);
        m_pRouteName = findViewById(R.id.route_name);
        m_pRouteIcon = findViewById(R.id.route_icon);
        m_pFavoriteBtn = findViewById(R.id.like_route);

        m_pAppBarLayout = findViewById(R.id.appbar_route);
        m_pHomeBtn = findViewById(R.id.home_btn);
        m_pShareBtn = findViewById(R.id.route_share_btn);
        m_pShowOnWatchBtn = findViewById(R.id.show_on_watch_btn);
        // These toolbar buttons start hidden. Later callbacks make each one visible when it
        // applies: a nearby watch, a route the navigator can follow, stored bus info with BLE on,
        // or navigation data for the first stop.
        m_pShowOnWatchBtn.setVisibility(View.GONE);
        m_pTopLevelScrollView = findViewById(R.id.route_activity_nested_scroll_view);

        m_pNavigationBtn = findViewById(R.id.toolbar_navigation_btn);
        m_pNavigationBtn.setVisibility(View.GONE);
        m_pBTScanBtn = findViewById(R.id.to_bt_scan_page);
        m_pBTScanBtn.setVisibility(View.GONE);
        m_pPurchaseInfoBtn = findViewById(R.id.driver_mode_info_btn);
        m_pPurchaseInfoBtn.setVisibility(View.GONE);
        m_pNavigateToFirstStopBtn = findViewById(R.id.toolbar_map_take_me_to_first_stop);
        m_pNavigateToFirstStopBtn.setVisibility(View.GONE);

        m_pQRCodeReaderBtn = findViewById(R.id.toolbar_map_qr_reader_btn);

        m_pRouteDirectionsTextLayout = findViewById(R.id.nav_route_directions_text_layout);
        m_pRouteDirectionsTextLayout.setVisibility(View.GONE);
        // The map needs the directions text height only in full-screen navigation, so other layout
        // changes of this text are ignored.
        m_pRouteDirectionsTextLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (m_pMapHandler != null) {
                    if (m_bFullScreen && m_bNavigating)
                        m_pMapHandler.onRouteDirectionsTextLayoutChanged(m_pRouteDirectionsTextLayout);
                }
            }
        });

        m_pScrollToTopFab = findViewById(R.id.scroll_to_top_fab);
        m_pScrollToTopFab.setVisibility(View.GONE);

        m_pMyLocationBtn = findViewById(R.id.toolbar_my_location_icon);

        m_pLineAndDirLayout = findViewById(R.id.line_and_dir);
        // The line-and-direction header serves as the scroller passed to every expandAppBar call.
        m_pAppBarScroller = m_pLineAndDirLayout;

        // Looked up through the platform fragment manager, not the support one, because the map is
        // a platform MapFragment.
        m_pMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);

        m_pMapHandler = new CGoogleMapHandler(m_pMapFragment, m_pCoordinatorLayout, m_pLineAndDirLayout, new CGoogleMapHandler.IClickListener() {
            @Override
            public void onStopClick(CEBLocation loc, Long routeID, boolean bMapFullScreen) {
                // Remembered even in full screen, so that leaving full screen can scroll the stops
                // list to this stop.
                m_pStopToScrollToOnRestore = loc;

                // Outside full screen, on the stops tab the list scrolls to the stop; on the other
                // tabs the schedule selects it and walking directions are requested. In full
                // screen only walking directions are requested.
                if (!bMapFullScreen) {
                    // Pager position 0 is the stops list, position 1 the schedule and position 2
                    // the trips tab.
                    if (m_pViewPager.getCurrentItem() == 0)
                        m_pStopsListFragment.onScrollToStop(loc, true);
                    else {
                        m_pRouteScheduleFragment.selectCurrentStop(loc, false);
                        onShowWalkInstructions(loc);
                    }
                } else
                    onShowWalkInstructions(loc);
            }

            @Override
            public void onBusIconClick(CStopRoute stopRoute) {

            }

            @Override
            public void onStopClick(String stopGTFSID, boolean bMapFullScreen) {

            }

            @Override
            public void onMapFullScreenChanged(boolean fullScreen) {
                m_bFullScreen = fullScreen;

                // Entering or leaving full screen expands the app bar so the map is fully shown.
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
                if (fullScreen)
                    m_pScrollToTopFab.setVisibility(View.GONE);
                else {
                    // The scroll-to-top button appears only after the content has scrolled more
                    // than 100 pixels, the same threshold the scroll listener uses.
                    if (m_pTopLevelScrollView.getScrollY() > 100)
                        m_pScrollToTopFab.setVisibility(View.VISIBLE);
                    else
                        m_pScrollToTopFab.setVisibility(View.GONE);

                    // Restores the pending scroll here, because the list could not scroll while
                    // the map covered the screen.
                    if (m_pStopToScrollToOnRestore != null) {
                        if (m_pStopsListFragment != null)
                            m_pStopsListFragment.onScrollToStop(m_pStopToScrollToOnRestore, true);

                        m_pStopToScrollToOnRestore = null;
                    }
                }
            }

            @Override
            public void onMapReady() {
                // The navigator is created once per activity instance even if the map reports
                // ready again; later calls only re-check location services.
                if (m_pRouteNavigator == null) {
                    m_pRouteNavigator = new CRouteNavigator(CRouteInfoActivity.this, m_pMapHandler, getLocationManager(),
                            getStorageManager(), m_pNavigationBtn,
                            m_pPurchaseInfoBtn,
                            m_pRouteDirectionsTextLayout,
                            new CRouteNavigator.IRouteNavigationListener() {
                                @Override
                                public void onNavigationRouteFound(CRouteForMap pRoute) {
                                    // The navigation button is shown only once the navigator has
                                    // found a route it can follow.
                                    m_pNavigationBtn.setVisibility(View.VISIBLE);
                                    m_pNavigationBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // While navigating, the same button closes the
                                            // activity; otherwise it starts navigation.
                                            if (m_bNavigating)
                                                finish();
                                            else
                                                m_pRouteNavigator.toggleNavigationMode(false);
                                        }
                                    });

                                    m_pPurchaseInfoBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // find the subscription
                                            Purchase purchase = CRalvirexBillingImpl.findPurchase("driver_mode_half_year");
                                            if (purchase == null)
                                                purchase = CRalvirexBillingImpl.findPurchase("driver_mode_monthly");
                                            if (purchase != null) {
                                                CRalvirexBillingImpl.getInstance().showProductV2(purchase.getProducts().get(0));
                                            }
                                        }
                                    });

                                    // With auto-start, navigation begins as soon as a route is
                                    // found. When the start came from a vehicle ref, a snackbar
                                    // names the route, company, destination and vehicle, and lets
                                    // the user cancel.
                                    if (m_bAutoStartDriverMode) {
                                        m_pRouteNavigator.toggleNavigationMode(false);
                                        if (m_bAutoStartedByVehicleRef) {
                                            // The destination is the last station, using its
                                            // description when it is non-empty and its name
                                            // otherwise, the same rule the header labels use.
                                            CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations station =
                                                    m_pLastGetRouteResponse.getStations()[m_pLastGetRouteResponse.getStations().length - 1];
                                            String stopDescription = station.getStationName();
                                            if (station.getStationDescription() != null && station.getStationDescription().length() > 0)
                                                stopDescription = station.getStationDescription();

                                            String notificationText = String.format(Locale.US, getString(R.string.driver_mode_navigation_started_notification),
                                                    m_pLastGetRouteResponse.getRouteName(), m_pLastGetRouteResponse.getCompanyName(), stopDescription, m_pVehicleRef);
                                            // The snackbar shows for 8000 milliseconds; its cancel
                                            // action dismisses it and closes the activity, which
                                            // ends the auto-started navigation.
                                            Snackbar pSnack = Snackbar.make(m_pCoordinatorLayout, notificationText,
                                                    8000);
                                            final Snackbar snack = pSnack;
                                            pSnack.setAction(R.string.cancel_btn_label, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    try {
                                                        snack.dismiss();

                                                        CRouteInfoActivity.this.finish();
                                                    } catch (Exception ignored) {

                                                    }
                                                }
                                            })
                                                    .show();
                                        }
                                    }
                                }

                                @Override
                                public void onNavigationStarted() {
                                    m_bNavigating = true;


                                    // Saves the watch button's visibility before hiding it,
                                    // because the watch may or may not have been detected.
                                    m_ShowOnWatchBtnVisibility = m_pShowOnWatchBtn.getVisibility();
                                    m_pShowOnWatchBtn.setVisibility(View.GONE);

                                    m_pMyLocationBtn.setVisibility(View.GONE);

                                    m_pShareBtn.setVisibility(View.GONE);

                                    m_pMapHandler.hideExpandBtn();
                                    // The navigator runs its own location updates while
                                    // navigating, so the map handler's high-frequency updates are
                                    // switched off to avoid running both.
                                    m_pMapHandler.enableHFLocationUpdate(false);

                                    if (m_pVehicleRef != null) {
                                        // Passes the aimed departure time from the intent; it is
                                        // -1 when the intent had no departure time.
                                        m_pRouteNavigator.setVehicleRef(m_pVehicleRef, m_NavigationAimedDepartureTimeMilli);
                                    }

                                }

                                @Override
                                public void onNavigationEnded(boolean disableAutoStart) {
                                    m_bNavigating = false;
                                    m_pShowOnWatchBtn.setVisibility(m_ShowOnWatchBtnVisibility);

                                    // Clearing both auto-start flags makes
                                    // refreshRouteIDFromVehicleRef return early from now on, so
                                    // route-ID polling stops with the navigation.
                                    m_bAutoStartDriverMode = false;
                                    m_bAutoStartedByVehicleRef = false;
                                    m_pShareBtn.setVisibility(View.VISIBLE);
                                    m_pMyLocationBtn.setVisibility(View.VISIBLE);

                                    m_pMapHandler.showExpandBtn();

                                    // When disableAutoStart is true, map location updates stay off
                                    // and the next-bus timer is not restarted. Otherwise
                                    // fetchNextBusTimes restarts the chain, which stops whenever
                                    // it runs during full-screen navigation.
                                    if (!disableAutoStart) {
                                        m_pMapHandler.enableHFLocationUpdate(true);
                                        fetchNextBusTimes();
                                    }
                                }

                                @Override
                                public void onNavigationRouteNotFound() {
                                    m_pNavigationBtn.setVisibility(View.GONE);
                                }

                                @Override
                                public void onRefreshRouteID(CLLocation location) {
                                    refreshRouteIDFromVehicleRef(location, false);
                                }

                                @Override
                                public void enableNavigationToFirstStop(final boolean bHasPreRouteNavigation, final Double pFirstStopLatitude, final Double pFirstStopLongitude,
                                final Double pNextStopLatitude, final Double pNextStopLongitude, final String pNextStopName) {
                                    // The button is enabled either by first-stop coordinates or by
                                    // a full set of next-stop data: both coordinates and a
                                    // non-empty name. The listener is attached only when the
                                    // button changes from hidden to visible.
                                    if ((pFirstStopLatitude != null && pFirstStopLongitude != null) ||
                                            (pNextStopLatitude != null && pNextStopLongitude != null && pNextStopName != null && pNextStopName.length() > 0)) {
                                        if (m_pNavigateToFirstStopBtn.getVisibility() != View.VISIBLE) {
                                            m_pNavigateToFirstStopBtn.setVisibility(View.VISIBLE);
                                            m_pNavigateToFirstStopBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    promptForNavigateToStart(bHasPreRouteNavigation, pFirstStopLatitude, pFirstStopLongitude, pNextStopLatitude, pNextStopLongitude, pNextStopName);
                                                }
                                            });

                                            // only ask for this routine when we have first stop navigation information
                                            if (pFirstStopLatitude != null && pFirstStopLongitude != null && !m_bAlreadyPromptedForNavigateToStart) {
                                                m_bAlreadyPromptedForNavigateToStart = true;

                                                promptForNavigateToStart(bHasPreRouteNavigation, pFirstStopLatitude, pFirstStopLongitude, null, null, null);
                                            }
                                        }
                                    } else {// disable navigation to first stop or next stop
                                        // If neither set of data is valid, a visible button is
                                        // hidden and its listener removed, so a stale destination
                                        // cannot be opened.
                                        if (m_pNavigateToFirstStopBtn.getVisibility() == View.VISIBLE) {
                                            m_pNavigateToFirstStopBtn.setVisibility(View.GONE);
                                            m_pNavigateToFirstStopBtn.setOnClickListener(null);
                                        }
                                    }

                                }

                                @Override
                                public void disableAutoStartDriverMode() {
                                    m_bAutoStartDriverMode = false;
                                }

                                @Override
                                public void ensureLocationServices() {
                                    CRouteInfoActivity.this.ensureLocationServices();
                                }

                            });
                    // Starts the navigator's search for a followable route with a 1000 value, the
                    // same value onResume uses.
                    m_pRouteNavigator.pollForRouteNavigation(1000);
                }

                // Runs on every map-ready callback, including those that happen after the
                // navigator already exists.
                ensureLocationServices();
            }

            @Override
            public void onMapTypeChanged() {
                if (m_pRouteNavigator != null)
                    m_pRouteNavigator.onMapTypeChanged();
            }
        });

        // load banner ad
        resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);

        // Replaces the app bar behaviour with one that refuses drags, so the bar expands and
        // collapses only through expandAppBar calls and scrolling.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) m_pAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        params.setBehavior(behavior);

        setSupportActionBar(m_pToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        m_pScrollToTopFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_pTopLevelScrollView.smoothScrollTo(0, 0);
            }
        });

        m_pToolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
        m_pAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                try {
                    // The map's bottom padding follows 70 percent of the app bar offset, using
                    // integer division: an offset of -200 gives -140, and an offset of -15 gives
                    // -10.
                    m_pMapHandler.setBottomPadding(offset * 70 / 100);
                } catch (Exception ignored) {

                }
            }
        });

        // Shows the map before any route arrives; onGetRouteForBrowserResponse calls showMap again
        // after loading the route.
        m_pMapHandler.showMap(false);

        // A watch found during navigation is ignored. Otherwise the watch button is shown, and its
        // click sends the current route response and nearby stop ID to that watch.
        CEBWatchInterface.listenForNodes(this, "show_bus_on_map", new CEBWatchInterface.INearByNodeListener() {
            @Override
            public void onNearByNodeFound(String pNodeID) {
                if (m_bNavigating)
                    return;

                // a nearby watch was found
                // enable the show on Watch btn
                m_pWatchNodeID = pNodeID;
                m_pShowOnWatchBtn.setVisibility(View.VISIBLE);
                m_pShowOnWatchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CEBWatchInterface.sendMessage(CRouteInfoActivity.this, "show_bus_on_map", "/start-activity",
                                 m_pLastGetRouteResponse, m_pNearByStopGTFSID, "showRoute");
                    }
                });
            }

            @Override
            public void onNoNearByNodeFound() {
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        try {
            // Every touch is forwarded to the navigator, once it exists; exceptions from it are
            // discarded so touch handling cannot fail.
            if (m_pRouteNavigator != null)
                m_pRouteNavigator.onScreenTouched();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one of two dialogs. If first-stop coordinates are given, it offers external
     * navigation to the first stop, plus an in-app option when pre-route navigation exists.
     * Otherwise it offers navigation to the next stop, provided the coordinates and a non-empty
     * name are all given. If neither applies, the dialog has only the cancel button. Every button
     * tells the navigator whether to show pre-route navigation; only the in-app option passes
     * true.
     */
    private void promptForNavigateToStart(boolean bHasPreRouteNavigation, final Double pFirstStopLatitude, final Double pFirstStopLongitude,
                                             final Double pNextStopLatitude, final Double pNextStopLongitude, final String pNextStopName)
    {
        // Skips the dialog when the activity is finishing, since a dialog cannot be shown for a
        // closing window.
        if (isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(CRouteInfoActivity.this);

        if (pFirstStopLatitude != null && pFirstStopLongitude != null) { // this is the first navigation prompt
            if (bHasPreRouteNavigation) {
                builder.setMessage(getString(R.string.use_waze_for_navigation_prompt) + getString(R.string.use_efobus_for_navigation_prompt));

                builder.setNegativeButton(R.string.continue_with_efobus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_pRouteNavigator.showPreRouteNavigation(true);
                    }
                });
            } else { // no pre route navigation available
                builder.setMessage(R.string.use_waze_for_navigation_prompt);
            }

            builder.setPositiveButton(R.string.navigate_with_waze, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    m_pRouteNavigator.showPreRouteNavigation(false);
                    try {
                        // Locale.US keeps a dot as the decimal separator, and %f prints six
                        // decimals: 32.0853, 34.7818 becomes ll=32.085300,34.781800. If starting
                        // the waze intent throws, the code falls back to a google.navigation
                        // intent bound to the Maps package. If that intent resolves to no activity
                        // either, the button is hidden.
                        Uri intentUri = Uri.parse(String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", pFirstStopLatitude, pFirstStopLongitude));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                        startActivity(mapIntent);
                    } catch (Exception ex1) {
                        Uri intentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", pFirstStopLatitude, pFirstStopLongitude));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(getPackageManager()) != null)
                            startActivity(mapIntent);
                        else { // hide the button in this case
                            m_pNavigateToFirstStopBtn.setVisibility(View.GONE);
                            m_pNavigateToFirstStopBtn.setOnClickListener(null);
                        }
                    }
                }
            });
        } else {// second navigation prompt (with respect to next stop)
            if (pNextStopLatitude != null && pNextStopLongitude != null && pNextStopName != null && pNextStopName.length() > 0) {
                // The next-stop message appends the stop name after a dash and ends with two line
                // breaks before the dialog buttons.
                builder.setMessage(getString(R.string.use_waze_for_next_stop_navigation_prompt) + " - " + pNextStopName + "\n\n");

                builder.setPositiveButton(R.string.navigate_with_waze, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_pRouteNavigator.showPreRouteNavigation(false);
                        try {
                            Uri intentUri = Uri.parse(String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", pNextStopLatitude, pNextStopLongitude));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                            startActivity(mapIntent);
                        } catch (Exception ex1) {
                            Uri intentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", pNextStopLatitude, pNextStopLongitude));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(getPackageManager()) != null)
                                startActivity(mapIntent);
                            else { // hide the button in this case
                                m_pNavigateToFirstStopBtn.setVisibility(View.GONE);
                                m_pNavigateToFirstStopBtn.setOnClickListener(null);
                            }
                        }
                    }
                });
            }
        }

        // Cancel also reports false to the navigator, so pre-route navigation stays hidden after
        // the dialog closes.
        builder.setNeutralButton(R.string.cancel_btn_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_pRouteNavigator.showPreRouteNavigation(false);
            }
        });
        builder.show();
    }

    /**
     * Handles the route answer, which arrives through onServerResponse. It fills the header,
     * resolves the highlighted stop, builds the pager and hands the route to the map handler, then
     * starts the next-bus timer. The order matters: the pager fragments read the response snapshot
     * when they are created, so m_pLastGetRouteResponse must be set before initializeViewPager.
     */
    private void onGetRouteForBrowserResponse(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pResponse) {

        // A launch by numeric ID had no GTFS ID, so the one from the response is kept for later
        // recent-route lookups.
        if (m_CurrentRouteID > 0 && m_CurrentRouteGTFSID == null)
            m_CurrentRouteGTFSID = pResponse.getGTFSID();

        // A route without stations is removed from recents and replaced by an alternatives search.
        // The last response is not set in this case, so the timer and the buttons that need
        // stations stay inactive.
        if (pResponse.getStations() == null || pResponse.getStations().length == 0) {
            removeRouteFromRecents();
            ShowRouteAlternatives();
            return;
        }

        m_pCompanyName.setText(pResponse.getCompanyName());
        m_pLastGetRouteResponse = pResponse;

        // An alphabetic route name is shown as plain text instead of the number-and-logo layout.
        // Only routes with non-alphabetic names are added to the recent routes here.
        if (pResponse.getRouteNameIsAlpha() != null && m_pLastGetRouteResponse.getRouteNameIsAlpha()) {
            m_pRouteNameAndLogoLayout.setVisibility(View.GONE);
            m_pRouteNameAlpha.setText(pResponse.getRouteName());
            m_pRouteNameAlpha.setVisibility(View.VISIBLE);
        } else {
            m_pRouteNameAndLogoLayout.setVisibility(View.VISIBLE);
            m_pRouteNameAlpha.setVisibility(View.GONE);

            m_pRouteName.setText(pResponse.getRouteName());
            addRouteToRecentRoutes(pResponse);

            // A null logo resource means the company has no bundled logo, so the icon is hidden.
            Integer companyLogoResourceID = ConstAndGlobals.getCompanyLogoResourceID(pResponse.getCompanyID());
            if (companyLogoResourceID != null) {
                m_pRouteIcon.setImageResource(companyLogoResourceID);
                m_pRouteIcon.setVisibility(View.VISIBLE);
            } else
                m_pRouteIcon.setVisibility(View.GONE);
        }

        setFavIcon();

        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations stations[] = pResponse.getStations();
        if (stations != null && stations.length > 0 ) {
            if (stations[0].getStationDescription() != null && stations[0].getStationDescription().length() > 0)
                m_pOriginLabel.setText(stations [0].getStationDescription());
            else
                m_pOriginLabel.setText(stations [0].getStationName());
            if (stations[stations.length - 1].getStationDescription() != null && stations[stations.length - 1].getStationDescription().length() > 0)
                m_pDestLabel.setText(stations [stations.length - 1].getStationDescription());
            else
                m_pDestLabel.setText(stations [stations.length - 1].getStationName());
        }

        // When a stop ID is known but the sequence is unknown (null or negative), the sequence is
        // taken from the first station whose GTFS stop ID matches. If none matches, the sequence
        // stays unknown.
        if (m_pNearByStopGTFSID != null && (m_pNearByGTFSSeq == null || m_pNearByGTFSSeq < 0)) {
            for (CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations station : stations) {
                if (station.getGTFSStopID() != null && station.getGTFSStopID().equals(m_pNearByStopGTFSID)) {
                    m_pNearByGTFSSeq = station.getGTFSSeq();
                    break;
                }
            }
        }

        // Converts the one-based sequence to an array index: sequence 4 selects stations[3]. A
        // sequence of 0 or less, or one past the station count, leaves no stop to zoom to.
        if (m_pNearByGTFSSeq != null && m_pNearByGTFSSeq > 0) {
            if (m_pNearByGTFSSeq -1 < pResponse.getStations().length)
                m_pStopToZoom = new CEBLocation(
                    pResponse.getStations() [m_pNearByGTFSSeq - 1]);
        }

        initializeViewPager(false);

        boolean bForceZoom = m_pStopToZoom != null;

        // A stop to zoom to forces the map zoom; the last flag is false during auto-started driver
        // mode.
        m_pMapHandler.onGetRouteForBrowserResponse(pResponse, bForceZoom, false, true, true, !m_bAutoStartDriverMode);
        m_pMapHandler.showMap(false);

        // Enables the refresh chain before the first fetch, because fetchNextBusTimes returns
        // immediately while the flag is false.
        m_bRealtimeForStopsTimerEnabled = true;
        fetchNextBusTimes();
    }

    /**
     * Asks the server for alternative routes using the company ID (default 0), route name and end
     * stop GTFS ID from the launching intent. The answer is handled by
     * onSearchRouteAlternativesResponse.
     */
    private void ShowRouteAlternatives() {
        CTrailcorderFIX.Cmessage_SearchRouteAlternativesRequest request = new CTrailcorderFIX.Cmessage_SearchRouteAlternativesRequest();
        request.setCompanyID(getIntent().getIntExtra("companyID", 0));
        request.setRouteName(getIntent().getStringExtra("routeName"));
        request.setEndStationGTFSID(getIntent().getStringExtra("endStopGTFSID"));

        RemoteData.submitFIXRequest(this, request);
    }

    private void removeRouteFromRecents() {
        if (m_CurrentRouteGTFSID != null) {
            CTrailcorderFIX.C_class_NativeRoute route =
                    getStorageManager().findRecentRouteEntry(m_CurrentRouteGTFSID);
            if (route != null)
                getStorageManager().removeRecentRoute(route);
        }
    }

    /**
     * Enabled once a route loads. Pending is true while a delayed refresh is waiting, which keeps
     * a single chain running. The interval in milliseconds starts at 15000 and is replaced by the
     * server's value.
     */
    private boolean					m_bRealtimeForStopsTimerEnabled;
    private boolean					m_bRealtimeForStopsTimerPending;
    private long 					m_RealtimeRefreshInterval = 15000;

    /**
     * Sends one next-bus-times request and schedules the next one after m_RealtimeRefreshInterval.
     * Any failed guard ends the chain without rescheduling; onResume, onGetRouteForBrowserResponse
     * and onNavigationEnded start it again, and the pending flag prevents a second chain.
     */
    private void fetchNextBusTimes() {
        if (getState() != CRalvirexActivity.TActivityState.active)
            return;

        if (!m_bRealtimeForStopsTimerEnabled)
            return;

        if (m_bRealtimeForStopsTimerPending) // already waiting, not creating a new timer
            return;

        // During full-screen navigation no refresh is sent and the chain stops until navigation
        // ends or the activity resumes.
        if (m_bNavigating && m_bFullScreen)
            return;

        if (m_pLastGetRouteResponse == null)
            return;

        // get the timetable of this route
        CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest request = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
        request.setAllDetailsResponse(true);
        // The request covers the next 8 hours, names the last station as the end station, and asks
        // for bus positions and last-bus info. A known vehicle ref narrows it to that vehicle.
        request.setHoursAhead(8);

        request.setCompanyID(m_pLastGetRouteResponse.getCompanyID());
        request.setEndStationGTFSID(m_pLastGetRouteResponse.getStations()[m_pLastGetRouteResponse.getStations().length - 1].getGTFSStopID());
        request.setFileLevelGTFSID(m_pLastGetRouteResponse.getFileLevelGTFSID());
        request.setRouteGTFSID(m_pLastGetRouteResponse.getGTFSID());
        request.setRouteName(m_pLastGetRouteResponse.getRouteName());
        request.setWithBusIndexOnTrail(true);
        request.setRegionCode(CWhereBusApp.getCurrentRegionCode());
        request.setWithLastBusInfo(true);
        if (m_pVehicleRef != null)
            request.setVehicleRef(m_pVehicleRef);

        RemoteData.submitFIXRequest(this, request);

        // Pending is set before the delayed run is posted, so a concurrent call returns early
        // instead of starting a second timer. The delayed run clears the flag before refetching.
        m_bRealtimeForStopsTimerPending = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_bRealtimeForStopsTimerPending = false;
                if (m_bRealtimeForStopsTimerEnabled)
                    fetchNextBusTimes();
            }
        }, m_RealtimeRefreshInterval);
    }

    /**
     * Refreshes the stored entry for this route, or converts the response into a new entry when
     * none exists, so the route moves into the recent routes.
     */
    private void addRouteToRecentRoutes(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pResponse) {
        CTrailcorderFIX.C_class_NativeRoute route = getStorageManager().findRecentRouteEntry(pResponse.getGTFSID());
        if (route == null)
            route = getStorageManager().toNativeRoute(pResponse);

        getStorageManager().updateRecentRoutes(route);
    }

    private void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse pResponse) {
        // The server gives the interval in seconds; 20 becomes 20000 milliseconds for the next
        // postDelayed.
        if (pResponse.getRealtimesRefreshIntervalSeconds() != null)
            m_RealtimeRefreshInterval = pResponse.getRealtimesRefreshIntervalSeconds() * 1000;

        // Assumes a route response is already stored, which holds because the timer that sends
        // this request returns early without one.
        m_pMapHandler.onGetNextBusTimeResponse(m_pLastGetRouteResponse.getRouteID(), pResponse);

        try {
            // The visible tab renders the times at once and the other tab only stores them, so
            // switching tabs shows the latest data without a new request. With the trips tab
            // selected, neither fragment receives them. Exceptions from fragments that do not yet
            // exist are discarded.
            if (m_pViewPager.getCurrentItem() == 0) {
                m_pStopsListFragment.onGetNextBusTimeResponse(pResponse);

                m_pRouteScheduleFragment.saveGetNextBusTimeResponse(pResponse);

            } else if (m_pViewPager.getCurrentItem() == 1) {
                m_pStopsListFragment.saveGetNextBusTimeResponse(pResponse);

                m_pRouteScheduleFragment.onGetNextBusTimeResponse(pResponse, true);
            }
        } catch (Exception ignored) {

        }

        // Re-evaluated after each refresh, because the stored current-bus info that drives the QR
        // and BT buttons can change between refreshes.
        checkValidityForQRScanning();
        checkValidityForBTScanning();
    }

    /**
     * Requests the buses of this one route, narrowed to the known vehicle ref if there is one.
     * Only a response whose header type matches the buses-for-routes response is cast and passed
     * to the map; failures are ignored.
     */
    private void fetchAllBusesOnRoute(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse pResponse) {
        CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest request =
                new CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest();

        CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest.Cgroup_Routes routes[] = request.allocateRoutes(1);
        routes [0] = new CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest.Cgroup_Routes();
        routes [0].setFileLevelGTFSID(m_pLastGetRouteResponse.getFileLevelGTFSID());
        routes [0].setRouteGTFSID(m_pLastGetRouteResponse.getGTFSID());
        if (m_pVehicleRef != null)
            routes [0].setVehicleRef(m_pVehicleRef);

        RemoteData.submitFIXRequest(new CServerFEDelegate() {
            @Override
            public void onServerResponse(CServerFE pServer, CDictionary pDict, CTrailcorderFIX.Cmessage_Base msg) throws JSONException {
                if (msg != null) {
                    if (msg.header().getMsgType().intValue() == 1260) {
                        CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse response =
                                (CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse)msg;
                        m_pMapHandler.onGetBusesForRoutesResponse(m_pLastGetRouteResponse.getRouteID(), response);
                    }
                }
            }

            @Override
            public void onServerRequestFailed(CServerFE pServer, CDictionary pDict) {

            }
        }, request);
    }

    @Override
    protected void onNoLocationServicesActive() {

    }

    /**
     * The BT scan button is shown only when stored bus info exists, BLE is enabled, and there is
     * no explicit vehicle ref or it matches the stored bus. The click checks BLE again and opens
     * the main menu with the showBTScan action.
     */
    private void checkValidityForBTScanning() {
        if (m_bNavigating)
            return;

        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses currentBusInfo = getStorageManager().getCurrentBusInfo();
        if (currentBusInfo == null || !CBLEListener.BLEEnabled(this)
                || (m_pVehicleRef != null && !m_pVehicleRef.equals(currentBusInfo.getVehicleRef()))
                )
        {
            m_pBTScanBtn.setVisibility(View.GONE);
            return;
        }

        m_pBTScanBtn.setVisibility(View.VISIBLE);
        m_pBTScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CBLEListener.BLEEnabled(CRouteInfoActivity.this)) {
                    Intent scanIntent = new Intent(CRouteInfoActivity.this, CMainMenuActivity.class);
                    scanIntent.setAction("showBTScan");
                    startActivity(scanIntent);
                }
            }
        });
    }

    /**
     * The candidate is the stored bus's vehicle ref when there is no explicit vehicle ref or the
     * two match; otherwise it is null. The QR button's visibility follows the candidate, and both
     * fragments receive it. Nothing changes unless setOnClickListeners found a stored QR reader
     * URL.
     */
    private void checkValidityForQRScanning() {
        if (m_bNavigating)
            return;

        if (!m_bCanScanQRCode)
            return;

        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses currentBusInfo = getStorageManager().getCurrentBusInfo();
        if (currentBusInfo == null) {
            m_pVehicleRefCandidate = null;
        } else {
            if (m_pVehicleRef == null || m_pVehicleRef.equals(currentBusInfo.getVehicleRef()))
                m_pVehicleRefCandidate = currentBusInfo.getVehicleRef();
            else
                m_pVehicleRefCandidate = null;
        }

        if (m_pVehicleRefCandidate != null)
            m_pQRCodeReaderBtn.setVisibility(View.VISIBLE);
        else
            m_pQRCodeReaderBtn.setVisibility(View.GONE);

        if (m_pStopsListFragment != null)
            m_pStopsListFragment.setVehicleRefCandidate(m_pVehicleRefCandidate);

        if (m_pRouteScheduleFragment != null)
            m_pRouteScheduleFragment.setVehicleRefCandidate(m_pVehicleRefCandidate);
    }


    /**
     * Builds a new adapter on every call, so the pager fragments are created again and the
     * fragment fields are reassigned through createFragment. The mediator and page callback are
     * replaced rather than added, so repeated calls leave one of each.
     */
    private void initializeViewPager(boolean inOnConfigurationChange) {
        m_pViewPager = (ViewPager2) findViewById(R.id.container);
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this);
        m_pViewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        if (m_pTabLayoutMediator != null)
            m_pTabLayoutMediator.detach();

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, m_pViewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        switch (position) {
                            case 0:
                                tab.setIcon(R.drawable.ic_station_selected);
                                tab.setText(R.string.stops);
                                break;
                            case 1:
                                tab.setIcon(R.drawable.ic_calendar_clock_selected);
                                tab.setText(R.string.times);
                                break;
                            case 2:
                                tab.setIcon(R.drawable.ic_start_navigation);
                                tab.setText(R.string.recent_trips_label);
                                break;
                            default:
                                tab.setText("לא ידוע");
                                break;
                        }
                    }
                });
        tabLayoutMediator.attach();
        m_pTabLayoutMediator = tabLayoutMediator;

        // The offscreen limit matches the page count from getItemCount, keeping every page alive
        // so both fragments can receive next-bus times whichever tab is visible.
        if (CRalvirexBillingImpl.isDriverModeEnabled())
            m_pViewPager.setOffscreenPageLimit(3);
        else
            m_pViewPager.setOffscreenPageLimit(2);

        // The tab the user last selected, read from local storage, with 0 if reading fails.
        int lastRouteInfoTabIndex = 0;
        try {
            lastRouteInfoTabIndex = getStorageManager().getLocalStorage().getLastRouteInfoTabIndex();
        } catch (Exception ignored) {

        }

        // A configuration change ignores the intent's mode, so the rebuilt pager returns to the
        // stored tab instead of the tab chosen at launch.
        int modeForRouteInfo = getIntent().getIntExtra("modeForRouteInfo", -1);
        if (inOnConfigurationChange)
            modeForRouteInfo = -1;

        // Mode 22 is lowered to 20 when driver mode is disabled, because the trips page exists
        // only when driver mode is enabled.
        if (modeForRouteInfo == 22 && !CRalvirexBillingImpl.isDriverModeEnabled())
            modeForRouteInfo = 20;

        boolean isSelected = false;

        // Selection trace: mode 21 opens tab 1; mode 20 opens tab 0; mode 22 opens tab 2. With no
        // mode (-1), stored index 1 opens tab 1, 0 opens tab 0, 2 opens tab 2, and any other value
        // opens tab 0. Only the tab-0 branch through mode 20 or stored index 0 and the tab-2
        // branch mark the tab as selected.
        if (modeForRouteInfo == 21 || (modeForRouteInfo != 20 && modeForRouteInfo != 22 && lastRouteInfoTabIndex == 1)) {
            m_pViewPager.setCurrentItem(1);
        } else if (modeForRouteInfo == 20 || (modeForRouteInfo != 22 && lastRouteInfoTabIndex == 0)) {
            m_pViewPager.setCurrentItem(0);

            if (m_pStopToZoom != null) {
                // The scroll is delayed by 300 milliseconds so the stops fragment exists first; if
                // it still does not, the exception is discarded.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m_pStopsListFragment.onScrollToStop(m_pStopToZoom, true);
                        } catch (Exception ignored) {
                        }
                    }
                }, 300);
            }
            isSelected = true;
        } else if (modeForRouteInfo != 22 && lastRouteInfoTabIndex != 2) {
            m_pViewPager.setCurrentItem(0);
        } else {
            m_pViewPager.setCurrentItem(2);
            isSelected = true;
        }

        // A vehicle ref also counts as selected, which changes the last expandAppBar argument.
        if(m_pVehicleRef != null)
        {
            isSelected = true;
        }

        expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, isSelected);

        m_pTopLevelScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int i2, int i3) {
               if (y > 100)
                    m_pScrollToTopFab.setVisibility(View.VISIBLE);
                else
                   m_pScrollToTopFab.setVisibility(View.GONE);
            }
        });

        // The callback stores every page selection as the last tab index, which the next launch or
        // configuration change reads back.
        if (m_pPageChangeCallback != null)
            m_pViewPager.unregisterOnPageChangeCallback(m_pPageChangeCallback);
        m_pPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                try {
                    getStorageManager().getLocalStorage().setLastRouteInfoTabIndex(position);
                } catch (Exception ignored) {

                }
            }
        };
        m_pViewPager.registerOnPageChangeCallback(m_pPageChangeCallback);
    }

    @Override
    protected void onPause() {
        // Stops the map's high-frequency location updates and pauses the navigator before the base
        // class pauses; onResume turns them back on as needed.
        if (m_pMapHandler != null)
            m_pMapHandler.enableHFLocationUpdate(false);

        if (m_pRouteNavigator != null)
            m_pRouteNavigator.onPause();

        super.onPause();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the pager on rotation, passing true so the launch mode is ignored and the
        // stored tab wins.
        initializeViewPager(true);
    }

    /**
     * Applies the launching intent once, on the first onResume. It optionally sets a manual start
     * location, reads the route, stop and vehicle fields, requests the route, or alternatives when
     * no route is given, shows a bus-alert notification if one was passed, and wires the toolbar
     * clicks.
     */
    private void handleIntent(Intent intent) {

        super.onNewIntent(intent);

        // A manual location is used only when both coordinates are non-zero and the manual flag is
        // true; in that case the map uses only this location.
        if (getIntent().getDoubleExtra("currentLocationMarkerLatitude", 0) != 0 &&
                getIntent().getDoubleExtra("currentLocationMarkerLongitude", 0) != 0 &&
                getIntent().getBooleanExtra("currentLocationMarkerIsManual", false))
        {

            m_pCurrentLocationForWalkInstructions =
                    new CLLocation(getIntent().getDoubleExtra("currentLocationMarkerLatitude", 0),
                            getIntent().getDoubleExtra("currentLocationMarkerLongitude", 0));

            m_pMapHandler.setUseManualLocationOnly(true);
            if (m_pStopsListFragment != null)
                m_pStopsListFragment.setCurrentLocationForWalkInstructions(m_pCurrentLocationForWalkInstructions, false);
        }

        m_CurrentRouteGTFSID = intent.getStringExtra("routeGTFSID");
        m_pNearByStopGTFSID = intent.getStringExtra("stationGTFSID");
        // Defaults to -1 so that onGetRouteForBrowserResponse resolves the sequence from the stop
        // ID.
        m_pNearByGTFSSeq = intent.getIntExtra("stationGTFSSeq", -1);
        m_CurrentRouteID = intent.getLongExtra("routeID", -1);
        m_pVehicleRef = intent.getStringExtra("vehicleRef");
        m_pVehicleJourneyRef = intent.getStringExtra("vehicleJourneyRef");
        m_bAutoStartedByVehicleRef = intent.getBooleanExtra("autoStartByVehicleRef", false);
        m_bAutoStartDriverMode = intent.getBooleanExtra("autoStartDriverMode", false);
        m_NavigationAimedDepartureTimeMilli = intent.getLongExtra("driverModeVehicleDepartureTime", -1);

        // A GTFS ID takes precedence over a numeric route ID, and a numeric ID must be positive.
        // With neither, the alternatives search runs using the intent's company, route name and
        // end stop.
        if (m_CurrentRouteGTFSID != null)
            getRouteInfo(m_CurrentRouteGTFSID);
        else if (m_CurrentRouteID > 0) {
            getRouteInfo(m_CurrentRouteID);
        } else {
            int companyID = getIntent().getIntExtra("companyID", 0);
            String routeName = getIntent().getStringExtra("routeName");
            String endStopGTFSID = getIntent().getStringExtra("endStopGTFSID");

            ShowRouteAlternatives();
        }

        String notificationText = intent.getStringExtra("notificationText");
        String notificationTitle = intent.getStringExtra("notificationTitle");
        String notificationAlertID = intent.getStringExtra("alertID");

        // The alert dialog is offered only when text, title and alert ID are all non-empty.
        // Exceptions from creating or showing the dialog are discarded.
        if (notificationText != null && notificationText.length() > 0 &&
                notificationTitle != null && notificationTitle.length() > 0 &&
                notificationAlertID != null && notificationAlertID.length() > 0)
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("notificationText", notificationText);
            params.put("notificationTitle", notificationTitle);
            params.put("alertID", notificationAlertID);

            showBusAlertNotification(params, false, new CRalvirexActivity.IBusAlertDelegate() {
                @Override
                public void onShowBusAlert(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfo, CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusAlert) {
                    try {
                        CBusAlertSettingsDialog alertsDialog =
                                CBusAlertSettingsDialog.create(pRouteInfo, pBusAlert, CRouteInfoActivity.this);
                        if (alertsDialog != null)
                            alertsDialog.show(getSupportFragmentManager(), "busAlertEdit");
                    } catch (Exception ignored) {

                    }
                }
            });

        }

        setOnClickListeners();
    }

    /**
     * Requests the route by numeric ID with stop times, including new ones, track differences and
     * route alternatives. It adds the latest selected location when one is stored. The progress
     * dialog opened here is hidden by onServerResponse or onServerRequestFailed.
     */
    private void getRouteInfo(long routeID) {
        CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest request = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
        request.setBaseQueryFlags(16);
        request.setRouteID(routeID);
        request.setWithStopTimes(true);
        request.setWithNewStopTimes(true);
        request.setWithTrackDiffs(true);
        request.setWithRouteAlts(true);

        CTrailcorderFIX.C_class_NativeLocation mostRecentNativeLocation = getStorageManager().getLatestSelectedLocation();
        if (mostRecentNativeLocation != null) {
            request.setCurrentLatitude(mostRecentNativeLocation.getRealLatitude());
            request.setCurrentLongitude(mostRecentNativeLocation.getRealLongitude());
        }
        RemoteData.submitFIXRequest(this, request);

        showProgressDialog();
    }

    /**
     * Same request as the numeric overload, but with route ID 0 and the GTFS ID as the key, and
     * without asking for new stop times.
     */
    private void getRouteInfo(String routeGTFSID) {
        CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest request = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
        request.setBaseQueryFlags(16);
        request.setRouteID(0L);
        request.setRouteGTFSID(routeGTFSID);
        request.setWithStopTimes(true);
        request.setWithTrackDiffs(true);
        request.setWithRouteAlts(true);

        CTrailcorderFIX.C_class_NativeLocation mostRecentNativeLocation = getStorageManager().getLatestSelectedLocation();
        if (mostRecentNativeLocation != null) {
            request.setCurrentLatitude(mostRecentNativeLocation.getRealLatitude());
            request.setCurrentLongitude(mostRecentNativeLocation.getRealLongitude());
        }
        RemoteData.submitFIXRequest(this, request);

        showProgressDialog();
    }

    /**
     * A failure while navigating keeps the activity open. A failure that carries no message closes
     * it. Of the failures that carry a message, only the one message type checked below keeps the
     * activity open.
     */
    @Override
    public void onServerRequestFailed(CServerFE pServer, CDictionary pDict) {
        hideProgressDialog();

        if (m_pRouteNavigator != null && m_pRouteNavigator.isNavigating())
            return;

        CTrailcorderFIX.Cmessage_Base message = (CTrailcorderFIX.Cmessage_Base)pDict.opt(CTrailcorderFIX.Cmessage_Base.class.getName());
        if (message == null) {
            finish();
            return;
        }
        // special handling for catching not found route
        if (message.header().getMsgType() != 0x44F) {
            finish();
        }
    }

    /**
     * Shared by every request sent with this activity as delegate. Each known header type goes to
     * the handler that casts it to the matching response class. Every non-null message, known or
     * not, is then passed to the bottom notification display.
     */
    @Override
    public void onServerResponse(CServerFE pServer, CDictionary pDict, CTrailcorderFIX.Cmessage_Base msg) throws JSONException {
        hideProgressDialog();

        if (msg != null) {
            switch (msg.header().getMsgType()) {
                case 0x41B:
                    onGetRouteForBrowserResponse((CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse)msg);
                    break;
                case 0x450:
                    onGetNextBusTimeResponse((CTrailcorderFIX.Cmessage_GetNextBusTimeResponse)msg);
                    break;
                case 0x4E8:
                    onSearchRouteAlternativesResponse((CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse)msg);
                    break;
            }
            showBottomNotificationMessage(msg);
        }

    }

    /**
     * Without alternatives the activity closes. Otherwise each alternative is converted to a
     * string with toString and passed in an array, with the first alternative's route name as the
     * title, and this activity closes after starting the alternatives screen.
     */
    private void onSearchRouteAlternativesResponse(CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse pResponse) {
        CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse.Cgroup_AltRoutes[] altRoutes = pResponse.getAltRoutes();
        if (altRoutes == null || altRoutes.length <= 0) {
            finish();
            return;
        }

        Intent intent = new Intent(this, CAltRoutesActivity.class);
        String[] ssList = new String[altRoutes.length];
        for (int i = 0; i < altRoutes.length; ++i)
            ssList[i] = altRoutes [i].toString();
        intent.putExtra("routeName", altRoutes[0].getRouteName());
        intent.putExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY, ssList);
        // Request code GENERAL_ACTIVITY_CODE identifies the alternatives screen's result.
        startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);

        finish();
    }

    /**
     * Opens the alert editor for a schedule entry, passing the existing alert or null for a new
     * one. A saved change redraws the schedule so its alert markers update.
     */
    private void startBusAlertSettingsActivity(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfo, CStopTimes pStopTimes, CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusAlert) {
        CBusAlertSettingsDialog alertsDialog =
                CBusAlertSettingsDialog.create(pRouteInfo, pStopTimes, pBusAlert,
                new CBusAlertSettingsDialog.IBusAlertUpdateDelegate() {
                    @Override
                    public void onBusAlertUpdated() {
                        m_pRouteScheduleFragment.refreshCurrentScheduleView();
                    }
                }, this);
        if (alertsDialog != null)
            alertsDialog.show(getSupportFragmentManager(), "busAlertEdit");
    }

    /**
     * Stores the snapshot that the getStartupParams overloads hand out, so each fragment gets the
     * route as it stood when the fragment was created.
     */
    private void saveParamsForDialog(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse parentResponse, Integer nearByGTFSSeq) {
        m_pLastGetRouteResponseParam = parentResponse;
        m_pNearByGTFSSeqParam = nearByGTFSSeq;
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume processes the intent. Later resumes ask for the vehicle's current route
        // ID, bypassing the 30-second throttle, unless navigation is running.
        if (m_bFirstTime) {
            handleIntent(getIntent());

            m_bFirstTime = false;
        } else {
            if (!m_bNavigating)
                refreshRouteIDFromVehicleRef(null,true);
        }

        try {
            if (m_pRouteNavigator != null) {
                // Exactly one of the navigator and the map handler runs high-frequency location
                // updates: the navigator while navigating, the map handler otherwise. Exceptions
                // here are discarded so that the resume still reaches the next-bus fetch.
                if (m_pRouteNavigator.isNavigating()) {
                    m_pRouteNavigator.resumeNavigation(); // start HF updates, if needed
                    if (m_pMapHandler != null)
                        m_pMapHandler.enableHFLocationUpdate(false); // the navigator handles location updates while navigating
                }
                else {
                    m_pRouteNavigator.pollForRouteNavigation(1000);
                    if (m_pMapHandler != null)
                        m_pMapHandler.enableHFLocationUpdate(true);
                }
            } else {
                if (m_pMapHandler != null)
                    m_pMapHandler.enableHFLocationUpdate(true);
            }
        } catch (Exception ignored) {

        }

        // Restarts the refresh chain, which may have stopped while paused; the pending flag
        // prevents a duplicate if a delayed run is still waiting.
        fetchNextBusTimes();
    }

    /**
     * Called when the bus alerts change, either by the base class or after an alert edit; each
     * fragment that exists refreshes its alert markers.
     */
    @Override
    protected void onBusAlertsListUpdated() {
        if (m_pRouteScheduleFragment != null)
            m_pRouteScheduleFragment.onBusAlertsListUpdated();

        if (m_pStopsListFragment != null)
            m_pStopsListFragment.onBusAlertsListUpdated();
    }

    /**
     * Asks the server which route the vehicle is on now; this applies only to a driver-mode start
     * triggered by a vehicle ref. Calls within 30 seconds of the last one are skipped unless
     * forced: with the last request at t, a call at t+20 s is skipped and one at t+31 s is sent.
     * The request carries a current location when one is available, and identifies the caller by
     * its calling activity or, failing that, by the referrer.
     */
    private void refreshRouteIDFromVehicleRef(CLLocation currentLocation, boolean forceBecauseOfResume) {
        if (!m_bAutoStartDriverMode || !m_bAutoStartedByVehicleRef || m_pVehicleRef == null)
            return;

        Date now = new Date();
        // The time is recorded before sending, so a request that fails still counts for the
        // throttle.
        if (m_LastRefreshRouteIDTime != null && m_LastRefreshRouteIDTime.getTime() >= now.getTime() - 30000 && !forceBecauseOfResume)
            return;

        m_LastRefreshRouteIDTime = now;

        CTrailcorderFIX.Cmessage_GetRouteIDRequest request = new CTrailcorderFIX.Cmessage_GetRouteIDRequest();
        request.setVehicleRef(m_pVehicleRef);

        if (currentLocation == null) {
            try {
                currentLocation = getLocationManager().getCurrentLocation(true);
            } catch (Exception ignored) {

            }
        }

        if (currentLocation != null) {
            request.setLatitude(currentLocation.getLatitude());
            request.setLongitude(currentLocation.getLongitude());
        }

        try {
            ComponentName callingPkg = getCallingActivity();
            if (callingPkg != null) {
                request.setCallerAppURL(callingPkg.getPackageName() + "." + callingPkg.getClassName());
            } else {
                Uri referrerURL = getReferrer();
                if (referrerURL != null)
                    request.setCallerAppURL(referrerURL.toString());
            }
        } catch (Exception ignored) {
        }

        RemoteData.submitFIXRequest(new CServerFEDelegate() {
            @Override
            public void onServerResponse(CServerFE pServer, CDictionary pDict, CTrailcorderFIX.Cmessage_Base msg) throws JSONException {
                // Only a response whose header type matches the route-ID response is used;
                // failures and other types are ignored.
                if (msg != null && msg.header().getMsgType().intValue() == 1277)
                    onGetRouteIDResponse((CTrailcorderFIX.Cmessage_GetRouteIDResponse) msg);
            }
            @Override
            public void onServerRequestFailed(CServerFE pServer, CDictionary pDict) {
            }
        }, request);
    }

    @Override
    protected void onDestroy() {
        // Stops running navigation and location updates before the base class destroys the
        // activity, so they do not outlive it.
        if (m_pRouteNavigator != null && m_pRouteNavigator.isNavigating())
            m_pRouteNavigator.toggleNavigationMode(true);

        if (m_pMapHandler != null)
            m_pMapHandler.enableHFLocationUpdate(false);

        super.onDestroy();
    }

    /**
     * If the server reports a positive route ID that differs from the loaded route, navigation
     * stops and this activity relaunches itself for the new route. The new instance gets the same
     * auto-start flags, the returned vehicle ref and, if present, the aimed departure time in
     * milliseconds, and this instance closes. A matching or missing ID changes nothing.
     */
    private void onGetRouteIDResponse(CTrailcorderFIX.Cmessage_GetRouteIDResponse pResponse) {
        if (m_pLastGetRouteResponse == null)
            return;
        if (pResponse.getRouteID() != null && pResponse.getRouteID() > 0) {
            if (!pResponse.getRouteID().equals(m_pLastGetRouteResponse.getRouteID())) {
                // route ID has changed, lets start the corrected route
                if (m_pRouteNavigator != null && m_pRouteNavigator.isNavigating())
                    m_pRouteNavigator.toggleNavigationMode(true);

                if (m_pMapHandler != null)
                    m_pMapHandler.enableHFLocationUpdate(false);

                Intent intent = new Intent(this, CRouteInfoActivity.class);
                intent.putExtra("routeID", pResponse.getRouteID());
                intent.putExtra("autoStartDriverMode", true);
                intent.putExtra("autoStartByVehicleRef", true);
                intent.putExtra("vehicleRef", pResponse.getVehicleRef());
                if (pResponse.getAimedDepartureTime() != null) {
                    intent.putExtra("driverModeVehicleDepartureTime", pResponse.getAimedDepartureTime().getTime());
                }

                startActivity(intent);

                finish();
            }
        }

    }

    /**
     * Wires the toolbar clicks once the intent has been handled. Sharing is offered only when not
     * navigating, and the QR reader only when a stored URL exists.
     */
    private void setOnClickListeners() {
        m_pHomeBtn.setVisibility(View.GONE);

        if (m_bNavigating)
            m_pShareBtn.setVisibility(View.GONE);
        else {
            m_pShareBtn.setVisibility(View.VISIBLE);
            m_pShareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing waits for a loaded route, because the text uses the first and last
                    // stations.
                    if (m_pLastGetRouteResponse == null)
                        return;
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    // The text opens with one of two fixed lead-ins, depending on whether a
                    // vehicle ref is set. It then lists company and route, origin and destination
                    // (each as name and description), and a link carrying the route ID plus a
                    // vehicleRef parameter when a vehicle ref exists.
                    String shareContent = "";
                    if (m_pVehicleRef != null && m_pVehicleRef.length() > 0)
                        shareContent += "הקליקו על הקישור המצורף על מנת לראות על המפה את אוטובוס מספר " + m_pVehicleRef + " הנוסע כעת ";
                    else
                        shareContent += "הקליקו על הקישור המצורף על מנת לראות על המפה את כל האוטובוסים הנוסעים כעת ";

                    shareContent += "בקו: " + m_pLastGetRouteResponse.getCompanyName() + "-" + m_pLastGetRouteResponse.getRouteName() + "\n";
                    shareContent += "מ: " + m_pLastGetRouteResponse.getStations()[0].getStationName() + " - " + m_pLastGetRouteResponse.getStations()[0].getStationDescription() + "\n";
                    shareContent += "ל: " + m_pLastGetRouteResponse.getStations()[m_pLastGetRouteResponse.getStations().length - 1].getStationName() +
                            " - " + m_pLastGetRouteResponse.getStations()[m_pLastGetRouteResponse.getStations().length - 1].getStationDescription() + "\n";
                    shareContent += "\n\n" + "https://www.transit-share.example/appreq?action=showRouteMap&routeID=" + m_pLastGetRouteResponse.getRouteID().toString();
                    String extraContent = null;
                    if (m_pVehicleRef != null && m_pVehicleRef.length() > 0)
                        extraContent = "&vehicleRef=" + m_pVehicleRef;
                    if (extraContent != null)
                        shareContent += extraContent;
                    i.putExtra(Intent.EXTRA_TEXT, shareContent);
                    i.setType("text/plain");

                    Intent intent = Intent.createChooser(i, null);
                    startActivity(intent);
                }
            });
        }

        m_pMyLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands the app bar so the map is visible before it recenters on the user's
                // location.
                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
                m_pMapHandler.showMyLocation(true, true, m_pMyLocationBtn);
            }
        });

        m_pQRCodeReaderBtn.setVisibility(View.GONE);
        // The QR reader is enabled only when local storage holds a non-empty QR reader URL;
        // otherwise m_bCanScanQRCode stays false and the QR check does nothing.
        if (CWhereBusApp.localStorageGetItem("QRCodeReaderInRouteInfoURL", "").length() > 0) {
            m_bCanScanQRCode = true;

            m_pQRCodeReaderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CRouteInfoActivity.this, CEfobusAboutActivity.class);
                    String webViewURL = CWhereBusApp.localStorageGetItem("QRCodeReaderInRouteInfoURL", "");
                    // Every ".html" is replaced only if one occurs past the first character:
                    // ".../scan.html" becomes ".../scan-Android.html".
                    if (webViewURL.indexOf(".html") > 0)
                        webViewURL = webViewURL.replace(".html", "-Android.html");

                    // Prefers the explicit vehicle ref, then the candidate. With neither, the
                    // button hides itself and nothing opens.
                    if (m_pVehicleRef != null)
                        intent.putExtra("vehicleRefForQRScan", m_pVehicleRef);
                    else if (m_pVehicleRefCandidate != null)
                        intent.putExtra("vehicleRefForQRScan", m_pVehicleRefCandidate);
                    else {
                        m_pQRCodeReaderBtn.setVisibility(View.GONE);
                        return;
                    }

                    intent.putExtra("alreadyInRouteInfo", true);
                    intent.putExtra("webViewURL", webViewURL);
                    intent.putExtra("webViewTitle", "");
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows a full or empty star depending on whether storage lists this route as a favorite.
     * Every add, update or delete in the dialog shows a toast and calls this method again, so the
     * star reflects the stored state. Each call replaces the click listener.
     */
    private void setFavIcon() {
        boolean bSet = this.getStorageManager().isFavoriteRoute(m_pLastGetRouteResponse.getGTFSID(), null, false);
        if (bSet)
            m_pFavoriteBtn.setImageResource(R.drawable.ic_shape_star_full);
        else
            m_pFavoriteBtn.setImageResource(R.drawable.ic_shape_star_border);

        m_pFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CFavRouteStopsSelectorDialog routeDialog =
                        new CFavRouteStopsSelectorDialog(CRouteInfoActivity.this, m_pLastGetRouteResponse.getGTFSID(), new CFavRouteStopsSelectorDialog.IFavRouteEditListener() {
                            @Override
                            public void onFavRouteUpdated(String favRouteGTFSID) {
                                Toast.makeText(CRouteInfoActivity.this, R.string.fav_route_updated, Toast.LENGTH_LONG).show();
                                setFavIcon();
                            }

                            @Override
                            public void onFavRouteDeleted(String favRouteGTFSID) {
                                Toast.makeText(CRouteInfoActivity.this, getString(R.string.route_removed_from_favs), Toast.LENGTH_LONG).show();
                                setFavIcon();
                            }

                            @Override
                            public void onFavRouteAdded(String favRouteGTFSID) {
                                Toast.makeText(CRouteInfoActivity.this, R.string.route_added_to_favs, Toast.LENGTH_LONG).show();
                                setFavIcon();
                            }
                        });
                routeDialog.show(m_pLastGetRouteResponse, getSupportFragmentManager(), "favRouteEdit");
            }
        });
    }

    @Override
    public void onNewGPSLocation(CLLocation pLocation) {
        // The map draws the user's position only outside navigation, since the navigator handles
        // location display while navigating.
        if (m_pRouteNavigator == null || !m_pRouteNavigator.isNavigating())
            m_pMapHandler.showMyLocation(false, false, null);
    }

    @Override
    public boolean getStartupParams(CRouteStopsListFragment.startupParams pParams) throws NoSuchMethodException {
        // The stops fragment also gets the explicit vehicle ref; the schedule fragment below does
        // not.
        pParams.setParams(m_pLastGetRouteResponseParam, m_pNearByGTFSSeqParam, m_pVehicleRef);
        return true;
    }

    @Override
    public boolean getStartupParams(CRouteScheduleFragment.startupParams pParams) throws NoSuchMethodException {
        pParams.setParams(m_pLastGetRouteResponseParam, m_pNearByGTFSSeqParam);
        return true;
    }

    @Override
    public boolean getStartupParams(CDriverTripsFragment.startupParams pParams) throws NoSuchMethodException {
        // The trips fragment gets the shared map handler instead of a nearby sequence.
        pParams.setParams(m_pLastGetRouteResponseParam, m_pMapHandler);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears any drawn walking routes and requests walking directions to a stop. The route starts
     * from the manual marker, or else from the latest selected location; without either, nothing
     * is requested. The serial is bumped before any early return, so even a skipped request makes
     * an older pending answer stale.
     */
    private void onShowWalkInstructions(CEBLocation pStop) {
        if (m_pWalkingRoutes != null)
            for (int i = 0; i < m_pWalkingRoutes.size(); ++i)
                m_pWalkingRoutes.get(i).removePolyline();
        m_pWalkingRoutes = null;
        final int requestSerial = ++m_WalkRequestSerial;

        CLLocation currentLocation = m_pCurrentLocationForWalkInstructions;
        if (currentLocation == null) {
            CEBLocation mostFrequentLocation = getStorageManager().getLatestSelectedLocation();
            if (mostFrequentLocation != null)
                currentLocation = new CLLocation(mostFrequentLocation.getLatitude(), mostFrequentLocation.getLongitude());
        }

        if (currentLocation == null)
            return;

        // Directions are requested only when the distance is strictly between 100 and 1500: 800
        // sends a request, while 50 or 2000 do not.
        if (pStop.distanceTo(currentLocation) > 100 && pStop.distanceTo(currentLocation) < 1500) {
            CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest request =
                    new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest();

            CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans plans[] = request.allocatePlans(1);
            CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans plan1 = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans();
            plan1.setLatitudeFrom(currentLocation.getLatitude());
            plan1.setLongitudeFrom(currentLocation.getLongitude());
            plan1.setLatitudeTo(pStop.getLatitude());
            plan1.setLongitudeTo(pStop.getLongitude());
            plans[0] = plan1;
            // The origin plan uses the chosen location, but the request's current position prefers
            // a GPS fix when one exists.
            CLLocation locationFromGPS = getLocationManager().getCurrentLocation(false);
            if (locationFromGPS == null) {
                request.setCurrentLatitude(currentLocation.getLatitude());
                request.setCurrentLongitude(currentLocation.getLongitude());
            } else {
                request.setCurrentLatitude(locationFromGPS.getLatitude());
                request.setCurrentLongitude(locationFromGPS.getLongitude());
            }

            RemoteData.submitFIXRequest(new CServerFEDelegate() {
                @Override
                public void onServerResponse(CServerFE pServer, CDictionary pDict, CTrailcorderFIX.Cmessage_Base msg) throws JSONException {
                    // Uses the answer only if no newer walk request started, the header type
                    // matches, and the first plan has non-empty instructions.
                    if (requestSerial == m_WalkRequestSerial && msg != null && msg.header().getMsgType().intValue() == 1304) {
                        CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse response =
                                (CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse) msg;
                        CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse.Cgroup_Plans[] plans = response.getPlans();
                        if (plans != null && plans.length > 0) {
                            CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse.Cgroup_Plans plan = plans[0];
                            if (plan.getWalkInstructions() != null && plan.getWalkInstructions().length() > 0)
                                showWalkingTrail(plan.getWalkInstructions());
                        }
                    }
                }

                @Override
                public void onServerRequestFailed(CServerFE pServer, CDictionary pDict) {
                }
            }, request);
        }
    }

    /**
     * Parses the JSON walk instructions and draws each route whose distance lies between 100 and
     * 1500 inclusive; other routes are skipped. Each route is added to m_pWalkingRoutes before its
     * steps are extracted, so the next walk request removes it. A JSON error stops parsing, and
     * routes drawn before it stay on the map.
     */
    private void showWalkingTrail(String walkInstructions) {
        if (m_pVoiceDirectionsHandler == null)
            m_pVoiceDirectionsHandler = new CVoiceDirectionsHandler(this, m_pMapHandler, null);

        // A stored night_mode_key of 1, which is also the default, means day mode; any other value
        // means night mode.
        if ((int) CWhereBusApp.localStorageGetItem("night_mode_key", 1) == 1)
            m_bNightMode = false;
        else
            m_bNightMode = true;

        try {
            CDictionary walkInstructionsResponse = new CDictionary(walkInstructions);
            JSONArray routes = walkInstructionsResponse.optJSONArray("routes");
            if (routes != null && routes.length() > 0) {
                for (int i = 0; i < routes.length(); ++i) {
                    JSONObject route = routes.optJSONObject(i);
                    double distance = route.optDouble("distance", 0);
                    if (distance < 100 || distance > 1500)
                        continue;

                    ArrayList<Integer> stepIndexToCoordInstructionsIndex = new ArrayList<Integer>();
                    // The step-to-coordinate index list starts at 0 so the first step maps to the
                    // first coordinate.
                    stepIndexToCoordInstructionsIndex.add(0);

                    ArrayList<CLLocation> coordsList = new ArrayList<CLLocation>();
                    ArrayList<JSONObject> stepsJSONList = new ArrayList<JSONObject>();
                    CVoiceDirectionsHandler.CNavigationRoute newRoute = m_pVoiceDirectionsHandler.newNavigationRoute(coordsList, stepsJSONList);
                    if (m_pWalkingRoutes == null)
                        m_pWalkingRoutes = new ArrayList<CVoiceDirectionsHandler.CNavigationRoute>();
                    m_pWalkingRoutes.add(newRoute);

                    m_pVoiceDirectionsHandler.extractNavigationRouteSteps(coordsList, stepIndexToCoordInstructionsIndex, route, stepsJSONList, true, true);
                    // cyan walking trail in night mode, green in day mode
                    m_pVoiceDirectionsHandler.showWalkingCoordsOnMap(newRoute, true, m_bNightMode ? 0xFF00FFFF : 0xFF00CC00);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * A FragmentStateAdapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStateAdapter {

        public SectionsPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        public SectionsPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        public SectionsPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        /**
         * Each page takes a fresh snapshot of the route and nearby sequence, builds its fragment,
         * stores it in the activity field that other methods use, and wires its callbacks. The
         * layout-completed callback re-measures the pager against the fragment's view after each
         * layout. Positions outside 0 to 2 return null.
         */
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    saveParamsForDialog(m_pLastGetRouteResponse, m_pNearByGTFSSeq);
                    m_pStopsListFragment = new CRouteStopsListFragment();
                    if (m_pCurrentLocationForWalkInstructions != null)
                        m_pStopsListFragment.setCurrentLocationForWalkInstructions(m_pCurrentLocationForWalkInstructions, false);

                    m_pStopsListFragment.setOnLayoutCompletedListener(new CEBBaseFragment.ILayoutComplete() {
                        @Override
                        public void onLayoutCompleted() {
                            reMeasureViewSize(m_pViewPager, m_pStopsListFragment.getView());
                        }
                    });
                    m_pStopsListFragment.setOnClickListener(new CRouteStopsListFragment.IClickListener() {
                        @Override
                        public void onShowStopOnMapClick(final CEBLocation pStop) {
                            // Cancels any pending restore scroll. The move is delayed by 100
                            // milliseconds so the app bar can expand first. The map index is the
                            // sequence minus one: sequence 5 moves to index 4. Walk instructions
                            // are then requested for the same stop.
                            m_pStopToScrollToOnRestore = null;
                            if (!m_bFullScreen)
                                expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);

                            Handler h = new Handler(Looper.getMainLooper());
                            h.postDelayed(new Runnable() {
                                              @Override
                                              public void run() {
                                                  m_pMapHandler.moveToStop(m_pLastGetRouteResponse.getRouteID(), pStop, pStop.getGTFSSeq() - 1, true);
                                                  onShowWalkInstructions(pStop);
                                              }
                                          }, 100);
                        }

                        @Override
                        public void onShowBusOnMapClick(final CEBLocation pStop) {
                            expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);

                            Handler h = new Handler(Looper.getMainLooper());
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the stop moves, the sequence is passed to moveToBus
                                    // unchanged.
                                    m_pMapHandler.moveToBus(m_pLastGetRouteResponse.getRouteID(), pStop.getGTFSSeq(), true);
                                }
                            }, 100);
                        }

                        @Override
                        public void onShowStopScheduleClick(CEBLocation pStop) {
                            // Switches to the schedule tab, moves the map to the stop and selects
                            // it in the schedule if that fragment exists.
                            expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, false);

                            m_pViewPager.setCurrentItem(1);
                            m_pMapHandler.moveToStop(m_pLastGetRouteResponse.getRouteID(), pStop, pStop.getGTFSSeq() - 1, true);
                            if (m_pRouteScheduleFragment != null)
                                m_pRouteScheduleFragment.selectCurrentStop(pStop, false);
                        }

                        @Override
                        public void onBusAlertIconClick(CRouteStop pStop, long alertID, boolean bActive) {
                            // Edits or creates the alert for this stop, passing the vehicle ref
                            // candidate. Saving refreshes both fragments through
                            // onBusAlertsListUpdated.
                            CBusAlertSettingsDialog alertsDialog =
                                    CBusAlertSettingsDialog.create(m_pLastGetRouteResponse, pStop, alertID,
                                            m_pVehicleRefCandidate, CRouteInfoActivity.this,
                                            new CBusAlertSettingsDialog.IBusAlertUpdateDelegate() {
                                                @Override
                                                public void onBusAlertUpdated() {
                                                    onBusAlertsListUpdated();
                                                }
                                            });
                            if (alertsDialog != null)
                                alertsDialog.show(getSupportFragmentManager(), "busAlertEdit");

                        }
                    });

                    return m_pStopsListFragment;

                case 1:
                    saveParamsForDialog(m_pLastGetRouteResponse, m_pNearByGTFSSeq);

                    m_pRouteScheduleFragment = new CRouteScheduleFragment();
                    m_pRouteScheduleFragment.setOnLayoutCompletedListener(new CEBBaseFragment.ILayoutComplete() {
                        @Override
                        public void onLayoutCompleted() {
                            reMeasureViewSize(m_pViewPager, m_pRouteScheduleFragment.getView());
                        }
                    });
                    // After 2000 milliseconds the map moves to the nearby stop. A negative or
                    // out-of-range sequence, such as the -1 default, throws inside the try and the
                    // move is skipped.
                    if (m_pNearByGTFSSeq != null) {
                        final Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CEBLocation loc = new CEBLocation(
                                            (m_pLastGetRouteResponse.getStations()[m_pNearByGTFSSeq - 1]));
                                    m_pMapHandler.moveToStop(m_pLastGetRouteResponse.getRouteID(), loc, loc.getGTFSSeq() - 1, true);
                                } catch (Exception ignored) {

                                }
                            }
                        }, 2000);
                    }

                    m_pRouteScheduleFragment.setOnClickListener(new CRouteScheduleFragment.IClickListener() {
                        @Override
                        public void onShowStopOnMapClick(int pStopIndex) {
                            expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);

                            // The stop index is one-based: index 1 selects stations[0].
                            CEBLocation loc = new CEBLocation(
                                    (m_pLastGetRouteResponse.getStations()[pStopIndex - 1]));
                            m_pMapHandler.moveToStop(m_pLastGetRouteResponse.getRouteID(), loc, loc.getGTFSSeq() - 1, true);
                        }

                        @Override
                        public void onShowBusOnMapClick(Long pTripID, String pVehicleRef) {
                            expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);

                            m_pMapHandler.moveToBus(m_pLastGetRouteResponse.getRouteID(), pVehicleRef, true);
                        }

                        @Override
                        public void onShowBusAlertSettings(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteGTFSID, CStopTimes pTimes) {
                            try {
                                // A positive alert ID is looked up among the app's stored alerts
                                // by ID, and the match is opened for editing. If the ID is not
                                // positive or nothing matches, the editor opens with null to
                                // create a new alert.
                                if (pTimes.getAlertID() > 0) {
                                    CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] busAlerts = CWhereBusApp.getBusAlerts();
                                    if (busAlerts != null) {
                                        for (int i = 0; i < busAlerts.length; ++i) {
                                            if (busAlerts[i].getAlertID() == pTimes.getAlertID()) {
                                                startBusAlertSettingsActivity(pRouteGTFSID, pTimes, busAlerts[i]);
                                                return;
                                            }
                                        }
                                    }
                                }

                                startBusAlertSettingsActivity(pRouteGTFSID, pTimes, null);
                            } catch (Exception ignored) {

                            }
                        }
                    });
                    return m_pRouteScheduleFragment;

                case 2:
                    saveParamsForDialog(m_pLastGetRouteResponse, m_pNearByGTFSSeq);

                    m_pDriverTripsFragment = new CDriverTripsFragment();
                    m_pDriverTripsFragment.setOnLayoutCompletedListener(new CEBBaseFragment.ILayoutComplete() {
                        @Override
                        public void onLayoutCompleted() {
                            reMeasureViewSize(m_pViewPager, m_pDriverTripsFragment.getView());
                        }
                    });

                    return m_pDriverTripsFragment;
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // The trips page exists only when driver mode is enabled, matching the offscreen page
            // limit and the mode 22 fallback in initializeViewPager.
            if (CRalvirexBillingImpl.isDriverModeEnabled())
                return 3;

            return 2;
        }
    }
}
