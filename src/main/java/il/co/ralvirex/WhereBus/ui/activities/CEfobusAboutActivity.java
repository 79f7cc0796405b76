/*
 * Shows a web page in a WebView or acts on a deep link, depending on the launch intent. onCreate
 * picks an http(s) URL to load, or, without one, checks the link prefix and hands known links to
 * onNewIntent, finishing on anything else. onNewIntent dispatches by host and path: an in-app
 * purchase with an optional referrer report, a bus-stop location update, or a QR scan. The stop
 * update runs as a chain: optional nearby-station query, camera scan, then onActivityResult posts
 * the current location for the scanned stop and finishes.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.Camera.CCameraActivity;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexBillingImpl;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.Locale;

import org.json.JSONException;

//--------------

public class CEfobusAboutActivity extends CBaseNativeActivity {
    /**
     * Default WebView user agent, kept as the base that the app's own user agent string is built
     * from.
     */
    private String m_pInitialUserAgentString;

    /**
     * Set only when onCreate loads a web URL; startQRScan reads its extras from here, and after a
     * deep-link launch it stays null so the scan uses default values.
     */
    private Intent          m_pOriginalIntent;
    private WebView         m_pWebView;
    private Toolbar         m_pToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default page when the intent carries neither a URL extra nor data.
        String pURL = "https://www.transitinfo.example/privacyNoHeader.html";
        Intent pIntent = getIntent();

        try {
            if (getIntent().hasExtra("webViewURL") || pIntent.getData() != null)
                pURL = getIntent().getStringExtra("webViewURL");
            // Any URL that is not http or https is dropped, so a non-web scheme is never loaded.
            if(pURL != null && !pURL.startsWith("https://") && !pURL.startsWith("http://"))
                pURL = null;
            if(pURL == null) {
                //check for efobus deep link
                try {
                    if (pIntent.getData().toString().indexOf("efobus://show?https://www.transitinfo.example/") == 0) {
                        pURL = pIntent.getData().toString().substring(14);
                    } else if (pIntent.getData().toString().indexOf("efobus://buy/") == 0 ||
                            pIntent.getData().toString().indexOf("efobus://update/") == 0 ||
                            pIntent.getData().toString().indexOf("efobus://QRScan/") == 0 ||
                            pIntent.getData().toString().indexOf("efobus://NearbyScan/") == 0 ||
                            pIntent.getData().toString().indexOf("https://www.transitinfo.example/") == 0) {
                        // The launch intent is handled like a later one; returning here skips the
                        // layout and WebView setup.
                        onNewIntent(pIntent);
                        return;
                    } else {
                        finish();
                        return;
                    }
                } catch (Exception ignored) {
                    // Also reached when getData() is null, because the first toString() call then
                    // throws.
                    finish();
                    return;
                }
            }else{
                m_pOriginalIntent = getIntent();
            }

            setContentView(R.layout.activity_c_efobus_about);
            initializeWebView(R.id.mainWebView);

            m_pToolbar = findViewById(R.id.toolbar_layout);
            setSupportActionBar(m_pToolbar);

            ActionBar pActionBar = getSupportActionBar();
            if (pActionBar != null) {
                pActionBar.setDisplayHomeAsUpEnabled(true);
                // Title comes from the "webViewTitle" extra; without it the title is null.
                pActionBar.setTitle(getIntent().getStringExtra("webViewTitle"));
            }
            m_pToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);

            m_pWebView.loadUrl(pURL);
        }catch (Exception ignored){
            // Any failure during setup or loading opens the URL in an external browser instead,
            // and that path finishes this activity.
            launchExternalBrowser(pURL);
        }
    }

    private void initializeWebView(int iResId){
        m_pWebView = (WebView) findViewById(iResId);
        m_pWebView.getSettings().setJavaScriptEnabled(true);
        m_pWebView.getSettings().setSupportZoom(true);
        m_pWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        m_pWebView.getSettings().setDatabaseEnabled(true);
        m_pWebView.getSettings().setDomStorageEnabled(true);
        m_pWebView.getSettings().setBuiltInZoomControls(true);
        m_pWebView.getSettings().setDisplayZoomControls(false);
        // Text size follows the app's zoom setting.
        m_pWebView.getSettings().setTextZoom(CWhereBusApp.getTextZoomSize());

        m_pWebView.getSettings().setUseWideViewPort(true);
        m_pWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);


        m_pInitialUserAgentString = m_pWebView.getSettings().getUserAgentString();
        m_pWebView.getSettings().setUserAgentString(CWhereBusApp.buildUserAgentString(m_pInitialUserAgentString));

        m_pWebView.getSettings().setGeolocationEnabled(true);
        m_pWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // The JS dialog overrides delegate to the default WebChromeClient behaviour.
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only the shown page's own host gets the location, and only for this time.
                String pPage = m_pWebView.getUrl();
                String pHost = Uri.parse(origin).getHost();
                callback.invoke(origin, pHost != null && pPage != null && pHost.equals(Uri.parse(pPage).getHost()), false);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    private void launchExternalBrowser(String pUrl){
        try {
            Intent pLaunchIntent = new Intent(Intent.ACTION_VIEW);
            pLaunchIntent.setType("text/html");

            pLaunchIntent.setData(Uri.parse(pUrl));
            startActivity(pLaunchIntent);
        }catch (Exception pX){
            pX.printStackTrace();
        }
        // Runs even if no browser could be started, so this activity always closes.
        finish();
    }

    @Override
    protected void onNewIntent(Intent pNewIntent) {
        try {
            String pAction = pNewIntent.getAction();
            Uri pData = pNewIntent.getData();

            if (CWhereBusApp.DebugMode()) {
                // Logs the raw link only in debug mode.
                Log.d("efoBusDeepLink", pData.toString());
            }

            // A null action or data throws here and is swallowed by the outer catch, which falls
            // through to super.onNewIntent.
            if(pAction.compareTo(Intent.ACTION_VIEW) == 0) {
                String pHost = pData.getHost();
                String pPath = pData.getPath();
                String pQuery = pData.getQuery();

                if (pHost.compareTo("www.transitinfo.example") == 0 || pHost.compareTo("buy") == 0) {
                    if (pPath.startsWith("/inAppProduct")) {
                        // A query of four characters or fewer skips purchase handling and falls
                        // through to the checks below.
                        if(pQuery != null && pQuery.length() > 4){
                            CDictionary dictionary = CDictionary.dictionaryWithURL(pData.toString());
                            if(dictionary != null){
                                String code = dictionary.optString("refererCode", "");
                                if(code.length() > 0) {
                                    CTrailcorderFIX.Cmessage_GetRouteNavigationParamsRequest request = new CTrailcorderFIX.Cmessage_GetRouteNavigationParamsRequest();
                                    // The request carries a fixed route ID of 1 with the referrer
                                    // code; its response is ignored.
                                    request.setRouteID(1L);
                                    request.setRefererDeviceID(code);

                                    CServerFE.submitFIXRequest(new CServerFEDelegate() {
                                        @Override
                                        public void onServerRequestFailed(CServerFE object, CDictionary pErrorInfo) {

                                        }

                                        @Override
                                        public void onServerResponse(CServerFE object, CDictionary pDataDict, CTrailcorderFIX.Cmessage_Base obj) throws JSONException {

                                        }
                                    }, request);
                                }

                                String sku = dictionary.optString("product", "");
                                if(sku.length() > 0){
                                    String basePlan = dictionary.optString("basePlan", "");
                                    CRalvirexBillingImpl pBillingImpl = CRalvirexBillingImpl.getInstance();
                                    // The purchase starts only when billing is ready; otherwise
                                    // the link is dropped silently. basePlan may be empty.
                                    if(pBillingImpl != null && pBillingImpl.isReady()) {
                                        pBillingImpl.purchaseProductV2(sku, basePlan);
                                    }
                                }
                            }
                            // Finishes even when the dictionary could not be parsed.
                            finish();
                            return;
                        }
                    }
                }
                if (pHost.compareTo("www.transitinfo.example") == 0 || pHost.compareTo("update") == 0) {
                    if (pPath.startsWith("/busStopLocation")) {
                        CDictionary dictionary = CDictionary.dictionaryWithURL(pData.toString());
                        String pBusStopGTFSID = "";
                        if(dictionary != null){
                            String pShowSettings = dictionary.optString("showSetting", "0");
                            // showSetting=1 opens the app's system settings and returns without
                            // finishing this activity.
                            if(pShowSettings.equals("1")){
                                onShowSettingsScreen();
                                return;
                            }

                            //if bus stop not present, scan it other wise update wanted bus stop
                            pBusStopGTFSID = dictionary.optString("stopsList", "");
                        }
                        // An empty stops list triggers a location-based station lookup; a
                        // non-empty one goes straight to the camera scan.
                        onUpdateStopLocation(pBusStopGTFSID);
                        return;
                    }
                }
                if(pHost.compareTo("QRScan") == 0){
                    startQRScan();
                    return;
                }
            }
        }catch (Exception ignored){
        }
        // Reached for unmatched links and after any exception above.
        super.onNewIntent(pNewIntent);
    }

    private void startQRScan() {
        String pVehicleRefForQRScan = null;
        boolean bAutoStartDriverMode = false;
        boolean bAlreadyInRouteInfo = false;

        if(m_pOriginalIntent != null){
            pVehicleRefForQRScan = m_pOriginalIntent.getStringExtra("vehicleRefForQRScan");
            bAutoStartDriverMode = m_pOriginalIntent.getBooleanExtra("autoStartDriverMode", false);
            bAlreadyInRouteInfo = m_pOriginalIntent.getBooleanExtra("alreadyInRouteInfo", false);
        }

        Intent pIntent = new Intent(this, CCameraActivity.class);
        // Driver mode picks the driver variant of the vehicle QR scan.
        if(bAutoStartDriverMode){
            pIntent.putExtra("textTypeToScanKey", ConstAndGlobals.TEXT_TYPE_TO_SCAN_VEHICLE_QR_CODE_FOR_DRIVERS);
        }else {
            pIntent.putExtra("textTypeToScanKey", ConstAndGlobals.TEXT_TYPE_TO_SCAN_VEHICLE_QR_CODE);
        }
        // The vehicle reference and route-info flag are forwarded only when set.
        if(pVehicleRefForQRScan != null && pVehicleRefForQRScan.length() > 0) {
            pIntent.putExtra("vehicleRefForQRScan", pVehicleRefForQRScan);
        }
        if(bAlreadyInRouteInfo) {
            pIntent.putExtra("alreadyInRouteInfo", bAlreadyInRouteInfo);
        }
        startActivity(pIntent);
        // This activity closes as soon as the camera is launched; the scan result is not returned
        // here.
        finish();
    }

    //start camera activity for bus stop scan
    private void startCameraActivity(String pBusStopGTFSID){
        Intent pIntent = new Intent(this, CCameraActivity.class);
        pIntent.putExtra("textTypeToScanKey", ConstAndGlobals.TEXT_TYPE_TO_SCAN_BUS_STOP_GTFSID);
        // The stops list is passed as given, e.g. the pipe-delimited string built in
        // onGetStationAtLocationResponse.
        pIntent.putExtra("textTypeToScanStopsList", pBusStopGTFSID);
        pIntent.putExtra("textTypeToScanMaxZoom", 3.0f);
        // The result returns through onActivityResult under REQUEST_CODE_SCAN_BUS_STOP_GTFSID.
        this.startActivityForResult(pIntent, ConstAndGlobals.REQUEST_CODE_SCAN_BUS_STOP_GTFSID, null);
    }

    private void onUpdateStopLocation(String pBusStopGTFSID){
        //scan bus stop or get current location and update server
        if(pBusStopGTFSID.length() == 0){
            //get current gps location
            if(getLocationManager() != null){
                // When no current location is available, no request is sent and nothing here
                // finishes the activity.
                CLLocation pLocation = getLocationManager().getCurrentLocation(true);
                if(pLocation != null){
                    //send request to server to get nearby stops
                    CTrailcorderFIX.Cmessage_GetStationAtLocationRequest pRequest = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
                    pRequest.setLatitude(pLocation.getLatitude());
                    pRequest.setLongitude(pLocation.getLongitude());
                    pRequest.setHasValidLocation(true);
                    // Accuracy is sent only if the fix has one.
                    if(pLocation.hasAccuracy()) {
                        pRequest.setAccuracy(pLocation.getAccuracy());
                    }
                    pRequest.setClientWaypointID(ConstAndGlobals.REAL_LOCATION_INDICATOR);
                    // Asks for up to several real stations within distance 150 of the fix.
                    pRequest.setMaxDistance(150);
                    pRequest.setMultipleStations(true);
                    pRequest.setRealStationOnly(true);

                    RemoteData.submitFIXRequest(new CServerFEDelegate() {
                        @Override
                        public void onServerRequestFailed(CServerFE object, CDictionary pErrorInfo) {
                            finish();
                        }

                        @Override
                        public void onServerResponse(CServerFE object, CDictionary pDataDict, CTrailcorderFIX.Cmessage_Base obj) throws JSONException {
                            if(obj != null) {
                                int msgType = obj.header().getMsgType();
                                // Only a response of message type 1031 is treated as the station
                                // list; a null object, any other type or a failed request finishes
                                // the activity.
                                if (msgType == 1031) {
                                    CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pResponse = (CTrailcorderFIX.Cmessage_GetStationAtLocationResponse) obj;
                                    onGetStationAtLocationResponse(pResponse);
                                    return;
                                }
                            }
                            finish();
                        }
                    }, pRequest);
                }
            }
        }else{
            //start scan
            startCameraActivity(pBusStopGTFSID);
        }
    }

    @Override
    protected void onBusAlertsListUpdated(){

    }

    @Override
    protected void onNoLocationServicesActive(){

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onGetStationAtLocationResponse(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse obj){
        CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStations[] = obj.getStations();
        if(pStations != null && pStations.length > 0){
            // Builds a pipe-delimited list with pipes on both ends; stops "123" and "456" give
            // "|123|456|".
            String pBusStopGTFSID = "|";
            for(int i = 0; i< pStations.length; i++){
                CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStation = pStations[i];
                String code = pStation.getGTFSStopID();
                pBusStopGTFSID += code + "|";
            }
            startCameraActivity(pBusStopGTFSID);
        }else{
            // No nearby stations ends the flow.
            finish();
        }
    }

    /**
     * Left empty, so server failures reported through this callback are ignored.
     */
    @Override
    public void onServerRequestFailed(CServerFE object, CDictionary pErrorInfo) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ConstAndGlobals.REQUEST_CODE_SCAN_BUS_STOP_GTFSID) {
            handleBusStopGTFSID(requestCode, resultCode, data);
        }
        // Finishes after any result, whatever its request code or outcome.
        finish();
    }

    private void handleBusStopGTFSID(int requestCode, int resultCode, Intent data) {
        // Needs a RESULT_OK reply carrying data; a cancelled scan updates nothing.
        if (data != null && requestCode == ConstAndGlobals.REQUEST_CODE_SCAN_BUS_STOP_GTFSID && resultCode == RESULT_OK) {
            String pBusStopGTFSID = data.getStringExtra("stationGTFSID");
            if(pBusStopGTFSID != null) {
                onBusStopGTFSIDScanned(pBusStopGTFSID);
            }
        }
    }

    private void onBusStopGTFSIDScanned(String pGTFSStopID){
        if(pGTFSStopID != null){
            if(getLocationManager() != null) {
                CLLocation pLocation = getLocationManager().getCurrentLocation(true);
                // Without a location that has accuracy, nothing is sent and no toast appears.
                if (pLocation != null && pLocation.hasAccuracy()) {
                    //update server
                    CTrailcorderFIX.Cmessage_UpdateBusStopLocationRequest pRequest = new CTrailcorderFIX.Cmessage_UpdateBusStopLocationRequest();
                    pRequest.setGTFSStopID(pGTFSStopID);
                    pRequest.setAccuracy(pLocation.getAccuracy());
                    pRequest.setLatitude(pLocation.getLatitude());
                    pRequest.setLongitude(pLocation.getLongitude());
                    // Sent with no delegate, so the server's reply is not handled.
                    RemoteData.submitFIXRequest(null, pRequest);

                    // Inserts the scanned stop ID into the localized message, formatted with
                    // Locale.US.
                    Toast.makeText(this, String.format(Locale.US, getString(R.string.bus_stop_location_updated), pGTFSStopID),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void onShowSettingsScreen(){
        Intent pIntent = new Intent();
        pIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:" URI for this app, which ACTION_APPLICATION_DETAILS_SETTINGS opens.
        Uri pUri = Uri.fromParts("package", CWhereBusApp.getInst().getPackageName(), null);
        pIntent.setData(pUri);
        startActivity(pIntent);
    }
}

//--------------
