package il.co.ralvirex.WhereBus.general;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns one Google map (from a MapFragment or a MapView) and its stop markers, route polylines and
 * padding, and reports user actions through IClickListener.
 */
public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate {

    /**
     * Callbacks to the screen hosting the map; onMapFullScreenChanged fires only after the map
     * view has been resized.
     */
    public interface IClickListener {
        void onStopClick(CEBLocation pLocation, Long pStopBusits, boolean bIsOnTheLeftSide);
        void onStopClick(String pGTFSStopID, boolean bIsOnTheLeftSide);
        void onBusIconClick(CStopRoute pStopRoute);
        void onMapReady();
        void onMapTypeChanged();
        void onMapFullScreenChanged(boolean bFullScreen);
    }

    /**
     * Routes currently drawn; moveToStop and moveToBus search this list by route ID.
     */
    private ArrayList<CMapRouteInfo> m_pMapRoutes;
    private int m_LastOrientation;

    /**
     * Set once, on the first polyline whose color is changed, and shared by all later polylines of
     * this handler.
     */
    private Integer m_pLastPolylineColor;

    private final Context m_pContext;
    public GoogleMap m_pMap;
    private final IClickListener m_pListener;
    private boolean m_bNavigationMode;
    private boolean m_bFullScreen;
    private ImageView m_pExpandBtn;
    private ViewGroup m_pContainer;
    private boolean m_bWithPoi;
    private View m_pViewToAddToMapSize;
    private MapFragment m_pMapFragment;
    private MapView m_pMapView;

    private boolean m_bMapReady;
    private BitmapDescriptor m_pAllPurposeStopMapIcon;
    private BitmapDescriptor m_pAllPurposeStopMapIconHighlighted;
    private BitmapDescriptor m_pAllPurposeStopMapIconNightMode;
    private BitmapDescriptor m_pAllPurposeStopMapIconNightModeHighlighted;
    private BitmapDescriptor m_pNavigationBusStopMapIcon;
    private BitmapDescriptor m_pNavigationNextBusStopMapIcon;

    /**
     * Stored as a marker's tag so a tapped marker can be traced back to its GTFS stop ID; only
     * this handler can create one.
     */
    public class CStopMarkerTag {
        String m_pStopGTFSID;
        private CStopMarkerTag(String pStopGTFSID){
            m_pStopGTFSID = pStopGTFSID;
        }
    }

    /**
     * Caches four descriptors, one per night-mode and highlight pair. Night mode is checked on
     * every call, so a mode switch picks the other cache without rebuilding it.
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
     * Rebuilt on every call, not cached, so a change to the icon size preference applies at once.
     * Size 1 is small, 2 (the default) is medium, and any other value is big.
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
     * Same size rule as the navigation stop icon, and also rebuilt on every call.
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

    private ArrayList<Marker> m_pStopsMarkers;

    /**
     * With bClearOldMarker false, the new markers are added to the ones already shown. Only the
     * first stop in the list gets the highlighted icon.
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
                if (pTextToadd != null) {
                    pSnippet += "\n" + pTextToadd;
                }
                Marker pMarker = m_pMap.addMarker(new MarkerOptions().position(latLng).title(stop.getStationName()).snippet(pSnippet));
                pMarker.setTag(new CStopMarkerTag(stop.getGTFSStopID()));
                if (bHighlightFirst && bFirst) {
                    pMarker.setIcon(getAllPurposeStopMapIcon(true));
                    bFirst = false;
                }
                else {
                    pMarker.setIcon(getAllPurposeStopMapIcon(false));
                }
                // Centres the circle icon on the stop position, and the z-index keeps stops drawn
                // above route lines.
                pMarker.setAnchor(0.5f, 0.5f);
                pMarker.setZIndex(10.0f);
                m_pStopsMarkers.add(pMarker);
            }
            if (bSetBounds) {
                // An empty stop list makes builder.build() throw, and the map also throws if it
                // has not been laid out yet. Both are swallowed, so the camera just stays where it
                // is.
                try {
                    m_pMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20), 500, null);
                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * Only the first route with a matching ID is used. With no routes or no match, nothing
     * happens.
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
     * The arrow span replaces any existing spans with one stamped span in the current color.
     */
    public void adjustPolylineSize(Polyline pPolyline, boolean bChangeColor, int pColor, boolean bPedestrian, boolean bAddArrows) {
        pPolyline.setClickable(true);
        int pCurrColor;
        if (bChangeColor) {
            // Remembers the original color before the first override, so a later call with
            // bChangeColor false can restore it.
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
            TextureStyle style = TextureStyle.newBuilder(bitmapDescriptorFromVector(m_pContext, R.drawable.baseline_south_24, -1)).build();
            List<StyleSpan> spans = new ArrayList<>();
            spans.add(new StyleSpan(StrokeStyle.colorBuilder(pCurrColor)
                    .stamp(style)
                    .build()));
            pPolyline.setSpans(spans);
        }
        // Width is 5 × widthSize × densityDpi / 100. For example, densityDpi 420 with widthSize 2
        // gives 42 px. The pedestrian branch in debug mode halves this to 21 px. The width
        // preference is read only when the color changes; otherwise widthSize stays 1.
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

    public void addTripPlanLeg(CTripPlanLeg pLeg, CEBLocation pOrigin, CEBLocation pDestination) {
        if (m_pMapRoutes == null) {
            m_pMapRoutes = new ArrayList<>();
        }
        CRouteForMap pRoute = new CRouteForMap(pLeg, pOrigin, pDestination);
        CMapObjectsAndColors objectsAndColors = getMapObjectForRoute(pRoute.getRouteGTFSID());
        // The last two flags are true when the leg has no origin or no destination. Every added
        // leg redraws all routes.
        m_pMapRoutes.add(new CMapRouteInfo(pRoute, objectsAndColors, false, true, (pOrigin == null), (pDestination == null)));
        showAllMapRoutes(true);
    }

    public void setFullScreen(boolean bFullScreen) {
        try {
            // Without a container and expand button, full screen is forced off and no listener is
            // told.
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
                // The map height becomes the container height less the height of the extra view,
                // if one is set.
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
                // Padding is reapplied after each later layout pass, since the sizes read above
                // can change once layout runs.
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

    public void adjustVerticalPadding() {
        // Only navigation mode pads the map: 45 in portrait and 30 otherwise. Every other mode
        // resets the padding.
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

    public void showMap(boolean bWithPoi) {
        // The map is requested only once. bWithPoi is stored only before the map exists, so later
        // calls with a different value change nothing.
        if (m_pMap == null) {
            m_bWithPoi = bWithPoi;
            if (m_pMapFragment != null) {
                m_pMapFragment.getMapAsync(this);
            } else if(m_pMapView !=null) {
                m_pMapView.getMapAsync(this);
            }
        }
    }


}
