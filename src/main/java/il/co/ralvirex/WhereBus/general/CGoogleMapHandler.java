/*
 * Keeps every object drawn on one Google map for bus routes and journeys: stop markers, route
 * trails rebuilt from coordinate offsets, live bus markers, fare circles, the user's location
 * marker and lane overlays. showMap requests the map. onMapReady installs wrapper listeners that
 * forward to the externally set ones, finds the toolbar buttons, sets m_bMapReady and draws what
 * was added earlier. Bus data from server responses and from the HF location update connection
 * each rebuild a keyed dictionary of markers. Each rebuild removes markers no longer reported,
 * then refreshes the current-bus highlight and the set of vehicles waited for. Marker moves
 * between reports are animated by animateMarker from a per-tag queue of timed points.
 */
package il.co.ralvirex.WhereBus.general;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.ui.listAdapters.CInfoWindowForRouteAdapter;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one Google map (from a MapFragment or a MapView) and its stop markers, route polylines and
 * padding, and reports user actions through IClickListener.
 *
 * Owns the map, the my-location marker, the fare circles and the list of routes shown. It also
 * receives server responses for those routes.
 *
 * Draws live bus markers and route data on a GoogleMap. It also receives server responses for the
 * route requests it sends.
 *
 * Map handler: current bus highlighting, camera and screen-position helpers,
 * and handling of high-frequency bus location updates from the server.
 *
 * Map drawing waits for m_bMapReady. Until it is set, route info objects store camera moves and
 * bus responses and replay them from show().
 */
public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate {

    private static final String TAG = "GoogleMapHandler";
    /**
     * Either the hosting fragment's activity or the context passed in. It is used for resources,
     * preferences, layout inflation and dialogs.
     */
    private final Context m_pContext;
    private Point m_pMapDimensions;
    /**
     * Set only in onMapReady and null until then. Methods that dereference it directly throw, or
     * fall into their catch blocks, when called earlier.
     */
    public GoogleMap m_pMap = null;
    private MapFragment m_pMapFragment = null;
    private MapView m_pMapView = null;
    private ViewGroup m_pContainer = null;
    /**
     * Optional view whose current height is subtracted from the container height whenever the map
     * view is sized.
     */
    private View m_pViewToAddToMapSize;
    /**
     * Container height last applied, so the layout listeners resize the map only when that height
     * really changes. setLayoutParams itself triggers another layout pass, and this check keeps
     * that pass from resizing again.
     */
    private int m_LastContainerHeight;
    /**
     * Toolbar buttons found through the container's root view in onMapReady. They stay null when
     * the handler was built without a container.
     */
    private ImageView m_pExpandBtn = null;
    private ImageView m_pPoiBtn = null;
    private ImageView m_pMapTypeBtn = null;
    /**
     * Can only become true after onMapReady has found the expand button; until then setFullScreen
     * forces it to false.
     */
    private boolean m_bFullScreen = false;
    private final IClickListener m_pListener;
    /**
     * Routes drawn through CMapRouteInfo, created lazily by the add methods. Lookups by GTFS ID or
     * route ID return the first match in insertion order.
     */
    private ArrayList<CMapRouteInfo> m_pMapRoutes;
    private boolean m_bMapReady = false;
    /**
     * Markers placed by showStopMarkers only, each tagged with a CStopMarkerTag. The stop markers
     * of a drawn route live in its CMapRouteInfo instead.
     */
    private ArrayList<Marker> m_pStopsMarkers;
    /**
     * The single marker for the user's position. It is created by showMyLocation or
     * showMyLocationMarker and reused afterwards.
     */
    private Marker m_pMyLocationMarker;
    private BitmapDescriptor m_pMyLocationMarkerSavedIcon;
    private BitmapDescriptor m_pMyLocationMarkerNightModeSavedIcon;
    /**
     * The last selection passed to showLocationMarker, together with its tag and zoom flag. They
     * are kept so onMapReady can replay the selection when it arrived before the map was ready.
     */
    private Marker m_pLastSelectedLocationMarker = null;
    private Object m_pLastSelectedLocationTag = null;
    private CEBLocation m_pLastSelectedLocation = null;
    /**
     * Lazily built stop icons. The all-purpose ones are cached after their first build, while the
     * navigation ones are rebuilt on every call from the size preference.
     */
    private BitmapDescriptor m_pAllPurposeStopMapIcon;
    private BitmapDescriptor m_pNavigationBusStopMapIcon;
    private BitmapDescriptor m_pNavigationNextBusStopMapIcon;
    private BitmapDescriptor m_pAllPurposeStopMapIconNightMode;
    private BitmapDescriptor m_pAllPurposeStopMapIconHighlighted;
    private BitmapDescriptor m_pAllPurposeStopMapIconNightModeHighlighted;
    /**
     * POI visibility, toggled by the POI toolbar button. Outside navigation, setMapStyle merges
     * the noPOI overlay only while this is false.
     */
    private boolean m_bWithPoi = false;
    private CPubTransLanesLayer m_pPubTransLanesLayer;
    private boolean m_bZoomToSelectedStop = false;
    /**
     * Five concentric circles drawn once around the user's location; later calls only recentre
     * them.
     */
    private ArrayList<Circle> m_pFareCircles;
    /**
     * Flipped each time showMyLocation is asked to toggle the device heading. While it is true,
     * the compass sensor drives the camera bearing.
     */
    private boolean m_bRotateMap = false;
    private CMotionSensorsInterface m_pGeomagneticSensorInterface;
    private Date m_LastAzimuthUpdateTime;
    /**
     * Azimuth read when a bearing animation starts. It is read again when that animation ends, to
     * rotate the location marker.
     */
    private float m_LastAzimuth;
    /**
     * True while a heading-driven camera animation runs; sensor events that arrive meanwhile are
     * dropped.
     */
    private boolean m_bAnimatingDeviceHeading;
    /**
     * Set by setMapStyle, either from its argument or from the stored night mode setting. It picks
     * the location icon and the colours of the ping-time label on bus markers.
     */
    private boolean m_bNightMode = false;
    private BitmapDescriptor m_pMyLocationDeviceDirectionMarkerSavedIcon;
    /**
     * Bus marker currently drawn as the user's own bus. It is cleared at the start of every
     * highlightCurrentBus call.
     */
    private Marker m_pCurrentBusMarker = null;
    /**
     * Connection for pushed vehicle positions, obtained through
     * CHFLocationUpdateConnection.getInstance and dropped in closeHFLocationUpdateConnection.
     */
    private CHFLocationUpdateConnection m_pHFLocationUpdateConnection = null;
    /**
     * Bus markers keyed "companyId|vehicleRef", shared by showBusMarkers and
     * showNextBusTimesMarkers. Each rebuild therefore removes any marker the other method placed
     * that the new list does not repeat.
     */
    private CDictionary m_pBusesMarkers;
    /**
     * Server address read from local storage when HF updates are enabled; while it is null no
     * connection can be made.
     */
    private String m_pHFLocationUpdateURL = null;
    private String m_pRouteGTFSIDsForHFLocationUpdate = null;                   // route GTFSIDs that we are waiting for, separated by ';' sign (including last one)
    private CDictionary m_pBusesMarkersForHFLocationUpdate = null;              // key=vehicleRef, value=marker
    /**
     * True from the connected callback until closeHFLocationUpdateConnection runs.
     * waitForHFLocationUpdates sends its request directly only while this holds.
     */
    private boolean m_bHFLocationUpdateServerConnected = false;
    /**
     * Created once by registerHFLocationUpdateListener and handed to the connection. It is nulled
     * on close, so a fresh listener is registered on reconnect.
     */
    private CHFLocationUpdateConnection.CHFLocationUpdateListener m_pHFLocationUpdateListener = null;
    /**
     * Orientation reported through onOrientationChanged. In navigation mode it selects the 45 or
     * 30 percent top padding.
     */
    private int m_LastOrientation;
    /**
     * Paddings last applied to the map, reused so that changing one side keeps the other.
     */
    private int m_LastTopPadding = 0;
    private int m_LastBottomPadding = 0;
    /**
     * Markers whose wait request was put off because the connection was not up yet. They are sent
     * and cleared in onHFLocationUpdateServerConnected.
     */
    private CDictionary m_pSavedBusesMarkersForConnect = null;
    /**
     * When true, showMyLocation uses the manual location whenever one exists, even if a newer GPS
     * location is stored.
     */
    private boolean m_bUseManualLocationOnly;
    /**
     * External listeners are kept in these fields and called by the wrapper listeners installed in
     * onMapReady. The wrappers read the field at event time, so these listeners can be set before
     * or after the map is ready.
     */
    private GoogleMap.OnMapClickListener m_pMapClickListener;
    private GoogleMap.OnPoiClickListener m_pPoiClickListener;
    private GoogleMap.OnMapLongClickListener m_pMapLongClickListener;
    private GoogleMap.OnCameraMoveStartedListener m_pOnCameraMoveStartedListener;
    private GoogleMap.OnMarkerClickListener m_pMarkerClickListener;
    private GoogleMap.OnPolylineClickListener m_pOnPolylineClickListener;
    /**
     * Colour of the first polyline seen in change-colour mode. Later calls without the flag
     * restore it, and it is shared by every polyline passed to adjustPolylineSize.
     */
    private Integer m_pLastPolylineColor;
    private boolean m_bHFLocationUpdateEnabled = false;
    private GoogleMap.OnCameraIdleListener m_pOnCameraIdleListener;
    /**
     * Navigation mode hides the POI button, selects the percentage top padding and turns off
     * current-bus highlighting.
     */
    private boolean m_bNavigationMode = false;
    /**
     * Latest height of the transparent toolbar, used as the top padding outside navigation mode.
     */
    private int m_ToolbarHeight = 0;
    /**
     * Day colour sets, handed out to routes in turn. Entry 0 is also the default set for info
     * windows.
     */
    private CMapObjectsAndColors[] m_pMapObjects = {
            new CMapObjectsAndColors (R.color.dark_grey_blue, R.drawable.map_circle_grey_blue, R.drawable.ic_origin_drop_grey_blue, R.drawable.ic_dest_flag_grey_blue, R.drawable.ic_driving_bus_grey_blue),
            new CMapObjectsAndColors (R.color.dark_red, R.drawable.map_circle_dark_red, R.drawable.ic_origin_drop_dark_red, R.drawable.ic_dest_flag_dark_red, R.drawable.ic_driving_bus_dark_red),
            new CMapObjectsAndColors (R.color.sky_blue, R.drawable.map_circle_sky_blue, R.drawable.ic_origin_drop_white_back, R.drawable.ic_dest_flag_white_back, R.drawable.ic_driving_bus_sky_blue),
            new CMapObjectsAndColors (R.color.pink, R.drawable.map_circle_pink, R.drawable.ic_origin_drop_pink, R.drawable.ic_dest_flag_pink, R.drawable.ic_driving_bus_pink),
            new CMapObjectsAndColors (R.color.offgreen, R.drawable.map_circle_offgreen, R.drawable.ic_origin_drop_offgreen, R.drawable.ic_dest_flag_offgreen, R.drawable.ic_driving_bus_offgreen)
    };
    /**
     * Night counterparts of the day sets, used when CWhereBusApp.isNightMode() is true at the
     * moment a route is assigned.
     */
    private CMapObjectsAndColors[] m_pNightModeMapObjects = {
            new CMapObjectsAndColors (R.color.offgreen_night, R.drawable.map_circle_offgreen_night, R.drawable.ic_origin_drop_offgreen_night, R.drawable.ic_dest_flag_offgreen_night, R.drawable.ic_driving_bus_offgreen),
            new CMapObjectsAndColors (R.color.dark_red_night, R.drawable.map_circle_dark_red_night, R.drawable.ic_origin_drop_dark_red_night, R.drawable.ic_dest_flag_dark_red_night, R.drawable.ic_driving_bus_dark_red),
            new CMapObjectsAndColors (R.color.sky_blue_night, R.drawable.map_circle_sky_blue_night, R.drawable.ic_origin_drop_white_back_night, R.drawable.ic_dest_flag_white_back_night, R.drawable.ic_driving_bus_sky_blue),
            new CMapObjectsAndColors (R.color.pink_night, R.drawable.map_circle_pink_night, R.drawable.ic_origin_drop_pink_night, R.drawable.ic_dest_flag_pink_night, R.drawable.ic_driving_bus_pink),
            new CMapObjectsAndColors (R.color.dark_grey_blue_night, R.drawable.map_circle_grey_blue_night, R.drawable.ic_origin_drop_grey_blue_night, R.drawable.ic_dest_flag_grey_blue_night, R.drawable.ic_driving_bus_grey_blue),
    };
    /**
     * Maps a route key to its assigned colour set. The number of entries decides which set the
     * next new route gets.
     */
    private CDictionary m_pMapObjectsForRoutes;


    /**
     * The fragment must already be attached, since its activity becomes the context. setFullScreen
     * runs before the expand button exists, so here it only forces m_bFullScreen to false. With a
     * container, a layout listener keeps the fragment view as tall as the container minus
     * m_pViewToAddToMapSize.
     */
    public CGoogleMapHandler( MapFragment mapFragment, ViewGroup container, View viewToAddToMapSize, IClickListener listener )
    {
        m_pMapFragment = mapFragment;
        m_pContainer = container;
        m_pContext = m_pMapFragment.getActivity();
        m_pListener = listener;
        m_pViewToAddToMapSize = viewToAddToMapSize;
        setFullScreen( false );
        if ( container != null )
        {
            container.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange( View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
                {
                    if ( m_LastContainerHeight != container.getHeight() ) {
                        // Resizes the fragment's view, not the container. For example, an 1800 px
                        // container with a 200 px extra view gives a 1600 px map.
                        ViewGroup.LayoutParams fragmentLayoutParams = m_pMapFragment.getView().getLayoutParams();
                        fragmentLayoutParams.height = m_pContainer.getHeight();
                        if ( m_pViewToAddToMapSize != null ) {
                            fragmentLayoutParams.height -= m_pViewToAddToMapSize.getHeight();
                        }
                        m_pMapFragment.getView().setLayoutParams( fragmentLayoutParams );
                        m_LastContainerHeight = container.getHeight();
                    }
                }
            });
        }
    }

    /**
     * Sizes the MapView itself the same way the fragment constructor sizes its view. Here
     * setFullScreen is called only when a container is given, and the context comes from the
     * caller.
     */
    public CGoogleMapHandler(MapView mapView, ViewGroup container, View viewToAddToMapSize,  Context context, IClickListener listener) {
        m_pMapView = mapView;
        m_pContext = context;
        m_pListener = listener;
        m_pContainer = container;
        m_pViewToAddToMapSize = viewToAddToMapSize;
        if ( container != null )
        {
            setFullScreen( false );
            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (m_LastContainerHeight != container.getHeight()) {
                        ViewGroup.LayoutParams mapViewLayoutParams = m_pMapView.getLayoutParams();
                        mapViewLayoutParams.height = m_pContainer.getHeight();
                        if (m_pViewToAddToMapSize != null) {
                            mapViewLayoutParams.height -= m_pViewToAddToMapSize.getHeight();
                        }
                        m_pMapView.setLayoutParams(mapViewLayoutParams);
                        m_LastContainerHeight = container.getHeight();
                    }
                }
            });
        }
    }

    public void setUseManualLocationOnly(boolean b) {
        m_bUseManualLocationOnly = b;
    }

    // Each route gets its own color set, handed out in rotation and remembered per route
    private CMapObjectsAndColors getMapObjectForRoute( String routeKey )
    {
        CMapObjectsAndColors[] mapObjects;
        if ( CWhereBusApp.isNightMode() ) {
            mapObjects = m_pNightModeMapObjects;
        }
        else {
            mapObjects = m_pMapObjects;
        }
        if ( m_pMapObjectsForRoutes == null ) {
            m_pMapObjectsForRoutes = new CDictionary();
        }
        CMapObjectsAndColors mapObject = (CMapObjectsAndColors) m_pMapObjectsForRoutes.opt( routeKey );
        if ( mapObject == null ) {
            // The index is the number of routes already assigned, modulo the number of sets. With
            // three routes known, the fourth gets set 3, and with five known the sixth wraps to
            // set 0. The day or night array is chosen at this moment, so a route keeps its set
            // even if night mode changes later.
            mapObject = mapObjects[ m_pMapObjectsForRoutes.length() % mapObjects.length ];
            try {
                // A JSONException from put is ignored. The set is still returned but not
                // remembered, so the same key can receive a different set next time.
                m_pMapObjectsForRoutes.put( routeKey, mapObject );
            } catch ( JSONException e ) {}
        }
        return mapObject;
    }

    public boolean isMapReady() {
        return m_bMapReady;
    }

    public void setOnCameraMoveStartedListener( GoogleMap.OnCameraMoveStartedListener listener ) {
        m_pOnCameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener( GoogleMap.OnMapClickListener listener ) {
        m_pMapClickListener = listener;
    }

    public void setOnPoiClickListener( GoogleMap.OnPoiClickListener listener ) {
        m_pPoiClickListener = listener;
    }

    public void setOnMapLongClickListener( GoogleMap.OnMapLongClickListener listener ) {
        m_pMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener( GoogleMap.OnMarkerClickListener listener ) {
        m_pMarkerClickListener = listener;
    }

    /**
     * Goes straight to the map, unlike the field-based setters above, so calling it before
     * onMapReady has no effect.
     */
    public void setOnMyLocationButtonClickListener( GoogleMap.OnMyLocationButtonClickListener listener ) {
        if ( m_pMap != null ) {
            m_pMap.setOnMyLocationButtonClickListener( listener );
        }
    }

    public void setOnPolylineClickListener( GoogleMap.OnPolylineClickListener listener ) {
        m_pOnPolylineClickListener = listener;
    }

    /**
     * Also applied directly to the map, so it is ignored when called before the map is ready.
     */
    public void setOnMyLocationClickListener( GoogleMap.OnMyLocationClickListener listener ) {
        if ( m_pMap != null ) {
            m_pMap.setOnMyLocationClickListener( listener );
        }
    }

    // Animates only when the tilt differs by more than 10 degrees
    public void setCameraTilt( int tilt ) {
        try {
            // Target, zoom and bearing are carried over unchanged. A null map or any other failure
            // ends in the empty catch and leaves the camera as it is.
            CameraPosition currentPosition = m_pMap.getCameraPosition();
            if ( Math.abs( (int) currentPosition.tilt - tilt ) > 10 ) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition( new CameraPosition.Builder()
                        .tilt( tilt )
                        .target( currentPosition.target )
                        .zoom( currentPosition.zoom )
                        .bearing( currentPosition.bearing )
                        .build() );
                m_pMap.animateCamera( cameraUpdate );
            }
        } catch ( Exception e ) {}
    }

    /**
     * Reads straight from m_pMap, so it throws if called before onMapReady.
     */
    public float getCurrentZoom() {
        return m_pMap.getCameraPosition().zoom;
    }

    public float getCurrentBearing() {
        return m_pMap.getCameraPosition().bearing;
    }

    /**
     * Replaces the whole camera position in one animation. Failures are only printed.
     */
    public void updateCameraPosition( int tilt, float bearing, float zoom, LatLng target ) {
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition( new CameraPosition.Builder()
                    .tilt( tilt )
                    .bearing( bearing )
                    .zoom( zoom )
                    .target( target )
                    .build() );
            m_pMap.animateCamera( cameraUpdate );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public Marker getMyLocationMarker() {
        return m_pMyLocationMarker;
    }

    /**
     * The first call with a location creates the marker with the default icon, ignoring the icon
     * argument, and caches the day and night icons that hideMyLocationMarker restores. Later calls
     * move the marker when a location is given and always apply the icon. A null location while no
     * marker exists does nothing.
     */
    public void showMyLocationMarker( CLLocation location, BitmapDescriptor icon ) {
        if ( m_pMyLocationMarker == null ) {
            if ( location != null ) {
                m_pMyLocationMarker = addLocationMarker( new LatLng( location.getLatitude(), location.getLongitude() ), R.drawable.ic_my_location, m_pContext.getString( R.string.my_location ) );
                m_pMyLocationMarkerSavedIcon = bitmapDescriptorFromVector( m_pContext, R.drawable.ic_my_location );
                m_pMyLocationMarkerNightModeSavedIcon = bitmapDescriptorFromVector( m_pContext, R.drawable.ic_my_location_night_mode );
            }
        }
        else {
            if ( location != null ) {
                m_pMyLocationMarker.setPosition( new LatLng( location.getLatitude(), location.getLongitude() ) );
            }
            m_pMyLocationMarker.setIcon( icon );
        }
    }

    // Restores the saved icon of the my-location marker
    public void hideMyLocationMarker() {
        if ( m_pMyLocationMarker != null && m_pMyLocationMarkerSavedIcon != null ) {
            // The choice follows m_bNightMode as last set by setMapStyle.
            if ( m_bNightMode ) {
                m_pMyLocationMarker.setIcon( m_pMyLocationMarkerNightModeSavedIcon );
            }
            else {
                m_pMyLocationMarker.setIcon( m_pMyLocationMarkerSavedIcon );
            }
        }
    }

    public Polyline addPolyline( PolylineOptions polylineOptions ) {
        return m_pMap.addPolyline( polylineOptions );
    }

    /**
     * Returns null rather than an empty list when the map is not ready or no route has been added.
     */
    public ArrayList<CMapRouteInfo> getAllRoutes() {
        if ( m_pMap != null && m_bMapReady && m_pMapRoutes != null && m_pMapRoutes.size() > 0 ) {
            return m_pMapRoutes;
        }
        return null;
    }

    public void clearStopMarkers() {
        if ( !m_bMapReady || m_pStopsMarkers == null ) {
            return;
        }
        for ( Marker pMarker : m_pStopsMarkers ) {
            pMarker.remove();
        }
        // Set to null rather than cleared, so the next showStopMarkers starts a new list.
        m_pStopsMarkers = null;
    }

    public void setOnCameraIdleListener( GoogleMap.OnCameraIdleListener listener ) {
        m_pOnCameraIdleListener = listener;
    }

    public LatLng getCurrentPosition() {
        if ( m_pMap != null && m_bMapReady ) {
            return m_pMap.getCameraPosition().target;
        }
        return null;
    }

    public boolean isFullScreen() {
        return m_bFullScreen;
    }

    /**
     * navigationMode becomes adjustPolylineSize's change-colour flag and the int becomes its
     * colour, with arrows stamped on each trail.
     */
    public void adjustTrailsPolylineForNavigation( boolean navigationMode, int width ) {
        ArrayList<CMapRouteInfo> allRoutes = getAllRoutes();
        for ( int i = 0; i < allRoutes.size(); i++ ) {
            adjustPolylineSize( allRoutes.get( i ).m_pTrailPolyline, navigationMode, width, false, true );
        }
    }

    /**
     * Switches every route-stop marker to the navigation icon for the current size preference, or
     * back to the plain stop icon.
     */
    public void adjustBusStopIconsForNavigation( boolean navigationMode ) {
        ArrayList<CMapRouteInfo> allRoutes = getAllRoutes();
        for ( int i = 0; i < allRoutes.size(); i++ ) {
            adjustBusStopsIcons( allRoutes.get( i ).m_pBusStopsMarkers, navigationMode );
        }
    }

    private void adjustBusStopsIcons( ArrayList<Marker> busStopMarkers, boolean navigationMode )
    {
        for ( Marker pMarker: busStopMarkers ) {
            pMarker.setIcon( getNavigationBusStopMapIcon( navigationMode ) );
        }
    }

    /**
     * Installs a route info-window adapter built with the default colour set and the given title
     * options.
     */
    public void setInfoWindowWithLargeTitle( Boolean withLargeTitle, Boolean withStopsTitle ) {
        m_pMap.setInfoWindowAdapter( new CInfoWindowForRouteAdapter( m_pContext, getDefaultMapObject(), true, withLargeTitle, withStopsTitle ) );
    }

    // Switches between normal and hybrid map and stores the choice
    public void toggleMapType()
    {
        if ( m_pMap != null ) {
            if ( m_pMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL ) {
                m_pMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            } else {
                m_pMap.setMapType( GoogleMap.MAP_TYPE_HYBRID );
            }
            // onMapReady reads the stored type back, so the choice carries over to new map
            // instances.
            CWhereBusApp.localStorageStoreItem( "lastMapViewStatusKey", m_pMap.getMapType() );

            if ( m_pListener != null ) {
                m_pListener.onMapTypeChanged();
            }

        }
    }

    /**
     * Throws if called before onMapReady has found the button; onMapReady calls it right after the
     * lookup.
     */
    public void hideExpandBtn() {
        m_pExpandBtn.setVisibility( View.GONE );
    }

    // Styles from arrToAdd replace styles in dest with the same element and feature type; the rest are appended
    private void mergeMapStyles( JSONArray arrToAdd, JSONArray dest ) throws JSONException {
        for ( int a=0; a<arrToAdd.length(); a++ )
        {
            JSONObject addStyle = arrToAdd.getJSONObject( a );
            // optString returns an empty string for a missing key. Two styles that both lack
            // elementType are therefore compared on featureType alone.
            String addElementType = addStyle.optString("elementType" );
            String addFeatureType = addStyle.optString("featureType" );

            boolean found = false;
            for ( int b=0; b<dest.length(); b++ )
            {
                JSONObject destStyle = dest.getJSONObject( b );

                String destElementType = destStyle.optString("elementType" );
                String destFeatureType = destStyle.optString("featureType" );

                if( addElementType == null && destElementType == null ) {
                    if ( addFeatureType != null && destFeatureType != null && addFeatureType.equals( destFeatureType ) )
                    {
                        // replace
                        dest.put( b, addStyle );
                        found = true;
                        break;
                    }
                }
                else {
                    if ( addElementType != null && destElementType != null && addFeatureType !=null && destFeatureType != null && addElementType.equals( destElementType ) && addFeatureType.equals( destFeatureType ) )
                    {
                        // replace
                        dest.put( b, addStyle );
                        found = true;
                        break;
                    }
                }

            }

            // Styles with no match are appended after all base entries, and a later merge can
            // still replace them.
            if ( !found )
            {
                dest.put( addStyle ); // add style
            }
        }
    }

    /**
     * Callbacks the handler fires for user actions and map state changes. A null listener means
     * map type changes are not reported.
     *
     * Callbacks to the screen hosting the map; onMapFullScreenChanged fires only after the map
     * view has been resized.
     */
    public interface IClickListener {
        /**
         * Stop clicks come in two forms: one with a location and route ID from a route-stop marker,
         * and one with only the stop's GTFS ID from a stop marker. Both pass whether the map was
         * full screen at the time of the click.
         */
        void onStopClick(CEBLocation location, Long routeID, boolean bMapFullScreen);

        /**
         * Fired from the marker click handler when the tapped marker carries a
         * CNearByBusMarkerTag, with that tag's route record.
         */
        void onBusIconClick(CStopRoute stopRoute);

        void onStopClick(String stopGTFSID, boolean bMapFullScreen);

        /**
         * Fired after toggleMapType has switched the map type and stored it.
         */
        void onMapTypeChanged();

        /**
         * Fired near the end of onMapReady, after earlier routes, the stored selection and the
         * location marker have been handled, and before full screen is applied.
         */
        void onMapReady();

        /**
         * Fired from setFullScreen, but only once the expand button exists.
         */
        void onMapFullScreenChanged(boolean isFullScreen);
    }

	/**
	 * Builds the style afresh on each call. The stored JSON is parsed again every time, so
	 * overlays merged into baseStyle never pile up across calls. Overlays are merged in order, and
	 * a later one wins for the same element and feature type. A parse failure, a missing baseStyle
	 * or an empty result falls through to the bundled raw styles.
	 */
	public void setMapStyle(boolean bNavigation, boolean bNightMode) {
		m_bNightMode = bNightMode;
		String sGoogleMapStyles = CWhereBusApp.localStorageGetString("google_maps_styles", "");
		if (sGoogleMapStyles != null && sGoogleMapStyles.length() > 0) {
			try {
				CDictionary pStylesDict = new CDictionary(sGoogleMapStyles);
				if (pStylesDict.has("baseStyle")) {
					JSONArray pStyles = pStylesDict.getJSONArray("baseStyle");
					// In navigation nothing is merged unless a noPOI overlay exists. With it, the
					// navigation overlay follows, and at night the nightMode and
					// navigationNightMode overlays as well.
					if(bNavigation){
						if (pStylesDict.has("noPOI")) {
							mergeMapStyles(pStylesDict.getJSONArray("noPOI"), pStyles);
							if (pStylesDict.has("navigation"))
								mergeMapStyles(pStylesDict.getJSONArray("navigation"), pStyles);
							if (bNightMode) {
								if (pStylesDict.has("nightMode"))
									mergeMapStyles(pStylesDict.getJSONArray("nightMode"), pStyles);
								if (pStylesDict.has("navigationNightMode"))
									mergeMapStyles(pStylesDict.getJSONArray("navigationNightMode"), pStyles);
							}
						}
					}else{
						// Outside navigation, noPOI is merged only while POIs are hidden.
						if (!m_bWithPoi && pStylesDict.has("noPOI"))
							mergeMapStyles(pStylesDict.getJSONArray("noPOI"), pStyles);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
							// On Android 10 and later, night mode comes from the stored
							// "night_mode_key" (2 means night) and overrides bNightMode. Below
							// that, night mode is always off outside navigation.
							if (CWhereBusApp.localStorageGetItem("night_mode_key", 1) == 2) {
								m_bNightMode = true;
								if (pStylesDict.has("nightMode"))
									mergeMapStyles(pStylesDict.getJSONArray("nightMode"), pStyles);
							}
							else
								m_bNightMode = false;
						}
						else
							m_bNightMode = false;
					}
					// An empty merged array is not applied; the raw-resource fallback below runs
					// instead.
					if (pStyles != null && pStyles.length() > 0) {
						String sStyle = pStyles.toString();
						MapStyleOptions pStyleJSON = new MapStyleOptions(sStyle);
						m_pMap.setMapStyle(pStyleJSON);
						return;
					}
				}
			}

			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Fallback: in navigation the bNightMode argument picks the style. Elsewhere the stored
		// setting decides, and hidden POIs reuse the navigation styles.
		if (bNavigation) {
			if (bNightMode)
				m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_night_mode_style));
			else
				m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_style));
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				if (CWhereBusApp.localStorageGetItem("night_mode_key", 1) == 2) {
					m_bNightMode = true;
					if (m_bWithPoi)
						m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_night_mode_style));
					else
						m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_night_mode_style));
				}
				else {
					m_bNightMode = false;
					if (m_bWithPoi)
						m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_style));
					else
						m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_style));
				}
			}
			else {
				m_bNightMode = false;
				if (m_bWithPoi)
					m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_style));
				else
					m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_style));
			}
		}
	}

	/**
	 * Returns NORMAL before the map is ready, so callers always get a valid type.
	 */
	public int getMapType() {
		if (isMapReady()) {
			return m_pMap.getMapType();
		}
		return GoogleMap.MAP_TYPE_NORMAL;
	}

	/**
	 * Only shows or hides the POI button; padding and style need their own calls.
	 */
	public void setNavigationMode(boolean bVal) {
		m_bNavigationMode = bVal;
		if (m_pPoiBtn != null) {
			if (m_bNavigationMode)
				m_pPoiBtn.setVisibility(View.GONE);
			else
				m_pPoiBtn.setVisibility(View.VISIBLE);
		}
	}

	public void onOrientationChanged(int orientation) {
		m_LastOrientation = orientation;
	}

	/**
	 * Removes one polyline, such as those stored under "polyline" and "bgPolyline" by
	 * addPTLPolygon.
	 */
	public void removePTLPolyline(Polyline polyline) {
		polyline.remove();
	}

	/**
	 * Builds a multi-line text from the tag's fields and shows it in a dialog with a single close
	 * button. The weekday and Friday time frames appear only when their start hour is non-empty
	 * and not "00:00", and the same test applies to each second frame. Saturday has one frame. Any
	 * failure is swallowed.
	 */
	private void onPTLPolylineClick(CPTLTag pPTLTag) {
		try {
			StringBuilder pInfo = new StringBuilder();

			pInfo.append("סוג: " + pPTLTag.PTLTYPE + ", כיוון: " + pPTLTag.PTLDIR + "\n");

			pInfo.append("התחלה ב: " + pPTLTag.START + "\n");
			pInfo.append("סיום ב: " + pPTLTag.FINISH + "\n");

			if (pPTLTag.FRHR_WK != null && pPTLTag.TOHR_WK != null && pPTLTag.FRHR_WK.length() > 0 && !pPTLTag.FRHR_WK.equals("00:00")) {
				pInfo.append("ימים א-ה משעה: " + pPTLTag.FRHR_WK + " עד שעה: " + pPTLTag.TOHR_WK);
				if (pPTLTag.FRHR_WK_2 != null && pPTLTag.TOHR_WK_2 != null && pPTLTag.FRHR_WK_2.length() > 0 && !pPTLTag.FRHR_WK_2.equals("00:00"))
					pInfo.append(", משעה: " + pPTLTag.FRHR_WK_2 + " עד שעה: " + pPTLTag.TOHR_WK_2 + "\n");   // 2nd TimeFrame
				else
					pInfo.append("\n");
			}

			if (pPTLTag.FRHR_FRI != null && pPTLTag.TOHR_FRI != null && pPTLTag.FRHR_FRI.length() > 0 && !pPTLTag.FRHR_FRI.equals("00:00")) {
				pInfo.append("יום ו' משעה: " + pPTLTag.FRHR_FRI + " עד שעה: " + pPTLTag.TOHR_FRI);
				if (pPTLTag.FRHR_FRI_2 != null && pPTLTag.TOHR_FRI_2 != null && pPTLTag.FRHR_FRI_2.length() > 0 && !pPTLTag.FRHR_FRI_2.equals("00:00"))
					pInfo.append(", משעה: " + pPTLTag.FRHR_FRI_2 + " עד שעה: " + pPTLTag.TOHR_FRI_2 + "\n"); // 2nd TimeFrame
				else
					pInfo.append("\n");
			}

			if (pPTLTag.FRHR_SAT != null && pPTLTag.TOHR_SAT != null && pPTLTag.FRHR_SAT.length() > 0 && !pPTLTag.FRHR_SAT.equals("00:00"))
				pInfo.append("יום שבת משעה: " + pPTLTag.FRHR_SAT + " עד שעה: " + pPTLTag.TOHR_SAT + "\n");

			// HOV is shown as one plus the rest, so "3" becomes 1+2. A value that is not a number
			// adds nothing.
			if (pPTLTag.HOV != null) {
				try {
					int nHOV = Integer.parseInt(pPTLTag.HOV);
					pInfo.append("נוסעים: 1+" + (nHOV - 1) + "\n");
				} catch (Exception e) { }
			}

			new AlertDialog.Builder(m_pContext).
				setTitle("נתצ: " + pPTLTag.PTLNAME).
				setMessage(pInfo.toString()).
				setPositiveButton("סגור", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { } }).
			show();
		} catch(Exception ignored) { }
	}

	/**
	 * Draws one lane from its "coords" array of [lat, lng] pairs, skipping malformed pairs with a
	 * printed trace. The tag copies each field with optString. Both polylines are stored back into
	 * the same dictionary so they can be removed later.
	 */
	public void addPTLPolygon(CDictionary pPTLPolygon) {
		CPTLTag pTag = new CPTLTag();
		pTag.PTLTYPE = pPTLPolygon.optString("PTLTYPE");
		pTag.PTLDIR = pPTLPolygon.optString("PTLDIR");
		pTag.PTLNAME = pPTLPolygon.optString("PTLNAME");
		pTag.START = pPTLPolygon.optString("START");
		pTag.FINISH = pPTLPolygon.optString("FINISH");
		pTag.FRHR_WK = pPTLPolygon.optString("FRHR_WK");
		pTag.TOHR_WK = pPTLPolygon.optString("TOHR_WK");
		pTag.FRHR_WK_2 = pPTLPolygon.optString("FRHR_WK_2");
		pTag.TOHR_WK_2 = pPTLPolygon.optString("TOHR_WK_2");
		pTag.FRHR_FRI = pPTLPolygon.optString("FRHR_FRI");
		pTag.TOHR_FRI = pPTLPolygon.optString("TOHR_FRI");
		pTag.FRHR_FRI_2 = pPTLPolygon.optString("FRHR_FRI_2");
		pTag.TOHR_FRI_2 = pPTLPolygon.optString("TOHR_FRI_2");
		pTag.FRHR_SAT = pPTLPolygon.optString("FRHR_SAT");
		pTag.TOHR_SAT = pPTLPolygon.optString("TOHR_SAT");
		pTag.HOV = pPTLPolygon.optString("HOV");

		PolylineOptions pPolylines = new PolylineOptions();
		Object pCoordsArr = pPTLPolygon.opt("coords");
		if (pCoordsArr instanceof JSONArray) {
			JSONArray pCoords = (JSONArray) pCoordsArr;
			for (int i = 0; i < pCoords.length(); i++) {
				try {
					JSONArray pCoords2 = pCoords.getJSONArray(i);
					pPolylines.add(new LatLng(pCoords2.getDouble(0), pCoords2.getDouble(1)));
				} catch (JSONException ignored) { ignored.printStackTrace(); }
			}
		}
		// The background line is added first so the dashed line is drawn above it
		Polyline pBgPolyline = m_pMap.addPolyline(pPolylines);
		Polyline pPolyline = m_pMap.addPolyline(pPolylines);

		// The width scales with screen density: at 420 dpi, 2 * 420 / 100 = 8.4 px for both lines.
		float fWidth = (2.0f * m_pContext.getResources().getDisplayMetrics().densityDpi) / 100;
		pPolyline.setWidth(fWidth);
		// Both lines share z-index 1900, so the order of the addPolyline calls decides which one
		// is drawn on top.
		pPolyline.setZIndex(1900);
		pBgPolyline.setWidth(fWidth);
		pBgPolyline.setZIndex(1900);

		pPolyline.setColor(0xffffff00);
		pBgPolyline.setColor(0xff000000);
		// Dashes of 16 px and gaps of 8 px let the black background show through the gaps of the
		// yellow line.
		pPolyline.setPattern(Arrays.<PatternItem>asList(new Dash(16), new Gap(8)));
		try {
			pPTLPolygon.put("polyline", pPolyline);
			pPTLPolygon.put("bgPolyline", pBgPolyline);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Both lines carry the tag and are clickable, so a tap on either reaches
		// onPTLPolylineClick through the listener set in onMapReady.
		pPolyline.setTag(pTag);
		pBgPolyline.setTag(pTag);
		pPolyline.setClickable(true);
		pBgPolyline.setClickable(true);
	}

	/**
	 * Draws an amber polyline from a start point and two ';'-separated offset lists; lists of
	 * different length draw nothing. The first list entry is skipped, as are pairs with an empty
	 * side. An offset entry of 250000 adds 0.0025 degrees to the previous point.
	 */
	public void showTrailOnMap(Double dLat, Double dLng, String sLatDeltas, String sLngDeltas) {
		LatLng pPoint = new LatLng(dLat, dLng);
		String[] pLatDeltas = sLatDeltas.split(";");
		String[] pLngDeltas = sLngDeltas.split(";");
		if (pLatDeltas.length != pLngDeltas.length)
			return;
		PolylineOptions pPolylines = new PolylineOptions();
		pPolylines.color(m_pContext.getResources().getColor(R.color.amber));
		pPolylines.add(pPoint);
		LatLngBounds.builder();
		// Each entry is an offset from the previous point, in units of 1e-8 degrees
		for (int i = 1; i < pLatDeltas.length; i++) {
			if (pLatDeltas[i].length() != 0 && pLngDeltas[i].length() != 0) {
				double dLatDelta = Double.parseDouble(pLatDeltas[i]) / 1E08;
				double dLngDelta = Double.parseDouble(pLngDeltas[i]) / 1E08;
				pPoint = new LatLng(pPoint.latitude + dLatDelta, pPoint.longitude + dLngDelta);
				pPolylines.add(pPoint);
				pPolylines.zIndex(10000);
			}
		}
		m_pMap.addPolyline(pPolylines);
	}

	/**
	 * Acts only for a fragment-based map that is in full screen and navigation mode. The height is
	 * the container minus the line_and_dir layout. That height, and a top padding equal to the
	 * directions layout's bottom edge, are applied only when the renderer is not LATEST; with
	 * LATEST, map padding comes from setVerticalPadding instead.
	 */
	public void onRouteDirectionsTextLayoutChanged(RelativeLayout pRouteDirectionsTextLayout) {
		if (m_pContainer != null && m_pExpandBtn != null) {
			if (m_pMapView == null && m_bFullScreen && m_bNavigationMode) {
				try {
					ViewGroup.LayoutParams pParams = m_pMapFragment.getView().getLayoutParams();
					pParams.height = m_pContainer.getHeight();
					{
						RelativeLayout pCompMapRL = m_pContainer.findViewById(R.id.line_and_dir);
						if (pCompMapRL != null)
							pParams.height -= pCompMapRL.getHeight();
					}
					if (CWhereBusApp.getGoogleMapsRenderer() != MapsInitializer.Renderer.LATEST) {
						if (pRouteDirectionsTextLayout != null && pRouteDirectionsTextLayout.getVisibility() == View.VISIBLE) {
							m_pMapFragment.getView().setPadding(0, pRouteDirectionsTextLayout.getBottom(), 0, 0);
						} else
							m_pMapFragment.getView().setPadding(0, 0, 0, 0);
						m_pMapFragment.getView().setLayoutParams(pParams);
					}
				} catch (Exception ignored) { }
			}
		}
	}

	/**
	 * Wraps a location so that setOnLocationInfoWindowClickListener can hand it back when the
	 * marker's info window is tapped.
	 */
	public Object createLocationMarkerTag(CEBLocation pLocation) {
		return new CLocationMarkerTag(pLocation);
	}

	/**
	 * Searches only the showStopMarkers markers, for one whose tag's GTFS ID equals the
	 * location's. The camera animates to it over 500 ms, to zoom 12 or the current zoom, with
	 * north up and no tilt. Only when that animation finishes is the info window opened, followed
	 * by a vertical scroll of -20 px; a cancelled animation shows nothing.
	 */
	public void moveToLocationMarker(CEBLocation pLocation, boolean bShowInfoWindow, boolean bResetZoom) {
		try {
			if (m_pStopsMarkers != null) {
				for (Marker pMarker : m_pStopsMarkers) {
					Object pTag = pMarker.getTag();
					if (pTag == null || !(pTag instanceof CStopMarkerTag))
						continue;
					if (((CStopMarkerTag) pTag).m_pStopGTFSID.equals(pLocation.getGTFSID())) {
						CameraPosition.Builder pValue = new CameraPosition.Builder();
						pValue.target(pMarker.getPosition());
						if (bResetZoom)
							pValue.zoom(12.0f);
						else
							pValue.zoom(m_pMap.getCameraPosition().zoom);
						pValue.bearing(0);
						pValue.tilt(0);
						CameraPosition pCP = pValue.build();
						CameraUpdate pCU = CameraUpdateFactory.newCameraPosition(pCP);
						m_pMap.animateCamera(pCU, 500, new GoogleMap.CancelableCallback() {
							public void onFinish() {
								if (bShowInfoWindow) {
									m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
									pMarker.showInfoWindow();
									CameraUpdate pScrollCU = CameraUpdateFactory.scrollBy(0, -20);
									m_pMap.moveCamera(pScrollCU);
								}
							}
							public void onCancel() { }
						});
						break;
					}
				}
			}
		} catch (Exception ignored) { }
	}

	/**
	 * Restyles the first stop marker with that GTFS ID, either to the enlarged highlighted icon or
	 * back to the plain one.
	 */
	public void highlightBusStop(String sStopGTFSID, boolean bOn) {
		try {
			if (m_pStopsMarkers != null) {
				for (Marker pMarker : m_pStopsMarkers) {
					Object pTag = pMarker.getTag();
					if (pTag == null || !(pTag instanceof CStopMarkerTag))
						continue;
					CStopMarkerTag pStopTag = (CStopMarkerTag) pTag;
					if (pStopTag.m_pStopGTFSID.equals(sStopGTFSID)) {
						pMarker.setIcon(getAllPurposeStopMapIcon(bOn));
						break;
					}
				}
			}
		} catch (Exception ignored) { }
	}

	/**
	 * Returns entry 0 of the day or night sets, following the app's current night mode.
	 */
	private CMapObjectsAndColors getDefaultMapObject() {
		if (CWhereBusApp.isNightMode())
			return m_pNightModeMapObjects[0];
		return m_pMapObjects[0];
	}

	/**
	 * Matches a trip leg to a drawn route by route GTFS ID; the first match wins.
	 */
	private CMapRouteInfo findRoute(CTripPlanLeg pLeg) {
		if (m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
			for (int i = 0; i < m_pMapRoutes.size(); i++)
				if (m_pMapRoutes.get(i).m_pRoute.getRouteGTFSID().equals(pLeg.getRouteGTFSID()))
					return m_pMapRoutes.get(i);
		}
		return null;
	}

	public CMapRouteInfo findRoute(String sGTFSId) {
		if (sGTFSId != null && m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
			for (int i = 0; i < m_pMapRoutes.size(); i++)
				if (m_pMapRoutes.get(i).m_pRoute.getRouteGTFSID().equals(sGTFSId))
					return m_pMapRoutes.get(i);
		}
		return null;
	}

	/**
	 * Removes the route's map objects before dropping it from the list. Only the first matching
	 * route is removed.
	 */
	public void removeRoute(String sGTFSId) {
		if (sGTFSId != null && m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
			for (int i = 0; i < m_pMapRoutes.size(); i++) {
				if (m_pMapRoutes.get(i).m_pRoute.getRouteGTFSID().equals(sGTFSId)) {
					m_pMapRoutes.get(i).removeFromMap();
					m_pMapRoutes.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Each zoomTo method does nothing when no drawn route matches the leg's GTFS ID.
	 */
	public void zoomToOrigin(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToOrigin();
	}

	public void zoomToDest(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToDest();
	}

	public void zoomToFirstStop(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToFirstStop();
	}

	public void zoomToLastStop(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToLastStop();
	}

	public void zoomToRoute(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToRoute();
	}

    /**
     * Stored as a marker's tag so a tapped marker can be traced back to its GTFS stop ID; only
     * this handler can create one.
     *
     * Marker tag for a bus-stop marker. Both info-window click listeners look for it by type to
     * pass the stop's GTFS id on.
     */
    public class CStopMarkerTag {
        String m_pStopGTFSID;
        private CStopMarkerTag(String pStopGTFSID){
            m_pStopGTFSID = pStopGTFSID;
        }
    }

    /**
     * Builds each variant on first use and caches it. Highlighted variants are drawn at 1.5 times
     * the intrinsic size, so a 24 px drawable becomes 36 px.
     */
    private BitmapDescriptor getAllPurposeStopMapIcon(boolean bHighlighted) {
        if (CWhereBusApp.isNightMode()) {
            if (bHighlighted) {
                if (m_pAllPurposeStopMapIconNightModeHighlighted == null) {
                    m_pAllPurposeStopMapIconNightModeHighlighted = bitmapDescriptorFromVectorScaled(m_pContext, R.drawable.map_circle_dark_red_night, 1.5);
                }
                return m_pAllPurposeStopMapIconNightModeHighlighted;
            }
            if (m_pAllPurposeStopMapIconNightMode == null) {
                m_pAllPurposeStopMapIconNightMode = bitmapDescriptorFromVector(m_pContext, R.drawable.map_circle_offgreen_night);
            }
            return m_pAllPurposeStopMapIconNightMode;
        }
        if (bHighlighted) {
            if (m_pAllPurposeStopMapIconHighlighted == null) {
                m_pAllPurposeStopMapIconHighlighted = bitmapDescriptorFromVectorScaled(m_pContext, R.drawable.map_circle_offgreen_night, 1.5);
            }
            return m_pAllPurposeStopMapIconHighlighted;
        }
        if (m_pAllPurposeStopMapIcon == null) {
            m_pAllPurposeStopMapIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.map_circle_grey_blue);
        }
        return m_pAllPurposeStopMapIcon;
    }

    /**
     * The size preference maps 1 to small, 2 (the default) to medium, and any other value to big.
     * The descriptor is rebuilt on every call.
     */
    public BitmapDescriptor getNavigationBusStopMapIcon(boolean bNavigationMode) {
        if (bNavigationMode) {
            int size = PreferenceManager.getDefaultSharedPreferences(m_pContext).getInt((m_pContext.getString(R.string.driver_mode_stop_icon_size_key)), 2);
            switch (size) {
                case 1:
                    m_pNavigationBusStopMapIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.map_circle_grey_blue_small);
                    break;
                case 2:
                    m_pNavigationBusStopMapIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.map_circle_grey_blue_medium);
                    break;
                default:
                    m_pNavigationBusStopMapIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.map_circle_grey_blue_big);
                    break;
            }
            return m_pNavigationBusStopMapIcon;
        }
        return getAllPurposeStopMapIcon(false);
    }

    /**
     * Uses the same size mapping as the navigation stop icon, with the red drawables that mark the
     * next stop.
     */
    public BitmapDescriptor getNavigationNextBusStopMapIcon() {
        int size = PreferenceManager.getDefaultSharedPreferences(m_pContext).getInt((m_pContext.getString(R.string.driver_mode_stop_icon_size_key)), 2);
        switch (size) {
            case 1:
                m_pNavigationNextBusStopMapIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.map_circle_red_small);
                break;
            case 2:
                m_pNavigationNextBusStopMapIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.map_circle_red_medium);
                break;
            default:
                m_pNavigationNextBusStopMapIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.map_circle_red_big);
                break;
        }
        return m_pNavigationNextBusStopMapIcon;
    }

    /**
     * While the map is not ready it reposts itself every 3 s with the same arguments until
     * onMapReady has run. Each marker is tagged with its stop's GTFS ID, centred on its position
     * and drawn at z-index 10. With bSetBounds, the camera fits all stops with a 20 px margin.
     */
    public void showStopMarkers(ArrayList<CRouteStop> pStops, boolean bClearOldMarker, boolean bSetBounds, String pTextToadd, boolean bHighlightFirst) {
        if (!m_bMapReady) {
            // Map not ready yet: retry later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStopMarkers(pStops, bClearOldMarker, bSetBounds, pTextToadd, bHighlightFirst);

                }
            }, 3000);
        }
        else {
            // Without bClearOldMarker the new markers are added to the existing ones.
            if (bClearOldMarker) {
                if (m_pStopsMarkers != null) {
                    for (Marker marker : m_pStopsMarkers) {
                        marker.remove();
                    }
                    m_pStopsMarkers = null;
                }
            }
            if (m_pStopsMarkers == null) {
                m_pStopsMarkers = new ArrayList<>();
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean bFirst = true;
            for (CRouteStop stop : pStops) {
                LatLng latLng = new LatLng(stop.getLatitude(), stop.getLongitude());
                builder.include(latLng);
                String pSnippet = CGeneralUtils.getGTFSStopIDToDisplay(stop.getGTFSStopID());
                // Extra text goes on a second snippet line, after the displayed GTFS ID.
                if (pTextToadd != null) {
                    pSnippet += "\n" + pTextToadd;
                }
                Marker pMarker = m_pMap.addMarker(new MarkerOptions().position(latLng).title(stop.getStationName()).snippet(pSnippet));
                pMarker.setTag(new CStopMarkerTag(stop.getGTFSStopID()));
                // Only the first stop in list order is highlighted.
                if (bHighlightFirst && bFirst) {
                    pMarker.setIcon(getAllPurposeStopMapIcon(true));
                    bFirst = false;
                }
                else {
                    pMarker.setIcon(getAllPurposeStopMapIcon(false));
                }
                pMarker.setAnchor(0.5f, 0.5f);
                pMarker.setZIndex(10.0f);
                m_pStopsMarkers.add(pMarker);
            }
            if (bSetBounds) {
                // An empty stop list makes builder.build() throw, and the catch leaves the camera
                // unchanged.
                try {
                    m_pMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20), 500, null);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Hands the stop to the first route whose route ID equals pRouteId; nothing happens when none
     * matches.
     */
    public void moveToStop(Long pRouteId, CEBLocation pStopLocation, int zoom, boolean bShowPopup) {
        if ((m_pMapRoutes != null) && (m_pMapRoutes.size() > 0)) {
            for (int i1 = 0; i1 < m_pMapRoutes.size(); i1++) {
                if (m_pMapRoutes.get(i1).m_pRoute.getRouteID().equals(pRouteId)) {
                    m_pMapRoutes.get(i1).moveToStop(pStopLocation, zoom, bShowPopup);
                    return;
                }
            }
        }
    }

    /**
     * The string reaches CMapRouteInfo.moveToBus(String, boolean), which compares it with each bus
     * tag's departure time text.
     */
    public void moveToBus(Long pRouteID, String pBusGTFSID, boolean bShowPopup) {
        if ((m_pMapRoutes != null) && (m_pMapRoutes.size() > 0)) {
            for (int i1 = 0; i1 < m_pMapRoutes.size(); i1++) {
                if (m_pMapRoutes.get(i1).m_pRoute.getRouteID().equals(pRouteID)) {
                    m_pMapRoutes.get(i1).moveToBus(pBusGTFSID, bShowPopup);
                    return;
                }
            }
        }
    }

    /**
     * The Integer reaches CMapRouteInfo.moveToBus(Integer, boolean), which compares it with each
     * bus tag's GTFS sequence.
     */
    public void moveToBus(Long pRouteID, Integer pVehicleID, boolean bShowPopup) {
        if ((m_pMapRoutes != null) && (m_pMapRoutes.size() > 0)) {
            for (int i1 = 0; i1 < m_pMapRoutes.size(); i1++) {
                if (m_pMapRoutes.get(i1).m_pRoute.getRouteID().equals(pRouteID)) {
                    m_pMapRoutes.get(i1).moveToBus(pVehicleID, bShowPopup);
                    return;
                }
            }
        }
    }

    /**
     * With bChangeColor, the polyline takes pColor and its width factor comes from the trail-width
     * preference (default 2). Without it, the colour returns to the remembered first colour and
     * the factor is 1. The width is 5 * factor * densityDpi / 100 px, halved for pedestrian legs
     * in debug mode, so at 440 dpi a factor of 2 gives 44 px. Arrows restamp the whole line with a
     * white south-pointing texture over the chosen colour.
     */
    public void adjustPolylineSize(Polyline pPolyline, boolean bChangeColor, int pColor, boolean bPedestrian, boolean bAddArrows) {
        pPolyline.setClickable(true);
        int pCurrColor;
        if (bChangeColor) {
            // Only the first colour ever seen is remembered, across every polyline that passes
            // through here.
            if (m_pLastPolylineColor == null) {
                m_pLastPolylineColor = pPolyline.getColor();
            }
            pCurrColor = pColor;
        } else {
            if (m_pLastPolylineColor != null) {
                pCurrColor = m_pLastPolylineColor;
            } else {
                pCurrColor = pPolyline.getColor();
            }
        }
        pPolyline.setColor(pCurrColor);
        if (bAddArrows) {
            // A tint of -1 is opaque white (0xFFFFFFFF).
            TextureStyle style = TextureStyle.newBuilder(bitmapDescriptorFromVector(m_pContext, R.drawable.baseline_south_24, -1)).build();
            List<StyleSpan> spans = new ArrayList<>();
            spans.add(new StyleSpan(StrokeStyle.colorBuilder(pCurrColor)
                    .stamp(style)
                    .build()));
            pPolyline.setSpans(spans);
        }
        float scaleFactor = m_pContext.getResources().getDisplayMetrics().densityDpi;
        int widthSize = 1;
        if (bChangeColor) {
            widthSize = PreferenceManager.getDefaultSharedPreferences(m_pContext).getInt((m_pContext.getString(R.string.driver_mode_trail_width_key)), 2);
        }
        if (bPedestrian && CWhereBusApp.DebugMode()) {
            pPolyline.setWidth(5.0f * (float) widthSize * scaleFactor / 200);
        } else {
            pPolyline.setWidth(5.0f * (float) widthSize * scaleFactor / (100));
        }
    }

    /**
     * Builds the route from the leg; a missing origin or destination turns on the start or end
     * stop icon instead. Redrawing creates objects only for routes not yet drawn, then the camera
     * fits all routes.
     */
    public void addTripPlanLeg(CTripPlanLeg pLeg, CEBLocation pOrigin, CEBLocation pDestination) {
        if (m_pMapRoutes == null) {
            m_pMapRoutes = new ArrayList<>();
        }
        CRouteForMap pRoute = new CRouteForMap(pLeg, pOrigin, pDestination);
        CMapObjectsAndColors objectsAndColors = getMapObjectForRoute(pRoute.getRouteGTFSID());
        m_pMapRoutes.add(new CMapRouteInfo(pRoute, objectsAndColors, false, true, (pOrigin == null), (pDestination == null)));
        showAllMapRoutes(true);
    }

    /**
     * Until onMapReady has found the expand button this only forces false. After that, the map
     * view is sized to the container minus the extra view in both states, and only the button icon
     * and the padding differ. Listeners then hear onMapFullScreenChanged. A layout listener on the
     * map view reapplies the vertical padding after later layouts.
     */
    public void setFullScreen(boolean bFullScreen) {
        try {
            if (m_pContainer == null || m_pExpandBtn == null) {
                m_bFullScreen = false;
                return;
            } else {
                m_bFullScreen = bFullScreen;
                View pFragment;
                if (m_pMapFragment != null) {
                    pFragment = m_pMapFragment.getView();
                } else if (m_pMapView != null) {
                    pFragment = m_pMapView;
                } else {
                    return;
                }
                ViewGroup.LayoutParams params = pFragment.getLayoutParams();
                int fullHeight = m_pContainer.getHeight();
                if (m_pViewToAddToMapSize != null) {
                    fullHeight -= m_pViewToAddToMapSize.getHeight();
                }
                params.height = fullHeight;
                pFragment.setLayoutParams(params);
                if (m_bFullScreen) {
                    m_pExpandBtn.setImageResource(R.drawable.ic_unfold_less);
                } else {
                    m_pExpandBtn.setImageResource(R.drawable.ic_unfold_more);
                }
                adjustVerticalPadding();
                pFragment.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        adjustVerticalPadding();
                    }
                });
                if (m_pListener != null) {
                    m_pListener.onMapFullScreenChanged(m_bFullScreen);
                }
            }
        }
        catch(Exception ignored)
        {

        }
    }

    /**
     * In navigation mode the top padding is 45 percent of the map height in portrait and 30
     * percent otherwise. Outside navigation it returns to the toolbar height.
     */
    public void adjustVerticalPadding() {
        if (m_bNavigationMode) {
            if (m_LastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setVerticalPadding(45);
            } else {
                setVerticalPadding(30);
            }
        }
        else
        {
            resetVerticalPadding();
        }
    }

    /**
     * Once m_pMap is set, further calls are ignored, including their POI flag.
     */
    public void showMap(boolean bWithPoi) {
        if (m_pMap == null) {
            m_bWithPoi = bWithPoi;
            if (m_pMapFragment != null) {
                m_pMapFragment.getMapAsync(this);
            } else if(m_pMapView !=null) {
                m_pMapView.getMapAsync(this);
            }
        }
    }

    /**
     * Tag for polylines whose clicks are passed to onPTLPolylineClick instead of the route
     * delegate.
     *
     * Holds string fields as named, with no logic.
     */
    public class CPTLTag {
        public String FINISH;
        public String FRHR_FRI;
        public String FRHR_FRI_2;
        public String FRHR_SAT;
        public String FRHR_WK;
        public String FRHR_WK_2;
        public String HOV;
        public String PTLDIR;
        public String PTLNAME;
        public String PTLTYPE;
        public String START;
        public String TOHR_FRI;
        public String TOHR_FRI_2;
        public String TOHR_SAT;
        public String TOHR_WK;
        public String TOHR_WK_2;
    }

    /**
     * Points to a stop by its index in the route's stop list, which the marker click handler reads
     * back.
     *
     * m_StopIndex is an index into the route's full stop list, not into the marker list.
     */
    public class CRouteStopMarkerTag {
        CMapRouteInfo m_pRouteInfo;
        int m_StopIndex;

        public CRouteStopMarkerTag(CMapRouteInfo routeInfo, int stopIndex) {
            m_pRouteInfo = routeInfo;
            m_StopIndex = stopIndex;
        }
    }

    /**
     * Order matters here. Style and listeners are installed before m_bMapReady is set, and
     * m_bMapReady must be true before showAllMapRoutes, showLocationMarker and showMyLocation,
     * which return early otherwise. Routes added before the map was ready are drawn and fitted.
     * Without routes, a stored selection is shown, and with neither the camera jumps to the user's
     * location. setFullScreen runs last because the expand button is only found here.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        m_pMap = googleMap;

        View toolbar;
        final boolean bZoomToMyLocation;

        // Cached now so hideMyLocationMarker can restore them even when the marker was created by
        // showMyLocation.
        m_pMyLocationMarkerSavedIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.ic_my_location);
        m_pMyLocationMarkerNightModeSavedIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.ic_my_location_night_mode);
        
        // The initial style is never the navigation one. Outside navigation the night flag
        // argument is not used; the stored setting decides.
        setMapStyle(false, false);

        UiSettings pUiSettings = m_pMap.getUiSettings();
        pUiSettings.setZoomControlsEnabled(true);
        pUiSettings.setCompassEnabled(true);
        
        if (m_pMapFragment != null) {
            toolbar = m_pMapFragment.getView();
        } else if (m_pMapView != null) {
            toolbar = m_pMapView;
        } else
            toolbar = null;

        if (toolbar != null) {
            // The transparent toolbar is looked up in the whole window. Whenever it lays out, its
            // height becomes the top map padding, keeping map controls below it.
            View pToolbar = toolbar.getRootView().findViewById(R.id.toolbar_transparent);
            if (pToolbar != null) {
                pToolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        m_ToolbarHeight = pToolbar.getHeight();
                        m_LastTopPadding = m_ToolbarHeight;
                        m_pMap.setPadding(0, m_ToolbarHeight, 0, m_LastBottomPadding);
                    }
                });
            }
        }

        m_pMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // An external listener that returns true consumes the click, skipping the info
                // window and the callbacks below.
                if (m_pMarkerClickListener != null) {
                    if (m_pMarkerClickListener.onMarkerClick(marker)) {
                        return true;
                    }
                }
                // Route bus markers get an adapter in their route's colours. Tags of the plain
                // CAnimatedBusMarkerTag type fall to the last branch and get the default colours
                // with no callback.
                if (marker.getTag() instanceof CBusMarkerTag) {
                    CBusMarkerTag pBusMarkerTag = (CBusMarkerTag) marker.getTag();
                    m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, pBusMarkerTag.m_pRouteInfo.m_pMapObjects));
                } else if (marker.getTag() instanceof CNearByBusMarkerTag) {
                    CNearByBusMarkerTag pBusMarkerTag = (CNearByBusMarkerTag) marker.getTag();
                    m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));

                    if (m_pListener != null)
                        m_pListener.onBusIconClick(pBusMarkerTag.m_pRoute);
                } else {
                    m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));

                    if (m_pListener != null) {
                        try {

                            // Route-stop tags rebuild a CEBLocation from the route's stop list by
                            // index; a bad index or cast ends in the catch with no callback.
                            if (marker.getTag() instanceof CRouteStopMarkerTag) {
                                CRouteStopMarkerTag pStopTag = (CRouteStopMarkerTag) marker.getTag();
                                CEBLocation location = new CEBLocation((CRouteForMap.CMapStop) pStopTag.m_pRouteInfo.m_pRoute.getStops().get(pStopTag.m_StopIndex));
                                Long routeID = pStopTag.m_pRouteInfo.m_pRoute.getRouteID();
                                m_pListener.onStopClick(location, routeID, m_bFullScreen);
                            } else if (marker.getTag() instanceof CStopMarkerTag) {
                                CStopMarkerTag pStopTag = (CStopMarkerTag) marker.getTag();
                                m_pListener.onStopClick(pStopTag.m_pStopGTFSID, m_bFullScreen);
                            }
                        } catch (Exception exp) {
                            /* Do nothing */
                        }
                    }
                }

                marker.showInfoWindow();
                // Returning false lets the map's default click handling run as well.
                return false;
            }
        });

        m_pMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {

            @Override
            public void onPolylineClick(Polyline polyline) {
                try {
                    // Route trails notify the external listener and then zoom to their route. Lane
                    // polylines open the details dialog, and other tags are ignored.
                    if (polyline.getTag() instanceof CRoutePolylineTag) {
                        if (m_pOnPolylineClickListener != null)
                            m_pOnPolylineClickListener.onPolylineClick(polyline);

                        CRoutePolylineTag pPolylineTag = (CRoutePolylineTag) polyline.getTag();

                        pPolylineTag.m_pRouteInfo.zoomToRoute();
                    } else if (polyline.getTag() instanceof CPTLTag) {
                        onPTLPolylineClick((CPTLTag) polyline.getTag());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        m_pMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (m_pMapClickListener != null)
                    m_pMapClickListener.onMapClick(latLng);
            }
        });

        m_pMap.setOnPoiClickListener(new GoogleMap.OnPoiClickListener() {
            @Override
            public void onPoiClick(PointOfInterest pointOfInterest) {
                if (m_pPoiClickListener != null)
                    m_pPoiClickListener.onPoiClick(pointOfInterest);
            }
        });

        m_pMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                if (m_pMapLongClickListener != null)
                    m_pMapLongClickListener.onMapLongClick(latLng);
            }
        });

        m_pMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                try {
                    if (m_pOnCameraMoveStartedListener != null)
                        m_pOnCameraMoveStartedListener.onCameraMoveStarted(i);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        });

        m_pMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                try {
                    if (m_pOnCameraIdleListener != null)
                        m_pOnCameraIdleListener.onCameraIdle();

                    // Runs after the external listener, so lane loading follows every time the
                    // camera stops.
                    handleCameraIdle();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        });

        // The three toolbar views are looked up only when a container was given.
        if (m_pContainer != null) {
            m_pMapTypeBtn = (ImageView) m_pContainer.getRootView().findViewById(R.id.toolbar_map_type_btn);
            m_pMapTypeBtn.setVisibility(View.VISIBLE);
            m_pMapTypeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMapType();
                }
            });

            m_pExpandBtn = (ImageView) m_pContainer.getRootView().findViewById(R.id.toolbar_expand_map_icon);
            m_pExpandBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFullScreen(!m_bFullScreen);
                }
            });
            // The expand button is hidden right after it is wired; setFullScreen still works,
            // since it only needs the reference.
            hideExpandBtn();

            // The POI button is wired only when navigation mode is not already on.
            if (!m_bNavigationMode) {
                m_pPoiBtn = (ImageView) m_pContainer.getRootView().findViewById(R.id.toolbar_poi_btn);
                if (m_bWithPoi)
                    m_pPoiBtn.setImageResource(R.drawable.baseline_info_24);
                else
                    m_pPoiBtn.setImageResource(R.drawable.baseline_info_outline_24);

                m_pPoiBtn.setVisibility(View.VISIBLE);
                m_pPoiBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (m_bWithPoi) { // Hide POI
                            m_bWithPoi = false;
                            m_pPoiBtn.setImageResource(R.drawable.baseline_info_outline_24);
                        } else {
                            m_bWithPoi = true;
                            m_pPoiBtn.setImageResource(R.drawable.baseline_info_24);
                        }
                        // Reapplies the style so that the noPOI overlay is added or removed at
                        // once.
                        setMapStyle(m_bNavigationMode, m_bNightMode);
                    }
                });
            }
        }            

        // Set only once the listeners and buttons exist, because the drawing methods below check
        // it.
        m_bMapReady = true;

        // Restores the type saved by toggleMapType, with NORMAL as the default.
        m_pMap.setMapType(CWhereBusApp.localStorageGetItem("lastMapViewStatusKey", GoogleMap.MAP_TYPE_NORMAL));

        if (m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
            showAllMapRoutes(true);

            bZoomToMyLocation = false;
        } else {
            if (m_pLastSelectedLocation != null)
                showLocationMarker(m_pLastSelectedLocation, m_bZoomToSelectedStop, m_pLastSelectedLocationTag);
            bZoomToMyLocation = (m_pLastSelectedLocation == null);
        }

        if (bZoomToMyLocation) {
            showMyLocation(true, false, null);
        } else {
            showMyLocation(false, false, null);
        }

        if (m_pListener != null) {
            m_pListener.onMapReady();
        }

        // Reapplied now that m_pExpandBtn exists; before this point setFullScreen could only force
        // false.
        setFullScreen(m_bFullScreen);
    }

    /**
     * Acts only when the lanes preference is on. It creates the lanes layer once and asks it for
     * lanes around the camera target, passing the navigation mode.
     */
    private void handleCameraIdle() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_pContext);
        if (prefs.getBoolean(m_pContext.getString(R.string.show_ptls_key), false)) {

            if (m_pPubTransLanesLayer == null)
                m_pPubTransLanesLayer = new CPubTransLanesLayer(this);

            m_pPubTransLanesLayer.showPTLs(m_pMap.getCameraPosition().target, m_bNavigationMode);
        }
    }

    /**
     * Calls show() on every route; routes already drawn only replay pending work and return their
     * bounds. The union of all non-null bounds is animated into view with a 20 px margin. Routes
     * created with the no-zoom flag return null and are left out.
     */
    private void showAllMapRoutes(boolean bZoomToMap) {
        ArrayList<CMapRouteInfo> mapRoutes = getAllRoutes();

        if (mapRoutes == null || mapRoutes.size() <= 0)
            return;

        LatLngBounds routeBounds;
        LatLngBounds bounds = null;
        for (int ii = 0; ii < mapRoutes.size(); ii++) {
            routeBounds = mapRoutes.get(ii).show();
            if (routeBounds != null) {
                if (bounds == null) {
                    // This is performed for the first item only
                    bounds = new LatLngBounds(routeBounds.southwest, routeBounds.northeast);
                } else {
                    // includes all route bounds to the global bounds of all routes
                    bounds = bounds.including(routeBounds.northeast);
                    bounds = bounds.including(routeBounds.southwest);
                }
            }
        }

        if (bounds != null && bZoomToMap) {
            try {
                m_pMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20), 500, null);
            } catch (Exception exp) {
                // Do nothing
            }
        }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap, so the drawable needs a
     * positive intrinsic width and height.
     */
    public BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Same as the plain overload, after tinting the whole drawable with the given colour.
     */
    public BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId, int tint) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setTint(tint);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Scales both the bitmap and the drawable bounds. Sizes are truncated to int, so a 25 px
     * drawable at 1.5 becomes 37 px.
     */
    public BitmapDescriptor bitmapDescriptorFromVectorScaled(Context context, int vectorResId, double scale) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, (int) (vectorDrawable.getIntrinsicWidth() * scale), (int) (vectorDrawable.getIntrinsicHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap((int) (vectorDrawable.getIntrinsicWidth() * scale), (int) (vectorDrawable.getIntrinsicHeight() * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public BitmapDescriptor bitmapDescriptorFromVectorScaled(Context context, int vectorResId, double scale, int tint) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setTint(tint);
        vectorDrawable.setBounds(0, 0, (int) (vectorDrawable.getIntrinsicWidth() * scale), (int) (vectorDrawable.getIntrinsicHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap((int) (vectorDrawable.getIntrinsicWidth() * scale), (int) (vectorDrawable.getIntrinsicHeight() * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Stores the request first so onMapReady can replay it; before the map is ready nothing is
     * drawn. One marker is reused for every selection, anchored at its bottom centre. The camera
     * then moves to it with its info window shown.
     */
    public void showLocationMarker(CEBLocation location, boolean bZoomToSelectedStop, Object locationTag) {
        m_pLastSelectedLocation = location;
        m_pLastSelectedLocationTag = locationTag;
        m_bZoomToSelectedStop = bZoomToSelectedStop;

        if (m_bMapReady) {
            if (m_pLastSelectedLocationMarker == null) {
                BitmapDescriptor bitmapDescriptor = bitmapDescriptorFromVector(m_pContext, R.drawable.ic_station_icon_for_map_dark_blue_gray);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(m_pLastSelectedLocation.getLatitude(), m_pLastSelectedLocation.getLongitude()));
                markerOptions.title(m_pLastSelectedLocation.getName());
                // The snippet is the displayed GTFS ID if there is one, else the city name, else
                // empty.
                if (m_pLastSelectedLocation.getGTFSID() != null) {
                    markerOptions.snippet(CGeneralUtils.getGTFSStopIDToDisplay(m_pLastSelectedLocation.getGTFSID()));
                } else if (m_pLastSelectedLocation.getCityName() != null) {
                    markerOptions.snippet(m_pLastSelectedLocation.getCityName());
                } else {
                    markerOptions.snippet("");
                }
                markerOptions.anchor(0.5f, 1f); // Anchors the marker on the bottom center
                markerOptions.icon(bitmapDescriptor);
                m_pLastSelectedLocationMarker = m_pMap.addMarker(markerOptions);
                m_pLastSelectedLocationMarker.setTag(locationTag);
            } else {
                m_pLastSelectedLocationMarker.setPosition(new LatLng(m_pLastSelectedLocation.getLatitude(), m_pLastSelectedLocation.getLongitude()));
                m_pLastSelectedLocationMarker.setTitle(m_pLastSelectedLocation.getName());
                if (m_pLastSelectedLocation.getGTFSID() != null) {
                    m_pLastSelectedLocationMarker.setSnippet(CGeneralUtils.getGTFSStopIDToDisplay(m_pLastSelectedLocation.getGTFSID()));
                } else if (m_pLastSelectedLocation.getCityName() != null) {
                    m_pLastSelectedLocationMarker.setSnippet(m_pLastSelectedLocation.getCityName());
                } else {
                    m_pLastSelectedLocationMarker.setSnippet("");
                }
                m_pLastSelectedLocationMarker.setTag(locationTag);
            }
            
            // Location and stop tags get the click-to-select hint appended. The snippet was just
            // reset above, so the hint is never added twice.
            if (m_pLastSelectedLocationMarker.getTag() instanceof CLocationMarkerTag || m_pLastSelectedLocationMarker.getTag() instanceof CStopMarkerTag)
                m_pLastSelectedLocationMarker.setSnippet( m_pLastSelectedLocationMarker.getSnippet() + " - " + m_pContext.getString(R.string.click_to_select));

            moveToMarker(m_pLastSelectedLocationMarker, true, bZoomToSelectedStop);
        }
    }

    /**
     * Switches to the default-colour adapter before opening. The adapter is map-wide, and another
     * marker may have installed a route adapter.
     */
    public void showInfoWindow(Marker marker) {
        m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
        marker.showInfoWindow();
    }

    /**
     * Same as showInfoWindow: the default-colour adapter, then the info window.
     */
    public void showInfoWindowForRoute(Marker marker) {
        m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
        marker.showInfoWindow();
    }

    /**
     * The info window opens before the camera moves. Zoom is 16 or the current level with bearing
     * 0, and tilt is left at the builder's default of 0. Failures are ignored.
     */
    public void moveToMarker(Marker marker, boolean bShowInfoWindow, boolean bZoomInToLocationMoveTo) {
        try {
            if (bShowInfoWindow) {
                m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
                marker.showInfoWindow();
            }
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(marker.getPosition());
            if (bZoomInToLocationMoveTo)
                builder.zoom(16.0F);
            else
                builder.zoom(m_pMap.getCameraPosition().zoom);
            builder.bearing(0);
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(builder.build());
            m_pMap.animateCamera(update, 500, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Convenience overload that keeps the default zoom of 16.
     */
    public void showMyLocation(boolean JumpToMyLocation, boolean bShowDeviceHeading, ImageView deviceDirectionToggleButton) {
        showMyLocation(JumpToMyLocation, bShowDeviceHeading, deviceDirectionToggleButton, null);
    }

    /**
     * Picks a stored location and draws or moves the location marker. It can also toggle compass
     * mode, animate the camera, and draw or recentre the fare circles. It does nothing before the
     * map is ready or when no stored location has a timestamp, and any failure is swallowed.
     */
    public void showMyLocation(boolean JumpToLocation, boolean bShowDeviceHeading, ImageView deviceDirectionToggleButton, Float fIncomingZoomLevel) {

        if (!this.m_bMapReady)
            return;
        try {
            CLLocation currentLocation = null;
            boolean bTrackingUsingGPS = false;
            EBStorageManager pStorageManager = EBStorageManager.getInstance(m_pContext);
            CTrailcorderFIX.C_class_NativeLocation lastLocationUsingGPS = pStorageManager.getLatestGPSLocation();
            CTrailcorderFIX.C_class_NativeLocation lastManualLocationSet = pStorageManager.getLatestManualLocation();


            // With both a GPS and a manual location, manual-only mode or a newer manual location
            // wins; otherwise GPS wins and bTrackingUsingGPS is set. With only one of them, that
            // one is used, and only GPS sets the tracking flag.
            if (lastLocationUsingGPS != null && lastLocationUsingGPS.getLastUpdateTime() != null) {
                if (lastManualLocationSet != null && lastManualLocationSet.getLastUpdateTime() != null) {
                    if (this.m_bUseManualLocationOnly)
                        lastLocationUsingGPS = lastManualLocationSet;
                    else if (lastManualLocationSet.getLastUpdateTime().getTime() > lastLocationUsingGPS.getLastUpdateTime().getTime()) {
                        lastLocationUsingGPS = lastManualLocationSet;
                    } else
                        bTrackingUsingGPS = true;
                } else {
                    bTrackingUsingGPS = true;
                }
            } else if (lastManualLocationSet != null && lastManualLocationSet.getLastUpdateTime() != null) {
                lastLocationUsingGPS = lastManualLocationSet;
            } else
                return;
            if (lastLocationUsingGPS == null || lastLocationUsingGPS.getLastUpdateTime() == null)
                return;

            // Real coordinates are used when present, and the plain ones otherwise.
            if (lastLocationUsingGPS.getRealLatitude() == null)
                currentLocation = new il.co.ralvirex.location.CLLocation((double) lastLocationUsingGPS.getLatitude(), (double) lastLocationUsingGPS.getLongitude());
            else
                currentLocation = new il.co.ralvirex.location.CLLocation(lastLocationUsingGPS.getRealLatitude(), lastLocationUsingGPS.getRealLongitude());

            if (m_pMyLocationMarker == null) {
                m_pMyLocationMarker = addLocationMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), R.drawable.ic_my_location, m_pContext.getString(R.string.my_location));
            } else {
                il.co.ralvirex.location.CLLocation markerLocation = new il.co.ralvirex.location.CLLocation((double) m_pMyLocationMarker.getPosition().latitude, (double) m_pMyLocationMarker.getPosition().longitude);
                // Moves shorter than 40 m leave the marker in place. A GPS-driven move also reruns
                // the current-bus highlight with just that marker under key "1", so the bus marker
                // follows the new GPS position.
                if (markerLocation.distanceTo(currentLocation) >= 40.0F) {
                    m_pMyLocationMarker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    if (bTrackingUsingGPS) {
                        if (m_pCurrentBusMarker != null) {
                            CDictionary pData = new CDictionary();
                            pData.put("1", m_pCurrentBusMarker);
                            highlightCurrentBus(pData);
                        }
                    }
                }
            }

            if (bShowDeviceHeading && deviceDirectionToggleButton != null) {
                // Each call that passes a button flips compass mode, so the same call both turns
                // it on and turns it off.
                this.m_bRotateMap = !this.m_bRotateMap;
                if (this.m_bRotateMap) {
                    deviceDirectionToggleButton.setImageResource(R.drawable.ic_baseline_compass_calibration_24);
                    if (m_pMyLocationDeviceDirectionMarkerSavedIcon == null)
                        m_pMyLocationDeviceDirectionMarkerSavedIcon = bitmapDescriptorFromVectorScaled(m_pContext, R.drawable.ic_baseline_compass_calibration_24, 2.0);
                    m_pMyLocationMarker.setIcon(m_pMyLocationDeviceDirectionMarkerSavedIcon);
                    m_bAnimatingDeviceHeading = false;
                    // Clears the busy flag so the first sensor event can animate at once.
                    enableSensorsMonitor(true);
                } else {
                    deviceDirectionToggleButton.setImageResource(R.drawable.ic_my_location);
                    m_pMyLocationMarker.setIcon(m_pMyLocationMarkerSavedIcon);
                    enableSensorsMonitor(false);
                    m_pMyLocationMarker.setRotation(0);
                    // Reset the map bearing to north after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CameraPosition currentCameraPosition = m_pMap.getCameraPosition();
                            CameraPosition.Builder builder = new CameraPosition.Builder()
                                    .bearing(0)
                                    .target(currentCameraPosition.target)
                                    .tilt(currentCameraPosition.tilt)
                                    .zoom(currentCameraPosition.zoom);
                            try {
                                CameraUpdate update = CameraUpdateFactory.newCameraPosition(builder.build());
                                m_pMap.animateCamera(update);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }
                    }, 1000);
                }
            }

            // Zooms to 16 unless a zoom level was passed.
            if (JumpToLocation)
                m_pMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), fIncomingZoomLevel != null ? fIncomingZoomLevel : 16.0F), 500, null);

            // Fare circles are shown by default when the preference has never been set.
            if (PreferenceManager.getDefaultSharedPreferences(m_pContext).getBoolean(m_pContext.getString(R.string.show_fare_circles_key), true)) {
                LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                if (m_pFareCircles == null) {

                    float fDPI = m_pContext.getResources().getDisplayMetrics().densityDpi;
                    // The stroke width follows density: 420 dpi gives 16.8 px.
                    float fStrokeWidth = fDPI * 4 / 100;

                    // Concentric fare-zone circles around the current location
                    m_pFareCircles = new ArrayList<>();
                    // Radii are 15, 40, 75, 120 and 225 km. The 0xb2ffffff mask keeps each
                    // colour's RGB, and an opaque colour's alpha becomes 0xb2, about 70 percent.
                    m_pFareCircles.add(m_pMap.addCircle(new CircleOptions()
                            .center(center)
                            .radius(15000)
                            .strokeWidth(fStrokeWidth)
                            .strokeColor(0xb2ffffff & m_pContext.getResources().getColor(R.color.goldenrod))
                    ));
                    m_pFareCircles.add(m_pMap.addCircle(new CircleOptions()
                            .center(center)
                            .radius(40000)
                            .strokeWidth(fStrokeWidth)
                            .strokeColor(0xb2ffffff & m_pContext.getResources().getColor(R.color.greendark))
                    ));
                    m_pFareCircles.add(m_pMap.addCircle(new CircleOptions()
                            .center(center)
                            .radius(75000)
                            .strokeWidth(fStrokeWidth)
                            .strokeColor(0xb2ffffff & m_pContext.getResources().getColor(R.color.sky_blue))
                    ));
                    m_pFareCircles.add(m_pMap.addCircle(new CircleOptions()
                            .center(center)
                            .radius(120000)
                            .strokeWidth(fStrokeWidth)
                            .strokeColor(0xb2ffffff & m_pContext.getResources().getColor(R.color.bluedark))
                    ));
                    m_pFareCircles.add(m_pMap.addCircle(new CircleOptions()
                            .center(center)
                            .radius(225000)
                            .strokeWidth(fStrokeWidth)
                            .strokeColor(0xb2ffffff & m_pContext.getResources().getColor(R.color.purple_blue))
                    ));
                } else {
                    // The circles are built once; later calls only move their centre.
                    for (int i = 0; i < m_pFareCircles.size(); i++) {
                        m_pFareCircles.get(i).setCenter(center);
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Plain-icon marker centred on the point. Route origin and destination markers are also made
     * here.
     */
    public Marker addLocationMarker(LatLng point, int id, String sTitle) {

        BitmapDescriptor icon = bitmapDescriptorFromVector(m_pContext, id);


        MarkerOptions options = new MarkerOptions();
        options.position(point);
        options.title(sTitle);
        options.anchor(0.5F, 0.5F);
        options.icon(icon);

        Marker marker = m_pMap.addMarker(options);
        return marker;
    }

    /**
     * Scaled overload: fScale is the scale and iDegree goes to bitmapDescriptorFromVectorScaled as
     * its tint argument. The marker has no title.
     */
    public Marker addLocationMarker(LatLng point, int id, double fScale, int iDegree) {

        BitmapDescriptor icon = bitmapDescriptorFromVectorScaled(m_pContext, id, fScale, iDegree);


        MarkerOptions options = new MarkerOptions();
        options.position(point);
        options.anchor(0.5F, 0.5F);
        options.icon(icon);

        Marker marker = m_pMap.addMarker(options);
        return marker;
    }

    /**
     * Ignores a route whose GTFS ID is already drawn. The four flags go positionally into
     * CMapRouteInfo as no-zoom, route-name-in-snippet, start-icon and end-icon. The last flag
     * decides whether the camera fits all routes.
     */
    public void onGetRouteForBrowserResponse(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse jsonRoute, boolean bShowRoute, boolean bShowStops, boolean bShowBuses, boolean bShowTitle, boolean bZoomInToLocationMoveTo) {
        if (m_pMapRoutes == null)
            m_pMapRoutes = new ArrayList<>();
        for (int i = 0; i < m_pMapRoutes.size(); i++) {
            if (m_pMapRoutes.get(i).getRoute().getRouteGTFSID().equals(jsonRoute.getGTFSID()))
                return;
        }
        CRouteForMap route = new CRouteForMap(jsonRoute);

        m_pMapRoutes.add(new CMapRouteInfo(route, getMapObjectForRoute(jsonRoute.getGTFSID()), bShowRoute, bShowStops, bShowBuses, bShowTitle));

        showAllMapRoutes(bZoomInToLocationMoveTo);
    }

    /**
     * Forwards to the first route whose route ID matches; a response for an unknown route is
     * dropped.
     */
    public void onGetNextBusTimeResponse(Long rId, CTrailcorderFIX.Cmessage_GetNextBusTimeResponse nextBusTime) {
        if (m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
            for (int i = 0; i < m_pMapRoutes.size(); i++) {
                if (m_pMapRoutes.get(i).m_pRoute.getRouteID().equals(rId)) {
                    m_pMapRoutes.get(i).onGetNextBusTimeResponse(nextBusTime);
                    break;
                }
            }
        }
    }

    /**
     * Same routing by route ID as the next-bus response, for buses-for-routes data.
     */
    public void onGetBusesForRoutesResponse(Long rId, CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse busForRoutesList) {
        if (m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
            for (int i = 0; i < m_pMapRoutes.size(); i++) {
                if (m_pMapRoutes.get(i).m_pRoute.getRouteID().equals(rId)) {
                    m_pMapRoutes.get(i).onGetBusesForRoutesResponse(busForRoutesList);
                    break;
                }
            }
        }
    }

    /**
     * Renders a bus marker bitmap from an inflated layout: the route name in a coloured badge, the
     * bus icon and, with pingTime, a time label. bExitStop is true when highlightCurrentBus marks
     * the user's bus; it shows the extra current-bus icon, switches the badge colour and uses
     * black text. iconAnchor is both input and output: it arrives as a fraction of the bus icon
     * and leaves as a fraction of the whole bitmap, ready for setAnchor.
     */
    public BitmapDescriptor createCustomBusMarker(int iBusIconID, String sRouteShortName, int iRouteColorID, float[] iconAnchor, boolean bExitStop, Timestamp pingTime) {

        LinearLayout busMarker = (LinearLayout) ((LayoutInflater) m_pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.driving_bus_icon_with_title, null);
        TextView routeShortNameTextView = busMarker.findViewById(R.id.route_name);
        LinearLayout pValidForLayout = busMarker.findViewById(R.id.location_valid_for_layout);
        LinearLayout busIconLayout = busMarker.findViewById(R.id.route_bus_icon_layout);
        View currentBusIcon = busMarker.findViewById(R.id.current_bus_icon);

        int iTextColorID = R.color.white;

        // Text is black on the dark grey-blue night colour and on the highlighted badge, and white
        // otherwise.
        if (iRouteColorID == R.color.dark_grey_blue_night) {
            iTextColorID = R.color.black;
        } else if (bExitStop)
            iTextColorID = R.color.black;

        if (bExitStop) {
            currentBusIcon.setVisibility(View.VISIBLE);
            iRouteColorID = R.color.current_bus_route_name_text;
        } else
            currentBusIcon.setVisibility(View.GONE);

        // If formatting or colouring the ping label fails, the label is hidden instead.
        if (pingTime != null) {
            try {
                pValidForLayout.setVisibility(View.VISIBLE);
                TextView validForTextView = busMarker.findViewById(R.id.location_valid_for_text);
                ImageView validForIconView = busMarker.findViewById(R.id.location_valid_for_icon);
                validForTextView.setText(CGeneralUtils.formatTimeHHMMss(pingTime));
                if (m_bNightMode) {
                    validForTextView.setTextColor(m_pContext.getColor(R.color.black));
                    pValidForLayout.setBackgroundColor(m_pContext.getColor(R.color.white_opacity));
                    validForIconView.setImageTintList(ColorStateList.valueOf(m_pContext.getColor(R.color.black)));
                } else {
                    validForTextView.setTextColor(m_pContext.getColor(R.color.goldenrod));
                    pValidForLayout.setBackgroundColor(m_pContext.getColor(R.color.black_opacity2));
                    validForIconView.setImageTintList(ColorStateList.valueOf(m_pContext.getColor(R.color.goldenrod)));
                }
            } catch (Exception ignored) {
                pValidForLayout.setVisibility(View.GONE);
            }
        } else
            pValidForLayout.setVisibility(View.GONE);

        routeShortNameTextView.setText(sRouteShortName);
        routeShortNameTextView.setTextColor(m_pContext.getResources().getColor(iRouteColorID));
        Drawable background = routeShortNameTextView.getBackground();
        // Without a background, the text keeps the route colour set above. With one, the badge
        // takes the route colour and the text switches to the contrast colour.
        if (background != null) {
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(ContextCompat.getColor(m_pContext, iRouteColorID));
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(ContextCompat.getColor(m_pContext, iRouteColorID));
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(ContextCompat.getColor(m_pContext, iRouteColorID));
            }

            routeShortNameTextView.setTextColor(m_pContext.getResources().getColor(iTextColorID));
        }

        ImageView busIcon = busMarker.findViewById(R.id.route_bus_icon);
        busIcon.setImageResource(iBusIconID);
        // The view is never attached, so it is measured without limits and laid out at its natural
        // size before the drawing cache is built.
        busMarker.setDrawingCacheEnabled(true);

        busMarker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        busMarker.layout(0, 0, busMarker.getMeasuredWidth(), busMarker.getMeasuredHeight());
        busMarker.buildDrawingCache(true);

        float fBusIconMeasuredWidth = CGeneralUtils.dpToPixels(m_pContext, busIcon.getMeasuredWidth());
        float fBusIconMeasuredHeight = CGeneralUtils.dpToPixels(m_pContext, busIcon.getMeasuredHeight());
        float fBusIconLeft = CGeneralUtils.dpToPixels(m_pContext, busIcon.getLeft());
        float fBusIconTop = CGeneralUtils.dpToPixels(m_pContext, busIcon.getTop());
        float fBusIconLayoutLeft = CGeneralUtils.dpToPixels(m_pContext, busIconLayout.getLeft());
        float fBusIconLayoutTop = CGeneralUtils.dpToPixels(m_pContext, busIconLayout.getTop());
        float fLayoutMeasuredWidth = CGeneralUtils.dpToPixels(m_pContext, busMarker.getMeasuredWidth());
        float fLayoutMeasuredHeight = CGeneralUtils.dpToPixels(m_pContext, busMarker.getMeasuredHeight());

        // Translate the anchor from bus-icon coordinates to whole-marker fractions
        float fAnchorX = (fBusIconLeft + fBusIconLayoutLeft + (iconAnchor[0] * fBusIconMeasuredWidth)) / fLayoutMeasuredWidth;
        float fAnchorY = (fBusIconTop + fBusIconLayoutTop + (iconAnchor[1] * fBusIconMeasuredHeight)) / fLayoutMeasuredHeight;

        iconAnchor[0] = fAnchorX;
        iconAnchor[1] = fAnchorY;

        return BitmapDescriptorFactory.fromBitmap(busMarker.getDrawingCache());
    }

    /**
     * Tag set on a marker through createLocationMarkerTag. showLocationMarker's click-to-select
     * hint and the location info-window listener both recognise it.
     */
    private class CLocationMarkerTag
    {
        private final CEBLocation m_pLocation;

        private CLocationMarkerTag(CEBLocation location)
        {
            m_pLocation = location;
        }
    }

    /**
     * Callback for info-window taps. The string form receives a stop GTFS ID from a CStopMarkerTag
     * marker, and the location form receives a CEBLocation from a CLocationMarkerTag marker.
     */
    public interface IInfoWindowClickListener
    {
        void onInfoWindowClick(CEBLocation location);

        void onInfoWindowClick(String busStopGTFS);
    }

    /**
     * Rebuilds the near-by bus markers from the list, skipping routes without a vehicle reference.
     * Markers are reused per company and vehicle. Those missing from this list are removed,
     * including any left by showNextBusTimesMarkers. The first call with bFirstTime also jumps to
     * the user's location.
     */
    public void showBusMarkers(ArrayList<CStopRoute> routes, boolean bFirstTime)
    {
        if (!m_bMapReady)
            return;

        if (m_pBusesMarkers == null)
        {
            m_pBusesMarkers = new CDictionary();
            if (bFirstTime)
                showMyLocation(true, false, null);
        }

        CDictionary newMarkers = new CDictionary();

        for (CStopRoute stopRoute : routes)
        {
            if (stopRoute.getVehicleRef() == null)
                continue;

            String endLocation = stopRoute.getEndStationDescription();
            // When the end and first descriptions match, the end station name is put in front:
            // name N with description D reads "N, D".
            if (stopRoute.getEndStationDescription().equals(stopRoute.getFirstStationDescription()))
                endLocation = stopRoute.getEndStationName() + ", " + stopRoute.getEndStationDescription();

            String snippet =
                    String.format(Locale.US,
                            m_pContext.getString(R.string.bus_info_window),
                            endLocation,
                            CGeneralUtils.formatTimeHHMM(stopRoute.getNearByBusDepartureTime()),
                            CGeneralUtils.formatTimeHHMMss(stopRoute.getNearByBusLastTimestamp()),
                            stopRoute.getVehicleRef());

            // The key combines company ID and vehicle, so company 3 with vehicle "1234" gives
            // "3|1234".
            String markerKey = String.format(Locale.US, "%d|%s", stopRoute.getCompanyID(), stopRoute.getVehicleRef());
            Marker marker = (Marker) m_pBusesMarkers.opt(markerKey);
            if (marker == null)
            {
                CMapObjectsAndColors mapObject = getMapObjectForRoute(stopRoute.getGTFSID());

                // createCustomBusMarker rewrites this anchor array before it is passed to the
                // marker options.
                float[] anchor = new float[]{mapObject.m_BusIconAnchorX, mapObject.m_BusIconAnchorY};
                BitmapDescriptor iconDescriptor =
                        createCustomBusMarker(
                                mapObject.m_BusIcon,
                                stopRoute.getRouteName(),
                                mapObject.m_TrailColor,
                                anchor,
                                false,
                                null);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title(String.format(Locale.US, "%s %s", m_pContext.getString(R.string.route_name_label), stopRoute.getRouteName()));
                markerOptions.icon(iconDescriptor);
                markerOptions.zIndex(25);
                markerOptions.visible(true);
                markerOptions.anchor(anchor[0], anchor[1]);
                try
                {
                    // A missing position leaves the options without one; the catch lets marker
                    // creation go on.
                    markerOptions.position(new LatLng(stopRoute.getNearByLatitude(), stopRoute.getNearByLongitude()));
                    markerOptions.snippet(snippet);
                }
                catch (Exception ignore)
                {
                }

                marker = m_pMap.addMarker(markerOptions);

                try
                {
                    newMarkers.put(markerKey, marker);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    newMarkers.put(markerKey, marker);
                    // Taking the marker out of m_pBusesMarkers protects it from the removal pass
                    // at the end.
                    m_pBusesMarkers.remove(markerKey);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                Object tag = marker.getTag();
                boolean addPoints = false;
                CNearByBusMarkerTag nearByBusMarkerTag = new CNearByBusMarkerTag(stopRoute);
                nearByBusMarkerTag.m_pMapObject = getMapObjectForRoute(stopRoute.getGTFSID());
                // A marker without a near-by tag starts a queue with this position and jumps
                // straight there.
                if (tag == null || !(tag instanceof CNearByBusMarkerTag))
                {
                    nearByBusMarkerTag.m_pUpdatesQueue = new ArrayList<>();
                    nearByBusMarkerTag.m_pUpdatesQueue.add(new CAnimationQueueEntry(stopRoute.getNearByLatitude(),
                            stopRoute.getNearByLongitude(),
                            stopRoute.getNearByBusLastTimestamp().getTime()));
                    marker.setPosition(new LatLng(stopRoute.getNearByLatitude(),
                            stopRoute.getNearByLongitude()));
                }
                else
                {
                    CNearByBusMarkerTag currentNearByBusMarkerTag = (CNearByBusMarkerTag) tag;
                    // A newer timestamp reuses the existing tag, keeping its queue and animator,
                    // and swaps in the new route data.
                    if (currentNearByBusMarkerTag.m_pRoute.getNearByBusLastTimestamp().getTime() < nearByBusMarkerTag.m_pRoute.getNearByBusLastTimestamp().getTime())
                    {
                        nearByBusMarkerTag = currentNearByBusMarkerTag;
                        nearByBusMarkerTag.m_pRoute = stopRoute;
                        addPoints = true;
                    }
                    else
                    {
                        // Older or equal update: keep the existing tag.
                        nearByBusMarkerTag = null;
                    }
                }

                if (addPoints)
                {
                    if (nearByBusMarkerTag.m_pUpdatesQueue == null)
                    {
                        nearByBusMarkerTag.m_pUpdatesQueue = new ArrayList<>();
                        nearByBusMarkerTag.m_pUpdatesQueue.add(new CAnimationQueueEntry(stopRoute.getNearByLatitude(),
                                stopRoute.getNearByLongitude(),
                                stopRoute.getNearByBusLastTimestamp().getTime()));
                        marker.setPosition(new LatLng(stopRoute.getNearByLatitude(),
                                stopRoute.getNearByLongitude()));
                    }
                    else
                    {
                        // add one more entry and start animating.
                        synchronized (nearByBusMarkerTag.m_pUpdatesQueue)
                        {
                            CAnimationQueueEntry animationQueueEntry = new CAnimationQueueEntry(stopRoute.getNearByLatitude(),
                                    stopRoute.getNearByLongitude(),
                                    stopRoute.getNearByBusLastTimestamp().getTime());
                            // A fixed 3000 ms duration takes the place of the timestamp-based
                            // duration that animateMarker would otherwise compute.
                            animationQueueEntry.m_Duration = 3000;
                            nearByBusMarkerTag.m_pUpdatesQueue.add(animationQueueEntry);
                        }

                        animateMarker(marker);
                    }
                }

                marker.setSnippet(snippet);
                if (nearByBusMarkerTag != null)
                    marker.setTag(nearByBusMarkerTag);

                // Hiding and showing again redraws an open info window with the new snippet.
                if (marker.isInfoWindowShown())
                {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Whatever remains in the old dictionary was not in this list and is removed from the map.
        Iterator<String> iterateMarkers = m_pBusesMarkers.keys();
        while (iterateMarkers.hasNext())
        {
            Marker marker = (Marker) m_pBusesMarkers.opt(iterateMarkers.next());
            marker.remove();
        }
        m_pBusesMarkers = newMarkers;

        // Registers the new set for pushed updates, then reapplies the current-bus highlight.
        waitForHFLocationUpdates(m_pBusesMarkers);
        highlightCurrentBus(m_pBusesMarkers);
    }

    /**
     * Tag for markers placed by showBusMarkers. Since it extends CAnimatedBusMarkerTag,
     * showNextBusTimesMarkers also accepts it as an animated tag.
     *
     * The private constructor means only code inside CGoogleMapHandler creates these tags. As an inner
     * class, each tag keeps a reference to its handler.
     */
    public class CNearByBusMarkerTag extends CAnimatedBusMarkerTag
    {
        /**
         * Route record of the latest update applied; it is replaced when a newer timestamp
         * arrives.
         */
        public CStopRoute m_pRoute;
        public CMapObjectsAndColors m_pMapObject;

        private CNearByBusMarkerTag(CStopRoute route)
        {
            super(/*bLinearTimeInterpolator=*/true);
            m_pRoute = route;
        }
    }

    /**
     * Uses the same company|vehicle key as showBusMarkers. The camera goes to zoom 16 or the
     * current zoom with bearing 0; after the 500 ms animation the info window opens and the view
     * scrolls -20 px vertically.
     */
    public void moveToBus(CStopRoute stopRoute, boolean zoomIn)
    {
        try
        {
            if (stopRoute.getVehicleRef() == null)
                return;

            if (m_pBusesMarkers == null)
                return;

            String markerKey = String.format(Locale.US, "%d|%s", stopRoute.getCompanyID(), stopRoute.getVehicleRef());
            final Marker marker = (Marker) m_pBusesMarkers.opt(markerKey);
            if (marker == null)
                return;

            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(marker.getPosition());
            if (zoomIn)
                builder.zoom(16.0f);
            else
                builder.zoom(m_pMap.getCameraPosition().zoom);
            builder.bearing(0);

            CameraPosition position = builder.build();
            CameraUpdate updateCamera = CameraUpdateFactory.newCameraPosition(position);
            m_pMap.animateCamera(updateCamera, 500, new GoogleMap.CancelableCallback()
            {
                @Override
                public void onFinish()
                {
                    m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
                    marker.showInfoWindow();
                    CameraUpdate scrollCamera = CameraUpdateFactory.scrollBy(0.f, -20);
                    m_pMap.moveCamera(scrollCamera);
                }

                @Override
                public void onCancel()
                {
                }
            });
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Both setters install the map's single info-window listener, so the last call wins. This one
     * reacts only to stop-tagged markers.
     */
    public void setOnBusStopInfoWindowClickListener(final IInfoWindowClickListener listener)
    {
        if (listener == null)
            m_pMap.setOnInfoWindowClickListener(null);
        else
            m_pMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
            {
                @Override
                public void onInfoWindowClick(Marker marker)
                {
                    if (marker.getTag() instanceof CStopMarkerTag)
                    {
                        CStopMarkerTag tag = (CStopMarkerTag) marker.getTag();
                        listener.onInfoWindowClick(tag.m_pStopGTFSID);
                    }
                }
            });
    }

    /**
     * Like the stop variant, but also handles location-tagged markers. Passing null removes any
     * info-window listener.
     */
    public void setOnLocationInfoWindowClickListener(final IInfoWindowClickListener listener)
    {
        if (listener == null)
            m_pMap.setOnInfoWindowClickListener(null);
        else
            m_pMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
            {
                @Override
                public void onInfoWindowClick(Marker marker)
                {
                    if (marker.getTag() instanceof CStopMarkerTag)
                    {
                        CStopMarkerTag tag = (CStopMarkerTag) marker.getTag();
                        listener.onInfoWindowClick(tag.m_pStopGTFSID);
                    }
                    else if (marker.getTag() instanceof CLocationMarkerTag)
                    {
                        CLocationMarkerTag tag = (CLocationMarkerTag) marker.getTag();
                        listener.onInfoWindowClick(tag.m_pLocation);
                    }
                }
            });
    }

    /**
     * Requests the route by GTFS ID with route ID 0, asking for stop times, track diffs and
     * alternates. The latest selected location is added when one is stored. The reply comes back
     * through onServerResponse, and errors while building or sending are ignored.
     */
    public void showRoute(String GTFSID)
    {
        try
        {
            CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest requestRoute = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
            requestRoute.setRouteID(0L);
            requestRoute.setRouteGTFSID(GTFSID);
            requestRoute.setWithStopTimes(true);
            requestRoute.setWithTrackDiffs(true);
            requestRoute.setWithRouteAlts(true);

            CTrailcorderFIX.C_class_NativeLocation loc = EBStorageManager.getInstance(m_pContext).getLatestSelectedLocation();
            if (loc != null)
            {
                requestRoute.setCurrentLatitude(loc.getRealLatitude());
                requestRoute.setCurrentLongitude(loc.getRealLongitude());
            }

            RemoteData.submitFIXRequest(this, requestRoute);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Handles only message type 1051. Other types, a null message and any exception are ignored.
     */
    @Override
    public void onServerResponse(CServerFE source, CDictionary responseDict, CTrailcorderFIX.Cmessage_Base clasMessage) throws JSONException
    {
        try
        {
            if (clasMessage != null)
            {
                switch (clasMessage.header().getMsgType().intValue())
                {
                    // GetRouteForBrowser response
                    case 1051:
                        // Passes false, false, true, true into the four CMapRouteInfo flags and
                        // leaves the camera where it is.
                        onGetRouteForBrowserResponse((CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse) clasMessage, false, false, true, true, false);
                        break;
                }
            }
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Rebuilds next-bus markers in the shared m_pBusesMarkers dictionary, tagged with
     * CAnimatedBusMarkerTag. A marker changes only for a newer timestamp. It is animated along the
     * trail when the drawn route has trail coordinates and getIsSpixeDriver is not true; otherwise
     * it jumps. With bCenterFirst, the camera centres the first bus at zoom 14.
     */
    public void showNextBusTimesMarkers(CStopRoute currentRoute, ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> nextBuses, boolean bCenterFirst)
    {
        if (!m_bMapReady)
            return;

        // May be null when the route is not drawn, and then markers only jump.
        CMapRouteInfo routeInfo = findRoute(currentRoute.getGTFSID());
        if (m_pBusesMarkers == null)
            m_pBusesMarkers = new CDictionary();

        boolean bFirst = true;
        CDictionary newMarkers = new CDictionary();

        if (nextBuses != null)
            for (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses nextBus : nextBuses)
            {
                if (nextBus.getVehicleRef() == null)
                    continue;

                String snippet = String.format(Locale.US,
                        m_pContext.getString(R.string.bus_info_window_short),
                        CGeneralUtils.formatTimeHHMM(nextBus.getAimedDepartureTime()),
                        CGeneralUtils.formatTimeHHMMss(nextBus.getLastBusTimestamp()),
                        nextBus.getVehicleRef());

                String markerKey = String.format(Locale.US, "%d|%s", nextBus.getCompanyID(), nextBus.getVehicleRef());

                Marker marker = (Marker) m_pBusesMarkers.opt(markerKey);

                CMapObjectsAndColors mapObject = getMapObjectForRoute(nextBus.getRouteGTFSID());

                float[] anchor = new float[]{mapObject.m_BusIconAnchorX, mapObject.m_BusIconAnchorY};

                Object tag = null;
                if (marker == null)
                {
                    BitmapDescriptor iconDescriptor =
                            createCustomBusMarker(
                                    mapObject.m_BusIcon,
                                    nextBus.getRouteName(),
                                    mapObject.m_TrailColor,
                                    anchor,
                                    false,
                                    nextBus.getLastBusTimestamp());

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title(String.format(Locale.US, "%s %s", m_pContext.getString(R.string.route_name_label), nextBus.getRouteName()));
                    markerOptions.icon(iconDescriptor);
                    markerOptions.zIndex(25);
                    markerOptions.visible(true);
                    markerOptions.anchor(anchor[0], anchor[1]);
                    try
                    {
                        markerOptions.position(new LatLng(Double.parseDouble(nextBus.getLastBusLatitudeString()),
                                Double.parseDouble(nextBus.getLastBusLongitudeString())));
                        markerOptions.snippet(snippet);
                    }
                    catch (Exception ignore)
                    {
                    }

                    marker = m_pMap.addMarker(markerOptions);
                    // New markers start with a tag that holds this bus and, unless the Spixe
                    // driver flag is true, a one-entry queue.
                    marker.setTag(new CAnimatedBusMarkerTag(nextBus, false));

                    try
                    {
                        newMarkers.put(markerKey, marker);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        newMarkers.put(markerKey, marker);
                        tag = marker.getTag();
                        m_pBusesMarkers.remove(markerKey);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                try
                {
                    // A reused marker without an animated tag just moves and takes the new
                    // snippet.
                    if (tag == null || !(tag instanceof CAnimatedBusMarkerTag))
                    {
                        marker.setPosition(new LatLng(Double.parseDouble(nextBus.getLastBusLatitudeString()),
                                Double.parseDouble(nextBus.getLastBusLongitudeString())));
                        marker.setSnippet(snippet);
                    }
                    else
                    {
                        CAnimatedBusMarkerTag markerTag = (CAnimatedBusMarkerTag) tag;
                        // Updates apply only when the stored bus has no timestamp or this one is
                        // newer.
                        if (markerTag.m_pNextBus == null || markerTag.m_pNextBus.getLastBusTimestamp() == null ||
                                nextBus.getLastBusTimestamp().getTime() > markerTag.m_pNextBus.getLastBusTimestamp().getTime())
                        {
                            boolean bAnimated = false;
                            // Icon and time label are redrawn only for a time strictly newer than
                            // the one the tag holds.
                            if (markerTag.getLastBusTime() == null || markerTag.getLastBusTime().getTime() < nextBus.getLastBusTimestamp().getTime())
                            {
                                markerTag.setLastBusTime(nextBus.getLastBusTimestamp());
                                marker.setIcon(
                                        createCustomBusMarker(
                                                mapObject.m_BusIcon,
                                                nextBus.getRouteName(),
                                                mapObject.m_TrailColor,
                                                anchor,
                                                false,
                                                markerTag.getLastBusTime()));
                                marker.setAnchor(anchor[0], anchor[1]);
                                if (routeInfo != null && routeInfo.getRoute() != null && routeInfo.getRoute().getCoords() != null)
                                {
                                    if (nextBus.getIsSpixeDriver() == null || !nextBus.getIsSpixeDriver())
                                    {
                                        // addAnimationEntries returns true only after queuing
                                        // points along the trail; otherwise the marker jumps
                                        // below.
                                        if (markerTag.addAnimationEntries(routeInfo.getRoute(), nextBus))
                                        {
                                            animateMarker(marker);
                                            bAnimated = true;
                                        }
                                    }
                                }
                            }
                            if (!bAnimated)
                            {
                                marker.setPosition(new LatLng(Double.parseDouble(nextBus.getLastBusLatitudeString()),
                                        Double.parseDouble(nextBus.getLastBusLongitudeString())));
                            }
                            marker.setSnippet(snippet);
                        }
                    }

                    // Only the first bus in the list centres the camera.
                    if (bCenterFirst && bFirst)
                    {
                        // Set the map camera.
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.target(marker.getPosition());
                        builder.zoom(14.0f);
                        builder.bearing(0);

                        CameraPosition position = builder.build();
                        CameraUpdate updateCamera = CameraUpdateFactory.newCameraPosition(position);
                        m_pMap.animateCamera(updateCamera, 500, new GoogleMap.CancelableCallback()
                        {
                            @Override
                            public void onFinish()
                            {
                            }

                            @Override
                            public void onCancel()
                            {
                            }
                        });
                        bFirst = false;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        // Leftovers are removed here, including markers placed by showBusMarkers.
        Iterator<String> iterateMarkers = m_pBusesMarkers.keys();
        while (iterateMarkers.hasNext())
        {
            Marker marker = (Marker) m_pBusesMarkers.opt(iterateMarkers.next());
            marker.remove();
        }
        m_pBusesMarkers = newMarkers;

        waitForHFLocationUpdates(m_pBusesMarkers);
        highlightCurrentBus(m_pBusesMarkers);
    }

    /**
     * Walks the given markers, unless in navigation mode. The marker whose vehicle matches the
     * stored current bus gets the highlighted icon and moves to the latest GPS location. If a
     * marker was highlighted before, every non-matching marker is redrawn with the normal icon. An
     * unknown tag type ends the walk early, and all errors are swallowed.
     */
    private void highlightCurrentBus(CDictionary pVisibleBusesMarkers)
    {
        Marker pSavedCurrentMarker = m_pCurrentBusMarker;
        // Cleared first, so a skipped or failed pass leaves no stale reference.
        m_pCurrentBusMarker = null;

        if (m_bNavigationMode)
            return;

        // let's test if there is a current bus that should be highlighted
        if (pVisibleBusesMarkers == null)
            return;

        try
        {
            EBStorageManager pStorage = EBStorageManager.getInstance(m_pContext);

            CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pCurrentBusInfo = pStorage.getCurrentBusInfo();

            Iterator<?> pKeys = pVisibleBusesMarkers.keys();
            while (pKeys.hasNext())
            {
                Marker pMarker = (Marker)pVisibleBusesMarkers.opt((String)pKeys.next());

                String pVehicleRef;
                String pRouteName;
                CMapObjectsAndColors pMapObject;
                Object pTag = pMarker.getTag();
                // CBusMarkerTag and CNearByBusMarkerTag are checked before the general
                // CAnimatedBusMarkerTag they both extend. That general branch needs a next-bus
                // record.
                if (pTag instanceof CBusMarkerTag){
                	CBusMarkerTag pTagInfo = (CBusMarkerTag)pTag;
                	pVehicleRef = pTagInfo.m_pVehicleRef;
                	pRouteName = pTagInfo.m_pRouteName;
                	pMapObject = pTagInfo.m_pMapObject;
                } else if (pTag instanceof CNearByBusMarkerTag){
                	CNearByBusMarkerTag pTagInfo = (CNearByBusMarkerTag)pTag;
                	pVehicleRef = pTagInfo.m_pRoute.getVehicleRef();
                	pRouteName = pTagInfo.m_pRoute.getRouteName();
                	pMapObject = pTagInfo.m_pMapObject;
                } else if (pTag instanceof CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses){
                	CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pTagInfo = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses)pTag;
                	pVehicleRef = pTagInfo.getVehicleRef();
                	pRouteName = pTagInfo.getRouteName();
                	pMapObject = getMapObjectForRoute(pTagInfo.getRouteGTFSID());
                } else if (pTag instanceof CAnimatedBusMarkerTag && ((CAnimatedBusMarkerTag)pTag).m_pNextBus != null){
                	CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pTagInfo = ((CAnimatedBusMarkerTag)pTag).m_pNextBus;
                	pVehicleRef = pTagInfo.getVehicleRef();
                	pRouteName = pTagInfo.getRouteName();
                	pMapObject = getMapObjectForRoute(pTagInfo.getRouteGTFSID());
                } else {
                	// unknown marker tag - stop highlighting
                	return;
                }

            	if (pVehicleRef != null && pMapObject != null && pCurrentBusInfo != null){
            		
	                if (pCurrentBusInfo.getVehicleRef().equals(pVehicleRef))
	                {
	                    float[] ptAnchor = {pMapObject.m_BusIconAnchorX, pMapObject.m_BusIconAnchorY};
	                    pMarker.setIcon(createCustomBusMarker(pMapObject.m_BusIcon, pRouteName, pMapObject.m_TrailColor, ptAnchor, true, null));
	
	                    // get the current coordinate (not only the closest point)
	                    CTrailcorderFIX.C_class_NativeLocation pLatestGPSLocation = pStorage.getLatestGPSLocation();
	                    // Uses the GPS location itself, not the bus's last reported point.
	                    if (pLatestGPSLocation != null)
	                        pMarker.setPosition(new LatLng(pLatestGPSLocation.getLatitude(), pLatestGPSLocation.getLongitude()));
	
	                    m_pCurrentBusMarker = pMarker;
	                }
	                else
	                {
	                    // remove the highlight
	                    if (pSavedCurrentMarker != null){
	                        float[] ptAnchor = {pMapObject.m_BusIconAnchorX, pMapObject.m_BusIconAnchorY};
	                        pMarker.setIcon(createCustomBusMarker(pMapObject.m_BusIcon, pRouteName, pMapObject.m_TrailColor, ptAnchor, false, null));
	                    }
	                }
            	}
            }
        }
        catch (Exception e) {}
    }

	/**
	 * Computes, without moving the camera, the map point 1/8 of the container height above the
	 * location on screen; with a 1600 px container that is 200 px higher. If the shifted point
	 * falls off the top or left of the screen, the location itself is returned.
	 */
	public LatLng setCameraTarget(CLLocation pLoc){
		Point ptLocationOnScreen;
		LatLng ptCoords;
		
		int iHeight = m_pContainer.getHeight();

		//Convert LatLng to screen coordinate using the Projection object of GoogleMap.
		Projection mapProjection = m_pMap.getProjection();
		ptLocationOnScreen = mapProjection.toScreenLocation(new LatLng(pLoc.getLatitude(), pLoc.getLongitude()));

		ptLocationOnScreen = new Point(ptLocationOnScreen.x, ptLocationOnScreen.y - iHeight / 8);
		if (ptLocationOnScreen.y < 0 || ptLocationOnScreen.x < 0)
			ptCoords = new LatLng(pLoc.getLatitude(), pLoc.getLongitude());
		else{		
	        ptCoords = mapProjection.fromScreenLocation(ptLocationOnScreen);
		}

	    return ptCoords;
	}

	/**
	 * Inverse projection of a screen point under the current camera.
	 */
	public LatLng getCoordsFromImageOnScreen(Point ptLocationOnScreen){
		//Convert screen coordinate to LatLng using the Projection object of GoogleMap.
		Projection mapProjection = m_pMap.getProjection();
		LatLng ptCoords = mapProjection.fromScreenLocation(ptLocationOnScreen);
        
        return ptCoords;
	}

    /**
     * Scrolls the camera by the on-screen difference so the marker lands on the given point. For
     * example, a marker at (500, 900) and a target at (500, 600) scroll by (0, 300). Returns true
     * only when a scroll started, and false on failure.
     */
    public boolean moveMarkerToScreenLocation(Marker pMarker, Point ptLocationOnScreen){
        try{
            Point ptMarkerLocationOnScreen = m_pMap.getProjection().toScreenLocation(pMarker.getPosition());

            int iHorizontalScroll = ptMarkerLocationOnScreen.x - ptLocationOnScreen.x;
            int iVerticalScroll = ptMarkerLocationOnScreen.y - ptLocationOnScreen.y;
            if (iVerticalScroll != 0 || iHorizontalScroll != 0){
                CameraUpdate pUpdate = CameraUpdateFactory.scrollBy(iHorizontalScroll, iVerticalScroll);
                m_pMap.animateCamera(pUpdate);
                return true;
            }
        }
        catch (Exception e){}

        return false;
    }

    /*
     * move coordinates to certain screen location
     */
    public boolean moveCoordsToScreenLocation(LatLng ptMapCoords, Point ptLocationOnScreen){
    	Point ptMapLocationOnScreen;
		
    	try{
            ptMapLocationOnScreen = m_pMap.getProjection().toScreenLocation(ptMapCoords);
            int iHorizontalScroll = ptMapLocationOnScreen.x - ptLocationOnScreen.x;
            int iVerticalScroll = ptMapLocationOnScreen.y - ptLocationOnScreen.y;
            if (iVerticalScroll != 0 || iHorizontalScroll != 0){
                CameraUpdate pUpdate = CameraUpdateFactory.scrollBy(iHorizontalScroll, iVerticalScroll);
                m_pMap.animateCamera(pUpdate);
                return true;
            }
            return false;
    	}
    	catch (Exception e){
    		return false;
    	}
    }

	/**
	 * Enabling reads the server address from local storage and registers the listener. It then
	 * either handles an existing connection at once or starts connecting; without an address it
	 * stays disabled. Disabling closes the connection. Repeating the current value does nothing.
	 */
	public void enableHFLocationUpdate(boolean bEnable)
	{
		if (bEnable && m_bHFLocationUpdateEnabled == false){
			// register the location update listener to get location messages from buses stations screen
			m_pHFLocationUpdateURL = CWhereBusApp.localStorageGetItem("HFLocationUpdateForUsers.v2");

	        if (m_pHFLocationUpdateURL == null || m_pHFLocationUpdateURL.length() == 0)
	            return;

	        registerHFLocationUpdateListener();

	        if (m_pHFLocationUpdateURL != null)
	        {
	            m_pHFLocationUpdateConnection =
	                    CHFLocationUpdateConnection.getInstance(
	                            m_pContext,
	                            m_pHFLocationUpdateURL,
	                            m_pHFLocationUpdateListener);

	            if (m_pHFLocationUpdateConnection != null){
	            	m_bHFLocationUpdateEnabled = true;
	
	            	if (m_pHFLocationUpdateConnection.isConnected())
	                    onHFLocationUpdateServerConnected();
	                else
	                	m_pHFLocationUpdateConnection.connect();
	            }
	        }
		}else if (bEnable == false && m_bHFLocationUpdateEnabled){
           m_bHFLocationUpdateEnabled = false;

           // close HF location update
           closeHFLocationUpdateConnection();      	
		}
	}

    /**
     * Runs once the connection is up: marks it connected and sends the wait request for markers
     * saved while connecting.
     */
    private void onHFLocationUpdateServerConnected()
    {
        registerHFLocationUpdateListener();

        m_bHFLocationUpdateServerConnected = true;

        // if there are saved buses requests for connect - let's send them
        if (m_pSavedBusesMarkersForConnect != null)
        {
            waitForHFLocationUpdates(m_pSavedBusesMarkersForConnect);
            m_pSavedBusesMarkersForConnect = null;
        }
    }

    /**
     * Creates the listener only once. A disconnect closes the connection, and message type 1289 is
     * routed to onWaitForVehicleLocationUpdateResponse; other message types are ignored.
     */
    private void registerHFLocationUpdateListener()
    {
        if (m_pHFLocationUpdateListener == null)
        {
            m_pHFLocationUpdateListener = new CHFLocationUpdateConnection.CHFLocationUpdateListener()
            {
                @Override
                public void onServerConnected()
                {
                    onHFLocationUpdateServerConnected();
                }

                @Override
                public void onServerDisconnected()
                {
                    closeHFLocationUpdateConnection();
                }

                @Override
                public void onFIXMsgReceived(CTrailcorderFIX.Cmessage_Base pMsg)
                {
                    int iMsgType = pMsg.header().getMsgType();
                    // 1289 = HF wait for vehicle location update response
                    if (iMsgType == 1289)
                        onWaitForVehicleLocationUpdateResponse((CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateResponse) pMsg);
                }
            };
        }
    }

    /**
     * Applies one pushed position. The vehicle is looked up in the map prepared by
     * waitForHFLocationUpdates, and the marker changes only when both its route GTFS ID and
     * vehicle match the message. The first update for a tag places the marker; later ones are
     * queued and animated. The snippet is rebuilt and an open info window refreshed. Errors are
     * swallowed.
     */
    private void onWaitForVehicleLocationUpdateResponse(CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateResponse pRespMsg)
    {
        try
        {
            // got location update from the server. let's see what the location update is and place the bus in the correct location or ignore the update
            // first let's ensure this is an update to a bus location that we are waiting for
            if (pRespMsg.getVehicleRef() == null || pRespMsg.getRouteGTFSID() == null || m_pBusesMarkersForHFLocationUpdate == null)
                return;

            // With a simulated location, a bus that the simulation follows makes the camera track
            // the pushed position.
            if (EBLocationManager.useSimulatedLocation() == true && m_pMap != null && m_bMapReady)
            {

                CLLocation p = new CLLocation(pRespMsg.getLatitude(), pRespMsg.getLongitude());

                // we are in test mode, update the location of the bus that we simulate
                if (EBLocationManager.getInstance().enableVehicleAsLocationSource(true, pRespMsg.getRouteGTFSID(), pRespMsg.getVehicleRef()))
                {
                    // move the camera to the current bus position (only if the bus is simulated)
                    CameraUpdate pUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(p.getLatitude(), p.getLongitude()))
                            .build());

                    m_pMap.animateCamera(pUpdate);
                }
            }

            Object pMarkerObj = m_pBusesMarkersForHFLocationUpdate.opt(pRespMsg.getVehicleRef());
            if (pMarkerObj == null)
                return;

            if (pMarkerObj instanceof Marker == false)
                return;

    		Marker marker = (Marker)pMarkerObj;
            // CBusMarkerTag and CNearByBusMarkerTag must be tested before CAnimatedBusMarkerTag,
            // which both extend.
            if (marker.getTag() instanceof CBusMarkerTag){
    			CBusMarkerTag pTagInfo = (CBusMarkerTag)marker.getTag();
        		// make sure we display the response to the correct vehicle and route ID
    			CRouteForMap pRouteInfo = pTagInfo.m_pRouteInfo.getRoute();
                if (pRouteInfo.getRouteGTFSID().equals(pRespMsg.getRouteGTFSID()) == false || pTagInfo.m_pVehicleRef.equals(pRespMsg.getVehicleRef()) == false)
                    return;

                // The message's GPS time becomes the bus time shown on the icon's time label.
                pTagInfo.setLastBusTime(new Timestamp(pRespMsg.getGPSTimestamp()));

                CMapObjectsAndColors pMapObject = getMapObjectForRoute(pRouteInfo.getRouteGTFSID());
                float[] ptAnchor = {pMapObject.m_BusIconAnchorX, pMapObject.m_BusIconAnchorY};
        		marker.setIcon(createCustomBusMarker(pMapObject.m_BusIcon, pRouteInfo.getRouteName(), pMapObject.m_TrailColor, ptAnchor, false, pTagInfo.getLastBusTime()));
        		marker.setAnchor(ptAnchor[0], ptAnchor[1]);

                // the first update sets the position directly, later ones are queued and animated
                if (pTagInfo.m_pUpdatesQueue == null){
                	pTagInfo.m_pUpdatesQueue = new ArrayList<CAnimationQueueEntry>();
                	pTagInfo.m_pUpdatesQueue.add(new CAnimationQueueEntry(pRespMsg));
                	marker.setPosition(new LatLng(pRespMsg.getLatitude(), pRespMsg.getLongitude()));
                } else {
                	synchronized(pTagInfo.m_pUpdatesQueue){
                		pTagInfo.m_pUpdatesQueue.add(new CAnimationQueueEntry(pRespMsg));
                	}
                	animateMarker(marker);
                }
                marker.setSnippet(String.format(Locale.US, m_pContext.getString(R.string.bus_info_window_short),
                                pTagInfo.m_pDepartureTime,
                                CGeneralUtils.formatTimeHHMMss(pTagInfo.getLastBusTime()), pTagInfo.m_pVehicleRef));

                // refresh the info window if it is shown
                if (marker.isInfoWindowShown())
                {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
    		} else if (marker.getTag() instanceof CNearByBusMarkerTag){
    			CNearByBusMarkerTag pTagInfo = (CNearByBusMarkerTag)marker.getTag();
        		// make sure we display the response to the correct vehicle and route ID
    			CStopRoute pRoute = pTagInfo.m_pRoute;
            	if (pRoute.getGTFSID().equals(pRespMsg.getRouteGTFSID()) == false || pRoute.getVehicleRef().equals(pRespMsg.getVehicleRef()) == false)
                    return;

            	// Near-by tags keep the time on the route record, which the snippet below reads.
            	pRoute.setNearByBusLastTimestamp(new Timestamp(pRespMsg.getGPSTimestamp()));
                // the first update sets the position directly, later ones are queued and animated
                if (pTagInfo.m_pUpdatesQueue == null){
                	pTagInfo.m_pUpdatesQueue = new ArrayList<CAnimationQueueEntry>();
                	pTagInfo.m_pUpdatesQueue.add(new CAnimationQueueEntry(pRespMsg));
                	marker.setPosition(new LatLng(pRespMsg.getLatitude(), pRespMsg.getLongitude()));
                } else {
                	synchronized(pTagInfo.m_pUpdatesQueue){
                		pTagInfo.m_pUpdatesQueue.add(new CAnimationQueueEntry(pRespMsg));
                	}
                	animateMarker(marker);
                }
                String sDestination = pRoute.getEndStationDescription();
                if (sDestination.equals(pRoute.getFirstStationDescription()))
                	sDestination = pRoute.getEndStationName() + ", " + pRoute.getEndStationDescription();
                marker.setSnippet(String.format(Locale.US, m_pContext.getString(R.string.bus_info_window),
                        sDestination, CGeneralUtils.formatTimeHHMM(pRoute.getNearByBusDepartureTime()),
                                CGeneralUtils.formatTimeHHMMss(pRoute.getNearByBusLastTimestamp()), pRoute.getVehicleRef()));

                // refresh the info window if it is shown
                if (marker.isInfoWindowShown())
                {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
    		} else if (marker.getTag() instanceof CAnimatedBusMarkerTag) {
    			CAnimatedBusMarkerTag pTagInfo = (CAnimatedBusMarkerTag)marker.getTag();
        		// make sure we display the response to the correct vehicle and route ID
    			CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNextBus = pTagInfo.m_pNextBus;
            	if (pNextBus.getRouteGTFSID().equals(pRespMsg.getRouteGTFSID()) == false || pNextBus.getVehicleRef() == null || pNextBus.getVehicleRef().equals(pRespMsg.getVehicleRef()) == false){
                    return;
            	}

            	pNextBus.setLastBusTimestamp(new Timestamp(pRespMsg.getGPSTimestamp()));
            	pTagInfo.setLastBusTime(pNextBus.getLastBusTimestamp());

                CMapObjectsAndColors pMapObject = getMapObjectForRoute(pNextBus.getRouteGTFSID());
                float[] ptAnchor = {pMapObject.m_BusIconAnchorX, pMapObject.m_BusIconAnchorY};
        		marker.setIcon(createCustomBusMarker(pMapObject.m_BusIcon, pNextBus.getRouteName(), pMapObject.m_TrailColor, ptAnchor, false, pTagInfo.getLastBusTime()));
        		marker.setAnchor(ptAnchor[0], ptAnchor[1]);

                // the first update sets the position directly, later ones are queued and animated
                if (pTagInfo.m_pUpdatesQueue == null){
                	pTagInfo.m_pUpdatesQueue = new ArrayList<CAnimationQueueEntry>();
                	pTagInfo.m_pUpdatesQueue.add(new CAnimationQueueEntry(pRespMsg));
                	marker.setPosition(new LatLng(pRespMsg.getLatitude(), pRespMsg.getLongitude()));
                } else {
                	synchronized(pTagInfo.m_pUpdatesQueue){
                		pTagInfo.m_pUpdatesQueue.add(new CAnimationQueueEntry(pRespMsg));
                	}
                	animateMarker(marker);
                }
                marker.setSnippet(String.format(Locale.US, m_pContext.getString(R.string.bus_info_window_short),
                        CGeneralUtils.formatTimeHHMM(pNextBus.getAimedDepartureTime()),
                                CGeneralUtils.formatTimeHHMMss(pNextBus.getLastBusTimestamp()), pNextBus.getVehicleRef()));

                // refresh the info window if it is shown
                if (marker.isInfoWindowShown())
                {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
        }
        catch (Exception e) {}
    }

    // disconnect from the HF location update server and forget the waited buses
    private void closeHFLocationUpdateConnection()
    {
        if (m_pHFLocationUpdateConnection != null)
        {
            if (m_pHFLocationUpdateListener != null)
                m_pHFLocationUpdateConnection.removeListener(m_pHFLocationUpdateListener);

            // With the listener nulled, the next registration creates a fresh one.
            m_pHFLocationUpdateListener = null;
            m_pHFLocationUpdateConnection = null;
        }

        m_bHFLocationUpdateServerConnected = false;
        // With the route string forgotten, the next waitForHFLocationUpdates sends a full request
        // even for the same routes. m_bHFLocationUpdateEnabled is left as it is, so the next bus
        // refresh reconnects.
        m_pBusesMarkersForHFLocationUpdate = null;
        m_pRouteGTFSIDsForHFLocationUpdate = null;
    }

    /**
     * Sends one wait request covering the routes of all given markers, and nothing while disabled.
     * Without a live connection, the markers are saved, the listener registered and a connection
     * started; the request then goes out from onHFLocationUpdateServerConnected. Otherwise the
     * vehicle-to-marker map is rebuilt, and the request is sent only when the route list differs
     * from the last one sent.
     */
    private void waitForHFLocationUpdates(CDictionary pMarkers)
    {
    	CDictionary pBusesMarkersForHFLocationUpdate = new CDictionary();
        // first let's make sure that we should wait for high frequency updates
        if (m_bHFLocationUpdateEnabled == false)
            return;

        // if not connected yet - let's connect first and send wait requests onHFLocationUpdateServerConnected() when we get a connected
        if (m_bHFLocationUpdateServerConnected == false || m_pHFLocationUpdateConnection == null || m_pHFLocationUpdateListener == null)
        {
            // no server URL - nothing to connect to
            if (m_pHFLocationUpdateURL == null)
                return;

            m_pSavedBusesMarkersForConnect = pMarkers;

            // register to the connected message and then connect to the server
            registerHFLocationUpdateListener();

            m_pHFLocationUpdateConnection =
                    CHFLocationUpdateConnection.getInstance(
                            m_pContext,
                            m_pHFLocationUpdateURL,
                            m_pHFLocationUpdateListener);

            if (m_pHFLocationUpdateConnection != null)
            {
                if (m_pHFLocationUpdateConnection.isConnected())
                    onHFLocationUpdateServerConnected();
                else
                    m_pHFLocationUpdateConnection.connect();
            }

            return;
        }

        // let's send the wait for HF locations updates and set m_pBusesMarkersForHFLocationUpdate
        Iterator<?> pKeys = pMarkers.keys();
        String sRouteGTFSIDsForHFLocationUpdate = "";
        while (pKeys.hasNext())
        {
            Marker marker = (Marker)pMarkers.opt((String)pKeys.next());
            if (marker == null)
                continue;

            if (marker.getTag() instanceof CBusMarkerTag){
            	CBusMarkerTag pTagInfo = (CBusMarkerTag)marker.getTag();
                CRouteForMap route = pTagInfo.m_pRouteInfo.getRoute();
                if (route == null || route.getRouteGTFSID() == null || pTagInfo.m_pVehicleRef == null)
                    continue;

                // we will need a mapping between vehicle ID and markers for each marker that we have a vehicle id
                try{
				    pBusesMarkersForHFLocationUpdate.put( pTagInfo.m_pVehicleRef, marker);
	                // Each route is added once, wrapped in ';' on both sides, so "12" is not found
	                // inside "112".
	                String sRouteGTFSIDFormatted = ";" + route.getRouteGTFSID() + ";";
	                if (sRouteGTFSIDsForHFLocationUpdate.indexOf(sRouteGTFSIDFormatted) < 0)
	                    sRouteGTFSIDsForHFLocationUpdate += sRouteGTFSIDFormatted;
                } catch (JSONException e) {
					e.printStackTrace();
				}
        	} else if (marker.getTag() instanceof CNearByBusMarkerTag) {
            	CStopRoute route = ((CNearByBusMarkerTag)marker.getTag()).m_pRoute;
                if (route == null || route.getGTFSID() == null || route.getVehicleRef() == null)
                    continue;

                // we will need a mapping between vehicle ID and markers for each marker that we have a vehicle id
                try{
				    pBusesMarkersForHFLocationUpdate.put( route.getVehicleRef(), marker);
	                String sRouteGTFSIDFormatted = ";" + route.getGTFSID() + ";";
	                if (sRouteGTFSIDsForHFLocationUpdate.indexOf(sRouteGTFSIDFormatted) < 0)
	                    sRouteGTFSIDsForHFLocationUpdate += sRouteGTFSIDFormatted;
                } catch (JSONException e) {
					e.printStackTrace();
				}
        	} else if (marker.getTag() instanceof CAnimatedBusMarkerTag) {
            	CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNextBus = ((CAnimatedBusMarkerTag)marker.getTag()).m_pNextBus;
                if (pNextBus == null || pNextBus.getRouteGTFSID() == null || pNextBus.getVehicleRef() == null)
                    continue;

                // we will need a mapping between vehicle ID and markers for each marker that we have a vehicle id
                try{
				    pBusesMarkersForHFLocationUpdate.put(pNextBus.getVehicleRef(), marker);
	                String sRouteGTFSIDFormatted = ";" + pNextBus.getRouteGTFSID() + ";";
	                if (sRouteGTFSIDsForHFLocationUpdate.indexOf(sRouteGTFSIDFormatted) < 0)
	                    sRouteGTFSIDsForHFLocationUpdate += sRouteGTFSIDFormatted;
                } catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }

        // if there are already routes that we wait for updates - check if we need to change the waited routes list or do nothing.
        // if the waiting for list is the same as the new one, do not change it
        m_pBusesMarkersForHFLocationUpdate = pBusesMarkersForHFLocationUpdate;
        // The marker map is replaced even when the route list is unchanged, so incoming positions
        // find the current markers.
        if (m_pRouteGTFSIDsForHFLocationUpdate != null && sRouteGTFSIDsForHFLocationUpdate.compareTo(m_pRouteGTFSIDsForHFLocationUpdate) == 0)
            return;

        m_pRouteGTFSIDsForHFLocationUpdate = sRouteGTFSIDsForHFLocationUpdate;
        // build the wait request with the waited routes
        CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest pReqMsg = new CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest();

        // Adjacent routes leave empty pieces when split. ";12;;34;" yields "", "12", "", "34":
        // four pieces, five slots allocated, routes stored at indices 1 and 3, and the other slots
        // left null.
        if (sRouteGTFSIDsForHFLocationUpdate.length() > 0)
        {
            String[] pRoutes = sRouteGTFSIDsForHFLocationUpdate.split(";");
            int iNumberOfRoutes = pRoutes.length;

            CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest.Cgroup_Routes[] groupRoutes = pReqMsg.allocateRoutes(iNumberOfRoutes + 1);
            for (int iRoutesIDx = 0; iRoutesIDx < iNumberOfRoutes; ++iRoutesIDx)
            {
                if (pRoutes[iRoutesIDx].length() <= 0)
                    continue;

                CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest.Cgroup_Routes route = new CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest.Cgroup_Routes();
                route.setRouteGTFSID(pRoutes[iRoutesIDx]);
                groupRoutes[iRoutesIDx] = route;
            }
        }

        // Sent even when no route was collected; the message then carries no routes.
        m_pHFLocationUpdateConnection.sendFIXMsg(pReqMsg);
    }

    /**
     * Map state for one drawn route: trail, stop and bus markers, bounds and icons. Bus markers
     * are looked up by their tags.
     *
     * Draws one route (trail, stop markers, optional origin and destination markers and live bus
     * markers) and keeps them so they are created only once.
     */
    public class CMapRouteInfo
    {
        private CRouteForMap m_pRoute;
        private CMapObjectsAndColors m_pMapObjects;
        /**
         * Created once by show(); its presence marks the route as drawn.
         */
        private Polyline m_pTrailPolyline;
        private Marker m_pOriginMarker;
        private Marker m_pDestMarker;
        /**
         * Markers for the stops from the route's first to its last stop index, in order, so list
         * index 0 is the first stop index.
         */
        private ArrayList<Marker> m_pBusStopsMarkers;
        /**
         * Bus markers keyed "vehicleRef|departureMillis", or just the millis when there is no
         * vehicle.
         */
        private CDictionary m_pBusMarkers;
        /**
         * When true, show() returns null bounds and zoomToRoute does nothing.
         */
        private final boolean m_bNoZoomToRoute;
        /**
         * Union of the trail bounds built by createTrail.
         */
        private LatLngBounds m_pLatLngBound;
        private ArrayList<CLLocation> m_pTrailCoords;
        private BitmapDescriptor m_pFirstStopMapIcon;
        private BitmapDescriptor m_pStopMapIcon;
        private BitmapDescriptor m_pLastStopMapIcon;
        /**
         * Stop zoom requested before the map was ready; show() replays it.
         */
        private int m_StopPositionToZoomTo;
        private CEBLocation m_pStopToZoomTo;
        /**
         * Latest next-bus response received before the map was ready. Only the newest is kept.
         */
        private CTrailcorderFIX.Cmessage_GetNextBusTimeResponse m_pLastGetNextBusTimeResponse;
        private final boolean m_bWithRouteNameInStopSnippet;
        private final boolean m_bWithStartIcon;
        private final boolean m_bWithEndIcon;

        public CRouteForMap getRoute() {return m_pRoute;}
        /**
         * The constructor calls show() at once. Before onMapReady that draws nothing, and
         * showAllMapRoutes draws the route later.
         */
        public CMapRouteInfo(CRouteForMap pRoute, CMapObjectsAndColors pMapObjects, boolean bNoZoomToRoute,
                             boolean bWithRouteNameInStopSnippet, boolean bWithStartIcon, boolean bWithEndIcon)
        {
            m_pRoute = pRoute;
            m_pMapObjects = pMapObjects;
            m_bNoZoomToRoute = bNoZoomToRoute;
            m_pLastGetNextBusTimeResponse = null;
            m_bWithRouteNameInStopSnippet = bWithRouteNameInStopSnippet;
            m_bWithStartIcon = bWithStartIcon;
            m_bWithEndIcon = bWithEndIcon;
            show();
        }
        /**
         * Rebuilds the trail from a start point plus cumulative offsets in 1e-8 degrees, keeping
         * indices iFirstIndexOnTrail to iLastIndexOnTrail. The first split piece is skipped, and
         * the start point is included only when the route's first trail index is 0. Any empty
         * offset aborts with null. Example: start 32.0 with latitude pieces ";150000;150000" gives
         * latitudes 32.0015 and 32.003.
         */
        private PolylineOptions createTrail(String szXCoordDiff, String szYCoordDiff,
                                            Double dStartLatitude, Double dStartLongitude,
                                            int iFirstIndexOnTrail, int iLastIndexOnTrail)
        {
            LatLng lnlCurrentPoint = new LatLng(dStartLatitude, dStartLongitude);
            String[] aszXDiff = szXCoordDiff.split(";");
            String[] aszYDiff = szYCoordDiff.split(";");

            if (aszXDiff.length != aszYDiff.length)
                return null;

            PolylineOptions pPolylineOptions = new PolylineOptions();
            if (m_pRoute.getFirstIndexOnTrail() == 0)
                pPolylineOptions.add(lnlCurrentPoint);

            LatLngBounds.Builder pBounds = LatLngBounds.builder();
            for (int i=1; i<aszXDiff.length; i++)
            {
                if (aszXDiff[i].length() == 0 || aszYDiff[i].length() == 0)
                    return null;

                Double dXDiff = Double.parseDouble(aszXDiff[i]);
                Double dYDiff = Double.parseDouble(aszYDiff[i]);

                dXDiff /= (Double) 1e8;
                dYDiff /= (Double) 1e8;

                lnlCurrentPoint = new LatLng(lnlCurrentPoint.latitude + dXDiff, lnlCurrentPoint.longitude + dYDiff);

                // Offsets before iFirstIndexOnTrail are still accumulated, so the first kept point
                // lands in its true place. The loop stops at the first index past
                // iLastIndexOnTrail.
                if (i > iLastIndexOnTrail)
                    break;

                if ((i >= iFirstIndexOnTrail))
                {
                    pBounds.include(lnlCurrentPoint);
                    pPolylineOptions.add(lnlCurrentPoint);
                }
            }

            if (m_pLatLngBound == null)
                m_pLatLngBound = pBounds.build();
            else
            {
                LatLngBounds pNewBound = pBounds.build();
                m_pLatLngBound = m_pLatLngBound.including(new LatLng(pNewBound.southwest.latitude, pNewBound.southwest.longitude));
                m_pLatLngBound = m_pLatLngBound.including(new LatLng(pNewBound.northeast.latitude, pNewBound.northeast.longitude));
            }
            pPolylineOptions.color(m_pContext.getColor(m_pMapObjects.m_TrailColor));
            // The trail is stamped with a white south-pointing texture over the route colour.
            TextureStyle pTextureStyle = TextureStyle.newBuilder(bitmapDescriptorFromVector(m_pContext, R.drawable.baseline_south_24, -1)).build();
            pPolylineOptions.addSpan(new StyleSpan(StrokeStyle.colorBuilder(m_pContext.getColor(m_pMapObjects.m_TrailColor)).stamp(pTextureStyle).build()));

            return pPolylineOptions;
        }
        /**
         * Picks the first bus marker, in dictionary key order, whose departure text equals the
         * argument. The camera animates to it at zoom 14 or the current zoom, then its info window
         * opens in route colours and the view scrolls -20 px vertically.
         */
        public void moveToBus(String szDepartureTime, boolean bZoom)
        {
            try
            {
                if (!m_bMapReady || m_pBusMarkers == null)
                    return;

                Iterator<String> it = m_pBusMarkers.keys();
                Marker pSelectedMarker = null;
                while (it.hasNext())
                {
                    Marker pCurrent = (Marker) m_pBusMarkers.opt(it.next());
                    if (pCurrent == null)
                        continue;

                    CBusMarkerTag pTag = (CBusMarkerTag) pCurrent.getTag();
                    if (pTag == null)
                        continue;

                    if (pTag.m_pDepartureTime.equals(szDepartureTime))
                    {
                        pSelectedMarker = pCurrent;
                        break;
                    }
                }
                if (pSelectedMarker != null)
                {
                    final Marker pFinalPSelectedMarker = pSelectedMarker;

                    CameraPosition.Builder pCurrentPosition= new CameraPosition.Builder();
                    pCurrentPosition.target(pSelectedMarker.getPosition());
                    if (bZoom)
                        pCurrentPosition.zoom(14);
                    else
                        pCurrentPosition.zoom(m_pMap.getCameraPosition().zoom);

                    pCurrentPosition.bearing(0);

                    CameraUpdate pCamera = CameraUpdateFactory.newCameraPosition(pCurrentPosition.build());
                    m_pMap.animateCamera(pCamera, 500, new GoogleMap.CancelableCallback()
                    {
                        @Override
                        public void onFinish()
                        {
                            m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, m_pMapObjects));
                            pFinalPSelectedMarker.showInfoWindow();
                            CameraUpdate pScroll = CameraUpdateFactory.scrollBy(0, -20);
                            m_pMap.moveCamera(pScroll);
                        }

                        @Override
                        public void onCancel()
                        {
                        }
                    });
                }
            }
            catch (Exception ex)
            {

            }

        }
        /**
         * Among buses at or before the given stop sequence, picks the one furthest along by trail
         * index or by sequence. The camera moves only when that bus is more than 10 m from the
         * current target; otherwise its info window just opens.
         */
        public void moveToBus(Integer iStopSeq, boolean bZoom)
        {
            try
            {
                if (!m_bMapReady || m_pBusMarkers == null)
                    return;

                Iterator<String> it = m_pBusMarkers.keys();
                Marker pSelectedMarker = null;
                while (it.hasNext())
                {
                    Marker pCurrent = (Marker) m_pBusMarkers.opt(it.next());
                    if (pCurrent == null)
                        continue;

                    CBusMarkerTag pTag = (CBusMarkerTag) pCurrent.getTag();
                    if (pTag == null)
                        continue;

                    if (pTag.m_GTFSSeq <= (int) iStopSeq)
                    {
                        if (pSelectedMarker == null)
                            pSelectedMarker = pCurrent;

                        else
                        {
                            CBusMarkerTag pSelectedTag = (CBusMarkerTag) pSelectedMarker.getTag();
                            if (pTag.m_IndexOnTrail > pSelectedTag.m_IndexOnTrail || pTag.m_GTFSSeq > pSelectedTag.m_GTFSSeq)
                                pSelectedMarker = pCurrent;
                        }
                    }
                }
                if (pSelectedMarker != null)
                {
                    CameraPosition.Builder pCurrentPosition= new CameraPosition.Builder();
                    pCurrentPosition.target(pSelectedMarker.getPosition());
                    if (bZoom)
                        pCurrentPosition.zoom(14);
                    else
                        pCurrentPosition.zoom(m_pMap.getCameraPosition().zoom);

                    pCurrentPosition.bearing(0);

                    CameraPosition pPosition = pCurrentPosition.build();
                    CameraUpdate pCamera = CameraUpdateFactory.newCameraPosition(pPosition);
                    final Marker pFinalPSelectedMarker = pSelectedMarker;

                    CameraPosition pCurrentlocation = m_pMap.getCameraPosition();
                    CLLocation pCurrentLocation = new CLLocation(pCurrentlocation.target.latitude, pCurrentlocation.target.longitude);
                    CLLocation pDestLocation = new CLLocation(pPosition.target.latitude, pPosition.target.longitude);
                    float fDistance = pCurrentLocation.distanceTo(pDestLocation);
                    if (fDistance > 10.f)
                    {
                        m_pMap.animateCamera(pCamera, 500, new GoogleMap.CancelableCallback()
                        {
                            public void onFinish()
                            {
                                m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, m_pMapObjects));
                                // After a camera move, the info window is only refreshed if it is
                                // already open.
                                if (pFinalPSelectedMarker.isInfoWindowShown())
                                {
                                    pFinalPSelectedMarker.hideInfoWindow();
                                    pFinalPSelectedMarker.showInfoWindow();
                                }
                                CameraUpdate pScroll = CameraUpdateFactory.scrollBy(0, -20);
                                m_pMap.moveCamera(pScroll);
                            }

                            public void onCancel()
                            {
                            }
                        });
                    }
                    else
                    {
                        m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, m_pMapObjects));
                        pSelectedMarker.showInfoWindow();
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }

        /**
         * Before the map is ready, the request is stored and replayed by show(). Otherwise it
         * scans the drawn stop range for the stop with this GTFS ID whose sequence is StopPosition
         * + 1, so position 0 matches sequence 1. It animates to that stop's marker and opens the
         * info window at the end.
         */
        public void moveToStop(CEBLocation pStop, int StopPosition, boolean ZoomIn)
        {
            if (!m_bMapReady)
            {
                m_pStopToZoomTo = pStop;
                m_StopPositionToZoomTo = StopPosition;
            } else
            {
                m_pStopToZoomTo = null;
                try
                {
                    //find the marker
                    if (m_pBusStopsMarkers != null)
                    {
                        ArrayList<CRouteForMap.CMapStop> Stops = m_pRoute.getStops();
                        for (int StopIndex = m_pRoute.getFirstStopIndex(); StopIndex <= m_pRoute.getLastStopIndex(); StopIndex++)
                        {
                            CRouteForMap.CMapStop pStopToCheck = Stops.get(StopIndex);
                            if (pStopToCheck.getGTFSStopID().compareTo(pStop.getGTFSID()) == 0 && pStopToCheck.getGTFSSeq() == StopPosition + 1)
                            {
                                // The marker list starts at the first stop index, hence the
                                // offset: stop index 7 with first index 5 is marker 2.
                                final Marker pMarker = m_pBusStopsMarkers.get(StopIndex - m_pRoute.getFirstStopIndex());
                                if (pMarker != null)
                                {
                                    CameraPosition.Builder pPosition = new CameraPosition.Builder();
                                    pPosition.target(pMarker.getPosition());
                                    if (ZoomIn)
                                        pPosition.zoom(16f);
                                    else
                                        pPosition.zoom(m_pMap.getCameraPosition().zoom);
                                    pPosition.bearing(0);
                                    CameraUpdate pCameraUpdate = CameraUpdateFactory.newCameraPosition(pPosition.build());
                                    m_pMap.animateCamera(pCameraUpdate, 500, new GoogleMap.CancelableCallback()
                                    {
                                        @Override
                                        public void onFinish()
                                        {
                                            m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
                                            pMarker.showInfoWindow();
                                            CameraUpdate pAdj = CameraUpdateFactory.scrollBy(0f, -20f);
                                            m_pMap.moveCamera(pAdj);
                                        }

                                        @Override
                                        public void onCancel()
                                        {

                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e)
                {

                }
            }
        }

        /**
         * Draws the trail, the stop markers and the origin and destination markers once, and only
         * when the map is ready and no trail exists yet. Missing start coordinates or offset
         * strings leave the route undrawn. Every call then replays a pending next-bus response and
         * a pending stop zoom. It returns the trail bounds unless zooming to this route is
         * disabled.
         */
        public LatLngBounds show()
        {
            if (m_bMapReady && m_pTrailPolyline == null)
            {
                String strLat = m_pRoute.getLatitudeDiffs();
                String strLong = m_pRoute.getLongitudeDiffs();
                Double originLng = m_pRoute.getStartLongitude();
                if (originLng == null)
                {
                    return null;
                }
                Double originLat = m_pRoute.getStartLatitude();
                if (originLat == null)
                    return null;
                if (strLat == null || strLong == null)
                    return null;
                PolylineOptions pc = createTrail(
                        strLat,
                        strLong,
                        originLat,
                        originLng,
                        m_pRoute.getFirstIndexOnTrail(), m_pRoute.getLastIndexOnTrail());

                ArrayList<CRouteForMap.CMapStop> Stops = m_pRoute.getStops();

                String strSnippet;
                if (m_bWithRouteNameInStopSnippet)
                {
                    // Route-name snippet: when both ends are in the same city it names the last
                    // stop, otherwise it names both cities.
                    if (Stops.get(0).getCityName().equals(Stops.get(Stops.size() - 1).getCityName()))
                        strSnippet = "\n" + String.format(Locale.US, m_pContext.getResources().getString(R.string.route_name_for_favorites_same_city), m_pRoute.getRouteName(), Stops.get(Stops.size() - 1).getName());
                    else
                        strSnippet = "\n" + String.format(Locale.US, m_pContext.getResources().getString(R.string.route_name_for_favorites_inter_city), m_pRoute.getRouteName(), Stops.get(0).getCityName(), Stops.get(Stops.size() - 1).getCityName());
                } else
                    strSnippet = "";
                m_pBusStopsMarkers = new ArrayList<>();
                for (int StopIndex = m_pRoute.getFirstStopIndex(); StopIndex <= m_pRoute.getLastStopIndex(); StopIndex++)
                {
                    CRouteForMap.CMapStop pStop = Stops.get(StopIndex);

                    LatLng Loc = new LatLng(pStop.getLatitude(), pStop.getLongitude());
                    Marker StopMarker = m_pMap.addMarker(new MarkerOptions().position(Loc).title(String.format(Locale.US, "%d. %s", pStop.getGTFSSeq(), pStop.getName())).snippet(CGeneralUtils.getGTFSStopIDToDisplay(pStop.getGTFSStopID()) + strSnippet));
                    StopMarker.setTag(new CRouteStopMarkerTag(this, StopIndex));
                    // The first stop gets the start icon only when the route has no separate
                    // origin and start icons are on. The last stop is handled the same way with
                    // the end icon. With the flag off, those stops keep the default marker.
                    if (StopIndex == m_pRoute.getFirstStopIndex() && m_pRoute.getOrigin() == null)
                    {
                        if (m_bWithStartIcon)
                        {
                            StopMarker.setIcon(getFirstStopMapIcon());
                            StopMarker.setAnchor(0.5f, 1f);
                        }
                    } else if (StopIndex == m_pRoute.getLastStopIndex() && m_pRoute.getDest() == null)
                    {
                        if (m_bWithEndIcon)
                        {
                            StopMarker.setIcon(getLastStopMapIcon());
                            StopMarker.setAnchor(0.3f, 0.95f);
                        }
                    } else
                    {
                        StopMarker.setIcon(getStopMapIcon());
                        StopMarker.setAnchor(0.5f, 0.5f);
                    }
                    StopMarker.setZIndex(10);
                    m_pBusStopsMarkers.add(StopMarker);
                }
                if (m_pRoute.getOrigin() != null)
                {
                    String strOriginDescr = String.format(Locale.US, m_pContext.getString(R.string.origin_for_map_marker), m_pRoute.getOrigin().getFullName());
                    LatLng Loc = new LatLng(m_pRoute.getOrigin().getLatitude(), m_pRoute.getOrigin().getLongitude());
                    m_pOriginMarker = addLocationMarker(Loc, m_pMapObjects.m_OriginStopIcon, strOriginDescr);
                    m_pOriginMarker.setZIndex(10);
                }
                if (m_pRoute.getDest() != null)
                {
                    String strDestDescr = String.format(Locale.US, m_pContext.getString(R.string.destination_for_map_marker), m_pRoute.getDest().getFullName());
                    LatLng Loc = new LatLng(m_pRoute.getDest().getLatitude(), m_pRoute.getDest().getLongitude());
                    m_pDestMarker = addLocationMarker(Loc, m_pMapObjects.m_DestStopIcon, strDestDescr);
                    m_pDestMarker.setZIndex(10);
                }
                m_pTrailPolyline = m_pMap.addPolyline(pc);
                m_pTrailPolyline.setTag(new CRoutePolylineTag(this));
                // Applies the normal-mode width and stamps arrows in the current colour.
                adjustPolylineSize(m_pTrailPolyline, false, 0, false, true);
            }
            // Pending data is replayed even when the trail was already drawn, and cleared
            // afterwards.
            if (m_pLastGetNextBusTimeResponse != null)
            {
                onGetNextBusTimeResponse(m_pLastGetNextBusTimeResponse);
                m_pLastGetNextBusTimeResponse = null;
            }
            if (m_pStopToZoomTo != null)
            {
                moveToStop(m_pStopToZoomTo, m_StopPositionToZoomTo, false);
            }
            return m_bNoZoomToRoute ? null : m_pLatLngBound;
        }

        private BitmapDescriptor getStopMapIcon()
        {
            if (m_pStopMapIcon == null)
                m_pStopMapIcon = bitmapDescriptorFromVector(m_pContext, m_pMapObjects.m_StopIcon);
            return m_pStopMapIcon;
        }

        private BitmapDescriptor getLastStopMapIcon()
        {
            if (m_pLastStopMapIcon == null)
                m_pLastStopMapIcon = bitmapDescriptorFromVector(m_pContext, m_pMapObjects.m_DestStopIcon);
            return m_pLastStopMapIcon;
        }

        private BitmapDescriptor getFirstStopMapIcon()
        {
            if (m_pFirstStopMapIcon == null)
                m_pFirstStopMapIcon = bitmapDescriptorFromVector(m_pContext, m_pMapObjects.m_OriginStopIcon);
            return m_pFirstStopMapIcon;
        }

        /**
         * Origin and destination markers exist only when the route had them. The first and last
         * stop zooms rely on the catch when no stop markers exist.
         */
        public void zoomToOrigin()
        {
            if (m_pOriginMarker != null)
                moveToMarker(m_pOriginMarker, true, true);
        }

        public void zoomToDest()
        {
            if (m_pDestMarker != null)
                moveToMarker(m_pDestMarker, true, true);
        }

        public void zoomToFirstStop()
        {
            try
            {
                moveToMarker(m_pBusStopsMarkers.get(0), true, true);
            } catch (Exception e)
            {

            }
        }

        public void zoomToLastStop()
        {
            try
            {
                moveToMarker(m_pBusStopsMarkers.get(m_pBusStopsMarkers.size() - 1), true, true);
            } catch (Exception e)
            {

            }
        }

        /**
         * Needs the bounds from createTrail. It uses a 50 px margin, wider than the 20 px used by
         * showAllMapRoutes.
         */
        public void zoomToRoute()
        {
            try
            {
                if (!m_bNoZoomToRoute)
                {
                    if (m_pMap != null && m_bMapReady)
                        m_pMap.animateCamera(CameraUpdateFactory.newLatLngBounds(m_pLatLngBound, 50), 500, null);
                }
            } catch (Exception e)
            {

            }
        }

        /**
         * Rebuilds this route's bus markers from a next-bus response. Markers missing from the
         * response are removed at the end.
         */
        public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse pGetNextBusTimeResponse)
        {
            //if there is a previous request waiting to be processed, just replace it by this one
            if (!m_bMapReady)
                m_pLastGetNextBusTimeResponse = pGetNextBusTimeResponse;
            else
            {
                if (m_pBusMarkers == null)
                    m_pBusMarkers = new CDictionary();
                CDictionary NewBusMarkers = new CDictionary();

                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] bus = pGetNextBusTimeResponse.getNextBuses();
                if (bus != null && bus.length > 0)
                {
                    for (int j = 0; j < bus.length; j++)
                    {
                        Marker pMarker;

                        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pBus = bus[j];
                        // Only buses of this route's file-level GTFS ID with no next departure
                        // index are shown.
                        if (pBus != null && pBus.getNextDepartureIndex() == null && pBus.getFileLevelGTFSID().equals(m_pRoute.getFileLevelGTFSID()))
                        {

                            String UniqueID;
                            if (pBus.getVehicleRef() != null)
                            {
                                // The key is the vehicle plus the aimed departure time in millis,
                                // so vehicle "77" and departure millis 5000 give "77|5000".
                                UniqueID = String.format(Locale.US, "%s|%d", pBus.getVehicleRef(), pBus.getAimedDepartureTime().getTime());
                            } else
                            {
                                UniqueID = String.format(Locale.US, "%d", pBus.getAimedDepartureTime().getTime());
                            }
                            pMarker = (Marker) NewBusMarkers.opt(UniqueID);
                            if (pMarker != null)
                            {
                                CBusMarkerTag t = (CBusMarkerTag) pMarker.getTag();
                                // A repeated key within the same response keeps the smallest GTFS
                                // sequence on the marker.
                                if (t.m_GTFSSeq > pBus.getGTFSSeq())
                                {
                                    t.m_GTFSSeq = pBus.getGTFSSeq();
                                }
                            } else
                            {

                                String strSnippet = String.format(Locale.US,
                                        m_pContext.getString(R.string.bus_info_window_short),
                                        CGeneralUtils.formatTimeHHMM(pBus.getAimedDepartureTime()),
                                        CGeneralUtils.formatTimeHHMMss(pBus.getLastBusTimestamp()),
                                        pBus.getVehicleRef() == null ? "-" : pBus.getVehicleRef());

                                pMarker = (Marker) m_pBusMarkers.opt(UniqueID);
                                float[] m_Anchors = new float[2];
                                float BusIconAnchorX = m_pMapObjects.m_BusIconAnchorX;
                                float BusIconAnchorY = m_pMapObjects.m_BusIconAnchorY;
                                m_Anchors[0] = BusIconAnchorX;
                                m_Anchors[1] = BusIconAnchorY;
                                if (pMarker == null)
                                {
                                    BitmapDescriptor CustomIcon = createCustomBusMarker(m_pMapObjects.m_BusIcon, m_pRoute.getRouteName(), m_pMapObjects.m_TrailColor, m_Anchors, false, pBus.getLastBusTimestamp());
                                    MarkerOptions pMarkerOptions = new MarkerOptions();
                                    pMarkerOptions.title(String.format(Locale.US, "%s %s", m_pContext.getString(R.string.route_name_label), m_pRoute.getRouteName()));
                                    pMarkerOptions.icon(CustomIcon);
                                    pMarkerOptions.zIndex(25f);
                                    pMarkerOptions.visible(true);
                                    pMarkerOptions.anchor(m_Anchors[0], m_Anchors[1]);
                                    try
                                    {
                                        double latitude = Double.parseDouble(pBus.getLastBusLatitudeString());
                                        double longitude = Double.parseDouble(pBus.getLastBusLongitudeString());

                                        pMarkerOptions.position(new LatLng(latitude, longitude));
                                        pMarkerOptions.snippet(strSnippet);
                                    } catch (Exception e)
                                    {

                                    }
                                    pMarker = m_pMap.addMarker(pMarkerOptions);
                                    try
                                    {
                                        NewBusMarkers.put(UniqueID, pMarker);
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                } else
                                {
                                    try
                                    {
                                        NewBusMarkers.put(UniqueID, pMarker);
                                        m_pBusMarkers.remove(UniqueID);
                                    } catch (JSONException e)
                                    {

                                    }
                                }
                                //update the marker's tag, snippet and icon
                                try
                                {
                                    CBusMarkerTag pBusMarkerTag;
                                    boolean bUpdateIcon;
                                    Object Tag = pMarker.getTag();
                                    if (Tag == null || !(Tag instanceof CBusMarkerTag))
                                    {
                                        bUpdateIcon = true;
                                        pBusMarkerTag = new CBusMarkerTag(this, pBus.getGTFSSeq(), CGeneralUtils.formatTimeHHMM(pBus.getAimedDepartureTime()), pBus.getBusIndexOnTrail(), pBus.getVehicleRef(), pBus.getLastBusTimestamp(), false);
                                        pBusMarkerTag.m_pRouteName = m_pRoute.getRouteName();
                                        pBusMarkerTag.m_pMapObject = m_pMapObjects;

                                    } else
                                    {
                                        pBusMarkerTag = (CBusMarkerTag) Tag;
                                        pBusMarkerTag.update(this, pBus.getGTFSSeq(), CGeneralUtils.formatTimeHHMM(pBus.getAimedDepartureTime()), pBus.getBusIndexOnTrail(), pBus.getVehicleRef());
                                        // The icon and snippet change only for a strictly newer
                                        // bus time; otherwise the previous snippet is kept.
                                        if (pBusMarkerTag.getLastBusTime().getTime() < pBus.getLastBusTimestamp().getTime())
                                        {
                                            bUpdateIcon = true;
                                            pBusMarkerTag.setLastBusTime(pBus.getLastBusTimestamp());
                                        } else
                                        {
                                            strSnippet = pMarker.getSnippet();
                                            bUpdateIcon = false;
                                        }
                                    }
                                    pMarker.setSnippet(strSnippet);
                                    pMarker.setTag(pBusMarkerTag);
                                    if (pMarker.isInfoWindowShown())
                                    {
                                        pMarker.hideInfoWindow();
                                        pMarker.showInfoWindow();
                                    }

                                    if (bUpdateIcon)
                                    {
                                        //update the icon as there is a new time for the bus
                                        BitmapDescriptor CustomIcon = createCustomBusMarker(m_pMapObjects.m_BusIcon, m_pRoute.getRouteName(), m_pMapObjects.m_TrailColor, m_Anchors, false, pBusMarkerTag.getLastBusTime());
                                        pMarker.setIcon(CustomIcon);
                                        pMarker.setAnchor(m_Anchors[0], m_Anchors[1]);
                                        // Short-circuiting means addAnimationEntries runs only
                                        // when the flag is null or false. If it returns
                                        // false, the marker jumps straight to the reported
                                        // position.
                                        if ((pBus.getIsSpixeDriver() != null && pBus.getIsSpixeDriver()) || !pBusMarkerTag.addAnimationEntries(m_pRoute, pBus))
                                        {
                                            //place the marker directly at the last reported location
                                            double latitude = Double.parseDouble(pBus.getLastBusLatitudeString());
                                            double longtitude = Double.parseDouble(pBus.getLastBusLongitudeString());
                                            pMarker.setPosition(new LatLng(latitude, longtitude));

                                        } else
                                        {
                                            //position will be set later by AnimationEntries
                                            animateMarker(pMarker);
                                        }
                                    }

                                } catch (Exception e)
                                {

                                }

                            }

                        }
                    }
                }
                //remove the buses that are no longer there
                Iterator<String> pKeys = m_pBusMarkers.keys();
                while (pKeys.hasNext())
                {
                    Marker pMarker = (Marker) m_pBusMarkers.opt(pKeys.next());
                    pMarker.remove();
                }
                m_pBusMarkers = NewBusMarkers;
                // Highlights first, then registers the new set for pushed updates.
                highlightCurrentBus(m_pBusMarkers);
                waitForHFLocationUpdates(m_pBusMarkers);
            }
        }

        /**
         * Copied from the drawn polyline once and cached. It stays null until the trail is drawn.
         */
        public ArrayList<CLLocation> getTrailCoords()
        {
            if (m_pTrailCoords == null)
            {
                if (m_pTrailPolyline != null)
                {

                    List<LatLng> trailPoints = m_pTrailPolyline.getPoints();
                    m_pTrailCoords = new ArrayList<CLLocation>();

                    for (int i = 0; i < trailPoints.size(); i++)
                    {
                        m_pTrailCoords.add(new CLLocation(trailPoints.get(i).latitude, trailPoints.get(i).longitude));
                    }
                }
            }
            return m_pTrailCoords;
        }

        public ArrayList<CRouteForMap.CMapStop> getRouteStops()
        {
            if (m_pRoute != null)
                return m_pRoute.getStops();
            else
                return null;
        }

        public ArrayList<Marker> getBusStopsMarkers()
        {
            return m_pBusStopsMarkers;
        }

        /**
         * Removes the map objects but keeps the fields; removeRoute drops the instance right
         * afterwards.
         */
        public void removeFromMap() {
            if (m_pBusStopsMarkers != null) {
                for (Marker m : m_pBusStopsMarkers) {
                    m.remove();
                }
            }

            if (m_pTrailPolyline != null) {
                m_pTrailPolyline.remove();
            }

            if (m_pOriginMarker != null) {
                m_pOriginMarker.remove();
            }

            if (m_pDestMarker != null) {
                m_pDestMarker.remove();
            }

            if (m_pBusMarkers != null) {
                Iterator<String> keysBus = m_pBusMarkers.keys();
                while (keysBus.hasNext()) {
                    String sKey = keysBus.next();
                    Marker m = (Marker) m_pBusMarkers.opt(sKey);
                    if (m != null) {
                        m.remove();
                    }
                }
            }
        }

        /**
         * Rebuilds this route's bus markers from a buses-for-routes response. Buses are sorted by
         * trail index in place, so each bus's next stop can be searched from where the previous
         * bus's search ended. Markers jump to the reported point only on their first placement or
         * for a newer time; there is no animation here.
         */
        public void onGetBusesForRoutesResponse(CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse response) {
            if (!m_bMapReady) {
                return;
            }

            String formatBusInfoWindowShort = m_pContext.getString(R.string.bus_info_window_short);
            if (m_pBusMarkers == null) {
                m_pBusMarkers = new CDictionary();
            }

            CDictionary activeBuses = new CDictionary();

            CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses[] buses = response.getBuses();
            int fromStopIndexIf0IsSame = 0;
            if (buses != null && buses.length > 0) {
                // Sort buses by index on trail
                for (int i = 0; i < buses.length; ++i) {
                    if (buses[i] == null) {
                        continue;
                    }
                    // Exchange sort; null entries stay where they are and are skipped.
                    for (int j = i + 1; j < buses.length; ++j) {
                        if (buses[j] == null) {
                            continue;
                        }
                        if (buses[i].getBusIndexOnTrail() > buses[j].getBusIndexOnTrail()) {
                            CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses tmp = buses[i];
                            buses[i] = buses[j];
                            buses[j] = tmp;
                        }
                    }
                }
                for (CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses bus : buses) {
                    if (bus == null) {
                        continue;
                    }
                    if (!bus.getFileLevelGTFSID().equals(m_pRoute.getFileLevelGTFSID())) {
                        continue;
                    }


                    String sKey;
                    if (bus.getVehicleRef() != null) {
                        sKey = String.format(Locale.US, "%s|%d", bus.getVehicleRef(), bus.getAimedDepartureTime().getTime());
                    } else {
                        sKey = String.format(Locale.US, "%d", bus.getAimedDepartureTime().getTime());
                    }

                    // A second bus with the same key in this response is ignored.
                    Marker markerforTag = (Marker) activeBuses.opt(sKey);

                    if (markerforTag == null) {
                        String snippetInfo = String.format(Locale.US,
                                formatBusInfoWindowShort,
                                CGeneralUtils.formatTimeHHMM(bus.getAimedDepartureTime()),
                                CGeneralUtils.formatTimeHHMMss(bus.getLastBusTimestamp()),
                                bus.getVehicleRef() == null ? "-" : bus.getVehicleRef());

                        Marker marker = (Marker) m_pBusMarkers.opt(sKey);
                        if (marker == null) {
                            float[] anchors = new float[]{m_pMapObjects.m_BusIconAnchorX, m_pMapObjects.m_BusIconAnchorY};
                            BitmapDescriptor icon = createCustomBusMarker(m_pMapObjects.m_BusIcon, m_pRoute.getRouteName(), m_pMapObjects.m_TrailColor, anchors, false, bus.getLastBusTimestamp());
                            final MarkerOptions mo = new MarkerOptions();
                            mo.title(String.format(Locale.US, "%s %s", m_pContext.getString(R.string.route_name_label), m_pRoute.getRouteName()));
                            mo.icon(icon);
                            mo.zIndex(25);
                            mo.visible(true);
                            mo.anchor(anchors[0], anchors[1]);
                            try {
                                mo.position(new LatLng(bus.getLatitude(), bus.getLongitude()));
                                mo.snippet(snippetInfo);

                            } catch (Exception ex) {
                            }


                            marker = m_pMap.addMarker(mo);
                            try {
                                activeBuses.put(sKey, marker);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                activeBuses.put(sKey, marker);
                                m_pBusMarkers.remove(sKey);
                            } catch (JSONException e) {
                            }
                        }

                        // Find the first stop at or after the bus, starting from the previous bus's stop
                        Object objectTag;
                        int iStopIndex;
                        try {
                            objectTag = marker.getTag();
                            // Defaults to the stop count when no stop lies at or past the bus;
                            // otherwise takes that stop's GTFS sequence. Example: with stops at
                            // trail indices 0, 40, 90 and 150, a bus at 60 gets the third stop.
                            // The next bus, at 100, starts its search there and finds the fourth.
                            iStopIndex = m_pRoute.getStops().size();
                            for (int j = fromStopIndexIf0IsSame; j < m_pRoute.getStops().size(); ++j) {
                                if (m_pRoute.getStops().get(j).getIndexOnTrail() >= bus.getBusIndexOnTrail()) {
                                    fromStopIndexIf0IsSame = j;
                                    iStopIndex = m_pRoute.getStops().get(j).getGTFSSeq();
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            continue;
                        }

                        try {
                            CBusMarkerTag tag = null;
                            boolean bFirstPositionUpdate = false;
                            if (objectTag != null && objectTag instanceof CBusMarkerTag) {
                                // Don't create a new tag, only update the existing one
                                tag = (CBusMarkerTag) objectTag;
                                tag.update(this, iStopIndex,
                                        CGeneralUtils.formatTimeHHMM(bus.getAimedDepartureTime()),
                                        bus.getBusIndexOnTrail(), bus.getVehicleRef());
                                // An older timestamp keeps the previous snippet and position.
                                if (tag.getLastBusTime().getTime() > bus.getLastBusTimestamp().getTime()) {
                                    snippetInfo = marker.getSnippet();
                                } else {
                                    tag.setLastBusTime(bus.getLastBusTimestamp());
                                    bFirstPositionUpdate = true;
                                }
                            } else {
                                tag = new CBusMarkerTag(this, iStopIndex,
                                        CGeneralUtils.formatTimeHHMM(bus.getAimedDepartureTime()),
                                        bus.getBusIndexOnTrail(),
                                        bus.getVehicleRef(), bus.getLastBusTimestamp(), false);
                                tag.m_pRouteName = m_pRoute.getRouteName();
                                tag.m_pMapObject = m_pMapObjects;
                                bFirstPositionUpdate = true;
                            }

                            marker.setSnippet(snippetInfo);
                            marker.setTag(tag);
                            if (marker.isInfoWindowShown()) {
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }
                            if (bFirstPositionUpdate) {
                                marker.setPosition(new LatLng(bus.getLatitude(), bus.getLongitude()));
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // Remove old markers
            Iterator<String> keysBus = m_pBusMarkers.keys();
            while (keysBus.hasNext()) {
                String sKey = keysBus.next();
                Marker m = (Marker) m_pBusMarkers.opt(sKey);
                m.remove();
            }

            m_pBusMarkers = activeBuses;

            highlightCurrentBus(activeBuses);
            waitForHFLocationUpdates(m_pBusMarkers);
        }
    }

    /**
     * Resource IDs for one route colour set (trail colour, stop circle, origin, destination and
     * bus icon) plus the bus icon anchors.
     */
    public static class CMapObjectsAndColors
    {
        public final int m_TrailColor;
        public final int m_StopIcon;
        public final int m_OriginStopIcon;
        public final int m_DestStopIcon;
        public final int m_BusIcon;
        public final float m_BusIconAnchorX;
        public final float m_BusIconAnchorY;
        /**
         * Static defaults copied into each instance when it is built, so changing them affects
         * only sets created later.
         */
        public static float BUS_ICON_ANCHOR_X = 0.92578125f;
        public static float BUS_ICON_ANCHOR_Y = 0.86015624f;

        public CMapObjectsAndColors(int iTrailColor, int iStopIcon,    int iOriginStopIcon, int iDestStopIcon,
                                    int iBusIcon)
        {
            m_TrailColor = iTrailColor;   m_StopIcon = iStopIcon;
            m_OriginStopIcon = iOriginStopIcon; m_DestStopIcon = iDestStopIcon;
            m_BusIcon = iBusIcon;
            m_BusIconAnchorX = BUS_ICON_ANCHOR_X;
            m_BusIconAnchorY = BUS_ICON_ANCHOR_Y;
        }
    }

    /**
     * Starts the compass listener on the first enable, and stops and drops it on disable.
     * Repeating the current state does nothing.
     */
    private void enableSensorsMonitor(boolean aFlag)
    {
        if (m_pGeomagneticSensorInterface == null && aFlag)
        {
            m_pGeomagneticSensorInterface = new CMotionSensorsInterface(m_pContext);
            m_pGeomagneticSensorInterface.setAzimuthListener(new CMotionSensorsInterface.IAzimuthChangedListener()
            {
                @Override
                public void onAzimuthChanged(float iAzimuth, long lTimestamp)
                {
                    showDeviceHeadingMarker(true);
                }
            });
            m_pGeomagneticSensorInterface.start(false);
        }
        else if (m_pGeomagneticSensorInterface != null && !aFlag)
        {
            m_pGeomagneticSensorInterface.stop();
            m_pGeomagneticSensorInterface = null;
        }
    }

    /**
     * Rotates the camera toward the device heading. It is skipped while an animation runs, without
     * a sensor or location marker, and at zoom 14 or below. It acts in rotate mode when the device
     * location is unknown or more than 1 km from the camera target. It also acts whenever the
     * device reports no speed or moves slower than 15 km/h (15 / 3.6 ≈ 4.17 m/s).
     */
    private void showDeviceHeadingMarker(boolean bRotate)
    {
        if (m_bAnimatingDeviceHeading)
            return;

        if (m_pGeomagneticSensorInterface == null || m_pMyLocationMarker == null)
            return;

        CameraPosition pCurrentPosition = m_pMap.getCameraPosition();
        m_LastAzimuth = m_pGeomagneticSensorInterface.getAzimuth();
        CLLocation pCurrentDeviceLocation = EBLocationManager.getInstance().getCurrentLocation(true);
        CLLocation pCurrentTarget = new CLLocation(pCurrentPosition.target.latitude, pCurrentPosition.target.longitude);
        // True when the device location is unknown or more than 1 km away from the camera target
        boolean bAwayFromCurrentLocation = true;
        if (pCurrentDeviceLocation != null)
        {
            if (!(pCurrentDeviceLocation.distanceTo(pCurrentTarget) > 1000.f))
                bAwayFromCurrentLocation = false;
        }
        if (
            (!m_bAnimatingDeviceHeading && m_bRotateMap && bAwayFromCurrentLocation) || (pCurrentDeviceLocation != null && (!pCurrentDeviceLocation.hasSpeed() || pCurrentDeviceLocation.getSpeed() < 15 / 3.6))
           )
        {
            if (pCurrentPosition.zoom > 14)
            {
                CameraPosition.Builder pCurrentPositionBuilder = new CameraPosition.Builder()
                        .bearing(m_LastAzimuth)
                        .target(pCurrentPosition.target)
                        .tilt(pCurrentPosition.tilt)
                        .zoom(pCurrentPosition.zoom);

                try
                {
                    CameraUpdate pCameraUpdate = CameraUpdateFactory.newCameraPosition(pCurrentPositionBuilder.build());
                    m_bAnimatingDeviceHeading = true;
                    m_pMap.animateCamera(pCameraUpdate, 500, new GoogleMap.CancelableCallback()
                    {
                        @Override
                        public void onFinish()
                        {
                            m_bAnimatingDeviceHeading = false;
                            // Marker rotation is relative to the rotated map: an azimuth of 90
                            // with a camera bearing of 80 gives 10.
                            m_pMyLocationMarker.setRotation(m_LastAzimuth - m_pMap.getCameraPosition().bearing);
                        }
                        @Override
                        public void onCancel()
                        {
                            m_bAnimatingDeviceHeading = false;
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Only with the LATEST renderer: the top padding returns to the toolbar height and the bottom
     * keeps its last value.
     */
    public void resetVerticalPadding()
    {
        if (CWhereBusApp.getGoogleMapsRenderer() == MapsInitializer.Renderer.LATEST)
        {
            m_LastTopPadding = m_ToolbarHeight;
            m_pMap.setPadding(0, m_LastTopPadding, 0, m_LastBottomPadding);
        }
    }

    /**
     * Top padding as a percentage of the map view's layout height: 1600 px at 45 percent gives 720
     * px. Only with the LATEST renderer.
     */
    public void setVerticalPadding(int iPercentage)
    {
        if (CWhereBusApp.getGoogleMapsRenderer() == MapsInitializer.Renderer.LATEST)
        {
            View pMap;
            if (m_pMapFragment != null)
                pMap = m_pMapFragment.getView();
            else
            {
                pMap = m_pMapView;
                if (pMap == null)
                    return;
            }

            int iMapHeight = pMap.getLayoutParams().height;
            m_LastTopPadding = (int) (iMapHeight * iPercentage / 100);
            m_pMap.setPadding(0, m_LastTopPadding, 0, m_LastBottomPadding);
        }

    }

    /**
     * Stores the negated value, so 200 becomes a bottom padding of -200. It is applied at once
     * when the map is ready, and otherwise kept for the next padding call.
     */
    public void setBottomPadding(int iPadding)
    {
        if (CWhereBusApp.getGoogleMapsRenderer() == MapsInitializer.Renderer.LATEST)
        {
            m_LastBottomPadding = (-1 * iPadding);
            if (m_pMap != null && m_bMapReady)
                m_pMap.setPadding(0, m_LastTopPadding, 0, m_LastBottomPadding);
        }
    }

    /**
     * Moves a marker through its tag's update queue, one pair of points per animator run. The
     * animator is created on first use: its update listener interpolates between queue entries 0
     * and 1, and its end listener drops entry 0 and starts the next pair. A pair uses entry 1's
     * own duration when one is set, otherwise the GPS time gap; gaps over 15 s or under 100 ms
     * drop the older point. Example: times 10000 and 14000 animate for 4000 ms, while 10000 and
     * 30000 drop the first point.
     */
    public void animateMarker(Marker pMarker)
    {
        if (pMarker == null)
            return;

        try
        {
            final CAnimatedBusMarkerTag pTag = (CAnimatedBusMarkerTag) pMarker.getTag();

            if (pTag.m_pAnimator == null)
            {
                pTag.m_pAnimator = new ValueAnimator();
                // Linear timing, so the animated fraction matches the elapsed time.
                pTag.m_pAnimator.setInterpolator(new TimeInterpolator()
                {
                    @Override
                    public float getInterpolation(float v)
                    {
                        return v;
                    }
                });

                final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
                pTag.m_pAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        try
                        {
                            if (pMarker == null)
                                return;

                            float v = animation.getAnimatedFraction();
                            // Reads entries 0 and 1 on every frame. The end listener shifts the
                            // queue, so the next run moves on to the following pair.
                            LatLng startPosition = new LatLng(pTag.m_pUpdatesQueue.get(0).getLatitude(), pTag.m_pUpdatesQueue.get(0).getLongitude());
                            LatLng endPosition = new LatLng(pTag.m_pUpdatesQueue.get(1).getLatitude(), pTag.m_pUpdatesQueue.get(1).getLongitude());
                            LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                            pMarker.setPosition(newPosition);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                });
                pTag.m_pAnimator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        boolean bLocationAvailble = false;
                        long lDuration = -1;
                        synchronized (pTag.m_pUpdatesQueue)
                        {
                            // The finished start point is dropped, and the old end point becomes
                            // the new start.
                            pTag.m_pUpdatesQueue.remove(0);

                            while (true)
                            {
                                if (pTag.m_pUpdatesQueue.size() < 2)
                                    break;

                                if (pTag.m_pUpdatesQueue.get(1).m_Duration > 0)
                                {
                                    lDuration = pTag.m_pUpdatesQueue.get(1).m_Duration;
                                    bLocationAvailble = true;
                                    break;
                                }
                                lDuration = (pTag.m_pUpdatesQueue.get(1).getGPSTimestamp() - pTag.m_pUpdatesQueue.get(0).getGPSTimestamp());
                                if (lDuration > 15000 || lDuration < 100)
                                {
                                    pTag.m_pUpdatesQueue.remove(0);
                                }
                                else
                                {
                                    bLocationAvailble = true;
                                    break;
                                }
                            }
                        }
                        if (bLocationAvailble)
                        {
                            pTag.m_pAnimator.setFloatValues(0, 1);
                            pTag.m_pAnimator.setDuration(lDuration);
                            pTag.m_pAnimator.setStartDelay(0);
                            pTag.m_pAnimator.start();
                        }
                    }
                });
            }
            synchronized (pTag.m_pUpdatesQueue)
            {
                boolean bLoop = false;
                long lDuration = -1;
                while (true)
                {
                    // A running animator is left alone; its end listener picks up the newly queued
                    // points.
                    if (pTag.m_pUpdatesQueue.size() < 2 || pTag.m_pAnimator.isStarted())
                        break;

                    if (pTag.m_pUpdatesQueue.get(1).m_Duration > 0)
                    {
                        lDuration = pTag.m_pUpdatesQueue.get(1).m_Duration;
                        bLoop = true;
                        break;
                    }
                    lDuration = (pTag.m_pUpdatesQueue.get(1).getGPSTimestamp() - pTag.m_pUpdatesQueue.get(0).getGPSTimestamp());
                    if (lDuration > 15000 || lDuration < 100)
                    {
                        pTag.m_pUpdatesQueue.remove(0);
                    }
                    else
                    {
                        bLoop = true;
                        break;
                    }
                }
                if (bLoop)
                {
                    pTag.m_pAnimator.setFloatValues(0, 1);
                    pTag.m_pAnimator.setDuration(lDuration);
                    pTag.m_pAnimator.setStartDelay(0);
                    pTag.m_pAnimator.start();
                }
            }
        }
            catch (Exception ex)
            {
            }
    }

    @Override
    public void onServerRequestFailed(CServerFE pServerFE, CDictionary pErrorData)
    {

    }

    public void showExpandBtn()
    {
        return;
    }

    //each trail also contains the origin and the destination markers
    private class CRoutePolylineTag
    {
        /**
         * Route whose trail this is; the polyline click handler zooms to it.
         */
        CMapRouteInfo m_pRouteInfo;

        private CRoutePolylineTag(CMapRouteInfo RouteInfo)
        {
            m_pRouteInfo = RouteInfo;
        }
    }

    /**
     * One queued position with its GPS time. m_Duration stays -1 unless set, and then the gap
     * between timestamps decides the animation time. m_IndexOnTrail is set only by the next-bus
     * constructor and by addAnimationEntries.
     */
    public class CAnimationQueueEntry {
        private final double m_Lat;
        private final double m_Lng;
        private final long m_Timestamp;
        private long m_Duration;
        private Integer m_IndexOnTrail;

        public CAnimationQueueEntry(double lat, double lng, long timestamp) {
            m_Lat = lat;
            m_Lng = lng;
            m_Timestamp = timestamp;
            m_Duration = -1;
        }

        public CAnimationQueueEntry(CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateResponse response) {
            m_Lat = response.getLatitude();
            m_Lng = response.getLongitude();
            m_Timestamp = response.getGPSTimestamp();
            m_Duration = -1;
        }

        public CAnimationQueueEntry(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses update) {
            m_Lat = Double.parseDouble(update.getLastBusLatitudeString());
            m_Lng = Double.parseDouble(update.getLastBusLongitudeString());
            m_Timestamp = update.getLastBusTimestamp().getTime();
            m_IndexOnTrail = update.getBusIndexOnTrail();
            m_Duration = -1;
        }

        public double getLatitude() {
            return m_Lat;
        }

        public double getLongitude() {
            return m_Lng;
        }

        public long getGPSTimestamp() {
            return m_Timestamp;
        }
    }

    /**
     * Base tag for animated bus markers, holding the update queue, its animator, the vehicle and
     * the last reported time. Subclasses add route or near-by data, and showNextBusTimesMarkers
     * uses it directly with m_pNextBus.
     */
    public class CAnimatedBusMarkerTag {
        public ArrayList<CAnimationQueueEntry> m_pUpdatesQueue;
        public ValueAnimator m_pAnimator;
        public String m_pVehicleRef;
        public CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses m_pNextBus;
        private final boolean m_bLinearTimeInterpolator;
        private Timestamp m_pBusTime;// time of the last update received for the bus

        public Timestamp getLastBusTime() {
            return m_pBusTime;
        }

        public void setLastBusTime(Timestamp timestamp) {
            m_pBusTime = timestamp;
        }

        public CAnimatedBusMarkerTag(boolean bLinearTimeInterpolator) {
            m_bLinearTimeInterpolator = bLinearTimeInterpolator;
        }

        /**
         * Seeds the queue with the bus's position unless the Spixe driver flag is true, in which
         * case the queue stays null.
         */
        public CAnimatedBusMarkerTag(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses update, boolean bLinearTimeInterpolator) {
            m_pNextBus = update;
            m_bLinearTimeInterpolator = bLinearTimeInterpolator;
            m_pVehicleRef = update.getVehicleRef();
            if (update.getIsSpixeDriver() == null || !update.getIsSpixeDriver()) {
                m_pUpdatesQueue = new ArrayList<>();
                m_pUpdatesQueue.add(new CAnimationQueueEntry(update));
            }
        }

        /**
         * Queues points along the route trail from the last queued trail index to the update's
         * index, timed to fill the gap between the two timestamps, capped at 3000 ms. Returns true
         * only when points were added. It returns false for incomplete data, for the very first
         * entry (which it queues itself), when index or time does not move forward, and on any
         * error.
         */
        public boolean addAnimationEntries(CRouteForMap routes, CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses update) {
            if (update.getBusIndexOnTrail() == null
                    || update.getLastBusTimestamp() == null ||
                    update.getLastBusLatitudeString() == null ||
                    update.getLastBusLongitudeString() == null) {
                return false; // bad data, return
            }

            if (m_pUpdatesQueue == null) {
                m_pUpdatesQueue = new ArrayList<>();
            }
            if (m_pUpdatesQueue.size() == 0) {
                m_pUpdatesQueue.add(new CAnimationQueueEntry(update));
                return false;
            } else {
                try {
                    // Queue one entry per trail point between the last queued update and this one
                    synchronized (m_pUpdatesQueue) {
                        long lastTimestamp = m_pUpdatesQueue.get(m_pUpdatesQueue.size() - 1).m_Timestamp;
                        Integer lastIndex = m_pUpdatesQueue.get(m_pUpdatesQueue.size() - 1).m_IndexOnTrail;
                        long thisTimestamp = update.getLastBusTimestamp().getTime();
                        Integer thisIndex = update.getBusIndexOnTrail();
                        if ((lastIndex < thisIndex) && lastTimestamp < thisTimestamp) {
                            long time = thisTimestamp - lastTimestamp;
                            if (time > 3000) {
                                time = 3000;
                            }
                            // speed needed to cover the trail segment within that time
                            ArrayList<CLLocation> coords = routes.getCoords();
                            float length = 0f;
                            for (int i = lastIndex; i < thisIndex; i++) {
                                CLLocation l = coords.get(i);
                                length += l.distanceTo(coords.get(i + 1));
                            }
                            // Speed is in metres per second, and each step's duration is its share
                            // of the total time. Example: a 5000 ms gap is capped at 3000.
                            // Segments of 30, 60 and 60 m give 150 m and 50 m/s, so the steps last
                            // 600, 1200 and 1200 ms and are stamped at +600, +1800 and +3000.
                            float speed = length * 1000 / time;
                            float delay = 0;
                            for (int i = lastIndex; i < thisIndex; i++) {
                                CLLocation l = coords.get(i);
                                float metricdist = l.distanceTo(coords.get(i + 1));
                                delay += metricdist / speed * 1000;
                                CAnimationQueueEntry entry = new CAnimationQueueEntry(
                                        coords.get(i + 1).getLatitude(),
                                        coords.get(i + 1).getLongitude(),
                                        (long) (lastTimestamp + (long) delay));
                                entry.m_Duration = (long) (metricdist / speed * 1000);
                                // Each entry records its segment's start index, so the last queued
                                // index ends one below the update's index.
                                entry.m_IndexOnTrail = i;
                                m_pUpdatesQueue.add(entry);
                            }
                            return true;
                        }
                    }
                } catch (Exception ex) {

                }

                return false;
            }
        }
    }

    /**
     * Tag for the bus markers of a drawn route. m_GTFSSeq is the stop sequence from the response,
     * or, for buses-for-routes data, that of the first stop at or past the bus. m_IndexOnTrail is
     * the trail position (0 when unknown), and m_pDepartureTime is the formatted aimed departure.
     */
    public class CBusMarkerTag extends CAnimatedBusMarkerTag {
        public CMapRouteInfo m_pRouteInfo;
        int m_GTFSSeq;
        public CMapObjectsAndColors m_pMapObject;

        public String m_pRouteName;
        public String m_pDepartureTime;
        private int m_IndexOnTrail;

        private CBusMarkerTag(CMapRouteInfo info, int GTFSSeq, String departureTime, Integer indexOnTrail, String vehicleRef, Timestamp timestamp, boolean bLinearTimeInterpolator) {
            super(bLinearTimeInterpolator);
            m_pRouteInfo = info;
            m_GTFSSeq = GTFSSeq;
            m_pDepartureTime = departureTime;
            if (indexOnTrail != null) {
                m_IndexOnTrail = indexOnTrail;
            } else {
                m_IndexOnTrail = 0;
            }
            m_pVehicleRef = vehicleRef;
            setLastBusTime(timestamp);
        }

        /**
         * Refreshes the identity and position fields but leaves the bus time, queue and animator
         * untouched. The caller decides whether the time moved forward.
         */
        private void update(CMapRouteInfo info, int GTFSSeq, String departureTime, Integer indexOnTrail, String vehicleRef) {
            m_pRouteInfo = info;
            m_GTFSSeq = GTFSSeq;
            m_pDepartureTime = departureTime;
            if (indexOnTrail != null) {
                m_IndexOnTrail = indexOnTrail;
            } else {
                m_IndexOnTrail = 0;
            }
            m_pVehicleRef = vehicleRef;
        }
    }

    /**
     * Interpolation between two map points for a fraction from 0 to 1.
     */
    public interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        /**
         * Straight blend of latitude and longitude; a path across the 180th meridian goes the long
         * way round.
         */
        class Linear implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lng = (b.longitude - a.longitude) * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }

        /**
         * Like Linear, but takes the shorter way across the antimeridian. From 179 to -179 the
         * delta of -358 becomes 2, so halfway is 180.
         */
        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

}
