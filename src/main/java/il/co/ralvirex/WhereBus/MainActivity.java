/*
 * Start-up builds the toolbar, drawer and banner, commits CMainFragment at once, and sends
 * RemoteData.getURLS, whose reply comes back through onServerResponse and is copied field by field
 * into local storage. Deep links take the same onDeepLink path whether they start the activity or
 * arrive later through onNewIntent. A voice result from onActivityResult goes to
 * CFreeTextSearchHandler, and its callbacks come back through CVoiceSearchListener, which mostly
 * forwards them to m_pMainFragment. Night mode is kept in local storage under night_mode_key as 1
 * (light) or 2 (dark), and each change recreates the activity.
 */
package il.co.ralvirex.WhereBus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.CFreeTextSearchHandler;
import il.co.ralvirex.WhereBus.general.CGooglePlayReviewLauncher;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CAltRoutesActivity;
import il.co.ralvirex.WhereBus.ui.activities.CBaseNativeActivity;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.activities.CSettingsActivity;
import il.co.ralvirex.WhereBus.ui.fragments.CFavoritesFragment;
import il.co.ralvirex.WhereBus.ui.fragments.CMainFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CBusAlertSettingsDialog;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavTripPlansListFragment;
import il.co.ralvirex.fix.CFIXObject;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

/**
 * The launcher: hosts CMainFragment (nearby, favorites and search tabs) under the app bar and drawer, fetches the
 * server's URLs and settings at start, and routes voice-search results, back presses, the location permission
 * result and the app's own deep links into the home screen.
 */
public class MainActivity extends CBaseNativeActivity {
    /**
     * Created in onCreate; every forwarding method below dereferences it, so none of them may run
     * before onCreate has set it.
     */
    private CMainFragment m_pMainFragment;
    /**
     * Stays null until onCreateOptionsMenu runs, so until then onBackPressed does nothing.
     */
    private Menu m_pMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.voice_search_btn).setOnClickListener(v -> onVoiceSearchBtn());

        m_pMainFragment = new CMainFragment();
        // commitNow runs the transaction synchronously, so the fragment is already attached when
        // the rest of onCreate and the posted deep link run.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_frame_layout, m_pMainFragment).commitNow();

        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                int nId = item.getItemId();
                // The night toggle reads night_mode_key with default 1, so with nothing stored the
                // first tap stores 2 (dark), and a stored 2 flips back to 1.
                if (nId == R.id.nav_settings)
                    startActivity(new Intent(MainActivity.this, CSettingsActivity.class));
                else if (nId == R.id.night_mode_toggle)
                    setNightMode(CWhereBusApp.localStorageGetItem("night_mode_key", 1) == 2 ? 1 : 2);
                else if (nId == R.id.driver_mode_subscription)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("efobus://buy/inAppProduct?product=" + ConstAndGlobals.DRIVER_MODE_MONTHLY_PRODUCT_ID), MainActivity.this, CEfobusAboutActivity.class));
                else if (nId == R.id.wrong_stop_location_report)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("efobus://update/busStopLocation"), MainActivity.this, CEfobusAboutActivity.class));
                else if (nId == R.id.nav_contact)
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ConstAndGlobals.CONTACT_EMAIL)).putExtra(Intent.EXTRA_SUBJECT, ConstAndGlobals.EMAIL_SUBJECT));
                else if (nId == R.id.nav_privacy)
                    startActivity(new Intent(MainActivity.this, CEfobusAboutActivity.class));
                else if (nId == R.id.nav_rate_us)
                    CGooglePlayReviewLauncher.startReviewActivity(MainActivity.this);
                else if (nId == R.id.nav_ads_free)
                    CBusAlertSettingsDialog.showAdFreePage(MainActivity.this);
                else
                    return false;
                // Returns true for every item matched above; any other id falls to the else and
                // returns false, leaving the selection unhandled.
                return true;
            }
        });

        resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);
        // the server's URLs and settings, which the app reads from local storage later
        RemoteData.getURLS(this, null);
        ensureLocationServices();
        // after the first layout, when the pager has created the tabs that the link opens
        getWindow().getDecorView().post(() -> onDeepLink(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that reaches an already running instance is handled at once, without the post
        // used in onCreate.
        onDeepLink(intent);
    }

    @Override
    public void onServerResponse(CServerFE poServer, CDictionary pParams, CTrailcorderFIX.Cmessage_Base pResponse) {
        // Only replies to the request sent with msgType 1182 are handled, and not when the reply
        // header's type is 1015; each field is then stored under its own name as text through
        // String.valueOf.
        if (pParams.optInt("msgType") == 1182 && pResponse.header().getMsgType() != 1015) {
            // Read before the loop, because the loop may store the banner unit and would make it
            // non-null.
            boolean bFirstSettings = CWhereBusApp.getBannerAdUnit() == null;
            for (String sName : pResponse.fieldNames())
                CWhereBusApp.localStorageStoreItem(sName, String.valueOf(pResponse.getField(sName)));
            EBStorageManager.getInstance(this).resetOTBDetectInterval();
            // the ad units are among the settings: on a first start the banner gets its unit only now (later starts
            // have it from onCreate, and a second banner would replace the loaded one with one that never loads)
            if (bFirstSettings)
                resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);
            // An interstitial load is started each time a matching settings reply arrives.
            loadInterstitialAd();
        }
    }

    // the links that the app itself builds: trip plan (calendar event), navigation and route map (share)
    private void onDeepLink(Intent intent) {
        // A plain launcher start carries no data, so it returns here without doing anything.
        Uri pData = intent.getData();
        if (pData == null || pData.getPath() == null)
            return;
        try {
            // The params value is URL-safe Base64 of UTF-8 FIX text; it is decoded, parsed and
            // adopted, and only entry 1 of getFromToLocations is passed on, wrapped as a one-item
            // array.
            if (pData.getPath().endsWith("/App") && "tripPlan".equals(pData.getQueryParameter("action"))) {
                CTrailcorderFIX.C_class_NativeTripPlanParams pParams = new CTrailcorderFIX.C_class_NativeTripPlanParams();
                pParams.adopt(CFIXObject.parse(new String(Base64.decode(pData.getQueryParameter("params"), Base64.URL_SAFE), StandardCharsets.UTF_8)));
                m_pMainFragment.onTripPlanDeepLink(new Object[] {new CEBLocation(pParams.getFromToLocations()[1])}, false);
            } else if (pData.getPath().endsWith("/navigation")) {
                String sName = pData.getQueryParameter("destName");
                // The navigation link passes a three-item array instead, for example
                // destLat=32.1&destLng=34.8 with no destName gives {32.1, 34.8, ""}; a missing or
                // bad coordinate makes Double.valueOf throw, which the catch below absorbs.
                m_pMainFragment.onTripPlanDeepLink(new Object[] {Double.valueOf(pData.getQueryParameter("destLat")),
                        Double.valueOf(pData.getQueryParameter("destLng")), sName == null ? "" : sName}, false);
            } else if ("showRouteMap".equals(pData.getQueryParameter("action"))) {
                // The action is checked whatever the path is; a missing or non-numeric routeID
                // makes parseLong throw before the activity starts.
                startActivity(new Intent(this, CRouteInfoActivity.class).putExtra("routeID", Long.parseLong(pData.getQueryParameter("routeID"))));
            }
        } catch (Exception e) {
            // A failed decode, parse or lookup is only logged, and the link is then ignored.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so that onBackPressed can trigger the Back item of this menu.
        m_pMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    // back goes through the fragments' Back menu item, where CMainFragment asks for a second press to exit
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity closes only if the Back item's
        // handler closes it.
        if (m_pMenu != null)
            m_pMenu.performIdentifierAction(R.id.BackBtn, 0);
    }

    public void restoreAppbarBackgound() {
        // Resolves colorPrimary against the current theme, so the colour follows the night mode in
        // use.
        findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
    }

    public void reloadSelf() {
        // Recreating rebuilds the activity and its fragments, which is how a new night mode takes
        // effect here.
        recreate();
    }

    @Override
    protected void onBusAlertsListUpdated() {
        // Forwarded as is; the main fragment decides what to refresh.
        m_pMainFragment.onBusAlertsListUpdated();
    }

    @Override
    public boolean getStartupParams(CFavoritesFragment.startupParams params) {
        // Each of the three overloads answers by asking the main fragment, which holds the startup
        // state of its tabs.
        return m_pMainFragment.getStartupParams(params);
    }

    @Override
    public boolean getStartupParams(CFavTripPlansListFragment.startupParams params) throws NoSuchMethodException {
        return m_pMainFragment.getStartupParams(params);
    }

    @Override
    public boolean getStartupParams(CFavStopsListFragment.startupParams params) throws NoSuchMethodException {
        return m_pMainFragment.getStartupParams(params);
    }

    // the location permission (MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) is asked by the activity;
    // the pager's fragments act on its result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment the manager lists except the main fragment gets the result.
        for (Fragment pFragment : getSupportFragmentManager().getFragments())
            if (pFragment != m_pMainFragment)
                pFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only voice-input results are handled; a cancelled recognition can return null data,
        // which is ignored here.
        if (requestCode != ConstAndGlobals.REQUEST_CODE_VOICE_INPUT || data == null)
            return;
        ArrayList<String> pResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the top candidate is searched, and an empty result list or an empty first string
        // does nothing; hasValidGPSLocation is checked when the handler is created.
        if (pResults != null && pResults.size() > 0 && pResults.get(0).length() > 0)
            new CFreeTextSearchHandler(this, true, true, true, false, hasValidGPSLocation(), hasValidGPSLocation(), new CVoiceSearchListener()).onNewQueryText(pResults.get(0), false);
    }

    // voice commands and results go to the home screen's tabs
    private class CVoiceSearchListener implements CFreeTextSearchHandler.IFreeTextSearchInterface {
        public void onNewSearchResults(ArrayList<CEBLocation> pResults, String pQueryString) { m_pMainFragment.onNewVoicSearchResults(pResults, pQueryString); }
        public void onLocationSelected(CEBLocation pLocation, boolean pIsTripPlan, boolean pIsTransitStop, boolean bIsTripPlanByTrain, boolean isTripPlanByFlight) {
            m_pMainFragment.onNewLocationSelected(pLocation, pIsTripPlan, pIsTransitStop, bIsTripPlanByTrain, isTripPlanByFlight);
        }
        // a spoken line opens its alternatives over the home screen
        public void onRouteAlternativesReceived(CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse response) {
            // An empty or missing list of alternatives opens nothing.
            CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse.Cgroup_AltRoutes[] pAltRoutes = response.getAltRoutes();
            if (pAltRoutes == null || pAltRoutes.length == 0)
                return;
            // Each alternative becomes one string through its toString, and the screen title comes
            // from the first alternative's route name.
            String[] pAlts = new String[pAltRoutes.length];
            for (int i = 0; i < pAlts.length; i++)
                pAlts[i] = pAltRoutes[i].toString();
            startActivity(new Intent(MainActivity.this, CAltRoutesActivity.class).putExtra("routeName", pAltRoutes[0].getRouteName())
                    .putExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY, pAlts));
        }
        public void onErrorNotification(String pErrorText, String pQueryString) { m_pMainFragment.onSearchErrorNotification(pErrorText, pQueryString); }
        /**
         * An empty spoken query is ignored.
         */
        public void onEmptyQueryString() {}
        public void onMyLocation() { m_pMainFragment.onGotoMyLocation(); }
        public void onShowTripsSearch() { m_pMainFragment.onShowTripsSearch(); }
        public void onShowFavTrips() { m_pMainFragment.onShowFavTrips(); }
        public void onShowStopsSearch() { m_pMainFragment.onShowStopsSearch(); }
        public void onShowFavStops() { m_pMainFragment.onShowFavStops(); }
        public void onShowFavRoutes() { m_pMainFragment.onShowFavRoutes(); }
        public void onShowRoutesSearch() { m_pMainFragment.onShowRoutesSearch(); }
        public void onShowTrainsSearch() { m_pMainFragment.onShowTrainsSearch(); }
        /**
         * 1 and 2 are the same stored values that the drawer toggle flips between.
         */
        public void onLightMode() { setNightMode(1); }
        public void onDarkMode() { setNightMode(2); }
    }

    private void setNightMode(int nMode) {
        // The value is stored first, so the recreated activity and the next toggle read the new
        // mode.
        CWhereBusApp.localStorageStoreItem("night_mode_key", nMode);
        // 2 maps to MODE_NIGHT_YES and any other value to MODE_NIGHT_NO, so mode 1 always means
        // light.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(nMode == 2 ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        reloadSelf();
    }
}
