/*
 * Holds runtime settings with defaults: communication identifiers, encrypted addresses and token,
 * sync table layouts as JSON strings, timeouts, a database name and keys. Every field is public
 * and mutable. Every value is a String except pubCertsList, so callers parse numbers themselves.
 * SingleBaseConfig shares one instance, which SignedRequest reads for its token and post address
 * on each call.
 */
package com.braberen.shaobingsdk.model;

import java.util.List;

public class BaseConfig {

    public String wssSender = "";                      //通信标识0
    public String wssReceiver = "gzyct";                            //通信标识1
    public String wssKey = "";                            //通信标识2
    /**
     * Written through setWssUrl and read through getNtL1.
     */
    public String ntL1 = "F47DED4BC2D7AE3656F1D86231484F06191CF413551D5BF68D063675A1C267D6";                            //请求地址
    /**
     * A JSON array with one entry naming table t_record_ycym, primary key seq, upSyncClearType
     * "9", maxCount "10" and its 20 listed fields; all numbers are quoted strings.
     */
    public String upTermSyncSetList = "[{\"syncName\":\"upSyncYcym3\",\"tableName\":\"t_record_ycym\",\"primaryKey\":\"seq\",\"upSyncClearType\":\"9\",\"maxCount\":\"10\",\"fields\":[\"user_account\",\"qr_create_time\",\"qr_color\",\"check_time\",\"check_type\",\"ext_type\",\"ext_login_phone\",\"ext_temperature\",\"ext_hs\",\"ext_ym\",\"ext_name\",\"ext_identity\",\"ext_bak\",\"ext_hs_cysj\",\"ext_hs_jcsj\",\"ext_hs_result\",\"ext_ym_times\",\"ext_ym_date\",\"ext_xcdata\",\"ext_sdk_result\"]}]"; //配置参数
    /**
     * Same JSON shape without the clear type and count: one entry for t_term_config, keyed by id,
     * with two fields.
     */
    public String downSyncSetList = "[{\"syncName\":\"sync_term_config\",\"tableName\":\"t_term_config\",\"primaryKey\":\"id\",\"fields\":[\"config_json\",\"term_id\"]}]";
    public String upSyncSecond = "100";

    /**
     * SignedRequest decrypts this on each call and uses the result both to encrypt jsondata and to
     * sign and check messages, so it must be set in encrypted form.
     */
    public String wssToken = "";                            //通信标识3
    public String termFingerprint = "";            //通信标识4
    public String wssDbName = "sbskd.db";
    public String desKey = "11223344556677888877665544332211";
    public String readTimeout = "10";
    public String readCityCodeTimeout = "1500000";
    
    /**
     * SignedRequest decrypts this and posts to the result, so setHyUrl, which writes it, must
     * receive the same encrypted form rather than a plain address.
     */
    public String ntL2 = "F47DED4BC2D7AE3656F1D86231484F069E7C8FF65C2883B49B6D317D83D8FC6CFE1718EAB46044DEF95F1822E2C37CAB";//交换中心地址

    public String byskcode = "yct.skinfo.byskcode";
    public String getskinfo = "yct.skinfo.getskinfo";
    /**
     * The only field without a default, so getPubCertsList returns null until set.
     */
    public List<String> pubCertsList;

    public String getReadCityCodeTimeout() {
        return readCityCodeTimeout;
    }

    public void setReadCityCodeTimeout(String readCityCodeTimeout) {
        this.readCityCodeTimeout = readCityCodeTimeout;
    }

    public List<String> getPubCertsList() {
        return pubCertsList;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getPubCertsList.
     */
    public void setPubCertsList(List<String> pubCertsList) {
        this.pubCertsList = pubCertsList;
    }

    public String getByskcode() {
        return byskcode;
    }

    public void setByskcode(String byskcode) {
        this.byskcode = byskcode;
    }

    public String getGetskinfo() {
        return getskinfo;
    }

    public void setGetskinfo(String getskinfo) {
        this.getskinfo = getskinfo;
    }

    public String getNtL2() {
        return ntL2;
    }

    public void setHyUrl(String hyUrl) {
        this.ntL2 = hyUrl;
    }

    public String getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(String readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getUpTermSyncSetList() {
        return upTermSyncSetList;
    }

    public void setUpTermSyncSetList(String upTermSyncSetList) {
        this.upTermSyncSetList = upTermSyncSetList;
    }

    public String getDownSyncSetList() {
        return downSyncSetList;
    }

    public void setDownSyncSetList(String downSyncSetList) {
        this.downSyncSetList = downSyncSetList;
    }

    public String getUpSyncSecond() {
        return upSyncSecond;
    }

    public void setUpSyncSecond(String upSyncSecond) {
        this.upSyncSecond = upSyncSecond;
    }

    public String getWssSender() {
        return wssSender;
    }

    public void setWssSender(String wssSender) {
        this.wssSender = wssSender;
    }

    public String getWssReceiver() {
        return wssReceiver;
    }

    public void setWssReceiver(String wssReceiver) {
        this.wssReceiver = wssReceiver;
    }

    public String getWssKey() {
        return wssKey;
    }

    public void setWssKey(String wssKey) {
        this.wssKey = wssKey;
    }

    public String getNtL1() {
        return ntL1;
    }

    public void setWssUrl(String wssUrl) {
        this.ntL1 = wssUrl;
    }

    public String getWssToken() {
        return wssToken;
    }

    public void setWssToken(String wssToken) {
        this.wssToken = wssToken;
    }

    public String getTermFingerprint() {
        return termFingerprint;
    }

    public void setTermFingerprint(String termFingerprint) {
        this.termFingerprint = termFingerprint;
    }

    public String getWssDbName() {
        return wssDbName;
    }

    public void setWssDbName(String wssDbName) {
        this.wssDbName = wssDbName;
    }

    public String getDesKey() {
        return desKey;
    }

    public void setDesKey(String desKey) {
        this.desKey = desKey;
    }
}
