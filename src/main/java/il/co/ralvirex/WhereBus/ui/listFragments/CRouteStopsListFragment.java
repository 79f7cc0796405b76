/*
 * Shows the stops of one bus route as a scrolling list and keeps that list updated from next-bus
 * responses. When any group can be built, the stops are grouped into runs of consecutive stops
 * that share a station description. Route data arrives through the startupParams callback, and
 * setupView then builds the views, buttons and both adapters once. Each later GetNextBusTime
 * response rebuilds the stop objects, attaches live bus entries by stop ID and sequence, and
 * projects a second bus along the schedule for stops with at most one entry, then resubmits the
 * list. Favorite toggles, bus-alert changes and onResume replay a stored response with
 * m_bForceRefresh set, so the rows are redrawn even when they hold no buses.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRouteStopsCitiesDataSource;
import il.co.ralvirex.WhereBus.domain.DataSources.CRouteStopsDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopsCity;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.ui.activities.CAltRoutesActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRouteStopsCitiesAdapter;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRouteStopsListAdapter;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class CRouteStopsListFragment extends CEBBaseListFragment
{
    /**
     * Callback through which getStartupParams hands over the route response, the nearby stop
     * sequence and the vehicle reference; the implementation built in onViewCreated passes them to
     * initialize, which only stores them.
     */
    public interface startupParams
    {
        void setParams(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfoRsp, Integer NearByStopSeq, String VehicleRef);
    }

    /**
     * Receiver for the map, schedule and bus-alert actions that this fragment forwards from its
     * adapters; every forward is skipped while no listener has been set.
     */
    public interface IClickListener
    {
        void onShowBusOnMapClick (CEBLocation location);
        void onShowStopOnMapClick(CEBLocation location);
        void onShowStopScheduleClick(CEBLocation location);
        void onBusAlertIconClick(CRouteStop stop, long alertID, boolean bActive);
    }

    /**
     * Fare table parsed from the route's distance-fares string: entry i pairs an upper distance
     * limit with the price charged up to that limit, and m_firstStopIndex is the station index
     * that distances are measured from.
     */
    private class CRideFares
    {
        /**
         * Limits are already multiplied by 1000 from the parsed value; the first limit that is not
         * exceeded decides the price, so the order of the entries matters.
         */
        int []      m_pDistances;
        double []   m_pPrices;
        int         m_firstStopIndex;

        public CRideFares(int cnt)
        {
            m_pDistances     = new int[cnt];
            m_pPrices        = new double[cnt];
            m_firstStopIndex = 0;
        }
    }

    /**
     * Route response stored by initialize; almost every method here reads stations, IDs or
     * alternative routes from it, so it has to be set before setupView for the list to be filled.
     */
    private CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse                     m_pRouteInfoRsp;
    /**
     * Station that fares are measured from, set by buildCitiesList when the fare string parses; it
     * is also sent as the first station of a payment URL request.
     */
    private CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations         m_pFirstStopForPayment = null;

    /**
     * Current groups of consecutive stops with equal station descriptions, rebuilt on each
     * refresh; scrollCityStopIntoView maps a stop to its group and row positions through this
     * list.
     */
    private ArrayList<CRouteStopsCity>              m_pCitiesList;
    /**
     * Latest next-bus response that was handled; it is replayed when favorites or bus alerts
     * change, so the rows get recalculated favorite and alert state.
     */
    private CTrailcorderFIX.Cmessage_GetNextBusTimeResponse                             m_pLastGetNextBusTimeResponse;
    /**
     * Response handed in by saveGetNextBusTimeResponse; onResume displays it once and then
     * discards it.
     */
    private CTrailcorderFIX.Cmessage_GetNextBusTimeResponse                             m_pLastGetNextBusTimeResponseFromParent;
    private Integer                                 m_pNearByStopSeq;
    private NestedScrollView                        m_pScrollView;
    private LinearLayout                            m_pRouteStopsTitle;
    private CRouteStopsListAdapter					m_pRouteStopsListAdapter;
    private CRouteStopsCitiesAdapter                m_pRouteStopsCitiesAdapter;
    /**
     * Set at the end of setupView and after each list submit; onResume replays the parent's
     * response only when this is set, that is, once the adapters exist.
     */
    private boolean                                 m_bCanShowNextBusTimes;
    /**
     * True after an empty response was displayed; further empty responses are then ignored unless
     * m_bForceRefresh is set.
     */
    private boolean                                 m_bLastDidNotHaveNextBuses;
    /**
     * Forces the empty-response branch of onGetNextBusTimeResponse to rebuild the list; it is
     * cleared only in that branch.
     */
    private boolean                                 m_bForceRefresh;
    private IClickListener                          m_pListener;
    private TextView                                m_pMoreRoutesBtn;
    private TextView                                m_pChangeDirectionBtn;
    private TextView                                m_pRouteDistanceText;
    private TextView                                m_pLatestStatsBtn;
    private WebView                                 m_pLatestStatsWebView;
    /**
     * When non-null, a response with buses makes the view scroll to the earliest stop carrying a
     * live entry two seconds after display.
     */
    private String                                  m_pVehicleRef;
    /**
     * Passed to the bus-alert settings dialog when an alert icon in the grouped list is clicked.
     */
    private String                                  m_pVehicleRefCandidate;
   private startupParams                           m_pSetParamsCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_route_stops, container, false);

		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The callback only stores the values, and setupView below reads them; a route that
        // arrives after setupView has returned does not appear in the views built there.
        m_pSetParamsCallback = new startupParams()
        {
            @Override
            public void setParams(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfoRsp, Integer NearByStopSeq, String VehicleRef)
            {

                initialize(pRouteInfoRsp, NearByStopSeq, VehicleRef);
            }
        };

        // Parameters are requested only when no route is stored yet, so a fragment whose view is
        // recreated keeps the route it already has. Any exception from getStartupParams is
        // ignored, and setupView then runs with whatever is stored, which may be nothing.
        if (m_pRouteInfoRsp == null)
        {
            try
            {
                getStartupParams(m_pSetParamsCallback);
            }
            catch (Exception e)
            {
                // Do nothing
            }
        }
        setupView();
    }

    /**
     * Stores the vehicle reference for the bus-alert settings dialog; it has no effect on
     * scrolling, which uses m_pVehicleRef.
     */
    public void setVehicleRefCandidate(String VehicleRefCandidate)
    {
        m_pVehicleRefCandidate = VehicleRefCandidate;
    }

    /**
     * Parses "index;limit|price;limit|price": the first token is the station index that fares
     * start from, each later token holds a limit and a price, and each limit is multiplied by
     * 1000. For example, "3;5|5.9;10|8.2" gives m_firstStopIndex 3, distances 5000 and 10000, and
     * prices 5.9 and 8.2. Returns null when no pair follows the index or when any token fails to
     * parse, including a pair with no part after "|".
     */
    private CRideFares parseRideFares(String pFares)
    {
        CRideFares  fares;

        try
        {
            String[] tokens = pFares.split(";");

            // A string holding only the index, such as "3", yields no bracket and so returns null.
            if (tokens.length > 1)
            {
                fares = new CRideFares(tokens.length - 1);

                fares.m_firstStopIndex = Integer.parseInt(tokens[0]);

                for (int ii = 1; ii < tokens.length; ++ii)
                {
                    // The bar is escaped because split takes a regular expression.
                    String[] subTokens = tokens[ii].split("\\|");

                    fares.m_pDistances[ii - 1] = Integer.parseInt(subTokens[0]) * 1000;
                    fares.m_pPrices[ii - 1]    = Double.parseDouble(subTokens[1]);
                }

                return fares;
            }
        }
        catch (Exception e)
        {
            // Error parsing fares
        }

        return null;
    }

    /**
     * Groups the stations of a route response into runs of consecutive stations with equal
     * descriptions and builds a CRouteStop for each; along the way it sets the app fare of each
     * station that comes after the fare start. A description that repeats after a different one
     * starts a new group, so A, A, B, A gives three groups. A null response gives an empty list.
     */
    private ArrayList<CRouteStopsCity> buildCitiesList(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfoRsp)
    {
        ArrayList<CRouteStopsCity>      citiesList;
        CRouteStopsCity                 currentCity;

        citiesList  = new ArrayList<>();
        currentCity = null;

        if (pRouteInfoRsp != null)
        {
            CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stops = pRouteInfoRsp.getStations();
            CRideFares      fares = null;
            CLLocation      firstStopLoc = null;

            try
            {
                // The fare setup is attempted only when the response carries a fare string. An
                // index outside the station array throws before anything is stored, and the catch
                // leaves firstStopLoc null.
                if (pRouteInfoRsp.getDistancesFares() != null)
                {
                    fares = parseRideFares(pRouteInfoRsp.getDistancesFares());

                    if (fares != null)
                    {
                        m_pFirstStopForPayment = stops[fares.m_firstStopIndex];
                        firstStopLoc = new CLLocation(m_pFirstStopForPayment.getLatitude(), m_pFirstStopForPayment.getLongitude());
                    }
                }
            }
            catch (Exception e)
            {
                firstStopLoc = null;
            }

            for (int ii = 0; ii < stops.length; ++ii)
            {
                CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations     stop;

                stop = stops[ii];

                try
                {
                    // Only a change of description from the previous station opens a new group;
                    // equal descriptions elsewhere on the route are not merged.
                    if ((currentCity == null) || !currentCity.getCityName().equals(stop.getStationDescription()))
                    {
                        currentCity = new CRouteStopsCity(stop.getStationDescription());

                        citiesList.add(currentCity);
                    }

                    try
                    {
                        // Only stations after the fare start get a fare. The distance is the one
                        // CLLocation.distanceTo gives between this station and the fare-start
                        // station, and the first limit it does not exceed sets the price. With
                        // limits 5000 and 10000 and prices 5.9 and 8.2, a distance of 7000 gives
                        // 8.2, while 12000 matches nothing and no fare is set.
                        if ((m_pFirstStopForPayment != null) && (ii > fares.m_firstStopIndex))
                        {
                            CLLocation      loc = new CLLocation(stop.getLatitude(), stop.getLongitude());
                            int             dist;

                            dist = (int)loc.distanceTo(firstStopLoc);

                            for (int jj = 0; jj < fares.m_pPrices.length; ++jj)
                            {
                                if (dist <= fares.m_pDistances[jj])
                                {
                                    stop.setRideFareApp(fares.m_pPrices[jj]);
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {

                    }
                    // This line is reached even when the fare step failed; an exception in the
                    // grouping or here skips only this station, and the loop goes on.
                    currentCity.addStop(new CRouteStop(pRouteInfoRsp, stop));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return citiesList;
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // The replay happens only after setupView has finished. The forced flag makes even a
        // response without buses redraw the list. The saved response is cleared in both cases, so
        // it is shown at most once.
        if (m_pLastGetNextBusTimeResponseFromParent != null && m_bCanShowNextBusTimes)
        {
            // Display the response saved by the parent
            m_bForceRefresh = true;

            onGetNextBusTimeResponse(m_pLastGetNextBusTimeResponseFromParent);
        }
        m_pLastGetNextBusTimeResponseFromParent = null;
    }

	/**
	 * Builds the views, buttons and both adapters, then submits the first list. The body runs only
	 * while m_pRouteStopsListAdapter is null, so later calls on the same instance do nothing.
	 */
	private void setupView()
	{
		if(m_pRouteStopsListAdapter == null)
		{
		    m_pScrollView        = getView().findViewById(R.id.route_stops_nested_scroll_view);
		    m_pRecyclerView      = getView().findViewById(R.id.route_stops_recyclerView);
		    // The recycler sits inside m_pScrollView with its own nested scrolling turned off, so
		    // the outer view does the scrolling, and jumping to a row goes through
		    // CGeneralUtils.scrollIntoView with that scroll view.
		    m_pRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		    m_pRecyclerView.setFocusable(false);
		    m_pRecyclerView.setItemViewCacheSize(200);
		    m_pRecyclerView.setNestedScrollingEnabled(false);

		    m_pRouteStopsTitle  = getView().findViewById(R.id.more_routes_layout);
		    m_pMoreRoutesBtn    = getView().findViewById(R.id.more_routes_button);
            // Both route buttons start hidden and are shown below only when the response lists
            // alternative routes.
            m_pMoreRoutesBtn.setVisibility(View.INVISIBLE);
		    m_pChangeDirectionBtn = getView().findViewById(R.id.route_change_direction);
            m_pChangeDirectionBtn.setVisibility(View.INVISIBLE);
            m_pRouteDistanceText = getView().findViewById(R.id.route_distance);

            try
            {
                if ((m_pRouteInfoRsp != null) && (m_pRouteInfoRsp.getStations() != null) && (m_pRouteInfoRsp.getStations().length > 0))
                {
                    // The last station's distance from the start is taken as the trip length and
                    // divided by 1000 before formatting, so 23450 passes 23.45 to the distance_km
                    // format; any failure leaves the text as the layout set it.
                    String          tripLength = String.format(Locale.US, getActivity().getString(R.string.distance_km), (double)m_pRouteInfoRsp.getStations()[m_pRouteInfoRsp.getStations().length - 1].getDistanceFromStart() / 1000);

                    m_pRouteDistanceText.setText("(" + tripLength + ")");
                }
            }
            catch (Exception e)
            {
                // Do nothing
            }

            m_pLatestStatsWebView = getView().findViewById(R.id.latestStatsWebView);
            m_pLatestStatsWebView.setVisibility(View.GONE);
            m_pLatestStatsBtn     = getView().findViewById(R.id.latest_route_stats_btn);
            m_pLatestStatsBtn.setVisibility(View.INVISIBLE);

            // The button is shown only when at least one stats entry exists, and only the first
            // entry is rendered.
            if ((m_pRouteInfoRsp != null) && (m_pRouteInfoRsp.getLatestStats() != null) && (m_pRouteInfoRsp.getLatestStats().length > 0))
            {
                m_pLatestStatsBtn.setVisibility(View.VISIBLE);

                m_pLatestStatsBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The button toggles the web view; each time it opens, the HTML is rebuilt
                        // and reloaded.
                        if (m_pLatestStatsWebView.getVisibility() == View.VISIBLE)
                        {
                            m_pLatestStatsWebView.setVisibility(View.GONE);
                        }
                        else
                        {
                            String      html;
                            String      encoded;

                            m_pLatestStatsWebView.setVisibility(View.VISIBLE);
                            html = "<div align=\"center\" width=\"100%\">" + formatLatestStats(m_pRouteInfoRsp.getLatestStats()[0]) + "</div>";
                            // The page is passed Base64-encoded with the "base64" encoding
                            // argument, so the non-ASCII characters in the HTML need no percent
                            // escaping.
                            encoded = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
                            m_pLatestStatsWebView.loadData(encoded, "text/html; charset=utf-8", "base64");
                        }
                    }
                });
            }

            // Any listeners are cleared first; the code below then decides which button, if any,
            // becomes active.
            m_pMoreRoutesBtn.setOnClickListener(null);
            m_pChangeDirectionBtn.setOnClickListener(null);

		    if(m_pRouteInfoRsp != null && m_pRouteInfoRsp.getAltRoutes() != null && m_pRouteInfoRsp.getAltRoutes().length>0)
            {
                m_pMoreRoutesBtn.setVisibility(View.VISIBLE);
                m_pMoreRoutesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Each alternative route is passed to the next screen in its toString
                        // form, together with the current route's ID and name.
                        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_AltRoutes[] pAltRoutes = m_pRouteInfoRsp.getAltRoutes();
                        Intent intent = new Intent(getActivity(), CAltRoutesActivity.class);

                        String [] routesList = new String [pAltRoutes.length];
                        for(int i=0;i<pAltRoutes.length;++i)
                        {
                            routesList[i] = pAltRoutes[i].toString();
                        }

                        intent.putExtra("routeGTFSID", m_pRouteInfoRsp.getGTFSID());
                        intent.putExtra("routeName", m_pRouteInfoRsp.getRouteName());
                        intent.putExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY, routesList);

                        startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
                    }});

                    // Exactly two alternatives with different directions whose end cities mirror
                    // each other are treated as the two directions of one line, for example one
                    // running from city X to city Y and the other from Y to X. In that case the
                    // change-direction button replaces the more-routes button.
                    if (m_pRouteInfoRsp.getAltRoutes().length == 2 &&
                            !m_pRouteInfoRsp.getAltRoutes()[0].getGTFSDirection().equals(m_pRouteInfoRsp.getAltRoutes()[1].getGTFSDirection()) &&
                            m_pRouteInfoRsp.getAltRoutes()[0].getFirstStopCity().equals(m_pRouteInfoRsp.getAltRoutes()[1].getLastStopCity()) &&
                            m_pRouteInfoRsp.getAltRoutes()[1].getFirstStopCity().equals(m_pRouteInfoRsp.getAltRoutes()[0].getLastStopCity())) {
                        m_pChangeDirectionBtn.setVisibility(View.VISIBLE);
                        m_pMoreRoutesBtn.setVisibility(View.GONE);
                        m_pChangeDirectionBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_AltRoutes[] pAltRoutes = m_pRouteInfoRsp.getAltRoutes();
                                String routeGTFSID = pAltRoutes[0].getRouteGTFSID();
                                // The target is the alternative whose ID differs from the current
                                // route: alt[1] when alt[0] is the current route, otherwise
                                // alt[0].
                                if (m_pRouteInfoRsp.getGTFSID().equals(pAltRoutes[0].getRouteGTFSID())) {
                                    routeGTFSID = pAltRoutes[1].getRouteGTFSID();
                                }
                                Intent intent = new Intent(getActivity(), CRouteInfoActivity.class);
                                intent.putExtra("routeGTFSID", routeGTFSID);
                                startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
                            }
                        });
                    }
		    }
            // Adapter for a flat list of stops, used when no group was built. Map clicks are
            // forwarded only when a listener is set, and then the clicked row is scrolled into the
            // outer scroll view; alert clicks go to the listener as well.
            m_pRouteStopsListAdapter = new CRouteStopsListAdapter(getActivity(), m_pNearByStopSeq, true, true,
            new CRouteStopsListAdapter.IClickListener()
            {
                @Override
                public void BusAlertIconClick(CRouteStop stop, long alertID, boolean bActive)
                {
                    if (m_pListener != null)
                    {
                        m_pListener.onBusAlertIconClick(stop, alertID, bActive);
                    }
                }

                @Override
                public void onFavStopEditClick(CEBLocation stop)
                {
                        // Both adapters send favorite toggles and payment clicks to the same
                        // fragment methods.
                        CRouteStopsListFragment.this.onFavStopEditClicked(stop);
                }

                @Override
                public void onShowPaymentApp(CEBLocation stop, Double fare) {
                    CRouteStopsListFragment.this.onLaunchPaymentApp(stop, fare);
                }

                @Override
                public void onShowStopOnMapClick(CEBLocation location, View view)
                {
                    {
                        if (m_pListener != null)
                        {
                            m_pListener.onShowStopOnMapClick(location);
                            CGeneralUtils.scrollIntoView(view, m_pScrollView);
                        }
                    }
                }

                @Override
                public void onShowBusOnMapClick(CEBLocation location, View view)
                {
                    if (m_pListener != null)
                    {
                        m_pListener.onShowBusOnMapClick(location);
                        CGeneralUtils.scrollIntoView(view, m_pScrollView);
                    }
                }

                @Override
                public void onShowStopScheduleClick(CEBLocation location, View view)
                {
                    if (m_pListener != null)
                    {
                        m_pListener.onShowStopScheduleClick(location);
                    }
                }

                @Override
                public void onStopClick(CEBLocation location)
                {
                    // Opens the stop screen with the stop, in string form, stored under the
                    // CEBLocation class name. The walking start position is added only when one is
                    // known, and its manual flag is the inverse of the GPS flag.
                    Intent i = new Intent(getActivity(), CStopInfoActivity.class);
                    i.putExtra(CEBLocation.class.getName(), location.toString());
                    i.putExtra("withFloorAndDock", true);
                    if(m_pCurrentLocationForWalkInstructions !=null)
                    {
                        i.putExtra("currentLocationMarkerLatitude", m_pCurrentLocationForWalkInstructions.getLatitude());
                        i.putExtra("currentLocationMarkerLongitude", m_pCurrentLocationForWalkInstructions.getLongitude());
                        i.putExtra("currentLocationMarkerIsManual", !m_bCurrentLocationForWalkInstructionsIsGPS);
                    }
                    startActivityForResult(i, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
                }}
            );

            // Adapter for stops grouped by city. Unlike the flat adapter, it opens the bus-alert
            // dialog itself instead of forwarding to m_pListener, and it scrolls through
            // scrollCityStopIntoView because each of its rows holds a nested list.
            m_pRouteStopsCitiesAdapter = new CRouteStopsCitiesAdapter(getActivity(), m_pNearByStopSeq, new CRouteStopsCitiesAdapter.IClickListener()
            {
                @Override
                public void onBusAlertIconClick(CRouteStop stop, long BusAlertID, boolean bActive)
                {
                    // The dialog gets the candidate vehicle reference, and saving an alert queues
                    // a busAlertsListUpdated notification. When create returns null, nothing is
                    // shown.
                    CBusAlertSettingsDialog busAlertsSettingsFragment = CBusAlertSettingsDialog.create(m_pRouteInfoRsp, stop, BusAlertID, m_pVehicleRefCandidate , getActivity(), new CBusAlertSettingsDialog.IBusAlertUpdateDelegate() {
                        @Override
                        public void onBusAlertUpdated() {
                            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
                        }
                    });
                    if (busAlertsSettingsFragment != null) {
                        busAlertsSettingsFragment.show(getActivity().getSupportFragmentManager(), "busAlertEdit");
                    }
                }

                @Override
                public void onFavStopEditClick(CEBLocation stop, View view)
                {
                    CRouteStopsListFragment.this.onFavStopEditClicked(stop);
                }

                @Override
                public void onShowPaymentApp(CEBLocation stop, Double fare) {
                    CRouteStopsListFragment.this.onLaunchPaymentApp(stop, fare);
                }

                @Override
                public void onShowStopOnMapClick(CEBLocation location, View view)
                {
                    if (m_pListener != null)
                    {
                        m_pListener.onShowStopOnMapClick(location);
                        scrollCityStopIntoView(location);
                    }
                }

                @Override
                public void onShowBusOnMapClick(CEBLocation location, View view)
                {
                    if (m_pListener != null)
                    {
                        m_pListener.onShowBusOnMapClick(location);
                        scrollCityStopIntoView(location);
                    }
                }

                @Override
                public void onShowStopScheduleClick(CEBLocation location, View view)
                {
                    if (m_pListener != null)
                    {
                        m_pListener.onShowStopScheduleClick(location);
                    }
                }

                @Override
                public void onStopClick(CEBLocation location)
                {
                    Intent i = new Intent(getActivity(), CStopInfoActivity.class);
                    i.putExtra(CEBLocation.class.getName(), location.toString());
                    i.putExtra("withFloorAndDock", true);

                    if(m_pCurrentLocationForWalkInstructions !=null)
                    {
                        i.putExtra("currentLocationMarkerLatitude", m_pCurrentLocationForWalkInstructions.getLatitude());
                        i.putExtra("currentLocationMarkerLongitude", m_pCurrentLocationForWalkInstructions.getLongitude());
                        i.putExtra("currentLocationMarkerIsManual", !m_bCurrentLocationForWalkInstructionsIsGPS);
                    }
                    startActivityForResult(i, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
                }});

            // The adapter that matches the built groups is attached: the flat one only when no
            // group exists, such as when the route response is null, and it receives the stations
            // only if a response exists.
            m_pCitiesList = buildCitiesList(m_pRouteInfoRsp);

            if (m_pCitiesList.size() == 0)
            {
		        m_pRecyclerView.setAdapter(m_pRouteStopsListAdapter);

		        if (m_pRouteInfoRsp != null)
                {
                    m_pRouteStopsListAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedList(m_pRouteInfoRsp.getStations()));
                }
            }
            else
            {
                m_pRecyclerView.setAdapter(m_pRouteStopsCitiesAdapter);
                m_pRouteStopsCitiesAdapter.submitList(CRouteStopsCitiesDataSource.createRouteStopsCitiesPagedListWrapper(m_pCitiesList));
            }

            // reMeasureLayout follows every list submit, here and in the refresh paths.
            reMeasureLayout();
            m_bCanShowNextBusTimes = true;
		}
	}

    /**
     * Only stores the three values and rebuilds nothing; values set after setupView show up only
     * through later refreshes that read m_pRouteInfoRsp.
     */
    private void initialize(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfoRsp, Integer NearByStopSeq, String VehicleRef)
    {
        m_pRouteInfoRsp   = pRouteInfoRsp;
        m_pNearByStopSeq  = NearByStopSeq;
        m_pVehicleRef     = VehicleRef;
    }

    /**
     * Builds a right-to-left HTML table of the route's latest stats: the trip count, the trips run
     * (count minus missing), late and early departures per minute threshold, and partial trips per
     * percentage. An exception while building the table, such as a null late or early count,
     * yields an empty string, and the page then shows only the empty centered container.
     */
    private String formatLatestStats(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_LatestStats LatestStats)
    {
        String      pHTML;
        // This value is computed outside the try below, so an exception here reaches the caller;
        // 120 trips with 7 missing gives 113.
        Integer     actualTrips = LatestStats.getTripsCount() - LatestStats.getMissingTripsCount();

        try
        {
            pHTML  = "<style type=\"text/css\">.latestRouteStatsTable{margin: 2px auto 4px auto;border-collapse: collapse;direction:rtl;}";
            pHTML += ".latestRouteStatsTable th {padding:2px;text-align: right;vertical-align:top;font-size:smaller;font-weight:bold;}";
            pHTML += ".latestRouteStatsTable td{padding:2px;text-align:right;vertical-align:top;font-size:smaller;}</style>";

            pHTML += "<table border=\"1\" class=\"latestRouteStatsTable\">";
            pHTML += "<tr><th>\u05d1\u05d9\u05e6\u05d5\u05e2\u05d9 \u05d4\u05e7\u05d5 \u05d4\u05d7\u05dc \u05de:</th><td colspan=\"5\">" + CGeneralUtils.getDateFormat().format(LatestStats.getStartTime()) + "</td></tr>";
            pHTML += "<tr><th>\u05e1\u05d4\"\u05db \u05e0\u05e1\u05d9\u05e2\u05d5\u05ea \u05de\u05ea\u05d5\u05db\u05e0\u05e0\u05d5\u05ea:</th><td colspan=\"5\" id=\"LRSTripsCount\">" + LatestStats.getTripsCount().toString() + "</td></tr>";
            pHTML += "<tr><th>\u05e1\u05d4\"\u05db \u05e0\u05e1\u05d9\u05e2\u05d5\u05ea \u05e9\u05d1\u05d5\u05e6\u05e2\u05d5 \u05d1\u05e4\u05d5\u05e2\u05dc:</th><td colspan=\"5\" id=\"LRSActualTrips\">" + actualTrips.toString() + "</td></tr>";
            // The late-departure row has four thresholds, with the last one spanning two columns,
            // so it lines up with the five-column rows for early departures and partial trips.
            pHTML += "<tr><th>\u05d0\u05d9\u05d7\u05d5\u05e8\u05d9\u05dd \u05d1\u05d9\u05e6\u05d9\u05d0\u05d4 (\u05d3\u05e7\u05d5\u05ea):</th><th>5+</th><th>10+</th><th>20+</th><th colspan=\"2\">30+</th></tr>";
            pHTML += "<tr><td>\u05db\u05de\u05d5\u05ea</td>";
            pHTML += "<td id=\"LRSLate5Minutes\">" + LatestStats.getLateDepartures_5_Minutes().toString() + "</td>";
            pHTML += "<td id=\"LRSLate10Minutes\">" + LatestStats.getLateDepartures_10_Minutes().toString() + "</td>";
            pHTML += "<td id=\"LRSLate20Minutes\">" + LatestStats.getLateDepartures_20_Minutes().toString() + "</td>";
            pHTML += "<td colspan=\"2\" id=\"LRSLate30Minutes\">" + LatestStats.getLateDepartures_30_Minutes().toString() + "</td></tr>";
            pHTML += "<tr><th>\u05d9\u05e6\u05d9\u05d0\u05d5\u05ea \u05dc\u05e4\u05e0\u05d9 \u05d4\u05d6\u05de\u05df (\u05d3\u05e7\u05d5\u05ea):</th><th>1+</th><th>5+</th><th>10+</th><th>20+</th><th>30+</th></tr>";
            pHTML += "<tr><td>\u05db\u05de\u05d5\u05ea</td>";
            pHTML += "<td id=\"LRSEarly1Minutes\">" + LatestStats.getEarlyDepartures_1_Minutes().toString() + "</td>";
            pHTML += "<td id=\"LRSEarly5Minutes\">" + LatestStats.getEarlyDepartures_5_Minutes().toString() + "</td>";
            pHTML += "<td id=\"LRSEarly10Minutes\">" + LatestStats.getEarlyDepartures_10_Minutes().toString() + "</td>";
            pHTML += "<td id=\"LRSEarly20Minutes\">" + LatestStats.getEarlyDepartures_20_Minutes().toString() + "</td>";
            pHTML += "<td id=\"LRSEarly30Minutes\">" + LatestStats.getEarlyDepartures_30_Minutes().toString() + "</td></tr>";
            pHTML += "<tr><th>\u05de\u05e8\u05d7\u05e7\u05d9 \u05e0\u05e1\u05d9\u05e2\u05d4 (%):</th><th>-95%</th><th>-90%</th><th>-80%</th><th>-70%</th><th>-60%</th></tr>";
            pHTML += "<tr><td>\u05db\u05de\u05d5\u05ea</td>";
            pHTML += "<td id=\"LRSPartial95PCT\">" + LatestStats.getPartialTrips_95_PCT().toString() + "</td>";
            pHTML += "<td id=\"LRSPartial90PCT\">" + LatestStats.getPartialTrips_90_PCT().toString() + "</td>";
            pHTML += "<td id=\"LRSPartial80PCT\">" + LatestStats.getPartialTrips_80_PCT().toString() + "</td>";
            pHTML += "<td id=\"LRSPartial70PCT\">" + LatestStats.getPartialTrips_70_PCT().toString() + "</td>";
            pHTML += "<td id=\"LRSPartial60PCT\">" + LatestStats.getPartialTrips_60_PCT().toString() + "</td></tr>";
            pHTML += "</table>";
        }
        catch (Exception e)
        {
            pHTML = "";
        }

        return pHTML;
    }

    /**
     * Requests a payment launch URL for riding this route to the clicked stop at the given fare.
     * The first station is added only when the fare string supplied one, and the reply is handled
     * by onGetPaymentURLResponse.
     */
    private void onLaunchPaymentApp(CEBLocation stop, Double fare)
    {
        CTrailcorderFIX.Cmessage_GetPaymentURLRequest       request;

        request = new CTrailcorderFIX.Cmessage_GetPaymentURLRequest();
        request.setCompanyID(m_pRouteInfoRsp.getCompanyID());
        request.setLastStationGTFSID(stop.getGTFSID());
        if (m_pFirstStopForPayment != null)
        {
            request.setFirstStationGTFSID(m_pFirstStopForPayment.getGTFSStopID());
        }
        request.setRideFareApp(fare);
        request.setRouteID(m_pRouteInfoRsp.getRouteID());
        request.setRouteName(m_pRouteInfoRsp.getRouteName());

        CServerFE.submitFIXRequest(CRouteStopsListFragment.this, request);
    }

    /**
     * Toggles the favorite state of this stop on this route by updating the stop-to-route and
     * route-to-stop records together, so the two stay paired, and then refreshes the list.
     */
    private void onFavStopEditClicked(CEBLocation stop)
    {
        CStopRoute route    = new CStopRoute(m_pRouteInfoRsp, stop);
        boolean isFavorite  = getStorageManager().isFavoriteStop(route.getNearByStationGTFSID(), route.getGTFSID(), false);

        if (isFavorite)
        {
            getStorageManager().removeFavStopFromRoute(route);
            getStorageManager().removeFavRouteFromStop(route);
            onFaveStopDeleted(stop.getGTFSID());
        }
        else
        {
            getStorageManager().addFavStopToRoute(route);
            getStorageManager().addFavRouteToStop(route);
            onFaveStopAdded(stop.getGTFSID());
        }
    }

    /**
     * Additions share the refresh in onFaveStopUpdated.
     */
    private void onFaveStopAdded(String GTFSID)
    {
        onFaveStopUpdated(GTFSID);
    }

    /**
     * m_bForceRefresh is needed because a stored response without buses would otherwise be skipped
     * as a repeat of the empty display. Without a stored response, only the flat adapter gets a
     * new list, built straight from the stations. Exceptions, such as a missing route, are
     * ignored.
     */
    private void onFaveStopUpdated(String GTFSID)
    {
        try
        {
            if (m_pLastGetNextBusTimeResponse != null)
            {
                // Re-display last response so the favorite state is refreshed
                m_bForceRefresh = true;
                onGetNextBusTimeResponse(m_pLastGetNextBusTimeResponse);
            }
            else
            {
                m_pRouteStopsListAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedList(m_pRouteInfoRsp.getStations()));
                reMeasureLayout();
                m_bCanShowNextBusTimes = true;
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    /**
     * Performs the same refresh as onFaveStopUpdated, after a removal.
     */
    private void onFaveStopDeleted(String GTFSID)
    {
        try
        {
            if (m_pLastGetNextBusTimeResponse != null)
            {
                // Re-display last response so the favorite state is refreshed
                m_bForceRefresh = true;
                onGetNextBusTimeResponse(m_pLastGetNextBusTimeResponse);
            }
            else
            {
                m_pRouteStopsListAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedList(m_pRouteInfoRsp.getStations()));
                reMeasureLayout();
                m_bCanShowNextBusTimes = true;
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    /**
     * Scrolls the outer view to a stop and, when asked, tells the listener to show it on the map
     * 50 ms later. In the flat list the row is found at GTFSSeq minus one, so sequence 1 is
     * position 0. A row without a current view holder throws, the exception is ignored, and no map
     * call is made.
     */
    public void onScrollToStop(final CEBLocation pStop, boolean showOnMap)
    {
	    try
        {
            if (m_pRecyclerView.getAdapter() instanceof CRouteStopsCitiesAdapter)
            {
                scrollCityStopIntoView(pStop);
            }
            else
            {
                CGeneralUtils.scrollIntoView(m_pRecyclerView.findViewHolderForAdapterPosition(pStop.getGTFSSeq() - 1).itemView, m_pScrollView);
            }

            if (showOnMap && (m_pListener != null))
            {
                // Handler() with no looper argument binds to the calling thread's looper, so this
                // has to run on a thread that has one, such as the main thread.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        m_pListener.onShowStopOnMapClick(pStop);
                    }
                }, 50);
            }
        }
        catch (Exception e)
        {
            // Do nothing...
        }
    }

    /**
     * Finds the stop by sequence inside the current groups, using the group index as the outer row
     * and the index within the group as the inner row, then scrolls that inner row within its
     * group's scroll view. With groups of 3 and 4 stops, the fifth stop maps to outer row 1, inner
     * row 1. The break leaves only the inner loop, and a missing view holder throws and silently
     * ends the search.
     */
    private void scrollCityStopIntoView(CEBLocation stopLoc)
    {
        try
        {
            for (int ii = 0; ii < m_pCitiesList.size(); ++ii)
            {
                CRouteStopsCity     city;

                city = m_pCitiesList.get(ii);

                for (int jj = 0; jj < city.getStops().size(); ++jj)
                {
                    if (city.getStops().get(jj).getGTFSSeq().equals(stopLoc.getGTFSSeq()))
                    {
                        CRouteStopsCitiesAdapter.CViewHolder viewHolder = (CRouteStopsCitiesAdapter.CViewHolder) m_pRecyclerView.findViewHolderForAdapterPosition(ii);
                        CGeneralUtils.scrollIntoView(viewHolder.getRecyclerView().findViewHolderForAdapterPosition(jj).itemView, viewHolder.getScrollView());

                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * The listener may be null, and every forward checks for that.
     */
    public void setOnClickListener(IClickListener listener)
    {
        m_pListener = listener;
    }

    /**
     * Keeps a response for onResume to display; nothing is shown here.
     */
    public void saveGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse     response)
    {
        m_pLastGetNextBusTimeResponseFromParent = response;
    }

    /**
     * Rebuilds the rows so the alert icons match the stored alerts, the same way favorites are
     * refreshed.
     */
    public void onBusAlertsListUpdated()
    {
        try
        {
            if (m_pLastGetNextBusTimeResponse != null)
            {
                // Re-display last response so the bus alerts are refreshed
                m_bForceRefresh = true;
                onGetNextBusTimeResponse(m_pLastGetNextBusTimeResponse);
            }
            else
            {
                m_pRouteStopsListAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedList(m_pRouteInfoRsp.getStations()));
                reMeasureLayout();
                m_bCanShowNextBusTimes = true;
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Turns a next-bus response into stop rows and submits them. When buses are present, each
     * station gets a new CRouteStop, per-station entries are attached by a "stopID|sequence" key,
     * missing follow-up buses are projected, and the groups are rebuilt. Without buses, a plain
     * list is rebuilt only when the previous display had buses or a refresh is forced. Any
     * exception is printed, and a failure before the submit leaves the displayed list unchanged.
     */
    @Override
    public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse response)
    {
        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[]      nextBuses;

        try
        {
            // The response is stored first, even if the rest fails, so later favorite or alert
            // refreshes replay it.
            m_pLastGetNextBusTimeResponse = response;

            nextBuses = response.getNextBuses();

            if ((nextBuses != null) && (nextBuses.length > 0))
            {
                // Some buses are approaching this station...
                int                                                                 firstBusIndex = 0;
                int                                                                 nextBusIndex  = 0;
                CDictionary                                                         dictionary    = new CDictionary();
                ArrayList<CRouteStopWrapper>                                        stopsList     = new ArrayList<>();
                CRouteStop                                                          firstStop     = null;

                // We start by calculating the buses total index...

                for (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses bus : nextBuses)
                {
                    // Entries that have a departure index and this route's file-level ID supply
                    // the index pair used for every stop; when several match, the last one wins.
                    if ((bus.getNextDepartureIndex() != null) && bus.getFileLevelGTFSID().equals(m_pRouteInfoRsp.getFileLevelGTFSID()))
                    {
                        firstBusIndex = bus.getNextDepartureIndex();
                        nextBusIndex  = bus.getBusIndexOnTrail();
                    }
                }

                // We now loop through all stations of this route...
                for (CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations station : m_pRouteInfoRsp.getStations())
                {
                    try
                    {
                        CRouteStop          stop;
                        CRouteStopWrapper   wrapper;

                        stop = new CRouteStop(m_pRouteInfoRsp, station);
                        // Every stop gets the same index pair from the loop above, or 0 and 0 when
                        // no entry matched.
                        stop.setNextDepartureIndex(firstBusIndex, nextBusIndex);

                        stop.isFavorite(getStorageManager().isFavoriteStop(station.getGTFSStopID(), m_pRouteInfoRsp.getGTFSID(), false));

                        wrapper = new CRouteStopWrapper(stop);
                        stopsList.add(wrapper);

                        // The key joins stop ID and sequence, for example "12345|7", so a stop
                        // visited twice on a route gets two separate entries. A JSONException
                        // skips only this station.
                        dictionary.put(String.format(Locale.US, "%s|%d", station.getGTFSStopID(), station.getGTFSSeq()), wrapper);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Now we loop through the list of buses and add them to the relevant stations...
                for (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses bus : nextBuses)
                {
                    // Only entries without a departure index are per-station predictions, and
                    // those whose key matches no station are dropped. firstStop ends up as the
                    // matched stop with the lowest sequence.
                    if (bus.getNextDepartureIndex() == null)
                    {
                        CRouteStopWrapper       wrapper;

                        wrapper = (CRouteStopWrapper) dictionary.opt(String.format(Locale.US, "%s|%d", bus.getStationGTFSID(), bus.getGTFSSeq()));

                        if (wrapper != null)
                        {
                            wrapper.getStop().addRealtimeInfo(bus);
                            if ((firstStop == null) || (wrapper.getStop().getGTFSSeq() < firstStop.getGTFSSeq()))
                            {
                                firstStop = wrapper.getStop();
                            }
                        }
                    }
                }

                // This runs on the list in route order, before grouping, because it works by list
                // position.
                recalcSecondNextBusForAllStops(stopsList);

                m_pCitiesList = buildCitiesList(stopsList);

                // The flat adapter gets the list only when no group was built.
                if (m_pCitiesList.size() == 0)
                {
                    m_pRouteStopsListAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedList(stopsList));
                }
                else
                {
                    m_pRouteStopsCitiesAdapter.submitList(CRouteStopsCitiesDataSource.createRouteStopsCitiesPagedListWrapper(m_pCitiesList));
                }
                reMeasureLayout();
                m_bCanShowNextBusTimes = true;

                m_bLastDidNotHaveNextBuses = false;

                // When a vehicle is being followed, the view scrolls to the earliest stop with a
                // live entry after 2000 ms, without asking the map to show it.
                if (m_pVehicleRef != null)
                {
                    if (firstStop != null)
                    {
                        final CEBLocation       pLocation = new CEBLocation(firstStop);

                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                onScrollToStop(pLocation, false);
                            }
                        }, 2000);
                    }
                }
            }
            else if (!m_bLastDidNotHaveNextBuses || m_bForceRefresh)
            {
                // No approaching buses
                ArrayList<CRouteStopWrapper>                                        stopsList;

                // This is reached for an empty or missing bus list, and only when the previous
                // display had buses or a refresh is forced; each station becomes a row without
                // live entries, with its favorite flag read again.
                stopsList = new ArrayList<>();

                for (CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations stop : m_pRouteInfoRsp.getStations())
                {
                    CRouteStop      pRouteStop = new CRouteStop(m_pRouteInfoRsp, stop);

                    pRouteStop.isFavorite(getStorageManager().isFavoriteStop(stop.getGTFSStopID(), m_pRouteInfoRsp.getGTFSID(), false));

                    stopsList.add(new CRouteStopWrapper(pRouteStop));
                }

                // Marks the empty state and consumes the forced refresh.
                m_bLastDidNotHaveNextBuses = true;
                m_bForceRefresh            = false;

                m_pCitiesList = buildCitiesList(stopsList);

                if (m_pCitiesList.size() == 0)
                {
                    m_pRouteStopsListAdapter.submitList(CRouteStopsDataSource.createRouteStopsPagedList(stopsList));
                }
                else
                {
                    m_pRouteStopsCitiesAdapter.submitList(CRouteStopsCitiesDataSource.createRouteStopsCitiesPagedListWrapper(m_pCitiesList));
                }
                reMeasureLayout();
                m_bCanShowNextBusTimes = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Performs the same grouping as the response-based overload, but over ready-made CRouteStop
     * objects and with no fare step; a stop that throws is skipped.
     */
    private ArrayList<CRouteStopsCity> buildCitiesList(ArrayList<CRouteStopWrapper> stops)
    {
        ArrayList<CRouteStopsCity>        citiesList;
        CRouteStopsCity                   currentCity;

        citiesList = new ArrayList<>();

        currentCity = null;

        for (int ii = 0; ii < stops.size(); ++ii)
        {
            CRouteStop       stop;

            stop = stops.get(ii).getStop();

            try
            {
                if ((currentCity == null) || !currentCity.getCityName().equals(stop.getStationDescription()))
                {
                   currentCity = new CRouteStopsCity(stop.getStationDescription());

                   citiesList.add(currentCity);
                }

                currentCity.addStop(stop);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return citiesList;
    }

    /**
     * Walks the stops from last to first and looks only at stops with at most one live entry. The
     * first valid entry met sets the reference vehicle. When a stop nearer the start carries a
     * different vehicle, that vehicle is projected onto the stops after it, up to the first stop
     * that already has more than one entry, and a copied entry is added to each of them.
     */
    private void recalcSecondNextBusForAllStops(ArrayList<CRouteStopWrapper> pObjects)
    {
        String      pLastVehicleRef = null;

        // ii runs from the list size down to 1, and the stop read is at index ii minus one.
        for (int ii = pObjects.size(); ii > 0; --ii)
        {
            CRouteStop      stop;

            stop = pObjects.get(ii - 1).getStop();

            // We only handle missing values on stops that do not have more than 1 NextBusTimeEntry...
            if (stop.getNextBusTimeEntriesCount() <= 1)
            {
                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses    nextBusTimeEntry;

                // The entry used is whatever getNextBusEntry returns for a null argument.
                nextBusTimeEntry = stop.getNextBusEntry(null);

                // A missing entry, vehicle ref, distance or average arrival time ends the whole pass,
                // not only this stop. Stops nearer the start are then left with what the server sent.
                if (nextBusTimeEntry == null || nextBusTimeEntry.getVehicleRef() == null || nextBusTimeEntry.getLastBusDistance() == null || nextBusTimeEntry.getAvgArrivalTime() == null)
                {
                    // Stop at the first invalid NextBuses entry
                    return;
                }

                // NextBuses entry is valid. Do we already have a vehicle ref to work with?
                if (pLastVehicleRef == null)
                {
                    // This is the first bus we see, use it's ref from now on.
                    pLastVehicleRef = nextBusTimeEntry.getVehicleRef();
                }
                else if (!pLastVehicleRef.equals(nextBusTimeEntry.getVehicleRef()))
                {
                    // Two buses in a row, we might have a case here...
                    int         predictedFirstStopArrivalTime;
                    // After a mismatch the reference moves to the newly found bus, so later
                    // stops carrying that same bus are not projected again.
                    int         firstAimedArrivalTime;
                    int         scheduledTime;

                    // We need to know the real time of the first stop... We have it!
                    predictedFirstStopArrivalTime = pObjects.get(0).getStop().getScheduleTimeForDepartureTime(nextBusTimeEntry.getAimedDepartureTime());

                    // The first stop's time is derived from the bus's aimed departure through the
                    // schedule of stop 0; a negative value counts as not found and ends the whole
                    // pass.
                    if (predictedFirstStopArrivalTime < 0)
                    {
                        // We have a problem, we have multiple buses closer than the first stop?
                        return;
                    }

                    // Now we get the scheduled time of the next stop by going back with predictedFirstStopArrivalTime from this stop
                    firstAimedArrivalTime = stop.getScheduledTimeMinutes(predictedFirstStopArrivalTime);

                    // A negative value means this stop has no scheduled minute for that first-stop
                    // time, and the pass ends.
                    if (firstAimedArrivalTime < 0)
                    {
                        // We have a problem, we have no scheduled departure time?
                        return;
                    }

                    // We can now predict the time of all coming stops until we reach a stop with a single bus prediction (assuming this is the same bus)
                    for (int jj = ii; jj < pObjects.size(); ++jj)
                    {
                        CRouteStop         nextStop;

                        // The current stop is at index ii minus one, so jj starting at ii is the
                        // stop just after it in route order. The backward walk has already visited
                        // these stops, so the entries added here are never examined again as
                        // references.
                        nextStop = pObjects.get(jj).getStop();

                        // A stop that already has two or more entries ends the projection but not
                        // the pass.
                        if (nextStop.getNextBusTimeEntriesCount() > 1)
                        {
                            // We now correctly predict the next bus...
                            break;
                        }

                        // Scheduled minutes of this later stop for the same first-stop time, which
                        // are compared with firstAimedArrivalTime below.
                        scheduledTime = nextStop.getScheduledTimeMinutes(predictedFirstStopArrivalTime);

                        if (scheduledTime < 0)
                        {
                            // We have a problem, we have no scheduled arrival time?
                            return;
                        }

                        // We now add this entry to the list (assuming the bus doesn't have destination)
                        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses   newEntry = new CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses();

                        // Distance, arrival time, sequence, time and station are set below for
                        // this stop; every other field stays as copyFrom leaves it.
                        newEntry.copyFrom(nextBusTimeEntry);

                        // The distance grows by the route distance between the two stops: a source
                        // distance of 800, with stops at 2000 and 3500 from the start, gives 2300.
                        newEntry.setLastBusDistance(nextBusTimeEntry.getLastBusDistance() + nextStop.getDistanceFromStart() - stop.getDistanceFromStart());
                        // The per-stop scheduled difference is added, so the offset grows with
                        // the stop.
                        newEntry.setAvgArrivalTime(nextBusTimeEntry.getAvgArrivalTime() + (scheduledTime - firstAimedArrivalTime));
                        newEntry.setGTFSSeq(nextStop.getGTFSSeq());
                        // The time moves by the scheduled minute difference in milliseconds: stops
                        // scheduled at minutes 10 and 13 shift it by 3 * 60 * 1000 = 180000 ms,
                        // and an arrival time of 4 becomes 7.
                        newEntry.setNextBusTime(new Timestamp(nextBusTimeEntry.getNextBusTime().getTime() + (scheduledTime - firstAimedArrivalTime) * 60 * 1000));
                        newEntry.setStationGTFSID(nextStop.getGTFSStopID());

                        nextStop.addRealtimeInfo(newEntry);
                    }

                    pLastVehicleRef = nextBusTimeEntry.getVehicleRef();
                }
            }
        }
    }

    /**
     * Launches the payment app with the launch URL, package ID and install URL from the server's
     * reply to the request built in onLaunchPaymentApp.
     */
    @Override
    protected void onGetPaymentURLResponse(CTrailcorderFIX.Cmessage_GetPaymentURLResponse response) {
        CWhereBusApp.launchPaymentApp(getActivity(), response.getAppLaunchURL(), response.getAppPackageID(), response.getAppInstallURL());
    }

    /**
     * Server errors are not handled here, so a payment request the server rejects shows nothing.
     */
    @Override
    protected void onErrorNotificationFromServer(CDictionary pRequestSpecificData, CTrailcorderFIX.Cmessage_ErrorNotification error)
    {

    }

    /**
     * GPS updates are not used by this fragment.
     */
    @Override
    public void onNewGPSLocation(CLLocation pLoc)
    {

    }

    /**
     * Location names are not used by this fragment either.
     */
    @Override
    public void onNewGPSLocationName(CEBLocation location, int error)
    {

    }

    @Override
    protected void onNoLocationServicesActive()
    {

    }

    /**
     * Failed server requests, including the payment URL request, are ignored.
     */
    @Override
    public void onServerRequestFailed(CServerFE pFE, CDictionary pRequestSpecificData)
    {

    }
}
