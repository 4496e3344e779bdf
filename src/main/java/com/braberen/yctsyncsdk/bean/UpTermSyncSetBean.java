/*
 * One upload setting with getters only. Gson fills the private fields by name from the
 * configuration text, so a missing key leaves its field null. fields names the columns whose
 * values make up an item's d, in order.
 */
package com.braberen.yctsyncsdk.bean;

import java.util.List;

/**
 * One entry of upTermSyncSetList, read by Gson. maxCount is kept as text, as in the configuration.
 */
public class UpTermSyncSetBean {
    private String syncName;
    private String tableName;
    private String primaryKey;
    private String upSyncClearType;
    private String maxCount;
    private List<String> fields;

    public String getSyncName() {
        return syncName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getUpSyncClearType() {
        return upSyncClearType;
    }

    public String getMaxCount() {
        return maxCount;
    }

    public List<String> getFields() {
        return fields;
    }
}
