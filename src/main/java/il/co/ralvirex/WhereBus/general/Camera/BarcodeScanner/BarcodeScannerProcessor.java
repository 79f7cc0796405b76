package il.co.ralvirex.WhereBus.general.Camera.BarcodeScanner;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import il.co.ralvirex.WhereBus.general.Camera.CGraphicOverlay;
import il.co.ralvirex.WhereBus.general.Camera.CVisionProcessorBase;

import java.util.List;

/** Reads QR codes in camera frames and reports the first one that has a value. */
public class BarcodeScannerProcessor extends CVisionProcessorBase<List<Barcode>> {

    private static final String TAG = "BarcodeProcessor";

    private final BarcodeScanner m_pBarcodeScanner;
    private final IVehicleQRCodeListener m_pListener;

    public BarcodeScannerProcessor(Context context, IVehicleQRCodeListener pListener) {
        super(context);
        m_pBarcodeScanner = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        m_pListener = pListener;
    }

    @Override
    public void stop() {
        super.stop();
        m_pBarcodeScanner.close();
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        return m_pBarcodeScanner.process(image);
    }

    @Override
    protected void onSuccess(List<Barcode> barcodes, CGraphicOverlay graphicOverlay) {
        for (Barcode pBarcode : barcodes) {
            String sValue = pBarcode.getRawValue();
            if (sValue != null && sValue.length() > 0) {
                if (m_pListener != null) {
                    m_pListener.onVehicleQRCodeDetected(sValue);
                }
                return;
            }
        }
    }

    @Override
    protected void onFailure(Exception e) {
        Log.w(TAG, "Barcode detection failed." + e);
    }

    public interface IVehicleQRCodeListener {
        public void onVehicleQRCodeDetected(String qrCode);
    }
}
