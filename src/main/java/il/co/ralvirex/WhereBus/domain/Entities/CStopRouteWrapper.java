/*
 * Wraps a CStopRoute for display: every route stop is wrapped in order, and m_pTimeKey
 * concatenates the stops' display times. When the route has no stop list, the key is instead the
 * route's own time plus its bus-alert count, or null on any failure. The favorite flag is read
 * once and kept.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.WhereBus.CWhereBusApp;

import java.util.ArrayList;

public class CStopRouteWrapper
{
	
	private final CStopRoute m_pRoute;
	private ArrayList<CRouteStopWrapper> m_pStops;
	private String m_pTimeKey;
	private final boolean m_bFavorite;

    public boolean isFavorite()
    {
        return m_bFavorite;
    }
	
	public String getTimeKey()
	{
		return m_pTimeKey;
	}

	public CStopRouteWrapper(CStopRoute pRoute)
	{
		m_pRoute = pRoute;
		m_pStops = new ArrayList<CRouteStopWrapper>();
		if (m_pRoute.getStops() != null)
		{
			// Times "A" and "B" give "A|B|". A stop whose time throws is skipped without a
			// separator, but its wrapper is still added.
			m_pTimeKey = "";
			for (int i = 0; i < m_pRoute.getStops().size(); i++)
			{
				m_pStops.add(new CRouteStopWrapper(m_pRoute.getStops().get(i)));
				try
				{
					m_pTimeKey += m_pRoute.getStops().get(i).getTimeToDisplayWithSeconds() + "|";
				} catch (Exception e) {
				}
			}
		}
		else
		{
			try
			{
				// The time and the alert count for this route and stop are joined by "|". Any
				// exception, including a missing stop, leaves the key null.
				m_pTimeKey = m_pRoute.getTimeToDisplayWithSeconds() + "|" + CWhereBusApp.busAlertsCountForStop(m_pRoute.getGTFSID(), pRoute.getStopGTFSID());
			}
			catch (Exception e)
			{
				m_pTimeKey = null;
			}
		}
		
		// Copied at construction, so later changes to the route's favorite state do not show here.
		m_bFavorite = m_pRoute.isFavorite();
	}
	
	public CStopRoute getRoute()
	{
		return m_pRoute;
	}

	public ArrayList<CRouteStopWrapper> getStops()
	{
		return m_pStops;
	}



}
