/*
 * Exposes process-wide static services that all read the single application instance m_pApp;
 * before it exists they return null, "", false or the given default. Key-value settings live in
 * SharedPreferences as strings, and typed getters parse them on each read. Two text files in the
 * files directory are written through a temporary file and a rename. The native storage object is
 * cached under its own lock: it is loaded lazily by reloadNativeLocalStorage and written by
 * saveNativeLocalStorage on every activity pause. Lifecycle callbacks track the resumed activity
 * and a started-activity count, and release the shared location handler when the count drops to
 * zero.
 */
package il.co.ralvirex.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.fix.CFIXObject;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.notificationCenter.CNotificationCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base application of the Ralvirex apps. Almost everything is static and works on the one
 * application instance: a key-value local storage shared with the web pages (SharedPreferences),
 * the native local storage (favourites and recents, a text file), language and region codes, the
 * shared location handler and the bus-alert list. Subclasses supply the server address and the
 * version and user-agent strings.
 *
 * The server address can be overridden for a whole process with the system property
 * {@value #SERVER_OVERRIDE_PROPERTY} (e.g. http://127.0.0.1:8080/MultiX), set before the first request.
 */
public abstract class CRalvirexApp extends Application {
    private static final String TAG = "CRalvirexApp";
    public static final String SERVER_OVERRIDE_PROPERTY = "wherebus.server";
    private static final String LOCAL_STORAGE_NAME = "CRalvirexLocalStorage";
    private static final String NATIVE_STORAGE_FILE = "nativeLocalStorage.txt";
    private static final String BROWSER_STORAGE_FILE = "browserLocalStorage.txt";
    private static final String KEY_SERVER_DEVICE_ID = "__serverDeviceID__";
    private static final String KEY_LANG_CODE = "__currentLangCode__";
    private static final String KEY_COUNTRY_CODE = "__currentCountryCode__";
    private static final String KEY_REGION_CODE = "__currentRegionCode__";
    private static final String KEY_INSTALL_REFERRER = "__installReferrer__";

    /**
     * Set in the constructor as well as in onCreate, so static calls made before onCreate already
     * find the instance; its base context may still be missing then, which localStorage and
     * DebugMode check.
     */
    private static CRalvirexApp m_pApp;
    /**
     * When set, getContext returns this context instead of the application.
     */
    private static Context m_pContext;
    private static SharedPreferences m_pLocalStorage;
    /**
     * null means not yet computed; DebugMode fills it once the application has a base context.
     */
    private static Boolean m_bDebugMode;
    private static volatile boolean m_bPhoneHasGPSTimestampBug;
    private static volatile boolean m_bGooglePlayServicesSupported;
    private static volatile String m_pAdvertisingId;
    /**
     * Flips once, so only the first accepted getAdvertisingId call starts a fetch.
     */
    private static final AtomicBoolean m_bAdvertisingIdRequested = new AtomicBoolean();
    private static CLocationHandler m_pLocationHandler;
    /**
     * Interval in milliseconds given to the handler when it is created;
     * setGlobalLocationUpdateTime changes it.
     */
    private static long m_LocationUpdateMillis = 5000;
    /**
     * Guards m_pNativeLocalStorage separately from the class monitor that the static synchronized
     * methods use.
     */
    private static final Object m_pNativeStorageLock = new Object();
    private static CTrailcorderFIX.C_class_TNativeLocalStorage m_pNativeLocalStorage;
    private static volatile CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] m_pBusAlerts;
    /**
     * A weak reference, so this static field does not keep a finished activity from being
     * garbage-collected.
     */
    private static WeakReference<Activity> m_pCurrentActivity = new WeakReference<>(null);
    /**
     * Started minus stopped activities; reaching zero means no activity of the app is started.
     */
    private static int m_nStartedActivities;

    /**
     * A single permit, so at most one holder at a time.
     */
    protected final Semaphore m_pDeviceTokenLock = new Semaphore(1);

    protected CRalvirexApp() {
        m_pApp = this;
    }

    /* Hooks of the concrete application */

    protected abstract String _MULTIX_SERVER();
    public abstract String _nativeVersionString();
    protected abstract String _buildUserAgentString(String pCurrentUA);
    protected abstract String _WEB_SITE_DIRECTORY();
    protected abstract String _WEB_SITE_ADDRESS();

    public boolean voiceOverActive() {
        AccessibilityManager pManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // True only when accessibility is on with explore-by-touch, the mode screen readers use.
        return pManager != null && pManager.isEnabled() && pManager.isTouchExplorationEnabled();
    }

    public boolean __isSubscribedToAdFree() {
        return CRalvirexBillingImpl.hasAdFreePurchase();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_pApp = this;
        // Cleared before the callbacks and billing are set up, so nothing from an earlier instance
        // in the same process leaks in.
        resetState();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { ++m_nStartedActivities; }
            @Override public void onActivityResumed(Activity a) { m_pCurrentActivity = new WeakReference<>(a); }
            @Override
            public void onActivityPaused(Activity a) {
                // Saving on every pause puts native storage edits on disk whenever a screen leaves
                // the foreground.
                saveNativeLocalStorage();
                // Cleared only when the paused activity is the one recorded, so pausing another
                // activity leaves the record alone.
                if (m_pCurrentActivity.get() == a)
                    m_pCurrentActivity = new WeakReference<>(null);
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
            @Override
            public void onActivityStopped(Activity a) {
                // The > 0 test keeps the count from going negative if a stop arrives without a
                // counted start; e.g. 2 → 1 only decrements, and 1 → 0 releases every location
                // user.
                if (m_nStartedActivities > 0 && --m_nStartedActivities == 0 && m_pLocationHandler != null)
                    m_pLocationHandler.releaseAll();
            }
        });
        CRalvirexBillingImpl.create(this);
    }

    /** Drops what a previous application instance of this process left behind (e.g. between tests). */
    private static synchronized void resetState() {
        // Runs under the class monitor; the native storage is dropped under its own lock as well,
        // matching its readers.
        m_pContext = null;
        m_pLocalStorage = null;
        m_bDebugMode = null;
        // The old handler is released before it is dropped, so its updates stop.
        if (m_pLocationHandler != null)
            m_pLocationHandler.releaseAll();
        m_pLocationHandler = null;
        synchronized (m_pNativeStorageLock) {
            m_pNativeLocalStorage = null;
        }
        m_pBusAlerts = null;
        m_pCurrentActivity = new WeakReference<>(null);
        m_nStartedActivities = 0;
    }

    /** The app's screen in the foreground (resumed), or null. */
    public static Activity getCurrentActivity() {
        return m_pCurrentActivity.get();
    }

    /* Server, version and user agent */

    public static String MULTIX_SERVER() {
        String pOverride = System.getProperty(SERVER_OVERRIDE_PROPERTY);
        // A non-empty system property wins over the subclass's address for the whole process.
        if (pOverride != null && pOverride.length() > 0)
            return pOverride;
        return m_pApp == null ? null : m_pApp._MULTIX_SERVER();
    }

    public static String nativeVersionString() {
        return m_pApp == null ? null : m_pApp._nativeVersionString();
    }

    public static String buildUserAgentString(String pCurrentUA) {
        // Before the application exists, the given user agent is returned unchanged.
        return m_pApp == null ? pCurrentUA : m_pApp._buildUserAgentString(pCurrentUA);
    }

    public static String getTrailcorderSharingServerURL() { return localStorageGetItem("TrailcorderSharingServerURL"); }
    public static boolean getSharingMode() { return localStorageGetItem("sharingMode", false); }
    /**
     * Stored as a string and parsed by the int getter; 100 when missing or unparsable.
     */
    public static int getTextZoomSize() { return localStorageGetItem("textZoomSize", 100); }
    public static String getServerDeviceID() { return localStorageGetItem(KEY_SERVER_DEVICE_ID); }
    public static void setServerDeviceID(String pID) { localStorageStoreItem(KEY_SERVER_DEVICE_ID, pID); }

    public static String FIXMsgToString(CTrailcorderFIX.Cmessage_Base pMsg) {
        return pMsg == null ? null : pMsg.toString();
    }

    /* Context and locale */

    public static Context getContext() {
        // Falls back to the application itself when no context was set.
        return m_pContext != null ? m_pContext : m_pApp;
    }

    public static void setContext(Context pContext) {
        m_pContext = pContext;
    }

    /**
     * With a null locale, the app language (getDefaultLocale) is applied to a new configuration
     * context made from base, which is returned; with a locale, base's own resources are updated.
     */
    public static Context setLocale(Context base, Locale pLocale) {
        Locale pNew = pLocale != null ? pLocale : getDefaultLocale();
        // Changes the process-wide default locale as well as the configuration.
        Locale.setDefault(pNew);
        Configuration pConfig = new Configuration(base.getResources().getConfiguration());
        pConfig.setLocale(pNew);
        pConfig.setLayoutDirection(pNew);
        // The null case is the one used to wrap a base context, so a new context is made;
        // otherwise base's resources are updated in place.
        if (pLocale == null)
            return base.createConfigurationContext(pConfig);
        base.getResources().updateConfiguration(pConfig, base.getResources().getDisplayMetrics());
        return base;
    }

    /** The UI language: eng, rus, fra and ara select their languages; anything else is Hebrew. */
    public static Locale getDefaultLocale() {
        String pLang = getCurrentLangCode();
        if ("eng".equals(pLang)) return Locale.US;
        if ("rus".equals(pLang)) return new Locale.Builder().setLanguage("ru").build();
        if ("fra".equals(pLang)) return new Locale.Builder().setLanguage("fr").build();
        if ("ara".equals(pLang)) return new Locale.Builder().setLanguage("ar").build();
        // A missing language code, e.g. before any is stored, also falls through to Hebrew.
        return new Locale.Builder().setLanguage("he").build();
    }

    public static String getCurrentLangCode() { return localStorageGetItem(KEY_LANG_CODE); }
    /**
     * Storing null removes the key, so the getter returns null again and the UI falls back to
     * Hebrew.
     */
    public static void setCurrentLangCode(String pCode) { storeOrRemove(KEY_LANG_CODE, pCode); }
    public static String getCurrentCountryCode() { return localStorageGetItem(KEY_COUNTRY_CODE); }
    public static void setCurrentCountryCode(String pCode) { storeOrRemove(KEY_COUNTRY_CODE, pCode); }
    public static String getCurrentRegionCode() { return localStorageGetItem(KEY_REGION_CODE); }
    public static void setCurrentRegionCode(String pCode) { storeOrRemove(KEY_REGION_CODE, pCode); }

    /* Diagnostics and device */

    public static boolean DebugMode() {
        if (m_bDebugMode == null) {
            // Returns false without caching while the application or its base context is missing,
            // so a later call still computes the real value.
            if (m_pApp == null || m_pApp.getBaseContext() == null)
                return false;
            // FLAG_DEBUGGABLE is set for debuggable builds.
            m_bDebugMode = (m_pApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return m_bDebugMode;
    }

    public static String getAndroidUniqueID(Context pContext) {
        return Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean phoneHasGPSTimestampBug() { return m_bPhoneHasGPSTimestampBug; }
    public static void setPhoneHasGPSTimestampBug(boolean bValue) { m_bPhoneHasGPSTimestampBug = bValue; }

    public static String buildFullPath(String pFileName) {
        // Requires the application to exist already; the path is in its private files directory.
        return new File(m_pApp.getFilesDir(), pFileName).getAbsolutePath();
    }

    public static void webViewDidFinishLoad(WebView pWebView) {
        // Logged only in debuggable builds, while load errors below are always logged.
        if (DebugMode())
            Log.d(TAG, "web view loaded " + pWebView.getUrl());
    }

    public static void webViewDidFailWithError(WebView pWebView, int nErrorCode, String pDescription, String pFailingUrl) {
        Log.w(TAG, "web view error " + nErrorCode + " " + pDescription + " at " + pFailingUrl);
    }

    /* Key-value local storage, shared with the web pages; values are kept as strings */

    private static SharedPreferences localStorage() {
        // Opened lazily; stays null until the application has a base context, so every storage
        // call before then reads null or the default and writes nothing.
        if (m_pLocalStorage == null && m_pApp != null && m_pApp.getBaseContext() != null)
            m_pLocalStorage = m_pApp.getSharedPreferences(LOCAL_STORAGE_NAME, Context.MODE_PRIVATE);
        return m_pLocalStorage;
    }

    public static String localStorageGetItem(String pKey) {
        SharedPreferences pStorage = localStorage();
        // A null key also yields null.
        return pStorage == null || pKey == null ? null : pStorage.getString(pKey, null);
    }

    public static String localStorageGetItem(String pKey, String pDefault) {
        String pValue = localStorageGetItem(pKey);
        return pValue != null ? pValue : pDefault;
    }

    public static String localStorageGetString(String pKey, String pDefault) {
        return localStorageGetItem(pKey, pDefault);
    }

    public static int localStorageGetItem(String pKey, int nDefault) {
        // Parsed as a long and narrowed to int, so "42" gives 42 and "3.9" gives 3.
        return (int) localStorageGetItem(pKey, (long) nDefault);
    }

    public static long localStorageGetItem(String pKey, long nDefault) {
        String pValue = localStorageGetItem(pKey);
        if (pValue == null)
            return nDefault;
        try {
            // Whitespace is trimmed first; e.g. " 7 " gives 7.
            return Long.parseLong(pValue.trim());
        } catch (NumberFormatException e) {
            try {
                // Decimal text goes through double and is truncated toward zero: "2.5" gives 2 and
                // "-2.5" gives -2; unparsable text gives the default.
                return (long) Double.parseDouble(pValue.trim());
            } catch (NumberFormatException e2) {
                return nDefault;
            }
        }
    }

    public static boolean localStorageGetItem(String pKey, boolean bDefault) {
        String pValue = localStorageGetItem(pKey);
        if (pValue == null)
            return bDefault;
        pValue = pValue.trim();
        // Only "true", "1" or "y" (letters in any case) read as true; any other stored text, such
        // as "0" or "", is false, and the default is used only when the key is missing.
        return pValue.equalsIgnoreCase("true") || pValue.equals("1") || pValue.equalsIgnoreCase("Y");
    }

    public static void localStorageStoreItem(String pKey, String pValue) {
        SharedPreferences pStorage = localStorage();
        if (pStorage != null && pKey != null)
            pStorage.edit().putString(pKey, pValue).apply();
    }

    public static void localStorageStoreItem(String pKey, int nValue) {
        // Stored as decimal text, which the int getter parses back.
        localStorageStoreItem(pKey, Integer.toString(nValue));
    }

    public static void localStorageRemoveItem(String pKey) {
        SharedPreferences pStorage = localStorage();
        if (pStorage != null && pKey != null)
            pStorage.edit().remove(pKey).apply();
    }

    private static void storeOrRemove(String pKey, String pValue) {
        if (pValue == null)
            localStorageRemoveItem(pKey);
        else
            localStorageStoreItem(pKey, pValue);
    }

    /** The web app's whole localStorage, kept verbatim; "" when nothing was saved. */
    public static String getLocalStorageRawData() {
        return readFile(BROWSER_STORAGE_FILE);
    }

    public static void saveLocalStorageRawData(String pData) {
        // null is saved as an empty file, which reads back as "".
        writeFile(BROWSER_STORAGE_FILE, pData != null ? pData : "");
    }

    /* Native local storage: one cached instance, read from its file on first use */

    public static CTrailcorderFIX.C_class_TNativeLocalStorage reloadNativeLocalStorage(boolean bCreate) {
        synchronized (m_pNativeStorageLock) {
            // The file is read only while nothing is cached; once cached, later calls return the
            // same object without rereading.
            if (m_pNativeLocalStorage == null) {
                String pText = readFile(NATIVE_STORAGE_FILE);
                if (pText.length() > 0) {
                    try {
                        CTrailcorderFIX.C_class_TNativeLocalStorage pStorage = new CTrailcorderFIX.C_class_TNativeLocalStorage();
                        // Each parsed field is copied into a new typed object, and the cache is
                        // set only after all the copies succeed.
                        CFIXObject pParsed = CFIXObject.parse(pText);
                        for (String pName : pParsed.fieldNames())
                            pStorage.setField(pName, pParsed.getField(pName));
                        m_pNativeLocalStorage = pStorage;
                    } catch (RuntimeException e) {
                        // An unreadable file is left on disk until the next save overwrites it.
                        Log.e(TAG, "native local storage unreadable, starting empty", e);
                    }
                }
                // With bCreate false and nothing loaded, the caller gets null; with true, an empty
                // object is cached and returned.
                if (m_pNativeLocalStorage == null && bCreate)
                    m_pNativeLocalStorage = new CTrailcorderFIX.C_class_TNativeLocalStorage();
            }
            return m_pNativeLocalStorage;
        }
    }

    public static void saveNativeLocalStorage() {
        synchronized (m_pNativeStorageLock) {
            // Nothing is written while nothing is loaded, so the file stays as it is.
            if (m_pNativeLocalStorage != null)
                writeFile(NATIVE_STORAGE_FILE, m_pNativeLocalStorage.toString());
        }
    }

    private static String readFile(String pName) {
        // Missing application, missing file and read errors all give "", so callers cannot tell an
        // empty file from an absent one.
        if (m_pApp == null)
            return "";
        File pFile = new File(m_pApp.getFilesDir(), pName);
        try {
            return pFile.exists() ? new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + pFile, e);
            return "";
        }
    }

    /**
     * static synchronized shares the class monitor with resetState and the location methods, so
     * two writes never interleave on the temporary file.
     */
    private static synchronized void writeFile(String pName, String pText) {
        if (m_pApp == null)
            return;
        File pFile = new File(m_pApp.getFilesDir(), pName);
        // The data first goes to a temporary file and is synced; the real file is touched only by
        // the rename, so a failed write leaves the previous content in place.
        File pTmp = new File(pFile.getPath() + ".tmp");
        try (FileOutputStream pOut = new FileOutputStream(pTmp)) {
            pOut.write(pText.getBytes(StandardCharsets.UTF_8));
            pOut.getFD().sync();
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + pFile, e);
            return;
        }
        // A failed rename is only logged; the earlier file stays.
        if (!pTmp.renameTo(pFile))
            Log.e(TAG, "cannot replace " + pFile);
    }

    /* Location */

    /**
     * The one shared handler. bGPS marks the caller as a user: location updates run while users
     * remain (and an activity is started); bNetwork adds the network provider.
     */
    public static synchronized CLocationHandler getLocationHandler(boolean bGPS, boolean bNetwork) {
        // Created once, with the current interval; a later setGlobalLocationUpdateTime updates it
        // directly.
        if (m_pLocationHandler == null) {
            if (m_pApp == null)
                return null;
            m_pLocationHandler = new CLocationHandler(m_pApp);
            m_pLocationHandler.setUpdateInterval(m_LocationUpdateMillis);
        }
        if (bGPS)
            m_pLocationHandler.acquire(bNetwork);
        return m_pLocationHandler;
    }

    public static synchronized void releaseLocationHandler(boolean bGPS) {
        if (bGPS && m_pLocationHandler != null)
            m_pLocationHandler.release();
    }

    public static synchronized void setGlobalLocationUpdateTime(double seconds) {
        // Zero or negative intervals are ignored; e.g. 2.5 seconds becomes 2500 ms.
        if (seconds <= 0)
            return;
        m_LocationUpdateMillis = (long) (seconds * 1000);
        if (m_pLocationHandler != null)
            m_pLocationHandler.setUpdateInterval(m_LocationUpdateMillis);
    }

    /* Bus alerts */

    public static CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] getBusAlerts() { return m_pBusAlerts; }
    /**
     * The array is replaced as a whole through a volatile field, so readers see either the old
     * list or the new one.
     */
    public static void setBusAlerts(CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] pAlerts) { m_pBusAlerts = pAlerts; }

    /**
     * bShowIcon true asks whether the alert icons are offered (the user may subscribe through the
     * ad-free page), false whether the user may set alerts (an active ad-free purchase).
     */
    public static boolean isBusAlertsEnabled(boolean bShowIcon) {
        // E.g. without a purchase but with an AdFreePageURL stored, icons are offered (true) but
        // setting alerts is refused (false).
        return isSubscribedToAdFree() || (bShowIcon && localStorageGetItem("AdFreePageURL", "").length() > 0);
    }

    /**
     * A non-zero alert ID stops that alert's reminders: the server deletes the alert (week days 0)
     * and answers with the remaining list, which replaces the cached one. Then, when bNotify is set,
     * busAlertsListUpdated is posted.
     */
    public static void refreshBusAlertsList(long nAlertID, boolean bNotify) {
        CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pAlert = null;
        // Read once into a local, so a concurrent setBusAlerts cannot swap the array mid-loop.
        CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] pAlerts = m_pBusAlerts;
        for (int i = 0; nAlertID != 0 && pAlerts != null && i < pAlerts.length; ++i) {
            // getAlertID may be null, which the test skips; if IDs repeat, the last match is used.
            if (pAlerts[i] != null && pAlerts[i].getAlertID() != null && pAlerts[i].getAlertID() == nAlertID)
                pAlert = pAlerts[i];
        }
        // ID 0 sends no request and only posts the notification, if asked.
        if (nAlertID == 0) {
            if (bNotify)
                CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
            return;
        }
        CTrailcorderFIX.Cmessage_UpdateBusAlertRequest pRequest = new CTrailcorderFIX.Cmessage_UpdateBusAlertRequest();
        pRequest.setAlertID(nAlertID);
        pRequest.setBusAlertWeekDays(0);
        // Fields are copied only when the alert is in the cache; otherwise the request carries
        // just the ID and week days 0.
        if (pAlert != null) {
            pRequest.setRouteGTFSID(pAlert.getRouteGTFSID());
            pRequest.setStationGTFSID(pAlert.getStationGTFSID());
            pRequest.setGTFSSeq(pAlert.getGTFSSeq());
            pRequest.setVehicleRef(pAlert.getVehicleRef());
            pRequest.setScheduledAlertTimeMins(pAlert.getScheduledAlertTimeMins());
            pRequest.setAlertTimeLowerThresholdMins(pAlert.getAlertTimeLowerThresholdMins());
            pRequest.setAlertTimeHigherThresholdMins(pAlert.getAlertTimeHigherThresholdMins());
        }
        CServerFE.submitFIXRequest(new CServerFEDelegate() {
            @Override
            public void onServerResponse(CServerFE pSender, CDictionary pRequestDict, CTrailcorderFIX.Cmessage_Base pResponse) {
                // Any other response type leaves the cache as it is and posts nothing.
                if (pResponse instanceof CTrailcorderFIX.Cmessage_UpdateBusAlertResponse) {
                    setBusAlerts(((CTrailcorderFIX.Cmessage_UpdateBusAlertResponse) pResponse).getNextBusAlerts());
                    if (bNotify)
                        CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
                }
            }

            @Override
            public void onServerRequestFailed(CServerFE pSender, CDictionary pRequestDict) {
                // On failure the cached list is kept and nothing is posted.
                Log.w(TAG, "stopping bus alert " + nAlertID + " failed");
            }
        }, pRequest);
    }

    /* BLE consent (set by the BLE scan screen) */

    public static boolean isBLEMonitoringEnabled() { return localStorageGetItem("BLEMonitoringEnabled", false); }
    /**
     * Read through the boolean getter, so a missing key is false.
     */
    public static boolean isBLEMonitoringCancelled() { return localStorageGetItem("BLEMonitoringCancelled", false); }

    /* Google Play services, advertising, install referrer, subscription */

    public static void checkGooglePlayServicesSupport(Activity pActivity) {
        try {
            // False until this is called; any exception also counts as unsupported.
            m_bGooglePlayServicesSupported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(pActivity) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            m_bGooglePlayServicesSupported = false;
        }
    }

    public static boolean isGooglePlayServicesSupported() { return m_bGooglePlayServicesSupported; }

    /** Fetches the advertising ID once per process, in the background. */
    public static void getAdvertisingId() {
        // With no application, the flag stays unset so a later call can still try; after the first
        // accepted call, failures are not retried.
        if (m_pApp == null || !m_bAdvertisingIdRequested.compareAndSet(false, true))
            return;
        // getAdvertisingIdInfo blocks, so it runs on the CServerFE executor instead of the
        // caller's thread.
        CServerFE.getExecutor().execute(() -> {
            try {
                AdvertisingIdClient.Info pInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_pApp);
                // The ID is kept only when limited ad tracking is off; otherwise it stays null.
                if (pInfo != null && !pInfo.isLimitAdTrackingEnabled())
                    m_pAdvertisingId = pInfo.getId();
            } catch (Exception e) {
                Log.i(TAG, "no advertising ID: " + e);
            }
        });
    }

    /**
     * null until the background fetch succeeds.
     */
    public static String getCurrentAdvertisingId() { return m_pAdvertisingId; }

    public static String getBannerAdUnit() { return localStorageGetItem("BannerAdUnit"); }
    public static String getInterstitialAdUnit() { return localStorageGetItem("InterstitialAdUnit"); }

    public static boolean isSubscribedToAdFree() { return CRalvirexBillingImpl.hasAdFreePurchase(); }

    /**
     * "" when no referrer was stored.
     */
    public static String getInstallReferrer() { return localStorageGetItem(KEY_INSTALL_REFERRER, ""); }
    public static void setInstallReferrer(String pReferrer) { localStorageStoreItem(KEY_INSTALL_REFERRER, pReferrer); }
}
