/*
 * Shows route alternatives grouped by direction. Each outer row is a card with origin and
 * destination cities and the operating company, and it holds a nested RecyclerView whose
 * CRouteAlternativesForDirectionAdapter lists that direction's routes. Clicking a card hides or
 * shows the nested list and flips the chevron. The favourites flag and click listener given to the
 * constructor go unchanged to every nested adapter, so route clicks reach the caller directly.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteAlternativesForDirection;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;

import java.util.ArrayList;

public class CAltRoutesAdapter
                extends RecyclerView.Adapter<CAltRoutesAdapter.CViewHolder>
{

    private Context m_pContext;
    private ArrayList<CRouteAlternativesForDirection> m_pRouteAlts;
    /**
     * Handed to each inner adapter; this adapter never calls it itself.
     */
    private final CRouteAlternativesForDirectionAdapter.OnAltClickListener m_pListener;
    private final boolean m_bShowFav;

    //---------------------------------------------------------------------------------------------

    public CAltRoutesAdapter( Context pContext, ArrayList<CRouteAlternativesForDirection> pAlts, boolean showFav, CRouteAlternativesForDirectionAdapter.OnAltClickListener listener )
    {
        m_pRouteAlts = pAlts;
        m_pContext   = pContext;
        m_pListener  = listener;
        m_bShowFav   = showFav;
    }

    //---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public CAltRoutesAdapter.CViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.li_alt_direction, parent, false );
        return new CAltRoutesAdapter.CViewHolder( view );
    }

    //---------------------------------------------------------------------------------------------

    @Override public void onBindViewHolder( @NonNull final CAltRoutesAdapter.CViewHolder holder, final int position )
    {
        // Binding runs setData first for the header, then rebuilds the nested list for this
        // position.
        CRouteAlternativesForDirection data = m_pRouteAlts.get( position );
        holder.setData( data );

        // A new inner adapter and layout manager are made on every bind, so a recycled holder
        // never shows the previous direction's routes.
        CRouteAlternativesForDirectionAdapter adapter = new CRouteAlternativesForDirectionAdapter( m_pContext, data.getRoutes(), m_bShowFav, m_pListener );

        holder.m_pRouteAltsRecyclerView.setAdapter( adapter );
        holder.m_pRouteAltsRecyclerView.setFocusable( false );
        LinearLayoutManager layoutManager = new LinearLayoutManager( m_pContext );
        holder.m_pRouteAltsRecyclerView.setLayoutManager( layoutManager );

        // Every bind resets the row to expanded, so a row collapsed earlier reopens when it
        // scrolls back into view.
        holder.m_pRouteAltsRecyclerView.setVisibility( View.VISIBLE );  // Initialize to expanded
        holder.m_pExpandCollapseIcon.setImageResource( R.drawable.ic_chevron_up );
    }

    //---------------------------------------------------------------------------------------------

    @Override public int getItemCount()
    {
        return m_pRouteAlts.size();
    }

    //---------------------------------------------------------------------------------------------

    public class CViewHolder extends RecyclerView.ViewHolder {

        private final CardView  m_pCardView;
        private TextView        m_pOriginCity;
        private TextView        m_pDestCity;
        private ImageView       m_pCompanyLogo;
        private TextView        m_pCompanyName;
        private ImageView       m_pExpandCollapseIcon;
        private RelativeLayout  m_pDirectionTitle;
        /**
         * Nested list of this direction's routes; the outer adapter sets its adapter, layout
         * manager and visibility on every bind.
         */
        public RecyclerView    m_pRouteAltsRecyclerView;

        //-----------------------------------------------------------------------------------------

        public CViewHolder( View pView )
        {
            super( pView );

            m_pOriginCity            = pView.findViewById( R.id.alt_origin_city );
            m_pDestCity              = pView.findViewById( R.id.alt_dest_city );
            m_pRouteAltsRecyclerView = pView.findViewById( R.id.alt_nested_recyclerview );     // Our nested recyclerView
            m_pCompanyLogo           = pView.findViewById( R.id.alt_direction_company_icon );
            m_pCompanyName           = pView.findViewById( R.id.company_name );
            m_pExpandCollapseIcon    = pView.findViewById( R.id.li_alt_direction_arrow );
            m_pCardView              = pView.findViewById( R.id.li_alt_direction_cardview );
        }

        //-----------------------------------------------------------------------------------------

        public void setData( final CRouteAlternativesForDirection alt )
        {
            // The toggle reads the current visibility at click time, so it stays correct after a
            // bind resets the row. GONE removes the nested list from layout, which shrinks the
            // card.
            m_pCardView.setOnClickListener( new View.OnClickListener()
            {
                @Override public void onClick( View v )
                {
                    if ( m_pRouteAltsRecyclerView.getVisibility() == View.GONE )
                    {
                        m_pRouteAltsRecyclerView.setVisibility( View.VISIBLE );
                        m_pExpandCollapseIcon.setImageResource( R.drawable.ic_chevron_up );
                    }
                    else
                    {
                        m_pRouteAltsRecyclerView.setVisibility( View.GONE );
                        m_pExpandCollapseIcon.setImageResource( R.drawable.ic_chevron_down );
                    }
                }
            });

            m_pOriginCity.setText( alt.getFirstStopCity() );
            m_pDestCity.setText( alt.getLastStopCity() );
            m_pCompanyName.setText( alt.getCompanyName() );

            // A null resource ID means there is no logo for this company; hiding the view also
            // clears any logo left from a recycled row.
            Integer cid = ConstAndGlobals.getCompanyLogoResourceID( alt.getCompanyID() );
            if ( cid != null )
            {
                m_pCompanyLogo.setImageResource( cid );
                m_pCompanyLogo.setVisibility( View.VISIBLE );
            }
            else
            {
                m_pCompanyLogo.setVisibility( View.GONE );
            }
        }
    }

}
