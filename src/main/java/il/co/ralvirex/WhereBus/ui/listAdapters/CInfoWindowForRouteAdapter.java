/*
 * Supplies the inner contents of Google Maps marker info windows and chooses a layout by the type
 * of the marker's tag. Markers tagged with either bus tag type get a freshly inflated
 * custom_info_window, which getBusMarkerInfoContents fills with the line, an optional destination,
 * the planned departure, the last report time and the formatted vehicle reference. Any other
 * marker gets a vertical layout built in code, holding a title and a snippet. The constructor
 * arguments fix the title colour source, the title size mode and the pickup/drop-off flags for
 * every marker this adapter renders.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.fix.Timestamp;

public class CInfoWindowForRouteAdapter implements GoogleMap.InfoWindowAdapter {

    private final View window;
    private final CGoogleMapHandler.CMapObjectsAndColors m_pMapColors;
    private Context m_pContext;
    /**
     * These are nullable. When both are null, the snippet is shown as plain text with no arrow
     * icons. The first constructor leaves both null.
     */
    private Boolean m_bPickupAllowed;
    private Boolean m_bDropOffAllowed;
    /**
     * When true, the title size comes from the user's preference rather than the fixed 13.
     */
    private boolean m_bLargeTitle;

    /**
     * Leaves the pickup and drop-off flags null, so non-bus markers get a plain title-and-snippet
     * layout with a size-13 title.
     */
    public CInfoWindowForRouteAdapter(Context pContext, CGoogleMapHandler.CMapObjectsAndColors pMapColors) {
        m_pContext = pContext;
        window = LayoutInflater.from(pContext).inflate(
                R.layout.custom_info_window, null);
        m_pMapColors = pMapColors;
        m_bLargeTitle = false;
    }
    public CInfoWindowForRouteAdapter(Context pContext, CGoogleMapHandler.CMapObjectsAndColors pMapColors, boolean bLargeTitle, Boolean bPickupAllowed, Boolean bDropOffAllowed) {
        m_pContext = pContext;
        window = LayoutInflater.from(pContext).inflate(
                R.layout.custom_info_window, null);
        m_pMapColors = pMapColors;
        m_bLargeTitle = bLargeTitle;
        m_bPickupAllowed = bPickupAllowed;
        m_bDropOffAllowed = bDropOffAllowed;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map keep its default window frame and call getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The tag type decides the layout. The two bus tag types differ only in where each field
        // comes from. CBusMarkerTag passes no destination, so the destination row keeps the
        // layout's default visibility.
        if (marker.getTag() instanceof CGoogleMapHandler.CBusMarkerTag) {
            CGoogleMapHandler.CBusMarkerTag pMarkerTag = (CGoogleMapHandler.CBusMarkerTag) marker.getTag();
            return getBusMarkerInfoContents(
                    pMarkerTag.m_pRouteInfo.getRoute().getRouteName(),
                    null,
                    pMarkerTag.m_pDepartureTime,
                    pMarkerTag.getLastBusTime(),
                    pMarkerTag.m_pVehicleRef);
        }
        if (marker.getTag() instanceof CGoogleMapHandler.CNearByBusMarkerTag) {
            CGoogleMapHandler.CNearByBusMarkerTag pMarkerTag = (CGoogleMapHandler.CNearByBusMarkerTag) marker.getTag();
            // For nearby buses the departure time is formatted here as HH:MM, whereas the
            // CBusMarkerTag path passes its departure value unchanged.
            return getBusMarkerInfoContents(
                    pMarkerTag.m_pRoute.getRouteName(),
                    pMarkerTag.m_pRoute.getEndStationName(),
                    CGeneralUtils.formatTimeHHMM(pMarkerTag.m_pRoute.getNearByBusDepartureTime()),
                    pMarkerTag.m_pRoute.getNearByBusLastTimestamp(),
                    pMarkerTag.m_pRoute.getVehicleRef());
        }

        // Fallback for any other tag. The view tree is built anew on each call, so no views are
        // shared between markers.
        LinearLayout pLayout = new LinearLayout(m_pContext);
        pLayout.setOrientation(LinearLayout.VERTICAL);
        TextView pTitle = new TextView(m_pContext);
        pTitle.setTextColor(ContextCompat.getColor(m_pContext, m_pMapColors.m_TrailColor));
        // A large title reads its size from preferences under the driver-mode font size key,
        // falling back to 12. Otherwise the size is a fixed 13.
        if (m_bLargeTitle) {
            SharedPreferences pSP = PreferenceManager.getDefaultSharedPreferences(m_pContext);
            int iDefaultFontSize = 12;
            int iFontSize = pSP.getInt(m_pContext.getString(R.string.driver_mode_notification_font_size_key), iDefaultFontSize);
            pTitle.setTextSize(iFontSize);
        }
        else
            pTitle.setTextSize(13);
        pTitle.setGravity(Gravity.CENTER);
        pTitle.setTypeface(null, Typeface.BOLD);
        pTitle.setText(marker.getTitle());

        TextView pSnippet = new TextView(m_pContext);
        pSnippet.setTextSize(12);
        pSnippet.setText(marker.getSnippet());

        pLayout.addView(pTitle);

        // With both flags null, the snippet is added directly. Otherwise it sits in a horizontal
        // row between arrow icons.
        if (m_bPickupAllowed == null && m_bDropOffAllowed == null)
            pLayout.addView(pSnippet);
        else {
            LinearLayout pSnippetLayout = new LinearLayout(m_pContext);
            pSnippetLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The leading icon prefers pickup and the trailing icon prefers drop-off, so each side
            // gets at most one arrow. For example, pickup true with drop-off false gives up-arrow,
            // snippet, up-arrow. Both true gives up, snippet, down. Drop-off only gives down
            // arrows on both sides.
            if (m_bPickupAllowed != null && m_bPickupAllowed) {
                ImageView pImageView = new ImageView(m_pContext);
                pImageView.setImageResource(R.drawable.ic_baseline_arrow_circle_up_24);
                // Relative padding puts the 4-pixel gap on the end side, next to the snippet, and
                // follows the layout direction.
                pImageView.setPaddingRelative(0, 0, 4, 0);
                pSnippetLayout.addView(pImageView);
            }
            else if (m_bDropOffAllowed != null && m_bDropOffAllowed) {
                ImageView pImageView = new ImageView(m_pContext);
                pImageView.setImageResource(R.drawable.ic_baseline_arrow_circle_down_24);
                pImageView.setPaddingRelative(0, 0, 4, 0);
                pSnippetLayout.addView(pImageView);
            }

            pSnippetLayout.addView(pSnippet);

            if (m_bDropOffAllowed != null && m_bDropOffAllowed) {
                ImageView pImageView = new ImageView(m_pContext);
                pImageView.setImageResource(R.drawable.ic_baseline_arrow_circle_down_24);
                pImageView.setPaddingRelative(4, 0, 0, 0);
                pSnippetLayout.addView(pImageView);
            }
            else if (m_bPickupAllowed != null && m_bPickupAllowed) {
                ImageView pImageView = new ImageView(m_pContext);
                pImageView.setImageResource(R.drawable.ic_baseline_arrow_circle_up_24);
                pImageView.setPaddingRelative(4, 0, 0, 0);
                pSnippetLayout.addView(pImageView);
            }

            pLayout.addView(pSnippetLayout);
        }

        return pLayout;
    }

    /**
     * Inflates a new copy of custom_info_window on each call and fills it by view ID. Any
     * exception, such as a missing view or a failing formatter, is swallowed, and the partly
     * filled view is still returned.
     */
    private View getBusMarkerInfoContents(String sBusLine, String sBusDestination, String sBusRequestedDepartureTime, Timestamp pBusLastTimestamp, String sVehicleRef){
        View window = LayoutInflater.from(m_pContext).inflate(
                R.layout.custom_info_window, null);
        try {
            TextView pTitle = (TextView) window.findViewById(R.id.info_window_title);
            TextView pTitleLabel = (TextView) window.findViewById(R.id.info_window_title_label);
            // The title and its label both take the colour resource held in the map colours
            // object.
            pTitle.setTextColor(ContextCompat.getColor(m_pContext, m_pMapColors.m_TrailColor));
            pTitleLabel.setTextColor(ContextCompat.getColor(m_pContext, m_pMapColors.m_TrailColor));

            pTitle.setText(sBusLine);
            // The destination row is made visible only when a destination is given.
            if (sBusDestination != null) {
                View pDestinationLayout = window.findViewById(R.id.info_window_snippet_to_layout);
                pDestinationLayout.setVisibility(View.VISIBLE);
                TextView pSnippetDestination = (TextView) window.findViewById(R.id.info_window_snippet_to);
                pSnippetDestination.setText(sBusDestination);
            }

            TextView pSnippetRequestedDepartureTime = (TextView) window.findViewById(R.id.info_window_snippet_planned_departure);
            pSnippetRequestedDepartureTime.setText(sBusRequestedDepartureTime);

            TextView pSnippetLastTimestamp = (TextView) window.findViewById(R.id.info_window_snippet_last_bus_time);
            // The last report time is shown with seconds, unlike the HH:MM departure time of the
            // nearby-bus path.
            String sLastTimestamp = CGeneralUtils.formatTimeHHMMss(pBusLastTimestamp);
            pSnippetLastTimestamp.setText(sLastTimestamp);

            TextView pSnippetVehicleRef = (TextView) window.findViewById(R.id.info_window_snippet_vehicleRef);
            pSnippetVehicleRef.setText(CGeneralUtils.formatLicensePlateNumber(sVehicleRef));
        }
        catch (Exception ignored) {

        }
        return window;
    }
}
