/*
 * Shows a paged list of bus stops, each row holding the stop's name, code, distance and action
 * icons, plus an expandable nested list of the routes that serve it. Rows are bound through
 * CViewHolder. setStopData fills the stop part and wires clicks that re-read the item at the
 * holder's current position before calling the outer listener interfaces. showRoutes expands or
 * collapses the nested CRoutesListAdapter and forwards its route events outward. The diff callback
 * turns every update into a payload bind, so a row whose nested adapter already exists is
 * refreshed in place and keeps its last expanded state.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRoutesListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CEBWatchInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CStopsListAdapter extends PagedListAdapter<CRouteStopWrapper, CStopsListAdapter.CViewHolder> {

    /**
     * Receives route-level actions from a row's nested route list. The holder forwards each call
     * only when this listener is non-null, and onMiniMapVisibiltyChanged gets the row's stop added
     * in front of the route.
     */
    public interface IRouteClickListener
    {
        void onBusAlertIconClick(CRouteStop stop, long alertID, boolean bActive);
        void onBusAlertIconClick(CStopRoute route, CRouteStop stop, long alertID, boolean bActive);
        void onBusAlertIconClick(CStopRoute route,  long alertID, boolean bActive);
        void onRouteClick(CStopRoute route, String tapped_stop);
        void onMiniMapVisibiltyChanged(CRouteStop stop,CStopRoute route, int nMiniMapVisibility);
        void onStartNavigation(CStopRoute route);
        void onShowPaymentApp(CEBLocation stop);
        void onShowStopScheduleClick(CStopRoute stopRoute);

    }

    /**
     * Used for layout managers, resources, string formats and watch messaging, so every bound row
     * depends on it.
     */
    private Context m_pContext;
    /**
     * When false, rows never expand: full binds collapse every row, payload binds skip showRoutes,
     * the row click is not wired and the chevron is hidden.
     */
    private boolean m_bShowRoutes;
    /**
     * Controls the star icon on each row and is also handed to every nested route adapter.
     */
    private final boolean m_bEnableStopsFav ;
    /**
     * Only passed through to the nested route adapters; the stop rows themselves do not read it.
     */
    private final boolean m_bEnableRouteActions ;
    /**
     * When false, the map icon is set INVISIBLE rather than GONE, so it keeps its space in the row
     * layout.
     */
    private final boolean m_bEnableMapBtn;

    /**
     * Stop-level actions. Every click path builds a fresh CEBLocation from the stop at the
     * holder's current position and passes the whole row view as the shared element.
     */
    public interface IStopClickListener
    {
        void onStopClick(CEBLocation stop, View sharedElementView);
        void onStopMapIconClick(CEBLocation stopID,View sharedElementView);
        void onNearByWrongLocationClick(CEBLocation stop, View sharedElementView);
    }

    /**
     * Called with the stop's GTFS id when the star is tapped, and only while favorites are
     * enabled.
     */
    public interface IFavStopClickListener
    {
        void  onFavStopEditClick(String GTFSstopID);
    }

    public interface IFavRouteClickListener
    {
        void  onFavRouteEditClick(CStopRoute route);
    }

    private final IStopClickListener m_pStopListener;
    private final IRouteClickListener m_pRouteListener;
    private final IFavRouteClickListener m_pFavRouteListener;
    private final IFavStopClickListener m_pFavStopListener;
    /**
     * Handed to each nested route adapter when it is created.
     */
    private final FragmentManager m_pFragmentManager;
    /**
     * Holds whatever bundle was last given to saveinstanceState. A nested adapter receives it only
     * once, when showRoutes first creates it, so later bundles never reach adapters that already
     * exist.
     */
    private Bundle m_pSavedInstanceState;
    /**
     * Stays null until the watch listener reports a node. Rows bound before that keep the watch
     * button GONE until they are bound again.
     */
    private String m_pWatchNodeID;

    /**
     * Stores the bundle for nested adapters created from now on; rows that are already expanded do
     * not receive it.
     */
    public void saveinstanceState(Bundle bundle){
        this.m_pSavedInstanceState= bundle;
    }

    public CStopsListAdapter(
            FragmentManager pFragmentManager,
            Context pContext,
            boolean bShowRoutes,
            boolean bEnableStopsFav,
            int nLimit,
            boolean bEnableRouteActions,
            boolean bEnableMapBtn,
            IStopClickListener stopListener,
            IRouteClickListener routeListener,
            IFavStopClickListener favStopListener,
            IFavRouteClickListener favRouteListener
    ) {
        // DIFF_CALLBACK sends every change as a payload, which routes list updates to the
        // three-argument onBindViewHolder.
        super(DIFF_CALLBACK);
        m_pContext = pContext;
        m_pFragmentManager = pFragmentManager;
        m_bShowRoutes = bShowRoutes;
        m_bEnableStopsFav = bEnableStopsFav;
        m_bEnableRouteActions = bEnableRouteActions;
        m_bEnableMapBtn = bEnableMapBtn;
        m_pStopListener = stopListener;
        m_pRouteListener = routeListener;
        m_pFavStopListener = favStopListener;
        m_pFavRouteListener = favRouteListener;
        // The node lookup is asynchronous. Its callback only records the id and does not rebind
        // any rows.
        if(pContext != null){
            CEBWatchInterface.listenForNodes(pContext, "show_routes_for_stop", new CEBWatchInterface.INearByNodeListener() {
                @Override
                public void onNearByNodeFound(String nodeID) {
                    m_pWatchNodeID = nodeID;
                }

                @Override
                public void onNoNearByNodeFound() {

                }

            });
        }


    }


    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // Passing the parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView without being attached to it here.
        View view = layoutInflater.inflate(R.layout.li_station, viewGroup, false);
        return new CViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position,  List<Object> payloads) {
        //when the nested routes adapter already exists, refresh the holder in place instead of a full bind
        CRouteStopWrapper data = (CRouteStopWrapper) getItem(position);
        // A null adapter means the row has not been expanded since initialize ran, so a full bind
        // also applies the default expanded state. Otherwise showRoutes with m_bLastVisibilty
        // keeps the row open or closed as the user left it and reuses the existing nested adapter.
        if(holder.getAdapter() == null){
            onBindViewHolder(holder,position);
        }else{
            holder.setStopData(data);
            if(m_bShowRoutes)
                try {
                    holder.showRoutes(holder.m_bLastVisibilty);
                }catch (Exception e){

                }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position) {
        holder.setStopData((CRouteStopWrapper) getItem(position));
        try {
            if(m_bShowRoutes) {
                // Only positions 0 and 1 start expanded on a full bind; position 2 and beyond
                // start collapsed.
                if (position<= 1)
                    holder.showRoutes(true);
                else
                    holder.showRoutes(false);
            }else
                holder.showRoutes(false);
        }catch (Exception e){

        }
    }


    private static final DiffUtil.ItemCallback<CRouteStopWrapper> DIFF_CALLBACK = new DiffUtil.ItemCallback<CRouteStopWrapper>() {

        @Override
        public boolean areItemsTheSame(@NonNull CRouteStopWrapper oldItem, @NonNull CRouteStopWrapper newItem) {
                // Rows match by GTFS stop id. Objects.equals treats two null ids as equal, so
                // entries without a stop id match each other.
                return Objects.equals(oldItem.getStop().getGTFSStopID(), newItem.getStop().getGTFSStopID());
        }

        @Override
        public boolean areContentsTheSame(@NonNull CRouteStopWrapper oldItem, @NonNull CRouteStopWrapper newItem) {
            // Returning false marks every matched item as changed, so each list update rebinds all
            // of them.
            return false;
        }

        @Nullable
        @Override
        public Object getChangePayload(@NonNull CRouteStopWrapper oldItem, @NonNull CRouteStopWrapper newItem) {
            // A non-null payload, even an empty Bundle, makes RecyclerView call the payload
            // overload of onBindViewHolder and keep the existing holder instead of doing a fresh
            // full bind.
            return new Bundle();
        }
    };




    @Override
    public void onViewRecycled(@NonNull CViewHolder holder) {
        super.onViewRecycled(holder);
        // Resetting on recycle drops the nested adapter and the expanded flag, so a reused holder
        // takes the full-bind path and starts from the default state.
        holder.initialize();
    }

    /**
     * Holds one stop row. m_pAdapter and m_bLastVisibilty belong to the holder, not to the item,
     * and last until initialize resets them.
     */
    public class  CViewHolder extends RecyclerView.ViewHolder{
        private TextView m_pStopNameTextView;
        private TextView m_pStopDistanceTextView;
        private TextView m_pStopGTFSIDTextView;
        public ImageView m_pDistanceIcon;
        public ImageView m_pStopIcon;
        private TextView m_pNoRoutesMsgTextView;
        private final ImageView m_pMoreRoutesBtn;
        public RecyclerView m_pRecyclerView;
        public ImageView m_pRoutesListToggleBtn;
        public ImageView m_pShowOnWatchBtn;
        /**
         * The last state passed to showRoutes; the row click toggles it and payload binds reapply
         * it.
         */
        private boolean m_bLastVisibilty;
        /**
         * Created lazily on the first expand of a stop with routes, then reused by later expands
         * and payload binds until initialize clears it.
         */
        private CRoutesListAdapter m_pAdapter;
        public ImageView m_pFavoriteBtn;
        private ImageView m_pMapBtn;
        private ImageView m_pStationOffsetBtn;


        public CViewHolder(@NonNull View pItemView) {
            super(pItemView);
            m_pStopNameTextView = pItemView.findViewById(R.id.station_name_main);
            m_pStopGTFSIDTextView = pItemView.findViewById(R.id.station_code_main);
            m_pStopDistanceTextView = pItemView.findViewById(R.id.distance_main);
            m_pDistanceIcon = pItemView.findViewById(R.id.walk_icon_main);
            m_pStopIcon = pItemView.findViewById(R.id.stop_icon_main);
            m_pNoRoutesMsgTextView = pItemView.findViewById(R.id.li_station_no_routes_msg);
            m_pMoreRoutesBtn = pItemView.findViewById(R.id.more_routes_btn);
            m_pRecyclerView = pItemView.findViewById(R.id.nested_recyclerview);
            m_pRoutesListToggleBtn = pItemView.findViewById(R.id.all_routes_btn);
            m_pShowOnWatchBtn = pItemView.findViewById(R.id.show_on_watch_btn);
            m_pFavoriteBtn = pItemView.findViewById(R.id.li_station_fav_icon);
            m_pMapBtn = pItemView.findViewById(R.id.stop_on_map_btn);
            m_pStationOffsetBtn = (ImageView) pItemView.findViewById(R.id.li_station_offset_icon);


            // Every new holder starts in the collapsed, no-adapter state that the bind paths test
            // for.
            initialize();
        }


        private  void initialize(){
            //initialize RecyclerView for nested RecyclerView
            m_pRecyclerView.getRecycledViewPool().clear();
            m_pRecyclerView.setVisibility(View.GONE);
            m_pMoreRoutesBtn.setVisibility(View.GONE);
            m_pFavoriteBtn.setVisibility(View.VISIBLE); //TODO set hide if disabled
            m_pStationOffsetBtn.setVisibility(View.GONE);

            // A layout manager is only needed when rows can expand; each run of initialize
            // replaces the previous one with a new manager.
            if(m_bShowRoutes) {
                m_pRecyclerView.setLayoutManager(new LinearLayoutManager(m_pContext));
                m_pRecyclerView.setFocusable(false);
                m_pRecyclerView.setNestedScrollingEnabled(false);
            }
            m_pAdapter = null;
            m_bLastVisibilty = false;
        }

        /**
         * Fills every stop view from the wrapper and rewires the click listeners on each bind,
         * since one holder moves between items.
         */
        public void setStopData(CRouteStopWrapper stop)
        {
            CRouteStop pStop = stop.getStop();
            if(m_bEnableStopsFav) {
                if(pStop.isFavorite()) {
                    m_pFavoriteBtn.setImageResource(R.drawable.ic_shape_star_full );
                }
                else {
                    m_pFavoriteBtn.setImageResource(R.drawable.ic_shape_star_border);
                }
                m_pFavoriteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Listeners look up the item by adapter position at click time instead of
                        // capturing it, so they stay correct after items move. NO_POSITION, which
                        // occurs during removal or layout, skips the call.
                        if (getAdapterPosition() != RecyclerView.NO_POSITION && m_pFavStopListener != null) {
                            CRouteStopWrapper stop = getItem(getAdapterPosition());
                            m_pFavStopListener.onFavStopEditClick(stop.getStop().getGTFSStopID());
                        }
                    }
                });
                m_pFavoriteBtn.setVisibility(View.VISIBLE);
            }
            else{
                // INVISIBLE keeps the star's space; the wrong-location branch below may turn it
                // GONE.
                m_pFavoriteBtn.setVisibility(View.INVISIBLE);
            }
            m_pStopNameTextView.setText(pStop.getStationName()+", "+pStop.getStationDescription());
            m_pStopNameTextView.setFocusable(true);

            // A null GTFS id marks a plain location rather than a stop: it gets the location icon
            // and no code text.
            if(pStop.getGTFSStopID()!=null) {
                m_pStopGTFSIDTextView.setText(pStop.getGTFSStopIDToDisplay());
                m_pStopIcon.setImageResource(R.drawable.ic_station);
                m_pStopGTFSIDTextView.setVisibility(View.VISIBLE);
            }
            else {
                m_pStopIcon.setImageResource(R.drawable.ic_location);
                m_pStopGTFSIDTextView.setVisibility(View.GONE);
            }
            m_pStopGTFSIDTextView.setTextColor(m_pContext.getResources().getColor(R.color.dark_blue_grey));
            m_pStopDistanceTextView.setVisibility(View.VISIBLE);
            m_pRoutesListToggleBtn.setVisibility(View.VISIBLE);

            String sDistance = "";
            // Negative distances show a dash. From 1000 up, the integer value is divided by 1000.0
            // for the km format; below that, the raw value goes to the meters format. Example:
            // 1500 passes 1.5, 999 passes 999, and -1 shows "-".
            if(pStop.getNearByDistance().intValue() < 0)
                sDistance = "-";
            else
            if(pStop.getNearByDistance().intValue() >= 1000 ){
                sDistance = String.format(Locale.US,
                        m_pContext.getString(R.string.distance_km),
                        pStop.getNearByDistance().intValue()/1000.0);

            }else{
                sDistance = String.format(Locale.US,
                        m_pContext.getString(R.string.distance_meters),
                        pStop.getNearByDistance());
            }
            m_pStopDistanceTextView.setText(sDistance);
            m_pDistanceIcon.setVisibility(View.VISIBLE);

            // The name, distance text, walk icon, code and stop icon all raise the same
            // onStopClick with the whole row as shared element. Exceptions at click time are
            // caught.
            m_pStopNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (m_pStopListener != null) {
                            m_pStopListener.onStopClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                        }
                    }catch (Exception e){

                    }
                }
            });

            m_pStopDistanceTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (m_pStopListener != null) {
                            CRouteStopWrapper stop = getItem(getAdapterPosition());
                            m_pStopListener.onStopClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                        }
                    }catch (Exception e){

                    }
                }
            });

            m_pDistanceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (m_pStopListener != null) {
                            CRouteStopWrapper stop = getItem(getAdapterPosition());
                            m_pStopListener.onStopClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                        }
                    }catch (Exception e){

                    }
                }
            });

            m_pStopGTFSIDTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (m_pStopListener != null) {
                            m_pStopListener.onStopClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                        }
                    }catch (Exception e){

                    }
                }
            });

            m_pStopIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (m_pStopListener != null) {
                            m_pStopListener.onStopClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                        }
                    }catch (Exception e){

                    }
                }
            });


            // Only one of the two views is hidden here; showRoutes sets the other according to the
            // expanded state.
            if(pStop.isRouteListEmpty()){
                m_pRecyclerView.setVisibility(View.GONE);
            }else {

                m_pNoRoutesMsgTextView.setVisibility(View.GONE);
            }

            if(m_bShowRoutes) {
                // Tapping anywhere on the row flips m_bLastVisibilty through showRoutes.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showRoutes(!m_bLastVisibilty);
                        } catch (Exception e){

                        }
                    }
                });
            }else{
                m_pRoutesListToggleBtn.setVisibility(View.GONE);
            }

            if(m_bEnableMapBtn){
                m_pMapBtn.setVisibility(View.VISIBLE);
                m_pMapBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps while the holder has no adapter position.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        m_pStopListener.onStopMapIconClick(new CEBLocation(getItem(getAdapterPosition()).getStop()),itemView);
                    }
                });
            }
            else{
                m_pMapBtn.setVisibility(View.INVISIBLE);
            }
            // For a stop flagged as wrongly located, the offset icon appears. An INVISIBLE star
            // (favorites off) becomes GONE so it no longer takes room beside the icon.
            if(pStop.getNearByWrongLocation()){
                if(m_pFavoriteBtn.getVisibility()==View.INVISIBLE){
                    m_pFavoriteBtn.setVisibility(View.GONE);
                }
                m_pStationOffsetBtn.setVisibility(View.VISIBLE);
                m_pStationOffsetBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if (m_pStopListener != null) {
                            m_pStopListener.onNearByWrongLocationClick(new CEBLocation(getItem(getAdapterPosition()).getStop()),itemView);
                        }
                    }
                });
            } else {
                m_pStationOffsetBtn.setVisibility(View.GONE);
            }

            // Read at bind time, so the button reflects whether a watch node was known when this
            // row was last bound.
            if (m_pWatchNodeID == null){
                m_pShowOnWatchBtn.setVisibility(View.GONE);
            }else {
                m_pShowOnWatchBtn.setVisibility(View.VISIBLE);
                m_pShowOnWatchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the stop captured at bind time, not the item at the holder's
                        // current position.
                        CEBWatchInterface.sendMessage(m_pContext, "show_routes_for_stop", "/start-activity", pStop);
                    }
                });
            }
        }

        /**
         * Must run while the holder has a valid position, because it reads the item through
         * getAdapterPosition; every caller wraps it in try/catch.
         */
        private void showRoutes(boolean bVisible) {

            // Saved before anything else, so the next toggle or payload bind sees this state even
            // if a later step throws.
            m_bLastVisibilty = bVisible ;

            CRouteStopWrapper stop = getItem(getAdapterPosition());
            // A stop with no routes never builds a nested adapter. Expanding it just shows the
            // no-routes message and flips the chevron.
            if(stop.getStop().isRouteListEmpty()){
                m_pRecyclerView.setVisibility(View.GONE);
                if(bVisible) {
                    m_pNoRoutesMsgTextView.setVisibility(View.VISIBLE);
                    m_pRoutesListToggleBtn.setImageResource(R.drawable.ic_chevron_up);
                }
                else{
                    m_pNoRoutesMsgTextView.setVisibility(View.GONE);
                    m_pRoutesListToggleBtn.setImageResource(R.drawable.ic_chevron_down);
                }
            }else
            if (bVisible) {
                // The nested adapter is built once per holder and reused. Its listener forwards
                // route events to the outer listeners when they are set; callbacks with empty
                // bodies do nothing.
                if (m_pAdapter==null){
                    m_pAdapter = new CRoutesListAdapter(stop.getStop().getGTFSStopID(),m_pFragmentManager,m_pContext, false,false, m_bEnableRouteActions, m_bEnableStopsFav,false, new CRoutesListAdapter.IClickListener() {

                        @Override
                        public void onRouteClick(CStopRoute pRoute, String sTappedStopId) {
                            if(m_pRouteListener != null)
                                m_pRouteListener.onRouteClick(pRoute, sTappedStopId);
                        }

                        @Override
                        public void onStartNavigation(CStopRoute route) {
                            if(m_pRouteListener != null)
                                m_pRouteListener.onStartNavigation(route);
                        }

                        @Override
                        public void onStopClick(CEBLocation pStop) {

                        }

                        @Override
                        public void onFavRouteEditClick(CStopRoute pRoute) {
                            if(m_pFavRouteListener != null)
                                m_pFavRouteListener.onFavRouteEditClick(pRoute);
                        }

                        @Override
                        public void onFavStopEditClick(CStopRoute route, CEBLocation pStop) {


                        }

                        @Override
                        public void onShowStopOnMapClick(CStopRoute route, CEBLocation stop) {

                        }

                        @Override
                        public void onShowRouteAlternatives(CStopRoute route) {

                        }

                        @Override
                        public void onShowStopScheduleClick(CStopRoute pRoute, CEBLocation pStop) {
                            if(m_pRouteListener != null)
                                m_pRouteListener.onShowStopScheduleClick(pRoute);
                        }

                        @Override
                        public void onMiniMapVisibiltyChanged(CStopRoute route, int nVisibility) {
                            // Adds the row's stop, read at the current position, in front of the
                            // route for the outer listener.
                            if(m_pRouteListener != null)
                                m_pRouteListener.onMiniMapVisibiltyChanged(getItem(getAdapterPosition()).getStop(),route, nVisibility);
                        }


                        @Override
                        public void onShowPaymentApp(CEBLocation stp) {
                            if(m_pRouteListener != null)
                               m_pRouteListener.onShowPaymentApp(stp);
                        }

                        @Override
                        public void onBusAlertIconClick(CStopRoute route, long alertID, boolean bActive) {
                            if(m_pRouteListener != null)
                                m_pRouteListener.onBusAlertIconClick(route,alertID, bActive);
                        }

                        @Override
                        public void onBusAlertIconClick(CStopRoute route, CRouteStop pStop, long alertID, boolean bActive) {
                            if(m_pRouteListener != null)
                                m_pRouteListener.onBusAlertIconClick(route, pStop, alertID, bActive);
                        }

                        @Override
                        public void onBusOnMapClick(CStopRoute route, View view) {

                        }

                    });

                    // The nested adapter gets the bundle held at this moment.
                    m_pAdapter.saveinstanceState(m_pSavedInstanceState);
                    m_pRecyclerView.setAdapter(m_pAdapter);
                }
                m_pRecyclerView.setVisibility(View.VISIBLE);
                m_pRecyclerView.setFocusable(false);
                m_pNoRoutesMsgTextView.setVisibility(View.GONE);
                m_pRoutesListToggleBtn.setImageResource(R.drawable.ic_chevron_up);

                // The display size, stored on the stop itself, caps the nested list at 15 routes.
                // Example: 8 routes set the size to 8 and hide More. 20 routes with size 0 set it
                // to 15 and show More. A size already above 0, such as 20 after More was used, is
                // kept, so a payload bind does not shrink the list.
                if(stop.getStop().getRoutesAtStop().size() <= 15) {
                    stop.getStop().setCurrentDisplaySize( stop.getStop().getRoutesAtStop().size());
                    m_pMoreRoutesBtn.setVisibility(View.GONE);
                }else
                if ( stop.getStop().getCurrentDisplaySize() == 0) {
                    stop.getStop().setCurrentDisplaySize(15);
                    m_pMoreRoutesBtn.setVisibility(View.VISIBLE);
                    m_pMoreRoutesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // More asks getRoutesAtStop for the stop's full route count, stores
                            // how many came back, replaces the nested list and then hides itself.
                            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                            ArrayList<CStopRoute> routes = getItem(getAdapterPosition()).getStop().getRoutesAtStop(stop.getStop().getRoutesAtStop().size()) ;
                            stop.getStop().setCurrentDisplaySize(routes.size() );
                            m_pAdapter.submitList(CRoutesListDataSource.createRoutesPagedListWrapper(routes, 0, null, null));
                            m_pMoreRoutesBtn.setVisibility(View.GONE);
                        }
                    });
                }
                // The submitted list is whatever getRoutesAtStop returns for the current display
                // size. The size is then set to the length actually returned.
                ArrayList<CStopRoute> routes = stop.getStop().getRoutesAtStop(stop.getStop().getCurrentDisplaySize()) ;
                stop.getStop().setCurrentDisplaySize(routes.size());
                m_pAdapter.submitList(CRoutesListDataSource.createRoutesPagedListWrapper(routes, 0, null, null));

            } else {
                // Collapsing resets the display size to 0, so the next expand of a stop with more
                // than 15 routes starts again at 15 with the More button.
                stop.getStop().setCurrentDisplaySize(0);
                m_pMoreRoutesBtn.setVisibility(View.GONE);
                m_pNoRoutesMsgTextView.setVisibility(View.GONE);
                m_pRecyclerView.setVisibility(View.GONE);
                m_pRoutesListToggleBtn.setImageResource(R.drawable.ic_chevron_down);
            }
        }

        /**
         * Lets a caller share one pool of route views among the rows' nested lists. onViewRecycled
         * runs initialize, which clears the attached pool.
         */
        public void setRecycledViewPool(RecyclerView.RecycledViewPool RecycledViewPool)
        {
            m_pRecyclerView.setRecycledViewPool(RecycledViewPool);
        }

        /**
         * Null until the row is first expanded with routes; the payload onBindViewHolder uses this
         * to choose between a full bind and an in-place refresh.
         */
        public @Nullable RecyclerView.Adapter getAdapter(){
            return m_pAdapter;
        }
    }

}
