// Stand-in for Rong Cloud IMLib's TextMessage (RC:TxtMsg, field "content").
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

public class TextMessage extends MessageContent {
    public TextMessage(JSONObject json) {
        super("RC:TxtMsg", json);
    }

    public TextMessage(String content) {
        this(fields("content", content));
    }

    public String getContent() {
        return field("content");
    }
}
