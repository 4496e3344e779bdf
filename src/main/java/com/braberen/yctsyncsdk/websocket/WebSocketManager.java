/*
 * Keeps one shared manager whose client field is replaced on each initWss. Incoming events go
 * straight to the listener given there, and sendMessage and close act on whichever client is
 * current.
 */
package com.braberen.yctsyncsdk.websocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Holds the one WebSocket connection to the sync center (ws:// or wss://).
 */
public class WebSocketManager {

    /**
     * Double-checked locking: volatile makes the constructed manager visible to threads that skip
     * the lock.
     */
    public static volatile WebSocketManager instance;

    public volatile WebSocketClient client;

    public static WebSocketManager getInstance() {
        if (instance == null) {
            synchronized (WebSocketManager.class) {
                if (instance == null) {
                    instance = new WebSocketManager();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the connection without waiting for it; the listener hears how it goes.
     */
    public void initWss(String url, final IReceiveMessage listener) {
        // The anonymous client forwards each event: open to onConnectSuccess, text to onMessage,
        // close to onClose. Any error, not only a failed connect, goes to onConnectFailed.
        client = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnectSuccess();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onClose();
            }

            @Override
            public void onError(Exception ex) {
                listener.onConnectFailed();
            }
        };
        // connect() returns at once, so sendMessage returns false until onOpen has run.
        client.connect();
    }

    /**
     * True only when the text went to an open connection.
     */
    public boolean sendMessage(String message) {
        // Returns false instead of throwing before initWss and while the connection is opening or
        // closed.
        if (client == null || !client.isOpen()) {
            return false;
        }
        try {
            client.send(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void close() {
        if (client != null) {
            client.close();
        }
    }
}
