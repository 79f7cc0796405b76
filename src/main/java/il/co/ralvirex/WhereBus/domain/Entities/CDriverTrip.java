/*
 * Display wrapper around a driver-trip response record. It formats the trip's date, start and end
 * times, duration and distance as strings, returning an empty string when a needed value is
 * missing. It also carries view state the record lacks: the trip's first and last indexes on a
 * trail, its route coordinates and whether it is selected.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.location.CLLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CDriverTrip {
	
	private final CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips m_pTrip;
	private final SimpleDateFormat m_pDateFormat;
	/**
	 * Trail positions set by callers; both start at 0 and are not checked against each other or
	 * the coordinates.
	 */
	private int m_FirstIndex;
	private int m_LastIndex;
	/**
	 * Null until setRouteCoords is called; stored and returned by reference.
	 */
	private ArrayList <CLLocation> m_pRouteCoords;
	
	private boolean m_bSelected;
	
	public CDriverTrip(CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips pTrip) {
		m_pTrip = pTrip;
		
		// Day/month pattern in the default locale, one formatter per trip.
		m_pDateFormat = new SimpleDateFormat("dd/MM");
		m_FirstIndex = 0;
		m_LastIndex = 0;
		m_bSelected = false;
	}
	
	public Long getID() {
		return m_pTrip.getTripID();
	}
	
	public String getTripDateString() {
		if (m_pTrip.getStartTime() != null)
			return m_pDateFormat.format(m_pTrip.getStartTime().getTime());
		
		return "";
	}
	
	public String getStartTimeString() {	
		if (m_pTrip.getStartTime() != null)
			return CGeneralUtils.formatTimeHHMM(m_pTrip.getStartTime());

		return "";
	}
	
	public String getEndTimeString() {	
		if (m_pTrip.getEndTime() != null)
			return CGeneralUtils.formatTimeHHMM(m_pTrip.getEndTime());

		return "";
	}
	
	/**
	 * Whole minutes, truncated, shown as hours:minutes: a trip of 135.5 minutes gives "2:15" and
	 * equal times give "0:00". Empty when either time is missing or the end precedes the start.
	 */
	public String getTripDuaraionString() {
		int nTripDuration;
		
		if (m_pTrip.getStartTime() != null && m_pTrip.getEndTime() != null && m_pTrip.getStartTime().getTime() <= m_pTrip.getEndTime().getTime()) {
			nTripDuration = (int)((m_pTrip.getEndTime().getTime() - m_pTrip.getStartTime().getTime()) / 60000);

			return String.format(Locale.US, "%d:%02d", nTripDuration / 60, nTripDuration % 60);
		}
		
		return "";
	}
	
	public String getTripDistanceString() {
		if (m_pTrip.getTripDistance() != null)
			return CGeneralUtils.formatDistance(m_pTrip.getTripDistance());

		return "";
	}

	public CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips getTrip() {
		return m_pTrip;
	}
	
	public void setFirstIndexOnTrail(int nFirstIndex) {
		m_FirstIndex = nFirstIndex;
	}

	public void setLastIndexOnTrail(int nLastIndex) {
		m_LastIndex = nLastIndex;
	}

	public void setRouteCoords(ArrayList <CLLocation> RouteCoords) {
		m_pRouteCoords = RouteCoords;
	}

	public int getFirstIndexOnTrail() {
		return m_FirstIndex;
	}

	public int getLastIndexOnTrail() {
		return m_LastIndex;
	}

	public ArrayList <CLLocation> getRouteCoords() {
		return m_pRouteCoords;
	}
	
	public boolean isSelected() {
		return m_bSelected;
	}
	
	public void setSelected(boolean bVal) {
		m_bSelected = bVal;
	}
	
}
