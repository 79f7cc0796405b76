/*
 * Follows one bus alert from being set to being delivered. The test plays the store by putting an
 * ad-free purchase into the billing class's static list, then sets an alert from the home screen's
 * bell. It hands CWhereBusMessagingService the same push three times. With the home screen in
 * front it shows as a pop-up. With the home screen stopped it becomes a notification whose saved
 * intent opens CRouteInfoActivity, which shows the pop-up too. With the camera screen in front it
 * is a notification again.
 */
package il.co.ralvirex.WhereBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.RemoteMessage;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.general.Camera.CCameraActivityTest;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.util.CRalvirexActivityTest;
import il.co.ralvirex.util.CRalvirexBillingImpl;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The push receiver: FCM, a host that can't run here, is played by the test, which hands the service its message. */
@RunWith(RobolectricTestRunner.class)
public class CWhereBusMessagingServiceTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    @Test
    public void aFiredAlertPopsUpOnTheOpenScreenAndInTheBackgroundOrUnderTheCameraItsNotificationOpensTheRouteWithThePopUp() throws Exception {
        // bus alerts come with the ad-free plan: the test plays the store's answer that it is bought
        ReflectionHelpers.setStaticField(CRalvirexBillingImpl.class, "m_pInAppPurchases",
                List.of(new Purchase("{\"productId\":\"ad_free_monthly\",\"purchaseState\":1}", "")));
        // setup() takes the activity through create, start and resume; the controller is kept so
        // that this same screen can be paused and stopped later.
        ActivityController<MainActivity> pHome = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity pActivity = pHome.get();
        assertTrue(CStandInHost.waitForList(pActivity.getWindow().getDecorView(), R.id.list_recyclerView));
        View pBell = pActivity.findViewById(R.id.bus_alert_icons_layout);
        // The bell is clicked only once it is shown; waitFor moves the main looper's clock 100 ms
        // per round for up to 300 rounds, about 30 s of device time.
        assertTrue(CStandInHost.waitFor(pBell::isShown));
        pBell.performClick();
        // The editor is found by its fragment tag; its positive button saves the alert, and the
        // test waits until the app's alert list holds exactly one entry.
        assertTrue(CStandInHost.waitFor(() -> pActivity.getSupportFragmentManager().findFragmentByTag("busAlertEdit") != null));
        DialogFragment pEditor = (DialogFragment) pActivity.getSupportFragmentManager().findFragmentByTag("busAlertEdit");
        ((AlertDialog) pEditor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(CStandInHost.waitFor(() -> CWhereBusApp.getBusAlerts() != null && CWhereBusApp.getBusAlerts().length == 1));
        CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pAlert = CWhereBusApp.getBusAlerts()[0];

        // The push's data is filled from the stored alert; its title and text, joined by a blank
        // line, are what popUp looks for in a dialog's message.
        RemoteMessage pMessage = new RemoteMessage.Builder("wherebus@fcm.googleapis.com")
                .addData("notificationTitle", "Line 12").addData("notificationText", "Arrives in 4 minutes")
                .addData("alertID", pAlert.getAlertID().toString()).addData("routeGTFSID", pAlert.getRouteGTFSID())
                .addData("stationGTFSID", pAlert.getStationGTFSID()).build();
        // onMessageReceived is called directly, as the messaging library would call it on
        // delivery.
        CWhereBusMessagingService pService = Robolectric.setupService(CWhereBusMessagingService.class);
        pService.onMessageReceived(pMessage);
        assertTrue(CStandInHost.waitFor(() -> popUp(pActivity) != null));
        popUp(pActivity).dismiss();

        // With the home screen paused and stopped, the same push has to produce a notification
        // instead of a pop-up.
        pHome.pause().stop();
        pService.onMessageReceived(pMessage);
        NotificationManager pManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification pNotification = shadowOf(pManager).getAllNotifications().get(0);
        assertEquals("Arrives in 4 minutes", shadowOf(pNotification).getContentText());
        // The intent saved in the notification's PendingIntent is the one a tap would start.
        Intent pTap = shadowOf(pNotification.contentIntent).getSavedIntent();
        assertEquals(CRouteInfoActivity.class.getName(), pTap.getComponent().getClassName());
        // Building the route screen from that intent plays the tap; its stops list has to load
        // before the pop-up on it is checked.
        CRouteInfoActivity pRoute = Robolectric.buildActivity(CRouteInfoActivity.class, pTap).setup().get();
        assertTrue(CStandInHost.waitForList(pRoute.getWindow().getDecorView(), R.id.route_stops_recyclerView));
        assertEquals(pAlert.getRouteGTFSID(), pTap.getStringExtra("routeGTFSID"));
        assertTrue(popUp(pRoute) != null);

        // the camera screen observes no alerts: one pushed while it is in front comes as a notification
        pManager.cancelAll();
        // The camera test's helper brings the camera screen to the front; after cancelAll, a count
        // of exactly one shows that the push became a notification there.
        CCameraActivityTest.openCameraAllowed(new Intent().putExtra("textTypeToScanKey", 1));
        pService.onMessageReceived(pMessage);
        assertEquals(1, shadowOf(pManager).getAllNotifications().size());
    }

    /** The alert's pop-up on pActivity, or null. */
    private static AlertDialog popUp(Activity pActivity) {
        // Looks through the pop-ups the shared helper finds on the activity and returns the first
        // whose message holds the title and text.
        for (AlertDialog pDialog : CRalvirexActivityTest.popUps(pActivity))
            if (CRalvirexActivityTest.message(pDialog).contains("Line 12\n\nArrives in 4 minutes"))
                return pDialog;
        return null;
    }
}
