/*
 * Keeps local SQLite tables in step with a peer over one WebSocket, as a process-wide singleton
 * configured through setters. init validates and parses the JSON sync settings, sets up
 * DataBaseManager and opens a signed connection. start waits for the connect and open flags set by
 * the socket callbacks, then runs uploadSyncTasks on a timer. The upload thread and the socket
 * callbacks coordinate through upSyncBusy, upSyncResult and timestampUpSyncNow. onMessage sends
 * syncNotice and downSync messages to handlers that answer the peer, and onClose reconnects with a
 * growing delay until shutdown sets shutDown.
 */
package com.braberen.yctsyncsdk.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.braberen.yctsyncsdk.DownSyncTaskSetting;
import com.braberen.yctsyncsdk.bean.ReqDataSyncRequest;
import com.braberen.yctsyncsdk.bean.SyncNoticeState;
import com.braberen.yctsyncsdk.bean.Tasks;
import com.braberen.yctsyncsdk.bean.UpSyncTasksSetting;
import com.braberen.yctsyncsdk.bean.UpTermSyncRequest;
import com.braberen.yctsyncsdk.bean.UpTermSyncSetBean;
import com.braberen.yctsyncsdk.bean.global.TasksR;
import com.braberen.yctsyncsdk.dao.DataBaseManager;
import com.braberen.yctsyncsdk.utils.Base64;
import com.braberen.yctsyncsdk.utils.SHA256Utils;
import com.braberen.yctsyncsdk.websocket.IReceiveMessage;
import com.braberen.yctsyncsdk.websocket.WebSocketManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the listener to initWss, so the callbacks below run on the socket's threads while
 * uploads run on the scheduler thread; the volatile fields carry state between them.
 */
public class SyncHelper implements IReceiveMessage {

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * object; shutdown sets it back to null.
     */
    public static volatile SyncHelper instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an object. After shutdown, the next call builds a fresh object with default field
     * values, so every setter must be called again.
     */
    public static SyncHelper getInstance() {
        if (instance == null) {
            synchronized (SyncHelper.class) {
                if (instance == null) {
                     instance = new SyncHelper();
                }
            }
        }
        return instance;
    }

    public String sqlitName;

    public Context context;
    /**
     * buildWssUrl appends the Base64 payload directly to this prefix with no separator, so the
     * prefix must end where the payload belongs.
     */
    public String wssUrlPre = "wss://203.0.113.10:443/";  //websocket url

    public String sender; //发送方
    public String receiver; //接收方
    /**
     * Joined into the signed text in buildWssUrl but not placed in the URL payload itself.
     */
    public String key;//通讯密钥

    /**
     * JSON array text turned into upSyncTasksSetting by parseUpTermSyncSetList during init; init
     * rejects a null value with 100101.
     */
    public String upTermSyncSetList; //上传同步配置

    /**
     * Read once when startUpSyncScheduled schedules the task; a later change takes effect only
     * after the next start.
     */
    public int upSyncScheduledIntervalSecond = 15; //上传定时器轮询同步的时间间隔

    /**
     * JSON array text turned into downSyncTaskSetting during init; a null or malformed value fails
     * as 100103.
     */
    public String downSyncSetList; //下传同步配置
    public SyncInterface syncInterface;
    public SQLiteDatabase db;


    public String hardwareCode; //硬件ID

    public String authCode; //授权码

    public String locate;

    /**
     * The code tests for "0" and "1". With "0", init counts the open step as done and the signed
     * payload is shorter. Any other value waits for an openSucc reply and signs the extra device
     * fields. Only "1" sends the svrProc request in start and takes the sync_term_config branch in
     * onDownSync.
     */
    public String openType = "0"; //0,不使用   1,使用

    /**
     * Sent as the "function" key inside the svrProc request data when openType is "1".
     */
    public String svrProcFunction = "";


    /**
     * onClose reads it on the socket thread after its back-off sleep; init clears it and shutdown
     * sets it.
     */
    public volatile boolean shutDown; //不再重链
    /**
     * Set only after start has scheduled uploads; init and shutdown check it before touching
     * upSyncScheduled.
     */
    public boolean startState; //started state
    public ScheduledExecutorService upSyncScheduled; //上行定时器Scheduled
    /**
     * Handshake flag: uploadSyncTasks sets it before each send, onUpSyncResult clears it on a
     * matching reply, waitUpSyncResult polls it, and a scheduler tick that finds it set skips its
     * run.
     */
    public volatile boolean upSyncBusy; //上行同步繁忙
    /**
     * Written by onUpSyncResult before it clears upSyncBusy; uploadSyncTasks marks rows finished
     * only when it is true.
     */
    public volatile boolean upSyncResult;//上行同步结果

    public boolean isInitSucceed; //初始化是否完成
    /**
     * Set by onConnectSuccess and cleared before each connect attempt; start requires it.
     */
    public volatile boolean isLinkWssSucceed; //是否成功连接至web socket

    public UpSyncTasksSetting upSyncTasksSetting;

    /**
     * Millisecond timestamp of the batch in flight. onUpSyncResult drops replies carrying any
     * other value, so a late reply to an earlier attempt cannot release the current wait.
     */
    public volatile String timestampUpSyncNow;

    /**
     * Counts reconnect attempts made in onClose, not failures, and is reset by onConnectSuccess;
     * it sets the back-off delay and the 1000-attempt cut-off.
     */
    public int onConnectFailedTimes;

    /**
     * Counts consecutive downSync failures in onDownSync, whether an error result or a failed
     * reply send; a sent reply resets it.
     */
    public int upSyncFailedTimes = 0;//下行同步失败时累加
    /**
     * Counts consecutive failed downSync requests sent from onSyncNotice; a sent request resets
     * it.
     */
    public int syncNoticeFailedTimes = 0; //请求中间表数据失败时累加
    /**
     * Set at init when openType is "0"; otherwise onOpenSuccResult sets it on result "0".
     */
    public volatile boolean isOpenSucceed;
    public DownSyncTaskSetting downSyncTaskSetting;


    /**
     * Runs on the scheduler thread. It works through the configured tables in order, sending rows
     * in batches as upSync requests and blocking in waitUpSyncResult for each batch. Errors are
     * reported through syncInterface.onFailedThrow before being thrown, and an exception skips the
     * remaining tables until the next tick.
     */
    public static void uploadSyncTasks(SyncHelper helper) throws Exception {
        int i;
        boolean success;
        // Cleared so that no incoming reply can match until a batch has actually been sent.
        helper.timestampUpSyncNow = "";
        UpTermSyncRequest upTermSyncRequest;
        int maxCount;
        for (i = 0; i < helper.upSyncTasksSetting.getUpTermSyncSetList().size(); i++) {
            // Per-table state: items holds the batch so it can be resent, hasNext false means
            // "resend the same batch", and errcount counts consecutive failures for this table
            // only.
            List items = null;
            boolean hasNext = true;
            int errcount = 0;
            upTermSyncRequest = new UpTermSyncRequest();
            upTermSyncRequest.setFunction("upSync");
            upTermSyncRequest.setSender(helper.getSender());
            upTermSyncRequest.setReceiver(helper.getReceiver());
            upTermSyncRequest.setSyncName(helper.upSyncTasksSetting.getUpTermSyncSetList().get(i).getSyncName());
            // maxCount is a string in the configuration. A non-numeric value throws
            // NumberFormatException here, outside the per-batch handler; the scheduler reports it.
            maxCount = Integer.parseInt(helper.upSyncTasksSetting.getUpTermSyncSetList().get(i).getMaxCount());
            // A pending resend repeats the loop, as does a batch that came back exactly maxCount
            // long; a shorter batch ends the table. With maxCount 100 and batches of 100, 100 and
            // 50, the third batch ends it.
            do {
                try {
                    helper.upSyncBusy = true;
                    helper.upSyncResult = false;
                    // On a retry the previous batch is resent as it is rather than queried again.
                    // items cannot be null here, because hasNext only turns false after a
                    // non-empty batch was sent.
                    if (!hasNext && items.size() > 0) {
                        //no_do
                    } else {
                        // The loop condition treats a result of exactly maxCount items as a sign
                        // that more may remain.
                        items = DataBaseManager.getInstance().queryByPageForInsert(helper.upSyncTasksSetting.getUpTermSyncSetList().get(i), "0", 1, maxCount);
                    }


                    if (items.size() > 0) {
                        // A fresh timestamp goes with every send, retries included, so a reply to
                        // an earlier attempt no longer matches.
                        helper.timestampUpSyncNow = String.valueOf(System.currentTimeMillis());
                        upTermSyncRequest.setTimestamp(helper.timestampUpSyncNow);
                        upTermSyncRequest.setSyncItemList(items);
                        String json = new Gson().toJson(upTermSyncRequest);
                        // sendMessage reports delivery through its boolean; false counts as one
                        // failure, just like a failed reply.
                        success = WebSocketManager.getInstance().sendMessage(json);
                        if (!success) {
                            errcount++;
                            // The first and second consecutive failures resend the same batch;
                            // continue jumps to the loop condition, which holds because hasNext is
                            // false. The third failure reports 100203 and throws. errcount returns
                            // to 0 after each confirmed batch.
                            if (errcount < 3) {
                                hasNext = false;
                                continue;
                            }
                            helper.upSyncBusy = false;
                            String errTips = "100203(重试连续上传同步失败)";
                            helper.syncInterface.onFailedThrow(errTips);
                            throw new Exception(errTips);
                        }
                        //check result
                        String status = helper.waitUpSyncResult();
                        // waitUpSyncResult also returns "0" when the peer answers with an error,
                        // because both reply paths clear upSyncBusy. Checking upSyncResult as well
                        // is what separates the two cases.
                        if (status.equals("0") && helper.upSyncResult) {
                            errcount = 0;
                            try {
                                // Rows are marked only after the peer has confirmed the batch; if
                                // marking fails, the whole upload stops with 100202.
                                DataBaseManager.getInstance().updateUpSyncFinish(helper.upSyncTasksSetting.getUpTermSyncSetList().get(i).getTableName(),
                                        helper.upSyncTasksSetting.getUpTermSyncSetList().get(i).getPrimaryKey(),
                                        helper.upSyncTasksSetting.getUpTermSyncSetList().get(i).getUpSyncClearType(), items);
                            } catch (Exception e) {
                                e.printStackTrace();
                                helper.upSyncBusy = false;
                                String errTips = "100202(操作数据库失败)";
                                helper.syncInterface.onFailedThrow(errTips);
                                throw new Exception(errTips);
                            }
                            // The batch is confirmed, so the next pass queries a new batch instead
                            // of resending.
                            hasNext = true;
                        } else {
                            errcount++;
                            if (errcount < 3) {
                                hasNext = false;
                                continue;
                            }
                            helper.upSyncBusy = false;
                            String errTips = "100203(重试连续上传同步失败)";
                            helper.syncInterface.onFailedThrow(errTips);
                            throw new Exception(errTips);
                        }
                    } else {
                        // Nothing left to send: the busy flag is released, and continue reaches
                        // the condition, which ends this table because hasNext is true and 0
                        // differs from any positive maxCount.
                        helper.upSyncBusy = false;
                        continue;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    helper.upSyncBusy = false;
                    // String.valueOf turns a null message into "null", so startsWith cannot throw.
                    // Codes beginning 10020 were reported where they were raised; any other
                    // exception, such as a query or Gson failure, is reported here as 100204.
                    if (String.valueOf(e.getMessage()).startsWith("10020")) {
                        throw e; //100202 and 100203 were reported where they were thrown
                    }
                    String errTips = "100204(上传同步异常)";
                    helper.syncInterface.onFailedThrow(errTips);
                    throw new Exception(errTips);
                }
            } while (!hasNext || items.size() == maxCount);
        }

    }

    /**
     * 等待上行通知并返回执行结果，超时返回 -10
     */
    public final String waitUpSyncResult() {
        // Two timers race to complete one future. The poll runs at once and then every 1000 ms,
        // completing with "0" once upSyncBusy is clear. The one-shot timer completes with "-10" at
        // 5000 ms. complete ignores the loser's call. For example, a reply at 2300 ms is seen by
        // the poll at 3000 ms, and the result is "0".
        String[] synRS = new String[2];
        Timer timer = new Timer();
        Timer intervalTimer = new Timer();
        CompletableFuture<String[]> future = new CompletableFuture<>();
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                String[] errTips = new String[2];
                errTips[0] = "-10";
                errTips[1] = "执行超时！";
                future.complete(errTips);
            }
        };
        TimerTask pollTask = new TimerTask() {
            @Override
            public void run() {
                String[] synRS = new String[2];
                if (!upSyncBusy) {
                    synRS[0] = "0";
                    synRS[1] = "成功！";
                    future.complete(synRS);
                }
            }
        };
        timer.schedule(timeoutTask, 5000);
        intervalTimer.schedule(pollTask, 0, 1000);
        try {
            // get has no timeout of its own; timeoutTask bounds the wait to about five seconds. An
            // interrupt or other failure yields "-11".
            synRS = future.get();
        } catch (Exception e) {
            e.printStackTrace();
            synRS[0] = "-11";
            synRS[1] = "同步获取执行结果异常!";
        }
        // Each java.util.Timer owns a background thread, so both are cancelled on every call to
        // avoid leaving two threads behind per batch.
        timer.cancel();
        intervalTimer.cancel();
        // Only the status code is returned; the message text is dropped.
        return synRS[0];
    }

    /**
     * Each array element is turned back into text and parsed with Gson into a bean. A malformed
     * array is rethrown unchecked, so init reports it as 100102.
     */
    public final void parseUpTermSyncSetList() {
        // A new setting object is assigned before parsing, so a failure leaves it without a parsed
        // list rather than keeping the previous one.
        upSyncTasksSetting = new UpSyncTasksSetting();
        try {
            JSONArray jsonArray = new JSONArray(getUpTermSyncSetList());
            List<UpTermSyncSetBean> upTermSyncSetBeans = new ArrayList<UpTermSyncSetBean>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Gson gson = new Gson();
                // jsonArray.get(i).toString() turns the element back into JSON text, which Gson
                // then maps onto the bean.
                UpTermSyncSetBean upTermSyncSetBean = gson.fromJson(jsonArray.get(i).toString(), UpTermSyncSetBean.class);
                upTermSyncSetBeans.add(upTermSyncSetBean);
            }

            upSyncTasksSetting.setUpTermSyncSetList(upTermSyncSetBeans);


        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Same pattern as parseUpTermSyncSetList, reported by init as 100103. downSyncSetList is not
     * among the values init checks for null, but a null one fails to parse.
     */
    public final void parseDownSyncSetList() {
        // Replaced before parsing, so a failed parse does not leave the earlier list in place.
        downSyncTaskSetting = new DownSyncTaskSetting();
        try {
            JSONArray jsonArray = new JSONArray(getDownSyncSetList());
            List<SyncNoticeState> syncNoticeStates = new ArrayList<SyncNoticeState>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Gson gson = new Gson();
                SyncNoticeState syncNoticeState = gson.fromJson(jsonArray.get(i).toString(), SyncNoticeState.class);
                syncNoticeStates.add(syncNoticeState);
            }
            downSyncTaskSetting.setSyncNoticeStateList(syncNoticeStates);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * shutDown is set first so that an onClose raised by close() will not reconnect.
     * ExecutorService.shutdown lets a running upload finish but stops later ticks. Nulling
     * instance means getInstance will hand out a new object, while holders of this one keep their
     * reference. startState is left as it is.
     */
    public final void shutdown() {
        shutDown = true;
        if (startState) {
            upSyncScheduled.shutdown();
        }
        WebSocketManager.getInstance().close();
        instance = null;
    }

    @Override
    public String toString() {
        // The sqlitName field is labelled sqlit_name here, matching the getter and setter names.
        return "SyncHelper{" +
                "sqlit_name='" + sqlitName + '\'' +
                ", context=" + context +
                ", wssUrlPre='" + wssUrlPre + '\'' +
                ", sender='" + sender + '\'' +
                ", receiver='" + receiver + '\'' +
                ", key='" + key + '\'' +
                ", upTermSyncSetList='" + upTermSyncSetList + '\'' +
                ", upSyncScheduledIntervalSecond=" + upSyncScheduledIntervalSecond +
                ", downSyncSetList='" + downSyncSetList + '\'' +
                ", syncInterface=" + syncInterface +
                ", db=" + db +
                ", hardwareCode='" + hardwareCode + '\'' +
                ", authCode='" + authCode + '\'' +
                ", locate='" + locate + '\'' +
                ", openType='" + openType + '\'' +
                ", svrProcFunction='" + svrProcFunction + '\'' +
                ", shutDown=" + shutDown +
                ", startState=" + startState +
                ", upSyncScheduled=" + upSyncScheduled +
                ", upSyncBusy=" + upSyncBusy +
                ", upSyncResult=" + upSyncResult +
                ", isInitSucceed=" + isInitSucceed +
                ", isLinkWssSucceed=" + isLinkWssSucceed +
                ", upSyncTasksSetting=" + upSyncTasksSetting +
                ", timestampUpSyncNow='" + timestampUpSyncNow + '\'' +
                ", onConnectFailedTimes=" + onConnectFailedTimes +
                ", upSyncFailedTimes=" + upSyncFailedTimes +
                ", syncNoticeFailedTimes=" + syncNoticeFailedTimes +
                ", isOpenSucceed=" + isOpenSucceed +
                ", downSyncTaskSetting=" + downSyncTaskSetting +
                '}';
    }

    /**
     * Can be called again to restart: if a run was started, the scheduler and socket are stopped
     * first. Steps run as validate, parse uploads, parse downloads, set up the database, open the
     * socket. Any failure throws with its code and leaves isInitSucceed false. The connection
     * completes asynchronously, so start has to wait for it.
     */
    public void init() throws Exception {
        isInitSucceed = false;
        shutDown = false;

        if (startState) {
            //0\ shutdown upSyncScheduled
            if (upSyncScheduled != null) {
                upSyncScheduled.shutdown();
            }
            //1\ close websocket
            WebSocketManager.getInstance().close();
        }


        startState = false;


        // The values checked are the ones required; downSyncSetList, openType and the device
        // fields are not checked here.
        if (getDb() == null || getSyncInterface() == null || getContext() == null
                || getSqlit_name() == null || getSender() == null || getReceiver() == null
                || getKey() == null || getUpTermSyncSetList() == null || getWssUrlPre() == null
        ) {
            throw new Exception("100101(配置项为空)");
        }

        try {
            parseUpTermSyncSetList(); //解析上传同步配置
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("100102(初始化上传配置项失败)");
        }


        try {
            parseDownSyncSetList(); //解析下传配置项
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("100103(初始化下传配置项失败)");
        }


        try {
            // The new object is not kept; later code reaches the database only through
            // DataBaseManager.getInstance().
            new DataBaseManager(getDb()); //初始化 db
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("100104(初始化数据库失败)");
        }


        // Cleared before connecting, so only onConnectSuccess for this connection can satisfy
        // start.
        isLinkWssSucceed = false;

        // With openType "0", no openSucc reply is expected, so the open step counts as already
        // done.
        if (getOpenType().equals("0")) {
            isOpenSucceed = true;
        } else {
            isOpenSucceed = false;
        }

        // The URL is built now, with a fresh timestamp and signature; each reconnect in onClose
        // builds it again.
        WebSocketManager.getInstance().initWss(buildWssUrl(), this); //初始化链接WSS


        // Set once initWss returns, whether or not the connection has succeeded yet.
        isInitSucceed = true;


    }

    /**
     * Reconnects with a freshly signed URL but skips validation, parsing and the flag resets that
     * init performs.
     */
    public void onlyOpen() {
        WebSocketManager.getInstance().close();
        WebSocketManager.getInstance().initWss(buildWssUrl(), this); //初始化链接WSS
    }

    /**
     * Must follow init. It waits 1 s for the callbacks and, if any of the three flags is still
     * false, 3 s more, so about 4 s at most. On failure it calls close(), which clears the
     * singleton, so the caller must configure a new instance. The 100201 path throws without
     * calling onFailedThrow.
     */
    public void start() throws Exception {
        try {
            Thread.sleep(1000); //睡眠1"
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isLinkWssSucceed && isInitSucceed && isOpenSucceed) {
            //ok
        } else { //如果第一次init后并且socket未连接上，就再等3s
            try {
                Thread.sleep(3000); //睡眠3"
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isLinkWssSucceed && isInitSucceed && isOpenSucceed) {
                //ok
            } else {
                close();
                throw new Exception("100201(初始化未成功)");
            }
        }

        // Sent once per start; the peer's reply is handled by onSvrProcResult.
        if (getOpenType().equals("1")) {
            ReqDataSyncRequest reqDataSyncRequest = new ReqDataSyncRequest();
            reqDataSyncRequest.setFunction("svrProc");
            reqDataSyncRequest.setReceiver(getReceiver());
            reqDataSyncRequest.setSender(getSender());
            reqDataSyncRequest.setTimestamp(String.valueOf(System.currentTimeMillis()));

            // The request data is a JSON object whose only key is function; it is Base64-encoded
            // as UTF-8 text before being set on the request.
            JSONObject reqData = new JSONObject();
            try {
                reqData.put("function", getSvrProcFunction());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            reqDataSyncRequest.setReqData(Base64.encode(reqData.toString(), "utf-8"));
            String json = new Gson().toJson(reqDataSyncRequest);
            boolean success = WebSocketManager.getInstance().sendMessage(json);
            if (!success) {
                close();
                String errTips = "100210(svrProc发送失败)";
                syncInterface.onFailedThrow(errTips);
                throw new Exception(errTips);
            }
        }

        try {
            // startState becomes true only once scheduling has succeeded, so a failure here leaves
            // it false for shutdown.
            startUpSyncScheduled(); //start upload Scheduled
            startState = true;
        } catch (Exception e) {
            e.printStackTrace();
            close();
            String errTips = "100211(Start error reason)";
            syncInterface.onFailedThrow(errTips);
            throw new Exception(errTips);
        }

    }

    /**
     * Ends the whole run, the singleton included.
     */
    public void close() {
        shutdown();
    }

    /**
     * Each call creates a new single-thread executor. The first run comes 5 s after start and
     * later runs every upSyncScheduledIntervalSecond seconds. Because there is one thread, runs
     * never overlap; a run that overruns the interval delays the runs after it.
     */
    public void startUpSyncScheduled() {
        upSyncScheduled = Executors.newSingleThreadScheduledExecutor();
        upSyncScheduled.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // An exception escaping run would cancel all later runs of a fixed-rate task, so
                // every error is caught here, and reported unless uploadSyncTasks reported it.
                try {
                    // A tick that finds the flag set returns at once; onUpSyncResult or one of
                    // uploadSyncTasks' exit paths clears it.
                    if (upSyncBusy) {
                        return;
                    } else {
                        uploadSyncTasks(SyncHelper.this);
                    }
                } catch (Exception e) {
                    if (!String.valueOf(e.getMessage()).startsWith("10020")) {
                        syncInterface.onFailedThrow("100204(上传同步异常)");
                    }
                }

            }
        }, 5, upSyncScheduledIntervalSecond, TimeUnit.SECONDS);
    }

    /**
     * Resetting the attempt counter makes the next disconnect start again from the shortest delay.
     */
    @Override
    public void onConnectSuccess() {
        isLinkWssSucceed = true;
        onConnectFailedTimes = 0;
    }

    /**
     * Nothing is done on a failed connect; reconnecting happens only in onClose.
     */
    @Override
    public void onConnectFailed() {
    }

    /**
     * After more than 1000 attempts without a successful connect, onClose stops reconnecting; only
     * onConnectSuccess resets the counter.
     */
    @Override
    public void onClose() {
        if (onConnectFailedTimes <= 1000) {
            //
        } else {
            return;
        }

        try {
            // The delay grows by 5 s for every 10 attempts: attempts 0–9 wait 5000 ms, 10–19 wait
            // 10000 ms, and attempt 1000 waits 505000 ms. The sleep blocks the thread that
            // delivered onClose.
            Thread.sleep((onConnectFailedTimes / 10 + 1) * 5000);
            // Checked after the sleep, so a shutdown during the wait still prevents the reconnect.
            if (!shutDown) {
                WebSocketManager.getInstance().close();
                isLinkWssSucceed = false;
                WebSocketManager.getInstance().initWss(buildWssUrl(), this); //onClose时重连
            }
            // Incremented even when no reconnect was made because of shutDown.
            onConnectFailedTimes++;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(String message) {
        // Routes by the "function" field; an unknown value is ignored and a message without one is
        // logged and dropped. Handlers run on the calling thread, except for the reply sends in
        // onDownSync and onSyncNotice, which start threads of their own.
        try {
            JSONObject obj = new JSONObject(message);
            String function = obj.getString("function");
            if (function.equals("upSync")) {
                //上行指令，并且不做阻塞式等待，通过上行定时任务传的值标记验证
                onUpSyncResult(message);
            } else if (function.equals("syncNotice")) {
                //下行请求同步任务通知
                onSyncNotice(message);
            } else if (function.equals("downSync")) {
                //下行指令
                onDownSync(message);
            } else if (function.equals("openSucc")) {
                onOpenSuccResult(message);
            } else if (function.equals("svrProc")) {
                onSvrProcResult(message);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not check sender and receiver. respData is decoded only for result "0"; on any other
     * result the callback receives an empty string.
     */
    public final void onSvrProcResult(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String function = jsonObject.getString("function");
            String result = jsonObject.getString("result");
            String msg = jsonObject.getString("msg");
            String respData = "";
            if (result.equals("0")) {
                respData = jsonObject.getString("respData");
                respData = Base64.decode(respData, "utf-8");
            }
            syncInterface.onMessageNoticeFinish(function, respData, message, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * function, receiver and sender are read only so that a message missing one of them fails with
     * JSONException and is dropped; their values are not compared.
     */
    public final void onUpSyncResult(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String function = jsonObject.getString("function");
            String receiver = jsonObject.getString("receiver");
            String sender = jsonObject.getString("sender");
            // Replies that arrive while no batch is waiting are ignored.
            if (upSyncBusy) {

            } else {
                //不是我要的忽略
                return;
            }
            String timestamp = jsonObject.getString("timestamp");
            // Only the reply to the batch currently in flight is accepted.
            if (timestamp.equals(timestampUpSyncNow)) {
            } else {
                return;
            }
            String result = jsonObject.getString("result");
            if (result.equals("0")) {
                // Clearing upSyncBusy is what releases waitUpSyncResult, so upSyncResult, which
                // tells uploadSyncTasks whether to mark the rows finished, is set first.
                upSyncResult = true;
                upSyncBusy = false;
                syncInterface.onMessageNotice(message, "0");
            } else {
                // An error reply also clears upSyncBusy, ending waitUpSyncResult early; the false
                // upSyncResult then makes uploadSyncTasks count it as a failure.
                upSyncBusy = false;
                upSyncResult = false;
                syncInterface.onMessageNotice(message, "1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies one batch of incoming changes. It checks the result and the parties, finds the
     * configured entry for syncName, parses the items, and applies them through a callback or
     * DataBaseManager. It then sends the per-item results back to the peer on a new thread.
     */
    public final void onDownSync(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String function, syncName, result, syncItemList, receiver, sender;
            function = jsonObject.getString("function");
            syncName = jsonObject.getString("syncName"); //SyncNoticeState -> syncName
            receiver = jsonObject.getString("receiver");
            sender = jsonObject.getString("sender");
            result = jsonObject.getString("result");
            // The result is checked before the sender and receiver. On errors 1 to 3 it returns
            // quietly after the notice; on the fourth consecutive error it reports 100207 and
            // throws, and the general catch below then reports 100206 as well.
            if (result.equals("0")) {
                syncItemList = jsonObject.getString("syncItemList");
            } else {
                syncInterface.onMessageNotice(message, "1");
                upSyncFailedTimes++;
                if (upSyncFailedTimes <= 3) {
                    return;
                }
                String errTips = "100207(下传同步连续错误超限制)";
                syncInterface.onFailedThrow(errTips);
                throw new Exception(errTips);
            }
            // Accepts only messages sent by the configured receiver and addressed to this side's
            // sender.
            if (receiver.equals(getSender()) && sender.equals(getReceiver())) {

            } else {
                return;
            }
            // A copy of the first entry whose syncName matches; the configured entry itself is not
            // changed here.
            SyncNoticeState syncNoticeState = new SyncNoticeState();
            boolean matching = false;
            for (int i = 0; i < downSyncTaskSetting.getSyncNoticeStateList().size(); i++) {
                if (syncName.equals(downSyncTaskSetting.getSyncNoticeStateList().get(i).getSyncName())) {
                    //match
                    matching = true;
                    syncNoticeState.setSyncName(downSyncTaskSetting.getSyncNoticeStateList().get(i).getSyncName());
                    syncNoticeState.setTableName(downSyncTaskSetting.getSyncNoticeStateList().get(i).getTableName());
                    syncNoticeState.setState(downSyncTaskSetting.getSyncNoticeStateList().get(i).getState());
                    syncNoticeState.setTimestamp(downSyncTaskSetting.getSyncNoticeStateList().get(i).getTimestamp());
                    syncNoticeState.setPrimaryKey(downSyncTaskSetting.getSyncNoticeStateList().get(i).getPrimaryKey());
                    syncNoticeState.setFields(downSyncTaskSetting.getSyncNoticeStateList().get(i).getFields());
                    break;
                }
            }
            if (matching) {
                JSONArray jsonArray = new JSONArray(syncItemList);
                // An empty list finishes with "0" and sends no reply, leaving upSyncFailedTimes as
                // it was.
                if (jsonArray.length() == 0) {
                    syncInterface.onMessageNoticeFinish(function, syncName, message, "0");
                    return;
                }
                List<Tasks> tasks = new ArrayList<>();
                //Parse syncItemList
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each item needs t and k; d is read only when t is "a", as text parsed into a
                    // JSON array whose elements are kept in string form.
                    JSONObject obj = new JSONObject(jsonArray.get(i).toString());
                    Tasks task = new Tasks();
                    task.setT(obj.getString("t"));
                    if (task.getT().equals("a")) {
                        String d = obj.getString("d");
                        JSONArray ja = new JSONArray(d);
                        List<String> list = new ArrayList<>();
                        for (int j = 0; j < ja.length(); j++) {
                            list.add(ja.get(j).toString());
                        }
                        task.setD(list);
                    }
                    task.setK(obj.getString("k"));
                    tasks.add(task);
                }
                List<TasksR> tasksRs = new ArrayList<>();
                // The match is case-insensitive. The raw syncItemList goes to the callback, and
                // its single return code is copied into every item's result.
                if (syncName.equalsIgnoreCase("SyncFace")) {
                    int r = syncInterface.doSyncFace(syncItemList);
                    for (int i = 0; i < tasks.size(); i++) {
                        TasksR tasksR = new TasksR();
                        tasksR.setK(tasks.get(i).getK());
                        tasksR.setT(tasks.get(i).getT());
                        tasksR.setR(Integer.toString(r));
                        tasksRs.add(tasksR);
                    }
                } else if (syncName.equalsIgnoreCase("sync_term_config")
                        && getOpenType().equals("1")) {
                    // Only the first task's d list, in its toString form, reaches the callback;
                    // its code is copied to every item. With openType other than "1", this name
                    // falls through to the database path.
                    int r = syncInterface.doCallBack(function, syncName, tasks.get(0).getD().toString(), "0");
                    for (int i = 0; i < tasks.size(); i++) {
                        TasksR tasksR = new TasksR();
                        tasksR.setK(tasks.get(i).getK());
                        tasksR.setT(tasks.get(i).getT());
                        tasksR.setR(Integer.toString(r));
                        tasksRs.add(tasksR);
                    }
                } else {
                    //normal do
                    tasksRs = DataBaseManager.getInstance().doDownSyncDb(syncNoticeState.getTableName(), syncNoticeState.getPrimaryKey(), syncNoticeState.getFields(), tasks);
                }

                // A copy is needed because tasksRs is reassigned above, and the anonymous class
                // can capture only effectively final locals.
                List<TasksR> finalTasksRs = tasksRs;
                // The reply is sent on its own thread, so onMessage returns without waiting for
                // the send.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("function", function);
                            // sender and receiver are swapped from the incoming message,
                            // addressing the reply back to the peer.
                            jsonObject.put("sender", receiver);
                            jsonObject.put("receiver", sender);
                            jsonObject.put("syncName", syncName);
                            Gson gson = new Gson();
                            // gson.toJson returns a String, so syncResultList travels as JSON text
                            // inside a string value, unlike the JSONArray that onSyncNotice sends.
                            jsonObject.put("syncResultList", gson.toJson(finalTasksRs));
                            boolean success = WebSocketManager.getInstance().sendMessage(jsonObject.toString());
                            if (success) {
                                syncInterface.onMessageNotice(message, "0");
                                // A successful reply resets the counter that the error-result path
                                // above shares.
                                upSyncFailedTimes = 0;
                            } else {
                                syncInterface.onMessageNotice(message, "1");
                                upSyncFailedTimes++;
                                if (upSyncFailedTimes <= 3) {
                                    //
                                } else {
                                    String errTips = "100207(下传同步连续错误超限制)";
                                    syncInterface.onFailedThrow(errTips);
                                    // Thrown inside this thread and caught just below, where it is
                                    // only logged; onFailedThrow is the actual report.
                                    throw new Exception(errTips);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                // No configured entry matches: a failure notice is sent, with no reply and no
                // change to the counter.
                syncInterface.onMessageNotice(message, "1");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Any non-JSON failure, database errors and the 100207 path above included, is
            // reported as 100206. The inner throw is caught at once, so nothing reaches onMessage.
            String errTips = "100206(下传同步DB错误)";
            try {
                syncInterface.onFailedThrow(errTips);
                throw new Exception(errTips);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Handles the peer's notice that data is ready. After the party check it marks the matching
     * configured entry and asks for the data with a downSync request carrying an empty result
     * list. The data itself comes in a later downSync message handled by onDownSync.
     */
    public final void onSyncNotice(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String function = jsonObject.getString("function");
            String syncName = jsonObject.getString("syncName");
            String receiver = jsonObject.getString("receiver");
            String sender = jsonObject.getString("sender");
            if (receiver.equals(getSender()) && sender.equals(getReceiver())) {

            } else {
                return;
            }
            SyncNoticeState syncNoticeState = new SyncNoticeState();
            boolean matching = false;
            int i;
            // The break leaves i at the matched index, which the lines after the loop use.
            for (i = 0; i < downSyncTaskSetting.getSyncNoticeStateList().size(); i++) {
                if (syncName.equals(downSyncTaskSetting.getSyncNoticeStateList().get(i).getSyncName())) {
                    //match
                    matching = true;
                    syncNoticeState.setSyncName(downSyncTaskSetting.getSyncNoticeStateList().get(i).getSyncName());
                    syncNoticeState.setTableName(downSyncTaskSetting.getSyncNoticeStateList().get(i).getTableName());
                    syncNoticeState.setState(downSyncTaskSetting.getSyncNoticeStateList().get(i).getState());
                    syncNoticeState.setTimestamp(downSyncTaskSetting.getSyncNoticeStateList().get(i).getTimestamp());
                    break;
                }
            }
            if (matching) {

            } else {
                syncInterface.onMessageNotice(message, "1");
                return;
            }

            // Changes the shared configured entry, not the local copy. The timestamp is in
            // seconds, unlike the millisecond request timestamps: 12345678 ms is stored as
            // "12345".
            downSyncTaskSetting.getSyncNoticeStateList().get(i).setState("1"); //表示需要同步
            downSyncTaskSetting.getSyncNoticeStateList().get(i).setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));  //更改同步起始时间为当前时间

            // Sent on a new thread so onMessage is not held up by the socket send.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("function", "downSync");
                        jsonObject.put("sender", receiver);
                        jsonObject.put("receiver", sender);
                        jsonObject.put("syncName", syncName);
                        // An empty array: this request reports no results and only asks for the
                        // named data.
                        jsonObject.put("syncResultList", new JSONArray());
                        boolean success = WebSocketManager.getInstance().sendMessage(jsonObject.toString());
                        if (success) {
                            // The counter is kept separate from upSyncFailedTimes, so request
                            // failures and downSync failures trip 100207 independently.
                            syncNoticeFailedTimes = 0;
                        } else {
                            syncInterface.onMessageNotice(message, "1");
                            syncNoticeFailedTimes++;
                            if (syncNoticeFailedTimes <= 3) {
                                //
                            } else {
                                String errTips = "100207(下传同步连续错误超限制)";
                                syncInterface.onFailedThrow(errTips);
                                throw new Exception(errTips);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * appToken must be present even on failure, or the message is dropped with a JSONException.
     * Only result "0" satisfies start's open check, but the callback is given the result either
     * way.
     */
    public final void onOpenSuccResult(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String function = jsonObject.getString("function");
            String result = jsonObject.getString("result");
            String receiver = jsonObject.getString("receiver");
            String sender = jsonObject.getString("sender");
            String appToken = jsonObject.getString("appToken");

            if (receiver.equals(getSender()) && sender.equals(getReceiver())) {

            } else {
                return;
            }

            if (result.equals("0")) {
                //ok
                isOpenSucceed = true;
            }
            syncInterface.onMessageNoticeFinish(function, appToken, message, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds prefix + Base64(UTF-8 JSON) with a fresh millisecond timestamp on each call. The
     * payload carries sender, receiver, timestamp and a sign computed with SHA256Utils.getSHA256
     * over the joined fields; the key is signed but not sent.
     */
    public final String buildWssUrl() {

        String wssUrl = getWssUrlPre();
        if (getOpenType().equals("0")) {
            //no open
            String curTimestamp = String.valueOf(System.currentTimeMillis());
            // The "" pieces add nothing, so the fields are joined with no separator: sender "a",
            // receiver "b", timestamp "5" and key "k" give "ab5k".
            String signSrc = getSender() + "" + getReceiver() + "" + curTimestamp + "" + getKey();
            String sign = SHA256Utils.getSHA256(signSrc);

            JSONObject plus = new JSONObject();
            try {
                plus.put("sender", getSender());
                plus.put("receiver", getReceiver());
                plus.put("timestamp", curTimestamp);
                plus.put("sign", sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            wssUrl += Base64.encode(plus.toString(), "utf-8");

        }
        else {
            //open
            String curTimestamp = String.valueOf(System.currentTimeMillis());
            // The signed order is sender, receiver, timestamp, hardwareCode, authCode, locate,
            // key; the peer must rebuild the same order to check the sign.
            String signSrc = getSender() + "" + getReceiver() + "" + curTimestamp + "" + getHardwareCode() + "" + getAuthCode() + "" + getLocate() + "" + getKey();
            String sign = SHA256Utils.getSHA256(signSrc);

            JSONObject plus = new JSONObject();
            try {
                plus.put("sender", getSender());
                plus.put("receiver", getReceiver());
                plus.put("timestamp", curTimestamp);
                plus.put("hardwareCode", getHardwareCode());
                plus.put("authCode", getAuthCode());
                plus.put("locate", getLocate());
                plus.put("sign", sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Same encoding as the "0" branch, with the three device fields added to the payload.
            wssUrl += Base64.encode(plus.toString(), "utf-8");

        }
        return wssUrl;
    }


    //***************************get and set**************************

    public String getSqlit_name() {
        // The getter and setter use the name sqlit_name for the sqlitName field.
        return sqlitName;
    }

    public void setSqlit_name(String sqlit_name) {
        this.sqlitName = sqlit_name;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getWssUrlPre() {
        return wssUrlPre;
    }

    public void setWssUrlPre(String wssUrlPre) {
        // The value must already end with whatever separator the payload needs, since buildWssUrl
        // adds none.
        this.wssUrlPre = wssUrlPre;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        // Must be set before init and before any reconnect, because each URL build signs with the
        // current value.
        this.key = key;
    }

    public String getUpTermSyncSetList() {
        return upTermSyncSetList;
    }

    public void setUpTermSyncSetList(String upTermSyncSetList) {
        this.upTermSyncSetList = upTermSyncSetList;
    }

    public int getUpSyncScheduledIntervalSecond() {
        return upSyncScheduledIntervalSecond;
    }

    public void setUpSyncScheduledIntervalSecond(int upSyncScheduledIntervalSecond) {
        // Must be positive and set before start: scheduleAtFixedRate rejects a period of zero or
        // less, which start reports as 100211.
        this.upSyncScheduledIntervalSecond = upSyncScheduledIntervalSecond;
    }

    public String getDownSyncSetList() {
        return downSyncSetList;
    }

    public void setDownSyncSetList(String downSyncSetList) {
        // Must hold a JSON array of entries before init; onSyncNotice and onDownSync match
        // incoming syncName values against the entries.
        this.downSyncSetList = downSyncSetList;
    }

    public SyncInterface getSyncInterface() {
        return syncInterface;
    }

    public void setSyncInterface(SyncInterface syncInterface) {
        // Receives every notice and error report, from the socket, scheduler and reply threads.
        this.syncInterface = syncInterface;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    public String getHardwareCode() {
        return hardwareCode;
    }

    public void setHardwareCode(String hardwareCode) {
        // Sent and signed only when openType is not "0".
        this.hardwareCode = hardwareCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        // Read by init, start, buildWssUrl and onDownSync, so it must be set before init to take
        // effect for a run.
        this.openType = openType;
    }

    public String getSvrProcFunction() {
        return svrProcFunction;
    }

    public void setSvrProcFunction(String svrProcFunction) {
        // Used only by start, and only when openType is "1".
        this.svrProcFunction = svrProcFunction;
    }

    public String getLocate() {
        return locate;
    }

    public void setLocate(String locate) {
        // Like hardwareCode and authCode, it enters the URL only when openType is not "0".
        this.locate = locate;
    }
}
