/*
 * Wraps one OkHttp WebSocket. startConnection opens the socket with this object as its listener,
 * the callbacks keep the connected flag, and send writes only while that flag is set. The fields
 * are volatile because OkHttp runs the callbacks on its own thread, not the caller's.
 */
package bralavio.util;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * One WebSocket connection to a URL. Messages sent while it is not connected are dropped.
 */
public class WebSocketConnection extends WebSocketListener {
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    private final String url;
    private volatile WebSocket webSocket;
    private volatile boolean connected = false;

    public WebSocketConnection(String url) {
        this.url = url;
    }

    public void startConnection() {
        // Each call builds a new client and socket and replaces the stored reference.
        webSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
    }

    public void stopConnection() {
        // Before startConnection this does nothing. Afterwards it starts a normal close, which
        // ends in onClosed.
        if (webSocket != null) webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(JSONObject json) {
        // Sends the JSON as a text frame. While not connected, the message is discarded without an
        // error.
        if (connected) webSocket.send(json.toString());
    }

    /**
     * The socket is kept from here too: the open may arrive before startConnection has stored it.
     */
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        this.webSocket = webSocket;
        connected = true;
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        connected = false;
        // Answers the server's close with the normal code so the closing handshake completes and
        // onClosed follows.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        connected = false;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // A failure only clears the flag; nothing here reconnects.
        connected = false;
    }
}
