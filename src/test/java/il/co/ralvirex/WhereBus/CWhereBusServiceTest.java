package il.co.ralvirex.WhereBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.mituglib.IWhereBusServiceAidlInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app finds and binds the relay service by its AIDL action, sends a request's text and reads back the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class CWhereBusServiceTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private IWhereBusServiceAidlInterface m_pRelay;

    @Before
    public void bindRelay() throws Exception {
        // as another app binds it: the service that the package manager finds for the AIDL action in this package
        Intent intent = new Intent(IWhereBusServiceAidlInterface.class.getName()).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveService finds the service declared for the action; the assert pins it to
        // CWhereBusService, and the intent is then made explicit with the names found.
        ServiceInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo;
        assertEquals(CWhereBusService.class.getName(), found.name);
        intent.setClassName(found.packageName, found.name);
        // Robolectric's bindService hands over the binder registered for the intent, so the
        // service is built here and its onBind result is registered before bindService is called.
        CWhereBusService service = Robolectric.buildService(CWhereBusService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), CWhereBusService.class), service.onBind(intent));
        RuntimeEnvironment.getApplication().bindService(intent, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { m_pRelay = IWhereBusServiceAidlInterface.Stub.asInterface(binder); }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected, which fills m_pRelay; the tests use
        // m_pRelay only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 25 ms apart, idling the main looper in between (about 5 s). It
     * returns the first non-null answer, or null if none came; bRemove is passed to every fetch.
     */
    private String waitForAnswer(boolean bRemove) throws Exception {
        String answer = null;
        for (int i = 0; i < 200 && (answer = m_pRelay.fetchLastServerResponse(bRemove)) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    /**
     * A multiple-stations request within 50 m of one point, sent as its text form; the test
     * expects one station, North Park, in answer.
     */
    private static String stationsAtNorthPark() {
        CTrailcorderFIX.Cmessage_GetStationAtLocationRequest request = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
        request.setLatitude(32.0805);
        request.setLongitude(34.783);
        request.setMaxDistance(50);
        request.setMultipleStations(true);
        return request.toString();
    }

    @Test
    public void requestTextSentThroughTheStubIsAnsweredWithTheServersResponseText() throws Exception {
        m_pRelay.sendFIXMsg(stationsAtNorthPark());

        // With bRemove false the answer stays stored, so the next fetch with true returns the same
        // text and the one after it returns null.
        String answer = waitForAnswer(false);
        // messageFromString parses the answer back from the same text form that toString gave the
        // request.
        CTrailcorderFIX.Cmessage_GetStationAtLocationResponse response = (CTrailcorderFIX.Cmessage_GetStationAtLocationResponse) CTrailcorderFIX.messageFromString(answer);
        assertEquals(1, response.getStations().length);
        assertEquals("North Park", response.getStations()[0].getStationName());
        // kept until the caller takes it
        assertEquals(answer, m_pRelay.fetchLastServerResponse(true));
        assertNull(m_pRelay.fetchLastServerResponse(true));
    }

    @Test
    public void aRequestTheServerNeverAnswersLeavesNothingToFetch() throws Exception {
        // With the server stopped, 40 rounds of 25 ms (about 1 s) pass, and still nothing is
        // stored to fetch.
        m_pHost.server().stop();
        m_pRelay.sendFIXMsg(stationsAtNorthPark());
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(m_pRelay.fetchLastServerResponse(true));
    }
}
