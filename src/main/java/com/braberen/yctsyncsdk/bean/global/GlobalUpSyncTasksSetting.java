/*
 * Keeps one process-wide GlobalUpSyncTasksSetting whose UpTermSyncSetBean list any code can read
 * or replace. getInstance builds an empty instance on first use. setInstance swaps in another
 * object.
 */
package com.braberen.yctsyncsdk.bean.global;

import com.braberen.yctsyncsdk.bean.UpTermSyncSetBean;

import java.util.List;

public class GlobalUpSyncTasksSetting {
    public static GlobalUpSyncTasksSetting instance;
    private List<UpTermSyncSetBean> upTermSyncSetList;

    public static void setInstance(GlobalUpSyncTasksSetting globalUpSyncTasksSetting){
        instance = globalUpSyncTasksSetting;
    }


    /**
     * After setInstance(null), the next call builds a fresh instance with a null list.
     */
    public static GlobalUpSyncTasksSetting getInstance(){
      if(instance == null){
          instance = new GlobalUpSyncTasksSetting();
      }

      return instance;
    }

    public List<UpTermSyncSetBean> getUpTermSyncSetList() {
        return upTermSyncSetList;
    }

    public void setUpTermSyncSetList(List<UpTermSyncSetBean> upTermSyncSetList) {
        this.upTermSyncSetList = upTermSyncSetList;
    }
}
