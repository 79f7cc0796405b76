/*
 * Represents one stop on a bus route by combining the stop's timetable for a day with live reports
 * of buses approaching it. The constructors copy station fields from one of several server
 * records. When a stop-times string of at least five characters is present, they split it into an
 * array of "HH:MM" entries. Live reports enter through addRealtimeInfo and are kept by key. Each
 * reader of live data calls sortNextBuses first, which orders the keys by reported distance once,
 * until a new report invalidates that order. getTimeToDisplay prefers live times, then the next
 * scheduled time, then a day label; the stop also keeps a deduplicated list of routes serving it.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.util.CDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;

/**
 * An extension to il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations
 *
 */
public class CRouteStop extends CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations
{
    /**
     * Grace window: getNextBusTime and getNextBusTimeEntries still count a live arrival whose
     * predicted time is up to this many milliseconds in the past. Older reports are skipped as
     * already gone.
     */
    private static int      BUS_HAS_PASSED_TIME_DIFF_MILLI  = 180000;                   // 3 Minutes

    /**
     * Returned by getBusDistanceFromStop when the nearest report has no positive distance.
     * getTimeToDisplayWithSeconds checks for it before appending a distance.
     */
    public  static final int NA_DISTANCE = -1;

    /**
     * Cached basis for the displayed time. sortNextBuses sets it to the nearest bus's formatted
     * time, or getTimeToDisplay sets it to the next scheduled "HH:MM". clearRealtimeInfo resets it
     * to null.
     */
    private String          m_pTimeToDisplay                = null; 
    /**
     * Live reports keyed by the composite id built in addRealtimeInfo, so a repeated report for
     * the same departure, vehicle, journey and sequence replaces the earlier one instead of being
     * added twice.
     */
    private CDictionary     m_pNextBusesDict                = null;
    /**
     * Keys of m_pNextBusesDict in distance order. They are valid only while m_bNextBusesSorted is
     * true, and addRealtimeInfo resets that flag on every stored report.
     */
    private String[]        m_pSortedNextBusKeys            = null;
    private boolean         m_bNextBusesSorted              = false;
    /**
     * Today's times split from the stop-times string. The searches take the first entry not
     * earlier than now by string comparison, so they rely on zero-padded entries in ascending
     * order.
     */
    private String[]        m_pScheduledTimes               = null;
    /**
     * Where resetNextScheduleTime starts searching. It moves only forward as later times are
     * found, unless setNextDepartureIndex sets it directly.
     */
    private int             m_NextScheduleTimeIndex         = 0;
    /**
     * Result of the last resetNextScheduleTime: a time, or "" once no time remains today. It stays
     * null until that search has run.
     */
    private String          m_pNextScheduledTimeHHMM        = null;

    private String          m_pRouteGTFSID                  = null;
    private String          m_pFileLevelGTFSID              = null;
    private int             m_CurrentDisplaySize;

    /**
     * Routes at this stop in two forms: a dictionary by file-level id for lookup and duplicate
     * checks, and a list for display order. addRouteAtStop updates both together.
     */
    private CDictionary m_pRoutesDict                              = null;
    private ArrayList<CStopRoute> m_pRoutesAtStop                  = null;
    private boolean         m_bFavorite;
    /**
     * Boxed so an absent value stays null; getNearByWrongLocation reads null as false.
     */
    private Boolean         m_pNearByWrongLocation          = null;

    /**
     * Builds the stop from a route search result, taking that route's "near by" station fields,
     * its times and its ids.
     */
    public CRouteStop(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes routesItem)
    {
        super();

        this.setDropOffAllowed(routesItem.getNearByDropOffAllowed());
        this.setGTFSSeq(routesItem.getNearByGTFSSeq());
        this.setGTFSStopID(routesItem.getNearByStationGTFSID());
        this.setLatitude(routesItem.getNearByLatitude());
        this.setLongitude(routesItem.getNearByLongitude());
        this.setPickUpAllowed(routesItem.getNearByPickUpAllowed());
        this.setRouteStationID(routesItem.getNearByRouteStationID());
        this.setStationDescription(routesItem.getNearByStationDescription());
        this.setStationID(routesItem.getNearByStationID());
        this.setStationName(routesItem.getNearByStationName());
        this.setStopTimesDayOffset(routesItem.getStopTimesDayOffset());
        this.setTodayStopTimes(routesItem.getNearByStopTimes());
        this.setNearByDistance(routesItem.getNearByDistance());
        this.setStopAd(routesItem.getRouteAd());
        this.setGTFSDock(routesItem.getNearByStopDock());
        this.setGTFSFloor(routesItem.getNearByStopFloor());
        this.m_pNearByWrongLocation = routesItem.getNearByWrongLocation();

        // A string shorter than five characters leaves m_pScheduledTimes null, so schedule lookups
        // return nothing. For example, "08:05,08:35; 09:05" splits on runs of commas, semicolons
        // and spaces into ["08:05","08:35","09:05"].
        if (routesItem.getNearByStopTimes() != null && routesItem.getNearByStopTimes().length() >= 5)
            this.m_pScheduledTimes = routesItem.getNearByStopTimes().split("[,; ]+");

        this.m_pFileLevelGTFSID = routesItem.getFileLevelGTFSID();
        this.m_pRouteGTFSID = routesItem.getGTFSID();
    }

    public CRouteStop(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse routeMessage, CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations routeStopItem)
    {
        super();

        // Inherited fields are filled first so that the stop-times check below sees the copied
        // value.
        this.copyFrom(routeStopItem);

        if (this.getTodayStopTimes() != null && this.getTodayStopTimes().length() >= 5)
            this.m_pScheduledTimes = this.getTodayStopTimes().split("[,; ]+");

        // With a null routeMessage, both GTFS ids stay null.
        if (routeMessage != null)
        {
            this.m_pFileLevelGTFSID = routeMessage.getFileLevelGTFSID();
            this.m_pRouteGTFSID = routeMessage.getGTFSID();
        }
    }

    /**
     * Builds the stop from a station-at-location record: identity and position only. The city name
     * goes into the description, and with no times the schedule stays null.
     */
    public CRouteStop(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations stationsItem)
    {
        super();

        this.setGTFSStopID(stationsItem.getGTFSStopID());
        this.setLatitude(stationsItem.getLatitude());
        this.setLongitude(stationsItem.getLongitude());
        this.setStationDescription(stationsItem.getCityName());
        this.setStationID(stationsItem.getStationID());
        this.setStationName(stationsItem.getStationName());
    }

    /**
     * Builds the stop from a location record, including the sequence; no times are copied, so
     * schedule lookups return nothing.
     */
    public CRouteStop(CTrailcorderFIX.C_class_NativeLocation location)
    {
        super();

        this.setStationID(location.getStationID());
        this.setStationName(location.getName());
        this.setStationDescription(location.getCityName());
        this.setGTFSStopID(location.getGTFSID());
        this.setLongitude(location.getLongitude());
        this.setLatitude(location.getLatitude());
        this.setGTFSSeq(location.getGTFSSeq());
    }

    /**
     * Builds the stop from plain values; stopTimes is parsed into the schedule the same way the
     * other constructors parse it.
     */
    public CRouteStop(String stationName, String GTFSStopID, Integer GTFSSeq, String NotUsed, String stopTimes, int StopTimesDayOffset)
    {
        super();

        this.setStationName(stationName);
        this.setGTFSStopID(GTFSStopID);
        this.setGTFSSeq(GTFSSeq);
        this.setTodayStopTimes(stopTimes);
        this.setStopTimesDayOffset(StopTimesDayOffset);

        if (this.getTodayStopTimes() != null && this.getTodayStopTimes().length() >= 5)
            this.m_pScheduledTimes = this.getTodayStopTimes().split("[,; ]+");
    }

    public String getRouteGTFSID() { return m_pRouteGTFSID; }

    public String getFileLevelGTFSID() { return m_pFileLevelGTFSID; }

    /**
     * Drops all live data and the cached display text, so the next sortNextBuses starts empty. The
     * schedule search position is kept.
     */
    public void clearRealtimeInfo()
    {
        this.m_pNextBusesDict = null;
        this.m_pSortedNextBusKeys = null;
        this.m_bNextBusesSorted = false;
        this.m_pTimeToDisplay = null;
    }

    /**
     * Finds the first scheduled time not earlier than now. It runs only for day offset 0; other
     * days return null without touching the cached value. For example, at 09:10 with
     * ["08:35","09:05","09:20"], index 2 is chosen and "09:20" is returned.
     */
    private String resetNextScheduleTime()
    {
        if (this.getStopTimesDayOffset() != 0)
            return null;

        if (this.m_pScheduledTimes == null || this.m_pScheduledTimes.length <= 0)
            return null;

        String result = null;

        // Zero-padded digits in Locale.US make a string comparison agree with clock order against
        // "HH:MM" entries.
        String nowHHMM = String.format(Locale.US, "%02d:%02d",
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE));

        // An entry such as "25:30" compares greater than any value of now, so trips after midnight
        // still count as upcoming today.
        for (int ii = this.m_NextScheduleTimeIndex; ii < this.m_pScheduledTimes.length; ++ii)
        {
            if (nowHHMM.compareTo(this.m_pScheduledTimes[ii]) <= 0)
            {
                result = this.m_pScheduledTimes[ii];
                this.m_NextScheduleTimeIndex = ii;
                break;
            }
        }

        if (result == null)
            result = "";

        // The time found here, or an empty string, is kept for getNextScheduledTimeHHMM.
        this.m_pNextScheduledTimeHHMM = result;

        // An empty result becomes null for the caller, and getTimeToDisplay then shows a day label
        // instead.
        return (result.length() > 0) ? result : null;
    }

    /**
     * Stores one live report. A null report is ignored, and so is a bus whose index on the trail
     * is greater than this stop's. If either index is missing, the report is kept.
     */
    public void addRealtimeInfo(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses newBus)
    {
        if( newBus == null )
            return;

        // Don't accept bus further along this route.
        if( newBus.getBusIndexOnTrail() != null && this.getIndexOnTrail() != null )
        {
            if( newBus.getBusIndexOnTrail() > this.getIndexOnTrail() )
                return;
        }

        // Missing vehicle and journey refs become "", giving a key such as "T||J|3".
        // getAimedDepartureTime must be non-null here, because toString is called on it.
        String id = String.format(Locale.US, "%s|%s|%s|%d",
                                  newBus.getAimedDepartureTime().toString(),
                                  newBus.getVehicleRef()!= null ? newBus.getVehicleRef() : "",
                                  newBus.getVehicleJourneyRef()!= null ? newBus.getVehicleJourneyRef() : "",
                                  newBus.getGTFSSeq());
        // Marks the time of receipt on the report object itself.
        newBus.setLastUpdateTime( new Timestamp() );

        if( m_pNextBusesDict == null )
            m_pNextBusesDict = new CDictionary();

        // If put throws, the report is not stored and the sorted flag keeps its previous value.
        try
        {
            m_pNextBusesDict.put(id, newBus);
            m_bNextBusesSorted = false;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Orders the live keys once, then caches the nearest bus's display time. A null or empty
     * dictionary clears all live state, so readers see no keys.
     */
    public void sortNextBuses()
    {
        Timestamp now = new Timestamp();

        if (m_bNextBusesSorted)
            return;

        if (m_pNextBusesDict == null)
        {
            clearRealtimeInfo();
            return;
        }
        if (m_pNextBusesDict.length() == 0)
        {
            clearRealtimeInfo();
            return;
        }

        Iterator<String> keys = m_pNextBusesDict.keys();

        // The key array is sized to the dictionary, and the loop fills every slot from the
        // iterator.
        m_pSortedNextBusKeys = new String[m_pNextBusesDict.length()];

        int ii = 0;
        while(keys.hasNext())
        {
            m_pSortedNextBusKeys[ii] = keys.next();
            ++ii;
        }

        try
        {
            // The below sorting algorithm pushes negative distances to the end of the array and sorts the rest
            Arrays.sort(m_pSortedNextBusKeys, new Comparator<String>()
            {
                @Override
                public int compare(String entry1, String entry2)
                {
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses a = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) m_pNextBusesDict.opt(entry1);
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses b = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) m_pNextBusesDict.opt(entry2);
                    if (a.getLastBusDistance() == null || a.getLastBusDistance() < 0)
                        return 1;
                    if (b.getLastBusDistance() == null || b.getLastBusDistance() < 0)
                        return -1;
                    return a.getLastBusDistance() <= b.getLastBusDistance() ? -1 : 1;
                }
            });
        }
        catch( Exception e )
        {
            // Any exception while sorting discards all live data, so every reader then returns its
            // empty result.
            clearRealtimeInfo();
            return;
        }

        // Only a positive distance on the first entry yields a cached live time; a zero distance
        // counts as no live time.
        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses b = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) m_pNextBusesDict.opt(m_pSortedNextBusKeys[0]);
        if (b != null && b.getLastBusDistance() != null && b.getLastBusDistance() > 0)
        {
            m_pTimeToDisplay = CGeneralUtils.formatSingleNextBusTime(b.getNextBusTime(), true);
        }
        else
            m_pTimeToDisplay = null;

        m_bNextBusesSorted = true;
    }

    /**
     * Returns the first time from getNextBusTime(1), or null when there is none.
     */
    @Override
    @SuppressWarnings({"unused", "Unused"})
    public Timestamp getNextBusTime()
    {
        ArrayList<Timestamp> res = getNextBusTime( 1 );
        if( res != null && res.size() > 0 )
            return res.get(0);

        return null;
    }

    /**
     * Walks all sorted keys, collecting the predicted times of buses with a positive distance that
     * are not past the grace window, until count are found. At 10:00:00, a prediction of 09:58 is
     * kept and 09:56 is skipped. It returns null rather than an empty list, and a count of zero or
     * less still yields one time.
     */
    @SuppressWarnings({"unused"})
	public ArrayList<Timestamp> getNextBusTime(int count)
    {
        sortNextBuses();

        Timestamp now = new Timestamp();

        if( m_pSortedNextBusKeys == null || m_pSortedNextBusKeys.length <= 0 )
            return null;

        ArrayList<Timestamp> result = null;

        for (int ii = 0; ii < m_pSortedNextBusKeys.length; ++ii)
        {
            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses b = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) m_pNextBusesDict.opt(m_pSortedNextBusKeys[ii]);
            if( b != null && b.getLastBusDistance() != null && b.getLastBusDistance() > 0 &&
                    b.getNextBusTime().getTime() > ( now.getTime() - BUS_HAS_PASSED_TIME_DIFF_MILLI ) )
            {
                if( result == null )
                    result = new ArrayList<>();
                result.add( b.getNextBusTime() );
                if( result.size() >= count )
                    return result;
            }
        }

        return result;
    }

    @SuppressWarnings({"unused", "Unused"})
    public CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses getNextBusTimeEntry()
    {
        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> res = getNextBusTimeEntries(1);
        if (res != null && res.size() > 0)
            return res.get(0);

        return null;
    }

    /**
     * Examines only the first count sorted keys, so entries filtered out here shrink the result
     * instead of being replaced by later ones. It returns null when none pass.
     */
    public ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> getNextBusTimeEntries(int count)
    {
        sortNextBuses();

        Timestamp now = new Timestamp();

        if (m_pSortedNextBusKeys == null || m_pSortedNextBusKeys.length <= 0)
            return null;

        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> result = null;

        for (int ii = 0, jj = Math.min(count, m_pSortedNextBusKeys.length); ii < jj; ++ii)
        {
            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses b = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) m_pNextBusesDict.opt(m_pSortedNextBusKeys[ii]);
            if( b != null && b.getLastBusDistance() != null && b.getLastBusDistance() > 0 &&
                    b.getNextBusTime().getTime() > ( now.getTime() - BUS_HAS_PASSED_TIME_DIFF_MILLI ) )
            {
                if( result == null )
                    result = new ArrayList<>();
                result.add(b);
            }
        }

        return result;
    }

    public boolean isEfoBusDriver()
    {
        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> res = getNextBusTimeEntries(1);
        // A non-null result holds at least one entry, so get(0) is in range; a missing flag gives
        // false.
        if (res != null && res.get(0).getIsSpixeDriver() != null)
            return res.get(0).getIsSpixeDriver();

        return false;
    }

    public int getBusDistanceFromStop()
    {
        // Distance of the nearest bus, the first one after sorting.
        sortNextBuses();

        if( m_pSortedNextBusKeys == null || m_pSortedNextBusKeys.length <= 0 )
            return NA_DISTANCE;

        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses b = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) m_pNextBusesDict.opt(m_pSortedNextBusKeys[0]);
        // Only a positive distance is returned; zero, negative or missing gives NA_DISTANCE.
        return (b != null && b.getLastBusDistance() != null && b.getLastBusDistance() > 0) ? b.getLastBusDistance() : NA_DISTANCE;
    }

    @SuppressWarnings({"Unused, unused"})
    public String getNextScheduledTimeHHMM()
    {
        // Can return "" after today's times run out. Before any search, it falls back to the first
        // scheduled time.
        if (m_pNextScheduledTimeHHMM != null)
            return m_pNextScheduledTimeHHMM;
        return (m_pScheduledTimes != null && m_pScheduledTimes.length > 0) ? m_pScheduledTimes[0] : null;
    }

    public String getDistanceToDisplay()
    {
        sortNextBuses();

        int distance = getBusDistanceFromStop();
        // The inner sortNextBuses call is a no-op once the keys are sorted; with no positive
        // distance the result is "".
        return ( distance > 0 ) ? CGeneralUtils.formatDistance(distance) : "";
    }

    /**
     * Checks in order: up to make_sdev live times formatted together, then the cached time, then
     * the next scheduled time, then a label chosen by day offset. Offset 0 gives the no-more-trips
     * text and 1 gives tomorrow. Offset 3 on a day where DAY_OF_WEEK is 3 passes 3-1+3=5 to
     * getDayOfWeekShortName.
     */
    public String getTimeToDisplay( int make_sdev )
    {
        sortNextBuses();

        ArrayList<Timestamp> tmp = getNextBusTime( make_sdev );
        if( tmp != null && tmp.size() > 0 )
            return CGeneralUtils.formatNextBusTime( tmp );

        if( this.m_pTimeToDisplay == null )
        {
            this.m_pTimeToDisplay = resetNextScheduleTime();

            if( this.m_pTimeToDisplay == null )
            {
                return (getStopTimesDayOffset() == 0) ? CWhereBusApp.getContext().getString(R.string.no_more_trips_for_today) :
                        (getStopTimesDayOffset() == 1) ? CWhereBusApp.getContext().getString(R.string.tomorrow) :
                                String.format(Locale.US, CWhereBusApp.getContext().getResources().getString(R.string.week_day_with_label),
                                        CGeneralUtils.getDayOfWeekShortName((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + getStopTimesDayOffset())));
            }
        }

        // Times after midnight may come as 25:30 instead of 01:30
        if( this.m_pTimeToDisplay != null )
        {
            // A string at or above "24" has an hour of 24 or more. For example, "25:30" becomes
            // 25%24=1, giving "01:30". If parsing fails, the unconverted text is formatted below.
            if( this.m_pTimeToDisplay.compareTo("24") >= 0 )
            {
                try
                {
                    return CGeneralUtils.formatPlannedTimeWithSDev(String.format(Locale.US, "%02d%s",
                            Integer.parseInt(this.m_pTimeToDisplay.substring(0, 2)) % 24,
                            this.m_pTimeToDisplay.substring(2)));
                } catch( Exception e )
                {
                }
            }

            return CGeneralUtils.formatPlannedTimeWithSDev(this.m_pTimeToDisplay);
        }

        return this.m_pTimeToDisplay;
    }

    /**
     * Lists up to count of today's times not earlier than now, scanning from the start of the
     * array and leaving cached state untouched. It returns an empty list, not null, for other days
     * or no schedule.
     */
    public ArrayList<String> getNextScheduledTime(int count)
    {
        ArrayList<String> result = new ArrayList<>();

        if( this.getStopTimesDayOffset() != 0 )
            return result;

        if( this.m_pScheduledTimes == null || this.m_pScheduledTimes.length <= 0 )
            return result;

        String nowHHMM = String.format(Locale.US, "%02d:%02d",
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE));

        for( int ii = 0; ii < this.m_pScheduledTimes.length; ++ii )
        {
            if (nowHHMM.compareTo(this.m_pScheduledTimes[ii]) <= 0)
            {
                // While one time is collected, a candidate not later than it is skipped. For
                // example, ["09:20","09:20","09:50"] with count 2 gives ["09:20","09:50"].
                if( result.size() == 1 && result.get(0).compareTo(this.m_pScheduledTimes[ii]) >= 0 )
                    continue;
                result.add(this.m_pScheduledTimes[ii]);
                if( result.size() >= count )
                    return result;
            }
        }

        return result;
    }

    public CDictionary getRoutesDict()  { return m_pRoutesDict; }

    public ArrayList<CStopRoute> getRoutesAtStop()
    {
        return m_pRoutesAtStop;
    }

    public CStopRoute getRoute(String FileLevelGTFSID)
    {
        // Returns null until some route has been added.
        return (m_pRoutesDict != null ) ? (CStopRoute) m_pRoutesDict.opt(FileLevelGTFSID) : null;
    }

    /**
     * Adds a route only if its file-level id is not yet present, so the first route with a given
     * id is kept. If put throws, the list is left unchanged too.
     */
    public void addRouteAtStop(CStopRoute newRoute)
    {
        if( m_pRoutesAtStop == null )
            m_pRoutesAtStop = new ArrayList<>();
        
        if( m_pRoutesDict == null )
            m_pRoutesDict = new CDictionary();

        String g = newRoute.getFileLevelGTFSID();
        if( m_pRoutesDict.opt(g) == null )
            try
            {
                m_pRoutesDict.put(g, newRoute);
                m_pRoutesAtStop.add(newRoute);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
    }

    public void sortRoutesLists()
    {
        if( m_pRoutesAtStop == null )
            return;

        // Sorts the list in place; the dictionary is not affected.
        Collections.sort(m_pRoutesAtStop, new Comparator<CStopRoute>()
        {
            @Override
            public int compare(CStopRoute a, CStopRoute b)
            {
                return CRoute.compareRoutesAtStation(a, b);                                
            }
        });
    }

    public boolean isRouteListEmpty()
    {
        return (m_pRoutesAtStop == null || m_pRoutesAtStop.size() == 0);
    }

    public boolean isFavorite()
    {
        return m_bFavorite;
    }

    /**
     * A setter that shares the getter's name as an overload.
     */
    public void isFavorite( boolean val )
    {
        m_bFavorite = val;
    }

    /**
     * Returns the live entry matching a given bus, checking entries in distance order; the first
     * entry with the same vehicle ref or the same aimed departure time wins. A null argument
     * returns the first sorted entry, even one with a negative distance. It returns null when
     * nothing matches.
     */
    public CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses getNextBusEntry(
                                                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses initial_bus )
    {
        sortNextBuses();

        if( m_pSortedNextBusKeys == null || m_pSortedNextBusKeys.length <= 0 )
            return null;

        if( initial_bus == null )
            return (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) m_pNextBusesDict.opt( m_pSortedNextBusKeys[0] );

        for( int ii = 0; ii < m_pSortedNextBusKeys.length; ++ii )
        {
            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses  next_bus =
                    (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) m_pNextBusesDict.opt(m_pSortedNextBusKeys[ii]);

            if (next_bus != null && next_bus.getVehicleRef() != null && initial_bus.getVehicleRef() != null)
            {
                if (next_bus.getVehicleRef().equals(initial_bus.getVehicleRef()))
                    return next_bus;
            }
            if( next_bus != null && next_bus.getAimedDepartureTime() != null && initial_bus.getAimedDepartureTime() != null )
            {
                if( next_bus.getAimedDepartureTime().getTime() == initial_bus.getAimedDepartureTime().getTime() )
                    return next_bus;
            }
        }

        return null;
    }

    /**
     * Sets where resetNextScheduleTime starts searching, so it never returns times before this
     * index.
     */
    public void setNextDepartureIndex(int index, int size)
    {
        this.m_NextScheduleTimeIndex = index;
    }

    public void setNextBusEntry(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses
                                       _initial_bus )
    {
        // Replaces all live data with one report. addRealtimeInfo may still drop that report,
        // which leaves no live data.
        clearRealtimeInfo();
        this.addRealtimeInfo(_initial_bus);
    }

    /**
     * Returns the first entry in distance order whose predicted time is strictly later than the
     * given time. That is the nearest such bus, not necessarily the earliest one.
     */
    @SuppressWarnings("unused")
    public CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses getNextBusEntryAfter(
                                                    Timestamp initial_bus_time )
    {
        sortNextBuses();

        if( m_pSortedNextBusKeys == null || m_pSortedNextBusKeys.length <= 0 )
            return null;

        if( initial_bus_time == null )
            return (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses)
                    m_pNextBusesDict.opt( m_pSortedNextBusKeys[0] );

        for( int ii = 0; ii < m_pSortedNextBusKeys.length; ++ii )
        {
            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses next_bus =
                    (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses)
                            m_pNextBusesDict.opt(m_pSortedNextBusKeys[ii]);

            if (next_bus != null && next_bus.getNextBusTime() != null &&
                    next_bus.getNextBusTime().getTime() > initial_bus_time.getTime() )
            {
                return next_bus;
            }
        }

        return null;
    }

    public boolean getNearByWrongLocation()
    {
        return m_pNearByWrongLocation != null && m_pNearByWrongLocation;
    }

    public int getNextBusTimeEntriesCount()
    {
        // Counts every stored report, including those the time readers filter out; sorting clears
        // an empty dictionary first.
        sortNextBuses();

        return (this.m_pNextBusesDict == null) ? 0 : this.m_pNextBusesDict.length();
    }

    // Return index in the schedule array for the specified time
    public int getScheduleTimeForDepartureTime(Timestamp dep)
    {
        try
        {
            if (this.m_pScheduledTimes != null)
            {
                // Finds the first entry not earlier than the departure's "HH:MM" and returns its
                // index only if its first five characters match. For example, 09:20 with
                // ["09:05","09:20"] gives 1, while ["09:05","09:25"] gives -1. Any exception also
                // gives -1.
                String departureTime = CGeneralUtils.formatTimeHHMM(dep);

                for (int ii = 0; ii < this.m_pScheduledTimes.length; ++ii)
                {
                    if( this.m_pScheduledTimes[ii].compareTo( departureTime ) >= 0 )
                    {
                        if (this.m_pScheduledTimes[ii].substring(0, 5).equals(departureTime))
                            return ii;
                        else
                            return -1;
                    }
                }
            }
        } catch (Exception ignore)
        {
        }

        return -1;
    }

    // Return the scheduled time at the index in minutes since midnight, or -1 if none.
    public int getScheduledTimeMinutes(int index)
    {
        try
        {
            // "08:35" gives 8*60+35 = 515, and "25:30" gives 1530, above a day's 1440. A negative
            // index passes the length check, throws, and yields -1.
            return (this.m_pScheduledTimes != null && this.m_pScheduledTimes.length > index ) ?
                    Integer.parseInt(this.m_pScheduledTimes[index].substring(0, 2)) * 60 + Integer.parseInt(this.m_pScheduledTimes[index].substring(3, 5)) :
                    -1;
        } catch (Exception ignore)
        {
        }

        return -1;
    }

    public String getGTFSStopIDToDisplay()
    {
        return( CGeneralUtils.getGTFSStopIDToDisplay( getGTFSStopID() ) );
    }

    public String getTimeToDisplayWithSeconds()
    {
        // Two live times are formatted; when a distance is known, "|distance" is appended, such as
        // "|350".
        String s = getTimeToDisplay(2);
        int d = getBusDistanceFromStop();
        
        if( d != NA_DISTANCE )
            s += String.format(Locale.US, "|%d", d );
        
        return s; 
    }

    /**
     * Copies the first max_size routes, then continues while each next route has a non-null next
     * bus time. For example, max_size 2 with times [t,null,null,t] copies indexes 0 and 1, then
     * stops at index 2.
     */
    public ArrayList<CStopRoute> getRoutesAtStop( int max_size )
    {
        ArrayList<CStopRoute> getEven = getRoutesAtStop();
        ArrayList<CStopRoute> result = new ArrayList<>();
        
        if( getEven != null )
            for (int ii = 0; ii < getEven.size() && (ii < max_size || getEven.get(ii).getNextBusTime() != null ); ++ii)
                result.add(getEven.get(ii));

        return result;
    }

    public void setCurrentDisplaySize( int size )
    {
        // Stored here for callers; nothing else in this class reads it.
        m_CurrentDisplaySize = size;
    }

    public int getCurrentDisplaySize()
    {
        return m_CurrentDisplaySize;
    }
}
