package il.co.ralvirex.WhereBus.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.ui.activities.CNearByBusesActivity;
import il.co.ralvirex.WhereBus.ui.listFragments.CNearbyStopsListFragment;
import il.co.ralvirex.fix.CFIXObject;
import il.co.ralvirex.fix.CFIXTransportHandler;
import il.co.ralvirex.fix.CMultiXBuffer;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.util.CDictionary;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * J05 and J18: buses on a map move with the high-frequency updates of the HF server. The stand-in server has no web socket, so
 * the test plays the HF server: a minimal web-socket peer on 127.0.0.1 that reads the app's wait request and answers
 * with a bus's new position.
 */
@RunWith(RobolectricTestRunner.class)
public class CHFLocationUpdateConnectionTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private CWebSocketPeer m_pPeer;

    /** One client; text frames; FIX frames inside. */
    private static class CWebSocketPeer {
        private final ServerSocket m_pListener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        private Socket m_pSocket;
        private DataInputStream m_pIn;

        CWebSocketPeer() throws IOException { m_pListener.setSoTimeout(20000); }

        String url() { return "ws://127.0.0.1:" + m_pListener.getLocalPort() + "/HFLocationUpdateForUsers"; }

        void accept() throws Exception {
            m_pSocket = m_pListener.accept();
            m_pSocket.setSoTimeout(20000);
            m_pIn = new DataInputStream(m_pSocket.getInputStream());
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            while (!header.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                header.write(m_pIn.readUnsignedByte());
            String key = header.toString("ISO-8859-1").replaceAll("(?s).*Sec-WebSocket-Key: *([^\r]*).*", "$1");
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
            m_pSocket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        }

        /** The next frame from the app (its opcode first), running the app's main looper until it arrives. */
        byte[] receiveFrame() throws Exception {
            for (int i = 0; i < 400 && m_pIn.available() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            int opcode = m_pIn.readUnsignedByte() & 0x0F;
            int length = m_pIn.readUnsignedByte() & 0x7F;
            if (length == 126)
                length = m_pIn.readUnsignedShort();
            byte[] mask = new byte[4], data = new byte[length + 1];
            m_pIn.readFully(mask);
            m_pIn.readFully(data, 1, length);
            for (int i = 0; i < length; i++)
                data[i + 1] ^= mask[i & 3];
            data[0] = (byte) opcode;
            return data;
        }

        CTrailcorderFIX.Cmessage_Base receive() throws Exception {
            byte[] data = receiveFrame();
            assertEquals(1, data[0]);
            CFIXTransportHandler frames = new CFIXTransportHandler(false, false);
            frames.AppendInBuf(Arrays.copyOfRange(data, 1, data.length));
            CTrailcorderFIX.Cmessage_Base[] msg = new CTrailcorderFIX.Cmessage_Base[1];
            assertEquals(CFIXTransportHandler.TCompletionCodes.NewMessageReceived, frames.GetMessage(msg));
            return msg[0];
        }

        void send(CTrailcorderFIX.Cmessage_Base msg) throws IOException {
            CMultiXBuffer frame = new CMultiXBuffer();
            msg.Export(frame);
            byte[] data = frame.getData();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x81);
            out.write(126);
            out.write(data.length >> 8);
            out.write(data.length & 0xFF);
            out.write(data);
            m_pSocket.getOutputStream().write(out.toByteArray());
        }

        void close() throws IOException {
            if (m_pSocket != null)
                m_pSocket.close();
            m_pListener.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        // a weekday morning, when every line runs
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        m_pHost.server().setClock(Clock.fixed(monday.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        m_pPeer = new CWebSocketPeer();
        // as the server's settings give them (RemoteData.getURLS)
        CWhereBusApp.localStorageStoreItem("HFLocationUpdateForUsers.v2", m_pPeer.url());
        CWhereBusApp.localStorageStoreItem("webSocketJSURL", "http://127.0.0.1/webSocket.html");
        // the process-wide connection of an earlier test's application
        ReflectionHelpers.setStaticField(CHFLocationUpdateConnection.class, "m_pConnection", null);
    }

    @After
    public void tearDown() throws IOException {
        m_pPeer.close();
    }

    /** The bus markers the map keeps (one per company and vehicle). */
    private static List<Marker> busMarkers(CGoogleMapHandler map) {
        List<Marker> buses = new ArrayList<>();
        CDictionary markers = ReflectionHelpers.getField(map, "m_pBusesMarkers");
        for (Iterator<String> keys = markers == null ? null : markers.keys(); keys != null && keys.hasNext(); )
            buses.add((Marker) markers.opt(keys.next()));
        return buses;
    }

    @Test
    public void busesOnTheMapAreWaitedForOnTheHFServerAndMoveToThePositionsItSends() throws Exception {
        ActivityController<CNearByBusesActivity> screen = Robolectric.buildActivity(CNearByBusesActivity.class).setup();
        CNearByBusesActivity activity = screen.get();
        m_pPeer.accept();
        CGoogleMapHandler map = ReflectionHelpers.getField(activity, "m_pMapHandler");
        for (int i = 0; i < 400 && busMarkers(map).isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Marker> buses = busMarkers(map);
        assertTrue(buses.size() > 1);

        // one wait request, naming each route that has a bus on the map
        CTrailcorderFIX.Cmessage_Base wait = m_pPeer.receive();
        assertEquals(1288, wait.header().getMsgType().intValue());
        List<String> waited = new ArrayList<>();
        for (CFIXObject route : (CFIXObject[]) wait.getField("Routes"))
            if (route != null)
                waited.add((String) route.getField("RouteGTFSID"));
        for (Marker bus : buses)
            assertTrue(waited.toString(), waited.contains(((CGoogleMapHandler.CNearByBusMarkerTag) bus.getTag()).m_pRoute.getGTFSID()));

        // the HF server reports one of the buses 5 s later, 110 m further north
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : buses)
            positions.add(marker.getPosition());
        Marker moved = buses.get(0);
        CStopRoute bus = ((CGoogleMapHandler.CNearByBusMarkerTag) moved.getTag()).m_pRoute;
        LatLng before = positions.get(0);
        CTrailcorderFIX.Cmessage_Base update = CTrailcorderFIX.createMessage(1289);
        update.setField("VehicleRef", bus.getVehicleRef());
        update.setField("RouteGTFSID", bus.getGTFSID());
        update.setField("Latitude", before.latitude + 0.001);
        update.setField("Longitude", before.longitude);
        update.setField("GPSTimestamp", bus.getNearByBusLastTimestamp().getTime() + 5000);
        m_pPeer.send(update);
        for (int i = 0; i < 200 && moved.getPosition().equals(before); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(before.latitude + 0.001, moved.getPosition().latitude, 1e-7);
        assertEquals(before.longitude, moved.getPosition().longitude, 1e-7);
        for (int i = 1; i < buses.size(); i++)
            assertEquals(positions.get(i), buses.get(i).getPosition());

        // the updates do not outlive the screen
        screen.pause().stop().destroy();
        assertEquals(8, m_pPeer.receiveFrame()[0]);
    }

    private static CGoogleMapHandler nearbyMap(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof CNearbyStopsListFragment)
                return ReflectionHelpers.getField(fragment, "m_pMapHandler");
            CGoogleMapHandler map = nearbyMap(fragment.getChildFragmentManager());
            if (map != null)
                return map;
        }
        return null;
    }

    // J18
    @Test
    public void favouriteLinesBusesToggledOnTheNearbyMapAreWaitedForOnTheHFServer() throws Exception {
        // line 5 saved as a favourite shown at the nearest stop, as the favourite-route editor saves it
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes favourite = EBStorageManager.getInstance(RuntimeEnvironment.getApplication()).addFavoriteRouteEntry();
        favourite.setFreeEntry(false);
        favourite.setLastUpdateTime(new Timestamp());
        favourite.setRouteGTFSID("10051");
        favourite.setAlwaysShowNearbyStop(true);
        MainActivity activity = m_pHost.launchMainActivity();
        // the next buses at the nearby stops have arrived
        View list = activity.findViewById(R.id.list_recyclerView);
        for (int i = 0; i < 200 && CStandInHost.texts(list, R.id.li_arrival_time).isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.findViewById(R.id.toolbar_show_fav_buses_layout).isShown());
        // the stand-in's settings name an HF address it does not serve: the peer takes its place
        CWhereBusApp.localStorageStoreItem("HFLocationUpdateForUsers.v2", m_pPeer.url());

        activity.findViewById(R.id.toolbar_show_fav_buses_icon).performClick();
        m_pPeer.accept();
        CTrailcorderFIX.Cmessage_Base wait = m_pPeer.receive();

        assertEquals(1288, wait.header().getMsgType().intValue());
        List<String> waited = new ArrayList<>();
        for (CFIXObject route : (CFIXObject[]) wait.getField("Routes"))
            if (route != null)
                waited.add((String) route.getField("RouteGTFSID"));
        assertEquals(Arrays.asList("10051"), waited);
        List<Marker> buses = busMarkers(nearbyMap(activity.getSupportFragmentManager()));
        assertFalse(buses.isEmpty());
        for (Marker bus : buses)
            assertEquals("10051", ((CGoogleMapHandler.CNearByBusMarkerTag) bus.getTag()).m_pRoute.getGTFSID());

        // toggled off: no buses, no more waiting
        activity.findViewById(R.id.toolbar_show_fav_buses_icon).performClick();
        assertEquals(8, m_pPeer.receiveFrame()[0]);
        assertTrue(busMarkers(nearbyMap(activity.getSupportFragmentManager())).isEmpty());
    }
}
