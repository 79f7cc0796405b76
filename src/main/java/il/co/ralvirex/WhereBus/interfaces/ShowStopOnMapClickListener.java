package il.co.ralvirex.WhereBus.interfaces;

/**
 * This stop code is an int, while other listeners take string codes.
 */
public interface ShowStopOnMapClickListener {
    //notify the caller that 'show on map' option was clicked for a stop
    abstract void onStopOnMapClick(int stopCode);
}
