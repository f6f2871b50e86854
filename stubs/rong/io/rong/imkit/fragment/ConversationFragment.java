// Stand-in for Rong Cloud IMKit's ConversationFragment: one conversation's messages and a box that sends text.
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.Locale;

/** Shows the conversation that the hosting activity's rong://<package>/conversation/<type>?targetId=… URI names. */
public class ConversationFragment extends Fragment {
    private Conversation.ConversationType type;
    private String targetId;
    private long indexMessageTime;
    private ScrollView scroll;
    private LinearLayout messages;
    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        Uri uri = intent.getData();
        if (uri != null && uri.getLastPathSegment() != null) {
            type = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
            targetId = uri.getQueryParameter("targetId");
        }
        indexMessageTime = intent.getLongExtra(RongIM.EXTRA_INDEX_MESSAGE_TIME, 0);
        Context context = inflater.getContext();
        messages = new LinearLayout(context);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(context);
        scroll.addView(messages);
        input = new EditText(context);
        input.setHint("输入消息");
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        LinearLayout bar = new LinearLayout(context);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(send);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        render();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    public void onEvent(Message message) {
        if (message.getConversationType() == type && message.getTargetId().equals(targetId)) render();
    }

    public void onEvent(Event.MessagesClearEvent event) {
        if (event.type == type && event.targetId != null && event.targetId.equals(targetId)) render();
    }

    public void onEvent(UserInfo user) {
        render();
    }

    /** Shows the conversation, which reads it: its unread count drops to 0. */
    private void render() {
        if (type == null || messages == null || getContext() == null) return;
        RongIMClient.getInstance().clearMessagesUnreadStatus(type, targetId);
        messages.removeAllViews();
        View index = null;
        for (Message message : RongIMClient.getInstance().getHistoryMessages(type, targetId)) {
            View row = row(message);
            messages.addView(row);
            if (index == null && indexMessageTime > 0 && message.getSentTime() >= indexMessageTime) index = row;
        }
        indexMessageTime = 0;
        final View target = index;
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.scrollTo(0, target != null ? target.getTop() : messages.getHeight());
            }
        });
    }

    private View row(final Message message) {
        final Context context = getContext();
        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
        final UserInfo sender = info != null ? info : new UserInfo(message.getSenderUserId(), null, null);
        ImageView portrait = ConversationListFragment.portrait(context, info);
        portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                if (listener != null) listener.onUserPortraitClick(context, type, sender);
            }
        });
        portrait.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                return listener != null && listener.onUserPortraitLongClick(context, type, sender);
            }
        });
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(ConversationListFragment.text(context, ConversationListFragment.name(info, message.getSenderUserId())));
        // Each message shows as one summary line, so an image or voice message appears only as a
        // label. The real fragment draws each kind in its own view, such as a thumbnail for an
        // image.
        texts.addView(ConversationListFragment.text(context, ConversationListFragment.summary(message.getContent())));
        // Links in text messages never reach onMessageLinkClick here, although the real fragment
        // passes them to it.
        texts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                if (listener != null) listener.onMessageClick(context, v, message);
            }
        });
        // When the listener returns false, this stub does nothing more. The real fragment then
        // falls back to its own handling, such as a menu with copy and delete.
        texts.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                return listener != null && listener.onMessageLongClick(context, v, message);
            }
        });
        boolean mine = message.getMessageDirection() == Message.MessageDirection.SEND;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(mine ? Gravity.END : Gravity.START);
        int padding = ConversationListFragment.dp(context, 8);
        row.setPadding(padding, padding, padding, padding);
        row.addView(mine ? texts : portrait);
        row.addView(mine ? portrait : texts);
        return row;
    }

    /**
     * Only plain text goes out from here. The real input also sends voice, emoji and plugin
     * content.
     */
    private void send() {
        final String text = input.getText().toString().trim();
        if (text.isEmpty() || type == null) return;
        RongIMClient.getInstance().sendMessage(type, targetId, new TextMessage(text), new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                if (input.getText().toString().trim().equals(text)) input.setText("");
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (getContext() != null) Toast.makeText(getContext(), errorCode.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
