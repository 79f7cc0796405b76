package il.co.ralvirex.WhereBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import il.co.ralvirex.util.CDictionary;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.CTransitNetwork;

/**
 * The beacons of the server's list that the BLE radio sees are reported (1225) and kept in queuedUpdates.json until the
 * server acknowledges them. The radio is a device: the test hands its scan results to the scan the service started.
 */
@RunWith(RobolectricTestRunner.class)
public class CBLEServiceTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private BluetoothAdapter m_pAdapter;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        m_pAdapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(m_pAdapter).setEnabled(true);
    }

    private static CDictionary queued() {
        return CDictionary.dictionaryWithContentOfFile(RuntimeEnvironment.getApplication(), "queuedUpdates.json");
    }

    /** Lets the app's main looper and the service's timers run, a second of the device's clock at a time. */
    private static void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(25);
    }

    private static ServiceController<CBLEService> startService() {
        return Robolectric.buildService(CBLEService.class).create().startCommand(0, 1);
    }

    @Test
    public void listedBeaconsSeenOnTheRadioAreReportedAndKeptUntilTheServerAcknowledges() throws Exception {
        ServiceController<CBLEService> service = startService();
        for (int i = 0; i < 200 && ((CDictionary) ReflectionHelpers.getField(service.get(), "mDevices")).length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BluetoothLeScanner scanner = m_pAdapter.getBluetoothLeScanner();
        for (int i = 0; i < 60 && shadowOf(scanner).getScanCallbacks().isEmpty(); i++)
            tick();

        // the server is gone when the sightings are due; the bus of the 6th trip of line 5 today passes by, and a stranger
        m_pHost.server().stop();
        CTransitNetwork world = new CTransitNetwork(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/transit-network.json")), "UTF-8")));
        String beacon = world.trips(world.route("10051"), world.today()).get(5).beacon();
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(m_pAdapter.getRemoteDevice(beacon), null, -61, 0));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(m_pAdapter.getRemoteDevice("00:11:22:33:44:55"), null, -48, 0));
        }
        // sent once no beacon was seen for the idle poll interval (60 s)
        for (int i = 0; i < 1200 && queued().length() == 0; i++) {
            tick();
            Thread.sleep(50);
        }
        assertEquals(1, queued().length());
        JSONObject batch = queued().getJSONObject(queued().keys().next());
        assertEquals(1225, batch.getInt("msgType"));
        JSONObject devices = batch.getJSONObject("Devices");
        assertEquals(1, devices.length());
        assertEquals(-61, devices.getJSONObject(beacon).getInt("BLEDeviceLastRSSI"));
        assertEquals(-61, devices.getJSONObject(beacon).getInt("BLEDeviceFirstRSSI"));

        // killed and started again with the server back: the batch is sent again and dropped once acknowledged
        service.destroy();
        m_pHost.start();
        startService();
        for (int i = 0; i < 200 && queued().length() > 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, queued().length());
    }

    @Test
    public void withoutTheServersBeaconListTheServiceStopsItself() throws Exception {
        m_pHost.server().stop();
        CBLEService service = startService().get();
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
