// Stand-in for Rong Cloud IMLib's RichContentMessage (RC:ImgTextMsg, fields "title", "content", "imageUrl", "url").
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

public class RichContentMessage extends MessageContent {
    public RichContentMessage(JSONObject json) {
        super("RC:ImgTextMsg", json);
    }

    public String getTitle() {
        return field("title");
    }
}
