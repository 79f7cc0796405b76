/*
 * Displays trip plans from a paged list, one li_trip_plan_params row per CTripPlanParamsWrapper.
 * Binding unwraps the params, and CViewHolder.setData fills the title, the from/to lines, an
 * optional upcoming trip time, and either a favourite star or a plain plan icon. It then wires
 * clicks that re-read the item by adapter position and pass its params to IClickListener. The
 * context used for strings is taken from the parent in onCreateViewHolder, which runs before any
 * holder is bound.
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
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParamsWrapper;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CRecentTripPlansAdapter extends PagedListAdapter<CTripPlanParamsWrapper, CRecentTripPlansAdapter.CViewHolder> {
    private final IClickListener m_pListener;
    /**
     * Fixed at construction. True shows a clickable favourite star on each row, and false shows
     * the plan icon instead.
     */
    private boolean m_bEnableFavBtn;
    private Context m_pContext;

    /**
     * Items match by their params ID, and contents never count as equal, so every matching item is
     * rebound. The empty Bundle payload marks it as a partial change.
     */
    private static final DiffUtil.ItemCallback<CTripPlanParamsWrapper> DIFF_CALLBACK = new DiffUtil.ItemCallback<CTripPlanParamsWrapper>() {
        @Override
        public boolean areItemsTheSame(@NonNull CTripPlanParamsWrapper pOldItem, @NonNull CTripPlanParamsWrapper pNewItem) {
            return pOldItem.getParams().getID().equals(pNewItem.getParams().getID());
        }
        @Override
        public boolean areContentsTheSame(@NonNull CTripPlanParamsWrapper pOldItem, @NonNull CTripPlanParamsWrapper pNewItem) {
            return false;
        }
        @Nullable
        @Override
        public Object getChangePayload(@NonNull CTripPlanParamsWrapper pOldItem, @NonNull CTripPlanParamsWrapper pNewItem) {
            return new Bundle();
        }
    };

    public CRecentTripPlansAdapter(boolean bEnableFavBtn, IClickListener listener) {
        super(DIFF_CALLBACK);
        m_pListener = listener;
        m_bEnableFavBtn = bEnableFavBtn;
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup pParent, int viewType) {
        // The context is kept from the parent here because the constructor receives none. setData
        // reads its strings through it.
        m_pContext = pParent.getContext();
        LayoutInflater pInflater = LayoutInflater.from(pParent.getContext());
        View pView = pInflater.inflate(R.layout.li_trip_plan_params, pParent, false);
        return new CViewHolder(pView);
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position, @NonNull List<Object> payloads) {
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position) {
        CTripPlanParams pParams = getItem(position).getParams();
        holder.setData(pParams);
    }

    public class CViewHolder extends RecyclerView.ViewHolder {
        public TextView m_pTitle;
        public TextView m_pFromText;
        public TextView m_pToText;
        private LinearLayout m_pTripLayout;
        private LinearLayout m_pFromLayout;
        private ImageView m_pFavIcon;
        private final LinearLayout m_pTripTimeLayout;
        private final TextView m_pTripTimeLabel;
        private final ImageView m_pPlanIcone;
        public TextView fromLabel;

        public CViewHolder(@NonNull View pView) {
            super(pView);
            m_pTitle = pView.findViewById(R.id.trip_title);
            m_pFromText = pView.findViewById(R.id.trip_from);
            m_pToText = pView.findViewById(R.id.trip_to);
            m_pTripLayout = pView.findViewById(R.id.trip_layout);
            m_pFromLayout = pView.findViewById(R.id.trip_from_layout);
            m_pFavIcon = pView.findViewById(R.id.trip_fav_icon);
            m_pTripTimeLayout = pView.findViewById(R.id.trip_time_layout);
            m_pTripTimeLabel = pView.findViewById(R.id.trip_time_label);
            m_pPlanIcone = pView.findViewById(R.id.recent_trip_plan_icon);
        }

        public void setData(CTripPlanParams pData) {
            // The title row is hidden when the title is null or empty.
            if (pData.getTripPlanTitle() != null && !pData.getTripPlanTitle().isEmpty()) {
                    m_pTitle.setText(pData.getTripPlanTitle());
                    m_pTitle.setVisibility(View.VISIBLE);
            }
            else
                m_pTitle.setVisibility(View.GONE);

            // The from line joins label and name with ": ". For example, label "From" and name
            // "Haifa" give "From: Haifa". The to label below is trimmed before joining.
            m_pFromText.setText(String.format(Locale.US, "%s: %s", m_pContext.getResources().getString(R.string.trip_plan_from_label), pData.getNameFrom()));

            m_pToText.setText(String.format(Locale.US, "%s: %s", m_pContext.getResources().getString(R.string.trip_plan_to_label).trim(), pData.getNameTo()));

            // The trip time is shown only when the start time and type are both set and the start
            // time is later than now. A past or current start hides the row. Type 1 picks the
            // arrival label and any other value picks the departure label, followed by a space and
            // the formatted time.
            if (pData.getStartTime() == null || pData.getDepartureArrivalType() == null || pData.getStartTime().getTime() <= Calendar.getInstance().getTimeInMillis())
                m_pTripTimeLayout.setVisibility(View.GONE);
            else {
                String sTripTime = "";
                if (pData.getDepartureArrivalType() == 1)
                    sTripTime += m_pContext.getString(R.string.trip_plan_list_arrival_label);
                else
                    sTripTime += m_pContext.getString(R.string.trip_plan_list_departure_label);

                sTripTime += " " + CGeneralUtils.formatArrivalDepartureTimeLabel(pData.getStartTime());

                m_pTripTimeLayout.setVisibility(View.VISIBLE);
                m_pTripTimeLabel.setText(sTripTime);
            }

            // The favourite flag applies to the whole adapter. The star image follows
            // getIsFavorite, with null treated as not a favourite.
            if (CRecentTripPlansAdapter.this.m_bEnableFavBtn) {
                m_pPlanIcone.setVisibility(View.GONE);
                m_pFavIcon.setVisibility(View.VISIBLE);
                if (pData.getIsFavorite() != null && pData.getIsFavorite())
                    m_pFavIcon.setImageResource(R.drawable.ic_shape_star_full);
                else
                    m_pFavIcon.setImageResource(R.drawable.ic_shape_star_border);
                m_pFavIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at click time, so the callback gets the item
                        // currently in this row.
                        if (m_pListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                            m_pListener.onFavBtnClick(getItem(getAdapterPosition()).getParams());
                    }
                });
            }
            else {
                m_pFavIcon.setVisibility(View.GONE);
                m_pPlanIcone.setVisibility(View.VISIBLE);
            }
            m_pTripLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int nPosition = getAdapterPosition();
                    if (m_pListener != null && nPosition != RecyclerView.NO_POSITION)
                        m_pListener.onTripPlanParamsClick(getItem(nPosition).getParams());
                }
            });
        }
    }

    /**
     * Callbacks receive the unwrapped CTripPlanParams, not the wrapper.
     */
    public interface IClickListener {
        void onTripPlanParamsClick(CTripPlanParams pParams);
        void onFavBtnClick(CTripPlanParams pParams);
    }
}
