/*
 * Starts Google Play's in-app review flow for an activity. The first call creates a review
 * manager, keeps it in a static field and asks for review info asynchronously. When that request
 * succeeds with a non-null result, the info is cached and the flow is launched. Later calls skip
 * the request and launch with the cached info, so if the first request failed, no later call
 * launches anything.
 */
package il.co.ralvirex.WhereBus.general;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class CGooglePlayReviewLauncher {
    private static ReviewManager m_pManager;
    private static ReviewInfo m_pReviewInfo;


    public static void startReviewActivity( final Activity pActivity) {

        if (m_pManager != null) {
            launchReviewActivity(pActivity);
        }
        else {
            m_pManager = ReviewManagerFactory.create(pActivity);
            Task<ReviewInfo> request = m_pManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete (@NonNull Task<ReviewInfo> task){
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        m_pReviewInfo = task.getResult();
                        if (m_pReviewInfo != null) {
                            launchReviewActivity(pActivity);
                        }
                    }
                }
            });

        }
    }

    /**
     * Does nothing unless both the manager and the review info are set, and the completion
     * listener takes no action.
     */
    private static void launchReviewActivity(Activity pActivity) {
        if ((m_pManager != null) && (m_pReviewInfo != null)) {
            Task<Void> pFlowTask = m_pManager.launchReviewFlow(pActivity, m_pReviewInfo);
            pFlowTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    //flow has finished
                }
            });
        }

    }
}
