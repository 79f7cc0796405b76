package il.co.ralvirex.WhereBus.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CTransitNetwork;

/** J04: while the app is open, the GPS fixes of a ride tell the app which bus the user is on (GetBusesAtLocation with the recent trail). */
@RunWith(RobolectricTestRunner.class)
public class EBLocationManagerTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private volatile long m_Now;
    private final Clock m_pClock = new Clock() {
        @Override public ZoneId getZone() { return ZoneId.systemDefault(); }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return Instant.ofEpochMilli(m_Now); }
    };
    private CTransitNetwork m_pWorld;

    @Before
    public void setUp() throws Exception {
        m_pHost.server().setClock(m_pClock);
        m_pWorld = new CTransitNetwork(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/transit-network.json")), "UTF-8")));
        m_pWorld.setClock(m_pClock);
    }

    /** The phone's GPS every 10 s for the given minutes, at the place of the given trip of line 5. */
    private void ride(long start, String sVehicleRef, int nMinutes) throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (long t = start; t < start + nMinutes * 60000L; t += 10000) {
            m_Now = t;
            CTransitNetwork.CVehicle bus = null;
            for (CTransitNetwork.CVehicle v : m_pWorld.vehicles(m_pWorld.route("10051"), t))
                if (v.m_pTrip.vehicleRef().equals(sVehicleRef))
                    bus = v;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(bus.m_Lat);
            fix.setLongitude(bus.m_Lon);
            fix.setAccuracy(5);
            fix.setTime(t);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void ridingLine5ForSomeMinutesMakesItsBusTheCurrentBus() throws Exception {
        // the home screen fetches the server's settings, among them the on-the-bus detection interval
        m_Now = System.currentTimeMillis();
        m_pHost.launchMainActivity();
        // the user boards the first line 5 bus that leaves South Station after 10:00 next Monday
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        CTransitNetwork.CTrip trip = null;
        for (CTransitNetwork.CTrip t : m_pWorld.trips(m_pWorld.route("10051"), monday))
            if (trip == null && t.m_Departure >= 600)
                trip = t;
        ride(m_pWorld.instant(monday, trip.m_Departure) + 30000, trip.vehicleRef(), 7);

        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses bus = EBStorageManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentBusInfo();
        assertNotNull(bus);
        assertEquals(trip.vehicleRef(), bus.getVehicleRef());
        assertEquals("10051", bus.getRouteGTFSID());
    }
}
