package il.co.ralvirex.WhereBus.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.util.CRalvirexApp;
import il.co.ralvirex.util.CRalvirexBillingImpl;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Driver navigation on a route's screen. Driver mode is a subscription that the server (here the stand-in, which
 * refuses everyone) grants; this tests what an unpaid driver gets: the navigation button on the identified route, the
 * entitlement request, the refusal and the subscription page, and no driver quick-start card.
 */
@RunWith(RobolectricTestRunner.class)
public class CRouteNavigatorTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    @Test
    public void unpaidDriverTappingNavigationIsRefusedAndShownTheSubscriptionPage() throws Exception {
        CRouteInfoActivity activity = Robolectric.buildActivity(CRouteInfoActivity.class, new Intent().putExtra("routeGTFSID", "10051")).setup().get();
        View navigation = activity.findViewById(R.id.toolbar_navigation_btn);
        // the navigator looks for the route on the map about once a second
        for (int i = 0; i < 200 && navigation.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(View.VISIBLE, navigation.getVisibility());

        navigation.performClick();
        Intent started = null;
        for (int i = 0; i < 200 && (started = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(CEfobusAboutActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CRalvirexApp.MULTIX_SERVER().replace("/MultiX", "/driverMode"), started.getStringExtra("webViewURL"));
        assertEquals(activity.getString(R.string.driver_mode_service_web_view_title), started.getStringExtra("webViewTitle"));
        assertFalse(CRalvirexBillingImpl.isDriverModeEnabled());
        assertEquals(String.format(activity.getString(R.string.route_navigation_ended), "5"), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.nav_speedometer_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_btn_active_bg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_map_take_me_to_first_stop).getVisibility());
        assertTrue(navigation.isShown());
    }

    // the quick-start card (plate search, continue with the last bus, camera) is for subscribed drivers only
    @Test
    public void nearbyOffersAnUnpaidDriverNoDriverModeCard() throws Exception {
        MainActivity activity = m_pHost.launchMainActivity();
        assertTrue(activity.findViewById(R.id.list_recyclerView).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_start_cardview).getVisibility());
    }
}
