/*
 * The app side of the SDK. SyncHelper reports failures and center messages through the first three
 * methods and hands down sync batches to the two do methods, whose return codes go back to the
 * center.
 */
package com.braberen.yctsyncsdk.helper;

/**
 * The app's callbacks, handed to SyncHelper with setSyncInterface.
 */
public interface SyncInterface {
    /**
     * An error code with its text, such as "100203(重试连续上传同步失败)".
     */
    void onFailedThrow(String errTips);

    /**
     * A message from the sync center with the outcome of handling it: "0" handled, "1" not.
     */
    void onMessageNotice(String message, String state);

    void onMessageNoticeFinish(String function, String data, String message, String result);

    /**
     * Handles a SyncFace batch; the code returned is sent back as r for every item.
     */
    int doSyncFace(String syncItemList);

    /**
     * Handles a sync_term_config batch; the code returned is sent back as r for every item.
     */
    int doCallBack(String function, String syncName, String data, String result);
}
