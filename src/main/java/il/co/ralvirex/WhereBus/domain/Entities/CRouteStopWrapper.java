/*
 * Holds one CRouteStop in a final field and returns it unchanged.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

public class CRouteStopWrapper
{

	private final CRouteStop m_pStop;

	public CRouteStopWrapper(CRouteStop pStop)
	{
		m_pStop = pStop;
	}
	
	public CRouteStop getStop()
	{
		return m_pStop;
	}


}
