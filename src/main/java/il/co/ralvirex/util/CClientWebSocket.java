/*
 * A minimal web-socket client. connect starts a reader thread that opens the TCP or TLS socket,
 * runs the HTTP upgrade handshake, then reads frames until close or error. All outgoing frames go
 * through one single-thread executor, so writes happen in order and off the caller's thread. The
 * reader, the executor and closeSocket share m_pOut and m_pSocket: m_pOut is set only after a
 * successful handshake and cleared on close. m_bClosing marks a close started by this side.
 */
package il.co.ralvirex.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.fix.CMultiXBuffer;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.notificationCenter.CNotificationCenter.NotificationMessageCode;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A small RFC 6455 web-socket client (ws:// and wss://, text frames, masked as a client must).
 * Messages go out as the framed FIX text of CMultiXBuffer/Export; everything it sees is reported
 * through CNotificationCenter: webSocketConnected, webSocketMsgReceived (each received message as
 * a String), webSocketClosed, webSocketError.
 */
public class CClientWebSocket {
    private static final String TAG = "CClientWebSocket";
    /**
     * The fixed GUID from RFC 6455 used to compute Sec-WebSocket-Accept.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Applies only to the TCP connect; reads have no timeout.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;

    private final String m_pServerURL;
    private final SecureRandom m_pRandom = new SecureRandom();
    /**
     * Non-null from connect until readLoop finishes; it stops a second connect.
     */
    private Thread m_pReader;
    private ExecutorService m_pSender;
    private Socket m_pSocket;
    private OutputStream m_pOut;
    /**
     * Read by threads other than the reader, so it is volatile.
     */
    private volatile boolean m_bConnected;
    /**
     * Set by close. It stops the reader from echoing the server's close frame and from posting a
     * closed or error notification.
     */
    private volatile boolean m_bClosing;

    /** webSocketJSURL and the flag belong to a browser-hosted socket and are not needed here. */
    public CClientWebSocket(Context pContext, String pServerURL, String pWebSocketJSURL, boolean bFlag) {
        m_pServerURL = pServerURL;
    }

    /**
     * Returns at once. The outcome arrives later as webSocketConnected, webSocketClosed or
     * webSocketError.
     */
    public synchronized void connect() {
        if (m_pReader != null)
            return;
        m_bClosing = false;
        // Daemon threads do not keep the process alive.
        m_pSender = Executors.newSingleThreadExecutor(r -> {
            Thread pThread = new Thread(r, "CClientWebSocket.send");
            pThread.setDaemon(true);
            return pThread;
        });
        m_pReader = new Thread(this::readLoop, "CClientWebSocket");
        m_pReader.setDaemon(true);
        m_pReader.start();
    }

    public boolean isConnected() { return m_bConnected; }

    public void sendFIXMsg(CTrailcorderFIX.Cmessage_Base pMsg) {
        CMultiXBuffer pBuffer = new CMultiXBuffer();
        pMsg.Export(pBuffer);
        // The exported text is sent as one unfragmented text frame (opcode 1).
        send(0x1, pBuffer.getData());
    }

    public synchronized void close() {
        if (m_pReader == null)
            return;
        m_bClosing = true;
        // A close frame with status 1000 (0x03E8) is queued. closeSocket is queued after it, and
        // shutdown lets both run before the executor ends.
        send(0x8, new byte[] { 0x03, (byte) 0xE8 });
        m_pSender.execute(this::closeSocket);
        m_pSender.shutdown();
    }

    private synchronized void send(int nOpcode, byte[] pPayload) {
        // After shutdown, frames are dropped without notice.
        if (m_pSender == null || m_pSender.isShutdown())
            return;
        m_pSender.execute(() -> {
            try {
                writeFrame(nOpcode, pPayload);
            } catch (IOException e) {
                Log.w(TAG, "send failed: " + e);
                // Closing the socket after a write failure makes the reader's blocking read fail,
                // which ends readLoop.
                closeSocket();
            }
        });
    }

    /**
     * Writes one frame with FIN set and the mask bit set. The length uses 7 bits, a 16-bit
     * big-endian field after 126, or a 64-bit field after 127. Example: a 300-byte payload gives
     * 0xFE, then 0x01 0x2C.
     */
    private void writeFrame(int nOpcode, byte[] pPayload) throws IOException {
        OutputStream pOut = m_pOut;
        if (pOut == null)
            throw new IOException("not connected");
        // 14 is the largest header: 2 bytes, plus 8 length bytes, plus 4 mask bytes.
        ByteArrayOutputStream pFrame = new ByteArrayOutputStream(pPayload.length + 14);
        pFrame.write(0x80 | nOpcode);
        if (pPayload.length < 126) {
            pFrame.write(0x80 | pPayload.length);
        } else if (pPayload.length < 65536) {
            pFrame.write(0x80 | 126);
            pFrame.write(pPayload.length >>> 8);
            pFrame.write(pPayload.length);
        } else {
            pFrame.write(0x80 | 127);
            for (int nShift = 56; nShift >= 0; nShift -= 8)
                pFrame.write((int) ((long) pPayload.length >>> nShift));
        }
        byte[] pMask = new byte[4];
        // A fresh random mask is used for every frame.
        m_pRandom.nextBytes(pMask);
        pFrame.write(pMask);
        for (int i = 0; i < pPayload.length; ++i)
            pFrame.write(pPayload[i] ^ pMask[i & 3]);
        // Locking the stream keeps the reader's close reply from interleaving with a frame written
        // by the sender thread.
        synchronized (pOut) {
            pOut.write(pFrame.toByteArray());
            pOut.flush();
        }
    }

    private void readLoop() {
        NotificationMessageCode end = NotificationMessageCode.webSocketClosed;
        String pReason = null;
        try {
            InputStream pIn = open();
            m_bConnected = true;
            CNotificationCenter.enqueueNotification(NotificationMessageCode.webSocketConnected, false);
            ByteArrayOutputStream pMessage = new ByteArrayOutputStream();
            while (true) {
                int b0 = readByte(pIn), b1 = readByte(pIn);
                // Lengths 126 and 127 mean the real length follows in 2 or 8 big-endian bytes.
                long nLength = b1 & 0x7F;
                if (nLength >= 126) {
                    int nBytes = nLength == 126 ? 2 : 8;
                    nLength = 0;
                    for (int i = 0; i < nBytes; ++i)
                        nLength = (nLength << 8) | readByte(pIn);
                }
                // Lengths that a Java array cannot hold are refused.
                if (nLength > Integer.MAX_VALUE - 8)
                    throw new IOException("frame too long");
                // Server frames are normally unmasked, but a mask is applied if one is present.
                byte[] pMask = (b1 & 0x80) != 0 ? readFully(pIn, 4) : null;
                byte[] pPayload = readFully(pIn, (int) nLength);
                for (int i = 0; pMask != null && i < pPayload.length; ++i)
                    pPayload[i] ^= pMask[i & 3];
                int nOpcode = b0 & 0x0F;
                // A server close is echoed straight back, not through the executor, unless this
                // side started the close. Then the loop ends.
                if (nOpcode == 0x8) {
                    if (!m_bClosing) {
                        try {
                            writeFrame(0x8, pPayload);
                        } catch (IOException ignored) {
                        }
                    }
                    break;
                } else if (nOpcode == 0x9) {
                    // A ping is answered through the executor with a pong carrying the same
                    // payload.
                    send(0xA, pPayload);
                } else if (nOpcode <= 0x2) {
                    pMessage.write(pPayload);
                    if ((b0 & 0x80) != 0) {
                        CNotificationCenter.enqueueNotification(NotificationMessageCode.webSocketMsgReceived,
                                new String(pMessage.toByteArray(), StandardCharsets.UTF_8), false);
                        pMessage.reset();
                    }
                }
            }
        } catch (EOFException e) {
            // End of stream without a close frame is reported as a normal close with this reason.
            pReason = "connection closed by server";
        } catch (Exception e) {
            // Failures after close() are expected and not reported.
            if (!m_bClosing) {
                end = NotificationMessageCode.webSocketError;
                pReason = e.toString();
            }
        } finally {
            // Runs on every exit. Clearing m_pReader under the lock lets a later connect start a
            // new session.
            m_bConnected = false;
            closeSocket();
            synchronized (this) {
                m_pReader = null;
                m_pSender.shutdown();
            }
        }
        if (pReason != null)
            Log.i(TAG, m_pServerURL + ": " + pReason);
        // The reason is null when the server sent a close frame.
        if (!m_bClosing)
            CNotificationCenter.enqueueNotification(end, pReason, false);
    }

    /** Connects and completes the opening handshake; returns the stream the frames arrive on. */
    private InputStream open() throws Exception {
        URI pURI = new URI(m_pServerURL);
        // A missing scheme counts as ws, and https is treated like wss. Ports default to 443 for
        // secure and 80 otherwise.
        String pScheme = pURI.getScheme() == null ? "ws" : pURI.getScheme().toLowerCase();
        boolean bSecure = pScheme.equals("wss") || pScheme.equals("https");
        int nPort = pURI.getPort() > 0 ? pURI.getPort() : bSecure ? 443 : 80;
        Socket pSocket = new Socket();
        pSocket.connect(new InetSocketAddress(pURI.getHost(), nPort), CONNECT_TIMEOUT_MILLIS);
        if (bSecure) {
            // TLS is layered over the already connected socket; closing the TLS socket also closes
            // the plain one.
            pSocket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(pSocket, pURI.getHost(), nPort, true);
            SSLSocket pSSLSocket = (SSLSocket) pSocket;
            pSSLSocket.startHandshake();
            // An SSLSocket does not check the host name by itself, so the default HTTPS verifier
            // is applied here.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(pURI.getHost(), pSSLSocket.getSession())) {
                pSocket.close();
                throw new IOException("host name does not match certificate");
            }
        }
        // Stored under the lock, so closeSocket on another thread can close it even during the
        // handshake.
        synchronized (this) {
            m_pSocket = pSocket;
        }
        byte[] pNonce = new byte[16];
        m_pRandom.nextBytes(pNonce);
        // The 16 random bytes, base64-encoded, form the Sec-WebSocket-Key the server must answer.
        String pKey = Base64.encodeToString(pNonce, Base64.NO_WRAP);
        String pPath = (pURI.getRawPath() == null || pURI.getRawPath().isEmpty() ? "/" : pURI.getRawPath())
                + (pURI.getRawQuery() != null ? "?" + pURI.getRawQuery() : "");
        // The Host header carries the port only when the URL named one.
        String pRequest = "GET " + pPath + " HTTP/1.1\r\nHost: " + pURI.getHost() + (pURI.getPort() > 0 ? ":" + nPort : "")
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + pKey
                + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
        OutputStream pOut = pSocket.getOutputStream();
        pOut.write(pRequest.getBytes(StandardCharsets.US_ASCII));
        pOut.flush();
        InputStream pIn = pSocket.getInputStream();
        ByteArrayOutputStream pHeader = new ByteArrayOutputStream();
        // The header is read one byte at a time, so no frame bytes past the blank line are
        // consumed. It is capped at 16 KB.
        while (!pHeader.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            if (pHeader.size() > 16384)
                throw new IOException("handshake answer too long");
            pHeader.write(readByte(pIn));
        }
        String[] pLines = pHeader.toString("ISO-8859-1").split("\r\n");
        // The expected answer is base64(SHA-1(key + GUID)).
        String pExpected = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((pKey + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)), Base64.NO_WRAP);
        boolean bAccepted = false;
        for (String pLine : pLines) {
            int nColon = pLine.indexOf(':');
            // Header names match case-insensitively; if the header appears more than once, the
            // last one decides.
            if (nColon > 0 && pLine.substring(0, nColon).trim().equalsIgnoreCase("Sec-WebSocket-Accept"))
                bAccepted = pLine.substring(nColon + 1).trim().equals(pExpected);
        }
        // Both a 101 status line and a matching accept value are required.
        if (!pLines[0].matches("HTTP/1\\.1 101\\b.*") || !bAccepted)
            throw new IOException("handshake refused: " + pLines[0]);
        // Publishing the stream only now means no frame can be written before the handshake
        // succeeds.
        m_pOut = pOut;
        return pIn;
    }

    /**
     * Can be called more than once. Clearing m_pOut first makes any later writeFrame fail with
     * "not connected".
     */
    private synchronized void closeSocket() {
        m_pOut = null;
        if (m_pSocket != null) {
            try {
                m_pSocket.close();
            } catch (IOException ignored) {
            }
            m_pSocket = null;
        }
    }

    private static int readByte(InputStream pIn) throws IOException {
        int b = pIn.read();
        // End of stream becomes EOFException, which readLoop treats as a server close.
        if (b < 0)
            throw new EOFException();
        return b;
    }

    private static byte[] readFully(InputStream pIn, int nLength) throws IOException {
        byte[] pData = new byte[nLength];
        // read may return fewer bytes than asked, so it loops until the array is full.
        for (int nRead = 0, n; nRead < nLength; nRead += n) {
            if ((n = pIn.read(pData, nRead, nLength - nRead)) < 0)
                throw new EOFException();
        }
        return pData;
    }
}
