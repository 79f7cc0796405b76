/*
 * Shows location search results in a RecyclerView, one li_location row per CEBLocation supplied
 * through ListAdapter.submitList. Each bind calls CViewHolder.setLocation. That method resets
 * per-row state, then reads the location's native flag bits and resource ID to choose the icon,
 * name, address line and favourite star. It then wires click listeners that look up the current
 * item by adapter position and forward it to LocationSearchCallbacksListener. Clicks are forwarded
 * only when a listener was passed to the constructor.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;

public class CLocationSearchAdapter extends ListAdapter<CEBLocation, CLocationSearchAdapter.CViewHolder> {

    private final Context m_pContext;
    private final LocationSearchCallbacksListener m_pListener;

    /**
     * Items match by equals, and their contents never count as equal, so every matched item is
     * rebound on each list update. The empty Bundle payload marks this as a partial change, which
     * ListAdapter's default payload handling turns into a full onBindViewHolder call.
     */
    private static final DiffUtil.ItemCallback<CEBLocation> m_pDiffCallback = new DiffUtil.ItemCallback<CEBLocation>() {
        @Override
        public boolean areItemsTheSame(@NonNull CEBLocation pOldItem, @NonNull CEBLocation pNewItem) {
            return pOldItem.equals(pNewItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull CEBLocation pOldItem, @NonNull CEBLocation pNewItem) {
            return false;
        }

        @Nullable
        @Override
        public Object getChangePayload(@NonNull CEBLocation pOldItem, @NonNull CEBLocation pNewItem) {
            return new Bundle();
        }
    };

    public CLocationSearchAdapter(Context pContext, LocationSearchCallbacksListener pListener) {
        super(m_pDiffCallback);
        m_pListener = pListener;
        m_pContext = pContext;
    }

    @NonNull
    @Override
    public CViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The row is inflated against the parent but not attached to it, as RecyclerView requires,
        // so it takes the parent's layout params.
        View pView = inflater.inflate(R.layout.li_location, parent, false);
        return new CViewHolder(pView);
    }

    @Override
    public void onBindViewHolder(@NonNull CViewHolder holder, int position) {
        CEBLocation pLocation = getItem(position);
        holder.setLocation(pLocation);
    }

    public class CViewHolder extends RecyclerView.ViewHolder {
        public TextView m_pLocationName;
        public TextView m_pLocationAddress;
        public ImageView m_pLocationTypeIcon;
        public LinearLayout m_pLocationLayout;
        public ImageView m_pFavStar;
        public ImageView m_pMapIcon;
        /**
         * The flight flags are recomputed at the start of every setLocation because holders are
         * recycled across items.
         */
        boolean m_bFlightArrival = false;
        boolean m_bFlightDeparture = false;
        /**
         * The tint is captured from the layout at creation so setLocation can undo the teal tint
         * of the on-the-bus row when this holder is reused.
         */
        private final ColorStateList m_pDefaultTypeIconTint;

        public CViewHolder(View pView) {
            super(pView);
            m_pLocationName = pView.findViewById(R.id.location_name);
            m_pLocationAddress = pView.findViewById(R.id.location_address);
            m_pLocationTypeIcon = pView.findViewById(R.id.location_type_icon);
            m_pLocationLayout = pView.findViewById(R.id.location_layout);
            m_pFavStar = pView.findViewById(R.id.li_location_star);
            m_pMapIcon = pView.findViewById(R.id.stop_on_map_btn);
            m_pDefaultTypeIconTint = ImageViewCompat.getImageTintList(m_pLocationTypeIcon);
        }

        /**
         * Order matters. The resets come first, then the favourite bit, then the mutually
         * exclusive special-row branches, then the common click wiring. Any exception is printed,
         * and the row is left as far as binding got.
         */
        public void setLocation(CEBLocation pLocation) {
            try {
                m_bFlightArrival = false;
                m_bFlightDeparture = false;
                ImageViewCompat.setImageTintList(m_pLocationTypeIcon, m_pDefaultTypeIconTint);
                // Flight detection applies only to provider ID 988 with a resource ID starting
                // with "_FL|". A "|_A|" marks arrival and is checked before "|_D|", which marks
                // departure.
                if (pLocation.getProviderID() != null && pLocation.getProviderID().intValue() == 988) {
                    if (pLocation.getResourceID() != null && pLocation.getResourceID().startsWith("_FL|")) {
                        if (pLocation.getResourceID().contains("|_A|"))
                            m_bFlightArrival = true;
                        else if (pLocation.getResourceID().contains("|_D|"))
                            m_bFlightDeparture = true;
                    }
                }

                // Bit 1 of the native flags shows a filled star and routes its clicks to
                // OnFavLocationEditClick. Without that bit the star is hidden but keeps its space
                // (INVISIBLE).
                if (pLocation.getNativeLocationFlags() != null && (pLocation.getNativeLocationFlags() & 1) != 0) {
                    m_pFavStar.setImageResource(R.drawable.ic_shape_star_full);
                    m_pFavStar.setVisibility(View.VISIBLE);
                    if (m_pListener != null) {
                        m_pFavStar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is read at click time rather than captured at bind,
                                // so a click after items move still reports the item now in this
                                // row. NO_POSITION means the row is being removed or is not yet
                                // laid out.
                                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                                    m_pListener.OnFavLocationEditClick(getItem(getAdapterPosition()), m_pFavStar);
                            }
                        });
                    }
                }
                else {
                    m_pFavStar.setVisibility(View.INVISIBLE);
                    m_pLocationTypeIcon.setImageResource(R.drawable.ic_schedule);
                }

                String sAddress = "";
                // The 0x10 bit is tested before bit 8, so a location with both bits set is shown
                // as the on-the-bus row.
                if (pLocation.getNativeLocationFlags() != null && (pLocation.getNativeLocationFlags() & 0x10) != 0) {
                    // this is the "I am on the bus" location
                    m_pFavStar.setVisibility(View.INVISIBLE);
                    m_pLocationTypeIcon.setImageResource(R.drawable.ic_bus);
                    // This tint replaces the default kept in m_pDefaultTypeIconTint, and the next
                    // setLocation restores the default.
                    ImageViewCompat.setImageTintList(m_pLocationTypeIcon, ColorStateList.valueOf(m_pContext.getResources().getColor(R.color.teal_blue)));
                    m_pLocationAddress.setText("");
                    m_pLocationName.setText(R.string.i_am_on_the_bus);
                    if (m_pListener != null) {
                        m_pFavStar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                                    m_pListener.onLocationSelected(getItem(getAdapterPosition()));
                            }
                        });
                    }
                }
                else if (pLocation.getNativeLocationFlags() != null && (pLocation.getNativeLocationFlags() & 8) != 0) {
                    // this is the GPS current location
                    m_pFavStar.setVisibility(View.INVISIBLE);
                    m_pLocationTypeIcon.setImageResource(R.drawable.ic_map_pin);
                    // For the GPS row the address line shows a fixed label, and the name falls
                    // back to empty when absent.
                    m_pLocationAddress.setText(R.string.gps_current_location);
                    m_pLocationAddress.setVisibility(View.VISIBLE);
                    if (pLocation.getName() != null)
                        m_pLocationName.setText(pLocation.getName());
                    else
                        m_pLocationName.setText("");
                    if (m_pListener != null) {
                        m_pFavStar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                                    m_pListener.onLocationSelected(getItem(getAdapterPosition()));
                            }
                        });
                    }
                }
                else {
                    if (pLocation != null) {
                        if (pLocation.getName() != null && pLocation.getName().length() > 0)
                            m_pLocationName.setText(pLocation.getName());
                        else
                            m_pLocationName.setText("");

                        // The address is built from street and city, joined by ", " only when both
                        // are present. For example, address "Main St 1" and city "Haifa" give
                        // "Main St 1, Haifa", and the city alone gives "Haifa".
                        if (pLocation.getAddress() != null && pLocation.getAddress().length() > 0)
                            sAddress += pLocation.getAddress();

                        if (pLocation.getCityName() != null && pLocation.getCityName().length() > 0) {
                            if (sAddress.length() > 0)
                                sAddress += ", ";
                            sAddress += pLocation.getCityName();
                        }

                        // Flight rows let the name wrap to three lines with no ellipsis. The other
                        // branches set single-line ellipsized names, so each branch sets both
                        // properties again for recycled holders.
                        if (m_bFlightDeparture) {
                            m_pLocationTypeIcon.setImageResource(R.drawable.baseline_flight_takeoff_24);
                            m_pLocationName.setEllipsize(null);
                            m_pLocationName.setMaxLines(3);
                        }
                        else if (m_bFlightArrival) {
                            m_pLocationTypeIcon.setImageResource(R.drawable.baseline_flight_land_24);
                            m_pLocationName.setEllipsize(null);
                            m_pLocationName.setMaxLines(3);
                        }
                        else if (pLocation.getStationID() != null && (pLocation.getGTFSID() == null || pLocation.getGTFSID().length() <= 5)) {
                            m_pLocationName.setMaxLines(1);
                            m_pLocationName.setEllipsize(TextUtils.TruncateAt.END);
                            m_pLocationTypeIcon.setImageResource(R.drawable.ic_station);
                            // append the GTFS id after the address
                            if (sAddress.length() > 0)
                                sAddress += " ";
                            if (pLocation.getGTFSID() != null)
                                sAddress += "<" + pLocation.getGTFSID() + ">";
                        }
                        else {
                            m_pLocationName.setEllipsize(TextUtils.TruncateAt.END);
                            m_pLocationTypeIcon.setImageResource(R.drawable.ic_location);
                            m_pLocationName.setMaxLines(1);
                        }
                        // An empty address line is collapsed (GONE) so the name can take the
                        // space.
                        if (sAddress.length() > 0) {
                            m_pLocationAddress.setText(sAddress);
                            m_pLocationAddress.setVisibility(View.VISIBLE);
                        }
                        else
                            m_pLocationAddress.setVisibility(View.GONE);
                    }
                }

                // The row and map-icon listeners are set on every bind, whatever the location
                // type.
                m_pMapIcon.setImageResource(R.drawable.ic_map);
                if (m_pListener != null) {
                    m_pLocationLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This handler does not check for NO_POSITION. A failed lookup throws,
                            // is caught, and the click is dropped.
                            try {
                                m_pListener.onLocationSelected(getItem(getAdapterPosition()));
                            } catch (Exception pE) {
                            }
                        }
                    });
                    m_pMapIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int iPosition = getAdapterPosition();
                            if (m_pListener != null && iPosition != RecyclerView.NO_POSITION) {
                                // Passes the whole row view along with the item.
                                m_pListener.onLocationMapIconClick(getItem(iPosition), itemView);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks for row selection, the map icon and the favourite star. Each one receives the item
     * at the row's current adapter position.
     */
    public interface LocationSearchCallbacksListener {
        void onLocationSelected(CEBLocation pLocation);
        void onLocationMapIconClick(CEBLocation pLocation, View pLocationItem);
        void OnFavLocationEditClick(CEBLocation pLocation, ImageView pFavStar);
    }
}
