/*
 * Robolectric tests of the settings screen. One opens it through the main menu's navigation
 * drawer, and one through an intent carrying the extras the driver's navigator sends. Both read
 * preferences from the fragment in R.id.settings, and summaries are compared with the app's format
 * strings filled in under Locale.US.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings: the general ones from the main menu, the navigation ones as the driver's navigator opens them. */
@RunWith(RobolectricTestRunner.class)
public class CSettingsActivityTest {
    /**
     * The rule provides the host that launches the main activity, which the navigation test uses
     * to fetch the server's settings.
     */
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    @Test
    public void generalSettingsFromTheMenuShowEachDistanceAndCountInItsUnitsAndKeepTheUsersChange() throws Exception {
        Activity pMain = m_pHost.launchMainActivity();
        ((NavigationView) pMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        CSettingsActivity pActivity = Robolectric.buildActivity(CSettingsActivity.class, shadowOf(pMain).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat pSettings = (PreferenceFragmentCompat) pActivity.getSupportFragmentManager().findFragmentById(R.id.settings);

        // the stored steps shown as metres (x100) and trips (x5)
        assertEquals(summary(pActivity, R.string.pref_radius_summary, 300), pref(pSettings, R.string.pref_radius_key).getSummary());
        assertEquals(summary(pActivity, R.string.walking_distance_start_summary, 500), pref(pSettings, R.string.walking_distance_start_key).getSummary());
        assertEquals(summary(pActivity, R.string.walking_distance_end_summary, 500), pref(pSettings, R.string.walking_distance_end_key).getSummary());
        assertEquals(summary(pActivity, R.string.walking_distance_transfer_summary, 200), pref(pSettings, R.string.walking_distance_transfer_key).getSummary());
        assertEquals(summary(pActivity, R.string.pref_max_trip_plan_results_summary, 30), pref(pSettings, R.string.pref_num_of_plans_key).getSummary());

        // the user moves the radius bar four steps up
        View pRadiusRow = pSettings.getListView().getChildAt(1);
        for (int i = 0; i < 4; i++)
            pRadiusRow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(summary(pActivity, R.string.pref_radius_summary, 700), pref(pSettings, R.string.pref_radius_key).getSummary());
        // Besides the Preference's summary, the text drawn in the row itself must show the new
        // value.
        assertTrue(CStandInHost.texts(pSettings.getListView().getChildAt(1), 0).contains(summary(pActivity, R.string.pref_radius_summary, 700)));
        // The stored value stays in steps (7), not metres.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(pActivity).getInt(pActivity.getString(R.string.pref_radius_key), 0));
    }

    @Test
    public void navigationSettingsOfferOnlyWhatTheServerEnabledAndNoAndroidVoicesWhenTheServerSpeaks() throws Exception {
        // as the navigator's settings button opens them while the server renders the speech
        Intent pIntent = new Intent().putExtra("navigationMapSettingsKey", true).putExtra("usingAndroidTTS", false);
        PreferenceFragmentCompat pSettings = openSettings(pIntent);
        // This preference is enabled exactly when the app's bump-alerts flag is on.
        assertEquals(CWhereBusApp.isBumpAlertsEnabled(), pref(pSettings, R.string.enable_spixe_alerts_key).isEnabled());
        assertFalse(pref(pSettings, R.string.voice_directions_next_bus_key).isEnabled());
        assertFalse(pref(pSettings, R.string.pref_voice_id_key).isVisible());
        assertFalse(pref(pSettings, R.string.pref_voice_speech_speed_key).isVisible());

        // the server's settings, which the home screen fetches, turn the spoken next-bus notices on
        m_pHost.launchMainActivity();
        // Reopening with the same intent builds a new fragment, which now reads the fetched server
        // settings.
        assertTrue(pref(openSettings(pIntent), R.string.voice_directions_next_bus_key).isEnabled());
    }

    private static PreferenceFragmentCompat openSettings(Intent pIntent) {
        CSettingsActivity pActivity = Robolectric.buildActivity(CSettingsActivity.class, pIntent).setup().get();
        return (PreferenceFragmentCompat) pActivity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static Preference pref(PreferenceFragmentCompat pSettings, int nKey) {
        // findPreference needs the key string, so the resource id is resolved first.
        return pSettings.findPreference(pSettings.getString(nKey));
    }

    private static String summary(Activity pActivity, int nFormat, int nValue) {
        // Locale.US keeps the number formatting the same whatever the device locale, so the
        // strings compare equal.
        return String.format(Locale.US, pActivity.getString(nFormat), nValue);
    }
}
