// Stand-in for CameraX (androidx.camera): no camera on this machine; the frame type an analyzer would receive; none is ever made here.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    Image getImage();
}
