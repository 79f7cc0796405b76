/*
 * Shows a screen listing alternative routes passed in through the launching intent. onCreate
 * titles the toolbar with the "routeName" extra, parses each string of the alternatives extra into
 * a CAltRoute, stores the list with both flags false, and installs a CAltRoutesFragment in the
 * frame layout. The stored list and flags are handed out later through getStartupParams, which
 * overrides the base version that throws NoSuchMethodException. The server-failure, alert-list and
 * location-service hooks do nothing here.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CAltRoute;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.ui.listFragments.CAltRoutesFragment;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;

public class CAltRoutesActivity extends CBaseNativeActivity {

    private Toolbar m_pToolbar;

    private ArrayList<CAltRoute> m_pAltRoutesParam;
    private boolean m_bShowFavParam;
    private boolean m_bWithTitleParam;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOrientation(1);
        setContentView(R.layout.activity_alt_routes);
        m_pToolbar = findViewById(R.id.toolbar_layout);
        final Intent intent = getIntent();
        setSupportActionBar(m_pToolbar);

        String sRouteName = intent.getStringExtra("routeName");

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.route_alts_label) + " " + sRouteName);
        }
        // The toolbar's up arrow acts the same as the system back button.
        m_pToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);

        String[] altRoutesStrs = intent.getStringArrayExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY);
        ArrayList<CAltRoute> altRoutes = new ArrayList<CAltRoute>();
        if (altRoutesStrs != null) {
            for (String str : altRoutesStrs) {
                // A string that fails to parse is skipped silently, so the list can be shorter
                // than the extra array; a missing extra yields an empty list.
                try {
                    CAltRoute route = new CAltRoute();
                    route.fromString(str);
                    altRoutes.add(route);
                } catch (Exception e) {
                }
            }
        }
        // The fields must be filled before getStartupParams is called, since it only reads them;
        // both flags are false, meaning no title and no favorites option.
        saveParamsForDialog(altRoutes, false, false);
        CAltRoutesFragment listFragment = new CAltRoutesFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.alt_routes_framelayout, listFragment).commit();
    }

    private void saveParamsForDialog(ArrayList<CAltRoute> altRoutes, boolean withTitle, boolean showFav) {
        m_pAltRoutesParam = altRoutes;
        m_bWithTitleParam = withTitle;
        m_bShowFavParam = showFav;
    }

    @Override
    public void onServerRequestFailed(CServerFE poServer, CDictionary pErrorInfo) {

    }

    @Override
    protected void onBusAlertsListUpdated() {

    }

    @Override
    public boolean getStartupParams(CAltRoutesFragment.startupParams params) throws NoSuchMethodException {
        // Fills the given params object with the list parsed in onCreate and reports success;
        // before onCreate runs, the list is null and both flags are false.
        params.setParams(m_pAltRoutesParam, m_bWithTitleParam, m_bShowFavParam);
        return true;
    }

    @Override
    protected void onNoLocationServicesActive() {

    }

}
