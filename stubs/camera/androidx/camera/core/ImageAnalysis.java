// Stand-in for CameraX (androidx.camera): no camera on this machine; an analysis use case that keeps its analyzer, which no frame ever reaches.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private Executor m_pExecutor;
    private Analyzer m_pAnalyzer;

    private ImageAnalysis(Size targetResolution) {
        super(targetResolution);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        m_pExecutor = executor;
        m_pAnalyzer = analyzer;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private Size m_pTargetResolution;

        public Builder setTargetResolution(Size resolution) {
            m_pTargetResolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(m_pTargetResolution);
        }
    }
}
