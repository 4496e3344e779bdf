/*
 * Builds a signed, encrypted JSON request, posts it, and checks the signed reply. It returns
 * either the reply JSON or a ResultJson error whose code runs from 100200 to 100207. sendSigned
 * takes its key from the shared BaseConfig wssToken after decrypting it. That key encrypts the
 * payload, signs the envelope and checks the reply signature. The request goes to the decrypted
 * ntL2 address, and verifyResponse then matches the reply's version and service against the
 * request.
 */
package app.qr;

import com.braberen.shaobingsdk.model.SingleBaseConfig;
import com.braberen.yctsyncsdk.utils.JsonToUtil;

import codec.AesUtil;
import codec.SignUtil;
import app.health.ResultJson;
import http.HttpUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedRequest {

    public static String sendSigned(String data, final String service, String version, String sender) {
        final JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("version", version);
            jsonObject.put("service", service);
            jsonObject.put("sender", sender);
            // Seconds since the epoch as a string; for example, 1234567 ms gives "1234".
            jsonObject.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            jsonObject.put("jsondata", AesUtil.encrypt(data, AesUtil.decrypt(SingleBaseConfig.getBaseConfig().getWssToken(), "WSS_TOKEN_KEY_PLACEHOLDER")));
            // The sign is computed over the envelope before the sign key is added, so it covers
            // version, service, sender, timestamp and jsondata but not itself.
            String md5 = SignUtil.signRequest(JsonToUtil.stringToMap(jsonObject.toString()), AesUtil.decrypt(SingleBaseConfig.getBaseConfig().getWssToken(), "WSS_TOKEN_KEY_PLACEHOLDER"));
            if (md5 != null) {
                jsonObject.put("sign", md5);
            } else {
                return ResultJson.buildResult("100200", "MD5数据项有为空");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return ResultJson.buildResult("100201", "传入数据json格式有误");
        }
        final String sendPost = jsonObject.toString();


        // One-element arrays let the anonymous Runnable hand its results back, because it can
        // capture only final locals.
        final String[] result = new String[1];
        final boolean[] posted = {false};
        final String[] errormsg = {""};

        Thread qrThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = HttpUtil.post2(AesUtil.decrypt(SingleBaseConfig.getBaseConfig().getNtL2(), "NT_ADDRESS_KEY_PLACEHOLDER"), sendPost);
                    posted[0] = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    errormsg[0] = e.getMessage();
                    posted[0] = false;

                }
            }
        });
        qrThread.start();

        try {
            // join waits until the post finishes, so the caller blocks as if the post were made
            // inline.
            qrThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return ResultJson.buildResult("100202", "HTTP线程JOIN抛异常");

        }
        if (!posted[0]) {
            return ResultJson.buildResult("100203", "通信异常");
        }
        Map map = null;
        try {
            map = JsonToUtil.stringToMap(result[0]);
        } catch (JSONException e) {
            e.printStackTrace();
            return ResultJson.buildResult("100204", "返回数据格式有误，转MAP错误");
        }
        try {

            String token = AesUtil.decrypt(SingleBaseConfig.getBaseConfig().getWssToken(), "WSS_TOKEN_KEY_PLACEHOLDER");
            boolean isok = false;
            try {
                String expectedSign = SignUtil.signResponse(map, token);
                String sign = (String) map.get("sign");
                // Compared case-insensitively; a missing sign field makes toLowerCase throw, and
                // the catch below treats that as a failed check.
                isok = expectedSign.toLowerCase().equals(sign.toLowerCase());
            } catch (Exception ex) {
                ex.printStackTrace();
                isok = false;
            }
            if (!isok)
                return ResultJson.buildResult("100205", "返回数据格式有误，sign验证失败");//返回数据格式有误
            JSONObject back = new JSONObject(result[0]);
            if (!verifyResponse(jsonObject, back))
                return ResultJson.buildResult("100206", "返回数据格式有误");//返回数据格式有误
            return back.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return ResultJson.buildResult("100207", "传出数据json格式有误");
        }
    }


    /**
     * Accepts the reply only if both objects have version and service, the reply also has retcode
     * and jsondata, the versions match, and the reply service is the sent one plus ".return" (for
     * example, "a.b" expects "a.b.return"); retcode and jsondata need only be present.
     */
    public static boolean verifyResponse(JSONObject send, JSONObject recv) {
        if (!send.has("version") || !send.has("service") || !recv.has("version")
                || !recv.has("service") || !recv.has("retcode") || !recv.has("jsondata"))
            return false;//返回数据格式有误
        try {
            if (!send.getString("version").equals(recv.getString("version")))
                return false;
            if (!(send.getString("service") + ".return").equals(recv.getString("service")))
                return false;

        } catch (JSONException e) {
            e.printStackTrace();

            return false;
        }

        return true;

    }
}
