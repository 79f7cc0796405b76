// Stand-in for CameraX (androidx.camera): no camera on this machine; the controls of a camera that produces no frames.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);
}
