/*
 * Starts and stops a single BLE scan. Every result from the scan callback becomes a CBLEScanData,
 * which is posted as newBLEScanResults and passed straight to the optional listener. A disabled
 * adapter is not switched on here; startListenning posts enableBLERequest and returns, so the
 * caller must start again later.
 */
package il.co.ralvirex.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import il.co.ralvirex.notificationCenter.CNotificationCenter;

import java.util.List;

/**
 * Scans for BLE devices. Every sighting is posted as newBLEScanResults (a CBLEScanData) and
 * handed to the listener, if any; a switched-off adapter is reported as enableBLERequest.
 */
public class CBLEListener {
    private static final String TAG = "CBLEListener";

    /**
     * Holds the device's hardware address and the signal strength (RSSI) of the sighting.
     */
    public static class CBLEScanData {
        public String m_pAddress;
        public int m_RSSI;

        public CBLEScanData(String pAddress, int nRSSI) { m_pAddress = pAddress; m_RSSI = nRSSI; }
    }

    public interface IBLEScanListener {
        void onBLEScanData(CBLEScanData pData);
    }

    private final Context m_pContext;
    private final IBLEScanListener m_pListener;
    /**
     * Non-null while a scan is running; it also serves as the running flag for start and stop.
     */
    private BluetoothLeScanner m_pScanner;

    private final ScanCallback m_pCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            report(result);
        }

        // Batched results are reported one by one, the same as single results.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult pResult : results)
                report(pResult);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged. m_pScanner stays set, so stopListenning is needed before a
            // new start.
            Log.w(TAG, "BLE scan failed: " + errorCode);
        }
    };

    public CBLEListener(Context pContext, IBLEScanListener pListener) {
        m_pContext = pContext;
        m_pListener = pListener;
    }

    private static BluetoothAdapter adapter(Context pContext) {
        BluetoothManager pManager = (BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null when the system has no Bluetooth service.
        return pManager == null ? null : pManager.getAdapter();
    }

    public static boolean hasBLESupport(Context pContext) {
        // This only checks device support; it says nothing about whether Bluetooth is switched on.
        return pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean BLEEnabled(Context pContext) {
        try {
            BluetoothAdapter pAdapter = adapter(pContext);
            return pAdapter != null && pAdapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    public synchronized void startListenning() {
        if (m_pScanner != null)
            return;
        if (!BLEEnabled(m_pContext)) {
            // Coalesced, so repeated attempts while the adapter is off leave at most one pending
            // request per observer.
            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.enableBLERequest, true);
            return;
        }
        try {
            // The scanner can be null, for example when the adapter turns off; m_pScanner then
            // stays null and a later start tries again.
            m_pScanner = adapter(m_pContext).getBluetoothLeScanner();
            if (m_pScanner != null)
                m_pScanner.startScan(m_pCallback);
        } catch (SecurityException | IllegalStateException e) {
            Log.w(TAG, "BLE scan not started: " + e);
            // Clearing the field on failure lets a later call retry.
            m_pScanner = null;
        }
    }

    public synchronized void stopListenning() {
        if (m_pScanner == null)
            return;
        try {
            m_pScanner.stopScan(m_pCallback);
        } catch (SecurityException | IllegalStateException e) {
            Log.w(TAG, "BLE scan not stopped: " + e);
        }
        // Cleared even when stopScan fails, so the next start is not blocked.
        m_pScanner = null;
    }

    /**
     * Results without a device are skipped. Sightings are not coalesced, so each one queues its
     * own notification. The listener runs on the scan callback's thread.
     */
    private void report(ScanResult pResult) {
        if (pResult == null || pResult.getDevice() == null)
            return;
        CBLEScanData pData = new CBLEScanData(pResult.getDevice().getAddress(), pResult.getRssi());
        CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.newBLEScanResults, pData, false);
        if (m_pListener != null)
            m_pListener.onBLEScanData(pData);
    }
}
