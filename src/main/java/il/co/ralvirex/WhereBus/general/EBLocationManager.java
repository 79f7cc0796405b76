/*
 * Lazily created singleton that gives the app its current location. startLocationUpdates registers
 * a notification observer and acquires a location handler. Each new-location notification then
 * runs onNewLocation, which stores the reading and publishes it to the GPS LiveData.
 * stopLocationUpdates releases both only once none of the four LiveData objects has observers.
 * fetchNameForLocation asks the server what lies near a point, and its reply is stored and
 * published as a GPS or manual location name. While the simulation flag is on, a position taken
 * from a high-frequency vehicle feed replaces device readings in startLocationUpdates,
 * onNewLocation and getCurrentLocation.
 */
package il.co.ralvirex.WhereBus.general;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationProvider;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;

import org.json.JSONException;

public class EBLocationManager {

    /////////////////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    // ///////////////////////////////////////////////////////////////////////////////////////
    private static EBLocationManager m_pInstance;
    /**
     * Non-null only between startLocationUpdates and a successful stopLocationUpdates; the getters
     * below return null while no handler is held.
     */
    private CLocationHandler m_pLocationHandler = null;
    /**
     * Non-null also marks the observer as registered, so repeated starts do not register it twice.
     */
    private CBaseNotificationRunnable m_pNotificationsHandler;

    /**
     * Manual location; its getter exposes the mutable type, so callers can set it directly.
     */
    private MutableLiveData<CEBLocation> m_pManualLocationLiveData = new MutableLiveData<>();
    /**
     * Set only from a server name reply whose query type is not GPS.
     */
    private MutableLiveData<CEBLocation> m_pManualLocationNameLiveData = new MutableLiveData<>();
    /**
     * Set by onNewLocation with each non-null reading.
     */
    private MutableLiveData<CLLocation> m_pGpsLocationLiveData = new MutableLiveData<>();
    /**
     * Set only from a server name reply for a GPS query.
     */
    private MutableLiveData<CEBLocation> m_pGpsLocationNameLiveData = new MutableLiveData<>();



    //for simulating current location for testing (High Frequency location update...)
    private boolean m_bHFLocationUpdateEnabled;

    /**
     * Read from local storage when the feed is enabled; it is needed again whenever the connection
     * has to be rebuilt.
     */
    private String m_pHFLocationUpdateURL;

    /**
     * Vehicle and route saved on enable; they filter feed replies and drive the wait request once
     * connected.
     */
    private String m_pSavedVehicleRef;
    private String m_pSavedRouteGTFSID;
    /**
     * True from the server-connected callback until closeHFLocationUpdateConnection.
     */
    private boolean m_bHFLocationUpdateServerConnected;
    private CHFLocationUpdateConnection m_pHFLocationUpdateConnection;
    private CHFLocationUpdateConnection.CHFLocationUpdateListener m_pHFLocationUpdateListener;
    /**
     * Static and written only while the simulation flag is on; null means no feed update yet, so
     * reads fall back to the device.
     */
    private static CLLocation m_pLastSimulatedLocation;

    private final EBStorageManager m_pStorageManager = EBStorageManager.getInstance(CWhereBusApp.getContext());



    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static EBLocationManager getInstance() {
        if (m_pInstance == null) {
            m_pInstance = new EBLocationManager();
        }
        return m_pInstance;
    }

    /**
     * Returns the current location, preferring a simulated one when present, and saves it as the
     * latest GPS location.
     */
    public CLLocation startLocationUpdates() {
        if (m_pNotificationsHandler == null) {
            m_pNotificationsHandler = new CBaseNotificationRunnable();
            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.newHighAccuracyLocation, m_pNotificationsHandler);
            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.newLowAccuracyLocation, m_pNotificationsHandler);

        }
        if (m_pLocationHandler == null) {
            m_pLocationHandler = CWhereBusApp.getLocationHandler(true, true);
        }
        if (m_pLocationHandler != null) {
            CLLocation ret = m_pLocationHandler.getCurrentLocation(true, false);
            if (useSimulatedLocation()) {
                CLLocation pLocation = getSimulatedLocation();
                if (pLocation != null)
                    ret = pLocation;
            }
            if (ret != null && m_pStorageManager != null) {
                m_pStorageManager.updateLatestGPSLocation(ret);
            }
            // With no location, it tries to release again, but stopLocationUpdates keeps
            // everything while any LiveData is observed.
            if (ret != null) {
                return ret;
            } else
                stopLocationUpdates();
        }
        return null;
    }

    public void stopLocationUpdates() {
        // Releasing while any observer remains would stop the updates that feed it, so all four
        // must be unobserved.
        if (!m_pManualLocationLiveData.hasObservers() && !m_pManualLocationNameLiveData.hasObservers()
                && !m_pGpsLocationLiveData.hasObservers() && !m_pGpsLocationNameLiveData.hasObservers()) {
            if (m_pNotificationsHandler != null) {
                CNotificationCenter.removeObserver(m_pNotificationsHandler);

                m_pNotificationsHandler = null;
            }
            if (m_pLocationHandler != null) {
                // One release per handler acquired in startLocationUpdates.
                CWhereBusApp.releaseLocationHandler(true);
            }
            m_pLocationHandler = null;
        }
    }

    public LiveData<CEBLocation> getGPSLocationNameLiveData() {
        return m_pGpsLocationNameLiveData;
    }

    public LiveData<CLLocation> getGPSLocationLiveData() {
        return m_pGpsLocationLiveData;
    }

    public LiveData<CEBLocation> getManualLocationNameLiveData() {
        return m_pManualLocationNameLiveData;
    }

    public MutableLiveData<CEBLocation> getManualLocationLiveData() {
        return m_pManualLocationLiveData;
    }

    public static boolean isLocationServicesPermissionGranted(Context ctxt) {
        try {
            // Either fine or coarse permission is enough, and any exception is reported as not
            // granted.
            return (ActivityCompat.checkSelfPermission(ctxt, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(ctxt, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Checks whether the GPS or the network location provider is enabled.
     */
    public static boolean isLocationServicesEnabled(Context ctxt) {
        try {
            LocationManager lm = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // The network provider is queried only when GPS is off, because one enabled provider
            // is enough.
            if (!gps_enabled)
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            return gps_enabled || network_enabled;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Save the location to internal DB
     *
     * @return the stored location
     */
    private CEBLocation updateRecentLocation(CEBLocation location, int searchRouteQueryType, int nativeLocationFlags)
    {
        // TYPE_GPS_LOCATION - GPS location query type
        if (searchRouteQueryType == ConstAndGlobals.TYPE_GPS_LOCATION)
            return m_pStorageManager.updateLatestGPSLocation(location);
        else {
            // Any query type other than TYPE_GPS_LOCATION, including the -1 default, is stored as
            // a manual location.
            return m_pStorageManager.updateLatestManualLocation(location, nativeLocationFlags);
        }
    }


    // server responses
    private void onGetStationAtLocationResponse(CDictionary i_pTransData, CTrailcorderFIX.Cmessage_GetStationAtLocationResponse i_pFIXMsg, int nativeLocationFlags) {
        // The region code is applied even when the reply carries no name.
        if (i_pFIXMsg.getRegionCode() != null) {
            CWhereBusApp.setCurrentRegionCode(i_pFIXMsg.getRegionCode());
        }

        // When the key is missing, -1 routes the reply to manual storage and the manual LiveData.
        int searchRouteQueryType = i_pTransData.optInt("searchRouteQueryType", -1);
        CEBLocation locationForGetStationAtLocation = (CEBLocation) i_pTransData.opt("locationForGetName");
        // Replies without the original location or with an empty name change nothing.
        if (locationForGetStationAtLocation != null && i_pFIXMsg.getName() != null && i_pFIXMsg.getName().length() > 0) {
            CEBLocation locationToUpdate = new CEBLocation(locationForGetStationAtLocation);
            locationToUpdate.setLatitude(i_pFIXMsg.getLatitude());
            locationToUpdate.setLongitude(i_pFIXMsg.getLongitude());
            locationToUpdate.setName(i_pFIXMsg.getName());
            if (i_pFIXMsg.getDescription() != null)
                locationToUpdate.setDescription(i_pFIXMsg.getDescription());

            if (i_pFIXMsg.getCityName() != null) {
                locationToUpdate.setCityName(i_pFIXMsg.getCityName());
            }

            // Station search location type
            if (i_pFIXMsg.getSearchLocationType() != null && (i_pFIXMsg.getSearchLocationType() & 2) > 0) {
                // Bit 2 is tested first, so a type with both bits set (for example 3) takes this
                // branch. Station fields apply only with a GTFS ID, and the station ID and native
                // flag 4 need both.
                if (i_pFIXMsg.getGTFSID() != null) {
                    locationToUpdate.setGTFSID(i_pFIXMsg.getGTFSID());
                    if (i_pFIXMsg.getStationID() != null) {
                        locationToUpdate.setStationID(i_pFIXMsg.getStationID());
                        locationToUpdate.setNativeLocationFlags(4);
                    }
                }
            } else if (i_pFIXMsg.getSearchLocationType() != null && (i_pFIXMsg.getSearchLocationType() & 1) > 0) {
                // Address search location type
                if (i_pFIXMsg.getStationID() != null) {
                    // For address results the station ID is kept as the record ID.
                    locationToUpdate.setRecordID(i_pFIXMsg.getStationID());
                }
            }

            // The query type decides both the storage call and which name LiveData is published
            // below. A null store result publishes nothing.
            CEBLocation newLocation = updateRecentLocation(locationToUpdate, searchRouteQueryType, nativeLocationFlags);
            if (newLocation != null) {
                if (searchRouteQueryType == ConstAndGlobals.TYPE_GPS_LOCATION)
                    m_pGpsLocationNameLiveData.setValue(new CEBLocation(newLocation));
                else
                    m_pManualLocationNameLiveData.setValue(new CEBLocation(newLocation));
            }
        }
    }

    /**
     * Uses only a handler already held and never acquires one, so it returns null before
     * startLocationUpdates.
     */
    public CLLocation getCurrentNetworkLocation() {
        CLocationHandler pLocationHandler = null;
        if (m_pLocationHandler != null)
            pLocationHandler = m_pLocationHandler;
        if (pLocationHandler != null)
            return pLocationHandler.getCurrentNetworkLocation();
        return null;
    }

    public ArrayList<LocationProvider> getLocationProviders() {
        CLocationHandler pLocationHandler = null;
        if (m_pLocationHandler != null)
            pLocationHandler = m_pLocationHandler;
        if (pLocationHandler != null)
            return pLocationHandler.getAllProviders();
        return null;
    }

    /**
     * With a held handler, a simulated location overrides the reading. Otherwise a handler is
     * acquired for this one read and released at once, and no simulated override is applied on
     * that path.
     */
    public CLLocation getCurrentLocation(boolean bUseGPSStatus) {
        CLocationHandler pLocationHandler = null;
        if (m_pLocationHandler != null)
            pLocationHandler = m_pLocationHandler;
        if (pLocationHandler != null) {
            CLLocation ret = pLocationHandler.getCurrentLocation(true, bUseGPSStatus);
            if (useSimulatedLocation()) {
                CLLocation pLocation = getSimulatedLocation();
                if (pLocation != null)
                    ret = pLocation;
            }
            return ret;
        } else {
            pLocationHandler = CWhereBusApp.getLocationHandler(true, false);
            if (pLocationHandler != null) {
                CLLocation ret = pLocationHandler.getCurrentLocation(true, bUseGPSStatus);
                CWhereBusApp.releaseLocationHandler(true);
                return ret;
            }
        }
        return null;
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // CALLBACKS
    // ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called from notification handler (locationHandled)
     */
    private void onNewLocation() {
        // Runs for every high- or low-accuracy notification while the observer is registered.
        CLocationHandler pLocationHandler = null;
        if (m_pLocationHandler != null)
            pLocationHandler = m_pLocationHandler;

        if (pLocationHandler != null) {
            CLLocation location = pLocationHandler.getLastLocation();

            if (useSimulatedLocation()) {
                CLLocation pLocation = getSimulatedLocation();
                if (pLocation != null)
                    location = pLocation;
            }

            // Null readings are neither stored nor published, so observers keep the previous
            // value.
            if (location != null && m_pStorageManager != null) {
                m_pStorageManager.updateLatestGPSLocation(location);
            }

            if (location != null) {
                m_pGpsLocationLiveData.setValue(location);
            }
        }
    }


    // for real name fetch for location
    public void fetchNameForLocation(CEBLocation location, int searchRouteQueryType, int nativeLocationFlags) {

        // Builds and sends the request. The reply is handled asynchronously in
        // onGetStationAtLocationResponse.
        CTrailcorderFIX.Cmessage_GetStationAtLocationRequest requestMsg = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();


        requestMsg.setClientWaypointID((long) 6);

        // Real coordinates are preferred. When they are missing, the display coordinates are sent
        // and written back as real ones, which changes the caller's location object.
        if (location.getRealLatitude() != null && location.getRealLongitude() != null) {
            requestMsg.setLatitude(location.getRealLatitude());
            requestMsg.setLongitude(location.getRealLongitude());
        } else {
            requestMsg.setLatitude(location.getLatitude());
            requestMsg.setLongitude(location.getLongitude());
            location.setRealLatitude(location.getLatitude());
            location.setRealLongitude(location.getLongitude());
        }
        requestMsg.setMaxDistance(500); // 500 meters radius

        try {
            CDictionary transData = new CDictionary();
            // The query type and the original location travel in transData, so the reply handler
            // can read them back by these keys.
            transData.put("searchRouteQueryType", searchRouteQueryType);

            // add FIX message
            transData.put(CTrailcorderFIX.Cmessage_Base.class.getName(), requestMsg);
            transData.put("locationForGetName", location);
            CServerFE pServerFE = new CServerFE(new CServerFEDelegate() {
                @Override
                public void onServerResponse(CServerFE i_Connection, CDictionary transData, CTrailcorderFIX.Cmessage_Base pFIXMsg) throws JSONException {
                    // Null messages and other message types are ignored; nativeLocationFlags is
                    // captured from this call.
                    if (pFIXMsg != null) {
                        int msgType = pFIXMsg.header().getMsgType();
                        // 1031 - GetStationAtLocation response
                        if (msgType == 1031) {
                            onGetStationAtLocationResponse(transData, (CTrailcorderFIX.Cmessage_GetStationAtLocationResponse) pFIXMsg, nativeLocationFlags);
                        }
                    }
                }

                // On failure nothing is stored or published.
                @Override
                public void onServerRequestFailed(CServerFE i_Connection, CDictionary transData) {
                }
            });
            pServerFE.submitDictionary(transData);
        } catch (
                JSONException e) {
            // A JSON error while building transData is only logged, and no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Simulated Location for test
     */

    public static boolean useSimulatedLocation() {
        // Every simulation path depends on this constant.
        return (ConstAndGlobals.HF_SIMULATED_LOCATION_ENABLED);
    }

    /**
     * Null when simulation is off or no feed update has arrived.
     */
    public static CLLocation getSimulatedLocation() {
        if (useSimulatedLocation()) {
            return m_pLastSimulatedLocation;
        }
        return null;
    }

    /**
     * Writes are dropped when simulation is off.
     */
    public static void setSimulatedLocation(CLLocation location) {
        if (useSimulatedLocation()) {
            m_pLastSimulatedLocation = location;
        }
    }

    /**
     * Returns true only when enabling finds a feed URL. That holds even if no connection could be
     * obtained, in which case the enabled flag stays false. Enabling while already enabled, a
     * missing URL and disabling all return false.
     */
    public boolean enableVehicleAsLocationSource(boolean bEnable, String routeGTFSID, String vehicleRef) {
        if (!useSimulatedLocation())
            return false;
        if (bEnable && !m_bHFLocationUpdateEnabled) {
            m_pHFLocationUpdateURL = CWhereBusApp.localStorageGetItem("HFLocationUpdateForUsers.v2");

            if (m_pHFLocationUpdateURL != null) {
                m_pSavedRouteGTFSID = routeGTFSID;
                m_pSavedVehicleRef = vehicleRef;
                // The listener must exist before getInstance, which receives it.
                registerHFLocationUpdateListener();
                if (m_pHFLocationUpdateURL != null) {
                    m_pHFLocationUpdateConnection = CHFLocationUpdateConnection.getInstance(CWhereBusApp.getContext(), m_pHFLocationUpdateURL, m_pHFLocationUpdateListener);
                    if (m_pHFLocationUpdateConnection != null) {
                        m_bHFLocationUpdateEnabled = true;
                        // An existing live connection sends no new connected callback, so the
                        // handler is called directly.
                        if (m_pHFLocationUpdateConnection.isConnected()) {
                            onHFLocationUpdateServerConnected();
                        } else {
                            m_pHFLocationUpdateConnection.connect();
                        }
                    }
                    return true;
                }
            }
        } else if (!bEnable) {
            m_bHFLocationUpdateEnabled = false;
            m_pSavedRouteGTFSID = null;
            m_pSavedVehicleRef = null;
            // Clearing the static location makes every read fall back to device data.
            m_pLastSimulatedLocation = null;
            closeHFLocationUpdateConnection();
        }
        return false;
    }

    /**
     * Registers the listener if needed, marks the server connected and sends the wait request once
     * route and vehicle are known.
     */
    private void onHFLocationUpdateServerConnected() {
        registerHFLocationUpdateListener();
        m_bHFLocationUpdateServerConnected = true;
        if (m_pSavedRouteGTFSID != null && m_pSavedVehicleRef != null) {
            waitForHFLocationUpdates(m_pSavedRouteGTFSID, m_pSavedVehicleRef);
        }
    }

    /**
     * One listener is reused until closeHFLocationUpdateConnection clears it.
     */
    private void registerHFLocationUpdateListener() {
        if (m_pHFLocationUpdateListener == null) {
            m_pHFLocationUpdateListener = new CHFLocationUpdateConnection.CHFLocationUpdateListener() {
                @Override
                public void onServerConnected() {
                    onHFLocationUpdateServerConnected();
                }

                @Override
                public void onServerDisconnected() {
                    // Disconnection drops the connection and listener but leaves
                    // m_bHFLocationUpdateEnabled true.
                    closeHFLocationUpdateConnection();
                }

                @Override
                public void onFIXMsgReceived(CTrailcorderFIX.Cmessage_Base pMsgBase) {
                    // 1289 - HFWaitForVehicleLocationUpdate response
                    if (pMsgBase.header().getMsgType() == 1289) {
                        onWaitForVehicleLocationUpdateResponse((CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateResponse) pMsgBase);
                    }
                }
            };
        }
    }

    private void onWaitForVehicleLocationUpdateResponse(CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateResponse msg) {
        try {
            // Only updates for the saved vehicle and route are accepted; any exception, for
            // example from missing coordinates, skips the update silently.
            if (msg.getVehicleRef() != null && msg.getRouteGTFSID() != null && m_pSavedVehicleRef != null && m_pSavedRouteGTFSID != null && msg.getVehicleRef().equals(m_pSavedVehicleRef) && msg.getRouteGTFSID().equals(m_pSavedRouteGTFSID)) {
                // The GPS timestamp is preferred; the header sending time is used when it is
                // absent.
                CLLocation pLocation = new CLLocation(msg.getLatitude(), msg.getLongitude(), msg.getGPSTimestamp() != null ? msg.getGPSTimestamp() : msg.header().getSendingTime().getTime());
                setSimulatedLocation(pLocation);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Detaches the listener and forgets the connection, so the next enable or wait builds both
     * anew.
     */
    private void closeHFLocationUpdateConnection() {
        if (m_pHFLocationUpdateConnection != null) {
            if (m_pHFLocationUpdateListener != null) {
                m_pHFLocationUpdateConnection.removeListener(m_pHFLocationUpdateListener);
            }
            m_pHFLocationUpdateListener = null;
            m_pHFLocationUpdateConnection = null;
        }
        m_bHFLocationUpdateServerConnected = false;
    }

    private void waitForHFLocationUpdates(String routeGTFSID, String vehicleRef) {
        // Does nothing unless the feed was enabled.
        if (!m_bHFLocationUpdateEnabled)
            return;
        if (m_bHFLocationUpdateServerConnected && m_pHFLocationUpdateConnection != null && m_pHFLocationUpdateListener != null) {
            CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest requestMsg = new CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest();

            // The route GTFS ID goes into the first routes entry of the request.
            CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest.Cgroup_Routes[] routes = requestMsg.allocateRoutes(2);

            CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest.Cgroup_Routes route1 = new CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateRequest.Cgroup_Routes();
            route1.setRouteGTFSID(routeGTFSID);

            routes[0] = route1;
            // The reply comes back through the listener's onFIXMsgReceived.
            m_pHFLocationUpdateConnection.sendFIXMsg(requestMsg);

        } else if (m_pHFLocationUpdateURL != null) {
            // When no connection is usable, it reconnects the same way
            // enableVehicleAsLocationSource does.
            registerHFLocationUpdateListener();
            if (m_pHFLocationUpdateURL != null) {
                m_pHFLocationUpdateConnection = CHFLocationUpdateConnection.getInstance(CWhereBusApp.getContext(), m_pHFLocationUpdateURL, m_pHFLocationUpdateListener);
                if (m_pHFLocationUpdateConnection != null) {
                    if (m_pHFLocationUpdateConnection.isConnected()) {
                        onHFLocationUpdateServerConnected();
                    } else {
                        m_pHFLocationUpdateConnection.connect();
                    }
                }
            }
        }
    }



        /////////////////////////////////////////////////////////////////////////////////////////
        // INNER CLASS - BaseNotificationHandler
        // ///////////////////////////////////////////////////////////////////////////////////////

        class CBaseNotificationRunnable extends CNotificationCenter.CNotificationRunnable {

            @Override
            public void run() {
                // Each run drains all queued notifications. Both accuracy codes are handled the
                // same way, and an exception is logged per notification so that later ones are
                // still processed.
                CNotificationCenter.CNotification pNotification = getNextNotification();
                while (pNotification != null) {
                    try {
                        switch (pNotification.getMsgCode()) {
                            case newHighAccuracyLocation:
                            case newLowAccuracyLocation:
                                onNewLocation();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    pNotification = getNextNotification();
                }
            }
        }
    }
