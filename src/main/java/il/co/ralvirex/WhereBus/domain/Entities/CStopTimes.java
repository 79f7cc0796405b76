/*
 * Holds one trip's times at one stop. Schedule data is fixed at construction, while real-time
 * arrival, current-bus and alert state are attached later through setters. Times are strings of
 * the form "HH:MM" with more characters allowed after them. getArrivalTimeMins turns the arrival
 * into minutes, moving early-morning times past midnight when the first scheduled arrival is
 * later.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.fix.Timestamp;

public class CStopTimes
{


	private final String m_pDepartureTime;
	private final String m_pArrivalTime;
	private String m_pVehicleRef;
	private final int m_ArrivalSeq;
	private final CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals m_pArrivalHistoryEntry;
	private final String m_pFirstSchduledArrivalTime;
	private final Timestamp m_pRealDepartureTime;
	/**
	 * Set together with m_bStillOnTheWay by setActualTimeToday.
	 */
	private String m_pActualTimeToday;
	private boolean m_bStillOnTheWay;
	private Timestamp m_pNextBusTime;
	private final int m_DayOffset;
	private final int m_StopIndex;
	private boolean m_bCurrentBus;
	private boolean m_bActiveAlert;
	/**
	 * Filled by setAlertID, which unboxes its Long, so a null ID throws NullPointerException.
	 */
	private long m_AlertID;

	
	public boolean isCurrentBus()
	{
		return m_bCurrentBus;
	}

	public void setCurrentBus(boolean bCurrentBus)
	{
		m_bCurrentBus = bCurrentBus;
	}


	public boolean isActiveAlert()
	{
		return m_bActiveAlert;
	}

	public int getDayOffset()
	{
		return m_DayOffset;
	}

	public int getStopIndex()
	{
		return m_StopIndex;
	}
	
	public boolean isStillOnTheWay()
	{
		return m_bStillOnTheWay;
	}

	public CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals getArrivalHistoryEntry()
	{
		return m_pArrivalHistoryEntry;
	}

	public Timestamp getNextBusTime()
	{
		return m_pNextBusTime;
	}

	public void setNextBusTime(Timestamp pNextBusTime)
	{
		m_pNextBusTime = pNextBusTime;
	}

	public String getActualTimeToday()
	{
		return m_pActualTimeToday;
	}
	
	public void setActualTimeToday(String pWhen, boolean bStillOnTheWay)
	{
		m_pActualTimeToday = pWhen;
		m_bStillOnTheWay = bStillOnTheWay;
	}

	public int getArrivalSeq()
	{
		return m_ArrivalSeq;
	}

	public String getDepartureTime()
	{
		return m_pDepartureTime;
	}
	
	public String getArrivalTime()
	{
		return m_pArrivalTime;
	}

	public String getNextBusTimeToDisplay()
	{
		return CGeneralUtils.formatSingleNextBusTime(m_pNextBusTime, true);
	}

	public Timestamp getRealDepartureTime()
	{
		return m_pRealDepartureTime;
	}
	

	public String getFirstSchduledArrivalTime()
	{
		return m_pFirstSchduledArrivalTime;
	}
	

	public CStopTimes(int nStopIndex, int nArrivalSeq, String pDepartureTime, String pFirstSchduledArrivalTime, String pArrivalTime, CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals pHistoryEntry, Timestamp pRealDepartureTime, String pVehicleRef, int nDayOffset)
	{
		m_ArrivalSeq = nArrivalSeq;
		m_pDepartureTime = pDepartureTime;
		m_pArrivalTime = pArrivalTime;
		m_pArrivalHistoryEntry = pHistoryEntry;
		m_pFirstSchduledArrivalTime = pFirstSchduledArrivalTime;
		m_pRealDepartureTime = pRealDepartureTime;
		m_pVehicleRef = pVehicleRef;
		
		m_DayOffset = nDayOffset;
		m_StopIndex = nStopIndex;
	}
	
	public String getVehicleRef()
	{
		return m_pVehicleRef;
	}


	public void setVehicleRef(String pVehicleRef)
	{
		m_pVehicleRef = pVehicleRef;
	}


	/**
	 * Requires both strings to have at least five characters, enough for the hour and minute
	 * fields read by getArrivalTimeMins.
	 */
	public boolean canHaveBusAlert()
	{
		return (m_pArrivalTime != null && m_pArrivalTime.length() >= 5 && m_pFirstSchduledArrivalTime != null && m_pFirstSchduledArrivalTime.length() >= 5);
	}
	
	public int getArrivalTimeMins()
	{
		try
		{
			// Reads hours from characters 0-1 and minutes from 3-4, so "07:45" gives 465.
			int nMins = Integer.parseInt(getArrivalTime().substring(0, 2)) * 60 + Integer.parseInt(getArrivalTime().substring(3, 5));
			// Before 04:00 (240 minutes), a first scheduled arrival that sorts later as a string
			// marks a next-day time. "23:50" then "00:10" gives 10 + 1440 = 1450.
			if (nMins < 240)
			{
				if (getFirstSchduledArrivalTime().compareTo(getArrivalTime()) > 0)
					nMins += 24 * 60;
			}
			return nMins;
		}
		catch(Exception e)
		{
			// Any null, short or non-numeric time returns -1.
			return CStopRoute.NA_DISTANCE;
		}

	}

	public long getAlertID()
	{
		return m_AlertID;
	}

	public void setAlertID(Long pAlertID, boolean bActiveAlert)
	{
		m_AlertID = pAlertID;
		m_bActiveAlert = bActiveAlert;

	}
}
