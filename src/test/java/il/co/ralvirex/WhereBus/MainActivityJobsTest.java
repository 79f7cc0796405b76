package il.co.ralvirex.WhereBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.domain.Entities.CAltRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.ui.activities.CAltRoutesActivity;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.WhereBus.ui.activities.CLocationSearchActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.fragments.CFavoritesFragment;
import il.co.ralvirex.WhereBus.ui.fragments.CMainFragment;
import il.co.ralvirex.WhereBus.ui.fragments.CSearchFragment;
import il.co.ralvirex.fix.CBase64;
import il.co.ralvirex.fix.CMultiXBuffer;
import il.co.ralvirex.util.CRalvirexApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** MainActivity's own jobs: the home tabs and the routing of voice commands and links into them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    private MainActivity m_pActivity;

    /**
     * Returns the pager's current item: 0 is Nearby, 1 Favourites and 2 Search, the order in which
     * the first test reads the tab texts.
     */
    private static int tab(Activity pActivity) {
        return ((ViewPager2) pActivity.findViewById(R.id.main_pager)).getCurrentItem();
    }

    /**
     * Searches only the activity's own fragment list, not child fragments, and fails the test with
     * the class name instead of returning null.
     */
    private <T extends Fragment> T page(Class<T> pClass) {
        for (Fragment pFragment : m_pActivity.getSupportFragmentManager().getFragments())
            if (pClass.isInstance(pFragment))
                return pClass.cast(pFragment);
        throw new AssertionError("no " + pClass.getSimpleName());
    }

    /**
     * True only when the view is exactly VISIBLE; a page without a view for nId throws instead of
     * giving false.
     */
    private boolean shownIn(Class<? extends Fragment> pPage, int nId) {
        return page(pPage).getView().findViewById(nId).getVisibility() == View.VISIBLE;
    }

    // three tabs; the favourites tab has a button to a new search, and the tab in use is the one the next start opens on
    @Test
    public void homeTabsSwitchOffersANewSearchFromFavouritesAndTheLastTabIsKept() throws Exception {
        // launchMainActivity waits, for about 10 s of real time at most, until the Nearby list
        // shows a row, so the screen has had its first server answer.
        m_pActivity = m_pHost.launchMainActivity();
        TabLayout pTabs = m_pActivity.findViewById(R.id.main_tabs);
        assertEquals(Arrays.asList(m_pActivity.getString(R.string.nearby), m_pActivity.getString(R.string.favorites),
                m_pActivity.getString(R.string.title_activity_search)), CStandInHost.texts(pTabs, 0));
        View pFab = m_pActivity.findViewById(R.id.fab);
        assertEquals(0, tab(m_pActivity));
        // The floating button is hidden on Nearby and shown only on Favourites, as the next steps
        // check.
        assertEquals(View.GONE, pFab.getVisibility());

        // A tab is chosen by clicking its view, as a user would; idling the main looper lets the
        // pager settle before its item is read.
        pTabs.getTabAt(1).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tab(m_pActivity));
        assertEquals(View.VISIBLE, pFab.getVisibility());
        // Reload is offered on Favourites, but the next steps show it is removed from the options
        // menu on the Search tab.
        assertTrue(shadowOf(m_pActivity).getOptionsMenu().findItem(R.id.ReloadBtn).isVisible());

        // The favourites button jumps to Search, tab 2, where the button hides again and the
        // routes pane is the one shown.
        pFab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tab(m_pActivity));
        assertEquals(View.GONE, pFab.getVisibility());
        assertFalse(shadowOf(m_pActivity).getOptionsMenu().findItem(R.id.ReloadBtn).isVisible());
        assertTrue(shownIn(CSearchFragment.class, R.id.routes_search_fragment_frame));
        // choosing another pane takes the highlight from the routes button
        View pSearch = page(CSearchFragment.class).getView();
        // Clicking the trip planner's button activates it and takes the activation from the routes
        // button, so the two are not both highlighted.
        pSearch.findViewById(R.id.plan_a_trip_btn).performClick();
        assertTrue(pSearch.findViewById(R.id.plan_a_trip_btn).isActivated());
        assertFalse(pSearch.findViewById(R.id.search_a_route_btn).isActivated());

        // A second MainActivity built after the switch opens on tab 2, which shows that the last
        // tab is stored for the next start and not only held by this instance.
        MainActivity pNextStart = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tab(pNextStart));
    }

    // Reload starts the home screen afresh; back asks for a second press, which leaves the app
    @Test
    public void reloadRestartsTheHomeScreenAndBackTwiceLeavesTheApp() throws Exception {
        // The controller is kept because Reload replaces the activity: afterwards
        // pController.get() returns a new instance, checked to differ from pFirst and to be on tab
        // 0.
        ActivityController<MainActivity> pController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity pFirst = pController.get();
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns true only when the Reload item is found and handled.
        assertTrue(shadowOf(pFirst).clickMenuItem(R.id.ReloadBtn));
        shadowOf(Looper.getMainLooper()).idle();
        m_pActivity = pController.get();
        assertTrue(pFirst.isDestroyed());
        assertTrue(m_pActivity != pFirst);
        assertEquals(0, tab(m_pActivity));

        // The first back press only shows the press-again text and leaves the activity running;
        // the second one finishes it.
        m_pActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CStandInHost.texts(m_pActivity.getWindow().getDecorView(), 0).contains(m_pActivity.getString(R.string.click_again_to_exit_app)));
        assertFalse(m_pActivity.isFinishing());
        m_pActivity.onBackPressed();
        assertTrue(m_pActivity.isFinishing());
    }

    /** Speaks sWords to the app: the home screen's voice button starts the recognizer, which answers with the words. */
    private void say(String sWords) {
        // The voice button has to start the recognizer with the he-IL language tag. The result
        // then carries sWords as the single recognized phrase, delivered as if the recognizer had
        // answered RESULT_OK.
        m_pActivity.findViewById(R.id.voice_search_btn).performClick();
        Intent pRecognizer = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pRecognizer.getAction());
        assertEquals("he-IL", pRecognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent pResult = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(sWords)));
        shadowOf(m_pActivity).receiveResult(pRecognizer, Activity.RESULT_OK, pResult);
    }

    // a spoken place that the server finds once becomes the Nearby tab's place
    @Test
    public void aSpokenPlaceBecomesTheNearbyPlace() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        ((TabLayout) m_pActivity.findViewById(R.id.main_tabs)).getTabAt(1).view.performClick();
        // Spoken on the Favourites tab, the place brings the app back to Nearby. The location line
        // shows the place with the area the server gives, the name is stored as the latest manual
        // location, and no other screen is started.
        say("Lighthouse Promenade");
        assertTrue(CStandInHost.waitFor(() -> CStandInHost.texts(m_pActivity.getWindow().getDecorView(), R.id.location_text).contains("Lighthouse Promenade, Shaked")));
        assertEquals(0, tab(m_pActivity));
        assertEquals("Lighthouse Promenade", EBStorageManager.getInstance(m_pActivity).getLatestManualLocation().getName());
        assertNull(shadowOf(m_pActivity).getNextStartedActivity());
    }

    // a spoken command from the server's list opens its tab
    @Test
    public void aSpokenCommandOpensItsTab() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        // The test expects this phrase on the server's command list. It selects tab 1 and, inside
        // it, the favourite stops pane (the page's tab 1), whose button is the only one of the
        // three activated.
        say("my favourite stops");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tab(m_pActivity));
        assertEquals(1, page(CFavoritesFragment.class).getCurrentTab());
        assertTrue(shownIn(CFavoritesFragment.class, R.id.fav_stops_fragment_frame));
        assertTrue(page(CFavoritesFragment.class).getView().findViewById(R.id.stops_search_btn).isActivated());
        for (int nPane : new int[] {R.id.search_a_route_btn, R.id.plan_a_trip_btn})
            assertFalse(page(CFavoritesFragment.class).getView().findViewById(nPane).isActivated());
    }

    // the link that the share icon sends opens the trip planner from here to its place, which plans the trip
    @Test
    public void aDirectionsLinkPlansATripToItsPlace() throws Exception {
        // The link carries the destination's coordinates and URL-encoded name. Given as the launch
        // intent, it leads to Search with the trip planner shown, the decoded name as destination,
        // and a first plan row naming its departure stop.
        Intent pLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit-share.example/navigation?destLat=32.080500&destLng=34.783000&destName=North+Park%2C+Shaked"));
        m_pActivity = Robolectric.buildActivity(MainActivity.class, pLink).setup().get();
        assertTrue(CStandInHost.waitFor(() -> tab(m_pActivity) == 2 && shownIn(CSearchFragment.class, R.id.trip_plans_search_fragment_frame)));
        View pTripPlanner = page(CSearchFragment.class).getView();
        assertEquals("North Park, Shaked", ((TextView) pTripPlanner.findViewById(R.id.search_destination)).getText().toString());
        RecyclerView pPlans = pTripPlanner.findViewById(R.id.results_recyclerview);
        assertTrue(CStandInHost.waitFor(() -> pPlans.getChildCount() > 0));
        assertTrue(CStandInHost.texts(pPlans.getChildAt(0), 0).contains("Departs from Central Terminal <21001>"));
    }

    // a trip by train handed to the home screen before its tabs exist opens in the search tab's trains pane
    @Test
    public void aTrainTripHandedOnBeforeTheTabsExistOpensInTheTrainsPane() throws Exception {
        // Only create() has run when CMainFragment gets the trip, with true choosing the trains
        // pane; the test checks that the trip still takes effect once the activity is started,
        // resumed and made visible.
        ActivityController<MainActivity> pController = Robolectric.buildActivity(MainActivity.class).create();
        m_pActivity = pController.get();
        ((CMainFragment) m_pActivity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame_layout))
                .onTripPlanDeepLink(new Object[] {32.080500, 34.783000, "North Park, Shaked"}, true);
        pController.start().postCreate(null).resume().visible();
        assertTrue(CStandInHost.waitFor(() -> tab(m_pActivity) == 2 && shownIn(CSearchFragment.class, R.id.trains_search_fragment_frame)));
        View pTrains = page(CSearchFragment.class).getView().findViewById(R.id.trains_search_fragment_frame);
        assertEquals("North Park, Shaked", ((TextView) pTrains.findViewById(R.id.search_destination)).getText().toString());
    }

    // the link of a trip saved in the calendar brings the running app to the trip planner for that trip's destination
    @Test
    public void aCalendarTripLinkOpensTheTripPlannerToItsDestination() throws Exception {
        ActivityController<MainActivity> pController = Robolectric.buildActivity(MainActivity.class).setup();
        m_pActivity = pController.get();
        // the link as CEBBaseListFragment.addCalendarEvent writes it for a planned trip
        CTripPlanParams pTrip = new CTripPlanParams(new CTrailcorderFIX.C_class_NativeTripPlanParams());
        // The destination is built with the app's own location class; only its name is checked on
        // arrival, while the start is the host's fixed device location.
        CEBLocation pTo = new CEBLocation(32.0805, 34.783);
        pTo.setName("North Park");
        pTo.setNativeLocationFlags(0);
        pTrip.setFromLocation(new CEBLocation(CStandInHost.LATITUDE, CStandInHost.LONGITUDE));
        pTrip.setToLocation(pTo);
        // Export writes the plan into the buffer, and its bytes go Base64-encoded into the link's
        // params, as a calendar trip link carries them.
        CMultiXBuffer pWriter = new CMultiXBuffer();
        pTrip.Export(pWriter);
        // newIntent hands the link to the activity that is already running, as when the app is
        // brought back to the front.
        pController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit-app.example/App?action=tripPlan&params=" + CBase64.ToBase64(pWriter.getData()))));

        assertTrue(CStandInHost.waitFor(() -> tab(m_pActivity) == 2 && shownIn(CSearchFragment.class, R.id.trip_plans_search_fragment_frame)));
        View pTripPlanner = page(CSearchFragment.class).getView();
        // Waits for the destination field to read the name set on pTo, then for at least one plan
        // row.
        assertTrue(CStandInHost.waitFor(() -> ((TextView) pTripPlanner.findViewById(R.id.search_destination)).getText().toString().equals("North Park")));
        RecyclerView pPlans = pTripPlanner.findViewById(R.id.results_recyclerview);
        assertTrue(CStandInHost.waitFor(() -> pPlans.getChildCount() > 0));
    }

    // when the server cannot search the spoken words, the location search opens with them and the server's message
    @Test
    public void aSpokenSearchTheServerRefusesOpensLocationSearchWithItsMessage() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        // the stand-in's network has no airport: a flight search is refused
        say("flight 123");
        // peekNextStartedActivity waits without taking the intent; getNextStartedActivity then
        // takes it. The refusal opens CLocationSearchActivity with the spoken words and the
        // server's message as extras, and the home screen stays on Nearby.
        assertTrue(CStandInHost.waitFor(() -> shadowOf(m_pActivity).peekNextStartedActivity() != null));
        Intent pSearch = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CLocationSearchActivity.class.getName(), pSearch.getComponent().getClassName());
        assertEquals("flight 123", pSearch.getStringExtra("initialVoiceInputQuery"));
        assertEquals("No flight information in Shaked, Gan Tamar", pSearch.getStringExtra("locationSearchErrorNotification"));
        assertEquals(0, tab(m_pActivity));
    }

    // a spoken line opens the alternatives of that line over the home screen
    @Test
    public void aSpokenLineOpensItsAlternatives() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        // A spoken line opens CAltRoutesActivity with the line's name and its alternatives as
        // strings. The first one is parsed back with fromString and has to be route 10270. The
        // home screen is not finished.
        say("route 27");
        assertTrue(CStandInHost.waitFor(() -> shadowOf(m_pActivity).peekNextStartedActivity() != null));
        Intent pAlternatives = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CAltRoutesActivity.class.getName(), pAlternatives.getComponent().getClassName());
        assertEquals("27", pAlternatives.getStringExtra("routeName"));
        CAltRoute pAlt = new CAltRoute();
        pAlt.fromString(pAlternatives.getStringArrayExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY)[0]);
        assertEquals("10270", pAlt.getRouteGTFSID());
        assertFalse(m_pActivity.isFinishing());
    }

    // the drawer's items (Settings: CSettingsActivityTest): each opens what it offers; night mode switches as the spoken
    // light/dark commands do
    @Test
    public void drawerItemsOpenWhatTheyOffer() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        Menu pDrawer = ((NavigationView) m_pActivity.findViewById(R.id.nav_view)).getMenu();
        assertNull(pDrawer.findItem(R.id.to_efobus_10));
        // Each row is the item id, the expected activity class (null for an intent with no
        // component, such as the mail link) and the expected data string (null when there is
        // none).
        Object[][] pItems = {{R.id.nav_contact, null, "mailto:" + ConstAndGlobals.CONTACT_EMAIL},
                {R.id.wrong_stop_location_report, CEfobusAboutActivity.class.getName(), "efobus://update/busStopLocation"},
                {R.id.driver_mode_subscription, CEfobusAboutActivity.class.getName(), "efobus://buy/inAppProduct?product=driver_mode_monthly"},
                {R.id.nav_privacy, CEfobusAboutActivity.class.getName(), null}};
        Intent pStarted = null;
        for (Object[] pItem : pItems) {
            // performIdentifierAction has to report the item as handled; the started intent is
            // then taken and compared by class name and data string.
            assertTrue(pDrawer.performIdentifierAction((Integer) pItem[0], 0));
            pStarted = shadowOf(m_pActivity).getNextStartedActivity();
            assertEquals(pItem[1], pStarted.getComponent() == null ? null : pStarted.getComponent().getClassName());
            assertEquals(pItem[2], pStarted.getDataString());
        }
        // with no address the viewer shows its privacy page
        CEfobusAboutActivity pPrivacy = Robolectric.buildActivity(CEfobusAboutActivity.class, pStarted).setup().get();
        // pStarted is the loop's last intent, the privacy item's, which has no data; the viewer
        // then loads its privacy page into the web view.
        assertEquals("https://www.transitinfo.example/privacyNoHeader.html", shadowOf((WebView) pPrivacy.findViewById(R.id.mainWebView)).getLastLoadedUrl());

        // no ads: the ad-free page that the server's settings name
        pDrawer.performIdentifierAction(R.id.nav_ads_free, 0);
        // The ad-free address comes from the server base: the /MultiX part of
        // CRalvirexApp.MULTIX_SERVER() is replaced by /adFree.html, and the result is expected as
        // the webViewURL extra.
        assertEquals(CRalvirexApp.MULTIX_SERVER().replace("/MultiX", "/adFree.html"), shadowOf(m_pActivity).getNextStartedActivity().getStringExtra("webViewURL"));

        // Rate us is checked through the log line that names the review request for this package,
        // since the request cannot be answered on this device.
        pDrawer.performIdentifierAction(R.id.nav_rate_us, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the review flow is asked of the Play Store, which this device lacks
        assertTrue(ShadowLog.getLogs().stream().anyMatch(pLog -> pLog.msg.contains("requestInAppReview (il.co.ralvirex.WhereBus)")));

        // The toggle stores 2 under night_mode_key (the 1 passed below is only the fallback when
        // nothing is stored), sets AppCompat's default night mode to MODE_NIGHT_YES, and the
        // activity ends up destroyed.
        pDrawer.performIdentifierAction(R.id.night_mode_toggle, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, CWhereBusApp.localStorageGetItem("night_mode_key", 1));
        // CStandInHost resets AppCompat's default night mode and its list of live screens at the
        // start of each test, so this change does not reach the next test.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(m_pActivity.isDestroyed());
    }

    // the route-map link opens that route
    @Test
    public void aRouteLinkOpensTheRoute() throws Exception {
        ActivityController<MainActivity> pController = Robolectric.buildActivity(MainActivity.class).setup();
        m_pActivity = pController.get();
        // The route link goes in through newIntent, and its routeID value 51 arrives as a long
        // extra on the started CRouteInfoActivity intent.
        pController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit-share.example/appreq?action=showRouteMap&routeID=51")));
        Intent pStarted = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pStarted.getComponent().getClassName());
        assertEquals(51L, pStarted.getLongExtra("routeID", 0));
    }
}
