/*
 * Shows the legs of one trip plan as a row of items. Each item gets a company logo when one is
 * known, and shows the route name either as plain text or, when an alphabetic name exists, inside
 * a card. Every item except the first also shows an arrow. The plan is held by reference and
 * replaced through updateData, which redraws the whole list. A tap on an item passes that item's
 * leg to the listener given at construction.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlan;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;

public class CTripPlanRoutesAdapter extends RecyclerView.Adapter<CTripPlanRoutesAdapter.CViewHolder>
{
  /**
   * Plan whose legs are listed; it may be null, in which case the list has no items.
   */
  private CTripPlan m_pPlan;
  /**
   * Receiver of leg taps; it may be null, and taps are then ignored.
   */
  private IClickListener m_pListener;

  public CTripPlanRoutesAdapter(CTripPlan pPlan, IClickListener pListener)
  {
    this.m_pPlan = pPlan;
    this.m_pListener = pListener;
  }

  @NonNull
  @Override
  public CViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
  {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.li_trip_plan_route, viewGroup, false);
    return new CViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull CViewHolder viewHolder, int i)
  {
    // Only position 0 hides its arrow, so with three legs the arrow shows on the second and third
    // items only.
    boolean isFirst = (i == 0);
    viewHolder.setLeg(m_pPlan.getLegs().get(i), isFirst);
  }

  @Override
  public int getItemCount()
  {
    // A null plan gives zero items, so onBindViewHolder is not reached while there is no plan to
    // read.
    return m_pPlan == null ? 0 : m_pPlan.getLegs().size();
  }

  public void updateData(CTripPlan pPlan)
  {
    m_pPlan = pPlan;
    // The new plan may have a different number of legs, so every row is rebound instead of diffed.
    notifyDataSetChanged();
  }


  /**
   * Holders are reused across legs, so setLeg sets the visibility of each view in both branches
   * instead of relying on layout defaults.
   */
  public class CViewHolder extends RecyclerView.ViewHolder
  {
    public TextView m_pRouteName;
    public ImageView m_pLegCompanyIcon;
    public ImageView m_pArrow;

    private final LinearLayout m_pLinearLayout;
    private final TextView m_pRouteNameCard;
    private final CardView m_pCardLayout;

    public CViewHolder(View itemView)
    {
      super(itemView);
      m_pRouteName = itemView.findViewById(R.id.trip_plan_leg_route_name);
      m_pArrow = itemView.findViewById(R.id.arrow_icon);
      m_pLegCompanyIcon = itemView.findViewById(R.id.trip_plan_leg_company_icon);
      m_pLinearLayout = itemView.findViewById(R.id.trip_plan_leg);
      m_pRouteNameCard = itemView.findViewById(R.id.trip_plan_leg_route_name_card);
      m_pCardLayout = itemView.findViewById(R.id.trip_plan_leg_card);
    }

    public void setLeg(CTripPlanLeg pLeg, boolean isFirst)
    {
      // The listener is replaced on each bind so that a tap reports the leg currently shown, not
      // one from an earlier bind of this holder. Any exception from the receiver is caught and
      // dropped here.
      itemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          try
          {
            if (m_pListener != null)
            {
              m_pListener.onRouteClick(pLeg);
            } //if we have a listener
          }
          catch (Exception pE) { }


        }
      });


      // A null id means there is no logo for this company, and the icon is removed from the layout
      // so no older logo stays visible.
      Integer companyLogoResourceID = ConstAndGlobals.getCompanyLogoResourceID(pLeg.getCompanyID());

      if(companyLogoResourceID != null)
      {
        m_pLegCompanyIcon.setVisibility(View.VISIBLE);
        m_pLegCompanyIcon.setImageResource(companyLogoResourceID);
      }
      else
      {
        m_pLegCompanyIcon.setVisibility(View.GONE);
      }

      // Legs without an alphabetic name show the route name in the plain layout. Otherwise the
      // card shows the alphabetic name and the plain layout is hidden.
      if(pLeg.getAlphaRouteName() == null)
      {
        m_pRouteName.setText(pLeg.getRouteName());
        m_pRouteName.setVisibility(View.VISIBLE);
        m_pLinearLayout.setVisibility(View.VISIBLE);
        m_pCardLayout.setVisibility(View.GONE);
      }
      else
      {
        m_pLinearLayout.setVisibility(View.GONE);
        m_pCardLayout.setVisibility(View.VISIBLE);
        m_pRouteNameCard.setText(pLeg.getAlphaRouteName());
        m_pRouteNameCard.setVisibility(View.VISIBLE);
      }

      if(isFirst)
      {
        m_pArrow.setVisibility(View.GONE);
      }
      else
      {
        m_pArrow.setVisibility(View.VISIBLE);
      } //else
    }
  }


  /**
   * CTripPlansAdapter implements this and adds the enclosing plan before passing the leg on.
   */
  public interface IClickListener
  {
    void onRouteClick(CTripPlanLeg pLeg);
  }
}
