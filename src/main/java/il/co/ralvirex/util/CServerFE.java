/*
 * submitDictionary encodes the request on the caller's thread, post sends it and parses the answer
 * on a shared executor, and deliver hands the outcome to the delegate on the main thread. Static
 * state shared by all instances: the executor, the cached user agent, and the two response times
 * that post updates under the class lock.
 */
package il.co.ralvirex.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.fix.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the server at CRalvirexApp.MULTIX_SERVER(): an HTTP POST whose body is the
 * text form of one request message, answered by the text form of one response message. The
 * request goes out on a background thread; the delegate gets exactly one callback, on the main
 * thread: onServerResponse with the typed response (an ErrorNotification included), or
 * onServerRequestFailed when the server cannot be reached or its answer cannot be read.
 *
 * A request dictionary holds either a message under Cmessage_Base's class name (other keys stay
 * with the caller), a ready text message under "FIXMsg", or a "msgType" and the fields of a
 * message of that type (built with CTrailcorderFIX.createMessage and setField).
 */
public class CServerFE {
    private static final String TAG = "CServerFE";
    /**
     * Timeouts in milliseconds: 15 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * At most four requests run at once, and more wait in the queue. Daemon threads do not keep
     * the process alive.
     */
    private static final ExecutorService m_pExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread pThread = new Thread(r, "CServerFE");
        pThread.setDaemon(true);
        return pThread;
    });
    private static Handler m_pMainHandler;
    /**
     * Both times start at class load and are then updated together after each readable answer. The
     * getters return new Timestamp objects built from them.
     */
    private static Timestamp m_pLastServerResponseTime = new Timestamp();
    private static Timestamp m_pLastLocalResponseTime = new Timestamp();
    private static String m_pInitialUserAgent;

    private final CServerFEDelegate m_pDelegate;

    public CServerFE(CServerFEDelegate pDelegate) {
        m_pDelegate = pDelegate;
    }

    public static ExecutorService getExecutor() { return m_pExecutor; }
    public static synchronized Timestamp getLastServerResponseTime() { return new Timestamp(m_pLastServerResponseTime); }
    public static synchronized Timestamp getLastLocalResponseTime() { return new Timestamp(m_pLastLocalResponseTime); }

    /** The device's default browser user agent, before the app adds its own fields. */
    public static synchronized String getInitialUserAgentString() {
        if (m_pInitialUserAgent == null) {
            try {
                m_pInitialUserAgent = WebSettings.getDefaultUserAgent(CRalvirexApp.getContext());
            } catch (RuntimeException e) {
                Log.i(TAG, "no WebView user agent: " + e);
            }
            if (m_pInitialUserAgent == null)
                m_pInitialUserAgent = System.getProperty("http.agent", "");
        }
        return m_pInitialUserAgent;
    }

    /**
     * If put fails, the dictionary stays empty, encoding gives null, and the delegate gets
     * onServerRequestFailed.
     */
    public static void submitFIXRequest(CServerFEDelegate pDelegate, CTrailcorderFIX.Cmessage_Base pRequest) {
        CDictionary pDict = new CDictionary();
        try {
            pDict.put(CTrailcorderFIX.Cmessage_Base.class.getName(), pRequest);
        } catch (JSONException e) {
            Log.e(TAG, "bad request", e);
        }
        new CServerFE(pDelegate).submitDictionary(pDict);
    }

    /**
     * When encoding fails or no server is set, the failure is still delivered through the main
     * thread without touching the network.
     */
    public void submitDictionary(CDictionary pRequest) {
        String pBody = null;
        String pUserAgent = null;
        String pServer = CRalvirexApp.MULTIX_SERVER();
        try {
            pBody = encodeRequest(pRequest);
            // If only this call throws, pBody is already set and the request goes out without a
            // User-Agent header.
            pUserAgent = CRalvirexApp.buildUserAgentString(getInitialUserAgentString());
        } catch (Exception e) {
            Log.e(TAG, "cannot encode request", e);
        }
        if (pBody == null || pServer == null) {
            deliver(pRequest, null);
            return;
        }
        final String pText = pBody, pUA = pUserAgent;
        m_pExecutor.execute(() -> deliver(pRequest, post(pServer, pText, pUA)));
    }

    /**
     * The forms are tried in order: a message object, then "FIXMsg" text, then "msgType". A
     * dictionary with none of them encodes to null.
     */
    private static String encodeRequest(CDictionary pRequest) throws JSONException {
        if (pRequest == null)
            return null;
        Object pMsg = pRequest.opt(CTrailcorderFIX.Cmessage_Base.class.getName());
        if (pMsg instanceof CTrailcorderFIX.Cmessage_Base)
            return pMsg.toString();
        Object pRaw = pRequest.opt("FIXMsg");
        if (pRaw instanceof String)
            return (String) pRaw;
        if (!pRequest.has("msgType"))
            return null;
        CTrailcorderFIX.Cmessage_Base pGeneric = CTrailcorderFIX.createMessage(pRequest.getInt("msgType"));
        for (Iterator<String> it = pRequest.keys(); it.hasNext(); ) {
            String pKey = it.next();
            Object pValue = pRequest.opt(pKey);
            // msgType only picks the message class, and null or JSONObject.NULL values leave the
            // field unset.
            if (pKey.equals("msgType") || pValue == null || pValue == JSONObject.NULL)
                continue;
            boolean bPlain = pValue instanceof String || pValue instanceof Number || pValue instanceof Boolean;
            // Nested values go in as their JSON text; for example "Ids":[1,2] sets the field to
            // "[1,2]", while "Name":"a" stays a String.
            pGeneric.setField(pKey, bPlain ? pValue : pValue.toString());
        }
        return pGeneric.toString();
    }

    /** The parsed response, or null when the server cannot be reached or the answer is not a message. */
    private static CTrailcorderFIX.Cmessage_Base post(String pServer, String pBody, String pUserAgent) {
        HttpURLConnection pConnection = null;
        try {
            byte[] pBytes = pBody.getBytes(StandardCharsets.UTF_8);
            pConnection = (HttpURLConnection) new URL(pServer).openConnection();
            pConnection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            pConnection.setReadTimeout(READ_TIMEOUT_MILLIS);
            pConnection.setRequestMethod("POST");
            pConnection.setDoOutput(true);
            // The body length is known, so the request carries a Content-Length and is not
            // buffered again.
            pConnection.setFixedLengthStreamingMode(pBytes.length);
            pConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            if (pUserAgent != null)
                pConnection.setRequestProperty("User-Agent", pUserAgent);
            try (OutputStream pOut = pConnection.getOutputStream()) {
                pOut.write(pBytes);
            }
            int nStatus = pConnection.getResponseCode();
            // Error statuses are read from the error stream. An error body that parses as a
            // message is returned like any other answer.
            InputStream pIn = nStatus >= 400 ? pConnection.getErrorStream() : pConnection.getInputStream();
            String pAnswer = pIn == null ? "" : readAll(pIn);
            CTrailcorderFIX.Cmessage_Base pResponse = pAnswer.length() == 0 ? null : CTrailcorderFIX.messageFromString(pAnswer);
            if (pResponse == null) {
                Log.w(TAG, "unreadable answer from " + pServer + " (HTTP " + nStatus + ")");
                return null;
            }
            // The server time comes from the response header, else from the HTTP Date header, else
            // from the local receive time.
            Timestamp pServerTime = pResponse.header().getSendingTime();
            synchronized (CServerFE.class) {
                m_pLastLocalResponseTime = new Timestamp();
                m_pLastServerResponseTime = pServerTime != null ? new Timestamp(pServerTime)
                        : new Timestamp(pConnection.getDate() > 0 ? pConnection.getDate() : m_pLastLocalResponseTime.getTime());
            }
            return pResponse;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "request to " + pServer + " failed: " + e);
            return null;
        } finally {
            if (pConnection != null)
                pConnection.disconnect();
        }
    }

    private static String readAll(InputStream pIn) throws IOException {
        // Closes the stream when done. Decoding happens once, after all bytes are read, so a
        // multibyte UTF-8 character split across buffer reads is decoded correctly.
        try (InputStream in = pIn) {
            ByteArrayOutputStream pOut = new ByteArrayOutputStream();
            byte[] pBuf = new byte[8192];
            for (int n; (n = in.read(pBuf)) > 0; )
                pOut.write(pBuf, 0, n);
            return pOut.toString(StandardCharsets.UTF_8.name());
        }
    }

    private void deliver(CDictionary pRequest, CTrailcorderFIX.Cmessage_Base pResponse) {
        // With no delegate the outcome is dropped.
        if (m_pDelegate == null)
            return;
        mainHandler().post(() -> {
            try {
                if (pResponse != null)
                    m_pDelegate.onServerResponse(this, pRequest, pResponse);
                else
                    m_pDelegate.onServerRequestFailed(this, pRequest);
            } catch (Exception e) {
                Log.e(TAG, "delegate failed", e);
            }
        });
    }

    private static synchronized Handler mainHandler() {
        if (m_pMainHandler == null)
            m_pMainHandler = new Handler(Looper.getMainLooper());
        return m_pMainHandler;
    }
}
