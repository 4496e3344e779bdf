/*
 * Builds a t_test2 row by setting seq and a through Test2FieldsBean's setters.
 */
package com.braberen.yctsyncsdk.dao.entity;

import com.braberen.yctsyncsdk.bean.Test2FieldsBean;

/**
 * A row of t_test2.
 */
public class TTest2Entity extends Test2FieldsBean {
    public TTest2Entity(long seq, String a) {
        setSeq(seq);
        setA(a);
    }
}
