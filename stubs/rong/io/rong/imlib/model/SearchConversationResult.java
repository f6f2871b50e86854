// Stand-in for Rong Cloud IMLib's SearchConversationResult: a conversation's matches for a search keyword.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** The conversation carries its latest matching message; Parcelable so that a screen can pass it to the next. */
public class SearchConversationResult implements Parcelable {
    private final Conversation conversation;
    private final int matchCount;

    public SearchConversationResult(Conversation conversation, int matchCount) {
        this.conversation = conversation;
        this.matchCount = matchCount;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public int getMatchCount() {
        return matchCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This stub parcels only the conversation's type, target id, latest message, sent time and
        // unread count, so the Conversation read back holds just these, unlike IMLib, where
        // Conversation is itself Parcelable and is written whole.
        MessageContent latest = conversation.getLatestMessage();
        out.writeString(conversation.getConversationType().name());
        out.writeString(conversation.getTargetId());
        out.writeString(latest == null ? null : latest.getObjectName());
        out.writeString(latest == null ? null : latest.toJson().toString());
        out.writeLong(conversation.getSentTime());
        out.writeInt(conversation.getUnreadMessageCount());
        out.writeInt(matchCount);
    }

    public static final Creator<SearchConversationResult> CREATOR = new Creator<SearchConversationResult>() {
        @Override
        public SearchConversationResult createFromParcel(Parcel in) {
            Conversation.ConversationType type = Conversation.ConversationType.valueOf(in.readString());
            String targetId = in.readString();
            String objectName = in.readString();
            String json = in.readString();
            MessageContent latest = null;
            if (objectName != null) {
                try {
                    latest = MessageContent.decode(objectName, new JSONObject(json));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Conversation conversation = new Conversation(type, targetId, latest, in.readLong(), in.readInt());
            return new SearchConversationResult(conversation, in.readInt());
        }

        @Override
        public SearchConversationResult[] newArray(int size) {
            return new SearchConversationResult[size];
        }
    };
}
