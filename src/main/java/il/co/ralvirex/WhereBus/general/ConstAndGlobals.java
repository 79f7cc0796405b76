/*
 * Holds the app's shared constants: intent-extra and preference key strings, numeric request,
 * timer and query codes, distance, time and speed thresholds, map line patterns and default
 * resource ids, plus a few mutable static globals. Two lookups sit alongside them.
 * getCompanyLogoResourceID builds an integer-to-drawable table on its first eligible call and
 * answers only when the current region code is "Israel". createPatternsAndPlacesMap fills a
 * regex-to-text table that getPatternsList copies out; that table has no lazy setup, so
 * createPatternsAndPlacesMap must run before getPatternsList.
 */
package il.co.ralvirex.WhereBus.general;

import android.graphics.Point;

import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.PatternItem;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.location.CLLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Most fields are static final primitives or Strings set from constant expressions, which the
 * compiler copies into every class that reads them, so changing one needs its readers recompiled.
 * The non-final statics further down are shared, process-wide state read at run time instead.
 */
public final class ConstAndGlobals {

	/**
	 * Declaration order fixes ordinal() and the order of values(), so inserting a constant in the
	 * middle shifts the ordinals of every constant after it.
	 */
	public enum TRoutesAndStopsViewType {
		noLocationSelected,
		nearByStops,
		nearByFavoriteRoutes,
		favoriteStops
	}

	public static final String								CONTACT_EMAIL							= "contact@mail.example";
	public static final String								EMAIL_SUBJECT							= "this app";

	// locations results const
	public static final double								MIN_DISTANCE_FOR_REFRESH				= 100.0;													// in meter
	/**
	 * ONE_MINUTE is worked out in int arithmetic (60,000) and then widened to long; ONE_HOUR and
	 * ONE_DAY multiply a long, giving 3,600,000 and 86,400,000 ms.
	 */
	public static final long 								ONE_MINUTE 								= 60 * 1000;												// one minute in milliseconds
	public static final long 								ONE_HOUR 								= 60 * ONE_MINUTE;											// one hour in milliseconds
	public static final long								ONE_DAY 								= 24 * ONE_HOUR;											// one day in milliseconds
	public static final long								MIN_TIME_FOR_REFRESH_MILLI				= ONE_MINUTE;												// 1 min
	public static final float								MAX_DISTANCE_VALUE						= 100000000;
	public static final int									MAX_LOCATIONS_RESULTS					= 300;
	public static final int									MIN_LOCATIONS_RESULTS					= 20;
	/**
	 * This is a boxed Integer, so compare it by value (unboxing or equals) rather than with ==,
	 * since 1000 lies outside the range of small cached Integer objects.
	 */
	public static final Integer								MAX_DISTANCE_FOR_REAL_TIME				= 1000;														// meters
	public static final int									HOURS_TO_SUBSTRACT_FOR_YESTERDAY		= -2;

	public static final float								LOCATION_NAME_HIGH_ACCURACY_MAX_DISTANCE= 100.0f;

	// results types
	public static final int									TYPE_FAVORITE_ROUTES					= 1002;
	/**
	 * The result-type, query-type and request-code numbers declared across this class together use
	 * each value from 1000 to 1016 exactly once, so a new code in that span should take an unused
	 * number such as 1017.
	 */
	public static final int									TYPE_FAVORITE_STOPS						= 1003;
	public static final int									TYPE_FAVORITE_TRIPS						= 1004;
	public static final int									QUERY_TYPE_PLACE_SEARCH					= 1005;
	public static final int									QUERY_TYPE_ALTERNATIVES					= 1006;
	public static final int									TYPE_GPS_LOCATION						= 1007;
	public static final int 								TYPE_MANUAL_LOCATION					= 1008;

	// modes
	public static final int									SEARCH_PLACE_MODE						= 2001;
	public static final int									PLAN_A_TRIP_MODE						= 2002;

	// lists types
	public static final int									STOPS_LIST_FOR_ROUTE					= 20;
	/**
	 * List-type ids 20 and 22 here and SCHEDULE_FOR_ROUTE (21) further down form one small
	 * sequence.
	 */
	public static final int									DRIVER_TRIPS_LIST						= 22;
	public static final int									ROUTES_LIST_PAGE_SIZE					= 15;

	// other const
	public static final String								ALREADY_IN_ROUTE_INFO_KEY				= "alreadyInRouteInfo";
	/**
	 * For these key strings the literal text is the contract: a reader using a changed literal
	 * will not find values written under the old text, while renaming the Java constant alone is
	 * harmless.
	 */
	public static final String								BACK_LOG_ENTRY_TRAIL_INDEX				= "trailBackLogEntryIndex";
	public static final String								INTERSECTION_INDEX_ON_TRAIL				= "intersectionIndexOnTrail";
	public static final String								MANEUVER_INDEX_ON_TRAIL					= "maneuverIndexOnTrail";
	public static final String								STEP_FIRST_INDEX_ON_TRAIL				= "stepFirstIndexOnTrail";
	public static final String								MAIN_ROUTE_STEP							= "isMainRouteStep";
	public static final String								INTERSECTION_HAS_LANES					= "intersectionHasLanes";
	public static final String 								WITH_FLOOR_AND_DOCK						= "withFloorAndDock";
	/**
	 * Codes in the 8000s are spread across this class (8000 further down, 8006 to 8008 in the
	 * navigation group, 8009 to 8013 later), so check the whole file before choosing a new one.
	 */
	public static final int 								BASE_ROUTES_LIST_FETCH_NEXTBUS_TIME_CODE = 8001;
	public static final int 								BASE_STOPS_LIST_FETCH_NEXTBUS_TIME_CODE = 8002;
	public static final int 								TRIP_PLAN_SEARCH_FETCH_NEXTBUS_TIME_CODE = 8003;
	public static final int 								NEAR_BY_BUSES_FETCH_TIMER_CODE			= 8004;
	public static final int 								NEAR_BY_BUS_SELECTION_CODE				= 8005;
	public static final int 								FREE_TEXT_SEARCH_TIMER_CODE				= 8009;

	/**
	 * Consecutive selectors 1 to 5 naming the kind of text a scan targets; TEXT_TYPE_TO_SCAN_KEY
	 * further down is the key string declared beside them.
	 */
	public static final int									TEXT_TYPE_TO_SCAN_LICENSE_PLATE_NUMBER	= 1;
	public static final int									TEXT_TYPE_TO_SCAN_BUS_STOP_GTFSID		= 2;
	public static final int									TEXT_TYPE_TO_SCAN_VEHICLE_QR_CODE		= 3;
	public static final int 								TEXT_TYPE_TO_SCAN_VEHICLE_QR_CODE_FOR_DRIVERS= 4;
	public static final int									TEXT_TYPE_TO_SCAN_SPECIFIC_KEYWORDS		= 5;

	// rest path const
	public static final String								PTLS_REGIONS_URL						= "PTLsRegionsURL";
	/**
	 * The radius value 2,500 carries no stated unit. The two 200 thresholds below share a value
	 * but are separate constants, so either can change without the other.
	 */
	public static final int									PTLS_REGION_RADIUS						= 2500;
	public static final int									MIN_PENDING_REGIONS_FOR_SUBMIT			= 200;
	public static final int									MIN_PENDING_REGIONS_FOR_REDUNDANTS		= 200;
	public static final String								QR_CODE_READER_URL						= "QRCodeReaderURL";
	public static final String 								QR_CODE_READER_IN_ROUTE_INFO_URL		= "QRCodeReaderInRouteInfoURL";
	public static final String								AD_FREE_PAGE_URL						= "AdFreePageURL";
	public static final String								WEB_VIEW_URL							= "webViewURL";
	public static final String								WEB_VIEW_TITLE							= "webViewTitle";
	public static final String								ALTERNATIVES							= "alts";
	public static final String								WRONG_STOP_LOCATION_URL					= "https://www.bus-info.example/wrongBusStopLocation.html";

	// notification and settings const
	public static final String								USING_ANDROID_TTS_KEY					= "usingAndroidTTS";
	public static final String								LOOK_AHEAD_TRAIL_COLOR					= "lookAheadTrailColor";
	public static final String								NAVIGATION_TRAIL_COLOR					= "navigationTrailColor";
	public static final String								NAVIGATION_BYPASS_COLOR					= "navigationBypassColor";
	public static final String								NIGHT_MODE_LOOK_AHEAD_TRAIL_COLOR		= "nightModeLookAheadTrailColor";
	public static final String								NIGHT_MODE_NAVIGATION_TRAIL_COLOR		= "nightModeNavigationTrailColor";
	public static final String								NIGHT_MODE_NAVIGATION_BYPASS_COLOR		= "nightModeNavigationBypassColor";
	public static final String								NAVIGATION_ARROW_COLOR					= "navigationArrorColor";
	public static final String								NIGHT_MODE_NAVIGATION_ARROW_COLOR		= "nightModeNavArrowColor";
	public static final String								SATELLITE_VIEW_NAVIGATION_ARROW_COLOR	= "satelliteViewNavigationArrowColor";
	/**
	 * The timer codes are declared out of numeric order: start is 8007, update interval 8006 and
	 * polling 8008.
	 */
	public static final int									NAV_MODE_START_TIMER_CODE				= 8007;
	public static final int									NAV_MODE_UPDATE_INTERVAL_TIMER_CODE		= 8006;
	public static final int									NAV_MODE_POLLING_FOR_ROUTE_TIMER_CODE	= 8008;
	public static final String								ON_THE_BUS_DETECTION_INTERVAL			= "autoOTBDetectInt2";
	public static final int									REQUEST_CODE_SETTINGS					= 8012;
	public static final String 								GOOGLE_MAPS_STYLES_KEY					= "google_maps_styles";
	public static final int									SCHEDULE_FOR_ROUTE						= 21;

	// bit flags marking which notifications were already played
	public static final int									NOTIFICATION_50_PLAYED					= 1;
	/**
	 * Each flag is a distinct power of two, so the notifications already played can be gathered in
	 * one int. After the 50 and 200 ones, mask = 1 | 4 = 5, and (mask & NOTIFICATION_100_PLAYED)
	 * == 0 shows that the 100 one has not played yet. A new threshold needs the next free bit, 64.
	 */
	public static final int									NOTIFICATION_100_PLAYED					= 2;
	public static final int									NOTIFICATION_200_PLAYED					= 4;
	public static final int									NOTIFICATION_500_PLAYED					= 8;
	public static final int									NOTIFICATION_1000_PLAYED				= 16;
	public static final int									NOTIFICATION_1500_PLAYED				= 32;

	public static final String								LAST_MAP_VIEW_STATUS_KEY				= "lastMapViewStatusKey";
	public static final String 								NIGHT_MODE_KEY							= "night_mode_key";
	public static final String								LAST_NIGHT_MODE_STATUS_KEY				= "lastNightModeStatusKey";
	public static final String								ADS_AUDIO_INITIAL_VOLUME				= "adsAudioInitialVolume";
	public static final String								ADS_AUDIO_INITIAL_MUTE_STATE_MUTED		= "adsAudioInitialMuteStateMuted";

	// request codes
	public static final int									REQUEST_CODE_VOICE_INPUT				= 1016;
	public static final int									REQUEST_CODE_DEST_LOCATION				= 1009;
	public static final int									REQUEST_CODE_ORIGIN_LOCATION			= 1010;
	public static final int									REQUEST_CODE_LOCATION_EDIT				= 1011;
	public static final int									REQUEST_CODE_LOCATION_SEARCH 			= 1012;
	public static final int									REQUEST_CODE_SCAN_BUS_STOP_GTFSID 		= 1015;
	public static final int									REQUEST_CODE_LOCATION_SERVICES_SETTINGS = 1014;
	public static final int 								REQUEST_CODE_STOP_INFO					= 8009;
	public static final int 								REQUEST_CODE_SHOW_STOPS_MAP				= 8010;
	public static final int 								REQUEST_CODE_SHOW_FAV_ROUTES_MAP		= 8011;

	// Requests replies
	public static final String								REQUEST_SHOW_STOPS_MAP					= "showStopsMap";
	public static final String								REQUEST_SHOW_FAV_ROUTES_MAP				= "showFavRoutesMap";

	// request queries types
	public static final int									QUERY_TYPE_ROUTES_AT_LOCATION			= 1000;
	public static final int									QUERY_TYPE_ROUTES_AT_STOP				= 1001;
	public static final int									QUERY_TYPE_STOPS_AT_LOCATION			= 1013;

	// request code
	public static final String 								REQUEST_CODE							= "requestCode";

	// search request queries
	public static final String								QUERY_TYPE								= "searchRouteQueryType";
	public static final String								TO_LOCATION								= "toLocation";
	public static final String								ARGS_LIST								= "args_list";
	public static final String 								LOCATION_FOR_GET_NAME					= "locationForGetName";

	// trip plan search request query
	public static final String 								TRIP_PLAN_LOCATIONS						= "tripPlanLocations";
	public static final String 								IS_TRIP_PLAN_BY_TRAIN					= "isTripPlanByTrain";

	// Suggested locations page queries
	public static final String								MODE_FOR_SEARCH							= "modeForSearch";
	public static final String								MODE_FOR_ROUTE_INFO						= "modeForRouteInfo";
	public static final String								MODE_FOR_FAVORITES						= "modeForFavorites";
	public final static String								SEARCH_TYPE								= "search_type";
	public static final String								INITIAL_VOICE_INPUT_RESULTS						= "initialVoiceInputResults";
	public static final String								INITIAL_VOICE_INPUT_QUERY						= "initialVoiceInputQuery";

	// locations reply extras
	public static final String								LOCATION								= "location";
	public static final String								IS_MANUAL_LOCATION 						= "isManualLocation";
	public static final String								IS_GPS_LOCATION 						= "isGPSLocation";

	// start top plan object
	public static final String								PLAN_OBJECT								= "planObject";


	// Stop Info data
	public final static String								ROUTE_OBJECT							= "routeObject";
	/**
	 * Several constant names differ from their string values (ROUTE_END_STOP_GTFSID is
	 * "endStopGTFSID", and the STOP_ keys further down hold "station..." strings), so always use
	 * the constant rather than retyping the text.
	 */
	public final static String								ROUTE_ID								= "routeID";
	public final static String								ROUTE_COMMON_ID							= "routeCommonID";
	public final static String								ROUTE_GTFSID							= "routeGTFSID";
	public final static String								ROUTE_NAME								= "routeName";
	public final static String								ROUTE_END_STOP_GTFSID					= "endStopGTFSID";
	public final static String								DISABLE_GPS_SELECTION					= "disableGPSSelection";
	public final static String								DISABLE_BUS_SELECTION					= "disableBusSelection";
	public final static String								ROUTE_LAST_STOP_NAME					= "lastStopName";
	public final static String								ROUTE_LAST_STOP_CITY					= "lastStopCity";
	public final static String 								ENABLE_TRAINS_STATIONS_ONLY				= "trainStationsOnly";
	public final static String 								ENABLE_NEARBY_STOPS						= "enableNearbyStops";
	public final static String								TIME_TO_DISPALY							= "timeToDisplay";
	public final static String								SHOW_STOP_INFO							= "showStopInfo";

	// location object from PTLS directions
	public final static String								LONGITUDE								= "longitude";
	public final static String								LATITUDE								= "latitude";


	// on bus app mode

	public final static String								VEHICLE_REF								= "vehicleRef";
	public final static String								VEHICLE_QR_CODE							= "vehicleQRCode";
	public final static String								VEHICLE_JOURNEY_REF						= "vehicleJourneyRef";
	/**
	 * A compile-time false constant, so the compiler drops any if block guarded by it; turning it
	 * on means changing this line and rebuilding.
	 */
	public static final boolean								m_bEnableUnconditionalBTScan			= false;
	public static final String 								VEHICLE_REF_FOR_QR_KEY					= "vehicleRefForQRScan";
	public static final String 								TEXT_TYPE_TO_SCAN_KEY					= "textTypeToScanKey";
	public static final String 								TEXT_TYPE_TO_SCAN_SPECIFIC_KEYWORDS_KEY	= "text_type_to_scan_specific_keywords_key";
	public static final String 								TEXT_TYPE_TO_SCAN_MAX_ZOOM				= "textTypeToScanMaxZoom";
	public static final String 								TEXT_TYPE_TO_SCAN_STOPS_LIST_KEY		= "textTypeToScanStopsList";
	public static final String 								CURRENT_LOCATION_MARKER_LATITUDE		= "currentLocationMarkerLatitude";
	public static final String 								CURRENT_LOCATION_MARKER_LONGITUDE		= "currentLocationMarkerLongitude";
	public static final String 								CURRENT_LOCATION_MARKER_IS_MANUAL		= "currentLocationMarkerIsManual";
	public static final String 								AUTO_START_BY_VEHICLE_REF				= "autoStartByVehicleRef";
	public static final String 								INTERSECTION_LANES_VISIBLE				= "intersectionLanesVisible";
	public static final String 								AUTO_START_DRIVER_MODE					= "autoStartDriverMode";
	public static final String 								AUTO_START_DRIVER_MODE_AIMED_DEPARTURE_TIME= "driverModeVehicleDepartureTime";
	public static final String 								DRIVER_NEXT_BUS_NOTIFICATIONS_ENABLED	= "driverNextBusNotificationsEnabled";
	public static final String 								DRIVER_MODE_MONTHLY_PRODUCT_ID			= "driver_mode_monthly";
	public static final String 								DRIVER_MODE_HALF_YEAR_PRODUCT_ID		= "driver_mode_half_year";
	// on trip manager fragment
	public final static String								LAST_NAVIGATION_VEHICLE_REF				= "lastNavigationVehicleRef";

	public static final String 								NODE_ID_FOR_INSTALL_APP_ON_WATCH		= "NODE_ID_FOR_INSTALL_APP_ON_WATCH";
	public static final String 								START_ACTIVITY_ON_WATCH					= "/start-activity";
	public static final String 								WATCH_APP_MIN_VERSION_KEY				= "watchAppMinVersion";

	// spixe mode
	public static final String 								SPIXE_MODE_LOCAL_STORAGE_KEY			= "SpixeModeLocalStorageKey";

	/**
	 * final fixes only the array reference: any caller can still overwrite its eight elements.
	 */
	public final static String[]							daysOfTheWeek = {"", " יום א'", "יום ב'", "יום ג'", "יום ד'", "יום ה'", "יום ו'", "שבת"};
	public static final int									NOT_FOUND								= -1;
	public static final Long								REAL_LOCATION_INDICATOR					= 1L;

	public static final int									SUCCESS_RESULT					= 0;
	public static final int									FAILURE_RESULT					= 1;

	// loctions const
	public final static int 								DEFAULT_COLOR_FOR_MAP_POLYLINE			= R.color.dark_grey_blue;
	/**
	 * These are Android resource ids, not colors or images; resolve them before use, for example
	 * ContextCompat.getColor(context, DEFAULT_COLOR_FOR_MAP_POLYLINE) for the line color.
	 */
	public final static int									DEFAULT_ICON_FOR_ORIGIN					= R.drawable.ic_origin_drop_grey_blue;
	public final static int									DEFAULT_ICON_FOR_DEST					= R.drawable.ic_dest_flag_grey_blue;
	public final static int									DEFAULT_ICON_FOR_STOP_ON_POLYLINE		= R.drawable.map_circle_grey_blue;
	public static final double								NEARBY_STOPS_LIST_RADIUS_FOR_MAP		= 300;

	// trip plan const
	public static final int									TRIP_PLAN_MIN_DISTANCE                  = 500;
	public static final int									MIN_DISTANCE_FOR_BEARING_AFTER_TURN 	= 30;
	public static final long								MIN_TIME_FOR_BEARING_AFTER_TURN_MILL 	= 2500;
	/**
	 * SPEED_1_KMH is declared further down, but it is a compile-time constant and is read through
	 * the class name, so this forward reference gets its real value and not zero. The walking
	 * speed is 2.5 × 0.2778 ≈ 0.694 m/s.
	 */
	public static final float								TRIP_PLAN_WALKING_SPEED_MPS 			= 2.5f * ConstAndGlobals.SPEED_1_KMH;
    public static final int                                 MIN_BUS_ALERT_REMINDER_MINS              = 2;

	// map const
	public static final int									DEFAULT_MAP_SIZE						= 400;

	public static final float 								TEXT_DIRECTIONS_NOTIFICATION_INTERVAL_METERS = 200.0f;// notification interval when using text directions only
	public static final String 								VOICE_DIRECTIONS_NO_DIRECTIONS_MODIFIER = "no directions";

	public static final Integer 							MIN_WALKING_DISTANCE_FOR_NAV_APP 		= 50;
	/**
	 * Set from MIN_WALKING_DISTANCE_FOR_NAV_APP, so both read 50 and change together, and both
	 * refer to the same boxed object.
	 */
	public static final Integer								MIN_TRIP_PLAN_DIST_TO_START_FOR_WALK_TIME_CALCULATION = MIN_WALKING_DISTANCE_FOR_NAV_APP;	// meters

	public static final int									ACCELEROMETER_SENSORE_TO_USE			= 1;
	public static final float 								MIN_DISTANCE_FROM_TRAIL_FOR_COMPASS_NAVIGATION = 30000.0f;
	public static final float								COMPASS_NAVIGATION_DEGREES_PER_SECTOR	= 15.0f;
	/**
	 * Float division gives 360 / 15 = 24.0 sectors. A width that does not divide 360 evenly gives
	 * a fractional count: 7 degrees would give about 51.43.
	 */
	public static final float 								COMPASS_NAVIGATION_MAX_SECTORS 			= 360.0f / COMPASS_NAVIGATION_DEGREES_PER_SECTOR;
	public static final int 								MAXIMUM_SECTORS_DIFF_DELTA_FOR_TURN_MATCH = 1;
	public static final int 								MINIMUM_BEARING_DIFF_FOR_TURN			= 5;
	public static final int 								MAXIMUM_BEARING_DIFF_DELTA_FOR_TURN_MATCH = 5;
	public static final int 								MINIMUM_MATCHES_COUNT_FOR_TURN_MATCH	= 3;

	/**
	 * Selectors 1 to 4, named for longitude, latitude, accuracy and time, choosing which kind of
	 * differences to build.
	 */
	public static final int 								CREATE_LONGITUDE_DIFFS = 1;
	public static final int 								CREATE_LATITUDE_DIFFS = 2;
	public static final int 								CREATE_ACCURACY_DIFFS = 3;
	public static final int 								CREATE_TIME_DIFFS = 4;


	// speed factors
	public static final float								SPEED_1_KMH								= 1000.0f / 3600.0f;
	/**
	 * SPEED_1_KMH turns km/h into metres per second: 1000 m / 3600 s ≈ 0.2778. So SPEED_10_KMH ≈
	 * 2.78 m/s, SPEED_60_KMH ≈ 16.67 m/s and SPEED_100_KMH ≈ 27.78 m/s.
	 */
	public static final float								SPEED_10_KMH							= 10.0f * SPEED_1_KMH;
	public static final float								SPEED_15_KMH							= 15 * SPEED_1_KMH;
	public static final float								SPEED_20_KMH							= 20 * SPEED_1_KMH;
	public static final float								SPEED_30_KMH							= 30 * SPEED_1_KMH;
	public static final float								SPEED_40_KMH							= 40 * SPEED_1_KMH;
	public static final float								SPEED_60_KMH							= 60 * SPEED_1_KMH;
	public static final float								SPEED_70_KMH							= 70 * SPEED_1_KMH;
	public static final float								SPEED_90_KMH							= 90 * SPEED_1_KMH;
	public static final float								SPEED_55_KMH							= (float) (55.0f * SPEED_1_KMH);
	public static final float								SPEED_100_KMH							= 100.0f * SPEED_1_KMH;

	/**
	 * Same value as SPEED_10_KMH, about 2.78 m/s; the int 10 is promoted to float before the
	 * multiply, so the result matches 10.0f × SPEED_1_KMH.
	 */
	public static final float								SPEED_10_KMH_in_MPS						= 10 * SPEED_1_KMH;

	// simulated location for HF solution
	public static boolean HF_SIMULATED_LOCATION_ENABLED = false;
	/**
	 * Unlike the constants above, these switches and SIMULATED_ROUTE_ENABLED below are plain
	 * static booleans. They are read at run time and any code in the process can flip them.
	 */
	public static boolean HF_SIMULATED_LOCATIONS_REPORT_ENABLED = false;

	// simulated route
	public static boolean SIMULATED_ROUTE_ENABLED = true;

	public static final int SIMULATED_ROUTE_START_INDEX = 3000;
	/**
	 * The simulated voice-direction speed window runs from 30 to 50 km/h, about 8.33 to 13.89 m/s.
	 */
	public static final float SIMULATED_MIN_SPEED_FOR_VOICE_DIRECTION = ConstAndGlobals.SPEED_30_KMH;
	public static final float SIMULATED_MAX_SPEED_FOR_VOICE_DIRECTION = 50 * ConstAndGlobals.SPEED_1_KMH;
	public static final String SHOW_BUS_ON_MAP_CAPABILITY = "show_bus_on_map";
	public static final String SHOW_ROUTES_FOR_STOP_CAPABILITY = "show_routes_for_stop";
	public static final String SHOW_STOPS_ON_MAP_CAPABILITY = "show_stops_on_map";
	public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 876;

	public static final int MAX_ACTIVE_ROUTES_ON_MAP = 5;
	public static final String BUS_ALERT_NOTIFICATION_CHANNEL_ID = "bus_alert_notification_channel_id";
	public static final String SIGNATURE_KEY_FOR_DIRECTION = "SIGNATURE_KEY_PLACEHOLDER";

	public static final String STOP_MARKER_TAG = "stopMarker";

	public static final String BACK_LOG_ENTRY_TIME = "trailBackLogEntryTime";
	public static final String DISTANCE_FROM_STOP = "distanceFromStrop";
	public static final String STOP_NAME = "stationName";
	public static final String COMPANY_ID = "companyID";
	public static final String STOP_CITY = "stopCity";
	public static final String STOP_GTFSID = "stationGTFSID";
	public static final String STOP_GTFS_SEQ = "stationGTFSSeq";
	public static final String STOP_ID = "StopId";
	public static final String REALTIME_BUS_MARKER_TAG = "realTimeBusMarker";
	public static final String CAMERAS_LOCATIONS_KEY = "camerasLocationsKey";
	public static final String CAMERAS_LOCATIONS_HASH_KEY = "camerasLocationsHashKey";

	public static final String STEP_LAST_INDEX_ON_TRAIL = "stepLastIndexOnTrail";
	public static final String WATCH_INTERFACE_ENABLED = "watchInterfaceEnabled";

	/**
	 * Class.getName on an array type returns the JVM descriptor form: "[L", then the element's
	 * binary name (with $ for a nested class), then ";". The key is therefore derived from the
	 * element class and changes if that class is renamed or moved.
	 */
	public static final String ALT_ROUTES_LIST_KEY = CTrailcorderFIX.C_class_AltRoute[].class.getName();

	public static final String FAVORITE_AND_RECENT_PREFRENCES = "favoritesAndRecent";
	public static final String FAVORITE_PLACE_INDEX = "favoritePlaceIndex";
	public static final String LOCATION_OBJECT= "locationObject";
	public static final String LOCATION_SEARCH_ERROR_NOTIFICATION = "locationSearchErrorNotification";
	public static final String LOCATION_SEARCH_CHARS_TO_REMOVE = "locationCharsToRemove";
	/**
	 * Null until createPatternsAndPlacesMap runs. Pattern does not override equals or hashCode, so
	 * a get on this map must pass the same Pattern object that was stored; a newly compiled
	 * pattern with the same text will miss.
	 */
	public static HashMap<Pattern, String> placesOptionsMap;
	public static final int MAX_RECENT_LOCATIONS_HISTORY_ENTRIES = 30;

	public static final int LOCATION_SERVICES_TIME_CODE = 8000;
	public static final String START_QUICK_TRIP_PLAN = "startQuickTripPlan";


	/**
	 * Private and null at first, so it is reached only through getCompanyLogoResourceID, which has
	 * createLogosMap build it on the first call that passes the region check.
	 */
	private static HashMap<Integer, Integer> logosMap;
	/**
	 * Not final, so this shared default object, created when the class initializes, can be
	 * replaced at run time by any code.
	 */
	public static CLLocation DEFAULT_LOCATION = new CLLocation(31.777086,35.205386);	// Default location (Israel Knesset)
	public final static int DEFAULT_RADIUS_FOR_NEARBY_STOPS = 300;								// 300 meters

	// in app update
	public static final int									IN_APP_IMMEDIATE_UPDATE_REQUEST_CODE	= 8013;


	public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
	/**
	 * Starts as null, the default for a static reference, and holds whatever Point other code last
	 * stored.
	 */
	public static Point screenSize;

	// This function gets the logo resource ID for given company ID
	public static Integer getCompanyLogoResourceID(Integer companyID)
	{
		// The result comes from three cases. It is null when the region code is null or not
		// exactly "Israel" (equals is case-sensitive), and null when companyID is null. Otherwise
		// it is the drawable mapped to the id, or the generic R.drawable.ic_line when the id has
		// no entry: id 5 returns its own logo, while id 9, absent from the table, falls back to
		// ic_line. The region check comes first, so in other regions the table is never built.
		if (CWhereBusApp.getCurrentRegionCode() == null || !CWhereBusApp.getCurrentRegionCode().equals("Israel")) {
			return null;
		}
		if (logosMap == null)
		{
			createLogosMap();	// Create logos map
		}
		if (companyID != null)
		{
			Integer logoResource = logosMap.get(companyID);
			if (logoResource != null)
			{
				return logoResource;
			} else
			{
				return R.drawable.ic_line;
			}
		}
		return null;
	}

	/**
	 * Fills logosMap with company-id to drawable entries. The ids are sparse (scattered from 2 to
	 * 40, then 78, 135, 700 and 701), and some pairs share one drawable: 2 and 78, 4 and 25, 37
	 * and 38. Because a new HashMap is assigned first, a second call replaces the table rather
	 * than merging into it.
	 */
	private static void createLogosMap()
	{
		logosMap = new HashMap<>();
		logosMap.put(2, R.drawable.israel_railways_logo);
		logosMap.put(3, R.drawable.ic_egged_logo);
		logosMap.put(4, R.drawable.electra_afikim);
		logosMap.put(5, R.drawable.ic_dan_logo);
		logosMap.put(6, R.drawable.unbs_logo);
		logosMap.put(7, R.drawable.ntt_logo);
		logosMap.put(8, R.drawable.gbt_logo);
		logosMap.put(10, R.drawable.no_company_logo);
		logosMap.put(14, R.drawable.native_logo);
		logosMap.put(15, R.drawable.ic_metropolin_logo);
		logosMap.put(16, R.drawable.superbus_logo);
		logosMap.put(18, R.drawable.ic_kavim_logo);
		logosMap.put(20, R.drawable.carmelit);
		logosMap.put(21, R.drawable.kfir_logo);
		logosMap.put(22, R.drawable.dankal);
		logosMap.put(23, R.drawable.galim_logo);
		logosMap.put(24, R.drawable.golan_logo);
		logosMap.put(25, R.drawable.electra_afikim);

		logosMap.put(30, R.drawable.dan_north_logo);
		logosMap.put(31, R.drawable.dandarom_logo);
		logosMap.put(32, R.drawable.dan_beer_sheba_logo);
		logosMap.put(33, R.drawable.cable_express);
		logosMap.put(34, R.drawable.tnufa_logo_grad);
		logosMap.put(35, R.drawable.betshemesh_logo_ver);
		logosMap.put(37, R.drawable.extra_logo);
		logosMap.put(38, R.drawable.extra_logo);

		logosMap.put(40, R.drawable.fastline_israel);

		logosMap.put(78, R.drawable.israel_railways_logo);

		logosMap.put(135, R.drawable.derech_egged);

		logosMap.put(700, R.drawable.busofash_logo);
		logosMap.put(701, R.drawable.sababus_logo);
	}

	/**
	 * Rebuilds placesOptionsMap from scratch on each call, pairing each regex with the text it
	 * maps to. The regexes absorb spelling variants through regex syntax: a letter followed by ?
	 * is optional, a bracket class accepts either listed letter, and + accepts a letter repeated
	 * one or more times.
	 */
	public static void createPatternsAndPlacesMap()
	{
		placesOptionsMap = new HashMap<>();

		Pattern ofakimPatt = Pattern.compile("או?ני?ברסי?[טת][הת]");
		placesOptionsMap.put(ofakimPatt, "אוניברסיט");

		Pattern ziouPatt = Pattern.compile("מו?זי?און");
		placesOptionsMap.put(ziouPatt, "מוזיאון");

		Pattern knessetPatt = Pattern.compile("נו+ה");
		placesOptionsMap.put(knessetPatt, "נווה");
	}

	/**
	 * Returns a new list copied from the map's keys, so callers can change it without touching the
	 * map. Its order follows HashMap iteration and is not guaranteed. It throws
	 * NullPointerException if createPatternsAndPlacesMap has not run.
	 */
	public static ArrayList<Pattern> getPatternsList()
	{
		return new ArrayList<>(placesOptionsMap.keySet());
	}

	// Dash patterns for map polylines
	public static final List<PatternItem> LOOK_AHEAD_PATTERN_DOTTED = Arrays.asList(new Dot(), new Gap(12));
	/**
	 * Dash and Gap lengths are in pixels. The dotted look-ahead line repeats a dot then a 12 px
	 * gap; the bypass line repeats a 20 px dash then a 6 px gap. Arrays.asList returns fixed-size
	 * lists, so add or remove on either one throws UnsupportedOperationException.
	 */
	public static final List<PatternItem> ROUTE_BYPASS_PATTERN_DASHED = Arrays.asList(new Dash(20), new Gap(6));

}
