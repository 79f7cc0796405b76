// Stand-in for CameraX (androidx.camera): no camera on this machine; a preview use case whose surface is never asked for, so nothing is drawn.
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {
    private SurfaceProvider m_pSurfaceProvider;

    private Preview(Size targetResolution) {
        super(targetResolution);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        m_pSurfaceProvider = surfaceProvider;
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        private Size m_pTargetResolution;

        public Builder setTargetResolution(Size resolution) {
            m_pTargetResolution = resolution;
            return this;
        }

        public Preview build() {
            return new Preview(m_pTargetResolution);
        }
    }
}
