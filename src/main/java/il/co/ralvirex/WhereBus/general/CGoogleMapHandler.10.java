package il.co.ralvirex.WhereBus.general;
import android.animation.ValueAnimator;
import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONException;

public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate {
    private final Context m_pContext;

    public GoogleMap m_pMap;

    private boolean m_bMapReady;

    public interface IInfoWindowClickListener {
        void onInfoWindowClick(String stopGTFSID);

        void onInfoWindowClick(CEBLocation location);
    }

    public class CStopMarkerTag {
        String m_pStopGTFSID;

        private CStopMarkerTag(String stopGTFSID) {
            m_pStopGTFSID = stopGTFSID;
        }
    }

    private class CLocationMarkerTag {
        private final CEBLocation m_pLocation;

        private CLocationMarkerTag(CEBLocation location) {
            m_pLocation = location;
        }
    }

    public class CMapRouteInfo {
        private CRouteForMap m_pRoute;

        private Polyline m_pTrailPolyline;
        private Marker m_pOriginMarker;
        private Marker m_pDestMarker;
        private CMapObjectsAndColors m_pMapObjects;

        private ArrayList<Marker> m_pBusStopsMarkers;
        private CDictionary m_pBusMarkers;

        /**
         * Removes every map object of this route. The fields keep their references afterwards.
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
         * Refreshes this route's bus markers from a server response. Markers are reused by key,
         * buses from other routes are skipped, and markers for buses no longer reported are
         * removed.
         */
        public void onGetBusesForRoutesResponse(CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse response) {
            // Before the map is ready, nothing changes and the existing markers are left as they
            // are.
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
                        // Key is the vehicle ref plus the aimed departure time in ms, e.g.
                        // "V12|5000". Without a vehicle ref it is the departure time alone, so
                        // such buses are matched by departure only.
                        sKey = String.format(Locale.US, "%s|%d", bus.getVehicleRef(), bus.getAimedDepartureTime().getTime());
                    } else {
                        sKey = String.format(Locale.US, "%d", bus.getAimedDepartureTime().getTime());
                    }

                    // A second bus with the same key in one response is ignored. After sorting,
                    // only the one with the lowest trail index gets a marker.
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
                                // Moving the reused marker out of m_pBusMarkers keeps it from
                                // being deleted by the cleanup loop below.
                                m_pBusMarkers.remove(sKey);
                            } catch (JSONException e) {
                            }
                        }

                        // Find the first stop at or after the bus, starting from the previous bus's stop
                        Object objectTag;
                        int iStopIndex;
                        try {
                            objectTag = marker.getTag();
                            iStopIndex = m_pRoute.getStops().size();
                            // The search resumes at the stop index where the previous bus's search
                            // stopped, so it relies on the buses being sorted by trail index
                            // first. If no stop lies at or after the bus, iStopIndex keeps the
                            // stop count. Otherwise it holds that stop's GTFS sequence.
                            for (int j = fromStopIndexIf0IsSame; j < m_pRoute.getStops().size(); ++j) {
                                if (m_pRoute.getStops().get(j).getIndexOnTrail() >= bus.getBusIndexOnTrail()) {
                                    fromStopIndexIf0IsSame = j;
                                    iStopIndex = m_pRoute.getStops().get(j).getGTFSSeq();
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            // The marker is already in activeBuses, so it stays on the map. It
                            // just gets no tag, snippet or position update in this round.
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
                                // A response older than the tag's last update keeps the current
                                // snippet and position. Equal or newer timestamps replace both.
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
                            // Hiding and reshowing redraws an open info window with the new
                            // snippet.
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

            // From here on, only the markers that were matched or created in this round are
            // tracked.
            m_pBusMarkers = activeBuses;

            highlightCurrentBus(activeBuses);
            waitForHFLocationUpdates(m_pBusMarkers);
        }
    }

    public class CNearByBusMarkerTag extends CAnimatedBusMarkerTag {
        public CMapObjectsAndColors m_pMapObject;
        public CStopRoute m_pRoute;

        private CNearByBusMarkerTag(CStopRoute route) {
            // Nearby-bus tags always use the linear time interpolator.
            super(/*bLinearTimeInterpolator=*/true);
            m_pRoute = route;
        }

    }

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
            // A duration of -1 means none was assigned. Only entries built in addAnimationEntries
            // get a real one.
            m_Duration = -1;
        }

        public CAnimationQueueEntry(CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateResponse response) {
            m_Lat = response.getLatitude();
            m_Lng = response.getLongitude();
            m_Timestamp = response.getGPSTimestamp();
            m_Duration = -1;
        }

        public CAnimationQueueEntry(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses update) {
            // A null or non-numeric coordinate string throws out of this constructor.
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

        public CAnimatedBusMarkerTag(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses update, boolean bLinearTimeInterpolator) {
            m_pNextBus = update;
            m_bLinearTimeInterpolator = bLinearTimeInterpolator;
            m_pVehicleRef = update.getVehicleRef();
            // For updates flagged by getIsSpixeDriver(), the queue stays null until
            // addAnimationEntries creates it.
            if (update.getIsSpixeDriver() == null || !update.getIsSpixeDriver()) {
                m_pUpdatesQueue = new ArrayList<>();
                m_pUpdatesQueue.add(new CAnimationQueueEntry(update));
            }
        }

        /**
         * Returns true only when interpolated entries were appended. The first update is queued
         * but still returns false.
         */
        public boolean addAnimationEntries(CRouteForMap routes, CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses update) {
            if (update.getBusIndexOnTrail() == null
                    || update.getLastBusTimestamp() == null ||
                    update.getLastBusLatitudeString() == null ||
                    update.getLastBusLongitudeString() == null) {
                return false; // bad data, return
            }

            // A queue is missing when the tag was built for an update where getIsSpixeDriver() was
            // true.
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
                        // Entries are queued only when both the trail index and the timestamp move
                        // forward. In every other case nothing is added and false is returned. A
                        // null index on the last queued entry fails on unboxing, and the catch
                        // below then returns false.
                        if ((lastIndex < thisIndex) && lastTimestamp < thisTimestamp) {
                            long time = thisTimestamp - lastTimestamp;
                            // The whole interpolated run is spread over at most 3000 ms after the
                            // last queued timestamp, however long the real gap was.
                            if (time > 3000) {
                                time = 3000;
                            }
                            // speed needed to cover the trail segment within that time
                            ArrayList<CLLocation> coords = routes.getCoords();
                            float length = 0f;
                            for (int i = lastIndex; i < thisIndex; i++) {
                                // Reading coords.get(i + 1) needs thisIndex below the coordinate
                                // count. Otherwise the exception is caught and false is returned.
                                CLLocation l = coords.get(i);
                                length += l.distanceTo(coords.get(i + 1));
                            }
                            // Speed is in metres per second. Example: segments of 30 m and 10 m
                            // with a 5000 ms gap give time 3000 and speed 40*1000/3000 ≈ 13.3. The
                            // entries then get durations of 2250 ms and 750 ms, at last+2250 and
                            // last+3000.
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
                                // The index stored is the segment's start point i, while the
                                // entry's position is point i + 1.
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

    public class CBusMarkerTag extends CAnimatedBusMarkerTag {
        public CMapRouteInfo m_pRouteInfo;
        int m_GTFSSeq;
        public CMapObjectsAndColors m_pMapObject;

        public String m_pRouteName;
        public String m_pDepartureTime;
        private int m_IndexOnTrail;

        /**
         * A null indexOnTrail is stored as 0.
         */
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
         * Leaves the last bus time alone. The caller decides whether to advance it.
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

    private class CRoutePolylineTag {
        CMapRouteInfo m_pRouteInfo;

        private CRoutePolylineTag(CMapRouteInfo info) {
            m_pRouteInfo = info;
        }
    }

    public class CRouteStopMarkerTag {
        CMapRouteInfo m_pRouteInfo;
        int m_StopIndex;

        public CRouteStopMarkerTag(CMapRouteInfo info, int stopIndex) {
            m_pRouteInfo = info;
            m_StopIndex = stopIndex;
        }
    }

    public interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        /**
         * Plain interpolation. Across the 180th meridian it takes the long way round.
         */
        class Linear implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lng = (b.longitude - a.longitude) * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }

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
