package standin;

import codec.AesUtil;
import codec.SignUtil;

import com.braberen.yctsyncsdk.utils.JsonToUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * STAND-IN for the exchange center that SignedRequest posts to; not part of the library. An HTTP
 * server on 127.0.0.1 holding the token it shares with the terminal: it checks a request's sign,
 * decrypts its jsondata, and answers with a signed reply whose jsondata (encrypted) echoes the
 * request's data with the sender and service it came under.
 */
public class ExchangeCenterStub {
    private static final String SIGN_REFUSED = "100001";

    private final String token;
    private final HttpServer server;

    public ExchangeCenterStub(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/exchange";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, String> fields = JsonToUtil.stringToMap(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject();
            reply.put("version", fields.get("version"));
            reply.put("service", fields.get("service") + ".return");
            String sign = SignUtil.signRequest(fields, token);
            if (sign == null || !sign.equalsIgnoreCase(fields.get("sign"))) {
                reply.put("retcode", SIGN_REFUSED);
                reply.put("retmsg", "sign check failed");
            } else {
                JSONObject answer = new JSONObject();
                answer.put("sender", fields.get("sender"));
                answer.put("service", fields.get("service"));
                answer.put("data", AesUtil.decrypt(fields.get("jsondata"), token));
                reply.put("retcode", "0");
                reply.put("jsondata", AesUtil.encrypt(answer.toString(), token));
            }
            reply.put("sign", SignUtil.signResponse(JsonToUtil.stringToMap(reply.toString()), token));
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
