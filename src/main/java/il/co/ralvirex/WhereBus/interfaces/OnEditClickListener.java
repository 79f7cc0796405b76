/*
 * Callbacks for editing a favorite stop by its code or a favorite route by its line number.
 */
package il.co.ralvirex.WhereBus.interfaces;

public interface OnEditClickListener {
    void onFavStopEditClick(String stopCode);
    void onFavRouteEditClick(long lLineNum);
}
