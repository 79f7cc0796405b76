/*
 * Represents one bus route as the app's route entity, built from any of several server or storage
 * messages, each of which fills the inherited route fields in its own way. Each constructor sets
 * the validity flag, and every one except the favorite-routes constructor takes the next value of
 * a static counter as its instance id. A route can hold an ordered stop list mirrored in a
 * dictionary keyed by GTFS stop id, so setStops or addStop must run before getStop can find
 * anything. hasLocationMatch compares the bus position with phone locations and caches the answer
 * that isLocationMatch later reads. Two static comparators order CStopRoute objects for display.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;

import java.util.ArrayList;

import org.json.JSONException;

public class CRoute extends CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes {
    // static members
    private static long instanceIDCounter = 0; // instance ID counter

    // general members
    private final boolean m_bValidFav;
    /**
     * Gets the static counter's value before it is incremented, so routes built in sequence get 0,
     * 1, 2 and so on; the favorite-routes constructor never assigns it, so it stays 0 there.
     */
    private long m_InstanceID; // instance id

    //favorties
    private Boolean m_pFavorite; // is a favorite
    /**
     * Filled only by the bus-location constructor or the setter; a null last timestamp makes
     * hasLocationMatch return false.
     */
    public Timestamp m_pNearByBusDepartureTime;
    public Timestamp m_pNearByBusLastTimestamp;

    //stops
    protected ArrayList<CRouteStop> m_pRouteStops;
    /**
     * Maps GTFS stop id to stop and is kept in step with m_pRouteStops by setStops and addStop; it
     * stays null until one of them runs.
     */
    private CDictionary m_pStopsDict;

    // logo
    private Integer m_pLogoResourceID; // company logo resource id
    /**
     * Null means not yet evaluated; once hasLocationMatch stores true or false, none of this
     * class's methods clears it.
     */
    private Boolean m_bLocationMatch;
    private Timestamp m_pMiniMapVisiblityTime; // last mini map visible
    
    /**
     * The stations array needs at least one entry, because index 0 and length-1 are read; with a
     * single station, the first and end fields describe the same station.
     */
    public CRoute(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse msg, CEBLocation pLocation) {
        // init
        m_bValidFav = true;
        m_InstanceID = instanceIDCounter++;

        // update
        setCompanyID(msg.getCompanyID());
        setCompanyName(msg.getCompanyName());
        setFirstStationDescription(msg.getStations()[0].getStationDescription());
        setFirstStationGTFSID(msg.getStations()[0].getGTFSStopID());
        setFirstStationName(msg.getStations()[0].getStationName());
        setGTFSDirection(msg.getGTFSDirection());
        setEndStationDescription(msg.getStations()[msg.getStations().length-1].getStationDescription());
        setEndStationGTFSID(msg.getStations()[msg.getStations().length-1].getGTFSStopID());
        setEndStationName(msg.getStations()[msg.getStations().length-1].getStationName());
        setRouteID(msg.getRouteID());
        setGTFSID(msg.getGTFSID());
        setRouteName(msg.getRouteName());
        setNearByGTFSSeq(pLocation.getGTFSSeq());
        // The nearby station description takes the location's city name, not a station
        // description.
        setNearByStationDescription(pLocation.getCityName());
        setNearByStationGTFSID(pLocation.getGTFSID());
        setNearByStationID(pLocation.getStationID());
        setNearByStationName(pLocation.getName());
    }
    /**
     * copyFrom runs first so the nearby-station fields from pLocation overwrite whatever the stop
     * route carried.
     */
    public CRoute(CStopRoute stopRoute, CEBLocation pLocation) {
        // init
        m_bValidFav = true;
        m_InstanceID = instanceIDCounter++;

        // update
        copyFrom(stopRoute);
        setNearByGTFSSeq(pLocation.getGTFSSeq());
        setNearByStationDescription(pLocation.getCityName());
        setNearByStationGTFSID(pLocation.getGTFSID());
        setNearByStationID(pLocation.getStationID());
        setNearByStationName(pLocation.getName());
    }
    /**
     * Only reads the cache, so it stays false until hasLocationMatch has run and found a match.
     */
    public boolean isLocationMatch() {
        if (m_bLocationMatch != null && m_bLocationMatch) return true;
        return false;
    }
    public Timestamp getNearByBusLastTimestamp() {
        return m_pNearByBusLastTimestamp;
    }
    public void setNearByBusLastTimestamp(Timestamp pTimestamp) {
        m_pNearByBusLastTimestamp = pTimestamp;
    }
    public Timestamp getNearByBusDepartureTime() {
        return m_pNearByBusDepartureTime;
    }

    public CRoute(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes search) {
        // init
        m_bValidFav = true;
        m_InstanceID = instanceIDCounter++;

        // update
        copyFrom(search);

        // description missing: split the city off the end station name ("name,city")
        if (getEndStationDescription()==null || getEndStationDescription().length()==0) {
            // Splits at the last comma, so "Main St,Springfield" becomes name "Main St" and
            // description "Springfield", while "A,B,C" keeps "A,B" as the name; text after the
            // comma is not trimmed.
            int idx = getEndStationName().lastIndexOf(',');
            if (idx!=-1) {
                setEndStationDescription(getEndStationName().substring(idx+1));
                setEndStationName(getEndStationName().substring(0,idx));
            }
        }
    }
    /**
     * This is the only constructor that copies the route-name-is-alpha flag.
     */
    public CRoute(CTrailcorderFIX.C_class_NativeRoute route) {
        // init
        m_bValidFav = true;
        m_InstanceID = instanceIDCounter++;

        // update
        setCompanyID(route.getCompanyID());
        setCompanyName(route.getCompanyName());
        setFirstStationDescription(route.getFirstStopCity());
        setFirstStationGTFSID(route.getFirstStopGTFSID());
        setFirstStationName(route.getFirstStopName());
        setGTFSDirection(route.getGTFSDirection());
        setEndStationDescription(route.getLastStopCity());
        setEndStationGTFSID(route.getLastStopGTFSID());
        setEndStationName(route.getLastStopName());
        setRouteID(route.getRouteID());
        setGTFSID(route.getRouteGTFSID());
        setRouteName(route.getRouteName());
        setRouteNameIsAlpha(route.getRouteNameIsAlpha());
    }
    /**
     * Sets neither the instance id nor company name or first station name; the missing cities
     * become "-".
     */
    public CRoute(CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pFavoriteRoutes, boolean bValidFav) {
        // init
        m_bValidFav = bValidFav;
        m_pFavorite = true;

        // update
        setRouteID(pFavoriteRoutes.getRouteID());
        setGTFSID(pFavoriteRoutes.getRouteGTFSID());
        setCompanyID(pFavoriteRoutes.getCompanyID());
        setEndStationGTFSID(pFavoriteRoutes.getEndStationGTFSID());
        setRouteName(pFavoriteRoutes.getRouteName());

        // update city info ("-" when unknown)
        if (pFavoriteRoutes.getFirstStopCity()!=null)
            setFirstStationDescription(pFavoriteRoutes.getFirstStopCity());
        else
            setFirstStationDescription("-");
        if (pFavoriteRoutes.getLastStopCity()!=null)
            setEndStationDescription(pFavoriteRoutes.getLastStopCity());
        else
            setEndStationDescription("-");
        // The end station name is always "-", because the favorite record's own stop name is not
        // read here.
        setEndStationName("-");
        setNearByDistance(0);
    }
    @Override
    public Long getRouteID() { return super.getRouteID(); }
    /**
     * The validity flag comes from route.isFavorite(), but m_pFavorite is left null, so
     * isFavorite() on this route returns false.
     */
    public CRoute(CAltRoute route) {
        // init
        m_bValidFav = route.isFavorite();
        m_InstanceID = instanceIDCounter++;

        // update
        setCompanyID(route.getCompanyID());
        setCompanyName(route.getCompanyName());
        setFirstStationDescription(route.getFirstStopCity());
        setFirstStationGTFSID(route.getFirstStopGTFSID());
        setFirstStationName(route.getFirstStopName());
        setGTFSDirection(route.getGTFSDirection());
        setEndStationDescription(route.getLastStopCity());
        setEndStationGTFSID(route.getLastStopGTFSID());
        setEndStationName(route.getLastStopName());
        setRouteID(route.getRouteID());
        setGTFSID(route.getRouteGTFSID());
        setRouteName(route.getRouteName());
    }
    public CRoute(CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses buses) {
        // init
        m_bValidFav = true;
        m_InstanceID = instanceIDCounter++;

        // update
        setCompanyID(buses.getCompanyID());
        setCompanyName(buses.getCompanyName());
        setFirstStationDescription(buses.getFirstStopCity());
        setFirstStationGTFSID(buses.getFirstStopGTFSID());
        setFirstStationName(buses.getFirstStopName());
        setGTFSDirection(buses.getGTFSDirection());
        setEndStationDescription(buses.getLastStopCity());
        setEndStationGTFSID(buses.getLastStopGTFSID());
        setEndStationName(buses.getLastStopName());
        setRouteID(buses.getRouteID());
        setGTFSID(buses.getRouteGTFSID());
        setRouteName(buses.getRouteName());
        setVehicleRef(buses.getVehicleRef());
        // The nearby latitude and longitude hold the bus's reported position, which
        // hasLocationMatch compares with phone locations.
        setNearByLatitude(buses.getLatitude());
        setNearByLongitude(buses.getLongitude());
        setRouteCommonID(buses.getRouteCommonID());
        m_pNearByBusDepartureTime = buses.getAimedDepartureTime();
        m_pNearByBusLastTimestamp = buses.getLastBusTimestamp();
    }
    public boolean isValidFav() { return m_bValidFav; }
    public long getInstanceID() { return m_InstanceID; }
    public ArrayList<CRouteStop> getStops() { return m_pRouteStops; }
    /**
     * Always replaces the dictionary with a new one, so a null list leaves a fresh dictionary with
     * nothing added from it.
     */
    public void setStops(ArrayList<CRouteStop> routeStops) {
        m_pRouteStops = routeStops;

        // create a dictionary
        m_pStopsDict = new CDictionary();
        if (m_pRouteStops !=null) {
            for (int i=0; i<m_pRouteStops.size(); i++) {
                // A put that throws is printed and skipped, so that stop stays in the list but
                // getStop cannot find it.
                try { m_pStopsDict.put(m_pRouteStops.get(i).getGTFSStopID(), m_pRouteStops.get(i)); } catch (JSONException e) { e.printStackTrace(); }
            }
        }
    }
    public Integer getCompanyLogo() {
        // Looked up once and cached; a null result is looked up again on the next call.
        if (m_pLogoResourceID ==null) m_pLogoResourceID = ConstAndGlobals.getCompanyLogoResourceID(getCompanyID());
        return m_pLogoResourceID;
    }
    public void addStop(CRouteStop pStop) {
        // Creates the list and dictionary together, so adding stops one by one keeps both in step.
        if (m_pRouteStops ==null) {
            m_pRouteStops = new ArrayList<>();
            m_pStopsDict = new CDictionary();
        }
        m_pRouteStops.add(pStop);
        try { m_pStopsDict.put(pStop.getGTFSStopID(), pStop); } catch (JSONException e) { e.printStackTrace(); }
    }
    /**
     * Returns null when the id is not found and also when the dictionary was never created, since
     * the catch covers the resulting exception.
     */
    public CRouteStop getStop(String sStopGTFSID) {
        // init
        CRouteStop retval = null;

        // get stop from dictionary
        try { retval = (CRouteStop) m_pStopsDict.get(sStopGTFSID); } catch (Exception e) {e.printStackTrace(); }

        // return
        return retval;
    }
    public boolean isFavorite() {
        if (m_pFavorite==null) return false;
        return m_pFavorite;
    }
    /**
     * Overloads the isFavorite name as the setter for the favorite flag.
     */
    public void isFavorite(boolean val) { m_pFavorite = val; }
    /**
     * The first call that gets past the timestamp check decides the result for good; later calls
     * with other locations get the cached value.
     */
    public boolean hasLocationMatch(ArrayList<CLLocation> pLocations) {
        // check if cached
        if (m_bLocationMatch !=null) return m_bLocationMatch;

        // check location
        if (getNearByBusLastTimestamp()==null) return false; // no timestamp, no reliable location
        CLLocation busLocation = new CLLocation(getNearByLatitude(), getNearByLongitude());
        for (int i=0; i<pLocations.size(); i++) {
            CLLocation phoneLocation = pLocations.get(i);
            // A phone fix matches when it is under 30 away and its getTime differs by under 8000
            // from the bus timestamp, for example 20 away and 5000 apart; 30 away or exactly 8000
            // apart does not match.
            if (phoneLocation.distanceTo(busLocation)<30 && Math.abs(getNearByBusLastTimestamp().getTime()-phoneLocation.getTime())<8000) {
                m_bLocationMatch = true;
                return true;
            }
        }

        // no match
        m_bLocationMatch = false;
        // Caching false here means later calls with newer phone locations still return false.
        return false;
    }
    public Timestamp getMiniMapVisiblityTime() { return m_pMiniMapVisiblityTime; }
    public void setMiniMapVisibilityTime(Timestamp pTimestamp) { m_pMiniMapVisiblityTime = pTimestamp; }
// static methods
    public static int compareRoutesAtStation(CStopRoute route1, CStopRoute route2) {
        // last clicked on top
        if (route1.getMiniMapVisiblityTime()!=null && route2.getMiniMapVisiblityTime()==null)
            return -1;
        else if (route1.getMiniMapVisiblityTime()==null && route2.getMiniMapVisiblityTime()!=null)
            return 1;
        else if (route1.getMiniMapVisiblityTime()!=null && route2.getMiniMapVisiblityTime()!=null)
            return route2.getMiniMapVisiblityTime().compareTo(route1.getMiniMapVisiblityTime());

        // favorite on top
        if (route1.isFavorite() && !route2.isFavorite())
            return -1;
        else if (!route1.isFavorite() && route2.isFavorite())
            return 1;

        // with realtime bus, a better next stop time is desired
        Timestamp nextBus1, nextBus2;
        // Reached only after the mini-map rule (routes with a time come first, the later time
        // first) and the favorite rule tie; if both routes have a live bus time, their comparison
        // is returned even when equal, so later keys are skipped.
        nextBus1 = route1.getNextBusTime();
        nextBus2 = route2.getNextBusTime();
        if (nextBus1!=null) {
            if (nextBus2==null)
                return -1;  // sort bus1 on top
            else
                return nextBus1.compareTo(nextBus2);
        } else if (nextBus2!=null)
            return 1;    // sort bus2 on top

        // check GTFS stopTimesDayOffset
        if (route1.getStopTimesDayOffset()<route2.getStopTimesDayOffset())
            return -1;
        // A smaller day offset sorts first, for example 0 before 1, before scheduled times are
        // compared.
        if (route1.getStopTimesDayOffset()>route2.getStopTimesDayOffset())
            return 1;

        // no realtime bus, sort by schedule time
        String nextTime1, nextTime2;
        // Compares the HH:MM text as strings, so "08:15" sorts before "09:00"; a route without a
        // time goes after one with a time.
        nextTime1 = route1.getNextScheduledTimeHHMM();
        nextTime2 = route2.getNextScheduledTimeHHMM();
        if (nextTime1!=null) {
            if (nextTime2==null)
                return -1;  // sort bus1 on top
            else
                return nextTime1.compareTo(nextTime2);
        } else if (nextTime2!=null)
            return 1;    // sort bus2 on top

        // equal
        return 0;
    }
    /**
     * Routes are ordered by their nearest stop: routes that have one come first, then the shorter
     * nearby distance, then the same live-time, day-offset and scheduled-time keys applied to the
     * stops.
     */
    public static int compareRoutesWithStops(CStopRoute route1, CStopRoute route2) {
        CRouteStop stop1, stop2;
        stop1 = route1.getNearestStop();
        stop2 = route2.getNearestStop();
        // If both nearest stops are null the routes are equal, so the stop fields below are read
        // only when both exist.
        if (stop1!=null) {
            if (stop2==null)
                return -1;  // sort bus1 on top
        } else if (stop2!=null)
            return 1;    // sort bus2 on top
        else if (stop1==null && stop2==null)
            return 0;   // equal

        // sort by distance to the nearest stop
        if (!stop1.getNearByDistance().equals(stop2.getNearByDistance()))
            return stop1.getNearByDistance().compareTo(stop2.getNearByDistance());

        // with realtime bus, a better next stop time is desired
        Timestamp nextBus1, nextBus2;
        // As in compareRoutesAtStation, two live bus times end the comparison, even on a tie.
        nextBus1 = stop1.getNextBusTime();
        nextBus2 = stop2.getNextBusTime();
        if (nextBus1!=null) {
            if (nextBus2==null)
                return -1;  // sort bus1 on top
            else
                return nextBus1.compareTo(nextBus2);
        } else if (nextBus2!=null)
            return 1;    // sort bus2 on top

        // check GTFS stopTimesDayOffset
        if (stop1.getStopTimesDayOffset()<stop2.getStopTimesDayOffset())
            return -1;
        if (stop1.getStopTimesDayOffset()>stop2.getStopTimesDayOffset())
            return 1;

        // no realtime bus, sort by schedule time
        String nextTime1, nextTime2;
        // The scheduled-time fallback is a plain string comparison of the two stops' HH:MM values.
        nextTime1 = stop1.getNextScheduledTimeHHMM();
        nextTime2 = stop2.getNextScheduledTimeHHMM();
        if (nextTime1!=null) {
            if (nextTime2==null)
                return -1;  // sort bus1 on top
            else
                return nextTime1.compareTo(nextTime2);
        } else if (nextTime2!=null)
            return 1;    // sort bus2 on top

        // equal
        return 0;
    }
}
