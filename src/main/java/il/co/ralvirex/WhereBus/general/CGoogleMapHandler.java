package il.co.ralvirex.WhereBus.general;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.ui.listAdapters.CInfoWindowForRouteAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate {

    private static final String TAG = "GoogleMapHandler";
    private final Context m_pContext;
    private Point m_pMapDimensions;
    public GoogleMap m_pMap;
    private MapFragment m_pMapFragment;
    private MapView m_pMapView;
    private ViewGroup m_pContainer;
    private View m_pViewToAddToMapSize;
    private int m_LastContainerHeight;
    private ImageView m_pExpandBtn;
    private ImageView m_pPoiBtn;
    private ImageView m_pMapTypeBtn;
    private boolean m_bFullScreen;
    private final IClickListener m_pListener;
    private ArrayList<CMapRouteInfo> m_pMapRoutes;
    private boolean m_bMapReady;
    private ArrayList<Marker> m_pStopsMarkers;
    private Marker m_pMyLocationMarker;
    private BitmapDescriptor m_pMyLocationMarkerSavedIcon;
    private BitmapDescriptor m_pMyLocationMarkerNightModeSavedIcon;
    private Marker m_pLastSelectedLocationMarker;
    private Object m_pLastSelectedLocationTag;
    private CEBLocation m_pLastSelectedLocation;
    private BitmapDescriptor m_pAllPurposeStopMapIcon;
    private BitmapDescriptor m_pNavigationBusStopMapIcon;
    private BitmapDescriptor m_pNavigationNextBusStopMapIcon;
    private BitmapDescriptor m_pAllPurposeStopMapIconNightMode;
    private BitmapDescriptor m_pAllPurposeStopMapIconHighlighted;
    private BitmapDescriptor m_pAllPurposeStopMapIconNightModeHighlighted;
    private boolean m_bWithPoi;
    private CPubTransLanesLayer m_pPubTransLanesLayer;
    private boolean m_bZoomToSelectedStop;
    private ArrayList<Circle> m_pFareCircles;
    private boolean m_bRotateMap;
    private CMotionSensorsInterface m_pGeomagneticSensorInterface;
    private Date m_LastAzimuthUpdateTime;
    private float m_LastAzimuth;
    private boolean m_bAnimatingDeviceHeading;
    private boolean m_bNightMode;
    private BitmapDescriptor m_pMyLocationDeviceDirectionMarkerSavedIcon;
    private Marker m_pCurrentBusMarker;
    private CHFLocationUpdateConnection m_pHFLocationUpdateConnection;
    private CDictionary m_pBusesMarkers;
    private String m_pHFLocationUpdateURL;
    private String m_pRouteGTFSIDsForHFLocationUpdate;
    private CDictionary m_pBusesMarkersForHFLocationUpdate;
    private boolean m_bHFLocationUpdateServerConnected;
    private CHFLocationUpdateConnection.CHFLocationUpdateListener m_pHFLocationUpdateListener;
    private int m_LastOrientation;
    private int m_LastTopPadding;
    private int m_LastBottomPadding;
    private CDictionary m_pSavedBusesMarkersForConnect;
    private boolean m_bUseManualLocationOnly;
    private GoogleMap.OnMapClickListener m_pMapClickListener;
    private GoogleMap.OnPoiClickListener m_pPoiClickListener;
    private GoogleMap.OnMapLongClickListener m_pMapLongClickListener;
    private GoogleMap.OnCameraMoveStartedListener m_pOnCameraMoveStartedListener;
    private GoogleMap.OnMarkerClickListener m_pMarkerClickListener;
    private GoogleMap.OnPolylineClickListener m_pOnPolylineClickListener;
    private Integer m_pLastPolylineColor;
    private boolean m_bHFLocationUpdateEnabled;
    private GoogleMap.OnCameraIdleListener m_pOnCameraIdleListener;
    private boolean m_bNavigationMode;
    private int m_ToolbarHeight;
    private CMapObjectsAndColors[] m_pMapObjects = {
            new CMapObjectsAndColors (R.color.dark_grey_blue, R.drawable.map_circle_grey_blue, R.drawable.ic_origin_drop_grey_blue, R.drawable.ic_dest_flag_grey_blue, R.drawable.ic_driving_bus_grey_blue),
            new CMapObjectsAndColors (R.color.dark_red, R.drawable.map_circle_dark_red, R.drawable.ic_origin_drop_dark_red, R.drawable.ic_dest_flag_dark_red, R.drawable.ic_driving_bus_dark_red),
            new CMapObjectsAndColors (R.color.sky_blue, R.drawable.map_circle_sky_blue, R.drawable.ic_origin_drop_white_back, R.drawable.ic_dest_flag_white_back, R.drawable.ic_driving_bus_sky_blue),
            new CMapObjectsAndColors (R.color.pink, R.drawable.map_circle_pink, R.drawable.ic_origin_drop_pink, R.drawable.ic_dest_flag_pink, R.drawable.ic_driving_bus_pink),
            new CMapObjectsAndColors (R.color.offgreen, R.drawable.map_circle_offgreen, R.drawable.ic_origin_drop_offgreen, R.drawable.ic_dest_flag_offgreen, R.drawable.ic_driving_bus_offgreen)
    };
    private CMapObjectsAndColors[] m_pNightModeMapObjects = {
            new CMapObjectsAndColors (R.color.offgreen_night, R.drawable.map_circle_offgreen_night, R.drawable.ic_origin_drop_offgreen_night, R.drawable.ic_dest_flag_offgreen_night, R.drawable.ic_driving_bus_offgreen),
            new CMapObjectsAndColors (R.color.dark_red_night, R.drawable.map_circle_dark_red_night, R.drawable.ic_origin_drop_dark_red_night, R.drawable.ic_dest_flag_dark_red_night, R.drawable.ic_driving_bus_dark_red),
            new CMapObjectsAndColors (R.color.sky_blue_night, R.drawable.map_circle_sky_blue_night, R.drawable.ic_origin_drop_white_back_night, R.drawable.ic_dest_flag_white_back_night, R.drawable.ic_driving_bus_sky_blue),
            new CMapObjectsAndColors (R.color.pink_night, R.drawable.map_circle_pink_night, R.drawable.ic_origin_drop_pink_night, R.drawable.ic_dest_flag_pink_night, R.drawable.ic_driving_bus_pink),
            new CMapObjectsAndColors (R.color.dark_grey_blue_night, R.drawable.map_circle_grey_blue_night, R.drawable.ic_origin_drop_grey_blue_night, R.drawable.ic_dest_flag_grey_blue_night, R.drawable.ic_driving_bus_grey_blue),
    };
    private CDictionary m_pMapObjectsForRoutes;


    public CGoogleMapHandler( MapFragment mapFragment, ViewGroup container, View viewToAddToMapSize, IClickListener listener )
    {
        m_pMapFragment = mapFragment;
        m_pContainer = container;
        // The fragment must already be attached to an activity, because its activity is used as
        // the context for strings and icons.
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
                    // Resize only when the container height actually changed. setLayoutParams
                    // requests another layout, so without this check each pass would trigger the
                    // next.
                    if ( m_LastContainerHeight != container.getHeight() ) {
                        // The fragment must have a view by the time the container lays out,
                        // otherwise getView() returns null here.
                        ViewGroup.LayoutParams fragmentLayoutParams = m_pMapFragment.getView().getLayoutParams();
                        fragmentLayoutParams.height = m_pContainer.getHeight();
                        if ( m_pViewToAddToMapSize != null ) {
                            // Map height is the container height minus the companion view's
                            // height. For example, a 1200 px container with a 200 px view gives a
                            // 1000 px map.
                            fragmentLayoutParams.height -= m_pViewToAddToMapSize.getHeight();
                        }
                        m_pMapFragment.getView().setLayoutParams( fragmentLayoutParams );
                        m_LastContainerHeight = container.getHeight();
                    }
                }
            });
        }
    }

    public CGoogleMapHandler(MapView mapView, ViewGroup container, View viewToAddToMapSize,  Context context, IClickListener listener) {
        m_pMapView = mapView;
        m_pContext = context;
        m_pListener = listener;
        m_pContainer = container;
        m_pViewToAddToMapSize = viewToAddToMapSize;
        if ( container != null )
        {
            // Unlike the fragment constructor, this one sets the initial non-full-screen state
            // only when a container is given.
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
        // Once stored, a route keeps the set picked on first lookup. A later night mode change
        // does not swap it to the other palette.
        CMapObjectsAndColors mapObject = (CMapObjectsAndColors) m_pMapObjectsForRoutes.opt( routeKey );
        if ( mapObject == null ) {
            // The palette index is the number of routes already given a color set, wrapped by the
            // palette size. With five sets, the sixth route (five stored) gets index 0 and shares
            // the first route's colors.
            mapObject = mapObjects[ m_pMapObjectsForRoutes.length() % mapObjects.length ];
            try {
                // If the put fails, the exception is swallowed. The set is still returned but not
                // remembered, so the next lookup may hand out a different one.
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

    public void setOnMyLocationButtonClickListener( GoogleMap.OnMyLocationButtonClickListener listener ) {
        if ( m_pMap != null ) {
            m_pMap.setOnMyLocationButtonClickListener( listener );
        }
    }

    public void setOnPolylineClickListener( GoogleMap.OnPolylineClickListener listener ) {
        m_pOnPolylineClickListener = listener;
    }

    public void setOnMyLocationClickListener( GoogleMap.OnMyLocationClickListener listener ) {
        if ( m_pMap != null ) {
            m_pMap.setOnMyLocationClickListener( listener );
        }
    }

    // Animates only when the tilt differs by more than 10 degrees
    public void setCameraTilt( int tilt ) {
        try {
            CameraPosition currentPosition = m_pMap.getCameraPosition();
            // The current tilt is truncated to int before comparing. A current 30.7 against a
            // target of 40 gives a difference of 10, which is not enough to animate.
            if ( Math.abs( (int) currentPosition.tilt - tilt ) > 10 ) {
                // Target, zoom and bearing are copied from the current position so that only the
                // tilt changes.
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

    public float getCurrentZoom() {
        // Requires the map to exist; there is no null check here.
        return m_pMap.getCameraPosition().zoom;
    }

    public float getCurrentBearing() {
        return m_pMap.getCameraPosition().bearing;
    }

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
            // Failures are printed, not rethrown, so callers cannot tell whether the camera moved.
            e.printStackTrace();
        }
    }

    public Marker getMyLocationMarker() {
        return m_pMyLocationMarker;
    }

    public void showMyLocationMarker( CLLocation location, BitmapDescriptor icon ) {
        // The first call creates the marker with the default my-location drawable and ignores the
        // icon argument. Later calls move it and apply the icon.
        if ( m_pMyLocationMarker == null ) {
            // A null location on the first call creates no marker, so the next call with a
            // location will create it.
            if ( location != null ) {
                m_pMyLocationMarker = addLocationMarker( new LatLng( location.getLatitude(), location.getLongitude() ), R.drawable.ic_my_location, m_pContext.getString( R.string.my_location ) );
                // Both day and night icons are captured once, at creation, so hideMyLocationMarker
                // can restore either one later.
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
        // Does nothing until showMyLocationMarker has created the marker and its saved icons.
        if ( m_pMyLocationMarker != null && m_pMyLocationMarkerSavedIcon != null ) {
            // The icon follows this handler's night flag, not the app-wide night mode check used
            // for route colors.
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

    public ArrayList<CMapRouteInfo> getAllRoutes() {
        // Returns null rather than an empty list when the map is not ready or has no routes.
        if ( m_pMap != null && m_bMapReady && m_pMapRoutes != null && m_pMapRoutes.size() > 0 ) {
            return m_pMapRoutes;
        }
        return null;
    }

    public void clearStopMarkers() {
        // Before the map is ready nothing is removed and the list is kept.
        if ( !m_bMapReady || m_pStopsMarkers == null ) {
            return;
        }
        for ( Marker pMarker : m_pStopsMarkers ) {
            pMarker.remove();
        }
        // The list is reset to null, not cleared, so a second call returns at once.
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

    public void adjustTrailsPolylineForNavigation( boolean navigationMode, int width ) {
        // Expects at least one route on a ready map, because getAllRoutes returns null otherwise.
        ArrayList<CMapRouteInfo> allRoutes = getAllRoutes();
        for ( int i = 0; i < allRoutes.size(); i++ ) {
            adjustPolylineSize( allRoutes.get( i ).m_pTrailPolyline, navigationMode, width, false, true );
        }
    }

    public void adjustBusStopIconsForNavigation( boolean navigationMode ) {
        // Expects at least one route on a ready map, because getAllRoutes returns null otherwise.
        ArrayList<CMapRouteInfo> allRoutes = getAllRoutes();
        for ( int i = 0; i < allRoutes.size(); i++ ) {
            adjustBusStopsIcons( allRoutes.get( i ).m_pBusStopsMarkers, navigationMode );
        }
    }

    private void adjustBusStopsIcons( ArrayList<Marker> busStopMarkers, boolean navigationMode )
    {
        for ( Marker pMarker: busStopMarkers ) {
            // Every stop marker of every route gets the same navigation or regular stop icon.
            pMarker.setIcon( getNavigationBusStopMapIcon( navigationMode ) );
        }
    }

    public void setInfoWindowWithLargeTitle( Boolean withLargeTitle, Boolean withStopsTitle ) {
        // Uses the default color set, so the info window does not follow any single route's
        // colors.
        m_pMap.setInfoWindowAdapter( new CInfoWindowForRouteAdapter( m_pContext, getDefaultMapObject(), true, withLargeTitle, withStopsTitle ) );
    }

    // Switches between normal and hybrid map and stores the choice
    public void toggleMapType()
    {
        if ( m_pMap != null ) {
            // Any type other than normal, such as satellite or terrain, switches to normal. Only
            // normal switches to hybrid.
            if ( m_pMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL ) {
                m_pMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            } else {
                m_pMap.setMapType( GoogleMap.MAP_TYPE_HYBRID );
            }
            // The GoogleMap map-type constant is stored as an int under this key.
            CWhereBusApp.localStorageStoreItem( "lastMapViewStatusKey", m_pMap.getMapType() );

            if ( m_pListener != null ) {
                m_pListener.onMapTypeChanged();
            }

        }
    }

    public void hideExpandBtn() {
        // The expand button must already have been assigned, as there is no null check.
        m_pExpandBtn.setVisibility( View.GONE );
    }

    // Styles from arrToAdd replace styles in dest with the same element and feature type; the rest are appended
    private void mergeMapStyles( JSONArray arrToAdd, JSONArray dest ) throws JSONException {
        // Each added style is checked against the whole of dest, so the cost is the product of
        // both lengths.
        for ( int a=0; a<arrToAdd.length(); a++ )
        {
            JSONObject addStyle = arrToAdd.getJSONObject( a );
            // optString gives an empty string for a missing key, so two styles that both omit a
            // type count as the same type.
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

            if ( !found )
            {
                // Unmatched styles go to the end of dest, after all existing styles.
                dest.put( addStyle ); // add style
            }
        }
    }

    /**
     * Callbacks the handler fires for user actions and map state changes. A null listener means
     * map type changes are not reported.
     */
    public interface IClickListener {
        /**
         * Stop clicks come in two forms: one with a location and route ID from a marker, and one
         * with only a stop code.
         */
        void onStopClick(CEBLocation location, Long routeID, boolean isMyLocationMarker);

        void onBusIconClick(CStopRoute stopRoute);

        /**
         * The flag tells the listener whether the click came from an automatic request made when
         * the map became ready.
         */
        void onStopClick(String code, boolean isAutoMapReadyLatLonRequestTriggered);

        void onMapTypeChanged();

        void onMapReady();

        void onMapFullScreenChanged(boolean isFullScreen);
    }

}
