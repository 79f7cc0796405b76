/*
 * Wraps a stored favorite-stop record as a domain entity, either empty or filled by calling
 * copyFrom on an existing record.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;

public class CFavoriteStop extends CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops {
    public CFavoriteStop(){}
    public CFavoriteStop(CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops favorites) {
        copyFrom(favorites); }
}
