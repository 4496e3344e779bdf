/*
 * Runs the sync SDK end to end under Robolectric. It creates an app database whose tables follow
 * BaseConfig's sync settings, starts a SyncCenterStub with the configured sender, receiver and
 * key, and points SyncHelper at both. Three rows inserted with state 0 are uploaded, and the test
 * polls until none is left at 0. The center then pushes a sync_term_config batch, and the test
 * waits for two results before printing both tables. SyncHelper gets its whole configuration
 * through setters before init() and start(), and is shut down before the center stops.
 */
package example;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braberen.shaobingsdk.model.BaseConfig;
import com.braberen.shaobingsdk.model.SingleBaseConfig;
import com.braberen.yctsyncsdk.helper.SyncHelper;
import com.braberen.yctsyncsdk.helper.SyncInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SyncCenterStub;

/**
 * Plays the Android app: its own database with the tables of BaseConfig's sync settings, SyncHelper
 * against the stand-in sync center, a few rows uploaded and one down sync received.
 * Run: mvn -B test -Dtest=SyncExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BaseConfig config = SingleBaseConfig.getBaseConfig();
        // The sender and key go into the shared config first, because the center and the helper
        // both read them back from it below.
        config.setWssSender("term-0001");
        config.setWssKey("example-key");

        // The app's tables, one for each upload and download setting.
        SQLiteDatabase db = context.openOrCreateDatabase(config.getWssDbName(), Context.MODE_PRIVATE, null);
        // Each upload and download setting becomes one table: the setting {tableName "t_x",
        // primaryKey "seq", fields ["a","b"]} gives "create table t_x(seq INTEGER, a TEXT, b TEXT,
        // state INTEGER, update_time TEXT)". The rows inserted and read later name t_record_ycym
        // and t_term_config, so the settings must include those tables. A plain create table
        // throws if the database already holds the table.
        for (String settings : new String[]{config.getUpTermSyncSetList(), config.getDownSyncSetList()}) {
            JSONArray list = new JSONArray(settings);
            for (int i = 0; i < list.length(); i++) {
                JSONObject setting = list.getJSONObject(i);
                StringBuilder columns = new StringBuilder(setting.getString("primaryKey")).append(" INTEGER");
                JSONArray fields = setting.getJSONArray("fields");
                for (int j = 0; j < fields.length(); j++) {
                    columns.append(", ").append(fields.getString(j)).append(" TEXT");
                }
                db.execSQL("create table " + setting.getString("tableName") + "(" + columns + ", state INTEGER, update_time TEXT)");
            }
        }

        // The center is built from the same sender, receiver and key that the helper is given
        // below, so both sides share one identity pair and one key.
        SyncCenterStub center = new SyncCenterStub(config.getWssSender(), config.getWssReceiver(), config.getWssKey());
        center.start();

        SyncHelper helper = SyncHelper.getInstance();
        helper.setContext(context);
        helper.setDb(db);
        helper.setSqlit_name(config.getWssDbName());
        helper.setWssUrlPre(center.url());
        helper.setSender(config.getWssSender());
        helper.setReceiver(config.getWssReceiver());
        helper.setKey(config.getWssKey());
        helper.setUpTermSyncSetList(config.getUpTermSyncSetList());
        helper.setDownSyncSetList(config.getDownSyncSetList());
        // BaseConfig keeps the upload interval as text, so a non-numeric value throws
        // NumberFormatException here.
        helper.setUpSyncScheduledIntervalSecond(Integer.parseInt(config.getUpSyncSecond()));
        // The callbacks only print or return 0; by SyncInterface's rule, the 0 from doSyncFace and
        // doCallBack goes back as r for every item of a batch.
        helper.setSyncInterface(new SyncInterface() {
            public void onFailedThrow(String errTips) {
                System.out.println("failed: " + errTips);
            }

            public void onMessageNotice(String message, String state) {
                System.out.println("notice " + state + ": " + message);
            }

            public void onMessageNoticeFinish(String function, String data, String message, String result) {
                System.out.println("finished " + function + " " + result + ": " + data);
            }

            public int doSyncFace(String syncItemList) {
                return 0;
            }

            public int doCallBack(String function, String syncName, String data, String result) {
                return 0;
            }
        });
        helper.init();
        helper.start();

        // Rows go in with state 0, and the loop below waits until no row of t_record_ycym is still
        // at 0, that is, until all three have had their state changed.
        for (int seq = 1; seq <= 3; seq++) {
            db.execSQL("insert into t_record_ycym(seq, user_account, check_time, state) values(?, ?, datetime('now'), 0)",
                    new Object[]{seq, "user" + seq});
        }
        while (count(db, "select count(*) from t_record_ycym where state = 0") > 0) {
            Thread.sleep(200);
        }
        System.out.println("uploaded: " + center.uploaded);

        // Two add items, k "1" and "2", each with two field values, the first of which is JSON
        // text; the wait below needs one result for each item.
        center.pushDownSync("sync_term_config", new JSONArray(
                "[{\"k\":\"1\",\"t\":\"a\",\"d\":[\"{\\\"volume\\\":5}\",\"term-0001\"]},{\"k\":\"2\",\"t\":\"a\",\"d\":[\"{}\",\"term-0002\"]}]"));
        while (center.results.size() < 2) {
            Thread.sleep(200);
        }

        // Each row prints as the table name followed by name=value for every non-null column,
        // which shows what the sync wrote.
        for (String table : new String[]{"t_record_ycym", "t_term_config"}) {
            try (Cursor cursor = db.rawQuery("select * from " + table, null)) {
                while (cursor.moveToNext()) {
                    StringBuilder row = new StringBuilder(table);
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        if (cursor.getString(i) != null) {
                            row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                        }
                    }
                    System.out.println(row);
                }
            }
        }
        helper.shutdown();
        center.stop();
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst lands on it and column 0 holds the
     * count; the cursor closes on return.
     */
    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
