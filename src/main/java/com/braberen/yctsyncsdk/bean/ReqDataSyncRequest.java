/*
 * Message object with setters only. Gson writes its private fields under their own names, so
 * renaming a field changes the JSON key the sync center receives. By default Gson leaves null
 * fields out of its output.
 */
package com.braberen.yctsyncsdk.bean;

/**
 * The svrProc message, written by Gson. reqData is Base64 text.
 */
public class ReqDataSyncRequest {
    private String function;
    private String sender;
    private String receiver;
    private String timestamp;
    private String reqData;

    public void setFunction(String function) {
        this.function = function;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setReqData(String reqData) {
        this.reqData = reqData;
    }
}
