/*
 * Alternative route record extended with favorite status, next-departure tracking and an optional
 * nearby stop. One constructor copies another route wholesale; another maps a route-search result
 * onto route fields and also builds the nearby stop from it. Real-time arrivals and departure
 * indexes are forwarded to that stop, and the display getters read from it, returning null when no
 * stop was built.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;

public class CAltRoute extends CTrailcorderFIX.C_class_AltRoute {
    /**
     * Set only by the route-search constructor; null after the other constructors.
     */
    private CRouteStop m_pStop;
    /**
     * Start at 0 and only grow through updateNextDepartureIndex.
     */
    private int m_NextDepartureIndex;
    private int m_LastBusIndexOnTrail;

    private boolean m_bFavorite;

    public CAltRoute() {

    }

    public CAltRoute(CTrailcorderFIX.C_class_AltRoute pRoute) {
        copyFrom(pRoute);
    }

    /**
     * Search results name the ends first and end station, stored here as first and last stop.
     */
    public CAltRoute(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes pRoute) {
        setCompanyID(pRoute.getCompanyID());
        setCompanyName(pRoute.getCompanyName());
        setFirstStopCity(pRoute.getFirstStationDescription());
        setFirstStopGTFSID(pRoute.getFirstStationGTFSID());
        setFirstStopName(pRoute.getFirstStationName());
        setGTFSDirection(pRoute.getGTFSDirection());
        setLastStopCity(pRoute.getEndStationDescription());
        setLastStopGTFSID(pRoute.getEndStationGTFSID());
        setLastStopName(pRoute.getEndStationName());
        setRouteID(pRoute.getRouteID());
        setRouteName(pRoute.getRouteName());
        setRouteGTFSID(pRoute.getGTFSID());
        setNearByDistance(pRoute.getNearByDistance());
        setNearByStopCity(pRoute.getNearByStationDescription());
        setNearByStopGTFSID(pRoute.getNearByStationGTFSID());
        setNearByStopName(pRoute.getNearByStationName());


        m_pStop = new CRouteStop(pRoute);

    }

    @Override
    public Long getRouteID() {
        return super.getRouteID();
    }

    /**
     * A setter despite its name; the no-argument overload reads the flag.
     */
    public void isFavorite(boolean bVal) {
        m_bFavorite = bVal;
    }

    public boolean isFavorite() {
        return m_bFavorite;
    }


    public CRouteStop getNearbyStop() {
        return m_pStop;
    }

    public void addRealtimeInfo(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pMessage)
    {
        if (m_pStop != null)
            m_pStop.addRealtimeInfo(pMessage);
    }

    public void updateNextDepartureIndex(Integer nDepIndex, Integer nLastBusIndex) {
        // Only forward moves are accepted: with the index at 3, a call with 5 stores 5 and the
        // last-bus index and passes both to the stop, while 2 or 3 is ignored. A null index throws
        // when unboxed.
        if (m_NextDepartureIndex < nDepIndex) {
            m_NextDepartureIndex = nDepIndex;
            m_LastBusIndexOnTrail = nLastBusIndex;

            if (m_pStop != null)
                m_pStop.setNextDepartureIndex(nDepIndex, nLastBusIndex);
        }
    }

    public String getDistanceToDisplay() {
        if (m_pStop != null)
            return m_pStop.getDistanceToDisplay();

        return null;
    }

    public String getTimeToDisplay(int direction) {
        if (m_pStop != null)
            return m_pStop.getTimeToDisplay(direction);

        return null;
    }


    public String getFileLevelGTFSID() {
        if (m_pStop != null)
            return m_pStop.getFileLevelGTFSID();

        return null;
    }

}
