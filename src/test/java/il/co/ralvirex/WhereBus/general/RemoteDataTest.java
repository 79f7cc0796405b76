/*
 * Checks that RemoteData.submitFIXRequest reports each server outcome to a CServerFEDelegate on
 * the main looper's thread. Each test goes through submitStopsNearby, which builds a
 * stations-near-a-point request, submits it, and then pumps the Robolectric main looper until a
 * callback has recorded its thread. The delegate stores the request dictionary, the response, the
 * failure flag and the calling thread in fields that the assertions read afterwards. The first
 * test expects a typed response with stations in it. The second stops the CStandInHost server
 * first and expects the failure callback with no response.
 */
package il.co.ralvirex.WhereBus.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest {
    /**
     * The rule supplies the server that submitFIXRequest reaches; the failure test stops it
     * through server() before submitting.
     */
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private CDictionary m_pRequestDict;
    private CTrailcorderFIX.Cmessage_Base m_pResponse;
    private boolean m_bFailed;
    /**
     * Stays null until either callback runs; submitStopsNearby polls on it, and both tests compare
     * it with the main looper's thread.
     */
    private Thread m_pCallbackThread;

    /**
     * Both callbacks record the thread and the request dictionary, but only the success path
     * stores a response and only the failure path sets m_bFailed, so the tests can tell which one
     * ran.
     */
    private final CServerFEDelegate m_pDelegate = new CServerFEDelegate() {
        @Override
        public void onServerResponse(CServerFE sender, CDictionary request, CTrailcorderFIX.Cmessage_Base response) {
            m_pCallbackThread = Thread.currentThread();
            m_pRequestDict = request;
            m_pResponse = response;
        }

        @Override
        public void onServerRequestFailed(CServerFE sender, CDictionary request) {
            m_pCallbackThread = Thread.currentThread();
            m_pRequestDict = request;
            m_bFailed = true;
        }
    };

    private CTrailcorderFIX.Cmessage_GetStationAtLocationRequest submitStopsNearby() throws InterruptedException {
        CTrailcorderFIX.Cmessage_GetStationAtLocationRequest request = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
        request.setClientWaypointID(1L);
        request.setLatitude(32.0700);
        request.setLongitude(34.7800);
        request.setMaxDistance(1500);
        request.setMultipleStations(true);
        RemoteData.submitFIXRequest(m_pDelegate, request);
        // Polls at most 200 times with 25 ms sleeps, about 5 seconds, and idles the main looper
        // each round so posted callbacks can run. It stops early once either callback has set
        // m_pCallbackThread, and it returns anyway on timeout, leaving the assertions to fail.
        for (int i = 0; i < 200 && m_pCallbackThread == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request;
    }

    @Test
    public void responseReachesTheDelegateTypedOnTheMainThreadWithTheRequestDictionary() throws Exception {
        CTrailcorderFIX.Cmessage_GetStationAtLocationRequest request = submitStopsNearby();

        assertSame(Looper.getMainLooper().getThread(), m_pCallbackThread);
        // The dictionary handed back holds the original request object under Cmessage_Base's class
        // name, so the very same instance must come back.
        assertSame(request, m_pRequestDict.get(CTrailcorderFIX.Cmessage_Base.class.getName()));
        assertEquals(1031, m_pResponse.header().getMsgType().intValue());
        // The cast holds only if the response is the subclass paired with the request; a non-empty
        // station array shows that stops lie within 1500 m of 32.07, 34.78.
        CTrailcorderFIX.Cmessage_GetStationAtLocationResponse response = (CTrailcorderFIX.Cmessage_GetStationAtLocationResponse) m_pResponse;
        assertTrue(response.getStations().length > 0);
        assertNotNull(CServerFE.getLastServerResponseTime());
    }

    @Test
    public void unreachableServerEndsInRequestFailed() throws Exception {
        // With the server stopped before the request, the failure must still arrive on the main
        // thread and leave m_pResponse null.
        m_pHost.server().stop();
        submitStopsNearby();

        assertTrue(m_bFailed);
        assertNull(m_pResponse);
        assertSame(Looper.getMainLooper().getThread(), m_pCallbackThread);
    }
}
