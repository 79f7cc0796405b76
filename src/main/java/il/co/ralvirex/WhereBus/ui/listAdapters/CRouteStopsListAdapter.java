/*
 * Shows the stops of one bus route as paged RecyclerView rows, one CRouteStopWrapper per row. The
 * diff callback makes every stop with an unchanged sequence number count as changed, so each
 * update rebinds the row through the payload overload, which passes straight to the full bind.
 * setStopInfo fills a row: a name built from city description and floor/dock text, codes, a
 * bus-alert bell, favourite star, pickup/drop-off arrow, nearest-stop highlight, arrival time and
 * an optional HTML ad. initialize is run when a holder is built and again when it is recycled, and
 * wires every button to the IClickListener, which receives CEBLocation wrappers of the stop.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CRouteStopsListAdapter extends PagedListAdapter<CRouteStopWrapper, CRouteStopsListAdapter.CViewHolder> {
    private final Context m_pContext;
    private final boolean m_bEnableStopsFav;
    /**
     * When true, the stop's description is not appended after its name.
     */
    private final boolean m_bWithNoCity;
    /**
     * GTFS sequence of the stop to highlight in map_blue; null highlights no row.
     */
    private Integer m_pNearestStopSeq;
    private IClickListener m_pClickListener;
    /**
     * Items match by GTFS sequence alone, so two wrappers for the same position in the route are
     * treated as the same row across list updates.
     */
    private static final DiffUtil.ItemCallback<CRouteStopWrapper> STOPS_DIFF_CALLBACK =
            new DiffUtil.ItemCallback<CRouteStopWrapper>() {

                @Override
                public boolean areItemsTheSame(CRouteStopWrapper oldItem, CRouteStopWrapper newItem) {
                    return oldItem.getStop().getGTFSSeq().equals(newItem.getStop().getGTFSSeq());
                }

                @Override
                public boolean areContentsTheSame(CRouteStopWrapper oldItem, CRouteStopWrapper newItem) {
                    // Always false, so every matched item is rebound on each new list, picking up
                    // changed times, alerts or favourite state.
                    return false;
                }

                @Override
                public Object getChangePayload(CRouteStopWrapper oldItem, CRouteStopWrapper newItem) {
                    // A non-null payload makes RecyclerView bind the existing holder in place
                    // through the payload overload instead of swapping holders; the empty Bundle
                    // carries no data.
                    return new Bundle();
                }
            };
    public CRouteStopsListAdapter(Context pContext, Integer nearestStopSeq, boolean bWithNoCity, boolean bEnableStopsFav,
                                  IClickListener pClickListener) {
        super(STOPS_DIFF_CALLBACK);
        m_pContext = pContext;
        m_pNearestStopSeq = nearestStopSeq;
        m_pClickListener = pClickListener;
        m_bEnableStopsFav = bEnableStopsFav;
        m_bWithNoCity = bWithNoCity;
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.li_station_in_route, parent, false);
        CViewHolder vh = new CViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are ignored; every partial update does a full bind.
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(CViewHolder holder, int position) {
        CRouteStopWrapper pRouteStopWrapper = getItem(position);
        // Arrival-time display is always requested from the adapter path.
        holder.setStopInfo(pRouteStopWrapper, true);
    }

    @Override
    public void onViewRecycled(@NonNull CViewHolder holder) {
        super.onViewRecycled(holder);
        // Resets the pickup/drop-off icon and reattaches click listeners before the holder is
        // reused for another stop.
        holder.initialize();
    }

    /**
     * Non-static so its listeners can call the adapter's getItem and read the adapter's context,
     * flags and click listener.
     */
    public class CViewHolder extends RecyclerView.ViewHolder {
        public TextView m_pStopName;
        public ImageView m_pStopIcon;
        private TextView m_pStopSeq;
        private ImageView m_pFavBtn;
        public TextView m_pGTFSID;
        public TextView m_pRealTime;
        public ImageView m_pNextBusIcon;
        public LinearLayout m_pLayout;
        public ImageView m_pStopInfoBtn;
        private final ImageView m_pStopScheduleBtn;
        private final ImageView m_pPayAppBtn;
        private final ImageView m_pPickupDropoffIcon;
        private final WebView m_pAlertWebView;

        private final LinearLayout m_pBusAlertIconsLayout;
        private final ImageView m_pBusAlertIconActive;
        private final ImageView m_pBusAlertIconInActive;

        public CViewHolder(View itemView) {
            super(itemView);
            m_pStopName = (TextView) itemView.findViewById(R.id.station_name);
            m_pStopIcon = (ImageView) itemView.findViewById(R.id.station_in_route_stop_icon);

            m_pStopSeq = (TextView) itemView.findViewById(R.id.stop_sequence_in_route);
            m_pFavBtn = (ImageView) itemView.findViewById(R.id.li_station_fav_icon);
            m_pGTFSID = (TextView) itemView.findViewById(R.id.station_code);
            m_pRealTime = (TextView) itemView.findViewById(R.id.time_at_stop);
            m_pNextBusIcon = (ImageView) itemView.findViewById(R.id.next_bus_icon);
            m_pLayout = (LinearLayout) itemView.findViewById(R.id.station_li);
            m_pStopInfoBtn = (ImageView) itemView.findViewById(R.id.stop_info_btn);
            m_pStopScheduleBtn = (ImageView) itemView.findViewById(R.id.stop_schedule_btn);
            m_pPayAppBtn = (ImageView) itemView.findViewById(R.id.pay_app_btn);
            m_pPickupDropoffIcon = (ImageView) itemView.findViewById(R.id.li_pickup_dropoff_icon);
            m_pAlertWebView = (WebView) itemView.findViewById(R.id.stopAlertWebView);

            m_pBusAlertIconsLayout = (LinearLayout) itemView.findViewById(R.id.bus_alert_icons_layout);
            m_pBusAlertIconActive = (ImageView) itemView.findViewById(R.id.bus_alert_icon_active);
            m_pBusAlertIconInActive = (ImageView) itemView.findViewById(R.id.bus_alert_icon_inactive);

            initialize();
        }

        /**
         * Rewrites every view the row shows, since a recycled holder still carries the previous
         * stop's state.
         */
        public void setStopInfo(CRouteStopWrapper pRouteStopWrapper, boolean bCalcArrivalTime) {
            CRouteStop pStop = pRouteStopWrapper.getStop();
            String stopName = pStop.getStationName();
            // With m_bWithNoCity false and description "Center", name "Main St" becomes "Main St,
            // Center"; a null or empty description adds nothing.
            if (!m_bWithNoCity) {
                if (pStop.getStationDescription() != null && !pStop.getStationDescription().isEmpty()) {
                    stopName += ", " + pStop.getStationDescription();
                }
            }

            //add floor num and dock data to the name
            String strStopFloorDockInfo = getFloorAndDocText(pStop);
            // The helper returns an empty string when neither floor nor dock is set, so nothing is
            // appended then.
            if (strStopFloorDockInfo != null && strStopFloorDockInfo.length() > 0)
                stopName += " " + strStopFloorDockInfo;

            m_pStopName.setText( stopName );
            m_pGTFSID.setText(pStop.getGTFSStopIDToDisplay());

            // Locale.US keeps the sequence number in Western digits whatever the device locale is.
            m_pStopSeq.setText(String.format(Locale.US, "%d", pStop.getGTFSSeq()));

            // When alerts are disabled this whole block is skipped and the alert views keep
            // whatever state they already had.
            if (CWhereBusApp.isBusAlertsEnabled(true)) {
                try {
                    m_pBusAlertIconsLayout.setVisibility(View.VISIBLE);
                    // One-element array whose slot is read after getBusAlertID returns, alongside
                    // the boolean it returns; it is also captured by the click listener below.
                    long[] pAlertIDs = new long[1];
                    ArrayList<String> pScheduled = pStop.getNextScheduledTime(1);
                    // The first scheduled time is read as "HH:MM"; anything shorter than five
                    // characters takes the no-alert branch.
                    if (pScheduled != null && pScheduled.size() > 0 && pScheduled.get(0).length() >= 5) {
                        // Converts the time to minutes after midnight, for example "07:45" gives
                        // 7*60+45 = 465. A non-numeric part throws and the catch hides the whole
                        // alert layout.
                        int iBusArriveinMinutes = Integer.parseInt(pScheduled.get(0).substring(0, 2)) * 60 +
                                Integer.parseInt(pScheduled.get(0).substring(3, 5));
                        boolean bActive = CWhereBusApp.getBusAlertID(pStop.getRouteGTFSID(), pStop.getGTFSStopID(),
                                iBusArriveinMinutes, -1, pAlertIDs);
                        // The red/orange bell is shown only for a positive alert ID that is also
                        // flagged active; otherwise the inactive bell is shown.
                        if (pAlertIDs[0] > 0 && bActive) {
                            CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusAlert = CWhereBusApp.getBusAlert(pAlertIDs[0]);
                            // week day bits: Sunday = 0x1 ... Saturday = 0x40
                            if ((pBusAlert.getBusAlertWeekDays() & 0x200) > 0) {
                                int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                                if (day == Calendar.SUNDAY && (pBusAlert.getBusAlertWeekDays() & 0x1) != 0
                                || day == Calendar.MONDAY && (pBusAlert.getBusAlertWeekDays() & 0x2) != 0
                                || day == Calendar.TUESDAY && (pBusAlert.getBusAlertWeekDays() & 0x4) != 0
                                || day == Calendar.WEDNESDAY && (pBusAlert.getBusAlertWeekDays() & 0x8) != 0
                                || day == Calendar.THURSDAY && (pBusAlert.getBusAlertWeekDays() & 0x10) != 0
                                || day == Calendar.FRIDAY && (pBusAlert.getBusAlertWeekDays() & 0x20) != 0
                                || day == Calendar.SATURDAY && (pBusAlert.getBusAlertWeekDays() & 0x40) != 0)
                                    m_pBusAlertIconActive.setImageTintList(ColorStateList.valueOf(m_pContext.getResources().getColor(R.color.reddark)));
                                else
                                    m_pBusAlertIconActive.setImageTintList(ColorStateList.valueOf(m_pContext.getResources().getColor(R.color.orangedark)));
                            } else {
                                m_pBusAlertIconActive.setImageTintList(ColorStateList.valueOf(m_pContext.getResources().getColor(R.color.reddark)));
                            }
                            m_pBusAlertIconInActive.setVisibility(View.GONE);
                            m_pBusAlertIconActive.setVisibility(View.VISIBLE);
                        }
                        else{
                            m_pBusAlertIconActive.setVisibility(View.GONE);
                            m_pBusAlertIconInActive.setVisibility(View.VISIBLE);
                        }
                        // A new listener is set on each bind so it captures this bind's alert ID
                        // and active flag; the stop it passes is looked up from the adapter
                        // position at click time.
                        m_pBusAlertIconsLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                ArrayList<String> pScheduled = pStop.getNextScheduledTime(1);
                                // The schedule is re-read at click time, so a stop that no longer
                                // has a next time ignores the click.
                                if (pScheduled != null && pScheduled.size() > 0 && pScheduled.get(0).length() >= 5
                                && m_pClickListener != null) {
                                    m_pClickListener.BusAlertIconClick(getItem(getAdapterPosition()).getStop(), pAlertIDs[0], bActive);
                                }
                            }
                        });
                    } else {
                        m_pBusAlertIconActive.setVisibility(View.GONE);
                        m_pBusAlertIconInActive.setVisibility(View.VISIBLE);
                        // Clears any listener left from an earlier bind of this holder.
                        m_pBusAlertIconsLayout.setOnClickListener(null);
                    }
                } catch (Exception pE) {
                    // Any failure while building the alert state hides the bell area instead of
                    // showing partial state.
                    m_pBusAlertIconsLayout.setVisibility(View.GONE);
                }
            }

            if (m_bEnableStopsFav){
                // Full star for favourites, outlined star otherwise; both are hidden when
                // favourites are disabled for this list.
                if (pRouteStopWrapper.getStop().isFavorite())
                    m_pFavBtn.setImageResource(R.drawable.ic_shape_star_full);
                else
                    m_pFavBtn.setImageResource(R.drawable.ic_shape_star_border);

                m_pFavBtn.setVisibility(View.VISIBLE);
            }
            else {
                m_pFavBtn.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned across
            // rows.
            if (pStop.getPickUpAllowed() != null && pStop.getDropOffAllowed() != null){
                if (pStop.getPickUpAllowed() && pStop.getDropOffAllowed())
                    m_pPickupDropoffIcon.setVisibility(View.INVISIBLE);
                else if (pStop.getPickUpAllowed()){
                    // Pickup-only stops rotate the arrow to -90 degrees; every other case that is
                    // not both-allowed (drop-off only, or neither) rotates it to 90.
                    m_pPickupDropoffIcon.setVisibility(View.VISIBLE);
                    m_pPickupDropoffIcon.setRotation(-90);
                }
                else {
                    m_pPickupDropoffIcon.setVisibility(View.VISIBLE);
                    m_pPickupDropoffIcon.setRotation(90);
                }
            }
            else{
                m_pPickupDropoffIcon.setVisibility(View.INVISIBLE);
            }

            // Sets a placeholder; setTime below overwrites the text and makes both views visible
            // again.
            if (bCalcArrivalTime) {
                m_pNextBusIcon.setVisibility(View.VISIBLE);
                m_pRealTime.setText("-");
            } else {
                m_pNextBusIcon.setVisibility(View.GONE);
                m_pRealTime.setVisibility(View.GONE);
            }

            // Colour is set on every bind in both branches, so a recycled row never keeps a
            // previous stop's highlight.
            if (m_pNearestStopSeq != null && m_pNearestStopSeq.equals(pStop.getGTFSSeq())) {
                setBackgroundColor(m_pContext.getColor(R.color.map_blue));
            } else {
                setBackgroundColor(m_pContext.getColor(R.color.white_two));
            }

            // A bus distance of zero or more marks the time as real-time and selects the real-time
            // style; a negative distance marks it as planned.
            setTime(pStop.getTimeToDisplay(2),
                    pStop.getBusDistanceFromStop() >= 0);

            // The ad HTML is base64-encoded so loadData does not misread characters such as '#' or
            // '%'. String.getBytes uses UTF-8 on Android, matching the declared charset. The
            // transparent background and software layer let the row colour show through.
            if (pStop.getStopAd() != null){
                m_pAlertWebView.setBackgroundColor(Color.TRANSPARENT);
                m_pAlertWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                final String base64 = android.util.Base64.encodeToString(pStop.getStopAd().getBytes(),
                        android.util.Base64.NO_PADDING);
                m_pAlertWebView.loadData(base64, "text/html; charset=utf-8", "base64");
                m_pAlertWebView.setVisibility(View.VISIBLE);
            }
            else
                m_pAlertWebView.setVisibility(View.GONE);
        }

        /**
         * Combines optional floor and dock into one bracketed suffix: floor "2" and dock "B" give
         * "(" + floor label + " 2 " + dock label + " B)". Either one alone appears without the
         * other, and with neither the result is "".
         */
        private String getFloorAndDocText(CRouteStop pStop) {
            String strOutputString = "";
            String strFloorData = "";
            String strDockData = "";

            if (pStop.getGTFSFloor() != null && pStop.getGTFSFloor().length() > 0){
                strFloorData += m_pContext.getString(R.string.gtfs_floor_colon) + " ";
                strFloorData += pStop.getGTFSFloor();
            }

            if (pStop.getGTFSDock() != null && pStop.getGTFSDock().length() > 0){
                strDockData += m_pContext.getString(R.string.gtfs_dock_colon) + " ";
                strDockData += pStop.getGTFSDock();
            }

            if (strFloorData.length() > 0){
                strOutputString += strFloorData;

                if (strDockData.length() > 0)
                    strOutputString += " " + strDockData;
            }
            else {
                if (strDockData.length() > 0)
                    strOutputString += strDockData;
            }

            // Brackets are added only around non-empty text, so the caller can test for an empty
            // result.
            if (strOutputString.length() > 0)
                return "(" + strOutputString + ")";

            return strOutputString;
        }

        /**
         * Always makes the time and bus icon visible, so it undoes the GONE state set when arrival
         * times are not calculated.
         */
        public void setTime(String newTime, boolean bRealTime) {
            m_pRealTime.setVisibility(View.VISIBLE);
            m_pNextBusIcon.setVisibility(View.VISIBLE);
            m_pRealTime.setText(newTime);
            if (bRealTime) {
                m_pRealTime.setTextAppearance(m_pContext, R.style.ArrivalTimeReal);
            } else {
                m_pRealTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlanned);
            }
            // The click is honoured only while the stop's current bus distance is zero or more,
            // i.e. a bus is being tracked for that stop at click time.
            m_pRealTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The stop is looked up from the adapter position at click time rather than
                    // captured, so after list changes the click still goes to the row's current
                    // stop.
                    if (m_pClickListener != null && getItem(getAdapterPosition()).getStop().getBusDistanceFromStop() >= 0) {
                        m_pClickListener.onShowBusOnMapClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                    }
                }
            });
        }

        public void setBackgroundColor(int colorRes) {
            // Takes a resolved colour int, not a resource ID, despite the parameter name.
            m_pLayout.setBackgroundColor(colorRes);
        }

        /**
         * Runs in the constructor and on every recycle. Listeners are attached only when a click
         * listener was given, and each one returns early on NO_POSITION because the holder may be
         * removed or unbound when the click arrives.
         */
        public  void initialize() {
            // Auto-mirroring is turned off so the rotation applied in setStopInfo sets the arrow
            // direction on its own and is not also flipped in right-to-left layouts.
            m_pPickupDropoffIcon.getDrawable().setAutoMirrored(false);
            m_pPickupDropoffIcon.setVisibility(View.INVISIBLE);

            if (m_pClickListener != null) {
                m_pStopIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        m_pClickListener.onShowStopOnMapClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                    }
                });
                m_pNextBusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // Same tracked-bus check as the time text, so the bus icon does nothing
                        // while the distance is negative.
                        if (getItem(getAdapterPosition()).getStop().getBusDistanceFromStop() >= 0)
                            m_pClickListener.onShowBusOnMapClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                    }
                });
                m_pLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        m_pClickListener.onShowStopOnMapClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                    }
                });
                m_pStopInfoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        m_pClickListener.onStopClick(new CEBLocation(getItem(getAdapterPosition()).getStop()));
                    }
                });
                m_pStopScheduleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        m_pClickListener.onShowStopScheduleClick(new CEBLocation(getItem(getAdapterPosition()).getStop()), itemView);
                    }
                });
                m_pFavBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        m_pClickListener.onFavStopEditClick(new CEBLocation(getItem(getAdapterPosition()).getStop()));
                    }
                });
                m_pPayAppBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // Passes the stop's ride fare alongside its location.
                        m_pClickListener.onShowPaymentApp(new CEBLocation(getItem(getAdapterPosition()).getStop()), getItem(getAdapterPosition()).getStop().getRideFareApp());
                    }
                });
            }
        }
    }

    /**
     * Receives every row action; every method except BusAlertIconClick is given a CEBLocation
     * built from the stop, and the map and schedule callbacks also get the row's view.
     */
    public interface IClickListener {
        void onStopClick(CEBLocation pLocation);
        void onShowBusOnMapClick(CEBLocation pLocation, View pView);
        void onShowStopOnMapClick(CEBLocation pLocation, View pView);
        void onShowStopScheduleClick(CEBLocation pLocation, View pView);
        void onFavStopEditClick(CEBLocation pLocation);
        /**
         * Receives the alert ID and active flag as they were when the row was last bound.
         */
        void BusAlertIconClick(CRouteStop pBusStop, long alertId, boolean bActive);
        void onShowPaymentApp(CEBLocation pLocation, Double fare);
    }
}
