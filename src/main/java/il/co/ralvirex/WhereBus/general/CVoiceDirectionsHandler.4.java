package il.co.ralvirex.WhereBus.general;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns route progress and next-bus server responses into on-screen direction text, lane arrows
 * and spoken announcements.
 */
public class CVoiceDirectionsHandler {
    private final CRalvirexActivity m_pActivity;

    private boolean m_bVoiceDirectionsEnabled;

    private TextView m_pRouteDirectionsTextView;
    private LinearLayout m_pNavDirectionArrowsLayout;

    private ImageView m_pRouteDirectionsArrowIconView;
    private long m_LastDirectionsDisplayDuration;
    private Date m_LastDirectionsDisplayTime;
    private boolean m_bVoiceDirectionsOff;
    private int m_LastArrowID;
    private int m_ArrowResID;
    private int m_SpeakCount;

    private boolean m_bTTSInitialized;
    private boolean m_bUseAndroidTTS;
    private boolean m_bUseHebrewDirections;
    private int m_LastAudioFileSeq;
    private int m_LastDirectionsFontSize;
    private final RelativeLayout m_pRouteDirectionsTextLayout;
    private boolean m_bDirectionsTextLayoutVisible;
    /**
     * Vehicle seen at the next stop that has not yet been confirmed; it becomes m_pVehicleRef
     * after repeated matching sightings.
     */
    private String m_pCandidateVehicleRef;
    private int m_CandidateVehicleRefCount;
    /**
     * Vehicle the rider is taken to be on; while null, no arrival time at the start stop is
     * announced from the full lookup.
     */
    private String m_pVehicleRef;

    /**
     * Handles a next-bus response. Depending on the enabled announcement types, it says how many
     * minutes until the next bus reaches pNextBusStop and when the locked vehicle reaches
     * pStartStop. Only entries with an index on trail of at most MaxIndexOnTrail count.
     */
    private void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse response, CRouteForMap.CMapStop pStartStop, CRouteForMap.CMapStop pNextBusStop, int MaxIndexOnTrail) {
        if(isVoiceDirectionTypeDisabled(R.string.voice_directions_estimated_time_at_last_stop) && isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus)) {
            return;
        }
        // With next-bus announcements off, only the arrival time of the already locked vehicle is
        // spoken, and no vehicle is ever locked here.
        if(isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus)) {
            // we only need to say the estimated time of arrival at the last stop
            if(pStartStop == null || m_pVehicleRef == null) {
                return;
            }
            Date CurrentTime = new Date();
            if(response.getNextBuses() != null && response.getNextBuses().length > 0) {
                for(int i=0; i < response.getNextBuses().length; i++) {
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses StopBusEntry = response.getNextBuses()[i];
                    if(StopBusEntry != null && StopBusEntry.getStationGTFSID().equals(pStartStop.getGTFSStopID())) {
                        if(StopBusEntry.getVehicleRef() != null && StopBusEntry.getVehicleRef().equals(m_pVehicleRef)) {
                            if (StopBusEntry.getNextBusTime() != null && StopBusEntry.getNextBusTime().getTime() > CurrentTime.getTime()) {
                                // Speaks once for every entry that matches both the stop and the
                                // vehicle and whose time is still ahead.
                                playEstimatedArrivalTime(StopBusEntry.getNextBusTime(), m_pActivity.getString(R.string.voice_directions_estimated_time_at_last_stop));
                            }
                        }
                    }
                }
            }
        }
        else {
            try {
                Date CurrentTime = new Date();

                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses PotentialNextBusEntry = null;
                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses RelevantNextBusEntry = null;
                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses StopBusEntry = null;

                if (response.getNextBuses() != null && response.getNextBuses().length > 0) {
                    // Sorts in place by index on trail, highest first, so the vehicle furthest
                    // along is met before the ones behind it.
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses SortedArr[] = response.getNextBuses();
                    // bubble sort of the nextBuses array according to bus index on trail (descending)
                    for(int i = 0; i < SortedArr.length - 1; i++) {
                        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses Temp1 = SortedArr[i];
                        for(int j = i+1; j < SortedArr.length; j++) {
                            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses Temp2 = SortedArr[j];
                            if (Temp1.getBusIndexOnTrail().intValue() < Temp2.getBusIndexOnTrail().intValue()) {
                                SortedArr[i] = Temp2;
                                SortedArr[j] = Temp1;
                                Temp1 = Temp2;
                            }
                        }
                    }
                    for (int i = 0; i < SortedArr.length; i++) {
                        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses BusEntry = SortedArr[i];
                        if (BusEntry != null && BusEntry.getBusIndexOnTrail().intValue() <= MaxIndexOnTrail) {
                            if (pNextBusStop != null && !isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus)) {
                                // find the next bus that will reach the first selected stop
                                if (BusEntry.getStationGTFSID().equals(pNextBusStop.getGTFSStopID())) {
                                    if (PotentialNextBusEntry == null) {
                                        if (m_pVehicleRef == null) {
                                            if (BusEntry.getVehicleRef() != null) {
                                                // The entry's last timestamp must be within 5000 ms
                                                // of the time logged for that trail index, either
                                                // way. If it is not, the entry is not taken as the
                                                // rider's vehicle and any candidate is dropped.
                                                if (Math.abs(getBackLogTimeForIndex(BusEntry.getBusIndexOnTrail().intValue()) - BusEntry.getLastBusTimestamp().getTime()) > 5000) {
                                                    // allow few seconds for time differences
                                                    m_pCandidateVehicleRef = null;
                                                } else {
                                                    // A different vehicle restarts the count at 1.
                                                    if (m_pCandidateVehicleRef == null || !m_pCandidateVehicleRef.equals(BusEntry.getVehicleRef())) {
                                                        m_pCandidateVehicleRef = BusEntry.getVehicleRef();
                                                        m_CandidateVehicleRefCount = 1;
                                                    } else {
                                                        // Post-increment: the check sees 1, then 2. The lock
                                                        // is therefore set on the third matching sighting in
                                                        // a row.
                                                        if (m_CandidateVehicleRefCount++ >= 2) {
                                                            m_pVehicleRef = m_pCandidateVehicleRef;
                                                            PotentialNextBusEntry = BusEntry;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (BusEntry.getVehicleRef() != null && m_pVehicleRef.equals(BusEntry.getVehicleRef())) {
                                            // Locked vehicle no longer matching in time: the lock
                                            // is released only if it is also the current
                                            // candidate. Otherwise the entry is simply not used
                                            // this time.
                                            if (Math.abs(getBackLogTimeForIndex(BusEntry.getBusIndexOnTrail().intValue()) - BusEntry.getLastBusTimestamp().getTime()) > 5000) {
                                                // allow few seconds for time differences
                                                if (m_pCandidateVehicleRef != null && m_pVehicleRef.equals(m_pCandidateVehicleRef)) {
                                                    m_pVehicleRef = null;
                                                    m_pCandidateVehicleRef = null;
                                                    PotentialNextBusEntry = null;
                                                    RelevantNextBusEntry = null;
                                                    // Clearing these also stops the start-stop arrival
                                                    // lookup for the rest of this response, because
                                                    // m_pVehicleRef is now null.
                                                    StopBusEntry = null;
                                                }
                                            } else {
                                                PotentialNextBusEntry = BusEntry;
                                            }
                                        }
                                    } else if (RelevantNextBusEntry == null) {
                                        RelevantNextBusEntry = BusEntry;
                                    }
                                }
                            }
                            // Only the first matching entry for the locked vehicle at the start
                            // stop is kept.
                            if (pStartStop != null && StopBusEntry == null
                                    && !isVoiceDirectionTypeDisabled(R.string.voice_directions_estimated_time_at_last_stop)
                                    && m_pVehicleRef != null
                                    && BusEntry.getStationGTFSID().equals(pStartStop.getGTFSStopID())) {
                                if(BusEntry.getVehicleRef() != null && m_pVehicleRef.equals(BusEntry.getVehicleRef()) ) {
                                    StopBusEntry = BusEntry;
                                }
                            }
                        }
                    }
                }
                if (RelevantNextBusEntry != null) {
                    // Announced only if the bus is due within the next 15 minutes, that is, 900000
                    // ms. Minutes are truncated: 14 min 59 s gives 14, and 90 s gives 1.
                    if (RelevantNextBusEntry.getNextBusTime().getTime() > CurrentTime.getTime() &&
                        RelevantNextBusEntry.getNextBusTime().getTime() < CurrentTime.getTime() + 1000 * 60 * 15) {
                        playEstimatedNextBusTime((int) ((RelevantNextBusEntry.getNextBusTime().getTime() - CurrentTime.getTime()) / 60000));
                    }
                }
                if (StopBusEntry != null) {
                    // give the estimated arrival time at the last stop after a short delay
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pLastStopBusEntry = StopBusEntry;
                    // The next-bus announcement, if any, is spoken first. The arrival time follows
                    // 5000 ms later on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playEstimatedArrivalTime(pLastStopBusEntry.getNextBusTime(), m_pActivity.getString(R.string.voice_directions_estimated_time_at_last_stop));
                        }
                    }, 5000L);
                }
            }
            catch(Exception e) {

            }
        }
    }

    /**
     * Builds the next-bus sentence. Values above 1 use the formatted minutes string, 0 and 1 share
     * the one-minute string, and negative values say nothing.
     */
    private void playEstimatedNextBusTime(int EstimatedTimeMins) {
        String VoiceDirections = null;
        if(EstimatedTimeMins > 1) {
            VoiceDirections = String.format(Locale.US, m_pActivity.getString(R.string.voice_directions_estimated_next_bus_time_minutes), EstimatedTimeMins);
        }
        else if(EstimatedTimeMins < 0) {
            // negative estimate - nothing to say
        }
        else {
            // 0 or 1 minute
            VoiceDirections = m_pActivity.getString(R.string.voice_directions_estimated_next_bus_time_1_minute);
        }
        if(VoiceDirections != null) {
            speak(VoiceDirections, false, true, false, 0);
            if (CWhereBusApp.DebugMode()) {
                Log.d("RouteNavigator", String.format(Locale.US, "voice direction = %s", VoiceDirections));
            }
        }
    }

    /**
     * Speaks StartOfSentence followed by the time as 24-hour H:MM in the device's default time
     * zone. For example, 14:05 gives "... 14:05" and 9:07 gives "... 9:07".
     */
    private void playEstimatedArrivalTime(Timestamp EstimatedTime, String StartOfSentence) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(EstimatedTime.getTime());
        int Hours = c.get(Calendar.HOUR_OF_DAY);
        int Minutes = c.get(Calendar.MINUTE);
        String VoiceDirections = String.format(Locale.US, "%s %d:%02d", StartOfSentence, Hours, Minutes);
        speak(VoiceDirections, false, true, false, 0);
        if (CWhereBusApp.DebugMode()) {
            Log.d("RouteNavigator", String.format(Locale.US, "voice direction = %s", VoiceDirections));
        }
    }

    /**
     * Shows the lane arrows for the upcoming intersection once it is close enough. Any exception,
     * including a missing lanes array or an out-of-range intersection index, hides the arrow row.
     */
    private void showNavigationArrows(CNavigationRoute pRoute, int CurrentIndexOnTrail) {
        // Nothing is shown before the rider has a position past the start of the trail, or while
        // the directions panel has not been shown by speak().
        if(CurrentIndexOnTrail <= 0) {
            return;
        }
        if(!m_bDirectionsTextLayoutVisible) {
            return;
        }
        if(m_pNavDirectionArrowsLayout == null) {
            m_pNavDirectionArrowsLayout = m_pRouteDirectionsTextLayout.findViewById(R.id.nav_direction_arrows_layout);
        }
        try {
            // Once the current intersection is passed, the scan moves forward from the stored
            // index to the first intersection still ahead. Arrows for it are drawn on a later
            // call.
            if(CurrentIndexOnTrail > pRoute.m_NextIntersectionIndexOnTrail) {
                boolean bNextIntersectionFound = false;
                for(int i = pRoute.m_NextIntersectionIndex; i < pRoute.m_pIntersections.size(); i++) {
                    JSONObject pIntersection = pRoute.m_pIntersections.get(i);
                    int IntersectionIndexOnTrail = pIntersection.optInt("intersectionIndexOnTrail", -1);
                    // An intersection without intersectionIndexOnTrail reads as -1, so it is never
                    // chosen.
                    if(IntersectionIndexOnTrail > CurrentIndexOnTrail) {
                        bNextIntersectionFound = true;
                        pRoute.m_NextIntersectionIndexOnTrail = IntersectionIndexOnTrail;
                        pRoute.m_NextIntersectionIndex = i;
                        if (CWhereBusApp.DebugMode()) {
                            Log.d("RouteNavigator", String.format(Locale.US, "current index on trail = %d\nnext intersection index = %d\nnext intersection trail index=%d\nhas lanes = %d",
                                CurrentIndexOnTrail, i,
                                IntersectionIndexOnTrail,
                                pIntersection.optBoolean("intersectionHasLanes", false)?1:0));
                        }
                        break;
                    }
                }
                // No intersection left ahead: hide the arrows for the rest of the route.
                if(!bNextIntersectionFound) {
                    m_pNavDirectionArrowsLayout.setVisibility(View.GONE);
                }
            }
            else {
                JSONObject pIntersection = pRoute.m_pIntersections.get(pRoute.m_NextIntersectionIndex);
                if(!pIntersection.optBoolean("intersectionHasLanes", false)) {
                    // no lane information for the next intersection
                    m_pNavDirectionArrowsLayout.setVisibility(View.GONE);
                }
                else if(!pIntersection.optBoolean("intersectionLanesVisible", false)) {
                    for(int i = 0; i < m_pNavDirectionArrowsLayout.getChildCount(); i++) {
                        m_pNavDirectionArrowsLayout.getChildAt(i).setVisibility(View.GONE);
                    }
                    final int MAX_INTERSECTION_DISTANCE_TO_SHOW_ARROWS = 1500; // 1.5 km
                    int IntersectionIndexOnTrail = pIntersection.optInt("intersectionIndexOnTrail", -1);
                    // The intersection is already reached or passed; leave the arrows hidden.
                    if(IntersectionIndexOnTrail <= CurrentIndexOnTrail) {
                        return;
                    }
                    float DistanceToNextIntersection = CLocationHandler.calcDistanceBetweenTrailIndexes(pRoute.m_pTrailCoords, CurrentIndexOnTrail, IntersectionIndexOnTrail, 100000000.0f);
                    // The arrows appear only within 1500 of the intersection, measured along the
                    // trail. Farther away, the intersection stays unmarked, so the distance is
                    // checked again on the next call.
                    if(DistanceToNextIntersection > MAX_INTERSECTION_DISTANCE_TO_SHOW_ARROWS) {
                        // too far away from next intersection
                        m_pNavDirectionArrowsLayout.setVisibility(View.GONE);
                        return;
                    }
                    JSONArray pLanes = pIntersection.optJSONArray("lanes");
                    for (int i = 0; i < pLanes.length(); i++) {
                        JSONObject pLane = pLanes.optJSONObject(i);
                        if (pLane != null) {
                            boolean bValid = pLane.optBoolean("valid", false);
                            int LaneArrowId = 0;
                            // Only the first six lanes have an arrow view; further lanes are
                            // skipped.
                            switch (i) {
                                case 0:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_0;
                                    break;
                                case 1:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_1;
                                    break;
                                case 2:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_2;
                                    break;
                                case 3:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_3;
                                    break;
                                case 4:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_4;
                                    break;
                                case 5:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_5;
                                    break;
                                default:
                                    break;
                            }
                            if(LaneArrowId == 0) {
                                continue;
                            }
                            JSONArray pIndications = pLane.optJSONArray("indications");
                            if (pIndications != null && pIndications.length() > 0) {
                                int ArrowID = 0;
                                // The first indication picks the arrow. A second indication turns
                                // "slight" into a ramp and "straight" into a fork. An unknown
                                // indication leaves that lane's view hidden.
                                String indication = pIndications.optString(0, "");
                                if (indication.compareTo("uturn") == 0) {
                                    ArrowID = R.drawable.ic_baseline_u_turn_left_24;
                                } else if (indication.compareTo("sharp right") == 0) {
                                    ArrowID = R.drawable.baseline_turn_sharp_right_24;
                                } else if (indication.compareTo("right") == 0) {
                                    ArrowID = R.drawable.ic_baseline_turn_right_24;
                                } else if (indication.compareTo("slight right") == 0) {
                                    if(pIndications.length() > 1 && pIndications.optString(1, "").compareTo("straight") == 0) {
                                        // Ramp Right
                                        ArrowID = R.drawable.ic_baseline_ramp_right_24;
                                    }
                                    else {
                                        ArrowID = R.drawable.ic_baseline_turn_slight_right_24;
                                    }
                                } else if (indication.compareTo("straight") == 0) {
                                    if(pIndications.length() > 1 && pIndications.optString(1, "").compareTo("right") == 0) {
                                        // Fork Right
                                        ArrowID = R.drawable.ic_baseline_fork_right_24;
                                    }
                                    else if(pIndications.length() > 1 && pIndications.optString(1, "").compareTo("left") == 0) {
                                        // Fork Left
                                        ArrowID = R.drawable.ic_baseline_fork_left_24;
                                    }
                                    else {
                                        ArrowID = R.drawable.baseline_straight_24;
                                    }
                                } else if (indication.compareTo("slight left") == 0) {
                                    if(pIndications.length() > 1 && pIndications.optString(1, "").compareTo("straight") == 0) {
                                        // Ramp Left
                                        ArrowID = R.drawable.ic_baseline_ramp_left_24;
                                    }
                                    else {
                                        ArrowID = R.drawable.ic_baseline_turn_slight_left_24;
                                    }
                                } else if (indication.compareTo("left") == 0) {
                                    ArrowID = R.drawable.ic_baseline_turn_left_24;
                                } else if (indication.compareTo("sharp left") == 0) {
                                    ArrowID = R.drawable.baseline_turn_sharp_left_24;
                                }
                                if (ArrowID != 0 && LaneArrowId != 0) {
                                    ImageView arrowView = (ImageView) m_pNavDirectionArrowsLayout.findViewById(LaneArrowId);
                                    if(arrowView != null) {
                                        arrowView.setVisibility(View.VISIBLE);
                                        arrowView.setImageResource(ArrowID);
                                        // Valid lanes are tinted white and the other lanes dark
                                        // grey.
                                        if (bValid) {
                                            arrowView.setImageTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.white)));
                                        } else {
                                            arrowView.setImageTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.dark_grey)));
                                        }
                                    }
                                }
                            }
                        }
                        // Runs once per lane entry, so the row becomes visible and the flag set
                        // after the first non-null lane. A JSONException here ends up in the outer
                        // catch and hides the row.
                        try {
                            pIntersection.put("intersectionLanesVisible", true);
                            m_pNavDirectionArrowsLayout.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            m_pNavDirectionArrowsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows directions in the panel and, when enabled, speaks them. bSkipDisplay does not affect
     * the panel; it only stops the spoken output.
     */
    private void speak(String directions, boolean bSkipDisplay, boolean bMandatory, boolean bAppendDirectionsText, long DisplayDurationMSecs) {
        String displayText;
        // The filtered text is used only for display. The spoken or fetched audio still receives
        // the full directions string.
        if(m_bUseHebrewDirections) {
            // drop characters of the Hebrew block that are not letters (such as vowel points)
            char[] chars = directions.toCharArray();
            displayText = "";
            for (int i = 0; i < chars.length; i++) {
                // Keeps U+05D0..U+05EA and anything outside U+0590..U+05FF. Other marks in the
                // Hebrew block are dropped.
                if(chars[i] >= (char) 0x5d0 && chars[i] <= (char) 0x5ea) { // Hebrew letters range
                    displayText = displayText + chars[i];
                }
                else if(chars[i] < (char) 0x590 || chars[i] > (char) 0x5ff) { // not Hebrew
                    displayText = displayText + chars[i];
                }
            }
        }
        else {
            displayText = directions;
        }
        if(m_pRouteDirectionsTextLayout != null) {
            // The text and arrow views are looked up only when the panel is first shown. Later
            // calls rely on those lookups.
            if (!m_bDirectionsTextLayoutVisible) {
                m_bDirectionsTextLayoutVisible = true;
                m_pRouteDirectionsTextLayout.setVisibility(View.VISIBLE);
                m_pRouteDirectionsTextView = m_pRouteDirectionsTextLayout.findViewById(R.id.nav_route_directions_text);
                m_pRouteDirectionsArrowIconView = m_pRouteDirectionsTextLayout.findViewById(R.id.nav_direction_arrow_icon);
            }
            // directions text
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_pActivity);
            // The stored preference is doubled and capped at 36 sp. For example, 15 gives 30, and
            // 20 gives 40, which is capped to 36.
            int FontSize = sharedPreferences.getInt(m_pActivity.getString(R.string.driver_mode_notification_font_size_key), 12) * 2;
            if(FontSize > 36) {
                FontSize = 36;
            }
            if (m_LastDirectionsFontSize != FontSize) {
                m_pRouteDirectionsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSize);
                m_LastDirectionsFontSize = FontSize;
            }
            Date CurrentTime = new Date();
            // A message with a non-zero duration holds the panel until that many ms have passed.
            // Messages arriving earlier are still spoken but not displayed. A duration of 0 lets
            // the next message replace the text at once.
            if(m_LastDirectionsDisplayDuration == 0 || (CurrentTime.getTime() - m_LastDirectionsDisplayTime.getTime()) > m_LastDirectionsDisplayDuration) {
                if(bAppendDirectionsText) {
                    m_pRouteDirectionsTextView.setText(m_pRouteDirectionsTextView.getText() + displayText);
                }
                else {
                    m_pRouteDirectionsTextView.setText(displayText);
                }
                // The icon is reset only when the resource changes. A resource of 0 hides it but
                // keeps its space.
                if (m_ArrowResID != 0) {
                    if (m_LastArrowID != m_ArrowResID) {
                        m_pRouteDirectionsArrowIconView.setImageResource(m_ArrowResID);
                        m_LastArrowID = m_ArrowResID;
                        m_pRouteDirectionsArrowIconView.setVisibility(View.VISIBLE);
                    }
                } else {
                    m_pRouteDirectionsArrowIconView.setVisibility(View.INVISIBLE);
                    m_LastArrowID = m_ArrowResID;
                }
                m_LastDirectionsDisplayDuration = DisplayDurationMSecs;
                m_LastDirectionsDisplayTime = CurrentTime;
            }
        }
        // say it out loud
        if(m_bVoiceDirectionsEnabled && !m_bVoiceDirectionsOff && !bSkipDisplay) {
            if(m_bTTSInitialized) {
                // Only the first spoken direction is preceded by an empty sound file. The count
                // grows only once TTS is initialized.
                if (m_SpeakCount == 0) {
                    // play an empty sound file before the first direction
                    fetchAndPlaySoundFile("", true, false);
                }
                m_SpeakCount++;
                // Hebrew without Android TTS uses fetched sound files. Otherwise each utterance
                // gets a new increasing sequence number.
                if (m_bUseHebrewDirections && !m_bUseAndroidTTS) {
                    fetchAndPlaySoundFile(directions, false, bMandatory);
                } else {
                    m_LastAudioFileSeq++;
                    playSoundFile(directions, m_LastAudioFileSeq, bMandatory);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////
    private void showDirectionsTrailOnMap(CNavigationRoute pRoute) {
        try {
            CDictionary pNavigation = new CDictionary(pRoute.m_pNavigationDirections);

            JSONArray mapRoutes = pNavigation.optJSONArray("routes");
            if (mapRoutes != null && mapRoutes.length() > 0) {
                JSONObject pMapRoute = mapRoutes.optJSONObject(0);
                ArrayList<Integer> pIndicesOnTrail = new ArrayList<Integer>();
                int StartIndexOnTrail = 0;
                pIndicesOnTrail.add(Integer.valueOf(StartIndexOnTrail));
                ArrayList<CLLocation> navDirectionsTrailCoords = new ArrayList<CLLocation>();
                ArrayList<JSONObject> navDirectionsSteps = new ArrayList<JSONObject>();
                CNavigationRoute pDirectionsRoute = new CNavigationRoute(navDirectionsTrailCoords, navDirectionsSteps);
                extractNavigationRouteSteps(navDirectionsTrailCoords, pIndicesOnTrail, pMapRoute, navDirectionsSteps, true, true);
                showByPassCoordsOnMap(pDirectionsRoute, true);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills pRoute.m_pNavigationSteps from the first entry of "routes", starting at trail index 0,
     * and then extracts the intersections along the route.
     */
    public void extractNavigationSteps(CNavigationRoute pRoute) {
        // With no navigation directions, both the steps and the intersections keep their previous
        // values.
        if(pRoute.m_pNavigationDirections == null || pRoute.m_pNavigationDirections.length() == 0) {
            return;
        }

        ArrayList<JSONObject> pNavigationSteps = new ArrayList<JSONObject>();

        try {
            CDictionary pNavigation = new CDictionary(pRoute.m_pNavigationDirections);

            JSONArray mapRoutes = pNavigation.optJSONArray("routes");
            if (mapRoutes != null && mapRoutes.length() > 0) {
                JSONObject pMapRoute = mapRoutes.optJSONObject(0);

                ArrayList<Integer> pIndicesOnTrail = new ArrayList<Integer>();
                int StartIndexOnTrail = 0;
                pIndicesOnTrail.add(Integer.valueOf(StartIndexOnTrail));

                extractNavigationRouteSteps(pRoute.m_pTrailCoords, pIndicesOnTrail, pMapRoute, pNavigationSteps, true, false);
                if(CWhereBusApp.DebugMode()) {
                    showDirectionsTrailOnMap(pRoute);
                }
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        pRoute.m_pNavigationSteps = pNavigationSteps;

        extractAllIntersectionsOnRoute(pRoute);
    }

}
