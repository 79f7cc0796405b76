package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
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

/*
 * Map handler: current bus highlighting, camera and screen-position helpers,
 * and handling of high-frequency bus location updates from the server.
 */
public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate
{
    private boolean m_bMapReady = false;
    private final Context m_pContext;

    public GoogleMap m_pMap;
    private boolean m_bNavigationMode = false;
    private ViewGroup m_pContainer;

    private Marker m_pCurrentBusMarker = null;

    private boolean m_bHFLocationUpdateEnabled = false;
    private boolean m_bHFLocationUpdateServerConnected = false;
    private CHFLocationUpdateConnection m_pHFLocationUpdateConnection = null;
    private CHFLocationUpdateConnection.CHFLocationUpdateListener m_pHFLocationUpdateListener = null;
    private String m_pHFLocationUpdateURL = null;
    private String m_pRouteGTFSIDsForHFLocationUpdate = null;                   // route GTFSIDs that we are waiting for, separated by ';' sign (including last one)
    private CDictionary m_pBusesMarkersForHFLocationUpdate = null;              // key=vehicleRef, value=marker
    private CDictionary m_pSavedBusesMarkersForConnect = null;


    private void highlightCurrentBus(CDictionary pVisibleBusesMarkers)
    {
        // Clear the current marker before any early return, so navigation mode, a null map or an
        // unknown tag all leave no bus marked as current. The saved value only decides whether
        // stale highlights must be reset.
        Marker pSavedCurrentMarker = m_pCurrentBusMarker;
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
                // Every value in the dictionary is expected to be a Marker keyed by a String.
                Marker pMarker = (Marker)pVisibleBusesMarkers.opt((String)pKeys.next());

                String pVehicleRef;
                String pRouteName;
                CMapObjectsAndColors pMapObject;
                Object pTag = pMarker.getTag();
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
                } else {
                	// unknown marker tag - stop highlighting
                	return;
                }

            	// Markers without a vehicle ref or map object are left untouched, and with no
            	// stored current bus nothing is highlighted.
            	if (pVehicleRef != null && pMapObject != null && pCurrentBusInfo != null){
            		
	                if (pCurrentBusInfo.getVehicleRef().equals(pVehicleRef))
	                {
	                    float[] ptAnchor = {pMapObject.m_BusIconAnchorX, pMapObject.m_BusIconAnchorY};
	                    pMarker.setIcon(createCustomBusMarker(pMapObject.m_BusIcon, pRouteName, pMapObject.m_TrailColor, ptAnchor, true, null));
	
	                    // get the current coordinate (not only the closest point)
	                    CTrailcorderFIX.C_class_NativeLocation pLatestGPSLocation = pStorage.getLatestGPSLocation();
	                    // Without a GPS fix the marker keeps its previous position.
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

	public LatLng setCameraTarget(CLLocation pLoc){
		Point ptLocationOnScreen;
		LatLng ptCoords;
		
		// m_pContainer and m_pMap must be set before this is called.
		int iHeight = m_pContainer.getHeight();

		//Convert LatLng to screen coordinate using the Projection object of GoogleMap.
		Projection mapProjection = m_pMap.getProjection();
		ptLocationOnScreen = mapProjection.toScreenLocation(new LatLng(pLoc.getLatitude(), pLoc.getLongitude()));

		// Shift the point up by an eighth of the container height. For a height of 800, that is
		// 100 px. Used as the camera target, this places the location that far below the centre.
		// Before layout the height is 0, so there is no shift.
		ptLocationOnScreen = new Point(ptLocationOnScreen.x, ptLocationOnScreen.y - iHeight / 8);
		// A negative coordinate lies off the visible map, so fall back to the location itself.
		if (ptLocationOnScreen.y < 0 || ptLocationOnScreen.x < 0)
			ptCoords = new LatLng(pLoc.getLatitude(), pLoc.getLongitude());
		else{		
	        ptCoords = mapProjection.fromScreenLocation(ptLocationOnScreen);
		}

	    return ptCoords;
	}

	public LatLng getCoordsFromImageOnScreen(Point ptLocationOnScreen){
		//Convert screen coordinate to LatLng using the Projection object of GoogleMap.
		Projection mapProjection = m_pMap.getProjection();
		// m_pMap must already be set, because this method has no exception guard.
		LatLng ptCoords = mapProjection.fromScreenLocation(ptLocationOnScreen);
        
        return ptCoords;
	}
	
    public boolean moveMarkerToScreenLocation(Marker pMarker, Point ptLocationOnScreen){
        try{
            Point ptMarkerLocationOnScreen = m_pMap.getProjection().toScreenLocation(pMarker.getPosition());

            // scrollBy moves the view, so the content shifts the opposite way. A marker at x=300
            // with a target of 200 gives scrollBy(100, …), which brings the marker to x=200.
            int iHorizontalScroll = ptMarkerLocationOnScreen.x - ptLocationOnScreen.x;
            int iVerticalScroll = ptMarkerLocationOnScreen.y - ptLocationOnScreen.y;
            if (iVerticalScroll != 0 || iHorizontalScroll != 0){
                CameraUpdate pUpdate = CameraUpdateFactory.scrollBy(iHorizontalScroll, iVerticalScroll);
                m_pMap.animateCamera(pUpdate);
                // Returns true only when an animation was started. A zero offset or any exception
                // gives false.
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

	public void enableHFLocationUpdate(boolean bEnable)
	{
		// Acts only on a change of state, so repeated enables or disables do nothing.
		if (bEnable && m_bHFLocationUpdateEnabled == false){
			// register the location update listener to get location messages from buses stations screen
			m_pHFLocationUpdateURL = CWhereBusApp.localStorageGetItem("HFLocationUpdateForUsers.v2");

	        // A missing or empty URL leaves the feature disabled, so a later enable call tries
	        // again.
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
	            	// The enabled flag is set only once a connection object exists.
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
	
    private void onHFLocationUpdateServerConnected()
    {
        // closeHFLocationUpdateConnection drops the listener, so it is recreated here before it is
        // used again.
        registerHFLocationUpdateListener();

        m_bHFLocationUpdateServerConnected = true;

        // if there are saved buses requests for connect - let's send them
        if (m_pSavedBusesMarkersForConnect != null)
        {
            waitForHFLocationUpdates(m_pSavedBusesMarkersForConnect);
            // Cleared after sending, so a saved set is sent at most once.
            m_pSavedBusesMarkersForConnect = null;
        }
    }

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
                    // Drops the connection and the waited buses but leaves
                    // m_bHFLocationUpdateEnabled set. The next waitForHFLocationUpdates call
                    // therefore reconnects.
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

    private void onWaitForVehicleLocationUpdateResponse(CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateResponse pRespMsg)
    {
        try
        {
            // got location update from the server. let's see what the location update is and place the bus in the correct location or ignore the update
            // first let's ensure this is an update to a bus location that we are waiting for
            if (pRespMsg.getVehicleRef() == null || pRespMsg.getRouteGTFSID() == null || m_pBusesMarkersForHFLocationUpdate == null)
                return;

            // In simulated-location mode the camera follows the simulated vehicle, but only while
            // the map is ready.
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

            // Looked up by vehicle ref. Updates for vehicles outside the current waited set are
            // dropped.
            Object pMarkerObj = m_pBusesMarkersForHFLocationUpdate.opt(pRespMsg.getVehicleRef());
            if (pMarkerObj == null)
                return;

            if (pMarkerObj instanceof Marker == false)
                return;

    		Marker marker = (Marker)pMarkerObj;
            if (marker.getTag() instanceof CBusMarkerTag){
    			CBusMarkerTag pTagInfo = (CBusMarkerTag)marker.getTag();
        		// make sure we display the response to the correct vehicle and route ID
    			CRouteForMap pRouteInfo = pTagInfo.m_pRouteInfo.getRoute();
                // Both route and vehicle must match, since the same vehicle ref may be reported
                // under another route.
                if (pRouteInfo.getRouteGTFSID().equals(pRespMsg.getRouteGTFSID()) == false || pTagInfo.m_pVehicleRef.equals(pRespMsg.getVehicleRef()) == false)
                    return;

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
                	// Later additions lock the queue list itself. Any code reading the queue must
                	// hold the same monitor.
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
                    // Hiding and showing again redraws the window with the new snippet.
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
    		} else if (marker.getTag() instanceof CNearByBusMarkerTag){
    			CNearByBusMarkerTag pTagInfo = (CNearByBusMarkerTag)marker.getTag();
        		// make sure we display the response to the correct vehicle and route ID
    			CStopRoute pRoute = pTagInfo.m_pRoute;
            	if (pRoute.getGTFSID().equals(pRespMsg.getRouteGTFSID()) == false || pRoute.getVehicleRef().equals(pRespMsg.getVehicleRef()) == false)
                    return;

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
                // When both ends share a description, the end station name is prepended so the
                // destination can be told apart.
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
            	// A next-bus entry without a vehicle ref never matches an update.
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
        // The waited state below is reset even when no connection exists.
        if (m_pHFLocationUpdateConnection != null)
        {
            if (m_pHFLocationUpdateListener != null)
                m_pHFLocationUpdateConnection.removeListener(m_pHFLocationUpdateListener);

            m_pHFLocationUpdateListener = null;
            m_pHFLocationUpdateConnection = null;
        }

        m_bHFLocationUpdateServerConnected = false;
        m_pBusesMarkersForHFLocationUpdate = null;
        m_pRouteGTFSIDsForHFLocationUpdate = null;
    }

    private void waitForHFLocationUpdates(CDictionary pMarkers)
    {
    	// Built fresh each call, so markers no longer present drop out of the vehicle-to-marker
    	// map.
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
            // Keys whose value is missing are skipped.
            if (marker == null)
                continue;

            if (marker.getTag() instanceof CBusMarkerTag){
            	CBusMarkerTag pTagInfo = (CBusMarkerTag)marker.getTag();
                CRouteForMap route = pTagInfo.m_pRouteInfo.getRoute();
                if (route == null || route.getRouteGTFSID() == null || pTagInfo.m_pVehicleRef == null)
                    continue;

                // we will need a mapping between vehicle ID and markers for each marker that we have a vehicle id
                try{
				    // A vehicle ref seen twice keeps only the last marker, while its route ID is
				    // added just once.
				    pBusesMarkersForHFLocationUpdate.put( pTagInfo.m_pVehicleRef, marker);
	                // Each ID is wrapped in ';' so indexOf matches whole IDs only. For example,
	                // ";1;" is not found inside ";11;;12;", so route 1 is still appended after
	                // routes 11 and 12.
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
        if (m_pRouteGTFSIDsForHFLocationUpdate != null && sRouteGTFSIDsForHFLocationUpdate.compareTo(m_pRouteGTFSIDsForHFLocationUpdate) == 0)
            return;

        m_pBusesMarkersForHFLocationUpdate = pBusesMarkersForHFLocationUpdate;
        m_pRouteGTFSIDsForHFLocationUpdate = sRouteGTFSIDsForHFLocationUpdate;
        // build the wait request with the waited routes
        CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest pReqMsg = new CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest();

        // With no usable markers the string stays empty, so a request without route groups is
        // still sent below. The empty string is stored, so a repeated empty set sends nothing.
        if (sRouteGTFSIDsForHFLocationUpdate.length() > 0)
        {
            // The leading ';' yields empty elements. For example, ";10;;20;" splits into "", "10",
            // "", "20", and the empty ones are skipped, leaving their slots in groupRoutes unset.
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

        // The connection is non-null here, because a null connection or listener takes the early
        // branch above.
        m_pHFLocationUpdateConnection.sendFIXMsg(pReqMsg);
    }

/**
 * The private constructor means only code inside CGoogleMapHandler creates these tags. As an inner
 * class, each tag keeps a reference to its handler.
 */
public class CNearByBusMarkerTag extends CAnimatedBusMarkerTag {
	public CMapObjectsAndColors m_pMapObject;
	public CStopRoute m_pRoute;

	private CNearByBusMarkerTag(CStopRoute pRoute){
		// The flag passed to the base class is fixed to true for every nearby-bus tag.
		super(true);
		
		m_pRoute = pRoute;
	}
}

}
