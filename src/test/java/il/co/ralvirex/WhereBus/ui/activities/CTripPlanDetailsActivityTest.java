/*
 * Tests the trip plan details screen on a plan obtained the way the trip search gets one.
 * planIntent adds a recent search entry, sends a trip plan request through CStandInHost.ask,
 * stores the updated search and puts the first plan returned, as a string, into the intent. Each
 * test builds the activity from that intent, then waits for the map handler, read by reflection,
 * to hold drawn polylines. Walk lines are told apart from ride lines only by their WALK_GREEN
 * colour.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlan;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.EBStorageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CTripPlanDetailsActivityTest {
    /**
     * Opaque ARGB colour of the walk polylines; lines of any other colour are counted as ride
     * lines.
     */
    private static final int WALK_GREEN = 0xFF00CC00;
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    @Test
    public void showsThePlansLegWithItsWalksDrawsItOnTheMapAndOpensItsRoute() throws Exception {
        Intent pIntent = planIntent(place("Hospital Rd", 32.0645, 34.7800), place("Rose Garden", 32.0765, 34.7850));
        CTripPlanDetailsActivity pActivity = Robolectric.buildActivity(CTripPlanDetailsActivity.class, pIntent).setup().get();
        View pScreen = pActivity.getWindow().getDecorView();
        // the map comes a second after the plan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CGoogleMapHandler pHandler = ReflectionHelpers.getField(pActivity, "m_pMapHandler");
        // m_pMap can still be null just after setup, so the check guards it before reading its
        // polylines.
        assertTrue(CStandInHost.waitFor(() -> pHandler.m_pMap != null && !pHandler.m_pMap.getPolylines().isEmpty()));

        assertEquals(Arrays.asList("Hospital Rd"), CStandInHost.texts(pScreen, R.id.fromText));
        assertEquals(Arrays.asList("Rose Garden"), CStandInHost.texts(pScreen, R.id.toText));
        // walk 151 m to Hospital, ride route 5 three stops to Cedar St / Library, walk 394 m
        RecyclerView pLegs = pScreen.findViewById(R.id.trip_details_plan_recyclerview);
        // Each of these lists has exactly one entry, so the plan holds a single ride leg between
        // its two walks.
        assertEquals(Arrays.asList("151 m"), CStandInHost.texts(pLegs, R.id.walking_leg_distance));
        assertEquals(Arrays.asList("Hospital <21011>"), CStandInHost.texts(pLegs, R.id.departure_stop_name));
        // Only the end of the route name is checked, so whatever label precedes " 5" passes.
        assertTrue(CStandInHost.texts(pLegs, R.id.route_name).get(0).endsWith(" 5"));
        assertTrue(CStandInHost.texts(pLegs, R.id.num_of_stops).get(0).startsWith("3 "));
        assertEquals(Arrays.asList("Cedar St / Library <21003>"), CStandInHost.texts(pLegs, R.id.dropoff_stop_name));
        assertEquals(Arrays.asList("394 m"), CStandInHost.texts(pLegs, R.id.walking_last_leg_distance));

        // on the map: the ridden part of the route, its stops, the trip's ends
        GoogleMap pMap = pHandler.m_pMap;
        List<Polyline> pRides = new ArrayList<>();
        // Filtering out the green walks leaves only ride lines; exactly one means the single ride
        // leg is drawn as one line.
        for (Polyline pLine : pMap.getPolylines())
            if (pLine.getColor() != WALK_GREEN)
                pRides.add(pLine);
        assertEquals(1, pRides.size());
        List<LatLng> pRide = pRides.get(0).getPoints();
        // The ride runs from latitude 32.0650 to 32.0750, the latitude of Cedar St / Library that
        // the stop screen test also expects, within 1e-6.
        assertEquals(32.0650, pRide.get(0).latitude, 1e-6);
        assertEquals(32.0750, pRide.get(pRide.size() - 1).latitude, 1e-6);
        List<String> pTitles = new ArrayList<>();
        for (Marker pMarker : pMap.getMarkers())
            pTitles.add(pMarker.getTitle());
        // containsAll allows further markers; on failure the message prints every title found.
        assertTrue(pTitles.toString(), pTitles.containsAll(Arrays.asList("2. Hospital", "3. Central Terminal", "4. Olive Square",
                "5. Cedar St / Library", "From Hospital Rd", "To Rose Garden")));

        RecyclerView pRoutes = pScreen.findViewById(R.id.plan_routes_icons_recyclerview);
        // Tapping the first route icon must start CRouteInfoActivity for route 10051, boarding at
        // stop 21011.
        pRoutes.getChildAt(0).performClick();
        Intent pRoute = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pRoute.getComponent().getClassName());
        assertEquals("10051", pRoute.getStringExtra("routeGTFSID"));
        assertEquals("21011", pRoute.getStringExtra("stationGTFSID"));
    }

    @Test
    public void theWalksToTheFirstStopAndFromTheLastAreDrawnOnTheMap() throws Exception {
        Intent pIntent = planIntent(place("Hospital Rd", 32.0645, 34.7800), place("Rose Garden", 32.0765, 34.7850));
        CTripPlanDetailsActivity pActivity = Robolectric.buildActivity(CTripPlanDetailsActivity.class, pIntent).setup().get();
        CGoogleMapHandler pHandler = ReflectionHelpers.getField(pActivity, "m_pMapHandler");
        List<Polyline> pWalks = new ArrayList<>();
        assertTrue(CStandInHost.waitFor(() -> {
            // Clearing on every evaluation keeps only the latest read of the map, so the list
            // never holds duplicates from earlier passes.
            pWalks.clear();
            if (pHandler.m_pMap != null)
                for (Polyline pLine : pHandler.m_pMap.getPolylines())
                    if (pLine.getColor() == WALK_GREEN)
                        pWalks.add(pLine);
            // The wait ends only when exactly two green lines are drawn, one per walk.
            return pWalks.size() == 2;
        }));

        // from the trip's start to Hospital, and from Cedar St / Library to its end
        List<LatLng> pToStop = pWalks.get(0).getPoints(), pFromStop = pWalks.get(1).getPoints();
        // The first walk starts exactly at the trip's origin and the second ends exactly at its
        // destination.
        assertEquals(new LatLng(32.0645, 34.7800), pToStop.get(0));
        assertEquals(new LatLng(32.0765, 34.7850), pFromStop.get(pFromStop.size() - 1));
    }

    private static CEBLocation place(String sName, double nLatitude, double nLongitude) {
        CEBLocation pPlace = new CEBLocation(nLatitude, nLongitude);
        pPlace.setName(sName);
        pPlace.setNativeLocationFlags(0);
        return pPlace;
    }

    /** What CTripPlanSearchFragment does for a trip from pFrom to pTo: keeps the search, asks the server, opens its first plan. */
    private static Intent planIntent(CEBLocation pFrom, CEBLocation pTo) throws InterruptedException {
        EBStorageManager pStorage = EBStorageManager.getInstance(RuntimeEnvironment.getApplication());
        // Wraps a freshly added recent entry, so each call adds one entry to storage.
        CTripPlanParams pParams = new CTripPlanParams(pStorage.addRecentTripPlanParamsEntry());
        pParams.setFromLocation(pFrom);
        pParams.setToLocation(pTo);
        CTrailcorderFIX.Cmessage_TripPlanRequest pRequest = new CTrailcorderFIX.Cmessage_TripPlanRequest();
        pRequest.setBaseQueryFlags(16);
        pRequest.setDepartureArrivalType(pParams.getDepartureArrivalType());
        pRequest.setToFromType(pParams.getToFromType());
        pRequest.setStartTime(pParams.getStartTime());
        pRequest.setTransportationType(0);
        // The end walks may reach 500 m and a transfer walk 200 m; the plan's 151 m and 394 m
        // walks fall within the end limits.
        pRequest.setMaxWalkingDistanceStart(500);
        pRequest.setMaxWalkingDistanceEnd(500);
        pRequest.setMaxWalkingDistanceTransffer(200);
        pRequest.setLatitudeFrom(pFrom.getRealLatitude());
        pRequest.setLongitudeFrom(pFrom.getRealLongitude());
        pRequest.setLatitudeTo(pTo.getRealLatitude());
        pRequest.setLongitudeTo(pTo.getRealLongitude());
        pRequest.setMaxTripPlansCount(30);
        // The cast assumes the reply is a trip plan response; getPlans()[0] below throws if it
        // holds no plans.
        CTrailcorderFIX.Cmessage_TripPlanResponse pAnswer = (CTrailcorderFIX.Cmessage_TripPlanResponse) CStandInHost.ask(pRequest);
        // The params are rebuilt from what updateRecentTripPlanParams returns, so the plan is tied
        // to the stored entry.
        pParams = new CTripPlanParams(pStorage.updateRecentTripPlanParams(pParams));
        CTripPlan pPlan = new CTripPlan(pAnswer.getPlans()[0], pParams);
        // The plan travels as its toString form under its class name as the extra key.
        return new Intent(RuntimeEnvironment.getApplication(), CTripPlanDetailsActivity.class).putExtra(CTripPlan.class.getName(), pPlan.toString());
    }
}
