/*
 * Lets the user choose which stops of one route are kept as a favorite, and saves that choice in
 * local storage through EBStorageManager. Route data arrives either directly through show(route,
 * ...) or from a server request keyed by the GTFS ID given to the constructor; the response then
 * opens the picker after a short delay. showDialog builds the stop names and their pre-checked
 * state from any stored favorite entry, then opens a CFavSelectorDialog. That dialog's callbacks
 * either prompt again when nothing is picked, write the entry in onUpdateFavRouteStops, or ask
 * before deleting it. Both show overloads must store the fragment manager and tag before
 * showDialog runs, and the listener is told after each add, update or delete.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.C_class_NativeLocation;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.C_class_TNativeLocalStorage;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_Base;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Implements CServerFEDelegate so that sendGetRouteForBrowserRequest can pass this object to
 * RemoteData.submitFIXRequest as the receiver of the route response.
 */
public class CFavRouteStopsSelectorDialog implements CServerFEDelegate
{
    /////////////////////////////////////////////////////////////////////////////////
    // Create FavoriteRouteStopsSelectorDialog
    //
    /////////////////////////////////////////////////////////////////////////////////
    // Members
    //
    /** This listener is C-interface for receiving notification on stops-list updated */
    public interface selectedStopsListener
    {
        void onStopsListUpdated(Cmessage_GetRouteForBrowserResponse pRoute, boolean[] pStopsSelected);
    }

    /** This listener is C-interface for receiving notification on fav-route added/updated/deleted */
    public interface IFavRouteEditListener
    {
        /**
         * Each event carries the route's GTFS ID. Added and updated are raised by
         * onUpdateFavRouteStops, and deleted is raised by confirmFavRouteDelete.
         */
        void onFavRouteAdded(String routeGTFSID);
        void onFavRouteUpdated(String routeGTFSID);
        void onFavRouteDeleted(String routeGTFSID);
    }

    /**
     * Read only by sendGetRouteForBrowserRequest; the show(route, ...) path uses the GTFS ID of
     * the route it is given instead.
     */
    private final String                                        m_pRouteGTFSID;
    private final Context                                       m_pContext;
    private final IFavRouteEditListener                         m_pListener;
    // UI
    private boolean[]                                           m_pCheckedItems;
    private String[]                                            m_pStopsNamesList;
    private CFavSelectorDialog.selectedItemsDelegate            m_pDelegateParam;
    private String                                              m_pTag;
    private FragmentManager                                     m_pFragmentManager;
    private boolean                                             m_bCheckExtraParam;
    private boolean                                             m_bWithRemoveParam;
    private boolean[]                                           m_pCheckedItemsParam;
    private String                                              m_pCommentParam;
    private String                                              m_pExtraChecBoxTextParam;
    private String[]                                            m_pListItemsParam;
    private String                                              m_pTitle1Param;
    private String                                              m_pTitle2Param;
    // Others
    private EBStorageManager                                    m_pStorageManager;
    /**
     * The stored favorite entry for the current route, or null when there is none. setDialogItems
     * sets it and onUpdateFavRouteStops creates it when it is still null, so a second save in the
     * same session updates that entry.
     */
    private C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes   m_pFavRouteEntry;
    private Cmessage_GetRouteForBrowserResponse                 m_pRoute;

    /////////////////////////////////////////////////////////////////////////////////

    public CFavRouteStopsSelectorDialog(Context pContext, String routeGTFSID, IFavRouteEditListener pListener)
    {
        m_pRouteGTFSID = routeGTFSID;
        m_pContext = pContext;
        m_pListener = pListener;
        m_pStorageManager = EBStorageManager.getInstance(pContext);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // CAPI
    /////////////////////////////////////////////////////////////////////////////////

    public void show(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRoute, FragmentManager pFMan, String tag)
    {
        // Fragment manager and tag are stored before the emptiness check, so they are kept even
        // when no dialog is shown.
        m_pFragmentManager = pFMan;
        m_pTag = tag;
        m_pRoute = pRoute;
        if (m_pRoute == null || m_pRoute.getStations().length <= 0)
            return;
        showDialog();
    }
    /////////////////////////////////////////////////////////////////////////////////

    public void show(FragmentManager pFMan, String tag)
    {
        // No dialog appears here; it opens later, once onServerResponse receives the route.
        m_pFragmentManager = pFMan;
        m_pTag = tag;
        sendGetRouteForBrowserRequest();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // (override/implement) CServerFEDelegate
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onServerResponse(CServerFE server, CDictionary pParams, Cmessage_Base msg) throws JSONException
    {
        // Null messages are ignored; any message whose header type is not the matched value falls
        // through with no action.
        if (msg == null) return;
        int messageType = msg.header().getMsgType().intValue();

        // Get-route-for-browser response
        if (messageType == 1051)
        {
            // The cast depends on the header type value identifying this response class.
            onGetRouteForBrowserResponse((Cmessage_GetRouteForBrowserResponse)msg);
        }

    }

    @Override
    public void onServerRequestFailed(CServerFE server, CDictionary pParams)
    {

    }

    /////////////////////////////////////////////////////////////////////////////////
    // Event handling
    /////////////////////////////////////////////////////////////////////////////////

    private void onGetRouteForBrowserResponse(Cmessage_GetRouteForBrowserResponse msg)
    {
        // The response is stored even when it then returns early because it has no stations.
        m_pRoute = msg;
        if (m_pRoute == null ||
            m_pRoute.getStations() == null ||
            m_pRoute.getStations().length <= 0 )
            return;

        // new Handler() binds to the Looper of the calling thread, so showDialog runs on that
        // thread after the delay. Any exception it throws is swallowed, so a failed open ends
        // silently.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    showDialog();
                }
                catch (Exception ignored)
                {}
            }
        }, 300); // 0.3 seconds
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void showDialog()
    {
        // isUpdate selects the update title and is passed to CFavSelectorDialog, both decided by
        // whether storage already holds this route as a favorite.
        boolean isUpdate = false;
        String title = m_pContext.getString(R.string.add_fav_route_dialog_title);
        if (m_pStorageManager.isFavoriteRoute(m_pRoute.getGTFSID(), null, false))
        {
            title = m_pContext.getString(R.string.update_fav_route_dialog_title);
            isUpdate = true;
        }

        // For example, the add title with route name "480" becomes "<add title> - 480".
        title += " - " + m_pRoute.getRouteName();
        // Must run before the dialog is built, because it fills the names, the checks and
        // m_pFavRouteEntry, which the next statement reads.
        setDialogItems();

        // The nearby-stop checkbox starts checked only when an entry exists and its flag is a
        // non-null true; a null flag counts as false rather than being unboxed.
        CFavSelectorDialog dialog = new CFavSelectorDialog(title,
                m_pContext.getString(R.string.pick_stops_for_realtime_dialog_text2), null,
                m_pFavRouteEntry != null && m_pFavRouteEntry.getAlwaysShowNearbyStop() != null && m_pFavRouteEntry.getAlwaysShowNearbyStop(),
                m_pContext.getString(R.string.fav_route_always_show_nearby_stop), isUpdate,
                m_pStopsNamesList, m_pCheckedItems,
                new CFavSelectorDialog.selectedItemsDelegate()
                {
                    @Override
                    public void onSelectionCompleted(boolean[] selectedItems, boolean withCheckbox)
                    {
                        // An empty selection is accepted only when the always-show-nearby checkbox
                        // is on. For example, all items false with the checkbox off shows the
                        // warning, while all items false with the checkbox on saves the route with
                        // no stops.
                        if (!withCheckbox && !isAnyItemChecked(selectedItems))
                            showMustCheckDialog();
                        else
                            onUpdateFavRouteStops(selectedItems, withCheckbox);
                    }

                    @Override
                    public void onDialogCanceled()
                    {

                    }

                    @Override
                    public void onDelete()
                    {
                        confirmFavRouteDelete();
                    }

                    @Override
                    public void onItemChecked(int which, boolean isChecked)
                    {

                    }
                });

        try
        {
            dialog.show(m_pFragmentManager, m_pTag);
        }
        catch (Exception ignored)
        {}
    }

    /////////////////////////////////////////////////////////////////////////////////

    private boolean isAnyItemChecked(boolean[] pCheckedItems)
    {
        // Returns at the first checked item; an empty array gives false.
        for (int i = 0; i < pCheckedItems.length; i++)
        {
            if (pCheckedItems[i])
                return true;
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void showMustCheckDialog()
    {
        // Tell the user at least one stop must be picked
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_pContext,R.style.AlertDialogCustom);
        dialogBuilder.setMessage(R.string.fav_route_must_check_item_notification);

        dialogBuilder.setPositiveButton(R.string.approve_btn_label,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Reopening calls showDialog, which rebuilds the checks from storage, so the
                // unsaved choices the user just made are not kept.
                showDialog();
            }
        });
        // The negative button only dismisses, and storage stays unchanged.
        dialogBuilder.setNegativeButton(R.string.disapprove_btn_label,null);
        dialogBuilder.show();
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void setDialogItems()
    {
        // Generate the Array of stops names according the response
        m_pStopsNamesList = new String[m_pRoute.getStations().length];
        // Both arrays are sized to the station count, so each station maps to one list row.
        m_pCheckedItems = new boolean[m_pRoute.getStations().length];
        m_pFavRouteEntry = m_pStorageManager.findFavoriteRouteEntry(m_pRoute.getGTFSID());

        C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops[] favRouteStops = null;
        if (m_pFavRouteEntry != null)
            favRouteStops = m_pFavRouteEntry.getStops();

        for ( int i = 0; i < m_pRoute.getStations().length; i++)
        {
            // Builds each row from the sequence, the name and the display form of the stop ID; for
            // example, sequence 3, name "Central" and ID text "12345" give "3. Central 12345".
            // Locale.US keeps the digits in ASCII.
            m_pStopsNamesList[i] = String.format(Locale.US, "%d. %s %s",
                                                            m_pRoute.getStations()[i].getGTFSSeq(),
                                                            m_pRoute.getStations()[i].getStationName(),
                                                            CGeneralUtils.getGTFSStopIDToDisplay(m_pRoute.getStations()[i].getGTFSStopID()));
            m_pCheckedItems[i] = false;
            if (favRouteStops != null)
            {
                for (C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops entry : favRouteStops)
                {
                    // Stored stops are matched by GTFS sequence, not by stop ID, so a stop that
                    // appears twice on a route is checked only at the visited position that was
                    // saved. Null stored entries are skipped.
                    if (entry != null && entry.getGTFSSeq().equals(m_pRoute.getStations()[i].getGTFSSeq()))
                    {
                        m_pCheckedItems[i] = true;
                        break;
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void confirmFavRouteDelete()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_pContext, R.style.AlertDialogCustom);

        dialogBuilder.setMessage(R.string.remove_route_from_favs_ques);
        dialogBuilder.setPositiveButton(R.string.confirm_btn_label,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Removes the route first, then tells the listener.
                m_pStorageManager.removeFavoriteRoute(m_pRoute.getGTFSID());
                if (m_pListener != null)
                    m_pListener.onFavRouteDeleted(m_pRoute.getGTFSID());
            }
        });
        // Cancel does nothing, and the entry is kept.
        dialogBuilder.setNegativeButton(R.string.cancel_btn_label,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });
        dialogBuilder.show();
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void onUpdateFavRouteStops(boolean[] selectedItems, boolean withCheckbox)
    {
        Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] routeStops = m_pRoute.getStations();

        boolean isUpdate = true;
        // With no existing entry a new one is obtained from storage, and the listener later gets
        // onFavRouteAdded instead of onFavRouteUpdated.
        if (m_pFavRouteEntry == null)
        {
            m_pFavRouteEntry = m_pStorageManager.addFavoriteRouteEntry();
            isUpdate = false;
        }

        m_pFavRouteEntry.setFreeEntry(false);
        m_pFavRouteEntry.setLastUpdateTime(new Timestamp());
        m_pFavRouteEntry.setRouteGTFSID(m_pRoute.getGTFSID());
        m_pFavRouteEntry.setAlwaysShowNearbyStop(withCheckbox);
        m_pFavRouteEntry.setCompanyID(m_pRoute.getCompanyID());
        // The end station, first and last cities and stop names come from the first and last
        // stations. At least one station is present because both show paths return early on an
        // empty station list.
        m_pFavRouteEntry.setEndStationGTFSID(m_pRoute.getStations()[m_pRoute.getStations().length-1].getGTFSStopID());
        m_pFavRouteEntry.setRouteName(m_pRoute.getRouteName());

        // Add cities and stops
        m_pFavRouteEntry.setFirstStopCity(m_pRoute.getStations()[0].getStationDescription());
        m_pFavRouteEntry.setLastStopCity(m_pRoute.getStations()[m_pRoute.getStations().length-1].getStationDescription());
        m_pFavRouteEntry.setFirstStopName(m_pRoute.getStations()[0].getStationName());
        m_pFavRouteEntry.setLastStopName(m_pRoute.getStations()[m_pRoute.getStations().length-1].getStationName());

        // Add stops
        List<Cmessage_GetRouteForBrowserResponse.Cgroup_Stations> pStops = new ArrayList<>();
        // The selection array is assumed to follow station order, as setDialogItems built the rows
        // in that order.
        for (int i =0; i < selectedItems.length; i++)
        {
            if (selectedItems[i])
                pStops.add(routeStops[i]);
        }

        // Add the stops to the route
        if (pStops.size() > 0)
        {
            // Fills the array returned by allocateStops with new stop objects that carry only the
            // sequence and the stop ID.
            C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops[] pStopsPtr = m_pFavRouteEntry.allocateStops(pStops.size());
            for (int i = 0; i < pStopsPtr.length; i++)
            {
                pStopsPtr[i] = new C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops();
                pStopsPtr[i].setGTFSSeq(pStops.get(i).getGTFSSeq());
                pStopsPtr[i].setGTFSStopID(pStops.get(i).getGTFSStopID());
            }
        }
        else
            m_pFavRouteEntry.setStops(null);

        // Notify the listener
        if (m_pListener != null)
        {
            if (isUpdate)
                m_pListener.onFavRouteUpdated(m_pRoute.getGTFSID());
            else
                m_pListener.onFavRouteAdded(m_pRoute.getGTFSID());
        }
    }

    private void sendGetRouteForBrowserRequest()
    {
        Cmessage_GetRouteForBrowserRequest msg = new Cmessage_GetRouteForBrowserRequest();

        // The route is identified by the constructor's GTFS ID, with stop times, track diffs and
        // route alternatives turned off.
        msg.setRouteID(0L);
        msg.setRouteGTFSID(m_pRouteGTFSID);
        msg.setWithStopTimes(false);
        msg.setWithTrackDiffs(false);
        msg.setWithRouteAlts(false);

        // The current coordinates are sent only when storage holds a last selected location;
        // otherwise they are left unset.
        C_class_NativeLocation loc = m_pStorageManager.getLatestSelectedLocation();
        if (loc != null)
        {
            msg.setCurrentLatitude(loc.getRealLatitude());
            msg.setCurrentLongitude(loc.getRealLongitude());
        }

        // The response comes back through onServerResponse, because this object is passed as the
        // delegate.
        RemoteData.submitFIXRequest(this, msg);
    }
}
