/*
 * Holds one CStopTimes in a final field and returns it unchanged.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

public class CStopTimesWrapper
{

	private final CStopTimes m_pStopTimes;

	
	public CStopTimesWrapper(CStopTimes pStopTimes)
	{
		m_pStopTimes = pStopTimes;
	}
	
	public CStopTimes getStopTimes()
	{
		return m_pStopTimes;
	}

}
