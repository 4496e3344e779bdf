/*
 * Builds the small retcode/retmsg reply as JSON text.
 */
package app.health;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultJson {
    /**
     * {"retcode": code, "retmsg": msg} as text.
     */
    public static String buildResult(String code, String msg) {
        JSONObject result = new JSONObject();
        // On JSONException the trace is printed and whatever was put so far is returned.
        try {
            result.put("retcode", code);
            result.put("retmsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
