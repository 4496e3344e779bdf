/*
 * End-to-end Robolectric tests of the SyncHelper singleton against a local WebSocket sync center.
 * helper() sets every option on the shared instance (database, center URL, sender, receiver and
 * key matching the center, the upload and down sync set lists, and the Calls recorder); each test
 * then calls init() and start(), and tearDown shuts the helper down and stops the center. Uploads,
 * down syncs and callbacks arrive on other threads, so the tests poll with waitFor on table
 * contents, the center's recorded uploads and results, and the recorded callbacks. The sets cover
 * upload from t_record, down sync into t_config, and items handed to the app instead of a table.
 */
package com.braberen.yctsyncsdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.SyncCenterStub;

@RunWith(RobolectricTestRunner.class)
public class SyncHelperTest {
    /**
     * One upload set over t_record keyed by seq, sending user_account then check_time as each
     * item's d; the test sees uploaded rows end in state 9, this set's upSyncClearType.
     */
    private static final String UP = "[{\"syncName\":\"upRecord\",\"tableName\":\"t_record\",\"primaryKey\":\"seq\","
            + "\"upSyncClearType\":\"9\",\"maxCount\":\"10\",\"fields\":[\"user_account\",\"check_time\"]}]";
    /**
     * Three down sync sets: downConfig writes t_config, while in the openType "1" test the items
     * of sync_term_config and SyncFace go to the app callbacks and the table stays empty.
     */
    private static final String DOWN = "[{\"syncName\":\"downConfig\",\"tableName\":\"t_config\",\"primaryKey\":\"id\",\"fields\":[\"config_json\",\"term_id\"]},"
            + "{\"syncName\":\"sync_term_config\",\"tableName\":\"t_config\",\"primaryKey\":\"id\",\"fields\":[\"config_json\",\"term_id\"]},"
            + "{\"syncName\":\"SyncFace\",\"tableName\":\"t_face\",\"primaryKey\":\"id\",\"fields\":[\"feature\"]}]";

    private SyncCenterStub center;
    private SQLiteDatabase db;
    private final Calls calls = new Calls();

    /** The app's callbacks, recorded. */
    static class Calls implements SyncInterface {
        /**
         * The lists allow concurrent writes because callbacks run on the helper's threads while
         * the test thread reads them in waitFor.
         */
        final List<String> failures = new CopyOnWriteArrayList<>();
        final List<String> notices = new CopyOnWriteArrayList<>();
        final List<String[]> finishes = new CopyOnWriteArrayList<>();
        final List<String> handedOn = new CopyOnWriteArrayList<>();

        public void onFailedThrow(String errTips) {
            failures.add(errTips);
        }

        public void onMessageNotice(String message, String state) {
            // State goes first so tests can match on the prefix, e.g. "1 ".
            notices.add(state + " " + message);
        }

        public void onMessageNoticeFinish(String function, String data, String message, String result) {
            finishes.add(new String[]{function, data, result});
        }

        public int doSyncFace(String syncItemList) {
            handedOn.add("face " + syncItemList);
            // The center records this 7 as the result of each SyncFace item, so the test can tell
            // which callback answered.
            return 7;
        }

        public int doCallBack(String function, String syncName, String data, String result) {
            handedOn.add(function + " " + syncName + " " + data + " " + result);
            // The center records this 5 as the result of each item handed to doCallBack.
            return 5;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The terminal id, center id and key match those set in helper(); the center refuses a
        // connection whose signed URL does not match them.
        center = new SyncCenterStub("term01", "center01", "secret");
        center.start();
        db = RuntimeEnvironment.getApplication().openOrCreateDatabase("app.db", 0, null);
        // state and update_time are the columns the helper sets on uploaded rows; t_config's
        // update_time is set when a down sync updates a row.
        db.execSQL("create table t_record(seq TEXT, user_account TEXT, check_time TEXT, state INTEGER, update_time TEXT)");
        db.execSQL("create table t_config(id TEXT, config_json TEXT, term_id TEXT, update_time TEXT)");
    }

    @After
    public void tearDown() throws Exception {
        SyncHelper.getInstance().shutdown();
        center.stop();
    }

    private SyncHelper helper(String openType) {
        // The same singleton serves every test, so every option is set again each time; a 1 s
        // upload interval keeps the waits short.
        SyncHelper helper = SyncHelper.getInstance();
        helper.setContext(RuntimeEnvironment.getApplication());
        helper.setDb(db);
        helper.setSqlit_name("app.db");
        helper.setWssUrlPre(center.url());
        helper.setSender("term01");
        helper.setReceiver("center01");
        helper.setKey("secret");
        helper.setUpTermSyncSetList(UP);
        helper.setDownSyncSetList(DOWN);
        helper.setUpSyncScheduledIntervalSecond(1);
        helper.setOpenType(openType);
        helper.setSyncInterface(calls);
        return helper;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 s, then asserts once more so a timeout fails
        // the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String row(String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // First column of the first row, or null when the query returns no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void uploadsPendingRowsAndKeepsARefusedBatchPending() throws Exception {
        db.execSQL("insert into t_record(seq,user_account,check_time,state) values('1','alice','2026-12-01',0)");
        // This row has no check_time; the center receives it as an empty string in d.
        db.execSQL("insert into t_record(seq,user_account,state) values('2','bob',0)");
        SyncHelper helper = helper("0");
        helper.init();
        helper.start();

        // Both rows end in state 9 with update_time set once the upload is accepted.
        waitFor(() -> "2".equals(row("select count(*) from t_record where state = 9 and update_time is not null")));
        List<JSONObject> items = center.uploaded.get("upRecord");
        assertEquals(2, items.size());
        for (JSONObject item : items) {
            assertEquals("a", item.getString("t"));
            // k is the row's seq and d holds the set's fields in order.
            String fields = item.getString("k").equals("1") ? "[\"alice\",\"2026-12-01\"]" : "[\"bob\",\"\"]";
            assertEquals(fields, item.getJSONArray("d").toString());
        }

        // An item without k is refused: the row stays pending and the app hears of the failure.
        db.execSQL("insert into t_record(seq,user_account,state) values(null,'carol',0)");
        // With seq null the item carries no k, so the center answers result "1" for the whole
        // batch; the helper retries and then reports 100203 through onFailedThrow, the row stays
        // in state 0, and the center has stored nothing new.
        waitFor(() -> calls.failures.contains("100203(重试连续上传同步失败)"));
        assertEquals("carol", row("select user_account from t_record where state = 0"));
        assertEquals(2, center.uploaded.get("upRecord").size());
    }

    @Test
    public void downSyncAppliesItemsAndAnswersEachKey() throws Exception {
        db.execSQL("insert into t_config(id,config_json,term_id) values('2','old','t1')");
        // Row 2 is there to be updated and row 3 to be deleted.
        db.execSQL("insert into t_config(id,config_json,term_id) values('3','gone','t1')");
        SyncHelper helper = helper("0");
        helper.init();
        helper.start();

        // The center queues the items and sends syncNotice; the helper then asks for them, applies
        // them and answers each k with a result.
        center.pushDownSync("downConfig", new JSONArray("[{\"k\":\"1\",\"t\":\"a\",\"d\":[\"fresh\",\"t9\"]},"
                + "{\"k\":\"2\",\"t\":\"a\",\"d\":[\"new\",\"t2\"]},{\"k\":\"3\",\"t\":\"d\"}]"));
        waitFor(() -> center.results.size() == 3);
        // Each applied key is answered with "2".
        assertEquals("2", center.results.get("1"));
        assertEquals("2", center.results.get("2"));
        assertEquals("2", center.results.get("3"));
        assertEquals("fresh t9", row("select config_json || ' ' || term_id from t_config where id = '1'"));
        assertEquals("new t2", row("select config_json || ' ' || term_id from t_config where id = '2' and update_time is not null"));
        // Two rows remain: key 1 inserted, key 2 updated, key 3 deleted.
        assertEquals("2", row("select count(*) from t_config"));

        center.pushDownSync("unknownSync", new JSONArray("[{\"k\":\"4\",\"t\":\"a\",\"d\":[\"x\",\"y\"]}]"));
        // For an unknown syncName nothing is written and no key is answered; the app gets a notice
        // with state "1" naming the sync.
        waitFor(() -> calls.notices.stream().anyMatch(n -> n.startsWith("1 ") && n.contains("unknownSync")));
        assertEquals("2", row("select count(*) from t_config"));
        assertEquals(3, center.results.size());
    }

    @Test
    public void downSyncFromAnotherSenderOrWithAFailedResultChangesNothing() throws Exception {
        SyncHelper helper = helper("0");
        helper.init();
        String items = "[{\"k\":\"9\",\"t\":\"a\",\"d\":[\"x\",\"y\"]}]";
        // onMessage is called directly without start(), and the asserts follow at once, so such a
        // message is handled on the caller's thread; a sender other than center01 is dropped
        // without any notice.
        helper.onMessage("{\"function\":\"downSync\",\"sender\":\"intruder\",\"receiver\":\"term01\","
                + "\"syncName\":\"downConfig\",\"result\":\"0\",\"syncItemList\":" + items + "}");
        assertEquals(0, calls.notices.size());
        // From the right sender but with result "1", the app gets one notice in state "1" and no
        // rows are written.
        helper.onMessage("{\"function\":\"downSync\",\"sender\":\"center01\",\"receiver\":\"term01\","
                + "\"syncName\":\"downConfig\",\"result\":\"1\"}");
        assertEquals(1, calls.notices.size());
        assertTrue(calls.notices.get(0).startsWith("1 "));
        assertEquals("0", row("select count(*) from t_config"));
    }

    @Test
    public void openFormStartsOnOpenSuccAndHandsServerAnswersToTheApp() throws Exception {
        // openType "1" with hardware code, auth code and locate: the center sends openSucc only
        // when the connection carries hardwareCode, and the helper then calls svrProc with the set
        // function.
        SyncHelper helper = helper("1");
        helper.setHardwareCode("hw01");
        helper.setAuthCode("auth01");
        helper.setLocate("gz");
        helper.setSvrProcFunction("getTermConfig");
        helper.init();
        helper.start();

        // Every finish recorded has result "0", and the svrProc answer decodes to the requested
        // function and this terminal.
        waitFor(() -> calls.finishes.stream().anyMatch(f -> f[0].equals("svrProc")));
        for (String[] finish : calls.finishes) {
            assertEquals("0", finish[2]);
            if (finish[0].equals("svrProc")) {
                JSONObject respData = new JSONObject(finish[1]);
                assertEquals("getTermConfig", respData.getString("function"));
                assertEquals("term01", respData.getString("terminal"));
            }
        }

        center.pushDownSync("sync_term_config", new JSONArray("[{\"k\":\"c1\",\"t\":\"a\",\"d\":[\"cfg\",\"t1\"]}]"));
        waitFor(() -> center.results.containsKey("c1"));
        // In this setup sync_term_config items go to doCallBack, with d as the text [cfg, t1]; the
        // callback's 5 comes back as the key's result.
        assertEquals("5", center.results.get("c1"));
        assertTrue(calls.handedOn.contains("downSync sync_term_config [cfg, t1] 0"));

        center.pushDownSync("SyncFace", new JSONArray("[{\"k\":\"f1\",\"t\":\"a\",\"d\":[\"feature\"]}]"));
        waitFor(() -> center.results.containsKey("f1"));
        // SyncFace items go to doSyncFace, whose 7 becomes the key's result, and t_config stays
        // empty.
        assertEquals("7", center.results.get("f1"));
        assertEquals("0", row("select count(*) from t_config"));
    }

    @Test
    public void initAndStartRefuseAMissingSettingOrAWrongKey() throws Exception {
        SyncHelper helper = helper("0");
        // A missing key makes init() throw 100101.
        helper.setKey(null);
        try {
            helper.init();
            fail();
        } catch (Exception e) {
            assertEquals("100101(配置项为空)", e.getMessage());
        }

        // A wrong key lets init() return, but start() throws 100201 and the center never sees a
        // connection.
        helper.setKey("not-the-key");
        helper.init();
        try {
            helper.start();
            fail();
        } catch (Exception e) {
            assertEquals("100201(初始化未成功)", e.getMessage());
        }
        assertEquals(0, center.connections);
    }

    @Test
    public void connectsAgainAfterTheServerDropsTheConnection() throws Exception {
        SyncHelper helper = helper("0");
        helper.init();
        helper.start();
        // start() returns only after the connection is open, since the count is already 1.
        assertEquals(1, center.connections);

        // The center listens again on the same port; the helper reconnects by itself, raising the
        // count to 2 and setting isLinkWssSucceed again.
        center.stop();
        center.start();
        waitFor(() -> center.connections == 2);
        waitFor(() -> helper.isLinkWssSucceed);
    }
}
