/*
 * Runs a CameraX preview and an image-analysis stream that feeds each frame to either an ML Kit
 * Latin text recognizer or a barcode scanner, chosen from the scan type in the launching intent.
 * Detected licence plates and vehicle QR codes are throttled and then sent to the server as a
 * route-ID request; the reply either opens the route info screen or ends the activity. Detected
 * stop IDs or keyword sets skip the server and go back to the caller as an activity result.
 * onCreate must read the intent before it picks the model, and binding needs both the camera
 * provider and the camera permission. Both detection paths share one pending-request flag and one
 * growing retry delay.
 */
package il.co.ralvirex.WhereBus.general.Camera;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.Camera.BarcodeScanner.BarcodeScannerProcessor;
import il.co.ralvirex.WhereBus.general.Camera.TextDetector.CTextRecognitionProcessor;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBLocationManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * One scan session that finishes itself once a result is returned, a route is opened or reported,
 * or a QR request fails.
 */
public class CCameraActivity extends AppCompatActivity {
  private static final String TAG = "Camera Activity";
  /**
   * selectedModel must equal one of these two names, or bindAnalysisUseCase fails to create a
   * processor and never binds analysis.
   */
  private static final String BARCODE_SCANNING = "Barcode Scanning";
  private static final String TEXT_RECOGNITION_LATIN = "Text Recognition Latin";
  private static final int PERMISSION_REQUESTS = 1;

  private static final String STATE_SELECTED_MODEL = "selected_model";

  private PreviewView previewView;
  private CGraphicOverlay graphicOverlay;

  private String selectedModel = TEXT_RECOGNITION_LATIN;
  private int lensFacing = CameraSelector.LENS_FACING_BACK;
  private CameraSelector cameraSelector;
  private ProcessCameraProvider cameraProvider;
  private Preview previewUseCase;
  private ImageAnalysis analysisUseCase;
  private IVisionImageProcessor imageProcessor;
  /**
   * Set true on each analysis bind so that only the first frame afterwards pushes the frame size
   * to the overlay.
   */
  private boolean needUpdateGraphicOverlayImageSourceInfo;
  /**
   * Time of the last accepted plate reading; together with m_RetriesDelaySeconds it decides when
   * the next reading may be sent.
   */
  private Date m_pLastLicensePlateNumberQueryTime;
  private Date m_pLastQRCodeQueryTime;
  /**
   * Zoom ratio applied to the preview camera on every bind; it comes from the intent and defaults
   * to 2.0.
   */
  private float m_MaxZoom;
  private String m_pVehicleRefForQRCode;
  private boolean m_bInRouteInfo;
  /**
   * Set when a route-ID request goes out and cleared on failures or on a reply without a route;
   * while it is set, every detection on either path is dropped.
   */
  private boolean m_bRequestToServerPending = false;
  /**
   * Grows by one second per sent request, up to 20, and is never lowered here. After three
   * requests it is 3, so the next detection must arrive more than 3 seconds after the last
   * accepted one.
   */
  private int m_RetriesDelaySeconds = 0;
  private int m_TextTypeToScan = ConstAndGlobals.TEXT_TYPE_TO_SCAN_LICENSE_PLATE_NUMBER;
  /**
   * IDs must be wrapped in pipes, such as "|100|205|", because matching searches for "|id|"; an
   * empty string means any stop is accepted.
   */
  private String m_pNearByStopsGTFSIDs;
  private CharSequence[] m_pMandatoryKeywords;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restores the model across recreation, though the scan type read below can still override it.
    if (savedInstanceState != null) {
      selectedModel = savedInstanceState.getString(STATE_SELECTED_MODEL, TEXT_RECOGNITION_LATIN);
    }
    cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

    setContentView(R.layout.activity_camera);
    previewView = findViewById(R.id.preview_view);
    if (previewView == null) {
      Log.d(TAG, "previewView is null");
    }
    graphicOverlay = findViewById(R.id.graphic_overlay);
    if (graphicOverlay == null) {
      Log.d(TAG, "graphicOverlay is null");
    }

    // Must run before the model check and before any bind, since it sets m_TextTypeToScan and
    // m_MaxZoom.
    handleIntent(getIntent());

    // Text types 3 and 4 are read with the barcode scanner.
    if (m_TextTypeToScan == ConstAndGlobals.TEXT_TYPE_TO_SCAN_VEHICLE_QR_CODE ||
        m_TextTypeToScan == ConstAndGlobals.TEXT_TYPE_TO_SCAN_VEHICLE_QR_CODE_FOR_DRIVERS)
      selectedModel = BARCODE_SCANNING;

    // The provider arrives asynchronously from the shared view model. If the permission is already
    // granted, binding happens here; otherwise the permission callback binds later. Either order
    // ends with use cases bound once both the provider and the permission are present.
    new ViewModelProvider(
        this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
        .get(CViewModel.class)
        .getProcessCameraProvider()
        .observe(
            this,
            provider -> {
              cameraProvider = provider;
              if (cameraPermissionsGranted()) {
                bindAllCameraUseCases();
              }
            });

    // A denial reaches the launcher callback, which finishes the activity.
    if (!cameraPermissionsGranted()) {
      getRuntimePermission();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases the detector held by the current processor.
    if (imageProcessor != null) {
      imageProcessor.stop();
    }
  }

  private boolean cameraPermissionsGranted() {
    return isPermissionGranted(this, Manifest.permission.CAMERA);
    }

  /**
   * Registered as a field initializer so that it exists before the activity starts, as the
   * Activity Result API requires; a grant binds the camera and a denial closes the screen.
   */
  private ActivityResultLauncher<String> requestPermissionLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(),  isGranted -> {
    if (isGranted) {
      bindAllCameraUseCases();
    } else {
      finish();
    }
  });

  private void getRuntimePermission() {
    requestPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

  private static boolean isPermissionGranted(Context context, String permission) {
    if (ContextCompat.checkSelfPermission(context, permission)
        == PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Permission granted: " + permission);
      return true;
    }
    Log.i(TAG, "Permission NOT granted: " + permission);
    return false;
  }

  private void bindAllCameraUseCases() {
    // Does nothing until the provider has arrived; the observer in onCreate calls this again when
    // it does.
    if (cameraProvider != null) {
      // Unbind all use cases before re-binding any of them.
      cameraProvider.unbindAll();
      bindPreviewUseCase();
      bindAnalysisUseCase();
    }
  }

  private void bindPreviewUseCase() {
    // When the live viewport preference is off, no preview is bound but analysis still runs.
    if (!CPreferencesUtil.isCameraLiveViewportEnabled(this)) {
      return;
    }
    if (cameraProvider == null) {
      return;
    }
    if (previewUseCase != null) {
      cameraProvider.unbind(previewUseCase);
    }

    Preview.Builder builder = new Preview.Builder();
    Size targetResolution =
            CPreferencesUtil.getCameraXTargetResolution(this, lensFacing);
    // A null resolution leaves the size choice to CameraX.
    if (targetResolution != null) {
      builder.setTargetResolution(targetResolution);
    }
    previewUseCase = builder.build();
    previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
    // Zoom is set on the camera returned by this bind, so each rebind reapplies m_MaxZoom.
    Camera c = cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase);
    c.getCameraControl().setZoomRatio(m_MaxZoom);
  }

  private void bindAnalysisUseCase() {
    if (cameraProvider == null) {
      return;
    }
    if (analysisUseCase != null) {
      cameraProvider.unbind(analysisUseCase);
    }
    // The old processor is stopped before it is replaced so that two detectors never run at once.
    if (imageProcessor != null) {
      imageProcessor.stop();
    }

    try {
      switch (selectedModel) {
        case BARCODE_SCANNING:
          imageProcessor = new BarcodeScannerProcessor(this,
          new BarcodeScannerProcessor.IVehicleQRCodeListener() {
            @Override
            public void onVehicleQRCodeDetected(String qrCode) {
              Date newTime = new Date();
              // Check if enough time elapsed between the last good reading and the new one.
              // delay before trying again.
              if (m_pLastQRCodeQueryTime == null || newTime.getTime() > m_pLastQRCodeQueryTime.getTime() + (m_RetriesDelaySeconds * 1000)) {
                if (!m_bRequestToServerPending) {
                  // Increase the time between query retries (capped at 20 seconds)
                  m_RetriesDelaySeconds = Math.min(m_RetriesDelaySeconds + 1, 20);
                  m_bRequestToServerPending = true;
                  m_pLastQRCodeQueryTime = newTime;
                  // The pending flag stays set until the server reply or failure handler clears
                  // it.
                  onNewQRCode(qrCode);
                } // !m_bRequestToServerPending
              } // Time to check again
            }
            });
          break;
        case TEXT_RECOGNITION_LATIN:
          Log.i(TAG, "Using on-device Text recognition Processor for Latin.");
          // The processor receives the scan type and mandatory keywords and reports back through
          // the three callbacks below.
          imageProcessor =
              new CTextRecognitionProcessor(
                  m_TextTypeToScan,
                  m_pMandatoryKeywords,
                  this,
                  new TextRecognizerOptions.Builder().build(),
                  new CTextRecognitionProcessor.ILicensePlateNumberListener() {
                    @Override
                    public void onLicensePlateNumberDetected(String number) {
                      Date newTime = new Date();
                      // Check if enough time elapsed between the last good reading and the new one.
                      // delay before trying again.

                      if (m_pLastLicensePlateNumberQueryTime == null || newTime.getTime() > m_pLastLicensePlateNumberQueryTime.getTime() + (m_RetriesDelaySeconds * 1000)) {
                        if (!m_bRequestToServerPending) {
                          // Increase the time between query retries (capped at 20 seconds)
                          m_RetriesDelaySeconds = Math.min(m_RetriesDelaySeconds + 1, 20);

                          m_bRequestToServerPending = true;
                          m_pLastLicensePlateNumberQueryTime = newTime;
                          Toast.makeText(
                                CCameraActivity.this,
                                String.format(
                                        Locale.US,
                                        getString(R.string.driver_mode_validating_license_plate_number),
                                        number
                                        ),
                                Toast.LENGTH_LONG
                            ).show();

                          onNewLicensePlateNumber(number);
                        }
                      }
                    }

                    @Override
                    public boolean onBusStopGTFSIDDetected(String number) {
                      // A true return means a result was delivered and the activity is finishing.
                      return CCameraActivity.this.onBusStopGTFSIDDetected(number);
                    }

                    @Override
                    public boolean onSpecificKeywordsFound(CDictionary keywordsFound) {
                      return CCameraActivity.this.onSpecificKeywordsFound(keywordsFound);
                    }
                  });
          break;
        default:
          // Caught below, like any processor construction failure.
          throw new IllegalStateException("Invalid model name");
      }
    } catch (Exception e) {
      Log.e(TAG, "Can not create image processor: " + selectedModel, e);
      Toast.makeText(
              getApplicationContext(),
              "Can not create image processor: " + e.getLocalizedMessage(),
              Toast.LENGTH_LONG)
          .show();
      // Returns before analysis is bound, so the screen shows only the preview and nothing is
      // scanned.
      return;
    }

    ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
    Size targetResolution =
            CPreferencesUtil.getCameraXTargetResolution(this, lensFacing);
    if (targetResolution != null) {
      builder.setTargetResolution(targetResolution);
    }
    analysisUseCase = builder.build();

    needUpdateGraphicOverlayImageSourceInfo = true;
    // The analyzer runs on the main executor, so it reads and writes the flags and overlay on the
    // UI thread.
    analysisUseCase.setAnalyzer(
        ContextCompat.getMainExecutor(this),
        imageProxy -> {
          // With a rotation of 90 or 270 degrees, width and height are swapped: a 640x480 frame
          // rotated by 90 gives the overlay 480x640. A front lens also marks the image as flipped.
          if (needUpdateGraphicOverlayImageSourceInfo) {
            boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            if (rotationDegrees == 0 || rotationDegrees == 180) {
              graphicOverlay.setImageSourceInfo(
                  imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
            } else {
              graphicOverlay.setImageSourceInfo(
                  imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
            }
            needUpdateGraphicOverlayImageSourceInfo = false;
          }
          try {
            // Processing errors only log and toast; the stream keeps delivering frames.
            imageProcessor.processImageProxy(imageProxy, graphicOverlay);
          } catch (MlKitException e) {
            Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                .show();
          }
        });

    cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, analysisUseCase);
  }

  /**
   * The keyword dictionary goes back under the same key the caller used for the keyword input; a
   * null dictionary means nothing was found and scanning continues.
   */
  private boolean onSpecificKeywordsFound(CDictionary keywordsFound) {
    if (keywordsFound != null) {
      // We found some specific keywords to return.
      Intent intent = new Intent();
      intent.putExtra("text_type_to_scan_specific_keywords_key", keywordsFound.toString()); // Serialized as a string.
      setResult(RESULT_OK, intent);
      finish();
      return true;
    }
    return false;
  }

  private void onNewQRCode(String qrCode) {
    // Save the QR Code in the central "cache".
    CWhereBusApp.setLastQRCodeScanned(qrCode);

    // Builds a route-ID request that carries the QR code, an optional vehicle reference, the
    // location and the caller's identity.
    CTrailcorderFIX.Cmessage_GetRouteIDRequest params = new CTrailcorderFIX.Cmessage_GetRouteIDRequest();
    params.setQRCode(qrCode);
    // Send the vehicleRef as empty if none was given.
    if (m_pVehicleRefForQRCode != null) {
      params.setVehicleRef(m_pVehicleRefForQRCode);
    } else {
      params.setVehicleRef("");
    }
    try {
      // If the location lookup throws, the request is sent without coordinates.
      CLLocation location = EBLocationManager.getInstance().getCurrentLocation(true);
      params.setLatitude(location.getLatitude());
      params.setLongitude(location.getLongitude());
    } catch (Exception ignore) {
    }

    // Check the caller of this activity and send its name if exists.
    try {
      // getCallingActivity is non-null only when the activity was started for a result; otherwise
      // the referrer, if any, identifies the caller.
      ComponentName callingActivity = getCallingActivity();
      if (callingActivity != null) {
        String url = callingActivity.getPackageName() + "." + callingActivity.getClassName();
        params.setCallerAppURL(url);
      } else {
        Uri referrer = getReferrer();
        if (referrer != null) {
          params.setCallerAppURL(referrer.toString());
        }
      }
    } catch (Exception ignore) {
    }

    // In QR mode, any reply that carries no route and any failure shows a toast and ends the
    // activity.
    CServerFEDelegate delegate =
        new CServerFEDelegate() {
          @Override
          public void onServerResponse(
                  CServerFE requestObject,
                  CDictionary userInput,
                  CTrailcorderFIX.Cmessage_Base fixResponse)
              throws JSONException {
            int msgType = fixResponse.header().getMsgType();
            // 1277: get route ID response.
            if (msgType != 1277) {
              m_bRequestToServerPending = false;
              // This is not supposed to happen here! (the cast below would crash the app...).
              showToast(R.string.bar_code_reader_general_failure, Toast.LENGTH_SHORT);
              finish();
            } else {
              // False means the route ID was missing or not positive.
              if (!onGetRouteIDResponse((CTrailcorderFIX.Cmessage_GetRouteIDResponse) fixResponse)) {
                showToast(R.string.bar_code_reader_trip_not_found, Toast.LENGTH_SHORT);
                finish();
              }
            }
          }

          @Override
          public void onServerRequestFailed(
              CServerFE requestObject, CDictionary userInput) {
            m_bRequestToServerPending = false;
            // Tell the user query failed.
            showToast(R.string.bar_code_reader_general_failure, Toast.LENGTH_SHORT);
            finish();
          }
        };
    RemoteData.submitFIXRequest(delegate, params);
  }

  private void showToast(int textId, int duration) {
    Toast.makeText(this, textId, duration).show();
  }

  /**
   * Accepts any stop when the list is empty. With the list "|100|205|", number "205" matches but
   * "20" does not, because the pipes bound the match.
   */
  private boolean onBusStopGTFSIDDetected(String number) {
    // Check against the list of nearby stops if exist in the list.
    if (m_pNearByStopsGTFSIDs == null || m_pNearByStopsGTFSIDs.length() == 0 || m_pNearByStopsGTFSIDs.contains("|" + number + "|")) {
      // We found a stop that looks like the one we are looking for (or that we didn't care about),
      // return it to the activity that called us (and finish).
      Intent intent = new Intent();
      intent.putExtra("stationGTFSID", number);
      setResult(RESULT_OK, intent);
      finish();
      return true;
    }
    return false;
  }

  /**
   * Same request as the QR path but keyed by plate. Failures only clear the pending flag and leave
   * the camera open, so a later reading is retried after the delay.
   */
  private void onNewLicensePlateNumber(String licencePlateNumber) {
    CTrailcorderFIX.Cmessage_GetRouteIDRequest params = new CTrailcorderFIX.Cmessage_GetRouteIDRequest();
    params.setVehicleRef(licencePlateNumber);
    try {
      CLLocation location = EBLocationManager.getInstance().getCurrentLocation(true);
      params.setLatitude(location.getLatitude());
      params.setLongitude(location.getLongitude());
    } catch (Exception ignore) {
    }

    // Check the caller of this activity and send its name if exists.
    try {
      ComponentName callingActivity = getCallingActivity();
      if (callingActivity != null) {
        String url = callingActivity.getPackageName() + "." + callingActivity.getClassName();
        params.setCallerAppURL(url);
      } else {
        Uri referrer = getReferrer();
        if (referrer != null) {
          params.setCallerAppURL(referrer.toString());
        }
      }
    } catch (Exception ignore) {
    }

    CServerFEDelegate delegate =
        new CServerFEDelegate() {
          @Override
          public void onServerResponse(
                  CServerFE requestObject,
                  CDictionary userInput,
                  CTrailcorderFIX.Cmessage_Base fixResponse)
              throws JSONException {
            int msgType = fixResponse.header().getMsgType();
            // 1277: get route ID response.
            if (msgType != 1277) {
              // This is not supposed to happen here! (the cast below would crash the app...).
              m_bRequestToServerPending = false;
              return;
            }
            // The return value is ignored; when no route is found, onGetRouteIDResponse has
            // already cleared the flag, so scanning continues.
            onGetRouteIDResponse((CTrailcorderFIX.Cmessage_GetRouteIDResponse) fixResponse);
          }

          @Override
          public void onServerRequestFailed(
              CServerFE requestObject, CDictionary userInput) {
            m_bRequestToServerPending = false;
          }
        };
    RemoteData.submitFIXRequest(delegate, params);
  }

  /**
   * Returns false and clears the pending flag when the route ID is null or not positive. Otherwise
   * it opens the route screen or shows a toast, then finishes, leaving the flag set.
   */
  private boolean onGetRouteIDResponse(CTrailcorderFIX.Cmessage_GetRouteIDResponse routeIDResponse) {
    if (routeIDResponse.getRouteID() == null || routeIDResponse.getRouteID() <= 0) {
      m_bRequestToServerPending = false;
      return false;
    }

    // Show user a screen with the details of this trip.
    Intent intent = new Intent(this, CRouteInfoActivity.class);
    // When launched from the route info screen, only a toast is shown instead of opening that
    // screen again.
    if (!m_bInRouteInfo) {
      intent.putExtra("routeID", routeIDResponse.getRouteID());
      // Plate scans and driver QR scans start the route screen in driver mode; a plain vehicle QR
      // scan does not.
      if (m_TextTypeToScan == ConstAndGlobals.TEXT_TYPE_TO_SCAN_LICENSE_PLATE_NUMBER || m_TextTypeToScan == ConstAndGlobals.TEXT_TYPE_TO_SCAN_VEHICLE_QR_CODE_FOR_DRIVERS) {
        // Instruct the in-route-info to start in driver mode.
        intent.putExtra("autoStartDriverMode", true);
        intent.putExtra("autoStartByVehicleRef", true);
        if (routeIDResponse.getAimedDepartureTime() != null) {
          intent.putExtra("driverModeVehicleDepartureTime", routeIDResponse.getAimedDepartureTime().getTime());
        }
      }
      intent.putExtra("vehicleRef", routeIDResponse.getVehicleRef());
      // Start route info activity.
      startActivity(intent);
    } else {
      // Already in route info: just show a quick message.
      showToast(R.string.bar_code_reader_registration_completed_successfuly, Toast.LENGTH_SHORT);
    }
    // Runs in both branches, so a found route always closes the camera.
    finish();
    return true;
  }

  private void handleIntent(Intent pIntent)
  {
    super.onNewIntent(pIntent);
    // Defaults: licence plate scan, zoom 2.0, not in route info, and no vehicle reference or
    // keywords.
    m_TextTypeToScan = pIntent.getIntExtra("textTypeToScanKey", ConstAndGlobals.TEXT_TYPE_TO_SCAN_LICENSE_PLATE_NUMBER);
    m_pVehicleRefForQRCode = pIntent.getStringExtra("vehicleRefForQRScan");
    m_bInRouteInfo = pIntent.getBooleanExtra("alreadyInRouteInfo", false);
    m_pNearByStopsGTFSIDs = pIntent.getStringExtra("textTypeToScanStopsList");
    m_MaxZoom = pIntent.getFloatExtra("textTypeToScanMaxZoom", 2.0f);
    m_pMandatoryKeywords = pIntent.getCharSequenceArrayExtra("text_type_to_scan_specific_keywords_key");
    // Normalized to empty, which onBusStopGTFSIDDetected treats as "accept any stop".
    if (m_pNearByStopsGTFSIDs == null) {
      m_pNearByStopsGTFSIDs = "";
    }
  }
}
