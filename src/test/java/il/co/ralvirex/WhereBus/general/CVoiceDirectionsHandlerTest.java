package il.co.ralvirex.WhereBus.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.preference.PreferenceManager;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.ui.activities.CNearbyStopsMapActivity;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexApp;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import stubserver.CTransitServer;

/** Driver navigation on line 5, whose directions turn right onto Cedar St at the route's 7th trail point (Olive Square). */
@RunWith(RobolectricTestRunner.class)
public class CVoiceDirectionsHandlerTest {
    private static final int TURN = 6;
    private CTransitServer m_pServer;
    private CVoiceDirectionsHandler m_pVoice;
    private ArrayList<CLLocation> m_pTrail;
    private TextToSpeech m_pTTS;

    @Before
    public void startNavigationOnLine5() throws Exception {
        m_pServer = new CTransitServer(0);
        System.setProperty(CRalvirexApp.SERVER_OVERRIDE_PROPERTY, m_pServer.getURL());
        CWhereBusApp.setCurrentLangCode("eng");
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        CNearbyStopsMapActivity activity = Robolectric.buildActivity(CNearbyStopsMapActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.driver_mode_enable_voice_directions_key), true).commit();
        CGoogleMapHandler map = ReflectionHelpers.getField(activity, "m_pMapHandler");
        shadowOf(Looper.getMainLooper()).idle();

        // As CRouteInfoActivity: the route from the server goes onto the map, which builds its trail.
        CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest request = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
        request.setRouteID(0L);
        request.setRouteGTFSID("10051");
        request.setWithTrackDiffs(true);
        RemoteData.submitFIXRequest(new CServerFEDelegate() {
            @Override public void onServerResponse(CServerFE fe, CDictionary params, CTrailcorderFIX.Cmessage_Base msg) {
                map.onGetRouteForBrowserResponse((CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse) msg, false, false, true, true, false);
            }
            @Override public void onServerRequestFailed(CServerFE fe, CDictionary params) {}
        }, request);
        for (int i = 0; i < 200 && map.getAllRoutes() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CGoogleMapHandler.CMapRouteInfo route = map.getAllRoutes().get(0);
        m_pTrail = route.getTrailCoords();

        // As CRouteNavigator: the route is identified, navigation starts, the server's navigation parameters arrive.
        m_pVoice = new CVoiceDirectionsHandler(activity, map, null);
        m_pVoice.setNavigationRoute(route);
        m_pVoice.startNavigation();
        JSONArray steps = new JSONArray().put(step("depart", null, null, 0, TURN)).put(step("turn", "right", "Cedar St", TURN, m_pTrail.size() - 1));
        CTrailcorderFIX.Cmessage_GetRouteNavigationParamsResponse params = new CTrailcorderFIX.Cmessage_GetRouteNavigationParamsResponse();
        params.setField("RouteNavigationDirections", new JSONObject().put("routes", new JSONArray().put(
                new JSONObject().put("legs", new JSONArray().put(new JSONObject().put("steps", steps))))).toString());
        m_pVoice.onGetRouteNavigationParamsResponse(params);
        m_pTTS = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(m_pTTS).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void stopServer() {
        m_pServer.stop();
        System.clearProperty(CRalvirexApp.SERVER_OVERRIDE_PROPERTY);
    }

    /** A directions step (OSRM form) along trail points from..to; its distance is the trail's length there. */
    private JSONObject step(String type, String modifier, String name, int from, int to) throws Exception {
        JSONArray coords = new JSONArray();
        float distance = 0;
        for (int i = from; i <= to; i++) {
            coords.put(new JSONArray().put(m_pTrail.get(i).getLongitude()).put(m_pTrail.get(i).getLatitude()));
            if (i > from) distance += m_pTrail.get(i - 1).distanceTo(m_pTrail.get(i));
        }
        return new JSONObject().put("distance", distance).put("name", name).put("geometry", new JSONObject().put("coordinates", coords))
                .put("maneuver", new JSONObject().put("type", type).put("modifier", modifier).put("location", coords.get(0)));
    }

    @Test
    public void theTurnIsSpokenAgainAndSoonerAsTheBusNearsIt() {
        for (int i = 1; i < TURN; i++) {
            m_pVoice.playVoiceDirections(new CLLocation(m_pTrail.get(i).getLatitude(), m_pTrail.get(i).getLongitude()), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Trail points 3, 4 and 5 lie about 580, 280 and 150 m before the turn; points 1 and 2 are in the first step.
        assertEquals(Arrays.asList("You selected route 5", "In about one kilometer Turn right To Cedar St",
                "In about 500 meters Turn right To Cedar St", "In about 200 meters Turn right"), shadowOf(m_pTTS).getSpokenTextList());
    }
}
