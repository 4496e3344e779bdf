/*
 * Write-only: Gson reads the private fields when the result list is serialized, so k, t and r are
 * the JSON keys.
 */
package com.braberen.yctsyncsdk.bean.global;

/**
 * The result of one down sync item, sent back in syncResultList: k and t as received, r the result.
 */
public class TasksR {
    private String k;
    private String t;
    private String r;

    public void setK(String k) {
        this.k = k;
    }

    public void setT(String t) {
        this.t = t;
    }

    public void setR(String r) {
        this.r = r;
    }
}
