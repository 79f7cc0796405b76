/*
 * Shows a list of alternative bus routes grouped into directions by company, first city and last
 * city, with two spinners that filter the list by company and by city. It also polls a server for
 * real-time next-bus data for routes whose nearby stop is close enough. The host supplies the
 * routes through a startup callback. buildRouteAlternativeDirections sorts the routes, groups them
 * and collects the spinner values. updateAltDirections then refills the shown list for the current
 * spinner choices. fetchNextBusTimes sends a request and arms a timer that repeats it each refresh
 * interval. onGetNextBusTimeResponse attaches the returned data to the routes and refilters the
 * list.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CAltRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteAlternativesForDirection;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.listAdapters.CAltRoutesAdapter;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRouteAlternativesForDirectionAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;

public class CAltRoutesFragment extends CEBBaseListFragment
{
    private TextView m_pAltTitle;
    private TextView m_pRouteNameToolbar;

    /**
     * Contract through which the startup parameters reach this fragment; the implementation made
     * in onViewCreated only stores them through initialize.
     */
    public interface startupParams
    {
        void setParams(ArrayList<CAltRoute> pAltRoutes, boolean bWithTitle, boolean bShowFav);
    }

    private startupParams m_pSetParamsCallback;

    /**
     * The adapter is given the m_pAlternativeDirections list itself, so that list must be refilled
     * in place and never replaced.
     */
    private CAltRoutesAdapter m_pAltRoutesAdapter;
    /**
     * Directions currently shown, after the spinner filters are applied; shared with
     * m_pAltRoutesAdapter.
     */
    private ArrayList<CRouteAlternativesForDirection> m_pAlternativeDirections;
    private RecyclerView m_pRecyclerView;
    private TextView m_pMessageText;
    private boolean m_bWithTitle;

    private Spinner m_pCompaniesSpinner;
    private ArrayAdapter<String> m_pCompaniesAdapter;
    private ArrayList<String> m_pCompaniesList;
    /**
     * Position of the "all companies" entry in m_pCompaniesList, set to 0 when the list is built.
     */
    private int m_AllCompaniesIndex;

    private Spinner m_pCitiesSpinner;
    private ArrayAdapter<String> m_pCitiesAdapter;
    private ArrayList<String> m_pCitiesList;
    /**
     * Position of the "all cities" entry, set to 0.
     */
    private int m_AllCitiesIndex;
    /**
     * Position of the preselected city after the city list is sorted; the entry for all cities
     * sits at position 0 ahead of it.
     */
    private int m_NearByCityIndex;
    /**
     * Maps a key like "|CompanyA|CityA|CityB|" (company, first city, last city) to the direction
     * that groups every route sharing those three values.
     */
    private CDictionary m_pDirectionsDict;
    /**
     * Maps "routeGTFSID|nearbyStopGTFSID" to its route, so real-time entries from the server can
     * be matched back to a route.
     */
    private CDictionary m_pRoutesForNextBusDict;

    private ArrayList<CAltRoute> m_pAltRoutes;
    /**
     * Subset of m_pAltRoutes whose nearby stop is closer than the real-time distance limit; only
     * these are sent in next-bus requests.
     */
    private ArrayList<CAltRoute> m_pRoutesForNextBus;
    private CTrailcorderFIX.Cmessage_GetNextBusTimeResponse m_pLastGetNextBusTimeResponse;


    private boolean m_bShowFav;
    /**
     * Milliseconds between real-time requests; it starts at 15000 (15 s) and is replaced by the
     * interval the server returns.
     */
    protected long m_RealtimeRefreshInterval = 15000;

    /**
     * Only stores the values; nothing is rebuilt here, so it must run before
     * buildRouteAlternativeDirections reads them in onViewCreated.
     */
    private void initialize(ArrayList<CAltRoute> pAltRoutes, boolean bWithTitle, boolean bShowFav)
    {
        m_pAltRoutes = pAltRoutes;
        m_bWithTitle = bWithTitle;
        m_bShowFav = bShowFav;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_alt_routes, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // callback through which the hosting activity hands over the startup parameters
        m_pSetParamsCallback = new startupParams()
        {
            @Override
            public void setParams(ArrayList<CAltRoute> pAltRoutes, boolean bWithTitle, boolean bShowFav)
            {
                initialize(pAltRoutes, bWithTitle, bShowFav);
            }
        };

        // try to get parameters from the activity if they weren't set yet
        if(m_pAltRoutes == null) {
            try
            {
                // Any exception is swallowed, so the fields keep their previous values when the
                // host cannot supply parameters.
                getStartupParams(m_pSetParamsCallback);
            }
            catch(Exception e)
            {
                // parameters unavailable, ignore
            }
        }

        m_pCitiesSpinner = view.findViewById(R.id.alt_cities_spinner);
        m_pCompaniesSpinner = view.findViewById(R.id.alt_companies_spinner);

        m_pRecyclerView = view.findViewById(R.id.alt_recyclerview);
        m_pMessageText = view.findViewById(R.id.alt_message);
        TextView altTitle = view.findViewById(R.id.alt_title);
        if (m_bWithTitle)
        {
            // Reads the first route before buildRouteAlternativeDirections sorts the list, so the
            // title shows the name of the first route as it was delivered.
            altTitle.setText(getString(R.string.route_alts_label) + " " + m_pAltRoutes.get(0).getRouteName());
            altTitle.setVisibility(View.VISIBLE);
        }
        else
        {
            altTitle.setVisibility(View.GONE);
        }

        // Must run before the adapters are created, since they wrap the lists this call allocates,
        // and before fetchNextBusTimes, which needs m_pRoutesForNextBus.
        buildRouteAlternativeDirections();

        // At this point the fragment is normally not yet resumed, so this returns early and the
        // first real request usually comes from onResume.
        fetchNextBusTimes(false);

        m_pAltRoutesAdapter = new CAltRoutesAdapter(getContext(), m_pAlternativeDirections, m_bShowFav, new CRouteAlternativesForDirectionAdapter.OnAltClickListener()
        {
            @Override
            public void onShowRouteStops(CAltRoute pRoute)
            {
                showRouteStops(pRoute);
            }

            @Override
            public void onShowRouteSchedule(CAltRoute pRoute)
            {
                showRouteSchedule(pRoute);
            }

            @Override
            public void onFavRouteEditClick(final CAltRoute pRouteAlt, final CRouteAlternativesForDirectionAdapter.CViewHolder pViewHolder)
            {
                // Favourite editing is offered only when the fragment was started with bShowFav.
                if (m_bShowFav)
                {
                    // The listener below sets both the route's favourite flag and the row icon, so
                    // the row updates without rebuilding the list.
                    CStopRoute pStopRoute = new CStopRoute(pRouteAlt);
                    getStorageManager().onEditFavoriteRoute(getActivity(), pStopRoute, new CFavRouteStopsSelectorDialog.IFavRouteEditListener()
                    {
                        @Override
                        public void onFavRouteUpdated(String routeGTFSID)
                        {
                            pRouteAlt.isFavorite(true);
                            pViewHolder.updateFavIcon(true);
                        }

                        @Override
                        public void onFavRouteDeleted(String routeGTFSID)
                        {
                            pRouteAlt.isFavorite(false);
                            pViewHolder.updateFavIcon(false);
                        }

                        @Override
                        public void onFavRouteAdded(String routeGTFSID)
                        {
                            pRouteAlt.isFavorite(true);
                            pViewHolder.updateFavIcon(true);
                        }
                    });
                }
            }
        });
        m_pRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        m_pRecyclerView.setAdapter(m_pAltRoutesAdapter);

        // Changing either spinner reruns the filter over all directions.
        m_pCitiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                updateAltDirections();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        m_pCompaniesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                updateAltDirections();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // Both spinner adapters wrap the company and city lists filled by
        // buildRouteAlternativeDirections.
        m_pCompaniesAdapter = new ArrayAdapter<String>(getContext(), R.layout.criteria_spinner, m_pCompaniesList);
        m_pCompaniesAdapter.setDropDownViewResource(R.layout.radio_spinner_item);
        m_pCompaniesSpinner.setAdapter(m_pCompaniesAdapter);

        m_pCitiesAdapter = new ArrayAdapter<String>(getContext(), R.layout.criteria_spinner, m_pCitiesList);
        m_pCitiesAdapter.setDropDownViewResource(R.layout.radio_spinner_item);
        m_pCitiesSpinner.setAdapter(m_pCitiesAdapter);
        // Preselects the city of the first route after sorting, normally its nearby stop's city.
        m_pCitiesSpinner.setSelection(m_NearByCityIndex);

        // Applies the filters once, so the list already reflects the preselected city.
        updateAltDirections();
    }

    /**
     * Same intent as showRouteStops except for the modeForRouteInfo value: 21 here and 20 there.
     */
    private void showRouteSchedule(CAltRoute pRoute)
    {
        Intent intent = new Intent(getContext(), CRouteInfoActivity.class);
        intent.putExtra("routeGTFSID", pRoute.getRouteGTFSID());
        intent.putExtra("stationGTFSID", pRoute.getNearByStopGTFSID());
        intent.putExtra("modeForRouteInfo", 21);
        startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    private void showRouteStops(CAltRoute pRoute)
    {
        Intent intent = new Intent(getContext(), CRouteInfoActivity.class);
        intent.putExtra("routeGTFSID", pRoute.getRouteGTFSID());
        intent.putExtra("stationGTFSID", pRoute.getNearByStopGTFSID());
        intent.putExtra("modeForRouteInfo", 20);
        startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
    }

    /**
     * Rebuilds the shown directions from m_pDirectionsDict using the two spinner positions. The
     * entry at position 0 means no filter for that spinner.
     */
    private void updateAltDirections()
    {
        int iCurCompanyIndex = m_pCompaniesSpinner.getSelectedItemPosition();
        int iCurCityIndex = m_pCitiesSpinner.getSelectedItemPosition();
        String sCurrentCity = (String) m_pCitiesSpinner.getSelectedItem();
        String sCurrentCompany = (String) m_pCompaniesSpinner.getSelectedItem();

        final String CITY_SEPARATOR = "|";

        // Wrapping in "|" makes the text match only whole key segments. For example, "|Ram|" does
        // not match inside "|CompanyA|Ramla|Lod|", but "|Ramla|" does.
        sCurrentCity = CITY_SEPARATOR + sCurrentCity + CITY_SEPARATOR;
        sCurrentCompany = CITY_SEPARATOR + sCurrentCompany + CITY_SEPARATOR;

        // Cleared in place because the adapter holds this same list instance.
        m_pAlternativeDirections.clear();

        Iterator<String> dictIterator = m_pDirectionsDict.keys();
        while (dictIterator.hasNext())
        {
            String sDirectionKey = dictIterator.next();

            CRouteAlternativesForDirection pCurDirection = (CRouteAlternativesForDirection)m_pDirectionsDict.opt(sDirectionKey);
            if (pCurDirection != null)
            {
                if (iCurCompanyIndex == m_AllCompaniesIndex)
                {
                    if (iCurCityIndex == m_AllCitiesIndex)
                    {
                        m_pAlternativeDirections.add(pCurDirection);
                    }
                    else if (sDirectionKey.contains(sCurrentCity) || pCurDirection.stopsAtCity((String)m_pCitiesSpinner.getSelectedItem()))
                    {
                        m_pAlternativeDirections.add(pCurDirection);
                    }
                }
                else if (sDirectionKey.contains(sCurrentCompany))
                {
                    if (iCurCityIndex == m_AllCitiesIndex)
                    {
                        m_pAlternativeDirections.add(pCurDirection);
                    }
                    else if (sDirectionKey.contains(sCurrentCity) || pCurDirection.stopsAtCity((String)m_pCitiesSpinner.getSelectedItem()))
                    {
                        m_pAlternativeDirections.add(pCurDirection);
                    }
                }
            }
        }

        // Only the data is refreshed here; the adapter redraws from the shared list.
        m_pAltRoutesAdapter.notifyDataSetChanged();
    }

    /**
     * Resets every derived collection and fills them from m_pAltRoutes, so calling it again starts
     * from scratch.
     */
    private void buildRouteAlternativeDirections()
    {
        m_pAlternativeDirections = new ArrayList<>();

        m_pRoutesForNextBus = new ArrayList<>();
        m_pRoutesForNextBusDict = new CDictionary();

        m_pCompaniesList = new ArrayList<>();
        m_pCitiesList = new ArrayList<>();

        m_pDirectionsDict = new CDictionary();
        CDictionary pCompaniesDict = new CDictionary();
        CDictionary pCitiesDict = new CDictionary();

        // Sorting is skipped for zero or one route, where order cannot change.
        if (m_pAltRoutes != null && m_pAltRoutes.size() > 1)
        {
            Collections.sort(m_pAltRoutes, new Comparator<CAltRoute>()
            {
                @Override
                public int compare(CAltRoute pRoute1, CAltRoute pRoute2)
                {
                    try
                    {
                        // Nearest route first. Routes without a distance go last.
                        if (pRoute1.getNearByDistance() == null || pRoute2.getNearByDistance() == null)
                        {
                            // Boolean.compare(false, true) is -1, so a route with a distance sorts
                            // before one without; two routes without distances compare equal.
                            return(Boolean.compare(pRoute1.getNearByDistance() == null, pRoute2.getNearByDistance() == null));
                        }
                        int iDistComp = pRoute1.getNearByDistance().compareTo(pRoute2.getNearByDistance());
                        if (iDistComp != 0)
                        {
                            return(iDistComp);
                        }
                        // Routes without a nearby stop sort after those that have one.
                        if (pRoute1.getNearbyStop() == null)
                        {
                            return(pRoute2.getNearbyStop() == null ? 0 : 1);
                        }
                        if (pRoute2.getNearbyStop() == null)
                        {
                            return(-1);
                        }
                        int iDayOffset1 = pRoute1.getNearbyStop().getStopTimesDayOffset();
                        int iDayOffset2 = pRoute2.getNearbyStop().getStopTimesDayOffset();

                        // lesser day offsets first; within the same non-future day, earlier times first
                        int iDateComp = Integer.compare(iDayOffset1, iDayOffset2);
                        // With day offsets 0 and 1 the result is -1. With both at 1 the result is
                        // 0 and times are not compared. Only when both offsets are equal and not
                        // positive does the time comparison below decide.
                        if (iDateComp != 0 || iDayOffset1 > 0)
                        {
                            return(iDateComp);
                        }

                        String stopTime1 = pRoute1.getNearbyStop().getTimeToDisplay(1);
                        String stopTime2 = pRoute2.getNearbyStop().getTimeToDisplay(1);
                        // Display times are compared as strings, so the order is lexicographic.
                        return(stopTime1.compareTo(stopTime2));
                    }
                    catch(Exception e)
                    {
                        // Any exception makes the pair compare as equal rather than stopping the
                        // sort.
                        return(0);
                    }
                }
            });
        }

        for (int i = 0; i < m_pAltRoutes.size(); ++i)
        {
            CAltRoute pRoute = m_pAltRoutes.get(i);

            // A route qualifies for real-time only with a nearby stop and a distance below
            // MAX_DISTANCE_FOR_REAL_TIME, compared as int values.
            if (pRoute.getNearbyStop() != null && pRoute.getNearByDistance() != null && pRoute.getNearByDistance().intValue() < ConstAndGlobals.MAX_DISTANCE_FOR_REAL_TIME.intValue())
            {
                m_pRoutesForNextBus.add(pRoute);

                try
                {
                    // Same key shape that onGetNextBusTimeResponse builds for its lookup. If two
                    // routes share a key, the later one replaces the earlier in the map, though
                    // both stay in the list.
                    m_pRoutesForNextBusDict.put(pRoute.getRouteGTFSID() + "|" + pRoute.getNearByStopGTFSID(), pRoute);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Blank city names fall back to the stop name and are written back into the route, so
            // later grouping and filtering see a non-empty value.
            if (pRoute.getFirstStopCity() == null || pRoute.getFirstStopCity().length() == 0)
            {
                pRoute.setFirstStopCity(pRoute.getFirstStopName());
            }
            if (pRoute.getLastStopCity() == null || pRoute.getLastStopCity().length() == 0)
            {
                pRoute.setLastStopCity(pRoute.getLastStopName());
            }
            if (pRoute.getNearByStopCity() == null || pRoute.getNearByStopCity().length() == 0)
            {
                pRoute.setNearByStopCity(pRoute.getNearByStopName());
            }

            String sFirstCity, sLastCity, sNearbyCity;
            sFirstCity = (pRoute.getFirstStopCity() != null && pRoute.getFirstStopCity().length() > 0) ? pRoute.getFirstStopCity() : pRoute.getFirstStopName();
            sLastCity = (pRoute.getLastStopCity() != null && pRoute.getLastStopCity().length() > 0) ? pRoute.getLastStopCity() : pRoute.getLastStopName();
            sNearbyCity = (pRoute.getNearByStopCity() != null && pRoute.getNearByStopCity().length() > 0) ? pRoute.getNearByStopCity() : pRoute.getNearByStopName();

            // For example, company CompanyA from CityA to CityB gives "|CompanyA|CityA|CityB|".
            // Routes with the same three values share one direction.
            String sKey = "|" + pRoute.getCompanyName() + "|" + sFirstCity + "|" + sLastCity + "|";
            CRouteAlternativesForDirection pDirection = (CRouteAlternativesForDirection) m_pDirectionsDict.opt(sKey);
            if (pDirection != null)
            {
                // Routes arrive in sorted order, so each direction's first route is the earliest
                // one in that order.
                pDirection.addRoute(pRoute);
            }
            else
            {
                pDirection = new CRouteAlternativesForDirection(pRoute);
                try
                {
                    m_pDirectionsDict.put(sKey, pDirection);

                    // Cities and companies are collected only when a new direction is created. The
                    // city order is nearby, first, last, and pCitiesDict keeps each name once.
                    if (sNearbyCity != null && pCitiesDict.opt(sNearbyCity) == null)
                    {
                        pCitiesDict.put(sNearbyCity, 1);
                        m_pCitiesList.add(sNearbyCity);
                    }
                    if (pCitiesDict.opt(sFirstCity) == null)
                    {
                        pCitiesDict.put(sFirstCity, 1);
                        m_pCitiesList.add(sFirstCity);
                    }
                    if (pCitiesDict.opt(sLastCity) == null)
                    {
                        pCitiesDict.put(sLastCity, 1);
                        m_pCitiesList.add(sLastCity);
                    }
                    pCompaniesDict.put(pRoute.getCompanyName(), 1);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Initially every direction is listed, in the dictionary's key order; updateAltDirections
        // later replaces this with the filtered set.
        Iterator<String> dictIterator = m_pDirectionsDict.keys();
        while (dictIterator.hasNext())
        {
            CRouteAlternativesForDirection pCurDirection = (CRouteAlternativesForDirection)m_pDirectionsDict.opt(dictIterator.next());
            if (pCurDirection != null)
            {
                m_pAlternativeDirections.add(pCurDirection);
            }
        }

        // The "all companies" entry goes in first. Company names are appended after it in
        // dictionary key order and are not sorted.
        m_pCompaniesList.add(0, getString(R.string.all_companies));
        m_AllCompaniesIndex = 0;

        // Remembers the first city collected, which belongs to the first route, before sorting
        // moves it.
        String sNearByCity = m_pCitiesList.get(0);

        m_pCitiesList.sort(new Comparator<String>()
        {
            @Override
            public int compare(String s, String t1)
            {
                return(s.compareTo(t1));
            }
        });
        // Inserted after sorting, so the "all cities" entry stays at position 0 and real cities
        // start at 1.
        m_pCitiesList.add(0, getString(R.string.all_cities));
        m_AllCitiesIndex = 0;
        m_NearByCityIndex = m_pCitiesList.indexOf(sNearByCity);

        dictIterator = pCompaniesDict.keys();
        while (dictIterator.hasNext())
        {
            m_pCompaniesList.add(dictIterator.next());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Left empty, so server error notifications have no effect on this list.
     */
    @Override
    protected void onErrorNotificationFromServer(final CDictionary pOptionalParams, final CTrailcorderFIX.Cmessage_ErrorNotification pMsg)
    {
    }

    /**
     * Left empty, as are the two GPS callbacks below.
     */
    @Override
    protected void onNoLocationServicesActive()
    {
    }

    @Override
    public void onNewGPSLocationName(CEBLocation pLocation, int eStatus)
    {
    }

    @Override
    public void onNewGPSLocation(final CLLocation pNewLocation)
    {
    }

    /**
     * Applies a next-bus response: it first resets the departure indices, then attaches per-route
     * real-time entries, then refilters so the rows redraw.
     */
    @Override
    public void onGetNextBusTimeResponse(final CTrailcorderFIX.Cmessage_GetNextBusTimeResponse pMsg)
    {
        if (pMsg == null)
        {
            return;
        }

        try
        {
            // Responses are discarded when no route qualifies for real-time.
            if (!isRealTimeEnabled())
            {
                // just discard
                return;
            }

            if (pMsg.getRealtimesRefreshIntervalSeconds() != null)
            {
                // The server gives seconds, so 20 becomes 20000 ms. The timer for the current
                // cycle is already armed, so the new value takes effect from the next request.
                m_RealtimeRefreshInterval = pMsg.getRealtimesRefreshIntervalSeconds() * 1000;
            }

            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] aNextBuses = pMsg.getNextBuses();

            resetAllRealtimeInfo(aNextBuses);

            CAltRoute pLastRoute = null;

            if (aNextBuses != null)
            {
                for (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses nextBuses : aNextBuses)
                {
                    // Entries that carry a next-departure index were handled by
                    // resetAllRealtimeInfo; only the remaining entries are attached as real-time
                    // info.
                    if (nextBuses.getNextDepartureIndex() != null)
                    {
                        continue;
                    }

                    // The lookup is repeated only when the route id changes. Consecutive entries
                    // for the same route reuse the previous result, even if their station differs.
                    if (pLastRoute == null || !pLastRoute.getRouteGTFSID().equals(nextBuses.getRouteGTFSID()))
                    {
                        pLastRoute = (CAltRoute) m_pRoutesForNextBusDict.opt(nextBuses.getRouteGTFSID() + "|" + nextBuses.getStationGTFSID());
                    }

                    // Entries with no matching route in m_pRoutesForNextBusDict are dropped.
                    if (pLastRoute != null)
                    {
                        pLastRoute.addRealtimeInfo(nextBuses);
                    }
                }
            }

            updateAltDirections();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * For each route, the first entry with a next-departure index and the same route id updates
     * that route's index; station ids are not compared. A null array changes nothing.
     */
    private void resetAllRealtimeInfo(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] aNextBuses)
    {
        try
        {
            for (CAltRoute pRoute : m_pAltRoutes)
            {
                if (aNextBuses == null)
                {
                    break;
                }

                for (int i = 0; i < aNextBuses.length; ++i)
                {
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNextBuses = aNextBuses[i];

                    if (pNextBuses.getNextDepartureIndex() == null)
                    {
                        continue;
                    }

                    if (pNextBuses.getRouteGTFSID().equals(pRoute.getRouteGTFSID()))
                    {
                        pRoute.updateNextDepartureIndex(pNextBuses.getNextDepartureIndex(), pNextBuses.getBusIndexOnTrail());
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Real-time is on exactly when at least one route is within the real-time distance.
     */
    protected boolean isRealTimeEnabled()
    {
        return((m_pRoutesForNextBus != null && m_pRoutesForNextBus.size() > 0));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Restarts polling after a pause. The pending flag blocks a second request while a timer
        // is still armed.
        fetchNextBusTimes(false);
    }

    /**
     * Sends one request for all real-time routes and arms the timer that repeats it. bForce
     * bypasses the pending-flag check; the calls in this class pass false.
     */
    private void fetchNextBusTimes(boolean bForce)
    {
        try
        {
            // Requests are sent only while the fragment is resumed. A timer that fires after a
            // pause leaves the flag cleared, so onResume can start the cycle again.
            if(!isResumed())
            {
                return;
            }

            if (!isRealTimeEnabled())
            {
                // real time currently disabled
                return;
            }

            if (m_bRealtimeForStopsTimerPending && !bForce)
            {
                // either we have an outstanding request for the real-time,
                // or we have a timer set to issue a real-time request
                return;
            }

            if (m_pRoutesForNextBus != null && m_pRoutesForNextBus.size() > 0)
            {
                CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest pRequest = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
                pRequest.setAllDetailsResponse(true);
                // The request asks for four hours of departures, full details, bus position on the
                // trail and last-bus info, for the app's current region.
                pRequest.setHoursAhead(4);
                pRequest.setWithBusIndexOnTrail(true);
                pRequest.setWithLastBusInfo(true);
                pRequest.setRegionCode(CWhereBusApp.getCurrentRegionCode());
                pRequest.setNextBuses(buildEntriesForNextBus(m_pRoutesForNextBus));
                RemoteData.submitFIXRequest(this, pRequest);

                // This flag is inherited from the base class and cleared only by the timer
                // callback below, so at most one request-and-timer cycle runs at a time.
                m_bRealtimeForStopsTimerPending = true;

                // after the refresh interval, clear m_bRealtimeForStopsTimerPending and request again
                replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder(){

                    @Override
                    public void onTimeout(int timerId)
                    {
                        m_bRealtimeForStopsTimerPending = false;

                        // Polling continues only while some route still qualifies for real-time.
                        if (isRealTimeEnabled())
                        {
                            fetchNextBusTimes(false);
                        }
                    }
                }, m_RealtimeRefreshInterval, ConstAndGlobals.BASE_ROUTES_LIST_FETCH_NEXTBUS_TIME_CODE);
            }
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * Failures need no handling here: the timer still clears the pending flag and the next request
     * goes out on schedule.
     */
    @Override
    public void onServerRequestFailed(CServerFE pServer, CDictionary pOptionalParams)
    {
    }

    /**
     * Builds one request entry per route, holding its file-level id, route id and nearby stop id,
     * in list order; an empty list gives an empty array.
     */
    private CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] buildEntriesForNextBus(ArrayList<CAltRoute> pRoutesForNextBus)
    {
        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses> Entries = new ArrayList<>();

        for (int i = 0; i < pRoutesForNextBus.size(); ++i)
        {
            CAltRoute pRoute = pRoutesForNextBus.get(i);

            CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses Buses = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();

            Buses.setFileLevelGTFSID(pRoute.getFileLevelGTFSID());
            Buses.setRouteGTFSID(pRoute.getRouteGTFSID());
            Buses.setStationGTFSID(pRoute.getNearByStopGTFSID());
            Entries.add(Buses);
        }

        // The array is pre-sized, so toArray fills it and returns the same array.
        CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] Res = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[Entries.size()];
        Res = Entries.toArray(Res);

        return(Res);
    }
}
