/*
 * Builds a dialog for creating, editing or deleting a reminder about a bus reaching one stop on
 * one route. The static create factories first check whether bus alerts are enabled. If they are,
 * one of five private constructors copies the route, stop, vehicle and planned-time details into
 * final fields. If not, the ad-free page is opened and null is returned. onCreateDialog inflates
 * the layout and fills it from those fields plus either the existing alert or defaults, then
 * createDialog wires the buttons. Save or delete goes through onSaveBusAlert, which submits an
 * update request; on a matching response it stores the returned alert list app-wide and calls the
 * caller's update listener.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CStopTimes;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Instances come only from the create factories, because every constructor is private, so all
 * state is fixed before the fragment is shown. The constructor-set fields are final, while the
 * view fields are filled later in onCreateDialog.
 */
public class CBusAlertSettingsDialog extends DialogFragment
{
    /**
     * These values are both spinner positions and alert kinds. They line up with positions because
     * entries are added in this order, and a later entry is added only when the earlier ones are
     * present.
     */
    private static final int ALERT_TYPE_MULTIPLE_DAYS = 0;
    private static final int ALERT_TYPE_ONCE = 1;
    private static final int ALERT_TYPE_ON_THE_BUS = 2;

    /**
     * Called from confirmBusAlertDelete when the user accepts the delete confirmation.
     */
    public interface IDeleteBusAlertDelegate
    {
        void onDeleteBusAlertConfirmed();
    }
    /**
     * Passed into onSaveBusAlert and called only after the server returns the expected response
     * type, which may be after the dialog has been dismissed.
     */
    public interface IBusAlertSaveDelegate
    {
        void onBusAlertSaved();
    }
    /**
     * Implemented by the caller to refresh its own view once an alert was saved, updated or
     * deleted on the server.
     */
    public interface IBusAlertUpdateDelegate
    {
        void onBusAlertUpdated();
    }

    /**
     * May be null, in particular for the constructor that takes only a route and an alert; each
     * call site checks for null before invoking it.
     */
    private final IBusAlertUpdateDelegate m_pListener;

    /**
     * Opens the in-app web page activity with the URL kept in local storage under the given key.
     * When no URL is stored, the empty default fails the length check and nothing is started.
     */
    public static void showAdFreePage(android.app.Activity pParentActivity)
    {
        String sURL = CWhereBusApp.localStorageGetItem("AdFreePageURL", "");
        if (sURL.length() > 0)
        {
            Intent intent = new Intent(pParentActivity, CEfobusAboutActivity.class);
            intent.putExtra("webViewURL", sURL);
            intent.putExtra("webViewTitle","איפה בוס ללא פרסומות");
            pParentActivity.startActivity(intent);
        }
    }

    /**
     * Like the other factories, this returns null when alerts are disabled, so callers must check
     * the result before showing it.
     */
    public static CBusAlertSettingsDialog create(CStopRoute pRoute, CRouteStop pStop, long alertID, String vehicleRef, android.app.Activity pParentActivity, IBusAlertUpdateDelegate Listener)
    {
        // The same flag check, with argument false, guards all five factories; only the enabled
        // path builds a dialog.
        if(CWhereBusApp.isBusAlertsEnabled(false))
            return new CBusAlertSettingsDialog(pRoute, pStop, alertID, vehicleRef, Listener);
        else
        {
            showAdFreePage(pParentActivity);
            return null;
        }
    }

    /**
     * Note the argument order differs from the route-based factories: the listener comes before
     * the activity. A null vehicle reference is always passed, so the one-bus option never appears
     * for trip plan legs.
     */
    public static CBusAlertSettingsDialog create(CTripPlanLeg pLeg, CTripPlanLeg.CLegStop pLegStop, int nTripPlanStopTimeMins, long alertID, IBusAlertUpdateDelegate Listener, android.app.Activity pParentActivity)
    {
        if(CWhereBusApp.isBusAlertsEnabled(false))
            return new CBusAlertSettingsDialog(pLeg, pLegStop, nTripPlanStopTimeMins, alertID, null, Listener);
        else
        {
            showAdFreePage(pParentActivity);
            return null;
        }
    }

    /**
     * Used when full route details and a selected stop are available; the vehicle reference
     * survives only if that bus is listed among the stop's next buses.
     */
    public static CBusAlertSettingsDialog create(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfo, CRouteStop pStop, long alertID, String vehicleRef, android.app.Activity pParentActivity, IBusAlertUpdateDelegate Listener)
    {
        if(CWhereBusApp.isBusAlertsEnabled(false))
            return new CBusAlertSettingsDialog(pRouteInfo, pStop, alertID, vehicleRef, Listener);
        else
        {
            showAdFreePage(pParentActivity);
            return null;
        }
    }

    /**
     * Edits an alert tied to concrete stop times; the stop is found by index into the route's
     * station array.
     */
    public static CBusAlertSettingsDialog create(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRoute, CStopTimes pStopTimes, CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusAlert, IBusAlertUpdateDelegate Listener, android.app.Activity pParentActivity)
    {
        if(CWhereBusApp.isBusAlertsEnabled(false))
            return new CBusAlertSettingsDialog(pRoute, pStopTimes, pBusAlert, Listener);
        else
        {
            showAdFreePage(pParentActivity);
            return null;
        }
    }

    /**
     * Builds a dialog from a stored alert alone, without an update listener, so saving refreshes
     * the app-wide alert list but notifies no caller.
     */
    public static CBusAlertSettingsDialog create(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRoute, CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusAlert, android.app.Activity pParentActivity)
    {
        if(CWhereBusApp.isBusAlertsEnabled(false))
            return new CBusAlertSettingsDialog(pRoute, pBusAlert);
        else
        {
            showAdFreePage(pParentActivity);
            return null;
        }
    }

    /**
     * Takes its display and identity data from a stop route. When pStop is null, the stop fields
     * come from the route object itself.
     */
    private CBusAlertSettingsDialog(CStopRoute pRoute, CRouteStop pStop, long alertID, String vehicleRef, IBusAlertUpdateDelegate Listener)
    {
        m_pListener = Listener;
        // Looks up an existing alert by ID; a null result makes the dialog behave as a new-alert
        // form.
        m_pBusAlert = CWhereBusApp.getBusAlert(alertID);
        m_pCompanyNameText = pRoute.getCompanyName();
        m_pFirstStopNameText = pRoute.getFirstStationName();
        m_pLastStopNameText = pRoute.getEndStationName();
        m_pRouteNameText = pRoute.getRouteName();
        m_pRouteGTFSID = pRoute.getGTFSID();

        // The route's own vehicle reference wins. The argument is used only when the route has
        // none, for example route null and argument "1234" gives "1234", while route "55" gives
        // "55" whatever the argument is.
        if(pRoute.getVehicleRef() == null && vehicleRef != null)
            m_pStopVehicleRef = vehicleRef;
        else
            m_pStopVehicleRef = pRoute.getVehicleRef();

        if(pStop != null)
        {
            m_pStopName = pStop.getStationName();
            m_StopGTFSSeq = pStop.getGTFSSeq();
            m_StopDayOffset = 0;
            m_pStopGTFSID = pStop.getGTFSStopID();
            // Takes the first next scheduled time and keeps its first five characters, so it must
            // be non-empty and start with HH:MM. For example "07:45:00" becomes "07:45".
            m_pPlannedArrivalTime = pStop.getNextScheduledTime(1).get(0).substring(0, 5);
        }
        else
        {
            m_pStopName = pRoute.getStopName();
            m_StopGTFSSeq = pRoute.getStopSeq();
            m_StopDayOffset = 0;
            m_pStopGTFSID = pRoute.getStopGTFSID();
            m_pPlannedArrivalTime = pRoute.getNextScheduledTime(1).get(0).substring(0, 5);
        }
        // Converts the HH:MM text to minutes since midnight. For example "07:45" gives 60 * 7 + 45
        // = 465; a malformed string throws NumberFormatException here.
        m_PlannedArrivalTimeMins = 60 * Integer.parseInt(m_pPlannedArrivalTime.substring(0,2)) +Integer.parseInt(m_pPlannedArrivalTime.substring(3,5));
    }

    /**
     * Builds from a trip plan leg; the first and last entries of the leg's station array give the
     * end stop names, so the array must not be empty.
     */
    private CBusAlertSettingsDialog(CTripPlanLeg pLeg, CTripPlanLeg.CLegStop pLegStop, int nTripPlanStopTimeMins, long alertID, String vehicleRef, IBusAlertUpdateDelegate Listener)
    {
        m_pListener = Listener;
        m_pBusAlert = CWhereBusApp.getBusAlert(alertID);
        m_pCompanyNameText = pLeg.getCompanyName();
        m_pFirstStopNameText = pLeg.getStations()[0].getStationName();
        m_pLastStopNameText = pLeg.getStations()[pLeg.getStations().length-1].getStationName();
        m_pRouteNameText = pLeg.getRouteName();
        m_pRouteGTFSID = pLeg.getRouteGTFSID();
        m_pStopVehicleRef = vehicleRef;
        m_pStopName = pLegStop.getStationName();
        m_StopGTFSSeq = pLegStop.getGTFSSeq();
        // A non-zero day offset later hides the one-time and one-bus spinner options and makes the
        // form default to week days.
        m_StopDayOffset = pLegStop.getStopTimesDayOffset();
        m_pStopGTFSID = pLegStop.getGTFSStopID();
        m_PlannedArrivalTimeMins = nTripPlanStopTimeMins;
        // The minute count may pass midnight, so the hour wraps only for display. For example 1530
        // minutes gives (25 % 24) = 1 and 30, shown as "01:30", while the stored minutes stay
        // 1530.
        m_pPlannedArrivalTime = String.format(Locale.US, "%02d:%02d", (m_PlannedArrivalTimeMins/60)%24, m_PlannedArrivalTimeMins%60);
    }

    /**
     * Uses route details from a server response together with a route stop; pStop must be non-null
     * because its fields are read directly.
     */
    private CBusAlertSettingsDialog(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRouteInfo, CRouteStop pStop, long alertID, String vehicleRef, IBusAlertUpdateDelegate Listener)
    {
        m_pListener = Listener;
        m_pBusAlert = CWhereBusApp.getBusAlert(alertID);
        m_pCompanyNameText = pRouteInfo.getCompanyName();
        m_pFirstStopNameText = pRouteInfo.getStations()[0].getStationName();
        m_pLastStopNameText = pRouteInfo.getStations()[pRouteInfo.getStations().length-1].getStationName();
        m_pRouteNameText = pRouteInfo.getRouteName();
        m_pRouteGTFSID = pRouteInfo.getGTFSID();

        // Drops the vehicle reference unless that exact bus appears among the stop's upcoming
        // buses, so the one-bus option is offered only for a bus expected at this stop.
        if(hasVehicleRef(pStop, vehicleRef))
            m_pStopVehicleRef = vehicleRef;
        else
            m_pStopVehicleRef = null;

        m_pStopName = pStop.getStationName();
        m_StopGTFSSeq = pStop.getGTFSSeq();
        m_StopDayOffset = 0;
        m_pStopGTFSID = pStop.getGTFSStopID();
        m_pPlannedArrivalTime = pStop.getNextScheduledTime(1).get(0).substring(0, 5);
        m_PlannedArrivalTimeMins = 60 * Integer.parseInt(m_pPlannedArrivalTime.substring(0,2)) +Integer.parseInt(m_pPlannedArrivalTime.substring(3,5));
    }

    /**
     * Returns true only when vehicleRef is non-null and equals the vehicle reference of an entry
     * from the stop's next-bus list. A null list or a null vehicleRef gives false.
     */
    private boolean hasVehicleRef(CRouteStop pStop, String vehicleRef)
    {
        if(vehicleRef == null)
            return false;
        // Compared with equals on vehicleRef, so entries whose own reference is null are skipped
        // without error.
        ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> busList = pStop.getNextBusTimeEntries(10);
        if(busList != null)
        {
            for (int i = 0; i < busList.size(); i++)
            {
                if (vehicleRef.equals(busList.get(i).getVehicleRef()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Edits an existing alert from concrete stop times. The stop index is zero-based into the
     * route's station array.
     */
    private CBusAlertSettingsDialog(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRoute, CStopTimes pStopTimes, CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusAlert, IBusAlertUpdateDelegate Listener)
    {
        m_pBusAlert = pBusAlert;
        m_pListener = Listener;
        m_pCompanyNameText = pRoute.getCompanyName();
        m_pRouteNameText = pRoute.getRouteName();
        m_pFirstStopNameText = pRoute.getStations()[0].getStationName();
        m_pLastStopNameText = pRoute.getStations()[pRoute.getStations().length-1].getStationName();
        m_pRouteGTFSID = pRoute.getGTFSID();
        // Both the name and the stop ID are taken from the same station entry, so an index out of
        // range throws here.
        m_pStopName = pRoute.getStations()[pStopTimes.getStopIndex()].getStationName();
        m_pPlannedArrivalTime = pStopTimes.getArrivalTime().substring(0, 5);
        m_pStopVehicleRef = pStopTimes.getVehicleRef();
        m_StopDayOffset = pStopTimes.getDayOffset();
        m_pStopGTFSID = pRoute.getStations()[pStopTimes.getStopIndex()].getGTFSStopID();
        m_PlannedArrivalTimeMins = pStopTimes.getArrivalTimeMins();
        // The sequence number is one-based. For example stop index 4 gives sequence 5, the reverse
        // of the mapping used by the constructor below.
        m_StopGTFSSeq = pStopTimes.getStopIndex()+1;
    }

    /**
     * Rebuilds the form from a stored alert. The stop is found by the alert's one-based sequence,
     * for example sequence 5 gives station index 4.
     */
    private CBusAlertSettingsDialog(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRoute, CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusAlert)
    {
        m_pBusAlert = pBusAlert;
        m_pListener = null;
        m_pCompanyNameText = pRoute.getCompanyName();
        m_pRouteNameText = pRoute.getRouteName();
        m_pFirstStopNameText = pRoute.getStations()[0].getStationName();
        m_pLastStopNameText = pRoute.getStations()[pRoute.getStations().length-1].getStationName();
        m_pRouteGTFSID = pRoute.getGTFSID();
        m_pStopName = pRoute.getStations()[pBusAlert.getGTFSSeq()-1].getStationName();
        // The planned time shown is derived from the alert's scheduled minutes, with the hour
        // wrapped at 24. For example 1390 gives 23:10.
        m_pPlannedArrivalTime = String.format(Locale.US, "%02d:%02d", (pBusAlert.getScheduledAlertTimeMins() / 60) % 24, pBusAlert.getScheduledAlertTimeMins() % 60);
        m_pStopVehicleRef = pBusAlert.getVehicleRef();
        m_StopDayOffset = 0;
        m_pStopGTFSID = pBusAlert.getStationGTFSID();
        m_PlannedArrivalTimeMins = pBusAlert.getScheduledAlertTimeMins();
        m_StopGTFSSeq = pBusAlert.getGTFSSeq();
    }


    /**
     * Null means a new alert. This field decides the positive button label, whether a delete
     * button exists, and whether the form is filled from stored values or defaults.
     */
    private final CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts m_pBusAlert;

    private final String m_pRouteGTFSID;
    private final String m_pStopName;
    private final int m_StopGTFSSeq;
    private final String m_pStopGTFSID;
    private final String m_pCompanyNameText;
    private final String m_pRouteNameText;
    private final String m_pFirstStopNameText;
    private final String m_pLastStopNameText;
    private final String m_pPlannedArrivalTime;
    private final int m_PlannedArrivalTimeMins;
    private final String m_pStopVehicleRef;
    /**
     * Days after the current day that the stop time falls on, with 0 meaning today. Only 0 allows
     * the one-time and one-bus alert kinds.
     */
    private final int m_StopDayOffset;

    /**
     * Holds one to three entries, built in onCreateDialog in the order of the ALERT_TYPE
     * constants.
     */
    private ArrayList<String> m_pTypesForSpinner;
    private ArrayAdapter m_pSpinnerAdapter;
    private Spinner m_pAlertTypeSpinner;

    private TextView m_pCompanyName;
    private TextView m_pRouteName;
    private TextView m_pFirstStopName;
    private TextView m_pLastStopName;
    private TextView m_pAlertStopName;
    private TextView m_pArrivalTime;
    private TextView m_pReminderMinutes;
    private SeekBar m_pReminderSeekBar;
    private TextView m_pReminderRepeatMinutes;
    private SeekBar m_pReminderRepeaetSeekBar;

    private RelativeLayout m_pWeekDaysLayout;
    private CheckBox m_pAlertDaySun;
    private CheckBox m_pAlertDayMon;
    private CheckBox m_pAlertDayTue;
    private CheckBox m_pAlertDayWed;
    private CheckBox m_pAlertDayThr;
    private CheckBox m_pAlertDayFri;
    private CheckBox m_pAlertDaySat;
    private ImageView m_pSystemSettingBtn;

    /**
     * The inflated dialog layout; it is created in onCreateDialog and must exist before
     * createDialog passes it to the builder.
     */
    private View m_pView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, builds the spinner options, fills in the form, attaches listeners and
     * then creates the dialog. The order matters because createDialog reads m_pView and the button
     * handlers read these view fields.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog builder takes ownership of the view
        // in createDialog.
        m_pView = inflater.inflate(R.layout.bus_alert_dialog, null);

        m_pCompanyName = m_pView.findViewById(R.id.bus_alert_company_name);
        m_pRouteName = m_pView.findViewById(R.id.bus_alert_route_name);
        m_pFirstStopName = m_pView.findViewById(R.id.bus_alert_first_stop_name);
        m_pLastStopName = m_pView.findViewById(R.id.bus_alert_last_stop_name);
        m_pAlertStopName = m_pView.findViewById(R.id.bus_alert_stop_name);
        m_pArrivalTime = m_pView.findViewById(R.id.bus_alert_scheduled_arrival_time);
        m_pReminderMinutes = m_pView.findViewById(R.id.bus_alert_reminder_minutes);
        m_pReminderSeekBar = m_pView.findViewById(R.id.bus_alert_reminder_minutes_seek_bar);
        m_pReminderRepeatMinutes = m_pView.findViewById(R.id.bus_alert_reminder_repeat_minutes);
        m_pReminderRepeaetSeekBar = m_pView.findViewById(R.id.bus_alert_reminder_repeat_minutes_seek_bar);
        m_pWeekDaysLayout = m_pView.findViewById(R.id.bus_alert_week_days_layout);
        m_pAlertDaySun = m_pView.findViewById(R.id.bus_alert_day_sun);
        m_pAlertDayMon = m_pView.findViewById(R.id.bus_alert_day_mon);
        m_pAlertDayTue = m_pView.findViewById(R.id.bus_alert_day_tue);
        m_pAlertDayWed = m_pView.findViewById(R.id.bus_alert_day_wed);
        m_pAlertDayThr = m_pView.findViewById(R.id.bus_alert_day_thr);
        m_pAlertDayFri = m_pView.findViewById(R.id.bus_alert_day_fri);
        m_pAlertDaySat = m_pView.findViewById(R.id.bus_alert_day_sat);
        m_pSystemSettingBtn = m_pView.findViewById(R.id.system_settings_btn);

        m_pTypesForSpinner = new ArrayList<String>();
        m_pTypesForSpinner.add("ימים קבועים");
        // The one-time entry is offered only when the stop time is today; otherwise the spinner
        // holds just the week-days entry.
        if(m_StopDayOffset == 0)
            m_pTypesForSpinner.add("חד פעמית - היום");

        // This ends as ALERT_TYPE_ON_THE_BUS only when the single-bus entry is added below;
        // otherwise it is reset to ALERT_TYPE_MULTIPLE_DAYS. The new-alert branch reads it to
        // preselect that entry.
        int nDefaultAlertType = ALERT_TYPE_ON_THE_BUS;
        // Requires a non-empty vehicle reference and a stop time today. Because this entry is
        // added only after the one-time entry, its position is always 2.
        if(m_pStopVehicleRef != null && m_pStopVehicleRef.length() > 0 && m_StopDayOffset == 0)
            m_pTypesForSpinner.add(String.format(Locale.US,"רק עבור אוטובוס %s", m_pStopVehicleRef));
        else
            nDefaultAlertType = ALERT_TYPE_MULTIPLE_DAYS;

        // Initialize alert type spinner:
        m_pSpinnerAdapter = new ArrayAdapter<String>(this.getContext(),R.layout.alert_type_spinner_item, m_pTypesForSpinner);
        // Dropdown rows use the platform's standard item layout, while the closed spinner uses the
        // app's own item layout.
        m_pSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_pAlertTypeSpinner = m_pView.findViewById(R.id.bus_alert_type_spinner);
        m_pAlertTypeSpinner.setAdapter(m_pSpinnerAdapter);

        // Opens the system settings page for the app's bus alert notification channel, identified
        // by the channel ID string below.
        m_pSystemSettingBtn.setVisibility(View.VISIBLE);
        m_pSystemSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The package name and channel ID extras tell the settings screen which channel to
                // show.
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "bus_alert_notification_channel_id");
                startActivity(intent);
            }
        });

        m_pCompanyName.setText(m_pCompanyNameText);
        m_pRouteName.setText(m_pRouteNameText);
        m_pFirstStopName.setText(m_pFirstStopNameText);
        m_pLastStopName.setText(m_pLastStopNameText);
        m_pAlertStopName.setText(m_pStopName);
        m_pArrivalTime.setText(m_pPlannedArrivalTime);

        // When editing, the seek bars and alert kind are restored from the stored alert. For a new
        // alert the defaults below are used.
        if(m_pBusAlert != null)
        {
            m_pReminderMinutes.setText(String.format(Locale.US, "%d דקות לפני הגעה צפויה", m_pBusAlert.getReminderMinutes()));
            m_pReminderSeekBar.setProgress(m_pBusAlert.getReminderMinutes());

            // Initializing the repeat alert:
            if (m_pBusAlert.getReminderRepeatInterval() != null && m_pBusAlert.getReminderRepeatInterval() > 0)
            {
                // A positive stored interval sets both the label and the bar; a null or zero
                // interval falls to the no-repeat text and progress 0.
                m_pReminderRepeatMinutes.setText(String.format(Locale.US, "כל %d דקות", m_pBusAlert.getReminderRepeatInterval()));
                m_pReminderRepeaetSeekBar.setProgress(m_pBusAlert.getReminderRepeatInterval());
            }
            else
            {
                m_pReminderRepeatMinutes.setText("ללא תזכורות");
                m_pReminderRepeaetSeekBar.setProgress(0);
            }

            // Initializing the alert type from the week days mask:
            m_pAlertTypeSpinner.setSelection(0);
            // Bit 0x200 marks a week-days alert, the same bit that onSaveBusAlert sets for that
            // kind. Without it, the one-time or one-bus kind is chosen only for a stop today;
            // otherwise the spinner stays at position 0.
            if ((m_pBusAlert.getBusAlertWeekDays()&0x200) != 0)
            {
                m_pAlertTypeSpinner.setSelection(ALERT_TYPE_MULTIPLE_DAYS);
            }
            else if(m_StopDayOffset == 0)
            {
                // Bit 0x400 marks a one-bus alert, as written by onSaveBusAlert. It is restored as
                // one-bus only when this dialog also has a vehicle reference, because otherwise
                // position 2 does not exist.
                if ((m_pBusAlert.getBusAlertWeekDays()&0x400) != 0)
                {
                    if(m_pStopVehicleRef != null && m_pStopVehicleRef.length() > 0)
                        m_pAlertTypeSpinner.setSelection(ALERT_TYPE_ON_THE_BUS);
                    else
                        m_pAlertTypeSpinner.setSelection(ALERT_TYPE_ONCE);
                }
                else
                    m_pAlertTypeSpinner.setSelection(ALERT_TYPE_ONCE);
            }

            // Handling alerts on specific week days:
            if (m_pAlertTypeSpinner.getSelectedItemPosition() == ALERT_TYPE_MULTIPLE_DAYS)
            {
                // Each weekday box reflects one low bit of the mask, with Sunday at 1 through
                // Saturday at 0x40. For example a mask of 0x203 checks Sunday and Monday.
                m_pWeekDaysLayout.setVisibility(View.VISIBLE);
                m_pAlertDaySun.setChecked((m_pBusAlert.getBusAlertWeekDays()&1) != 0);
                m_pAlertDayMon.setChecked((m_pBusAlert.getBusAlertWeekDays()&2) != 0);
                m_pAlertDayTue.setChecked((m_pBusAlert.getBusAlertWeekDays()&4) != 0);
                m_pAlertDayWed.setChecked((m_pBusAlert.getBusAlertWeekDays()&8) != 0);
                m_pAlertDayThr.setChecked((m_pBusAlert.getBusAlertWeekDays()&0x10) != 0);
                m_pAlertDayFri.setChecked((m_pBusAlert.getBusAlertWeekDays()&0x20) != 0);
                m_pAlertDaySat.setChecked((m_pBusAlert.getBusAlertWeekDays()&0x40) != 0);
            }
            else
                m_pWeekDaysLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            // New alerts start with a reminder two minutes before the expected arrival and no
            // repeat.
            m_pReminderMinutes.setText(String.format(Locale.US, "%d דקות לפני הגעה צפויה", 2));
            m_pReminderSeekBar.setProgress(2);

            m_pReminderRepeatMinutes.setText("ללא תזכורות");
            m_pReminderRepeaetSeekBar.setProgress(0);

            // The default kind follows the spinner's contents: one-bus if that entry was added,
            // otherwise one-time for today, otherwise week days. Visibility is set here because
            // the spinner listener is attached only afterwards.
            if(nDefaultAlertType == ALERT_TYPE_ON_THE_BUS)
            {
                m_pAlertTypeSpinner.setSelection(ALERT_TYPE_ON_THE_BUS);
                m_pWeekDaysLayout.setVisibility(View.INVISIBLE);
            }
            else if(m_StopDayOffset == 0)
            {
                // Reached when the stop is today but there is no usable vehicle reference, so
                // position 1 is the last entry.
                m_pAlertTypeSpinner.setSelection(ALERT_TYPE_ONCE);
                m_pWeekDaysLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                // A stop on a later day preselects only the day the bus arrives.
                m_pAlertTypeSpinner.setSelection(ALERT_TYPE_MULTIPLE_DAYS);
                m_pWeekDaysLayout.setVisibility(View.VISIBLE);
                // Saturday (7) wraps around to 0 after the modulo.
                int tmpStopDay = (((Calendar.getInstance().get(Calendar.DAY_OF_WEEK))+m_StopDayOffset)%7);
                // For example on Thursday, Calendar value 5, with an offset of 1, (5 + 1) % 7 = 6,
                // which is Calendar.FRIDAY, so only Friday is checked.
                if(tmpStopDay == 0)
                    m_pAlertDaySat.setChecked(true);
                else if(tmpStopDay == Calendar.SUNDAY)
                    m_pAlertDaySun.setChecked(true);
                else if(tmpStopDay == Calendar.MONDAY)
                    m_pAlertDayMon.setChecked(true);
                else if(tmpStopDay == Calendar.TUESDAY)
                    m_pAlertDayTue.setChecked(true);
                else if(tmpStopDay == Calendar.WEDNESDAY)
                    m_pAlertDayWed.setChecked(true);
                else if(tmpStopDay == Calendar.THURSDAY)
                    m_pAlertDayThr.setChecked(true);
                else if(tmpStopDay == Calendar.FRIDAY)
                    m_pAlertDayFri.setChecked(true);
            }
        }

        // The label is updated only for user drags; values set in code above already wrote their
        // own text.
        m_pReminderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar view, int progressValue, boolean fromUser) {
                if (fromUser)
                    m_pReminderMinutes.setText(String.format(Locale.US, "%d דקות לפני הגעה צפויה", progressValue));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // A progress of 0 means no repeat, so the label switches to the no-reminders text instead
        // of showing every 0 minutes.
        m_pReminderRepeaetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar view, int progressValue, boolean fromUser)
            {
                if (fromUser)
                {
                    if(progressValue > 0)
                        m_pReminderRepeatMinutes.setText(String.format(Locale.US, "כל %d דקות", progressValue));
                    else
                        m_pReminderRepeatMinutes.setText("ללא תזכורות");
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Shows the weekday checkboxes only while the week-days kind is selected. INVISIBLE keeps
        // their space in the layout, so the dialog size does not jump.
        m_pAlertTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (m_pAlertTypeSpinner.getSelectedItemPosition() == ALERT_TYPE_MULTIPLE_DAYS)
                    m_pWeekDaysLayout.setVisibility(View.VISIBLE);
                else
                    m_pWeekDaysLayout.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Built last, because createDialog embeds m_pView and its button handlers read the views
        // wired above.
        AlertDialog pDialog = createDialog();
        pDialog.getWindow().setBackgroundDrawableResource(R.drawable.border_gold);
        // Asks for notification permission when the dialog is built, since reminders are delivered
        // as notifications.
        ensureNotificationsPermissions(pDialog.getContext());
        return pDialog;
    }

    /**
     * Plays a notification sound. Index 0 uses the device's default notification sound and any
     * other index uses the app's bundled raw sound. Any failure, including a missing sound, is
     * only printed.
     */
    private void playAlertSound(int nIndex)
    {
        try
        {
            Uri notification;
            // getActualDefaultRingtoneUri can yield null when no default is set; the resulting
            // failure is caught below.
            if(nIndex == 0)
                notification = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
            else
            {
                Context pContext = getContext();
                notification = Uri.parse("android.resource://" + pContext.getPackageName() + "/raw/bus_alert_notification");
            }

            Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
            r.play();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize()
    {
    }

    @Override
    public boolean getShowsDialog() {
        return super.getShowsDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * Builds the alert dialog with placeholder button handlers, then replaces the button click
     * listeners once it is shown. Replacing them stops the default auto-dismiss, so the dialog
     * closes only after onSaveBusAlert accepts the input.
     */
    protected AlertDialog createDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        // The whole inflated form is placed in the custom title slot of the builder.
        builder.setCustomTitle(m_pView);
        builder.setNegativeButton("חזרה", (dialog, which) ->{});
        // The positive button reads update when editing and save when creating; both go through
        // the same handler.
        builder.setPositiveButton(m_pBusAlert != null? "עדכון" : "שמירה", (dialog, which) ->{});
        if(m_pBusAlert != null)
            builder.setNeutralButton("מחיקת התראה", (dialog, which) ->{});

        AlertDialog pDialog = builder.create();
        // Buttons exist only after the dialog is shown, so getButton calls and listener overrides
        // must happen in onShow.
        pDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The neutral delete button was added only for an existing alert, so it is looked
                // up and styled only in that case.
                if(m_pBusAlert != null)
                {
                    Button ignoreBtn = pDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    ignoreBtn.setTextColor(getResources().getColor(R.color.light_red));
                    ignoreBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    ignoreBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Deleting first asks for confirmation in a separate dialog. Only when
                            // the user confirms is a delete request sent, after which this dialog
                            // is dismissed.
                            confirmBusAlertDelete(new IDeleteBusAlertDelegate()
                            {
                                @Override
                                public void onDeleteBusAlertConfirmed()
                                {
                                    try
                                    {
                                        // Passing true sends week days 0 for the stored alert ID.
                                        // Exceptions are swallowed, leaving the dialog open.
                                        if(onSaveBusAlert(true, new IBusAlertSaveDelegate() {
                                                @Override
                                                public void onBusAlertSaved() {
                                                    try
                                                    {
                                                        if(m_pListener != null)
                                                            m_pListener.onBusAlertUpdated();
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        // Do nothing.
                                                    }
                                                }
                                        }))
                                            pDialog.dismiss();
                                    }
                                    catch (Exception e)
                                    {
                                        // Do nothing.
                                    }
                                }
                            });
                        }
                    });
                }

                Button negativeBtn = pDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeBtn.setTextColor(getResources().getColor(R.color.sea_blue));
                negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);

                // Save or update validates the form in onSaveBusAlert; on a validation error an
                // error dialog appears and this dialog stays open.
                Button postiveBtn = pDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                postiveBtn.setTextColor(getResources().getColor(R.color.sea_blue));
                postiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                postiveBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            // The dialog is dismissed as soon as the request is submitted. The
                            // caller's listener runs later, only if the server returns the
                            // expected response.
                            if(onSaveBusAlert(false, new IBusAlertSaveDelegate() {
                                @Override
                                public void onBusAlertSaved() {
                                    try
                                    {
                                        if(m_pListener != null)
                                            m_pListener.onBusAlertUpdated();
                                    }
                                    catch (Exception e)
                                    {
                                        // Do nothing.
                                    }
                                }
                            }))
                                pDialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            // Do nothing.
                        }
                    }
                });
            }
        });
        return pDialog;
    }

    /**
     * Builds an update request from the form and submits it. It returns true once the request is
     * sent and false when nothing was sent, either a delete without an existing alert or a
     * validation error. The server's alert list and pListener are handled in the response
     * callback.
     */
    private boolean onSaveBusAlert(boolean bDeleteAlert, IBusAlertSaveDelegate pListener)
    {
        CTrailcorderFIX.Cmessage_UpdateBusAlertRequest pRequest = new CTrailcorderFIX.Cmessage_UpdateBusAlertRequest();

        // Initialize the alert ID.
        if(m_pBusAlert != null)
            pRequest.setAlertID(m_pBusAlert.getAlertID());
        else if(bDeleteAlert)
            return false;

        // Initialize the week days:
        if(!bDeleteAlert)
        {
            // Each kind maps to a flag: one-time writes 0x100 and one-bus writes 0x400. These
            // flags are what onCreateDialog tests when the alert is reopened.
            if(m_pAlertTypeSpinner.getSelectedItemPosition() == ALERT_TYPE_ONCE)
                pRequest.setBusAlertWeekDays(0x100);
            else if(m_pAlertTypeSpinner.getSelectedItemPosition() == ALERT_TYPE_ON_THE_BUS)
                pRequest.setBusAlertWeekDays(0x400);
            else if (m_pAlertTypeSpinner.getSelectedItemPosition() == ALERT_TYPE_MULTIPLE_DAYS)
            {
                // Initialize the alert week days:
                int nSelectedDays = 0;
                // Builds the day mask with one bit per box, Sunday at 1 through Saturday at 0x40.
                // For example Sunday and Friday give 1 | 0x20 = 0x21.
                if (m_pAlertDaySun.isChecked())
                    nSelectedDays |= 1;
                if (m_pAlertDayMon.isChecked())
                    nSelectedDays |= 2;
                if (m_pAlertDayTue.isChecked())
                    nSelectedDays |= 4;
                if (m_pAlertDayWed.isChecked())
                    nSelectedDays |= 8;
                if (m_pAlertDayThr.isChecked())
                    nSelectedDays |= 0x10;
                if (m_pAlertDayFri.isChecked())
                    nSelectedDays |= 0x20;
                if (m_pAlertDaySat.isChecked())
                    nSelectedDays |= 0x40;

                // A week-days alert with no day checked is rejected with an error dialog and no
                // request is sent.
                if (nSelectedDays == 0)
                {
                    showErrorMessage("יש לבחור ימים להפעלת ההתראה");
                    return false;
                }

                // Adds the week-days flag to the day bits. For example 0x21 becomes 0x221, which
                // reopens as week days with Sunday and Friday checked.
                pRequest.setBusAlertWeekDays(0x200 | nSelectedDays);
            }
            else
            {
                showErrorMessage("חובה לבחור סוג התראה");
                return false;
            }
        }
        else
            pRequest.setBusAlertWeekDays(0);

        // Initializing alerts minutes and repeat alert
        pRequest.setReminderRepeatInterval(m_pReminderRepeaetSeekBar.getProgress());
        // The seek bar values are sent as-is; a repeat interval of 0 is the no-repeat case shown
        // in the form.
        pRequest.setReminderMinutes(m_pReminderSeekBar.getProgress());

        // Fill remaining fields:
        pRequest.setVehicleRef(m_pStopVehicleRef);
        pRequest.setAlertTimeLowerThresholdMins(15);
        pRequest.setAlertTimeHigherThresholdMins(15);
        pRequest.setStationGTFSID(m_pStopGTFSID);
        pRequest.setRouteGTFSID(m_pRouteGTFSID);
        // Minutes since midnight as derived by the constructor, possibly past 1440 for trip-plan
        // stops on a later day.
        pRequest.setScheduledAlertTimeMins(m_PlannedArrivalTimeMins);
        pRequest.setGTFSSeq(m_StopGTFSSeq);

        // Runs when the server answers. Only a non-null response with the expected message type is
        // cast to an update response, and any other response is ignored.
        CServerFEDelegate pDelegate = new CServerFEDelegate() {
            @Override
            public void onServerResponse(CServerFE pServerFE, CDictionary dataToServer, CTrailcorderFIX.Cmessage_Base pResponse) throws org.json.JSONException
            {
                if(pResponse != null && pResponse.header().getMsgType() == 1291)
                {
                    CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] pAlerts = ((CTrailcorderFIX.Cmessage_UpdateBusAlertResponse) pResponse).getNextBusAlerts();
                    // The response carries the full alert list, which replaces the app-wide copy
                    // before the caller is told to refresh.
                    CWhereBusApp.setBusAlerts(pAlerts);
                    if(pListener != null)
                        pListener.onBusAlertSaved();
                }
            }
            @Override
            public void onServerRequestFailed(CServerFE pServerFE, CDictionary dataToServer) {

            }
        };
        // Submission is asynchronous; the true result only means the request was handed off, not
        // that the server accepted it.
        RemoteData.submitFIXRequest(pDelegate, pRequest);
        return true;
    }

    /**
     * Shows a simple message dialog with one dismiss button on top of this dialog, leaving the
     * form as it was.
     */
    private void showErrorMessage(String sError)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AlertDialogCustom);
        builder.setMessage(sError);
        builder.setNegativeButton("חזרה", null);
        builder.show();
    }

    /**
     * Shows a confirmation dialog; only its positive button calls pListener, while cancel just
     * closes it.
     */
    private void confirmBusAlertDelete(IDeleteBusAlertDelegate pListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AlertDialogCustom);
        builder.setMessage("האם למחוק את ההתראה?");
        builder.setPositiveButton("אישור", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(pListener != null)
                    pListener.onDeleteBusAlertConfirmed();
            }
        });
        builder.setNegativeButton("ביטול", null);
        builder.show();
    }

    /**
     * Registered in a field initializer so that registration happens before the fragment starts,
     * as the AndroidX activity result API requires. The result callback takes no action.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {});

    /**
     * From Android 13 on, asks for the post-notifications permission unless it is already granted.
     * On older versions no runtime request is needed.
     */
    private void ensureNotificationsPermissions(Context pContext)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            try
            {
                // If the check throws, the exception is swallowed and the code goes on to the
                // request step.
                if (androidx.core.app.ActivityCompat.checkSelfPermission(pContext, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                    return;
            }
            catch(Exception ex)
            {
            }

            try
            {
                // The request is made only when the system does not ask for a rationale first, so
                // in that case no prompt is shown at all.
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS))
                    requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
            catch(Exception ex)
            {
            }
        }
    }
}
