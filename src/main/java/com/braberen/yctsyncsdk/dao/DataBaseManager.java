/*
 * Wraps one shared SQLite connection and runs the sync SDK's local table work on it. Upload picks
 * up rows whose state matches a given value, marks them as sending, and later updates or deletes
 * them by primary key. Download applies a list of tasks, where T "a" inserts or updates a row and
 * T "d" deletes it, keyed by the configured key column. Every constructor writes the static
 * database field, so all instances and getInstance share whichever connection was opened last. A
 * constructor must run before getInstance, which wraps the current static database.
 */
package com.braberen.yctsyncsdk.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.braberen.yctsyncsdk.bean.Tasks;
import com.braberen.yctsyncsdk.bean.UpTermSyncSetBean;
import com.braberen.yctsyncsdk.bean.global.TasksR;
import com.braberen.yctsyncsdk.dao.entity.TTest2Entity;

import java.util.ArrayList;
import java.util.List;

public class DataBaseManager
{
    /**
     * Shared by every instance and the singleton; each constructor replaces it, so the connection
     * opened last is used everywhere.
     */
    public static SQLiteDatabase database;
    public static Context context;

    /**
     * Built lazily by getInstance with double-checked locking, around whatever database holds at
     * that moment.
     */
    public static DataBaseManager instance;

    public static String dbName;

    //使用单例模式获取对象
    public static DataBaseManager getInstance()
    {
        if (instance == null)
        {
            synchronized (DataBaseManager.class)
            {
                if (instance == null)
                {
                    instance = new DataBaseManager(database);
                }
            }
        }
        return instance;
    }


    /**
     * Opens (and creates on first use) the file named dbName through MyOpenHelper, and stores
     * context, name and connection in the static fields.
     */
    public DataBaseManager(Context context, String dbName)
    {
        this.context = context;
        this.dbName = dbName;

        MyOpenHelper helper = new MyOpenHelper(context, dbName);
        database = helper.getReadableDatabase();
    }
    /**
     * Adopts an already open connection; getInstance uses this constructor.
     */
    public DataBaseManager(SQLiteDatabase database)
    {
        this.database = database;
    }
    /**
     * Takes the connection from a caller-supplied helper instead of building one from a name.
     */
    public DataBaseManager(MyOpenHelper myOpenHelper)
    {
        database = myOpenHelper.getReadableDatabase();
    }

    //插入数据
    public synchronized void insertTTest2(TTest2Entity entity)
    {
        // New rows always start with state 0; updateTTest2ForID later moves them to 1.
        database.execSQL("insert into t_test2(seq,a,state) values(?,?,0)", new Object[]{entity.getSeq(), entity.getA()});
    }
    public synchronized void insertTTest2(int seq,String a)
    {
        database.execSQL("insert into t_test2(seq,a,state) values(?,?,0)",new Object[] { seq,a});
    }

    //查询数据
    public List<TTest2Entity> queryTTest2ByPage(String state,int nowPage,int perPage)
    {
        List<TTest2Entity> testEntityList = new ArrayList<TTest2Entity>();
        // Returns at most 10 rows of the given state, lowest _id first; nowPage and perPage do not
        // enter the query.
        Cursor cursor = database.rawQuery("select   _id ,a from t_test2 where state =? order by _id limit 0,10", new String[]{state});
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                long  id = cursor.getLong(cursor.getColumnIndex("_id"));
                String a = cursor.getString(cursor.getColumnIndex("a"));
                TTest2Entity entity = new TTest2Entity(id,a);
                testEntityList.add(entity);
            }
        }
        cursor.close();
        return testEntityList;
    }

    /**
     * Reads up to 10 rows of the configured table in the given state and turns each into an upload
     * Tasks with K = primary key, T = "a" and D = the configured field values in order.
     */
    public List<Tasks> queryByPageForInsert(UpTermSyncSetBean bean, String state, int nowPage, int perPage)
    {
        List<Tasks> taskList = new ArrayList<Tasks>();

        // Column list is the primary key followed by the fields, e.g. key "_id" and fields [name,
        // age] give "_id,name,age".
        StringBuilder selectColumns= new StringBuilder();
        selectColumns.append(bean.getPrimaryKey());
        for (int k = 0; k < bean.getFields().size(); k++) {
            selectColumns.append(",").append(bean.getFields().get(k));
        }


        // With the example above and table t this becomes "select _id,name,age from t where state
        // =? order by _id limit 0,10", so rows come out in key order.
        String queryString = "select "+selectColumns.toString()+" from " + bean.getTableName() + " where state =? order by " + bean.getPrimaryKey() + " limit 0,10";




        Cursor cursor = database.rawQuery(queryString, new String[]{state});
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                Tasks task = new Tasks();
                //K，T字段
                if (bean.getPrimaryKey().equals("_id")){//主键K，当数据库没有主键id时，用_id充当
                    // An _id key is read as a long and turned into text; any other key column is
                    // read directly as a string.
                    String k = Long.toString(cursor.getLong(cursor.getColumnIndex("_id")));
                    task.setK(k);
                }else{
                    String k = cursor.getString(cursor.getColumnIndex(bean.getPrimaryKey()));
                    task.setK(k);
                }
                // Every upload task is marked "a", the same marker doDownSyncDb treats as
                // insert-or-update.
                task.setT("a");
                //D字段
                List<String> dList = new ArrayList<>();
                for (int i = 0; i < bean.getFields().size(); i++) {
                    String dValue = cursor.getString(cursor.getColumnIndex(bean.getFields().get(i)));//根据上传同步设置字段集合拿到值
                    // SQL NULL becomes an empty string, so D always has exactly one non-null entry
                    // per configured field.
                    if(dValue == null){
                        dList.add("");
                    }else{
                        dList.add(dValue);
                    }
                }
                task.setD(dList);
                taskList.add(task);
            }
        }
        cursor.close();
        return taskList;
    }

    /**
     * 执行更新语句
     *
     * @param k_low
     * @param k_high
     * @param k
     * @param table
     * @param exportTimeStamp
     */
    public synchronized void updateSending(String k_low, String k_high, String k, String table, String exportTimeStamp)
    {
        // Marks every row whose key lies in the inclusive range [k_low, k_high] as state 1.
        // exportTimeStamp is placed into the SQL text rather than bound, so it must already be a
        // valid SQL literal such as a number.
        String sql = "update " + table + " set state = 1 , exportTimeStamp = " + exportTimeStamp + " where " + k + " between ? and ?";
        database.execSQL(sql, new Object[]{k_low, k_high});
    }

    //将t_test2中_id不大于ID的记录state置为1
    public synchronized void updateTTest2ForID(long ID) {
        // "_id < ? + 1" equals "_id <= ID" for integer ids: ID 5 sets rows 1 to 5 to state 1,
        // since 01 is read as the integer 1.
        database.execSQL("update t_test2 set state=01   where  _id < ? + 1", new Object[]{ID});
    }
    /**
     * 根据本地下载同步设置主键删除本地数据库记录
     */
    public synchronized void delete(String k, String table) {
        // Binds the k argument itself as the value that the k column is compared against.
        String sql = "delete from " + table + " where " + k + " = ?";
        database.execSQL(sql, new Object[]{k});
    }




    /**
     * 根据本地上传同步设置中的主键数据删除本地数据库对应记录---一次性多条删除
     * @param tasks
     * @param k
     * @param table
     */
    public synchronized void deleteRecord(List<Tasks> tasks, String k, String table) {
        // All deletes share one transaction: if any statement throws, setTransactionSuccessful is
        // skipped, endTransaction rolls every delete back, and the exception is rethrown.
        database.beginTransaction();
        try {
            for (int i = 0; i < tasks.size(); i++) {
                    String sql = "delete from " + table + " where " + k + " = ?";
                    database.execSQL(sql, new Object[]{tasks.get(i).getK()});
            }
            database.setTransactionSuccessful();// 设置完成事物
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }finally {
            database.endTransaction();// 完成事物
        }
    }

    /**
     * 根据上传同步设置的主键数据，更新上传完成后的记录的标识字段的值
     * @param table
     * @param k
     * @param upSyncClearType
     */
    public synchronized void updateUpSyncFinish(String table, String k, String upSyncClearType, List<Tasks> tasks) {
        // Same all-or-nothing transaction as deleteRecord. upSyncClearType becomes the new state
        // value and update_time the local time, for each task's K.
        database.beginTransaction();
        try {
            for (int i = 0; i < tasks.size(); i++) {
                // upSyncClearType is placed into the SQL text, so it must be a valid SQL value.
                String sql = "update " + table + " set state = " + upSyncClearType + " , update_time = (datetime('now','localtime'))  where " + k + " = ?";
                database.execSQL(sql, new Object[]{tasks.get(i).getK()});
            }
            database.setTransactionSuccessful();// 设置完成事物
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }finally {
            database.endTransaction();// 完成事物
        }
    }

    /**
     * 删除t_test2中_id不大于ID的记录
     * @param ID
     */
    public synchronized void deleteTTest2ForID(long ID) {
        // Same "_id <= ID" test as updateTTest2ForID, but it deletes the rows instead of setting
        // state.
        database.execSQL("delete from t_test2 where  _id < ? + 1", new Object[]{ID});
    }

    /**
     * 根据下载同步设置表主键K的 值 和 本地下载同步设置表 字段_id是否相等，
     * 如果相等就更新，否则就插入
     * @param table
     * @param k
     * @param tasks
     */
    public synchronized List<TasksR> doDownSyncDb(String table, String k, List<String> downSetDB, List<Tasks> tasks) {
        //返回的封装特征值集合
        List<TasksR> tasksListReturn = new ArrayList<>();
        // Applies all tasks in one transaction, so a failure rolls back the whole batch. It
        // returns one TasksR per task, carrying the task's K and T with R "2", including tasks
        // whose T is neither "a" nor "d".
        try {
            database.beginTransaction();
            for (int i = 0; i < tasks.size(); i++) {
                //封装特征值
                TasksR tasksR = new TasksR();
                if (tasks.get(i).getT().equals("a")) {
                    // The row count for this key decides the path: 0 inserts, 1 updates in place,
                    // and more than 1 deletes all copies and inserts one.
                    int num = queryNum(table, k, tasks.get(i).getK());
                    if (num > 0) {//更新
                        if(num > 1){
                            // Calls the three-argument delete overload; because these methods are
                            // synchronized on the same object, the lock is simply re-entered.
                            delete(table,k,tasks.get(i).getK());
                            StringBuilder sbLeft = new StringBuilder();
                            StringBuilder sbRight = new StringBuilder();
                            // Argument order matches the placeholders: D values in downSetDB
                            // order, then K last. D must have at least downSetDB.size() entries.
                            String[] args = new String[downSetDB.size() + 1];
                            sbLeft.append("(");
                            sbRight.append("(");
                            for (int j = 0; j < downSetDB.size(); j++) {
                                sbLeft.append(downSetDB.get(j)).append(" , ");
                                sbRight.append("?").append(" , ");
                                args[j] = tasks.get(i).getD().get(j);
                            }
                            args[downSetDB.size()] = tasks.get(i).getK();
                            sbLeft.append(k).append(")");
                            sbRight.append("?").append(")");
                            // With downSetDB [name, age] and k "code" this gives "insert into t
                            // (name , age , code) values (? , ? , ?)".
                            String sql = "insert into " + table + " " + sbLeft + " values " + sbRight;
                            database.execSQL(sql, args);
                        }else{
                            // Builds "name = ? ,age = ? " with no comma after the last column;
                            // downSetDB must be non-empty, or the SET clause starts with a bare
                            // comma.
                            StringBuilder sb = new StringBuilder();
                            String[] args = new String[downSetDB.size() + 1];
                            for (int j = 0; j < downSetDB.size(); j++) {
                                if (j == (downSetDB.size() - 1)) {
                                    sb.append(downSetDB.get(j)).append(" = ").append("? ");
                                } else {
                                    sb.append(downSetDB.get(j)).append(" = ").append("? ").append(",");
                                }
                                args[j] = tasks.get(i).getD().get(j);
                            }
                            args[downSetDB.size()] = tasks.get(i).getK();
                            // Unlike the insert branches, an update also sets update_time to local
                            // time, and K binds to the final placeholder.
                            String sql = "update " + table + " set " + sb.toString() + " , update_time = (datetime('now','localtime')) where " + k + " = ?";
                            database.execSQL(sql, args);
                        }
                    } else {//插入
                        StringBuilder sbLeft = new StringBuilder();
                        StringBuilder sbRight = new StringBuilder();
                        String[] args = new String[downSetDB.size() + 1];
                        sbLeft.append("(");
                        sbRight.append("(");
                        for (int j = 0; j < downSetDB.size(); j++) {
                            sbLeft.append(downSetDB.get(j)).append(" , ");
                            sbRight.append("?").append(" , ");
                            args[j] = tasks.get(i).getD().get(j);
                        }
                        args[downSetDB.size()] = tasks.get(i).getK();
                        sbLeft.append(k).append(")");
                        sbRight.append("?").append(")");
                        String sql = "insert into " + table + " " + sbLeft + " values " + sbRight;
                        database.execSQL(sql, args);
                    }
                } else if (tasks.get(i).getT().equals("d")) {
                    String sql = "delete from " + table + " where " + k + " = ?";
                    database.execSQL(sql, new Object[]{tasks.get(i).getK()});
                }
                //回复特征值封装
                tasksR.setK(tasks.get(i).getK());
                tasksR.setT(tasks.get(i).getT());
                tasksR.setR("2");
                tasksListReturn.add(tasksR);
            }
            database.setTransactionSuccessful();// 设置完成事物
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }finally {
            database.endTransaction();// 完成事物
        }
        return tasksListReturn;
    }



    /**
     * Same upsert and delete rules as doDownSyncDb in one transaction, but duplicate keys are
     * updated together rather than collapsed, update_time is left alone, and nothing is returned.
     */
    public synchronized void doDownSyncDb1(String table, String k, List<String> downSetDB, List<Tasks> tasks) {
        database.beginTransaction();
        try {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getT().equals("a")) {
                    int num = queryNum(table, k, tasks.get(i).getK());
                    if (num > 0) {//更新
                        StringBuilder sb = new StringBuilder();
                        Object[] args = new Object[downSetDB.size() + 1];
                        for (int j = 0; j < downSetDB.size(); j++) {
                            if (j == (downSetDB.size() - 1)) {
                                sb.append(downSetDB.get(j)).append(" = ").append("?");
                            } else {
                                sb.append(downSetDB.get(j)).append(" = ").append("?").append(",");
                            }
                            args[j] = tasks.get(i).getD().get(j);
                        }
                        args[downSetDB.size()] = tasks.get(i).getK();
                        String sql = "update " + table + " set " + sb.toString() + " where " + k + " = ?";
                        database.execSQL(sql, args);
                    } else {//插入
                        StringBuilder sbLeft = new StringBuilder();
                        StringBuilder sbRight = new StringBuilder();
                        Object[] args = new Object[downSetDB.size() + 1];
                        sbLeft.append("(");
                        sbRight.append("(");
                        for (int j = 0; j < downSetDB.size(); j++) {
                            sbLeft.append(downSetDB.get(j)).append(" , ");
                            sbRight.append("?").append(" , ");
                            args[j] = tasks.get(i).getD().get(j);
                        }
                        args[downSetDB.size()] = tasks.get(i).getK();
                        sbLeft.append(k).append(")");
                        sbRight.append("?").append(")");
                        String sql = "insert into " + table + " " + sbLeft + " values " + sbRight;
                        database.execSQL(sql, args);
                    }
                } else if (tasks.get(i).getT().equals("d")) {
                    String sql = "delete from " + table + " where " + k + " = ?";
                    database.execSQL(sql, new Object[]{tasks.get(i).getK()});
                }
            }
            database.setTransactionSuccessful();// 设置完成事物
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }finally {
            database.endTransaction();// 完成事物
        }
    }

    /**
     * Same logic as doDownSyncDb1 but with no transaction: each statement commits on its own, so
     * if one fails, the tasks before it stay applied.
     */
    public synchronized void doDownSyncDbOneByOne(String table, String k, List<String> downSetDB, List<Tasks> tasks) {
        try {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getT().equals("a")) {
                    int num = queryNum(table, k, tasks.get(i).getK());
                    if (num > 0) {//更新
                        StringBuilder sb = new StringBuilder();
                        Object[] args = new Object[downSetDB.size() + 1];
                        for (int j = 0; j < downSetDB.size(); j++) {
                            if (j == (downSetDB.size() - 1)) {
                                sb.append(downSetDB.get(j)).append(" = ").append("?");
                            } else {
                                sb.append(downSetDB.get(j)).append(" = ").append("?").append(",");
                            }
                            args[j] = tasks.get(i).getD().get(j);
                        }
                        args[downSetDB.size()] = tasks.get(i).getK();
                        String sql = "update " + table + " set " + sb.toString() + " where " + k + " = ?";
                        database.execSQL(sql, args);
                    } else {//插入
                        StringBuilder sbLeft = new StringBuilder();
                        StringBuilder sbRight = new StringBuilder();
                        Object[] args = new Object[downSetDB.size() + 1];
                        sbLeft.append("(");
                        sbRight.append("(");
                        for (int j = 0; j < downSetDB.size(); j++) {
                            sbLeft.append(downSetDB.get(j)).append(" , ");
                            sbRight.append("?").append(" , ");
                            args[j] = tasks.get(i).getD().get(j);
                        }
                        args[downSetDB.size()] = tasks.get(i).getK();
                        sbLeft.append(k).append(")");
                        sbRight.append("?").append(")");
                        String sql = "insert into " + table + " " + sbLeft + " values " + sbRight;
                        database.execSQL(sql, args);
                    }
                } else if (tasks.get(i).getT().equals("d")) {
                    String sql = "delete from " + table + " where " + k + " = ?";
                    database.execSQL(sql, new Object[]{tasks.get(i).getK()});
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 通过下载设置表主键key的值查询本地 数据库相应表是否包有该主键，并返回主键值对应的 数据库记录条数
     * @param table
     * @param k
     * @param key_value
     */
    public int queryNum(String table, String k, String key_value) {
        int num = 0;
        // count(*) always yields exactly one row, so the loop reads the count once, and 0 means no
        // row holds the key.
        String sql = "select count(*)  as num  from "+ table +"  where " + k + " = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{key_value});
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                num = cursor.getInt(cursor.getColumnIndex("num"));
            }
        }
        cursor.close();
        return num;
    }

    /**
     * 根据下载同步设置主键删除本地数据库记录
     * @param table
     * @param k
     * @param key_value
     */
    public synchronized void delete(String table, String k, String key_value) {
        // Parameter order is table, column, value, unlike the two-argument delete above, whose
        // order is k then table.
        String sql = "delete from "+ table +"  where " + k + " = ?";
        database.execSQL(sql, new Object[]{key_value});
    }

}
