/*
 * The stand-in server's answer shapes, the time it writes and the list of its endpoint groups. The legacy api/v3/*.php
 * calls answer {"error": false|true, "error_msg": ..., <payload>}; the app. REST calls answer {"success": .., "message":
 * .., "data": ..}.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Api {

    private Api() {
    }

    static void registerAll(Server server) {
        BrowseApi.register(server);
        AuthApi.register(server);
        OrderApi.register(server);
        AccountApi.register(server);
        CartApi.register(server);
        SocialApi.register(server);
        DriverApi.register(server);
        PartnerApi.register(server);
        AdminApi.register(server);
    }

    /** Now as the backend writes its times: "yyyy-MM-dd HH:mm:ss" in UTC+7, the zone the app reads them in. */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
        return format.format(new Date());
    }

    /** A legacy answer without error, with the payload's keys beside "error". */
    public static JSONObject ok(JSONObject payload) throws JSONException {
        JSONObject answer = payload == null ? new JSONObject() : payload;
        return answer.put("error", false).put("error_msg", "");
    }

    public static JSONObject ok() throws JSONException {
        return ok(null);
    }

    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }

    /** A REST answer with its data. */
    public static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("message", "").put("data", data == null ? JSONObject.NULL : data);
    }

    public static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }
}
