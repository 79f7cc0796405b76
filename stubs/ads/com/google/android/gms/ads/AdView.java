// Stand-in for the Google Mobile Ads SDK: no ad is ever served here; a banner view that shows an empty frame; each loadAd ends in onAdFailedToLoad, posted on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private final Handler m_pMainHandler = new Handler(Looper.getMainLooper());
    private AdListener m_pAdListener;
    private AdSize m_pAdSize;
    private String m_sAdUnitId;
    private boolean m_bDestroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) { m_pAdListener = adListener; }
    public String getAdUnitId() { return m_sAdUnitId; }

    public void setAdSize(AdSize adSize) {
        if (m_pAdSize != null) {
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        }
        m_pAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        if (m_sAdUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        }
        m_sAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        if (m_pAdSize == null || m_sAdUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        m_pMainHandler.post(() -> {
            if (!m_bDestroyed && m_pAdListener != null) {
                m_pAdListener.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    /**
     * Does nothing here, unlike the SDK, where pause and resume stop and restart the banner's
     * extra processing such as refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        m_bDestroyed = true;
        m_pMainHandler.removeCallbacksAndMessages(null);
    }
}
