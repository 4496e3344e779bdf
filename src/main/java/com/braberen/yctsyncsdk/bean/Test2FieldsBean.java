/*
 * Plain bean holding a numeric seq and a string a, each reached only through its accessors.
 */
package com.braberen.yctsyncsdk.bean;

public class Test2FieldsBean {
    private long seq;
    private String a;

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }
}
