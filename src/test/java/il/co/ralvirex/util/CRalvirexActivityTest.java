/*
 * Robolectric tests of behaviour shared by all screens, run with the CStandInHost rule. Launching
 * MainActivity through that rule fetches the server's settings, which hold the banner and
 * interstitial ad units and the ad-free page address. Ad and alert tests therefore launch it
 * before building the screen they check. Background answers reach the main looper only when it is
 * idled, so the helpers alternate looper idling with short sleeps. Alert tests save alerts with
 * RemoteData.submitFIXRequest and fire a notification through CNotificationCenter. They then find
 * the pop-up that belongs to one screen with popUps and read its text with message.
 */
package il.co.ralvirex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.WhereBus.ui.activities.CSettingsActivity;
import il.co.ralvirex.notificationCenter.CNotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What every screen does on its own: language and night mode, the banner, the fired bus-alert pop-up. */
@RunWith(RobolectricTestRunner.class)
public class CRalvirexActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    /**
     * Runs ten rounds of idling with 20 ms sleeps, about 200 ms in all. Work that another thread
     * posts after the first idle still gets run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void screensOpenInTheStoredLanguageAndTheAppInTheStoredNightMode() {
        // With no language stored yet, a screen opens in Hebrew and lays out right to left.
        Configuration hebrew = Robolectric.buildActivity(CSettingsActivity.class).setup().get().getResources().getConfiguration();
        assertEquals("he", hebrew.getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, hebrew.getLayoutDirection());

        CWhereBusApp.setCurrentLangCode("eng");
        CWhereBusApp.localStorageStoreItem("night_mode_key", AppCompatDelegate.MODE_NIGHT_YES);
        // A second app object is attached to the real base context and started, so startup runs
        // again with the newly stored language and night mode. attach is not public, so it is
        // called through reflection.
        CWhereBusApp again = new CWhereBusApp();
        ReflectionHelpers.callInstanceMethod(Application.class, again, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        again.onCreate();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Configuration english = Robolectric.buildActivity(CSettingsActivity.class).setup().get().getResources().getConfiguration();
        assertEquals("en", english.getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.getLayoutDirection());
    }

    @Test
    public void webPagesGetTheAppsUserAgentOnceWithVersionDeviceIDLanguageAndAdFreeFlag() {
        CWhereBusApp.setCurrentLangCode("eng");
        CWhereBusApp.setServerDeviceID("D-77");
        Intent intent = new Intent().putExtra("webViewURL", "https://www.transitinfo.example/about.html").putExtra("webViewTitle", "About");
        CEfobusAboutActivity activity = Robolectric.buildActivity(CEfobusAboutActivity.class, intent).setup().get();

        String ua = ((WebView) activity.findViewById(R.id.mainWebView)).getSettings().getUserAgentString();
        // The agent reports the SDK level the test runs under, which is 35 here.
        assertTrue(ua, ua.contains(";Android;SDK_INT=35;"));
        assertTrue(ua, ua.contains(";" + CWhereBusApp.nativeVersionString() + ";whereBusID=D-77;"));
        assertTrue(ua, ua.contains(";lc=eng;"));
        // AF=0 marks a user who has not paid to remove ads.
        assertTrue(ua, ua.endsWith(";AF=0;"));
        // built again on the page's own agent, nothing is repeated
        String twice = CWhereBusApp.buildUserAgentString(ua);
        // indexOf equal to lastIndexOf means the text occurs at most once. For example, a version
        // string appended twice would give two different positions.
        assertEquals(twice, twice.indexOf(CWhereBusApp.nativeVersionString()), twice.lastIndexOf(CWhereBusApp.nativeVersionString()));
        assertEquals(twice, twice.indexOf("whereBusID="), twice.lastIndexOf("whereBusID="));
    }

    // no ad is ever served here (and Play services are not on this device): the banner stays empty, the screen works
    @Test
    public void withABannerUnitTheScreenGetsAnEmptyBannerAndWorks() throws Exception {
        // before the server's settings have come, a screen has no banner
        CSettingsActivity without = Robolectric.buildActivity(CSettingsActivity.class).setup().get();
        // GONE is the state of a screen built before any settings have arrived.
        assertEquals(View.GONE, without.findViewById(R.id.adView).getVisibility());

        // the home screen fetches them, among them the banner's ad unit
        m_pHost.launchMainActivity();
        // A screen built after the settings arrive gets the banner.
        CSettingsActivity activity = Robolectric.buildActivity(CSettingsActivity.class).setup().get();
        idle();

        ViewGroup banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        AdView ad = (AdView) banner.getChildAt(0);
        assertEquals(CWhereBusApp.getBannerAdUnit(), ad.getAdUnitId());
        assertTrue(ad.getAdUnitId().startsWith("ca-app-pub-"));
        // The AdView has no children because no ad is ever served.
        assertEquals(0, ad.getChildCount());
        RecyclerView settings = activity.findViewById(androidx.preference.R.id.recycler_view);
        // A filled settings list shows the screen still works with an empty banner.
        assertTrue(settings.getAdapter().getItemCount() > 0);
    }

    /** Records the interstitials that are asked for (the ads stand-in would answer each with no fill). */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * This static list is shared by all tests, so the test that reads it clears it first.
         */
        static final List<String> s_pRequestedUnits = new ArrayList<>();

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
            s_pRequestedUnits.add(adUnitId);
        }
    }

    // on a first start the ad units come with the server's settings: the home screen then gets its banner and asks for an interstitial
    @Test
    @Config(shadows = ShadowInterstitialAd.class, instrumentedPackages = "com.google.android.gms.ads.interstitial")
    public void onAFirstStartTheHomeScreenGetsItsBannerAndAsksForAnInterstitialOnceTheSettingsCome() throws Exception {
        ShadowInterstitialAd.s_pRequestedUnits.clear();
        MainActivity activity = m_pHost.launchMainActivity();
        // This fails if no interstitial request is seen within the time CStandInHost.waitFor
        // allows.
        assertTrue(CStandInHost.waitFor(() -> !ShadowInterstitialAd.s_pRequestedUnits.isEmpty()));
        assertEquals(CWhereBusApp.getInterstitialAdUnit(), ShadowInterstitialAd.s_pRequestedUnits.get(0));
        assertTrue(CWhereBusApp.getInterstitialAdUnit().startsWith("ca-app-pub-"));
        ViewGroup banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(CWhereBusApp.getBannerAdUnit(), ((AdView) banner.getChildAt(0)).getAdUnitId());
    }

    /** Two alerts saved at the server and kept by the app, as the alert editor does. */
    private static CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] saveTwoAlerts() throws Exception {
        // A one-element array lets the anonymous delegate hand back the answer, because captured
        // locals must be effectively final.
        CTrailcorderFIX.Cmessage_Base[] answer = new CTrailcorderFIX.Cmessage_Base[1];
        for (String stop : new String[] {"21002", "21003"}) {
            CTrailcorderFIX.Cmessage_UpdateBusAlertRequest request = new CTrailcorderFIX.Cmessage_UpdateBusAlertRequest();
            request.setRouteGTFSID("10051");
            request.setStationGTFSID(stop);
            request.setScheduledAlertTimeMins(480);
            request.setBusAlertWeekDays(0x202);
            // The answer is cleared so the wait below ends only on this request's own reply.
            answer[0] = null;
            RemoteData.submitFIXRequest(new CServerFEDelegate() {
                @Override public void onServerResponse(CServerFE fe, CDictionary params, CTrailcorderFIX.Cmessage_Base msg) { answer[0] = msg; }
                @Override public void onServerRequestFailed(CServerFE fe, CDictionary params) { }
            }, request);
            // Waits up to 200 rounds of 25 ms, about 5 seconds. If no reply comes, answer[0] stays
            // null and the call below throws.
            for (int i = 0; i < 200 && answer[0] == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Only the last reply is used. Its NextBusAlerts list holds both saved alerts, and the app
        // keeps that list.
        CWhereBusApp.setBusAlerts(((CTrailcorderFIX.Cmessage_UpdateBusAlertResponse) answer[0]).getNextBusAlerts());
        return CWhereBusApp.getBusAlerts();
    }

    private static void fire(String sTitle, String sText, String sAlertID) {
        Map<String, String> data = new HashMap<>();
        data.put("notificationTitle", sTitle);
        data.put("notificationText", sText);
        data.put("alertID", sAlertID);
        CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.showBusAlertNotification, data, false);
    }

    /** The pop-ups this screen shows (screens of earlier tests may still be listening). */
    public static List<AlertDialog> popUps(Activity activity) {
        List<AlertDialog> popUps = new ArrayList<>();
        // Dialogs often carry a themed wrapper as their context. Unwrapping ContextWrapper layers
        // until an Activity appears matches each dialog to its own screen, and the loop stops at
        // any context that is not a wrapper.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            // Dialogs that were dismissed stay in the shown list, so isShowing filters them out.
            if (context == activity && dialog.isShowing())
                popUps.add((AlertDialog) dialog);
        }
        return popUps;
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // an unpaid user's "show alert" fetches the alert's route, then offers the ad-free page instead of the alert editor
    @Test
    public void firedAlertPopsUpAndShowAlertFetchesItsRouteThenOpensTheAdFreePage() throws Exception {
        // Takes the ID of the second saved alert, which becomes the one fired here.
        String alertID = saveTwoAlerts()[1].getAlertID().toString();
        m_pHost.launchMainActivity(); // fetches the server's settings, which name the ad-free page
        CSettingsActivity activity = Robolectric.buildActivity(CSettingsActivity.class).setup().get();

        fire("Line 5 to North Park", "Arrives in 6 minutes\nat Olive Square", alertID);
        idle();
        assertEquals(1, popUps(activity).size());
        AlertDialog dialog = popUps(activity).get(0);
        // The title and text are joined by a blank line, and the newline inside the text is
        // doubled. So "6 minutes\nat Olive" shows as "6 minutes\n\nat Olive".
        assertEquals("Line 5 to North Park\n\nArrives in 6 minutes\n\nat Olive Square", message(dialog).trim());
        // The button labels are in Hebrew because no other language is stored.
        assertEquals("הפסק תזכורות", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("המשך", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The neutral button is "show alert". It first fetches the route, so the started screen is
        // awaited below.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent started = null;
        for (int i = 0; i < 200 && (started = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CEfobusAboutActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CWhereBusApp.localStorageGetItem("AdFreePageURL"), started.getStringExtra("webViewURL"));
        // The ad-free page address from the settings points at a local server on 127.0.0.1.
        assertTrue(started.getStringExtra("webViewURL").startsWith("http://127.0.0.1:"));
        // Opening the ad-free page leaves the pop-up open.
        assertTrue(dialog.isShowing());
    }

    // "stop reminders" deletes the alert at the server and the app keeps the server's remaining list
    @Test
    public void stopRemindersDeletesTheFiredAlertAndKeepsTheOthers() throws Exception {
        CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] alerts = saveTwoAlerts();
        CSettingsActivity activity = Robolectric.buildActivity(CSettingsActivity.class).setup().get();
        // With a null title, only the text is used for the pop-up.
        fire(null, "Arrives in 6 minutes", alerts[0].getAlertID().toString());
        idle();

        popUps(activity).get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until the server's shorter list replaces the stored one, for at most about 5
        // seconds.
        for (int i = 0; i < 200 && CWhereBusApp.getBusAlerts().length > 1; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, CWhereBusApp.getBusAlerts().length);
        assertEquals(alerts[1].getAlertID(), CWhereBusApp.getBusAlerts()[0].getAlertID());
        // Pressing "stop reminders" also closes the pop-up.
        assertTrue(popUps(activity).isEmpty());
    }

    // the same alert fired again while its pop-up is open updates that pop-up
    @Test
    public void theSameAlertFiredAgainUpdatesItsOpenPopUpInsteadOfAddingOne() throws Exception {
        CSettingsActivity activity = Robolectric.buildActivity(CSettingsActivity.class).setup().get();
        // ID "41" was never saved, yet it still brings up a pop-up. Pop-ups are matched by the
        // alertID they carry.
        fire(null, "Arrives in 6 minutes", "41");
        idle();
        fire(null, "Arrives in 2 minutes", "41");
        idle();

        assertEquals(1, popUps(activity).size());
        // The open pop-up now shows the newer text in place of the first.
        assertEquals("Arrives in 2 minutes", message(popUps(activity).get(0)).trim());
        fire(null, "Arrives in 9 minutes", "42");
        idle();
        // A different alert ID opens its own, second pop-up.
        assertEquals(2, popUps(activity).size());
    }
}
