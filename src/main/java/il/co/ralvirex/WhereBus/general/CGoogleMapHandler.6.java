package il.co.ralvirex.WhereBus.general;
import android.content.Context;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.ui.listAdapters.CInfoWindowForRouteAdapter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONException;

/**
 * Draws live bus markers and route data on a GoogleMap. It also receives server responses for the
 * route requests it sends.
 */
public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate
{
    /**
     * Marker tag for a bus-stop marker. Both info-window click listeners look for it by type to
     * pass the stop's GTFS id on.
     */
    public class CStopMarkerTag
    {
        String m_pStopGTFSID;

        private CStopMarkerTag(String stopGTFSID)
        {
            m_pStopGTFSID = stopGTFSID;
        }
    }

    /**
     * Marker tag for a location marker. Only the location click listener forwards it.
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
     * Callbacks for info-window clicks. The overload that gets called depends on which tag type
     * the clicked marker carries.
     */
    public interface IInfoWindowClickListener
    {
        void onInfoWindowClick(CEBLocation location);

        void onInfoWindowClick(String busStopGTFS);
    }

    private final Context m_pContext;
    public GoogleMap m_pMap;
    private boolean m_bMapReady;
    /**
     * Bus markers from the last refresh, keyed "companyID|vehicleRef". Both showBusMarkers and
     * showNextBusTimesMarkers replace this same dictionary, so a call to either one removes
     * markers left by the other unless the keys match.
     */
    private CDictionary m_pBusesMarkers;

    /**
     * Reconciles markers against this round's routes. Reused markers move from the old dictionary
     * to newMarkers, and whatever is left in the old dictionary is removed from the map.
     */
    public void showBusMarkers(ArrayList<CStopRoute> routes, boolean bFirstTime)
    {
        // Calls made before the map is ready are dropped, not queued.
        if (!m_bMapReady)
            return;

        // Own location is shown only on the very first fill, and only when bFirstTime is set.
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
            // When the end description equals the first description, it does not tell the
            // direction apart, so the end station name is put in front of it.
            if (stopRoute.getEndStationDescription().equals(stopRoute.getFirstStationDescription()))
                endLocation = stopRoute.getEndStationName() + ", " + stopRoute.getEndStationDescription();

            String snippet =
                    String.format(Locale.US,
                            m_pContext.getString(R.string.bus_info_window),
                            endLocation,
                            CGeneralUtils.formatTimeHHMM(stopRoute.getNearByBusDepartureTime()),
                            CGeneralUtils.formatTimeHHMMss(stopRoute.getNearByBusLastTimestamp()),
                            stopRoute.getVehicleRef());

            // Vehicle refs are only unique within a company. For example, company 5 and vehicle
            // "1234" give the key "5|1234".
            String markerKey = String.format(Locale.US, "%d|%s", stopRoute.getCompanyID(), stopRoute.getVehicleRef());
            Marker marker = (Marker) m_pBusesMarkers.opt(markerKey);
            if (marker == null)
            {
                CMapObjectsAndColors mapObject = getMapObjectForRoute(stopRoute.getGTFSID());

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
                // A z-index of 25 draws bus markers above any markers with a lower z-index.
                markerOptions.zIndex(25);
                markerOptions.visible(true);
                markerOptions.anchor(anchor[0], anchor[1]);
                // If position or snippet throws, the marker is still added with whatever options
                // were already set.
                try
                {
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
                // This marker has no near-by tag yet. It gets a single-entry queue and jumps
                // straight to its position, without animation.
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
                    // Only a strictly newer timestamp advances the marker. The existing tag and
                    // its queue are kept, and only the route is swapped in.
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
                    // An existing tag without a queue is seeded the same way as a new one: it
                    // jumps, no animation.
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
                            // The entry is added under the queue's own lock. Any code that reads
                            // or drains this list must lock the same object.
                            CAnimationQueueEntry animationQueueEntry = new CAnimationQueueEntry(stopRoute.getNearByLatitude(),
                                    stopRoute.getNearByLongitude(),
                                    stopRoute.getNearByBusLastTimestamp().getTime());
                            // Only queued follow-up entries get a duration of 3000. Seed entries
                            // keep their default.
                            animationQueueEntry.m_Duration = 3000;
                            nearByBusMarkerTag.m_pUpdatesQueue.add(animationQueueEntry);
                        }

                        animateMarker(marker);
                    }
                }

                // The snippet is refreshed even when the position update was older and got
                // ignored.
                marker.setSnippet(snippet);
                if (nearByBusMarkerTag != null)
                    marker.setTag(nearByBusMarkerTag);

                // An open info window does not redraw when the snippet changes. Hiding and showing
                // it again picks up the new text.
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

        // Markers still left here had no matching vehicle in this round, so they come off the map.
        Iterator<String> iterateMarkers = m_pBusesMarkers.keys();
        while (iterateMarkers.hasNext())
        {
            Marker marker = (Marker) m_pBusesMarkers.opt(iterateMarkers.next());
            marker.remove();
        }
        // The swap must come after the removal loop, because the loop walks the old dictionary.
        m_pBusesMarkers = newMarkers;

        waitForHFLocationUpdates(m_pBusesMarkers);
        highlightCurrentBus(m_pBusesMarkers);
    }

    /**
     * Tag for markers placed by showBusMarkers. Since it extends CAnimatedBusMarkerTag,
     * showNextBusTimesMarkers also accepts it as an animated tag.
     */
    public class CNearByBusMarkerTag extends CAnimatedBusMarkerTag
    {
        public CStopRoute m_pRoute;
        public CMapObjectsAndColors m_pMapObject;

        private CNearByBusMarkerTag(CStopRoute route)
        {
            super(true);
            m_pRoute = route;
        }
    }

    /**
     * Centres the camera on an already drawn bus marker. It does nothing if the vehicle has no
     * ref, no markers exist yet, or the key is unknown. Any exception is swallowed.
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
            // A bearing of 0 turns the map back to north-up.
            builder.bearing(0);

            CameraPosition position = builder.build();
            CameraUpdate updateCamera = CameraUpdateFactory.newCameraPosition(position);
            m_pMap.animateCamera(updateCamera, 500, new GoogleMap.CancelableCallback()
            {
                @Override
                public void onFinish()
                {
                    // The route info-window adapter is installed only after the camera move
                    // finishes, right before the window is shown.
                    m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
                    marker.showInfoWindow();
                    // Scrolling up by 20 pixels moves the marker lower on screen, which leaves
                    // room for the info window above it.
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
     * The map holds one info-window click listener, so this call replaces one set by
     * setOnLocationInfoWindowClickListener. Passing null clears it. Clicks on markers without a
     * stop tag are ignored.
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
     * This shares the single map listener with the bus-stop variant, so the last call wins.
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
     * Sends an asynchronous route request. The result arrives in onServerResponse, and request
     * errors are swallowed.
     */
    public void showRoute(String GTFSID)
    {
        try
        {
            CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest requestRoute = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
            // A route id of 0 together with the GTFS id makes the lookup go by GTFS id.
            requestRoute.setRouteID(0L);
            requestRoute.setRouteGTFSID(GTFSID);
            requestRoute.setWithStopTimes(true);
            requestRoute.setWithTrackDiffs(true);
            requestRoute.setWithRouteAlts(true);

            CTrailcorderFIX.C_class_NativeLocation loc = EBStorageManager.getInstance(m_pContext).getLatestSelectedLocation();
            // Without a selected location the request goes out with no current coordinates.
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

    @Override
    public void onServerResponse(CServerFE source, CDictionary responseDict, CTrailcorderFIX.Cmessage_Base clasMessage) throws JSONException
    {
        try
        {
            if (clasMessage != null)
            {
                // Only message type 1051 is handled. Other types and a null message are ignored.
                switch (clasMessage.header().getMsgType().intValue())
                {
                    // GetRouteForBrowser response
                    case 1051:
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
     * Same reconciliation as showBusMarkers, but driven by next-bus results. A null list leaves
     * newMarkers empty, so every existing bus marker is removed.
     */
    public void showNextBusTimesMarkers(CStopRoute currentRoute, ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> nextBuses, boolean bCenterFirst)
    {
        if (!m_bMapReady)
            return;

        CMapRouteInfo routeInfo = findRoute(currentRoute.getGTFSID());
        if (m_pBusesMarkers == null)
            m_pBusesMarkers = new CDictionary();

        boolean bFirst = true;
        CDictionary newMarkers = new CDictionary();

        // routeInfo may be null. In that case markers jump to their reported position and are
        // never animated.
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
                    // New markers start with a non-near-by animated tag. The local tag stays null,
                    // so the block below places them directly.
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
                    if (tag == null || !(tag instanceof CAnimatedBusMarkerTag))
                    {
                        marker.setPosition(new LatLng(Double.parseDouble(nextBus.getLastBusLatitudeString()),
                                Double.parseDouble(nextBus.getLastBusLongitudeString())));
                        marker.setSnippet(snippet);
                    }
                    else
                    {
                        CAnimatedBusMarkerTag markerTag = (CAnimatedBusMarkerTag) tag;
                        // Only a missing stored update, or a strictly newer timestamp, moves the
                        // marker.
                        if (markerTag.m_pNextBus == null || markerTag.m_pNextBus.getLastBusTimestamp() == null ||
                                nextBus.getLastBusTimestamp().getTime() > markerTag.m_pNextBus.getLastBusTimestamp().getTime())
                        {
                            boolean bAnimated = false;
                            // The icon includes the last bus time, so it is redrawn only when that
                            // time advances.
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
                                    // A null flag counts as false. Animation along the route runs
                                    // only when addAnimationEntries accepted the new entries.
                                    if (nextBus.getIsSpixeDriver() == null || !nextBus.getIsSpixeDriver())
                                    {
                                        if (markerTag.addAnimationEntries(routeInfo.getRoute(), nextBus))
                                        {
                                            animateMarker(marker);
                                            bAnimated = true;
                                        }
                                    }
                                }
                            }
                            // When nothing was animated, the marker jumps to the reported
                            // coordinates.
                            if (!bAnimated)
                            {
                                marker.setPosition(new LatLng(Double.parseDouble(nextBus.getLastBusLatitudeString()),
                                        Double.parseDouble(nextBus.getLastBusLongitudeString())));
                            }
                            marker.setSnippet(snippet);
                        }
                    }

                    // Only the first marker that reaches this point centres the camera, at zoom
                    // 14. If an exception comes earlier, the next marker takes that role.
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

        Iterator<String> iterateMarkers = m_pBusesMarkers.keys();
        while (iterateMarkers.hasNext())
        {
            Marker marker = (Marker) m_pBusesMarkers.opt(iterateMarkers.next());
            marker.remove();
        }
        m_pBusesMarkers = newMarkers;

        // These two get only the markers that survived this round.
        waitForHFLocationUpdates(m_pBusesMarkers);
        highlightCurrentBus(m_pBusesMarkers);
    }
}
