/*
 * Sends JSON POST requests to an authentication service and turns the replies into JSON objects.
 * login and changePassword build the request body and pass it to post, with a bearer token for the
 * password change. Each then checks the reply fields it needs before returning. post refuses
 * redirects and caps the reply at 65536 bytes. It raises Rejected, carrying the server's detail
 * text, for any parsed non-2xx reply, so callers can tell a server refusal from a transport or
 * format failure.
 */
package cn.zalrinix.eco;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AccountApi {
    /**
     * Thrown only by post, for a non-2xx reply whose body parsed as JSON; its message is the
     * reply's detail field or the fixed fallback.
     */
    static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }

    /**
     * Returns a reduced copy: the token plus a user object. A missing token or user key throws
     * from getString or getJSONObject, and empty token, username or role values throw IOException.
     */
    static JSONObject login(String username, String password) throws Exception {
        JSONObject reply = post("login", new JSONObject()
            .put("username", username).put("password", password), null);
        JSONObject user = reply.getJSONObject("user");
        if (reply.getString("token").isEmpty() || user.getString("username").isEmpty()
            || user.getString("role").isEmpty()) throw new IOException("Incomplete login response");
        // The name-list constructor copies only the listed keys that are present, so an absent
        // person_id or must_change_pw is simply left out.
        return new JSONObject().put("token", reply.getString("token")).put("user",
            new JSONObject(user, new String[]{"username", "role", "person_id", "must_change_pw"}));
    }

    /**
     * Succeeds only when the reply's ok field is true; a missing ok key throws JSONException.
     */
    static void changePassword(String token, String oldPassword, String newPassword) throws Exception {
        JSONObject reply = post("change_password", new JSONObject()
            .put("old_password", oldPassword).put("new_password", newPassword), token);
        if (!reply.getBoolean("ok")) throw new IOException("Incomplete password change");
    }

    private static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(EcoSite.ORIGIN + "/v1/iam/auth/" + path)
            .openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // A 3xx status therefore reaches the check below as an error instead of being
            // followed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends exactly data.length bytes with a Content-Length header instead of buffering or
            // chunking the body.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) throw new IOException("Unexpected redirect");
            boolean ok = code >= 200 && code < 300;
            // Error statuses read the error stream, which can be null when the server sent no
            // body.
            try (InputStream input = ok ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new IOException("Missing response");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // The check runs before each write, e.g. 64512 bytes held plus a 2048-byte
                    // chunk gives 66560 and throws.
                    if (bytes.size() + count > 65536) throw new IOException("Unexpected response size");
                    bytes.write(buffer, 0, count);
                }
                // A non-JSON body throws JSONException here for any status, so it surfaces as a
                // plain failure, never as Rejected.
                JSONObject result = new JSONObject(bytes.toString("UTF-8"));
                if (!ok) throw new Rejected(result.optString("detail", "登录请求未通过，请重试"));
                return result;
            }
        } finally { connection.disconnect(); }
    }

    private AccountApi() {
    }
}
