/*
 * Drives the camera screen's recognition path without frames. openCameraAllowed grants the camera
 * permission, initializes ML Kit, builds CCameraActivity and waits for its imageProcessor.
 * recognize then calls that processor's onSuccess by reflection with a Text or with a list of
 * Barcodes; the plate tests open with textTypeToScanKey 1 and the QR tests with 3. Each test
 * checks the toast, whether the screen finishes, and the extras of any started CRouteInfoActivity.
 * Helpers build the ML Kit result objects and derive a bus's plate from the server's trip history.
 */
package il.co.ralvirex.WhereBus.general.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.text.Text;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The camera screen. The camera stand-in gives no frames, so each test hands the screen's own recognizer what ML
 * Kit reports for a frame (a Text or Barcodes) and follows what the screen does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class CCameraActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    /**
     * Set by openCamera at the start of each test.
     */
    private CCameraActivity m_pActivity;

    @Test
    public void aRecognizedPlateOfABusOnTheRoadOpensItsRouteInDriverMode() throws Exception {
        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBus = CStandInHost.busOnTheRoad();
        openCamera(new Intent().putExtra("textTypeToScanKey", 1));
        recognize(text(plateOf(pBus)));
        // The toast must contain the plate without dashes, so a plate "012-03-004" has to appear
        // as "01203004".
        assertTrue(ShadowToast.getTextOfLatestToast().contains(plateOf(pBus).replace("-", "")));

        // The route intent is checked only once the screen is finishing, after the plate lookup
        // has answered.
        assertTrue(CStandInHost.waitFor(m_pActivity::isFinishing));
        Intent pRoute = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pRoute.getComponent().getClassName());
        assertEquals((long) pBus.getRouteID(), pRoute.getLongExtra("routeID", 0));
        assertEquals(pBus.getVehicleRef(), pRoute.getStringExtra("vehicleRef"));
        assertTrue(pRoute.getBooleanExtra("autoStartDriverMode", false));
        assertTrue(pRoute.getBooleanExtra("autoStartByVehicleRef", false));
        // Driver mode carries the bus's aimed departure time in epoch milliseconds.
        assertEquals(pBus.getAimedDepartureTime().getTime(), pRoute.getLongExtra("driverModeVehicleDepartureTime", 0));
    }

    @Test
    public void aPlateOfNoBusOnTheRoadKeepsTheCameraScanning() throws Exception {
        openCamera(new Intent().putExtra("textTypeToScanKey", 1));
        recognize(text("999-99-999"));
        // An unknown plate gives nothing to finish on, so the test waits for the pending-request
        // flag to clear, then checks the screen stays open and started nothing.
        assertTrue(CStandInHost.waitFor(() -> !(Boolean) ReflectionHelpers.getField(m_pActivity, "m_bRequestToServerPending")));
        assertFalse(m_pActivity.isFinishing());
        assertNull(shadowOf(m_pActivity).getNextStartedActivity());
    }

    @Test
    public void aBusQRCodeOpensTheRouteTheBusServes() throws Exception {
        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBus = CStandInHost.busOnTheRoad();
        openCamera(new Intent().putExtra("textTypeToScanKey", 3));
        recognize(Collections.singletonList(qrCode("bus:" + pBus.getVehicleRef())));

        assertTrue(CStandInHost.waitFor(m_pActivity::isFinishing));
        Intent pRoute = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CRouteInfoActivity.class.getName(), pRoute.getComponent().getClassName());
        assertEquals((long) pBus.getRouteID(), pRoute.getLongExtra("routeID", 0));
        assertEquals(pBus.getVehicleRef(), pRoute.getStringExtra("vehicleRef"));
        // Opened from a plain QR scan, the route screen gets no driver-mode extras.
        assertFalse(pRoute.hasExtra("autoStartDriverMode"));
    }

    @Test
    public void aQRCodeScannedFromTheRouteScreenOnlyConfirmsTheRegistration() throws Exception {
        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBus = CStandInHost.busOnTheRoad();
        // With alreadyInRouteInfo and a vehicle given as extras, a QR text that is not a "bus:"
        // reference ends in a registration toast and a finished screen, with no route screen
        // started.
        openCamera(new Intent().putExtra("textTypeToScanKey", 3).putExtra("alreadyInRouteInfo", true).putExtra("vehicleRefForQRScan", pBus.getVehicleRef()));
        recognize(Collections.singletonList(qrCode("ticket-42")));

        assertTrue(CStandInHost.waitFor(m_pActivity::isFinishing));
        assertNull(shadowOf(m_pActivity).getNextStartedActivity());
        assertEquals(m_pActivity.getString(il.co.ralvirex.WhereBus.R.string.bar_code_reader_registration_completed_successfuly), ShadowToast.getTextOfLatestToast());
    }

    private void openCamera(Intent pIntent) throws InterruptedException {
        m_pActivity = openCameraAllowed(pIntent);
    }

    private void recognize(Object pResults) {
        recognize(m_pActivity, pResults);
    }

    /** The camera screen opened with pIntent, the camera permitted; once its recognizer is ready. */
    public static CCameraActivity openCameraAllowed(Intent pIntent) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // what ML Kit's content provider does when the app starts (once per process: Robolectric keeps it between tests)
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        CCameraActivity pActivity = Robolectric.buildActivity(CCameraActivity.class, pIntent).setup().get();
        // imageProcessor may still be null right after setup, and recognize would then call
        // onSuccess on null, so the test waits until it is set.
        assertTrue(CStandInHost.waitFor(() -> ReflectionHelpers.getField(pActivity, "imageProcessor") != null));
        return pActivity;
    }

    /** Hands the screen's recognizer what ML Kit found in a frame, as CVisionProcessorBase does on success. */
    public static void recognize(CCameraActivity pActivity, Object pResults) {
        Object pProcessor = ReflectionHelpers.getField(pActivity, "imageProcessor");
        // The onSuccess overload is chosen by declared type: Text.class for a Text and List.class
        // for anything else, with a null overlay.
        ReflectionHelpers.callInstanceMethod(pProcessor, "onSuccess", ClassParameter.from(pResults instanceof Text ? Text.class : List.class, pResults),
                ClassParameter.from(CGraphicOverlay.class, null));
    }

    /** What the text recognizer reports for a frame showing sText: one block, one line, one element. */
    public static Text text(String sText) {
        // Builds the result from the bottom up, so the element, line, block and whole text all
        // report sText; "und" is the undetermined language tag, and the empty Rect and corner
        // lists carry no geometry.
        Text.Element pElement = new Text.Element(sText, new Rect(), Collections.emptyList(), "und", null, 0f, 1f, Collections.emptyList());
        Text.Line pLine = new Text.Line(sText, new Rect(), Collections.emptyList(), "und", null, Collections.singletonList(pElement), 0f, 1f);
        Text.TextBlock pBlock = new Text.TextBlock(sText, new Rect(), Collections.emptyList(), "und", null, Collections.singletonList(pLine));
        return new Text(sText, Collections.singletonList(pBlock));
    }

    /** What the barcode scanner reports for a QR code holding sValue. */
    private static Barcode qrCode(String sValue) {
        // A dynamic proxy stands in for BarcodeSource; it answers only the format, value type, raw
        // value and display value, and returns null for every other method.
        return new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[] { BarcodeSource.class },
                (pProxy, pMethod, pArgs) -> {
                    switch (pMethod.getName()) {
                        case "getFormat": return Barcode.FORMAT_QR_CODE;
                        case "getValueType": return Barcode.TYPE_TEXT;
                        case "getRawValue": case "getDisplayValue": return sValue;
                        default: return null;
                    }
                }));
    }

    /**
     * The plate of that bus as the stand-in's network describes its buses: RRR-CC-NNN, route ID, company ID and the trip's
     * number in its day, which the first stop's trips of that day give.
     */
    private static String plateOf(CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBus) throws InterruptedException {
        Calendar pDay = Calendar.getInstance();
        pDay.setTimeInMillis(pBus.getAimedDepartureTime().getTime());
        CTrailcorderFIX.Cmessage_GetStationNextBusHistoryRequest pRequest = new CTrailcorderFIX.Cmessage_GetStationNextBusHistoryRequest();
        pRequest.setRouteID(pBus.getRouteID());
        // The first station is asked for as routeID*100+1, so route 7 gives station 701.
        pRequest.setRouteStationID(pBus.getRouteID() * 100 + 1);
        // Calendar months count from 0, hence the +1; the day of the departure becomes a yyyymmdd
        // integer, such as 20000305 for month 3, day 5 of year 2000.
        pRequest.setStopTimesDate(pDay.get(Calendar.YEAR) * 10000 + (pDay.get(Calendar.MONTH) + 1) * 100 + pDay.get(Calendar.DAY_OF_MONTH));
        CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals[] pTrips =
                ((CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse) CStandInHost.ask(pRequest)).getArrivals();
        int nTrip = 0;
        // nTrip ends as the zero-based index of the first arrival whose vehicle reference matches
        // this bus.
        while (!pTrips[nTrip].getVehicleRef().equals(pBus.getVehicleRef()))
            nTrip++;
        // Route ID mod 1000 is printed as three digits, company ID mod 100 as two and the
        // one-based trip number as three; route 1234, company 5 and the third trip give
        // "234-05-003".
        return String.format(Locale.US, "%03d-%02d-%03d", pBus.getRouteID() % 1000, pBus.getCompanyID() % 100, nTrip + 1);
    }
}
