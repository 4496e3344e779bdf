/*
 * Bean holding a list of UpTermSyncSetBean entries, null until set; the setter stores the given
 * list itself.
 */
package com.braberen.yctsyncsdk.bean;

import java.util.List;

public class UpSyncTasksSetting {
    private List<UpTermSyncSetBean> upTermSyncSetList;

    public List<UpTermSyncSetBean> getUpTermSyncSetList() {
        return upTermSyncSetList;
    }

    public void setUpTermSyncSetList(List<UpTermSyncSetBean> upTermSyncSetList) {
        this.upTermSyncSetList = upTermSyncSetList;
    }
}
