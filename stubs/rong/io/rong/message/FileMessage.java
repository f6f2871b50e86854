// Stand-in for Rong Cloud IMLib's FileMessage (RC:FileMsg, fields "name", "size", "fileUrl").
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

public class FileMessage extends MessageContent {
    public FileMessage(JSONObject json) {
        super("RC:FileMsg", json);
    }

    public String getName() {
        return field("name");
    }
}
