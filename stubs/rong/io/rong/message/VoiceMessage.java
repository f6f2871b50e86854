// Stand-in for Rong Cloud IMLib's VoiceMessage (RC:VcMsg, fields "uri" and "duration").
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

public class VoiceMessage extends MessageContent {
    public VoiceMessage(JSONObject json) {
        super("RC:VcMsg", json);
    }
}
