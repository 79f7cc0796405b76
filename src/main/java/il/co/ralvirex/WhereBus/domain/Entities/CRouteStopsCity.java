/*
 * Groups route stops under one city name. The list starts empty, keeps insertion order, accepts
 * duplicates, and getStops returns the live list.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import java.util.ArrayList;

public class CRouteStopsCity
{
	private String m_pCityName;
	private ArrayList<CRouteStop> m_pStops;
	
	public CRouteStopsCity(String pCityName)
	{
		m_pCityName = pCityName;
		m_pStops = new ArrayList<CRouteStop>();
	}
	
	public String getCityName()
	{
		return m_pCityName;
	}

	public ArrayList<CRouteStop> getStops()
	{
		return m_pStops;
	}

	public void addStop(CRouteStop pStop)
	{
		m_pStops.add(pStop);
	}
	

}
