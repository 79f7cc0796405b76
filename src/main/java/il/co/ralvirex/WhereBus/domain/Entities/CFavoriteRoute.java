/*
 * Favorite-route entry from the native local-storage record, adding an empty constructor and one
 * that copies an existing entry; the route ID accessors only forward to the base.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;

public class CFavoriteRoute extends CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes  {

    public CFavoriteRoute() {}

    public CFavoriteRoute(CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pRoute) {

        super.copyFrom(pRoute);
    }

    @Override
    public Long getRouteID() {
        return super.getRouteID();
    }

    @Override
    public void setRouteID (Long ID) {
        super.setRouteID(ID);
    }
}
