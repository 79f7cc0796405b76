/*
 * Samples the accelerometer while a GPS-tracked device moves along a trail segment, turns the
 * samples into per-trail-index regions, filters out weak ones and sends the remaining bump levels
 * to the server; it also plays an audio alert ahead of bumps already known for the segment.
 * startMonitoring asks the server for region parameters, and monitoring begins only when that
 * response arrives. setCurrentSegment loads the trail coordinates and known bumps. Each fix passed
 * to pollForLocation goes through onNewGPSLocation, which opens and closes regions and turns the
 * accelerometer on or off, while onSensorChanged feeds samples into the open region. Closed
 * regions collect in m_pPendingRegions until removeRedundantPendingRegions filters them and
 * submitPendingRegionsSpikes sends them.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.preference.PreferenceManager;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_Base;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetInterStopsBumpsResponse;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetSpixeParamsRequest;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetSpixeParamsResponse;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetSpixeParamsResponse.Cgroup_RegionParams;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_UpdateInterStopsBumpsRequest;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_UpdateInterStopsBumpsRequest.Cgroup_SubSegments;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

////////////////////////////////////////////////////////////
///                                                       //
///    CSpixeService Class                                //
///                                                       //
////////////////////////////////////////////////////////////

public class CSpixeService implements SensorEventListener {
    private static final String TAG = "CSpixeService";
    /**
     * Only events whose sensor type equals this are used, while enableAccelerometer registers
     * Sensor.TYPE_ACCELEROMETER directly, so changing this value alone would make every event be
     * ignored.
     */
    private final static int ACCELEROMETER_SENSORE_TO_USE = Sensor.TYPE_ACCELEROMETER;

    private Sensor m_pAccelerometer;
    private final CRalvirexActivity m_pActivity;
    private SensorManager m_pSensorManager;
    /**
     * Set to true only inside the server response handled by startMonitoring, not when
     * startMonitoring is called, so pollForLocation does nothing until that response arrives.
     */
    private boolean m_bMonitoring;
    private Date m_StartTime;
    /**
     * Created by startAlert when needed, then released and set to null by stopAlert.
     */
    private MediaPlayer m_pMediaPlayer;
    /**
     * Alert settings read by ensurePreferences; the speed is in km/h and is converted with
     * KPHtoMPS before it is compared with GPS speed.
     */
    private boolean m_bHavePreferences;
    private boolean m_bAlertsEnabled;
    private int m_MinLevelForAlert;
    private int m_MinSpeedForAlert;
    private int m_SecondsAheadForAlert;
    /**
     * True from the moment startAlert starts playback until stopAlert runs.
     */
    private boolean m_bAlertActive;
    private int m_AudioManagerMode;
    private boolean m_bAudioRedirected;
    private boolean m_bSpeakerMode;
    /**
     * The same two three-element arrays are passed to every region's calcSpikesForEvent, across
     * region changes, and are reset to nulls only when the listener is registered again.
     */
    private Float[] m_pStartValues = {null, null, null};
    private Float[] m_pEndValues = {null, null, null};

    /**
     * Taken from the first server entry with spixe mode 0; while it is null, onNewGPSLocation
     * never places the device on the route.
     */
    private Cgroup_RegionParams m_pRegionParams;
    private Cmessage_GetInterStopsBumpsResponse m_pCurrentSegment;
    /**
     * Decoded trail points of the current segment; each point's m_LowResSpixeLevel holds the known
     * bump level that checkForAlert reads.
     */
    private ArrayList<CLLocation> m_pCurrentSegmentCoords;
    /**
     * Region for the trail index being travelled now; null whenever the last fix was off the
     * route.
     */
    private CSpixeRegion m_pCurrentRegion;
    /**
     * Trail index at which the most recent region was started; used as the start of the
     * nearest-index search and as the position for alert distances.
     */
    private int m_LastIndexOnTrail;
    /**
     * Threshold for keeping a region; 0 means it has not been computed for this segment yet.
     */
    private double m_MinSpixeLevel;
    /**
     * Closed regions in the order they were closed, waiting to be filtered and submitted.
     */
    private ArrayList<CSpixeRegion> m_pPendingRegions = new ArrayList<CSpixeRegion>();
    /**
     * When true, accelerometer events are dropped even if the listener is still registered.
     */
    private boolean m_bIgnoreAccelerometerEvents;
    private Date m_LastScreenTouchTime;
    /**
     * Events arriving within 10 seconds of m_LastScreenTouchTime are dropped while this is true.
     */
    private boolean m_bScreenTouched= true;
    /**
     * Index of the next known bump for alerts, or -1 after a search found none; -1 stops further
     * searches until setCurrentSegment sets it back to 0.
     */
    private int m_NextBumpIndexOnTrail;
    /**
     * Lowest GPS speed, in m/s, at which a fix can place the device on the route.
     */
    private double m_MinSpeedAllowed;

    //////////// CSpixeService /////////////////////////////////////

    public CSpixeService(CRalvirexActivity usingActivity) {
        m_pActivity = usingActivity;
        // Default of 10 km/h, which is 10*1000/3600 ≈ 2.78 m/s, until the server sends its own
        // minimum.
        m_MinSpeedAllowed = KPHtoMPS(10);
    }

    private Double MPSToKPH(float mps) {
        // For example 5 m/s * 3.6 = 18 km/h.
        return mps * 3.6;
    }

    /**
     * Returns true when the fix places the device on the trail, and the caller then keeps the
     * accelerometer on. A fix with no speed or bearing, zero or low speed, or one that arrives
     * before parameters or coordinates are loaded counts as off the route. An exception returns
     * false without moving the current region to the pending list.
     */
    private boolean onNewGPSLocation(CLLocation location) {
        try {
            // Largest first entry of gateDistsFromLocation that still lets a new region start.
            final int MAX_DISTANCE_FROM_TRAIL=30;
            Date locationTime = new Date();
            int currentIndexOnTrail;
            boolean bIsOnRoute = false;

            // First thing - find out our place on the trail
            if (m_pCurrentSegmentCoords != null && location != null && location.hasSpeed() && location.hasBearing() && location.getSpeed() > 0 && m_pRegionParams != null && location.getSpeed() >= m_MinSpeedAllowed) {
                ArrayList<Float> gateDistsFromLocation = new ArrayList<Float>();
                // The search starts at m_LastIndexOnTrail and fills gateDistsFromLocation; only
                // its first entry is used as the distance to the trail.
                currentIndexOnTrail = CVoiceDirectionsHandler.findNearestIndexOnRoute(m_pCurrentSegmentCoords, m_LastIndexOnTrail, location, gateDistsFromLocation);

                if (m_pCurrentRegion != null) {
                    // Moving to a later index closes the current region.
                    // removeRedundantPendingRegions is called unforced, so it acts only once
                    // enough regions are pending.
                    if (currentIndexOnTrail > m_pCurrentRegion.m_IndexOnTrail) {
                        // We may be on a different region.
                        // Examine current region and prepare to move to a new region
                        // We'll "start" a new region only if it is close enough to trail
                        m_pPendingRegions.add(m_pCurrentRegion);
                        m_pCurrentRegion = null;
                        removeRedundantPendingRegions(false);
                        if (gateDistsFromLocation.size() > 0 && gateDistsFromLocation.get(0) < MAX_DISTANCE_FROM_TRAIL) {
                            // m_LastIndexOnTrail advances only when a region starts, so a fix that
                            // is too far from the trail does not move the search start.
                            m_pCurrentRegion = new CSpixeRegion(m_pRegionParams, m_pCurrentSegment, currentIndexOnTrail);
                            bIsOnRoute = true;
                            m_LastIndexOnTrail = currentIndexOnTrail;
                        }
                    } else if (currentIndexOnTrail == m_pCurrentRegion.m_IndexOnTrail) {
                        // records`s index didn't change, continue with the current region
                        bIsOnRoute = true;
                    }
                } else {
                    // we clearly haven't started movng yet
                    // we'll do so the instant we are close enough to the trail
                    if (gateDistsFromLocation.size() > 0 && gateDistsFromLocation.get(0) < MAX_DISTANCE_FROM_TRAIL) {
                        // The first region opens on the first fix that is close enough to the
                        // trail.
                        m_pCurrentRegion = new CSpixeRegion(m_pRegionParams, m_pCurrentSegment, currentIndexOnTrail);
                        bIsOnRoute = true;
                        m_LastIndexOnTrail = currentIndexOnTrail;
                    }
                }

            }

            // Also reached when the nearest index is below the current region's index. In every
            // off-route case the open region, if any, is queued and any alert is stopped.
            if (!bIsOnRoute) {
                if (m_pCurrentRegion != null) {
                    m_pPendingRegions.add(m_pCurrentRegion);
                }
                m_pCurrentRegion = null;
                stopAlert();
            }
            else {
                // Alerts are checked only for fixes that are on the route.
                checkForAlert(location);
            }
            return bIsOnRoute;
        }
        catch(Exception e) {

        }
        return false;
    }

    /**
     * Pairs start and end markers in the pending list into sub-segments, each stored as
     * "index|level;" entries. For example, markers start,-,end,start on regions 0 to 3 give one
     * sub-segment from region 0 to 2; regions 0 to 2 are then removed and region 3 waits for a
     * later call. All sub-segments go into one request.
     */
    private void submitPendingRegionsSpikes() {
        ArrayList<Cmessage_UpdateInterStopsBumpsRequest.Cgroup_SubSegments> subSegmentsToSubmit = new ArrayList<>();
        int startRegion = -1;
        int lastEnd = -1;
        for (int i=0;i<m_pPendingRegions.size();i++) {
            CSpixeRegion pendingRegion = m_pPendingRegions.get(i);
            // An end marker with no open start still counts for lastEnd, so that region is removed
            // without being sent.
            if (pendingRegion.m_bEndSegmentMarker) {
                lastEnd = i;
                // A region marked both start and end forms a sub-segment of one region.
                if (pendingRegion.m_bStartSegmentMarker) {
                    startRegion = i;
                }
                if (startRegion>=0) {

                    String levelsToStore = "";
                    for (int j = startRegion; j <= i; j++) {
                        CSpixeRegion region = m_pPendingRegions.get(j);
                        // The high-res threshold is converted by the region itself so it can be
                        // compared with its low-res maximum.
                        if (region.getMaxLowResSpixeLevel() > region.spixeLevelToLowerRes(m_MinSpixeLevel)) {
                            levelsToStore += String.format(Locale.US, "%d|%d;", region.m_IndexOnTrail, region.getMaxLowResSpixeLevel());
                        }
                    }
                    // With no region above the threshold, the placeholder "0|0;" still sends the
                    // sub-segment, marking it as travelled with no bumps.
                    if (levelsToStore.length() == 0) {
                        levelsToStore = "0|0;";
                    }
                    if (levelsToStore.length() > 0) {
                        Cmessage_UpdateInterStopsBumpsRequest.Cgroup_SubSegments subSegment = new Cmessage_UpdateInterStopsBumpsRequest.Cgroup_SubSegments();
                        // Trail index range from the start and end regions; both stop IDs come
                        // from the start region's segment info.
                        subSegment.setFirstIndexOnTrail(m_pPendingRegions.get(startRegion).m_IndexOnTrail);
                        subSegment.setLastIndexOnTrail(m_pPendingRegions.get(i).m_IndexOnTrail);
                        subSegment.setFirstStopGTFSID(m_pPendingRegions.get(startRegion).m_pSegmentInfo.getFirstStopGTFSID());
                        subSegment.setNextStopGTFSID(m_pPendingRegions.get(startRegion).m_pSegmentInfo.getNextStopGTFSID());
                        subSegment.setBumpsLevels(levelsToStore);
                        subSegmentsToSubmit.add(subSegment);
                    }
                    startRegion = -1;
                }
            }
            else if (pendingRegion.m_bStartSegmentMarker) {
                startRegion = i;
            }
        }
        // Removes everything up to and including the last end marker, going backwards so indices
        // do not shift; with no end marker lastEnd is -1 and nothing is removed.
        for (int i=lastEnd;i>=0;i--) {
            m_pPendingRegions.remove(i);
        }
        if (subSegmentsToSubmit.size() > 0) {
            Cmessage_UpdateInterStopsBumpsRequest fix = new Cmessage_UpdateInterStopsBumpsRequest();
            Cgroup_SubSegments[] allocated = fix.allocateSubSegments(subSegmentsToSubmit.size());
            for (int i=0;i<subSegmentsToSubmit.size();i++) {
                allocated[i] = subSegmentsToSubmit.get(i);
            }
            // Both callbacks are empty, so a failed request is not retried and the removed regions
            // are lost.
            RemoteData.submitFIXRequest(new CServerFEDelegate() {
                @Override
                public void onServerResponse(CServerFE sender, CDictionary operation, Cmessage_Base response) throws JSONException {

                }

                @Override
                public void onServerRequestFailed(CServerFE sender, CDictionary operation) {

                }
            },fix);

        }
    }

    /**
     * Acts only when forced or when more than MIN_PENDING_REGIONS_FOR_REDUNDANTS regions are
     * pending. It sets the threshold once per segment, marks runs of consecutive trail indices
     * with start and end markers, drops weak regions that are not boundaries, and submits when
     * forced or when enough regions remain.
     */
    private void removeRedundantPendingRegions(boolean forceRemove) {
        if (m_pPendingRegions.size() == 0) {
            return;
        }
        if (CWhereBusApp.DebugMode()) {
            String fmt = "removeRedundantPendingRegions - start size = %d";
            String msg = String.format(Locale.US, fmt, m_pPendingRegions.size());
            Log.d(TAG, msg);
        }

        if (m_pPendingRegions.size() > ConstAndGlobals.MIN_PENDING_REGIONS_FOR_REDUNDANTS || forceRemove) {
            // Threshold is mean plus standard deviation of the regions' high-res maxima. For
            // example, 2, 4 and 6 give mean 4, variance 8/3, deviation ≈1.63 and threshold ≈5.63,
            // so only the 6 clears it.
            if (m_MinSpixeLevel == 0) {
                // calculate standart deviation
                int sum = 0;
                for (int i = 0; i < m_pPendingRegions.size(); i++) {
                    sum += m_pPendingRegions.get(i).getMaxHighResSpixeLevel();
                }
                double avg = (double) sum / m_pPendingRegions.size();
                double variance = 0;
                for (int i = 0; i < m_pPendingRegions.size(); i++) {
                    double temp = m_pPendingRegions.get(i).getMaxHighResSpixeLevel() - avg;
                    variance += temp * temp;
                }
                variance /= m_pPendingRegions.size();
                double standardDeviation = Math.sqrt(variance);
                m_MinSpixeLevel =  avg + standardDeviation;
                if (CWhereBusApp.DebugMode()) {
                    String fmt = "removeRedundantPendingRegions - avg = %f , sDEV = %f , minSpixeLevel = %f";
                    String msg = String.format(Locale.US, fmt, avg, standardDeviation, m_MinSpixeLevel);
                    Log.d(TAG, msg);
                }

            }

            // Ends as the position just after the earliest end-marked region, or 0 if there is
            // none. Ends at positions 2 and 5 give 3, so marking resumes after the first closed
            // run.
            int startIndex = 0;
            for (int i = m_pPendingRegions.size(); i > 0; i--) {
                if (m_pPendingRegions.get(i - 1).m_bEndSegmentMarker) {
                    startIndex = i;
                }
            }
            // Search for consecutive IDs
            int lastIndexOnTrail = -1;
            int currentRegionStarted = -1;
            // The first region scanned opens a run, and any jump of more than one in trail index
            // closes the run before it and opens another. Indices 7, 8, 9, 12 give start 7, end 9,
            // start 12; repeated indices stay in the same run.
            for (int i = startIndex; i < m_pPendingRegions.size(); i++) {
                if (currentRegionStarted < 0) {
                    currentRegionStarted = m_pPendingRegions.get(i).m_IndexOnTrail;
                    m_pPendingRegions.get(i).m_bStartSegmentMarker = true;
                }
                else if (m_pPendingRegions.get(i).m_IndexOnTrail > lastIndexOnTrail + 1) {
                    m_pPendingRegions.get(i - 1).m_bEndSegmentMarker = true;
                    m_pPendingRegions.get(i).m_bStartSegmentMarker = true;
                    currentRegionStarted = m_pPendingRegions.get(i).m_IndexOnTrail;
                }
                lastIndexOnTrail = m_pPendingRegions.get(i).m_IndexOnTrail;
            }
            // A forced call closes the final run so it can be submitted.
            if (m_pPendingRegions.size() > 0 && forceRemove) {
                m_pPendingRegions.get(m_pPendingRegions.size()-1).m_bEndSegmentMarker = true;
            }
            // Boundary regions are kept whatever their level so each run keeps its first and last
            // trail index; the loop runs backwards so removals do not shift unvisited indices.
            for (int i = m_pPendingRegions.size(); i > 0; i--) {
                CSpixeRegion region = m_pPendingRegions.get(i-1);
                if (region.getMaxHighResSpixeLevel() <= m_MinSpixeLevel && (!region.m_bStartSegmentMarker && !region.m_bEndSegmentMarker)) {
                    m_pPendingRegions.remove(i - 1);
                }
            }
            if (CWhereBusApp.DebugMode()) {
                String fmt = "removeRedundantPendingRegions - end size = %d";
                String msg = String.format(Locale.US, fmt, m_pPendingRegions.size());
                Log.d(TAG, msg);
            }
            if (m_pPendingRegions.size() > ConstAndGlobals.MIN_PENDING_REGIONS_FOR_SUBMIT || forceRemove) {
                submitPendingRegionsSpikes();
                if (CWhereBusApp.DebugMode()) {
                    String fmt = "removeRedundantPendingRegions - after submit = %d";
                    String msg = String.format(Locale.US, fmt, m_pPendingRegions.size());
                    Log.d(TAG, msg);
                }
            }
        }

    }

    /**
     * Samples reach the current region only while monitoring, while a region is open and while
     * events are not being ignored; exceptions are swallowed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (m_pCurrentRegion != null && !m_bIgnoreAccelerometerEvents && m_bMonitoring) {
                if (event.sensor.getType() == ACCELEROMETER_SENSORE_TO_USE) {
                    // Once 10 seconds have passed since the last touch, the flag is cleared below,
                    // so the time is not checked again until the next touch.
                    if (m_bScreenTouched && m_LastScreenTouchTime.getTime() > (new Date()).getTime() - 10000) {
                        // don't count correct sensorEvents immidietly after touching the screen
                        return;
                    }
                    m_bScreenTouched = false;
                    m_pCurrentRegion.calcSpikesForEvent(event, m_pStartValues, m_pEndValues);
                }
            }
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Registers the listener only when no SensorManager is held, so repeated enable calls while on
     * the route keep a single registration and keep the sample arrays. Disabling sets the ignore
     * flag first and then unregisters.
     */
    private void enableAccelerometer(boolean bEnable) {
        if (bEnable) {
            m_bIgnoreAccelerometerEvents = false;
            if (m_pSensorManager == null) {
                m_pSensorManager = (SensorManager) m_pActivity.getSystemService(Context.SENSOR_SERVICE);
                m_pAccelerometer = m_pSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                m_pSensorManager.registerListener(this, m_pAccelerometer, SensorManager.SENSOR_DELAY_UI);
                m_pStartValues = new Float[]{null, null, null};
                m_pEndValues = new Float[]{null, null, null};
            }
        }
        else {
            m_bIgnoreAccelerometerEvents = true;
            if (m_pSensorManager != null) {
                m_pSensorManager.unregisterListener(this);
                m_pSensorManager = null;
                m_pAccelerometer = null;
            }
        }
    }

    /**
     * Called once per GPS fix; the accelerometer stays on only while fixes are on the route.
     */
    public void pollForLocation(final CLLocation location) {
        try {
            if (m_bMonitoring) {
                if (onNewGPSLocation(location)) {
                    enableAccelerometer(true);
                }
                else {
                    enableAccelerometer(false);
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Monitoring starts only when the response of type 1241 arrives and contains a parameter group
     * with spixe mode 0; otherwise it stays off. A failed request is ignored.
     */
    public void startMonitoring() {
        try {
            if (!m_bMonitoring) {
                Cmessage_GetSpixeParamsRequest fix = new Cmessage_GetSpixeParamsRequest();
                RemoteData.submitFIXRequest(new CServerFEDelegate() {
                    @Override
                    public void onServerResponse(CServerFE sender, CDictionary operation, Cmessage_Base response) throws JSONException {
                        try {
                            if (response != null && response.header().getMsgType().intValue() == 1241) {
                                Cmessage_GetSpixeParamsResponse Fix = (Cmessage_GetSpixeParamsResponse) response;
                                m_pRegionParams = null;
                                Cgroup_RegionParams[] params = Fix.getRegionParams();
                                if (params != null) {
                                    for (int i=0;i<params.length;i++) {
                                        if (params[i].getSpixeMode().intValue() == 0) {
                                            m_pRegionParams = params[i];
                                            break;
                                        }
                                    }
                                    if (m_pRegionParams != null) {
                                        m_pCurrentRegion = null;
                                        m_StartTime = new Date();
                                        m_bMonitoring = true;
                                        // Samples stay ignored until the first on-route fix
                                        // enables the accelerometer. Setting the touch time to the
                                        // start time drops the first 10 seconds of samples.
                                        m_bIgnoreAccelerometerEvents = true;
                                        m_LastScreenTouchTime = m_StartTime;
                                        m_bScreenTouched = true;
                                        // The server minimum replaces the default; for example 18
                                        // km/h becomes 5 m/s.
                                        if (m_pRegionParams.getSpixeMinSpeedKPH() != null) {
                                            m_MinSpeedAllowed = KPHtoMPS(m_pRegionParams.getSpixeMinSpeedKPH());
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) {

                        }
                    }

                    @Override
                    public void onServerRequestFailed(CServerFE sender, CDictionary operation) {

                    }
                },fix);
            }
        }
        catch (Exception e) {

        }
    }

    public void stopMonitoring() {
        try {
            if (m_bMonitoring) {
                // Forced flush runs before the list is replaced; the open region is not queued
                // first, so its samples are dropped.
                removeRedundantPendingRegions(true);
                m_pPendingRegions = new ArrayList<CSpixeRegion>();
                m_pRegionParams = null;
                m_bMonitoring = false;
                enableAccelerometer(false);
                m_pCurrentRegion = null;
            }
            // Runs even when not monitoring, so any playing alert is always stopped.
            stopAlert();
        }
        catch (Exception e) {

        }
    }

    public boolean isMonitoring() {
        return m_bMonitoring;
    }

    public void onScreenTouched() {
        try {
            if (m_bMonitoring) {
                // Throw out the last 5 seconds of data, since touching the screen may have caused spikes.
                removeLastPendingRegions(5);
                m_LastScreenTouchTime = new Date();
                m_bScreenTouched = true;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Removes pending regions whose time is later than now minus the given seconds,
     * boundary-marked ones included. With 5, everything from the last 5000 ms goes; the loop runs
     * backwards so removals do not shift unvisited indices.
     */
    private void removeLastPendingRegions(int seconds) {
        Date currentTime = new Date();
        for (int i=m_pPendingRegions.size();i>0;i--) {
            if (m_pPendingRegions.get(i-1).m_pRegionTime.getTime() > currentTime.getTime() - seconds*1000) {
                m_pPendingRegions.remove(i-1);
            }
        }
    }

    /**
     * Reads the settings once unless forced. Defaults are alerts off, minimum level 1, minimum
     * speed 20 km/h and 10 seconds ahead; because checkForAlert passes false, later changes apply
     * only after a forced call.
     */
    public void ensurePreferences(boolean forceEnsure) {
        if (!m_bHavePreferences || forceEnsure) {
            SharedPreferences pPrefs = PreferenceManager.getDefaultSharedPreferences(m_pActivity);
            m_bAlertsEnabled = pPrefs.getBoolean(m_pActivity.getString(R.string.enable_spixe_alerts_key), false);
            m_MinLevelForAlert = pPrefs.getInt(m_pActivity.getString(R.string.min_spixe_level_for_alert_key), 1);
            m_MinSpeedForAlert = pPrefs.getInt(m_pActivity.getString(R.string.min_speed_for_alert_key), 20);
            m_SecondsAheadForAlert = pPrefs.getInt(m_pActivity.getString(R.string.seconds_ahead_for_alert_key), 10);
            m_bHavePreferences = true;
        }

    }
    /**
     * Flushes pending regions of the previous segment with their old markers before anything else.
     * A segment with no origin returns null and leaves the previous trail in place; a bad bumps
     * string throws inside extructBumps and also returns null, after the new coordinates are
     * already set.
     */
    public ArrayList<CLLocation> setCurrentSegment(Cmessage_GetInterStopsBumpsResponse segment) {
        try {
            removeRedundantPendingRegions(true);
            if (segment != null && segment.getLatitudeFrom() != null && segment.getLongitudeFrom() != null) {
                m_pPendingRegions = new ArrayList<CSpixeRegion>();
                m_pCurrentSegment = segment;
                m_pCurrentSegmentCoords = new ArrayList<CLLocation>();
                // Points are rebuilt from the origin plus the latitude and longitude difference
                // lists.
                CVoiceDirectionsHandler.diffsToCoords(new CLLocation(segment.getLatitudeFrom(), segment.getLongitudeFrom()), segment.getLatitudeDiffs(), segment.getLongitudeDiffs(), m_pCurrentSegmentCoords);
                m_LastIndexOnTrail = 0;
                m_MinSpixeLevel = 0;
                m_pCurrentRegion = null;
                m_NextBumpIndexOnTrail = 0;
                extructBumps(m_pCurrentSegment, m_pCurrentSegmentCoords);
                return m_pCurrentSegmentCoords;
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Parses the same "index|level;" format that submitPendingRegionsSpikes sends. For example
     * "12|3;40|5;" sets level 3 on point 12 and level 5 on point 40. Out-of-range indices and
     * levels of 0 or less are skipped, and a non-numeric part throws NumberFormatException.
     */
    private void extructBumps(Cmessage_GetInterStopsBumpsResponse segment, ArrayList<CLLocation> segmentCoords) {
        if (segment.getBumpsLevels() != null && segment.getBumpsLevels().length() > 0) {
            String[] tuples = segment.getBumpsLevels().split(";");
            for (int i=0;i<tuples.length;i++) {
                String tuple = tuples[i];
                if (tuple.length() > 0) {
                    String[] indexAndLevel = tuple.split("\\|");
                    if (indexAndLevel.length >= 2) {
                        int indexOnTrail = Integer.parseInt(indexAndLevel[0]);
                        int bumpLevel = Integer.parseInt(indexAndLevel[1]);
                        if (indexOnTrail >= 0 && indexOnTrail < segmentCoords.size() && bumpLevel> 0) {
                            segmentCoords.get(indexOnTrail).m_LowResSpixeLevel = bumpLevel;
                            if (CWhereBusApp.DebugMode()) {
                                String fmt = "bump level %d on index %d";
                                String msg = String.format(Locale.US, fmt, bumpLevel, indexOnTrail);
                                Log.d(TAG, msg);
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkForAlert(CLLocation location) {
        ensurePreferences(false);
        int nearestBumpLevel = 0;
        // Only with alerts enabled both app-wide and in preferences, and at or above the minimum
        // alert speed; every other case falls through to stopAlert.
        if (CWhereBusApp.isBumpAlertsEnabled() && m_bAlertsEnabled && location.hasSpeed() && location.getSpeed() >= KPHtoMPS(m_MinSpeedForAlert)) {
            // Searches again only after the position has passed the bump found last; the search
            // starts at the current index, so a bump exactly there is found but not alerted on.
            if (m_NextBumpIndexOnTrail >= 0 && m_NextBumpIndexOnTrail < m_LastIndexOnTrail) {
                // First find next bump
                m_NextBumpIndexOnTrail = -1;
                for (int i=m_LastIndexOnTrail;i<m_pCurrentSegmentCoords.size();i++) {
                    if (m_pCurrentSegmentCoords.get(i).m_LowResSpixeLevel >= m_MinLevelForAlert) {
                        m_NextBumpIndexOnTrail = i;
                        nearestBumpLevel = m_pCurrentSegmentCoords.get(i).m_LowResSpixeLevel;
                        if (CWhereBusApp.DebugMode()) {
                            String fmt = "found bump level %d on index %d";
                            String msg = String.format(Locale.US, fmt, m_pCurrentSegmentCoords.get(i).m_LowResSpixeLevel, i);
                            Log.d(TAG, msg);
                        }
                        break;
                    }
                }
            }
            if (m_NextBumpIndexOnTrail > m_LastIndexOnTrail) {
                nearestBumpLevel = m_pCurrentSegmentCoords.get(m_NextBumpIndexOnTrail).m_LowResSpixeLevel;
                // First a quick test: the straight-line distance from the current index to the
                // bump, divided by speed, must fall between 1 and m_SecondsAheadForAlert. For
                // example, 100 at speed 10 gives 10, which the default of 10 still allows.
                float alertAirDistance = m_pCurrentSegmentCoords.get(m_LastIndexOnTrail).distanceTo(m_pCurrentSegmentCoords.get(m_NextBumpIndexOnTrail));
                float alertAirTime = alertAirDistance / location.getSpeed();
                if (CWhereBusApp.DebugMode()) {
                    String fmt = "air distance for alert = %f time for alert  = %f";
                    String msg = String.format(Locale.US, fmt, alertAirDistance, alertAirTime);
                    Log.d(TAG, msg);
                }
                if (alertAirTime > 1 && alertAirTime <= m_SecondsAheadForAlert) {
                    // The distance along the trail decides the alert. For example, 120 at speed 10
                    // gives 12, so startAlert gets 15 - 12 = 3.
                    float distanceFromStartToAlert = CLocationHandler.calcDistanceBetweenTrailIndexes(m_pCurrentSegmentCoords, m_LastIndexOnTrail, m_NextBumpIndexOnTrail, 100000000);
                    float alertRealTime = distanceFromStartToAlert / location.getSpeed();
                    if (CWhereBusApp.DebugMode()) {
                        String fmt = "real distance for alert = %f time for alert  = %f";
                        String msg = String.format(Locale.US, fmt, distanceFromStartToAlert, alertRealTime);
                        Log.d(TAG, msg);
                    }
                    if (alertRealTime > 1 && alertRealTime < 15) {
                        startAlert(15 - alertRealTime, nearestBumpLevel);
                        return;
                    }
                }
            }
        }
        // Reached on every path that does not start an alert, so the sound stops as soon as the
        // conditions lapse.
        stopAlert();
    }

    /**
     * Starts the clip only when it is not already playing, so repeated calls while it plays leave
     * it alone.
     */
    public void startAlert(float timeOfSoundSeconds, float nearestBumpSpixeLevel) {
        if (m_pMediaPlayer == null) {
            m_pMediaPlayer = MediaPlayer.create(m_pActivity, R.raw.spixe_alert);
        }
        if (!m_pMediaPlayer.isPlaying()) {
            m_pMediaPlayer.release();
            m_pMediaPlayer = MediaPlayer.create(m_pActivity, R.raw.spixe_alert);
            // Volume is 0.5 plus 0.05 per level; level 4 gives 0.7 and level 10 gives 1.0.
            float volume = (float)(0.5 + nearestBumpSpixeLevel*0.5/10);
            m_pMediaPlayer.setVolume(volume, volume);
            // Starts one second before timeOfSoundSeconds into the clip, never before 0. An input
            // of 3 seeks to 2000 ms, so a nearer bump starts later in the clip.
            m_pMediaPlayer.seekTo((int)(Math.max(timeOfSoundSeconds - 1, 0) * 1000));
            m_pMediaPlayer.start();
            m_bAlertActive = true;
        }
    }

    /**
     * With no player, it only clears the flag.
     */
    public void stopAlert() {
        if (m_pMediaPlayer != null) {
            m_pMediaPlayer.stop();
            m_pMediaPlayer.release();
            m_pMediaPlayer = null;
        }
        m_bAlertActive = false;
    }

    private double KPHtoMPS(double KPH) {
        // For example 36 km/h * 1000 / 3600 = 10 m/s.
        return  KPH*1000/3600.0;
    }
}
