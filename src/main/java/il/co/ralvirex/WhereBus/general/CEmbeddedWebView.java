package il.co.ralvirex.WhereBus.general;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CJavascriptInterface;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

import java.net.URI;

import org.json.JSONException;

public class CEmbeddedWebView implements  CJavascriptInterface.CJavascriptInterfaceDelegate {
    public boolean m_bDisableJavaScript;
    public void enableJavaScript(boolean bEnable) {
        m_bDisableJavaScript = bEnable;
    }

    protected WebView m_pWebView;
    protected CJavascriptInterface m_pJavascriptInterface;
    protected String m_pInitialUserAgentString;
    protected String m_pLastBrowserRequest;
    protected CDictionary m_pLastBrowserRequestDict;
    protected String m_pLatestAppVersionString;
    private String m_pNavMapCallback;

    protected String TAG = "CBaseActivity";
    Handler m_pTimer;
    protected boolean m_bTimerSet;
    private boolean m_bTimersPaused;
    protected boolean m_bVisible;
    protected boolean m_bGoingBack;
    protected boolean m_bCanGoBack;

    protected CBaseNotificationRunnable m_pNotificationsHandler;
    private boolean m_bObserverAdded;

    private static final int googleMapV2StationsMap = 11;
    private static final int navigationRouteMap = 12;

    //---------------------------------------------------------------------------------------------

    /**
     * initiates our webview with custom config and CJavascriptInterface instance
     * @param pWebView - the layout's webview
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initialize(WebView pWebView) {
        m_pWebView = pWebView;
        m_pWebView.setWebViewClient(new CWebViewClientDelegate());
        m_pWebView.getSettings().setJavaScriptEnabled(true);
        m_pWebView.getSettings().setSupportZoom(true);
        m_pWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        //enabling database usage (for user's data that is stored in local storage of webview)
        m_pWebView.getSettings().setDatabaseEnabled(true);
        m_pWebView.getSettings().setDomStorageEnabled(true);

        //enabling built-in zoom support
        m_pWebView.getSettings().setBuiltInZoomControls(true);
        m_pWebView.getSettings().setDisplayZoomControls(false);

        //applying user's preferences
        m_pWebView.getSettings().setTextZoom(CWhereBusApp.getTextZoomSize());

        //other settings
        m_pWebView.getSettings().setUseWideViewPort(true);
        m_pWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        //setting initial user's agent string and builds contextual one to send to the server
        m_pInitialUserAgentString = m_pWebView.getSettings().getUserAgentString();
        m_pWebView.getSettings().setUserAgentString(CWhereBusApp.buildUserAgentString(m_pInitialUserAgentString));

        //enabling geolocation for mobile web-pages
        m_pWebView.getSettings().setGeolocationEnabled(true);

        //adding javascript interface to this webview
        m_pJavascriptInterface = new CJavascriptInterface(this);
        m_pWebView.addJavascriptInterface(m_pJavascriptInterface, "Android");

        m_pWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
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
        });

    }

    /**
     * Called after each web view is loaded in order to allow child classes to perform some actions after the load
     * @param pWebView webView that was loaded
     * @param pUrl updated url
     */
    public void webViewDidFinishLoad(WebView pWebView, String pUrl) {

    }

    /**
     * Called in order to allow child classes to handle a url before it is processed by onWebViewFormSubmit()
     * @param pWebView webView that was loaded.
     * @param pUrl link that was clicked.
     * @return boolean that indicates if the request should be stoped in onWebViewFormSubmit()
     */
    public boolean shouldOverrideUrlLoading(WebView pWebView, String pUrl) {
        return false;
    }

    protected class CWebViewClientDelegate extends WebViewClient {
        private CEmbeddedWebView m_pParent;

        CWebViewClientDelegate()
        {
            super();
            m_pParent = CEmbeddedWebView.this;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView pWebView, String pUrl) {
            return onWebViewFormSubmit(pWebView, pUrl);
        }

        @Override
        public void onPageFinished(WebView pWebView, String pUrl) {
            try {
                CWhereBusApp.webViewDidFinishLoad(pWebView);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            //let call the overridable event lets initiated and continue the flow
            m_pParent.webViewDidFinishLoad(pWebView, pUrl);
            if (CWhereBusApp.DebugMode())
                Log.d(TAG, "Finished Loading url: " + pUrl);
        }

        @Override
        public void onReceivedError (WebView pWebView, int errorCode, String description, String failingUrl) {
            try {
                CWhereBusApp.webViewDidFailWithError(pWebView, errorCode, description, failingUrl);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    public boolean onWebViewFormSubmit(WebView pWebView, String pUrl) {

        boolean bShouldOverrideUrlLoading =  shouldOverrideUrlLoading(pWebView, pUrl);
        if (bShouldOverrideUrlLoading) {
            //it was already handled by shouldOverrideUrlLoading override - just ending
            return true;
        }
        //if we are here - it is regular web-app request - let's process it
        URI pURI;
        try {
            pURI = new URI(pUrl);
        } catch (Exception e) {

            return true;
        }
        String scheme = pURI.getScheme();
        if (scheme.compareToIgnoreCase("httptrailcorder") == 0) {
            //we need to process it - this protocol is recognized by WhereBus apps
            //let's wrap it all relevant parameters up in the dictionary so it can be processed by requested handlers
            CDictionary pWhereBusRequest = CDictionary.dictionaryWithURL(pUrl);
            try {
                pWhereBusRequest.put("D16", pUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //let's collect info from server-request to update local site visiting instance variables
            m_bCanGoBack = pWhereBusRequest.optInt("canGoBack", 0) != 0;

            if (pWhereBusRequest.optString("serverDeviceID", "").length() > 0) {
                CWhereBusApp.setServerDeviceID(pWhereBusRequest.optString("serverDeviceID", ""));
                //now updating webView's user agent with new serverDeviceID
                //only when it differs from the current one
                if (!CWhereBusApp.buildUserAgentString(m_pInitialUserAgentString).equals(m_pWebView.getSettings().getUserAgentString())) {
                    m_pWebView.getSettings().setUserAgentString(CWhereBusApp.buildUserAgentString(m_pInitialUserAgentString));
                }
            }

            //updating GPS update interval as defined by server
            CWhereBusApp.setGlobalLocationUpdateTime(pWhereBusRequest.optDouble("locationUpdateTimer", 5.0));

            //saving last request and executing it
            m_pLastBrowserRequestDict = pWhereBusRequest;
            m_pLastBrowserRequest = pURI.getHost();
            try {
                pWhereBusRequest.put("__browserRequest__", pURI.getHost());
                executeLastBrowserRequest();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void showProcessingView(boolean pbShow) {

    }

    public void executeLastBrowserRequest() throws JSONException {
        if (m_pLastBrowserRequest.compareTo("showRoute") == 0) {
            onShowRouteOnMap(m_pLastBrowserRequestDict);
        } else if (m_pLastBrowserRequest.compareTo("FIXMsgRequest") == 0) {
            onFIXMsgRequest(m_pLastBrowserRequestDict);
        }
    }

    protected void showStationsMap() {

    }

    protected void onShowRouteOnMap(CDictionary pWhereBusRequest) throws JSONException {


    }

    protected void onReloadWebView() {

    }

    private void onFIXMsgRequest(CDictionary pWhereBusRequest) {

    }

    public void clearCache() {
    }

    protected void onResume() {

        m_bVisible = true;
        m_bGoingBack = false;
        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "onResume(base)");
        if (!m_bObserverAdded) {
            m_pNotificationsHandler = new CBaseNotificationRunnable();
            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.webViewFormSubmit, m_pNotificationsHandler);
            m_bObserverAdded = true;
        }
    }

    protected void onPause() {

        m_bVisible = false;
        if (m_bObserverAdded) {
            CNotificationCenter.removeObserver(m_pNotificationsHandler);
            m_bObserverAdded = false;
        }
    }

    protected void onStop() {

        m_bVisible = false;
        if (m_bObserverAdded) {
            CNotificationCenter.removeObserver(m_pNotificationsHandler);
            m_bObserverAdded = false;
        }
    }

    protected void onDestroy() {

        m_pJavascriptInterface = null;
        m_pWebView.setWebChromeClient(null);
        m_pWebView.setWebViewClient(null);
        m_pWebView = null;
        CNotificationCenter.removeObserver(m_pNotificationsHandler);
    }

    //---------------------------------------------------------------------------------------------

    public void onServerRequestFailed(CServerFE pServerHandler, CDictionary response) {

    }

    public void onServerResponse(CServerFE pServerHandler, CDictionary response, CTrailcorderFIX.Cmessage_Base pMessage_Base) {

    }


    class CBaseNotificationRunnable extends CNotificationCenter.CNotificationRunnable {
        public void run() {
            CNotificationCenter.CNotification pNotification = getNextNotification();

            while(pNotification != null) {
                try {
                    switch (pNotification.getMsgCode()) {
                        case webViewFormSubmit:
                            onWebViewFormSubmit(m_pWebView, pNotification.getData().toString());
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pNotification = getNextNotification();
            }
        }
    }
}
