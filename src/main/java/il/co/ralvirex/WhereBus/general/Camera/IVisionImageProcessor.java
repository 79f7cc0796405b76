package il.co.ralvirex.WhereBus.general.Camera;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/** One analysis pipeline fed with camera frames. */
public interface IVisionImageProcessor {

    /** Takes ownership of the frame and closes it when done with it. */
    void processImageProxy(ImageProxy image, CGraphicOverlay graphicOverlay) throws MlKitException;

    /** No result is delivered after this call. */
    void stop();
}
