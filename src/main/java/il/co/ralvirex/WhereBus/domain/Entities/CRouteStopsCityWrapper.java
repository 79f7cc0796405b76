/*
 * Holds one CRouteStopsCity in a final field and returns it unchanged.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

public class CRouteStopsCityWrapper
{
	
	private final CRouteStopsCity m_pCity;

	public CRouteStopsCityWrapper(CRouteStopsCity pCity)
	{
		m_pCity = pCity;
	}
	public CRouteStopsCity getCity()
	{
		return m_pCity;
	}

}
