/*
 * Callbacks arrive on the WebSocket client's own thread, not the caller's.
 */
package com.braberen.yctsyncsdk.websocket;

/**
 * What WebSocketManager reports of its connection.
 */
public interface IReceiveMessage {
    void onConnectSuccess();

    void onConnectFailed();

    void onClose();

    void onMessage(String message);
}
