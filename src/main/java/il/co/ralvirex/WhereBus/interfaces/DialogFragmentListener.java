/*
 * Declares a callback that delivers a favorite together with a boolean selection array.
 */
package il.co.ralvirex.WhereBus.interfaces;

public interface DialogFragmentListener {
    void onGetDialogResult(Favorite oFav, boolean[] selectedBuses);
}
