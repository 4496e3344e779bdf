/*
 * Wraps a list of SyncNoticeState entries; the field is public and starts null, so readers must
 * handle an unset list.
 */
package com.braberen.yctsyncsdk;

import com.braberen.yctsyncsdk.bean.SyncNoticeState;

import java.util.List;

public class DownSyncTaskSetting {
    public List<SyncNoticeState> syncNoticeStateList;

    public List<SyncNoticeState> getSyncNoticeStateList() {
        return syncNoticeStateList;
    }

    public void setSyncNoticeStateList(List<SyncNoticeState> syncNoticeStateList) {
        this.syncNoticeStateList = syncNoticeStateList;
    }
}
