package il.co.ralvirex.WhereBus.general;

import androidx.preference.PreferenceManager;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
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
import org.json.JSONObject;

public class CVoiceDirectionsHandler {

    private final CRalvirexActivity m_pActivity;
    /**
     * Bit set of distance bands already announced for the current speed camera.
     */
    private int m_LastSpeedCameraNotificationsFlags;
    private String m_pVehicleRef;

    private Date m_pLastSpeedCameraNotificationTime;

    private CRouteForMap m_pMapRoute;
    private ArrayList<CRouteForMap.CMapStop> m_pRouteStops;
    private CRouteForMap.CMapStop m_pPrevNextStop;

    private CNavigationRoute m_pCurrentNavigationRoute;
    /**
     * Entries hold a trail index and the time it was reached, oldest first, pruned after 5
     * minutes.
     */
    private ArrayList<CDictionary> m_pTrailIndexesBackLog;
    private Integer m_UserGender;

    class CNavigationRoutePlayParams {
        public int m_LastDirectionsStepIndex;
        public int m_LastIndexOnTrailForVoiceDirections;
        public int m_LastStepNotificationsFlagsIndex;
        public int m_LastStepNotificationsFlags;
        public int m_LastContinueStep;
        public int m_LastContinueDirection;
        public int m_LastDepartStep;
        public int m_LastDepartDirectionBearing;

        public CNavigationRoutePlayParams(){
        }

        /**
         * Every field returns to 0 except the trail index, which restarts at 1.
         */
        public void restAll() {
            m_LastDirectionsStepIndex =0;
            m_LastIndexOnTrailForVoiceDirections =1;
            m_LastStepNotificationsFlagsIndex=0;
            m_LastStepNotificationsFlags=0;
            m_LastContinueStep=0;
            m_LastContinueDirection=0;
            m_LastDepartStep=0;
            m_LastDepartDirectionBearing =0;
        }
    }
    /**
     * Returns true only when the preference for a known resource ID is off. Preferences default to
     * on, and unknown IDs count as enabled.
     */
    private boolean isVoiceDirectionTypeDisabled(int stringResourceID){
        boolean playVoice = false;
        switch (stringResourceID){
            case R.string.next_stop_title:
                playVoice= PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_next_stop_key),true);
                break;
            case R.string.voice_directions_dropoff_only:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_dropoff_only_key),true);
                break;
            case R.string.voice_directions_estimated_time_at_last_stop:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_estimated_time_at_last_stop_key),true);
                break;
            case R.string.voice_directions_in_about_100_meters:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_100_meters_key),true);
                break;
            case R.string.voice_directions_in_about_1500_meters:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_1500_meters_key),true);
                break;
            case R.string.voice_directions_in_about_1_km:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_1_km_key),true);
                break;
            case R.string.voice_directions_in_about_200_meters:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_200_meters_key),true);
                break;
            case R.string.voice_directions_in_about_500_meters:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_500_meters_key),true);
                break;
            case R.string.voice_directions_next_bus:
                // Next-bus notices also need the "driverNextBusNotificationsEnabled" local flag,
                // which defaults to off.
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_next_bus_key),true)
                        && CWhereBusApp.localStorageGetItem("driverNextBusNotificationsEnabled",false);
                break;
            case R.string.voice_directions_pickup_only:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_pickup_only_key),true);
                break;
            case R.string.voice_directions_speed_camera_ahead:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_speed_camera_key),true);
                break;
            case R.string.voice_directions_street_names:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_street_names_key),true);
                break;
            default:
                return false;
        }
        return !playVoice;
    }
    public void playVoiceDirections(CLLocation pCurLocation,ArrayList<JSONObject> pSpeedCameras) {
        if (!playNavigationStartedNotification())
            return;
        Date pCurrentTime=new Date();
        CNavigationRoute pCurrentNavigation=m_pCurrentNavigationRoute;
        // Without a current route, the main route is used.
        if (m_pCurrentNavigationRoute == null) {
            pCurrentNavigation=getMainNavigationRoute();
        }
        CNavigationRoutePlayParams pPlayParams=pCurrentNavigation.m_pPlayNavigationParams;
        // Nothing is played when there are no steps or when the step index has passed the last
        // step.
        if (pCurrentNavigation.m_pNavigationSteps == null || pCurrentNavigation.m_pNavigationSteps.size() == 0 || pPlayParams.m_LastDirectionsStepIndex >= pCurrentNavigation.m_pNavigationSteps.size()) {
            return;//could not get directions
        }
        // The copy is made once per route and reused on later calls. In debug mode each step JSON
        // also gains a "stepNumber" field.
        if (pCurrentNavigation.m_pRouteCoordsForVoiceDirections == null) {
            //copy trail coords for voice directions.
            String debugInfo="{steps:[";

            pCurrentNavigation.m_pRouteCoordsForVoiceDirections = new ArrayList<CLLocation>();
            for (int i = 0; i < pCurrentNavigation.m_pTrailCoords.size(); i++) {
                pCurrentNavigation.m_pRouteCoordsForVoiceDirections.add(pCurrentNavigation.m_pTrailCoords.get(i));
            }
            if (CWhereBusApp.DebugMode()) {
                for (int i = 0; i < pCurrentNavigation.m_pNavigationSteps.size(); i++) {
                    try {
                        pCurrentNavigation.m_pNavigationSteps.get(i).put("stepNumber", i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    debugInfo += pCurrentNavigation.m_pNavigationSteps.get(i).toString()+",";
                }
            }
            if (CWhereBusApp.DebugMode()) {
                debugInfo+="{}]}";
            }
        }
        // The index starts at 1 after restAll, so the copied trail needs at least two points or
        // get throws.
        CLLocation lastLocationOnRouteForDirections = pCurrentNavigation.m_pRouteCoordsForVoiceDirections.get(pPlayParams.m_LastIndexOnTrailForVoiceDirections);
        float distaceFromLastDirectionLocation = lastLocationOnRouteForDirections.distanceTo(pCurLocation);
        // Movements of 15 m or less from the last point used do nothing, which limits how often
        // the nearest trail index is searched.
        if (distaceFromLastDirectionLocation > 15.0f) {//we are more than 15 meters away from last point used for voice directions.
            //check if we reached next step.
            int newIndexInRouteForVoiceDirections= findNearestIndexOnRoute(pCurrentNavigation.m_pTrailCoords, pPlayParams.m_LastIndexOnTrailForVoiceDirections, pCurLocation, null);
            if (pCurrentNavigation.equals(getMainNavigationRoute())) {
                addTrailIndexesBackLogEntry(newIndexInRouteForVoiceDirections);
            }
            //if distance from last location used for voice directions is more than 15 meter, just check if we reached new step and if so play voice directions.
            pPlayParams.m_LastIndexOnTrailForVoiceDirections = newIndexInRouteForVoiceDirections;
            String voiceDirectionText = getVoiceDirectionsText(pCurrentNavigation,pPlayParams,pCurLocation,true,true);
                // Speed cameras are considered only when no direction text was produced this
                // round, so directions take priority.
                if (voiceDirectionText == null || voiceDirectionText.length()==0) {
                    // Camera notices run at most once every 10000 ms, only on the main route, and
                    // only when a camera list is given.
                    if ((m_pLastSpeedCameraNotificationTime==null || (pCurrentTime.getTime()- m_pLastSpeedCameraNotificationTime.getTime())>10000) && pCurrentNavigation.equals(getMainNavigationRoute()) && pSpeedCameras!= null)
                    {
                        for (int i=0;i<pSpeedCameras.size();i++){
                            JSONObject pSpeedCamera=pSpeedCameras.get(i);
                            int speedCameraIndexOnTrail=pSpeedCamera.optInt("indexOnTrail",-1);
                            // Only the first camera in list order with an index ahead of the
                            // current one is handled, because of the break below. Cameras without
                            // "indexOnTrail" get -1 and are never ahead.
                            if (speedCameraIndexOnTrail > newIndexInRouteForVoiceDirections){
                                // The 10 second throttle restarts whenever a camera ahead is
                                // found, even when nothing ends up being spoken.
                                m_pLastSpeedCameraNotificationTime=pCurrentTime;

                                float distanceToSpeedCamera=CLocationHandler.calcDistanceBetweenTrailIndexes(pCurrentNavigation.m_pTrailCoords,newIndexInRouteForVoiceDirections,speedCameraIndexOnTrail,1500f);
                                if (distanceToSpeedCamera<1500) {
                                    int lastSpeedCameraNotificationsFlagsCopy=m_LastSpeedCameraNotificationsFlags;
                                    boolean speedCameraVoiceDirDisabled=isVoiceDirectionTypeDisabled(R.string.voice_directions_speed_camera_ahead);
                                    String sDistanceToSpeedCamera;
                                    // m_UserGender must be set before a camera notice. The value 1
                                    // picks the male wording and any other value the female
                                    // wording.
                                    if (m_UserGender==1)
                                        sDistanceToSpeedCamera=m_pActivity.getString(R.string.voice_directions_speed_camera_ahead_male)+" ";
                                    else
                                        sDistanceToSpeedCamera=m_pActivity.getString(R.string.voice_directions_speed_camera_ahead_female)+" ";
                                    // Distance bands, checked nearest first: bit 2 under 100 m, 4
                                    // under 200 m, 8 under 500 m, 16 under 1 km, 32 under 1500 m.
                                    // Each band is announced once per approach. A band whose bit
                                    // is already set falls through to the next wider band whose
                                    // bit is clear. For example, at 150 m with bit 4 set and bit 8
                                    // clear, the 500 m phrase is chosen.
                                    if (distanceToSpeedCamera<100.0f && ((m_LastSpeedCameraNotificationsFlags&2)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_100_meters);
                                        m_LastSpeedCameraNotificationsFlags|=2;
                                        // The notice is muted if speed camera notices are off or
                                        // if this band's distance phrase is off.
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_100_meters);

                                    }else if (distanceToSpeedCamera<200.0f && ((m_LastSpeedCameraNotificationsFlags&4)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_200_meters);
                                        m_LastSpeedCameraNotificationsFlags|=4;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_200_meters);
                                    }else if (distanceToSpeedCamera<500.0f && ((m_LastSpeedCameraNotificationsFlags&8)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_500_meters);
                                        m_LastSpeedCameraNotificationsFlags|=8;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_500_meters);

                                    }else if (distanceToSpeedCamera<1000.0f && ((m_LastSpeedCameraNotificationsFlags&16)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_1_km);
                                        m_LastSpeedCameraNotificationsFlags|=16;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_1_km);
                                    }else if (distanceToSpeedCamera<1500.0f && ((m_LastSpeedCameraNotificationsFlags&32)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_1500_meters);
                                        m_LastSpeedCameraNotificationsFlags|=32;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_1500_meters);
                                    }
                                    // Speak only when a new band bit was set in this pass. A
                                    // disabled band still sets its bit, so it is not retried, and
                                    // speak receives the disabled flag.
                                    if (lastSpeedCameraNotificationsFlagsCopy!=m_LastSpeedCameraNotificationsFlags) {
                                        speak(sDistanceToSpeedCamera, speedCameraVoiceDirDisabled, true, false, 0);
                                    }
                                }else {
                                    // Once the camera is 1500 m or more along the trail, all band
                                    // bits are cleared so the next camera gets a fresh set of
                                    // announcements.
                                    m_LastSpeedCameraNotificationsFlags = 0x000;

                                }
                                break;
                            }
                        }

                    }

                }
            }
        }

    /**
     * Returns the time of the first backlog entry whose index is in [n, n+2]. For example, with
     * n=40 and entries 38 and 41, the result is the time of 41. Returns 0 when there is no log, no
     * match, or an entry without an index.
     */
    private long getBackLogTimeForIndex(int nIndexOnRoute) {
        if (m_pTrailIndexesBackLog == null)
            return 0;
        for (int i=0;i<m_pTrailIndexesBackLog.size();i++){
            CDictionary pTrailBackLogEntry=m_pTrailIndexesBackLog.get(i);
            int nEntryIndex=pTrailBackLogEntry.optInt("trailBackLogEntryIndex", -1);
            if (nEntryIndex<0)
                return 0;
            if (nEntryIndex<nIndexOnRoute)
                continue;

            if (nEntryIndex>=nIndexOnRoute && nEntryIndex< nIndexOnRoute+3)
                return pTrailBackLogEntry.optLong("trailBackLogEntryTime", 0);
        }
        return 0;
    }

    private void addTrailIndexesBackLogEntry(int nNewIndexInRouteForVoiceDirections) {
        CDictionary pNewIndexesInRouteForVoiceDirection= new CDictionary();
        Date pCurrentTime=new Date();
        if (m_pTrailIndexesBackLog==null)
            m_pTrailIndexesBackLog=new ArrayList<CDictionary>();
        //remove items older than 5 minutes
        while (m_pTrailIndexesBackLog.size()>0 && m_pTrailIndexesBackLog.get(0).optLong("trailBackLogEntryTime", 0)< pCurrentTime.getTime()-300000)
            m_pTrailIndexesBackLog.remove(0);
        try {
            pNewIndexesInRouteForVoiceDirection.put("trailBackLogEntryIndex",nNewIndexInRouteForVoiceDirections);
            pNewIndexesInRouteForVoiceDirection.put("trailBackLogEntryTime",new Date().getTime());
            m_pTrailIndexesBackLog.add(pNewIndexesInRouteForVoiceDirection);
        } catch (JSONException e) {
        }
    }

    /**
     * Builds the spoken distance to the next step's first trail index, only when that index lies
     * ahead. Any exception, such as a bad step number, yields an empty string.
     */
    private String buildNoInstructionNotification(CNavigationRoute pCurrentNavigation, int curIndexOnTrail, int nextstep) {
        String stepOverOnlyDistanceText="";
        try {
            int nextStepIndex =pCurrentNavigation.m_pNavigationSteps.get(nextstep).optInt("stepFirstIndexOnTrail",-1);
            if (nextStepIndex > curIndexOnTrail) {
                // The limit is far above any trail length, so the distance is effectively
                // uncapped. Rounding works like this: 1249 m gives (1299/100)*100 = 1200 m, and
                // 2500 m gives (3000/1000) = 3 km. Distances under 100 m produce no text.
                int nDistaceToIndex= (int)CLocationHandler.calcDistanceBetweenTrailIndexes(pCurrentNavigation.m_pRouteCoordsForVoiceDirections,curIndexOnTrail,nextStepIndex,100000000f);
                if (nDistaceToIndex>=100 && nDistaceToIndex<=2000)
                    stepOverOnlyDistanceText=String.format(Locale.US,m_pActivity.getString(R.string.voice_directions_distance_meters),((nDistaceToIndex+50)/100)*100);
                else if (nDistaceToIndex>2000)
                    stepOverOnlyDistanceText=String.format(Locale.US,m_pActivity.getString(R.string.voice_directions_distance_kilometers),(nDistaceToIndex+500)/1000);
            }
        } catch (Exception ignored) {

        }
        return stepOverOnlyDistanceText;
    }


    private void fetchAndPlayArrivalTimeToLastStop(final CLLocation curLocation,final int currentIndexOnTrail) {
        // When both last-stop time and next-bus notices are off, no request is sent.
        if (isVoiceDirectionTypeDisabled(R.string.voice_directions_estimated_time_at_last_stop) && isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus))
            return;

        CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest pBusFinderRequest = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
        pBusFinderRequest.setAllDetailsResponse(true);
        pBusFinderRequest.setHoursAhead(4);
        pBusFinderRequest.setWithLastBusInfo(true);
        pBusFinderRequest.setRegionCode(CWhereBusApp.getCurrentRegionCode());
        pBusFinderRequest.setWithBusIndexOnTrail(true);

        if (curLocation != null) {
            pBusFinderRequest.setLongitude(curLocation.getLongitude());
            pBusFinderRequest.setLatitude(curLocation.getLatitude());
            if (isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus)) {
                // Query flag 1 and the vehicle ref are sent only when a location is known and
                // next-bus notices are off.
                pBusFinderRequest.setQueryFlags(1);
                if (m_pVehicleRef != null) {
                    pBusFinderRequest.setVehicleRef(m_pVehicleRef);
                }
            }
        }

        // Slot 0 holds the last-stop query and slot 1 the current-stop query. Either slot stays
        // null when its notice type is off.
        CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses pNextBuses[] = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[2];

        // m_pRouteStops must not be empty, or get throws.
        final CRouteForMap.CMapStop pLastStop = m_pRouteStops.get(m_pRouteStops.size() - 1);
        if (!isVoiceDirectionTypeDisabled(R.string.voice_directions_estimated_time_at_last_stop)) {
            CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses pNextBusTimeForLastStopRequest = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
            pNextBusTimeForLastStopRequest.setFileLevelGTFSID(m_pMapRoute.getFileLevelGTFSID());
            pNextBusTimeForLastStopRequest.setRouteGTFSID(m_pMapRoute.getRouteGTFSID());
            pNextBusTimeForLastStopRequest.setStationGTFSID(pLastStop.getGTFSStopID());
            pNextBuses[0] = pNextBusTimeForLastStopRequest;
        }
        CRouteForMap.CMapStop finalCurrentStop=null;
        if (!isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus) && m_pPrevNextStop != null) {
            CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses pNextBusTimeForCurrentStopRequest = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
            pNextBusTimeForCurrentStopRequest.setFileLevelGTFSID(m_pMapRoute.getFileLevelGTFSID());
            pNextBusTimeForCurrentStopRequest.setRouteGTFSID(m_pMapRoute.getRouteGTFSID());
            pNextBusTimeForCurrentStopRequest.setStationGTFSID(m_pPrevNextStop.getGTFSStopID());
            pNextBuses[1] = pNextBusTimeForCurrentStopRequest;
            // GTFS sequence numbers are 1-based list positions, so sequence 5 maps to index 4.
            finalCurrentStop= m_pRouteStops.get(m_pPrevNextStop.getGTFSSeq() - 1);
        }
        pBusFinderRequest.setNextBuses(pNextBuses);
        // The anonymous delegate can capture only an effectively final copy.
        final CRouteForMap.CMapStop finalCurrentStop1 = finalCurrentStop;
        RemoteData.submitFIXRequest(new CServerFEDelegate() {
            @Override
            public void onServerResponse(CServerFE fe, CDictionary params, CTrailcorderFIX.Cmessage_Base pMessage) {
                if (pMessage != null) {
                    // Only message type 1104 is handled, as a next-bus response. Other replies are
                    // ignored.
                    if (pMessage.header().getMsgType() == 1104) {
                        onGetNextBusTimeResponse((CTrailcorderFIX.Cmessage_GetNextBusTimeResponse) pMessage, pLastStop, finalCurrentStop1, currentIndexOnTrail);
                    }
                }
            }

            @Override
            public void onServerRequestFailed(CServerFE fe, CDictionary params) {

            }
        }, pBusFinderRequest);
    }

}
