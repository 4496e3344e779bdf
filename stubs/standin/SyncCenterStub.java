package standin;

import com.braberen.yctsyncsdk.utils.Base64;
import com.braberen.yctsyncsdk.utils.SHA256Utils;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * STAND-IN for the sync center, the WebSocket server that SyncHelper talks to; not part of the
 * library. It runs in-process on 127.0.0.1, shares sender, receiver and key with one terminal, and
 * speaks SyncHelper's protocol: it checks the sign in the connection URL, keeps uploaded items per
 * syncName, queues down sync items until the terminal asks for them, keeps the terminal's results
 * and answers svrProc.
 */
public class SyncCenterStub {
    /** The terminal's id: its sender, and the receiver of what this center sends. */
    public final String terminal;
    /** This center's id: the terminal's receiver. */
    public final String center;
    public final String key;
    public final int port;

    public final Map<String, List<JSONObject>> uploaded = new ConcurrentHashMap<>();
    public final Map<String, String> results = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> queued = new ConcurrentHashMap<>();
    private volatile Server server;
    public volatile int connections;

    public SyncCenterStub(String terminal, String center, String key) throws Exception {
        this.terminal = terminal;
        this.center = center;
        this.key = key;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    /** The prefix to give SyncHelper.setWssUrlPre. */
    public String url() {
        return "ws://127.0.0.1:" + port + "/";
    }

    public void start() throws InterruptedException {
        server = new Server();
        server.setReuseAddr(true);
        server.start();
        server.started.await();
    }

    /** Stops listening and drops the connection; start() listens again on the same port. */
    public void stop() throws InterruptedException {
        server.stop(1000);
    }

    /** Queues items (t "a" with d, or t "d") for syncName and tells the terminal with syncNotice. */
    public void pushDownSync(String syncName, JSONArray items) throws JSONException {
        queued.put(syncName, items);
        JSONObject notice = message("syncNotice");
        notice.put("syncName", syncName);
        server.broadcast(notice.toString());
    }

    private JSONObject message(String function) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("function", function);
        message.put("sender", center);
        message.put("receiver", terminal);
        return message;
    }

    /** The URL payload, or null when its sign does not hold. */
    private JSONObject checkedPayload(String resource) {
        try {
            JSONObject payload = new JSONObject(Base64.decode(resource.substring(1), "utf-8"));
            String signSrc = payload.getString("sender") + payload.getString("receiver") + payload.getString("timestamp");
            if (payload.has("hardwareCode")) {
                signSrc += payload.getString("hardwareCode") + payload.getString("authCode") + payload.getString("locate");
            }
            boolean valid = terminal.equals(payload.getString("sender")) && center.equals(payload.getString("receiver"))
                    && SHA256Utils.getSHA256(signSrc + key).equals(payload.getString("sign"));
            return valid ? payload : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void onMessage(WebSocket conn, JSONObject request) throws JSONException {
        String function = request.getString("function");
        JSONObject reply = message(function);
        if (function.equals("upSync")) {
            JSONArray items = request.getJSONArray("syncItemList");
            boolean taken = true;
            for (int i = 0; i < items.length(); i++) {
                taken &= items.getJSONObject(i).has("k");
            }
            if (taken) {
                List<JSONObject> kept = uploaded.computeIfAbsent(request.getString("syncName"), name -> new CopyOnWriteArrayList<>());
                for (int i = 0; i < items.length(); i++) {
                    kept.add(items.getJSONObject(i));
                }
            }
            reply.put("timestamp", request.getString("timestamp"));
            reply.put("result", taken ? "0" : "1");
        } else if (function.equals("downSync")) {
            String syncName = request.getString("syncName");
            Object list = request.get("syncResultList");
            JSONArray resultList = list instanceof JSONArray ? (JSONArray) list : new JSONArray(list.toString());
            if (resultList.length() > 0) {
                for (int i = 0; i < resultList.length(); i++) {
                    results.put(resultList.getJSONObject(i).getString("k"), resultList.getJSONObject(i).getString("r"));
                }
                return;
            }
            JSONArray items = queued.remove(syncName);
            reply.put("syncName", syncName);
            reply.put("result", "0");
            reply.put("syncItemList", items == null ? new JSONArray() : items);
        } else if (function.equals("svrProc")) {
            JSONObject reqData = new JSONObject(Base64.decode(request.getString("reqData"), "utf-8"));
            JSONObject respData = new JSONObject();
            respData.put("function", reqData.getString("function"));
            respData.put("terminal", request.getString("sender"));
            respData.put("requestTime", request.getString("timestamp"));
            reply.put("result", "0");
            reply.put("msg", "ok");
            reply.put("respData", Base64.encode(respData.toString(), "utf-8"));
        } else {
            return;
        }
        conn.send(reply.toString());
    }

    private class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Server() {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
                throws InvalidDataException {
            JSONObject payload = checkedPayload(request.getResourceDescriptor());
            if (payload == null) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "sign refused");
            }
            conn.setAttachment(payload);
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            connections++;
            try {
                if (conn.<JSONObject>getAttachment().has("hardwareCode")) {
                    JSONObject openSucc = message("openSucc");
                    openSucc.put("result", "0");
                    openSucc.put("appToken", UUID.randomUUID().toString());
                    conn.send(openSucc.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                SyncCenterStub.this.onMessage(conn, new JSONObject(message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
