/*
 * A fragment that lets the user pick a location and then lists the bus stops near it. Tapping the
 * location field opens a location-search activity. When a location comes back, it is saved as a
 * recent location and shown in the field with a favorite star, and the base class asks the server
 * for stops; the response fills the results list. Recent and result stops share one card and one
 * title, and each display path switches which RecyclerView is visible and hides the card when its
 * list is empty. GPS updates only trigger a name lookup once the device has moved far enough by
 * the rules in onNewGPSLocation.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CStopsListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.ui.activities.CLocationSearchActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;
import il.co.ralvirex.WhereBus.ui.listAdapters.CStopsListAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;

/**
 * Screen state lives in the view fields below and in the storage manager from the base class; both
 * recents and results are rebuilt from those sources each time they are shown.
 */
public class CStopsSearchFragment extends CEBBaseListFragment
{
    private TextView currentLocationTextView;
    private TextView selectedTimeText;
    private TextView clickedField;

    /**
     * Shows the name of the selected location; tapping it, like the send button, opens the
     * location-search activity.
     */
    private TextView m_pLocationField;
    private ImageView m_pStarForFavoriteLocation;
    private ImageView m_pClearLocationBtn;

    private TextView m_pSendQueryBtn;
    private TextView m_pLocationsListTitle;
    private LinearLayout m_pLocationsListTitleLayout;
    private TextView m_pClearHistoryBtn;

    /**
     * Recents and results are both shown inside m_pRecentsAndResultsCardview; each display path
     * makes one of them visible and sets the other to GONE.
     */
    private RecyclerView m_pRecentsRecyclerview;
    private RecyclerView m_pResultsRecyclerview;

    private CardView m_pRecentsAndResultsCardview;

    private CStopsListAdapter   m_pRecentsAdapter;
    private CStopsListAdapter   m_pResultsAdapter;

    /**
     * Last location picked in the search activity, assigned in onLocationSelectionCompleted before
     * its stops are requested.
     */
    private CEBLocation m_pCurrentSearchLocation = null;

    /**
     * Baseline for the movement checks in onNewGPSLocation. It starts null, gets a placeholder at
     * latitude and longitude zero on the first fix, and is replaced only when a move passes a
     * check.
     */
    private CEBLocation m_pLastGPSLocation = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewGPSLocation(final il.co.ralvirex.location.CLLocation a_pLocation)
    {
        if (!isUseGPSLocation())
        {
            // If we don't need to show info from GPS, we shouldn't be updated on GPS data
            return;
        }

        // Distances come from the stored latest location; the argument is only read for its speed.
        final CEBLocation safeLocation = getStorageManager().getLatestGPSLocation();
        if (m_pLastGPSLocation == null)
        {
            // Gives the distance and time comparisons below a baseline before any move has been
            // accepted.
            m_pLastGPSLocation = new CEBLocation(new CLLocation(0.0, 0.0));
        }

        if (safeLocation != null)
        {
            double  speed = 0.0;

            // Distance between new and last values
            double distance = safeLocation.realDistanceTo(m_pLastGPSLocation);
            // distanceTo serves as the fallback when either location lacks real coordinates; see
            // the check below.
            double altDistance = safeLocation.distanceTo(m_pLastGPSLocation);

            // Without real latitude on either location, fall back to the regular distance
            if ((m_pLastGPSLocation.getRealLatitude() == null) || (safeLocation.getRealLatitude() == null))
            {
                distance = altDistance;
            }

            if (a_pLocation.hasSpeed())
            {
                speed = a_pLocation.getSpeed();
            }

            // Example: 150 m from the baseline with 90 s since its update passes the first rule.
            // 40 m after 3 minutes passes the second, since 40 > 33.3 and 180000 ms > 120000 ms.
            // 60 m with no speed reported, or with speed 2.0, passes the third.
            boolean checkMovingForLocation = ((distance > 100.0) && ((safeLocation.getLastUpdateTime().getTime() - m_pLastGPSLocation.getLastUpdateTime().getTime()) > (1 * 60 * 1000)));  // 0.1 KM if last GPS update was at least 1 minute ago
            checkMovingForLocation = checkMovingForLocation || ((distance > (100.0 / 3)) && ((safeLocation.getLastUpdateTime().getTime() - m_pLastGPSLocation.getLastUpdateTime().getTime()) > (2 * 60 * 1000)));  // about 0.033 KM if last GPS update was at least 2 minutes ago
            checkMovingForLocation = checkMovingForLocation || ((distance > 50.0) && ((!a_pLocation.hasSpeed()) || (speed < 2.7777777F)));  // 0.05 KM if moving speed is less than 10 km/H

            if(checkMovingForLocation)
            {
                // The baseline moves only here, so small drifts add up against the old point until
                // one of the thresholds is crossed.
                m_pLastGPSLocation = safeLocation;
                // The looked-up name is delivered back through onNewGPSLocationName.
                getLocationManager().fetchNameForLocation(safeLocation, ConstAndGlobals.TYPE_GPS_LOCATION, 8);
            }
        }

    }

    @Override
    public void onNewGPSLocationName(final @NonNull CEBLocation a_pLocation, int a_iErrorID)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_location_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        m_pLocationField = (TextView) view.findViewById(R.id.location_field_textview);
        m_pSendQueryBtn = (TextView) view.findViewById(R.id.send_location_query_btn);
        // The send button starts hidden; when visible it does the same as tapping the location
        // field.
        m_pSendQueryBtn.setVisibility(View.GONE);

        m_pLocationsListTitle = (TextView) view.findViewById(R.id.locations_list_title_text);
        m_pLocationsListTitleLayout = (LinearLayout) view.findViewById(R.id.locations_list_title_layout);
        m_pClearHistoryBtn = (TextView) view.findViewById(R.id.clear_locations_history_btn);

        m_pRecentsAndResultsCardview = (CardView) view.findViewById(R.id.recents_and_results_locations_cardview);

        m_pStarForFavoriteLocation = (ImageView) view.findViewById(R.id.mark_as_favorite_location_icon);
        m_pClearLocationBtn = (ImageView) view.findViewById(R.id.clear_location_icon);

        m_pRecentsRecyclerview = (RecyclerView) view.findViewById(R.id.recents_recyclerview);
        // Each RecyclerView needs a layout manager before it can lay out the adapter's items.
        m_pRecentsRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));

        m_pResultsRecyclerview = (RecyclerView) view.findViewById(R.id.results_recyclerview);
        m_pResultsRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));

        m_pLocationField.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onSearchFieldClick();
            }
        });

        m_pClearHistoryBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onClearHistoryBtnClick();
            }
        });

        m_pClearLocationBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Empties the field, hides the star and clear icons, and brings the recent stops
                // back.
                onClearIconClick(m_pClearLocationBtn, m_pLocationField, m_pStarForFavoriteLocation);
            }
        });

        m_pSendQueryBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onSearchFieldClick();
            }
        });

        // Results adapter: tapping a nearby stop opens its info screen, and the wrong-location
        // button opens the report dialog.
        m_pResultsAdapter = new CStopsListAdapter(getChildFragmentManager(), getActivity(), false, false, 1, false, false, new CStopsListAdapter.IStopClickListener()
        {
            @Override
            public void onStopClick(CEBLocation selectedLocation, View v)
            {
                showStop(selectedLocation);
            }

            @Override
            public void onNearByWrongLocationClick(CEBLocation stopLocation, View wrongLocationButton)
            {
                showWrongStopLocationDialog();
            }

            @Override
            public void onStopMapIconClick(CEBLocation stopLocation, View mapIcon) { }
        }, null, null, null);
        m_pResultsRecyclerview.setAdapter(m_pResultsAdapter);

        m_pRecentsAdapter = new CStopsListAdapter(getChildFragmentManager(), getActivity(), false, false, 1, false, false, new CStopsListAdapter.IStopClickListener()
        {
            @Override
            public void onStopClick(CEBLocation selectedLocation, View v)
            {
                // Recent entries open the stop screen only when they carry a station ID.
                if (selectedLocation.getStationID() != null)
                {
                    showStop(selectedLocation);
                }
            }

            @Override
            public void onNearByWrongLocationClick(CEBLocation stopLocation, View wrongLocationButton)
            {
                showWrongStopLocationDialog();
            }

            @Override
            public void onStopMapIconClick(CEBLocation stopLocation, View mapIcon) { }

        }, null, null, null);
        m_pRecentsRecyclerview.setAdapter(m_pRecentsAdapter);

        // First display: the recent stops, or no card at all if none qualify.
        showRecentsView(true);
    }

    /**
     * Opens the stop info screen. Its result comes back with GENERAL_ACTIVITY_CODE, which
     * onActivityResult hands only to the superclass.
     */
    private void showStop(CEBLocation a_pSelectedLocation){
        Intent intent = new Intent(getActivity(), CStopInfoActivity.class);
        // The location travels as its string form under the class-name key, the same key
        // onLocationSelectionCompleted reads back with createFromString.
        intent.putExtra(CEBLocation.class.getName(), a_pSelectedLocation.toString());
        startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    /**
     * The parameters shadow the fields of the same names; the only callers pass those fields.
     */
    private void onClearIconClick(ImageView clearIcon, TextView m_pLocationField, ImageView m_pStarIcon) {
        m_pLocationField.setText("");
        m_pStarIcon.setVisibility(View.INVISIBLE);
        clearIcon.setVisibility(View.INVISIBLE);
        showRecentsView(true);
    }

    /**
     * Rebuilds the recent-stops list and shows it in the card. With false the list stays empty, so
     * the card is hidden at the end; this is used after clearing history and after a location is
     * chosen, when results arrive later.
     */
    private void showRecentsView(boolean a_bShowRecents)
    {
        final CEBLocation safeLocation;

        CTrailcorderFIX. C_class_NativeLocation safeNativeLocation = getStorageManager().getLatestGPSLocation();
        // Free entries are treated as having no usable fix, so distances are then set to -1.
        if ((safeNativeLocation != null) && (!safeNativeLocation.getFreeEntry()))
        {
            safeLocation = new CEBLocation(safeNativeLocation);
            // Real coordinates, when present, overwrite latitude and longitude so that distanceTo
            // below measures from them.
            if(safeLocation.getRealLatitude() != null)
            {
                safeLocation.setLatitude(safeLocation.getRealLatitude());
                safeLocation.setLongitude(safeLocation.getRealLongitude());
            }
        }
        else
        {
            safeLocation = null;
        }

        // Reads recent entries with the argument 32, the same number removeAllRecentLocations gets
        // when the history is cleared.
        ArrayList<CTrailcorderFIX. C_class_NativeLocation> pRecentLocations = getStorageManager().getRecentLocationsEntries(32);
        ArrayList<CRouteStop>  pStopsList = new ArrayList<>();
        // Show the recent stops only when requested and there are recent entries
        if (a_bShowRecents && ((pRecentLocations != null) && (pRecentLocations.size() > 0)))
        {
            if (pRecentLocations != null)
            {
                for (int i = 0; i < pRecentLocations.size(); i++)
                {
                    CTrailcorderFIX. C_class_NativeLocation pNativeLocation = pRecentLocations.get(i);
                    // Only non-free entries with both a station ID and a GTFS ID become stops, so
                    // a non-empty history can still give an empty list and a hidden card.
                    if(!pNativeLocation.getFreeEntry() && pNativeLocation.getStationID() != null && pNativeLocation.getGTFSID() != null)
                    {
                        CRouteStop location = new CRouteStop(pNativeLocation);
                        if (safeLocation != null)
                        {
                            // Distance is truncated to an int; -1 marks that no GPS fix was
                            // available.
                            location.setNearByDistance((int) safeLocation.distanceTo(location));
                        }
                        else
                        {
                            location.setNearByDistance(-1);
                        }
                        pStopsList.add(location);
                    }
                }

            }

            if(pStopsList.size() > 0)
            {
                m_pRecentsAndResultsCardview.setVisibility(View.VISIBLE);
                m_pRecentsRecyclerview.setVisibility(View.VISIBLE);
                m_pLocationsListTitle.setText(getString(R.string.recent_stops_title));
                m_pClearHistoryBtn.setVisibility(View.VISIBLE);
                m_pLocationsListTitleLayout.setVisibility(View.VISIBLE);
                m_pResultsRecyclerview.setVisibility(View.GONE);

                m_pRecentsAdapter.submitList(CStopsListDataSource.createStopsPagedListWrapper(pStopsList));

                // The layout is remeasured after the adapter gets new content so the scroll view
                // fits the new list height.
                reMeasureLayout();
            }
        }

        // Covers three cases: recents not requested, no stored entries, or every entry filtered
        // out.
        if(pStopsList.size() == 0)
            m_pRecentsAndResultsCardview.setVisibility(View.GONE);
    }

    private void onSearchFieldClick(){
        // Opens the search screen with GPS selection and nearby stops enabled; the result is
        // handled in onActivityResult.
        Intent intent = new Intent(getContext(), CLocationSearchActivity.class);
        // The request code is also passed as an extra and must stay equal to the
        // REQUEST_CODE_LOCATION_SEARCH checked in onActivityResult.
        intent.putExtra("requestCode", ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
        intent.putExtra("disableGPSSelection", false);
        intent.putExtra("enableNearbyStops", true);
        startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
    }

    /**
     * Both dialog buttons share one listener, and only the positive button deletes anything.
     */
    public void onClearHistoryBtnClick()
    {
        DialogInterface.OnClickListener pClearListDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogI, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    // After deleting, the list is redrawn with false so the now-empty card is
                    // hidden.
                    getStorageManager().removeAllRecentLocations(32);
                    showRecentsView(false);

                    Toast.makeText(getActivity(), R.string.recent_stops_list_deleted, Toast.LENGTH_LONG).show();
                }
            }
        };

        AlertDialog.Builder pBuilder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        pBuilder.setMessage(R.string.confirm_delete_list);
        pBuilder.setPositiveButton(getString(R.string.confirm_btn_label),pClearListDialogListener);
        pBuilder.setNegativeButton(getString(R.string.cancel_btn_label),pClearListDialogListener);
        pBuilder.show();
    }

    /**
     * Resets the search field to its empty state and shows the recents. Before onViewCreated the
     * field is null and nothing is changed.
     */
    public void setActiveParams(Object param)
    {
        try
        {
            if(m_pLocationField != null)
                onClearIconClick(m_pClearLocationBtn, m_pLocationField, m_pStarForFavoriteLocation);
        }
        catch(Exception e){}
    }

    public void setInActive(){
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the location search (REQUEST_CODE_LOCATION_SEARCH) with
        // data is handled. Other request codes, such as GENERAL_ACTIVITY_CODE from showStop, go
        // to the superclass only.
        if(requestCode == ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH && resultCode == Activity.RESULT_OK && data != null){
            onLocationSelectionCompleted(resultCode, data);
        }
    }

    private void setLocationField(@NonNull final TextView textField, @NonNull final CEBLocation pSelectedLocation, final ImageView pFavBtn, boolean allowDelete)
    {
        // The star is always shown; its icon reflects whether the location is currently a
        // favorite.
        final boolean bFav = getStorageManager().isFavoriteLocation(pSelectedLocation);

        if (bFav)
        {
            pFavBtn.setImageResource(R.drawable.ic_shape_star_full);
            pFavBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            pFavBtn.setImageResource(R.drawable.ic_shape_star_border);
            pFavBtn.setVisibility(View.VISIBLE);
        }

        // A new listener replaces the old one on each selection, so the star always acts on the
        // location now in the field.
        pFavBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Check the current state so that repeated taps toggle the favorite
                if (getStorageManager().isFavoriteLocation(pSelectedLocation))
                {
                    getStorageManager().removeFavoriteLocation(pSelectedLocation);
                    pFavBtn.setImageResource(R.drawable.ic_shape_star_border);
                    Toast.makeText(getContext(), getString(R.string.place_removed_from_favs), Toast.LENGTH_LONG).show();
                } else
                {
                    getStorageManager().updateFavoriteLocation(pSelectedLocation);
                    pFavBtn.setImageResource(R.drawable.ic_shape_star_full);
                    Toast.makeText(getContext(), getString(R.string.place_added_to_favs), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The clear icon becomes visible so the user can reset the field.
        m_pClearLocationBtn.setVisibility(View.VISIBLE);

        String name = pSelectedLocation.getName();
        // Example: name "Main St" with city "Springfield" gives "Main St, Springfield"; with a
        // null or empty city only "Main St" is shown.
        if ((pSelectedLocation.getCityName() != null) && (pSelectedLocation.getCityName().length() > 0))
        {
            name = name + ", " + pSelectedLocation.getCityName();
        }

        textField.setText(name);
        textField.setTextColor(getResources().getColor(R.color.dark_grey_blue));
    }


    private void onLocationSelectionCompleted(int resultCode, final @NonNull Intent data)
    {
        // A null parse result, for example from a missing extra, ends the handling without
        // changing the screen.
        final CEBLocation pSelectedLocation = CEBLocation.createFromString(data.getStringExtra(CEBLocation.class.getName()));

        if (pSelectedLocation == null)
        {
            return;
        }

        // Saves the choice to history first, so it appears the next time recents are shown.
        getStorageManager().updateRecentLocations(pSelectedLocation, 1024);

        m_pCurrentSearchLocation = pSelectedLocation;

        setLocationField(m_pLocationField, pSelectedLocation, m_pStarForFavoriteLocation, false);

        // Hides the recents card while the stops request is pending; the response handler shows
        // the results.
        showRecentsView(false);

        // The progress dialog is shown only when the base class reports the request as sent. It is
        // hidden in onGetStationAtLocationResponse or onServerRequestFailed.
        if(fetchStopsListForLocation(pSelectedLocation, false, false, null, false, false))
        {
            showProgressDialog();
        }

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onServerRequestFailed(final @NonNull il.co.ralvirex.util.CServerFE serverError, final CDictionary userData)
    {

        // On failure only the progress dialog is removed; the lists keep whatever they showed
        // before.
        hideProgressDialog();

    }


    @Override
    public void onResume(){
        super.onResume();
        // Recents are refreshed only if they were on screen, so a results list from a search is
        // not replaced when returning to the fragment.
        if((m_pRecentsRecyclerview.getVisibility() == View.VISIBLE) && (m_pLocationsListTitleLayout.getVisibility() == View.VISIBLE) && (m_pRecentsAndResultsCardview.getVisibility() == View.VISIBLE)){
            showRecentsView(true);
        }
        // getView is non-null here because onResume runs after onViewCreated.
        NestedScrollView fragmentScrollView = (NestedScrollView) getView().findViewById(R.id.fragment_scroll_view);
        monitorScrollingEvents(fragmentScrollView);
    }

    @Override
    protected void onErrorNotificationFromServer(final @NonNull CDictionary postData, @NonNull final CTrailcorderFIX.Cmessage_ErrorNotification messageNotification)
    {
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onGetStationAtLocationResponse(@NonNull final CTrailcorderFIX.Cmessage_GetStationAtLocationResponse response, @NonNull final CTrailcorderFIX.Cmessage_GetStationAtLocationRequest request)
    {
        // Fills the results list from the server's stations, measuring distances from the
        // requested point rather than from the device.
        hideProgressDialog();

        getStorageManager().getLatestGPSLocation();  // Location from Android phone sensor

        // The requested coordinates are the searched location, so the distances shown are from
        // that place.
        CEBLocation     currentNearbyLocation = new CEBLocation(request.getLatitude(), request.getLongitude());
        ArrayList<CRouteStop>  pStopsList = new ArrayList<>();

        CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStations[] = response.getStations();
        if (pStations != null)
        {
            for (int i = 0; i < pStations.length; i++)
            {
                CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStation = pStations[i];
                CRouteStop pStop = new CRouteStop(pStation);

                // The distance is truncated to an int before it is stored on the stop.
                pStop.setNearByDistance((int) currentNearbyLocation.distanceTo(pStop));

                pStopsList.add(pStop);
            }
        }

        if(pStopsList.size() > 0)
        {
            // Stops are sorted by the distances set above before they are shown.
            sortBusStopsByDistance(pStopsList, null);
            m_pResultsAdapter.submitList(CStopsListDataSource.createStopsPagedListWrapper(pStopsList));
            reMeasureLayout();
            m_pRecentsAndResultsCardview.setVisibility(View.VISIBLE);
            m_pResultsRecyclerview.setVisibility(View.VISIBLE);
            m_pRecentsRecyclerview.setVisibility(View.GONE);
            // The shared title is switched to the nearby-stops heading, and the clear-history
            // button is hidden because it applies only to recents.
            m_pLocationsListTitle.setText(R.string.nearby_stops_found);
            m_pClearHistoryBtn.setVisibility(View.GONE);
        }

        // A response with no stations hides the card, so after a search with no stops nothing is
        // listed.
        if(pStopsList.size() == 0)
            m_pRecentsAndResultsCardview.setVisibility(View.GONE);
    }

    @Override
    protected void onNoLocationServicesActive()
    {
    }
}
