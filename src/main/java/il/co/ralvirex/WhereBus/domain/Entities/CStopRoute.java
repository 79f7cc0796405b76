/*
 * A CRoute seen from one stop, adding the stop itself, the route's end stop GTFS ID and a
 * forward-only next-departure cursor. Only the search-routes constructor sets m_pStop. Most time
 * and distance queries delegate to that stop, and those without a null check throw
 * NullPointerException for routes built any other way. The nearest stop is found by scanning the
 * inherited stop list, and the result is cached once found.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.fix.Timestamp;

import java.util.ArrayList;

public class CStopRoute extends CRoute
{

	
	/**
	 * Sentinel for an unavailable time, placed just below Long.MAX_VALUE.
	 */
	public static final long NA_TIME = Long.MAX_VALUE - 10;
	/**
	 * Also returned by CStopTimes.getArrivalTimeMins when a time cannot be parsed.
	 */
	public static final int NA_DISTANCE = -1;
	
	/**
	 * Only ever increases, through updateNextDepartureIndex.
	 */
	private int m_NextDepartureIndex = 0;
	private int m_LastBusIndexOnTrail = 0;
	
	private CRouteStop m_pStop;
	private String m_pLastStopGTFSID;
	private CRouteStop m_pNearsetStop;
	private String m_pScheduledTimes[];
	private Integer m_pStopSeq;

	public CStopRoute(CAltRoute pRoute)
	{
		super(pRoute);
	}

	/**
	 * The only constructor that builds m_pStop, here from the same search result as the route.
	 */
	public CStopRoute(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes pAltRoute)
	{
		super(pAltRoute);
		m_pStop = new CRouteStop(pAltRoute);
		m_pLastStopGTFSID = pAltRoute.getEndStationGTFSID();
	}

	public CStopRoute(CTrailcorderFIX.C_class_NativeRoute pNativeRoute)
	{
		super(pNativeRoute);
		m_pLastStopGTFSID = pNativeRoute.getLastStopGTFSID();
	}

	public CStopRoute(CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pFavoriteRoute, boolean bDidDirectQuery)
	{
		super(pFavoriteRoute, bDidDirectQuery);
		m_pLastStopGTFSID = pFavoriteRoute.getEndStationGTFSID();
	}

	public CStopRoute(CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pAltBus)
	{
		super(pAltBus);
		m_pLastStopGTFSID = pAltBus.getLastStopGTFSID();
	}


	public CStopRoute(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pAltBus, CEBLocation pCurrentLocation)
	{
		super(pAltBus, pCurrentLocation);
	}
	
	public CStopRoute(CStopRoute pAltRoute, CEBLocation pCurrentLocation)
	{
		super(pAltRoute, pCurrentLocation);
	}
	

	public CRouteStop getAtStop()
	{
		return m_pStop;
	}

	public String getStopName()
	{
		return m_pStop.getStationName();
	}

	/**
	 * Unboxes the stop's sequence, so a null stop or a null sequence throws.
	 */
	public int getStopSeq()
	{
		return m_pStop.getGTFSSeq();
	}

	/**
	 * Prefers the explicit end stop ID. Otherwise it uses the last inherited route stop, and it
	 * returns null when there are neither.
	 */
	public String getEndStopGTFSID()
	{
		if (m_pLastStopGTFSID != null)
			return m_pLastStopGTFSID;
		else
		{
			if (m_pRouteStops != null && m_pRouteStops.size() > 0)
				return m_pRouteStops.get(m_pRouteStops.size() - 1).getGTFSStopID();
		}

		return null;
	}

	public String getStopGTFSID()
	{
		if (m_pStop != null)
			return m_pStop.getGTFSStopID();
		else
			return null;
	}

	/**
	 * This and the other delegates without a null check need m_pStop set.
	 */
	public int getBusDistanceFromStop()
	{
		return m_pStop.getBusDistanceFromStop();
	}

	public String getNextScheduledTimeHHMM()
	{
		return m_pStop.getNextScheduledTimeHHMM();
	}

	public Timestamp getNextBusTime()
	{
		return m_pStop.getNextBusTime();
	}

	public ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> getNextBusTimeEntries(int nIndex)
	{
		return m_pStop.getNextBusTimeEntries(nIndex);
	}

	public String getTimeToDisplay(int nMAT)
	{
		return m_pStop.getTimeToDisplay(nMAT);
	}

	public boolean isEfoBusDriver()
	{
		return m_pStop.isEfoBusDriver();
	}

	public ArrayList<String> getNextScheduledTime(int nMAT)
	{
		if (m_pStop != null)
			return m_pStop.getNextScheduledTime(nMAT);
		else
			return null;
	}

	public void clearRealtimeInfo()
	{
		if (m_pStop != null)
			m_pStop.clearRealtimeInfo();
	}

	public void addRealtimeInfo(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNextBus)
	{
		m_pStop.addRealtimeInfo(pNextBus);
	}

	public String getDistanceToDisplay()
	{
		return m_pStop.getDistanceToDisplay();
	}


	public int getNextDepartureIndex()
	{
		return m_NextDepartureIndex;
	}

	/**
	 * Moves forward only. With the index at 3, a call with 2 or 3 does nothing, while a call with
	 * 5 and 17 stores both values and passes them on to the stop.
	 */
	public void updateNextDepartureIndex(int nIndex, int nLastBusIndexOnTrail)
	{
		if (m_NextDepartureIndex < nIndex)
		{
			m_NextDepartureIndex = nIndex;
			m_LastBusIndexOnTrail = nLastBusIndexOnTrail;
			if (m_pStop != null)
				m_pStop.setNextDepartureIndex(nIndex, nLastBusIndexOnTrail);
		}
	}

	public int getLastBusIndexOnTrail()
	{
		return m_LastBusIndexOnTrail;
	}

	/**
	 * Falls back to this route's own stop when the inherited lookup finds nothing and the IDs
	 * match.
	 */
	@Override
	public CRouteStop getStop(String pStopGTFSID)
	{
		CRouteStop pStop = super.getStop(pStopGTFSID);
		if (pStop == null)
			if (m_pStop != null)
				if (m_pStop.getGTFSStopID().equals(pStopGTFSID))
					pStop = m_pStop;

		return pStop;
	}

	/**
	 * Returns only the cached value and never triggers the scan, so it is null until
	 * getNearestStop has found a stop.
	 */
	public CRouteStop getNearsetStop()
	{
		return m_pNearsetStop;
	}

	/**
	 * Keeps the stop with the smallest non-null near-by distance; on a tie the earlier stop wins.
	 * If no stop has a distance the cache stays null, so the next call scans again.
	 */
	public CRouteStop getNearestStop()
	{
		if (m_pNearsetStop == null)
		{
			ArrayList<CRouteStop> pStops = getStops();
			if (pStops != null)
			{
				for (CRouteStop pStop : pStops)
				{
					if (pStop.getNearByDistance() != null)
						if (m_pNearsetStop == null || pStop.getNearByDistance() < m_pNearsetStop.getNearByDistance())
							m_pNearsetStop = pStop;
				}

			}
		}

		return m_pNearsetStop;
	}

	public String getTimeToDisplayWithSeconds()
	{
		return m_pStop.getTimeToDisplayWithSeconds();
	}

}
