package il.co.ralvirex.WhereBus.general;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.ui.listAdapters.CInfoWindowForRouteAdapter;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;

public class CGoogleMapHandler implements
        OnMapReadyCallback, CServerFEDelegate {

    private final Context m_pContext;
    private final IClickListener m_pListener;
    public GoogleMap m_pMap = null;
    private MapFragment m_pMapFragment = null;
    private MapView m_pMapView = null;

    private ArrayList<CMapRouteInfo> m_pMapRoutes;
    private ViewGroup m_pContainer = null;
    private boolean m_bMapReady = false;
    private boolean m_bFullScreen = false;
    private boolean m_bZoomToSelectedStop = false;
    private ImageView m_pPoiBtn = null;
    private ImageView m_pMapTypeBtn = null;
    private ImageView m_pExpandBtn = null;
    private int m_ToolbarHeight = 0;
    private int m_LastTopPadding = 0;
    private int m_LastBottomPadding = 0;
    private CEBLocation m_pLastSelectedLocation = null;
    private Marker m_pLastSelectedLocationMarker = null;
    private Object m_pLastSelectedLocationTag = null;
    private GoogleMap.OnMarkerClickListener m_pMarkerClickListener;
    private GoogleMap.OnPolylineClickListener m_pOnPolylineClickListener;
    private GoogleMap.OnMapClickListener m_pMapClickListener;
    private GoogleMap.OnPoiClickListener m_pPoiClickListener;
    private boolean m_bWithPoi = false;
    private GoogleMap.OnMapLongClickListener m_pMapLongClickListener;
    private boolean m_bNightMode = false;
    private boolean m_bNavigationMode = false;
    private GoogleMap.OnCameraMoveStartedListener m_pOnCameraMoveStartedListener;
    private GoogleMap.OnCameraIdleListener m_pOnCameraIdleListener;
    private CPubTransLanesLayer m_pPubTransLanesLayer;

    /**
     * Tag for polylines whose clicks are passed to onPTLPolylineClick instead of the route
     * delegate.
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

    public interface IClickListener {
        void onMapReady();

        void onBusIconClick(CStopRoute stoproute);

        void onStopClick(String stopGTFSID, boolean _bFullScreen);

        void onStopClick(CEBLocation _location, Long routeID, boolean _bFullScreen);

        void onMapFullScreenChanged(boolean _bFullScreen);

        void onMapTypeChanged();
    }

    private class CLocationMarkerTag {
        private final CEBLocation m_pLocation;

        private CLocationMarkerTag(CEBLocation location) {
            m_pLocation = location;
        }
    }

    public class CStopMarkerTag {
        String m_pStopGTFSID;

        private CStopMarkerTag(String stopGTFSID) {
            m_pStopGTFSID = stopGTFSID;
        }
    }

    public class CNearByBusMarkerTag extends CAnimatedBusMarkerTag {
        public CMapObjectsAndColors m_pMapObject;
        public CStopRoute m_pRoute;

        private CNearByBusMarkerTag(CStopRoute route) {
            super(true);
            m_pRoute = route;
        }
    }

    private class CRoutePolylineTag {
        CMapRouteInfo m_pRouteInfo;

        private CRoutePolylineTag(CMapRouteInfo routeInfo) {
            m_pRouteInfo = routeInfo;
        }
    }

    /**
     * Points to a stop by its index in the route's stop list, which the marker click handler reads
     * back.
     */
    public class CRouteStopMarkerTag {
        CMapRouteInfo m_pRouteInfo;
        int m_StopIndex;

        public CRouteStopMarkerTag(CMapRouteInfo routeInfo, int stopIndex) {
            m_pRouteInfo = routeInfo;
            m_StopIndex = stopIndex;
        }
    }

    private BitmapDescriptor m_pMyLocationMarkerSavedIcon;
    private BitmapDescriptor m_pMyLocationMarkerNightModeSavedIcon;

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        m_pMap = googleMap;

        View toolbar;
        final boolean bZoomToMyLocation;

        // Both icons are built once here, after the map exists, and kept for later switching
        // between day and night mode.
        m_pMyLocationMarkerSavedIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.ic_my_location);
        m_pMyLocationMarkerNightModeSavedIcon = bitmapDescriptorFromVector(m_pContext, R.drawable.ic_my_location_night_mode);
        
        // Starts in the plain style, neither navigation nor night; later changes call setMapStyle
        // again with the current modes.
        setMapStyle(false, false);

        UiSettings pUiSettings = m_pMap.getUiSettings();
        pUiSettings.setZoomControlsEnabled(true);
        pUiSettings.setCompassEnabled(true);
        
        // This view is only used to reach the root view, where the transparent toolbar is looked
        // up.
        if (m_pMapFragment != null) {
            toolbar = m_pMapFragment.getView();
        } else if (m_pMapView != null) {
            toolbar = m_pMapView;
        } else
            toolbar = null;

        if (toolbar != null) {
            View pToolbar = toolbar.getRootView().findViewById(R.id.toolbar_transparent);
            if (pToolbar != null) {
                pToolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        // Top padding follows the toolbar height so camera moves and map controls
                        // are not hidden under it. The bottom padding already stored is kept.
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

                if (m_pMarkerClickListener != null) {
                    // A delegate returning true consumes the click: no adapter change, no stop
                    // callback and no info window.
                    if (m_pMarkerClickListener.onMarkerClick(marker)) {
                        return true;
                    }
                }
                // Bus markers show their own route's map objects in the info window; every other
                // marker gets the default object.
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
                        // A stop index outside the route's stop list, or a stop that is not a
                        // CRouteForMap.CMapStop, throws here. The exception is dropped, so the
                        // listener is not called but the info window is still shown.
                        try {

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

                // Set the info window adapter first so that the window shown here uses the adapter
                // that matches this marker's tag. Returning false still lets the map run its
                // default marker-click handling.
                marker.showInfoWindow();
                return false;
            }
        });

        m_pMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {

            @Override
            public void onPolylineClick(Polyline polyline) {
                try {
                    if (polyline.getTag() instanceof CRoutePolylineTag) {
                        // The delegate only sees route polylines, not CPTLTag ones, and it runs
                        // before the map zooms to the route.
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
                // The delegate runs first and shares this try block. If it throws,
                // handleCameraIdle is skipped for this idle event.
                try {
                    if (m_pOnCameraIdleListener != null)
                        m_pOnCameraIdleListener.onCameraIdle();

                    handleCameraIdle();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        });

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
            hideExpandBtn();

            // The POI toggle is shown only outside navigation mode. Its icon reflects the current
            // m_bWithPoi value.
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
                        // The style is rebuilt with the current navigation and night modes so the
                        // POI change shows without altering the other modes.
                        setMapStyle(m_bNavigationMode, m_bNightMode);
                    }
                });
            }
        }            

        // Must be set before the replay below: showLocationMarker only draws when this flag is
        // true, so setting it later would leave a location chosen before the map was ready stored
        // but never shown.
        m_bMapReady = true;

        // Restores the map type last saved under this key, falling back to the normal map type.
        m_pMap.setMapType(CWhereBusApp.localStorageGetItem("lastMapViewStatusKey", GoogleMap.MAP_TYPE_NORMAL));

        // Routes take priority over a selected location. The map zooms to my location only when
        // neither routes nor a selected location exist.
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

        // Reapplies the full-screen state requested before the map was ready, now that the toolbar
        // buttons have been found.
        setFullScreen(m_bFullScreen);
    }

    private void handleCameraIdle() {
        // The preference is read on every camera idle, so switching the lane layer on takes effect
        // at the next camera stop. Switching it off only stops refreshing; nothing here hides
        // lanes already drawn.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_pContext);
        if (prefs.getBoolean(m_pContext.getString(R.string.show_ptls_key), false)) {

            // Created lazily on first use and then kept for later calls.
            if (m_pPubTransLanesLayer == null)
                m_pPubTransLanesLayer = new CPubTransLanesLayer(this);

            m_pPubTransLanesLayer.showPTLs(m_pMap.getCameraPosition().target, m_bNavigationMode);
        }
    }

    private void showAllMapRoutes(boolean bZoomToMap) {
        ArrayList<CMapRouteInfo> mapRoutes = getAllRoutes();

        if (mapRoutes == null || mapRoutes.size() <= 0)
            return;

        LatLngBounds routeBounds;
        LatLngBounds bounds = null;
        for (int ii = 0; ii < mapRoutes.size(); ii++) {
            routeBounds = mapRoutes.get(ii).show();
            // show() may return null; such routes are drawn but take no part in the zoom area.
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
                // Zooms to the union of all route bounds with 20 px padding over 500 ms. A bounds
                // update can throw if the map view has not been laid out yet; the zoom is then
                // just skipped.
                m_pMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20), 500, null);
            } catch (Exception exp) {
                // Do nothing
            }
        }
    }

    public BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        // Bounds must be set before draw, or the drawable paints nothing into the bitmap.
        // createBitmap throws if the drawable reports no intrinsic size, that is, a width or
        // height of 0 or less.
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId, int tint) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setTint(tint);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public BitmapDescriptor bitmapDescriptorFromVectorScaled(Context context, int vectorResId, double scale) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        // The size is truncated to int. For example, 48 px at scale 0.5 gives a 24×24 bitmap,
        // while a scale small enough to round down to 0 makes createBitmap throw.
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
     * Stores the location, tag and zoom flag even when the map is not ready yet, so that
     * onMapReady can replay them. A single marker is reused for every selected location rather
     * than adding a new one each time.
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
                // Snippet order: the display form of the GTFS ID, else the city name, else empty.
                if (m_pLastSelectedLocation.getGTFSID() != null) {
                    markerOptions.snippet(CGeneralUtils.getGTFSStopIDToDisplay(m_pLastSelectedLocation.getGTFSID()));
                } else if (m_pLastSelectedLocation.getCityName() != null) {
                    markerOptions.snippet(m_pLastSelectedLocation.getCityName());
                } else {
                    markerOptions.snippet("");
                }
                // Anchors the bottom centre of the icon at the stop position, so the icon sits
                // above the point.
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
            
            // The snippet is rebuilt from the location just above on every call, so this suffix is
            // added once and never piles up across calls. Only location and stop tags get it.
            if (m_pLastSelectedLocationMarker.getTag() instanceof CLocationMarkerTag || m_pLastSelectedLocationMarker.getTag() instanceof CStopMarkerTag)
                m_pLastSelectedLocationMarker.setSnippet( m_pLastSelectedLocationMarker.getSnippet() + " - " + m_pContext.getString(R.string.click_to_select));

            moveToMarker(m_pLastSelectedLocationMarker, true, bZoomToSelectedStop);
        }
    }

}
