/*
 * Keeps a websocket connection to a server and passes its events to registered listeners. connect
 * registers a notification handler and opens a CClientWebSocket, and the handler's run turns
 * websocket notifications into connected, error, data and FIX-message callbacks. Incoming text
 * goes through a CFIXTransportHandler, which splits it into FIX messages that each listener
 * receives. getInstance shares one static instance, while open creates separate ones. A socket
 * error or close, a parse failure or the last listener leaving closes the socket, removes the
 * observer, tells listeners of the disconnection and drops the listener list.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.util.Log;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.fix.CFIXTransportHandler;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CClientWebSocket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class CHFLocationUpdateConnection {

    private static final String TAG = "CHFConnection";
    /**
     * Used only by getInstance and never reset. After a close, later getInstance calls return this
     * same object with its socket null until connect or sendFIXMsg opens it again.
     */
    private static CHFLocationUpdateConnection m_pConnection;
    private final String m_pServerURL;
    private String m_pWebSocketJSURL;
    private final Context m_pContext;

    private CClientWebSocket m_pHFLocationUpdateSocket;
    /**
     * Created on the first received data and dropped on close, so bytes of a partial message never
     * carry over into a new socket.
     */
    private CFIXTransportHandler m_pTransportHandler;
    /**
     * connect checks this so the handler is registered only once, and close removes the handler
     * and clears it.
     */
    private CNotificationsHandler m_pTransmitterNotificationHandler;

    /**
     * Null until the first listener is added, and set back to null by close.
     */
    private ArrayList<CHFLocationUpdateListener> m_pListeners;

    /**
     * Removes the first entry equal to pListener. Once the list is empty, including when it was
     * already empty, the socket is closed.
     */
    public void removeListener(CHFLocationUpdateListener pListener) {
        if (m_pListeners == null)
            return;

        for (int i = 0; i < m_pListeners.size(); i++) {
            if (m_pListeners.get(i).equals(pListener)) {
                m_pListeners.remove(i);
                if (CWhereBusApp.DebugMode())
                    Log.d(TAG, "removed listener");
                break;
            }
        }

        if (m_pListeners.size() == 0)
            closeHFLocationUpdateSocket();
    }

    /**
     * The list is emptied before closing, so none of the removed listeners gets
     * onServerDisconnected.
     */
    public void removeAllListeners() {
        if (m_pListeners == null)
            return;

        for (int i = m_pListeners.size() - 1; i >= 0; i--) {
            m_pListeners.remove(i);
            if (CWhereBusApp.DebugMode())
                Log.d(TAG, "removed listener");
        }

        closeHFLocationUpdateSocket();
    }

    private CHFLocationUpdateConnection(Context pContext, String pServerURL, String pWebSocketJSURL) {
        m_pServerURL = pServerURL;
        m_pWebSocketJSURL = pWebSocketJSURL;
        m_pContext = pContext;

        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "connection create");
    }

    /**
     * Returns null when pServerURL is null, or when no instance exists yet and local storage holds
     * no "webSocketJSURL". The first successful call creates the instance, adds the listener and
     * starts connecting. Later calls ignore pContext and pServerURL and only add the listener.
     */
    public static CHFLocationUpdateConnection getInstance(Context pContext, String pServerURL, CHFLocationUpdateListener pListener) {
        if (pServerURL == null)
            return null;

        if (m_pConnection == null) { // is not created yet, create first instance

            String pWebSocketJSURL = CWhereBusApp.localStorageGetItem("webSocketJSURL");
            if ((pServerURL != null) && (pWebSocketJSURL != null)) {

                m_pConnection = new CHFLocationUpdateConnection(pContext, pServerURL, pWebSocketJSURL);
                if (pListener != null)
                    m_pConnection.addListener(pListener);
                m_pConnection.connect();
            }
            else
                return null;
        }
        else
        if (pListener != null)
            m_pConnection.addListener(pListener);

        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "get instance");

        return m_pConnection;
    }

    /**
     * Unlike getInstance, this builds a new connection on every call without storing it, so the
     * caller keeps the only reference. It returns null under the same URL conditions.
     */
    public static CHFLocationUpdateConnection open(Context pContext, String pServerURL, CHFLocationUpdateListener pListener) {
        if (pServerURL == null)
            return null;

        String pWebSocketJSURL = CWhereBusApp.localStorageGetItem("webSocketJSURL");
        if ((pServerURL != null) && (pWebSocketJSURL != null)) {

            CHFLocationUpdateConnection pConnection = new CHFLocationUpdateConnection(pContext, pServerURL, pWebSocketJSURL);
            if (pListener != null)
                pConnection.addListener(pListener);
            pConnection.connect();

            if (CWhereBusApp.DebugMode())
                Log.d(TAG, "get instance");

            return pConnection;
        }
        else
            return null;
    }

    /**
     * A listener already present by equals is ignored, so it is called once per event.
     */
    private void addListener(CHFLocationUpdateListener pListener) {
        if (m_pListeners == null)
            m_pListeners = new ArrayList<>();

        for (int i = 0; i < m_pListeners.size(); i++) {
            if (m_pListeners.get(i).equals(pListener)) {
                return;
            }
        }

        m_pListeners.add(pListener);
        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "listener added");
    }

    /**
     * A second call neither registers the handler again nor replaces an existing socket. The
     * handler is registered for the six codes before the socket is created, so it is already
     * listening when connecting starts.
     */
    public void connect() {

        if (m_pTransmitterNotificationHandler == null) {
            m_pTransmitterNotificationHandler = new CNotificationsHandler();
            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.webSocketClosed,
                    m_pTransmitterNotificationHandler);

            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.webSocketError,
                    m_pTransmitterNotificationHandler);

            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.webSocketConnected,
                    m_pTransmitterNotificationHandler);

            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.webSocketMsgReceived,
                    m_pTransmitterNotificationHandler);

            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.webSocketFIXMsgReceived,
                    m_pTransmitterNotificationHandler);

            CNotificationCenter.addObserver(CNotificationCenter.NotificationMessageCode.webSocketWebViewLoaded,
                    m_pTransmitterNotificationHandler);

            if (CWhereBusApp.DebugMode())
                Log.d(TAG, "create notifaction handler");
        }

        if (m_pHFLocationUpdateSocket == null) {  // need to initiate connection
            m_pHFLocationUpdateSocket = new CClientWebSocket(m_pContext, m_pServerURL, m_pWebSocketJSURL, true);
            m_pHFLocationUpdateSocket.connect();

            if (CWhereBusApp.DebugMode())
                Log.d(TAG, "connecting to host");
        }
    }

    /**
     * With no socket this only starts connecting, and with a socket that is not yet connected it
     * does nothing. In both cases pMsg is neither sent nor kept.
     */
    public void sendFIXMsg(CTrailcorderFIX.Cmessage_Base pMsg)
    {
        if (m_pHFLocationUpdateSocket == null) {  // need to initiate connection
            connect();
        }
        else
        if (m_pHFLocationUpdateSocket.isConnected()) {
            m_pHFLocationUpdateSocket.sendFIXMsg(pMsg);

            if (CWhereBusApp.DebugMode())
                Log.d(TAG, "sent FIX message");
        }
    }

    /**
     * Calls connect on the existing socket again once its web view reports loaded. With no socket
     * it does nothing.
     */
    private void onWebSocketWebViewLoaded() {
        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "web socket web view loaded");

        if (m_pHFLocationUpdateSocket != null) {
            m_pHFLocationUpdateSocket.connect();

            if (CWhereBusApp.DebugMode())
                Log.d(TAG, "connecting to host");
        }
    }

    /**
     * Each listener's exception is caught and ignored so the remaining listeners are still called.
     */
    private void onServerConnected() {

        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "server connected");

        if (m_pListeners != null) {
            for (int i = 0; i < m_pListeners.size(); i++) {
                try {
                    m_pListeners.get(i).onServerConnected();
                }
                catch (Exception ex) {}
            }
         }
    }

    /**
     * Both the error and the closed notification end here.
     */
    private void onWebSocketError() {
        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "websocket error");

        closeHFLocationUpdateSocket();
    }

    /**
     * Does nothing when there is no socket, so listeners hear of a disconnection at most once per
     * opened socket.
     */
    private void closeHFLocationUpdateSocket() {

        if (m_pHFLocationUpdateSocket != null) {
            if (CWhereBusApp.DebugMode())
                Log.d(TAG, "closing web socket");

            // The observer is removed before the socket is closed, so this connection handles no
            // further websocket notifications.
            if (m_pTransmitterNotificationHandler != null) {
                CNotificationCenter.removeObserver(m_pTransmitterNotificationHandler);
                if (CWhereBusApp.DebugMode())
                    Log.d(TAG, "removing transmitter notification handler");
            }

            m_pTransmitterNotificationHandler = null;
            m_pHFLocationUpdateSocket.close();
            m_pHFLocationUpdateSocket = null;
            m_pTransportHandler = null;

            if (m_pListeners != null) {
                for (int i = 0; i < m_pListeners.size(); i++) {
                    try {
                        m_pListeners.get(i).onServerDisconnected();
                    }
                    catch (Exception ex) {}

                }
                // Listeners must be added again through getInstance to receive events after a
                // reconnect.
                m_pListeners = null;
            }
        }

    }

    public boolean isConnected() {
        return ((m_pHFLocationUpdateSocket != null) && m_pHFLocationUpdateSocket.isConnected());
    }

    /**
     * Appends the text as UTF-8 bytes and extracts messages while bytes remain. A complete message
     * is forwarded and the loop goes on. An incomplete one stops the loop and its bytes wait for
     * the next call. Any other code closes the connection. For example, data holding one full
     * message and half of the next forwards the first, then stops on the second until more data
     * arrives.
     */
    private void onDataReceived(String pData) {
        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "data received");

        if (m_pTransportHandler == null)
            m_pTransportHandler = new CFIXTransportHandler(false, false);

        m_pTransportHandler.AppendInBuf(pData.getBytes(StandardCharsets.UTF_8));

        while (m_pTransportHandler.InBuf().Length() > 0) {
            // One-element array used as an out-parameter that GetMessage fills.
            CTrailcorderFIX.Cmessage_Base[] theMsg = new CTrailcorderFIX.Cmessage_Base[1];
            CFIXTransportHandler.TCompletionCodes theCC = m_pTransportHandler.GetMessage(theMsg);

            if (theCC == CFIXTransportHandler.TCompletionCodes.NewMessageReceived){
                forwardFIXMsg(theMsg[0]);
            }
            else
            if (theCC == CFIXTransportHandler.TCompletionCodes.MsgReceiveInProgress) {
                break;
            }
            else
            {
                try {
                    closeHFLocationUpdateSocket();
                }
                catch (Exception ex) {
                }
                // The break is required because close cleared the transport handler, which the
                // loop condition would otherwise read.
                break;
            }
        }
    }

    /**
     * Used both for messages parsed here and for ones a webSocketFIXMsgReceived notification
     * delivers already parsed. Listener exceptions are ignored.
     */
    private void forwardFIXMsg(CTrailcorderFIX.Cmessage_Base pMsg) {
        if (CWhereBusApp.DebugMode())
            Log.d(TAG, "forwarding FIX message");

        if (m_pListeners != null) {
            for (int i = 0; i < m_pListeners.size(); i++) {
                try {
                    m_pListeners.get(i).onFIXMsgReceived(pMsg);
                }
                catch (Exception ex) {}
            }
        }
    }

//Sub-classes:
    public interface CHFLocationUpdateListener {
        /**
         * Called from the notification handler on webSocketConnected, on close, and once per
         * received FIX message.
         */
        void onServerConnected();
        void onServerDisconnected();
        void onFIXMsgReceived(CTrailcorderFIX.Cmessage_Base pMsg);
    }

    /**
     * Drains pending notifications until getNextNotification returns null and dispatches each one
     * to the outer connection by message code. An exception stops the rest of that run.
     */
    private class CNotificationsHandler extends CNotificationCenter.CNotificationRunnable {
        @Override
        public void run() {
            try {
                CNotificationCenter.CNotification pNotification;

                pNotification = getNextNotification(); // get all handled notifications
                while (pNotification != null) {
                    switch (pNotification.getMsgCode()) {

                        case webSocketError:
                        case webSocketClosed:
                            CHFLocationUpdateConnection.this.onWebSocketError();
                            break;
                        case webSocketConnected:
                            CHFLocationUpdateConnection.this.onServerConnected();
                            break;
                        case webSocketWebViewLoaded:
                            CHFLocationUpdateConnection.this.onWebSocketWebViewLoaded();
                            break;
                        case webSocketMsgReceived:
                            // The data is cast to String here and to a FIX message below, so a
                            // notification of either code that carries another type throws and
                            // ends the run.
                            CHFLocationUpdateConnection.this.onDataReceived((String) pNotification.getData());
                            break;
                        case webSocketFIXMsgReceived:
                            CHFLocationUpdateConnection.this.forwardFIXMsg((CTrailcorderFIX.Cmessage_Base) pNotification.getData());
                            break;
                    }

                    pNotification = getNextNotification();
                }

            } catch (Exception ex) {
            }
        }
    }
}
