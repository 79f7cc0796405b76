package il.co.ralvirex.WhereBus.general.Camera;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/** Holds the camera provider across configuration changes. */
public class CViewModel extends AndroidViewModel {

    private static final String TAG = "CameraViewModel";

    private MutableLiveData<ProcessCameraProvider> m_pCameraProvider;

    public CViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        if (m_pCameraProvider == null) {
            m_pCameraProvider = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> pFuture = ProcessCameraProvider.getInstance(getApplication());
            pFuture.addListener(() -> {
                try {
                    m_pCameraProvider.setValue(pFuture.get());
                } catch (ExecutionException | InterruptedException e) {
                    Log.e(TAG, "Camera provider not available", e);
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }
        return m_pCameraProvider;
    }
}
