// Stand-in for CameraX (androidx.camera): no camera on this machine; a bound camera that only keeps its settings.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
