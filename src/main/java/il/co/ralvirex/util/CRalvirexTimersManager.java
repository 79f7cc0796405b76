/*
 * One-shot timers on the main thread; only timers that have an ID are tracked, in a map from ID to
 * the pending runnable, guarded by locking the map.
 */
package il.co.ralvirex.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * One-shot timers run on the main thread. Timers set with an ID can be cancelled or replaced by
 * that ID; a timer set without an ID gets ID 0 in its callback and is never cancelled.
 */
public class CRalvirexTimersManager {
    public interface CTimeoutHanlder {
        void onTimeout(int timerId);
    }

    private final Handler m_pHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Runnable> m_pTimers = new HashMap<>();

    public void setTimeout(CTimeoutHanlder pHandler, long millis) {
        // Not stored in the map, so cancelTimer cannot reach it.
        m_pHandler.postDelayed(() -> fire(pHandler, 0), millis);
    }

    public void setTimeout(CTimeoutHanlder pHandler, long millis, int timerId, boolean bOverride) {
        synchronized (m_pTimers) {
            // Without override, an ID that is still pending keeps its timer and the new request is
            // dropped.
            if (!bOverride && m_pTimers.containsKey(timerId))
                return;
            schedule(pHandler, millis, timerId);
        }
    }

    public void replaceAndSetTimeout(CTimeoutHanlder pHandler, long millis, int timerId) {
        setTimeout(pHandler, millis, timerId, true);
    }

    public void cancelTimer(int timerId) {
        synchronized (m_pTimers) {
            Runnable pOld = m_pTimers.remove(timerId);
            if (pOld != null)
                m_pHandler.removeCallbacks(pOld);
        }
    }

    private void schedule(CTimeoutHanlder pHandler, long millis, int timerId) {
        // Drops the earlier timer of this ID first. The map lock is reentrant, so calling from
        // inside setTimeout's lock is fine.
        cancelTimer(timerId);
        Runnable pRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (m_pTimers) {
                    // The identity check makes a runnable that was replaced or cancelled after
                    // being dequeued do nothing. Removing the entry before firing lets the
                    // callback set the same ID again.
                    if (m_pTimers.get(timerId) != this)
                        return;
                    m_pTimers.remove(timerId);
                }
                fire(pHandler, timerId);
            }
        };
        m_pTimers.put(timerId, pRunnable);
        m_pHandler.postDelayed(pRunnable, millis);
    }

    private static void fire(CTimeoutHanlder pHandler, int timerId) {
        // A null handler is ignored.
        if (pHandler != null)
            pHandler.onTimeout(timerId);
    }
}
