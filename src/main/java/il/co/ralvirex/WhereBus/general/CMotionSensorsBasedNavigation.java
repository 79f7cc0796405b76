/*
 * Estimates where a vehicle is along a known trail of points by matching the sequence of heading
 * changes from the device's motion sensors against the heading changes of the trail itself.
 * getCurrentLocation compares rotation runs built by onNewRotation with trail rotations taken from
 * the voice handler's navigation steps. The runs come from the sensor listener or from a timed
 * replay of recorded samples on the main looper. getCurrentLocation1 samples the compass azimuth
 * on each call, buckets it into 15-degree sectors, keeps sectors held for at least 2.5 seconds,
 * and searches the trail's own sector sequence for the same turns. Both matchers pass a match to
 * createLocationFromTrailIndex, which also stores the location they return while nothing new
 * matches. The sensor interface is only created by start in debug mode, and both location methods
 * return null until it exists.
 */
package il.co.ralvirex.WhereBus.general;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.preference.PreferenceManager;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.general.CVoiceDirectionsHandler.TTurnDirection;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMotionSensorsBasedNavigation {
    /**
     * Log tag used by every debug message in this class.
     */
    private String TAG = "CCompassBasedNavigation";

    /**
     * Source of live rotation callbacks and azimuth readings; null before start and after stop,
     * which makes both location methods return null.
     */
    CMotionSensorsInterface m_pMotionSensorsInterface;

    /**
     * Runs of same-direction device rotation built by onNewRotation, oldest first; the list object
     * itself is the lock shared with getCurrentLocation.
     */
    private ArrayList<CRotationEntry> m_pRotationsHistory;

    /**
     * Compass sector history for getCurrentLocation1, oldest first; an entry's m_Duration only
     * grows while it is the newest entry.
     */
    private ArrayList<CBearingEntry> m_pBearingsHistory;

    /**
     * Trail segments merged into runs of equal 15-degree sector, built once per trail by
     * getCurrentLocation1.
     */
    private ArrayList<CBearingEntry> m_pTrailBearings;
    /**
     * Rotation entries expected along the trail, rebuilt whenever the trail list changes.
     */
    private ArrayList<CRotationEntry> m_pTrailRotations;
    /**
     * Trail list from the previous call, compared with the new one to decide whether cached trail
     * data must be rebuilt.
     */
    private ArrayList<CLLocation> m_pLastTrailCoords;

    /**
     * m_LastTrailBearingIndex and m_LastTrailRotationsIndex hold the previously matched trail
     * entry, the start point for the distance-moved calculation; m_LastRotation is the previous
     * sensor rotation in degrees, used to form each new difference.
     */
    private int m_LastTrailBearingIndex, m_LastTrailRotationsIndex, m_LastRotation, m_LastSimulatedBearing, m_LastSimulatedRotation;

    /**
     * Last location produced by createLocationFromTrailIndex; returned unchanged whenever no new
     * match is found.
     */
    private CLLocation m_pLastCompassBasedLocation;

    /**
     * Debug-mode simulated driving position: the trail point whose bearing to the next point
     * stands in for the compass azimuth.
     */
    private int m_LastSimulatedTrailCoordIndex = 0;

    /**
     * Time the simulated vehicle entered its current trail segment.
     */
    private Date m_pLastSimulatedSegmentTime;

    /**
     * Once more than this many confirmed sectors exist, matching trims the bearing history so the
     * search window slides forward.
     */
    private final static int MAX_SEGMENTS = 7;
    private final static int MAX_SEGMENTS_FOR_SHORT_LEG = 3;

    /**
     * Gates the replay chain; stop clears it so no further samples are scheduled.
     */
    private boolean m_bRotationSimulationEnabled;

    /**
     * Recorded rotation samples loaded from an asset; each has "rotation" in radians, "TS" and
     * optionally "duration" in seconds.
     */
    private JSONArray m_pSimuationSamples;
    /**
     * Multiplier turning elapsedRealtimeNanos into seconds, the unit rotation timestamps and
     * MIN_ROTATION_DURATION_FOR_MATCH use.
     */
    private static final double NS2S = 1.0f / 1000000000.0f;

    /**
     * m_LastFirstTrailBearingIndex is where the next trail bearing search begins;
     * m_LastSegmentsSize is the confirmed history size at the last search, so a search only reruns
     * after a new sector is confirmed.
     */
    private int m_LastFirstTrailBearingIndex, m_LastSegmentsSize;

    /**
     * Everything here runs only in debug mode. Tunables come from the "nav_debug_Info" preference
     * as comma separated fields; with the default "2,25,10,5,85" MAX_NO_MATCH_GAP becomes 2,
     * MAX_ROTATIONS_HISTORY_SIZE 25, MIN_HISTORY_SIZE_FOR_TURN_CALCULATION 5 and MIN_PCT_FOR_MATCH
     * 85. A non-numeric field makes parseInt or parseDouble throw out of start. Because these
     * fields are static, the values apply to every instance.
     */
    public void start(CRalvirexActivity context, CVoiceDirectionsHandler pVDhandler) {

        if (CWhereBusApp.DebugMode()) {
            m_pVoiceDirectionsHandler = pVDhandler;
            String debugSetting = PreferenceManager.getDefaultSharedPreferences(context).getString("nav_debug_Info", "2,25,10,5,85");
            if (CWhereBusApp.DebugMode())
                Log.d(TAG, String.format("debug settings = %s", debugSetting));
            // Missing trailing fields leave the matching static keeps its current value.
            String[] settingsFields = debugSetting.split(",");
            if (settingsFields != null) {
                if (settingsFields.length > 0)
                    MAX_NO_MATCH_GAP = Integer.parseInt(settingsFields[0]);
                if (settingsFields.length > 1)
                    MAX_ROTATIONS_HISTORY_SIZE = Integer.parseInt(settingsFields[1]);
                if (settingsFields.length > 2)
                    MIN_COUNTER_ROTATION_RATE_FOR_TURN = Integer.parseInt(settingsFields[2]);
                if (settingsFields.length > 3)
                    MIN_HISTORY_SIZE_FOR_TURN_CALCULATION = Integer.parseInt(settingsFields[3]);
                if (settingsFields.length > 4)
                    MIN_PCT_FOR_MATCH = Double.parseDouble(settingsFields[4]);
            }

            m_pContext = context;

            // Stops a previous interface so that repeated start calls never leave two sensor
            // sources running.
            if (m_pMotionSensorsInterface != null) {
                m_pMotionSensorsInterface.stop();
            }

            m_pMotionSensorsInterface = new CMotionSensorsInterface(m_pContext);

            // The listener forwards rotations only when debug mode is off at callback time; in
            // debug mode rotations come from the recorded-sample replay instead.
            m_pMotionSensorsInterface.setRotationListener((radians, timestamp) -> {
                if (!CWhereBusApp.DebugMode())
                    onNewRotation((int)Math.toDegrees(radians), timestamp);
            });

            m_pMotionSensorsInterface.start(false);

            if (CWhereBusApp.DebugMode()) {
                // Replays recorded rotations from an asset so turn matching can be exercised
                // without moving the device.
                CDictionary pSavedLogDict = CDictionary.dictionaryWithAssetFile(m_pContext, "rotations-26_22_55_46.json");
                if (pSavedLogDict != null) {
                    m_pSimuationSamples = pSavedLogDict.optJSONArray("samples");
                    if (m_pSimuationSamples != null && m_pSimuationSamples.length() > 0) {
                        startRotationsSimulation();
                    }
                }
            }
        }
    }

    /**
     * Turns on replay and first writes a reduced copy of the samples: consecutive samples whose
     * rotation truncates to the same whole degree are merged into one run. A run keeps its first
     * sample and gains "lastTS" and "rotationDegrees". For example, rotations 0.100 and 0.101 rad
     * both truncate to 5 degrees and share a run, while 0.200 rad (11 degrees) starts a new one.
     * Any failure in this dump is printed and ignored, and replay still starts.
     */
    private void startRotationsSimulation() {

        // Reset so the first replayed sample that differs from zero degrees is delivered.
        m_LastSimulatedRotation = 0;
        m_bRotationSimulationEnabled = true;

        try
        {
            JSONArray runsArray = new JSONArray();

            JSONObject pCurrentRun = null;

            double runLastTS = 0, runRotation = 0;

            for (int i = 0; i < m_pSimuationSamples.length(); i++) {
                JSONObject pSampleObject = m_pSimuationSamples.getJSONObject(i);

                if (pCurrentRun == null) {
                    pCurrentRun = pSampleObject;
                    runLastTS = pSampleObject.optDouble("TS", 0.0);
                    runRotation = pSampleObject.optDouble("rotation", 0.0);
                } else {
                    double TS = pSampleObject.optDouble("TS", 0.0);
                    double rot = pSampleObject.optDouble("rotation", 0.0);

                    // Runs are split on whole degrees, the same truncation onNewRotation receives.
                    if ((int)Math.toDegrees(rot) != (int)Math.toDegrees(runRotation)) {
                        pCurrentRun.put("lastTS", runLastTS);
                        pCurrentRun.put("rotationDegrees", (int)Math.toDegrees(runRotation));
                        runsArray.put(pCurrentRun);
                        pCurrentRun = pSampleObject;
                        runRotation = rot;
                    }
                    // Runs carry the timestamp of their latest sample, so lastTS marks where the
                    // run ended.
                    runLastTS = TS;
                }
            }

            // Closes the final run, which the loop never flushes; with an empty sample array
            // pCurrentRun would be null and the catch would absorb it.
            pCurrentRun.put("lastTS", runLastTS);
            pCurrentRun.put("rotationDegrees", (int)Math.toDegrees(runRotation));
            runsArray.put(pCurrentRun);

            CDictionary pReducedSamples = new CDictionary();
            pReducedSamples.put("samples", runsArray);

            Date now = new Date();
            // The file name carries day, hour, minute and second, so each start writes a separate
            // dump.
            pReducedSamples.saveToFile(m_pContext, String.format(Locale.US, "rotations-%02d_%02d_%02d_%02d.json", now.getDate(), now.getHours(), now.getMinutes(), now.getSeconds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Replay uses the full, unreduced sample array.
        continueRotationsSimulation(0);
    }

    /**
     * Plays one sample after the delay in its own "duration" field, in seconds (0.1 when absent),
     * then chains to the next index from inside the posted runnable. The chain ends at the last
     * sample, when replay is disabled, or silently on any JSON error.
     */
    private void continueRotationsSimulation(final int nextSampleIndex) {
        if (m_bRotationSimulationEnabled && nextSampleIndex < m_pSimuationSamples.length()) {
            try {
                JSONObject pSampleObject = m_pSimuationSamples.getJSONObject(nextSampleIndex);
                if (pSampleObject != null) {
                    // calculate delay to next sample
                    double duration = 1000 * pSampleObject.optDouble("duration", 0.1);
                    // Truncated to whole degrees, matching what the live listener passes to
                    // onNewRotation.
                    final int rot = (int)Math.toDegrees(pSampleObject.optDouble("rotation", 0.0));

                    // Posting to the main looper keeps replayed rotations on the same thread as
                    // the rest of the navigation calls.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Repeated equal degrees are dropped, so onNewRotation sees only real
                            // changes, each stamped with the current time rather than the recorded
                            // one.
                            if (rot != m_LastSimulatedRotation) {
                                onNewRotation(rot, SystemClock.elapsedRealtimeNanos() * NS2S);
                                m_LastSimulatedRotation = rot;
                            }
                            // Rechecked after the delay so a stop issued while a sample was
                            // pending ends the chain.
                            if (m_bRotationSimulationEnabled) {
                                continueRotationsSimulation(nextSampleIndex + 1);
                            }
                        }
                    }, (long)duration);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Releases the sensors and halts replay; a runnable already posted may still deliver one
     * rotation, but it schedules nothing further.
     */
    public void stop() {
        if (m_pMotionSensorsInterface != null)
            m_pMotionSensorsInterface.stop();

        m_pMotionSensorsInterface = null;

        m_bRotationSimulationEnabled = false;
    }

    private CRalvirexActivity m_pContext;

    public void setNewConfigurationOrientation(int newOrientation) {
        if (m_pMotionSensorsInterface != null)
            m_pMotionSensorsInterface.setNewConfigurationOrientation(newOrientation);
    }

    /**
     * Latitude and longitude bounds held as instance fields.
     */
    private double
            minLat = 29.492446,
            maxLat = 33.283674,
            minLng = 34.284672,
            maxLng = 35.839108;

    private ArrayList<JSONObject> pNavigationSteps;

    private boolean m_bHistoryEntryAdded;

    private CVoiceDirectionsHandler m_pVoiceDirectionsHandler;

    /**
     * One run of compass or trail heading inside a single 15-degree sector.
     */
    private class CBearingEntry {
        /**
         * Sector index, floor(bearing / 15); trail bearings from Location.bearingTo can be
         * negative, so trail sectors range from -12 to 12.
         */
        private final int m_Sector;
        private final float m_Bearing;
        /**
         * Creation time; m_Duration is measured from here, so it counts how long the heading has
         * stayed in this sector.
         */
        private Date m_pSampleTime;
        private long m_Duration;

        /**
         * First trail point of the run; m_LastIndexOnTrail is the point where it ends, initially
         * the next point.
         */
        private final int m_IndexOnTrail;
        public int m_LastIndexOnTrail;

        /**
         * Length of the run in whole metres, summed per segment after truncation.
         */
        private int m_Distance;

        private CBearingEntry(int sector, int indexOnTrail, float bearing) {
            m_Sector = sector;
            m_Bearing = bearing;
            m_IndexOnTrail = indexOnTrail;
            m_LastIndexOnTrail = indexOnTrail + 1;
            m_pSampleTime = new Date();
            m_Duration = 0;
        }
    }

    /**
     * An accumulating rotation entry is closed once its absolute rotation reaches
     * MAX_ROTATION_PER_ENTRY degrees.
     */
    private static final int
            MAX_ROTATION_PER_ENTRY = 16,
            MAX_ROTATION_FOR_STRAIGHT = 8;

    /**
     * A run of device rotation in one direction; start and end timestamps are in seconds and
     * m_Rotation is the signed sum of degree differences.
     */
    private class CRotationEntry {
        private TTurnDirection m_TurnDirection;
        private int m_StartBearing;
        private int m_EndBearing;

        private int m_Rotation = 0;
        private double m_StartTS, m_EndTS;

        private int m_IndexOnTrail;
        public int m_LastIndexOnTrail;

        /**
         * Seconds the rotation lasted, compared against MIN_ROTATION_DURATION_FOR_MATCH to decide
         * whether a direction change is genuine.
         */
        public double getDuration() {
            return m_EndTS - m_StartTS;
        }

        private CRotationEntry(int indexOnTrail, int bearing, TTurnDirection dir, double startTS) {
            m_StartBearing = bearing;
            m_EndBearing = bearing;
            m_IndexOnTrail = indexOnTrail;
            m_LastIndexOnTrail = indexOnTrail;
            m_TurnDirection = dir;
            m_StartTS = startTS;
            m_EndTS = startTS;
        }
    }

    /**
     * In seconds. A reversal against an entry shorter than this is treated as jitter and that
     * entry is discarded.
     */
    private static final double MIN_ROTATION_DURATION_FOR_MATCH = 2.0;


    /**
     * Trail rotation index where the next turn search starts; advanced after partial or trimmed
     * matches and reset to 0 when nothing matches.
     */
    private int m_LastFirstTrailRotationsIndex;

    /**
     * A history-to-trail match counts only when strictly more than this percentage of history
     * entries find a trail counterpart.
     */
    private static double MIN_PCT_FOR_MATCH = 80.0;

    private static int MIN_COUNTER_ROTATION_RATE_FOR_TURN = 5;
    private static int MIN_HISTORY_SIZE_FOR_TURN_CALCULATION = 10;
    /**
     * MAX_NO_MATCH_GAP bounds how many trail entries may be skipped between consecutive matches;
     * MAX_ROTATIONS_HISTORY_SIZE is the history size at which matching starts dropping the oldest
     * entry.
     */
    private static int MAX_NO_MATCH_GAP = 2, MAX_ROTATIONS_HISTORY_SIZE = 15;

    /**
     * Folds a rotation sample, in degrees, into the history. Same-direction changes extend the
     * newest entry, a reversal starts a new entry and raises m_bHistoryEntryAdded, and an entry
     * that has reached 16 degrees is closed and a new one started. For example, a right entry at
     * 14 plus +3 becomes 17; the next +2 opens a new right entry holding 2. A zero difference only
     * moves the newest entry's end timestamp.
     */
    private void onNewRotation(int currentRotationValue, double timestamp) {
        // The first sample seeds an unknown-direction entry, so the newest entry always exists and
        // the first real difference merely sets its direction.
        if (m_pRotationsHistory == null) {
            m_pRotationsHistory = new ArrayList();
            m_pRotationsHistory.add(new CRotationEntry(0, 0, TTurnDirection.turnDirectionUnKnown, timestamp));
        }

        // Locked because getCurrentLocation trims this list while rotations may arrive from the
        // replay or sensor callbacks.
        synchronized (m_pRotationsHistory) {

            // Stored before branching, so the recursive call below measures its difference from
            // currentRotationValue itself.
            int rotationValueDiff = CVoiceDirectionsHandler.calcBearingDiff(m_LastRotation, currentRotationValue, TTurnDirection.turnDirectionUnKnown);
            m_LastRotation = currentRotationValue;

            // Only the newest entry is ever extended.
            CRotationEntry pLastRotation = m_pRotationsHistory.get(m_pRotationsHistory.size() - 1);

            if (rotationValueDiff > 0) {
                // rotation in right direction

                if (pLastRotation.m_TurnDirection == TTurnDirection.turnDirectionLeft) {
                    // it might be rare case of violation, check length of previous rotation.  If it is long then it is real violation
                    if (pLastRotation.getDuration() < MIN_ROTATION_DURATION_FOR_MATCH && m_pRotationsHistory.size() > 2) {
                        // The short reversed entry is dropped and the sample is reprocessed
                        // against the entry before it; the size guard keeps at least two entries.
                        m_pRotationsHistory.remove(m_pRotationsHistory.size() - 1);
                        onNewRotation(currentRotationValue, timestamp);
                        return;
                    }
                    // rotation direction has changed. Start new history entry
                    pLastRotation = new CRotationEntry(0, 0, TTurnDirection.turnDirectionRight, timestamp);
                    // Only a direction change raises the flag that triggers turn matching; closing
                    // a full entry in the branch below does not.
                    m_pRotationsHistory.add(pLastRotation);
                    m_bHistoryEntryAdded = true;
                } else {
                    // Also turns the initial unknown-direction entry into a right entry on its
                    // first right movement.
                    pLastRotation.m_TurnDirection = TTurnDirection.turnDirectionRight;
                    // start a new entry once this one reached the maximum rotation per entry
                    if (Math.abs(pLastRotation.m_Rotation) >= MAX_ROTATION_PER_ENTRY) {
                        // Closing at 16 degrees splits a long turn into several same-direction
                        // entries, giving the matcher more items to align.
                        pLastRotation = new CRotationEntry(0, 0, TTurnDirection.turnDirectionRight, timestamp);
                        m_pRotationsHistory.add(pLastRotation);
                    }
                }
            } else if (rotationValueDiff < 0) {
                // rotation in left direction

                if (pLastRotation.m_TurnDirection == TTurnDirection.turnDirectionRight) {
                    // it might be rare case of violation, check length of previous rotation.  If it is long then it is real violation
                    if (pLastRotation.getDuration() < MIN_ROTATION_DURATION_FOR_MATCH && m_pRotationsHistory.size() > 2) {
                        m_pRotationsHistory.remove(m_pRotationsHistory.size() - 1);
                        onNewRotation(currentRotationValue, timestamp);
                        return;
                    }
                    // rotation direction has changed. Start new history entry
                    pLastRotation = new CRotationEntry(0, 0, TTurnDirection.turnDirectionLeft, timestamp);
                    m_pRotationsHistory.add(pLastRotation);
                    m_bHistoryEntryAdded = true;
                } else {
                    pLastRotation.m_TurnDirection = TTurnDirection.turnDirectionLeft;
                    // start a new entry once this one reached the maximum rotation per entry
                    if (Math.abs(pLastRotation.m_Rotation) >= MAX_ROTATION_PER_ENTRY) {
                        pLastRotation = new CRotationEntry(0, 0, TTurnDirection.turnDirectionLeft, timestamp);
                        m_pRotationsHistory.add(pLastRotation);
                    }
                }
            }
            // The sample's difference always lands in pLastRotation, whether that is a new entry
            // or an extended one.
            pLastRotation.m_Rotation += rotationValueDiff;
            pLastRotation.m_EndBearing += rotationValueDiff;
            pLastRotation.m_EndTS = timestamp;
        }
    }

    /**
     * Walks the history in order and, for each entry, takes the first trail rotation at or after
     * startIndex with the same direction, then resumes the search just past it. A history entry
     * with no counterpart is skipped but lowers the score. With MAX_NO_MATCH_GAP of 2, a jump from
     * trail index 4 to 8 exceeds 3 and fails at once. With 11 history entries, 9 matches give 81.8
     * percent, which passes an 80 threshold, while 8 give 72.7 percent and fail.
     */
    private boolean findMatchingTrailRotationEntries(int startIndex, ArrayList<Integer> pMatchIndexes) {
        pMatchIndexes.clear();

        if (m_pRotationsHistory.size() == 0) {
            return false;
        }

        // Each history entry can match at most one trail entry, and matched trail indexes strictly
        // increase.
        for (int i = 0; i < m_pRotationsHistory.size(); i++) {
            TTurnDirection dir = m_pRotationsHistory.get(i).m_TurnDirection;
            for (int j = startIndex; j < m_pTrailRotations.size(); j++) {
                if (m_pTrailRotations.get(j).m_TurnDirection == dir) {
                    if (pMatchIndexes.size() == 0) {
                        pMatchIndexes.add(j);
                        startIndex = j + 1;
                        break;
                    } else if (j - pMatchIndexes.get(pMatchIndexes.size() - 1) > MAX_NO_MATCH_GAP + 1) {
                        // too big gap between last match and this match - start over
                        if (i > 0)
                        {
                            // we have already matched at least one onject in the past we do not try more
                            return false;
                        }
                        pMatchIndexes.clear();
                    }
                    pMatchIndexes.add(j);
                    startIndex = j + 1;
                    break;
                }
            }
        }

        // Scored against the full history size, so unmatched history entries count as misses.
        double matchPct = (double) ((double) pMatchIndexes.size() / (double) m_pRotationsHistory.size()) * 100.0;

        return (matchPct > MIN_PCT_FOR_MATCH);
    }

    private void addTrailRotationsEntry(ArrayList<CLLocation> pTrailPoints, int fromPtIndex, int toPtIndex) {

    }


    /**
     * Turn-matching locator, active only in debug mode. It rebuilds trail rotations when the trail
     * list changes. Matching runs only when onNewRotation has opened a new direction entry since
     * the last call and the history exceeds MIN_HISTORY_SIZE_FOR_TURN_CALCULATION entries.
     * Otherwise the last computed location is returned, or null if there is none.
     */
    public CLLocation getCurrentLocation(ArrayList<CLLocation> pTrailPoints) {
        if (!CWhereBusApp.DebugMode())
            return null;

        if (pTrailPoints == null || pTrailPoints.size() == 0 || m_pMotionSensorsInterface == null)
            return null;

        // List.equals compares the trail element by element, so an equal new list keeps the cached
        // rotations.
        if (!pTrailPoints.equals(m_pLastTrailCoords)) {
            m_pLastTrailCoords = pTrailPoints;
            m_pTrailRotations = null;
            m_LastTrailRotationsIndex = 0;
            m_pLastCompassBasedLocation = null;
        }

        // Build trail rotations if needed
        if (m_pTrailRotations == null) {
            m_pTrailRotations = new ArrayList();
            // Trail rotations come from the voice handler's steps; a step without a "maneuver"
            // object throws and ends the loop early, keeping the entries added so far.
            pNavigationSteps = m_pVoiceDirectionsHandler.getCurrentNavigationSteps();
            if (pNavigationSteps != null)
            {
                if (pNavigationSteps.size() > 0) {
                    try {
                        for (int i = 0; i < pNavigationSteps.size(); i++) {
                            JSONObject pStep = pNavigationSteps.get(i);
                            JSONObject pManeuver = pStep.getJSONObject("maneuver");
                            if (pManeuver != null) {
                                // A missing type defaults to "turn"; only "depart" steps add an
                                // entry, an unknown-direction rotation at trail index 0.
                                String maneuverTypeStr = pManeuver.optString("type", "turn");

                                if (maneuverTypeStr.equals("depart")) {
                                    m_pTrailRotations.add(new CRotationEntry(0, 0, TTurnDirection.turnDirectionUnKnown, 0.0f));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

            }

            // Dumps the trail rotations to a time-named file; any failure is ignored.
            try {
                JSONArray samples = new JSONArray();
                for (int i = 0; i < m_pTrailRotations.size(); i++) {
                    CRotationEntry pEntry = m_pTrailRotations.get(i);
                    CDictionary s = new CDictionary();
                    s.put("dir", pEntry.m_TurnDirection.toString());
                    s.put("startTS", pEntry.m_StartTS);
                    s.put("endTS", pEntry.m_EndTS);
                    s.put("startBearing", pEntry.m_StartBearing);
                    s.put("endBearing", pEntry.m_EndBearing);
                    s.put("rotation", pEntry.m_Rotation);
                    s.put("indexOnTrail", pEntry.m_IndexOnTrail);
                    s.put("lastIndexOnTrail", pEntry.m_LastIndexOnTrail);
                    // Both endpoints are looked up as trail point indexes, so each entry's indexes
                    // must be valid for pTrailPoints.
                    s.put("latLngFrom", String.format(Locale.US,"%f,%f", pTrailPoints.get(pEntry.m_IndexOnTrail).getLatitude(),pTrailPoints.get(pEntry.m_IndexOnTrail).getLongitude()));
                    s.put("latLngTo", String.format(Locale.US, "%f,%f", pTrailPoints.get(pEntry.m_LastIndexOnTrail).getLatitude(), pTrailPoints.get(pEntry.m_LastIndexOnTrail).getLongitude()));
                    samples.put(s);
                }
                CDictionary pReducedTrailRotations = new CDictionary();
                pReducedTrailRotations.put("samples", samples);

                Date now = new Date();
                pReducedTrailRotations.saveToFile(m_pContext, String.format(Locale.US, "trail-rotations-%02d_%02d_%02d_%02d.json", now.getDate(), now.getHours(),now.getMinutes(),now.getSeconds()));
            } catch (Exception e) {
            }
        }

        //
        //	Check if we have data for turn match
        //
        if (m_bHistoryEntryAdded) {
            synchronized (m_pRotationsHistory) {
                // Cleared under the lock so a direction change arriving during matching raises it
                // again for the next call.
                m_bHistoryEntryAdded = false;
                if (m_pRotationsHistory.size() > MIN_HISTORY_SIZE_FOR_TURN_CALCULATION) {
                    // Tries successive trail starting points until one matches, at which point it
                    // returns, or nothing matches at all.
                    while (m_LastFirstTrailRotationsIndex < m_pTrailRotations.size()) {
                        ArrayList<Integer> pMatchIndexes = new ArrayList();
                        boolean bMatchResult = findMatchingTrailRotationEntries(m_LastFirstTrailRotationsIndex, pMatchIndexes);
                        if (pMatchIndexes.size() > 0) {
                            if (bMatchResult) {
                                // we can move first rotations index in trail
                                if (m_pRotationsHistory.size() >= MAX_ROTATIONS_HISTORY_SIZE) {
                                    // in this case we loaded beginning of history buffer with enough points
                                    // we can now move first index in rotations on trail
                                    m_pRotationsHistory.remove(0);
                                    // Sliding the window: the oldest history entry goes, and the
                                    // next search starts just past the trail entry it matched.
                                    m_LastFirstTrailRotationsIndex = pMatchIndexes.get(0) + 1;
                                }
                                // The newest match gives the current position.
                                Integer nMatchEntryIndex = pMatchIndexes.get(pMatchIndexes.size() - 1);

                                CRotationEntry pRotationEntry = m_pTrailRotations.get(nMatchEntryIndex);

                                // Distance along the trail from the previous match to this one
                                // feeds the speed estimate.
                                float distanceMoved = CLocationHandler.calcDistanceBetweenTrailIndexes(pTrailPoints, m_pTrailRotations.get(m_LastTrailRotationsIndex).m_IndexOnTrail, pRotationEntry.m_IndexOnTrail, 100000000.0f);

                                m_LastTrailRotationsIndex = nMatchEntryIndex;
                                return createLocationFromTrailIndex(pTrailPoints, pRotationEntry.m_IndexOnTrail, distanceMoved);
                            } else {
                                // no match from this first rotations index - move next
                                m_LastFirstTrailRotationsIndex++;
                            }

                        } else {
                            // no match at all - restart from first trail rotation and drop oldest history entry
                            m_LastFirstTrailRotationsIndex = 0;
                            // With no match from any start, the oldest history entry is dropped
                            // and the search restarts from trail rotation 0 on the next new entry.
                            if (m_pRotationsHistory.size() > 0)
                                m_pRotationsHistory.remove(0);
                            break;
                        }
                    }
                }
            }
        }

        // Nothing new matched, so the previous estimate is returned unchanged.
        return m_pLastCompassBasedLocation;
    }

    /**
     * Builds a location at trail point nIndex stamped with the current time and accuracy 2. It
     * returns null when nIndex is the last point or beyond, since a next point is needed for the
     * bearing. Speed is distance over the seconds since the previous estimate: 150 m over 10 s
     * gives 15 m/s. The first estimate gets no speed or bearing from here.
     */
    private CLLocation createLocationFromTrailIndex(ArrayList<CLLocation> pTrailPoints, int nIndex, float distanceMoved) {
        // Guarantees nIndex + 1 is a valid index for the bearing lookup below.
        if (pTrailPoints != null && nIndex < pTrailPoints.size() - 1) {
            int nMaxIndex = pTrailPoints.size() - 1;

            // Starts from a copy so the trail point itself is not modified.
            CLLocation result = new CLLocation(pTrailPoints.get(nIndex));
            result.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            result.setAccuracy(2);
            result.setTime(new Date().getTime());
            if (m_pLastCompassBasedLocation != null) {
                float duration = (float) (result.getTime() - m_pLastCompassBasedLocation.getTime()) / 1000.0f;
                // A zero or negative interval, such as two estimates in the same millisecond,
                // would break the division, so the previous estimate is returned and not replaced.
                if (duration > 0) {
                    float speedMetersPerSec = distanceMoved / duration;
                    result.setSpeed(speedMetersPerSec);
                    if (nIndex < nMaxIndex) {
                        // Heading is the trail direction from the matched point to the next one.
                        result.setBearing(pTrailPoints.get(nIndex).bearingTo(pTrailPoints.get(nIndex + 1)));
                    } else
                        result.setBearing(m_pLastCompassBasedLocation.getBearing());
                } else {
                    return m_pLastCompassBasedLocation;
                }
            }
            // Stored so later calls can return it and the next estimate can compute speed from it.
            m_pLastCompassBasedLocation = result;
            return result;
        }
        return null;
    }

    /**
     * Compass-sector locator. Each call appends or extends the azimuth sector history. When the
     * current sector has been held for at least 2.5 s, it matches the turns between held sectors
     * against the trail's sector sequence. trailCoordIndex is only range-checked.
     */
    public CLLocation getCurrentLocation1(CLLocation pCurrentLocation, ArrayList<CLLocation> pTrailPoints, int trailCoordIndex) {

        if (pTrailPoints == null || pTrailPoints.size() == 0 || m_pMotionSensorsInterface == null || trailCoordIndex < 0 || trailCoordIndex >= pTrailPoints.size())
            return null;

        // A new trail drops the trail bearings, the compass history and the last match, because
        // indexes into the old trail would be meaningless.
        if (!pTrailPoints.equals(m_pLastTrailCoords)) {
            m_pLastTrailCoords = pTrailPoints;
            m_pTrailBearings = null;
            m_pBearingsHistory = null;
            m_LastTrailBearingIndex = 0;
            m_pLastCompassBasedLocation = null;
        }

        // Build trail bearings if needed
        if (m_pTrailBearings == null) {
            // Merges consecutive trail segments that fall in the same sector into one entry with
            // summed distance.
            m_pTrailBearings = new ArrayList();

            //	creates bearings
            for (int i = 1; i < pTrailPoints.size(); i++) {

                if (CWhereBusApp.DebugMode() && i == 58) {
                    Log.d(TAG, "breakepoint");
                }

                // bearingTo returns degrees in the range -180 to 180, so -170 degrees falls in
                // sector -12 and 170 degrees in sector 11.
                float bearing = pTrailPoints.get(i - 1).bearingTo(pTrailPoints.get(i));

                // calculate 15 degree sector
                int nBearingSector = (int) Math.floor(bearing / 15.0f);

                // A new entry starts at point i - 1 and, by construction, ends at i; merged
                // segments push the end index forward.
                if (m_pTrailBearings.size() > 0) {
                    CBearingEntry pLastEntry = m_pTrailBearings.get(m_pTrailBearings.size() - 1);
                    if (pLastEntry.m_Sector == nBearingSector) {
                        // on the same sector - so only update entry with distance and indexOnTrail
                        pLastEntry.m_Distance += (int) pTrailPoints.get(i - 1).distanceTo(pTrailPoints.get(i));
                        pLastEntry.m_LastIndexOnTrail = i;
                    } else {
                        // make a new entry
                        CBearingEntry pBearingEntry = new CBearingEntry(nBearingSector, i - 1, bearing);
                        pBearingEntry.m_Distance = (int) pTrailPoints.get(i - 1).distanceTo(pTrailPoints.get(i));
                        m_pTrailBearings.add(pBearingEntry);
                    }
                } else {
                    // make a new entry
                    CBearingEntry pBearingEntry = new CBearingEntry(nBearingSector, i - 1, bearing);
                    pBearingEntry.m_Distance = (int) pTrailPoints.get(i - 1).distanceTo(pTrailPoints.get(i));
                    m_pTrailBearings.add(pBearingEntry);
                }
            }
        }

        //
        //	Add new sample to history buffer
        //
        int currentAzimuth = (int) m_pMotionSensorsInterface.getAzimuth();
        // In debug mode the azimuth is replaced by the trail bearing at a simulated position that
        // advances one segment per distance / 20 seconds, about 72 km/h; a 100 m segment lasts 5
        // s.
        if (CWhereBusApp.DebugMode()) {
            Date now = new Date();
            // Stopping two points before the end keeps index + 1 valid even after the increment
            // below.
            if (pTrailPoints != null && pTrailPoints.size() > 0 && m_LastSimulatedTrailCoordIndex < pTrailPoints.size() - 2) {
                if (m_pLastSimulatedSegmentTime == null)
                    m_pLastSimulatedSegmentTime = now;

                currentAzimuth = (int) pTrailPoints.get(m_LastSimulatedTrailCoordIndex).bearingTo(pTrailPoints.get(m_LastSimulatedTrailCoordIndex + 1));

                float distance1 = pTrailPoints.get(m_LastSimulatedTrailCoordIndex).distanceTo(pTrailPoints.get(m_LastSimulatedTrailCoordIndex + 1));
                // Divide distance by 20 to simulate driving at about 72 Km/h
                final float duration1 = distance1 / 20.0f;
                if (now.getTime() - m_pLastSimulatedSegmentTime.getTime() > 1000.0f * duration1) {
                    m_LastSimulatedTrailCoordIndex++;
                    m_pLastSimulatedSegmentTime = now;
                    currentAzimuth = (int) pTrailPoints.get(m_LastSimulatedTrailCoordIndex).bearingTo(pTrailPoints.get(m_LastSimulatedTrailCoordIndex + 1));
                    float distance2 = pTrailPoints.get(m_LastSimulatedTrailCoordIndex).distanceTo(pTrailPoints.get(m_LastSimulatedTrailCoordIndex + 1));
                    Log.d(TAG, String.format(Locale.US, "new segment: index %d  bearing %d , distance = %f duration = %f history size = %d",
                            m_LastSimulatedTrailCoordIndex, currentAzimuth, distance2, distance2 / 20.0f, m_pBearingsHistory == null ? 0 : m_pBearingsHistory.size()));
                }
            }
        }

        // The first call only seeds a sector-0 entry and ignores the current azimuth.
        if (m_pBearingsHistory == null) {
            m_pBearingsHistory = new ArrayList();
            m_pBearingsHistory.add(new CBearingEntry(0, 0, 0.0f));
        } else {
            CBearingEntry pLastEntry = m_pBearingsHistory.get(m_pBearingsHistory.size() - 1);
            // Same sector formula as the trail, so compass and trail sectors are directly
            // comparable.
            int nSector = (int) Math.floor(((float) currentAzimuth) / 15.0f);

            // A new sector starts a fresh timer; the previous entry's duration stays at its last
            // value.
            if (nSector != pLastEntry.m_Sector) {
                // just add new entry
                m_pBearingsHistory.add(new CBearingEntry(nSector, 0, currentAzimuth));
                if (CWhereBusApp.DebugMode())
                {
                    Log.d(TAG, String.format(Locale.US,"new history entry: size = %d",m_pBearingsHistory.size()));
                }
            } else {
                // Duration is measured only while the heading stays in this sector.
                pLastEntry.m_Duration = new Date().getTime() - pLastEntry.m_pSampleTime.getTime();
                // A sector held for 2500 ms or more counts as confirmed; only confirmed sectors
                // take part in matching.
                if (pLastEntry.m_Duration >= 2500L) {
                    //
                    //	Check if we have data for match
                    //
                    ArrayList<CBearingEntry> pConfirmedHistory = new ArrayList();
                    // Collects the confirmed entries from newest to oldest and inserts each at the
                    // front, so chronological order is kept.
                    for (int i = m_pBearingsHistory.size(); i > 0; i--) {
                        CBearingEntry pEntry = m_pBearingsHistory.get(i - 1);
                        if (pEntry.m_Duration >= 2500L) {
                            pConfirmedHistory.add(0, pEntry);
                        }
                    }
                    // Three confirmed sectors are the minimum, giving at least two turns to match.
                    if (pConfirmedHistory.size() < 3)
                    {
                        // nothing to do here
                        return m_pLastCompassBasedLocation;
                    }
                    // Skips the search unless a newly confirmed sector has arrived since the last
                    // one.
                    if (pConfirmedHistory.size() <= m_LastSegmentsSize)
                    {
                        // skip one without adding new segment
                        return m_pLastCompassBasedLocation;
                    }
                    if (CWhereBusApp.DebugMode() && m_LastSimulatedTrailCoordIndex == 587)
                        Log.d(TAG, "breakepoint");

                    // create sector diffs between consecutive confirmed history entries
                    ArrayList<Integer> pSectorDiffs = new ArrayList();
                    // Sector diffs describe turns independently of absolute heading. For example,
                    // sectors 2, 8, 7 give +6, -1.
                    for (int j = 0; j < pConfirmedHistory.size() - 1; j++) {
                        CBearingEntry pE1 = pConfirmedHistory.get(j);
                        CBearingEntry pE2 = pConfirmedHistory.get(j + 1);
                        pSectorDiffs.add(calcSectorsDiff(pE1.m_Sector, pE2.m_Sector));
                    }

                    int trailBearingDiffsFirstIndex = m_LastFirstTrailBearingIndex;
                    ArrayList<Integer> pMatchIndexes;
                    boolean bMatchResult = false;
                    if (CWhereBusApp.DebugMode() && trailBearingDiffsFirstIndex == 136)
                    {
                        Log.d(TAG, "breakepoint");
                    }

                    // Each possible starting trail entry is tried in turn; the first full match
                    // wins.
                    while (trailBearingDiffsFirstIndex < m_pTrailBearings.size()) {
                        pMatchIndexes = new ArrayList();
                        bMatchResult = findMatchBearingTrailEntrEntries(pTrailPoints, pSectorDiffs, trailBearingDiffsFirstIndex, pMatchIndexes);
                        if (bMatchResult) {
                            // we have a match we have update position
                            Integer nMatchEntryIndex = pMatchIndexes.get(pMatchIndexes.size() - 1);

                            CBearingEntry pBearingEntry = m_pTrailBearings.get(nMatchEntryIndex);

                            // Trail distance from the previous match to this one becomes
                            // distanceMoved for the speed estimate.
                            float distanceMoved = CLocationHandler.calcDistanceBetweenTrailIndexes(pTrailPoints, m_pTrailBearings.get(m_LastTrailBearingIndex).m_IndexOnTrail, pBearingEntry.m_IndexOnTrail, 100000000.0f);
                            m_LastTrailBearingIndex = nMatchEntryIndex;

                            int mathcingPointIndexOnTrail = pBearingEntry.m_IndexOnTrail;
                            CLLocation result = createLocationFromTrailIndex(pTrailPoints, mathcingPointIndexOnTrail, distanceMoved);

                            // Beyond seven confirmed sectors, the oldest confirmed one and
                            // everything older is dropped. The next search starts at this match's
                            // first trail index, and the size marker is fixed at 7, so one more
                            // confirmed sector is needed before the next search.
                            if (pConfirmedHistory.size() > MAX_SEGMENTS)
                            {
                                // We have match and we have more than Max segments.
                                // we can clear history up to the first confirmed segment
                                CBearingEntry pTargetEntry = pConfirmedHistory.get(0);
                                removeHistoryEntriesUpTo(pTargetEntry);

                                m_LastFirstTrailBearingIndex = pMatchIndexes.get(0);
                                m_LastSegmentsSize = MAX_SEGMENTS;
                            }
                            else
                                m_LastSegmentsSize = pConfirmedHistory.size();

                            // In debug mode this log reads result without a null check, so
                            // createLocationFromTrailIndex must return a location on this path.
                            if (CWhereBusApp.DebugMode()) {
                                Log.d(TAG, String.format(Locale.US, "has match pMatchIndexes.size() == %d , history size = %d trailBearingDiffsFirstIndex = %d,indexOnTrail=%d (%f,%f)", pMatchIndexes.size(), m_pBearingsHistory.size(), m_LastFirstTrailBearingIndex, mathcingPointIndexOnTrail, result.getLatitude(), result.getLongitude()));
                            }

                            return result;
                        }
                        else
                        {
                            trailBearingDiffsFirstIndex++;
                        }
                        if (CWhereBusApp.DebugMode())
                            Log.d(TAG, String.format(Locale.US, "pMatchIndexes.size() == %d , history size = %d trailBearingDiffsFirstIndex = %d", pMatchIndexes.size(), m_pBearingsHistory.size(), trailBearingDiffsFirstIndex));
                    }
                    // if reached here then we could not find better match
                    if (pConfirmedHistory.size() < MAX_SEGMENTS)
                    {
                        // not enough confirmed history yet - leave matcher buffer unmodified
                    }
                    else
                    {
                        // reset history up to the first confirmed entry
                        // in order to prepare for next loop of match
                        CBearingEntry pTargetEntry = pConfirmedHistory.get(0);
                        // With seven or more confirmed sectors and no match, the oldest confirmed
                        // sector is dropped and the next search restarts from trail bearing 0.
                        removeHistoryEntriesUpTo(pTargetEntry);

                        m_LastFirstTrailBearingIndex = 0;
                        m_LastSegmentsSize = MAX_SEGMENTS;
                    }
                }
            }
        }

        // Also reached while a sector is still unconfirmed, returning the previous estimate.
        return m_pLastCompassBasedLocation;
    }

    /**
     * Removes pTargetEntry and every older entry. Comparison is by identity, since CBearingEntry
     * does not override equals; if the target is absent, the whole history is emptied.
     */
    private void removeHistoryEntriesUpTo(CBearingEntry pTargetEntry) {
        if (pTargetEntry != null)
        {
            while(m_pBearingsHistory.size() > 0 && !m_pBearingsHistory.get(0).equals(pTargetEntry))
            {
                m_pBearingsHistory.remove(0);
            }
            if (m_pBearingsHistory.size() > 0 && m_pBearingsHistory.get(0).equals(pTargetEntry))
            {
                m_pBearingsHistory.remove(0);
            }
        }
    }

    /**
     * Signed shortest turn between two sectors on a 24-sector circle, in the range -12 to 12. 22
     * to 1 gives -21, wrapped to +3; 1 to 22 gives 21, wrapped to -3; 11 to -12 gives -23, wrapped
     * to +1.
     */
    private Integer calcSectorsDiff(int nSector1, int nSector2) {
        int result = nSector2 - nSector1;
        if (result > 0) {
            if (result <= (360.0f / 15.0f) / 2.0f)
                return result;
            else
                return result - 24;
        } else if (result < 0) {
            if (result >= -((360.0f / 15.0f) / 2.0f))
                return result;
            else
                return result + 24;
        }

        return 0; // same sector

    }

    /**
     * For each history turn, scans trail bearings from StartIndx. The first entry of at least 30 m
     * becomes the reference, and the first later long entry whose turn from the reference agrees
     * with the history turn is recorded. The next history turn then uses that match as its
     * reference. A turn agrees when both are positive, both negative, or both zero, and differ by
     * at most one sector. For a history turn of +3, trail turns of +2, +3 or +4 match, while +5 or
     * -1 do not.
     */
    private boolean findMatchBearingTrailEntrEntries(ArrayList<CLLocation> pTrailPoints, ArrayList<Integer> pHistorySectorDiffs, int StartIndx, ArrayList<Integer> pMatchIndexes) {
        pMatchIndexes.clear();

        // A history turn with no match leaves the list short; the search continues, but the final
        // check then fails.
        for (int i = 0; i < pHistorySectorDiffs.size(); i++) {
            int nDiffSectorInt = pHistorySectorDiffs.get(i);

            int startIndex = -1;
            // The bound stops before the last trail bearing entry.
            for (int trailIndex = StartIndx; trailIndex < m_pTrailBearings.size() - 1; trailIndex++) {
                // Segments under 30 m are ignored both as references and as candidates, filtering
                // small wiggles in the trail.
                if (m_pTrailBearings.get(trailIndex).m_Distance < 30)
                    // skip short sections
                    continue;
                if (startIndex < 0)
                {
                    startIndex = trailIndex;
                    continue;
                }
                // A candidate more than 200 m of trail past the reference, and more than 10
                // entries away, ends the whole match as a failure.
                if (CLocationHandler.calcDistanceBetweenTrailIndexes(pTrailPoints, m_pTrailBearings.get(startIndex).m_LastIndexOnTrail, m_pTrailBearings.get(trailIndex).m_IndexOnTrail, 100000000.0f) > 200.0f)
                {
                    // distance between matching points is more than 200m. We never require such big gap
                    if (trailIndex - startIndex > 10) {
                        return false;
                    }
                }
                int nCurrentDiffSector = calcSectorsDiff(m_pTrailBearings.get(startIndex).m_Sector, m_pTrailBearings.get(trailIndex).m_Sector);
                // A zero trail turn only agrees with a zero history turn, so a +1 history turn
                // never matches a straight trail stretch.
                boolean bSameSignal = (nCurrentDiffSector > 0 && nDiffSectorInt > 0) || (nCurrentDiffSector < 0 && nDiffSectorInt < 0) || (nCurrentDiffSector == nDiffSectorInt);
                boolean bLargeDiff =  Math.abs(nCurrentDiffSector - nDiffSectorInt) > 1;
                if (!bSameSignal || bLargeDiff )
                {
                    continue;
                }
                pMatchIndexes.add(trailIndex);
                // next history diff is searched from this match
                StartIndx = trailIndex;
                break;
            }

            if (pMatchIndexes.size() == pHistorySectorDiffs.size()) {
                break;
            }
        }
        // True only when every history turn found a trail counterpart in order.
        return pMatchIndexes.size() == pHistorySectorDiffs.size();
    }
}
