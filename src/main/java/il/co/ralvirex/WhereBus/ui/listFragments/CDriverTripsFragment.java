/*
 * Lists recent driver trips for one bus route and draws a chosen trip on the shared Google map.
 * When the view is created and no route is set yet, the base fragment is asked for startup
 * parameters. Its callback supplies the route response and map handler, sets the title and sends a
 * GetDriverTrips request through RemoteData. The reply is sorted newest first. Each trip is
 * matched against the map handler's route trail to get its distance and trail index range, and
 * trips with a positive distance fill the RecyclerView. Tapping a row selects that trip and draws
 * its stretch of trail as one reused polyline, which onPause removes.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CDriverTripsDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CDriverTrip;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.CVoiceDirectionsHandler;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.fragments.CEBBaseFragment;
import il.co.ralvirex.WhereBus.ui.listAdapters.CDriverTripsListAdapter;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;

public class CDriverTripsFragment extends CEBBaseFragment
{

    private TextView                                     m_pRecentTripsTitle;
    /**
     * Route whose trips are listed; it supplies the route name and GTFS id for the request, and a
     * non-null value stops onViewCreated from asking for startup parameters again.
     */
    private CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse m_pRouteInfoRsp;
    private CGoogleMapHandler                            m_pMapHandler;
    private CDriverTripsListAdapter                      m_pTripsAdapter;
    /**
     * Rebuilt on every server reply and holding only trips with a positive distance; it also
     * carries the selection flags that showTripOnMap clears and sets.
     */
    private ArrayList<CDriverTrip>                       m_pDriverTrips;
    /**
     * The one polyline for the selected trip, reused for later selections; null while nothing is
     * drawn.
     */
    private Polyline                                     m_pCurrentTrail;
    private RecyclerView                                 m_pRecyclerView;
    private NestedScrollView                             m_pScrollView;
    private startupParams                                m_pSetParamsCallback;
    /**
     * Screen density read in onViewCreated, used only to pick the trail width.
     */
    private int                                          m_DensityDPI;

    public CDriverTripsFragment()
    {
        // Required empty public constructor
    }

    /**
     * Initialization params for when the google maps handler is available.
     */
    public interface startupParams {
        /**
         * Receives the route response and the map handler together, because the trips request
         * needs the route and distance matching needs the map's trails.
         */
        void setParams(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse rsp, CGoogleMapHandler mapHandler);
    }

    
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }
    
    /**
     * Any exception while building the title or submitting the request blanks the title, and then
     * no trips are shown.
     */
    private void initialize(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfoRsp, CGoogleMapHandler mapHandler)
    {
        m_pRouteInfoRsp = pRouteInfoRsp;
        m_pMapHandler = mapHandler;
        try
        {
            String NavigationsOnRoute = String.format(Locale.US,
                                                      getActivity().getResources().getString(R.string.last_navigations_on_route),
                                                      m_pRouteInfoRsp.getRouteName());

            m_pRecentTripsTitle.setText(NavigationsOnRoute);
            onGetDriverTrips();
        }
        catch (Exception e)
        {
            m_pRecentTripsTitle.setText("");
        }
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.route_navigations_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The title view must exist before getStartupParams, because its callback may call
        // initialize, which writes to this view.
        m_pRecentTripsTitle = (TextView) getView().findViewById(R.id.recentTripsTitle);
        
        //Get routes info
        m_pSetParamsCallback = new startupParams()
        {
            @Override public void setParams(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse rsp, CGoogleMapHandler mapHandler)
            {
                CDriverTripsFragment.this.initialize(rsp, mapHandler);
            }
        };
        // Skipping this when the route is already known avoids sending a second trips request.
        if (m_pRouteInfoRsp == null) {
            try {
                getStartupParams(m_pSetParamsCallback);
            } catch (Exception e) {
                // Ignore
            }
        }

        m_pScrollView = (NestedScrollView)getView().findViewById(R.id.route_navigations_nested_scroll_view);

        // Row taps go to showTripOnMap, which selects the trip, draws it and refreshes the list.
        m_pTripsAdapter = new CDriverTripsListAdapter(new CDriverTripsListAdapter.IClickListener()
        {
            @Override public void onShowTripOnMapClick(CDriverTrip pTrip, View view)
            {
                showTripOnMap(pTrip);
            }
        });

        m_pRecyclerView = getView().findViewById(R.id.route_navigations_recyclerView);
        m_pRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_pRecyclerView.setFocusable(false);
        m_pRecyclerView.setAdapter(m_pTripsAdapter);
        // Read here, before any trip can be tapped, so the trail width chosen in showTripOnMap has
        // a value.
        m_DensityDPI = getActivity().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Asks the server for this route's trips by both name and GTFS id; only a response of the
     * expected message type reaches onGetDriverTripsResponse.
     */
    private void onGetDriverTrips()
    {
        CTrailcorderFIX.Cmessage_GetDriverTripsRequest InfoReq = new CTrailcorderFIX.Cmessage_GetDriverTripsRequest();
        InfoReq.setRouteName(m_pRouteInfoRsp.getRouteName());
        InfoReq.setRouteGTFSID(m_pRouteInfoRsp.getGTFSID());

        RemoteData.submitFIXRequest(new CServerFEDelegate()
        {
                                        @Override public void onServerResponse(CServerFE pServer, CDictionary pChosenServer, CTrailcorderFIX.Cmessage_Base pRsp)
                                                throws
                                                JSONException
                                        {
                                            // A null response is dropped, so the list keeps its
                                            // current contents.
                                            if (pRsp != null)
                                            {
                                                int msgType = pRsp.header().getMsgType();
                                                switch (msgType)
                                                {
                                                    // GetDriverTrips response
                                                    case 1285:
                                                        onGetDriverTripsResponse((CTrailcorderFIX.Cmessage_GetDriverTripsResponse)pRsp);
                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }
                                        }

                                        // A failed request changes nothing on screen.
                                        @Override public void onServerRequestFailed(CServerFE pServer, CDictionary pChosenServer)
                                        {
                                        }
                                    },
                                    InfoReq);

    }

    /**
     * Builds m_pDriverTrips from the reply and shows it; a null reply or null trips array still
     * shows an empty list, and any exception leaves the old list on screen.
     */
    private void onGetDriverTripsResponse(CTrailcorderFIX.Cmessage_GetDriverTripsResponse rsp)
    {
        try
        {
            m_pDriverTrips = new ArrayList<>();
            Timestamp now = new Timestamp();
            if (rsp != null)
            {
                CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips[] pTrips = rsp.getTrips();

                if (pTrips != null)
                {
                    // Sort the trips by start time, newest first
                    Arrays.sort(pTrips, new Comparator<CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips>()
                    {
                        public int compare(CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips a, CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips b)
                        {
                            return a.getStartTime().compareTo(b.getStartTime()) *-1;
                            
                        }
                    });
                }
                
                if (pTrips != null)
                {
                    for (int i = 0; i < pTrips.length; i++)
                    {
                        CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips currTrip = pTrips[i];
                        CDriverTrip newTrip = new CDriverTrip(currTrip);
                        // Runs before the filter below so that a distance computed from the map
                        // trail can count toward keeping the trip.
                        setTripDistance(newTrip);

                        // Trips with no distance, or a distance of zero, are left out; a trip
                        // whose first and last points map to the same trail index gets 0 and is
                        // dropped here.
                        if ( (pTrips[i].getTripDistance() != null) && (pTrips[i].getTripDistance() > 0) )
                            m_pDriverTrips.add(newTrip);
                    }
                }
            }

            showDriverTripsTable();

        }
        catch (Exception e)
        {
            // Ignore
        }
    }

    /**
     * Leaves the trip untouched if any endpoint coordinate is missing, no map handler is set, or
     * the server already gave a distance. Otherwise it uses the first map route with the same GTFS
     * id; if either endpoint is 200 or more from its nearest trail point, no distance is set.
     */
    private void setTripDistance(CDriverTrip newTrip)
    {
        CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips trip = newTrip.getTrip();
        if ((trip.getFirstBusLatitude() == null) || (trip.getFirstBusLongitude() == null))
            return;
        if ( (trip.getLastBusLatitude() == null) || (trip.getLastBusLongitude() == null) )
            return;        
        if (m_pMapHandler == null)
            return;
        if (trip.getTripDistance() != null)
            return;
        
        ArrayList<CGoogleMapHandler.CMapRouteInfo> routes = m_pMapHandler.getAllRoutes();
        for (int i = 0; i < routes.size(); i++)
        {
            if (routes.get(i).getRoute().getRouteGTFSID().equals(trip.getRouteGTFSID()) == true)
            {
                CLLocation firstCoord = new CLLocation(trip.getFirstBusLatitude(), trip.getFirstBusLongitude());
                CLLocation lastCoord = new CLLocation(trip.getLastBusLatitude(), trip.getLastBusLongitude());
                ArrayList<Float> distances = new ArrayList<>();
                ArrayList<CLLocation> routeCoords = routes.get(i).getTrailCoords();
                // The search for the first bus position starts at trail index 0; the distance to
                // the nearest point comes back in the first slot of distances.
                int firstIndex = CVoiceDirectionsHandler.findNearestIndexOnRoute(routeCoords, 0, firstCoord, distances);
                if ( (distances.size() <= 0) || (distances.get(0) >= 200) )
                    return;
                
                // The second search reports its distance in that same slot, so the first result is
                // cleared before reuse.
                distances.set(0, 0.0f); // reset the distances collection
                // Searching from firstIndex onward matches the end point at or after the start,
                // e.g. first at index 12 and last at index 48 gives a trip spanning points 12 to
                // 48.
                int lastIndex = CVoiceDirectionsHandler.findNearestIndexOnRoute(routeCoords, firstIndex, lastCoord, distances);
                if ( ( distances.size() <= 0) || (distances.get(0) >= 200) )
                    return;
                
                // The trip keeps the index range and coordinate list as well, so showTripOnMap can
                // redraw exactly this stretch.
                trip.setTripDistance(calculateDistanceOnTrail(routeCoords, firstIndex, lastIndex)); 
                newTrip.setFirstIndexOnTrail(firstIndex);
                newTrip.setLastIndexOnTrail(lastIndex);
                newTrip.setRouteCoords(routeCoords);
                
                return;
            }
        }
        return;
    }

    /**
     * Sums the distance between each consecutive pair of points from firstIndex to lastIndex, then
     * truncates. For example, legs of 10.4 and 20.3 give 30.7, returned as 30. If lastIndex is not
     * above firstIndex, the result is 0.
     */
    private int calculateDistanceOnTrail(ArrayList<CLLocation> routePoints, int firstIndex, int lastIndex)
    {
        CLLocation previousLocation = routePoints.get(firstIndex);
        float totalDistance = 0;
        for (int i = firstIndex + 1; i <= lastIndex; i++)
        {
            CLLocation currentLocation = routePoints.get(i);
            float currentDistance = currentLocation.distanceTo(previousLocation);
            totalDistance += currentDistance;
            previousLocation = currentLocation;
        }
        
        return (int)totalDistance;
    }

    /**
     * Called after each reply and after each selection change, so rows redraw with the current
     * selection flags; a new paged wrapper is submitted each time.
     */
    private void showDriverTripsTable()
    {
        m_pRecyclerView.setVisibility(View.VISIBLE);
        m_pScrollView.setVisibility(View.VISIBLE);
        m_pTripsAdapter.submitList(CDriverTripsDataSource.createDriverTripsPagedListWrapper(m_pDriverTrips));
        
        // Force redrawing
        reMeasureLayout();

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removes the drawn trail when the fragment pauses; showTripOnMap(null) then clears every
        // selection flag and refreshes the list.
        if (m_pCurrentTrail != null)
        {
            m_pCurrentTrail.remove();
            m_pCurrentTrail = null;
            showTripOnMap(null);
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
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Does nothing until trips have loaded. Every trip is deselected first, so a null argument
     * just clears the selection, and a non-null trip becomes the only selected one.
     */
    private void showTripOnMap(CDriverTrip pTrip)
    {
        if (m_pDriverTrips == null)
            return;
        if (m_pDriverTrips.size() == 0)
            return;
        
        for (int i = 0; i < m_pDriverTrips.size(); i++)
        {
            m_pDriverTrips.get(i).setSelected(false);
        } 

        if (pTrip != null)
        {
            CTrailcorderFIX.Cmessage_GetDriverTripsResponse.Cgroup_Trips trip = pTrip.getTrip();
            if ( (trip.getTripDistance() == null) && (trip.getTripDistance() <= 0) )
                return;

            ArrayList<LatLng> tripCoords = new ArrayList<LatLng>();
            // Copies the trip's stretch of route coordinates into map points; an index that cannot
            // be read is skipped, and the rest are still drawn.
            for (int i = pTrip.getFirstIndexOnTrail(); i <= pTrip.getLastIndexOnTrail(); i++)
            {
                try
                {
                    CLLocation raw = pTrip.getRouteCoords().get(i);
                    tripCoords.add(new LatLng(raw.getLatitude(), raw.getLongitude()));
                }
                catch (Exception e)
                {
                    // Ignore
                }
            }

            try
            {
                if (m_pCurrentTrail != null)
                {
                    // Update existing trail
                    m_pCurrentTrail.setPoints(tripCoords);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The first selection creates the polyline; its z-index of 2001 puts it above map
            // overlays with lower z-indexes.
            if (m_pCurrentTrail == null)
            {
                // Draw a new trail
                PolylineOptions options = new PolylineOptions();
                options.addAll(tripCoords);

                m_pCurrentTrail = m_pMapHandler.addPolyline(options);
                m_pCurrentTrail.setZIndex(2001);

                m_pCurrentTrail.setTag("DriverTrail");
                
                // Scale the trail width with the screen density
                if ( m_DensityDPI >= DisplayMetrics.DENSITY_XXXHIGH )
                    m_pCurrentTrail.setWidth(38.4f);
                else if ( m_DensityDPI >= 560 )
                    m_pCurrentTrail.setWidth(25.6f);
                else if ( m_DensityDPI >= 400 )
                    m_pCurrentTrail.setWidth(19.2f);
                else if ( m_DensityDPI >= DisplayMetrics.DENSITY_XHIGH )
                    m_pCurrentTrail.setWidth(12.8f);
                else
                    m_pCurrentTrail.setWidth(9.6f);
            }
            
            m_pCurrentTrail.setColor(Color.GREEN);
            pTrip.setSelected(true);
        }
        showDriverTripsTable();
    }

    /**
     * Location callbacks from the base fragment are left empty; the list and trail depend only on
     * the server reply and the map trails.
     */
    @Override protected void onNoLocationServicesActive()
    {

    }

    @Override public void onNewGPSLocation(CLLocation pLocation)
    {

    }

    @Override public void onNewGPSLocationName(CEBLocation pLocationName, int requestID)
    {

    }
}
