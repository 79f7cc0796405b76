package il.co.ralvirex.WhereBus.general.Camera;

import android.content.Context;
import android.media.Image;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/**
 * Runs one detection at a time on camera frames and delivers its result on the main thread.
 * Frames that arrive while a detection is in flight are dropped.
 */
public abstract class CVisionProcessorBase<T> implements IVisionImageProcessor {

    private final CScopedExecutor m_pExecutor;
    private boolean m_bProcessing = false;
    private boolean m_bStopped = false;

    protected CVisionProcessorBase(Context context) {
        m_pExecutor = new CScopedExecutor(ContextCompat.getMainExecutor(context));
    }

    @Override
    public void processImageProxy(ImageProxy image, CGraphicOverlay graphicOverlay) {
        Image pMediaImage = image.getImage();
        if (m_bStopped || m_bProcessing || pMediaImage == null) {
            image.close();
            return;
        }
        m_bProcessing = true;
        Task<T> pTask;
        try {
            pTask = detectInImage(InputImage.fromMediaImage(pMediaImage, image.getImageInfo().getRotationDegrees()));
        } catch (RuntimeException e) {
            m_bProcessing = false;
            image.close();
            onFailure(e);
            return;
        }
        pTask.addOnSuccessListener(m_pExecutor, results -> onSuccess(results, graphicOverlay))
             .addOnFailureListener(m_pExecutor, this::onFailure)
             // Runs even after stop, so the camera always gets its frame back.
             .addOnCompleteListener(task -> {
                 m_bProcessing = false;
                 image.close();
             });
    }

    @Override
    public void stop() {
        m_pExecutor.shutdown();
        m_bStopped = true;
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(T results, CGraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);
}
