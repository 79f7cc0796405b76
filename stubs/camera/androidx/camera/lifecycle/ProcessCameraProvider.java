// Stand-in for CameraX (androidx.camera): no camera on this machine; binds use cases to a lifecycle and to one camera that gives no frames; a destroyed lifecycle unbinds its use cases.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider m_pInstance;

    private final Map<UseCase, LifecycleOwner> m_pBoundUseCases = new HashMap<>();
    private final CCamera m_pCamera = new CCamera();
    private final LifecycleEventObserver m_pOwnerObserver = (owner, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            m_pBoundUseCases.values().removeIf(boundOwner -> boundOwner == owner);
        }
    };

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (m_pInstance == null) {
            m_pInstance = new ProcessCameraProvider();
        }
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(m_pInstance));
    }

    /**
     * The selector is ignored, so either lens facing gives the same camera; CameraX fails when no
     * camera matches it.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Cannot bind use cases to a destroyed lifecycle.");
        }
        for (UseCase pUseCase : useCases) {
            LifecycleOwner pOwner = m_pBoundUseCases.get(pUseCase);
            if (pOwner != null && pOwner != lifecycleOwner) {
                throw new IllegalStateException("Use case " + pUseCase + " already bound to a different lifecycle.");
            }
        }
        for (UseCase pUseCase : useCases) {
            m_pBoundUseCases.put(pUseCase, lifecycleOwner);
        }
        lifecycleOwner.getLifecycle().addObserver(m_pOwnerObserver);
        return m_pCamera;
    }

    public void unbind(UseCase... useCases) {
        for (UseCase pUseCase : useCases) {
            m_pBoundUseCases.remove(pUseCase);
        }
    }

    public void unbindAll() {
        m_pBoundUseCases.clear();
    }

    private static final class CCamera implements Camera, CameraControl {
        private float m_ZoomRatio = 1.0f;

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        /**
         * Any ratio is kept and the future completes at once, unlike CameraX, which gives a failed
         * future for a ratio out of range.
         */
        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            m_ZoomRatio = ratio;
            return CallbackToFutureAdapter.getFuture(completer -> completer.set(null));
        }
    }
}
