/*
 * Binds a paged list of stop routes into rows of R.layout.li_route. Each row shows the route name
 * or logo, the destination, and a planned or real-time arrival. Depending on the adapter flags and
 * on app-wide settings, a row can also show favorites, bus alerts, a schedule button, navigation,
 * a watch hand-off, an embedded mini map and an expandable nested stop list.
 * CViewHolder.setRouteData reads one CStopRouteWrapper and switches views on or off by the flags
 * fixed in the constructor. Most user actions go to the IClickListener, which usually gets the
 * row's item re-read by adapter position at click time. The mini map belongs to one holder:
 * showMiniMap starts a CEmbeddedMapView lifecycle and a CGoogleMapHandler, and hideMiniMap tears
 * both down on recycle, attach and detach, and when real-time data is gone.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRouteStopsDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRouteWrapper;
import il.co.ralvirex.WhereBus.general.CEBWatchInterface;
import il.co.ralvirex.WhereBus.general.CEmbeddedMapView;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.util.CRalvirexBillingImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

//===================
// class CRoutesListAdapter
//===================
public class CRoutesListAdapter extends PagedListAdapter<CStopRouteWrapper, CRoutesListAdapter.CViewHolder> {
    /**
     * May be null; every call to it in this adapter and its holders is guarded by a null check
     * first.
     */
    private final IClickListener         m_pListener;
    private final Context                m_pContext;
    /**
     * Gates the expand-stops button: initialize shows it only when this is true, and setRouteData
     * wires it only for favorite routes.
     */
    private final boolean                m_bEnableRouteActions;
    /**
     * When true, rows show the nested stop list instead of the schedule button. Ads and the
     * pickup/dropoff icon are suppressed in this mode.
     */
    final private         boolean m_bShowStops;
    private final         boolean m_bEnableStopsFav;
    /**
     * When true, every row shows the route-on-map button. In no-times mode this also re-hides the
     * arrival and distance views.
     */
    private       boolean m_bEnableBusOnMap;
    private final         FragmentManager  m_pFragmentManager;
    /**
     * Passed to each mini map's onCreate in showMiniMap. It stays null until saveinstanceState is
     * called.
     */
    private       Bundle   m_pSavedInstanceState;
    /**
     * Written by the watch-discovery callback, possibly after some rows were already bound. While
     * null, both watch buttons are hidden. Rows bound before discovery keep their button hidden
     * until they are bound again.
     */
    private       String   m_pWatchNodeID;

    /**
     * Only stores the bundle. A map that already exists keeps the bundle it was created with; only
     * later showMiniMap calls use this one.
     */
    public void saveinstanceState(Bundle m_pSavedInstanceState) {
        this.m_pSavedInstanceState = m_pSavedInstanceState;
    }

    /**
     * Stores the cap that getItemCount reads; zero or a negative value means no cap. This method
     * does not notify the adapter of the change.
     */
    public void setMaxDisplaySize(int DisplaySize){
        if(m_DisplaySize != DisplaySize)
        {
            m_DisplaySize = DisplaySize;
        }
    }
    /**
     * Read by getFloorAndDocText to decide which station's floor and dock belong to this list.
     * Only rows bound after the call use the new value.
     */
    public void setParentStopGTFSID(String pStopGTFSID)
    {
        m_pParentStopGTFSID = pStopGTFSID;
    }

    /**
     * Row actions reported to the host. The holder supplies the CStopRoute, usually fetched by
     * adapter position at click time. The two onBusAlertIconClick overloads differ in origin: the
     * route-level one comes from the row's alert icon, and the one taking a CRouteStop comes from
     * the nested stop list.
     */
    public interface IClickListener
    {
        void onRouteClick(CStopRoute pRoute, String BoardingStopGTFSID);
        void onFavRouteEditClick(CStopRoute pRoute);
        void onFavStopEditClick(CStopRoute pRoute, CEBLocation pStop);
        void onStopClick(CEBLocation pBusStation);
        void onShowStopScheduleClick(CStopRoute pRoute, CEBLocation pStop);

        void onShowStopOnMapClick(CStopRoute pRoute, CEBLocation pStop);

        void onBusOnMapClick(CStopRoute pRoute, View parent);

        void onMiniMapVisibiltyChanged(CStopRoute pRoute, int visibilty);

        void onStartNavigation(CStopRoute pRoute);
        void onShowPaymentApp(CEBLocation finalDestStation);
        void onBusAlertIconClick(CStopRoute pRoute, long AlertID, boolean bActive);
        void onShowRouteAlternatives(CStopRoute pRoute);
        void onBusAlertIconClick(CStopRoute pRoute, CRouteStop pStop, long AlertID, boolean bActive);
    }

    /**
     * When true, rows hide the arrival time, distance and mini-map button, and collapse the
     * real-time column to weight 0. setTimeAndDistance then returns at once.
     */
    private boolean m_bNoTimesMode;
    private int m_DisplaySize;
    private String m_pParentStopGTFSID;

    public CRoutesListAdapter(String ParentStopGTFSID, FragmentManager fragmentManager, Context pContext, boolean NoTimesMode, boolean ShowStops, boolean EnableRouteActions, boolean EnableStopsFav, boolean EnableBusOnMap, IClickListener pListener)
    {
        super(ROUTES_DIFF_CALLBACK);

        m_bNoTimesMode = NoTimesMode;
        m_pFragmentManager = fragmentManager;
        m_pContext = pContext;
        m_pListener = pListener;
        m_bShowStops = ShowStops;
        m_bEnableRouteActions = EnableRouteActions;
        m_bEnableStopsFav = EnableStopsFav;
        m_bEnableBusOnMap = EnableBusOnMap;
        m_DisplaySize = 0;
        m_pParentStopGTFSID = ParentStopGTFSID;

        // Watch discovery starts only when a context is given. The not-found callback leaves any
        // earlier node ID in place.
        if(m_pContext != null) {
            CEBWatchInterface.listenForNodes(m_pContext, "show_bus_on_map", new CEBWatchInterface.INearByNodeListener() {
                @Override
                public void onNearByNodeFound(String pNodeID) {
                    m_pWatchNodeID = pNodeID;
                }

                @Override
                public void onNoNearByNodeFound() {

                }
            });
        }

    }

    @Override
    public void onViewRecycled(@NonNull CViewHolder holder) {
        super.onViewRecycled(holder);
        // Resets the holder so the previous route's mini map, expanded-stops state and time views
        // do not carry over to the next route bound into it.
        holder.initialize();
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull CViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull CViewHolder holder) {
        // Any running map view is shut down whenever the row enters or leaves the window. The null
        // route keeps onMiniMapVisibiltyChanged from firing for this housekeeping.
        holder.hideMiniMap(null);
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull CViewHolder holder) {
        holder.hideMiniMap(null);
        super.onViewDetachedFromWindow(holder);
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because RecyclerView attaches item views
        // itself.
        View v = LayoutInflater.from(m_pContext).inflate(R.layout.li_route, parent, false);

        return new CViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position, @NonNull List<Object> payloads) {

        // The payloads are ignored and the row is fully rebound. The empty Bundle from
        // getChangePayload therefore only affects how a change is animated, not what is redrawn.
        holder.setRouteData(getItem(position));
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position) {

        holder.setRouteData(getItem(position));
    }

    @Override
    public int getItemCount() {
        // Example: with a cap of 5 and 12 loaded items the list reports 5; with a cap of 5 and 3
        // items it reports 3; with a cap of 0 it reports all 12.
        if(m_DisplaySize > 0 && super.getItemCount() > m_DisplaySize)
        {
            return m_DisplaySize;
        }
        else
        {
            return super.getItemCount();
        }
    }

    /**
     * Lets the paged list compute which rows were added, moved or changed when a new page list is
     * submitted.
     */
    private static final DiffUtil.ItemCallback<CStopRouteWrapper> ROUTES_DIFF_CALLBACK = new DiffUtil.ItemCallback<CStopRouteWrapper>() {
        @Override
        public boolean areItemsTheSame(@NonNull CStopRouteWrapper oldRoute, @NonNull CStopRouteWrapper newRoute) {
            // Two wrappers are the same item only when both the route GTFS ID and the instance ID
            // match. Two wrappers with the same GTFS ID but different instance IDs are separate
            // rows.
            boolean bResult = oldRoute.getRoute().getGTFSID().equals(newRoute.getRoute().getGTFSID());
            if(bResult) {
                bResult = oldRoute.getRoute().getInstanceID() == newRoute.getRoute().getInstanceID();
            }
            return bResult;
        }

        @Override
        public boolean areContentsTheSame(@NonNull CStopRouteWrapper oldRoute, @NonNull CStopRouteWrapper newRoute) {
            try
            {
                // Contents count as unchanged only when both the time key and the favorite flag
                // match. Any exception, for example from a null time key, falls through to false,
                // so the row is rebound rather than left stale.
                if(oldRoute.getTimeKey().equals(newRoute.getTimeKey()) && oldRoute.isFavorite() == newRoute.isFavorite())
                {
                    return true;
                }
            }catch (Exception ex)
            {}
            return false;
        }

        @Nullable
        @Override
        public Object getChangePayload(@NonNull CStopRouteWrapper oldItem, @NonNull CStopRouteWrapper newItem) {
            // A non-null payload marks the change as partial. The default item animator can then
            // update the existing holder in place instead of cross-fading to a new one, so
            // per-holder state such as an open mini map stays with the row.
            return new Bundle();
        }
    };

    //==============
    // ViewHolder class CViewHolder
    //==============
    public class CViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView m_pRouteName;
        private       TextView m_pEndStop;
        private       TextView m_pArrivalTime;

        public ImageView m_pRouteLogo;
        private final ImageView  m_pPickupDropoffIcon;
        private final LinearLayout m_pRouteNameAlpahLayout;
        /**
         * The weight read from the XML layout, kept so a non-alpha bind can restore it after an
         * alpha bind has set the weight to 5.
         */
        private final float        m_fRouteNameAlphaWeight;

        private final LinearLayout m_pNameAndLogoLayout;
        private       TextView     m_pCompanyName;
        private final ImageView    m_pFavoriteBtn;
        private final ImageView    m_pRouteOnMapBtn;
        private final LinearLayout m_pRealTimeLayout;
        private final RecyclerView m_pRouteStopsRecyclerView;
        /**
         * Remembers across binds whether the nested stop list should be expanded. initialize sets
         * it to true, the expand button toggles it, and setRouteData shows the list only while it
         * is true.
         */
        private       boolean      m_bMakeStopsVisible;

        private final ImageView m_pScheduleBtn;

        private final ImageView m_pShowMiniMapBtn;
        private final FrameLayout m_pAlertWebViewContainer;

        private TextView  m_pBusDistance;
        /**
         * True while the mini map is open. It is flipped by a click on the real-time area and
         * cleared by hideMiniMap and by the planned-time branch of setTimeAndDistance.
         */
        private       boolean m_bMinMapVisible;
        private ImageView m_pShowOnWatchBtn1;
        private ImageView m_pShowOnWatchBtn2;

        /**
         * Non-null only between showMiniMap and hideMiniMap. setTimeAndDistance uses it to refresh
         * markers while the map is open.
         */
        private   CGoogleMapHandler m_pMapHandler;
        private   CEmbeddedMapView  m_pRouteMapView;
        private   FrameLayout       m_pEmbeddedMapContainer;
        /**
         * Set on every camera-idle event of the open map. setTimeAndDistance adds nearby-bus
         * markers only after the camera has been still for 5000 ms.
         */
        private   Timestamp         m_pLastCameraIdleTime;
        private   TextView          m_pEndCity;

        private final ImageView m_pStartNavigationBtn;
        private final LinearLayout m_pStartNavigationBtnLayout;

        private final LinearLayout m_pBusAlertIconsLayout;
        private final ImageView m_pBusAlertIconActive;
        private final ImageView m_pBusAlertIconInActive;

        private final SimpleDateFormat m_pTimeFormater;
        private boolean m_bRouteNameIsAlpha;
        /**
         * Holds the last showWifiScale result, which decides whether the mini-map button shows a
         * signal icon or a chevron.
         */
        private boolean m_bShowWifiScale;

        public CViewHolder(View view)
        {
            super(view);

            m_pRouteName = view.findViewById(R.id.route_num);
            m_pNameAndLogoLayout = view.findViewById(R.id.li_route_num_and_logo);
            m_pAlertWebViewContainer = view.findViewById(R.id.route_alert_web_view_container);
            m_pEndStop = view.findViewById(R.id.li_destination_station);
            m_pArrivalTime = view.findViewById(R.id.li_arrival_time);
            m_pBusDistance = view.findViewById(R.id.li_distance);
            m_pShowMiniMapBtn = view.findViewById(R.id.show_mini_map_btn);

            m_pRouteLogo = view.findViewById(R.id.li_route_logo);
            m_pPickupDropoffIcon = view.findViewById(R.id.li_pickup_dropoff_icon);
            m_pRouteNameAlpahLayout = view.findViewById(R.id.li_route_name_alpha_layout);
            // The cast requires this layout's parent to be a LinearLayout. The weight is captured
            // before any bind changes it.
            m_fRouteNameAlphaWeight = ((LinearLayout.LayoutParams) m_pRouteNameAlpahLayout.getLayoutParams()).weight;
            m_pShowOnWatchBtn1 = view.findViewById(R.id.show_on_watch_btn1);
            m_pShowOnWatchBtn2 = view.findViewById(R.id.show_on_watch_btn2);

            m_pTimeFormater = new SimpleDateFormat("HH:mm");

            m_pEndCity = view.findViewById(R.id.li_destination_city);
            m_pCompanyName = view.findViewById(R.id.li_company_name);

            m_pFavoriteBtn = view.findViewById(R.id.li_route_fav_icon);

            m_pRouteOnMapBtn = view.findViewById(R.id.route_on_map_btn);
            m_pRealTimeLayout = view.findViewById(R.id.li_route_realtime_data);

            m_pRouteStopsRecyclerView = view.findViewById(R.id.li_route_stops_recyclerview);
            m_pStopsExpandBtn = view.findViewById(R.id.li_route_expand_stops);

            m_pStartNavigationBtn = view.findViewById(R.id.li_route_start_navigation_btn);
            m_pStartNavigationBtnLayout = view.findViewById(R.id.li_route_start_navigation_btn_layout   );

            m_pBusAlertIconsLayout = view.findViewById(R.id.bus_alert_icons_layout);
            m_pBusAlertIconActive = view.findViewById(R.id.bus_alert_icon_active);
            m_pBusAlertIconInActive = view.findViewById(R.id.bus_alert_icon_inactive);

            m_pScheduleBtn = view.findViewById(R.id.bus_stop_schedule_icon);

            // Called last, because it uses views that are assigned above, such as the pickup icon,
            // the expand button and the time views.
            initialize();
        }

        /**
         * A final field assigned in the constructor like the others; declaring it after the
         * constructor does not change that.
         */
        private final ImageView m_pStopsExpandBtn;

        /**
         * Binds every part of the row from the wrapper's route in a fixed order. The order
         * matters: setTimeAndDistance hides the route-on-map button, so the bus-on-map step that
         * can show it again must run after it.
         */
        public void setRouteData(CStopRouteWrapper pAdapterRoute)
        {
            CStopRoute pRoute = pAdapterRoute.getRoute();

            //--- {Driver Mode}
            m_pStartNavigationBtnLayout.setVisibility(View.GONE);
            // Both action areas are hidden first, so a recycled holder starts clean; only the
            // branch that applies shows one again.
            m_pBusAlertIconsLayout.setVisibility(View.GONE);

            // One try block covers the whole bind. An exception anywhere prints the stack trace
            // and skips every remaining step for this row, which keeps whatever the earlier steps
            // or an older bind left in those views.
            try{
                int ArrivalTimeForAlert = 0;
                // Driver mode shows the navigation button instead of the bus-alert icons, so the
                // two never appear together.
                if(CRalvirexBillingImpl.isDriverModeEnabled())
                {
                    m_pStartNavigationBtnLayout.setVisibility(View.VISIBLE);
                    m_pStartNavigationBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(m_pListener != null)
                            {
                                m_pListener.onStartNavigation(pRoute);
                            }
                        }
                    });
                }
                else{
                    m_pStartNavigationBtnLayout.setVisibility(View.GONE);
                    if(CWhereBusApp.isBusAlertsEnabled(true)) {
                        try {
                            m_pBusAlertIconsLayout.setVisibility(View.VISIBLE);

                            // A one-element array used as an out parameter: getBusAlertID writes
                            // the alert ID into slot 0. It is final so the click listener below
                            // can read it.
                            final long pAlertIDs[] = new long[1];
                            ArrayList<String> pPlannedTimes = pRoute.getNextScheduledTime(1);
                            if(pPlannedTimes != null && pPlannedTimes.size() > 0 && pPlannedTimes.get(0).length() >= 5) {
                                // Turns "HH:mm" into minutes since midnight, for example "07:45"
                                // gives 7*60+45 = 465. Hours past 23 are not wrapped, so "25:10"
                                // gives 1510. The length check above keeps both substrings in
                                // bounds.
                                ArrivalTimeForAlert = (Integer.parseInt(pPlannedTimes.get(0).substring(0, 2)) * 60) + Integer.parseInt(pPlannedTimes.get(0).substring(3, 5));
                                final boolean bActive = CWhereBusApp.getBusAlertID(pRoute.getGTFSID(), pRoute.getStopGTFSID(), ArrivalTimeForAlert, -1, pAlertIDs);

                                // The active icon appears only for a positive alert ID that is
                                // also active. Any other result, including an existing but
                                // inactive alert, shows the inactive icon.
                                if(pAlertIDs[0] > 0 && bActive) {
                                    CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pAlert = CWhereBusApp.getBusAlert(pAlertIDs[0]);
                                    // The current weekday decides the tint only when bit 0x200 is
                                    // set in the weekday mask. Without that bit the active icon is
                                    // always tinted reddark.
                                    if((pAlert.getBusAlertWeekDays() & 0x200) > 0) {
                                        Calendar cal = Calendar.getInstance();
                                        // Uses the device's current day. Example: a mask of
                                        // 0x200|0x02 gives reddark on Monday because Monday's bit
                                        // is set, and orangedark on Tuesday because Tuesday's bit
                                        // is not.
                                        int DayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                                        // week day bits: Sunday = 0x01 ... Saturday = 0x40
                                        if(!(((DayOfWeek == Calendar.SUNDAY) && ((pAlert.getBusAlertWeekDays() & 0x01) != 0)) ||
                                                ((DayOfWeek == Calendar.MONDAY) && ((pAlert.getBusAlertWeekDays() & 0x02) != 0)) ||
                                                ((DayOfWeek == Calendar.TUESDAY) && ((pAlert.getBusAlertWeekDays() & 0x04) != 0)) ||
                                                ((DayOfWeek == Calendar.WEDNESDAY) && ((pAlert.getBusAlertWeekDays() & 0x08) != 0)) ||
                                                ((DayOfWeek == Calendar.THURSDAY) && ((pAlert.getBusAlertWeekDays() & 0x10) != 0)) ||
                                                ((DayOfWeek == Calendar.FRIDAY) && ((pAlert.getBusAlertWeekDays() & 0x20) != 0)) ||
                                                ((DayOfWeek == Calendar.SATURDAY) && ((pAlert.getBusAlertWeekDays() & 0x40) != 0)))) {
                                            m_pBusAlertIconActive.setImageTintList(ColorStateList.valueOf(m_pContext.getResources().getColor(R.color.orangedark)));
                                        } else {
                                            m_pBusAlertIconActive.setImageTintList(ColorStateList.valueOf(m_pContext.getResources().getColor(R.color.reddark)));
                                        }
                                    } else {
                                        m_pBusAlertIconActive.setImageTintList(ColorStateList.valueOf(m_pContext.getResources().getColor(R.color.reddark)));
                                    }

                                    m_pBusAlertIconActive.setVisibility(View.VISIBLE);
                                    m_pBusAlertIconInActive.setVisibility(View.GONE);
                                }
                                else{
                                    m_pBusAlertIconActive.setVisibility(View.GONE);
                                    m_pBusAlertIconInActive.setVisibility(View.VISIBLE);
                                }

                                // At click time the next scheduled time is read again, and the
                                // click is forwarded only if a usable time still exists. The alert
                                // ID and active flag passed on are the ones captured at bind time.
                                m_pBusAlertIconsLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ArrayList<String> pPlannedTimes = pRoute.getNextScheduledTime(1);
                                        if(pPlannedTimes != null && pPlannedTimes.size() > 0 && pPlannedTimes.get(0).length() >= 5) {
                                            if (m_pListener != null) {
                                                m_pListener.onBusAlertIconClick(pRoute, pAlertIDs[0], bActive);
                                            }
                                        }
                                    }
                                });
                            }
                            else if(pPlannedTimes == null || pPlannedTimes.size() == 0) {
                                // Only a null or empty time list hides the layout. A non-empty
                                // list whose first entry is shorter than five characters leaves
                                // the layout visible, with its icons and click listener as an
                                // earlier bind set them.
                                m_pBusAlertIconsLayout.setVisibility(View.GONE);
                            }
                        }
                        catch (Exception ex) {
                            // Parse or alert-lookup errors hide the alert icons for this row
                            // instead of ending the bind.
                            m_pBusAlertIconsLayout.setVisibility(View.GONE);
                        }
                    }
                }

            // Earlier ad WebViews are removed and destroyed first, so a recycled row never stacks
            // several ads.
            clearAdViews();
            // Ads appear only outside stop-list mode. The WebView is created per bind, sized to
            // the container's width and to its own content height.
            if(pRoute.getRouteAd() != null && !m_bShowStops){
                WebView AdView = new WebView(m_pContext);
                m_pAlertWebViewContainer.addView(AdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                m_pAlertWebViewContainer.setVisibility(View.VISIBLE);
                AdView.setBackgroundColor(Color.TRANSPARENT);
                AdView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // The HTML is base64-encoded and loaded with the "base64" encoding argument, so
                // characters such as '#' or '%' in the markup are not read as URL syntax by
                // loadData.
                AdView.loadData(Base64.encodeToString(pRoute.getRouteAd().getBytes(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
            }else {
                m_pAlertWebViewContainer.setVisibility(View.GONE);
            }

                // The name-only (alpha) layout is used when the route has no company logo or when
                // its flag asks for it. A null flag counts as false.
                if(pRoute.getCompanyLogo() == null || (pRoute.getRouteNameIsAlpha() != null && pRoute.getRouteNameIsAlpha()))
                {
                    m_bRouteNameIsAlpha = true;
                }
                else
                {
                    m_bRouteNameIsAlpha = false;
                }

                // The icon is shown only when both flags are known and stops are not being listed.
                // Both allowed hides it, keeping its space (INVISIBLE). Pickup only rotates it -90
                // degrees. Drop-off only, or neither, rotates it 90 degrees.
                if(pRoute.getNearByPickUpAllowed() != null && pRoute.getNearByDropOffAllowed() != null && !m_bShowStops)
            {
                if(pRoute.getNearByPickUpAllowed() && pRoute.getNearByDropOffAllowed())
                {
                    m_pPickupDropoffIcon.setVisibility(View.INVISIBLE);
                }
                else if(pRoute.getNearByPickUpAllowed())
                {
                    m_pPickupDropoffIcon.setVisibility(View.VISIBLE);
                    m_pPickupDropoffIcon.setRotation(-90);
                }else
                {
                    m_pPickupDropoffIcon.setVisibility(View.VISIBLE);
                    m_pPickupDropoffIcon.setRotation(90);
                }
            }else{
                m_pPickupDropoffIcon.setVisibility(View.INVISIBLE);
            }
                // Alpha layout: the logo block is hidden, and the name area's weight goes to 5 so
                // it takes the freed space.
                if(m_bRouteNameIsAlpha)
                {
                    m_pNameAndLogoLayout.setVisibility(View.GONE);
                    LinearLayout.LayoutParams Param = (LinearLayout.LayoutParams) m_pRouteNameAlpahLayout.getLayoutParams();
                    Param.weight = 5;
                    m_pRouteNameAlpahLayout.setLayoutParams(Param);

                    // Built as name, label, then destination. For route "12" this starts as "12
                    // <inter-city label> " and ends with either the end station description or the
                    // end station name, as chosen below.
                    String RouteDescr = pRoute.getRouteName() + " " + m_pContext.getString(R.string.inter_city_bus_label)+ " ";
                    if(pRoute.getEndStationDescription() != null && pRoute.getEndStationDescription().length() > 0) {
                        // When the first and end descriptions differ, the end description goes
                        // into the combined text and the end stop view shows the end station name.
                        // Otherwise the end station name is used and the route description shown.
                        // A null route description leaves the end stop view unchanged.
                        if(!pRoute.getFirstStationDescription().equals(pRoute.getEndStationDescription())) {
                            RouteDescr += pRoute.getEndStationDescription();
                            m_pEndStop.setText(pRoute.getEndStationName());
                        }
                        else {
                            RouteDescr += pRoute.getEndStationName();
                            if(pRoute.getRouteDescription() != null) {
                                m_pEndStop.setText(pRoute.getRouteDescription());
                            }
                        }
                    }
                    else {
                        RouteDescr += pRoute.getEndStationName();
                        if(pRoute.getRouteDescription() != null) {
                            m_pEndStop.setText(pRoute.getRouteDescription());
                        }
                    }
                    // In alpha mode the combined text goes into the end-city view, and
                    // m_pRouteName is not set by this branch.
                    m_pEndCity.setText(RouteDescr);
                }
                else {
                    m_pNameAndLogoLayout.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams Param = (LinearLayout.LayoutParams) m_pRouteNameAlpahLayout.getLayoutParams();
                    Param.weight = m_fRouteNameAlphaWeight;
                    m_pRouteNameAlpahLayout.setLayoutParams(Param);
                    String EndStationDesc = "";
                    // An equal first and end description shows the end description alone. A
                    // different one is prefixed with the inter-city label.
                    if (pRoute.getFirstStationDescription().compareTo(pRoute.getEndStationDescription()) == 0) {
                        EndStationDesc = pRoute.getEndStationDescription();
                    } else {
                        EndStationDesc = m_pContext.getString(R.string.inter_city_bus_label) + " " + pRoute.getEndStationDescription();
                    }
                    m_pEndCity.setText(EndStationDesc);
                    m_pEndStop.setText(pRoute.getEndStationName());

                    m_pRouteName.setText(pRoute.getRouteName());
                    // Floor and dock text goes on a second line under the company name, only when
                    // getFloorAndDocText returns non-empty text.
                    String FloorAndDock = getFloorAndDocText(pRoute);
                    if (FloorAndDock != null && FloorAndDock.length() > 0) {
                        m_pCompanyName.setText(pRoute.getCompanyName() + "\n" + FloorAndDock);
                    } else {
                        m_pCompanyName.setText(pRoute.getCompanyName());
                    }

                    if (pRoute.getCompanyLogo() != null) {
                        m_pRouteLogo.setImageResource(pRoute.getCompanyLogo());
                        m_pRouteLogo.setVisibility(View.VISIBLE);
                    } else {
                        m_pRouteLogo.setVisibility(View.GONE);
                    }

                    // The first watch button exists only in the non-alpha layout and appears only
                    // once a watch node has been found.
                    if(m_pWatchNodeID == null)
                    {
                        m_pShowOnWatchBtn1.setVisibility(View.GONE);
                    }
                    else
                    {
                        m_pShowOnWatchBtn1.setVisibility(View.VISIBLE);
                        m_pShowOnWatchBtn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Hands the route to the watch interface, using the same
                                // "show_bus_on_map" name that the constructor used for discovery.
                                CEBWatchInterface.sendMessage(m_pContext, "show_bus_on_map", "/start-activity", pRoute);
                            }
                        });
                    }
                }

            // No-times mode hides every real-time view, and weight 0 collapses the column they sat
            // in.
            if(m_bNoTimesMode)
            {
                m_pArrivalTime.setVisibility(View.GONE);
                m_pBusDistance.setVisibility(View.GONE);
                m_pShowMiniMapBtn.setVisibility(View.GONE);

                LinearLayout.LayoutParams Param = (LinearLayout.LayoutParams) m_pRealTimeLayout.getLayoutParams();
                Param.weight = 0;
                m_pRealTimeLayout.setLayoutParams(Param);
            }
            else {
                setTimeAndDistance(pRoute.getDistanceToDisplay(), pRoute.getTimeToDisplay(2), pRoute);
            }

            // Both the name area and the logo area open the route. The item is looked up by
            // getAdapterPosition at click time, and the NO_POSITION guard skips clicks while the
            // row is being laid out or removed. The route's own stop ID is passed as the boarding
            // stop.
            m_pRouteNameAlpahLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position =  getAdapterPosition();

                    if (m_pListener != null && position != RecyclerView.NO_POSITION) {
                        try {
                            m_pListener.onRouteClick(getItem(position).getRoute(), getItem(position).getRoute().getStopGTFSID());
                        }catch (Exception e)
                        {}
                    }
                }
            });

            m_pNameAndLogoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position =  getAdapterPosition();

                    if (m_pListener != null && position != RecyclerView.NO_POSITION) {
                        try {
                            m_pListener.onRouteClick(getItem(position).getRoute(), getItem(position).getRoute().getStopGTFSID());
                        }catch (Exception e)
                        {}
                    }
                }
            });

            // Made visible on every bind, because the invalid-favorite path below hides it and a
            // recycled holder would otherwise keep it hidden.
            m_pRealTimeLayout.setVisibility(View.VISIBLE);
            // Only favorites in route-action mode get this treatment. An invalid favorite replaces
            // the destination text with a "details changed" message and hides the real-time area
            // and expand button.
            if(m_bEnableRouteActions && pRoute.isFavorite())
            {
                if(!pRoute.isValidFav())
                {
                    m_pEndStop.setText(R.string.route_details_changed);
                    m_pRealTimeLayout.setVisibility(View.GONE);
                    m_pStopsExpandBtn.setVisibility(View.GONE);
                }
                else if (pRoute.getStops() != null && pRoute.getStops().size() > 0) {
                    // The chevron reflects the remembered expanded state: up means the list is
                    // open.
                    if(m_bMakeStopsVisible)
                    {
                        m_pStopsExpandBtn.setImageResource(R.drawable.ic_chevron_up);
                    }
                    else
                    {
                        m_pStopsExpandBtn.setImageResource(R.drawable.ic_chevron_down);
                    }

                    m_pStopsExpandBtn.setVisibility(View.VISIBLE);
                    // Toggles the nested list directly and stores the choice in
                    // m_bMakeStopsVisible, so the next bind of this holder keeps the same expanded
                    // state.
                    m_pStopsExpandBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (m_pRouteStopsRecyclerView.getVisibility() == View.VISIBLE) {
                                m_pRouteStopsRecyclerView.setVisibility(View.GONE);
                                m_pStopsExpandBtn.setImageResource(R.drawable.ic_chevron_down);
                                m_bMakeStopsVisible = false;
                            } else {
                                m_pRouteStopsRecyclerView.setVisibility(View.VISIBLE);
                                m_pStopsExpandBtn.setImageResource(R.drawable.ic_chevron_up);
                                m_bMakeStopsVisible = true;
                            }
                        }
                    });
                }
            }
            // The star is shown on every row regardless of the adapter flags. Its fill follows the
            // route's favorite flag.
            if(pRoute.isFavorite())
            {
                m_pFavoriteBtn.setImageResource(R.drawable.ic_shape_star_full);
            }else
            {
                m_pFavoriteBtn.setImageResource(R.drawable.ic_shape_star_border);
            }
            m_pFavoriteBtn.setVisibility(View.VISIBLE);
            // There is no NO_POSITION check here: a click with no position makes getItem throw,
            // and the empty catch absorbs it, so nothing is reported.
            m_pFavoriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(m_pListener != null)
                    {
                        try {
                            m_pListener.onFavRouteEditClick(getItem(getAdapterPosition()).getRoute());
                        }catch (Exception e)
                        {}
                    }
                }
            });

            // Runs after setTimeAndDistance, which hid the route-on-map button; this step shows it
            // again when bus-on-map is enabled. The row's itemView is passed as the parent view.
            if(m_bEnableBusOnMap)
            {
                if(m_bNoTimesMode) {
                    m_pArrivalTime.setVisibility(View.GONE);
                    m_pBusDistance.setVisibility(View.GONE);
                }
                m_pRouteOnMapBtn.setVisibility(View.VISIBLE);
                m_pRouteOnMapBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(m_pListener != null)
                        {
                            try {
                                m_pListener.onBusOnMapClick(getItem(getAdapterPosition()).getRoute(), itemView);
                            }catch (Exception e)
                            {}
                        }
                    }
                });
            }
            else
            {
                m_pRouteOnMapBtn.setVisibility(View.GONE);
            }

            // In stop-list mode, showStops is evaluated first, so the nested list is always
            // refreshed. The list is visible only when the route has stops and the user has not
            // collapsed it.
            if(m_bShowStops)
            {
                m_pScheduleBtn.setVisibility(View.GONE);

                if(showStops(pAdapterRoute) && m_bMakeStopsVisible){
                    m_pRouteStopsRecyclerView.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_pRouteStopsRecyclerView.setVisibility(View.GONE);
                }
            }
            else
            {
                // The schedule button builds a CEBLocation from the route itself and passes it as
                // the stop whose schedule to show.
                m_pScheduleBtn.setVisibility(View.VISIBLE);
                m_pScheduleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(m_pListener != null)
                        {
                            try {
                                CStopRoute pRoute = getItem(getAdapterPosition()).getRoute();
                                m_pListener.onShowStopScheduleClick(pRoute, new CEBLocation(pRoute));
                            }catch (Exception e)
                            {}
                        }
                    }
                });
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Walks children from the last index down, so removing one never shifts an index still to
         * be visited. Only WebViews are removed and destroyed; other children stay.
         */
        private void clearAdViews() {
            for (int i = m_pAlertWebViewContainer.getChildCount() - 1; i >= 0; i--) {
                View pChild = m_pAlertWebViewContainer.getChildAt(i);
                if (pChild instanceof WebView) {
                    m_pAlertWebViewContainer.removeViewAt(i);
                    ((WebView) pChild).destroy();
                }
            }
        }

        /**
         * Picks the first of the nearby, first and end stations whose GTFS ID equals the parent
         * stop ID, and uses only that station's floor and dock. Example: floor "2" with no dock
         * gives "<floor label> 2"; floor "2" and dock "5" give "<floor label> 2 <dock label> 5".
         * With no parent ID or no match the result is "", never null.
         */
        private String getFloorAndDocText(CStopRoute pRoute) {
            String pFloorText = "";
            String pDockText = "";
            String pFloorAndDockText = "";

            if(m_pParentStopGTFSID != null)
            {
                if(pRoute.getNearByStationGTFSID() != null && pRoute.getNearByStationGTFSID().equals(m_pParentStopGTFSID))
                {
                    if(pRoute.getNearByStopFloor() != null && pRoute.getNearByStopFloor().length() > 0)
                    {
                        pFloorText = m_pContext.getString(R.string.gtfs_floor_colon) + " ";
                        pFloorText += pRoute.getNearByStopFloor();
                    }

                    if(pRoute.getNearByStopDock() != null && pRoute.getNearByStopDock().length() > 0)
                    {
                        pDockText = m_pContext.getString(R.string.gtfs_dock_colon) + " ";
                        pDockText += pRoute.getNearByStopDock();
                    }
                }
                else if(pRoute.getFirstStationGTFSID() != null && pRoute.getFirstStationGTFSID().equals(m_pParentStopGTFSID))
                {
                    if(pRoute.getFirstStopFloor() != null && pRoute.getFirstStopFloor().length() > 0)
                    {
                        pFloorText = m_pContext.getString(R.string.gtfs_floor_colon) + " ";
                        pFloorText += pRoute.getFirstStopFloor();
                    }

                    if(pRoute.getFirstStopDock() != null && pRoute.getFirstStopDock().length() > 0)
                    {
                        pDockText = m_pContext.getString(R.string.gtfs_dock_colon) + " ";
                        pDockText += pRoute.getFirstStopDock();
                    }
                }
                else if(pRoute.getEndStationGTFSID() != null && pRoute.getEndStationGTFSID().equals(m_pParentStopGTFSID))
                {
                    if(pRoute.getEndStopFloor() != null && pRoute.getEndStopFloor().length() > 0)
                    {
                        pFloorText = m_pContext.getString(R.string.gtfs_floor_colon) + " ";
                        pFloorText += pRoute.getEndStopFloor();
                    }

                    if(pRoute.getEndStopDock() != null && pRoute.getEndStopDock().length() > 0)
                    {
                        pDockText = m_pContext.getString(R.string.gtfs_dock_colon) + " ";
                        pDockText += pRoute.getEndStopDock();
                    }
                }
            }
            if(pFloorText.length() > 0)
            {
                if(pDockText.length() > 0)
                {
                    pFloorAndDockText = pFloorText + " " + pDockText;
                }
                else
                {
                    pFloorAndDockText = pFloorText;
                }
            }else if(pDockText.length() > 0)
            {
                pFloorAndDockText = pDockText;
            }

            return pFloorAndDockText;
        }

        /**
         * Returns true and feeds the nested list only when the wrapper has at least one stop. It
         * returns false for null or empty stops without touching the nested view.
         */
        private boolean showStops(CStopRouteWrapper pRoute) {
            if(pRoute.getStops() != null && pRoute.getStops().size() > 0) {
                // The nested adapter is created once per holder and reused. Later binds only
                // submit a new list to it.
                CRouteStopsListAdapter pListAdapter = (CRouteStopsListAdapter) m_pRouteStopsRecyclerView.getAdapter();
                if (pListAdapter == null) {
                    // Stop-level events become route-level callbacks. Each one fetches the parent
                    // row's route by getAdapterPosition at click time, so the route is the one
                    // currently shown in this row.
                    pListAdapter = new CRouteStopsListAdapter(m_pContext, null, false, true, new CRouteStopsListAdapter.IClickListener() {
                        @Override
                        public void onStopClick(CEBLocation pBusStation) {
                            if(m_pListener != null)
                            {
                                m_pListener.onStopClick(pBusStation);
                            }
                        }

                        @Override
                        public void onFavStopEditClick(CEBLocation pStop) {
                            if(m_pListener != null)
                            {
                                try {
                                    m_pListener.onFavStopEditClick(getItem(getAdapterPosition()).getRoute(), pStop);
                                }catch (Exception e)
                                {}
                            }
                        }

                        @Override
                        public void onShowStopOnMapClick(CEBLocation pStop, View pViewinRecycler) {
                            if(m_pListener != null)
                            {
                                try {
                                    m_pListener.onShowStopOnMapClick(getItem(getAdapterPosition()).getRoute(), pStop);
                                }catch (Exception e)
                                {}
                            }
                        }

                        // A bus-on-map request from the nested list is ignored.
                        @Override
                        public void onShowBusOnMapClick(CEBLocation pStop, View pViewinRecycler) {

                        }

                        @Override
                        public void onShowStopScheduleClick(CEBLocation pStop, View pViewinRecycler) {
                            if(m_pListener != null)
                            {
                                try {
                                    m_pListener.onShowStopScheduleClick(getItem(getAdapterPosition()).getRoute(), pStop);
                                }catch (Exception e)
                                {}
                            }
                        }

                        // The fare value is dropped; only the stop reaches the host listener.
                        @Override
                        public void onShowPaymentApp(CEBLocation pStop, Double fare) {
                            if(m_pListener != null)
                            {
                                m_pListener.onShowPaymentApp(pStop);
                            }
                        }

                        // Forwards the stop's alert click only when that stop still has a usable
                        // next scheduled time of at least five characters.
                        @Override
                        public void BusAlertIconClick(CRouteStop pStop, long AlertID, boolean bActive) {
                            ArrayList<String> pPlannedTimes = pStop.getNextScheduledTime(1);
                            if(pPlannedTimes != null && pPlannedTimes.size() > 0 && pPlannedTimes.get(0).length() >= 5) {
                                if (m_pListener != null) {
                                    try {
                                        m_pListener.onBusAlertIconClick(getItem(getAdapterPosition()).getRoute(), pStop, AlertID, bActive);
                                    }catch (Exception e)
                                    {}
                                }
                            }
                        }
                    });
                    // The layout manager is set with the adapter, so both are in place before the
                    // first list is submitted below.
                    m_pRouteStopsRecyclerView.setLayoutManager(new LinearLayoutManager(m_pContext));
                    m_pRouteStopsRecyclerView.setAdapter(pListAdapter);
                }
                // A fresh paged list is built from the wrapper's stops on every bind, even while
                // the nested list is collapsed.
                pListAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedList(pRoute.getStops()));
                return true;
            }else{
                return false;
            }
        }

        /**
         * Chooses the mini-map button's signal icon from the first next-bus entry. A driver flag
         * gives five bars; otherwise the age of the last bus timestamp decides. Example: an update
         * 20000 ms old is more than 15000 and at most 30000, so it gets three bars. A missing
         * entry or timestamp gives zero bars. The method returns true on every path.
         */
        public boolean showWifiScale(CStopRoute pRoute) {

            ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> FirstArrivalTime = pRoute.getNextBusTimeEntries(1);

            if (FirstArrivalTime == null 
                    || FirstArrivalTime.size() <= 0 
                    || FirstArrivalTime.get(0) == null
                    || FirstArrivalTime.get(0).getLastBusTimestamp() == null) {
                m_pShowMiniMapBtn.setImageResource(R.drawable.baseline_signal_wifi_0_bar_24);
            } else {
                Timestamp pCurrentTime = new Timestamp();
                // The driver flag takes priority over the timestamp age. A null flag counts as
                // false.
                if (FirstArrivalTime.get(0).getIsSpixeDriver() != null && FirstArrivalTime.get(0).getIsSpixeDriver()) {
                    m_pShowMiniMapBtn.setImageResource(R.drawable.baseline_signal_wifi_5_bar_24);
                } else if ((pCurrentTime.getTime() - FirstArrivalTime.get(0).getLastBusTimestamp().getTime()) <= 15000){
                    m_pShowMiniMapBtn.setImageResource(R.drawable.baseline_network_wifi_4_bar_24);
                } else if ((pCurrentTime.getTime() - FirstArrivalTime.get(0).getLastBusTimestamp().getTime()) <= 30000){
                    m_pShowMiniMapBtn.setImageResource(R.drawable.baseline_network_wifi_3_bar_24);
                } else if ((pCurrentTime.getTime() - FirstArrivalTime.get(0).getLastBusTimestamp().getTime()) <= 45000){
                    m_pShowMiniMapBtn.setImageResource(R.drawable.baseline_network_wifi_2_bar_24);
                } else if ((pCurrentTime.getTime() - FirstArrivalTime.get(0).getLastBusTimestamp().getTime()) <= 60000){
                    m_pShowMiniMapBtn.setImageResource(R.drawable.baseline_network_wifi_1_bar_24);
                } else{
                    m_pShowMiniMapBtn.setImageResource(R.drawable.baseline_signal_wifi_0_bar_24);
                }
            }
            return true;
        }


        /**
         * Does nothing in no-times mode. Otherwise it hides the route-on-map button (setRouteData
         * may show it again) and shows the arrival text when there is one. A non-empty distance
         * selects the real-time branch; null or empty selects the planned branch.
         */
        public void setTimeAndDistance(String Distance, String ArrivalTime, CStopRoute pRoute) {
            if(m_bNoTimesMode)
                return;

            m_pRouteOnMapBtn.setVisibility(View.GONE);
            m_pArrivalTime.setVisibility(View.VISIBLE);

            if(ArrivalTime != null)
            {
                m_pArrivalTime.setText(ArrivalTime);
                m_pArrivalTime.setVisibility(View.VISIBLE);
            }
            else
            {
                m_pArrivalTime.setVisibility(View.GONE);
            }
            if(Distance != null && Distance.length() > 0)
            {
                m_pArrivalTime.setTextAppearance(m_pContext, R.style.ArrivalTimeReal);
                // The distance string is formatted with Locale.US, so digits keep the same form
                // whatever the device language is.
                m_pBusDistance.setText(String.format(Locale.US, m_pContext.getString(R.string.dist_from_stop), Distance));
                m_pBusDistance.setVisibility(View.VISIBLE);
                m_pShowMiniMapBtn.setVisibility(View.VISIBLE);
                m_bShowWifiScale = showWifiScale(pRoute);
                if(!m_bShowWifiScale ){
                    if(m_bMinMapVisible)
                    {
                        m_pShowMiniMapBtn.setImageResource(R.drawable.ic_chevron_up);
                    }else
                    {
                        m_pShowMiniMapBtn.setImageResource(R.drawable.ic_chevron_down);
                    }
                }

                // Markers are refreshed only while this row's mini map is open. Map errors are
                // swallowed so the time text still updates.
                if(m_pMapHandler != null)
                {
                    try {
                        boolean bAddNearByBus = false;

                        // Example: a last idle 3000 ms ago gives false and no nearby-bus markers;
                        // 6000 ms ago gives true. With no idle event yet, the value stays false.
                        if(m_pLastCameraIdleTime != null && (new Timestamp().getTime() - m_pLastCameraIdleTime.getTime()) >= 5000)
                        {
                            bAddNearByBus = true;
                        }

                        // Asks the route for up to ten next-bus entries to draw as markers.
                        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> pNextBuses = pRoute.getNextBusTimeEntries(10);
                        m_pMapHandler.showNextBusTimesMarkers(pRoute, pNextBuses, bAddNearByBus);
                    }catch (Exception e){}
                }

                // A tap on the real-time area flips the mini map open or closed for the route
                // currently at this position. Any exception leaves the flag flipped without
                // changing the map.
                m_pRealTimeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            m_bMinMapVisible = !m_bMinMapVisible;

                            if(m_bMinMapVisible)
                            {
                                showMiniMap(getItem(getAdapterPosition()).getRoute());
                            }
                            else
                            {
                                hideMiniMap(getItem(getAdapterPosition()).getRoute());
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                });
            }
            else
            {
                // Without real-time distance the row shows planned times: the distance and
                // mini-map button are hidden, the open flag is cleared, and the planned style is
                // applied.
                m_pBusDistance.setVisibility(View.GONE);
                m_pShowMiniMapBtn.setVisibility(View.GONE);
                m_bMinMapVisible = false;
                m_pArrivalTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlanned);

                if(ArrivalTime != null) {
                    // With two planned times, the second is shown under the arrival text. With
                    // one, the text is padded with newlines to keep the three-line height.
                    ArrayList<String> pPlannedTimes = pRoute.getNextScheduledTime(2);
                    if (pPlannedTimes != null) {
                        if (pPlannedTimes.size() == 1) {
                            m_pArrivalTime.setText("\n" + ArrivalTime + "\n");
                        } else if (pPlannedTimes.size() == 2) {
                            String FormatedTime = pPlannedTimes.get(1);
                            // Compared as strings, so a second time from "24" upward is wrapped.
                            // Example: "25:10" becomes hour 25 % 24 = 1, giving "01:10", which is
                            // then formatted. A parse failure leaves the raw string unformatted.
                            if (FormatedTime.compareTo("24") >= 0) {
                                try {
                                    FormatedTime = String.format(Locale.US, "%02d%s", (Integer.parseInt(FormatedTime.substring(0, 2)) % 24), FormatedTime.substring(2));
                                    FormatedTime = CGeneralUtils.formatPlannedTimeWithSDev(FormatedTime);
                                } catch (Exception ex) {
                                }
                            } else {
                                FormatedTime = CGeneralUtils.formatPlannedTimeWithSDev(FormatedTime);
                            }
                            m_pArrivalTime.setText(ArrivalTime + "\n" + FormatedTime + "\n");
                        }
                    } else {
                        m_pArrivalTime.setText("\n" + ArrivalTime + "\n");
                    }
                }

                // Closes any open map for this row and, since the route is passed, tells the
                // listener the map went GONE.
                hideMiniMap(pRoute);
            }
        }

        /**
         * Clears the open flag in every case. The teardown runs only while a map handler exists,
         * so repeated calls are harmless.
         */
        private void hideMiniMap(CStopRoute pRoute) {
            m_bMinMapVisible = false;
            try {
                if (m_pMapHandler != null) {
                    // The camera-idle listener is removed first, so a closing map can no longer
                    // update m_pLastCameraIdleTime.
                    m_pMapHandler.setOnCameraIdleListener(null);
                    if (m_pEmbeddedMapContainer != null) {
                    m_pEmbeddedMapContainer.setVisibility(View.GONE);
                }
                if (m_pRouteMapView != null) {
                    m_pRouteMapView.setVisibility(View.GONE);
                    // Pause, stop and destroy reverse the create, start and resume order used in
                    // showMiniMap. The view reference is then dropped.
                    m_pRouteMapView.onPause();
                    m_pRouteMapView.onStop();
                    m_pRouteMapView.onDestroy();
                    m_pRouteMapView = null;
                }
                // High-frequency location updates are switched off. Dropping the handler makes
                // setTimeAndDistance stop refreshing markers.
                m_pMapHandler.enableHFLocationUpdate(false);
                m_pMapHandler = null;
                // A null route means a silent reset, as from initialize or attach and detach, so
                // the listener is not notified.
                if (m_pListener != null && pRoute != null) {
                    m_pListener.onMiniMapVisibiltyChanged(pRoute, View.GONE);
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens the embedded map for the given route and shows the second watch button once a
         * watch node is known.
         */
        private void showMiniMap(CStopRoute pRoute)
        {
            if(m_pWatchNodeID == null)
            {
                m_pShowOnWatchBtn2.setVisibility(View.GONE);
            }
            else
            {
                m_pShowOnWatchBtn2.setVisibility(View.VISIBLE);
                m_pShowOnWatchBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CEBWatchInterface.sendMessage(m_pContext, "show_bus_on_map", "/start-activity", pRoute);
                    }
                });
            }
            // Both views are looked up from the row's itemView each time, because hideMiniMap
            // drops the map view reference.
            m_pEmbeddedMapContainer = itemView.findViewById(R.id.embedded_map_container);
            m_pEmbeddedMapContainer.setVisibility(View.VISIBLE);
            m_pRouteMapView = itemView.findViewById(R.id.embedded_google_map_view);
            m_pRouteMapView.setVisibility(View.VISIBLE);
            // The view's lifecycle is forwarded in create, start, resume order, with the bundle
            // handed to the adapter through saveinstanceState.
            m_pRouteMapView.onCreate(m_pSavedInstanceState);
            m_pRouteMapView.onStart();
            m_pRouteMapView.onResume();
            // When the map is ready, the first markers are drawn with nearby buses included. A
            // camera-idle listener then records timestamps for the 5000 ms rule in
            // setTimeAndDistance. The remaining callbacks do nothing for this embedded map.
            m_pMapHandler = new CGoogleMapHandler(m_pRouteMapView, null,null,m_pContext, new CGoogleMapHandler.IClickListener() {
                @Override
                public void onMapReady() {
                    try
                    {
                        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> pNextBuses = pRoute.getNextBusTimeEntries(10);
                        m_pMapHandler.showNextBusTimesMarkers(pRoute, pNextBuses, true);
                        m_pMapHandler.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                m_pLastCameraIdleTime = new Timestamp();
                            }
                        });

                    } catch (Exception e) {}
                }

                @Override
                public void onStopClick(String pStopGTFSID, boolean bMapFullScreen) {

                }

                @Override
                public void onStopClick(CEBLocation pStop, Long pRouteID, boolean bMapFullScreen) {

                }

                @Override
                public void onMapFullScreenChanged(boolean bFullScreen) {

                }

                @Override
                public void onMapTypeChanged() {

                }

                @Override
                public void onBusIconClick(CStopRoute pRoute) {

                }
            });
            m_pMapHandler.showMap(false);
            // The route is shown by its GTFS ID. High-frequency location updates stay on until
            // hideMiniMap turns them off.
            m_pMapHandler.showRoute(pRoute.getGTFSID());
            m_pMapHandler.enableHFLocationUpdate(true);

            if (m_pListener != null) {
                // Tells the host the map is now VISIBLE, matching the GONE report sent by
                // hideMiniMap.
                m_pListener.onMiniMapVisibiltyChanged(pRoute, View.VISIBLE);
            }

        }

        /**
         * Returns the holder to its unbound state. It is called from the constructor and from
         * onViewRecycled.
         */
        public void initialize()
        {
            // Auto-mirroring is turned off so the arrow is not flipped in right-to-left layouts,
            // keeping the ±90 degree rotations set in setRouteData pointing the intended way.
            m_pPickupDropoffIcon.getDrawable().setAutoMirrored(false);
            m_bMinMapVisible = false;
            // Stop lists start expanded until the user collapses them.
            m_bMakeStopsVisible = true;
            // A silent teardown of any map left open, without notifying the listener.
            hideMiniMap(null);
            if(m_bEnableRouteActions){
                m_pStopsExpandBtn.setVisibility(View.VISIBLE);
            }else{
                m_pStopsExpandBtn.setVisibility(View.GONE);
            }
            // The time and distance views stay hidden until setTimeAndDistance shows them for the
            // next route.
            m_pArrivalTime.setVisibility(View.GONE);
            m_pBusDistance.setVisibility(View.GONE);
        }
    }
}
