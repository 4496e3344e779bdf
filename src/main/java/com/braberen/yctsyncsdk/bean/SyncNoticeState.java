/*
 * Mirrors one down sync setting. Gson fills syncName, tableName, primaryKey and fields from the
 * configuration text by field name. state and timestamp are not part of that text, so they stay
 * null until set. fields gives the order in which a down sync item's d values map to columns.
 */
package com.braberen.yctsyncsdk.bean;

import java.util.List;

/**
 * One entry of downSyncSetList, read by Gson, plus the state and timestamp of its last notice.
 */
public class SyncNoticeState {
    private String syncName;
    private String tableName;
    private String primaryKey;
    private List<String> fields;
    private String state;
    private String timestamp;

    public String getSyncName() {
        return syncName;
    }

    public void setSyncName(String syncName) {
        this.syncName = syncName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
