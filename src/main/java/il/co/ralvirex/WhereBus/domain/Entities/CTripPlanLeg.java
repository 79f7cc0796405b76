/*
 * Wraps one route of a trip plan as a leg. It reads route fields through m_pLeg, builds a pickup
 * and a drop-off CLegStop in the constructor, and answers next-bus queries through those two
 * stops. Once setRouteInfo supplies route details, addStops builds the stops from the pickup to
 * the drop-off sequence and copies their coordinates onto the pickup and drop-off stops.
 * getTrailCoords then decodes the route's coordinate diffs into a cached polyline. Several getters
 * read m_pRouteInfo without a null check, so they need setRouteInfo first, which hasValidRoute
 * reports. CTripPlan sets origin and destination only on the first and last legs.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class  CTripPlanLeg
      {
	/**
	 * The same route object held in the plan's routes array, so walking distances CTripPlan writes
	 * onto it are what getWalkingDistance returns.
	 */
	private final CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes m_pLeg;
	private final CEBLocation	m_pOrigin	;
	private final CEBLocation	m_pDest		;
		
	/**
	 * Null until setRouteInfo is called; getRouteStops and getTrailCoords check for that, the
	 * other route-info getters do not.
	 */
	private CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse m_pRouteInfo;
	/**
	 * Starts empty; addStops replaces it with the pickup-to-drop-off stops, which drops any stops
	 * added through addLegStop.
	 */
	private ArrayList<CLegStop> m_pLegStops;
	private CLegStop m_pPickupStop;
	private CLegStop m_pDropoffStop;
	private CEBLocation	m_pWalkingFromCoords	;
	private boolean m_bHidePickupStop;
	/**
	 * Cache for getTrailCoords; once set, it is returned even if the route info changes later.
	 */
	private ArrayList<CLLocation> m_pTrailCoords;	
	
	private Integer m_pDepartureTime;
	
	public	CEBLocation	getWalkingFromCoords()
		{
		return	m_pWalkingFromCoords	;
		}
	
	public	CEBLocation	getOrigin()
		{
		return	m_pOrigin	;
		}
	
	public	CEBLocation	getDest()
		{
		return	m_pDest	;
		}
		
        public CTripPlanLeg(
		CTripPlan			i_TripPlan		,
		CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes	i_Leg	,
		CEBLocation			i_Origin		,
		CEBLocation			i_Dest	)
        
            {
            m_pLeg = i_Leg;
            m_pLegStops = new ArrayList<CLegStop>();
		m_pOrigin	= i_Origin	;
		m_pDest	= i_Dest	;
            
            /// days between today and the plan's start day of week
            Calendar now = Calendar.getInstance();
            Calendar nextTime = Calendar.getInstance();
            int daysOffset;

            /// take actual day
            nextTime.setTimeInMillis(i_TripPlan.getStartTime().getTime());
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the difference is
            // wrapped into 0..6. Example: a plan starting Monday (2), viewed on Saturday (7),
            // gives -5 + 7 = 2.
            daysOffset = (nextTime.get(Calendar.DAY_OF_WEEK) - now.get(Calendar.DAY_OF_WEEK));

            if (daysOffset < 0)
                daysOffset += 7;
            
            // Both stops share the leg's departure-times string and the day offset; they differ in
            // name, stop ID, sequence and stop-times string.
            m_pPickupStop = new CLegStop(
			i_Leg.getPickUpStationName()		,
			i_Leg.getPickUpStationGTFSID()	,
			i_Leg.getPickUpStationSeq()		,
			i_Leg.getDepartureTimes()			,
			i_Leg.getPickUpStopTimes()			,
			daysOffset);

            m_pDropoffStop = new CLegStop(
			i_Leg.getDropOffStationName()		,
			i_Leg.getDropOffStationGTFSID()	,
			i_Leg.getDropOffStationSeq()		,
			i_Leg.getDepartureTimes()			,
                                                i_Leg.getDropOffStopTimes(), daysOffset);
            }

        public void addLegStop(CLegStop stop)
            {
            m_pLegStops.add(stop);
            }

        public ArrayList<CLegStop> getLegStops()
            {
            return m_pLegStops;
            }

    public Long getRouteID()	{return m_pLeg.getRouteID();}
    public Double getRideFare() {return m_pLeg.getRideFareApp();}
	public	String	getRouteGTFSID()	{return	m_pLeg.getGTFSID()	;}
/**
 * Inner class, so each instance needs an enclosing CTripPlanLeg; it adds only constructors to
 * CRouteStop.
 */
public
class CLegStop extends CRouteStop
	{
		public CLegStop(	String 	i_StationName        	,
                                String  i_GTFSStopID            ,
				Integer	iSeq                    ,
				String 	iDepartures             ,
                                String  iStopTimes              ,
				int	DayOffset)
		{
		super(i_StationName, i_GTFSStopID, iSeq, iDepartures, iStopTimes, DayOffset);
            }

            public CLegStop(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations i_GetRouteForBrwsrStatinon)
            {
		super(null, i_GetRouteForBrwsrStatinon);
            }
            }

        /**
         * Station sequence numbers are 1-based, so sequence i reads i_Stations[i - 1]. Example:
         * pickup sequence 3 and drop-off 5 read indexes 2, 3 and 4. Both sequence numbers must be
         * non-null, because they are unboxed in the loop header outside the try.
         */
        public void addStops(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] i_Stations)
            {
		int	i;
            CLegStop	ls;
            m_pLegStops = new ArrayList<CLegStop>();
            
            for	(
                i = m_pLeg.getPickUpStationSeq()   				;
                i <= m_pLeg.getDropOffStationSeq()  			;
                i++											)
		    {
			// A failure for one station, such as an index past the array end, is swallowed; that
			// station is skipped and the loop continues.
			try
				{
                    ls = new CLegStop(i_Stations[i - 1]);
                    m_pLegStops.add(ls);
			
                    if	(
                    	(this.m_pPickupStop != null) 		&&
                    	Objects.equals(this.m_pPickupStop.getGTFSSeq(), ls.getGTFSSeq()))
				    {
                        ///
                        ///	set the same coords from the route
                        ///
                        this.m_pPickupStop.setLatitude(ls.getLatitude());
                        this.m_pPickupStop.setLongitude(ls.getLongitude());
				    }
				else
				    {
                    // Checked only when the station did not match the pickup, so a station sharing
                    // its sequence with both stops gives coordinates only to the pickup.
                    if	(
                    	(this.m_pDropoffStop != null) 		&&
                    	Objects.equals(this.m_pDropoffStop.getGTFSSeq(), ls.getGTFSSeq()))
					{
                        this.m_pDropoffStop.setLatitude(ls.getLatitude());
                        this.m_pDropoffStop.setLongitude(ls.getLongitude());
					}
				    }
				}
            catch (Exception i_e)
				{
				}
		    }
            }

    /**
     * Stores the route response, then rebuilds the leg stops from its stations; the argument must
     * be non-null.
     */
    public void setRouteInfo(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse m_pRouteInfo) {

        this.m_pRouteInfo = m_pRouteInfo;
        this.addStops(m_pRouteInfo.getStations());
    }

    public boolean hasValidRoute() {
	return m_pRouteInfo != null;
    }

    /**
     * Reads m_pRouteInfo unchecked, so this and the following route-info getters need
     * hasValidRoute() to be true.
     */
    public String getLatitudeDiffs() {
    	return m_pRouteInfo.getLatitudeDiffs();
    }

    public String getLongitudeDiffs() {
    	return m_pRouteInfo.getLongitudeDiffs();
   }
   
    public Double getLatitude()
    {
        return	m_pRouteInfo.getLatitude()		;
    }
   
    public Double getLongitude() {
    	return m_pRouteInfo.getLongitude();
    }

    public String getCompanyName() {
    	return m_pRouteInfo.getCompanyName();
    }

    public String getRouteName() { return m_pLeg.getRouteName(); }

    public CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] getStations() {
	return m_pRouteInfo.getStations();
    }
    
    public Integer getWalkingDistance() {

        return m_pLeg.getWalkingDistance();
    }

    public String getPickUpStationName() {
        // Prefers the pickup stop's name, since resetPickStop can replace that stop, and falls
        // back to the route's pickup station name.
        if (this.m_pPickupStop != null && this.m_pPickupStop.getStationName() != null && m_pPickupStop.getStationName() != null) {
            return this.m_pPickupStop.getStationName();
        }
        return m_pLeg.getPickUpStationName();
    }

    public Integer getWalkingDistanceToNextStop() {
        return m_pLeg.getWalkingDistanceToNextStop();
    }   
    
    public int getRouteType() {
        return m_pLeg.getRouteType();
    }    

    public Integer getCompanyID() {

        return m_pLeg.getCompanyID();
    }

    public Integer getServiceFrequency() {

        return m_pLeg.getServiceFrequency();
    }

    public Integer getStartMinute() {

        return m_pLeg.getStartMinute();
    }

    public Integer getEndMinute() {

        return m_pLeg.getEndMinute();
    }

    public String getDropOffStationName() {

        return m_pLeg.getDropOffStationName();
    }

    public Integer getDropOffStationSeq() {

        return m_pLeg.getDropOffStationSeq();
    }
	
// take the pickup station seq from the pickup stop when it is known
    public Integer getPickUpStationSeq() {

        if (this.m_pPickupStop != null && this.m_pPickupStop.getGTFSSeq() != null) {
            return this.m_pPickupStop.getGTFSSeq();
        }
        return m_pLeg.getPickUpStationSeq();

    }
	
	public String getPickUpStopGTFSID() {

        if (this.m_pPickupStop != null && this.m_pPickupStop.getGTFSStopID() != null) {
            return this.m_pPickupStop.getGTFSStopID();
        }
        return m_pLeg.getPickUpStationGTFSID();

    }

    public String getDropOffStopGTFSID() {

        return m_pLeg.getDropOffStationGTFSID();
    }

    /**
     * Collects the names of stops after the pickup sequence, up to and including the drop-off
     * sequence. Example: pickup 3 and drop-off 5 give the names at sequences 4 and 5. Every stop
     * and both end stops need non-null sequences here.
     */
    public ArrayList<String> getAllStopsNames() {
        
        ArrayList<String> res = new ArrayList<String>();
        
        if (m_pLegStops != null) {
            for (int i = 0; i < m_pLegStops.size(); i++){
                CLegStop s = m_pLegStops.get(i);
                if (s.getGTFSSeq().intValue() > m_pPickupStop.getGTFSSeq().intValue() &&
                        s.getGTFSSeq().intValue() <= m_pDropoffStop.getGTFSSeq().intValue()){
                    res.add(s.getStationName());
                }
            }
            
        }
        
        return res;
    }
    
    public void clearRealtimeInfo() {
        m_pPickupStop.clearRealtimeInfo();
        m_pDropoffStop.clearRealtimeInfo();
    }
    
    public String getFileLevelGTFSID(){
        return m_pLeg.getFileLevelGTFSID();
    }
    
    public CLegStop getPickupStop() {
        return this.m_pPickupStop;
    }
    
    public CLegStop getDropoffStop() {
        return this.m_pDropoffStop;
    }

    public Timestamp getDropoffNextBusTime() {
        return m_pDropoffStop.getNextBusTime();
    }

    public Timestamp getPickupNextBusTime() {
        return m_pPickupStop.getNextBusTime();
    }

    public CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses getPickupNextBusTimeEntry() {
        return m_pPickupStop.getNextBusTimeEntry();
    }
	
    public ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> getPickupNextBusTimeEntries(int count) {
        return m_pPickupStop.getNextBusTimeEntries(count);
    }
    
    /**
     * Returns -1 when the route has no pickup stop-times index; hasSameDepartureTime then reports
     * no match.
     */
    public int getPickupStopTimesIndex(){
        if (m_pLeg!=null && m_pLeg.getPickUpStopTimesIndex() != null)
            return m_pLeg.getPickUpStopTimesIndex();
        else
            return -1;
    }
	
	public String getPickupTimeToDisplay(int stopTimesDayOffset){
		return m_pPickupStop.getTimeToDisplay(stopTimesDayOffset);
	}
	
    public String getEndStopGTFSID() {

        return m_pLeg.getEndStationGTFSID();
    }
	
	public boolean hasPickupTimePassed(){
		return m_pPickupStop.hasPickupTimePassed(getStartMinute());
	}

    public CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] getRouteStops() {

        if (m_pRouteInfo == null) {
            return null;
        }
        else {
            return m_pRouteInfo.getStations();
        }
    }

    /**
     * Drops leading stops whose sequence is below i_currGTFSSeq, always keeping at least one, then
     * rebuilds the pickup stop from the new first stop. Example: sequences 3, 4, 5 with current 5
     * leave only stop 5. An empty but non-null list makes get(0) throw.
     */
    public void resetPickStop(int i_currGTFSSeq)
        {
        if(m_pLegStops != null)
            {
            // remove all previous stops
            while(m_pLegStops.size() > 1 && m_pLegStops.get(0).getGTFSSeq() < i_currGTFSSeq){
                m_pLegStops.remove(0);
            }
            m_pPickupStop = new CLegStop(m_pLegStops.get(0));
            
        }
    }

    /**
     * Uses the same value-16 bit test as CTripPlan's constructors, applied to this leg's own
     * origin. Only the first leg is given an origin, so later legs return false.
     */
    public boolean isOnTheBus() {
	return	( 
		(m_pOrigin != null)							&&
		(m_pOrigin.getNativeLocationFlags() != null)		&&
		((m_pOrigin.getNativeLocationFlags() & 16) != 0));
            }

    public	Integer	getStartMinuteSTD()	{return m_pLeg.getStartMinuteSTD();}
    public	Integer	getEndMinuteSTD()		{return m_pLeg.getEndMinuteSTD()	;}

    public String getAlphaRouteName()
        {
        if (m_pLeg!=null && m_pLeg.getOtherRoutesNames() != null)
            return m_pLeg.getOtherRoutesNames();
        else
            return null;
        }
    /**
     * Entries are split on commas, semicolons and spaces. Each entry is read as a two-digit hour
     * at positions 0-1 and minutes at 3-4. Example: "07:45,08:15" with i = 1 gives 8 × 60 + 15 =
     * 495. An index past the last entry leaves the cache null.
     */
    public Integer getDepartureTimeForIndex(int i)
        {
        /// parsed once from the "HH:MM" entry at the given index, then cached
	String[] times;

        if	(
		(m_pDepartureTime					== null) &&
		(m_pLeg.getDepartureTimes()	!= null)		)
            {
            if	(
            	(times =
		    m_pLeg.getDepartureTimes().split("[,; ]+"))	!=
            	null							&&
		times.length > i)
                {
                m_pDepartureTime	= (Integer.parseInt(times[i].substring(0, 2)) * 60) +
			 (Integer.parseInt(times[i].substring(3, 5)));
                }
            }
        
        return	m_pDepartureTime;
        }
        
    public void		setWalkingFromCoords(CEBLocation i_Location)
        {
        m_pWalkingFromCoords = i_Location;
        }
        
    /**
     * Compares the pickup departure minute with the local hour and minute of the bus's aimed
     * departure time; the date and seconds are ignored. Example: an aimed departure at 08:15 gives
     * 495, matching a departure entry of 08:15.
     */
    public boolean  hasSameDepartureTime(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses iNextBus){
        
        Integer departureTime;
        int pickupStopTimesIndex;
        
        pickupStopTimesIndex = getPickupStopTimesIndex();        
        /// match by departure time
        if (pickupStopTimesIndex >= 0){
            departureTime = getDepartureTimeForIndex(pickupStopTimesIndex);
            if (departureTime != null){
                Calendar nextBusTime = Calendar.getInstance();
                nextBusTime.setTimeInMillis(iNextBus.getAimedDepartureTime().getTime());
                int nextBusTimeInMinutes = (nextBusTime.get(Calendar.HOUR_OF_DAY) * 60) + nextBusTime.get(Calendar.MINUTE); 
                if (departureTime == nextBusTimeInMinutes){
                 return true;   
                }
            }
        }
        return false;
    }

    
    
    public void hidePickStop(){
        m_bHidePickupStop = true;
    }
    
    public boolean shouldHidePickStop(){
        return m_bHidePickupStop;
    }
    
    public String getPickupFloor()
		{
		return	(String)
			m_pLeg.getPickUpGTFSFloor();
            }
    
    public String getDropOffFloor()
		{
		return	(String)
			m_pLeg.getDropOffGTFSFloor();
            }
	
    public String getPickupDock()
		{
		return	(String)
			m_pLeg.getPickUpGTFSDock();
            }
    
    public String getDropOffDock()
		{
		return	(String)
			m_pLeg.getDropOffGTFSDock();
            }
    
    /**
     * Builds the route polyline once and caches it. The first point is the route's base latitude
     * and longitude, and each later point adds the next pair of diffs, divided by 1E08, to the
     * previous point.
     */
    public ArrayList<CLLocation> getTrailCoords () {

	if(m_pTrailCoords != null)
		{
		return	m_pTrailCoords	;
		}
	
	if(m_pRouteInfo == null)
		{
		return	null	;
		}
	
	ArrayList<CLLocation>	l_TrailCoords =
		new ArrayList<CLLocation>()	;
	
	CLLocation	l_Crnt			=
		new CLLocation(
		m_pRouteInfo.getLatitude(),
		m_pRouteInfo.getLongitude())	;
	Double		l_LatOffs		;
	Double		l_LonOffs		;
				    
	l_TrailCoords.add(l_Crnt)					;
				    
	String[]	l_LatitudeDiffs = 
	m_pRouteInfo.getLatitudeDiffs().split(";")	;
    	
	String[]	l_LongitudeDiffs = 
	m_pRouteInfo.getLongitudeDiffs().split(";")	;
	
	// If the two diff lists differ in length, no diffs are applied; the trail holds only the base
	// point and is still cached.
	if(l_LatitudeDiffs.length == l_LongitudeDiffs.length)
		{
		// The loop starts at index 1, so entry 0 of each diff list is not applied; it stops at the
		// first empty entry in either list.
		for	(
			int	i		= 1		;
			i < l_LatitudeDiffs.length	;
			i++						)
		    	{
			if	(
				(l_LatitudeDiffs[i].length()	== 0) ||
				(l_LongitudeDiffs[i].length()	== 0)	)
			    	{
				break	;
			    	}
							    
			// Example: a latitude diff of 50000 becomes 0.0005, so a point at 32.0 is followed by
			// one at 32.0005.
			l_LatOffs	=
			Double.parseDouble(l_LatitudeDiffs[i])	/ 1E08;
			    
			l_LonOffs	=
			Double.parseDouble(l_LongitudeDiffs[i])	/ 1E08;

			l_Crnt =
			new CLLocation(
			Double.valueOf(l_Crnt.getLatitude() + l_LatOffs.doubleValue()) ,
			Double.valueOf(l_Crnt.getLongitude() + l_LonOffs.doubleValue()))	;

							        l_TrailCoords.add(l_Crnt);

				}
		}

	m_pTrailCoords	= l_TrailCoords	;
	
	return	l_TrailCoords	;
	}
}
