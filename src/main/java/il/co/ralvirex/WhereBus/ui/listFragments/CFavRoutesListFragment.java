/*
 * Shows the user's favorite routes as a list that is filled from a server search. showFavRoutes
 * reads the stored favorite entries and picks one of three states: favorites whose stops can't be
 * placed without a GPS fix, favorites to search for, or no favorites at all. In the search state
 * it asks the base class for nearby stops or sends the request itself, listing each favorite route
 * with its stop IDs. onSearchRoutesForBrowserResponse narrows the server's answer to the nearest
 * or favorite-stop entry of each favorite before handing it to the base class. m_bEnableRealTime
 * and m_bNoLocationServices are shared by these paths, and every favorite add, delete or update
 * callback, onResume and a resumed setActiveParams re-run the same refresh.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CFavoriteRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CFavRoutesMapActivity;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class CFavRoutesListFragment extends CBaseRoutesListFragment {

    /**
     * Lets the host hand this fragment its search listener: onViewCreated passes an instance to
     * getStartupParams, and setParams stores the given object as m_pListener.
     */
    public interface startupParams {
        void setParams(IShowRouteSearch obj);
    }


    private startupParams m_pSetParamsCallback;

    /**
     * Implemented by the host; each empty-state message wires its "search for a route" button to
     * onShowSearch, and the button does nothing while no listener has been set.
     */
    public interface IShowRouteSearch {
        public void onShowSearch();
    }

    private IShowRouteSearch m_pListener = null;

    /**
     * passObj is not used; the list is refreshed only while resumed, because onResume runs the
     * same refresh when the fragment comes back.
     */
    public void setActiveParams(Object passObj) {
        if (isResumed())
            showFavRoutes();
    }

    public void onBusAlertsListUpdated() {
        showFavRoutes();
    }

    private void initialize(IShowRouteSearch callback) {
        m_pListener = callback;
    }

    private LinearLayout m_pNoFavsMsgLayout;
    private ImageView    m_pShowMapBtn;

    /**
     * Favorites from the last non-empty refresh; the search request, the response filter and
     * onNewGPSLocation all read it, and it stays null until a refresh finds at least one favorite.
     */
    private ArrayList<CFavoriteRoute> m_pFavRoutesList;

    /**
     * True only while favorites are being searched or the last response had routes;
     * isRealTimeEnabled reports it to the base class.
     */
    private boolean m_bEnableRealTime;
    /**
     * Set when the no-location message is shown; the next location or location-name callback
     * clears it and refreshes once.
     */
    private boolean m_bNoLocationServices;

    /**
     * inflates the favorite routes list layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; the flags and the count are its own options and are
        // passed unchanged.
        View view = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.fragment_favs_list,
                true,
                false, 1,
                true, true);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

         m_pSetParamsCallback = new startupParams() {
             @Override
             public void setParams(IShowRouteSearch obj) {
                 initialize(obj);
             }
         } ;

        // Startup params are requested only while no listener is set, so a listener kept from an
        // earlier setup is not replaced; an exception from the request is dropped and view setup
        // continues.
        if (m_pListener == null) {
            try {
                getStartupParams(m_pSetParamsCallback);
            } catch (Exception ex) {

            }
        }

        // These lookups must follow super.onViewCreated, and they precede onResume in the
        // lifecycle, which matters because the refresh started from onResume uses these views.
        m_pNoFavsMsgLayout   = (LinearLayout) getView().findViewById(R.id.no_favs_message_layout);
        m_pListTitle.setText(R.string.favorite_routes);

        m_pShowMapBtn = (ImageView)getView().findViewById(R.id.favs_on_map_icon);

        m_pShowMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFavsRouteMap();
            }
        });
    }

    @Override
    protected void onFaveStopAdded(String iGTFSID) {
        showFavRoutes();
    }

    /**
     * Request code passed with startActivityForResult when the map of favorite routes is opened.
     */
    static final int FAVROUTE_MAP_STARTUP = 8011;

    /***
     * a button in the title of the favorite routes list raises this method.
     * It opens the favorite routes map activity.
     */
    private void showFavsRouteMap() {
        startActivityForResult(new Intent(getActivity(), CFavRoutesMapActivity.class), FAVROUTE_MAP_STARTUP);
    }

    @Override
    protected void onFaveStopDeleted(String iGTFSID) {
        showFavRoutes();
    }

    @Override
    protected void onFaveStopUpdated(String iGTFSID) {
        showFavRoutes();
    }

    @Override
    protected void onFavRouteAdded(String iGTFSID) {
        showFavRoutes();
    }

    @Override
    protected void onFavRouteDeleted(String iGTFSID) {
        showFavRoutes();
    }

    @Override
    protected void onFavRouteUpdated(String iGTFSID) {
        showFavRoutes();
    }

    /***
     * fav routes list is refreshed if any of the followings occur:
     * - a new gps location arrives after location services were unavailable
     * - a route or stop was added/removed/updated in the fav list
     * - the fragment is resumed or its params are set
     */
    private void showFavRoutes() {

            try {
                // Everything in the refresh is inside one try, so an exception stops it partway
                // and leaves the views in whatever state they had reached.
                ArrayList<CFavoriteRoute> favRoutes = new ArrayList<CFavoriteRoute>();
                CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] localFavRoutes = getStorageManager().getFavRoutesEntries();
                // Stays true unless at least one used entry has a non-empty stops array; for
                // example, two favorites whose stops are null and of length 0 leave it true.
                boolean favsHaveNoStops = true;

                if (localFavRoutes != null) {
                    for (int i=0; i<localFavRoutes.length; i++) {
                        // Null slots and entries flagged as free are skipped; only the rest become
                        // CFavoriteRoute objects.
                        if (localFavRoutes[i] != null && !localFavRoutes[i].getFreeEntry()) {
                            CFavoriteRoute R = new CFavoriteRoute(localFavRoutes[i]);
                            favRoutes.add(R);
                            if (localFavRoutes[i].getStops() != null &&
                                    localFavRoutes[i].getStops().length > 0)
                                favsHaveNoStops = false;
                        }
                    }
                }

                // Hidden on every refresh; only a search response with routes makes it visible
                // again.
                m_pShowMapBtn.setVisibility(View.GONE);

                // With favorites that have no stops and no last GPS location, there is nothing to
                // search around, so the no-location message is shown instead; the size check sends
                // an empty list to the final branch and its no-favorites message.
                if (favsHaveNoStops && getStorageManager().getLatestGPSLocation() == null && favRoutes.size() > 0) {
                    m_bEnableRealTime = false;
                    m_pListTitle.setVisibility(View.GONE);
                    m_pRecyclerView.setVisibility(View.GONE);
                    m_pNoFavsMsgLayout.setVisibility(View.VISIBLE);
                    showNoLocationServicesMsg();
                } else if (favRoutes.size() > 0) {
                    m_bEnableRealTime = true;
                    m_pNoFavsMsgLayout.setVisibility(View.GONE);
                    m_pRecyclerView.setVisibility(View.VISIBLE);
                    m_pListTitle.setText(R.string.favorite_routes);
                    m_pListTitle.setVisibility(View.VISIBLE);

                    m_pFavRoutesList = favRoutes;

                    // When the base class reports that it did not take the request, it is sent
                    // here directly with an empty nearby-stop dictionary and no location.
                    boolean bAddedFavesList = fetchStopsListForCurrentLocation(true, null, true, true);

                    if (!bAddedFavesList)
                        sendSearchRoutesRequest(m_pFavRoutesList, new CDictionary(), null, true);

                } else {
                    m_bEnableRealTime = false;
                    m_pListTitle.setVisibility(View.GONE);
                    m_pRecyclerView.setVisibility(View.GONE);
                    m_pNoFavsMsgLayout.setVisibility(View.VISIBLE);
                    showNoFavsMsg();
                }
            } catch (Exception ex) {

            }
    }

    /**
     * Setting the flag here makes the next GPS location or location name rebuild the list.
     */
    private void showNoLocationServicesMsg() {
        m_bNoLocationServices = true;
        ((TextView)getView().findViewById(R.id.no_favorite_text_line1)).setText("");
        ((TextView)getView().findViewById(R.id.no_favorite_text_line2)).setText(R.string.no_fav_route_due_to_no_gps);
        ((TextView) getView().findViewById(R.id.goto_search_btn)).setText(R.string.search_for_a_route);
        ((TextView) getView().findViewById(R.id.goto_search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_pListener != null) {
                    m_pListener.onShowSearch();
                }
            }
        });
    }

    private void showNoFavsMsg() {
        ImageSpan imageSpan = new ImageSpan(this.getContext(), R.drawable.ic_shape_star_border, ImageSpan.ALIGN_BOTTOM);
        // The text ends with three spaces so the span below can replace the last one with the
        // star: for "A, B   " of length n, the span covers [n-1, n), leaving two spaces before the
        // icon.
        String text = String.format(Locale.US, "%s, %s   ",
                getActivity().getResources().getString(R.string.to_select_favorite_route),
                getActivity().getResources().getString(R.string.click_on_fav_btn));
        SpannableString emailSpannable = new SpannableString(text);

        // Attach the star icon to the last character of the text
        emailSpannable.setSpan(
                imageSpan, text.length()-1, text.length(),
                0);

        ((TextView)getView().findViewById(R.id.no_favorite_text_line1)).setText(R.string.not_chosen_fav_routes);
        ((TextView)getView().findViewById(R.id.no_favorite_text_line2)).setText(emailSpannable);
        ((TextView) getView().findViewById(R.id.goto_search_btn)).setText(R.string.search_for_a_route);
        ((TextView) getView().findViewById(R.id.goto_search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_pListener != null) {
                    m_pListener.onShowSearch();
                }
            }
        });
    }

    /**
     * Shown when the search response has no routes, so favorites exist but none were found nearby.
     */
    private void showNoNearByFavsMsg() {
        ((TextView)getView().findViewById(R.id.no_favorite_text_line1)).setText("");
        ((TextView)getView().findViewById(R.id.no_favorite_text_line2)).setText(R.string.no_nearby_fav_routes_found);
        ((TextView) getView().findViewById(R.id.goto_search_btn)).setText(R.string.search_for_a_route);
        ((TextView) getView().findViewById(R.id.goto_search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_pListener != null) {
                    m_pListener.onShowSearch();
                }
            }
        });
    }

    /**
     * The base class receives iMsg in every case; its routes are replaced only when the filtering
     * below keeps at least one entry.
     */
    @Override
    protected void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse iMsg) {
        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes[] routes;
        routes = iMsg.getRoutes();

        // A null or empty route array disables real time, hides the list and the map button, and
        // shows the no-nearby message.
        if (routes == null || routes.length == 0) {
            m_bEnableRealTime = false;
            m_pListTitle.setVisibility(View.GONE);
            m_pRecyclerView.setVisibility(View.GONE);
            m_pNoFavsMsgLayout.setVisibility(View.VISIBLE);
            m_pShowMapBtn.setVisibility(View.GONE);
            showNoNearByFavsMsg();
        } else {
            m_bEnableRealTime = true;
            m_pShowMapBtn.setVisibility(View.VISIBLE);
            routes = iMsg.getRoutes();
            // Maps a route GTFS ID to the response entry with the smallest nearby distance, filled
            // only for routes in m_pFavRoutesList.
            CDictionary nearByStops = new CDictionary();

            try {

                // For each favorite route, keep the response entry with the nearest stop.

                for (int i = 0; i < routes.length; i++) {
                    CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes R = routes[i];
                    CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes oldR;

                    // The first entry for a route is stored only if the route is one of the
                    // favorites; if it is not, oldR stays null and later entries for it are
                    // checked the same way.
                    oldR = (CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes) nearByStops.opt(R.getGTFSID());

                    if (oldR == null) {
                        for (int j=0; j<m_pFavRoutesList.size(); j++) {
                            if (m_pFavRoutesList.get(j).getRouteGTFSID().equals(R.getGTFSID())) {
                                nearByStops.put(R.getGTFSID(), R);
                                break;
                            }
                        }
                    }
                    else {
                        // Distances are compared as int values and only a strictly smaller one
                        // replaces the stored entry: for distances 400, 250 and 250 the first 250
                        // entry is kept.
                        if (R.getNearByDistance().intValue() < oldR.getNearByDistance().intValue())
                            nearByStops.put(R.getGTFSID(), R);
                    }
                }

                // now remove duplicate routes from the list.
                // a route is kept if its nearby stop is a favorite stop of that route,
                // or if it is the entry with the nearest stop found above.

                ArrayList<CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes> cleared_routes = new ArrayList<>();

                // Entries keep their original order; one is kept if its nearby stop is a favorite
                // stop of that route, or if it has the same nearby station as the nearest entry
                // kept above. Several entries sharing that station are all kept, and entries of
                // routes that are not favorites survive only through the favorite-stop test.
                for (int i=0; i < routes.length; i++) {
                    CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes R = routes[i];

                    if (getStorageManager().isFavoriteStop(R.getNearByStationGTFSID(), R.getGTFSID(), false)) {
                        cleared_routes.add(R);
                        continue;
                    }

                    CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes oldR =
                            (CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes) nearByStops.opt(R.getGTFSID());

                    if (oldR != null) {
                        if (oldR.getNearByStationGTFSID().equals(R.getNearByStationGTFSID()))
                            cleared_routes.add(R);
                    }
                }

                // If no entry survives, iMsg keeps its original routes.
                if (cleared_routes.size() > 0) {
                    routes = new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes[cleared_routes.size()];
                    cleared_routes.toArray(routes);
                    iMsg.setRoutes(routes);
                }
            } catch (Exception E) {
            }
        }

        super.onSearchRoutesForBrowserResponse(iMsg);
    }

    /**
     * Each used favorite found in routesList by GTFS ID gets its stored route ID and first and
     * last stop names and cities copied from the found route. A favorite not found is appended to
     * routesList as a CStopRoute built from the stored entry, but only if it has stops, so
     * favorites without stops are left out.
     */
    @Override
    protected void addObsoleteFavRoutes(ArrayList<CStopRoute> routesList) {
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] localFavRoutes = getStorageManager().getFavRoutesEntries();

        if (localFavRoutes != null) {
            for (int i=0; i<localFavRoutes.length; i++) {
                if (localFavRoutes[i] != null && !localFavRoutes[i].getFreeEntry()) {
                    boolean bFound = false;
                    for (CStopRoute S : routesList) {
                        if (S.getGTFSID().equals(localFavRoutes[i].getRouteGTFSID())) {
                            localFavRoutes[i].setRouteID(S.getRouteID());
                            localFavRoutes[i].setFirstStopCity(S.getFirstStationDescription());
                            localFavRoutes[i].setLastStopCity(S.getEndStationDescription());
                            localFavRoutes[i].setFirstStopName(S.getFirstStationName());
                            localFavRoutes[i].setLastStopName(S.getEndStationName());
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        if (localFavRoutes[i].getStops() != null &&
                                localFavRoutes[i].getStops().length > 0)
                            routesList.add(new CStopRoute(localFavRoutes[i], false));
                    }
                }
            }
        }
    }

    @Override
    protected void onErrorNotificationFromServer(CDictionary dict, CTrailcorderFIX.Cmessage_ErrorNotification iMsg) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void sendSearchRoutesRequest(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations[] nearByStations, CDictionary nearByStops, CEBLocation nearbyLocation) {
        // nearByStations is not used; the request is built from the stored favorites with their
        // stops.
        sendSearchRoutesRequest(m_pFavRoutesList, nearByStops, nearbyLocation, true);
    }



    /**
     * Builds one search request that lists every favorite route and the keys of nearByStops, then
     * submits it through RemoteData with this fragment as the requester.
     */
    protected void sendSearchRoutesRequest(ArrayList<CFavoriteRoute> favoriteLocations, CDictionary nearByStops, CEBLocation nearbyLocation, boolean bUseStops) {
        // These values and the flag bit below are passed to the request builder unchanged.
        int sortPriority = 13;
        int ttl = 7;
        String s = "";

        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest message =
                buildSearchRoutesForBrowserRequest(nearbyLocation, sortPriority, ttl);

        message.setBaseQueryFlags(1<<4);

        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes[] icArray;

        // The array has one slot per favorite; slot i is filled only when that favorite is marked
        // to show its nearby stop or has at least one stop ID, and is otherwise left as allocated.
        icArray = message.allocateFavoriteRoutes(favoriteLocations.size());

        for (int i=0; i<favoriteLocations.size(); i++) {
            CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes C = new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes();
            CFavoriteRoute L = favoriteLocations.get(i);

            C.setCompanyID(0);

            C.setRouteGTFSID(L.getRouteGTFSID());
            C.setCompanyID(L.getCompanyID());
            C.setEndStationGTFSID(L.getEndStationGTFSID());
            C.setRouteName(L.getRouteName());

            String stops = "";

            // Stop IDs are joined with a trailing comma, so stops "A" and "B" give "A,B,"; null
            // stops are skipped, and if all are null nothing is set on C.
            if (bUseStops && L.getStops() != null && L.getStops().length > 0) {
                for (CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops S : L.getStops()) {
                    if (S != null)
                        stops += String.format(Locale.US, "%s,", S.getGTFSStopID());
                }
                if (!stops.isEmpty()) {
                    C.setStopsGTFSIDs(stops);
                }
            }

            // The Boolean is checked for null before its value is compared, so an unset flag
            // counts as false; a favorite with the flag goes in with selection type 4 even without
            // stops.
            if (L.getAlwaysShowNearbyStop() != null && L.getAlwaysShowNearbyStop()==true) {
                C.setFavoritesSelectionType(4);
                icArray[i] = C;
            }
            else {
                if (C.getStopsGTFSIDs() != null)
                    icArray[i] = C;
            }
        }

        // Joins the dictionary keys in iterator order with a trailing comma: keys "S1" and "S2"
        // give "S1,S2,", and an empty dictionary gives "".
        Iterator keys = nearByStops.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            s += key + ",";
        }

        message.setNearbyStopsGTFSIDs(s);

        RemoteData.submitFIXRequest(this, message);
    }


    @Override
    protected boolean isRealTimeEnabled() {
        return m_bEnableRealTime;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so changes made elsewhere, such as from the map activity,
        // show up when the user returns.
        showFavRoutes();
        NestedScrollView scrollView = (NestedScrollView)getView().findViewById(R.id.list_scrollView);
        monitorScrollingEvents(scrollView);
    }

    @Override
    protected int getMaxRoutesListSize() {
        return 0;
   }

    /***
     * This method is called when a name for the current location is received.
     * If the favorites could not be shown for lack of location services, they are shown again.
     * @param location  The found location class with its address name
     * @param requestID The id of the request that produced this result
     */
    @Override
    public void onNewGPSLocationName(CEBLocation location, int requestID) {
        if (m_bNoLocationServices) {
            m_bNoLocationServices = false;
            showFavRoutes();
        }
    }

    /***
     * This method is called every time a new location object is received.
     * @param location  The new found location
     */
    @Override
    public void onNewGPSLocation(CLLocation location) {

        if (m_bNoLocationServices) {
            m_bNoLocationServices = false;
            showFavRoutes();
        }

        // The driver-mode card is shown only while no favorites list has been loaded, whether it
        // is null or empty.
        if (m_pFavRoutesList != null && m_pFavRoutesList.size() > 0) {
            showDriverModeCardView(false);
        }
        else
            showDriverModeCardView(true);

    }

    @Override
    public void onServerRequestFailed(CServerFE iServer, CDictionary iOriginalMessage) {
        // no toasts in this fragment
    }

    @Override
    protected void onNoLocationServicesActive() {
        // no toasts in this fragment
    }

    @Override
    protected void onFavStopEditClicked(CStopRoute R, CEBLocation favLocation_IDontCare) {

        // The route is combined with the clicked location, and that combination is what the
        // favorite-stop check and the storage calls below use.
        R = new CStopRoute(R, favLocation_IDontCare);

        // Toggles the stop both ways: an existing favorite stop is removed from the route and the
        // route from the stop, otherwise both links are added, and either path then refreshes the
        // list through the matching callback.
        if (getStorageManager().isFavoriteStop(R.getNearByStationGTFSID(), R.getGTFSID(), false)) {
            getStorageManager().removeFavStopFromRoute(R);
            getStorageManager().removeFavRouteFromStop(R);
            onFaveStopDeleted(favLocation_IDontCare.getGTFSID());
        }
        else {
            getStorageManager().addFavStopToRoute(R);
            getStorageManager().addFavRouteToStop(R);
            onFaveStopAdded(favLocation_IDontCare.getGTFSID());
        }
    }

}
