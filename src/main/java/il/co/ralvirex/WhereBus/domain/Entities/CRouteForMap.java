/*
 * Builds a map-ready view of one route from either a route-for-browser response or a trip plan
 * leg. Each constructor copies the route's identity fields, turns every station into an inner
 * CMapStop, and records the first and last stop indices. For a leg, those indices narrow to the
 * pickup and drop-off stations, and origin and destination fall back to those stations when not
 * given. The route's shape is kept as a start point plus latitude and longitude diff strings. It
 * is expanded into coordinates only on the first getCoords call, and the result is then cached.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.general.CVoiceDirectionsHandler;
import il.co.ralvirex.location.CLLocation;

import java.util.ArrayList;

public class CRouteForMap
{
	/**
	 * Final, so it is set only by the constructors.
	 */
	private final Integer m_CompanyID;
	private String m_pLatitudeDiffs;
	private String m_pLongitudeDiffs;
	private Double m_pStartLatitude;
	private Double m_pStartLongitude;
	private String m_pCompanyName;
	private String m_pRouteName;
	/**
	 * Positions in m_pMapStops, which follows the station array order, not positions on the trail.
	 * getFirstIndexOnTrail and getLastIndexOnTrail turn them into trail indices.
	 */
	private int m_FirstStopIndex;
	private int m_LastStopIndex;
	private Long m_pRouteID;
	private String m_pRouteGTFSID;
	private String m_pFileLevelGTFSID;
	/**
	 * Set only by the leg constructor. When true, getFirstIndexOnTrail reports 0 instead of the
	 * pickup stop's trail index.
	 */
	private boolean m_bOnTheBus = false;


	/**
	 * Set only by the leg constructor, so both stay null for a route built from a browser
	 * response.
	 */
	private CEBLocation m_pOrigin;
	private CEBLocation m_pDest;

	/**
	 * Stays null until getCoords succeeds in expanding the diffs.
	 */
	private ArrayList<CLLocation> m_pCoords = null;
    private ArrayList<CMapStop> m_pMapStops;

    /**
     * Covers the whole route, so the first index is 0 and the last is the final station. Only this
     * constructor copies each stop's pickup and drop-off flags; stops built from a leg leave them
     * null.
     */
    public CRouteForMap(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteDetails)
	{
		m_CompanyID = pRouteDetails.getCompanyID();
		m_pLatitudeDiffs = pRouteDetails.getLatitudeDiffs();
		m_pLongitudeDiffs = pRouteDetails.getLongitudeDiffs();
		m_pStartLatitude = pRouteDetails.getLatitude();
		m_pStartLongitude = pRouteDetails.getLongitude();
		m_pCompanyName = pRouteDetails.getCompanyName();
		m_pRouteName = pRouteDetails.getRouteName();
		
		m_FirstStopIndex = 0;
		// With an empty station array this is -1.
		m_LastStopIndex = pRouteDetails.getStations().length - 1;
		m_pRouteID = pRouteDetails.getRouteID();
		m_pRouteGTFSID = pRouteDetails.getGTFSID();
		m_pFileLevelGTFSID = pRouteDetails.getFileLevelGTFSID();
		m_pMapStops = new ArrayList<CMapStop>();
		
		CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stations = pRouteDetails.getStations();
		
		for(int i = 0; i < stations.length; i++)
		{
			CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations pStation = stations[i];
			
			CMapStop pMapStop = new CMapStop();
			
			pMapStop.m_pCityName = pStation.getStationDescription();
			pMapStop.m_pGTFSSeq = pStation.getGTFSSeq();
			pMapStop.m_pGTFSStopID = pStation.getGTFSStopID();
			pMapStop.m_pIndexOnTrail = pStation.getIndexOnTrail();
			pMapStop.m_pLatitude = pStation.getLatitude();
			pMapStop.m_pLongitude = pStation.getLongitude();
			pMapStop.m_pName = pStation.getStationName();
			pMapStop.m_pStationID = pStation.getStationID();
			pMapStop.m_pDropOffAllowed = pStation.getDropOffAllowed();
			pMapStop.m_pPickUpAllowed = pStation.getPickUpAllowed();
			pMapStop.m_pGTFSFloor = pStation.getGTFSFloor();
			pMapStop.m_pGTFSDock = pStation.getGTFSDock();
			
			m_pMapStops.add(pMapStop);
		}
		
	}
	
	
	/**
	 * The indices start at the full route and are then narrowed by matching each station's GTFS
	 * sequence against the leg's pickup and drop-off sequences.
	 */
	public CRouteForMap(CTripPlanLeg pLeg, CEBLocation pOrigin, CEBLocation pDest)
	{
		m_CompanyID = pLeg.getCompanyID();
		m_pLatitudeDiffs = pLeg.getLatitudeDiffs();
		m_pLongitudeDiffs = pLeg.getLongitudeDiffs();
		m_pStartLatitude = pLeg.getLatitude();
		m_pStartLongitude = pLeg.getLongitude();
		m_pCompanyName = pLeg.getCompanyName();
		m_pRouteName = pLeg.getRouteName();
		
		m_FirstStopIndex = 0;
		m_LastStopIndex = pLeg.getStations().length - 1;
		m_pRouteID = pLeg.getRouteID();
		m_pRouteGTFSID = pLeg.getRouteGTFSID();
		m_bOnTheBus = pLeg.isOnTheBus();
		m_pFileLevelGTFSID = pLeg.getFileLevelGTFSID();
		m_pMapStops = new ArrayList<CMapStop>();
		
		CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stations = pLeg.getStations();
		
		for(int i = 0; i < stations.length; i++)
		{
			CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations pStation = stations[i];
			
			// Stations with GTFS sequences 1..5, pickup 2 and drop-off 4 give first index 1 and
			// last index 3. Because of the else, a station matching both sequences sets only the
			// first index. An unmatched sequence keeps its default of 0 or length-1.
			if (pStation.getGTFSSeq().equals(pLeg.getPickUpStationSeq()))
				m_FirstStopIndex = i;
			else if (pStation.getGTFSSeq().equals(pLeg.getDropOffStationSeq()))
				m_LastStopIndex = i;
			
			CMapStop pMapStop = new CMapStop();
			
			pMapStop.m_pCityName = pStation.getStationDescription();
			pMapStop.m_pGTFSSeq = pStation.getGTFSSeq();
			pMapStop.m_pGTFSStopID = pStation.getGTFSStopID();
			pMapStop.m_pIndexOnTrail = pStation.getIndexOnTrail();
			pMapStop.m_pLatitude = pStation.getLatitude();
			pMapStop.m_pLongitude = pStation.getLongitude();
			pMapStop.m_pName = pStation.getStationName();
			pMapStop.m_pStationID = pStation.getStationID();
			pMapStop.m_pGTFSFloor = pStation.getGTFSFloor();
			pMapStop.m_pGTFSDock = pStation.getGTFSDock();
			
			m_pMapStops.add(pMapStop);
		}
		
		// A missing origin is built from the station at the pickup index, and a missing
		// destination from the drop-off station.
		if (pOrigin == null)
			m_pOrigin = new CEBLocation(stations[m_FirstStopIndex]);
		else
			m_pOrigin = pOrigin;
		
		if (pDest == null)
			m_pDest = new CEBLocation(stations[m_LastStopIndex]);
		else
			m_pDest = pDest;
	}
	
	
	public Integer getCompanyID()
	{
		return m_CompanyID;
	}


	public CEBLocation getOrigin()
	{
		return m_pOrigin;
	}

	public CEBLocation getDest()
	{
		return m_pDest;
	}

	public String getRouteGTFSID()
	{
		return m_pRouteGTFSID;
	}

	/**
	 * Expands the diffs only when all four inputs are present. If any is null this returns null
	 * and retries on the next call. Otherwise the list handed to diffsToCoords is cached, and
	 * every later caller gets that same list.
	 */
	public ArrayList<CLLocation> getCoords()
	{
		if (m_pCoords == null)
			if (m_pStartLatitude != null && m_pStartLongitude != null && m_pLatitudeDiffs != null && m_pLongitudeDiffs != null)
			{
				CLLocation pStartLocation = new CLLocation(m_pStartLatitude, m_pStartLongitude);
				m_pCoords = new ArrayList<CLLocation>();
				CVoiceDirectionsHandler.diffsToCoords(pStartLocation, m_pLatitudeDiffs, m_pLongitudeDiffs, m_pCoords);
			}
		
		return m_pCoords;
	}

    public ArrayList<CMapStop> getStops()
    {
        return m_pMapStops;
    }

	public String getLatitudeDiffs()
	{
		return m_pLatitudeDiffs;
	}

	public String getFileLevelGTFSID()
	{
		return m_pFileLevelGTFSID;
	}


	public String getLongitudeDiffs()
	{
		return m_pLongitudeDiffs;
	}


	public Double getStartLongitude()
	{
		return m_pStartLongitude;
	}


	public Double getStartLatitude()
	{
		return m_pStartLatitude;
	}


	public String getCompanyName()
	{
		return m_pCompanyName;
	}


	public String getRouteName()
	{
		return m_pRouteName;
	}


	public int getFirstStopIndex()
	{
		return m_FirstStopIndex;
	}


	public int getLastStopIndex()
	{
		return m_LastStopIndex;
	}
	
	/**
	 * Unboxes the stop's Integer trail index, so a stop without one throws NullPointerException.
	 */
	public int getFirstIndexOnTrail()
	{
		if (m_bOnTheBus)
			return 0;
		else
			return m_pMapStops.get(m_FirstStopIndex).m_pIndexOnTrail;
	}
	
	public int getLastIndexOnTrail()
	{
		return m_pMapStops.get(m_LastStopIndex).m_pIndexOnTrail;
	}
	

	public Long getRouteID()
	{
		return m_pRouteID;
	}
	
	/**
	 * An inner class, so each stop holds a reference to its route. The outer constructors write
	 * its private fields directly.
	 */
	public class CMapStop
	{
		private String m_pName;
		private String m_pCityName;
		private Long m_pStationID;
		
		private Integer m_pIndexOnTrail;
		private Integer m_pGTFSSeq;
		private String m_pGTFSStopID;
		private Double m_pLatitude;
		private Double m_pLongitude;

		public Boolean m_pPickUpAllowed;
		public Boolean m_pDropOffAllowed;

		public String m_pGTFSFloor;
		public String m_pGTFSDock;

		
		public String getGTFSStopID()
		{
			return m_pGTFSStopID;
		}
		
		public Integer getGTFSSeq()
		{
			return m_pGTFSSeq;
		}
		
		public Double getLongitude()
		{
			return m_pLongitude;
		}

		public Double getLatitude()
		{
			return m_pLatitude;
		}

        public String getName()
        {
            return m_pName;
        }

		public Integer getIndexOnTrail()
		{
			return m_pIndexOnTrail;
		}

        public String getCityName()
        {
            return m_pCityName;
        }

        public Long getStationID()
        {
            return m_pStationID;
        }

        /**
         * A name of "Main" with city "Town" gives "Main, Town". The name alone is used when the
         * city is null, and "" when the name is null.
         */
        public String getFullName()
        {
            if (getName() != null)
            {
                String pFullName = getName();
                if (getCityName() != null)
                    pFullName += ", " + getCityName();
                return pFullName;
            }
            else
                return "";
        }

		public String getGTFSFloor()
		{
			return m_pGTFSFloor;
		}

		public String getGTFSDock()
		{
			return m_pGTFSDock;
		}
	}


}
