/*
 * Robolectric tests of DataBaseManager over the "sync.db" database: the t_test2 queue, down sync
 * of Tasks lists into a table, and marking and deleting upload rows by key. setUp builds the
 * manager first, then creates t_config through the static DataBaseManager.database, the same
 * handle that the manager's calls and rows() use. rows() renders all of t_config as one string, so
 * each step compares the whole table state at once.
 */
package com.braberen.yctsyncsdk.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;

import com.braberen.yctsyncsdk.bean.Tasks;
import com.braberen.yctsyncsdk.dao.entity.TTest2Entity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {
    /**
     * Column order for each task's d values: the first value goes to config_json and the second to
     * term_id, as the row "1 c1 t1" shows.
     */
    private static final List<String> FIELDS = Arrays.asList("config_json", "term_id");
    private DataBaseManager manager;

    @Before
    public void setUp() {
        manager = new DataBaseManager(RuntimeEnvironment.getApplication(), "sync.db");
        DataBaseManager.database.execSQL("create table t_config(id INTEGER, config_json TEXT, term_id TEXT, state INTEGER, exportTimeStamp TEXT)");
    }

    /**
     * k is the row key and t the action ("a" inserts or updates, "d" deletes); with no d values
     * the list is null, which is how delete tasks are built.
     */
    private static Tasks task(String k, String t, String... d) {
        Tasks task = new Tasks();
        task.setK(k);
        task.setT(t);
        task.setD(d.length == 0 ? null : Arrays.asList(d));
        return task;
    }

    /**
     * Each row becomes "id config_json term_id state exportTimeStamp;" in id order; StringBuilder
     * appends a null column as the text "null", e.g. "1 c1 t1 null null;".
     */
    private static String rows() {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = DataBaseManager.database.rawQuery("select id, config_json, term_id, state, exportTimeStamp from t_config order by id", null)) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append(' ').append(cursor.getString(1)).append(' ').append(cursor.getString(2))
                        .append(' ').append(cursor.getString(3)).append(' ').append(cursor.getString(4)).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void tTest2RowsAreQueriedMarkedAndDeletedUpToAnId() {
        manager.insertTTest2(new TTest2Entity(100, "x"));
        manager.insertTTest2(101, "y");
        manager.insertTTest2(102, "z");
        // All three inserted rows come back as pending, in insert order with x first.
        List<TTest2Entity> pending = manager.queryTTest2ByPage("0", 1, 10);
        assertEquals(3, pending.size());
        assertEquals("x", pending.get(0).getA());

        // Marking up to the second row's seq leaves only z pending, so the mark covers every row
        // up to and including that seq.
        manager.updateTTest2ForID(pending.get(1).getSeq());
        List<TTest2Entity> left = manager.queryTTest2ByPage("0", 1, 10);
        assertEquals(1, left.size());
        assertEquals("z", left.get(0).getA());

        manager.deleteTTest2ForID(pending.get(1).getSeq());
        // Deleting up to the same seq removes the marked rows (none left in state 1) and keeps z.
        assertEquals(0, manager.queryNum("t_test2", "state", "1"));
        assertEquals(1, manager.queryNum("t_test2", "a", "z"));
    }

    @Test
    public void downSyncInOneTransactionOrOneByOneAddsUpdatesAndDeletes() {
        // The first call inserts both keys; the second updates key 1 and deletes key 2, and leaves
        // state and exportTimeStamp untouched (null).
        manager.doDownSyncDb1("t_config", "id", FIELDS, Arrays.asList(task("1", "a", "c1", "t1"), task("2", "a", "c2", "t2")));
        assertEquals("1 c1 t1 null null;2 c2 t2 null null;", rows());
        manager.doDownSyncDb1("t_config", "id", FIELDS, Arrays.asList(task("1", "a", "c1b", "t1b"), task("2", "d")));
        assertEquals("1 c1b t1b null null;", rows());

        // The one-by-one variant gives the same results: key 3 is inserted and key 1 updated in
        // place.
        manager.doDownSyncDbOneByOne("t_config", "id", FIELDS, Arrays.asList(task("3", "a", "c3", "t3"), task("1", "a", "c1c", "t1c")));
        assertEquals("1 c1c t1c null null;3 c3 t3 null null;", rows());
        manager.doDownSyncDbOneByOne("t_config", "id", FIELDS, Arrays.asList(task("3", "d")));
        assertEquals("1 c1c t1c null null;", rows());
    }

    @Test
    public void aFailedDownSyncItemIsReportedToTheCaller() {
        // A unique index on term_id makes the second task, which reuses t1, fail.
        DataBaseManager.database.execSQL("create unique index t_config_term on t_config(term_id)");
        List<Tasks> sameTermTwice = Arrays.asList(task("1", "a", "c1", "t1"), task("2", "a", "c2", "t1"));
        try {
            manager.doDownSyncDb1("t_config", "id", FIELDS, sameTermTwice);
            fail();
        } catch (SQLException e) {
            // The transactional variant rolls back the whole batch, so even the first row is
            // absent.
            assertEquals("", rows());
        }
        try {
            manager.doDownSyncDbOneByOne("t_config", "id", FIELDS, sameTermTwice);
            fail();
        } catch (SQLException e) {
            // The one-by-one variant keeps the rows written before the failing item and still
            // throws, so the caller learns of the failure in both cases.
            assertEquals("1 c1 t1 null null;", rows());
        }
    }

    @Test
    public void rowsAreMarkedSendingAndDeletedByKey() {
        for (int id = 1; id <= 5; id++) {
            DataBaseManager.database.execSQL("insert into t_config(id, config_json, state) values(?, 'c', 0)", new Object[]{id});
        }
        // Rows with ids 2 through 3 inclusive get state 1 and the given stamp in exportTimeStamp;
        // rows 1, 4 and 5 keep state 0.
        manager.updateSending("2", "3", "id", "t_config", "1700000000");
        assertEquals("1 c null 0 null;2 c null 1 1700000000;3 c null 1 1700000000;4 c null 0 null;5 c null 0 null;", rows());
        assertEquals(2, manager.queryNum("t_config", "state", "1"));

        List<Tasks> sent = Arrays.asList(task("2", "a"), task("4", "a"));
        // deleteRecord removes each task's k whatever its state (row 2 was in state 1, row 4 in
        // state 0); delete removes a single key.
        manager.deleteRecord(sent, "id", "t_config");
        manager.delete("t_config", "id", "5");
        assertEquals("1 c null 0 null;3 c null 1 1700000000;", rows());
    }
}
