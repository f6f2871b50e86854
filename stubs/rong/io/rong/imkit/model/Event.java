// Stand-in for Rong Cloud IMKit's Event holder: the events that IMKit views take from the EventBus.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;

public class Event {
    /** A conversation's messages were cleared; a view showing it drops them. */
    public static class MessagesClearEvent {
        public final Conversation.ConversationType type;
        public final String targetId;

        public MessagesClearEvent(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }
}
