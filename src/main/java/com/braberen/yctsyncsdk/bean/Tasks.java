/*
 * One sync item as Gson reads and writes it under the short names k, t and d. d is positional:
 * d.get(i) belongs to the i-th configured field, so {"k":"1","t":"a","d":["x","y"]} sets two
 * fields of row 1.
 */
package com.braberen.yctsyncsdk.bean;

import java.util.List;

/**
 * One sync item: k is the primary key value, t the type ("a" add or update, "d" delete) and d the
 * field values in the configured order.
 */
public class Tasks {
    private String k;
    private String t;
    private List<String> d;

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public List<String> getD() {
        return d;
    }

    public void setD(List<String> d) {
        this.d = d;
    }
}
