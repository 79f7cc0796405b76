/*
 * Runs a background Bluetooth LE scanning cycle for a list of devices supplied by the server, and
 * reports sightings back to the server. The first start posts one message to a private handler
 * thread. That thread resends updates saved in a JSON file, requests the device list and poll
 * settings, starts the timer, subscribes to scan-result notifications and takes a partial wake
 * lock. Scan results update per-device dictionaries in mDevices. Timer ticks alternate between
 * scanning and deciding, from the time since the last sighting, whether to poll again soon, send
 * pending sightings or stop. Sent updates stay queued in the file until the server acknowledges
 * them.
 */
package il.co.ralvirex.WhereBus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.fix.CUTCTimeStamp;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CBLEListener;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;

public class CBLEService extends Service implements CServerFEDelegate {
    /**
     * Time of the last scan result that matched a listed device; it starts at construction time,
     * so a fresh service counts as having just seen a device.
     */
    private Timestamp mLastDeviceFoundTime;
    private CDictionary mDevices;
    /**
     * Seconds before the next scan while a device was seen within the idle interval; the server's
     * device-list response can replace it.
     */
    private int mBLENearbyPollInterval;
    /**
     * Seconds between scans once no device was seen for this long; it is also the first window
     * compared against the age of the last sighting.
     */
    private int mBLEIdlePollInterval;
    /**
     * Seconds without any sighting after which the service stops itself.
     */
    private int mBLEMaxIdlePeriod;
    private int mBLERSSITreshold;
    private Handler mTimer;
    /**
     * True while onTimerRunnable is posted and has not run yet; setNewTimer checks it so that only
     * one tick is pending at a time.
     */
    private boolean mTimerSet;
    private CBLEListener mBLEListener;
    private boolean mStarted;
    private boolean mScanning = false;
    /**
     * Per-device flag marking a sighting not yet sent to the server.
     */
    private final String PENDING = "Pending";
    private final String ENQUE_TIME = "enqueTime";
    private final String QUEUED_UPDATES_FILE = "queuedUpdates.json";
    /**
     * Messages sent but not yet acknowledged, keyed by their enqueue time string and mirrored in
     * QUEUED_UPDATES_FILE.
     */
    private CDictionary m_pQueuedUpdates;
    PowerManager.WakeLock mWakeLock;
    // Binder given to clients
    private final IBinder mBinder = new CBLEServiceBinder();
    // Looper, handler and thread that process the start request
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private HandlerThread mThread;

    /**
     * When the device-list request (msgType 1223) fails, no scan result can be matched, so
     * scanning stops and the service ends. Any exception while reading the type is swallowed.
     */
    @Override
    public void onServerRequestFailed(CServerFE serverFE, CDictionary request) {
        try {
            int msgType = request.getInt("msgType");
            if (msgType == 1223) {
                stopBLEScanner();
                stopSelf();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Routes server replies by type. A 1224 reply carries the device list and settings. A 1226
     * reply acknowledges a queued update: its entry is found through the enqueue time copied into
     * the original request, then removed from memory and from the file.
     */
    @Override
    public void onServerResponse(CServerFE serverFE, CDictionary request, CTrailcorderFIX.Cmessage_Base response) throws JSONException {
        int msgType = response.header().getMsgType();
        switch (msgType) {
            case 1224:
                onGetBLEDevicesResponse((CTrailcorderFIX.Cmessage_GetBLEDevicesResponse) response);
                break;
            case 1226:
                try {
                    m_pQueuedUpdates.remove(request.getString(ENQUE_TIME));
                    m_pQueuedUpdates.saveToFile(this, QUEUED_UPDATES_FILE);

                } catch (Exception ignored) {

                }
                break;
        }
    }

    /**
     * A server value replaces the current setting only when present, so a response missing a field
     * keeps the earlier value. Each listed device ID gets a new dictionary holding only its ID,
     * stored in mDevices under that ID.
     */
    private void onGetBLEDevicesResponse(CTrailcorderFIX.Cmessage_GetBLEDevicesResponse response) {
        new CUTCTimeStamp();
        if (response.getBLEIdlePollInterval() != null)
            mBLEIdlePollInterval = response.getBLEIdlePollInterval();
        if (response.getBLEMaxIdlePeriod() != null) mBLEMaxIdlePeriod = response.getBLEMaxIdlePeriod();
        if (response.getBLENearbyPollInterval() != null)
            mBLENearbyPollInterval = response.getBLENearbyPollInterval();
        if (response.getBLERSSITreshold() != null) mBLERSSITreshold = response.getBLERSSITreshold();
        CTrailcorderFIX.Cmessage_GetBLEDevicesResponse.Cgroup_Devices[] devicesResponse = response.getDevices();
        if (devicesResponse != null) {
            int i;
            for (i = 0; i < devicesResponse.length; i++) {
                CTrailcorderFIX.Cmessage_GetBLEDevicesResponse.Cgroup_Devices deviceResponse = devicesResponse[i];
                if (deviceResponse.getBLEDeviceID() != null) {
                    CDictionary deviceDict = new CDictionary();
                    try {
                        deviceDict.put("BLEDeviceID", deviceResponse.getBLEDeviceID());
                        mDevices.put(deviceResponse.getBLEDeviceID(), deviceDict);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Only addresses present in mDevices are tracked. Each hit updates the last sighting time and
     * RSSI. The first time and RSSI are set when the device has none yet or is not pending, so
     * they mark the start of the run of sightings not yet sent. Example: sightings at t=0 s and
     * t=30 s before any submit give first 0 and last 30; after submitPendingUpdates clears
     * PENDING, a sighting at t=50 s resets first to 50.
     */
    private void onBLEScanResults(final CBLEListener.CBLEScanData results) {
        if (results.m_pAddress != null) {
            try {
                if (mDevices.has(results.m_pAddress)) {
                    CDictionary device = (CDictionary) mDevices.get(results.m_pAddress);
                    if (device != null) {
                        mLastDeviceFoundTime = new Timestamp();
                        device.put("BLEDeviceLastStatusTime", new Timestamp());
                        device.put("BLEDeviceLastRSSI", results.m_RSSI);
                        if (!device.has("BLEDeviceFirstStatusTime") || !device.optBoolean(PENDING, false)) {
                            device.put("BLEDeviceFirstStatusTime", new Timestamp());
                            device.put("BLEDeviceFirstRSSI", results.m_RSSI);
                        }
                        device.put(PENDING, true);
                    }

                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Start requests after the first are ignored, so the setup in ServiceHandler runs once per
     * instance. START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mStarted) {
            mStarted = true;
            // Only the first start request starts the job on the service thread
            Message msg = mServiceHandler.obtainMessage();
            mServiceHandler.sendMessage(msg);
        }
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Resends every message left in the saved queue from earlier runs, each through its own
     * CServerFE. Entries stay queued until a 1226 reply removes them, so an unacknowledged message
     * is sent again on the next start.
     */
    private void submitQueuedUpdates() {
        Iterator<String> keys = m_pQueuedUpdates.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                CDictionary d = (CDictionary) m_pQueuedUpdates.get(key);
                CServerFE serverFE = new CServerFE(this);
                serverFE.submitDictionary(d);

            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return mBinder;
    }

    /**
     * Cancels a pending tick and drops the handler; the next setNewTimer builds a new handler and
     * resets mTimerSet.
     */
    protected void removeTimer() {
        if (mTimer != null) {
            mTimer.removeCallbacks(onTimerRunnable);
            mTimer = null;
        }
    }

    /**
     * Teardown mirrors the setup in ServiceHandler: scanner, timer, notification observer, wake
     * lock and worker thread.
     */
    @Override
    public void onDestroy() {
        stopBLEScanner();
        removeTimer();
        CNotificationCenter.removeObserver(m_pNotificationsHandler);
        if (mWakeLock != null) mWakeLock.release();
        mThread.quitSafely();
    }

    /**
     * Class used for the client Binder.
     */
    public class CBLEServiceBinder extends Binder {
        CBLEService getService() {
            // Return this service instance so clients can call public methods
            return CBLEService.this;
        }
    }

    // Handler that runs the start request on the service thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the worker thread. The queue file is loaded first because submitPendingUpdates
         * and the 1226 handler write into m_pQueuedUpdates. The first timer is posted from this
         * thread, so new Handler() in setNewTimer binds to this thread's looper, and each later
         * tick, being posted from inside a tick, runs here too.
         */
        @Override
        public void handleMessage(Message msg) {
            if (mStarted) {
                m_pQueuedUpdates = CDictionary.dictionaryWithContentOfFile(CBLEService.this, QUEUED_UPDATES_FILE);
                submitQueuedUpdates();
                // ask for the BLE device details
                CDictionary request = new CDictionary();
                CServerFE serverFE = new CServerFE(CBLEService.this);
                try {
                    request.put("msgType", 1223);
                    serverFE.submitDictionary(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The first tick starts a scan after the nearby interval set at this point: 10
                // seconds by default, unless the server reply has already changed it.
                setNewTimer(mBLENearbyPollInterval);
                CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.enableBLERequest, m_pNotificationsHandler);
                CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.newBLEScanResults, m_pNotificationsHandler);
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running so ticks and scans go on with the
                // screen off; onDestroy releases it.
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "efobus:CBLEService");
                mWakeLock.acquire();
            }
        }
    }


    /**
     * Drains all queued notifications on each run. Only newBLEScanResults is acted on, and a bad
     * payload is logged without stopping the loop.
     */
    private CNotificationCenter.CNotificationRunnable m_pNotificationsHandler = new CNotificationCenter.CNotificationRunnable() {
        public void run() {
            CNotificationCenter.CNotification message = getNextNotification();
            while (message != null) {
                switch (message.getMsgCode()) {
                    case newBLEScanResults:
                        try {
                            onBLEScanResults((CBLEListener.CBLEScanData) message.getData());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                message = getNextNotification();
            }
        }
    };

    /**
     * Clears mTimerSet and mTimer before calling onTimer, so setNewTimer inside onTimer creates a
     * new handler and posts the next tick. If removeTimer already nulled mTimer, the tick does
     * nothing.
     */
    public Runnable onTimerRunnable = new Runnable() {
        public void run() {
            mTimerSet = false;
            if (mTimer != null) {
                mTimer = null;
                onTimer();
            }
        }
    };

    /**
     * Defaults are in seconds: scan every 10 while near, every 60 while idle, and stop after 180
     * without sightings.
     */
    public CBLEService() {
        mTimer = null;
        mTimerSet = false;
        mBLEListener = null;
        mLastDeviceFoundTime = new Timestamp();
        mDevices = new CDictionary();
        mBLENearbyPollInterval = 10;
        mBLEIdlePollInterval = 60;
        mBLEMaxIdlePeriod = 60 * 3;
        mStarted = false;
        mBLERSSITreshold = 100;
        m_pQueuedUpdates = null;
        mWakeLock = null;
    }

    /**
     * Takes seconds and posts onTimerRunnable after interval * 1000 ms. A call while a tick is
     * pending is ignored, so the earlier delay wins.
     */
    public void setNewTimer(long interval) {
        if (mTimer == null) {
            mTimer = new Handler();
            mTimerSet = false;
        }
        if (!mTimerSet) {
            mTimerSet = true;
            mTimer.postDelayed(onTimerRunnable, interval * 1000L);
        }

    }

    // Timer callback: alternates between scanning and waiting. After a scan, polls again soon
    // while devices were seen recently, submits pending updates while idle, and stops the
    // service once no device was seen for the maximum idle period.
    protected void onTimer() {
        if (mScanning) {
            stopBLEScanner();
            Timestamp now = new Timestamp();
            // The age of the last sighting is compared against two windows. With the defaults of
            // 60 and 180 seconds, an age of 30 s polls again in 10 s. An age of 90 s sends pending
            // sightings and waits 60 s. An age of 200 s stops the service.
            if (now.getTime() - mLastDeviceFoundTime.getTime() < mBLEIdlePollInterval * 1000) {
                setNewTimer(mBLENearbyPollInterval);
            } else if (now.getTime() - mLastDeviceFoundTime.getTime() < mBLEMaxIdlePeriod * 1000) {
                try {
                    submitPendingUpdates();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setNewTimer(mBLEIdlePollInterval);
            } else {
                stopSelf();
                mThread.quitSafely();
            }
        } else {
            // Posts the end-of-scan tick 20 seconds ahead before starting, so each scan lasts
            // about 20 seconds; that tick sees mScanning true and stops the scan.
            setNewTimer(20);
            startBLEScanner();
        }
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        mThread = new HandlerThread("CBLEService", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = mThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Collects devices whose PENDING flag is true, clears the flag and sends them all in one
     * message; nothing is sent when no device is pending. The message is added to the queue and
     * saved to the file before it is submitted. It therefore survives a failed send or a restart,
     * and only the matching 1226 reply removes it.
     */
    private void submitPendingUpdates() {
        CDictionary updatedDevices = new CDictionary();
        Iterator<String> keys = mDevices.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                CDictionary deviceDictionary = (CDictionary) mDevices.get(key);
                if (deviceDictionary.has(PENDING)) {
                    if (deviceDictionary.getBoolean(PENDING)) {
                        deviceDictionary.put(PENDING, false);
                        updatedDevices.put(key, deviceDictionary);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (updatedDevices.length() > 0) {
            CServerFE serverFE = new CServerFE(this);
            try {
                CDictionary message = new CDictionary();
                // This string is the queue key; the reply handler finds the entry again through
                // the copy stored in the message.
                String enqueTime = new Date().toString();
                message.put(ENQUE_TIME, enqueTime);
                message.put("msgType", 1225);
                message.put("Devices", updatedDevices);
                m_pQueuedUpdates.put(enqueTime, message);
                m_pQueuedUpdates.saveToFile(this, QUEUED_UPDATES_FILE);
                serverFE.submitDictionary(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while a listener exists, so a second call during a scan does not start another
     * one.
     */
    public void startBLEScanner() {
        if (mBLEListener == null) {
            mBLEListener = new CBLEListener(this, null);
            mScanning = true;
            mBLEListener.startListenning();
        }
    }

    /**
     * Clears mScanning even when no listener exists, so the next tick starts a new scan.
     */
    public void stopBLEScanner() {
        mScanning = false;
        if (mBLEListener != null) {
            mBLEListener.stopListenning();
            mBLEListener = null;
        }
    }
}
