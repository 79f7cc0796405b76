/*
 * Binds each leg of a paged trip plan into one card row. A row shows the walk before and after the
 * leg, the vehicle and route name, the operator logo, pickup and drop-off stops with floor and
 * dock, planned or real-time times, service frequency, bus-alert icons and an expandable list of
 * the stops in between. The adapter creates CViewHolder rows, and setLeg fills every view from a
 * CTripPlanLeg. It also wires click handlers that look up the leg at the row's current adapter
 * position and pass it to the optional IClickListener. Each holder keeps its own expanded flag:
 * setLeg reads it to restore the stops list, toggleStopsList flips it, and recycling clears it.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLegWrapper;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;

import java.util.List;
import java.util.Locale;

/**
 * Paged adapter whose items are CTripPlanLegWrapper objects; every bind unwraps the wrapper with
 * getLeg and works only on the leg.
 */
public class CTripPlanDetailsAdapter extends PagedListAdapter<CTripPlanLegWrapper, CTripPlanDetailsAdapter.CViewHolder> {

    /**
     * Context used for layout managers, string lookups and text appearances inside the holders, so
     * it must be set before any row is created.
     */
    public Context m_pContext;
    /**
     * Receiver for every click on a row; it may be null, and each click path checks for null
     * before calling it, so clicks then do nothing.
     */
    private final IClickListener m_pListener;

    /**
     * The diff callback passed to super decides how list updates map onto existing rows.
     */
    public CTripPlanDetailsAdapter(Context pContext, @Nullable IClickListener pListener) {
        super(PLANS_DIFF_CALLBACK);
        m_pContext = pContext;
        m_pListener = pListener;
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so that RecyclerView can attach the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_trip_plan_leg, parent, false);
        return new CViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position) {
        // The full bind runs setLeg, which resets every view, so a rebound holder shows no
        // leftovers from its previous leg.
        holder.setLeg(getItem(position).getLeg(), position);
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are ignored and the row is fully rebound, so the payload from the diff callback
        // has no effect on what is drawn.
        holder.setLeg(getItem(position).getLeg(), position);
    }

    @Override
    public void onViewRecycled(@NonNull CViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the expanded flag so that a holder reused for another leg starts with its stops
        // list collapsed.
        holder.initialize();
    }

    /**
     * Treats any old and new item as the same item whose contents changed, so each submitted list
     * rebinds every row in place rather than running add or remove animations.
     */
    private static final DiffUtil.ItemCallback<CTripPlanLegWrapper> PLANS_DIFF_CALLBACK =
            new DiffUtil.ItemCallback<CTripPlanLegWrapper>() {
                @Override
                public boolean areItemsTheSame(
                        @NonNull CTripPlanLegWrapper oldPlan, @NonNull CTripPlanLegWrapper newPlan) {
                    // Returning true for any pair makes DiffUtil match items by position only.
                    return true;
                }
                @Override
                public boolean areContentsTheSame(
                        @NonNull CTripPlanLegWrapper oldPlan,
                        @NonNull CTripPlanLegWrapper newPlan) {
                    // Returning false for any pair marks every matched row as changed, which
                    // forces onBindViewHolder for each of them.
                    return false;
                }

                @Nullable
                @Override
                public Object getChangePayload(@NonNull CTripPlanLegWrapper oldItem, @NonNull CTripPlanLegWrapper newItem) {
                    // The empty Bundle is non-null, so RecyclerView delivers a change with a
                    // payload rather than a full change; the payload overload then rebinds the
                    // whole row anyway.
                    Bundle diff = new Bundle();
                    return diff;
                }
            };

    /**
     * Callbacks from a leg row; the View arguments receive the whole row view, not the tapped
     * child.
     */
    public interface IClickListener {
        void onFirstStopClick(CTripPlanLeg pLeg, View pInfoIconView);
        void onLastStopClick(CTripPlanLeg pLeg, View pInfoIconView);
        void onOriginClick(CTripPlanLeg pLeg, View pInfoIconView);
        void onDestClick(CTripPlanLeg pLeg, View pInfoIconView);
        void onRouteClick(CTripPlanLeg pLeg, View pInfoIconView);
        /**
         * Called only when the tapped pickup time holds real-time data.
         */
        void onPickupRealTimeClick(CTripPlanLeg pLeg);
        void onDropoffRealTimeClick(CTripPlanLeg pLeg);
        /**
         * Receives the start and end points of a walking segment for opening a navigation app.
         */
        void onShowNavApp(CEBLocation pOriginLoc, CEBLocation pDestLoc);
        void onShowPaymentApp(CTripPlanLeg pLeg);
        /**
         * Receives the stop, the scheduled minute, the alert ID and the active state as they were
         * read when the row was last bound.
         */
        void onBusAlertIconClick(CTripPlanLeg pLeg, CTripPlanLeg.CLegStop pLegStop,  Integer scheduledTime, long alertID, boolean bActive);
    }

    /**
     * Inner class, so it reads the adapter's context and listener and calls getItem directly.
     */
    public class CViewHolder extends RecyclerView.ViewHolder {
        private ImageView m_pVehicleIcon;
        private final ImageView m_pCompanyLogo;
        private TextView m_pDepartureStopName;
        private TextView m_pDepartureTime;
        private TextView m_pRouteName;
        private TextView m_pDropOffStopName;
        private TextView m_pStopsCount;
        private final ImageView m_pStopsExpandBtn;
        private final ImageView m_pStopsCollapeBtn;
        private TextView m_pDropOffTime;
        private RecyclerView m_pStopsRecyclerview;

        /**
         * True while the intermediate stops list is expanded; it survives rebinds of this holder
         * and is cleared only by initialize.
         */
        private boolean m_bListVisible;
        private final CardView m_pLegDetailsCardView;
        private final CardView m_pWalkingFirstLegCardView;
        private final CardView m_pWalkingLastLegCardView;
        private final TextView m_pWalkingLegStopText;
        private final TextView m_pWalkingLegDistanceText;
        private final ImageView m_pWalkingFirstLegFlag;
        private final TextView m_pWalkingLastLegDistanceText;
        private final ImageView m_pWalkingLastLegFlag;
        private final ImageView m_pWalkingToStopNavBtn;
        private final ImageView m_pWalkingFromStopNavBtn;
        private final ImageView m_pPayAppBtn;
        private final LinearLayout m_pBusAlertIconsLayoutFrom;
        private final ImageView m_pBusAlertIconActiveFrom;
        private final ImageView m_pBusAlertIconInActiveFrom;
        private final LinearLayout m_pBusAlertIconsLayoutTo;
        private final ImageView m_pBusAlertIconActiveTo;
        private final ImageView m_pBusAlertIconInActiveTo;
        private TextView m_pFrequency;
        private ImageView dotsIcon;


        /**
         * Looks up every child view once so that setLeg only sets content and listeners.
         */
        public CViewHolder(@NonNull View view) {
            super(view);

            m_pVehicleIcon =  view.findViewById(R.id.vehicle_icon);
            m_pCompanyLogo =  view.findViewById(R.id.company_logo);
            m_pDepartureStopName =  view.findViewById(R.id.departure_stop_name);
            m_pFrequency = view.findViewById(R.id.frequency);
            m_pDepartureTime =  view.findViewById(R.id.departure_time);

            m_pRouteName =  view.findViewById(R.id.route_name);
            m_pDropOffStopName =  view.findViewById(R.id.dropoff_stop_name);

            m_pStopsCount =  view.findViewById(R.id.num_of_stops);
            m_pStopsExpandBtn =  view.findViewById(R.id.num_of_stops_expand);
            m_pStopsCollapeBtn =  view.findViewById(R.id.num_of_stops_collapse);
            m_pStopsRecyclerview =  view.findViewById(R.id.stops_recyclerview);
            m_pDropOffTime = view.findViewById(R.id.leg_arrival);


            // The stops list needs its own layout manager before any adapter is set on it in
            // setLeg.
            m_pStopsRecyclerview.setLayoutManager(new LinearLayoutManager(m_pContext));

            m_pLegDetailsCardView = view.findViewById(R.id.leg_details_cardView);
            m_pWalkingFirstLegCardView = view.findViewById(R.id.walking_first_leg_cardview);
            m_pWalkingLastLegCardView = view.findViewById(R.id.walking_last_leg_cardview);
            m_pWalkingLegStopText = view.findViewById(R.id.walking_leg_stop);
            m_pWalkingLegDistanceText = view.findViewById(R.id.walking_leg_distance);
            m_pWalkingFirstLegFlag = view.findViewById(R.id.walking_first_leg_flag);
            m_pWalkingLastLegDistanceText = view.findViewById(R.id.walking_last_leg_distance);
            m_pWalkingLastLegFlag = view.findViewById(R.id.walking_last_leg_flag);
            m_pWalkingToStopNavBtn = view.findViewById(R.id.walking_to_stop_use_nav_app);
            m_pWalkingFromStopNavBtn = view.findViewById(R.id.walking_from_stop_use_nav_app);
            m_pPayAppBtn = view.findViewById(R.id.pay_app_btn);

            m_pBusAlertIconsLayoutFrom = view.findViewById(R.id.bus_alert_icons_layout);  // to add Bus Alert onClick
            m_pBusAlertIconActiveFrom = view.findViewById(R.id.bus_alert_icon_active);
            m_pBusAlertIconInActiveFrom = view.findViewById(R.id.bus_alert_icon_inactive);
            m_pBusAlertIconsLayoutTo = view.findViewById(R.id.bus_alert_icons_layout_dest);  // to add Bus Alert onClick
            m_pBusAlertIconActiveTo = view.findViewById(R.id.bus_alert_icon_active_dest);
            m_pBusAlertIconInActiveTo = view.findViewById(R.id.bus_alert_icon_inactive_dest);


            // Starts a new holder collapsed, the same state that recycling restores.
            initialize();
        }

        private void initialize() {
            m_bListVisible = false;
        }


        /**
         * Sets every view of the row from pLeg; position is used only to show the start flag on
         * the first row.
         */
        public void setLeg(CTripPlanLeg pLeg, int position){
            // The walk to the pickup stop is shown only when the rider is not already on the bus
            // and the walking distance is a positive number; null or zero hides it.
            if (pLeg.isOnTheBus() || pLeg.getWalkingDistance() == null || pLeg.getWalkingDistance() <= 0) {
                m_pWalkingFirstLegCardView.setVisibility(View.GONE);
            } else {
                m_pWalkingFirstLegCardView.setVisibility(View.VISIBLE);
                m_pWalkingFirstLegCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handlers read the leg at the current adapter position instead of
                        // capturing pLeg, so they act on whatever item the row shows now;
                        // NO_POSITION means the row is being removed or is not yet laid out.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if (m_pListener != null) {
                            m_pListener.onOriginClick(getItem(getAdapterPosition()).getLeg(), itemView);
                        }
                    }
                });
                m_pWalkingToStopNavBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if (m_pListener != null) {
                            CTripPlanLeg pCurrLeg = getItem(getAdapterPosition()).getLeg();
                            // The walk starts at the leg's origin when one exists and at its
                            // walking-from coordinates otherwise, and it ends at the pickup stop.
                            m_pListener.onShowNavApp(pCurrLeg.getOrigin() != null ? pCurrLeg.getOrigin() : pCurrLeg.getWalkingFromCoords(), new CEBLocation(pCurrLeg.getPickupStop()));
                        }
                    }
                });
                m_pWalkingLegStopText.setText(pLeg.getPickUpStationName());
                m_pWalkingLegDistanceText.setText(CGeneralUtils.formatDistance(pLeg.getWalkingDistance()));
                // Only the first row of the plan gets the start flag on its walk-in card.
                if (position == 0) {
                    m_pWalkingFirstLegFlag.setVisibility(View.VISIBLE);
                } else {
                    m_pWalkingFirstLegFlag.setVisibility(View.GONE);
                }
            }

            // The walk after drop-off is shown only for a positive distance to the next stop; null
            // or zero hides the card.
            if (pLeg.getWalkingDistanceToNextStop() == null || pLeg.getWalkingDistanceToNextStop() <= 0) {
                m_pWalkingLastLegCardView.setVisibility(View.GONE);
            } else {
                m_pWalkingLastLegCardView.setVisibility(View.VISIBLE);
                m_pWalkingLastLegCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if (m_pListener != null) {
                            m_pListener.onDestClick(getItem(getAdapterPosition()).getLeg(), itemView);
                        }
                    }
                });
                m_pWalkingFromStopNavBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if (m_pListener != null) {
                            CTripPlanLeg pCurrLeg = getItem(getAdapterPosition()).getLeg();
                            // The walk runs from the drop-off stop to the leg's destination.
                            m_pListener.onShowNavApp(new CEBLocation(pCurrLeg.getDropoffStop()), pCurrLeg.getDest());
                        }
                    }
                });
                m_pWalkingLastLegDistanceText.setText(CGeneralUtils.formatDistance(pLeg.getWalkingDistanceToNextStop()));
                // Unlike the first flag, the end flag is shown on any row that has a walk after
                // drop-off.
                m_pWalkingLastLegFlag.setVisibility(View.VISIBLE);
            }



            // Listeners on the main card and pay button are set on every bind because they do not
            // depend on the leg's contents.
            m_pLegDetailsCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (m_pListener != null) {
                        m_pListener.onRouteClick(getItem(getAdapterPosition()).getLeg(), itemView);
                    }
                }
            });

            m_pPayAppBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (m_pListener != null) {
                        m_pListener.onShowPaymentApp(getItem(getAdapterPosition()).getLeg());
                    }
                }
            });

            // Any route type other than 2 gets the bus icon.
            if (pLeg.getRouteType() == 2) // Train
                m_pVehicleIcon.setImageResource(R.drawable.ic_train);
            else
                m_pVehicleIcon.setImageResource(R.drawable.ic_bus);

            m_pRouteName.setText(m_pContext.getString(R.string.route_name_label) + " " + pLeg.getRouteName());

            // A null resource ID means the company has no logo; INVISIBLE rather than GONE keeps
            // the logo's space in the layout.
            Integer iAgencyLogoResID =  ConstAndGlobals.getCompanyLogoResourceID(pLeg.getCompanyID());
            if (iAgencyLogoResID != null) {
                m_pCompanyLogo.setVisibility(View.VISIBLE);
                m_pCompanyLogo.setImageResource(iAgencyLogoResID);
            }
            else
                m_pCompanyLogo.setVisibility(View.INVISIBLE);

            // An empty floor-and-dock text leaves the stop name on one line; otherwise the
            // bracketed text goes on a second line under the name and stop ID.
            String floorAndDocText = getFloorAndDocText(pLeg, true);
            if (floorAndDocText == null || floorAndDocText.length() <= 0)
                m_pDepartureStopName.setText(pLeg.getPickUpStationName() + " " + CGeneralUtils.getGTFSStopIDToDisplay(pLeg.getPickUpStopGTFSID()));
            else
                m_pDepartureStopName.setText(pLeg.getPickUpStationName() + " " + CGeneralUtils.getGTFSStopIDToDisplay(pLeg.getPickUpStopGTFSID()) + "\n" + floorAndDocText);

            m_pDepartureStopName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (m_pListener != null) {
                        m_pListener.onFirstStopClick(getItem(getAdapterPosition()).getLeg(), itemView);
                    }
                }
            });

            // The frequency is shown only for values under 60; for example, 15 is formatted into
            // the frequency label, while 60 or null hides the view.
            if (pLeg.getServiceFrequency() == null || pLeg.getServiceFrequency() >= 60)
                m_pFrequency.setVisibility(View.GONE);
            else {
                m_pFrequency.setText(String.format(Locale.US, m_pContext.getString(R.string.route_frequency_label), pLeg.getServiceFrequency()));
                m_pFrequency.setVisibility(View.VISIBLE);
            }

            // Both alert layouts are hidden first so that a row bound with alerts disabled never
            // keeps icons from an earlier leg.
            m_pBusAlertIconsLayoutFrom.setVisibility(View.GONE);
            m_pBusAlertIconsLayoutTo.setVisibility(View.GONE);
            // If either setBusAlertIcons call throws, for example on a missing stop, both alert
            // layouts are hidden together rather than showing one side.
            if (CWhereBusApp.isBusAlertsEnabled(true)) {
                try {
                    m_pBusAlertIconsLayoutFrom.setVisibility(View.VISIBLE);
                    m_pBusAlertIconsLayoutTo.setVisibility(View.VISIBLE);
                    setBusAlertIcons(pLeg, pLeg.getPickupStop(), pLeg.getStartMinute(), m_pBusAlertIconsLayoutFrom, m_pBusAlertIconActiveFrom, m_pBusAlertIconInActiveFrom);
                    setBusAlertIcons(pLeg, pLeg.getDropoffStop(), pLeg.getEndMinute(), m_pBusAlertIconsLayoutTo, m_pBusAlertIconActiveTo, m_pBusAlertIconInActiveTo);
                } catch (Exception e) {
                    m_pBusAlertIconsLayoutFrom.setVisibility(View.GONE);
                    m_pBusAlertIconsLayoutTo.setVisibility(View.GONE);
                }
            }

            // When the rider is on the bus, the pickup text comes from getPickupTimeToDisplay; the
            // style only marks whether real-time data exists.
            if (pLeg.isOnTheBus()) {
                m_pDepartureTime.setText(pLeg.getPickupTimeToDisplay(1));
                if (pLeg.getPickupNextBusTime() != null)
                    m_pDepartureTime.setTextAppearance(m_pContext, R.style.ArrivalTimeReal);
                else
                    m_pDepartureTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlanned);
            }
            else {
                // Before boarding, a real-time next-bus time takes priority; otherwise the planned
                // start minute is formatted together with its STD value.
                if (pLeg.getPickupNextBusTime() != null) {
                    m_pDepartureTime.setText(CGeneralUtils.formatSingleNextBusTime(pLeg.getPickupNextBusTime(), true));
                    m_pDepartureTime.setTextAppearance(m_pContext, R.style.ArrivalTimeReal);
                }
                else {
                    m_pDepartureTime.setText(CGeneralUtils.formatPickupDropoffTime(pLeg.getStartMinute(), pLeg.getStartMinuteSTD()));
                    m_pDepartureTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlanned);
                }
            }

            m_pDepartureTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The real-time check runs on the leg at click time, so tapping a planned time
                    // does nothing.
                    if ((getItem(getAdapterPosition()).getLeg().getPickupNextBusTime() != null) && (m_pListener != null)) {
                        m_pListener.onPickupRealTimeClick(getItem(getAdapterPosition()).getLeg());
                    }
                }
            });

            // Same rule as the pickup time: a real-time value wins, otherwise the planned end
            // minute and its STD value are shown.
            if (pLeg.getDropoffNextBusTime() != null) {
                m_pDropOffTime.setText(CGeneralUtils.formatSingleNextBusTime(pLeg.getDropoffNextBusTime(), true));
                m_pDropOffTime.setTextAppearance(m_pContext, R.style.ArrivalTimeReal);
            }
            else {
                m_pDropOffTime.setText(CGeneralUtils.formatPickupDropoffTime(pLeg.getEndMinute(), pLeg.getEndMinuteSTD()));
                m_pDropOffTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlanned);
            }

            m_pDropOffTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if ((getItem(getAdapterPosition()).getLeg().getDropoffNextBusTime() != null) && (m_pListener != null)) {
                        m_pListener.onDropoffRealTimeClick(getItem(getAdapterPosition()).getLeg());
                    }
                }
            });

            // Built the same way as the pickup name, using the drop-off floor and dock.
            String dropOffFloorAndDocText = getFloorAndDocText(pLeg, false);
            if (dropOffFloorAndDocText == null || dropOffFloorAndDocText.length() <= 0)
                m_pDropOffStopName.setText(pLeg.getDropOffStationName() + " " + CGeneralUtils.getGTFSStopIDToDisplay(pLeg.getDropOffStopGTFSID()));
            else
                m_pDropOffStopName.setText(pLeg.getDropOffStationName() + " " + CGeneralUtils.getGTFSStopIDToDisplay(pLeg.getDropOffStopGTFSID()) + "\n" + dropOffFloorAndDocText);

            m_pDropOffStopName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (m_pListener != null) {
                        m_pListener.onLastStopClick(getItem(getAdapterPosition()).getLeg(), itemView);
                    }
                }
            });

            // The list is hidden when the sequence gap is at most 1 or no stop names exist; for
            // example, drop-off sequence 5 and pickup sequence 4 give a gap of 1, so there is
            // nothing to expand.
            if (((pLeg.getDropOffStationSeq() - pLeg.getPickUpStationSeq()) <= 1) || (pLeg.getLegStops() == null) || (pLeg.getLegStops().size() <= 0)) {
                m_pStopsRecyclerview.setVisibility(View.GONE);
                m_pStopsCollapeBtn.setVisibility(View.INVISIBLE);
                m_pStopsExpandBtn.setVisibility(View.GONE);
                m_pStopsCount.setOnClickListener(null);
                m_bListVisible = false;

                // A gap of exactly 1 with stop data shows the one-stop label without an expand
                // control; a gap of 0 or no stop data hides the count.
                if (((pLeg.getDropOffStationSeq() - pLeg.getPickUpStationSeq()) == 1) && (pLeg.getLegStops() != null) && (pLeg.getLegStops().size() > 0)){
                    m_pStopsCount.setVisibility(View.VISIBLE);
                    m_pStopsCount.setText(R.string.one_stop);
                }
                else
                    m_pStopsCount.setVisibility(View.GONE);
            }
            else {
                // The collapse button follows the saved flag so that a rebound, already expanded
                // row keeps its collapse control.
                m_pStopsCollapeBtn.setVisibility(m_bListVisible ? View.VISIBLE : View.INVISIBLE);

                m_pStopsCollapeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        toggleStopsList(getItem(getAdapterPosition()).getLeg());
                    }
                });

                m_pStopsCount.setVisibility(View.VISIBLE);
                // The shown count is the sequence difference; for example, pickup sequence 3 and
                // drop-off sequence 7 show 4.
                m_pStopsCount.setText(String.format(Locale.US, m_pContext.getString(R.string.stops_count_lebel), pLeg.getDropOffStationSeq() - pLeg.getPickUpStationSeq()));
                m_pStopsExpandBtn.setVisibility(View.VISIBLE);
                // The chevron points up while expanded and down while collapsed, matching what
                // toggleStopsList sets.
                m_pStopsExpandBtn.setImageResource(m_bListVisible ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
                m_pStopsExpandBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        toggleStopsList(getItem(getAdapterPosition()).getLeg());
                    }
                });

                m_pStopsCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        toggleStopsList(getItem(getAdapterPosition()).getLeg());
                    }
                });

                // A fresh list adapter is set on every bind in this branch; toggleStopsList
                // depends on it being a StringListAdapter when it casts getAdapter.
                StringListAdapter adapter = new StringListAdapter(pLeg.getAllStopsNames());
                m_pStopsRecyclerview.setAdapter(adapter);
            }

            // When the flag is true the list keeps its current visibility, so an expanded row
            // stays open across rebinds of the same holder.
            if (!m_bListVisible)
                m_pStopsRecyclerview.setVisibility(View.GONE);
        }

        /**
         * Builds the floor and dock text for the pickup or drop-off side; it returns an empty
         * string when neither value is present, never null.
         */
        private String getFloorAndDocText(CTripPlanLeg pLeg, boolean bIsPickup) {
            String floorAndDocText = "";
            String legFloor;
            String legDoc;
            if (bIsPickup) {
                legFloor = pLeg.getPickupFloor();
                legDoc = pLeg.getPickupDock();
            }
            else {
                legFloor = pLeg.getDropOffFloor();
                legDoc = pLeg.getDropOffDock();
            }

            String floorText = "";
            String docText = "";
            if (legFloor != null && legFloor.length() > 0) {
                floorText = m_pContext.getString(R.string.gtfs_floor_colon) + " ";
                floorText += legFloor;
            }

            if (legDoc != null && legDoc.length() > 0) {
                docText = m_pContext.getString(R.string.gtfs_dock_colon) + " ";
                docText += legDoc;
            }
            // With both values the floor comes first, separated by a space; with only one value,
            // only that part is used.
            if (floorText.length() > 0) {
                floorAndDocText += floorText;
                if (docText.length() > 0)
                    floorAndDocText += " " + docText;
            }
            else if (docText.length() > 0)
                floorAndDocText += docText;

            // Brackets are added only around non-empty text; for example, floor "2" and dock "B"
            // give "(" + floor label + " 2 " + dock label + " B)".
            if (floorAndDocText.length() > 0) {
                floorAndDocText = "(" + floorAndDocText + ")";
            }
            return floorAndDocText;
        }

        /**
         * Shows the active or inactive alert icon for one stop of the leg and sets the click
         * handler for the whole icon layout.
         */
        private void setBusAlertIcons(CTripPlanLeg pLeg, CTripPlanLeg.CLegStop pLegStop, Integer scheduledTime, LinearLayout layout, ImageView activeIcon, ImageView inactiveIcon) {
            // One-element array used as an output slot that getBusAlertID fills with the alert ID.
            long[] pAlertIDs = new long[1];
            boolean bActive = CWhereBusApp.getBusAlertID(pLeg.getRouteGTFSID(), pLegStop.getGTFSStopID(), scheduledTime, pLegStop.getStopTimesDayOffset(), pAlertIDs);
            // The active icon needs both a positive alert ID and a true return; a zero or negative
            // ID shows the inactive icon even when the call returns true.
            if ((pAlertIDs[0] <= 0) || !bActive) {
                activeIcon.setVisibility(View.GONE);
                inactiveIcon.setVisibility(View.VISIBLE);
            }
            else {
                activeIcon.setVisibility(View.VISIBLE);
                inactiveIcon.setVisibility(View.GONE);
            }
            // This handler captures pLeg, the stop, the alert ID and the active state from this
            // bind instead of reading the current adapter position, and any exception the listener
            // throws is caught and ignored.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if ((m_pListener != null) && (pLeg != null))
                            m_pListener.onBusAlertIconClick(pLeg, pLegStop, scheduledTime, pAlertIDs[0], bActive);
                    } catch (Exception exp) {

                    }
                }
            });
        }

        /**
         * Flips the expanded state and updates the list, the collapse button and the chevron
         * together so they never disagree.
         */
        private void toggleStopsList(CTripPlanLeg pCurrLeg) {
            if (m_bListVisible) { // Collapse
                m_pStopsRecyclerview.setVisibility(View.GONE);
                m_pStopsCollapeBtn.setVisibility(View.INVISIBLE);
                m_pStopsExpandBtn.setImageResource(R.drawable.ic_chevron_down);
                m_bListVisible = false;
            }
            else { // Expand
                m_pStopsRecyclerview.setVisibility(View.VISIBLE);
                // Expanding reloads the names from the leg being clicked; the cast holds because
                // the expand controls are only wired after a StringListAdapter has been set.
                StringListAdapter adapter = (StringListAdapter)m_pStopsRecyclerview.getAdapter();
                adapter.refreshList(pCurrLeg.getAllStopsNames());
                m_pStopsCollapeBtn.setVisibility(View.VISIBLE);
                m_pStopsExpandBtn.setImageResource(R.drawable.ic_chevron_up);
                m_bListVisible = true;
            }
        }
    }
}
