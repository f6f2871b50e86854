// Stand-in for Rong Cloud IMLib's RongIMClient: the client of the IM relay that the backend stand-in serves.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.message.FileMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Talks plain HTTP JSON to the base URL in the system property "rong.server". It keeps the connected user's
 * conversations in memory, polls the relay for incoming messages while connected and answers every callback on the
 * main thread.
 */
public class RongIMClient {
    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        /** The relay doesn't know the token. */
        public abstract void onTokenIncorrect();
    }

    public interface OnReceiveMessageListener {
        /** One incoming message; left is how many more of the same batch follow it. */
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        /**
         * This stub has only these four statuses. The real enum also has others, such as
         * CONNECTING and KICKED_OFFLINE_BY_OTHER_CLIENT.
         */
        enum ConnectionStatus {
            CONNECTED("连接成功"), DISCONNECTED("连接已断开"), NETWORK_UNAVAILABLE("网络不可用"), TOKEN_INCORRECT("Token无效");

            private final String message;

            ConnectionStatus(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    public enum ErrorCode {
        NOT_CONNECTED("未连接聊天服务器"), NETWORK_UNAVAILABLE("网络不可用"), REJECTED_BY_BLACKLIST("已被对方加入黑名单"),
        PARAMETER_ERROR("参数错误"), UNKNOWN("未知错误");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum BlacklistStatus { IN_BLACK_LIST, NOT_IN_BLACK_LIST }

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Executor IO = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "rong-io");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final long POLL_INTERVAL_MS = 300;
    private static OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener statusListener;

    /** One connection: its token and user; the poller runs while it is alive. Its fields go between threads. */
    private static class Session {
        final String token;
        volatile String userId;
        volatile boolean alive = true;
        volatile long lastMessageId;
        volatile ConnectionStatusListener.ConnectionStatus polled = ConnectionStatusListener.ConnectionStatus.CONNECTED;

        Session(String token) {
            this.token = token;
        }
    }

    /** A conversation's messages, oldest first. */
    private static class Chat {
        final Conversation.ConversationType type;
        final String targetId;
        final List<Message> messages = new ArrayList<>();
        int unread;

        Chat(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }

    // The session and everything below it are read and written on the main thread only.
    private Session session;
    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private final Map<String, Chat> chats = new LinkedHashMap<>();

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    /**
     * Asks the relay whose token this is, loads the messages it already holds for that user (as read history), then
     * reports the user id and starts polling for new ones.
     */
    public static void connect(final String token, final ConnectCallback callback) {
        final RongIMClient client = INSTANCE;
        client.logout();
        final Session s = new Session(token);
        client.session = s;
        IO.execute(new Runnable() {
            @Override
            public void run() {
                final List<Message> history = new ArrayList<>();
                ErrorCode error = null;
                boolean tokenIncorrect = false;
                try {
                    JSONObject answer = call("GET", "im/connect?token=" + encode(token), null);
                    int code = answer.optInt("code");
                    if (code == -1) tokenIncorrect = true;
                    else if (code < 0) error = ErrorCode.UNKNOWN;
                    else {
                        s.userId = answer.getString("result");
                        history.addAll(poll(s));
                    }
                } catch (IOException | JSONException e) {
                    error = ErrorCode.NETWORK_UNAVAILABLE;
                }
                final ErrorCode failure = error;
                final boolean incorrect = tokenIncorrect;
                main(new Runnable() {
                    @Override
                    public void run() {
                        if (client.session != s) return;
                        if (incorrect || failure != null) {
                            client.session = null;
                            s.alive = false;
                            if (incorrect) callback.onTokenIncorrect();
                            else callback.onError(failure);
                            return;
                        }
                        // Messages already held at connect count as read here and never reach the
                        // receive listener. The real client hands offline messages to onReceived
                        // and counts them as unread.
                        for (Message message : history) client.chat(message).messages.add(message);
                        client.setStatus(s, ConnectionStatusListener.ConnectionStatus.CONNECTED);
                        client.startPolling(s);
                        callback.onSuccess(s.userId);
                    }
                });
            }
        });
    }

    /** Ends the session: polling stops and the user's conversations are dropped. */
    public void logout() {
        Session s = session;
        if (s != null) {
            s.alive = false;
            setStatus(s, ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        }
        session = null;
        // The conversations live only in memory, so logging out loses them. The real client keeps
        // them in its local message store after logout.
        chats.clear();
    }

    private void startPolling(final Session s) {
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (s.alive) {
                    try {
                        final List<Message> received = poll(s);
                        setStatusFromAnyThread(s, ConnectionStatusListener.ConnectionStatus.CONNECTED);
                        if (!received.isEmpty()) main(new Runnable() {
                            @Override
                            public void run() {
                                deliver(s, received);
                            }
                        });
                    } catch (TokenIncorrect e) {
                        s.alive = false;
                        setStatusFromAnyThread(s, ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
                        return;
                    } catch (IOException | JSONException e) {
                        setStatusFromAnyThread(s, ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "rong-poll");
        poller.setDaemon(true);
        poller.start();
    }

    private static class TokenIncorrect extends IOException {
    }

    /** The messages for the session's user after the last one seen, oldest first. */
    private static List<Message> poll(Session s) throws IOException, JSONException {
        JSONObject answer = call("GET", "im/poll?token=" + encode(s.token) + "&after=" + s.lastMessageId, null);
        int code = answer.optInt("code");
        if (code == -1) throw new TokenIncorrect();
        if (code < 0) throw new IOException(answer.optString("message"));
        JSONArray array = answer.getJSONArray("result");
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Message message = parse(array.getJSONObject(i), s.userId);
            messages.add(message);
            s.lastMessageId = Math.max(s.lastMessageId, message.getMessageId());
        }
        return messages;
    }

    private void deliver(Session s, List<Message> received) {
        if (session != s) return;
        for (int i = 0; i < received.size(); i++) {
            Message message = received.get(i);
            Chat chat = chat(message);
            chat.messages.add(message);
            chat.unread++;
            if (receiveListener != null) receiveListener.onReceived(message, received.size() - 1 - i);
            EventBus.getDefault().post(message);
        }
    }

    /** From the poller: tells the main thread when the poll's outcome changes. */
    private void setStatusFromAnyThread(final Session s, final ConnectionStatusListener.ConnectionStatus next) {
        if (s.polled == next) return;
        s.polled = next;
        main(new Runnable() {
            @Override
            public void run() {
                setStatus(s, next);
            }
        });
    }

    private void setStatus(Session s, ConnectionStatusListener.ConnectionStatus next) {
        if (session != s || status == next) return;
        status = next;
        if (statusListener != null) statusListener.onChanged(next);
    }

    /** Sends content to targetId through the relay; the sent message joins the conversation. */
    public void sendMessage(final Conversation.ConversationType type, final String targetId, final MessageContent content,
                            final ResultCallback<Message> callback) {
        final Session s = session;
        if (s == null || s.userId == null) {
            fail(callback, ErrorCode.NOT_CONNECTED);
            return;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The type argument never reaches the relay, and the answer is parsed as a
                    // private message. So group and other conversation types are not kept apart
                    // here, as they are in the real client.
                    JSONObject body = new JSONObject().put("targetId", targetId)
                            .put("objectName", content.getObjectName()).put("content", content.toJson());
                    JSONObject answer = call("POST", "im/send?token=" + encode(s.token), body);
                    int code = answer.optInt("code");
                    // A failed send leaves no message in the conversation here. The real client
                    // keeps such a message, marked as failed.
                    if (code < 0) {
                        fail(callback, code == -2 ? ErrorCode.REJECTED_BY_BLACKLIST : ErrorCode.UNKNOWN);
                        return;
                    }
                    final Message sent = parse(answer.getJSONObject("result"), s.userId);
                    main(new Runnable() {
                        @Override
                        public void run() {
                            if (session == s) {
                                chat(sent).messages.add(sent);
                                EventBus.getDefault().post(sent);
                            }
                            callback.onSuccess(sent);
                        }
                    });
                } catch (IOException | JSONException e) {
                    fail(callback, ErrorCode.NETWORK_UNAVAILABLE);
                }
            }
        });
    }

    /** The user's conversations, the one with the latest message first. */
    public List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<>();
        for (Chat chat : chats.values()) list.add(conversation(chat, chat.messages.isEmpty() ? null : last(chat.messages)));
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(b.getSentTime(), a.getSentTime());
            }
        });
        return list;
    }

    /** A conversation's messages, oldest first. */
    public List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId) {
        // Returns every message at once. The real client pages through history by a message count.
        Chat chat = chats.get(key(type, targetId));
        return chat == null ? new ArrayList<Message>() : new ArrayList<>(chat.messages);
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        Chat chat = chats.get(key(type, targetId));
        if (chat != null) chat.unread = 0;
    }

    public void getUnreadCount(ResultCallback<Integer> callback, Conversation.ConversationType... types) {
        int count = 0;
        List<Conversation.ConversationType> wanted = Arrays.asList(types);
        for (Chat chat : chats.values()) if (wanted.contains(chat.type)) count += chat.unread;
        succeed(callback, count);
    }

    public void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        Chat chat = chats.get(key(type, targetId));
        if (chat != null) {
            chat.messages.clear();
            chat.unread = 0;
        }
        succeed(callback, true);
    }

    /**
     * The conversations of the given types with messages of the given object names that contain the keyword (case
     * aside); each result's conversation carries the latest matching message and its time. Latest first.
     */
    public void searchConversations(String keyword, Conversation.ConversationType[] types, String[] objectNames,
                                    ResultCallback<List<SearchConversationResult>> callback) {
        if (keyword == null || keyword.trim().isEmpty()) {
            fail(callback, ErrorCode.PARAMETER_ERROR);
            return;
        }
        List<Conversation.ConversationType> wantedTypes = Arrays.asList(types);
        List<String> wantedNames = Arrays.asList(objectNames);
        List<SearchConversationResult> results = new ArrayList<>();
        for (Chat chat : chats.values()) {
            if (!wantedTypes.contains(chat.type)) continue;
            Message latest = null;
            int count = 0;
            for (Message message : chat.messages) {
                MessageContent content = message.getContent();
                if (content == null || !wantedNames.contains(content.getObjectName()) || !matches(content, keyword)) continue;
                count++;
                latest = message;
            }
            if (count > 0) results.add(new SearchConversationResult(conversation(chat, latest), count));
        }
        Collections.sort(results, new Comparator<SearchConversationResult>() {
            @Override
            public int compare(SearchConversationResult a, SearchConversationResult b) {
                return Long.compare(b.getConversation().getSentTime(), a.getConversation().getSentTime());
            }
        });
        succeed(callback, results);
    }

    /** Up to count matching messages of one conversation, latest first, sent before beginTime (0: from the latest). */
    public void searchMessages(Conversation.ConversationType type, String targetId, String keyword, int count,
                               long beginTime, ResultCallback<List<Message>> callback) {
        if (keyword == null || keyword.trim().isEmpty()) {
            fail(callback, ErrorCode.PARAMETER_ERROR);
            return;
        }
        List<Message> found = new ArrayList<>();
        List<Message> messages = getHistoryMessages(type, targetId);
        for (int i = messages.size() - 1; i >= 0 && found.size() < count; i--) {
            Message message = messages.get(i);
            if (beginTime > 0 && message.getSentTime() >= beginTime) continue;
            if (message.getContent() != null && matches(message.getContent(), keyword)) found.add(message);
        }
        succeed(callback, found);
    }

    public void getBlacklistStatus(final String userId, final ResultCallback<BlacklistStatus> callback) {
        final Session s = session;
        if (s == null) {
            fail(callback, ErrorCode.NOT_CONNECTED);
            return;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = call("GET", "im/blacklist?token=" + encode(s.token) + "&userId=" + encode(userId), null);
                    if (answer.optInt("code") < 0) fail(callback, ErrorCode.UNKNOWN);
                    else succeed(callback, answer.optBoolean("result") ? BlacklistStatus.IN_BLACK_LIST : BlacklistStatus.NOT_IN_BLACK_LIST);
                } catch (IOException | JSONException e) {
                    fail(callback, ErrorCode.NETWORK_UNAVAILABLE);
                }
            }
        });
    }

    public void addToBlacklist(String userId, OperationCallback callback) {
        setBlacklisted(userId, true, callback);
    }

    public void removeFromBlacklist(String userId, OperationCallback callback) {
        setBlacklisted(userId, false, callback);
    }

    private void setBlacklisted(final String userId, final boolean add, final OperationCallback callback) {
        final Session s = session;
        if (s == null) {
            main(new Runnable() {
                @Override
                public void run() {
                    callback.onError(ErrorCode.NOT_CONNECTED);
                }
            });
            return;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                ErrorCode error = null;
                try {
                    JSONObject answer = call("POST", "im/blacklist?token=" + encode(s.token) + "&userId=" + encode(userId) + "&add=" + add, null);
                    if (answer.optInt("code") < 0) error = ErrorCode.UNKNOWN;
                } catch (IOException | JSONException e) {
                    error = ErrorCode.NETWORK_UNAVAILABLE;
                }
                final ErrorCode failure = error;
                main(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) callback.onSuccess();
                        else callback.onError(failure);
                    }
                });
            }
        });
    }

    private static boolean matches(MessageContent content, String keyword) {
        String text = null;
        if (content instanceof TextMessage) text = ((TextMessage) content).getContent();
        else if (content instanceof RichContentMessage) text = ((RichContentMessage) content).getTitle();
        else if (content instanceof FileMessage) text = ((FileMessage) content).getName();
        return text != null && text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    private Chat chat(Message message) {
        String key = key(message.getConversationType(), message.getTargetId());
        Chat chat = chats.get(key);
        if (chat == null) {
            chat = new Chat(message.getConversationType(), message.getTargetId());
            chats.put(key, chat);
        }
        return chat;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.name() + ":" + targetId;
    }

    private static Conversation conversation(Chat chat, Message latest) {
        return new Conversation(chat.type, chat.targetId, latest == null ? null : latest.getContent(),
                latest == null ? 0 : latest.getSentTime(), chat.unread);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** A relay message seen from user me: the conversation's target is the other party. */
    private static Message parse(JSONObject json, String me) throws JSONException {
        String sender = json.getString("senderUserId");
        String receiver = json.getString("targetId");
        boolean mine = sender.equals(me);
        JSONObject content = json.optJSONObject("content");
        // Every relay message becomes a PRIVATE conversation here. The real client also has group,
        // discussion and other types.
        return new Message(json.getLong("messageId"), Conversation.ConversationType.PRIVATE, mine ? receiver : sender, sender,
                mine ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE,
                MessageContent.decode(json.getString("objectName"), content == null ? new JSONObject() : content),
                json.getLong("sentTime"));
    }

    /** One request to the relay; the answer is the backend's envelope {"code", "message", "result"}. */
    private static JSONObject call(String method, String path, JSONObject body) throws IOException, JSONException {
        String base = System.getProperty("rong.server");
        if (base == null) throw new IOException("the system property rong.server names no relay");
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(base.endsWith("/") ? base : base + "/"), path).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static void main(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> void succeed(final ResultCallback<T> callback, final T value) {
        main(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(value);
            }
        });
    }

    private static void fail(final ResultCallback<?> callback, final ErrorCode error) {
        main(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
