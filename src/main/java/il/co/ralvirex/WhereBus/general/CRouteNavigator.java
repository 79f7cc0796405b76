/*
 * Runs a driver's turn-by-turn session for one bus route on a Google map. routeIdentified picks
 * the route the vehicle is on, and setRouteParams copies that route's trail, stops and stop
 * markers. startNavigation then starts a timer loop (onNavModeUpdateTimer) that calls
 * updateToNewLocation every 100 ms, or every 2 s without a usable fix. Each tick moves the marker,
 * camera, speedometer and progress ring, redraws the look-ahead polyline, switches between the
 * main trail and bypass trails, and picks the next stop. Location goes to the server over a
 * high-frequency socket (sendHFLocationUpdate) and in per-stop requests
 * (sendUpdateVehicleLocationRequest), both paced by intervals the server sends back, while
 * onGetRouteNavigationParamsResponse applies the server's decision to start or stop the session;
 * m_LastIndexOnTrail and its bypass counterparts are the shared position that most steps read and
 * write.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap.CMapStop;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler.CMapRouteInfo;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler.CRouteStopMarkerTag;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.WhereBus.ui.activities.CSettingsActivity;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexBillingImpl;
import il.co.ralvirex.util.CRalvirexTimersManager;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves repeated sessions: per-session positions are reset in startNavigation,
 * resetMainRouteData and stopNavigation, not in the constructor.
 */
public class CRouteNavigator {

    /**
     * Minimum gap in ms between two camera animations; both the flatten-when-stopped and
     * follow-when-moving branches of updateToNewLocation compare it with m_pLastAnimationTime, so
     * at 100 ms ticks about one tick in fifteen animates.
     */
    private static final int CAMERA_ANIMATION_INTERVAL = 1500;
    /**
     * Checked by isManualUpdateMap; while it holds, updateToNewLocation flattens the tilt and
     * returns before any camera move, look-ahead redraw or voice direction.
     */
    private static final long NO_MAP_UPDATE_AFTER_TAP_MILLI = 10000;           // don't update map view for 10 seconds after map was tapped
    /**
     * Delay in ms before the next onNavModeUpdateTimer tick after a tick that produced a location.
     */
    private static final long NAVIGATION_MODE_UPDATE_INTERVAL = 100;
    /**
     * Look-ahead length in metres below 15.28 m/s; faster speeds use 30 s of travel instead (see
     * maxLookAheadTrailLength).
     */
    private static final float DEFAULT_MAX_LOOK_AHEAD_TRAIL_LENGTH = 300;

    /**
     * Zoom used when the vehicle is stopped, when speed is 15.28 m/s or less, and when the map
     * reports a zoom below 8.
     */
    private static final float NAV_MODE_ZOOM = 18;

    private static final String TAG = "RouteNavigator";

    private final CRalvirexActivity m_pActivity;
    private CGoogleMapHandler m_pMapHandler;
    /**
     * Route chosen by setRouteParams; its IDs and stops are read by every server request, so those
     * requests assume a route has been set.
     */
    private CRouteForMap m_pNavigationRoute;
    /**
     * Stops of the chosen route; a marker's CRouteStopMarkerTag.m_StopIndex indexes this list.
     */
    private ArrayList<CMapStop> m_pRouteStops;
    /**
     * Stop markers of the chosen route, scanned in resetNextStopMarkerIcon starting at
     * m_LastUpdateVehicleLocationStopIndex.
     */
    private ArrayList<Marker> m_pBusStopsMarkers;
    /**
     * List copy of the route trail made in setRouteParams; every main-trail index, such as
     * m_LastIndexOnTrail, points into it.
     */
    private ArrayList<CLLocation> m_pTrailCoords;
    private final EBLocationManager m_pLocationManager;
    private final EBStorageManager m_pStorageManager;
    private final RelativeLayout m_pNavigationBtn;
    private final TextView m_pPurchaseInfoBtn;
    private final ImageView m_pNavigationIcon;
    /**
     * Arrow icon built by adjustCurrentLocationIcon and passed along with every marker update.
     */
    private BitmapDescriptor m_pMarkerMovingImage;
    private final ImageView m_pNightModeBtn;
    private final View m_pSettingsBtn;
    private final View m_pVoiceDirectionOnBtn;
    private final View m_pVoiceDirectionOffBtn;
    private TextView m_pNavSpeedometer;
    private final CircularProgressIndicator m_pNavProgressBar;
    private TextView m_pNavProgressBarText;

    /**
     * True from startNavigation until stopNavigation, including while startNavigation is still
     * retrying to identify a route; the update loop, the start retry and route polling all check
     * it.
     */
    private boolean m_bNavigating;
    /**
     * Current night-mode toggle; startNavigation restores it from storage and stopNavigation
     * clears it.
     */
    private boolean m_bNightMode;
    /**
     * Makes the prompt to drive to the first stop appear at most once per instance.
     */
    private boolean m_bPromptedForPreRouteNavigation;
    /**
     * Index in m_pTrailCoords nearest the vehicle on the main trail; it starts at 1 and is where
     * the next nearest-point search begins, so tracking moves forward along the trail.
     */
    private int m_LastIndexOnTrail;
    /**
     * GPS time in ms of the last speedometer and progress refresh, so they refresh at most once
     * per GPS second.
     */
    private long m_LastLocationUpdateTime;
    /**
     * Wall time of the last screen touch during navigation; null until the first touch.
     */
    private Date m_pLastTapTime;
    /**
     * Wall time of the last camera animation, shared by both animation branches.
     */
    private Date m_pLastAnimationTime;
    /**
     * Tilt applied on the last moving tick, or 0 after the stopped branch flattened it; a nonzero
     * value is what lets the stopped branch animate, once.
     */
    private int m_LastOrientation;
    private int m_LastTilt;
    private Toast m_pToast;
    /**
     * Dotted polyline ahead of the vehicle; created on demand in redrawLookAheadTrail and removed
     * in stopNavigation.
     */
    private Polyline m_pLookAheadTrail;
    private Date m_pLastLookAheadTrailRefreshTime;
    /**
     * Marker currently styled as the next stop; null before the first one is chosen and after
     * resetMainRouteData.
     */
    private Marker m_pNextStopMarker;
    private Date m_pNextStopIconRedrawTime;
    private IRouteNavigationListener m_pRouteNavigationListener;
    /**
     * Stop index last reported in an update-vehicle-location request; a different index forces an
     * immediate report, and stop scans start from it.
     */
    private int m_LastUpdateVehicleLocationStopIndex = 0;
    private final CVoiceDirectionsHandler m_pVoiceDirectionsHandler;
    /**
     * Location saved when the next stop was last chosen or confirmed; used for the report sent
     * when that stop is passed and for the final report in stopNavigation.
     */
    private CLLocation m_pNextStopMarkerLastLocation;
    /**
     * Wall time of the last update-vehicle-location request, for the interval throttle.
     */
    private Date m_pLastLocationUpdateSent;
    private CDictionary m_pVoiceNotificationsDict;
    /**
     * Cached on first use from m_pNavigationColorsDict; 0 means not loaded yet.
     */
    private long m_MaxNoGPSMilli;
    /**
     * Aimed departure in epoch ms; 0 means unknown, and the field is then left out of requests.
     */
    private long m_AimedDepartureTimeMilli;
    /**
     * Polyline length in metres from the last redraw; it sets both how far the next redraw extends
     * and when redraws are throttled.
     */
    private float m_LastLookAheadTrailLength;
    private Date m_LastLookAheadDrawTime;
    /**
     * Cached on first use; fixes whose accuracy radius in metres is larger are rejected.
     */
    private int m_MinimumAccuracy;
    /**
     * When true and no vehicle ref is known, the ref and trip details are taken from the storage
     * manager's current bus info.
     */
    private boolean m_bUseBusInfo;
    /**
     * Seconds between server location reports, set from server responses; null or 0 stops per-stop
     * reports and, outside simulation, the high-frequency socket.
     */
    private Integer m_pLocationUpdateInterval;
    /**
     * Wall time the high-frequency connection was last dropped; a new one is not opened until
     * m_pLocationUpdateInterval seconds later.
     */
    private Date m_pLocationUpdateSocketCloseTime;
    /**
     * Last location actually sent on the high-frequency socket, the base for its distance and time
     * throttles.
     */
    private CLLocation m_pLastHFLocation;
    /**
     * Next index read from the simulated trail; during simulation the bypass trails and the main
     * trail share it.
     */
    private int m_SimulatedRouteIndex;
    private CLLocation m_pLastSimulatedLocation;
    private boolean m_bSimulatedDepartureSet;
    /**
     * Trail index and stop sequence of the current next stop; the sequence starts at 1 and goes
     * with every location to the voice handler.
     */
    private Integer m_NextStopIndexOnTrail;
    private Integer m_NextStopGTFSSeq;
    private boolean m_bMyLocationIconEnabled;
    private boolean m_bPlayingAudio;
    /**
     * Route length in metres, computed on first use; with the two fields below it lets
     * calcDistancePassedPercentage add only the newly travelled stretch on each call.
     */
    private int m_RouteDistance;
    private int m_LastIndexOnTrailForDist;
    private int m_LastCalculatedTripDistance;
    private CSpixeService m_pSpixeService;
    private ArrayList<Marker> m_pBumpsMarkers;
    /**
     * Stop index to navigate back to when the vehicle leaves the route; set when a next stop is
     * chosen or a stop is reached at a standstill.
     */
    private int m_LastNextStopIndex;
    /**
     * Socket URL for high-frequency reports, read once in the constructor; null disables them for
     * the whole instance.
     */
    private final String m_pHFLocationUpdateURL;
    private CHFLocationUpdateConnection m_pHFLocationUpdateConnection;
    /**
     * Minimum ms between high-frequency reports; the server can change it, and 0 or less makes the
     * next send close the connection.
     */
    private long m_HFLocationUpdateIntervalMilli;
    private CHFLocationUpdateConnection.CHFLocationUpdateListener m_pHFLocationUpdateListener;
    /**
     * Minimum metres between high-frequency reports; the server can change it.
     */
    private int m_HFLocationUpdateMinDist;
    private double m_BearingMultiplier;
    /**
     * Sent with each update-vehicle-location request when the server supplied it.
     */
    private Long m_pDriverTripRecID;
    /**
     * Screen density and the trail-width preference below together fix the look-ahead polyline
     * width.
     */
    private final int m_DensityDPI;
    private final int m_LookAheadTrailWidthMultiplier;
    private int m_LastSimulatedIndexOnBypassTrail;
    private int m_SimulatedBypassIndexToUse;
    private boolean m_bMoving;
    private ArrayList<Marker> m_pCamerasMarkers;
    /**
     * Server-sent dictionary of colours plus the GPS thresholds maxNoGPSMilli and
     * minimumAccuracyMeters; empty until the first enabled response, so every lookup until then
     * falls back to its default.
     */
    private CDictionary m_pNavigationColorsDict;
    /**
     * Cameras of the speed type from the stored camera list, filled by showCamerasOnMap.
     */
    private ArrayList<JSONObject> m_pSpeedCameras;
    /**
     * Debug-only route simulation; when set, locations come from the route trail instead of GPS.
     */
    private boolean m_bSimulateRoute;
    /**
     * Speed cameras on the route in trail order, built on the first getRouteSpeedCameras call and
     * reused afterwards.
     */
    private ArrayList<JSONObject> m_pRouteSpeedCameras;
    /**
     * Vehicle identity for reports; it comes from the server, from setVehicleRef or from bus info.
     */
    private String m_pVehicleRef;
    private String m_pVehicleJourneyRef;
    private String m_pVehicleTripDate;
    /**
     * Marker colour per bump level; levels above the last index use the last colour.
     */
    private int[] m_pLevelsColors = new int[]{
            Color.WHITE,
            0xff009933,
            0xff006600,
            0xffff9966,
            0xffff6600,
            0xff0099ff,
            Color.BLUE,
            0xffff8080,
            Color.RED,
            Color.BLACK
    };

    /**
     * Nearest index on the selected bypass trail, or -1 when none is selected.
     */
    private int m_LastIndexOnBypassTrail;
    /**
     * True while the vehicle follows a bypass trail instead of the main trail.
     */
    private boolean m_bUsingByPass = false;
    /**
     * Selected bypass in the voice handler's bypass list, or -1; redrawLookAheadTrail uses it to
     * decide which position to store.
     */
    private int m_BypassIndexToUse;
    /**
     * Set when the look-ahead on the main trail ran to the trail end within 50 m; leaving the
     * route then asks the listener to refresh the route instead of resetting.
     */
    private boolean m_bNearEndOfRoute = false;
    /**
     * Last real fix accepted by getCurrentLocation, the base for dead reckoning.
     */
    private CLLocation m_pLastKnownLocation;
    /**
     * Last fix without meaningful speed, the anchor isMooving uses to ignore small movements.
     */
    private CLLocation m_pLastNotMovingLocation;

    /**
     * Callbacks to the screen that hosts navigation; the methods below note when each one is
     * called.
     */
    public interface IRouteNavigationListener
    {
        /**
         * Called at the end of every startNavigation call, whether or not a route was identified.
         */
        void ensureLocationServices();
        /**
         * Called by pollForRouteNavigation when a route is identified; polling then slows to 30 s.
         */
        void onNavigationRouteFound(CRouteForMap pNavigationRoute);
        /**
         * Called by pollForRouteNavigation on each poll that fails to identify a route.
         */
        void onNavigationRouteNotFound();
        /**
         * Called by startNavigation before route identification, so it also fires when
         * identification fails and is retried.
         */
        void onNavigationStarted();
        /**
         * Called by stopNavigation with the flag it received; the entitlement-disabled path passes
         * false.
         */
        void onNavigationEnded(boolean bWasTriggeredByUser);
        /**
         * Called with allowPreRoute and start coordinates when the vehicle is over 500 m from the
         * trail start, with the next stop's coordinates and name when it is over 200 m off the
         * route, and with all nulls on each drawn look-ahead tick to clear the prompt.
         */
        void enableNavigationToFirstStop(boolean allowPreRoute, Double lat, Double lng, Double toLat, Double toLng, String toName);
        /**
         * Called when the server response says navigation is not enabled.
         */
        void disableAutoStartDriverMode();
        /**
         * Called with the current location when the vehicle leaves the main trail near its end.
         */
        void onRefreshRouteID(CLLocation currentLocation);
    }

    /**
     * Builds m_pMarkerMovingImage from the arrow-size preference and the display state; each
     * caller during navigation follows it with moveMyLocationMarker so the map picks up the new
     * icon. Colour priority is night mode, then the hybrid (satellite) map type, then normal, each
     * read from m_pNavigationColorsDict with a fixed fallback; the constructor calls it while that
     * dictionary is still empty, so the fallbacks apply until startNavigation or a toggle calls it
     * again.
     */
    final private void adjustCurrentLocationIcon(){
        // Preference value 1 is small and 2, the default, is medium; anything else falls through
        // to the big arrow.
        int size = PreferenceManager.getDefaultSharedPreferences(m_pActivity).getInt(m_pActivity.getString(R.string.driver_mode_bus_location_arrow_size_key), 2);
        switch (size)
        {
            case 2:
                // Only the medium and big sizes have a separate night drawable; the small night
                // arrow differs only in colour.
                if (m_bNightMode)
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_medium_night_mode, m_pNavigationColorsDict.optInt("nightModeNavArrowColor", Color.MAGENTA));
                else if (m_pMapHandler.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_medium, m_pNavigationColorsDict.optInt("satelliteViewNavigationArrowColor", Color.GREEN));
                }
                else
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_medium, m_pNavigationColorsDict.optInt("navigationArrorColor", Color.BLUE));
                break;
            case 1:
                if (m_bNightMode) {
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_small, m_pNavigationColorsDict.optInt("nightModeNavArrowColor", Color.MAGENTA));
                }
                else if (m_pMapHandler.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_small, m_pNavigationColorsDict.optInt("satelliteViewNavigationArrowColor", Color.GREEN));
                }
                else
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_small, m_pNavigationColorsDict.optInt("navigationArrorColor", Color.BLUE));
                break;
            // default shares case 3, so unexpected preference values such as 0 or 4 give the big
            // arrow.
            default:
            case 3:
                if (m_bNightMode) {
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_big_night_mode, m_pNavigationColorsDict.optInt("nightModeNavArrowColor", Color.MAGENTA));
                }
                else if (m_pMapHandler.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_big, m_pNavigationColorsDict.optInt("satelliteViewNavigationArrowColor", Color.GREEN));
                }
                else
                    m_pMarkerMovingImage = m_pMapHandler.bitmapDescriptorFromVector(m_pActivity, R.drawable.ic_navigation_current_location_big, m_pNavigationColorsDict.optInt("navigationArrorColor", Color.BLUE));
                break;
        }
    }


    /**
     * Looks up the navigation widgets and hides them all until startNavigation and setupListeners
     * show them, and sets defaults for values the server may later override. Orientation is
     * assumed portrait until onOrientationChanged reports otherwise.
     */
    public CRouteNavigator(CRalvirexActivity pActivity, CGoogleMapHandler MapHandler, EBLocationManager locationManager, EBStorageManager pStorageManager, RelativeLayout navigationBtn, TextView purchaseInfoBtn, RelativeLayout pMainLayout, IRouteNavigationListener pListener)
    {
        m_pActivity = pActivity;
        m_pMapHandler = MapHandler;
        // Created here and kept for the instance's whole life; it holds the bypass trails,
        // directions and server notifications used throughout.
        m_pVoiceDirectionsHandler = new CVoiceDirectionsHandler(pActivity, MapHandler, pMainLayout);
        m_pLocationManager = locationManager;
        m_pStorageManager = pStorageManager;
        m_pNavigationBtn = navigationBtn;
        m_pPurchaseInfoBtn = purchaseInfoBtn;
        m_pRouteNavigationListener = pListener;

        m_pNavigationIcon = navigationBtn.findViewById(R.id.navigation_btn_shape);

        // Starts in the inactive look; startNavigation shows this background when a session
        // begins.
        View activeBg = navigationBtn.findViewById(R.id.navigation_btn_active_bg);
        activeBg.setVisibility(View.GONE);

        m_pNightModeBtn = (ImageView)m_pActivity.findViewById(R.id.toolbar_map_night_mode);
        m_pNightModeBtn.setVisibility(View.GONE);
        m_pSettingsBtn = m_pActivity.findViewById(R.id.toolbar_map_navigationSettings);
        m_pSettingsBtn.setVisibility(View.GONE);

        m_pVoiceDirectionOnBtn = m_pActivity.findViewById(R.id.toolbar_map_voice_directions_on);
        m_pVoiceDirectionOffBtn = m_pActivity.findViewById(R.id.toolbar_map_voice_directions_off);
        m_pVoiceDirectionOnBtn.setVisibility(View.GONE);
        m_pVoiceDirectionOffBtn.setVisibility(View.GONE);

        m_pNavSpeedometer = m_pActivity.findViewById(R.id.nav_speedometer_text);
        m_pNavSpeedometer.setVisibility(View.GONE);

        m_pNavProgressBar = m_pActivity.findViewById(R.id.nav_progress_indicator);
        m_pNavProgressBar.setVisibility(View.GONE);
        // Progress is shown in percent, matching the 0–100 range of calcDistancePassedPercentage.
        m_pNavProgressBar.setMax(100);
        m_pNavProgressBarText = m_pActivity.findViewById(R.id.nav_progress_text);
        m_pNavProgressBarText.setVisibility(View.GONE);

        m_bUseBusInfo = false;
        // Starting at 1 gives the voice handler a sequence before any next stop is chosen;
        // resetNextStopMarkerIcon never picks a stop with sequence 1 or less.
        m_NextStopGTFSSeq = 1;

        m_RouteDistance = 0;
        m_LastIndexOnTrailForDist = 0;
        m_LastCalculatedTripDistance = 0;

        // Read once; when null, sendHFLocationUpdate returns early for the whole instance.
        m_pHFLocationUpdateURL = CWhereBusApp.localStorageGetItem("HFLocationUpdateForDrivers.v2");
        m_HFLocationUpdateIntervalMilli = 1000;                                                 // default: every 1000 msec
        m_HFLocationUpdateMinDist = 10;                                                         // every 10 meters
        m_BearingMultiplier = 1;

        m_DensityDPI = pActivity.getResources().getDisplayMetrics().densityDpi;
        // Trail-width multiplier preference, default 2; see the width formula in
        // redrawLookAheadTrail.
        m_LookAheadTrailWidthMultiplier = PreferenceManager.getDefaultSharedPreferences(pActivity).getInt(pActivity.getString(R.string.driver_mode_trail_width_key), 2);

        // Empty until a server response supplies colours, so every lookup uses its fallback.
        m_pNavigationColorsDict = new CDictionary();

        m_LastOrientation = Configuration.ORIENTATION_PORTRAIT;
        // Tells the map handler the assumed orientation so its layout matches m_LastOrientation
        // from the start.
        m_pMapHandler.onOrientationChanged(m_LastOrientation);
        // Builds the initial arrow icon with fallback colours.
        adjustCurrentLocationIcon();
    }

    /**
     * Called only from startNavigation after a route is identified, so repeated starts reinstall
     * the same handlers. Shows the night-mode and settings buttons and wires them and the voice
     * buttons; the map listeners are empty handlers that replace any set earlier through the map
     * handler, and clearListeners removes them on stop.
     */
    final private void setupListeners()
    {
        m_pNightModeBtn.setVisibility(View.VISIBLE);
        m_pNightModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored as 1 or 0 under lastNightModeStatusKey; startNavigation reads it back, so
                // the choice carries over to later sessions.
                m_bNightMode = !m_bNightMode;
                CWhereBusApp.localStorageStoreItem("lastNightModeStatusKey", m_bNightMode ? 1 : 0);
                // Map style, trail colour, voice panel, speedometer colours and arrow icon are all
                // refreshed so every element matches the new mode.
                m_pMapHandler.setMapStyle(m_bNavigating, m_bNightMode);
                adjustCurrentLocationIcon();
                if (m_bNightMode) {
                    m_pMapHandler.adjustTrailsPolylineForNavigation(true, m_pNavigationColorsDict.optInt("nightModeNavigationTrailColor", Color.GREEN));
                }
                else
                    m_pMapHandler.adjustTrailsPolylineForNavigation(true, m_pNavigationColorsDict.optInt("navigationTrailColor", 0xffcc00ff));

                if (m_pVoiceDirectionsHandler != null)
                    m_pVoiceDirectionsHandler.setNightMode(m_bNightMode);
                adjustSpeedometerViewBG();
                // Null, as in startNavigation, so the marker is redrawn with the icon just
                // rebuilt.
                moveMyLocationMarker(null);
            }
        });

        m_pSettingsBtn.setVisibility(View.VISIBLE);
        m_pSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens settings with navigationMapSettingsKey set and passes the voice handler's
                // usingAndroidTTS state.
                Intent settingsActivityIntent = new Intent(m_pActivity, CSettingsActivity.class);
                if (m_pVoiceDirectionsHandler != null)
                    settingsActivityIntent.putExtra("usingAndroidTTS", m_pVoiceDirectionsHandler.isUsingAndroidTTS());
                settingsActivityIntent.putExtra("navigationMapSettingsKey", true);
                m_pActivity.startActivity(settingsActivityIntent);
            }
        });

        // The camera-move, map-click, info-window, polyline and my-location-click handlers below
        // are empty, so during navigation those events do nothing here.
        m_pMapHandler.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }
        });

        m_pMapHandler.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        m_pMapHandler.setOnBusStopInfoWindowClickListener(new CGoogleMapHandler.IInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(CEBLocation pLocation)
            {
            }

            @Override
            public void onInfoWindowClick(String pMarkerId) {

            }
        });

        m_pMapHandler.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false lets the map run its default marker-click behaviour.
                return false;
            }
        });

        m_pMapHandler.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false lets the map run its default my-location-button behaviour.
                return false;
            }
        });

        m_pMapHandler.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {

            }
        });

        m_pMapHandler.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
            @Override
            public void onMyLocationClick(@NonNull Location location)
            {
            }
        });

        m_pVoiceDirectionOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning voice off both disables it and marks it turned off, then swaps to the
                // off button.
                m_pVoiceDirectionsHandler.enableVoiceDirections(false);
                m_pVoiceDirectionsHandler.turnOffVoiceDirection(true);
                m_pVoiceDirectionOnBtn.setVisibility(View.GONE);
                m_pVoiceDirectionOffBtn.setVisibility(View.VISIBLE);
            }
        });

        m_pVoiceDirectionOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Voice is re-enabled here only when the stored voiceDirectionEnabled flag is
                // nonzero; otherwise the settings screen opens with the same extras as the
                // settings button. Both branches clear the turned-off mark.
                int enabled = CWhereBusApp.localStorageGetItem("voiceDirectionEnabled", 0);
                if (enabled != 0) {
                    m_pVoiceDirectionsHandler.enableVoiceDirections(true);
                    m_pVoiceDirectionsHandler.turnOffVoiceDirection(false);
                    m_pVoiceDirectionOnBtn.setVisibility(View.VISIBLE);
                    m_pVoiceDirectionOffBtn.setVisibility(View.GONE);
                }
                else {
                    m_pVoiceDirectionsHandler.turnOffVoiceDirection(false);
                    Intent settingsActivityIntent = new Intent(m_pActivity, CSettingsActivity.class);
                    settingsActivityIntent.putExtra("usingAndroidTTS", m_pVoiceDirectionsHandler.isUsingAndroidTTS());
                    settingsActivityIntent.putExtra("navigationMapSettingsKey", true);
                    m_pActivity.startActivity(settingsActivityIntent);
                }
            }
        });

        // Syncs the two voice buttons with the handler's state once they are wired.
        setVoiceDirectionsBtns();
    }

    /**
     * Colours the speedometer, progress ring and its label from two flags: a stored night_mode_key
     * of 1 (the default) selects a black-and-white scheme and any other value a turquoise one, and
     * m_bNightMode then picks the variant. With night_mode_key 1 and night mode on, the
     * speedometer gets a white background with black text; the turquoise scheme keeps white text
     * in both modes and only swaps the ring's indicator and track colours.
     */
    final private void adjustSpeedometerViewBG(){
        if (m_pNavSpeedometer != null) {
            if(CWhereBusApp.localStorageGetItem("night_mode_key", 1) == 1) {
                if (!m_bNightMode) {
                    m_pNavSpeedometer.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.black)));
                    m_pNavSpeedometer.setTextColor(m_pActivity.getResources().getColor(R.color.white));
                    m_pNavProgressBar.setIndicatorColor(m_pActivity.getResources().getColor(R.color.black));
                    m_pNavProgressBar.setTrackColor(m_pActivity.getResources().getColor(R.color.white));
                    m_pNavProgressBarText.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.black)));
                    m_pNavProgressBarText.setTextColor(m_pActivity.getResources().getColor(R.color.white));
                }
                else  {  // night mode
                    m_pNavSpeedometer.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.white)));
                    m_pNavSpeedometer.setTextColor(m_pActivity.getResources().getColor(R.color.black));
                    m_pNavProgressBar.setIndicatorColor(m_pActivity.getResources().getColor(R.color.white));
                    m_pNavProgressBar.setTrackColor(m_pActivity.getResources().getColor(R.color.black));
                    m_pNavProgressBarText.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.white)));
                    m_pNavProgressBarText.setTextColor(m_pActivity.getResources().getColor(R.color.black));
                }
            }
            else {
                if (!m_bNightMode) {
                    m_pNavSpeedometer.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.turquoise_blue2)));
                    m_pNavSpeedometer.setTextColor(m_pActivity.getResources().getColor(R.color.white));
                    m_pNavProgressBar.setIndicatorColor(m_pActivity.getResources().getColor(R.color.white));
                    m_pNavProgressBar.setTrackColor(m_pActivity.getResources().getColor(R.color.turquoise_blue2));
                    m_pNavProgressBarText.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.turquoise_blue2)));
                    m_pNavProgressBarText.setTextColor(m_pActivity.getResources().getColor(R.color.white));
                }
                else  {  // night mode
                    m_pNavSpeedometer.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.turquoise_blue2)));
                    m_pNavSpeedometer.setTextColor(m_pActivity.getResources().getColor(R.color.white));
                    m_pNavProgressBar.setIndicatorColor(m_pActivity.getResources().getColor(R.color.turquoise_blue2));
                    m_pNavProgressBar.setTrackColor(m_pActivity.getResources().getColor(R.color.white));
                    m_pNavProgressBarText.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.turquoise_blue2)));
                    m_pNavProgressBarText.setTextColor(m_pActivity.getResources().getColor(R.color.white));
                }
            }
        }
    }

    /**
     * Shows at most one voice button: none without navigation directions, the on button only when
     * voice is enabled and not turned off, and the off button otherwise.
     */
    final private void setVoiceDirectionsBtns(){
        if (m_pVoiceDirectionsHandler.hasNavigationDirections()) {
            if (m_pVoiceDirectionsHandler.voiceDirectionsEnabled()) {
                if (m_pVoiceDirectionsHandler.voiceDirectionsTurnedOff()) {
                    m_pVoiceDirectionOffBtn.setVisibility(View.VISIBLE);
                    m_pVoiceDirectionOnBtn.setVisibility(View.GONE);
                }
                else {
                    m_pVoiceDirectionOffBtn.setVisibility(View.GONE);
                    m_pVoiceDirectionOnBtn.setVisibility(View.VISIBLE);
                }
            }
            else {
                m_pVoiceDirectionOffBtn.setVisibility(View.VISIBLE);
                m_pVoiceDirectionOnBtn.setVisibility(View.GONE);
            }
        }
        else {
            m_pVoiceDirectionOffBtn.setVisibility(View.GONE);
            m_pVoiceDirectionOnBtn.setVisibility(View.GONE);
        }
    }

    private boolean isManualUpdateMap()
    {
        // True for 10 s after the last touch, with a strict comparison: a touch at t = 0 keeps it
        // true at 9,999 ms and false from 10,000 ms.
        return m_pLastTapTime != null && m_pLastTapTime.getTime() > new Date().getTime()-NO_MAP_UPDATE_AFTER_TAP_MILLI;
    }

    public void onScreenTouched()
    {
        // Touches are recorded only while navigating, so touches before a session do not pause
        // camera following when it starts.
        if (m_bNavigating) {
            m_pLastTapTime = new Date();
            // Also forwards the touch to m_pSpixeService when one is running.
            if (m_pSpixeService != null)
                m_pSpixeService.onScreenTouched();
        }
    }

    /**
     * One navigation tick: gets a location, feeds m_pSpixeService and the high-frequency report,
     * and moves the marker; only for real, not predicted, fixes does it go on to the speedometer
     * and progress, voice tracking, camera, look-ahead polyline and voice directions. It returns
     * the location, or null after resetting main-route progress, and onNavModeUpdateTimer uses
     * null to slow the loop to 2 s.
     */
    protected CLLocation updateToNewLocation() {
        Date now = new Date();
        CLLocation currentLocation = getCurrentLocation(true);
        if (currentLocation != null) {
            if (m_pSpixeService != null)
                m_pSpixeService.pollForLocation(currentLocation);
            sendHFLocationUpdate(currentLocation);
            moveMyLocationMarker(currentLocation);
            if (!currentLocation.isPredicted()) {
                // Throttled by GPS time, not wall time: with the last refresh at 5,000 ms, a fix
                // at 5,800 is skipped (not above 6,000) and one at 6,100 refreshes.
                if (currentLocation.getTime() > m_LastLocationUpdateTime + 1000) {
                    m_LastLocationUpdateTime = currentLocation.getTime();
                    if (PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.show_speedometer_key), true)) {
                        // Below 0.8333334 m/s (3 km/h), or without speed, it shows 0; otherwise
                        // m/s becomes whole km/h by truncation, so 13.9 m/s gives 3600*13.9/1000 =
                        // 50.04, shown as 50.
                        if (currentLocation.hasSpeed() && !(currentLocation.getSpeed() < 0.8333334f))
                            m_pNavSpeedometer.setText(String.format(Locale.US, "%d", (int)(3600*currentLocation.getSpeed()/1000)));
                        else
                            m_pNavSpeedometer.setText("0");
                    } else
                        m_pNavSpeedometer.setVisibility(View.GONE);

                    if (PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.show_nav_progress_bar_key), true)) {
                        // The only caller of calcDistancePassedPercentage, so progress advances at
                        // most once per GPS second.
                        int progress = calcDistancePassedPercentage();
                        m_pNavProgressBar.setProgress(progress);
                        m_pNavProgressBarText.setText(String.format(Locale.US, "%d%%", progress));
                    }
                    else {
                        m_pNavProgressBar.setVisibility(View.GONE);
                        m_pNavProgressBarText.setVisibility(View.GONE);
                    }
                }

                // Voice tracking without directions is fed only on the main trail, with the
                // current trail index and next-stop sequence.
                if (m_pVoiceDirectionsHandler != null && !m_bUsingByPass)
                    m_pVoiceDirectionsHandler.addLocationForNoDirections(currentLocation, m_LastIndexOnTrail, m_NextStopGTFSSeq);
                // After a touch the map stays where the user put it, only flattened, and the rest
                // of the tick, including the look-ahead redraw and voice directions, is skipped.
                if (isManualUpdateMap()) {
                    m_pMapHandler.setCameraTilt(0);
                    return currentLocation;
                }

                float zoom = m_pMapHandler.getCurrentZoom();
                float bearing = m_pMapHandler.getCurrentBearing();

                if (zoom < 8)   // if something went wrong and map is totally zoomed out...
                    zoom = NAV_MODE_ZOOM;

                // Stopped: the view flattens to tilt 0 at NAV_MODE_ZOOM once, since m_LastTilt
                // becomes 0 and the branch needs it nonzero; the current map bearing is kept.
                if (!isMooving(currentLocation)) {
                    m_bMoving = false;
                    if (m_LastTilt != 0 && (m_pLastAnimationTime == null || now.getTime() - m_pLastAnimationTime.getTime() >= CAMERA_ANIMATION_INTERVAL)) {
                        m_pLastAnimationTime = now;
                        m_LastTilt = 0;
                        m_pMapHandler.updateCameraPosition(0, bearing, NAV_MODE_ZOOM, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    }
                }
                else {
                    // Faster means a wider view: above 27.78 m/s (100 km/h) zoom 15, above 25 m/s
                    // (90 km/h) 15.5, above 19.44 m/s (70 km/h) 16, above 15.28 m/s (55 km/h) 17,
                    // else 18; for example 22 m/s gives 16.
                    if (currentLocation.getSpeed() > 27.777779f)
                        zoom = 15;
                    else if (currentLocation.getSpeed() > 25)
                        zoom = 15.5f;
                    else if (currentLocation.getSpeed() > 19.444445f) // 70km/h
                        zoom = 16;
                    else if (currentLocation.getSpeed() > 15.277778f)
                        zoom = 17;
                    else
                        zoom = NAV_MODE_ZOOM;
                    // While moving, the map rotates to the vehicle's course.
                    bearing = currentLocation.getBearing();
                    m_bMoving = true;
                    // Tilt 75 in portrait and 80 in any other orientation; it is stored so the
                    // stopped branch can flatten it later.
                    m_LastTilt = m_LastOrientation == Configuration.ORIENTATION_PORTRAIT ? 75 : 80;
                }
                // Redrawn on every tick that gets this far, moving or not; redrawLookAheadTrail
                // throttles itself.
                redrawLookAheadTrail(currentLocation);

                if (m_bMoving) {
                    // Animates at most every 1.5 s; ticks in between leave the camera still.
                    if (m_pLastAnimationTime == null || now.getTime() - m_pLastAnimationTime.getTime() >= CAMERA_ANIMATION_INTERVAL) {
                        m_pLastAnimationTime = now;
                        m_pMapHandler.updateCameraPosition(m_LastTilt, bearing, zoom, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    }
                    if (m_pVoiceDirectionsHandler != null)
                        m_pVoiceDirectionsHandler.playVoiceDirections(currentLocation, getRouteSpeedCameras());
                }
            }
        } else {
            // No usable fix: main-trail progress and the next-stop marker are reset, so the next
            // fix searches again from trail index 1.
            resetMainRouteData();
        }
        return currentLocation;
    }

    /**
     * Percentage of the main trail travelled, built up in steps: the route length is computed
     * once, each call adds only the metres from the last counted index to m_LastIndexOnTrail, and
     * a backward jump of the index, such as the reset to 1, restarts the count. For a 12,000 m
     * route with 3,000 m counted it returns 25. Any exception, including a zero route length in
     * the division, yields 0.
     */
    private int calcDistancePassedPercentage() {
        try {
            // Computed while still 0, so the 0 set in the constructor triggers it on the first
            // call.
            if (m_RouteDistance == 0)
                m_RouteDistance = (int) CLocationHandler.calcDistanceBetweenTrailIndexes(m_pTrailCoords, 0, m_pTrailCoords.size() - 1, 1000f * 1000000);
            int i_lastIndex = m_LastIndexOnTrail;
            // The index went back, as after resetMainRouteData, so the metres counted earlier no
            // longer apply.
            if (m_LastIndexOnTrail < m_LastIndexOnTrailForDist) {
                m_LastIndexOnTrailForDist = 0;
                m_LastCalculatedTripDistance = 0;
            }
            m_LastCalculatedTripDistance += (int) CLocationHandler.calcDistanceBetweenTrailIndexes(m_pTrailCoords, m_LastIndexOnTrailForDist, i_lastIndex, 1000f * 1000000);
            m_LastIndexOnTrailForDist = i_lastIndex;
            // Integer arithmetic truncates: 2,999 of 12,000 m gives 24.
            return m_LastCalculatedTripDistance * 100 / m_RouteDistance;
        }
        catch (Exception ex){
            return 0;
        }
    }

    /**
     * Sends the current location over the high-frequency socket when every gate passes, and also
     * opens and closes that socket. In order, it drops bypass locations unless D60 is stored and
     * drops debug-mode and predicted locations unless simulated reports are enabled. It then
     * closes the socket when the server interval is 0 or less, or when no location interval is
     * known outside simulation. A connection is opened on one call and used on later calls once
     * connected, so the first qualifying location after an open is not sent.
     */
    private void sendHFLocationUpdate(@NonNull CLLocation pLastHFLocation)
    {
        if (m_bUsingByPass && !CWhereBusApp.localStorageGetItem("D60", false))   // don't send updates while using bypasses unless D60 is turned on
            return;
        if (CWhereBusApp.DebugMode() && !ConstAndGlobals.HF_SIMULATED_LOCATIONS_REPORT_ENABLED)
            return;
        if (pLastHFLocation.isPredicted() && !ConstAndGlobals.HF_SIMULATED_LOCATIONS_REPORT_ENABLED)
            return;

        if (m_pHFLocationUpdateURL == null)
            return;          // high-frequency location updates are disabled

        if (m_HFLocationUpdateIntervalMilli <= 0) {
            // turn off
            closeHFLocationUpdateConnection();
            return;
        }

        // Outside simulation the server's location interval must be positive; until an entitlement
        // or vehicle-location response sets it, nothing is sent.
        if (!m_bSimulateRoute && (m_pLocationUpdateInterval == null || m_pLocationUpdateInterval == 0)) {
            // turn off
            closeHFLocationUpdateConnection();
            return;
        }

        // Simulation forces 15 s, which also sets the reopen delay below.
        if (m_bSimulateRoute)
            m_pLocationUpdateInterval = 15;

        // if we don't have any vehicle ref and we are using D56, then don't send location update
        Date now = new Date();
        // Needs a vehicle ref when D56 is stored and a known nonzero speed, so a vehicle at a
        // standstill sends nothing.
        if (pLastHFLocation != null 
                && (getVehicleRefForHFUpdate() != null || !CWhereBusApp.localStorageGetItem("D56", false)) 
                && pLastHFLocation.hasSpeed() 
                && pLastHFLocation.getSpeed() != 0) {
            if (m_pLastHFLocation != null) {
                // Both throttles must pass: with 10 m and 1,000 ms, 12 m after 800 ms is dropped
                // and 12 m after 1,200 ms is sent.
                if (pLastHFLocation.distanceTo(m_pLastHFLocation) < m_HFLocationUpdateMinDist)
                    return;     // only send position update if at least m_HFLocationUpdateMinDist meters have passed
                if (pLastHFLocation.getTime() < m_pLastHFLocation.getTime() + m_HFLocationUpdateIntervalMilli)
                    return;     // only send position update every at least m_HFLocationUpdateIntervalMilli milliseconds
            }

            if (m_pHFLocationUpdateConnection == null) {
                // Reopens only m_pLocationUpdateInterval seconds after the last close: with 15 s
                // and a close at t, no new socket before t + 15 s.
                if (m_pLocationUpdateSocketCloseTime == null || (now.getTime() - m_pLocationUpdateSocketCloseTime.getTime()) >= (m_pLocationUpdateInterval * 1000)) {

                    createHFLocationUpdateListener();
                    m_pHFLocationUpdateConnection = CHFLocationUpdateConnection.open(m_pActivity, m_pHFLocationUpdateURL, m_pHFLocationUpdateListener);
                    if (m_pHFLocationUpdateConnection != null)
                        m_pHFLocationUpdateConnection.connect();
                }
            }
            else if (m_pHFLocationUpdateConnection.isConnected()) {
                CTrailcorderFIX.Cmessage_HFVehicleLocationUpdateRequest req = new CTrailcorderFIX.Cmessage_HFVehicleLocationUpdateRequest();

                // Flag value 32 is set only for bypass reports.
                if (m_bUsingByPass)
                    req.setBaseQueryFlags(32);
                req.setLatitude(pLastHFLocation.getLatitude());
                req.setLongitude(pLastHFLocation.getLongitude());
                req.setRouteGTFSID(m_pNavigationRoute.getRouteGTFSID());
                req.setGPSTimestamp(pLastHFLocation.getTime());
                req.setVehicleRef(getVehicleRefForHFUpdate());
                if (pLastHFLocation.hasBearing())
                    req.setCourse((double) pLastHFLocation.getBearing());
                if (pLastHFLocation.hasSpeed())
                    req.setSpeedKPH(pLastHFLocation.getSpeed() * 3.6);

                m_pHFLocationUpdateConnection.sendFIXMsg(req);

                // Saved only after sending, so both throttles measure from the last sent location,
                // not the last one seen.
                m_pLastHFLocation = pLastHFLocation;
            }
        }
    }

    private String getVehicleRefForHFUpdate() {
        // Priority: the stored ref, then the voice handler's resolved ref, then a fixed string in
        // simulation; null when none applies.
        if (m_pVehicleRef != null)
            return m_pVehicleRef;
        else if (m_pVoiceDirectionsHandler != null && m_pVoiceDirectionsHandler.getResolvedVehicleRef() != null)
            return m_pVoiceDirectionsHandler.getResolvedVehicleRef();
        else if (m_bSimulateRoute)
            return "12345678";
        else
            return null;
    }

    private void createHFLocationUpdateListener()
    {
        // Created once and reused until closeHFLocationUpdateConnection clears it. A server
        // disconnect drops the connection, so a later qualifying location reopens it after the
        // delay; only messages of type 1287 are cast and handled as update responses.
        if (m_pHFLocationUpdateListener == null) {
            m_pHFLocationUpdateListener = new CHFLocationUpdateConnection.CHFLocationUpdateListener() {
                @Override
                public void onServerConnected() {
                }
                @Override
                public void onServerDisconnected() {
                    closeHFLocationUpdateConnection();
                }
                @Override
                public void onFIXMsgReceived(CTrailcorderFIX.Cmessage_Base pMsg) {
                    if (pMsg != null && pMsg.header().getMsgType() == 1287)
                        onHFVehicleLocationUpdateResponse((CTrailcorderFIX.Cmessage_HFVehicleLocationUpdateResponse)pMsg);
                }
            };
        }
    }

    private void onHFVehicleLocationUpdateResponse(@NonNull CTrailcorderFIX.Cmessage_HFVehicleLocationUpdateResponse pResp)
    {
        // The server can retune both high-frequency throttles on each response; an interval of 0
        // or less makes the next send close the socket.
        if (pResp.getHFUpdateIntervalMilli() != null)
            m_HFLocationUpdateIntervalMilli = pResp.getHFUpdateIntervalMilli();

        if (pResp.getHFMinDistForUpdate() != null)
            m_HFLocationUpdateMinDist = pResp.getHFMinDistForUpdate();

        // A non-empty notification text is queued for display.
        if (pResp.getNotificationText() != null && pResp.getNotificationText().length() > 0)
            enqueueServerNotification(pResp.getNotificationText(), pResp.getDisplayDurationMilli(), 0);
    }

    /**
     * Shows a server notification through the voice handler once it can post one, retrying on the
     * main looper every second. retriesCount counts from 0 and the last retry runs at 100, so a
     * notification gets 101 attempts over about 101 s before it is dropped.
     */
    private void enqueueServerNotification(@NonNull String pNotificationText, Integer pDisplayDurationMilli, int retriesCount)
    {
        if (m_pVoiceDirectionsHandler != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_pVoiceDirectionsHandler != null) {
                        if (m_pVoiceDirectionsHandler.canPostServerNotification()) {
                            m_pVoiceDirectionsHandler.onNotificationFromServer(pNotificationText, pDisplayDurationMilli);
                        } else if (retriesCount < 100) {
                            enqueueServerNotification(pNotificationText, pDisplayDurationMilli, retriesCount + 1);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Forgets the connection and its listener and records the close time that delays reopening;
     * listeners are detached only when one was set, and the call does nothing without a
     * connection.
     */
    private void closeHFLocationUpdateConnection()
    {
        if (m_pHFLocationUpdateConnection != null) {
            if (m_pHFLocationUpdateListener != null)
                m_pHFLocationUpdateConnection.removeAllListeners();
            m_pHFLocationUpdateListener = null;
            m_pHFLocationUpdateConnection = null;
            m_pLocationUpdateSocketCloseTime = new Date();
        }
    }

    /**
     * Moving means a speed above 0.2777778 m/s (1 km/h), except within 10 m of the last slow fix.
     * After a slow fix at A, a fix at 2 m/s 6 m from A still counts as stopped, while one 15 m
     * away counts as moving; the anchor moves only on slow fixes.
     */
    private boolean isMooving(@NonNull CLLocation pCurrentLocation)
    {
        boolean hasSpeed = pCurrentLocation.hasSpeed()&&pCurrentLocation.getSpeed()>.2777778f;
        if (!hasSpeed)
            m_pLastNotMovingLocation = pCurrentLocation;
        else if (m_pLastNotMovingLocation != null && m_pLastNotMovingLocation.distanceTo(pCurrentLocation)<10)
            return false;
        return hasSpeed;
    }

    final private void moveMyLocationMarker(CLLocation currentLocation)
    {
        // Every marker update, including icon-only refreshes with null, goes through here with the
        // current m_pMarkerMovingImage.
        m_pMapHandler.showMyLocationMarker(currentLocation, m_pMarkerMovingImage);
    }

    /**
     * The navigation loop body, started by startNavigation and re-armed after each tick; it ends
     * without stopping navigation when the activity is not active or navigation is off, and
     * resumeNavigation restarts it through startNavigation.
     */
    private void onNavModeUpdateTimer()
    {
        // Navigation is not stopped here; the loop just ends until startNavigation calls it again.
        // stopNavigation does not cancel timer NAV_MODE_UPDATE_INTERVAL_TIMER_CODE, so the loop
        // ends through the m_bNavigating check.
        if (m_pActivity.getState() != CRalvirexActivity.TActivityState.active)
            return;
        if (!m_bNavigating)
            return;

        // With no location, the next attempt comes after 2000 ms instead of the normal 100 ms.
        // Both branches use timer id NAV_MODE_UPDATE_INTERVAL_TIMER_CODE.
        if (updateToNewLocation() == null) {
            m_pActivity.replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
                @Override
                public void onTimeout(int timeoutId) {
                    onNavModeUpdateTimer();
                }
            }, 2000, ConstAndGlobals.NAV_MODE_UPDATE_INTERVAL_TIMER_CODE);
        }
        else {
            m_pActivity.replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
                @Override
                public void onTimeout(int timeoutId) {
                    onNavModeUpdateTimer();
                }
            }, NAVIGATION_MODE_UPDATE_INTERVAL, ConstAndGlobals.NAV_MODE_UPDATE_INTERVAL_TIMER_CODE);
        }
    }

    /**
     * Returns the location to navigate by, or null. In simulation the fix is replaced by the next
     * trail point, walking each bypass trail before returning to the main one. Fixes without
     * accuracy, or with accuracy worse than getMinimumAccuracy, are rejected. While the manager
     * keeps returning the same fix (same elapsed-realtime stamp) and the vehicle was fast, a
     * predicted location is projected along the last bearing; any exception gives null.
     */
    public CLLocation getCurrentLocation(boolean bSimulateIfNoGPS)
    {
        try {
            CLLocation l = m_pLocationManager.getCurrentLocation(true);

            if (m_bSimulateRoute) {
                ArrayList<CLLocation> trailCoords = m_pTrailCoords;
                if (m_pVoiceDirectionsHandler != null) {
                    ArrayList<CVoiceDirectionsHandler.CNavigationRoute> byPassTrails = m_pVoiceDirectionsHandler.getBypassRoutes();
                    // Bypass trails are walked in list order; -1 marks a fresh simulation and
                    // restarts all simulated indexes at the first bypass.
                    if (byPassTrails != null && byPassTrails.size() > 0 && m_SimulatedBypassIndexToUse < byPassTrails.size()) {
                        if (m_SimulatedBypassIndexToUse < 0) {
                            m_SimulatedBypassIndexToUse = 0;
                            m_LastSimulatedIndexOnBypassTrail = 0;
                            m_SimulatedRouteIndex = 0;
                            m_pLastSimulatedLocation = null;
                        }
                        trailCoords = byPassTrails.get(m_SimulatedBypassIndexToUse).m_pTrailCoords;
                        // Within 5 points of a bypass end, the next bypass is selected and this
                        // tick uses the main trail from index 0.
                        if (m_SimulatedRouteIndex >= trailCoords.size() - 5) {
                            m_SimulatedBypassIndexToUse++;
                            m_SimulatedRouteIndex = 0;
                            trailCoords = m_pTrailCoords;
                        }
                    }
                }
                l = fetchNextSimulatedLocation(trailCoords, l);
            }

            // With the default 20 m, a fix reporting 25 m accuracy is rejected.
            if (l == null || !l.hasAccuracy() || l.getAccuracy() > getMinimumAccuracy()) {
                return null;
            }
            else if (bSimulateIfNoGPS && m_pLastKnownLocation != null && m_pLastKnownLocation.getElapsedRealtimeNanos() == l.getElapsedRealtimeNanos() && l.hasSpeed() && m_pLastKnownLocation.hasSpeed() && m_pLastKnownLocation.hasBearing() && l.hasBearing() &&
                !(l.getSpeed() < 8.333333f) && !(m_pLastKnownLocation.getSpeed() < 5.5555553f) ) {
                // Dead reckoning needs a fast stale fix (current speed at least 8.33 m/s and last
                // at least 5.56 m/s, that is 30 and 20 km/h) with bearings. Age is measured from
                // the real fix kept in m_pLastKnownLocation, so predictions stop once it is older
                // than getMaxNoGPSMilli (default 5,000 ms).
                long diff = (SystemClock.elapsedRealtimeNanos() - m_pLastKnownLocation.getElapsedRealtimeNanos()) / 1000000;
                if (diff > getMaxNoGPSMilli())
                    return null;
                // Metres are speed × ms / 1000, so 15 m/s stale for 2,000 ms puts the prediction
                // 30 m ahead.
                float distance = m_pLastKnownLocation.getSpeed() * diff / 1000;
                CLLocation pRetLoc = m_pLastKnownLocation.destinationPoint(m_pLastKnownLocation.getBearing(), distance);
                pRetLoc.setAccuracy(m_pLastKnownLocation.getAccuracy());
                pRetLoc.setBearing(m_pLastKnownLocation.getBearing());
                pRetLoc.setSpeed(m_pLastKnownLocation.getSpeed());
                pRetLoc.setTime(m_pLastKnownLocation.getTime() + diff);
                // Marked predicted so updateToNewLocation only moves the marker and the
                // high-frequency report normally drops it.
                pRetLoc.setPredicted(true);
                return pRetLoc;
            } else {
                // Only real fixes become the dead-reckoning base.
                m_pLastKnownLocation = l;
                return l;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private long getMaxNoGPSMilli(){
        // Read once from the server dictionary (default 5,000 ms) and cached; a dictionary
        // replaced later does not change a value already cached.
        if (m_MaxNoGPSMilli <= 0)
            m_MaxNoGPSMilli = m_pNavigationColorsDict.optLong("maxNoGPSMilli", 5000);
        return m_MaxNoGPSMilli;
    }

    private int getMinimumAccuracy(){
        // Cached in the same way, with a default of 20 m.
        if (m_MinimumAccuracy <= 0)
            m_MinimumAccuracy = m_pNavigationColorsDict.optInt("minimumAccuracyMeters", 20);
        return m_MinimumAccuracy;
    }

    /**
     * Produces the next simulated location from trailCoords, keeping simulated speed between 30
     * and 50 km/h. Points under 1 m from the last simulated one, or ones giving under 8.33 m/s,
     * are skipped so a farther point is tried. If the next point would need more than 13.89 m/s,
     * the last point is projected forward at its own speed and the index stays, so with the last
     * point 0.2 s old a point 2 m ahead (10 m/s) is taken and one 4 m ahead (20 m/s) is replaced
     * by a projection. Trail points are updated in place with time, accuracy 2, speed and bearing,
     * and once the trail is used up the GPS fix is returned.
     */
    private CLLocation fetchNextSimulatedLocation(ArrayList<CLLocation> trailCoords, CLLocation locationFromGPS) {
        if (trailCoords != null && m_SimulatedRouteIndex < (trailCoords.size()-1)) {
            CLLocation l = trailCoords.get(m_SimulatedRouteIndex);
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            l.setAccuracy(2);
            l.setTime(new Date().getTime());
            if (m_pLastSimulatedLocation != null) {
                float dist = m_pLastSimulatedLocation.distanceTo(l);
                if (dist < 1) {
                    m_SimulatedRouteIndex += 1;
                    return fetchNextSimulatedLocation(trailCoords, locationFromGPS);
                }
                float timeDiff = (l.getTime() - m_pLastSimulatedLocation.getTime()) / 1000.0f; // seconds
                // Zero or negative elapsed time repeats the last point.
                if (!(timeDiff > 0))
                    return m_pLastSimulatedLocation;
                float curSpeed = dist / timeDiff;
                if (curSpeed > 13.888889f) { // 50 km/h in m/s
                    long diff = (SystemClock.elapsedRealtimeNanos() - m_pLastSimulatedLocation.getElapsedRealtimeNanos()) / 1000000;
                    float distance = m_pLastSimulatedLocation.getSpeed() * diff / 1000;
                    CLLocation pRetLoc = m_pLastSimulatedLocation.destinationPoint(m_pLastSimulatedLocation.getBearing(), distance);
                    pRetLoc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    pRetLoc.setAccuracy(m_pLastSimulatedLocation.getAccuracy());
                    pRetLoc.setBearing(m_pLastSimulatedLocation.getBearing());
                    pRetLoc.setSpeed(m_pLastSimulatedLocation.getSpeed());
                    pRetLoc.setTime(m_pLastSimulatedLocation.getTime() + diff);
                    return pRetLoc;
                } else if (curSpeed < 8.333333f) { // 30 km/h in m/s
                    m_SimulatedRouteIndex += 1;
                    return fetchNextSimulatedLocation(trailCoords, locationFromGPS);
                }
                l.setSpeed(curSpeed);
                l.setBearing(m_pLastSimulatedLocation.bearingTo(l));
            }
            m_pLastSimulatedLocation = l;
            m_SimulatedRouteIndex += 1;
            return l;
        }
        return locationFromGPS;
    }

    /**
     * Look-ahead target length: at 15.28 m/s (55 km/h) or faster it is the distance covered in 30
     * s, so 20 m/s gives 600 m; slower, or without speed, it is 300 m.
     */
    private float maxLookAheadTrailLength(CLLocation pCurrentLocation)
    {
        final int MAX_LOOK_AHEAD_TIME_MILLI = 30000;
        if (pCurrentLocation != null && pCurrentLocation.hasSpeed() && !(pCurrentLocation.getSpeed() < 15.277778f))
            return pCurrentLocation.getSpeed() * MAX_LOOK_AHEAD_TIME_MILLI / 1000;
        else
            return DEFAULT_MAX_LOOK_AHEAD_TRAIL_LENGTH;
    }

    /**
     * Redraws the dotted trail ahead of the vehicle and, on the way, tracks the vehicle on the
     * main or bypass trail, detects it leaving the route, and decides when to refresh the
     * next-stop marker. The polyline grows in steps: each call extends it until it exceeds the
     * previous length plus a fifth of the target, so a 300 m target passes about 60, 120, 180 m
     * and on. Once it reaches the target, redraws wait 2 s and then restart from 0, and only that
     * timed redraw updates the next-stop marker.
     */
    private void redrawLookAheadTrail(@NonNull CLLocation pCurrentLocation)
    {
        Date now = new Date();
        boolean bRedrawLookAhead = false;
        if (m_pTrailCoords == null)
            return;
        // Only a full-length trail is throttled; shorter trails, such as near the route end, are
        // recomputed every tick.
        if (m_pLookAheadTrail != null && m_LastLookAheadTrailLength >= maxLookAheadTrailLength(pCurrentLocation)) {
            if (m_LastLookAheadDrawTime != null) {
                if (now.getTime() - m_LastLookAheadDrawTime.getTime() > 2000) {
                    bRedrawLookAhead = true;
                    m_LastLookAheadTrailLength = 0;
                    m_LastLookAheadDrawTime = now;
                } else
                    return;
            } else
                m_LastLookAheadDrawTime = now;

        }


        int lastIndexOnTrail = m_LastIndexOnTrail;
        ArrayList<CLLocation> trailCoords = m_pTrailCoords;

        ArrayList<Float> minLocDist = new ArrayList<>();
        // Cleared first so a failed bypass lookup leaves the voice handler on the main route.
        if (m_pVoiceDirectionsHandler != null)
            m_pVoiceDirectionsHandler.setCurrentNavigationRoute(null);
        CVoiceDirectionsHandler.CNavigationRoute navRoute = null;
        try {
            // On a bypass, its own trail is searched from its own last index.
            if (m_bUsingByPass) {
                navRoute = m_pVoiceDirectionsHandler.getBypassRoutes().get(m_BypassIndexToUse);
                trailCoords = navRoute.m_pTrailCoords;
                lastIndexOnTrail = m_LastIndexOnBypassTrail;
                m_pVoiceDirectionsHandler.setCurrentNavigationRoute(navRoute);
            }
        } catch (Exception ignore){
            // Any failure, such as a stale bypass index, falls back to the main trail.
            trailCoords = m_pTrailCoords;
            lastIndexOnTrail = m_LastIndexOnTrail;
            navRoute = null;
            if (m_pVoiceDirectionsHandler != null)
                m_pVoiceDirectionsHandler.setCurrentNavigationRoute(null);
        }
        // Nearest trail index searched from lastIndexOnTrail; minLocDist receives the distance in
        // metres as its first element.
        int i = CVoiceDirectionsHandler.findNearestIndexOnRoute(trailCoords, lastIndexOnTrail, pCurrentLocation, minLocDist);
        // More than 50 m off the trail being followed: switch between main and bypass if possible,
        // otherwise handle leaving the route.
        if (minLocDist.size() > 0 && minLocDist.get(0) > 50) {
            if (m_bUsingByPass) {
                if (!isOnRouteBypass(pCurrentLocation))
                    m_bUsingByPass = false;
                return;
            }
            else if (isOnRouteBypass(pCurrentLocation)) {
                m_bUsingByPass = true;
                return;
            }
            else {
                // current location not near main route
                if (m_bNearEndOfRoute) {
                    // near the end of the route - refresh the route
                    if (m_pRouteNavigationListener != null)
                        m_pRouteNavigationListener.onRefreshRouteID(pCurrentLocation);
                }
                else if (minLocDist.get(0) > 200) {
                    // too far away from current route
                    resetMainRouteData();
                    // More than 200 m off resets progress and, when the next stop index lies
                    // between 1 and the last stop, has the listener offer navigation back to that
                    // stop.
                    if (m_pRouteNavigationListener != null && m_pRouteStops != null && m_LastNextStopIndex > 0 && m_LastNextStopIndex < m_pRouteStops.size()) {
                        CMapStop stop = m_pRouteStops.get(m_LastNextStopIndex);
                        m_pRouteNavigationListener.enableNavigationToFirstStop(false, null, null, stop.getLatitude(), stop.getLongitude(), stop.getName());
                    }
                    return;       // wait for next location update
                }
                // else: not near route but not far enough to mark as having left it
            }
        } else if (m_bUsingByPass && navRoute != null && i >= trailCoords.size()-6){
            resetMainRouteData();
            if (i >= trailCoords.size()-3) {
                m_pVoiceDirectionsHandler.removeObsoleteByPass(navRoute);
                trailCoords = m_pTrailCoords;
                i = m_LastIndexOnTrail;
            }
        }

        // Clears any first-stop prompt on every tick that reaches drawing.
        m_pRouteNavigationListener.enableNavigationToFirstStop(false, null, null, null, null, null);

        // draw look-ahead trail
        CLLocation lastLocation = trailCoords.get(i);
        ArrayList<LatLng> additionalTrailCoords = new ArrayList<LatLng>();
        additionalTrailCoords.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        float length = 0;
        boolean bAtEndOfRoute = true;
        // Collects points from the nearest index forward until the length passes the previous
        // length plus a fifth of the target; if the trail ends first, bAtEndOfRoute stays true.
        for (int j = i + 1; j < trailCoords.size(); ++j) {
            CLLocation nextLocation = trailCoords.get(j);
            additionalTrailCoords.add(new LatLng(nextLocation.getLatitude(), nextLocation.getLongitude()));
            length += nextLocation.distanceTo(lastLocation);
            if (length > m_LastLookAheadTrailLength + maxLookAheadTrailLength(pCurrentLocation) / 5) {
                // long enough
                bAtEndOfRoute = false;
                break;
            }
            lastLocation = nextLocation;
        }
        // Near the end only on the main trail with 50 m or less left; this makes leaving the route
        // call onRefreshRouteID instead of resetting.
        if (!m_bUsingByPass && bAtEndOfRoute && length <= 50)
            m_bNearEndOfRoute = true;
        else
            m_bNearEndOfRoute = false;

        m_LastLookAheadTrailLength = length;
        // The selected bypass index, not m_bUsingByPass, decides which position is stored.
        if (m_BypassIndexToUse < 0)
            m_LastIndexOnTrail = i;
        else
            m_LastIndexOnBypassTrail = i;

        // Next-stop tracking runs only on the timed 2-second redraw and only on the main trail.
        if (bRedrawLookAhead && !m_bUsingByPass)
            resetNextStopMarkerIcon(pCurrentLocation);

        try {
            if (m_pLookAheadTrail != null) {
                m_pLookAheadTrail.setPoints(additionalTrailCoords);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (m_pLookAheadTrail == null) {

                PolylineOptions pl = new PolylineOptions();
                pl.addAll(additionalTrailCoords);
                m_pLookAheadTrail = m_pMapHandler.addPolyline(pl);
                m_pLookAheadTrail.setZIndex(2000f);
                m_pLookAheadTrail.setTag("LookAhead");
                m_pLookAheadTrail.setPattern(ConstAndGlobals.LOOK_AHEAD_PATTERN_DOTTED);
                // Width in pixels from density and multiplier with integer division: 420 dpi × 2 ×
                // 4 / 100 = 33.
                m_pLookAheadTrail.setWidth(m_DensityDPI*m_LookAheadTrailWidthMultiplier*4/100);
            }
            // Colour is set on every call so a night-mode toggle shows on the next redraw.
            if (m_bNightMode)
                m_pLookAheadTrail.setColor(m_pNavigationColorsDict.optInt("nightModeLookAheadTrailColor", Color.BLUE));
            else
                m_pLookAheadTrail.setColor(m_pNavigationColorsDict.optInt("lookAheadTrailColor", Color.WHITE));
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed creation or styling drops the reference, so the next call creates a new
            // polyline.
            m_pLookAheadTrail = null;
        }
    }
    
    /**
     * Restarts main-trail tracking at index 1, forgets the next stop (hiding its info window
     * without restoring its icon) and resets the voice handler's main-route steps. It runs on a
     * tick without a fix, on leaving the route by more than 200 m and on reaching a bypass end.
     */
    private void resetMainRouteData()
    {
        m_LastIndexOnTrail = 1;
        m_LastUpdateVehicleLocationStopIndex = 0;
        m_pNextStopMarkerLastLocation = null;
        if (m_pNextStopMarker != null) {
            m_pNextStopMarker.hideInfoWindow();
            m_pNextStopMarker = null;
        }
        if (m_pVoiceDirectionsHandler != null)
            m_pVoiceDirectionsHandler.resetMainNavigationRouteSteps();
    }

    /**
     * Reports whether the location is within 50 m of a bypass trail from the voice handler and
     * records which bypass and where. With none selected it scans each bypass from its start and
     * takes the first match; with one selected it keeps it only while the last index is more than
     * 5 points before its end and the location is still within 50 m. Any other outcome, or an
     * exception, clears both bypass indexes to -1.
     */
    private boolean isOnRouteBypass(CLLocation pLocation)
    {
        try {
            if (m_pVoiceDirectionsHandler != null) {
                ArrayList<CVoiceDirectionsHandler.CNavigationRoute> navigationRoutes = m_pVoiceDirectionsHandler.getBypassRoutes();
                if (navigationRoutes != null && navigationRoutes.size() > 0) {
                    ArrayList<Float> minLocDistance = new ArrayList<>();
                    if (m_BypassIndexToUse < 0) {
                        for (int i = 0; i < navigationRoutes.size(); ++i) {
                            int j = CVoiceDirectionsHandler.findNearestIndexOnRoute(navigationRoutes.get(i).m_pTrailCoords, 0, pLocation, minLocDistance);
                            if (minLocDistance.size() > 0 && minLocDistance.get(0) < 50) {
                                m_LastIndexOnBypassTrail = j;
                                m_BypassIndexToUse = i;
                                return true;
                            }
                        }
                    } else if (m_BypassIndexToUse < navigationRoutes.size()){
                        // A -1 left by an earlier miss becomes 0, so the search starts at the
                        // trail beginning.
                        if (m_LastIndexOnBypassTrail < 0) {
                            m_LastIndexOnBypassTrail = 0;
                        }
                        CVoiceDirectionsHandler.CNavigationRoute navRoute = navigationRoutes.get(m_BypassIndexToUse);
                        ArrayList<CLLocation> trailCoords = navRoute.m_pTrailCoords;
                        if (m_LastIndexOnBypassTrail < trailCoords.size()-5) {
                            int j = CVoiceDirectionsHandler.findNearestIndexOnRoute(trailCoords, m_LastIndexOnBypassTrail, pLocation, minLocDistance);
                            if (minLocDistance.size() > 0 && minLocDistance.get(0) < 50) {
                                m_LastIndexOnBypassTrail = j;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ignore){

        }
        m_LastIndexOnBypassTrail = -1;
        m_BypassIndexToUse = -1;
        return false;
    }

    /**
     * Updates which stop marker shows as the next stop and reports stop progress to the server; it
     * runs from redrawLookAheadTrail's timed redraws on the main trail. At a standstill (speed
     * exactly 0) it looks for a stop at the current trail index or within 50 m and reports that
     * stop. Otherwise the first stop with a sequence above 1 whose trail index lies ahead becomes
     * the next stop; a change restores the old marker and reports it, and an unchanged stop gets a
     * throttled progress report.
     */
    private void resetNextStopMarkerIcon(CLLocation pLocation) {
        // make the bus stop the vehicle has just reached into the "next stop" icon
        try {
            if (m_pBusStopsMarkers != null) {
                if (pLocation.getSpeed() == 0f){
                    // The scan starts at the last reported stop, so stops already reported are not
                    // revisited.
                    for (int i = m_LastUpdateVehicleLocationStopIndex; i < m_pBusStopsMarkers.size(); ++i) {
                        Marker m = m_pBusStopsMarkers.get(i);
                        if (m != null) {
                            CMapStop stop = m_pRouteStops.get(((CRouteStopMarkerTag) m.getTag()).m_StopIndex);
                            CLLocation stopLocation = new CLLocation(stop.getLatitude(), stop.getLongitude());
                            if (stop.getIndexOnTrail() == m_LastIndexOnTrail || stopLocation.distanceTo(pLocation) <= 50) {
                                int stopIndex = ((CRouteStopMarkerTag)m.getTag()).m_StopIndex;
                                sendUpdateVehicleLocationRequest(stopIndex, pLocation, false);
                                fetchInterStopsBumpsInfo(stopIndex);
                                // The stop after the one reached becomes the target for off-route
                                // navigation.
                                m_LastNextStopIndex = stopIndex+1;
                                break;
                            }
                        }
                    }
                    return;
                }
                if (CWhereBusApp.DebugMode())
                    Log.d(TAG, String.format(Locale.US, "last update vehicle location index = %d", m_LastUpdateVehicleLocationStopIndex));

                for (int i = m_LastUpdateVehicleLocationStopIndex; i < m_pBusStopsMarkers.size(); ++i) {
                    Marker m = m_pBusStopsMarkers.get(i);
                    if (m != null) {
                        CMapStop stop = m_pRouteStops.get(((CRouteStopMarkerTag) m.getTag()).m_StopIndex);
                        // Skips the first stop (sequence 1 or less) and stops at or behind the
                        // vehicle's trail index.
                        if (stop.getGTFSSeq() <= 1 || stop.getIndexOnTrail() <= m_LastIndexOnTrail)
                            continue;
                        if (CWhereBusApp.DebugMode())
                            Log.d(TAG, String.format(Locale.US, "next stop seq = %d , trail index = %d, last index on trail=%d", stop.getGTFSSeq(), stop.getIndexOnTrail(), m_LastIndexOnTrail));
                        if (!m.equals(m_pNextStopMarker)) {
                            // The previous next-stop marker gets back its full name, stop ID
                            // snippet and normal icon, and its stop is reported with the location
                            // saved when it was chosen.
                            if (m_pNextStopMarker != null) {
                                CMapStop nextStop = m_pRouteStops.get(((CRouteStopMarkerTag) m_pNextStopMarker.getTag()).m_StopIndex);
                                m_pNextStopMarker.setTitle(nextStop.getFullName());
                                m_pNextStopMarker.setSnippet(nextStop.getGTFSStopID());
                                m_pNextStopMarker.hideInfoWindow();
                                m_pNextStopMarker.setIcon(m_pMapHandler.getNavigationBusStopMapIcon(true));
                                sendUpdateVehicleLocationRequest(((CRouteStopMarkerTag)m_pNextStopMarker.getTag()).m_StopIndex, m_pNextStopMarkerLastLocation, false);
                            }
                            // Info-window style depends on whether pickup and drop-off are allowed
                            // at the new stop.
                            m_pMapHandler.setInfoWindowWithLargeTitle(stop.m_pPickUpAllowed, stop.m_pDropOffAllowed);
                            m_pNextStopMarker = m;
                            m_pNextStopMarker.setSnippet(m_pActivity.getString(R.string.next_stop_title));
                            String floorAndDocText = getFloorAndDocText(stop);
                            if (floorAndDocText != null && floorAndDocText.length() > 0) {
                                // Floor and dock details go on a second title line.
                                m_pNextStopMarker.setTitle(stop.getName() + "\n" + floorAndDocText);
                            }
                            else
                                m_pNextStopMarker.setTitle(stop.getName());

                            m_pNextStopMarker.setIcon(m_pMapHandler.getNavigationNextBusStopMapIcon());
                            // The redraw time is kept so the icon is set once more 5 s later.
                            m_pNextStopIconRedrawTime = new Date();
                            if (PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.driver_mode_show_next_stop_notification_key), true))
                                m_pNextStopMarker.showInfoWindow();

                            m_NextStopIndexOnTrail = stop.getIndexOnTrail();
                            m_NextStopGTFSSeq = stop.getGTFSSeq();
                            m_LastNextStopIndex = ((CRouteStopMarkerTag)m_pNextStopMarker.getTag()).m_StopIndex;
                            m_pNextStopMarkerLastLocation = pLocation;
                            if (m_pVoiceDirectionsHandler != null)
                                m_pVoiceDirectionsHandler.setNextStop(stop);

                            // Bumps are fetched for the segment that ends at the new next stop,
                            // that is, starting from the stop before it.
                            fetchInterStopsBumpsInfo(((CRouteStopMarkerTag) m_pNextStopMarker.getTag()).m_StopIndex -1);
                        } else {
                            // Re-applies the next-stop icon once, 5 s after it was set, and then
                            // clears the time.
                            if (m_pNextStopMarker != null && m_pNextStopIconRedrawTime != null && m_pNextStopIconRedrawTime.getTime() + 5000 < new Date().getTime()) {
                                m_pNextStopMarker.setIcon(m_pMapHandler.getNavigationNextBusStopMapIcon());
                                m_pNextStopIconRedrawTime = null;
                            }
                            m_pNextStopMarkerLastLocation = pLocation;
                            // Same stop index as last reported, so this report goes out only after
                            // the server interval.
                            sendUpdateVehicleLocationRequest(m_LastUpdateVehicleLocationStopIndex, pLocation, false);
                        }
                        break;
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Joins floor and dock labels, each already starting with a space, with one more space between
     * them, so with both present the dock part follows two spaces; with neither it returns an
     * empty string.
     */
    private String getFloorAndDocText(CMapStop pStop) {
        String floorText = "";
        if (pStop.getGTFSFloor() != null && pStop.getGTFSFloor().length() > 0){
            floorText = " " + m_pActivity.getString(R.string.gtfs_floor_colon) + pStop.getGTFSFloor();
        }

        String dockText = "";
        if (pStop.getGTFSDock() != null && pStop.getGTFSDock().length() > 0){
            dockText = " "+m_pActivity.getString(R.string.gtfs_dock_colon)+pStop.getGTFSDock();
        }

        String RetText = "";

        if (floorText.length() > 0) {
            RetText += floorText;
            if (dockText.length() > 0) {
                RetText += " ";
                RetText += dockText;
            }
        }
        else if (dockText.length() > 0){
            RetText += dockText;
        }
        return RetText;
    }

    /**
     * Button handler: resets the button to its inactive look and hides the session controls, then
     * stops a running session or starts one. A start calls startNavigation at once when driver
     * mode is already enabled and always asks the server for navigation parameters, whose response
     * can start the session or stop it. m_pNavigationRoute must already be set for that request.
     */
    public void toggleNavigationMode(boolean bWasTriggeredByUser) {
        try {
            m_pNavigationBtn.setVisibility(View.VISIBLE);
            View activeBg = m_pNavigationBtn.findViewById(R.id.navigation_btn_active_bg);
            activeBg.setVisibility(View.GONE);
            m_pNavigationIcon.setImageTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.turquoise_blue)));
            m_pNavigationIcon.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.white)));
            m_pPurchaseInfoBtn.setVisibility(View.GONE);

            m_pNightModeBtn.setVisibility(View.GONE);
            m_pSettingsBtn.setVisibility(View.GONE);
            m_pVoiceDirectionOffBtn.setVisibility(View.GONE);
            m_pVoiceDirectionOnBtn.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (m_bNavigating)
            stopNavigation(bWasTriggeredByUser);
        else {
            if (CRalvirexBillingImpl.isDriverModeEnabled())
                startNavigation();
            validateDriverEntitlementAndStartNavigation(m_pNavigationRoute.getRouteID());
        }
    }

    /**
     * Requests navigation parameters for the route, sending the current position when available
     * (also as the from-position in debug mode), vehicle type 4, the purchases dictionary and the
     * stored camera-list hash. Only responses of type 1274 are handled, and failures are ignored,
     * so a session started locally keeps running.
     */
    private void validateDriverEntitlementAndStartNavigation(Long routeID) {
        CTrailcorderFIX.Cmessage_GetRouteNavigationParamsRequest pRequest = new CTrailcorderFIX.Cmessage_GetRouteNavigationParamsRequest();
        try {
            if (m_pLocationManager != null) {
                CLLocation currentLocation = m_pLocationManager.getCurrentLocation(true);
                if (currentLocation != null) {
                    pRequest.setLatitude(currentLocation.getLatitude());
                    pRequest.setLongitude(currentLocation.getLongitude());

                    if (CWhereBusApp.DebugMode()) {
                        pRequest.setLatitudeFrom(currentLocation.getLatitude());
                        pRequest.setLongitudeFrom(currentLocation.getLongitude());
                    }
                }
            }
        }
        catch (Exception ignore){

        }
        CDictionary purchasesInfoDict = CRalvirexBillingImpl.getPurchasesDict();

        pRequest.setRouteID(routeID);
        pRequest.setVehicleType(4);
        pRequest.setPurchaseInfo(purchasesInfoDict.toString());
        pRequest.setCamerasLocationsHash(CWhereBusApp.localStorageGetItem("camerasLocationsHashKey", ""));

        CServerFE.submitFIXRequest(new CServerFEDelegate() {
            @Override
            public void onServerResponse(CServerFE pServerFE, CDictionary endPoints, CTrailcorderFIX.Cmessage_Base pFIXMsg) throws JSONException {
                if (pFIXMsg.header().getMsgType() == 1274)
                    onGetRouteNavigationParamsResponse((CTrailcorderFIX.Cmessage_GetRouteNavigationParamsResponse) pFIXMsg);
            }

            @Override
            public void onServerRequestFailed(CServerFE pServerFE, CDictionary endPoints) {

            }
        }, pRequest);
    }

    /**
     * Applies the server's decision. When navigation is enabled it stores driver mode, the
     * location interval, the camera list with its hash, the trip record ID, colours, vehicle ref
     * and departure time, passes the response to the voice handler, may prompt once to drive to
     * the first stop, and starts navigation if it is not running. When disabled it turns driver
     * mode off and stops; either way a non-empty subscription-info URL opens in a web-view screen.
     */
    private void onGetRouteNavigationParamsResponse(@NonNull CTrailcorderFIX.Cmessage_GetRouteNavigationParamsResponse pResp)
    {
        if (pResp.getNavigationEnabled() != null && pResp.getNavigationEnabled()) {
            CRalvirexBillingImpl.enableDriverMode(true);
            // May be null, which stops per-stop reports and, outside simulation, high-frequency
            // reports.
            m_pLocationUpdateInterval = pResp.getLocationUpdateIntervalSeconds();
            // List and hash are stored together, so the hash sent with the next request matches
            // the stored list.
            if (pResp.getCamerasLocations() != null && pResp.getCamerasLocationsHash() != null) {
                CWhereBusApp.localStorageStoreItem("camerasLocationsHashKey", pResp.getCamerasLocationsHash());
                CWhereBusApp.localStorageStoreItem("camerasLocationsKey", pResp.getCamerasLocations());
            }
            if (pResp.getDriverTripRecID() != null)
                m_pDriverTripRecID = pResp.getDriverTripRecID();
            else
                m_pDriverTripRecID = null;

            if (pResp.getNavigationColors() != null) {
                try {
                    // A parse error keeps the previous dictionary.
                    m_pNavigationColorsDict = new CDictionary(pResp.getNavigationColors());
                }
                catch (JSONException ignore) {}
            }
            // A ref from the server turns off the bus-info lookup; without one,
            // sendUpdateVehicleLocationRequest tries the current bus info.
            if (pResp.getVehicleRef() != null){
                m_pVehicleRef = pResp.getVehicleRef();
                m_bUseBusInfo = false;
            }
            else
                m_bUseBusInfo = true;
            if (pResp.getAimedDepartureTime() != null)
                m_AimedDepartureTimeMilli = pResp.getAimedDepartureTime().getTime();
            if (m_pVoiceDirectionsHandler != null){
                m_pVoiceDirectionsHandler.onGetRouteNavigationParamsResponse(pResp);
                // Prompts once when the first trail point is over 500 m away;
                // distanceFromRouteStart returns -1 when it cannot tell, which never prompts.
                if (!m_bPromptedForPreRouteNavigation && distanceFromRouteStart() > 500 && m_pRouteNavigationListener != null) {
                    m_pRouteNavigationListener.enableNavigationToFirstStop(m_pVoiceDirectionsHandler.hasPreRouteNavigation(), m_pNavigationRoute.getStops().get(0).getLatitude(),m_pNavigationRoute.getStops().get(0).getLongitude(), null,null,null);
                    m_bPromptedForPreRouteNavigation = true;
                }
                else
                    m_pRouteNavigationListener.enableNavigationToFirstStop(false, null,null,null,null,null);
                if (CWhereBusApp.DebugMode()){
                    m_bSimulateRoute = ConstAndGlobals.SIMULATED_ROUTE_ENABLED;
                    m_SimulatedRouteIndex = 3000;
                    // With bypasses present, -1 makes getCurrentLocation restart the simulation at
                    // the first bypass.
                    m_SimulatedBypassIndexToUse = -1;
                    m_LastSimulatedIndexOnBypassTrail = -1;
                    if (pResp.getStartLatitude() != null)
                        m_pMapHandler.showTrailOnMap(pResp.getStartLatitude(), pResp.getStartLongitude(), pResp.getLatitudeDiffs(), pResp.getLongitudeDiffs());
                }
            }
            // Covers a start while driver mode was not yet enabled, when toggleNavigationMode did
            // not call startNavigation.
            if (!isNavigating())
                startNavigation();
            // Voice buttons follow the directions just received.
            setVoiceDirectionsBtns();
        }
        else {
            CRalvirexBillingImpl.enableDriverMode(false);
            if (m_pRouteNavigationListener != null)
                m_pRouteNavigationListener.disableAutoStartDriverMode();
            stopNavigation(false);
        }
        if (pResp.getNavigationSubscriptionInfoURL() != null && pResp.getNavigationSubscriptionInfoURL().length() > 0) {
            String url = pResp.getNavigationSubscriptionInfoURL();
            Intent intent = new Intent(m_pActivity, CEfobusAboutActivity.class);
            intent.putExtra("webViewURL", url);
            intent.putExtra("webViewTitle", m_pActivity.getString(R.string.driver_mode_service_web_view_title));
            m_pActivity.startActivity(intent);
        }
    }

    /**
     * Re-applies navigation styling (map style, trail colour, stop icons, my-location layer), only
     * during a session with a route.
     */
    public void adjustMapElementsSizes() {
        if (m_bNavigating && m_pNavigationRoute != null)
        {
            m_pMapHandler.setMapStyle(m_bNavigating, m_bNightMode);
            if (m_bNightMode)
                m_pMapHandler.adjustTrailsPolylineForNavigation(true, m_pNavigationColorsDict.optInt("nightModeNavigationTrailColor", Color.GREEN));
            else
                m_pMapHandler.adjustTrailsPolylineForNavigation(true, m_pNavigationColorsDict.optInt("navigationTrailColor", 0xffcc00ff));
            m_pMapHandler.adjustBusStopIconsForNavigation(true);
            m_pMapHandler.showMyLocation(true, false, null);
        }
    }

    /**
     * Begins a session: needs an active activity, sets the UI to active, keeps the screen on, sets
     * m_bNavigating, starts or refreshes m_pSpixeService when bump alerts are enabled and resets
     * trail positions. If routeIdentified succeeds it wires listeners, starts the update loop and
     * applies styling; otherwise it retries every 10 s while m_bNavigating stays true.
     * ensureLocationServices runs in both cases.
     */
    private void startNavigation() {
        if (m_pActivity.getState() != CRalvirexActivity.TActivityState.active)
            return;

        try {
            View activeBg = m_pNavigationBtn.findViewById(R.id.navigation_btn_active_bg);
            activeBg.setVisibility(View.VISIBLE);
            m_pNavigationIcon.setImageTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.white)));
            m_pNavigationIcon.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.turquoise_blue)));
            m_pNavigationBtn.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            m_pActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set before route identification, so the retry timer and resumeNavigation treat the
        // session as started.
        m_bNavigating = true;

        if (CWhereBusApp.isBumpAlertsEnabled()) {
            if (m_pSpixeService == null) {
                m_pSpixeService = new CSpixeService(m_pActivity);
                m_pSpixeService.startMonitoring();
            }
            else
                m_pSpixeService.ensurePreferences(true);
        }

        // Index 1 matches resetMainRouteData, and the bypass selection is cleared.
        m_LastIndexOnTrail = 1;
        m_BypassIndexToUse = -1;
        m_LastIndexOnBypassTrail = -1;
        m_pNextStopMarker = null;
        if (m_pVoiceDirectionsHandler != null)
            m_pVoiceDirectionsHandler.startNavigation();

        if (m_pRouteNavigationListener != null)
            m_pRouteNavigationListener.onNavigationStarted();

        if (PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.show_speedometer_key), true)) {
            m_pNavSpeedometer.setVisibility(View.VISIBLE);
            m_pNavSpeedometer.setText("0");
        }
        if (PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.show_nav_progress_bar_key), true)) {
            m_pNavProgressBar.setVisibility(View.VISIBLE);
            m_pNavProgressBar.setProgress(0);
            m_pNavProgressBarText.setVisibility(View.VISIBLE);
            m_pNavProgressBarText.setText("0%");
        }

        if (routeIdentified()) {
            setupListeners();
            // Starts the loop at once; the first tick runs before styling below is applied.
            onNavModeUpdateTimer();
            try {
                m_pMapHandler.setNavigationMode(true);

                if (m_pNavigationRoute != null) {
                    showToast(String.format(Locale.US, m_pActivity.getString(R.string.route_navigation_started), m_pNavigationRoute.getRouteName()));
                    // Restores the last night-mode choice.
                    m_bNightMode = CWhereBusApp.localStorageGetItem("lastNightModeStatusKey", 0) != 0;
                    m_pMapHandler.setMapStyle(m_bNavigating, m_bNightMode);

                    if (m_bNightMode)
                        m_pMapHandler.adjustTrailsPolylineForNavigation(true, m_pNavigationColorsDict.optInt("nightModeNavigationTrailColor", Color.GREEN));
                    else
                        m_pMapHandler.adjustTrailsPolylineForNavigation(true, m_pNavigationColorsDict.optInt("navigationTrailColor", 0xffcc00ff));

                    m_pMapHandler.adjustBusStopIconsForNavigation(true);
                    if (m_pVoiceDirectionsHandler != null)
                        m_pVoiceDirectionsHandler.setNightMode(m_bNightMode);
                    adjustSpeedometerViewBG();
                    adjustCurrentLocationIcon();
                    moveMyLocationMarker(null); // set initial location marker icon
                    // Camera markers and m_pSpeedCameras are rebuilt from storage on every start.
                    showCamerasOnMap();

                    m_pMapHandler.showMyLocation(true, false, null);
                }
                m_pMapHandler.setFullScreen(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // No route could be chosen, so the start is retried after 10 s under timer id
            // NAV_MODE_START_TIMER_CODE, which stopNavigation cancels.
            m_pActivity.replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
                @Override
                public void onTimeout(int timeoutId) {
                    // If the session was stopped meanwhile, only the button styling is applied.
                    if (m_bNavigating)
                        startNavigation();
                    else {
                        try {
                            View activeBg = m_pNavigationBtn.findViewById(R.id.navigation_btn_active_bg);
                            activeBg.setVisibility(View.VISIBLE);
                            m_pNavigationIcon.setImageTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.white)));
                            m_pNavigationIcon.setBackgroundTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.turquoise_blue)));
                            m_pNavigationBtn.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 10000, ConstAndGlobals.NAV_MODE_START_TIMER_CODE);
        }
        if (m_pRouteNavigationListener != null)
            m_pRouteNavigationListener.ensureLocationServices();
    }

    /**
     * Straight-line metres from the current fix to the first trail point; -1 without a trail, a
     * fix or trail points.
     */
    private int distanceFromRouteStart() {
        if (m_pTrailCoords == null)
            return -1;
        CLLocation currentLocation = m_pLocationManager.getCurrentLocation(true);
        if (currentLocation != null) {
            if (m_pTrailCoords.size() > 0) {
                return (int) m_pTrailCoords.get(0).distanceTo(currentLocation);
            }
        }
        return -1;
    }

    public void removeCamerasMarkers()
    {
        // Removes each camera marker from the map and drops the list; with no list it only sets
        // null.
        if (m_pCamerasMarkers != null)
            for (int i=0; i<m_pCamerasMarkers.size(); ++i)
                m_pCamerasMarkers.get(i).remove();
        m_pCamerasMarkers = null;
    }

    /**
     * Rebuilds camera markers from the stored camera JSON when the preference allows (default on).
     * Each entry's type, defaulting to the first known type, picks icon and label, and unknown
     * types are skipped; only the first type is collected into m_pSpeedCameras, even without
     * coordinates, for getRouteSpeedCameras to filter. Entries with latitude or longitude 0 get no
     * marker, and a JSON error stops the loop with the markers added so far kept.
     */
    private void showCamerasOnMap()
    {
        removeCamerasMarkers();
        m_pCamerasMarkers = new ArrayList<Marker>();

        if (PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.driver_mode_show_Cameras_locations_key), true)) {
            String locationsDictStr = CWhereBusApp.localStorageGetItem("camerasLocationsKey", "");
            if (locationsDictStr.length() > 0) {
                try {
                    CDictionary dict = new CDictionary(locationsDictStr);

                    // The list is read from the array under "all".
                    JSONArray jsonArr = dict.getJSONArray("all");

                    if (jsonArr != null) {

                        m_pSpeedCameras = new ArrayList<>();
                        for (int i = 0; i < jsonArr.length(); ++i) {
                            JSONObject obj = jsonArr.getJSONObject(i);

                            int resourceID;
                            String name;
                            String type = obj.optString("type", "מהירות");
                            if (type.equals("מהירות")) {
                                name = "מצלמת מהירות";
                                m_pSpeedCameras.add(obj);
                                resourceID = R.drawable.ic_speed_camera_24;
                            }
                            else if (type.equals("רכבת")) {
                                name = "מצלמת מפגש רכבת";
                                resourceID = R.drawable.ic_baseline_railway_alert_24;
                            } else if (type.equals("רמזור")) {
                                name = "מצלמת רמזור";
                                resourceID = R.drawable.ic_traffic_light_camera;
                            } else if (type.equals("נתצ")) {
                                name = "מצלמת נת\"צ";
                                resourceID = R.drawable.ic_transit_lane_camera;
                            }
                            else
                                continue;

                            double latitude = obj.optDouble("latitude", 0);
                            double longitude = obj.optDouble("longitude", 0);

                            if (longitude != 0 && latitude != 0) {
                                LatLng loc = new LatLng(latitude, longitude);
                                m_pCamerasMarkers.add(m_pMapHandler.addLocationMarker(loc, resourceID, name));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Chooses the navigation route from the routes on the map: none fails and a single route is
     * used directly. With several, each is scored by counting trail points, scanned from the end,
     * within 300 m of the newest stored GPS location, stopping at 51. The highest score wins, but
     * a later route tying the best nonzero score so far returns false, so scores 20, 10, 10 pick
     * the first route while 10, 20, 20 give false.
     */
    private boolean routeIdentified(){
        ArrayList<CMapRouteInfo> allRoutes = m_pMapHandler.getAllRoutes();

        if (allRoutes == null || allRoutes.size() <= 1) {
            if (allRoutes != null && allRoutes.size() > 0) {
                return setRouteParams(allRoutes.get(0));
            }
            return false;
        }
        CMapRouteInfo maxRoute = null;
        int maxMatchingPointsCount = 0;

        ArrayList<CLLocation> gpsLocations = m_pStorageManager.getLastGPSLocations();

        if (gpsLocations != null && gpsLocations.size() > 0) {
            for (CMapRouteInfo route : allRoutes) {
                int matchingPointsCount = 0;
                // Only the last stored GPS location is compared, since this index is not changed
                // in the loop.
                int indexInGPSLocations = gpsLocations.size();
                int indexInTrailCoords = route.getTrailCoords().size();
                while (indexInTrailCoords > 0) {
                    if (route.getTrailCoords().get(indexInTrailCoords - 1).distanceTo(gpsLocations.get(indexInGPSLocations - 1)) < 300) {
                        matchingPointsCount += 1;
                        if (matchingPointsCount > 50)
                            break;
                    }
                    indexInTrailCoords -= 1;
                }
                if (matchingPointsCount > maxMatchingPointsCount) {
                    maxMatchingPointsCount = matchingPointsCount;
                    maxRoute = route;
                } else if (matchingPointsCount == maxMatchingPointsCount && matchingPointsCount > 0) {
                    return false;
                }
            }
            // False when no route scored or when setRouteParams finds data missing.
            return maxMatchingPointsCount > 0 && setRouteParams(maxRoute);
        }
        return false;
    }

    /**
     * Makes routeInfo the navigation route: stores route and stops, copies the trail into a new
     * list, takes the stop markers and hands the route to the voice handler. Returns whether stops
     * and markers are present, since the trail copy is never null.
     */
    private boolean setRouteParams(@NonNull CMapRouteInfo routeInfo)
    {
        m_pNextStopMarkerLastLocation = null;
        m_pNavigationRoute = routeInfo.getRoute();
        m_pRouteStops = routeInfo.getRouteStops();

        m_pTrailCoords = new ArrayList<>();
        for (int i=0; i<routeInfo.getTrailCoords().size(); ++i){
            m_pTrailCoords.add(routeInfo.getTrailCoords().get(i));
        }

        m_pBusStopsMarkers = routeInfo.getBusStopsMarkers();
        if (m_pVoiceDirectionsHandler != null)
            m_pVoiceDirectionsHandler.setNavigationRoute(routeInfo);
        return m_pRouteStops != null && m_pTrailCoords != null && m_pBusStopsMarkers != null;
    }

    /**
     * Ends a session in order: leaves map navigation mode, sends the voice handler's GPS trace,
     * closes the socket, sends a final report for the last reported stop, cancels the start retry,
     * removes map listeners, clears m_bNavigating, stops voice and m_pSpixeService, removes
     * cameras and the keep-screen-on flag, restores normal styling and hides the session widgets.
     * The final report runs while m_bNavigating is still true and skips the interval throttle.
     */
    private void stopNavigation(boolean bWasTriggeredByUser) {
        m_pMapHandler.setNavigationMode(false);
        if (m_pVoiceDirectionsHandler != null)
            m_pVoiceDirectionsHandler.sendGPSTraceToServer(true);
        closeHFLocationUpdateConnection();
        // Only when a stop has been reported (index above 0) and a location was saved for it.
        if (m_LastUpdateVehicleLocationStopIndex > 0 && m_pNextStopMarkerLastLocation != null)
            sendUpdateVehicleLocationRequest(m_LastUpdateVehicleLocationStopIndex, m_pNextStopMarkerLastLocation, true);

        m_pActivity.cancelTimer(ConstAndGlobals.NAV_MODE_START_TIMER_CODE);
        clearListeners();
        m_bNavigating = false;

        if (m_pVoiceDirectionsHandler != null)
            m_pVoiceDirectionsHandler.stopNavigation();

        if (m_pSpixeService != null) {
            m_pSpixeService.stopMonitoring();
            // Dropped so the next startNavigation creates a new service.
            m_pSpixeService = null;
        }
        removeCamerasMarkers();
        try {
            m_pActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            m_pMapHandler.setFullScreen(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Normal styling is restored only when a route was set.
            if (m_pNavigationRoute != null) {
                showToast(String.format(Locale.US, m_pActivity.getString(R.string.route_navigation_ended), m_pNavigationRoute.getRouteName()));
                m_bNightMode = false;
                m_pMapHandler.setMapStyle(m_bNavigating, m_bNightMode);
                m_pMapHandler.adjustTrailsPolylineForNavigation(false, 0);
                m_pMapHandler.adjustBusStopIconsForNavigation(false);
                m_pMapHandler.hideMyLocationMarker();

                if (m_pNextStopMarker != null)
                    m_pNextStopMarker.hideInfoWindow();
                if (m_pLookAheadTrail != null) {
                    // Removing the polyline and zeroing its length makes the next session create a
                    // fresh one.
                    m_pLookAheadTrail.remove();
                    m_pLookAheadTrail = null;
                    m_LastLookAheadTrailLength = 0;
                }
            }
            if (m_pRouteNavigationListener != null)
                m_pRouteNavigationListener.onNavigationEnded(bWasTriggeredByUser);

            m_pNavSpeedometer.setVisibility(View.GONE);
            m_pNavProgressBar.setVisibility(View.GONE);
            m_pNavProgressBarText.setVisibility(View.GONE);
            m_pMapHandler.resetVerticalPadding();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showToast(String txt) {
        // Cancels the previous toast so a new message replaces it at once.
        if (m_pToast != null)
            m_pToast.cancel();
        m_pToast = Toast.makeText(m_pActivity, txt, Toast.LENGTH_LONG);
        m_pToast.show();
    }

    /**
     * Undoes the map listeners from setupListeners; the night-mode, settings and voice button
     * handlers stay set.
     */
    private void clearListeners() {
        m_pMapHandler.setOnCameraMoveStartedListener(null);
        m_pMapHandler.setOnMapClickListener(null);
        m_pMapHandler.setOnBusStopInfoWindowClickListener(null);
        m_pMapHandler.setOnMarkerClickListener(null);
        m_pMapHandler.setOnMyLocationButtonClickListener(null);
        m_pMapHandler.setOnPolylineClickListener(null);
        m_pMapHandler.setOnMyLocationClickListener(null);
    }

    public boolean isNavigating() {
        return m_bNavigating;
    }

    public void resumeNavigation() {
        // Restarts the loop and styling after the activity becomes active again; onPause stops the
        // socket and m_pSpixeService but leaves m_bNavigating set.
        if (m_bNavigating)
            startNavigation();
    }

    public void onOrientationChanged(int newOrientation) {
        // Takes effect on the next moving tick's tilt.
        m_LastOrientation = newOrientation;
        m_pMapHandler.onOrientationChanged(newOrientation);
    }

    public void onMapTypeChanged() {
        // Only during a session, since the arrow colour depends on the map type.
        if (m_bNavigating) {
            adjustCurrentLocationIcon();
            moveMyLocationMarker(null);
        }
    }
    public void setVehicleRef(String pVehicleRef, long aimedDepartureTimeMilli) {
        // An explicit ref takes priority over bus-info lookups and goes with every later report.
        m_pVehicleRef = pVehicleRef;
        m_AimedDepartureTimeMilli = aimedDepartureTimeMilli;
        m_bUseBusInfo = false;
    }

    public void showPreRouteNavigation(boolean show){
        if (m_pVoiceDirectionsHandler != null)
            m_pVoiceDirectionsHandler.showPreRouteNavigation(show);
    }

    public void onPause() {
        // Navigation state is kept, so resumeNavigation can restart; startNavigation creates a new
        // service when bump alerts are enabled.
        if (m_pSpixeService != null) {
            m_pSpixeService.stopMonitoring();
            m_pSpixeService = null;
        }
        closeHFLocationUpdateConnection();
    }

    /**
     * Polls for a route while not navigating. A found route is reported to the listener and sets
     * the next poll to 30 s; a miss keeps the given interval. Each timeout passes min(interval,
     * 30,000) + 1,000 to the next call, so 5,000 grows to 6,000, 7,000 and on, settling at 31,000;
     * polling ends when navigation starts or the activity is not active.
     */
    public void pollForRouteNavigation(int timeInterval)
    {
        if (routeIdentified()) {
            if (m_pRouteNavigationListener != null) {
                m_pRouteNavigationListener.onNavigationRouteFound(m_pNavigationRoute);
                timeInterval = 30000;
            }
        }
        else {
            if (m_pRouteNavigationListener != null)
                m_pRouteNavigationListener.onNavigationRouteNotFound();
        }

        final int finalTimeToSet = Math.min(timeInterval, 30000);
        m_pActivity.replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
            @Override
            public void onTimeout(int timeoutId)
            {
                if (m_pActivity.getState() != CRalvirexActivity.TActivityState.active)
                    return;

                if (!m_bNavigating)
                    pollForRouteNavigation(finalTimeToSet+1000);
            }
        }, timeInterval, ConstAndGlobals.NAV_MODE_POLLING_FOR_ROUTE_TIMER_CODE);
    }


    /**
     * Sends an update-vehicle-location request for a route stop. A new stop index or a final
     * update goes out at once, other calls only m_pLocationUpdateInterval seconds after the last
     * send, and nothing goes out while that interval is null or not positive. The new index is
     * recorded before that check, so a later call for the same stop is not forced again.
     */
    private void sendUpdateVehicleLocationRequest(int stopIndex, CLLocation location, boolean isFinalUpdate)
    {
        try {
            boolean bUpdateServer = isFinalUpdate;
            if (m_LastUpdateVehicleLocationStopIndex != stopIndex && m_pNavigationRoute != null) {
                m_LastUpdateVehicleLocationStopIndex = stopIndex;
                bUpdateServer = true;
            }

            if (m_pLocationUpdateInterval == null || m_pLocationUpdateInterval <= 0)
                return;

            Date now = new Date();
            if (!bUpdateServer){
                // With a 20 s interval and a send at t = 0, unforced calls are dropped until t =
                // 20 s.
                if (m_pLastLocationUpdateSent != null && m_pLastLocationUpdateSent.getTime() >= now.getTime() - m_pLocationUpdateInterval * 1000)
                    return;
            }
            m_pLastLocationUpdateSent = now;

            try {
                // Fills vehicle details from the current bus info when it matches the route; a
                // match also switches bus-location refresh to the slow interval.
                if (m_bUseBusInfo && m_pVehicleRef == null) {
                    CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBusInfo = m_pStorageManager.getCurrentBusInfo();
                    if (pBusInfo != null && pBusInfo.getRouteGTFSID().equals(m_pNavigationRoute.getRouteGTFSID())) {
                        m_pVehicleRef = pBusInfo.getVehicleRef();
                        m_pVehicleTripDate = CGeneralUtils.formatDateYYYYmmdd(pBusInfo.getAimedDepartureTime());
                        m_pVehicleJourneyRef = pBusInfo.getVehicleJourneyRef();
                        m_AimedDepartureTimeMilli = pBusInfo.getAimedDepartureTime().getTime();
                        m_pStorageManager.setSlowBusLocationsRefreshInterval();
                    }
                }
            }
            catch (Exception ignore){

            }

            CTrailcorderFIX.Cmessage_UpdateVehicleLocationRequest request = new CTrailcorderFIX.Cmessage_UpdateVehicleLocationRequest();
            request.setCompanyID(m_pNavigationRoute.getCompanyID());
            request.setFileLevelGTFSID(m_pNavigationRoute.getFileLevelGTFSID());
            request.setLastAtStationTime(new Timestamp(location.getTime()));
            // stopIndex indexes the route's stops, and the last stop is sent as the end station.
            request.setLastGTFSStopID(m_pNavigationRoute.getStops().get(stopIndex).getGTFSStopID());
            request.setLastGTFSStopSeq(m_pNavigationRoute.getStops().get(stopIndex).getGTFSSeq());
            request.setLastIndexOnTrail(m_LastIndexOnTrail);
            request.setLatitude(location.getLatitude());
            request.setLongitude(location.getLongitude());
            request.setRouteGTFSID(m_pNavigationRoute.getRouteGTFSID());
            request.setRouteName(m_pNavigationRoute.getRouteName());
            if (isFinalUpdate)
                request.setFinalUpdate(isFinalUpdate);
            request.setEndStationGTFSID(m_pNavigationRoute.getStops().get(m_pNavigationRoute.getStops().size()-1).getGTFSStopID());
            if (m_AimedDepartureTimeMilli > 0) {
                Timestamp aimedDepartureTime = new Timestamp();
                aimedDepartureTime.setTime(m_AimedDepartureTimeMilli);
                request.setAimedDepartureTime(aimedDepartureTime);
            }
            if (m_pVehicleRef != null)
                request.setVehicleRef(m_pVehicleRef);
            if (m_pVehicleJourneyRef != null)
                request.setVehicleJourneyRef(m_pVehicleJourneyRef);
            if (m_pVehicleTripDate != null)
                request.setVehicleTripDate(m_pVehicleTripDate);
            if (m_pDriverTripRecID != null)
                request.setDriverTripRecID(m_pDriverTripRecID);
            RemoteData.submitFIXRequest(new CServerFEDelegate() {
                @Override
                public void onServerResponse(CServerFE pServerFE, CDictionary endPoints, CTrailcorderFIX.Cmessage_Base pFIXMsg) throws JSONException {
                    // Only type 1243 responses are handled; failures are ignored.
                    if (pFIXMsg.header().getMsgType() == 1243)
                        onUpdateVehicleLocationResponse((CTrailcorderFIX.Cmessage_UpdateVehicleLocationResponse) pFIXMsg);
                }

                @Override
                public void onServerRequestFailed(CServerFE pServerFE, CDictionary endPoints) {

                }
            }, request);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

        }
    }

    /**
     * Always takes the server's new interval, even null. Vehicle ref and departure time are
     * adopted, and the voice handler informed, only while no ref is known; journey ref and trip
     * date are refreshed whenever present.
     */
    private void onUpdateVehicleLocationResponse(@NonNull CTrailcorderFIX.Cmessage_UpdateVehicleLocationResponse pResp) {
        try {
            m_pLocationUpdateInterval = pResp.getLocationUpdateIntervalSeconds();
            if (m_pVehicleRef == null) {
                if (pResp.getVehicleRef() != null)
                    m_pVehicleRef = pResp.getVehicleRef();
                if (pResp.getAimedDepartureTime() != null)
                    m_AimedDepartureTimeMilli = pResp.getAimedDepartureTime().getTime();
                if (m_pVoiceDirectionsHandler != null){
                    m_pVoiceDirectionsHandler.onUpdateVehicleLocationResponse(pResp);
                }
            }
            if (pResp.getVehicleJourneyRef() != null)
                m_pVehicleJourneyRef = pResp.getVehicleJourneyRef();
            if (pResp.getVehicleTripDate() != null)
                m_pVehicleTripDate = pResp.getVehicleTripDate();
        }
        catch (Exception ignore){

        }
    }

    /**
     * Requests bump data for the segment from stop firstStopIndex to the next stop, only while
     * m_pSpixeService exists and a next stop exists. A type 1298 response goes to m_pSpixeService,
     * and the points it returns are drawn.
     */
    private void fetchInterStopsBumpsInfo(int firstStopIndex)
    {
        if (firstStopIndex < m_pNavigationRoute.getStops().size()-1 && m_pSpixeService != null) {
            // fetch inter-stops bumps info
            CTrailcorderFIX.Cmessage_GetInterStopsBumpsRequest pISBRequest = new CTrailcorderFIX.Cmessage_GetInterStopsBumpsRequest();
            pISBRequest.setFirstStopGTFSID(m_pNavigationRoute.getStops().get(firstStopIndex).getGTFSStopID());
            pISBRequest.setNextStopGTFSID(m_pNavigationRoute.getStops().get(firstStopIndex+1).getGTFSStopID());
            RemoteData.submitFIXRequest(new CServerFEDelegate() {
                @Override
                public void onServerResponse(CServerFE pServerFE, CDictionary endPoints, CTrailcorderFIX.Cmessage_Base pFIXMsg) throws JSONException {
                    if (pFIXMsg != null && pFIXMsg.header().getMsgType() == 1298) {
                        CTrailcorderFIX.Cmessage_GetInterStopsBumpsResponse resp = (CTrailcorderFIX.Cmessage_GetInterStopsBumpsResponse)pFIXMsg;
                        if (m_pSpixeService != null) {
                            ArrayList<CLLocation> allBumps = m_pSpixeService.setCurrentSegment(resp);
                            if (allBumps != null)
                                onInterStopsBumpsResponse(resp, allBumps);
                        }
                    }
                }

                @Override
                public void onServerRequestFailed(CServerFE pServerFE, CDictionary endPoints) {

                }
            }, pISBRequest);
        }
    }

    /**
     * Replaces the bump markers with one warning marker per point whose level is above 0, coloured
     * by m_pLevelsColors; levels above 9 use the last colour, so level 12 uses index 9.
     */
    private void onInterStopsBumpsResponse(@NonNull CTrailcorderFIX.Cmessage_GetInterStopsBumpsResponse pResp, ArrayList<CLLocation> allBumps) {
        if (m_pBumpsMarkers != null){
            for (int i=0; i<m_pBumpsMarkers.size(); ++i){
                m_pBumpsMarkers.get(i).remove();
            }
        }
        m_pBumpsMarkers = new ArrayList<Marker>();
        for (int i=0; i<allBumps.size(); ++i) {
            CLLocation bumpLoc = allBumps.get(i);
            if (bumpLoc.m_LowResSpixeLevel > 0) {
                int level = Math.min(bumpLoc.m_LowResSpixeLevel, m_pLevelsColors.length-1);
                Marker m = m_pMapHandler.addLocationMarker(new LatLng(bumpLoc.getLatitude(), bumpLoc.getLongitude()), R.drawable.ic_baseline_warning_24, 1.0, m_pLevelsColors[level]);
                m_pBumpsMarkers.add(m);
            }
        }
    }

    /**
     * Returns the speed cameras that lie on the route and face its direction of travel, sorted by
     * trail index; the list is built once and reused. A camera needs a dirFrom value, non-zero
     * coordinates, a nearest trail point under 30 m away and a position more than 5 points from
     * either trail end, and its indexOnTrail is written into the shared JSON object.
     */
    public ArrayList<JSONObject> getRouteSpeedCameras() {
        if (m_pRouteSpeedCameras == null){
            m_pRouteSpeedCameras = new ArrayList<>();
            if (m_pSpeedCameras != null && m_pTrailCoords != null) {
                for (int i=0; i<m_pSpeedCameras.size(); ++i){
                    JSONObject jo = m_pSpeedCameras.get(i);
                    String dirFrom = jo.optString("dirFrom", "");
                    if (dirFrom.length() <= 0)
                        continue;
                    double latitude = jo.optDouble("latitude", 0);
                    double longitude = jo.optDouble("longitude", 0);
                    if (longitude == 0 || latitude == 0)
                        continue;
                    CLLocation cameraLocation = new CLLocation(latitude, longitude);
                    ArrayList<Float> minLocDist = new ArrayList<>();
                    int trailIndex = CVoiceDirectionsHandler.findNearestIndexOnRoute(m_pTrailCoords, 0, cameraLocation, minLocDist);
                    if ((trailIndex <= 5 || trailIndex >= m_pTrailCoords.size()-5) || minLocDist.size() <= 0 || Float.compare(minLocDist.get(0), 30) >= 0)
                        continue;
                    // Local direction of travel, from 3 points before to 3 after the camera's
                    // nearest index; the end margins above keep these indexes in range.
                    float bearing = m_pTrailCoords.get(trailIndex-3).bearingTo(m_pTrailCoords.get(trailIndex+3));
                    // Each 90-degree quadrant of that bearing accepts two of the four dirFrom
                    // values; bearings outside 0–360, such as negative ones, match none and the
                    // camera is skipped.
                    if (! ((bearing >= 0 && bearing < 90 && (dirFrom.equals("מדרום") || dirFrom.equals("ממערב"))) ||
                            (bearing >= 90 && bearing < 180 && (dirFrom.equals("מצפון") || dirFrom.equals("ממערב"))) ||
                            (bearing >= 180 && bearing < 270 && (dirFrom.equals("מצפון") || dirFrom.equals("ממזרח"))) ||
                            (bearing >= 270 && bearing < 360 && (dirFrom.equals("מדרום") || dirFrom.equals("ממזרח"))))) {
                        continue;
                    }
                    try {
                        jo.put("indexOnTrail", trailIndex);
                        m_pRouteSpeedCameras.add(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Sorted by indexOnTrail ascending, so cameras come in the order the route reaches
            // them.
            m_pRouteSpeedCameras.sort(new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    int index1 = o1.optInt("indexOnTrail", -1);
                    int index2 = o2.optInt("indexOnTrail", -1);
                    if (index1 > index2)
                        return +1;
                    else if (index1 < index2)
                        return -1;
                    return 0;
                }
            });
        }
        return m_pRouteSpeedCameras;
    }
}
