// Part of the local stand-in backend for this app: replies in the shapes the app's response classes read.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * A JSON or byte reply. The app reads the outcome from "response_code" in the body, so business
 * refusals go out as HTTP 200 with response_code != 200 and a message_detail; only a missing or
 * wrong token is HTTP 401 (the app treats "HTTP 401" as a dead session).
 */
public final class Reply {
    public final int status;
    public final String contentType;
    private final JsonObject json;
    private final byte[] bytes;

    private Reply(int status, String contentType, JsonObject json, byte[] bytes) {
        this.status = status;
        this.contentType = contentType;
        this.json = json;
        this.bytes = bytes;
    }

    /** A JSON object as it is, e.g. the Google web API shapes. */
    public static Reply json(int status, JsonObject body) {
        return new Reply(status, "application/json; charset=utf-8", body, null);
    }

    /** {response_code: 200, message, message_detail, data}. */
    public static Reply ok(String message, Object data) {
        return json(200, Json.o("response_code", 200, "message", message, "message_detail", message, "data", data));
    }

    /** HTTP 200 carrying a refusal: {response_code: code, message, message_detail, data: null}. */
    public static Reply fail(int code, String message, String detail) {
        return json(200, Json.o("response_code", code, "message", message, "message_detail", detail, "data", null));
    }

    /** HTTP 401 {response_code: 401, message: "Unauthorized", message_detail}. */
    public static Reply unauthorized(String detail) {
        return json(401, Json.o("response_code", 401, "message", "Unauthorized", "message_detail", detail));
    }

    public static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, null, body);
    }

    public static Reply text(int status, String body) {
        return bytes(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds or replaces a top-level field of a JSON reply (e.g. is_resettable, total). */
    public Reply with(String key, Object value) {
        if (json != null) json.add(key, Json.el(value));
        return this;
    }

    /** The JSON body, or null for a byte reply. */
    public JsonObject body() {
        return json;
    }

    byte[] encoded() {
        return json != null ? Json.GSON.toJson(json).getBytes(StandardCharsets.UTF_8) : bytes;
    }

    /** Thrown by a handler (or a Req helper) to end the request with this reply. */
    public static final class Stop extends RuntimeException {
        public final Reply reply;

        Stop(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    public static Stop stop(Reply reply) {
        return new Stop(reply);
    }

    /** The body element of a reply, for handlers that build on another route's answer. */
    public JsonElement get(String key) {
        return json == null ? null : json.get(key);
    }
}
