package il.co.ralvirex.WhereBus;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.ui.activities.CBaseNativeActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CRalvirexApp;

/**
 * The app's push receiver (Firebase Cloud Messaging): a new device token is stored for the server, and a fired bus
 * alert (notificationTitle, notificationText, alertID) pops up on the app's screen in front when that screen observes
 * alerts (a CBaseNativeActivity), or else comes as a system notification that opens the alert's route with it.
 */
public class CWhereBusMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String sToken) {
        CWhereBusApp.saveDeviceToken(sToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage pMessage) {
        Map<String, String> pData = pMessage.getData();
        if (CRalvirexApp.getCurrentActivity() instanceof CBaseNativeActivity) {
            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.showBusAlertNotification, pData, false);
            return;
        }
        Intent pIntent = new Intent(this, CRouteInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> pEntry : pData.entrySet())
            pIntent.putExtra(pEntry.getKey(), pEntry.getValue());
        // one notification, and one tap intent, for each alert
        int nId = String.valueOf(pData.get("alertID")).hashCode();
        NotificationManagerCompat pManager = NotificationManagerCompat.from(this);
        pManager.createNotificationChannel(new NotificationChannelCompat.Builder(ConstAndGlobals.BUS_ALERT_NOTIFICATION_CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_HIGH).setName("Bus alerts").build());
        pManager.notify(nId, new NotificationCompat.Builder(this, ConstAndGlobals.BUS_ALERT_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications_red_36dp)
                .setContentTitle(pData.get("notificationTitle"))
                .setContentText(pData.get("notificationText"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pData.get("notificationText")))
                .setContentIntent(PendingIntent.getActivity(this, nId, pIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
