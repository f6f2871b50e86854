// Stand-in for Rong Cloud IMLib's ImageMessage (RC:ImgMsg, field "imageUri").
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

public class ImageMessage extends MessageContent {
    public ImageMessage(JSONObject json) {
        super("RC:ImgMsg", json);
    }
}
