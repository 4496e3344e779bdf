/*
 * Holds one shared BaseConfig: getBaseConfig creates defaults on first call, and copyInstance
 * substitutes the passed object itself.
 */
package com.braberen.shaobingsdk.model;

public class SingleBaseConfig {
    public static BaseConfig baseConfig;

    public static BaseConfig getBaseConfig(){
        if(baseConfig == null){
            baseConfig = new BaseConfig();
        }
        return baseConfig;
    }

    public static void copyInstance(BaseConfig baseConfig){
        SingleBaseConfig.baseConfig = baseConfig;
    }
}
