/*
 * Shows bus stops around a chosen point on a Google map and can add live bus positions and walking
 * trails to a tapped stop. The map handler's ready callback calls showNearByStops, which picks a
 * centre (the manual location passed in the intent, else the camera position, else the stored
 * latest selected location). It then submits a stations request, and camera idle events submit
 * more as the map moves. Server replies reach onServerResponse, which dispatches by message type
 * to the stop-marker or bus-marker handlers. m_pLastLocationForStopsMap is the shared centre for
 * stations, buses and the watch message, and m_pMapStops is the stop table that taps search by
 * GTFS stop ID.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CEBWatchInterface;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.CVoiceDirectionsHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBLocationManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CNearbyStopsMapActivity extends CBaseNativeActivity implements CServerFEDelegate {

    private ImageView m_pMapTypeBtn;

    /**
     * Mirrors the full-screen state the map handler reports through onMapFullScreenChanged.
     */
    private boolean m_bFullScreen;

    private boolean[] m_pCheckedItems;


    /**
     * Bus refresh period in milliseconds (15000 is 15 seconds), used as the timeout in
     * fetchNextBusTimes.
     */
    private long m_RealtimeRefreshInterval = 15000;
    private boolean m_bRealtimeTimerEnabled;
    /**
     * True from a bus request's submission until its timeout fires, so calls from onResume or the
     * buses button cannot stack extra timers.
     */
    private boolean m_bRealtimeTimerPending;
    /**
     * Centre of the last stations request; set to null when the camera zooms out below level 14,
     * so the next zoom-in always refetches.
     */
    private CEBLocation m_pLastLocationForStopsMap;
    /**
     * Set by the buses button; gates both the polling loop and whether bus responses are drawn.
     */
    private boolean m_bShowingBuses;
    /**
     * Bumped on every walk request; a walk response is used only if its captured serial still
     * matches.
     */
    private int m_WalkRequestSerial;

    private ImageView m_pFavoriteBtn;
    private ImageView m_pExpandMapBtn;
    private ImageView m_pShowBusesBtn;
    private ImageView m_pShowOnWatchBtn;
    private ImageView m_pHomeBtn;
    private ImageView m_pMyLocationBtn;

    /**
     * Latest stations returned by the server, searched linearly by GTFS stop ID on stop taps and
     * info-window clicks.
     */
    private CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations[] m_pMapStops;

    private CVoiceDirectionsHandler m_pVoiceDirectionsHandler;

    private MapFragment m_pMapFragment;
    private CGoogleMapHandler m_pMapHandler;

    private boolean m_bNightMode;

    private RelativeLayout m_pMainContent;
    private Toolbar m_pToolbar;

    /**
     * Walking routes currently drawn; their polylines are removed before each new walk request.
     */
    private ArrayList<CVoiceDirectionsHandler.CNavigationRoute> m_pWalkingRoutes;

    /**
     * Manual location from the launching intent; when set it replaces the camera position as the
     * stops centre and the walking origin.
     */
    private CLLocation m_pLastLocationForMarker;
    /**
     * Stops converted from the last stations response; an empty or null list turns bus polling
     * off.
     */
    private ArrayList<CRouteStop> m_pStopsList;
    private String[] m_pRoutesNamesList;
    /**
     * ID of the nearby watch node found by the watch listener.
     */
    private String m_pWatchNodeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getLayoutInflater();
        setContentView(R.layout.all_purpose_map_layout);

        m_pMainContent = (RelativeLayout) findViewById(R.id.main_content);

        m_pToolbar = (Toolbar) findViewById(R.id.toolbar_transparent);

        m_pFavoriteBtn = (ImageView) findViewById(R.id.like_route);

        m_pExpandMapBtn = (ImageView) findViewById(R.id.toolbar_expand_map_icon);
        m_pExpandMapBtn.setVisibility(View.GONE);

        m_pShowBusesBtn = (ImageView) findViewById(R.id.toolbar_show_buses_icon);

        m_pShowBusesBtn.setVisibility(View.VISIBLE);

        // A turquoise icon on a white background is the "buses off" look; the buses button
        // listener swaps these two tints when buses are turned on.
        m_pShowBusesBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.turquoise_blue)));
        m_pShowBusesBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));

        m_pShowOnWatchBtn = (ImageView) findViewById(R.id.show_on_watch_btn);
        m_pShowOnWatchBtn.setVisibility(View.GONE);

        m_pHomeBtn = (ImageView) findViewById(R.id.home_btn);

        m_pHomeBtn.setVisibility(View.GONE);

        m_pMyLocationBtn = (ImageView) findViewById(R.id.toolbar_my_location_icon);

        m_pMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);

        // The first stops fetch waits for onMapReady, because showNearByStops reads the camera
        // position from the map. Tapping a stop marker by ID leads to walking directions.
        m_pMapHandler = new CGoogleMapHandler(m_pMapFragment,  m_pMainContent, null, new CGoogleMapHandler.IClickListener() {

            @Override
            public void onMapReady() {

                showNearByStops();
                ensureLocationServices();
            }

            @Override
            public void onMapFullScreenChanged(boolean bMapFullScreen) {

                m_bFullScreen = bMapFullScreen;

            }

            @Override
            public void onStopClick(CEBLocation pLocation, Long routeID, boolean bMapFullScreen) {

            }

            @Override
            public void onStopClick(String stopID, boolean bMapFullScreen) {

                onShowWalkInstructions(stopID);

            }

            @Override
            public void onBusIconClick(CStopRoute busInfo) {

            }

            @Override
            public void onMapTypeChanged() {

            }

        });

        m_pMapTypeBtn = (ImageView) findViewById(R.id.toolbar_map_type_btn);
        m_pMapTypeBtn.setVisibility(View.VISIBLE);

        m_pMapTypeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                m_pMapHandler.toggleMapType();
            }
        });

        // The manual location is used only when both coordinates are nonzero and the manual flag
        // is true. A coordinate of exactly 0 counts as absent, so a point on the equator or the
        // prime meridian is ignored.
        if (getIntent().getDoubleExtra("currentLocationMarkerLatitude", 0) != 0 && getIntent().getDoubleExtra("currentLocationMarkerLongitude", 0) != 0 && getIntent().getBooleanExtra("currentLocationMarkerIsManual", false)) {

            m_pLastLocationForMarker = new CLLocation(getIntent().getDoubleExtra("currentLocationMarkerLatitude", 0), getIntent().getDoubleExtra("currentLocationMarkerLongitude", 0));
            // Told to use only the manual location, so the map handler presumably keeps this point
            // rather than following GPS.
            m_pMapHandler.setUseManualLocationOnly(true);
        }

        resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);

        setOnClickListeners();

        setSupportActionBar(m_pToolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        m_pToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        m_pMapHandler.showMap(true);

        // When a nearby watch node is found, the watch button is shown. Its click sends the
        // current stops centre, choosing "showStopsMapWithBuses" or "showStationsMap" from
        // m_bShowingBuses. Nothing is sent while the centre or either of its coordinates is null,
        // such as after zooming out below level 14.
        CEBWatchInterface.listenForNodes(this, "show_stops_on_map", new CEBWatchInterface.INearByNodeListener() {
            @Override
            public void onNearByNodeFound(String watchNodeID) {

                m_pWatchNodeID = watchNodeID;

                m_pShowOnWatchBtn.setVisibility(View.VISIBLE);

                m_pShowOnWatchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if ((m_pLastLocationForStopsMap != null) && (m_pLastLocationForStopsMap.getLatitude() != null) && (m_pLastLocationForStopsMap.getLongitude() != null)) {

                            CEBWatchInterface.sendMessage(CNearbyStopsMapActivity.this,
                                    "show_stops_on_map",
                                    "/start-activity",
                                    m_pLastLocationForStopsMap, m_bShowingBuses ? "showStopsMapWithBuses" : "showStationsMap", null,
                                    "מפת התחנות תוצג בשעון. יש לשחרר את נעילת מסך השעון.");
                        }
                    }
                });
            }

            @Override
            public void onNoNearByNodeFound() {



            }
        });

    }

    /**
     * Finds the tapped stop's coordinates by scanning m_pMapStops for an equal GTFS stop ID. The
     * walk origin is the manual marker if there is one, otherwise the stops centre. An unknown ID
     * does nothing, and any exception during the scan is swallowed.
     */
    private void onShowWalkInstructions(String stopID) {

        if ((m_pLastLocationForStopsMap == null) && (m_pLastLocationForMarker == null))
            return;

        try {

            if ((m_pMapStops != null) && (m_pMapStops.length > 0)) {

                for (int i=0; i<m_pMapStops.length; i++) {

                    CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStop = m_pMapStops[i];

                    if (pStop.getGTFSStopID().equals(stopID)) {


                        if (m_pLastLocationForMarker != null)
                            onShowWalkInstructions(new CLLocation(pStop.getLatitude(), pStop.getLongitude()), m_pLastLocationForMarker);
                        else
                            onShowWalkInstructions(new CLLocation(pStop.getLatitude(), pStop.getLongitude()), new CLLocation(m_pLastLocationForStopsMap.getLatitude(), m_pLastLocationForStopsMap.getLongitude()));

                        return;
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }


    /**
     * Old trails are cleared and the serial is bumped before any early return. So a tap within 100
     * of the stop, or with no current location, still removes the previous trail and voids any
     * response still in flight. For example, if request 3 is pending and a new tap makes the
     * serial 4, the reply to 3 is dropped.
     */
    private void onShowWalkInstructions(CLLocation pStopLocation, CLLocation pCurrentLocation) {

        if (m_pWalkingRoutes != null) {

            for (int i=0; i<m_pWalkingRoutes.size(); i++) {

                CVoiceDirectionsHandler.CNavigationRoute pRoute = m_pWalkingRoutes.get(i);
                pRoute.removePolyline();
            }
        }

        m_pWalkingRoutes = null;
        final int requestSerial = ++m_WalkRequestSerial;

        if (pCurrentLocation == null)
            return;

        // No walking trail when the stop is already close by
        if (pStopLocation.distanceTo(pCurrentLocation) <= 100)
            return;

        // Builds a request with exactly one plan, from the current location to the stop.
        CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest pWalkInstructionsRequest = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest();

        CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans[] pPlans = pWalkInstructionsRequest.allocatePlans(1);
        CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans pPlan = new CTrailcorderFIX.Cmessage_GetWalkInstructionsRequest.Cgroup_Plans();

        pPlan.setLatitudeFrom(pCurrentLocation.getLatitude());
        pPlan.setLongitudeFrom(pCurrentLocation.getLongitude());
        pPlan.setLatitudeTo(pStopLocation.getLatitude());
        pPlan.setLongitudeTo(pStopLocation.getLongitude());

        pPlans[0] = pPlan;

        // If the location manager returns a location, it is sent as the request's current
        // position, while the plan's start stays at pCurrentLocation.
        CLLocation pSimulatedLocation = getLocationManager().getCurrentLocation(false);

        if (pSimulatedLocation == null) {

            pWalkInstructionsRequest.setCurrentLatitude(pCurrentLocation.getLatitude());
            pWalkInstructionsRequest.setCurrentLongitude(pCurrentLocation.getLongitude());

        } else {

            pWalkInstructionsRequest.setCurrentLatitude(pSimulatedLocation.getLatitude());
            pWalkInstructionsRequest.setCurrentLongitude(pSimulatedLocation.getLongitude());
        }

        // Failures of the walk request are ignored, so no trail appears and the old one is already
        // gone.
        RemoteData.submitFIXRequest(new CServerFEDelegate() {

            @Override
            public void onServerRequestFailed(CServerFE pAdapter, CDictionary pRequest) {

            }

            @Override
            public void onServerResponse(CServerFE pAdapter, CDictionary pEnumeration, CTrailcorderFIX.Cmessage_Base pResponse) throws JSONException {

                // Stale or empty replies are dropped, so only the newest tap can draw a trail.
                if (requestSerial != m_WalkRequestSerial || pResponse == null)
                    return;

                // The type code is checked before the cast so that an unexpected message type
                // cannot cause a ClassCastException.
                if (pResponse.header().getMsgType() != 1304)
                    return;


                CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse pWalkInstructionsResponse = (CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse) pResponse;

                CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse.Cgroup_Plans[] pPlans = pWalkInstructionsResponse.getPlans();

                if (pPlans == null || pPlans.length == 0)
                    return;

                // Only the first plan is used, matching the single plan sent.
                CTrailcorderFIX.Cmessage_GetWalkInstructionsResponse.Cgroup_Plans pPlan = pPlans[0];

                String szWalkInstructions = pPlan.getWalkInstructions();

                if (szWalkInstructions == null || szWalkInstructions.length() == 0)
                    return;

                showWalkingTrail(szWalkInstructions);
            }

        }, pWalkInstructionsRequest);
    }

    /**
     * Parses the "routes" array from the instruction JSON and draws each route whose "distance"
     * lies between 100 and 1500 inclusive. Routes of 80 or 1600 are skipped, 600 is drawn, and a
     * missing distance defaults to 0 and is skipped. The voice directions handler is created
     * lazily on the first trail and then reused.
     */
    private void showWalkingTrail(String szWalkInstructions) {

        if (m_pVoiceDirectionsHandler == null) {

            m_pVoiceDirectionsHandler = new CVoiceDirectionsHandler(this, m_pMapHandler, null);
        }

        // A stored value of 1 (also the default when unset) means day mode; any other value
        // selects night mode, which draws trails in cyan instead of green.
        int nSelected = CWhereBusApp.localStorageGetItem("night_mode_key", 1);

        if (nSelected == 1) {
            m_bNightMode = false;
        } else {
            m_bNightMode = true;
        }

        try {

            CDictionary pRoot = new CDictionary(szWalkInstructions);

            JSONArray pRoutesArray = pRoot.optJSONArray("routes");

            if ((pRoutesArray != null) && (pRoutesArray.length() > 0)) {

                for (int i = 0; i < pRoutesArray.length(); i++) {

                    JSONObject pRouteJSON = pRoutesArray.optJSONObject(i);

                    double nDistance = pRouteJSON.optDouble("distance", 0);

                    if (nDistance < 100)
                        continue;

                    if (nDistance > 1500)
                        continue;

                    ArrayList<Integer> pStopCoordIndexList = new ArrayList<>();
                    pStopCoordIndexList.add(0);

                    ArrayList<CLLocation> pCoordsList = new ArrayList<>();
                    ArrayList<JSONObject> pStepsJSONList = new ArrayList<>();

                    // The route is added to m_pWalkingRoutes before it is drawn, so the next walk
                    // request can find and remove its polyline.
                    CVoiceDirectionsHandler.CNavigationRoute pRoute = m_pVoiceDirectionsHandler.newNavigationRoute(pCoordsList, pStepsJSONList);

                    if (m_pWalkingRoutes == null) {
                        m_pWalkingRoutes = new ArrayList<>();
                    }

                    m_pWalkingRoutes.add(pRoute);

                    m_pVoiceDirectionsHandler.extractNavigationRouteSteps(pCoordsList, pStopCoordIndexList, pRouteJSON, pStepsJSONList, true, true);
                    m_pVoiceDirectionsHandler.showWalkingCoordsOnMap(pRoute, true, m_bNightMode ? Color.CYAN : Color.rgb(0, 204, 0));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the original request stored in the dictionary under the base message class name. If
     * there is none, the activity finishes. This delegate serves both the stations and bus
     * requests.
     */
    @Override
    public void onServerRequestFailed(CServerFE pAdapter, CDictionary pRequest) {
        CTrailcorderFIX.Cmessage_Base pResponse = (CTrailcorderFIX.Cmessage_Base)pRequest.opt((CTrailcorderFIX.Cmessage_Base.class.getName()));
        if (pResponse==null){
            finish();
        }
    }

    /**
     * Routes replies by message type: 1031 goes to the stations handler together with the
     * originating request taken from the enumeration, 1258 goes to the bus handler, and any other
     * type is ignored.
     */
    @Override
    public void onServerResponse(CServerFE pAdapter, CDictionary pEnumeration, CTrailcorderFIX.Cmessage_Base pResponse) throws JSONException {

        if (pResponse==null)
            return;
        switch (pResponse.header().getMsgType()){
            case 1031:
                onGetStationAtLocationResponse((CTrailcorderFIX.Cmessage_GetStationAtLocationResponse)pResponse, (CTrailcorderFIX.Cmessage_GetStationAtLocationRequest) pEnumeration.get(CTrailcorderFIX.Cmessage_Base.class.getName()));
                break;
            case 1258:
                onGetBusesAtLocationResponse((CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse)pResponse);
                break;
        }
    }

    private void setOnClickListeners() {

        m_pHomeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tells the caller, through the goBackHome extra with RESULT_OK, to return to the
                // home screen.
                Intent intent = new Intent();
                intent.putExtra("goBackHome", true);

                setResult(RESULT_OK, intent);

                finish();
            }
        });

        m_pMyLocationBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                m_pMapHandler.showMyLocation(true, true, m_pMyLocationBtn);
            }
        });

        m_pShowBusesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Turning buses off clears the bus markers at once. Turning them on sets the flag
                // first, because fetchNextBusTimes refuses to run while m_bShowingBuses is false.
                if (m_bShowingBuses) {

                    m_bShowingBuses = false;
                    removeAllBusesFromMap();

                    m_pShowBusesBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.turquoise_blue)));
                    m_pShowBusesBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));

                } else {

                    m_bShowingBuses = true;
                    fetchNextBusTimes();

                    m_pShowBusesBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    m_pShowBusesBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.turquoise_blue)));
                }
            }
        });
    }

    /**
     * Clears buses by handing the map handler an empty bus list.
     */
    private void removeAllBusesFromMap() {

        m_pMapHandler.showBusMarkers(new ArrayList<CStopRoute>(), true);

    }

    /**
     * A GPS fix only refreshes the my-location display; stops are refetched on camera idle, not
     * here.
     */
    @Override
    public void onNewGPSLocation(CLLocation pNewLocation) {

        m_pMapHandler.showMyLocation(false, false, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onNoLocationServicesActive() {

    }

    @Override
    protected void onBusAlertsListUpdated() {

    }

    /**
     * Picks the stops centre, fetches stations for it, and then installs the camera and
     * info-window listeners that drive later fetches.
     */
    private void showNearByStops() {

        if (m_pLastLocationForMarker == null) {

            LatLng pCurrentPosition = ((m_pMapHandler).getCurrentPosition());

            if (pCurrentPosition!=null)
                m_pLastLocationForStopsMap = new CEBLocation(pCurrentPosition);
            else
                m_pLastLocationForStopsMap = getStorageManager().getLatestSelectedLocation();

        } else{

            m_pLastLocationForStopsMap = new CEBLocation(m_pLastLocationForMarker);
        }

        fetchStopsListForLocation(m_pLastLocationForStopsMap);

        // At zoom 14 or more, stations are refetched only when the camera centre is more than 1000
        // from the last centre, or when there is no centre. Below zoom 14, stop markers are
        // cleared and the centre is nulled. For example, zooming to 13 clears the map, and then
        // panning 400 at zoom 15 refetches because the centre is null.
        m_pMapHandler.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                if ((m_pMapHandler).getCurrentZoom() >= 14) {
                    LatLng pCurrentPosition = ((m_pMapHandler).getCurrentPosition());
                    if (pCurrentPosition!=null) {
                        CEBLocation pNewLocation = new CEBLocation(pCurrentPosition);

                        if (m_pLastLocationForStopsMap == null || m_pLastLocationForStopsMap.distanceTo(pNewLocation) > 1000) {
                            m_pLastLocationForStopsMap = pNewLocation;
                            fetchStopsListForLocation(m_pLastLocationForStopsMap);
                        }
                    }
                } else {
                    m_pMapHandler.showStopMarkers(new ArrayList<CRouteStop>(), true, false, null, false);
                    m_pLastLocationForStopsMap = null;
                }
            }
        });

        // Clicking a stop's info window opens that stop's details screen.
        m_pMapHandler.setOnBusStopInfoWindowClickListener(new CGoogleMapHandler.IInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(String stopID) {
                showStopInfo(stopID);                
            }

            @Override
            public void onInfoWindowClick(CEBLocation pCurrentMarkerManualLocation) {

            }
        });
    }

    /**
     * Submits a stations request around pLocation with this activity as delegate and returns true;
     * with a null location it sends nothing and returns false. The reply comes back through
     * onServerResponse as type 1031.
     */
    protected boolean fetchStopsListForLocation(CEBLocation pLocation) {

        if (pLocation!=null){

            CTrailcorderFIX.Cmessage_GetStationAtLocationRequest request = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
            request.setLatitude(pLocation.getRealLatitude());
            request.setLongitude(pLocation.getRealLongitude());

            boolean bHasValidLocation = false;

            // Only a native flags value of exactly 8 marks the location as valid; null flags leave
            // it false.
            if (pLocation.getNativeLocationFlags() != null) {
                bHasValidLocation = pLocation.getNativeLocationFlags().intValue() == 8;
            }

            request.setHasValidLocation(bHasValidLocation);

            request.setClientWaypointID(ConstAndGlobals.REAL_LOCATION_INDICATOR);
            request.setMaxDistance(1500);
            request.setMultipleStations(true);
            request.setRealStationOnly(true);

            RemoteData.submitFIXRequest(this, request);

            return true;
        }

        return false;
    }

    /**
     * Opens CStopInfoActivity for the stop whose GTFS ID matches, passing the stop's CEBLocation
     * as a string extra keyed by the class name. An unmatched ID does nothing, and exceptions are
     * swallowed.
     */
    private void showStopInfo(String stopID) {

        try {

            if ((m_pMapStops != null) && (m_pMapStops.length > 0)) {

                for (int i=0; i<m_pMapStops.length; i++) {

                    if (m_pMapStops[i].getGTFSStopID().equals(stopID)) {

                        CEBLocation pLocation = new CEBLocation(m_pMapStops[i]);

                        Intent pIntent = new Intent(CNearbyStopsMapActivity.this, CStopInfoActivity.class);
                        pIntent.putExtra(CEBLocation.class.getName(), pLocation.toString());

                        startActivityForResult(pIntent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
                        return;
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces m_pMapStops with the new stations, even when they are null, and redraws the stop
     * markers with a "click for details" label. A null or empty result leaves m_pStopsList empty,
     * which also stops bus polling at its next check.
     */
    protected void onGetStationAtLocationResponse(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse response, CTrailcorderFIX.Cmessage_GetStationAtLocationRequest request) {

        m_pMapStops = response.getStations();

        ArrayList<CRouteStop> pStopsList = new ArrayList<>();

        if (m_pMapStops != null) {

            for (int i = 0; i < m_pMapStops.length; i++) {

                CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pMapStop = m_pMapStops[i];
                CRouteStop pRouteStop = new CRouteStop(pMapStop);
                pStopsList.add(pRouteStop);
            }
        }

        m_pStopsList = pStopsList;

        m_pMapHandler.showStopMarkers(pStopsList, true, false, getString(R.string.click_for_details), false);
    }

    /**
     * Restarts high-frequency location updates and, when a simulated location is in use, turns off
     * the vehicle as a location source. fetchNextBusTimes then resumes bus polling only if
     * isRealTimeEnabled allows it.
     */
    @Override
    protected void onResume() {
        if (m_pMapHandler!=null){
            m_pMapHandler.enableHFLocationUpdate(true);
            if (EBLocationManager.useSimulatedLocation()){
                EBLocationManager.getInstance().enableVehicleAsLocationSource(false, null, null);
            }
        }
        super.onResume();

        fetchNextBusTimes();
    }

    /**
     * Submits a bus request around the stops centre, marks it pending and schedules a 15000 ms
     * timeout; when the timeout fires, it clears the flag and calls this method again while
     * polling is still enabled, forming a loop. If the request cannot be built, for instance with
     * a null centre, the error is swallowed but the timer is still set. Example: buses turned off
     * at 5 s and back on at 10 s gives no new request until the timer fires at 15 s, because the
     * flag is still pending.
     */
    private void fetchNextBusTimes() {

        if (!isRealTimeEnabled())
            return;

        if (m_bRealtimeTimerPending)
            return;

        try {

            CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest request = new CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest();
            request.setLatitude(m_pLastLocationForStopsMap.getLatitude());
            request.setLongitude(m_pLastLocationForStopsMap.getLongitude());
            request.setMaxDistance(1500);

            RemoteData.submitFIXRequest(this, request);

        } catch (Exception ignored) {
        }

        m_bRealtimeTimerPending = true;

        replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {

            @Override
            public void onTimeout(int nTagID) {

                m_bRealtimeTimerPending = false;

                if (isRealTimeEnabled())
                    fetchNextBusTimes();
            }

        }, m_RealtimeRefreshInterval, ConstAndGlobals.BASE_STOPS_LIST_FETCH_NEXTBUS_TIME_CODE);
    }

    /**
     * Drops replies that arrive after buses were turned off. Keeps only buses whose last report is
     * newer than 180 seconds: a bus reported 90 seconds ago is shown, one reported 200 seconds ago
     * is not. Markers are drawn only once the map is ready.
     */
    private void onGetBusesAtLocationResponse(CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse response) {

        if (!m_bShowingBuses)
            return;

        Date pNow = new Date();

        ArrayList<CStopRoute> pBusesList = new ArrayList<>();

        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBuses[] = response.getBuses();

        if ((pBuses != null) && (pBuses.length > 0)) {

            for (int i=0; i<pBuses.length; i++) {

                // Only buses reported within the last three minutes
                if (pBuses[i].getLastBusTimestamp().getTime() > (pNow.getTime() - (1000 * 60 * 3))) {

                    CStopRoute pBus = new CStopRoute(pBuses[i]);
                    pBusesList.add(pBus);
                }
            }
        }

        if (m_pMapHandler.isMapReady())
            m_pMapHandler.showBusMarkers(pBusesList, true);
    }

    /**
     * Polling needs the activity in the active state, buses switched on and at least one loaded
     * stop; failing any check stops the timer loop at its next tick.
     */
    private boolean isRealTimeEnabled() {

        if (getState() != CRalvirexActivity.TActivityState.active)
            return false;

        if (!m_bShowingBuses)
            return false;

        if ((m_pStopsList == null) || (m_pStopsList.size() == 0))
            return false;

        return true;
    }

    /**
     * Turns off high-frequency location updates, matching onResume, before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {

        if (m_pMapHandler!=null){
            m_pMapHandler.enableHFLocationUpdate(false);
        }

        super.onDestroy();
    }

    /**
     * Stops high-frequency location updates while the activity is hidden. A bus timer that fires
     * later ends the loop unless the state is active again.
     */
    @Override
    protected void onPause() {

        if (m_pMapHandler!=null){
            m_pMapHandler.enableHFLocationUpdate(false);
        }

        super.onPause();

    }

}
