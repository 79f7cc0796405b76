package il.co.ralvirex.WhereBus.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.Camera.CCameraActivity;
import il.co.ralvirex.WhereBus.general.Camera.CCameraActivityTest;
import il.co.ralvirex.util.CRalvirexBillingImpl;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The in-app web page viewer and the links it answers, with the QR-reader entry of the route search. */
@RunWith(RobolectricTestRunner.class)
public class CEfobusAboutActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    @Test
    public void routeSearchQRButtonShowsTheReaderPageWhoseLinkOpensTheCameraOnQRCodes() throws Exception {
        // the home screen fetches the server's settings, among them the reader page's address
        Activity pMain = m_pHost.launchMainActivity();
        ((TabLayout) pMain.findViewById(R.id.main_tabs)).getTabAt(2).select();
        // Selecting the tab builds its content later, so the test waits for the route-search
        // button before clicking it.
        CStandInHost.waitFor(() -> pMain.findViewById(R.id.search_a_route_btn) != null);
        pMain.findViewById(R.id.search_a_route_btn).performClick();
        // The QR button exists only once the route search has opened, so its appearance is waited
        // for and asserted.
        assertTrue(CStandInHost.waitFor(() -> pMain.findViewById(R.id.qr_code_btn) != null));
        pMain.findViewById(R.id.qr_code_btn).performClick();
        // The QR button opens the viewer with an explicit component intent, not with a link.
        Intent pPage = shadowOf(pMain).getNextStartedActivity();
        assertEquals(CEfobusAboutActivity.class.getName(), pPage.getComponent().getClassName());

        ActivityController<CEfobusAboutActivity> pController = Robolectric.buildActivity(CEfobusAboutActivity.class, pPage).setup();
        CEfobusAboutActivity pViewer = pController.get();
        WebView pWebView = pViewer.findViewById(R.id.mainWebView);
        String sPage = shadowOf(pWebView).getLastLoadedUrl();
        // The viewer loads the stored QRCodeReaderURL with ".html" replaced by "-Android.html";
        // for example, ".../reader.html" becomes ".../reader-Android.html". replace changes every
        // occurrence, not just the last.
        assertEquals(CWhereBusApp.localStorageGetItem("QRCodeReaderURL").replace(".html", "-Android.html"), sPage);
        assertTrue(pWebView.getSettings().getJavaScriptEnabled());
        assertTrue(pWebView.getSettings().getDomStorageEnabled());
        // The user-agent string must contain the "WhereBus-A-" marker, and JavaScript and DOM
        // storage must both be enabled.
        assertTrue(pWebView.getSettings().getUserAgentString().contains("WhereBus-A-"));

        // the page's link (efobus://QRScan/) comes back to the viewer
        String sHtml;
        // The page is read from the same address the WebView loaded, so the test uses the real
        // link the page offers rather than a fixed one.
        try (InputStream pIn = new URL(sPage).openStream()) {
            sHtml = new String(pIn.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher pLink = Pattern.compile("href=\"(efobus://[^\"]*)\"").matcher(sHtml);
        assertTrue(sHtml, pLink.find());
        // newIntent hands the link to the already-running viewer. The viewer must then start
        // CCameraActivity with textTypeToScanKey 3 and finish itself.
        pController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(pLink.group(1))));
        Intent pCamera = shadowOf(pViewer).getNextStartedActivity();
        assertEquals(CCameraActivity.class.getName(), pCamera.getComponent().getClassName());
        assertEquals(3, pCamera.getIntExtra("textTypeToScanKey", 0));
        assertTrue(pViewer.isFinishing());
    }

    @Test
    public void qrScanLinkFromAnotherAppReachesTheViewerByItsFilterAndOpensTheCamera() {
        // Adding the BROWSABLE category makes resolution go through the manifest's intent filter,
        // the same way a link from a browser would.
        Intent pLink = new Intent(Intent.ACTION_VIEW, Uri.parse("efobus://QRScan/")).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo pFound = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pLink, 0).activityInfo;
        assertEquals(CEfobusAboutActivity.class.getName(), pFound.name);
        // setClassName makes the intent explicit with the resolved component, so buildActivity
        // launches exactly what the filter chose.
        CEfobusAboutActivity pViewer = Robolectric.buildActivity(CEfobusAboutActivity.class, pLink.setClassName(pFound.packageName, pFound.name)).setup().get();
        // The link is handled during setup, so the camera intent is already there without waiting.
        Intent pCamera = shadowOf(pViewer).getNextStartedActivity();
        assertEquals(CCameraActivity.class.getName(), pCamera.getComponent().getClassName());
        assertEquals(3, pCamera.getIntExtra("textTypeToScanKey", 0));
    }

    @Test
    public void busStopLocationLinkScansTheSignOfAStopNearTheDeviceAndReportsIt() throws Exception {
        CEfobusAboutActivity pViewer = Robolectric.buildActivity(CEfobusAboutActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("efobus://update/busStopLocation"))).setup().get();
        // the stops within 150 m of the device: Central Terminal only
        assertTrue(CStandInHost.waitFor(() -> shadowOf(pViewer).peekNextStartedActivityForResult() != null));
        // The lookup of nearby stops finishes asynchronously, hence the wait above; the camera is
        // started for a result, so its reply returns to the viewer.
        Intent pScan = shadowOf(pViewer).getNextStartedActivityForResult().intent;
        assertEquals(CCameraActivity.class.getName(), pScan.getComponent().getClassName());
        // Mode 2 is used here, against mode 3 for QR links, and the single nearby stop is passed
        // as "|21001|".
        assertEquals(2, pScan.getIntExtra("textTypeToScanKey", 0));
        assertEquals("|21001|", pScan.getStringExtra("textTypeToScanStopsList"));

        // the camera reads a sign: another stop's number is passed over, this one's is returned
        CCameraActivity pCamera = CCameraActivityTest.openCameraAllowed(pScan);
        CCameraActivityTest.recognize(pCamera, CCameraActivityTest.text("21002"));
        assertFalse(pCamera.isFinishing());
        // "Stop:21001" is still accepted, so text around the number does not block a match; the
        // camera then finishes with RESULT_OK.
        CCameraActivityTest.recognize(pCamera, CCameraActivityTest.text("Stop:21001"));
        assertTrue(pCamera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pCamera).getResultCode());

        // The camera's result is delivered under the same request intent; the viewer then shows
        // bus_stop_location_updated formatted with 21001 and finishes.
        shadowOf(pViewer).receiveResult(pScan, Activity.RESULT_OK, shadowOf(pCamera).getResultIntent());
        assertEquals(String.format(pViewer.getString(R.string.bus_stop_location_updated), "21001"), ShadowToast.getTextOfLatestToast());
        assertTrue(pViewer.isFinishing());
    }

    @Test
    public void busStopLocationLinkWithShowSettingOpensTheAppsSystemSettings() {
        CEfobusAboutActivity pViewer = Robolectric.buildActivity(CEfobusAboutActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("efobus://update/busStopLocation?showSetting=1"))).setup().get();
        // With showSetting=1 the scan is skipped, and the app-details settings page for the
        // package is started instead.
        Intent pSettings = shadowOf(pViewer).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pSettings.getAction());
        assertEquals("package:il.co.ralvirex.WhereBus", pSettings.getDataString());
    }

    @Test
    public void purchaseLinkBuysNothingHere() {
        // The link names a product, a plan and a referer code, yet the viewer just finishes: it
        // starts no activity and leaves driver mode off.
        CEfobusAboutActivity pViewer = Robolectric.buildActivity(CEfobusAboutActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("efobus://buy/inAppProduct?product=driver_mode_monthly&basePlan=monthly&refererCode=D123"))).setup().get();
        assertTrue(pViewer.isFinishing());
        assertNull(shadowOf(pViewer).getNextStartedActivity());
        assertFalse(CRalvirexBillingImpl.isDriverModeEnabled());
    }
}
