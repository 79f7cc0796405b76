/*
 * Keeps app-wide state for the bus app as a process singleton that onCreate assigns, and many
 * public statics reach instance fields through getInst(), so they need onCreate to have run first.
 * Bus alert lookups scan the array from getBusAlerts() and match on route and station IDs;
 * getBusAlertID also checks a minute window and weekday bits. Settings such as night mode and
 * device tokens go through the inherited local storage calls, and _buildUserAgentString assembles
 * a semicolon-separated device and locale profile. A one-shot Handler timer, media cleanup
 * settings and a saved WebView are held here for other classes to set and read back.
 */
package il.co.ralvirex.WhereBus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.maps.MapsInitializer;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.ui.activities.CMainMenuActivity;
import il.co.ralvirex.fix.CMultiXBuffer;
import il.co.ralvirex.util.CBLEListener;
import il.co.ralvirex.util.CRalvirexApp;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/* ======================================================================
 *  Application class as a singleton.
 *
 *  @class CWhereBusApp
 * ======================================================================*/
public class CWhereBusApp extends CRalvirexApp
{
    private final static String TAG = "CWhereBusApp";
 
    private final String tmpRecordingFileName = "tempRecording.tmp";
    private final String wavRecordingFileName = "tempRecording.wav";

    /* Singleton pattern */

    private static CWhereBusApp m_pInstance = null;
    /**
     * Returns null until onCreate has assigned the instance; every static wrapper below that calls
     * getInst() would then throw NullPointerException.
     */
    public static CWhereBusApp getInst() { return m_pInstance; }
    private String m_pVersionString;

    public static boolean m_bSaveLocations;
    private static boolean m_bLoadLocations;

    /**
     * Tri-state cache: null means not checked yet, and isGoogleMapInstalled fills it on its first
     * call.
     */
    private static Boolean m_bGoogleMapsInstalled;

    private boolean m_bActiveTripServiceBound;
    private boolean m_bBusAlertServiceBound;
    private boolean m_bReleaseActiveTripServiceOnIdle;

    /* A string returned from the QR code we scanned */

    private static String m_pLastQRCodeScanned;
    /**
     * Stamped by setLastQRCodeScanned so getLastQRCodeScanned can drop codes older than ten
     * minutes.
     */
    private static Date m_pLastQRCodeScanTime;

    /* Google Maps renderer */

    private static MapsInitializer.Renderer m_GoogleMapsRenderer = MapsInitializer.Renderer.LEGACY;

    /**
     * Starts false; only enableBumpAlerts changes it, and only to true, so nothing here turns it
     * back off.
     */
    private static boolean m_bBumpAlertsEnabled = false;

    /**
     * Checks once whether the system can produce a launch intent for the Google Maps package and
     * caches the answer for the life of the process; a call made while getInst() is still null
     * caches false, and later calls keep returning it.
     */
    static public boolean isGoogleMapInstalled ()
    {
        if ( m_bGoogleMapsInstalled == null )
        {
            // Set to false before probing so that a check that cannot run still leaves a cached
            // answer.
            m_bGoogleMapsInstalled = false;

            CWhereBusApp pInst = CWhereBusApp.getInst();

            if ( pInst != null && pInst.getPackageManager().getLaunchIntentForPackage ( "com.google.android.apps.maps" ) != null )
            {
                m_bGoogleMapsInstalled = true;
            }
        }

        return m_bGoogleMapsInstalled;
    }

    /**
     * Serializes the browser storage object into a CMultiXBuffer and hands its string form to
     * saveLocalStorageRawData, so the saved form is exactly what Export writes.
     */
    static public void saveWebViewLocalStorage ( CTrailcorderFIX.C_class_TBrowserLocalStorage pLocalStorage )
    {
        CMultiXBuffer pBuffer = new CMultiXBuffer ();
        pLocalStorage.Export ( pBuffer );

        saveLocalStorageRawData ( pBuffer.stringValue () );
    }

    /**
     * Counts alerts whose route and station IDs both equal the arguments. It returns 0 when alerts
     * are disabled or the list is null. A null argument throws on the first alert, and the
     * swallowed exception leaves the count at 0.
     */
    static public int busAlertsCountForStop ( String pRouteGTFSID, String pStationGTFSID )
    {
        if ( ! isBusAlertsEnabled ( false ) )
            return 0;
        
        int nCount = 0;

        CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pAlerts[] = getBusAlerts ();

        try
        {
            if ( pAlerts != null )
            {
                for ( int nLcv = 0; nLcv < pAlerts.length; ++nLcv )
                {
                    CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pAlert = pAlerts [ nLcv ];

                    //  RouteGTFSID and StationGTFSID are mandatory

                    if ( pRouteGTFSID.equals ( pAlert.getRouteGTFSID () ) && pStationGTFSID.equals ( pAlert.getStationGTFSID () ) )
                    {
                        ++nCount;
                    }
                }
            }
        }
        catch ( Exception pEx )
        {
        }

        return nCount;
    }

    /**
     * Finds the first alert for the route and station whose window, from scheduled minus lower to
     * scheduled plus higher, contains nNewBusAlertMins, and decides from that alert alone; later
     * alerts are not tried. A negative nDaysFromNow accepts any day. Otherwise a recurring alert
     * needs its weekday bit, and a one-time alert needs nDaysFromNow of 0. Example: scheduled 480,
     * lower 5 and higher 10 accept 475 through 490.
     */
    static public boolean getBusAlertID ( String pRouteGTFSID, String pStationGTFSID, int nNewBusAlertMins, int nDaysFromNow, long pNewAlertID [] )
    {
        if ( ! isBusAlertsEnabled ( false ) )
            return false;
        
        // Negative minutes never match, so the search is skipped.
        if ( nNewBusAlertMins < 0 )
            return false;

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the bit shift below
        // relies on that numbering.
        int nNow = Calendar.getInstance ().get ( Calendar.DAY_OF_WEEK );

        CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pAlerts[] = getBusAlerts ();

        try
        {
            if ( pAlerts != null )
            {
                for ( int nLcv = 0; nLcv < pAlerts.length ; ++nLcv )
                {
                    CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pAlert = pAlerts [ nLcv ];

                    //  RouteGTFSID and StationGTFSID are mandatory

                    if ( pRouteGTFSID.equals ( pAlert.getRouteGTFSID () ) && pStationGTFSID.equals ( pAlert.getStationGTFSID () ) )
                    {
                        //  The new alert time must fall within the alert's thresholds

                        if ( nNewBusAlertMins >= pAlert.getScheduledAlertTimeMins ()  - pAlert.getAlertTimeLowerThresholdMins () &&
                                nNewBusAlertMins <= pAlert.getScheduledAlertTimeMins () + pAlert.getAlertTimeHigherThresholdMins ()
                        )
                        {
                            // Written before the day checks, so the caller receives this alert's
                            // ID even when the day test then returns false.
                            pNewAlertID [ 0 ] = pAlert.getAlertID ();

                            if ( nDaysFromNow < 0 )
                                return true;

                            //  Recurring alert: check the weekday bit

                            if ( ( pAlert.getBusAlertWeekDays () & 0x200 ) > 0 )
                            {
                                //  Bit of the target weekday

                                int nDaySelector = 1 << ( ( ( nNow + nDaysFromNow - 1 ) % 7 ) );

                                // Bit k stands for weekday k+1 in Calendar numbering, so bit 0 is
                                // Sunday. On a Friday (6) with nDaysFromNow 2, the shift is (6 + 2
                                // - 1) % 7 = 0, so Sunday's bit is tested; the modulo wraps any
                                // number of days ahead into one week.
                                if ( ( pAlert.getBusAlertWeekDays () & nDaySelector ) > 0 )
                                    return true;
                                else
                                    return false;
                            }
                            else
                            {
                                // Without the recurring bit the alert is a single occurrence and
                                // matches only for today.
                                if ( nDaysFromNow == 0 )
                                    return true;
                                else
                                    return false;
                            }
                        }
                    }
                }
            }
        }
        catch ( Exception pEx )
        {
        }

        // Reached when nothing matches, when the list is null, or when an exception such as a null
        // ID argument is swallowed.
        return false;
    }

    /**
     * Linear search by alert ID. IDs of zero or below return null without reading the list, and
     * the first alert with an equal ID wins.
     */
    static public CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts getBusAlert ( long nId )
    {
        if ( nId > 0 )
        {
            CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pAlerts[] = getBusAlerts ();

            if ( pAlerts != null )
            {
                for ( int nLcv = 0; nLcv < pAlerts.length; ++nLcv )
                {
                    if ( pAlerts [ nLcv ].getAlertID ().longValue () == nId )
                        return pAlerts [ nLcv ];
                }
            }
        }

        return null;
    }

    /**
     * Lazy cache of the night-mode setting. Storage is read once, so a later change to
     * night_mode_key is not seen here until the process restarts.
     */
    static Boolean m_bpIsNightMode = null;

    static public boolean isNightMode ()
    {
        if ( m_bpIsNightMode == null )
        {
            // 2 is AppCompatDelegate.MODE_NIGHT_YES and the default 1 is MODE_NIGHT_NO; onCreate
            // passes the same stored value to setDefaultNightMode.
            m_bpIsNightMode = CWhereBusApp.localStorageGetItem ( "night_mode_key", 1 ) == 2;
        }

        return m_bpIsNightMode;
    }

    @Override
    public boolean voiceOverActive ()
    {
        return false;
    }

    static public void enableBumpAlerts ()
    {
        //  Note we only enable. Once true, does not change!

        m_bBumpAlertsEnabled = true;
    }

    static public boolean isBumpAlertsEnabled ()
    {
        return m_bBumpAlertsEnabled;
    }

    static public MapsInitializer.Renderer getGoogleMapsRenderer ()
    {
        return m_GoogleMapsRenderer;
    }

    static public void setGoogleMapsRenderer ( MapsInitializer.Renderer value )
    {
        m_GoogleMapsRenderer = value;
    }

    static public void setLastQRCodeScanned ( String pValue )
    {
        m_pLastQRCodeScanned = pValue;
        m_pLastQRCodeScanTime = new Date ();
    }

    /**
     * Returns the scanned string only within 600,000 ms (10 * 60 * 1000) of setLastQRCodeScanned.
     * A scan made 9 minutes ago is returned, while one made 11 minutes ago, or an empty string,
     * gives null.
     */
    static public String getLastQRCodeScanned ()
    {
        //  Have we scanned a recent code?

        if ( m_pLastQRCodeScanTime == null )
            return null;

        //  Older than 10 minutes

        if ( m_pLastQRCodeScanTime.getTime () < new Date ().getTime () - 10 * 60 * 1000 )
            return null;

        if ( m_pLastQRCodeScanned != null && m_pLastQRCodeScanned.length () > 0 )
            return m_pLastQRCodeScanned;

        return null;
    }

    /**
     * Only set and read back through the two accessors; nothing in this class inspects its
     * contents.
     */
    private static JSONObject m_pWatchAppMandatoryCapabilities;

    public static void setWatchAppMandatoryCapabilities ( JSONObject pValue )
    {
        m_pWatchAppMandatoryCapabilities = pValue;
    }

    public static JSONObject getWatchAppMandatoryCapabilities ()
    {
        return m_pWatchAppMandatoryCapabilities;
    }

    /* Last media cleanup + expiration */

    private boolean m_bUploadDisabled = true;
    /**
     * Read-and-clear flag: firstLoaded(true) consumes it and setFirstLoaded re-arms it.
     */
    private boolean m_bFirstLoaded = true;
    /**
     * Next media request sequence number. It starts at 1, and _incLastMediaRequestSeq hands out
     * the current value before bumping it.
     */
    private int m_LastMediaRequestSeq = 1;
    /**
     * 86,400,000 ms. The int setters cap any configured interval at Integer.MAX_VALUE, about 24.8
     * days.
     */
    private int m_MediaCheckIntervalMilliseconds = 1000 * 60 * 60 * 24;       //  24 hours
    /**
     * 604,800,000 ms, stored boxed and widened to long when _getMediaExpirationMilliseconds reads
     * it.
     */
    private Integer m_MediaExpirationMilliseconds = 1000 * 60 * 60 * 24 * 7;    //  7 days
    /**
     * Null until setLastMediaCleanup is called; there is no default cleanup time.
     */
    private Date m_pLastMediaCleanup;

    /**
     * Flushes native local storage when the process ends; errors are swallowed so termination
     * still proceeds.
     */
    @Override
    public void onTerminate ()
    {
        //  The system calls onTerminate() on emulators only

        super.onTerminate ();

        try
        {
            saveNativeLocalStorage ();
        }
        catch ( Exception pEx )
        {
        }
    }

    private void _setSaveOnExit ( boolean bValue )
    {
        m_bSaveOnExit = bValue;
    }

    private boolean _getSaveOnExit ()
    {
        return m_bSaveOnExit;
    }

    /**
     * Post-increment: the first call returns 1, the next 2, and so on.
     */
    private int _incLastMediaRequestSeq ()
    {
        return m_LastMediaRequestSeq++;
    }

    private int _getMediaCheckIntervalMilliseconds ()
    {
        return m_MediaCheckIntervalMilliseconds;
    }

    private void _setMediaCheckIntervalMilliseconds ( int nValue )
    {
        m_MediaCheckIntervalMilliseconds = nValue;
    }

    private void _setMediaExpirationMilliseconds ( Integer nValue )
    {
        m_MediaExpirationMilliseconds = nValue;
    }

    private Date _getLastMediaCleanup ()
    {
        return m_pLastMediaCleanup;
    }

    private long _getMediaExpirationMilliseconds ()
    {
        return m_MediaExpirationMilliseconds;
    }

    private void _setLastMediaCleanup ( Date pValue )
    {
        m_pLastMediaCleanup = pValue;
    }

    /* Timer Support */

    private Handler m_pTimer;
    /**
     * True while a callback is posted and has not yet run, so setNewTimer never stacks a second
     * pending callback.
     */
    private boolean m_bTimerSet;

    /**
     * Hook for subclasses; it is empty here, so a firing timer does nothing unless this is
     * overridden.
     */
    protected void onTimer ()
    {
    }

    /**
     * Posted by setNewTimer. It clears m_bTimerSet before calling onTimer() so that onTimer can
     * schedule the next tick itself.
     */
    public Runnable onTimer = new Runnable ()
    {
        @Override
        public void run ()
        {
            m_bTimerSet = false;

            onTimer ();
        }
    };

    /**
     * Arms a one-shot callback after nSeconds. A call made while one is pending is ignored and
     * does not move the deadline. new Handler() binds to the calling thread's Looper, so the first
     * call, and the first after removeTimer, must come from a thread that has one.
     */
    public void setNewTimer ( long nSeconds )
    {
        if ( m_pTimer == null )
        {
            m_pTimer = new Handler ();
            m_bTimerSet = false;
        }

        if ( ! m_bTimerSet )
        {
            // Multiplying by 1000L keeps the arithmetic in long so large delays don't overflow
            // int; 30 gives 30,000 ms.
            m_pTimer.postDelayed ( onTimer, nSeconds * 1000L );
            m_bTimerSet = true;
        }
    }

    /**
     * Cancels any pending callback and drops the Handler, so the next setNewTimer builds a fresh
     * one and resets m_bTimerSet.
     */
    protected void removeTimer ()
    {
        if ( m_pTimer != null )
        {
            m_pTimer.removeCallbacks ( onTimer );
            m_pTimer = null;
        }
    }

    private boolean _isUploadDisabled ()
    {
        return m_bUploadDisabled;
    }

    private void _setUploadDisabled ( boolean bValue )
    {
        m_bUploadDisabled = bValue;
    }

    /**
     * Returns the flag as it was and clears it when bClear is true, so only the first
     * firstLoaded(true) after setFirstLoaded sees true.
     */
    public boolean firstLoaded ( boolean bClear )
    {
        boolean bReturn = m_bFirstLoaded;

        if ( bClear )
            m_bFirstLoaded = false;

        return bReturn;
    }

    public void setFirstLoaded ()
    {
        m_bFirstLoaded = true;
    }

    /**
     * Publishes the singleton right after super.onCreate so that the static helpers work. On API
     * 29 and later it then applies the stored night_mode_key (default 1) as AppCompat's default
     * night mode, swallowing any error.
     */
    @Override
    public void onCreate ()
    {
        super.onCreate ();

        m_pInstance = this;

        try
        {
            if ( Build.VERSION.SDK_INT >= 29 )
            {
                AppCompatDelegate.setDefaultNightMode ( localStorageGetItem ( "night_mode_key", 1 ) );
            }
        }
        catch ( Exception pEx )
        {
        }
    }

    /**
     * Appends semicolon-separated key=value fields and returns pCurrentUA + ";" + the fields, so a
     * null input yields a string that starts with ";". The version string and whereBusID are
     * skipped if pCurrentUA already contains them, so a call on the method's own output does not
     * repeat them. A result starts like "Android;SDK_INT=33;Product=Maker_Model;".
     */
    @Override
    protected String _buildUserAgentString ( String pCurrentUA )
    {
        /* Platform and device */

        String pBuild = "Android;SDK_INT=" + String.format ( Locale.US, "%d;Product=%s_%s;", Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL );

        if ( pCurrentUA == null )
            pCurrentUA = "";

        String pWhereBusQualifier = "";

        /* Add the server device ID, if any */

        if ( getServerDeviceID () != null && getServerDeviceID ().length () > 0 )
        {
            pWhereBusQualifier = "whereBusID=" + getServerDeviceID ();
        }

        /* Don't add items already in the current user agent */

        if ( pCurrentUA.indexOf ( nativeVersionString () ) < 0 )
            pBuild += nativeVersionString () + ";";
        
        // Added only when a server device ID exists and is not already in pCurrentUA.
        if ( pWhereBusQualifier.length () > 0 && pCurrentUA.indexOf ( pWhereBusQualifier ) < 0 )
            pBuild += pWhereBusQualifier + ";";

        /* Language */

        String pCountry = getCurrentCountryCode ();
        // Codes cached by the base class; a null one triggers the Locale fallbacks below, which
        // also store what they find for later calls.
        String pLanguage = getCurrentLangCode ();
        String pRegionCode = getCurrentRegionCode ();

        // Each fallback has its own try. getISO3Country and getISO3Language throw
        // MissingResourceException when no three-letter code exists, and the following block then
        // tries the two-letter Locale value.
        try
        {
            if ( pCountry == null )
            {
                pCountry = Locale.getDefault ().getISO3Country ();

                if ( pCountry != null )
                    setCurrentCountryCode ( pCountry );
            }
        }
        catch ( Exception pEx )
        {
        }

        try
        {
            if ( pCountry == null )
            {
                pCountry = Locale.getDefault ().getCountry ();

                if ( pCountry != null )
                    setCurrentCountryCode ( pCountry );
            }
        }
        catch ( Exception pEx )
        {
        }

        try
        {
            if ( pLanguage == null )
            {
                pLanguage = Locale.getDefault ().getISO3Language ();

                if ( pLanguage != null )
                    setCurrentLangCode ( pLanguage );
            }
        }
        catch ( Exception pEx )
        {
        }

        try
        {
            if ( pLanguage == null )
            {
                pLanguage = Locale.getDefault ().getLanguage ();

                if ( pLanguage != null )
                    setCurrentLangCode ( pLanguage );
            }
        }
        catch ( Exception pEx )
        {
        }
        
        // The region code has no fallback and is added only if it was already set.
        if ( pCountry != null )
            pBuild += "cc=" + pCountry + ";";

        if ( pLanguage != null )
            pBuild += "lc=" + pLanguage + ";";

        if ( pRegionCode != null )
            pBuild += "rc=" + pRegionCode + ";";

        /* Build info */

        try
        {
            // versionName of this package; if the lookup fails, the tbuild field is left out.
            pBuild += "tbuild=" + getPackageManager ().getPackageInfo ( getPackageName (), 0 ).versionName + ";";
        }
        catch ( Exception pEx )
        {
        }

        /* BLE enabled? */

        if ( CBLEListener.hasBLESupport ( this ) )
        {
            //  The device has BLE support

            if ( isBLEMonitoringEnabled () )
            {
                //  End user wants BLE

                if ( CBLEListener.BLEEnabled ( this ) )
                {
                    //  He has the device on

                    pBuild += String.format ( Locale.US,"BLE=%d;", 2 );
                }
                else
                {
                    //  Switched OFF at the device

                    pBuild += String.format ( Locale.US,"BLE=%d;", 3 );
                }
            }
            else if ( isBLEMonitoringCancelled () )
            {
                //  User does not want it

                pBuild += String.format ( Locale.US,"BLE=%d;", 4 );
            }
            else
            {
                //  Not asked (during this session) by user

                pBuild += String.format ( Locale.US,"BLE=%d;", 1 );
            }
        }
        else
        {
            //  No BLE support onboard

            pBuild += String.format ( Locale.US,"BLE=%d;", 0 );
        }

        /* NFC device? */

        if ( NfcAdapter.getDefaultAdapter ( this ) != null )
        {
            // getDefaultAdapter is non-null when NFC hardware exists, whether or not it is
            // switched on; without the hardware no NFC field is written.
            pBuild += "NFC=1;";
        }

        /* Advertising ID help */

        String pAdID = getCurrentAdvertisingId ();

        // The advertising ID is added only when it is present and non-empty.
        if ( pAdID != null && pAdID.length () > 0 )
        {
            pBuild += "AI=" + pAdID + ";";
        }

        /* Android unique ID */

        try
        {
            // If the unique ID lookup throws, the field is left out and the rest of the string is
            // still built.
            pBuild += "efoBusUUID=" + CWhereBusApp.getAndroidUniqueID ( getApplicationContext () ) + ";";
        }
        catch ( Exception pEx )
        {
        }

        //  Do we have the ad-free subscription?

        pBuild += "AF=" + ( __isSubscribedToAdFree () ? "1" : "0" ) + ";";

        // The AF field is the last one appended, and pCurrentUA always comes first.
        return pCurrentUA + ";" + pBuild;
    }

    public String getPrevDeviceToken ()
    {
        return localStorageGetItem ( "__prevDeviceToken__" );
    }

    public static void resetPrevDeviceToken ()
    {
        localStorageRemoveItem ( "__prevDeviceToken__" );
    }

    public static String getCurrentDeviceToken ()
    {
        return localStorageGetItem ( "__currentDeviceToken__" );
    }

    private boolean m_bDeviceTokenReceived;

    /**
     * While holding m_pDeviceTokenLock, stores pToken as the current token when none is stored or
     * when it differs, then removes the previous token and marks the token received. The finally
     * block releases the lock even when storage throws.
     */
    private void _saveDeviceToken ( String pToken )
    {
        //  Store the device token locally

        try
        {
            //  Get the lock

            m_pDeviceTokenLock.acquire ();

            String pCurrentToken = getCurrentDeviceToken ();

            if ( pCurrentToken == null )
            {
                //  No token stored yet

                localStorageStoreItem ( "__currentDeviceToken__", pToken );
            }
            else
            {
                //  Save the new token if it differs from the stored one

                if ( pCurrentToken.compareTo ( pToken ) != 0 )
                {
                    localStorageStoreItem ( "__currentDeviceToken__", pToken );
                }
            }

            //  Clear the previous token

            localStorageRemoveItem ( "__prevDeviceToken__" );

            // Set only after the store and the clear succeed; an exception before this point
            // leaves the flag as it was.
            m_bDeviceTokenReceived = true;
        }
        catch ( Exception pEx )
        {
            pEx.printStackTrace ();
        }
        finally
        {
            m_pDeviceTokenLock.release ();
        }
    }

    private boolean _hasValidDeviceToken ()
    {
        return m_bDeviceTokenReceived;
    }

    /**
     * Reports only whether saveDeviceToken completed in this process; a token left in storage from
     * an earlier run does not count.
     */
    public static boolean hasValidDeviceToken ()
    {
        return getInst ()._hasValidDeviceToken ();
    }

    public static void saveDeviceToken ( String pToken )
    {
        getInst ()._saveDeviceToken ( pToken );
    }

    private String _getTmpRecordingFileName ()
    {
        return tmpRecordingFileName;
    }

    private String _getWavRecordingFileName ()
    {
        return wavRecordingFileName;
    }

    public static String getTmpRecordingFileName ()
    {
        return getInst ()._getTmpRecordingFileName ();
    }

    public static String getWavRecordingFileName ()
    {
        return getInst ()._getWavRecordingFileName ();
    }

    public static boolean splashAlreadyDisplayed ()
    {
        return getInst ()._splashAlreadyDisplayed ();
    }

    public static void splashAlreadyDisplayed ( boolean bValue )
    {
        getInst ()._splashAlreadyDisplayed ( bValue );
    }

    /**
     * Like the other static wrappers, these forward to the singleton and need onCreate to have
     * run.
     */
    public static void setMediaExpirationMilliseconds ( int nMilliseconds )
    {
        getInst ()._setMediaExpirationMilliseconds ( nMilliseconds );
    }

    public static void setMediaCheckIntervalMilliseconds ( int nMilliseconds )
    {
        getInst ()._setMediaCheckIntervalMilliseconds ( nMilliseconds );
    }

    public static long getMediaCheckIntervalMilliseconds ()
    {
        return getInst ()._getMediaCheckIntervalMilliseconds ();
    }

    public static Date getLastMediaCleanup ()
    {
        return getInst ()._getLastMediaCleanup ();
    }

    public static long getMediaExpirationMilliseconds ()
    {
        return getInst ()._getMediaExpirationMilliseconds ();
    }

    public static void setLastMediaCleanup ( Date pValue )
    {
        getInst ()._setLastMediaCleanup ( pValue );
    }

    public static int incLastMediaRequestSeq ()
    {
        return getInst ()._incLastMediaRequestSeq ();
    }

    /**
     * pValue must be non-null, because it is unboxed to boolean when forwarded.
     */
    public static void setUploadDisabled ( Boolean pValue )
    {
        getInst ()._setUploadDisabled ( pValue );
    }

    public static boolean getSaveOnExit ()
    {
        return getInst ()._getSaveOnExit ();
    }

    public static void setSaveOnExit ( boolean bValue )
    {
        getInst ()._setSaveOnExit ( bValue );
    }

    public static boolean isUploadDisabled ()
    {
        return getInst ()._isUploadDisabled ();
    }

    @Override
    protected String _MULTIX_SERVER ()
    {
        return "https://www.busservice.example/MultiX";
    }

    /**
     * Built once and cached: the prefix plus this package's versionName, or a fixed fallback if
     * the package lookup throws. Because of the cache, the fallback then stays for the rest of the
     * process.
     */
    @Override
    public String _nativeVersionString ()
    {
        if ( m_pVersionString == null )
        {
            try
            {
                m_pVersionString = "WhereBus-A-" + getPackageManager ().getPackageInfo ( getPackageName (), 0 ).versionName;
            }
            catch ( Exception pEx )
            {
                //  Fallback

                m_pVersionString = "WhereBus-A-7.0.00";
            }
        }

        return m_pVersionString;
    }

    @Override
    protected String _WEB_SITE_DIRECTORY ()
    {
        return "native/web";
    }

    @Override
    protected String _WEB_SITE_ADDRESS ()
    {
        return "file://";
    }

    private boolean m_bSplashAlreadyDisplayed;
    private boolean m_bSaveOnExit;

    private boolean _splashAlreadyDisplayed ()
    {
        return m_bSplashAlreadyDisplayed;
    }

    private void _splashAlreadyDisplayed ( boolean bValue )
    {
        m_bSplashAlreadyDisplayed = bValue;
    }

    /* Saved WebView */

    private WebView m_pWebView;

    /**
     * The reference lives as long as the application object, until another saveWebView call
     * replaces it.
     */
    private void _saveWebView ( WebView pWebView )
    {
        m_pWebView = pWebView;
    }

    public static void saveWebView ( WebView pWebView )
    {
        getInst ()._saveWebView ( pWebView );
    }

    public static WebView getSavedWebView ()
    {
        return getInst ()._getSavedWebView ();
    }

    private WebView _getSavedWebView ()
    {
        return m_pWebView;
    }

    /**
     * Tries pUri first, then pPackageName. Any exception, such as no app handling the view intent,
     * a null launch intent for the package, or a URI without a path, opens pFallbackUrl instead
     * when one is given. With both pUri and pPackageName null, nothing starts and the fallback is
     * not used.
     */
    static public void launchPaymentApp ( Activity pCaller, String pUri, String pPackageName, String pFallbackUrl )
    {
        //  Launch a payment app by URI or package name

        try
        {
            if ( pUri != null )
            {
                Uri pParsedUri = Uri.parse ( pUri );

                Intent pIntent;

                // The comparison is exact: Uri.parse of the bare literal has that path, while a
                // hierarchical URI's path starts with "/" and does not match.
                if ( pParsedUri.getPath () .compareTo ( "RavKav" ) == 0 )
                {
                    //  Open the RavKav screen in the main menu activity

                    pIntent = new Intent ( pCaller, CMainMenuActivity.class );

                    pIntent.setAction ( "showRavKav" );
                }
                else
                {
                    pIntent = new Intent ( Intent.ACTION_VIEW, pParsedUri );
                }

                pCaller.startActivity ( pIntent );
            }
            else if ( pPackageName != null )
            {
                Intent pIntent = pCaller.getPackageManager ().getLaunchIntentForPackage ( pPackageName );

                pCaller.startActivity ( pIntent );
            }
        }
        catch ( Exception pEx )
        {
            // The fallback has its own try, so a failure there is swallowed instead of reaching
            // the caller.
            try
            {
                if ( pFallbackUrl != null )
                {
                    Uri pFallbackUri = Uri.parse ( pFallbackUrl );

                    Intent pIntent = new Intent ( Intent.ACTION_VIEW, pFallbackUri );

                    pCaller.startActivity ( pIntent );
                }
            }
            catch ( Exception pDummy )
            {
            }
        }
    }
}
