/*
 * Callback receiving an init result flag, error codes, and notice messages.
 */
package com.braberen.shaobingsdk.helper;

/**
 * 初始化回调结果
 */
public interface SaoBingCallBack {
    void onInitScan(boolean isSuccess, String msg);

    void onFailedThrow(String errCode, String msg);

    void onEnableMessageNotice(String msg);
}
