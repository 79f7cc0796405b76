package il.co.ralvirex.WhereBus.general;
import android.content.Context;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.ui.listAdapters.CInfoWindowForRouteAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;

/**
 * Map drawing waits for m_bMapReady. Until it is set, route info objects store camera moves and
 * bus responses and replay them from show().
 */
public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate
{

    public GoogleMap m_pMap;
    private final Context m_pContext;

    private boolean m_bMapReady;

    //each trail also contains the origin and the destination markers
    private class CRoutePolylineTag
    {
        CMapRouteInfo m_pRouteInfo;

        private CRoutePolylineTag(CMapRouteInfo RouteInfo)
        {
            m_pRouteInfo = RouteInfo;
        }
    }

    /**
     * m_StopIndex is an index into the route's full stop list, not into the marker list.
     */
    public class CRouteStopMarkerTag
    {
        CMapRouteInfo m_pRouteInfo;
        int m_StopIndex;

        public CRouteStopMarkerTag(CMapRouteInfo m_pRouteInfo, int m_StopIndex)
        {
            this.m_pRouteInfo = m_pRouteInfo;
            this.m_StopIndex = m_StopIndex;
        }
    }

    /**
     * Draws one route (trail, stop markers, optional origin and destination markers and live bus
     * markers) and keeps them so they are created only once.
     */
    public class CMapRouteInfo
    {
        private CRouteForMap m_pRoute;
        private Polyline m_pTrailPolyline;
        private final boolean m_bNoZoomToRoute;
        private Marker m_pOriginMarker, m_pDestMarker;
        private final boolean m_bWithRouteNameInStopSnippet;
        private ArrayList<Marker> m_pBusStopsMarkers;
        private CMapObjectsAndColors m_pMapObjects;
        private CTrailcorderFIX.Cmessage_GetNextBusTimeResponse m_pLastGetNextBusTimeResponse;
        private CEBLocation m_pStopToZoomTo;
        private int m_StopPositionToZoomTo;
        private BitmapDescriptor m_pStopMapIcon, m_pLastStopMapIcon, m_pFirstStopMapIcon;

        private ArrayList<CLLocation> m_pTrailCoords;

        private final boolean m_bWithStartIcon;
        private final boolean m_bWithEndIcon;

        private LatLngBounds m_pLatLngBound;
        private CDictionary m_pBusMarkers;

        public CMapRouteInfo(CRouteForMap Route,
                             CMapObjectsAndColors MapObjects,
                             boolean NoZoomToRoute,
                             boolean withStartIcon, boolean withEndIcon, boolean withRouteNameInStopSnippet)
        {
            m_pRoute = Route;
            m_pMapObjects = MapObjects;
            m_bNoZoomToRoute = NoZoomToRoute;
            m_bWithStartIcon = withStartIcon;
            m_bWithEndIcon = withEndIcon;
            m_bWithRouteNameInStopSnippet = withRouteNameInStopSnippet;
            // Draws at once if the map is ready. Otherwise show() does nothing here and must be
            // called again after the map is ready.
            show();
        }

        /**
         * Only the latest request is kept while the map is not ready. show() replays it once the
         * trail is drawn.
         */
        public void moveToStop(CEBLocation pStop, int StopPosition, boolean ZoomIn)
        {
            if (!m_bMapReady)
            {
                m_pStopToZoomTo = pStop;
                m_StopPositionToZoomTo = StopPosition;
            } else
            {
                // Cleared first so that the replay from show(), which calls back into this method,
                // does not leave the request pending.
                m_pStopToZoomTo = null;
                try
                {
                    //find the marker
                    if (m_pBusStopsMarkers != null)
                    {
                        ArrayList<CRouteForMap.CMapStop> Stops = m_pRoute.getStops();
                        // Only stops from the first to the last stop index are searched, the same
                        // range that show() draws.
                        for (int StopIndex = m_pRoute.getFirstStopIndex(); StopIndex <= m_pRoute.getLastStopIndex(); StopIndex++)
                        {
                            CRouteForMap.CMapStop pStopToCheck = Stops.get(StopIndex);
                            // A stop can appear twice on a route, so the sequence number is
                            // matched too. StopPosition is zero-based and GTFS sequence is
                            // one-based: StopPosition 0 matches sequence 1.
                            if (pStopToCheck.getGTFSStopID().compareTo(pStop.getGTFSID()) == 0 && pStopToCheck.getGTFSSeq() == StopPosition + 1)
                            {
                                final Marker pMarker = m_pBusStopsMarkers.get(StopIndex);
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
                                    // The info window is opened only after the 500 ms animation
                                    // ends. A cancelled animation leaves it closed.
                                    m_pMap.animateCamera(pCameraUpdate, 500, new GoogleMap.CancelableCallback()
                                    {
                                        @Override
                                        public void onFinish()
                                        {
                                            // The adapter is map-wide, so it is set again before
                                            // each showInfoWindow in case another route info
                                            // replaced it.
                                            m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
                                            pMarker.showInfoWindow();
                                            // Moving the camera 20 pixels up shifts the marker
                                            // down on screen, leaving room for the info window
                                            // above it.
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
         * Builds the map objects only once (guarded by the polyline being null) and returns null
         * when a start coordinate or a coordinate diff string is missing. Pending bus responses
         * and stop moves are replayed on every call.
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
                    // Same first and last city: the snippet names the route and the last stop.
                    // Different cities: it names the route and both cities.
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
                    // The first and last stops get the origin and destination icons only when the
                    // route has no separate origin or destination marker. If the matching icon
                    // flag is off, the marker keeps the map's default icon.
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
                    // Stops sit at z-index 10, below the bus markers at 25, so buses are drawn on
                    // top.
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
                // The polyline is added after the markers and tagged so clicks on it resolve to
                // this route info.
                m_pTrailPolyline = m_pMap.addPolyline(pc);
                m_pTrailPolyline.setTag(new CRoutePolylineTag(this));
                adjustPolylineSize(m_pTrailPolyline, false, 0, false, true);
            }
            // Replayed after drawing so the bus markers are added to a ready map. The slot is then
            // cleared so the same response is not applied twice.
            if (m_pLastGetNextBusTimeResponse != null)
            {
                onGetNextBusTimeResponse(m_pLastGetNextBusTimeResponse);
                m_pLastGetNextBusTimeResponse = null;
            }
            if (m_pStopToZoomTo != null)
            {
                moveToStop(m_pStopToZoomTo, m_StopPositionToZoomTo, false);
            }
            // Callers receive no bounds when zooming to the route is disabled.
            return m_bNoZoomToRoute ? null : m_pLatLngBound;
        }

        /**
         * Icons are built lazily and cached per route info, so each icon is created at most once.
         */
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

        /**
         * An empty or unset marker list throws here. The exception is swallowed and the camera
         * does not move.
         */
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
         * Uses 50 pixels of padding around the bounds. Any failure to build or animate the update
         * is ignored.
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
         * Each call replaces the whole set of bus markers for this route. Markers for buses
         * missing from the response are removed from the map.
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
                        // Only buses with no next departure index and the same file-level GTFS ID
                        // as this route are shown.
                        if (pBus != null && pBus.getNextDepartureIndex() == null && pBus.getFileLevelGTFSID().equals(m_pRoute.getFileLevelGTFSID()))
                        {

                            // The key is the vehicle ref plus the aimed departure in milliseconds
                            // when a ref exists, e.g. "7|60000", otherwise the milliseconds alone.
                            // It must stay stable between responses so markers are reused.
                            String UniqueID;
                            if (pBus.getVehicleRef() != null)
                            {
                                UniqueID = String.format(Locale.US, "%s|%d", pBus.getVehicleRef(), pBus.getAimedDepartureTime().getTime());
                            } else
                            {
                                UniqueID = String.format(Locale.US, "%d", pBus.getAimedDepartureTime().getTime());
                            }
                            // The same bus can appear more than once in one response. Its marker
                            // keeps the lowest GTFS sequence seen.
                            pMarker = (Marker) NewBusMarkers.opt(UniqueID);
                            if (pMarker != null)
                            {
                                CBusMarkerTag t = (CBusMarkerTag) pMarker.getTag();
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

                                // A marker from the previous response is reused and removed from
                                // the old dictionary. Whatever is left in the old dictionary
                                // afterwards is a bus that disappeared.
                                pMarker = (Marker) m_pBusMarkers.opt(UniqueID);
                                float[] m_Anchors = new float[2];
                                float BusIconAnchorX = m_pMapObjects.m_BusIconAnchorX;
                                float BusIconAnchorY = m_pMapObjects.m_BusIconAnchorY;
                                m_Anchors[0] = BusIconAnchorX;
                                m_Anchors[1] = BusIconAnchorY;
                                if (pMarker == null)
                                {
                                    // m_Anchors is an in/out array: createCustomBusMarker may
                                    // adjust it to fit the drawn icon before it is applied.
                                    BitmapDescriptor CustomIcon = createCustomBusMarker(m_pMapObjects.m_BusIcon, m_pRoute.getRouteName(), m_pMapObjects.m_TrailColor, m_Anchors, false, pBus.getLastBusTimestamp());
                                    MarkerOptions pMarkerOptions = new MarkerOptions();
                                    pMarkerOptions.title(String.format(Locale.US, "%s %s", m_pContext.getString(R.string.route_name_label), m_pRoute.getRouteName()));
                                    pMarkerOptions.icon(CustomIcon);
                                    pMarkerOptions.zIndex(25f);
                                    pMarkerOptions.visible(true);
                                    pMarkerOptions.anchor(m_Anchors[0], m_Anchors[1]);
                                    // A position that fails to parse leaves the options without a
                                    // position or snippet.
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
                                    // A new marker gets a fresh tag and a new icon. A reused
                                    // marker is redrawn only when its report time is newer.
                                    // Otherwise it keeps its old snippet so the text matches the
                                    // icon.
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
                                    // Hiding and reshowing refreshes an open info window so it
                                    // shows the new snippet.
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
                                        // when the flag is non-null and false. If it returns
                                        // false, the marker jumps straight to the reported
                                        // position.
                                        if (pBus.getIsSpixeDriver() != null && (pBus.getIsSpixeDriver() || !pBusMarkerTag.addAnimationEntries(m_pRoute, pBus)))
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
                // Markers left here belong to buses not in this response and are removed from the
                // map.
                while (pKeys.hasNext())
                {
                    Marker pMarker = (Marker) m_pBusMarkers.opt(pKeys.next());
                    pMarker.remove();
                }
                // The swap must follow the removal loop, or the stale markers would stay on the
                // map.
                m_pBusMarkers = NewBusMarkers;
                highlightCurrentBus(m_pBusMarkers);
                waitForHFLocationUpdates(m_pBusMarkers);
            }
        }

        /**
         * Built once from the polyline and cached. Returns null while the trail has not been
         * drawn.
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
    }


}
