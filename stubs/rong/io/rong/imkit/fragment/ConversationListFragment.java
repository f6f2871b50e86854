// Stand-in for Rong Cloud IMKit's ConversationListFragment: the connected user's conversations.
package io.rong.imkit.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

/** Latest first, each with its last message and unread count; a click opens the conversation. */
public class ConversationListFragment extends Fragment {
    private Uri uri;
    private LinearLayout list;

    /** rong://<package>/conversationlist?<type>=<aggregated>&…: the conversation types it names are listed. */
    public void setUri(Uri uri) {
        this.uri = uri;
        render();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(list);
        return scroll;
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
        render();
    }

    public void onEvent(Event.MessagesClearEvent event) {
        render();
    }

    public void onEvent(UserInfo user) {
        render();
    }

    private void render() {
        if (list == null || getContext() == null) return;
        list.removeAllViews();
        for (Conversation conversation : RongIMClient.getInstance().getConversationList()) {
            // Only the presence of a type's parameter counts here. A value of true, which in the
            // real list folds that type into one aggregated row, is ignored.
            if (uri == null || uri.getQueryParameter(conversation.getConversationType().getName()) != null) list.addView(row(conversation));
        }
    }

    private View row(final Conversation conversation) {
        final Context context = getContext();
        final UserInfo info = RongUserInfoManager.getInstance().getUserInfo(conversation.getTargetId());
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(context, name(info, conversation.getTargetId())));
        texts.addView(text(context, summary(conversation.getLatestMessage())));
        TextView unread = text(context, String.valueOf(conversation.getUnreadMessageCount()));
        unread.setTextColor(Color.WHITE);
        unread.setBackgroundColor(Color.RED);
        unread.setVisibility(conversation.getUnreadMessageCount() > 0 ? View.VISIBLE : View.GONE);
        // Rows show no time for the latest message and take no long click. The real list shows
        // that time and offers a menu, such as pin and delete, on a long press.
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(context, 8);
        row.setPadding(padding, padding, padding, padding);
        row.addView(portrait(context, info));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(unread);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIM.getInstance().startConversation(context, conversation.getConversationType(), conversation.getTargetId(),
                        info == null ? null : info.getName());
            }
        });
        return row;
    }

    static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }

    static String name(UserInfo info, String userId) {
        return info != null && info.getName() != null ? info.getName() : userId;
    }

    static ImageView portrait(Context context, UserInfo info) {
        ImageView view = new ImageView(context);
        int size = dp(context, 40);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Picasso.with(context).load(info == null ? null : info.getPortraitUri())
                .placeholder(io.rong.imkit.R.drawable.rc_default_portrait).into(view);
        return view;
    }

    static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /** One line for a message: its text, or a label for its kind. */
    static String summary(MessageContent content) {
        if (content instanceof TextMessage) return ((TextMessage) content).getContent();
        if (content instanceof ImageMessage) return "[图片]";
        if (content instanceof VoiceMessage) return "[语音]";
        if (content instanceof RichContentMessage) return "[链接] " + ((RichContentMessage) content).getTitle();
        if (content instanceof FileMessage) return "[文件] " + ((FileMessage) content).getName();
        return "";
    }
}
