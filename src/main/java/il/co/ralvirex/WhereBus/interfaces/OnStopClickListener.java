package il.co.ralvirex.WhereBus.interfaces;

import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;

/**
 * Passes the whole stop entity to the caller, not just its code.
 */
public interface OnStopClickListener {
    //notify the caller that a certain stop on the list was pressed
    abstract void onStopClick(CEBLocation pStop);
}
