/*
 * Base list fragment that finds the user's location, asks the server for nearby stops, and routes
 * server replies to per-message handler methods that subclasses override. On first resume it
 * restores the last known GPS or manual location, and while resumed it keeps re-enabling location
 * monitoring on a timer; every pause, stop or destroy turns monitoring off.
 * fetchStopsListForCurrentLocation sends a stations-at-location request, and onServerResponse
 * passes the reply to onGetStationAtLocationResponse. That method sorts the stops by distance and
 * calls sendSearchRoutesRequest only when the set of stops has changed. It also drives an optional
 * driver-mode card that looks up a vehicle by plate number, and a helper that adds a planned trip
 * to the calendar.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.Camera.CCameraActivity;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.fragments.CEBBaseFragment;
import il.co.ralvirex.fix.CBase64;
import il.co.ralvirex.fix.CMultiXBuffer;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexBillingImpl;
import il.co.ralvirex.util.CRalvirexTimersManager;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;

public abstract class CEBBaseListFragment extends CEBBaseFragment implements CServerFEDelegate {


    /**
     * Set on each stops fetch; when false, the stations response neither builds a stop signature
     * nor triggers sendSearchRoutesRequest.
     */
    private boolean m_bFetchRoutes;
    protected boolean m_bCurrentLocationForWalkInstructionsIsGPS;
    protected CLLocation m_pCurrentLocationForWalkInstructions;
    /**
     * Copied from the latest fetch call; when true, sendSearchRoutesRequest is reached even if the
     * stop signature has not changed.
     */
    private boolean m_bForceReloadRoutes;
    /**
     * Copied from the latest fetch call; when true, sendSearchRoutesRequest is called even when
     * the response holds no stations.
     */
    private boolean m_bIgnoreNoStops;
    /**
     * Latched true once the layout has no navigation_start_cardview, so showDriverModeCardView
     * stops looking for it; only onCreate resets it.
     */
    private boolean m_bNoDriverModeCardView;


    protected boolean m_bRealtimeForStopsTimerPending;

    protected RecyclerView m_pRecyclerView;

    private TextView m_pLicensePlateNumberTextView;
    private ImageView m_pBusSearchFieldClearTextBtn;
    private EditText m_pBusSearchField;
    /**
     * Signature of the last stop set seen, built as each GTFS stop ID followed by "|"; null until
     * the first stations response with route fetching on.
     */
    private String m_pCurrentStopsSig;

    /**
     * Plate value read from local storage by resetPlateNumberBtn; showDriverModeCardView compares
     * it with storage to decide whether the button needs refreshing.
     */
    private String m_pLastPlateNumber;
    private CardView m_pDriverModeCardView;
    private View m_pContinueWithBusBtn;
    private WebView m_pBottomNotificationWebView;
    /**
     * Records that the bottom WebView lookup was already tried, so a layout without it is searched
     * only once.
     */
    private boolean bBottomViewChecked;
    private TextView m_pBusSearchAlertMsg;
    /**
     * True from onCreate until the first onResume, so reloadLastLocation runs once per fragment
     * instance and not on every resume.
     */
    private boolean m_bNotifyReloadLastLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_bNotifyReloadLastLocation = true;
        m_bNoDriverModeCardView = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Monitoring is re-enabled on every resume because onPause switches it off.
        monitorLocationUpdates(true);
        if (m_bNotifyReloadLastLocation) {
            m_bNotifyReloadLastLocation = false;
            reloadLastLocation();
        }

        pollForLocationServices();
    }

    /**
     * Keeps a self-renewing timer chain. Each timeout re-enables location monitoring and schedules
     * the next timeout, but only while the fragment is resumed. Once it is paused, the next
     * timeout does nothing and the chain ends until onResume starts it again.
     */
    private void pollForLocationServices() {
        final CEBBaseListFragment pForegroundFragmentInstance = this;
        final int TIMER_INTERVAL_MILLISECONDS = 8000;
        this.replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
            @Override
            public void onTimeout(int timerID) {
                if (pForegroundFragmentInstance.isResumed()) {
                    monitorLocationUpdates(true);
                    pollForLocationServices();
                }
            }
        }, TIMER_INTERVAL_MILLISECONDS + 2000L, TIMER_INTERVAL_MILLISECONDS);
    }

    /**
     * Restores a starting location and returns true when one is found. In GPS mode it prefers a
     * live fix, which is also saved as the latest GPS location, and otherwise uses the stored GPS
     * location. In manual mode it uses only the stored manual location. Stored entries whose
     * getFreeEntry is true are ignored. When nothing qualifies, both location modes are cleared
     * and false is returned.
     */
    public boolean reloadLastLocation() {
        CLLocation newLocation;
        CTrailcorderFIX.C_class_NativeLocation newNativeLocation;

        if (!isUseManualLocation()) {

            // A live fix also re-enables monitoring; the stored-location branch below does not.
            if ((newLocation = getRealCurrentLocation()) != null) {
                getStorageManager().updateLatestGPSLocation(newLocation);
                this.setUseGPSLocation(true);
                onNewGPSLocation(newLocation);
                monitorLocationUpdates(true);
                return true;
            }
            else if ((newNativeLocation = getStorageManager().getLatestGPSLocation()) != null && !newNativeLocation.getFreeEntry()) {
                this.setUseGPSLocation(true);
                onNewGPSLocation(new CLLocation(newNativeLocation.getRealLatitude(), newNativeLocation.getRealLongitude()));
                return true;
            }
        }
        else
        {
            // GPS mode is switched off before the stored manual location is checked, so a
            // manual-mode miss ends with both modes off after onNoLocationsHistoryFound.
            this.setUseGPSLocation(false);
            if ((newNativeLocation = getStorageManager().getLatestManualLocation()) != null && !newNativeLocation.getFreeEntry()) {
                this.setUseManualLocation(true);
                onNewManualLocation(new CEBLocation(newNativeLocation));
                return true;
            }
        }

        onNoLocationsHistoryFound();
        return false;
    }
    /**
     * Clears both location-source flags, so later stop fetches fall through to the latest selected
     * location.
     */
    public void onNoLocationsHistoryFound() {
        this.setUseManualLocation(false);
        this.setUseGPSLocation(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop()
    {

        super.onStop();
        // onPause, onStop, onDestroyView and onDestroy all turn monitoring off. Repeated calls
        // follow each other during teardown, so monitorLocationUpdates(false) must tolerate being
        // called when monitoring is already off.
        monitorLocationUpdates(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        monitorLocationUpdates(false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        monitorLocationUpdates(false);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        monitorLocationUpdates(false);
    }

    @Override
    protected boolean onReloadView() {
        return false;
    }



    /**
     * Picks the location for the stops query in priority order: manual, then GPS, then the latest
     * selected location. It returns false without sending anything when none exists. The
     * hasValidLocation flag passed on is false for manual locations, true for GPS, and taken from
     * the native flags for the selected location.
     */
    protected boolean fetchStopsListForCurrentLocation(boolean m_bFetchRoutes, Integer m_LastRadiusUsed, boolean forceReloadRoutes, boolean ignoreNoStops) {
        this.m_bFetchRoutes = m_bFetchRoutes;
        CEBLocation pCurrentLocation;
        boolean valid = false;
        if (this.isUseManualLocation() && this.getStorageManager().getLatestManualLocation() != null)
            pCurrentLocation = this.getStorageManager().getLatestManualLocation();
        else if (this.isUseGPSLocation() && this.getStorageManager().getLatestGPSLocation() != null) {
            pCurrentLocation = this.getStorageManager().getLatestGPSLocation();
            valid = true;
        } else if ((pCurrentLocation = this.getStorageManager().getLatestSelectedLocation()) != null) {
            // flag 8 marks a location that came from GPS
            valid = ((pCurrentLocation.getNativeLocationFlags().intValue() & 8) != 0);
        } else {
            return false;
        }
        return this.fetchStopsListForLocation(pCurrentLocation, m_bFetchRoutes, valid, m_LastRadiusUsed, forceReloadRoutes, ignoreNoStops);
    }

    /**
     * Builds and sends a stations-at-location request; the reply arrives asynchronously in
     * onServerResponse. The three flags are stored on the instance because
     * onGetStationAtLocationResponse reads them when the reply comes back. If another fetch is
     * sent before the reply, the reply is handled with the newer flags. The method always returns
     * true.
     */
    protected boolean fetchStopsListForLocation(CEBLocation pLocation, boolean m_bFetchRoutes, boolean hasValidLocation , Integer m_LastRadiusUsed, boolean m_bForceReloadRoutes, boolean m_bIgnoreNoStops) {
        this.m_bForceReloadRoutes = m_bForceReloadRoutes;
        this.m_bFetchRoutes = m_bFetchRoutes;
        this.m_bIgnoreNoStops = m_bIgnoreNoStops;

        CTrailcorderFIX.Cmessage_GetStationAtLocationRequest pRequest = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
        // Flag value 16 is the same bit (0x10) that showBottomNotificationMessage tests on the
        // response before it shows the bottom message.
        pRequest.setBaseQueryFlags(16);
        pRequest.setLatitude(pLocation.getRealLatitude());
        pRequest.setLongitude(pLocation.getRealLongitude());
        pRequest.setHasValidLocation(hasValidLocation);
        // Accuracy is sent only for a valid location whose accuracy is known; otherwise the field
        // is left unset.
        if (hasValidLocation && pLocation.getAccuracy() != null)
            pRequest.setAccuracy(pLocation.getAccuracy());
        pRequest.setClientWaypointID(ConstAndGlobals.REAL_LOCATION_INDICATOR);

        // A null radius falls back to the default nearby-stops radius. The radius actually used is
        // stored so callers can retry with a different one.
        if (m_LastRadiusUsed == null)
            m_LastRadiusUsed = CGeneralUtils.getNearByStopsRadius();
        this.m_LastRadiusUsed = m_LastRadiusUsed;

        pRequest.setMaxDistance(m_LastRadiusUsed);

        pRequest.setMultipleStations(true);
        pRequest.setRealStationOnly(true);
        RemoteData.submitFIXRequest(this, pRequest);
        return true;
    }

    /**
     * Hook with an empty default body, called when the nearby stop set changes. stations can be
     * null or empty when m_bIgnoreNoStops is set. dict maps each GTFS stop ID to true, and
     * pLocation is the point the request was made for.
     */
    protected void sendSearchRoutesRequest(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations[] stations, final CDictionary dict, CEBLocation pLocation) {

    }


    @Override
    public void onServerResponse(CServerFE sender, final CDictionary request, CTrailcorderFIX.Cmessage_Base pDispatchedResponseOrNotification) throws JSONException {
        try {
            switch (pDispatchedResponseOrNotification.header().getMsgType()) {
                case 1015: // error notification
                    onErrorNotificationFromServer(request, (CTrailcorderFIX.Cmessage_ErrorNotification) pDispatchedResponseOrNotification);
                    break;
                case 1152: // trip plan
                    onTripPlanResponse((CTrailcorderFIX.Cmessage_TripPlanResponse) pDispatchedResponseOrNotification);
                    break;
                case 1258: // buses at location
                    onGetBusesAtLocationResponse((CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse) pDispatchedResponseOrNotification);
                    break;
                case 1104: // next bus time
                    onGetNextBusTimeResponse((CTrailcorderFIX.Cmessage_GetNextBusTimeResponse) pDispatchedResponseOrNotification);
                    break;
                case 1031: // stations at location
                    // The original request object is stored in the request dictionary under the
                    // Cmessage_Base class name. It supplies the query point used for distance
                    // sorting.
                    final CTrailcorderFIX.Cmessage_GetStationAtLocationRequest sourceReqInstance = (CTrailcorderFIX.Cmessage_GetStationAtLocationRequest) request.get(CTrailcorderFIX.Cmessage_Base.class.getName());
                    onGetStationAtLocationResponse((CTrailcorderFIX.Cmessage_GetStationAtLocationResponse) pDispatchedResponseOrNotification, sourceReqInstance);

                    break;
                case 1277: // route ID
                    onGetRouteIDResponse((CTrailcorderFIX.Cmessage_GetRouteIDResponse) pDispatchedResponseOrNotification);
                    break;
                case 1207: // payment URL
                    onGetPaymentURLResponse((CTrailcorderFIX.Cmessage_GetPaymentURLResponse) pDispatchedResponseOrNotification);
                    break;
                case 1256: // route alternatives
                    onSearchRouteAlternativesResponse((CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse) pDispatchedResponseOrNotification);
                    break;
                case 1051: // route for browser
                    onGetRouteForBrowserResponse((CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse) pDispatchedResponseOrNotification);
                    break;
                case 1049: // routes search for browser
                    onSearchRoutesForBrowserResponse((CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse) pDispatchedResponseOrNotification);
                    break;
            }

            showBottomNotificationMessage(pDispatchedResponseOrNotification);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the server's bottom HTML message only on replies that carry query flag 0x10. A flagged
     * reply without a message hides the view, and unflagged replies leave it as it is. The WebView
     * is looked up lazily on first use.
     */
    protected void showBottomNotificationMessage(CTrailcorderFIX.Cmessage_Base pDispatchedResponseOrNotification) {
        if (pDispatchedResponseOrNotification != null && pDispatchedResponseOrNotification.getBaseQueryFlags() != null && (pDispatchedResponseOrNotification.getBaseQueryFlags() & 0x10) != 0) {
            if (m_pBottomNotificationWebView == null) {
                if (bBottomViewChecked)
                    return;
                m_pBottomNotificationWebView = getView().findViewById(R.id.bottom_notification_webview);
                bBottomViewChecked = true;
                if (m_pBottomNotificationWebView == null)
                    return;
            }
            if (pDispatchedResponseOrNotification.getBaseBottomMsg() != null) {
                final String html = "<div align=\"center\" width=\"100%\">" + pDispatchedResponseOrNotification.getBaseBottomMsg() + "</div>";
                // The HTML is Base64-encoded without padding and passed to loadData with the
                // "base64" encoding argument.
                final String encodedString = android.util.Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
                m_pBottomNotificationWebView.loadData(encodedString, "text/html; charset=utf-8", "base64");
                m_pBottomNotificationWebView.setVisibility(View.VISIBLE);
            } else {
                m_pBottomNotificationWebView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A positive route ID starts navigation for that vehicle and departure time. A null or
     * non-positive ID shows the no-rides alert instead. That alert view is assigned only when the
     * driver-mode card is activated, so this branch needs the card to have been set up first.
     */
    protected void onGetRouteIDResponse(CTrailcorderFIX.Cmessage_GetRouteIDResponse pDispatchedResponseOrNotification) {
        if (pDispatchedResponseOrNotification.getRouteID() != null && pDispatchedResponseOrNotification.getRouteID() > 0) {
            onStartNavigation(pDispatchedResponseOrNotification.getRouteID(), true, pDispatchedResponseOrNotification.getVehicleRef(), pDispatchedResponseOrNotification.getAimedDepartureTime());
        } else {
            m_pBusSearchAlertMsg.setText(R.string.no_rides_for_vehicle);
            m_pBusSearchAlertMsg.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Sorts the returned stations by straight-line distance from the request's own coordinates,
     * not from the current location. With route fetching on, it then builds a signature, for
     * example stops 12 and 7 give "12|7|", and a dictionary of stop IDs. Routes are searched only
     * when the signature differs from the last one or a reload is forced. Duplicate stop IDs
     * appear twice in the signature but only once in the dictionary.
     */
    protected void onGetStationAtLocationResponse(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pDispatchedResponseOrNotification, CTrailcorderFIX.Cmessage_GetStationAtLocationRequest sourceReqInstance) {
        if (pDispatchedResponseOrNotification.getRegionCode() != null)
            CWhereBusApp.setCurrentRegionCode(pDispatchedResponseOrNotification.getRegionCode());
        CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations[] stations = pDispatchedResponseOrNotification.getStations();
        CDictionary dict = new CDictionary();
        final CLLocation pLocationForDistance = new CLLocation(sourceReqInstance.getLatitude(), sourceReqInstance.getLongitude());
        String newStopsSig = "";
        if (stations != null && stations.length > 0) {
            Arrays.sort(stations, new Comparator<CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations>() {
                public int compare(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations l, CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations r) {
                    CLLocation pLeft = new CLLocation(l.getLatitude(), l.getLongitude());
                    CLLocation pRight = new CLLocation(r.getLatitude(), r.getLongitude());
                    float d1 = pLocationForDistance.distanceTo(pLeft);
                    float d2 = pLocationForDistance.distanceTo(pRight);
                    // Ties return 0; the stations array is reordered in place.
                    return d1 > d2 ? 1 : (d1 < d2 ? -1 : 0);
                }
            });
            if (m_bFetchRoutes) {
                for (int i = 0; i < stations.length; ++i) {
                    newStopsSig += stations[i].getGTFSStopID() + "|";
                    try {
                        dict.put(stations[i].getGTFSStopID(), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        if (m_bFetchRoutes) {
            // The first response always counts as new because the stored signature starts null. An
            // empty result gives the signature "", so a repeated empty result is skipped unless a
            // reload is forced.
            if (m_bForceReloadRoutes || m_pCurrentStopsSig == null || newStopsSig.compareTo(m_pCurrentStopsSig) != 0) {
                m_pCurrentStopsSig = newStopsSig;
                // With no stations, routes are searched only when m_bIgnoreNoStops is set, and
                // then stations may be null.
                if (newStopsSig.length() > 0 || m_bIgnoreNoStops)
                    sendSearchRoutesRequest(stations, dict, new CEBLocation(pLocationForDistance));
            }
        }
    }

    /**
     * Sorts the stops in place by ascending nearby distance. When pLocation is given, each stop's
     * distance is first recomputed in metres and truncated to an int, so 42.9 becomes 42. When
     * pLocation is null, the stops' existing distances are used. Stops with a null distance sort
     * last.
     */
    public void sortBusStopsByDistance(ArrayList<CRouteStop> pArray, CEBLocation pLocation) {

        if (pLocation != null) {
            for (int i = 0; i < pArray.size(); ++i) {
                CRouteStop pStop = pArray.get(i);
                CLLocation pStopLocaion = new CLLocation(pStop.getLatitude(), pStop.getLongitude());
                double distance = pLocation.distanceTo(pStopLocaion);
                pStop.setNearByDistance((int) distance);
            }
        }
        Collections.sort(pArray, new Comparator<CRouteStop>() {
            @Override
            public int compare(CRouteStop routeStop, CRouteStop t1) {
                if (routeStop.getNearByDistance() == null) return t1.getNearByDistance() == null ? 0 : 1;
                if (t1.getNearByDistance() == null) return -1;
                if (routeStop.getNearByDistance() < t1.getNearByDistance())
                    return -1;
                else if (routeStop.getNearByDistance() > t1.getNearByDistance())
                    return 1;
                return 0;
            }
        });

    }

    /**
     * Empty default handlers: a subclass that does not override one ignores that reply type.
     */
    public void onSearchRouteAlternativesResponse(CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse pDispatchedResponseOrNotification) {

    }





    protected void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse pDispatchedResponseOrNotification) {

    }

    protected void onGetPaymentURLResponse(CTrailcorderFIX.Cmessage_GetPaymentURLResponse pDispatchedResponseOrNotification) {

    }

    protected void onGetRouteForBrowserResponse(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pDispatchedResponseOrNotification) {

    }

    /**
     * Each concrete subclass must handle server error notifications (type 1015) itself.
     */
    protected abstract void onErrorNotificationFromServer(final CDictionary request, CTrailcorderFIX.Cmessage_ErrorNotification pDispatchedResponseOrNotification);

    protected void onGetBusesAtLocationResponse(CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse pDispatchedResponseOrNotification) {

    }

    protected void onTripPlanResponse(CTrailcorderFIX.Cmessage_TripPlanResponse pDispatchedResponseOrNotification) {

    }

    public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse pDispatchedResponseOrNotification) {

    }

    @Override
    public abstract void onServerRequestFailed(final CServerFE pServerFE, final CDictionary requestDictionary);

    /**
     * Opens the calendar's insert-event screen for a trip plan. It returns silently when any time
     * is missing, when the trip start is before a freshly created Timestamp, or when the trip ends
     * before it starts. The trip parameters are serialized and Base64-encoded into a deep link
     * that wraps the event description. The intent is started only when some activity can handle
     * it. Any exception during export or launch is caught and dropped.
     */
    public void addCalendarEvent(CTripPlanParams pParams) {
        if (pParams.getStartTime() == null)
            return;
        if (pParams.getTripStartTime() == null)
            return;
        if (pParams.getTripEndTime() == null)
            return;
        Timestamp pTenMinuteAgo = new Timestamp();
        if (pParams.getTripStartTime().getTime() < pTenMinuteAgo.getTime())
            return;
        if (pParams.getTripEndTime().getTime() < pParams.getTripStartTime().getTime())
            return;

        try {
            CMultiXBuffer pWriter = new CMultiXBuffer();
            pParams.Export(pWriter);
            String deepLinkArgs = "https://www.transit-app.example/App?action=tripPlan&params=" + CBase64.ToBase64(pWriter.getData());
            // The description is three localized lines joined with "<br/>", the origin and
            // destination filled into format labels with the US locale, and the whole text is
            // wrapped in one link.
            String description = getString(R.string.trip_with_public_transit_label) + "<br/>";
            description += String.format(Locale.US, getString(R.string.fav_trip_plan_from_label), pParams.getNameFrom()) + "<br/>";
            description += String.format(Locale.US, getString(R.string.fav_trip_plan_to_label), pParams.getNameTo()) + "<br/>";
            String linkedDescription = "<a href='" + deepLinkArgs + "'>" + description + "</a>";
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, pParams.getTripPlanTitle())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, pParams.getNameTo())
                    .putExtra(CalendarContract.Events.DESCRIPTION, linkedDescription)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, pParams.getTripStartTime().getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, pParams.getTripEndTime().getTime());

            if (intent.resolveActivity(CWhereBusApp.getContext().getPackageManager()) != null)
                startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the last navigated plate from local storage, default "". A value shorter than 7
     * characters hides the continue button. Otherwise the formatted plate is shown, and a click
     * resubmits that exact value, which is captured at this moment.
     */
    private void resetPlateNumberBtn() {
        m_pLastPlateNumber = CWhereBusApp.localStorageGetItem("lastNavigationVehicleRef", "");
        if (m_pLastPlateNumber.length() < 7) {
            m_pContinueWithBusBtn.setVisibility(View.GONE);
        } else {
            final String finalPLastPlateNumber = m_pLastPlateNumber;
            m_pContinueWithBusBtn.setVisibility(View.VISIBLE);
            m_pLicensePlateNumberTextView.setText(CGeneralUtils.formatLicensePlateNumber(m_pLastPlateNumber));
            m_pContinueWithBusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitSearchBusRequest(finalPLastPlateNumber);
                }
            });
        }
    }

    /**
     * Shows or hides the driver-mode card. If the card is already bound, deactivating hides it and
     * drops the reference, so the next activation looks it up again and rebinds every listener.
     * Activating a bound card refreshes the plate button only when the stored plate differs from
     * the cached one. An unbound card is set up only when driver mode is enabled and GPS is on.
     */
    protected void showDriverModeCardView(boolean bActive) {
        if (m_bNoDriverModeCardView) {
            return;
        }
        if (m_pDriverModeCardView != null) {
            if (!bActive) {
                m_pDriverModeCardView.setVisibility(View.GONE);
                m_pDriverModeCardView = null;
            } else {
                m_pDriverModeCardView.setVisibility(View.VISIBLE);
                if (m_pLastPlateNumber != null && m_pLastPlateNumber.length() > 0) {
                    String currentValue = CWhereBusApp.localStorageGetItem("lastNavigationVehicleRef", "");
                    if (!currentValue.equals(m_pLastPlateNumber)) {
                        resetPlateNumberBtn();
                    }
                } else {
                    String currentValue = CWhereBusApp.localStorageGetItem("lastNavigationVehicleRef", "");
                    if (currentValue.length() > 0) {
                        resetPlateNumberBtn();
                    }
                }
            }
            return;
        } else {
            if (!CRalvirexBillingImpl.isDriverModeEnabled()) {
                return;
            }
            if (!isGPSEnabled(getContext()))
                return;
            final View pView = getView();



            // A missing card view is remembered permanently, so later calls return at once.
            m_pDriverModeCardView = pView.findViewById(R.id.navigation_start_cardview);
            if (m_pDriverModeCardView == null) {
                m_bNoDriverModeCardView = true;
                return;
            }
            // When the first lookup is a deactivation, the card is hidden but the reference is
            // kept. A later activation then takes the bound-card branch above, where none of the
            // search views or listeners below have been set up.
            if (!bActive) {
                m_pDriverModeCardView.setVisibility(View.GONE);
            } else {
                m_pDriverModeCardView.setVisibility(View.VISIBLE);
                m_pBusSearchAlertMsg = pView.findViewById(R.id.bus_search_message_text);
                m_pBusSearchAlertMsg.setVisibility(View.GONE);
                m_pBusSearchField = pView.findViewById(R.id.driver_mode_bus_search_field);

                // The search field is set up as a numeric-only input with its own font and hint.
                // The clear button stays invisible until the field has text.
                Typeface tf = ResourcesCompat.getFont(getContext(), R.font.open_sans_hebrew);
                m_pBusSearchField.setTypeface(tf);
                m_pBusSearchField.setInputType(InputType.TYPE_CLASS_NUMBER);
                m_pBusSearchField.setHint(R.string.driver_mode_license_plate_hint);
                m_pBusSearchFieldClearTextBtn = pView.findViewById(R.id.driver_mode_bus_search_field_clear_text_btn);
                m_pBusSearchFieldClearTextBtn.setVisibility(View.INVISIBLE);
                m_pContinueWithBusBtn = pView.findViewById(R.id.driver_mode_continue_with_bus_btn);
                m_pLicensePlateNumberTextView = pView.findViewById(R.id.driver_mode_license_plate_number);

                resetPlateNumberBtn();

                pView.findViewById(R.id.driver_mode_camera_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), CCameraActivity.class);
                        // 1 selects license plate scanning
                        myIntent.putExtra("textTypeToScanKey", ConstAndGlobals.TEXT_TYPE_TO_SCAN_LICENSE_PLATE_NUMBER);
                        myIntent.putExtra("textTypeToScanMaxZoom", 2.f);
                        startActivity(myIntent);
                    }
                });
                m_pBusSearchFieldClearTextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_pBusSearchField.setText("");
                        m_pBusSearchAlertMsg.setVisibility(View.GONE);
                    }
                });
                m_pBusSearchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any edit hides the previous search alert. The clear button becomes
                        // visible only while the field is non-empty.
                        m_pBusSearchAlertMsg.setVisibility(View.GONE);
                        if (m_pBusSearchField.getText().toString().length() == 0)
                            m_pBusSearchFieldClearTextBtn.setVisibility(View.INVISIBLE);
                        else
                            m_pBusSearchFieldClearTextBtn.setVisibility(View.VISIBLE);

                    }
                });
                m_pBusSearchField.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter on key-down is always consumed, even with an empty field.
                        // Non-empty text is passed on, and submitSearchBusRequest then rejects
                        // values shorter than 7 characters.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            m_pBusSearchField.clearFocus();
                            if (m_pBusSearchField.getText().toString().length() != 0)
                                submitSearchBusRequest(m_pBusSearchField.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });
            }

        }
    }

    /**
     * Hides the alert and keyboard before validating, so even a rejected short value dismisses the
     * keyboard. It then sends a route-ID request for the vehicle, and the reply arrives in
     * onGetRouteIDResponse.
     */
    private void submitSearchBusRequest(String vehicleRef) {
        m_pBusSearchAlertMsg.setVisibility(View.GONE);
        m_pBusSearchField.clearFocus();
        hideKeyboard();
        if (vehicleRef.length() < 7)
            return;
        CTrailcorderFIX.Cmessage_GetRouteIDRequest pRequest = new CTrailcorderFIX.Cmessage_GetRouteIDRequest();
        try {
            // The current location is attached on a best-effort basis; if it cannot be read, the
            // request is sent without coordinates.
            CLLocation pCurrentLocation = getLocationManager().getCurrentLocation(true);
            pRequest.setLatitude(pCurrentLocation.getLatitude());
            pRequest.setLongitude(pCurrentLocation.getLongitude());
        } catch (Exception e) {
        }
        try {
            ComponentName pCallingActivity = getActivity().getCallingActivity();
            if (pCallingActivity != null) {
                // getClassName returns the full class name, so package "a.b" with class "a.b.Main"
                // gives "a.b.a.b.Main". When there is no calling activity, the referrer URI is
                // used instead, if any.
                String pCallingPackageAndActivity = pCallingActivity.getPackageName() + "." + pCallingActivity.getClassName();
                pRequest.setCallerAppURL(pCallingPackageAndActivity);
            } else {
                Uri caller = getActivity().getReferrer();
                if (caller != null)
                    pRequest.setCallerAppURL(caller.toString());
            }
        } catch (Exception ex) {
        }
        pRequest.setVehicleRef(vehicleRef);

        RemoteData.submitFIXRequest(this, pRequest);
    }

    private void hideKeyboard() {
        try {
            hideSoftKeyboard(getView());
        } catch (Exception e) {
        }
    }

    /**
     * Stores the location used for walking instructions and whether it came from GPS, for
     * subclasses to read; nothing in this class reads them.
     */
    public void setCurrentLocationForWalkInstructions(final CLLocation pLocation, boolean bIsGPS) {
        m_pCurrentLocationForWalkInstructions = pLocation;
        m_bCurrentLocationForWalkInstructionsIsGPS = bIsGPS;
    }

}
