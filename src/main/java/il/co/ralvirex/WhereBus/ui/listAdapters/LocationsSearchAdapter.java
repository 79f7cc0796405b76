/*
 * Shows free-text location search results in a RecyclerView and ranks them against the typed
 * query. A raw result array arrives through setResponseList, either directly or through the
 * newResponeList notification handled by NotificationRunnable, and is kept in
 * responseLocationsListFull. The Filter scores each entry against the query words, then keeps and
 * sorts the good matches into filteredLocationsList, which the adapter binds rows from. Both
 * setResponseList and performFiltering lock responseLocationsListFull, so a list swap and a
 * filtering pass never interleave. Tapping a row hands a new CEBLocation to the listener given to
 * the constructor.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.notificationCenter.CNotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationsSearchAdapter extends RecyclerView.Adapter<LocationsSearchAdapter.LocationViewHolder> implements Filterable {
    private Context context;
    private final OnLocationSelectionListener m_pListener;
    private ArrayList<CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations> responseLocationsListForFiltering;
    /**
     * Highest possible word score for the last non-empty query, two points per word; written
     * during filtering and read by the low-results check.
     */
    private int perfectScore;
    private boolean isRecentMode;

    /**
     * Callback for a tapped row; it receives a new CEBLocation built from the chosen search
     * result.
     */
    public interface OnLocationSelectionListener
    {
        void onLocationSelected(CEBLocation l);
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView locationName;
        public TextView locationAddress;
        public ImageView locationTypeIcon;
        public LinearLayout locationLayout;
        public ImageView favStar;

        public LocationViewHolder(View itemView) {
            super(itemView);
            locationName = (TextView) itemView.findViewById(R.id.location_name);
            locationAddress = itemView.findViewById(R.id.location_address);
            locationTypeIcon = (ImageView) itemView.findViewById(R.id.location_type_icon);
            locationLayout = (LinearLayout) itemView.findViewById(R.id.location_layout);
            favStar = (ImageView)itemView.findViewById(R.id.li_location_star);
        }

        /**
         * Builds the title as the name, then ", city" when a city is present, then " <GTFSID>"
         * when the entry has one. For example, name "Park", city "Town" and id "1234" give "Park,
         * Town <1234>". A GTFS id also switches the icon from a plain place to a station, and an
         * empty address hides the address line so the row collapses.
         */
        public void setLocation(CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations location)
        {
            String s;
            if(location.getCityName() != null && !location.getCityName().isEmpty())
            {
                s = location.getName() + ", " + location.getCityName();
            }
            else
            {
                s = location.getName();
            }
            if(location.getGTFSID() == null)
            {
                locationTypeIcon.setImageResource(R.drawable.ic_location);
            }
            else
            {
                locationTypeIcon.setImageResource(R.drawable.ic_station);
                s += " <" + location.getGTFSID() + ">";
            }

            locationName.setText(s);
            if(location.getAddress() != null && !location.getAddress().isEmpty())
            {
                locationAddress.setText(location.getAddress());
                locationAddress.setVisibility(View.VISIBLE);
            }
            else
            {
                locationAddress.setVisibility(View.GONE);
            }
            // A new listener replaces the old one on each bind, so the captured location matches
            // the row's current item. Any exception from building the CEBLocation or from the
            // listener is swallowed, and the tap then does nothing.
            locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        if(m_pListener != null)
                        {
                            m_pListener.onLocationSelected(new CEBLocation(location));
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
    }

    /**
     * Rows currently shown; publishResults replaces it as a whole, and getItemCount and
     * onBindViewHolder read it.
     */
    private ArrayList<CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations> filteredLocationsList = new ArrayList<>();
    /**
     * Query-word patterns from ConstAndGlobals; a word that fully matches one is swapped for that
     * pattern's value in ConstAndGlobals.placesOptionsMap before scoring.
     */
    private ArrayList<Pattern> patternsList = ConstAndGlobals.getPatternsList();
    /**
     * Unfiltered results from the last setResponseList call. It is also the lock object shared
     * with performFiltering, so it is cleared and refilled rather than reassigned.
     */
    private ArrayList<CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations> responseLocationsListFull = new ArrayList<>();

    private Filter locationFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            int score;
            synchronized (responseLocationsListFull) {
            if(responseLocationsListFull != null && responseLocationsListFull.size() != 0)
            {
                // Punctuation is stripped from the query just as it is stripped from each name,
                // city and address below, so "St." and "St" compare equal.
                constraint = ((String) constraint).replaceAll("\\p{Punct}", "");
                ArrayList<CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations> filteredLocationsList = new ArrayList<>();
                // An empty query keeps every result in server order and skips scoring, sorting and
                // the perfectScore update.
                if (constraint == null || constraint.length() == 0) {
                    filteredLocationsList.addAll(responseLocationsListFull);

                } else {
                    // Words are split on dots, commas, semicolons and whitespace. For example,
                    // "main st" gives two words and a perfect score of 4.
                    String[] constraintsList = constraint.toString().trim().split("[.,;\\s]");
                    perfectScore = constraintsList.length * 2;
                    int len = responseLocationsListFull.size();
                    for (int i = 0; i < len; i++) {
                        // 2 points per whole-word match, 1 point per partial match
                        score = 0;
                        // Each field gets the same punctuation stripping as the query so the regex
                        // and substring checks below compare like with like; city and address stay
                        // null when absent.
                        String dbStationid = responseLocationsListFull.get(i).getGTFSID();
                        String stationName = responseLocationsListFull.get(i).getName();
                        stationName = stationName.replaceAll("\\p{Punct}", "");
                        String cityName = responseLocationsListFull.get(i).getCityName() != null ? responseLocationsListFull.get(i).getCityName() : null;
                        cityName = cityName != null ? responseLocationsListFull.get(i).getCityName() : null;
                        cityName = cityName != null ? cityName.replaceAll("\\p{Punct}", "") : null;
                        String address = responseLocationsListFull.get(i).getAddress() != null ? responseLocationsListFull.get(i).getAddress() : null;
                        address = address != null ?address.replaceAll("\\p{Punct}", "") : null;

                        Matcher nameMatcher, cityNameMatcher, addrMatcher;
                        Pattern namePattern;

                        for(int j = 0; j < constraintsList.length; j++)
                        {
                            // Each pattern that fully matches the current word replaces it with
                            // its mapped value, and later patterns are tested against the replaced
                            // word. The replacement is written back into constraintsList, so it
                            // also holds for every later entry.
                            for (Pattern pa: patternsList) {
                                if(pa.matcher(constraintsList[j]).matches())
                                    constraintsList[j] = ConstAndGlobals.placesOptionsMap.get(pa);
                            }

                            // A whole-word hit in name, city or address earns 2. Otherwise an
                            // all-digit word is compared with the GTFS id: 2 when equal, 1 when
                            // contained, 0 when neither, even if the name contains it. When the
                            // word has non-digits or the entry has no GTFS id, a plain substring
                            // hit in name, city or address earns 1.
                            namePattern = Pattern.compile("\\b" + constraintsList[j] + "\\b");
                            nameMatcher = namePattern.matcher(stationName);
                            if(cityName != null)
                                cityNameMatcher = namePattern.matcher(cityName);
                            else
                                cityNameMatcher = null;
                            if(address != null && !address.isEmpty())
                                addrMatcher = namePattern.matcher(address);
                            else
                                addrMatcher = null;
                            if(nameMatcher.find() || cityNameMatcher != null && cityNameMatcher.find() || addrMatcher != null && addrMatcher.find())
                            {
                                score+=2;
                            }
                            else
                            {
                                if(constraintsList[j].matches("\\d+") && dbStationid != null)
                                {
                                    if(dbStationid.equals(constraintsList[j]))
                                    {
                                        score+=2;
                                    }
                                    else if(dbStationid.contains(constraintsList[j]))
                                    {
                                        score+=1;
                                    }
                                }
                                else if(stationName.contains(constraintsList[j]) || cityName != null && cityName.contains(constraintsList[j]) || address != null && address.contains(constraintsList[j]))
                                {
                                    score+=1;
                                }
                            }
                        }
                        // An entry is kept only if its score exceeds the perfect score minus two.
                        // With two words the bar is above 2: one whole-word hit plus one partial
                        // hit (3) passes, but two partial hits (2) do not. A single word passes
                        // with any hit.
                        if(score > (constraintsList.length-1)*2)
                        {
                            // A multi-word query that appears intact, after punctuation removal,
                            // inside the name, city or address earns a bonus point. This lifts
                            // such entries above ones where the words only match separately.
                            if(constraintsList.length > 1
                                    && ((constraint != null && stationName != null && stationName.contains(constraint))
                                    || (cityName != null && cityName.contains(constraint))
                                    || (address != null && address.contains(constraint))))
                            {
                                score++;
                            }

                            // The score is stored in the entry's provider ID field, which the sort
                            // and the low-results check read; this overwrites that field on the
                            // shared entry object.
                            responseLocationsListFull.get(i).setProviderID(score);
                            filteredLocationsList.add(responseLocationsListFull.get(i));
                        }
                    }
                    // Sorts by score, highest first; Collections.sort is stable, so equal scores
                    // keep their server order.
                    Collections.sort(filteredLocationsList, new Comparator<CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations>() {
                        @Override
                        public int compare(CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations lhs, CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations rhs) {
                            if(lhs.getProviderID() > rhs.getProviderID())
                            {
                                return -1;
                            }
                            else if(rhs.getProviderID() > lhs.getProviderID())
                            {
                                return 1;
                            }
                            else
                            {
                                return 0;
                            }
                        }
                    });
                }

                // Posts resultsCountLow with the punctuation-stripped query when 20 or fewer
                // results remain, or when the best stored score is below perfectScore minus one.
                if(filteredLocationsList.size() <= 20 || (!filteredLocationsList.isEmpty() && filteredLocationsList.get(0).getProviderID() < perfectScore-1))
                    CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.resultsCountLow, constraint, true);

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredLocationsList;
                int debug = filteredLocationsList.size();
                return filterResults;
            }
            else
            {
                // With no results loaded, null is returned and publishResults leaves the shown
                // list as it was.
                return null;
            }
            }
        }

        // Filter runs performFiltering on a worker thread and this method on the UI thread, so the
        // shown list is only swapped here.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if(results == null)
            {
                return;
            }

            // The filtered list is replaced with results.values and the whole list is redrawn.
            filteredLocationsList = (ArrayList<CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations>) results.values;
            notifyDataSetChanged();
        }
    };

    public LocationsSearchAdapter(Context ctx, OnLocationSelectionListener listener) {
        context = ctx;
        m_pListener = listener;
    }

    /**
     * Replaces the stored results under the same lock used by filtering. It does not refresh the
     * shown list; new items appear only after the filter runs again. A null array makes
     * Arrays.asList throw.
     */
    public void setResponseList(CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations[] locationsList)
    {
        synchronized (responseLocationsListFull)
        {
            responseLocationsListFull.clear();
            responseLocationsListFull.addAll(Arrays.asList(locationsList));
        }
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
            try {
                // A position outside the current filtered list is ignored, and the row keeps its
                // previous content.
                holder.setLocation(filteredLocationsList.get(position));
            }
            catch(IndexOutOfBoundsException e)
            {

            }
    }

    @Override
    public int getItemCount() {
        return filteredLocationsList.size();
    }

    @Override
    public Filter getFilter() {
        return locationFilter;
    }

    /**
     * Drains every queued notification on each run. Only newResponeList is acted on, by loading
     * its array through setResponseList; a failure on one notification is printed and the loop
     * moves to the next.
     */
    class NotificationRunnable extends CNotificationCenter.CNotificationRunnable
    {

        @Override
        public void run() {
            CNotificationCenter.CNotification notification = getNextNotification();
            while(notification != null)
            {
                try
                {
                    switch (notification.getMsgCode())
                    {

                        case newResponeList:
                            setResponseList((CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations[])notification.getData());
                            break;

                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                notification = getNextNotification();
            }
        }
    }

    private NotificationRunnable notificationHandler;
    /**
     * Registers a single handler for newResponeList, and repeated calls do nothing while one is
     * registered. removeNotificationHandler undoes it so a new one can be added later.
     */
    public void setNotificationHandler()
    {
        if(notificationHandler == null)
        {
            notificationHandler = new NotificationRunnable();
            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.newResponeList, notificationHandler);
        }
    }

    public void removeNotificationHandler()
    {
        if(notificationHandler != null)
        {
            CNotificationCenter.removeObserver(notificationHandler);
            notificationHandler = null;
        }
    }
}
