package il.co.ralvirex.WhereBus.general;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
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
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.ui.listAdapters.CInfoWindowForRouteAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Iterator;

public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate
{
    private int m_LastBottomPadding;
    private int m_LastTopPadding;
    private int m_ToolbarHeight;
    private boolean m_bAnimatingDeviceHeading;
    private boolean m_bMapReady;
    private boolean m_bRotateMap;
    private CMotionSensorsInterface m_pGeomagneticSensorInterface;
    public GoogleMap m_pMap;
    private Marker m_pMyLocationMarker;
    private MapFragment m_pMapFragment;
    private final Context m_pContext;
    private MapView m_pMapView;

    /**
     * Map state for one drawn route: trail, stop and bus markers, bounds and icons. Bus markers
     * are looked up by their tags.
     */
    public class CMapRouteInfo
    {
        private CRouteForMap m_pRoute;
        private CMapObjectsAndColors m_pMapObjects;
        private Polyline m_pTrailPolyline;
        private Marker m_pOriginMarker;
        private Marker m_pDestMarker;
        private ArrayList<Marker> m_pBusStopsMarkers;
        private CDictionary m_pBusMarkers;
        private final boolean m_bNoZoomToRoute;
        private LatLngBounds m_pLatLngBound;
        private ArrayList<CLLocation> m_pTrailCoords;
        private BitmapDescriptor m_pFirstStopMapIcon;
        private BitmapDescriptor m_pStopMapIcon;
        private BitmapDescriptor m_pLastStopMapIcon;
        private int m_StopPositionToZoomTo;
        private CEBLocation m_pStopToZoomTo;
        private CTrailcorderFIX.Cmessage_GetNextBusTimeResponse m_pLastGetNextBusTimeResponse;
        private final boolean m_bWithRouteNameInStopSnippet;
        private final boolean m_bWithStartIcon;
        private final boolean m_bWithEndIcon;

        public CRouteForMap getRoute() {return m_pRoute;}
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
        }
        /**
         * Rebuilds trail points from a start point plus ";"-separated deltas in units of 1e-8
         * degrees. Entry 0 of each list is never read, because the start point stands in for it.
         * Returns null if the two lists differ in length or any later entry is empty.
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

                // Every delta is added before the range checks, so points before
                // iFirstIndexOnTrail still move the running position. Example: start latitude 32.0
                // with deltas 150000 and -50000 gives 32.0015, then 32.0010.
                lnlCurrentPoint = new LatLng(lnlCurrentPoint.latitude + dXDiff, lnlCurrentPoint.longitude + dYDiff);

                // Points past iLastIndexOnTrail are never added, so the trail ends at that index.
                if (i > iLastIndexOnTrail)
                    break;

                if ((i >= iFirstIndexOnTrail))
                {
                    // Only points in the range go into the bounds. The start point added above is
                    // never part of them.
                    pBounds.include(lnlCurrentPoint);
                    pPolylineOptions.add(lnlCurrentPoint);
                }
            }

            // LatLngBounds.Builder.build throws IllegalStateException when nothing was included,
            // i.e. when the range holds no points. Here that exception is not caught.
            if (m_pLatLngBound == null)
                m_pLatLngBound = pBounds.build();
            else
            {
                // Merges this trail into bounds kept from earlier calls by including the new box's
                // two corners, so m_pLatLngBound only grows.
                LatLngBounds pNewBound = pBounds.build();
                m_pLatLngBound = m_pLatLngBound.including(new LatLng(pNewBound.southwest.latitude, pNewBound.southwest.longitude));
                m_pLatLngBound = m_pLatLngBound.including(new LatLng(pNewBound.northeast.latitude, pNewBound.northeast.longitude));
            }
            pPolylineOptions.color(m_pContext.getColor(m_pMapObjects.m_TrailColor));
            // The arrow texture is stamped along the line in the trail color, on top of the plain
            // color set above.
            TextureStyle pTextureStyle = TextureStyle.newBuilder(bitmapDescriptorFromVector(m_pContext, R.drawable.baseline_south_24, -1)).build();
            pPolylineOptions.addSpan(new StyleSpan(StrokeStyle.colorBuilder(m_pContext.getColor(m_pMapObjects.m_TrailColor)).stamp(pTextureStyle).build()));

            return pPolylineOptions;
        }
        /**
         * Centres on the first bus marker, in key order, whose tag has the given departure time.
         * Markers without a tag are skipped. Does nothing before the map is ready. Any exception
         * is swallowed.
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
                    // Zoom 14 on request, otherwise the current zoom. Bearing is always reset to
                    // north.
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
                            // Moves the camera 20 px up after the info window opens, which shifts
                            // the marker down to leave room for the window. A cancelled animation
                            // shows no window.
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
         * Chooses among bus markers whose stop sequence is at or before iStopSeq. A null iStopSeq
         * throws on unboxing, and the exception is swallowed.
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
                            // A later marker replaces the current choice when either its trail
                            // index or its sequence is larger, so the result can depend on key
                            // order.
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
                    // Animates only for moves over 10 m. Shorter moves just show the info window
                    // in place.
                    if (fDistance > 10.f)
                    {
                        m_pMap.animateCamera(pCamera, 500, new GoogleMap.CancelableCallback()
                        {
                            public void onFinish()
                            {
                                m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, m_pMapObjects));
                                // Hiding and showing again redraws an open window with the new
                                // adapter. A closed window stays closed after the animation.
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
    }
    public static interface IClickListener
    {
        public abstract void onStopClick(String szStopID, boolean bSkipStopInfoActivity);

        public abstract void onStopClick(CEBLocation pEBLocation, Long lDepId, boolean bSkipStopInfoActivity);

        public abstract void onBusIconClick(CStopRoute pStopRoute);

        public abstract void onMapReady();

        public void onMapFullScreenChanged(boolean bFullScreen);

        public void onMapTypeChanged();

    }
    /**
     * Resource ids for the trail color and for the stop and bus icons of one route style.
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
         * Anchor as a fraction of the bus icon's width and height. Each instance copies it at
         * construction, so changing the static later only affects new instances.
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
     * Idempotent: the sensor is created only when absent and turned on, and stopped and released
     * only when present and turned off.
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
    private float m_LastAzimuth;
    /**
     * Turns the camera bearing to the device azimuth. Does nothing while a heading animation runs,
     * or without a sensor or location marker.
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
        // Rotates when rotation is enabled and the camera is away from the device, or when the
        // device reports no speed or moves under 15 km/h (15 / 3.6 ≈ 4.17 m/s).
        if (
            (!m_bAnimatingDeviceHeading && m_bRotateMap && bAwayFromCurrentLocation) || (pCurrentDeviceLocation != null && (!pCurrentDeviceLocation.hasSpeed() || pCurrentDeviceLocation.getSpeed() < 15 / 3.6))
           )
        {
            // Heading rotation only applies above zoom 14.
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
                    // Set before animateCamera so azimuth events that arrive mid-animation are
                    // dropped. Both callbacks clear it, or every later call would return early.
                    m_bAnimatingDeviceHeading = true;
                    m_pMap.animateCamera(pCameraUpdate, 500, new GoogleMap.CancelableCallback()
                    {
                        @Override
                        public void onFinish()
                        {
                            m_bAnimatingDeviceHeading = false;
                            // The marker angle is relative to the map, so the camera bearing is
                            // subtracted. Azimuth 90 with bearing 80 gives 10.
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
     * Puts the top padding back to the toolbar height and keeps the last bottom padding. Applies
     * only with the LATEST renderer.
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
     * Top padding as a percentage of the map view's layout height. Integer arithmetic truncates:
     * height 1000 at 30% gives 300.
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
    public void setBottomPadding(int iPadding)
    {
        if (CWhereBusApp.getGoogleMapsRenderer() == MapsInitializer.Renderer.LATEST)
        {
            // Stored negated, and stored even before the map is ready, so the next padding call
            // picks it up.
            m_LastBottomPadding = (-1 * iPadding);
            if (m_pMap != null && m_bMapReady)
                m_pMap.setPadding(0, m_LastTopPadding, 0, m_LastBottomPadding);
        }
    }
    /**
     * Moves a bus marker along its tag's queue of updates, one segment from entry 0 to entry 1 per
     * animation. The tag must be a CAnimatedBusMarkerTag; otherwise the cast fails and nothing
     * happens.
     */
    public void animateMarker(Marker pMarker)
    {
        if (pMarker == null)
            return;

        try
        {
            final CAnimatedBusMarkerTag pTag = (CAnimatedBusMarkerTag) pMarker.getTag();

            // One animator per tag. Its listeners are added only once, here, and are reused for
            // every later segment.
            if (pTag.m_pAnimator == null)
            {
                pTag.m_pAnimator = new ValueAnimator();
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
                            // The fraction runs linearly from 0 to 1 and is mapped onto the
                            // current first two queue entries.
                            if (pMarker == null)
                                return;

                            float v = animation.getAnimatedFraction();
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
                        // Holds the queue lock while the finished segment is dropped and the next
                        // one is chosen, so updates added elsewhere under the same lock do not
                        // interleave.
                        synchronized (pTag.m_pUpdatesQueue)
                        {
                            pTag.m_pUpdatesQueue.remove(0);

                            while (true)
                            {
                                if (pTag.m_pUpdatesQueue.size() < 2)
                                    break;

                                // An explicit positive duration on the target entry wins over the
                                // GPS time gap.
                                if (pTag.m_pUpdatesQueue.get(1).m_Duration > 0)
                                {
                                    lDuration = pTag.m_pUpdatesQueue.get(1).m_Duration;
                                    bLocationAvailble = true;
                                    break;
                                }
                                // Pairs whose GPS gap is over 15000 ms or under 100 ms are dropped
                                // one head at a time, so the marker jumps past them. Timestamps
                                // 1000 and 4000 give a 3000 ms animation.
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
                        // With fewer than two usable entries the animator stays stopped. The next
                        // animateMarker call restarts it.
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
                    // Does not restart while a segment is running, because onAnimationEnd
                    // continues the chain itself.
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
    /**
     * Holds string fields as named, with no logic.
     */
    public class CPTLTag
    {
        public String PTLNAME;
        public String PTLTYPE;
        public String HOV;
        public String START;
        public String FINISH;
        public String PTLDIR;
        public String FRHR_FRI;
        public String TOHR_FRI;
        public String FRHR_FRI_2;
        public String TOHR_FRI_2;
        public String FRHR_WK;
        public String TOHR_WK;
        public String FRHR_WK_2;
        public String TOHR_WK_2;
        public String FRHR_SAT;
        public String TOHR_SAT;
    }
}
