// Stand-in for CameraX (androidx.camera): no camera on this machine; picks a lens by facing.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    private final int m_LensFacing;

    private CameraSelector(int lensFacing) {
        m_LensFacing = lensFacing;
    }

    public static final class Builder {
        private int m_LensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            m_LensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(m_LensFacing);
        }
    }
}
