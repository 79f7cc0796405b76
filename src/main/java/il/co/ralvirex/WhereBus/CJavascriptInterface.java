/*
 * Exposes native app functions to JavaScript running in a WebView, through methods marked
 * @JavascriptInterface. Each call either forwards a UI request to the delegate, reads or writes
 * app storage and settings through CWhereBusApp, or posts a notification to CNotificationCenter
 * for other parts of the app to handle. Results go back as strings, with booleans as "true" or
 * "false" and missing data as "{}" or an empty string.
 */
package il.co.ralvirex.WhereBus;

import android.util.Log;

import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexApp;

import java.util.Date;

public class CJavascriptInterface {

    /**
     * Implemented by the WebView's host. Its methods are reached from JavaScript calls, which the
     * WebView delivers on a thread other than the UI thread.
     */
    public interface CJavascriptInterfaceDelegate {
        void showProcessingView(boolean shouldShow);
        void enableJavaScript(boolean enable);
        void clearCache();
    }

    private CJavascriptInterfaceDelegate m_pDelegate = null;
    /**
     * Returned as JSON by getActiveRouteInfo; while null, the script gets "{}".
     */
    private CDictionary m_pActiveRouteInfo;
    private Date              		m_pLastCalled = null;

    public CJavascriptInterface(CJavascriptInterfaceDelegate delegate) {
        m_pDelegate = delegate;
    }

    @android.webkit.JavascriptInterface
    public void clearCache() {
        m_pDelegate.clearCache();
    }

    @android.webkit.JavascriptInterface
    public String getCurrentLocation(){
        m_pLastCalled = new Date();
        if (CWhereBusApp.DebugMode()) Log.d("Javascript Interface", "getCurrentLocation");
        CLLocation l = null;
        try {
            l = CWhereBusApp.getLocationHandler(false, false).getCurrentLocation(true, false);
            CWhereBusApp.releaseLocationHandler(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String loc = "{}";
        if (l != null) loc = l.getDictionary().stringValue();
        return loc;
    }

    @android.webkit.JavascriptInterface
    public String getActiveRouteInfo(){
        m_pLastCalled = new Date();
        String info = "{}";
        if (m_pActiveRouteInfo != null) info = m_pActiveRouteInfo.stringValue();
        if (CWhereBusApp.DebugMode()) Log.d("Javascript Interface", "getActiveRouteInfo="+info);
        return info;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @android.webkit.JavascriptInterface
    public void log(String str) {
        if (str == null) str = "";
        if (CWhereBusApp.DebugMode()) {
            // Splits the message into pieces of at most 2000 characters: a 4500-character string
            // logs as 2000, 2000 and 500. An empty or null string logs nothing.
            for (int i = 0; i < str.length(); i += 2000) {
                Log.d("Javascript Interface", "string to log="+str.substring(i, i+((str.length() - i <= 2000) ? str.length() - i : 2000)));
            }
        }
    }

    @android.webkit.JavascriptInterface
    public void logR(String str) {
        if (str == null) str = "";
        for (int i = 0; i < str.length(); i += 2000) {
            Log.d("Javascript Interface", "string to log="+str.substring(i, i+((str.length() - i <= 2000) ? str.length() - i : 2000)));
        }
    }

    @android.webkit.JavascriptInterface
    public void disableJavaScript() {
        m_pDelegate.enableJavaScript(false);
    }

    @android.webkit.JavascriptInterface
    public void enableJavaScript() {
        m_pDelegate.enableJavaScript(true);
    }

    @android.webkit.JavascriptInterface
    public String  isSharingMode() {
        if (CWhereBusApp.DebugMode()) Log.d("Javascript Interface", "enableJavaScript");
        return CWhereBusApp.getSharingMode() ? "true" : "false";
    }


    @android.webkit.JavascriptInterface
    public String isGooglePlayServicesSupported() {
        if (CWhereBusApp.DebugMode()) Log.d("Javascript Interface", "isGooglePlayServicesSupported");
        return CWhereBusApp.isGooglePlayServicesSupported() ? "true" :"false";
    }

    @android.webkit.JavascriptInterface
    public String hideProcessingView() {
        try {
            m_pDelegate.showProcessingView(false);
        } catch (Exception ignored) {

        }
        return "0";
    }

    @android.webkit.JavascriptInterface
    public String getAppVersion() {
        return CWhereBusApp.nativeVersionString();
    }

    @android.webkit.JavascriptInterface
    public void saveLocalStorage(String str) {
        CWhereBusApp.saveLocalStorageRawData(str);
    }

    @android.webkit.JavascriptInterface
    public String getLocalStorage() {
        String str = CWhereBusApp.getLocalStorageRawData();
        return  str != null ? str : "";
    }

    @android.webkit.JavascriptInterface
    public String showProcessingView() {
        try {
            m_pDelegate.showProcessingView(true);
            return "1";
        }
        catch (Exception ignored) {
        }
        return "0";
    }

    /**
     * Ad, NFC and place-picker requests are only enqueued as notifications for other parts of the
     * app. A failure to enqueue is swallowed, so the script gets no sign of it.
     */
    @android.webkit.JavascriptInterface
    public void hideAd() {
        try {
            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.hideAd, true);
        }
        catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void showAd() {
        try {
            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.showAd, true);
        }
        catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String localStorageGetItem(String key) {
        return CWhereBusApp.localStorageGetItem(key);
    }

    @android.webkit.JavascriptInterface
    public void localStorageRemoveItem(String key) {
        CWhereBusApp.localStorageRemoveItem(key);
    }

    @android.webkit.JavascriptInterface
    public void localStorageStoreItem(String key, String value) {
        CWhereBusApp.localStorageStoreItem(key, value);
    }

    @android.webkit.JavascriptInterface
    public String getMultiXServer() {
        String server = CWhereBusApp.getTrailcorderSharingServerURL();
        if (server == null) server = CRalvirexApp.MULTIX_SERVER();
        return server;
    }

    @android.webkit.JavascriptInterface
    public void webViewFormSubmit(String data) {
        try {
            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.webViewFormSubmit, data, false);
        }
        catch (Exception ignored) {

        }
    }

    @android.webkit.JavascriptInterface
    public void enableNFCRequest() {
        try {
            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.enableNFCRequest, true);
        }
        catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void disableNFCRequest() {
        try {
            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.disableNFCRequest, true);
        }
        catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void showPlacePicker() {
        try {
            CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.showPlacePicker, true);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Always reports support.
     */
    @android.webkit.JavascriptInterface
    public String isSpixeSupported() {
        return "true";
    }
}
