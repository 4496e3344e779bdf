/*
 * The upload message; Gson writes its private fields under their own names, which become the JSON
 * keys.
 */
package com.braberen.yctsyncsdk.bean;

import java.util.List;

/**
 * The upSync message, written by Gson.
 */
public class UpTermSyncRequest {
    private String function;
    private String sender;
    private String receiver;
    private String syncName;
    private String timestamp;
    /**
     * A raw List, so Gson writes each item by its runtime type; nothing here fixes the shape of an
     * item.
     */
    private List syncItemList;

    public void setFunction(String function) {
        this.function = function;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSyncName(String syncName) {
        this.syncName = syncName;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSyncItemList(List syncItemList) {
        this.syncItemList = syncItemList;
    }
}
