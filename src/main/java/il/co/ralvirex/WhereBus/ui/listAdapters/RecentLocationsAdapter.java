/*
 * Lists the user's saved locations for quick reuse: favorites first, then recent entries, both
 * read once from EBStorageManager in the constructor into m_pAllLocations. Favorites, marked by
 * bit 0 of the location flags, show a filled star, and tapping the star removes them from storage
 * and from the list. Recent rows show a schedule icon. Tapping any row passes a new CEBLocation to
 * the listener type shared with LocationsSearchAdapter.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.EBStorageManager;

import java.util.ArrayList;
import java.util.Arrays;

public class RecentLocationsAdapter extends RecyclerView.Adapter<RecentLocationsAdapter.LocationViewHolder> {
    private final ArrayList<CTrailcorderFIX.C_class_NativeLocation> m_pRecentLocations;
    private final CTrailcorderFIX.C_class_NativeLocation[] m_pFavLocations;
    /**
     * Combined display list with favorites before recents; rows are bound from it, and star taps
     * remove from it.
     */
    private ArrayList<CTrailcorderFIX.C_class_NativeLocation> m_pAllLocations;
    private LocationsSearchAdapter.OnLocationSelectionListener m_pListener;
    private EBStorageManager m_pStorageManager;
    private Context m_pContext;

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView m_pLocationName;
        public TextView m_pLocationAddress;
        public ImageView m_pLocationTypeIcon;
        public LinearLayout m_pLocationLayout;
        public ImageView m_pFavStar;

        public LocationViewHolder(View itemView) {
            super(itemView);
            m_pLocationName = (TextView) itemView.findViewById(R.id.location_name);
            m_pLocationAddress = itemView.findViewById(R.id.location_address);
            m_pLocationTypeIcon = (ImageView) itemView.findViewById(R.id.location_type_icon);
            m_pLocationLayout = (LinearLayout) itemView.findViewById(R.id.location_layout);
            m_pFavStar = (ImageView)itemView.findViewById(R.id.li_location_star);
        }

        /**
         * The title is the location's name, or empty when there is none. For favorites that have a
         * station ID, " <GTFSID>" is added and the station icon is used.
         */
        public void setLocation(final CTrailcorderFIX.C_class_NativeLocation pLoc)
        {
            String s = "";
            if(pLoc != null && pLoc.getName() != null && pLoc.getName().length() > 0)
            {
                s+=pLoc.getName();
            }

            // bit 0 marks a favorite location
            if((pLoc.getNativeLocationFlags() & 1) !=0)
            {
                m_pFavStar.setImageResource(R.drawable.ic_shape_star_full);
                m_pFavStar.setVisibility(View.VISIBLE);
                // The position is read at tap time rather than captured at bind, because earlier
                // removals shift rows. NO_POSITION means the row is not currently laid out in the
                // adapter, so the tap is ignored.
                m_pFavStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // Storage is updated first, then the row is dropped from m_pAllLocations,
                        // and RecyclerView is told which single position vanished so only that row
                        // is removed.
                        m_pStorageManager.removeFavoriteLocation(pLoc);
                        m_pAllLocations.remove(getAdapterPosition());
                        notifyItemRemoved(getAdapterPosition());
                        Toast.makeText(view.getContext(), R.string.place_removed_from_favs, Toast.LENGTH_LONG).show();
                    }
                });
                if(pLoc.getStationID() == null)
                {
                    m_pLocationTypeIcon.setImageResource(R.drawable.ic_location);
                }
                else
                {
                    m_pLocationTypeIcon.setImageResource(R.drawable.ic_station);
                    s+= " <" + pLoc.getGTFSID() + ">";
                }
            }
            else
            {
                // Non-favorites hide the star, get no star listener, and use the schedule icon
                // whether or not they are stations.
                m_pFavStar.setVisibility(View.GONE);
                m_pLocationTypeIcon.setImageResource(R.drawable.ic_schedule);
            }

            m_pLocationName.setText(s);
            m_pLocationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(m_pListener != null)
                    {
                        m_pListener.onLocationSelected(new CEBLocation(pLoc));
                    }
                }
            });
        }
    }

    /**
     * maxItems is passed to the storage manager as the limit for recent entries; favorites are not
     * limited. If either source is null or empty, it is skipped.
     */
    public RecentLocationsAdapter(int maxItems, LocationsSearchAdapter.OnLocationSelectionListener listener) {
        m_pStorageManager = EBStorageManager.getInstance(null);
        m_pRecentLocations = m_pStorageManager.getRecentLocationsEntries(maxItems);
        m_pFavLocations = m_pStorageManager.getFavoriteLocationsEntries();
        m_pAllLocations = new ArrayList<>();
        if(m_pFavLocations != null && m_pFavLocations.length > 0) {
            m_pAllLocations.addAll(0, Arrays.asList(m_pFavLocations));
        }
        if(m_pRecentLocations != null && m_pRecentLocations.size() > 0)
        {
            m_pAllLocations.addAll(m_pAllLocations.size(), m_pRecentLocations);
        }
        m_pListener = listener;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View stopItemView = inflater.inflate(R.layout.li_location, parent, false);

        LocationViewHolder viewHolder = new LocationViewHolder(stopItemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        holder.setLocation(m_pAllLocations.get(position));
    }

    @Override
    public int getItemCount() {
        return m_pAllLocations.size();
    }
}
