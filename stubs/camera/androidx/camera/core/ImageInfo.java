// Stand-in for CameraX (androidx.camera): no camera on this machine; the metadata of a frame.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
