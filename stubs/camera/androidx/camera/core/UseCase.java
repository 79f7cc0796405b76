// Stand-in for CameraX (androidx.camera): no camera on this machine; the common type of preview and analysis use cases.
package androidx.camera.core;

import android.util.Size;

public abstract class UseCase {
    private final Size m_pTargetResolution;

    UseCase(Size targetResolution) {
        m_pTargetResolution = targetResolution;
    }
}
