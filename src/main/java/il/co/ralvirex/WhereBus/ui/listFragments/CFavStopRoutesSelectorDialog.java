/*
 * Lets the user choose which routes at one stop are stored as that stop's favorites, and delete
 * the stop from favorites. show() saves the fragment manager and tag, then sends a route search
 * for the stop from the latest selected location. The server reply comes back through
 * onServerResponse, and the dialog is shown only if it holds routes. setDialogItems builds labels
 * and pre-checked flags that line up by index with mRoutes. The user's choice is then written to a
 * stored favorite-stop entry, and the listener is told whether the entry was added, updated or
 * deleted.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.fragments.CEBBaseFragment;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class CFavStopRoutesSelectorDialog implements CServerFEDelegate {
    /**
     * Each callback receives the stop id after the storage change has already been made.
     */
    public interface IFavStopEditListener{
        void onFavStopDeleted(String stopGTFSID);
        void onFavStopAdded(String stopGTFSID);
        void onFavStopUpdated(String stopGTFSID);
    };
    private final Context mContext;
    private final String mStopGTFSID;
    /**
     * Routes from the last search reply; index i here matches mRoutesNamesList, mCheckedItems and
     * the selection array returned by the dialog.
     */
    private CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes[] mRoutes;
    private String[] mRoutesNamesList;
    private boolean[] mCheckedItems;
    /**
     * Stored entry for this stop, looked up in setDialogItems; stays null when the stop is not yet
     * a favorite, and onUpdateFavStopRoutes then creates it.
     */
    private CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops mFavStopEntry;
    private EBStorageManager mStorageManager;
    private FragmentManager mFragmentManager;
    private String mTag;
    private final IFavStopEditListener mListener;

    @Override
    public void onServerResponse(CServerFE server, CDictionary request,CTrailcorderFIX.Cmessage_Base response) throws JSONException {
        // A null response is ignored; only message type 1049 is handled, and any other type is
        // dropped without effect.
        if (response != null)
            switch (response.header().getMsgType()) {
                case 1049:
                    onSearchRoutesForBrowserResponse((CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse) response);
                    break;
            }
    }

    private void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse response) {
        mRoutes = response.getRoutes();
        // A missing or empty route list shows no dialog and notifies no one, so the call to show()
        // ends silently.
        if (mRoutes  != null && mRoutes .length > 0)
            showDialog();
    }

    private void showDialog() {
        boolean bFavStopEntryExists;
        String title;

        title = mContext.getString(R.string.add_fav_stop_dialog_title);
        // The title switches from the add text to the update text when the stop is already stored;
        // the station name then comes from route 0, which exists because the caller checked the
        // list is non-empty.
        bFavStopEntryExists = mStorageManager.isFavoriteStop(mStopGTFSID, null, false);
        if (bFavStopEntryExists == true)
            title = mContext.getString(R.string.update_fav_stop_dialog_title);

        title += " - " + mRoutes[0].getNearByStationName();

        // Must run before the dialog is built, because the label and checked arrays it fills are
        // passed to the dialog constructor.
        setDialogItems();

        CFavSelectorDialog dlg = new CFavSelectorDialog(title,
                                                        mContext.getString(R.string.pick_routes_for_realtime_dialog_text2),
                                                        mContext.getResources().getString(R.string.routes_may_vary),
                                                        false,
                                                        null,
                                                        bFavStopEntryExists,
                                                        mRoutesNamesList,
                                                        mCheckedItems,
                                                        new CFavSelectorDialog.selectedItemsDelegate() {

                                                            @Override
                                                            public void onSelectionCompleted(boolean[] selItems,boolean bExtraChecked) {
                                                                onUpdateFavStopRoutes(selItems);
                                                            }

                                                            @Override
                                                            public void onDialogCanceled() {
                                                            }

                                                            @Override
                                                            public void onDelete() {
                                                                confirmFavStopDelete();
                                                            }

                                                            @Override
                                                            public void onItemChecked(int index, boolean isChecked) {
                                                            }
                                                        });
        // Any exception from showing the dialog is swallowed, so the dialog just does not appear.
        try {
            dlg.show(mFragmentManager, mTag);
        }catch(Exception ignore) {
        }
    }

    public CFavStopRoutesSelectorDialog(Context context,
                                        String stopGTFSID,
                                        IFavStopEditListener listener) {
        mContext=context;
        mStopGTFSID=stopGTFSID;
        mListener=listener;
        mStorageManager=EBStorageManager.getInstance(mContext);
    }

    private void setDialogItems() {
        mRoutesNamesList=new String[mRoutes.length];
        mCheckedItems=new boolean[mRoutes.length];

        // The entry is re-read each time the dialog opens, so the pre-checks match current
        // storage.
        mFavStopEntry=mStorageManager.findFavoriteStopEntry(mStopGTFSID);

        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes[] favRoutes;
        if (mFavStopEntry != null)
            favRoutes=mFavStopEntry.getRoutes();
        else
            favRoutes=null;

        for(int i=0;i < mRoutes.length;i++) {
            CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes route=mRoutes[i];

            // Equal first and end descriptions give the same-city label (route name plus end
            // station name); otherwise the inter-city label uses both descriptions, e.g. route "5"
            // with different descriptions X and Y is labeled with "5", X and Y.
            if (route.getEndStationDescription().equals(route.getFirstStationDescription()))
                mRoutesNamesList[i]=String.format(Locale.US,
                                                  mContext.getString(R.string.route_name_for_favorites_same_city),
                                                  route.getRouteName(),
                                                  route.getEndStationName());
            else
                mRoutesNamesList[i]=String.format(Locale.US,
                                                  mContext.getString(R.string.route_name_for_favorites_inter_city),
                                                  route.getRouteName(),
                                                  route.getFirstStationDescription(),
                                                  route.getEndStationDescription());

            // pre-check routes already saved for this favorite stop
            mCheckedItems[i]=false;
            // A route is pre-checked when any stored route has the same route GTFS id; null stored
            // routes are skipped, and the first match ends the inner loop.
            if (favRoutes != null) {
                for(CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes r : favRoutes)
                    if (r != null) {
                        if (r.getRouteGTFSID().equals(mRoutes[i].getGTFSID()) == true) {
                            mCheckedItems[i]=true;
                            break;
                        }
                    }
            }
        }
    }

    /**
     * Removal happens only on the positive button; cancel leaves storage and listener untouched.
     */
    private void confirmFavStopDelete() {
        AlertDialog.Builder aDlg=new AlertDialog.Builder(mContext,R.style.AlertDialogCustom);

        aDlg.setMessage(R.string.remove_stop_from_favs_ques);
        aDlg.setPositiveButton(R.string.confirm_btn_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int keyId) {
                mStorageManager.removeFavoriteStop(mStopGTFSID);
                if (mListener != null)
                    mListener.onFavStopDeleted(mStopGTFSID);
            }
        });
        aDlg.setNegativeButton(R.string.cancel_btn_label,null);

        aDlg.show();
    }

    private void onUpdateFavStopRoutes(boolean[] selItems) {
        boolean bHasRoutes,bEntryExists;
        List<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes> favRoutes;

        // bEntryExists records whether the entry had to be created here, which later picks the
        // added or updated callback.
        bEntryExists=true;
        if (mFavStopEntry == null) {
            mFavStopEntry=mStorageManager.addFavoriteStopEntry();
            bEntryExists=false;
        }
        // These fields are overwritten on every save; marking the entry as not free makes
        // CFavStopsListFragment include it in the favorites list.
        mFavStopEntry.setMustHaveRoutes(false);
        mFavStopEntry.setFreeEntry(false);
        mFavStopEntry.setLastUpdateTime(new Timestamp());
        mFavStopEntry.setGTFSStopID(mStopGTFSID);
        mFavStopEntry.setStationName(mRoutes[0].getNearByStationName());

        favRoutes=new ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes>();
        bHasRoutes=false;
        // Selection index i maps to mRoutes[i]; e.g. {true,false,true} stores routes 0 and 2 in
        // that order.
        for(int i=0;i < selItems.length;i++) {
            if (selItems[i] == true) {
                CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes route;

                route=new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes();
                route.setCompanyID(mRoutes[i].getCompanyID());
                route.setEndStationGTFSID(mRoutes[i].getEndStationGTFSID());
                route.setRouteGTFSID(mRoutes[i].getGTFSID());
                route.setRouteName(mRoutes[i].getRouteName());
                route.setRouteID(mRoutes[i].getRouteID());
                favRoutes.add(route);
                bHasRoutes=true;
            }
        }

        // With nothing selected the entry is kept but its route list is set to null rather than an
        // empty array.
        if (bHasRoutes == true)
            mFavStopEntry.setRoutes(favRoutes.toArray(mFavStopEntry.allocateRoutes(favRoutes.size())));
        else
            mFavStopEntry.setRoutes(null);

        if (mListener != null) {
            if (bEntryExists == true)
                mListener.onFavStopUpdated(mStopGTFSID);
            else
                mListener.onFavStopAdded(mStopGTFSID);
        }
    }

    protected void sendSearchRoutesRequest(String stopGTFSID,
                                           CEBLocation location) {
        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest request;

        // The request is built by the shared helper with arguments 11 and 7, then gets a single
        // favorite-route group with company 0 and this stop's id.
        request=CEBBaseFragment.buildSearchRoutesForBrowserRequest(location,11,7);
        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes[] favRoutes=request.allocateFavoriteRoutes(1);
        favRoutes[0]=new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes();
        favRoutes[0].setCompanyID(0);
        favRoutes[0].setGTFSStopID(stopGTFSID);
        // The reply arrives asynchronously in onServerResponse, which is where the dialog is
        // shown.
        RemoteData.submitFIXRequest(this, request);
    }

    /**
     * A failed request is ignored, so no dialog appears.
     */
    @Override
    public void onServerRequestFailed(CServerFE server,CDictionary request) {
    }

    /**
     * The manager and tag are only stored here; showDialog uses them once the search reply
     * arrives.
     */
    public void show(final FragmentManager manager,final String tag) {
        mFragmentManager=manager;
        mTag=tag;
        sendSearchRoutesRequest(mStopGTFSID,mStorageManager.getLatestSelectedLocation());
    }
}
