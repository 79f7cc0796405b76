/*
 * Declares a single callback that reports a clicked route's line number and name.
 */
package il.co.ralvirex.WhereBus.interfaces;

public interface OnRouteClickListener {
    abstract void onRouteClick(long lineNum, String lineName);
}
