/*
 * Displays the user's favorite stops with their routes, or an empty-state message with a search
 * button when there are none. showFavStops reads stored favorite-stop entries, skipping free ones,
 * and requests routes for all of them. onSearchRoutesForBrowserResponse trims the reply before
 * handing it to the base class. showStopsList shows the resulting paged list. When that list is
 * empty it deletes every stored favorite stop and redraws. Resume, bus-alert updates and every
 * favorite add, update or delete callback re-run showFavStops, so the view is always rebuilt from
 * storage.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.paging.PagedList;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CFavoriteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;
import java.util.Locale;

public class CFavStopsListFragment extends CBaseStopsListFragment {
    /**
     * Callback handed to getStartupParams so the host can deliver the search listener through
     * initialize.
     */
    public interface startupParams {
        void setParams(IShowStopSearch listener);
    }
    private interface IFavListener
    {
        void onTripPlanParamsSaved(CTripPlanParams tripPlanParams);
        void onTripPlanParamsDeleted(CTripPlanParams tripPlanParams);
    }
    public interface IShowStopSearch {
        void onShowSearch();
    }
    private startupParams mSetParamsCallback;
    /**
     * Used only by the empty-state search button; it may remain null if startup parameters were
     * not delivered.
     */
    private IShowStopSearch mListener;
    /**
     * Set by showFavStops: true only when at least one used favorite entry exists; reported
     * through isRealTimeEnabled.
     */
    private boolean mEntableRealTime;
    private LinearLayout mNoFavsMsgLayout;

    public void setActiveParams(Object params) {
        // Only redraws while resumed; onResume redraws on its own, so nothing is lost otherwise.
        if (isResumed() == true)
            showFavStops();
    }

    public void onBusAlertsListUpdated() {
        showFavStops();
    }

    private void initialize(IShowStopSearch listener){
        mListener=listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState,R.layout.fragment_favs_list,true,1,false,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSetParamsCallback = new startupParams() {
            @Override
            public void setParams(IShowStopSearch listener) {
                initialize(listener);
            }
        };
        // Startup parameters are requested only when no listener was set yet, and failures are
        // swallowed, which leaves the listener null.
        if (mListener == null) {
            try {
                getStartupParams(mSetParamsCallback);
            }catch (Exception ignore){
            }
        }

        // Looked up once the view exists; showFavStops needs it to toggle the empty-state layout.
        mNoFavsMsgLayout=getView().findViewById(R.id.no_favs_message_layout);

        m_pListTitle.setText(R.string.favorite_stops);
    }

    @Override
    protected void onFavRouteAdded(String routeGTFSID) {
        // Every favorite change rebuilds the whole list by re-reading storage and sending a new
        // route request.
        showFavStops();
    }

    @Override
    protected void onFavRouteUpdated(String routeGTFSID) {
        showFavStops();
    }

    @Override
    protected void onFavRouteDeleted(String routeGTFSID) {
        showFavStops();
    }

    @Override
    protected void onFaveStopAdded(String stopGTFSID) {
        showFavStops();
    }

    @Override
    protected void onFaveStopDeleted(String stopGTFSID) {
        showFavStops();
    }

    @Override
    protected void onFaveStopUpdated(String stopGTFSID) {
        showFavStops();
    }

    private void showFavStops() {
        // Any exception is swallowed, leaving the views as they were before the call.
        try {
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] favStops;
            ArrayList<CFavoriteStop> favoriteStops;
            int i;

            // Null entries and entries flagged free are not favorites and are left out.
            favStops=getStorageManager().getFavStopsEntries();
            favoriteStops=new ArrayList<CFavoriteStop>();
            if (favStops != null)
                for(i=0;i < favStops.length;i++) {
                    CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops entry=favStops[i];
                    if (entry != null)
                        if (entry.getFreeEntry() == false)
                            favoriteStops.add(new CFavoriteStop(favStops[i]));
                }
            // With favorites, the list is shown and routes are requested around the latest
            // selected location; without them the list is hidden and the message shown instead.
            if (favoriteStops.size() > 0) {
                mEntableRealTime=true;
                mNoFavsMsgLayout.setVisibility(View.GONE);
                m_pRecyclerView.setVisibility(View.VISIBLE);
                m_pListTitle.setText(R.string.favorite_stops);
                m_pListTitle.setVisibility(View.VISIBLE);
                sendSearchRoutesRequest(favoriteStops,
                                        new CEBLocation(getStorageManager().getLatestSelectedLocation()));
            } else {
                mEntableRealTime=false;
                m_pListTitle.setVisibility(View.GONE);
                m_pRecyclerView.setVisibility(View.GONE);
                mNoFavsMsgLayout.setVisibility(View.VISIBLE);
                showNoFavsMsg();
            }
        }catch (Exception ignore){
        }
    }

    private void showNoFavsMsg() {
        ImageSpan spanStar;
        SpannableString strLine;
        String text;

        spanStar=new ImageSpan(getContext(), R.drawable.ic_shape_star_border,
                               ImageSpan.ALIGN_BOTTOM);

        // The text ends in three spaces; the span replaces only the last one with the star, e.g. a
        // text of length 40 gets the icon over index 39.
        text=String.format(Locale.US,
                           "%s, %s   ",
                           getActivity().getResources().getString(R.string.to_select_favorite_stop),
                           getActivity().getResources().getString(R.string.click_on_fav_btn));
        strLine=new SpannableString(text);
        // the star icon replaces the last trailing space
        strLine.setSpan(spanStar, text.length()-1,text.length(),0);

        ((TextView)getView().findViewById(R.id.no_favorite_text_line1)).setText(R.string.not_chosen_fav_stops);
        ((TextView)getView().findViewById(R.id.no_favorite_text_line2)).setText(strLine);
        ((TextView)getView().findViewById(R.id.goto_search_btn)).setText(R.string.search_for_a_stop);
        ((TextView)getView().findViewById(R.id.goto_search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the button click does nothing.
                if (mListener != null)
                    mListener.onShowSearch();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void sendSearchRoutesRequest(ArrayList<CFavoriteStop> favStops,
                                           CEBLocation location) {
        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest request;
        int i;

        request=buildSearchRoutesForBrowserRequest(location,11,7);
        // Unlike the single-stop request in CFavStopRoutesSelectorDialog, this request also sets
        // base query flag 16.
        request.setBaseQueryFlags(16);
        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes[] favRoutes=request.allocateFavoriteRoutes(favStops.size());
        boolean bSend;
        // One favorite-route group per stop, each with company 0; bSend stays false for an empty
        // list, so nothing is sent.
        for(i=0,bSend=false;i < favStops.size();i++) {
            CFavoriteStop entry=favStops.get(i);
            favRoutes[i]=new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes();
            favRoutes[i].setCompanyID(0);
            favRoutes[i].setGTFSStopID(entry.getGTFSStopID());
            bSend=true;
        }

        if (bSend == true)
            RemoteData.submitFIXRequest(this, request);
    }

    @Override
    protected boolean isRealTimeEnabled() {
        return mEntableRealTime;
    }

    @Override
    public void showStopsList(PagedList<CRouteStopWrapper> stopsList) {
        if (stopsList.isEmpty()== true) {
            // no routes came back for the favorite stops: drop the stored entries
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] favStops;
            int i;
            // Every used entry is removed, so the following showFavStops finds no favorites, shows
            // the empty message and sends no new request.
            favStops=getStorageManager().getFavStopsEntries();
            if (favStops != null)
                if (favStops.length > 0)
                    for(i=0;i < favStops.length;i++) {
                        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops entry=favStops[i];
                        if (entry != null)
                            if (entry.getFreeEntry() == false)
                                getStorageManager().removeFavoriteStop(favStops[i].getGTFSStopID());
                    }

            showFavStops();
        } else {
            // The layout is re-measured after the new list is submitted, and the list view is made
            // visible again if an earlier empty state hid it.
            m_pStopsListAdapter.submitList(stopsList);
            reMeasureLayout();

            if (m_pRecyclerView.getVisibility() == View.GONE)
                m_pRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showFavStops();
        // Scroll monitoring is re-attached on every resume.
        monitorScrollingEvents((NestedScrollView) getView().findViewById(R.id.list_scrollView));
    }

    @Override
    protected void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse response) {
        // Any exception here is swallowed, and the response, filtered or not, is still passed to
        // the base class.
        try {
            CDictionary favStops;
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] fStops=getStorageManager().getFavStopsEntries();

            favStops=new CDictionary();
            if ((fStops != null) &&
                (fStops.length > 0)) {

                // keep the favorite routes; for stops without any, keep all of their routes
                ArrayList<CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes> curRoutes=new ArrayList<>();
                CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes routes[]=response.getRoutes();
                // The first pass keeps routes marked favorite for their nearby stop and records
                // that stop; e.g. stop A with favorite route 1 among routes 1 and 2, and stop B
                // with routes 3 and 4 and no favorites, gives [1, 3, 4].
                for(int i = 0;i < routes.length;i++) {
                    if (getStorageManager().isFavoriteRoute(routes[i].getGTFSID(),
                                                            routes[i].getNearByStationGTFSID(),
                                                            false) == true) {
                        curRoutes.add(routes[i]);
                        favStops.put(routes[i].getNearByStationGTFSID(), true);
                    }
                }
                // Stored stops that matched no favorite route get all of their routes from the
                // reply, appended in stored-stop order after the favorite ones.
                for (int i = 0; i < fStops.length; i++) {
                    CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops entry=fStops[i];
                    if (entry != null)
                        if (entry.getGTFSStopID() != null)
                            if (favStops.optBoolean(fStops[i].getGTFSStopID(), false) == false) {
                                for (int j = 0; j < routes.length; j++) {
                                    if (routes[j].getNearByStationGTFSID().equals(fStops[i].getGTFSStopID()) == true)
                                        curRoutes.add(routes[j]);
                                }
                            }
                }
                // When nothing is left, the route list becomes null rather than an empty array.
                if (curRoutes.size() > 0) {
                    CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes[] newRoutes=new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes[curRoutes.size()];
                    curRoutes.toArray(newRoutes);
                    response.setRoutes(newRoutes);
                } else
                    response.setRoutes(null);
            }
        }catch (Exception ignore){
        }

        // Always reached, even when no favorites are stored, in which case the reply goes through
        // unfiltered.
        super.onSearchRoutesForBrowserResponse(response);
    }

    @Override
    protected void onFavRouteEditClicked(CStopRoute stopRoute) {
        // Toggles the route: an existing favorite is removed from both the stop's and the route's
        // records, otherwise it is added to both; either way the callback redraws the list.
        if (getStorageManager().isFavoriteRoute(stopRoute.getGTFSID(),
                                                stopRoute.getStopGTFSID(),
                                                false) == true){
            getStorageManager().removeFavRouteFromStop(stopRoute);
            getStorageManager().removeFavStopFromRoute(stopRoute);
            onFavRouteDeleted(stopRoute.getGTFSID());
        } else {
            getStorageManager().addFavRouteToStop(stopRoute);
            getStorageManager().addFavStopToRoute(stopRoute);
            onFavRouteAdded(stopRoute.getGTFSID());
        }
    }

    /**
     * GPS updates are ignored; requests use only the stored latest selected location.
     */
    @Override
    public void onNewGPSLocation(CLLocation location) {

    }

    @Override
    public void onNewGPSLocationName(CEBLocation location, int errorCode) {

    }

    @Override
    protected void onNoLocationServicesActive() {
    }

    /**
     * Request failures and server error notifications are ignored, so the list keeps its previous
     * content.
     */
    @Override
    public void onServerRequestFailed(CServerFE server,CDictionary request) {
    }

    @Override
    protected void onErrorNotificationFromServer(CDictionary request, CTrailcorderFIX.Cmessage_ErrorNotification errorNotification) {

    }

}
