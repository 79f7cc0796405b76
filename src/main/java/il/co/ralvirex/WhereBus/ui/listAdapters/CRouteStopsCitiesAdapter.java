/*
 * Shows a paged list of the cities along a route, where each row holds a city name above its own
 * nested vertical list of that city's stops. Binding reads the city from each wrapper, sets the
 * name, and submits a paged list built from the city's stops to an inner CRouteStopsListAdapter
 * owned by the row's view holder. Each inner adapter is created in initialize(), which runs when a
 * holder is built and again when it is recycled. Stop-level clicks from every inner adapter are
 * forwarded, when the listener is non-null, to the one listener given to the constructor.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRouteStopsDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopsCity;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopsCityWrapper;

import java.util.ArrayList;
import java.util.List;

public class CRouteStopsCitiesAdapter extends PagedListAdapter<CRouteStopsCityWrapper, CRouteStopsCitiesAdapter.CViewHolder> {
    /**
     * Callbacks the hosting screen implements; each inner stop list reports its clicks through
     * this one interface.
     */
    public interface IClickListener {
        void onStopClick(CEBLocation cebLocation);
        void onShowBusOnMapClick(CEBLocation cebLocation, View view);
        void onFavStopEditClick(CEBLocation cebLocation, View view);
        void onShowPaymentApp(CEBLocation cebLocation, Double fare);
        void onShowStopOnMapClick(CEBLocation cebLocation, View view);
        void onShowStopScheduleClick(CEBLocation cebLocation, View view);
        void onBusAlertIconClick(CRouteStop pStop, long alertID, boolean bActive);
    }

    private final Context m_pContext;
    private IClickListener m_pClickListener;
    /**
     * Handed to every inner stop adapter when it is created in initialize(), so a change here only
     * reaches holders built or recycled afterwards.
     */
    private Integer m_pNearestStopSeq;

    public CRouteStopsCitiesAdapter(Context pContext, Integer pNearestStopSeq, IClickListener pClickListener) {
        super(DIFF_CALLBACK);
        this.m_pContext = pContext;
        this.m_pNearestStopSeq = pNearestStopSeq;
        m_pClickListener = pClickListener;
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View viewItem =  inflater.inflate(R.layout.route_city_li, parent, false);

        return (new CRouteStopsCitiesAdapter.CViewHolder(viewItem));
    }

    /**
     * Payloads are ignored and every partial update becomes a full rebind, which resubmits the
     * city's whole stop list.
     */
    @Override
    public void onBindViewHolder(@NonNull CViewHolder pHolder, int pPosition, @NonNull List<Object> pPayloads) {
        onBindViewHolder(pHolder, pPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder pHolder, int pPosition) {
        // getItem on a paged list can return null for an unloaded placeholder, and the result is
        // dereferenced directly, so this position must already be loaded.
        CRouteStopsCityWrapper pRouteStopsCityWrapper = getItem(pPosition);
        CRouteStopsCity pRouteStopsCity = pRouteStopsCityWrapper.getCity();

        pHolder.setCityName(pRouteStopsCity.getCityName());
        pHolder.setCityInfo(pRouteStopsCity);
    }

    @Override
    public void onViewRecycled(@NonNull CViewHolder pHolder) {
        super.onViewRecycled(pHolder);
        // Rebuilding here gives a reused row a new, empty stop adapter, so it shows no stops from
        // its previous city before the next bind submits the new ones.
        pHolder.initialize();
    }

    /**
     * Inner (non-static) class, so it reads the outer context, nearest-stop value and listener
     * directly.
     */
    public class CViewHolder extends RecyclerView.ViewHolder {
        private final View m_pLayout;
        private final TextView m_pCityName;
        private final NestedScrollView m_pScrollView;
        public RecyclerView m_pRecyclerView;

        private CRouteStopsListAdapter m_pAdapter;

        public RecyclerView getRecyclerView() {
            return m_pRecyclerView;
        }
        public NestedScrollView getScrollView() {
            return(m_pScrollView);
        }

        /**
         * The view IDs must exist in route_city_li, and initialize() runs last because it needs
         * m_pRecyclerView set.
         */
        public CViewHolder(View pLayout) {
            super(pLayout);

            m_pLayout = pLayout;
            m_pCityName = m_pLayout.findViewById(R.id.li_route_city);
            m_pScrollView = itemView.findViewById(R.id.li_route_city_scroll_view);
            m_pRecyclerView = itemView.findViewById(R.id.li_route_city_stops_recyclerview);

            initialize();
        }

        public void setBackgroundColor(int pColor) {
            m_pLayout.setBackgroundColor(pColor);
        }
        public void setCityName(String pCityName) {
            m_pCityName.setText(pCityName);
        }
        public void setAdapter(CRouteStopsListAdapter pAdapter) {
            m_pRecyclerView.setAdapter(pAdapter);
        }
        /**
         * Same submission path as setCityInfo, but takes the stops list directly, for example to
         * refresh stops without a new city object.
         */
        public void refreshStops(ArrayList<CRouteStop> pStops) {
            m_pAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedListWrapper(pStops));
        }
        /**
         * Each call wraps the stops in a new paged list, and the inner adapter diffs it against
         * the list it already holds.
         */
        public void setCityInfo(CRouteStopsCity pCityInfo) {
            m_pAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedListWrapper(pCityInfo.getStops()));
        }
        public void initialize() {
            m_pRecyclerView.setVisibility(View.VISIBLE);
            // A new LinearLayoutManager is created on every call because a recycled RecyclerView
            // gets a fresh adapter here as well.
            m_pRecyclerView.setLayoutManager(new LinearLayoutManager(m_pContext));
            m_pRecyclerView.setFocusable(false);
            // Turning off nested scrolling keeps the stop list from scrolling by itself, leaving
            // scrolling to the enclosing scroll view and outer list.
            m_pRecyclerView.setNestedScrollingEnabled(false);

            // Each row gets its own adapter instance; the two boolean flags are passed through
            // unchanged.
            m_pAdapter = new CRouteStopsListAdapter(m_pContext, m_pNearestStopSeq, true, true, new CRouteStopsListAdapter.IClickListener() {
                @Override
                public void onStopClick(CEBLocation pCebLocation) {
                    if (m_pClickListener != null)
                        m_pClickListener.onStopClick(pCebLocation);
                }

                @Override
                public void onShowBusOnMapClick(CEBLocation pCebLocation, View pView) {
                    if (m_pClickListener != null)
                        m_pClickListener.onShowBusOnMapClick(pCebLocation, pView);
                }

                // The inner callback supplies no view, so the whole row's itemView is passed as
                // the view argument.
                @Override
                public void onFavStopEditClick(CEBLocation pCebLocation) {
                    if (m_pClickListener != null)
                        m_pClickListener.onFavStopEditClick(pCebLocation, itemView);
                }

                @Override
                public void onShowPaymentApp(CEBLocation pCebLocation, Double fare) {
                    if (m_pClickListener != null)
                        m_pClickListener.onShowPaymentApp(pCebLocation, fare);
                }

                @Override
                public void onShowStopOnMapClick(CEBLocation pCebLocation, View pView) {
                    if (m_pClickListener != null)
                        m_pClickListener.onShowStopOnMapClick(pCebLocation, pView);
                }

                @Override
                public void onShowStopScheduleClick(CEBLocation pCebLocation, View pView) {
                    if (m_pClickListener != null)
                        m_pClickListener.onShowStopScheduleClick(pCebLocation, pView);
                }

                // The inner interface names this method without the "on" prefix; it maps to
                // onBusAlertIconClick on the outer listener.
                @Override
                public void BusAlertIconClick(CRouteStop pStop, long alertID, boolean bActive) {
                    if (m_pClickListener != null)
                        m_pClickListener.onBusAlertIconClick(pStop, alertID, bActive);
                }
            });
            m_pRecyclerView.setAdapter(m_pAdapter);
        }
    }

    /**
     * Matches rows by city name, so two cities with the same name are treated as the same item;
     * getCity() and getCityName() must be non-null on both wrappers.
     */
    private static final DiffUtil.ItemCallback<CRouteStopsCityWrapper> DIFF_CALLBACK = new DiffUtil.ItemCallback<CRouteStopsCityWrapper>() {
        @Override
        public boolean areItemsTheSame(CRouteStopsCityWrapper pOldCityInfoWrapper, CRouteStopsCityWrapper pNewCityInfoWrapper) {
            return pOldCityInfoWrapper.getCity().getCityName().equals(pNewCityInfoWrapper.getCity().getCityName());
        }

        // Contents are always treated as changed, so every city gets rebound
        @Override
        public boolean areContentsTheSame(CRouteStopsCityWrapper pOldCityInfoWrapper, CRouteStopsCityWrapper pNewCityInfoWrapper) {
            return (false);
        }

        @Nullable
        @Override
        public Object getChangePayload(CRouteStopsCityWrapper pOldCityInfoWrapper, CRouteStopsCityWrapper pNewCityInfoWrapper) {
            return pNewCityInfoWrapper.getCity().getCityName();
        }
    };
}
