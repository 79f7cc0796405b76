package il.co.ralvirex.WhereBus.interfaces;

/**
 * callback for removing a favorite stop or route.
 */
public interface OnRemoveFavoriteListener {
    /**
     * A stop is removed by its string code, a route by numeric ID.
     */
    void OnRemoveFavoriteStop(String stopCode);
    void OnRemoveFavoriteRoute(long routeID);
}
