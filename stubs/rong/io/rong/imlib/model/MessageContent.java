// Stand-in for Rong Cloud IMLib's MessageContent: a message body, kept as the JSON fields it travels with on the relay.
package io.rong.imlib.model;

import android.net.Uri;

import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent {
    private final String objectName;
    private final JSONObject json;

    protected MessageContent(String objectName, JSONObject json) {
        this.objectName = objectName;
        this.json = json;
    }

    /** The sender's info when the content carries it as {"user": {"id", "name", "portrait"}}. */
    public UserInfo getUserInfo() {
        JSONObject user = json.optJSONObject("user");
        if (user == null) return null;
        String portrait = field(user, "portrait");
        return new UserInfo(field(user, "id"), field(user, "name"), portrait == null ? null : Uri.parse(portrait));
    }

    public String getObjectName() {
        return objectName;
    }

    public JSONObject toJson() {
        return json;
    }

    protected String field(String key) {
        return field(json, key);
    }

    private static String field(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    protected static JSONObject fields(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The content for a relay message's objectName and content fields; null for a type this kit doesn't know. */
    public static MessageContent decode(String objectName, JSONObject json) {
        switch (objectName) {
            case "RC:TxtMsg": return new TextMessage(json);
            case "RC:ImgMsg": return new ImageMessage(json);
            case "RC:VcMsg": return new VoiceMessage(json);
            case "RC:ImgTextMsg": return new RichContentMessage(json);
            case "RC:FileMsg": return new FileMessage(json);
            default: return null;
        }
    }
}
