package il.co.ralvirex.WhereBus.general;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.ui.listAdapters.CInfoWindowForRouteAdapter;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;

/**
 * Owns the map, the my-location marker, the fare circles and the list of routes shown. It also
 * receives server responses for those routes.
 */
public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate {

    private final Context m_pContext;
    public GoogleMap m_pMap;
    private boolean m_bMapReady;
    private boolean m_bNightMode = false;
    private boolean m_bRotateMap = false;
    /**
     * Null until fare circles are first drawn.
     */
    private ArrayList<Circle> m_pFareCircles;
    private Marker m_pMyLocationMarker;

    private Marker m_pCurrentBusMarker;

    private BitmapDescriptor m_pMyLocationMarkerSavedIcon;
    private BitmapDescriptor m_pMyLocationDeviceDirectionMarkerSavedIcon;

    private boolean m_bUseManualLocationOnly;

    private ArrayList<CMapRouteInfo> m_pMapRoutes;

    private boolean m_bAnimatingDeviceHeading;

    public void showInfoWindow(Marker marker) {
        // The adapter is replaced before showing so the window is rendered by the route adapter
        // for the default map object.
        m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
        marker.showInfoWindow();
    }

    public void showInfoWindowForRoute(Marker marker) {
        m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
        marker.showInfoWindow();
    }

    /**
     * Any failure, such as calling before the map exists, is swallowed and the camera stays put.
     */
    public void moveToMarker(Marker marker, boolean bShowInfoWindow, boolean bZoomInToLocationMoveTo) {
        try {
            if (bShowInfoWindow) {
                m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
                marker.showInfoWindow();
            }
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(marker.getPosition());
            // Either zooms to 16 or keeps the current zoom. Bearing is always reset to north.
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

    public void showMyLocation(boolean JumpToMyLocation, boolean bShowDeviceHeading, ImageView deviceDirectionToggleButton) {
        showMyLocation(JumpToMyLocation, bShowDeviceHeading, deviceDirectionToggleButton, null);
    }

    public void showMyLocation(boolean JumpToLocation, boolean bShowDeviceHeading, ImageView deviceDirectionToggleButton, Float fIncomingZoomLevel) {

        // Calls before the map is ready are ignored rather than queued.
        if (!this.m_bMapReady)
            return;
        try {
            CTrailcorderFIX.C_class_NativeLocation currentLocation = null;
            boolean bTrackingUsingGPS = false;
            EBStorageManager pStorageManager = EBStorageManager.getInstance(m_pContext);
            CTrailcorderFIX.C_class_NativeLocation lastLocationUsingGPS = pStorageManager.getLatestGPSLocation();
            CTrailcorderFIX.C_class_NativeLocation lastManualLocationSet = pStorageManager.getLatestManualLocation();


            // Picks the source. Manual wins when m_bUseManualLocationOnly is set or its timestamp
            // is newer than the GPS one. bTrackingUsingGPS is true only when the GPS fix is
            // chosen. With neither fix timestamped, nothing is drawn.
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

            // Prefers the real coordinates and falls back to the plain latitude/longitude only
            // when the real latitude is null.
            if (lastLocationUsingGPS.getRealLatitude() == null)
                currentLocation = new il.co.ralvirex.location.CLLocation((double) lastLocationUsingGPS.getLatitude(), (double) lastLocationUsingGPS.getLongitude());
            else
                currentLocation = new il.co.ralvirex.location.CLLocation(lastLocationUsingGPS.getRealLatitude(), lastLocationUsingGPS.getRealLongitude());

            if (m_pMyLocationMarker == null) {
                m_pMyLocationMarker = addLocationMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), R.drawable.ic_my_location, m_pContext.getString(R.string.my_location));
            } else {
                il.co.ralvirex.location.CLLocation markerLocation = new il.co.ralvirex.location.CLLocation((double) m_pMyLocationMarker.getPosition().latitude, (double) m_pMyLocationMarker.getPosition().longitude);
                // The marker is moved only when the new position is at least 40 away by
                // distanceTo, so small jitter does not redraw it. The current bus is
                // re-highlighted only for such a move while on GPS.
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

            // Each call with bShowDeviceHeading toggles rotation, so two such calls in a row
            // restore the previous state.
            if (bShowDeviceHeading && deviceDirectionToggleButton != null) {
                this.m_bRotateMap = !this.m_bRotateMap;
                if (this.m_bRotateMap) {
                    deviceDirectionToggleButton.setImageResource(R.drawable.ic_baseline_compass_calibration_24);
                    // The compass icon is built once, at double scale, and reused.
                    if (m_pMyLocationDeviceDirectionMarkerSavedIcon == null)
                        m_pMyLocationDeviceDirectionMarkerSavedIcon = bitmapDescriptorFromVectorScaled(m_pContext, R.drawable.ic_baseline_compass_calibration_24, 2.0);
                    m_pMyLocationMarker.setIcon(m_pMyLocationDeviceDirectionMarkerSavedIcon);
                    // Cleared before the sensor monitor starts so heading animation begins from an
                    // idle state.
                    m_bAnimatingDeviceHeading = false;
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

            if (JumpToLocation)
                m_pMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), fIncomingZoomLevel != null ? fIncomingZoomLevel : 16.0F), 500, null);

            if (PreferenceManager.getDefaultSharedPreferences(m_pContext).getBoolean(m_pContext.getString(R.string.show_fare_circles_key), true)) {
                LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // Circles are created once. Later calls only recentre them, so radii and colours
                // are fixed at first display.
                if (m_pFareCircles == null) {

                    float fDPI = m_pContext.getResources().getDisplayMetrics().densityDpi;
                    // Stroke scales with screen density, e.g. 420 dpi gives 16.8 px.
                    float fStrokeWidth = fDPI * 4 / 100;

                    // Concentric fare-zone circles around the current location
                    m_pFareCircles = new ArrayList<>();
                    // The mask keeps the colour's RGB and caps alpha at 0xb2, so an opaque colour
                    // becomes about 70% opaque. Radii are in metres: 15, 40, 75, 120 and 225 km.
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
                    for (int i = 0; i < m_pFareCircles.size(); i++) {
                        m_pFareCircles.get(i).setCenter(center);
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    public Marker addLocationMarker(LatLng point, int id, String sTitle) {

        BitmapDescriptor icon = bitmapDescriptorFromVector(m_pContext, id);


        MarkerOptions options = new MarkerOptions();
        options.position(point);
        options.title(sTitle);
        // Centre anchor keeps the icon centred on the point, including when the marker is rotated.
        options.anchor(0.5F, 0.5F);
        options.icon(icon);

        Marker marker = m_pMap.addMarker(options);
        return marker;
    }

    public Marker addLocationMarker(LatLng point, int id, double fScale, int iDegree) {

        BitmapDescriptor icon = bitmapDescriptorFromVectorScaled(m_pContext, id, fScale, iDegree);


        MarkerOptions options = new MarkerOptions();
        options.position(point);
        // Centre anchor, as for the titled marker, but with a scaled and rotated icon and no
        // title.
        options.anchor(0.5F, 0.5F);
        options.icon(icon);

        Marker marker = m_pMap.addMarker(options);
        return marker;
    }

    public void onGetRouteForBrowserResponse(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse jsonRoute, boolean bShowRoute, boolean bShowStops, boolean bShowBuses, boolean bShowTitle, boolean bZoomInToLocationMoveTo) {
        // The route list is created on first use. A route whose GTFS ID is already listed is
        // ignored, so the first response's show flags win.
        if (m_pMapRoutes == null)
            m_pMapRoutes = new ArrayList<>();
        for (int i = 0; i < m_pMapRoutes.size(); i++) {
            if (m_pMapRoutes.get(i).getRoute().getRouteGTFSID().equals(jsonRoute.getGTFSID()))
                return;
        }
        CRouteForMap route = new CRouteForMap(jsonRoute);

        m_pMapRoutes.add(new CMapRouteInfo(route, getMapObjectForRoute(jsonRoute.getGTFSID()), bShowRoute, bShowStops, bShowBuses, bShowTitle));

        // Redraws every listed route, not only the one just added.
        showAllMapRoutes(bZoomInToLocationMoveTo);
    }

    public void onGetNextBusTimeResponse(Long rId, CTrailcorderFIX.Cmessage_GetNextBusTimeResponse nextBusTime) {
        // Responses are routed by route ID, and only the first matching route receives them.
        if (m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
            for (int i = 0; i < m_pMapRoutes.size(); i++) {
                if (m_pMapRoutes.get(i).m_pRoute.getRouteID().equals(rId)) {
                    m_pMapRoutes.get(i).onGetNextBusTimeResponse(nextBusTime);
                    break;
                }
            }
        }
    }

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
     * Draws the bus marker by inflating a layout into a bitmap. iconAnchor is read and written: on
     * entry it holds the anchor as fractions of the bus icon, on return as fractions of the whole
     * marker, so it needs at least two elements and is changed in place.
     */
    public BitmapDescriptor createCustomBusMarker(int iBusIconID, String sRouteShortName, int iRouteColorID, float[] iconAnchor, boolean bExitStop, Timestamp pingTime) {

        LinearLayout busMarker = (LinearLayout) ((LayoutInflater) m_pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.driving_bus_icon_with_title, null);
        TextView routeShortNameTextView = busMarker.findViewById(R.id.route_name);
        LinearLayout lil = busMarker.findViewById(R.id.location_valid_for_layout);
        LinearLayout busIconLayout = busMarker.findViewById(R.id.route_bus_icon_layout);
        View currentBusIcon = busMarker.findViewById(R.id.current_bus_icon);

        int iTextColorID = R.color.white;

        // Text is black on the night route colour or for the exit-stop bus, otherwise white.
        if (iRouteColorID == R.color.dark_grey_blue_night) {
            iTextColorID = R.color.black;
        } else if (bExitStop)
            iTextColorID = R.color.black;

        // The exit-stop bus replaces the caller's route colour before it is applied below.
        if (bExitStop) {
            currentBusIcon.setVisibility(View.VISIBLE);
            iRouteColorID = R.color.current_bus_route_name_text;
        } else
            currentBusIcon.setVisibility(View.GONE);

        if (pingTime != null) {
            try {
                lil.setVisibility(View.VISIBLE);
                TextView validForTextView = busMarker.findViewById(R.id.location_valid_for_text);
                ImageView validForIconView = busMarker.findViewById(R.id.location_valid_for_icon);
                validForTextView.setText(CGeneralUtils.formatTimeHHMMss(pingTime));
                if (m_bNightMode) {
                    validForTextView.setTextColor(m_pContext.getColor(R.color.black));
                    lil.setBackgroundColor(m_pContext.getColor(R.color.white_opacity));
                    validForIconView.setImageTintList(ColorStateList.valueOf(m_pContext.getColor(R.color.black)));
                } else {
                    validForTextView.setTextColor(m_pContext.getColor(R.color.goldenrod));
                    lil.setBackgroundColor(m_pContext.getColor(R.color.black_opacity2));
                    validForIconView.setImageTintList(ColorStateList.valueOf(m_pContext.getColor(R.color.goldenrod)));
                }
            } catch (Exception ignored) {
                lil.setVisibility(View.GONE);
            }
        } else
            lil.setVisibility(View.GONE);

        routeShortNameTextView.setText(sRouteShortName);
        routeShortNameTextView.setTextColor(m_pContext.getResources().getColor(iRouteColorID));
        Drawable background = routeShortNameTextView.getBackground();
        if (background != null) {
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(ContextCompat.getColor(m_pContext, iRouteColorID));
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(ContextCompat.getColor(m_pContext, iRouteColorID));
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(ContextCompat.getColor(m_pContext, iRouteColorID));
            }

            // Only when a background exists does the text switch to iTextColorID while the
            // background takes the route colour. With no background the text keeps the route
            // colour.
            routeShortNameTextView.setTextColor(m_pContext.getResources().getColor(iTextColorID));
        }

        ImageView busIcon = busMarker.findViewById(R.id.route_bus_icon);
        busIcon.setImageResource(iBusIconID);
        busMarker.setDrawingCacheEnabled(true);

        // Measure, then layout, then build the drawing cache, in that order. Without layout the
        // child getLeft/getTop values read below stay 0 and the cache has no size.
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

}
