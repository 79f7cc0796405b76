/*
 * Bus-stop location built from route-search, station-lookup or native location records through
 * CEBLocation's converters, plus a copy constructor and a typed equality check.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;

public class BusStop extends CEBLocation
{


    public BusStop (CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes pStation) {
        super(pStation);
    }

    public BusStop(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStation) {
        super(pStation);
    }

    public BusStop(CTrailcorderFIX.C_class_NativeLocation pStation) { super(pStation);}

    public BusStop(BusStop pStop)
    {
        super(pStop);
        setNearByDistance(pStop.getNearByDistance());

    }


    /**
     * Overloads rather than overrides equals, delegating to CEBLocation's ID matching.
     */
    public boolean equals(BusStop pStop)
    {
        return super.equals(pStop);
    }

}
