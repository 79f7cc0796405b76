/*
 * Lists the stops near a selected location, leaving out the selected station itself, each tagged
 * with its distance from it. The location, a map-button flag and a click listener arrive through a
 * startupParams callback run by getStartupParams in onViewCreated. onViewCreated then builds the
 * adapter and requests stations around the location. onGetStationAtLocationResponse stores the
 * stations and calls showStopsList, which converts and sorts them, fills the adapter and passes
 * the stops to the listener as map markers. Picking a stop re-centers the list on it after a
 * one-second delay posted on a main-thread handler, which is cleared when the view is destroyed.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CStopsListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.ui.listAdapters.CStopsListAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;

public class CPlainStopsListFragment extends CEBBaseListFragment {

    /**
     * Host callbacks for choosing a stop, tapping its map icon, and receiving the currently listed
     * stops for marker display.
     */
    public interface IClickListener {
        void		onStopSelected(@NonNull CEBLocation pStop);
        void		onStopMapIconClick(@NonNull CEBLocation pStop);
        void		onShowStopMarkers(ArrayList<CRouteStop> pStops);
    }

    /**
     * Passed to getStartupParams so the caller can inject location, map-button flag and listener
     * into initialize.
     */
    public interface startupParams  {
        void setParams(@NonNull CEBLocation pLocation, boolean pEnableMapBtn, @NonNull IClickListener pListener);
    }

    /**
     * Null until initialize runs; with no listener, stop selection does nothing at all (see
     * onNewStopSelected).
     */
    private IClickListener		m_pListener = null;
    private startupParams		m_pSetParamsCallback;

    /**
     * Center of the stop search and the station excluded from the list; replaced whenever another
     * stop is selected.
     */
    private CEBLocation		m_pSelectedLocation;
    /**
     * Read only when the adapter is constructed in onViewCreated, so changing it later does not
     * affect the existing adapter.
     */
    private boolean	m_bEnableMapBtn;

    private CStopsListAdapter m_pStopsListAdapter;
    private RecyclerView.LayoutManager m_pLayoutManager;
    private NestedScrollView m_pScrollView;

    /**
     * Stations from the latest response; null until the first response, in which case
     * showStopsList submits an empty list.
     */
    private  CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations m_pStops[];

    /**
     * Bound to the main looper so the delayed refetch runs on the UI thread; cleared in
     * onDestroyView.
     */
    private final Handler m_pHandler = new Handler(Looper.getMainLooper());

    /**
     * Linear search of the adapter's current list for the first stop with a matching GTFS ID, then
     * scrolls its row into view. Any exception, such as no bound view holder for that position, is
     * swallowed and the call simply does nothing.
     */
    public void	onScrollToStop(@NonNull String pStopID) {
        try {
            PagedList<CRouteStopWrapper> pStops = m_pStopsListAdapter.getCurrentList();
            for (int i = 0; i < pStops.size(); i++) {
                CRouteStopWrapper pItem = pStops.get(i);
                CRouteStop pStop = pItem.getStop();
                if (pStop.getGTFSStopID().equals(pStopID)) {
                    View pView = m_pRecyclerView.findViewHolderForAdapterPosition(i).itemView;
                    CGeneralUtils.scrollIntoView(pView, m_pScrollView);
                    break;
                }
            }
        }
        catch (Exception ex) {

        }
    }
    /**
     * Stores all three startup values; must run before the adapter is built, since the adapter
     * copies m_bEnableMapBtn.
     */
    private void	initialize(@NonNull CEBLocation pLocation, boolean pEnableMapBtn, @NonNull IClickListener pListener) {
        m_pSelectedLocation = pLocation;
        m_pListener = pListener;
        m_bEnableMapBtn = pEnableMapBtn;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_plain_stops_list, container, false);
        return view;
    }

    @Override
    public void	onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_pSetParamsCallback = new startupParams() {
            public void setParams(@NonNull CEBLocation pLocation, boolean pEnableMapBtn, @NonNull IClickListener pListener) {
                CPlainStopsListFragment.this.initialize(pLocation, pEnableMapBtn, pListener);
            }
        };
        // Startup params are fetched only while no listener is set; exceptions are ignored.
        if (m_pListener == null) {
            try {
                getStartupParams(m_pSetParamsCallback);
            }
            catch (Exception e) {
            }
        }
        m_pRecyclerView = (RecyclerView) view.findViewById(R.id.plain_stops_recyclerView);
        m_pScrollView = (NestedScrollView) view.findViewById(R.id.plain_stops_scrollView);

        m_pLayoutManager = new LinearLayoutManager(getActivity());

        // The map-button flag and the click handlers are the only variable inputs; the remaining
        // flags and trailing nulls are fixed for this list.
        m_pStopsListAdapter = new CStopsListAdapter(getChildFragmentManager(), getContext(),
                false,
                false, 1, false, m_bEnableMapBtn, new CStopsListAdapter.IStopClickListener() {
            @Override
            public void onStopClick(@NonNull CEBLocation pStop, @Nullable View pView) {
                onNewStopSelected(pStop, pView);
            }
            @Override
            public void onStopMapIconClick(@NonNull CEBLocation pStop, @Nullable View pView) {
                if (m_pListener != null)
                    m_pListener.onStopMapIconClick(pStop);
                // The listener is notified first, then the tapped row is scrolled into view.
                CGeneralUtils.scrollIntoView(pView, m_pScrollView);
            }
            @Override
            public void onNearByWrongLocationClick(@NonNull CEBLocation pLocation, View pView) {
                showWrongStopLocationDialog();
            }
        }, null, null, null);

        m_pRecyclerView.setAdapter(m_pStopsListAdapter);
        // Kept hidden until showStopsList first fills it.
        m_pRecyclerView.setVisibility(View.GONE);
        m_pRecyclerView.setFocusable(false);
        m_pRecyclerView.setLayoutManager(m_pLayoutManager);

        // Requests stops around the startup location; the list is filled when the station response
        // arrives.
        fetchStopsListForLocation(m_pSelectedLocation, false, false, 500, false, false);
    }

    /**
     * Notifies the listener at once, but refetches only 1000 ms later. Nothing happens at all when
     * no listener is set.
     */
    private void	onNewStopSelected(@NonNull CEBLocation pStop, View pView) {
        if (m_pListener != null) {
            m_pSelectedLocation = pStop;
            // The runnable reads m_pSelectedLocation when it runs, so two quick selections both
            // fetch around the later stop.
            m_pHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchStopsListForLocation(m_pSelectedLocation, false, false, 500, false, false);
                    m_pScrollView.smoothScrollTo(0,0);
                }
            }, 1000);
            m_pListener.onStopSelected(pStop);
        }
    }

    @Override
    public void	onResume() {
        super.onResume();
    }

    @Override
    public void	onPause() {
        super.onPause();
    }

    @Override
    public void	onDestroyView() {
        // Drops any pending refetch so it cannot run against a destroyed view.
        m_pHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Turns the stored stations into CRouteStop items with distances, sorts them, submits them,
     * reveals the list and reports them to the listener.
     */
    public void		showStopsList() {
        ArrayList<CRouteStop> pStops = new ArrayList<>();
        if (m_pStops != null) {
            for (int i = 0; i < m_pStops.length; i++) {
                CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStop = m_pStops[i];
                // The selected station is excluded by ID; e.g. stations [A (selected), B, C] yield
                // B and C only.
                if (!pStop.getStationID().equals(m_pSelectedLocation.getStationID())) {
                    CRouteStop pSavedStop = new CRouteStop(pStop);
                    // Distance from the selected location, truncated to an int.
                    pSavedStop.setNearByDistance((int)m_pSelectedLocation.distanceTo(pSavedStop));
                    pStops.add(pSavedStop);
                }
            }
        }
        // Sorted through the base-class helper before submission, so the adapter shows them in
        // that order.
        sortBusStopsByDistance(pStops, null);
        m_pStopsListAdapter.submitList(CStopsListDataSource.createStopsPagedListWrapper(pStops));
        reMeasureLayout();
        // Revealed on the first successful fill and left visible afterwards.
        if (m_pRecyclerView.getVisibility() == View.GONE)
            m_pRecyclerView.setVisibility(View.VISIBLE);
        // The listener gets the same filtered, sorted list that is shown.
        if (m_pListener != null)
            m_pListener.onShowStopMarkers(pStops);
    }


    @Override
    protected void		onGetStationAtLocationResponse(@NonNull CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pResponse, @NonNull CTrailcorderFIX.Cmessage_GetStationAtLocationRequest pRequest) {
        // Each response replaces the previous stations entirely before the list is redrawn.
        m_pStops = pResponse.getStations();
        showStopsList();
    }

    @Override
    protected void		onErrorNotificationFromServer(@NonNull CDictionary pEventDetails, @NonNull CTrailcorderFIX.Cmessage_ErrorNotification pErrorNotification) {
    }
    @Override
    public void		onNewGPSLocation(@NonNull CLLocation pLocation) {
    }
    @Override
    public void		onNewGPSLocationName(@NonNull CEBLocation pLocation, int pDistance) {
    }
    @Override
    protected void		onNoLocationServicesActive() {
    }
    @Override
    public void		onServerRequestFailed(@NonNull CServerFE pRequest, @NonNull CDictionary pReply) {
    }

}
