/*
 * Hosts a CSettingsFragment under a toolbar with a banner ad. The launching intent selects
 * navigation settings instead of general ones through "navigationMapSettingsKey", and its
 * "usingAndroidTTS" flag is passed on to the fragment.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.ui.fragments.CSettingsFragment;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

public class CSettingsActivity extends CBaseNativeActivity {

    /**
     * Stays general unless the intent's navigation flag is true.
     */
    CSettingsFragment.TSettingsType m_SettingsType = CSettingsFragment.TSettingsType.general;
    private CSettingsFragment m_pSettingsFragment;
    private Toolbar toolbar;

    @Override
    protected void onBusAlertsListUpdated() {

    }

    @Override
    protected void onNoLocationServicesActive() {

    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("navigationMapSettingsKey", false)) m_SettingsType = CSettingsFragment.TSettingsType.navigation;

        m_pSettingsFragment = new CSettingsFragment(m_SettingsType, intent.getBooleanExtra("usingAndroidTTS", false));

        // Uses replace, so any fragment already in R.id.settings is swapped for the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, m_pSettingsFragment).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar_layout);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.action_settings);
        }

        // The toolbar's up arrow acts like the back button instead of navigating to a parent
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        resetAdUnitID( CWhereBusApp.getBannerAdUnit(), R.id.adView );

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public Intent getParentActivityIntent() {

        return super.getParentActivityIntent();
    }

    /**
     * A failed server request is ignored on this screen.
     */
    public void onServerRequestFailed(CServerFE fe, CDictionary requestData) {

    }
}
