/*
 * Groups alternative routes for one travel direction, and the first route added stands for the
 * whole group's company and end cities. The constructor puts one route into the list, so the
 * get(0) readers have an element to read.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import java.util.ArrayList;

public class CRouteAlternativesForDirection {
    private ArrayList<CAltRoute> m_pRoutes; // alternative routes
    private int m_CompanyID;
    public CRouteAlternativesForDirection(CAltRoute route) {
        // create
        m_pRoutes = new ArrayList<>();  // create
        m_pRoutes.add(route);   // add
    }
    public void addRoute(CAltRoute route) {
        m_pRoutes.add(route);
    }
    public String getFirstStopCity() {
        return m_pRoutes.get(0).getFirstStopCity();
    }
    public String getLastStopCity() {
        return m_pRoutes.get(0).getLastStopCity();
    }
    public ArrayList<CAltRoute> getRoutes() {
        return m_pRoutes;
    }
    public int getCompanyID() { return m_pRoutes.get(0).getCompanyID(); }
    /**
     * Checks every route in the group, not only the first, with an exact case-sensitive match;
     * routes whose nearby city is null never match.
     */
    public boolean stopsAtCity(String cityName) {
        // look for a route whose nearby stop is in the given city
        if (m_pRoutes!=null) {
            for (CAltRoute route: m_pRoutes) {
                if (route.getNearByStopCity()!=null && route.getNearByStopCity().equals(cityName))
                    return true;
            }
        }

        // not found
        return false;
    }

    public CharSequence getCompanyName() { return m_pRoutes.get(0).getCompanyName(); }
}
