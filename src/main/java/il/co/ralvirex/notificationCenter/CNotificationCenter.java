/*
 * Publish/subscribe across threads. addObserver records each observer under a code in a static map
 * guarded by that map. enqueueNotification snapshots the observers for the code, adds the
 * notification to each observer's own queue, and posts that observer's dispatch to the main thread
 * only when none is already pending. dispatch then calls run, which is expected to drain the queue
 * with getNextNotification. Items left in the queue wait until a later enqueue schedules the
 * observer again.
 */
package il.co.ralvirex.notificationCenter;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * In-process publish/subscribe hub. Every observer has its own FIFO queue; posting appends to the
 * queue of each observer of the code and runs the observer on the main thread. With bCoalesce set,
 * a notification still queued for the same code is replaced instead of appended.
 */
public class CNotificationCenter {
    private static final String TAG = "CNotificationCenter";

    public enum NotificationMessageCode {
        showBusAlertNotification, busAlertsListUpdated, webViewFormSubmit, hideAd, showAd,
        enableNFCRequest, disableNFCRequest, showPlacePicker,
        webSocketConnected, webSocketClosed, webSocketError, webSocketMsgReceived, webSocketFIXMsgReceived, webSocketWebViewLoaded,
        newHighAccuracyLocation, newLowAccuracyLocation, newBLEScanResults, enableBLERequest, resultsCountLow, newResponeList
    }

    /**
     * A single immutable notification instance is shared by every observer of one post.
     */
    public static class CNotification {
        private final NotificationMessageCode m_MsgCode;
        private final Object m_pData;

        CNotification(NotificationMessageCode code, Object data) { m_MsgCode = code; m_pData = data; }
        public NotificationMessageCode getMsgCode() { return m_MsgCode; }
        public Object getData() { return m_pData; }
    }

    /**
     * Subclasses implement run and call getNextNotification until it returns null. The queue is
     * locked on its own monitor, so producers on any thread and the main-thread consumer can use
     * it together.
     */
    public static abstract class CNotificationRunnable implements Runnable {
        private final ArrayDeque<CNotification> m_pQueue = new ArrayDeque<>();
        /**
         * True from the enqueue that posted a dispatch until that dispatch starts, so at most one
         * post is pending per observer.
         */
        private boolean m_bScheduled;

        public CNotification getNextNotification() {
            synchronized (m_pQueue) {
                return m_pQueue.poll();
            }
        }

        /**
         * With coalescing, every queued item with the same code is removed and the new one is
         * appended at the end. Example: queue [A1, B1], then enqueue A2 with coalescing gives [B1,
         * A2]. Returns true only to the caller that must post the dispatch.
         */
        private boolean enqueue(CNotification pNotification, boolean bCoalesce) {
            synchronized (m_pQueue) {
                if (bCoalesce) {
                    for (Iterator<CNotification> it = m_pQueue.iterator(); it.hasNext(); ) {
                        if (it.next().getMsgCode() == pNotification.getMsgCode())
                            it.remove();
                    }
                }
                m_pQueue.add(pNotification);
                boolean bSchedule = !m_bScheduled;
                m_bScheduled = true;
                return bSchedule;
            }
        }

        /**
         * The flag is cleared before run, so notifications added while run works cause a new post.
         * An empty queue, for example after clear, skips run. Exceptions thrown by the observer
         * are logged and do not reach the main looper.
         */
        private void dispatch() {
            synchronized (m_pQueue) {
                m_bScheduled = false;
                if (m_pQueue.isEmpty())
                    return;
            }
            try {
                run();
            } catch (Exception e) {
                Log.e(TAG, "observer failed", e);
            }
        }

        private void clear() {
            synchronized (m_pQueue) {
                m_pQueue.clear();
            }
        }
    }

    /**
     * EnumMap is keyed by code. Each LinkedHashSet keeps registration order and ignores duplicate
     * adds.
     */
    private static final Map<NotificationMessageCode, Set<CNotificationRunnable>> m_pObservers = new EnumMap<>(NotificationMessageCode.class);
    /**
     * Created lazily on first post, bound to the main looper.
     */
    private static Handler m_pMainHandler;

    private static synchronized Handler mainHandler() {
        if (m_pMainHandler == null)
            m_pMainHandler = new Handler(Looper.getMainLooper());
        return m_pMainHandler;
    }

    public static void addObserver(NotificationMessageCode code, CNotificationRunnable pObserver) {
        // Null arguments are ignored. Adding the same observer to a code twice keeps one entry.
        if (code == null || pObserver == null)
            return;
        synchronized (m_pObservers) {
            Set<CNotificationRunnable> pSet = m_pObservers.get(code);
            if (pSet == null)
                m_pObservers.put(code, pSet = new LinkedHashSet<>());
            pSet.add(pObserver);
        }
    }

    /**
     * Removes the observer from every code and discards its queued notifications.
     */
    public static void removeObserver(CNotificationRunnable pObserver) {
        if (pObserver == null)
            return;
        synchronized (m_pObservers) {
            for (Set<CNotificationRunnable> pSet : m_pObservers.values())
                pSet.remove(pObserver);
        }
        pObserver.clear();
    }

    /**
     * The queue is cleared only when the observer is no longer registered for any code, so pending
     * notifications of other codes survive.
     */
    public static void removeObserver(CNotificationRunnable pObserver, NotificationMessageCode code) {
        if (pObserver == null)
            return;
        boolean bStillObserving = false;
        synchronized (m_pObservers) {
            Set<CNotificationRunnable> pSet = m_pObservers.get(code);
            if (pSet != null)
                pSet.remove(pObserver);
            for (Set<CNotificationRunnable> pOther : m_pObservers.values())
                bStillObserving |= pOther.contains(pObserver);
        }
        if (!bStillObserving)
            pObserver.clear();
    }

    public static void enqueueNotification(NotificationMessageCode code, boolean bCoalesce) {
        enqueueNotification(code, null, bCoalesce);
    }

    /**
     * With no observers the notification is dropped, not stored. The targets are copied under the
     * lock, and the queues are filled outside it, so observers never run while the map is locked.
     */
    public static void enqueueNotification(NotificationMessageCode code, Object data, boolean bCoalesce) {
        CNotificationRunnable[] pTargets;
        synchronized (m_pObservers) {
            Set<CNotificationRunnable> pSet = m_pObservers.get(code);
            if (pSet == null || pSet.isEmpty())
                return;
            pTargets = pSet.toArray(new CNotificationRunnable[0]);
        }
        CNotification pNotification = new CNotification(code, data);
        for (CNotificationRunnable pObserver : pTargets) {
            // A post is made only when enqueue reports that no dispatch is already pending.
            if (pObserver.enqueue(pNotification, bCoalesce))
                mainHandler().post(pObserver::dispatch);
        }
    }
}
