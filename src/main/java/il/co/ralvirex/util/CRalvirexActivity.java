/*
 * Base activity that tracks its lifecycle state, applies the app locale, and gives subclasses
 * banner and interstitial ads, install-referrer capture, reverse-geocoded address reporting,
 * bus-alert dialogs and timers. Each activity owns its banner AdView, which onShowAd shows or
 * hides and whose events go to the server through submitClickUpdateRequest. Interstitial state is
 * static, so one loaded ad, its page-view counter in local storage and its refresh timer are
 * shared by every activity instance. onCreate starts the referrer lookup on a single-thread
 * executor that onDestroy shuts down. Address reporting and bus-alert routing both send requests
 * through CServerFE, and alert dialogs are tracked per alert ID so a repeated notification updates
 * one open dialog.
 */
package il.co.ralvirex.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.mituglib.R;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class CRalvirexActivity extends AppCompatActivity {
    private static final String LOG_TAG = "RalvirexActivity";
    /**
     * Static flag that only isLongFormatScheduledTimesEnabled reads; being static, one value
     * applies to every activity instance.
     */
    protected static boolean m_bLongFormatScheduledTimesEnabled = false;

    /**
     * Each lifecycle override assigns its state before calling super, so code running inside the
     * super call already sees the new state; an instance starts as stopped until onCreate sets
     * created.
     */
    public enum TActivityState {created, stopped, started, destroyed, paused, active, restarted}
    protected TActivityState m_State = TActivityState.stopped;
    public TActivityState getState() { return m_State; }

    /**
     * Receives the route response and the matching alert entry once onShowBusAlert finds the alert
     * and the server answers with message type 1051.
     */
    public interface IBusAlertDelegate {
        void onShowBusAlert(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteForBrowserResponse, CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusAlert);
    }

    /**
     * Intent extra key that onActivityResult uses to unwind the activity stack back to the task
     * root.
     */
    public static final String GO_BACK_HOME = "goBackHome";
    /**
     * Request code a child must be started with for its GO_BACK_HOME result to be honoured by
     * onActivityResult.
     */
    public static final int GENERAL_ACTIVITY_CODE = 5947;
    /**
     * checkInterstitialAd shows the loaded interstitial on the call where the stored page-view
     * count reaches this value.
     */
    public static final int MIN_PAGE_VIEWS_BEFORE_INTERSTITIAL_AD = 3;
    /**
     * Local storage key holding the interstitial refresh interval in minutes; a missing or zero
     * value turns off the reload in checkInterstitialAd.
     */
    public static final String INTERSTITIAL_REFRESH_INTERVAL_MINUTES = "iRI";
    /**
     * Static, so all activities share a single loaded interstitial; it is set in the load callback
     * and cleared only by the refresh branch of checkInterstitialAd.
     */
    public static InterstitialAd	m_pInterstitialAd;
    /**
     * Makes loadInterstitialAd return early once an ad has loaded, until the refresh in
     * checkInterstitialAd clears it.
     */
    private static boolean			m_bInterstitialAdLoaded = false;
    /**
     * Set when checkInterstitialAd schedules the show, so each loaded ad is shown once; the
     * refresh branch clears it.
     */
    private static boolean			m_bInterstitialAdShowedFullScreenContent = false;
    /**
     * Time the last show was scheduled, compared against the refresh interval.
     */
    private static Date			    m_pLastInterstitialAdShowTime = null;
    /**
     * Local storage key for the page-view counter: checkInterstitialAd increments it, a shown ad
     * zeroes it, and a refresh sets it to 10.
     */
    private static final String 	PAGE_VIEWS_COUNT_FOR_INTERSTITIAL_AD = "PageViewsCountForInterstitalAd";
    public AdView					m_pAdView;
    /**
     * Together with m_bAdVisible this drives onShowAd: the banner loads only when neither flag is
     * set and is hidden only when both are set.
     */
    public boolean					m_bKeyboardVisible	= false;
    public boolean					m_bAdVisible		= false;
    /**
     * Holds 0 until the first onConfigurationChanged call, since nothing else assigns it.
     */
    private int						m_LastOrientation;
    /**
     * Single background thread for the install-referrer connection; onDestroy shuts it down, so it
     * takes no new work after that.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created lazily by whichever timer method is called first.
     */
    private CRalvirexTimersManager m_pTimersManager;


    public int getLastOrientation() {
        return m_LastOrientation;
    }

    /**
     * This is a wrapper for setRequestedOrientation
     */
    public void setOrientation(int pOrientation) {
        super.setRequestedOrientation(pOrientation);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records each orientation the system reports; getLastOrientation exposes it.
        m_LastOrientation = newConfig.orientation;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale-wrapped context must reach super before the activity is attached so resources
        // resolve in the chosen language; it is also stored as the app-wide context.
        Context pContext = CRalvirexApp.setLocale(base, null);
        CRalvirexApp.setContext(pContext);
        super.attachBaseContext(pContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallback for when attachBaseContext did not leave a context in CRalvirexApp.
        if(CRalvirexApp.getContext() == null)
            CRalvirexApp.setContext(getApplicationContext());
        m_State = TActivityState.created;
        CRalvirexApp.checkGooglePlayServicesSupport(this);
        // Runs on every create, but checkInstallReferrer returns early once a referrer is stored.
        checkInstallReferrer();
    }

    @Override
    protected void onDestroy() {
        m_State = TActivityState.destroyed;
        // Clearing the listener before destroy stops the anonymous AdListener from reporting
        // further events for this view.
        if(m_pAdView != null) {
            m_pAdView.setAdListener(null);
            m_pAdView.destroy();
        }
        ((ExecutorService) backgroundExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        m_State = TActivityState.started;
        super.onStart();
    }

    @Override
    protected void onRestart() {
        m_State = TActivityState.restarted;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        m_State = TActivityState.active;
        CRalvirexApp.checkGooglePlayServicesSupport(this);
        CRalvirexApp.getAdvertisingId();
        // The banner is paused and resumed together with the activity, matching the AdView
        // lifecycle.
        if(m_pAdView != null) {
            m_pAdView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        m_State = TActivityState.paused;
        if(m_pAdView != null) {
            m_pAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        m_State = TActivityState.stopped;
        super.onStop();
    }

    /**
     * Sizes the banner from the screen height in dp: 50dp normally, 90dp when the screen is taller
     * than 720dp. Example: 1600 px at density 2.0 is 800dp, so 90dp becomes 180 px. Any exception,
     * such as missing layout params, leaves the size unchanged.
     */
    public void resetAdViewSize() {
        if(m_pAdView == null) {
            return;
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int adHeightDip = 50;
            // Dividing pixels by density gives dp, so the threshold does not depend on screen
            // density.
            float displayHeightDp = metrics.heightPixels / metrics.density;

            if (displayHeightDp > 720) {
                adHeightDip = 90;
            }
            ViewGroup.LayoutParams lp = m_pAdView.getLayoutParams();
            int adHeightPixels = (int) (adHeightDip * metrics.density);
            lp.height = adHeightPixels;
            m_pAdView.setLayoutParams(lp);
        } catch(Exception e) {

        }
    }

    /**
     * Decides the banner from play-services support, ad-free subscription, banner unit and
     * keyboard state. With ads allowed, a hidden banner loads only while the keyboard is closed,
     * and a shown banner is hidden while the keyboard is open; the other two combinations change
     * nothing. With an ad-free subscription or no banner unit, control falls through to the hide
     * block at the end.
     */
    protected void onShowAd() {
        if(!CRalvirexApp.isGooglePlayServicesSupported())
            return;
        if(!CRalvirexApp.isSubscribedToAdFree() && CRalvirexApp.getBannerAdUnit() != null) {
            if(m_bAdVisible == false && m_bKeyboardVisible == false) {
                try {
                    if(m_pAdView != null) {
                        m_pAdView.setVisibility(View.VISIBLE);
                        // A new listener is set on each load; every event reports its own click
                        // type with banner ID 0 and no data.
                        m_pAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                sendClickUpdateRequest(0L, m_pAdView.getAdUnitId(), 11, null);
                            }

                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError i) {
                                sendClickUpdateRequest(0L, m_pAdView.getAdUnitId(), 9, null);
                                super.onAdFailedToLoad(i);
                            }

                            @Override
                            public void onAdOpened() {
                                sendClickUpdateRequest(0L, m_pAdView.getAdUnitId(), 18, null);
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdClicked() {
                                sendClickUpdateRequest(0L, m_pAdView.getAdUnitId(), 7, null);
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdImpression() {
                                sendClickUpdateRequest(0L, m_pAdView.getAdUnitId(), 19, null);
                                super.onAdImpression();
                            }
                        });
                        // The return value is not used here; the base implementation returns null.
                        getCurrentLocation();
                        AdRequest pRequest = new AdRequest.Builder().build();
                        m_pAdView.loadAd(pRequest);
                        // Marked visible right after the request, before the ad loads, so a
                        // repeated call does not issue a second request.
                        m_bAdVisible = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(m_bAdVisible == true && m_bKeyboardVisible == true) {
                try {
                    if (!(m_pAdView == null)) {
                        m_pAdView.setVisibility(View.GONE);
                        m_bAdVisible = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returning here limits the hide block below to the ad-free or no-unit case.
            return;
        }
        try {
            if (!(m_pAdView == null)) {
                m_pAdView.setVisibility(View.GONE);
                m_bAdVisible = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the title and a solid background color on the support action bar. The title goes first,
     * so a color string that Color.parseColor rejects leaves the new title with the old
     * background, while a missing action bar changes nothing.
     */
    protected void setActionBarTitle(String sTitle, String sBackGroundColorString) {
        try {
            getSupportActionBar().setTitle(sTitle);
            Drawable colorDrawable = new ColorDrawable(Color.parseColor(sBackGroundColorString));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        } catch(Exception e) {
        }
    }

    /**
     * Instance entry point that forwards to the static submitter, which the static interstitial
     * callbacks call directly.
     */
    public void sendClickUpdateRequest(Long adBannerId, String adUnitId, int clickType, String data) {
        submitClickUpdateRequest(adBannerId, adUnitId, clickType, data);
    }

    /**
     * Builds an ad-banner click update request and sends it with no delegate, so the server's
     * answer is not handled; click data is set only when supplied.
     */
    private static void submitClickUpdateRequest(Long adBannerId, String adUnitId, int clickType, String data) {
        CTrailcorderFIX.Cmessage_UpdateAdBannerClickRequest pRequest = new CTrailcorderFIX.Cmessage_UpdateAdBannerClickRequest();
        pRequest.setAdBannerID(adBannerId);
        pRequest.setBannerAdUnit(adUnitId);
        pRequest.setClickType(clickType);
        if(data != null)
            pRequest.setClickData(data);
        CServerFE.submitFIXRequest(null, pRequest);
    }

    /**
     * Starts loading the shared interstitial unless there is no unit, the user is ad-free, or one
     * is already loaded. m_pInterstitialAd is set only when a load succeeds, so a failed load
     * leaves both guards open and the next call tries again.
     */
    public void loadInterstitialAd() {
        if(CRalvirexApp.getInterstitialAdUnit() == null)
            return;
        if(CRalvirexApp.isSubscribedToAdFree())
            return;
        if( m_bInterstitialAdLoaded == true) {
            return;
        }

        try {
            if(m_pInterstitialAd == null) {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                InterstitialAd.load(this, CRalvirexApp.getInterstitialAdUnit(), adRequestBuilder.build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Stored in the static field before reporting, because the report and the
                        // callbacks read the unit ID from that field.
                        CRalvirexActivity.m_pInterstitialAd = interstitialAd;
                        sendClickUpdateRequest(0L, m_pInterstitialAd.getAdUnitId(), 12, null);
                        setInterstitialAdCallbacks(interstitialAd);
                        // Overridable hook whose base version sets the loaded flag.
                        onInterstitialAdLoaded();
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wires the revenue and full-screen callbacks so each event is reported with its own click
     * type; only the paid event carries data, built by extractAdData.
     */
    private static void setInterstitialAdCallbacks(InterstitialAd interstitialAd) {
        interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                String sData = extractAdData(interstitialAd, adValue);
                submitClickUpdateRequest(0L, m_pInterstitialAd.getAdUnitId(), 17, sData);
            }
        });
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                submitClickUpdateRequest(0L, m_pInterstitialAd.getAdUnitId(), 8, null);
                super.onAdClicked();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                submitClickUpdateRequest(0L, m_pInterstitialAd.getAdUnitId(), 10, null);
                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdImpression() {
                submitClickUpdateRequest(0L, m_pInterstitialAd.getAdUnitId(), 16, null);
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Zeroes the stored page-view count when the ad appears; the refresh in
                // checkInterstitialAd later overwrites it with 10.
                CRalvirexApp.localStorageStoreItem(PAGE_VIEWS_COUNT_FOR_INTERSTITIAL_AD, 0);
                submitClickUpdateRequest(0L, m_pInterstitialAd.getAdUnitId(), 15, null);
                super.onAdShowedFullScreenContent();
            }
        });
    }

    /**
     * Parses the ad's response info string into a CDictionary and adds the paid value in micros,
     * the currency code and the precision. If the string cannot be parsed, the constructor throws
     * and null is returned; if a put fails afterwards, the partly filled dictionary is still
     * serialized and returned.
     */
    private static String extractAdData(InterstitialAd pInterstitialAd, AdValue pAdValue) {
        String sData = null;
        CDictionary pDictionary = null;
        try {
            pDictionary = new CDictionary(pInterstitialAd.getResponseInfo().toString());
            if (pAdValue != null) {
                pDictionary.put("valueMicros", pAdValue.getValueMicros());
                pDictionary.put("currencyCode", pAdValue.getCurrencyCode());
                pDictionary.put("precision", pAdValue.getPrecisionType());
            }
        } catch (JSONException e) {
        }
        if(pDictionary != null) {
            sData = pDictionary.stringValue();
        }
        return sData;
    }

    protected void onInterstitialAdLoaded() {
        m_bInterstitialAdLoaded = true;
    }

    /**
     * Called per page view. While an interstitial is loaded and not yet shown, each call
     * increments the stored count, and once it reaches 3 the call marks the ad shown and shows it
     * one second later. Example: a stored 0 becomes 1, then 2, then 3, and the third call
     * schedules the show. After that, calls only check whether the refresh interval has passed.
     */
    protected void checkInterstitialAd() {
        if((CRalvirexActivity.m_pInterstitialAd != null) && (CRalvirexActivity.m_bInterstitialAdShowedFullScreenContent == false)) {
            // The stored count defaults to 0, so the first call stores 1.
            int iPageViewsCount = CRalvirexApp.localStorageGetItem(PAGE_VIEWS_COUNT_FOR_INTERSTITIAL_AD, 0)+1;
            CRalvirexApp.localStorageStoreItem(PAGE_VIEWS_COUNT_FOR_INTERSTITIAL_AD, iPageViewsCount);
            if(iPageViewsCount >= CRalvirexActivity.MIN_PAGE_VIEWS_BEFORE_INTERSTITIAL_AD) {
                CRalvirexActivity.m_pLastInterstitialAdShowTime = new Date();
                // Set at once rather than in the delayed runnable, so calls within the next second
                // do not schedule a second show.
                CRalvirexActivity.m_bInterstitialAdShowedFullScreenContent = true;
                CRalvirexActivity pActivity = this;
                // new Handler() binds to the calling thread's looper; pActivity carries this
                // activity into the runnable for the show call.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            CRalvirexActivity.m_pInterstitialAd.show(pActivity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        } else if(CRalvirexActivity.m_pInterstitialAd != null) {
            Date now = new Date();
            // Converts stored minutes to milliseconds; for example 30 gives 1,800,000 ms. A stored
            // 0 gives 0, which turns the reset off.
            long iMillisForReset = CRalvirexApp.localStorageGetItem(INTERSTITIAL_REFRESH_INTERVAL_MINUTES, 0) * 60 * 1000;
            // A null last-show time also counts as expired.
            if((iMillisForReset > 0) && (m_pLastInterstitialAdShowTime == null || now.getTime() - m_pLastInterstitialAdShowTime.getTime() > iMillisForReset)) {
                // Dropping the shown ad and clearing every flag lets loadInterstitialAd pass its
                // guards and fetch a new one.
                CRalvirexActivity.m_pInterstitialAd = null;
                m_bInterstitialAdLoaded = false;
                m_bInterstitialAdShowedFullScreenContent = false;
                m_pLastInterstitialAdShowTime = null;
                // A count of 10 is already above the threshold of 3, so the first
                // checkInterstitialAd call after the new ad loads shows it.
                CRalvirexApp.localStorageStoreItem(PAGE_VIEWS_COUNT_FOR_INTERSTITIAL_AD, 10);
                loadInterstitialAd();
            }
        }
    }

    /**
     * Replaces the contents of the given container with a new smart-banner AdView for the unit,
     * then lets onShowAd decide whether to load it; a null unit hides the container instead.
     */
    public void resetAdUnitID(String sAdUnitID, int iAdViewLayoutResource) {
        m_pAdViewLayout = (LinearLayout)findViewById(iAdViewLayoutResource);
        if(m_pAdViewLayout != null) {
            m_pAdViewLayout.removeAllViews();
            if(sAdUnitID != null) {
                m_pAdViewLayout.setVisibility(View.VISIBLE);
                m_pAdView = new AdView(this);
                m_pAdView.setAdSize(AdSize.SMART_BANNER);
                m_pAdView.setAdUnitId(sAdUnitID);
                m_pAdViewLayout.addView(m_pAdView);
                onShowAd();
            } else {
                m_pAdViewLayout.setVisibility(View.GONE);
            }
        }
    }

    public static boolean isLongFormatScheduledTimesEnabled() {
        return m_bLongFormatScheduledTimesEnabled;
    }

    /**
     * Releases through CRalvirexApp only when this activity obtained a handler; the field is
     * cleared even if the release throws, so a later getLocationHandler fetches a fresh one.
     */
    protected void releaseLocationHandler() {
        if(m_pLocationHandler != null) {
            try {
                CRalvirexApp.releaseLocationHandler(true);
            } catch(Exception e) {
                e.printStackTrace();
            }
            m_pLocationHandler = null;
        }
    }
    private CLocationHandler m_pLocationHandler;
    protected LinearLayout m_pAdViewLayout;
    /**
     * This and the next two checks report false until getLocationHandler has been called.
     */
    protected boolean gpsProviderEnabled() {
        if(m_pLocationHandler == null)
            return false;
        return m_pLocationHandler.gpsProviderEnabled();
    }
    protected boolean networkProviderEnabled() {
        if(m_pLocationHandler == null)
            return false;
        return m_pLocationHandler.networkProviderEnabled();
    }
    protected boolean locationServicesAllowed() {
        if(m_pLocationHandler == null)
            return false;
        return m_pLocationHandler.locationServicesAllowed();
    }

    /**
     * The gps and network flags matter only on the first call; later calls return the cached
     * handler whatever flags they pass.
     */
    protected CLocationHandler getLocationHandler(boolean gps, boolean network) {
        if(m_pLocationHandler == null) {
            m_pLocationHandler = CRalvirexApp.getLocationHandler(gps, network);
        }
        return m_pLocationHandler;
    }

    /**
     * Shows a long toast for a non-empty message and centers its text when the toast exposes its
     * view; any failure is swallowed.
     */
    protected void onShowToast(String sMsg) {
        try {
            if(sMsg != null && sMsg.length() > 0) {
                Toast pToast = Toast.makeText(this, sMsg, Toast.LENGTH_LONG);
                View pToastView = pToast.getView();
                TextView v = pToastView != null ? (TextView) pToastView.findViewById(android.R.id.message) : null;
                if(v != null) {
                    v.setGravity(Gravity.CENTER);
                }
                pToast.show();
            }
        } catch(Exception e) {}
    }

    /**
     * Unwinds the stack: when a child started with GENERAL_ACTIVITY_CODE returns with GO_BACK_HOME
     * set, a non-root activity sets the same result and finishes, so its own parent repeats the
     * step until the task root is reached, which stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GENERAL_ACTIVITY_CODE) {
            if (data != null) {
                if (data.getBooleanExtra(GO_BACK_HOME, false) == true) {
                    if (isTaskRoot() == false) {
                        Intent intent = new Intent();
                        intent.putExtra(GO_BACK_HOME, true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * All timer calls share one manager per activity, created on first use; cancelTimer also
     * creates it, so it works before any timeout was set.
     */
    public void setTimeout(CRalvirexTimersManager.CTimeoutHanlder pHandler, long millis) {
        if(m_pTimersManager == null)
            m_pTimersManager = new CRalvirexTimersManager();
        m_pTimersManager.setTimeout(pHandler, millis);
    }

    public void setTimeout(CRalvirexTimersManager.CTimeoutHanlder pHandler, long millis, int timerId, boolean override) {
        if(m_pTimersManager == null)
            m_pTimersManager = new CRalvirexTimersManager();
        m_pTimersManager.setTimeout(pHandler, millis, timerId, override);
    }

    public void cancelTimer(int TimerId) {
        if(m_pTimersManager == null)
            m_pTimersManager = new CRalvirexTimersManager();
        m_pTimersManager.cancelTimer(TimerId);
    }

    public void replaceAndSetTimeout(CRalvirexTimersManager.CTimeoutHanlder pHandler, long millis, int timerId) {
        if(m_pTimersManager == null)
            m_pTimersManager = new CRalvirexTimersManager();
        m_pTimersManager.replaceAndSetTimeout(pHandler, millis, timerId);
    }

    /**
     * Region filter for address reporting: "*" accepts any country, "none" turns
     * updateCurrentAddress off, and any other text must contain the geocoded country name.
     */
    protected String m_pLocationInfoRegion = "*";
    protected void updateCurrentAddress() {
        // A null region still runs the task, but the region check below then fails and returns
        // null as soon as an English street address is found.
        if(m_pLocationInfoRegion == null || m_pLocationInfoRegion.compareTo("none") != 0) {
            new AsyncTask<Void, Void, CDictionary>() {
                // An address counts only when it has both a street and a house number.
                private boolean addressFound(Address pFoundAddress) {
                    return (pFoundAddress.getThoroughfare() != null && pFoundAddress.getSubThoroughfare() != null);
                }
                private String addressToString(Address pFoundAddress) {
                    if(addressFound(pFoundAddress)) {
                        return pFoundAddress.getThoroughfare() + " " + pFoundAddress.getSubThoroughfare();
                    }
                    return null;
                }
                @Override
                protected CDictionary doInBackground(Void... Param) {
                    if(!Geocoder.isPresent()) {
                        return null;
                    }
                    try {
                        boolean bAddressFound = false;
                        // Takes a temporary handler from CRalvirexApp and releases it right after
                        // the single read, separate from this activity's m_pLocationHandler.
                        CLocationHandler pLocationHandler = CRalvirexApp.getLocationHandler(false, false);
                        CLLocation pLocation = (CLLocation)pLocationHandler.getCurrentLocation(true, false);
                        CRalvirexApp.releaseLocationHandler(false);
                        if(pLocation == null)
                            return null;
                        CDictionary pAddresses = new CDictionary();
                        Geocoder mGeocoder = new Geocoder(getApplicationContext(), new Locale("en"));
                        // Up to 10 results are requested but only the first is used.
                        List<Address> foundAddresses = mGeocoder.getFromLocation(pLocation.getLatitude(), pLocation.getLongitude(), 10);
                        if(foundAddresses != null && foundAddresses.size() > 0) {
                            Address pFoundAddress = (Address)foundAddresses.toArray()[0];
                            if(addressFound(pFoundAddress)) {
                                bAddressFound = true;
                                pAddresses.put("EngName", addressToString(pFoundAddress));
                                pAddresses.put("EngCity", pFoundAddress.getLocality());
                                // Example: with region "Israel, Jordan" and country name "Israel",
                                // contains matches and RegionCode becomes the country followed by
                                // the admin and sub-admin areas that are present, each joined with
                                // ", ".
                                if(pFoundAddress.getCountryName() != null && m_pLocationInfoRegion != null && (m_pLocationInfoRegion.compareTo("*") == 0 || m_pLocationInfoRegion.contains(pFoundAddress.getCountryName()))) {
                                    String sRegionCode = pFoundAddress.getCountryName();
                                    if(pFoundAddress.getAdminArea() != null) {
                                        sRegionCode += ", " + pFoundAddress.getAdminArea();
                                    }
                                    if(pFoundAddress.getSubAdminArea() != null) {
                                        sRegionCode += ", " + pFoundAddress.getSubAdminArea();
                                    }
                                    pAddresses.put("RegionCode", sRegionCode);
                                } else
                                    return null;        // disable for non compliant regions or when disabled
                            }
                        }
                        mGeocoder = new Geocoder(getApplicationContext(), new Locale("he"));
                        foundAddresses = mGeocoder.getFromLocation(pLocation.getLatitude(), pLocation.getLongitude(), 1);
                        if(foundAddresses != null && foundAddresses.size() > 0) {
                            Address pFoundAddress = (Address)foundAddresses.toArray()[0];
                            if(addressFound(pFoundAddress)) {
                                pAddresses.put("HebName", addressToString(pFoundAddress));
                                pAddresses.put("HebCity", pFoundAddress.getLocality());
                                bAddressFound = true;
                            }
                        }
                        mGeocoder = new Geocoder(getApplicationContext(), new Locale("ar"));
                        foundAddresses = mGeocoder.getFromLocation(pLocation.getLatitude(), pLocation.getLongitude(), 1);
                        if(foundAddresses != null && foundAddresses.size() > 0) {
                            Address pFoundAddress = (Address)foundAddresses.toArray()[0];
                            if(addressFound(pFoundAddress)) {
                                pAddresses.put("ArName", addressToString(pFoundAddress));
                                pAddresses.put("ArCity", pFoundAddress.getLocality());
                                bAddressFound = true;
                            }
                        }
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale.
                        pAddresses.put("LatitudeString", String.format(Locale.US, "%s", pLocation.getLatitude()));
                        pAddresses.put("LongitudeString", String.format(Locale.US, "%s", pLocation.getLongitude()));
                        // Coordinates alone are not sent; at least one language must have produced
                        // a street address.
                        if(bAddressFound)
                            return pAddresses;
                    } catch(Exception e) { }
                    return null;
                }

                @Override
                protected void onPostExecute(CDictionary result) {
                    if(result != null) {
                        try {
                            CServerFE pFE = new CServerFE(null);
                            result.put("msgType", 1220);
                            pFE.submitDictionary(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Base version returns null; onShowAd calls it before each banner load.
     */
    protected Location getCurrentLocation() {
        return null;
    }

    /**
     * Returns early once any referrer, including the "unKnown" placeholder, is stored, so after
     * one successful answer the lookup never runs again; otherwise the client connection is
     * started on the background executor.
     */
    void checkInstallReferrer() {
        try {
            String sCurrentInstallReferrer = CRalvirexApp.getInstallReferrer();
            if(sCurrentInstallReferrer.length() > 0)
                return;
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            backgroundExecutor.execute(()-> getInstallReferrerFromClient(referrerClient));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to the install-referrer service and handles its setup result. On OK it forwards the
     * referrer to the tag-manager receiver and stores it, storing "unKnown" for an empty value so
     * checkInstallReferrer stops asking. An unsupported or unavailable service, or a
     * RemoteException, ends the connection without storing anything, so the next onCreate tries
     * again.
     */
    void getInstallReferrerFromClient(InstallReferrerClient referrerClient) {
        try {
            InstallReferrerStateListener referrerStateListener =
                    new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(int responseCode) {
                            switch (responseCode) {
                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                    ReferrerDetails response = null;
                                    try {
                                        response = referrerClient.getInstallReferrer();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        referrerClient.endConnection();
                                        return;
                                    }
                                    String sInstallReferrer = response.getInstallReferrer();
                                    // Forwarded before the empty check, so the receiver also gets
                                    // null or empty referrers.
                                    trackInstallReferrerforGTM(sInstallReferrer);
                                    if(sInstallReferrer == null || sInstallReferrer.length() == 0) {
                                        CRalvirexApp.setInstallReferrer("unKnown");
                                    } else
                                        CRalvirexApp.setInstallReferrer(sInstallReferrer);
                                    referrerClient.endConnection();
                                    break;
                                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                    referrerClient.endConnection();
                                    break;
                            }
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {
                        }
                    };
            referrerClient.startConnection(referrerStateListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main thread a synthetic install-referrer intent carrying the referrer,
     * delivered straight to the analytics campaign receiver's onReceive.
     */
    private void trackInstallReferrer(final String sReferrerUrl) {
        Handler mainHandler = new Handler(getMainLooper());

        Runnable trackInstallReferrerRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
                    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                    intent.putExtra("referrer", sReferrerUrl);
                    receiver.onReceive(getApplicationContext(), intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mainHandler.post(trackInstallReferrerRunnable);
        return;
    }


    /**
     * Same as trackInstallReferrer, but the synthetic intent goes to the tag-manager receiver;
     * posting to the main looper makes onReceive run on the main thread.
     */
    private void trackInstallReferrerforGTM(String sReferrerUrl) {
        Handler mainHandler = new Handler(getMainLooper());
        Runnable trackInstallReferrerRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    InstallReferrerReceiver pInstallReferrerReceiver = new InstallReferrerReceiver();
                    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                    intent.putExtra("referrer", sReferrerUrl);
                    pInstallReferrerReceiver.onReceive(getApplicationContext(), intent);
                } catch (Exception e) {
                }
            }
        };
        mainHandler.post(trackInstallReferrerRunnable);
    }

    /**
     * Open alert dialogs keyed by alert ID string, so a repeated notification for the same alert
     * updates the visible dialog instead of stacking another; the dismiss listener removes the
     * entry.
     */
    private CDictionary m_pPendingAlerts;
    /**
     * Shows or updates a dialog for a bus-alert payload given as a string map. Nothing happens
     * unless notificationText and alertID are present; a non-numeric ID throws inside the outer
     * try and is ignored. A title, if any, is bold above the text, each newline becomes a blank
     * line, and the whole is wrapped in small HTML. When asked, the default notification sound
     * plays, also when an existing dialog was only updated.
     */
    public void showBusAlertNotification(Object result, boolean bShowNotificationMessage, IBusAlertDelegate pListener) {
        try {
            Map<String, String> pAlertData = (Map<String, String>)result;
            String sNotificationText = pAlertData.get("notificationText");
            String sNotificationTitle = pAlertData.get("notificationTitle");
            String sAlertId = pAlertData.get("alertID");
            if(sNotificationText != null && sNotificationText.length() > 0 && sAlertId != null && sAlertId.length() > 0) {
                // final so the button listeners can capture it.
                final long pAlertID = Long.parseLong(sAlertId);
                String sText = "";
                if(sNotificationTitle != null && sNotificationTitle.length() > 0)
                    sText = "<small><b>"+sNotificationTitle+"</b><br/><br/>";
                sText += sNotificationText.replace("\n", "<br/><br/>");
                sText += "</small>";
                Spanned pText = Html.fromHtml(sText);
                if(m_pPendingAlerts == null) {
                    m_pPendingAlerts = new CDictionary();
                }
                AlertDialog pDialog = (AlertDialog) m_pPendingAlerts.opt(sAlertId);
                if(pDialog != null) {
                    pDialog.setMessage(pText);
                } else {
                    AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);
                    pBuilder.setMessage(pText);
                    // The positive button refreshes the alert list with this alert's ID and true.
                    pBuilder.setPositiveButton("הפסק תזכורות", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CRalvirexApp.refreshBusAlertsList(pAlertID, true);
                        }
                    });
                    if (pListener != null) {
                        // Added only when a listener exists; its dialog listener is empty because
                        // onShow replaces the button's click handler.
                        pBuilder.setNeutralButton("הצג התראה", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                    pBuilder.setNegativeButton("המשך", null);
                    final AlertDialog pNewDialog = pBuilder.create();
                    pNewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            try {
                                m_pPendingAlerts.remove(sAlertId);
                            } catch (Exception e) {

                            }
                        }
                    });
                    pNewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // Styling runs in onShow, once the shown dialog has its buttons; the
                            // positive button gets 18sp text and the others 14sp.
                            Button pNegativeButton = pNewDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            pNegativeButton.setTextColor(getResources().getColor(R.color.sea_blue));
                            pNegativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            Button pPositiveButton = pNewDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            pPositiveButton.setTextColor(getResources().getColor(R.color.sea_blue));
                            pPositiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            if (pListener != null) {
                                Button pNeutralButton = pNewDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                pNeutralButton.setTextColor(getResources().getColor(R.color.sea_blue));
                                pNeutralButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                // A View click listener replaces the dialog's own button handler,
                                // so tapping does not dismiss the dialog and instead starts the
                                // route request.
                                pNeutralButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        onShowBusAlert(pAlertID, pListener);
                                    }
                                });
                            }
                        }
                    });
                    // Registered before show, so a notification arriving while the dialog is up
                    // finds it.
                    m_pPendingAlerts.put(sAlertId, pNewDialog);
                    pNewDialog.show();
                }
                if(bShowNotificationMessage) {
                    try {
                        // Plays the user's default notification sound; a failure, such as a
                        // missing ringtone, is only logged.
                        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the first alert in CRalvirexApp's list with this ID, requests its route by GTFS ID
     * with route ID 0, and hands the route response and that alert to the listener. With no list
     * or no match nothing is sent, and a failed request is ignored.
     */
    private void onShowBusAlert(long alertID, IBusAlertDelegate pListener) {
        // final so the anonymous delegate below can read this same array snapshot.
        final CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] pBusAlerts = CRalvirexApp.getBusAlerts();
        if(pBusAlerts == null)
            return;
        for(int i = 0; i < pBusAlerts.length; i++) {
            if(pBusAlerts[i].getAlertID().longValue() == alertID) {
                CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest pRequest = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
                pRequest.setRouteID(0L);
                pRequest.setRouteGTFSID(pBusAlerts[i].getRouteGTFSID());
                // Copy of the loop index, needed because the anonymous delegate can capture only
                // effectively final locals.
                final int finalI = i;
                CServerFE.submitFIXRequest(new CServerFEDelegate() {
                    @Override
                    public void onServerResponse(CServerFE caller, CDictionary pKey, CTrailcorderFIX.Cmessage_Base response) throws JSONException {
                        // 1051: get route for browser response
                        if(response != null && response.header().getMsgType().intValue() == 1051) {
                            // The cast relies on the message type check above.
                            pListener.onShowBusAlert((CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse)response, pBusAlerts[finalI]);
                        }
                    }
                    @Override
                    public void onServerRequestFailed(CServerFE caller, CDictionary pKey) {
                    }
                }, pRequest);
                break;
            }
        }
    }
}
