/*
 * Shows a paged list of trip plan cards. Each card has the departure point and time, walking
 * distances, arrival time and total length, plus a nested horizontal list of the plan's legs built
 * by CTripPlanRoutesAdapter. Items are matched by plan id but always treated as changed, and a
 * non-null payload sends the rebind through the payload overload, which redraws the whole card.
 * setPlan reads the context saved when holders are created, so a holder must be created before it
 * is bound. A tap on a card reports its plan, and a tap on a leg reports the plan and the leg;
 * both are looked up by the holder's current position.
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

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlan;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanWrapper;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;

import java.util.List;
import java.util.Locale;

public class CTripPlansAdapter extends PagedListAdapter<CTripPlanWrapper, CTripPlansAdapter.CViewHolder>
{
  /**
   * Receiver of plan and leg taps; it may be null, and taps are then ignored.
   */
  private final IClickListener m_pListener;
  /**
   * Taken from the parent in onCreateViewHolder and read by setPlan for strings and text styles.
   */
  private Context m_pContext;

  /**
   * Two wrappers count as the same item when their plans share an id.
   */
  private static final DiffUtil.ItemCallback<CTripPlanWrapper> PLANS_DIFF_CALLBACK = new DiffUtil.ItemCallback<CTripPlanWrapper>()
  {
    @Override
    public boolean areItemsTheSame(@NonNull CTripPlanWrapper pOldItem, @NonNull CTripPlanWrapper pNewItem)
    {
      return pOldItem.getPlan().getPlanID().equals(pNewItem.getPlan().getPlanID());
    }

    @Override
    public boolean areContentsTheSame(@NonNull CTripPlanWrapper pOldItem, @NonNull CTripPlanWrapper pNewItem)
    {
      // Returning false makes every matched plan count as changed, so refreshed times and
      // distances are always redrawn even when the id stays the same.
      return false;
    }

    @Nullable
    @Override
    public Object getChangePayload(@NonNull CTripPlanWrapper pOldItem, @NonNull CTripPlanWrapper pNewItem)
    {
      // A non-null payload lets RecyclerView rebind the existing holder in place instead of
      // swapping in a new one. The payload's contents are never read.
      return new Bundle();
    }
  };

  public CTripPlansAdapter(IClickListener pListener)
  {
    super(PLANS_DIFF_CALLBACK);

    this.m_pListener = pListener;
  }

  @NonNull
  @Override
  public CViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int pI)
  {
    m_pContext = viewGroup.getContext();
    View view = LayoutInflater.from(m_pContext).inflate(R.layout.li_trip_plan, viewGroup, false);
    return new CViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull CViewHolder viewHolder, int i)
  {
    viewHolder.setPlan(getItem(i).getPlan());
  }

  @Override
  public void onBindViewHolder(@NonNull CViewHolder viewHolder, int i, @NonNull List<Object> payloads)
  {
    // Payloads are ignored, so a partial rebind redraws the whole card just as a full bind does.
    viewHolder.setPlan(getItem(i).getPlan());
  }


  public class CViewHolder extends RecyclerView.ViewHolder
  {
    public RecyclerView m_pRoutesRecyclerview;
    public TextView m_pDepartureTime;
    private final TextView m_pArrivalTime;
    public TextView m_pDepartureTimeLabel;
    public TextView m_pTripLength;
    public CardView m_pPlanCard;
    private final TextView m_pWalkDistance;
    public TextView m_pFirstStation;
    private final TextView m_pWalkToEndDistance;
    public ImageView m_pStopIcon;
    private final ImageView m_pWalkIcon;
    private final ImageView m_pWalkToEndIcon;
    private final LinearLayout m_pArrivalLayout;
    private final LinearLayout m_pWalkLayout;

    public CViewHolder(View itemView)
    {
      super(itemView);
      m_pRoutesRecyclerview = itemView.findViewById(R.id.trip_plan_routes_recyclerview);
      m_pDepartureTime = itemView.findViewById(R.id.trip_plan_departure_time);
      m_pArrivalTime = itemView.findViewById(R.id.trip_plan_arrival_time);
      m_pDepartureTimeLabel = itemView.findViewById(R.id.trip_plan_departure_time_label);
      m_pArrivalLayout = itemView.findViewById(R.id.trip_plan_arrival_layout);
      m_pFirstStation = itemView.findViewById(R.id.trip_plan_first_stop_label);
      m_pTripLength = itemView.findViewById(R.id.trip_plan_length);
      m_pPlanCard = itemView.findViewById(R.id.plan_cardview);
      m_pStopIcon = itemView.findViewById(R.id.trip_plan_stop_icon);
      m_pWalkDistance = itemView.findViewById(R.id.trip_plan_walk_to_start_distance);
      m_pWalkIcon = itemView.findViewById(R.id.trip_plan_walk_to_start_icon);
      m_pWalkLayout = itemView.findViewById(R.id.trip_plan_walk_to_start_layout);
      m_pWalkToEndDistance = itemView.findViewById(R.id.trip_plan_walk_to_end_distance);
      m_pWalkToEndIcon = itemView.findViewById(R.id.trip_plan_walk_to_end_icon);

      // Keeps the nested leg list from taking focus itself.
      m_pRoutesRecyclerview.setFocusable(false);
    }

    public void setPlan(final CTripPlan pPlan)
    {

      CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes[] routes = pPlan.getRoutes();
      // Plans without routes return here, and every view and click listener of this holder stays
      // as it was last set.
      if(routes == null || routes.length == 0)
      {
        return;
      } //if no routes - do nothing

      // Locale.US keeps the digits in ASCII whatever the device locale; the distance fills the
      // distance_meters format string.
      String walkToEndDistance = String.format(Locale.US, m_pContext.getString(R.string.distance_meters),
                                               pPlan.getDistanceToEnd());
      m_pWalkToEndDistance.setText(walkToEndDistance);

      // When the user is already on the bus and the first leg hides its pickup stop, the card
      // names the pickup location and hides the departure time and the walk to start. It uses the
      // bus icon unless the first route has type 2, which gets the train icon.
      if(pPlan.isOnTheBus() && pPlan.getLegs().get(0).shouldHidePickStop())
      {
        m_pFirstStation.setText(pPlan.getPickupLocationName());

        if(routes[0].getRouteType() == 2)
        {
          m_pStopIcon.setImageResource(R.drawable.ic_train);
        }
        else
        {
          m_pStopIcon.setImageResource(R.drawable.ic_bus_vector);
        }

        m_pDepartureTimeLabel.setVisibility(View.INVISIBLE);
        m_pDepartureTime.setVisibility(View.INVISIBLE);
        m_pWalkLayout.setVisibility(View.GONE);
      }
      else
      {
        // These visibilities are set in both branches because a reused holder may still carry the
        // hidden state from an on-the-bus plan.
        m_pWalkLayout.setVisibility(View.VISIBLE);
        m_pDepartureTimeLabel.setVisibility(View.VISIBLE);
        m_pDepartureTime.setVisibility(View.VISIBLE);

        m_pWalkDistance.setText(String.format(Locale.US, m_pContext.getString(R.string.distance_meters),
                                        pPlan.getDistanceToStart()));
        // Builds the departure label, a space, the station name, a space, and the display form of
        // the station's GTFS stop id.
        m_pFirstStation.setText(String.format(Locale.US, "%s %s",
                                                  m_pContext.getString(R.string.trip_plan_departure_stop_label),
                                                  routes[0].getPickUpStationName()
                                                          + " "
                                                          + CGeneralUtils.getGTFSStopIDToDisplay(
                                                                  routes[0].getPickUpStationGTFSID())
                                          ));

        if(routes[0].getRouteType() == 2)
        {
          m_pStopIcon.setImageResource(R.drawable.ic_train);
        }
        else
        {
          m_pStopIcon.setImageResource(R.drawable.ic_station);
        }

        // A real-time pickup time, when present, is shown with the real-time label and style.
        // Otherwise the planned start time is shown with the planned style.
        String departureNextBusTime = pPlan.getPickupNextBusTimeString(0);
        if(departureNextBusTime != null)
        {
          m_pDepartureTimeLabel.setText(R.string.trip_plan_departure_real_time_label);
          m_pDepartureTime.setText(departureNextBusTime);
          m_pDepartureTime.setTextAppearance(m_pContext, R.style.ArrivalTimeRealForTripPlan);
          m_pArrivalLayout.setVisibility(View.VISIBLE);
        }
        else
        {
          m_pDepartureTimeLabel.setText(R.string.trip_plan_departure_time_label);
          m_pDepartureTime.setText(pPlan.getStartTimeString(0));
          m_pDepartureTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlannedForTripPlan);
          m_pArrivalLayout.setVisibility(View.VISIBLE);
        } //else

      } //else

      //if there is only 1 route, and it has real time info - use the real time info for arrival time
      if(routes.length == 1)
      {
        String dropoffNextBusTime = pPlan.getDropOffNextBusTimeString(0);
        if(dropoffNextBusTime != null)
        {
          m_pArrivalTime.setText(dropoffNextBusTime);
          m_pArrivalTime.setTextAppearance(m_pContext, R.style.ArrivalTimeRealForTripPlan);
        }
        else
        {
          // With no real-time drop-off, the planned end minute and planned style are used. This
          // also resets a style left over from an earlier real-time bind.
          m_pArrivalTime.setText(pPlan.getEndMinuteString());
          m_pArrivalTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlannedForTripPlan);
        } //else

      }
      else
      {
        m_pArrivalTime.setText(pPlan.getEndMinuteString());
        m_pArrivalTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlannedForTripPlan);
      } //else

      // The nested adapter is created once per holder and then handed each new plan through
      // updateData, so recycled cards keep their layout manager and adapter.
      if(m_pRoutesRecyclerview.getAdapter() == null)
      {
        CTripPlanRoutesAdapter adapter = new CTripPlanRoutesAdapter(
                pPlan, new CTripPlanRoutesAdapter.IClickListener()
        {
          @Override
          public void onRouteClick(CTripPlanLeg pLeg)
          {
            // The position is read at tap time, so the leg is paired with the plan this holder
            // shows now, even after rebinding. A holder no longer bound to a position reports
            // nothing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if(m_pListener != null)
            {
              m_pListener.onRouteClick(getItem(getAdapterPosition()).getPlan(), pLeg);
            } //if we have a listener
          }
        });
        m_pRoutesRecyclerview.setLayoutManager(new LinearLayoutManager(m_pContext, LinearLayoutManager.HORIZONTAL,
                                                                       false));
        m_pRoutesRecyclerview.setAdapter(adapter);
      }
      else
      {
        ((CTripPlanRoutesAdapter)m_pRoutesRecyclerview.getAdapter()).updateData(pPlan);
      } //else

      // The length is end minute minus start minute; for example, 545 - 480 = 65 minutes is passed
      // to formatDurationFromMinutes.
      m_pTripLength.setText(CGeneralUtils.formatDurationFromMinutes(
              pPlan.getEndMinute() - pPlan.getStartMinute()));

      // The listener is set on every bind, and the plan is looked up by position at tap time. Any
      // exception from the lookup or the receiver is dropped.
      m_pPlanCard.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          try
          {
            if(m_pListener != null)
            {
              m_pListener.onTripPlanSelected(getItem(getAdapterPosition()).getPlan());
            }
          }
          catch (Exception pE) {}
        }
      });
    }

  }


  /**
   * Receiver given at construction; onRouteClick carries the enclosing plan along with the tapped
   * leg.
   */
  public interface IClickListener
  {
    void onTripPlanSelected(CTripPlan pPlan);
    void onRouteClick(CTripPlan pPlan, CTripPlanLeg pLeg);
  }
}
