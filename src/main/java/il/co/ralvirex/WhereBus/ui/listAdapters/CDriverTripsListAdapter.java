/*
 * Pages a driver's past trips into a RecyclerView, one row per CDriverTripWrapper showing date,
 * start and end time, duration and distance, with selected trips tinted. Items are matched by trip
 * ID, and because contents are never reported equal, every matching item is rebound whenever a new
 * paged list is diffed, so selection changes show. Rows with a non-empty distance forward clicks
 * to the IClickListener. The Context used for colours is captured when the adapter attaches to its
 * RecyclerView.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CDriverTrip;
import il.co.ralvirex.WhereBus.domain.Entities.CDriverTripWrapper;

import java.util.List;

public class CDriverTripsListAdapter
                extends PagedListAdapter<CDriverTripWrapper, CDriverTripsListAdapter.CViewHolder>
{
    /**
     * Implemented by the host; receives the clicked row's trip and the row view.
     */
    public interface IClickListener
    {
        void    onShowTripOnMapClick( CDriverTrip pTrip, View v );
    }

    //---------------------------------------------------------------------------------------------

    private final IClickListener  m_pListener;
    /**
     * Set in onAttachedToRecyclerView; holders read colours from it, so binding relies on the
     * adapter being attached, which RecyclerView ensures before binding.
     */
    private Context                               m_pContext;

    //---------------------------------------------------------------------------------------------

    private static final DiffUtil.ItemCallback<CDriverTripWrapper> m_pDiffCallback = new DiffUtil.ItemCallback<CDriverTripWrapper>()
    {
        @Override
        public boolean areItemsTheSame( @NonNull CDriverTripWrapper oldItem, @NonNull CDriverTripWrapper newItem )
        {
            // Two wrappers are the same item when their trips share an ID; position plays no part.
            if ( oldItem.getDriverTrip().getID() == newItem.getDriverTrip().getID() )
            {
                return true;
            }

            return false;
        }

        @Override
        public boolean areContentsTheSame( @NonNull CDriverTripWrapper oldItem, @NonNull CDriverTripWrapper newItem )
        {
            // Always false, so every item whose ID matches is dispatched as changed and rebound.
            return false;
        }

        @Nullable
        @Override
        public Object getChangePayload( @NonNull CDriverTripWrapper oldItem, @NonNull CDriverTripWrapper newItem )
        {
            // A non-null payload marks the change as partial, which lets the default item animator
            // rebind the same holder instead of cross-fading two. The Bundle carries no data.
            return new Bundle();
        }
    };


    //---------------------------------------------------------------------------------------------

    public CDriverTripsListAdapter( IClickListener listener )
    {
        // The diff runs with this callback each time a new paged list is submitted.
        super( m_pDiffCallback );
        m_pListener = listener;
    }

    //---------------------------------------------------------------------------------------------

    @Override public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        m_pContext = recyclerView.getContext();
    }

    //---------------------------------------------------------------------------------------------

    @NonNull
    @Override public CDriverTripsListAdapter.CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.li_driver_trip, parent, false );
        return new CViewHolder( view );
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position, @NonNull List<Object> payloads)
    {
        // Payloads are ignored; a payload bind does the same full bind as a normal one.
        onBindViewHolder( holder, position );
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position )
    {
        // For a paged list, getItem also asks the list to load pages around this position.
        CDriverTripWrapper data = getItem( position );
        holder.setTripData( data.getDriverTrip() );
    }

    //---------------------------------------------------------------------------------------------

    public class CViewHolder extends RecyclerView.ViewHolder
    {
        private TextView m_pTripDate;
        private TextView m_pStartTime;
        private TextView m_pEndTime;
        private TextView m_pTripDuration;
        private TextView m_pTripDistance;
        private LinearLayout m_pLayout;

        //-----------------------------------------------------------------------------------------

        public CViewHolder(View itemView )
        {
            super( itemView );

            m_pTripDate     = itemView.findViewById( R.id.trip_date );
            m_pStartTime     = itemView.findViewById( R.id.start_time );
            m_pEndTime       = itemView.findViewById( R.id.end_time );
            m_pTripDuration = itemView.findViewById( R.id.trip_duration );
            m_pTripDistance = itemView.findViewById( R.id.trip_distance );
            m_pLayout        = itemView.findViewById( R.id.driver_trip_details_layout );
        }

        //-----------------------------------------------------------------------------------------

        public void setTripData( final CDriverTrip pTrip )
        {
            m_pTripDate.setText( pTrip.getTripDateString() );
            m_pStartTime.setText( pTrip.getStartTimeString() );
            m_pEndTime.setText( pTrip.getEndTimeString() );

            m_pTripDuration.setText( pTrip.getTripDuaraionString() );

            String tripDist = pTrip.getTripDistanceString();
            m_pTripDistance.setText( tripDist );

            // Both branches set a colour, so a recycled row never keeps the previous trip's
            // highlight.
            if ( pTrip.isSelected() )
            {
                itemView.setBackgroundColor( m_pContext.getResources().getColor( R.color.map_blue ));
            }
            else
            {
                itemView.setBackgroundColor( m_pContext.getResources().getColor( R.color.white ));
            }

            // If we have a listener, and a proper distance string, then allow 'show trip on map' click
            if (( m_pListener != null ) && ( tripDist.length() > 0 ))
            {
                m_pLayout.setOnClickListener( new View.OnClickListener()
                {
                    @Override public void onClick( View v )
                    {
                        // The position is read at click time because rows can shift after binding;
                        // NO_POSITION covers a holder that has already been removed.
                        int nPos = getBindingAdapterPosition();
                        if ( nPos == RecyclerView.NO_POSITION )
                        {
                            return;
                        }

                        // For a paged list, a slot that has not loaded yet can hold a null
                        // placeholder.
                        CDriverTripWrapper pItem = getItem( nPos );
                        if ( pItem == null )
                        {
                            return;
                        }

                        m_pListener.onShowTripOnMapClick( pItem.getDriverTrip(), itemView );
                    }
                });
            }
            else
            {
                // Holders are reused, so clearing keeps a row with no distance from keeping the
                // listener set for an earlier trip.
                m_pLayout.setOnClickListener( null );
            }
        }
    }
}
