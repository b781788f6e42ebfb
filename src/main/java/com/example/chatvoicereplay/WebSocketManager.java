/*
 * Keeps one process-wide WebSocket connection to the server set in AutoReplyConfig, and runs a
 * JSON message protocol and request/response calls over it. connect() opens the socket through
 * doConnect. On open, the listener sends a register message and, optionally, an automatic login,
 * then starts two self-rescheduling timers on the main-thread Handler: a 24 s heartbeat and a 5
 * min reply-count sync. handleMessage routes incoming text by its Type field to the command
 * listener, to membership updates, or to handleAuthResponse, which matches "<request>Resp" replies
 * to pending callbacks keyed by request type. Failures and closes schedule connect() again after 5
 * s while shouldReconnect stays true, and disconnect() clears that flag.
 */
package com.example.chatvoicereplay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket 管理器 - 全局单例
 */
public class WebSocketManager {

    private static final String TAG = "WebSocketManager";
    /**
     * Interval between application-level heartbeat JSON messages, in milliseconds; it is separate
     * from the WebSocket ping frames configured on the client.
     */
    private static final int HEARTBEAT_INTERVAL = 24000; // 24秒心跳间隔
    /**
     * Delay before each reconnect attempt; scheduleReconnect replaces any pending attempt, so
     * calls within one delay still lead to a single attempt.
     */
    private static final int RECONNECT_DELAY = 5000;     // 5秒重连间隔
    /**
     * Period of the reply-count sync timer: 300000 ms is 5 minutes, and the first sync fires one
     * full period after the connection opens.
     */
    private static final int REPLY_SYNC_INTERVAL = 300000; // 5分钟同步回复数间隔
    /**
     * Only failures seen in onFailure count toward this limit. With 240 failures and 5 s between
     * attempts, the delays alone add up to 1200 s, and connect timeouts can stretch that further.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 240; // 最大连续重连次数(20分钟)

    // 广播 Action
    public static final String ACTION_HEARTBEAT_TIMEOUT = "com.example.wechatauto.ACTION_HEARTBEAT_TIMEOUT";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see it,
     * once per 240 consecutive failures.
     */
    public static final String ACTION_CONNECTION_FAILED = "com.example.wechatauto.ACTION_CONNECTION_FAILED";
    public static final String ACTION_WS_RULES_UPDATED = "com.example.wechatauto.ACTION_WS_RULES_UPDATED";
    public static final String ACTION_WS_CONFIG_CHANGED = "com.example.wechatauto.ACTION_WS_CONFIG_CHANGED";

    /**
     * Created lazily by getInstance; it holds the application context, so it can outlive any
     * Activity.
     */
    private static WebSocketManager instance;
    private Context context;
    private AutoReplyConfig config;
    /**
     * Non-null from the moment doConnect starts the handshake until a close, failure or
     * disconnect. Most senders treat it as the "connected" test, so it is already set before
     * onOpen runs.
     */
    private WebSocket webSocket;
    /**
     * Built once in the constructor and reused for every reconnect.
     */
    private OkHttpClient client;
    /**
     * Main-looper handler: the heartbeat, sync, reconnect and request-timeout tasks and most
     * listener callbacks run on the main thread through it.
     */
    private Handler handler;
    /**
     * Set by doConnect and cleared by onOpen, onClosed or onFailure; while it is true, connect()
     * returns at once instead of starting a second handshake.
     */
    private boolean isConnecting = false;
    /**
     * Set to false only in disconnect(). A close or failure schedules a reconnect only while it is
     * true, and a reconnectRunnable already queued does nothing once it is false.
     */
    private boolean shouldReconnect = true;
    /**
     * URL and password of the current or last-attempted connection; connect() compares them with
     * the config to decide whether a live socket can be kept.
     */
    private String currentUrl;
    private String currentPassword;
    /**
     * Count of consecutive onFailure calls, reset to 0 in onOpen and when the failure broadcast is
     * sent.
     */
    private int reconnectAttempts = 0;
    /**
     * Wall-clock time of the last heartbeat sent, or of the last open; 0 means neither has
     * happened yet, which isHeartbeatTimeout treats as not timed out.
     */
    private long lastHeartbeatTime = 0;
    /**
     * When true, onOpen sends only the register message and skips the automatic login with saved
     * credentials.
     */
    private boolean skipAutoLogin = false;

    // 认证回调管理
    // 网络线程处理响应、主线程登记和超时，两边同时读写
    private final java.util.Map<String, AuthCallback> authCallbacks = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Both maps are keyed by request type such as "login", so at most one request per type is
     * pending: the callback to answer, and the timeout Runnable posted for it.
     */
    private final java.util.Map<String, Runnable> authTimeouts = new java.util.concurrent.ConcurrentHashMap<>();

    // 心跳任务
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself only while a socket exists, so the chain ends on the first
            // tick after webSocket becomes null; stopHeartbeat removes a post already queued. The
            // password is read from config on each tick, so a changed password shows up in the
            // next heartbeat.
            if (webSocket != null) {
                try {
                    // 使用规定的心跳包格式
                    JSONObject heartbeat = new JSONObject();
                    heartbeat.put("Type", "heartbeat");
                    heartbeat.put("ClientType", "android");
                    heartbeat.put("Data", "");
                    heartbeat.put("TargetType", "");
                    heartbeat.put("RecvPass", config.getWsPassword());
                    heartbeat.put("Timestamp", System.currentTimeMillis() / 1000);

                    sendMessage(heartbeat.toString());
                    // Records when the message was handed to the socket, not when any server reply
                    // came; isHeartbeatTimeout measures from here.
                    lastHeartbeatTime = System.currentTimeMillis();
                    Log.i(TAG, "已发送心跳包");
                } catch (JSONException e) {
                    Log.e(TAG, "构建心跳包失败", e);
                }
                handler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        }
    };

    // 重连任务
    private final Runnable reconnectRunnable = () -> {
        // Runs on the main thread after RECONNECT_DELAY; connect() rereads the config, so a URL
        // changed in the meantime is used.
        if (shouldReconnect) {
            connect();
        }
    };

    // 同步回复数任务
    private final Runnable replySyncRunnable = new Runnable() {
        @Override
        public void run() {
            // Same self-rescheduling pattern as the heartbeat: the chain stops on the first tick
            // after the socket is gone.
            if (webSocket != null) {
                sendReplyCount();
                handler.postDelayed(this, REPLY_SYNC_INTERVAL);
            }
        }
    };

    /**
     * Private, so instances come only from getInstance. With read timeouts off, OkHttp's 20 s ping
     * frames are what let a dead link surface as onFailure, which then drives the reconnect path.
     */
    private WebSocketManager(Context context) {
        this.context = context.getApplicationContext();
        this.config = AutoReplyConfig.getInstance(context);
        this.handler = new Handler(Looper.getMainLooper());
        // 配置 OkHttpClient，设置完全无限制的读取超时
        this.client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS) // 0 = 永不超时
                .connectTimeout(15, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS) // 客户端也发送 WebSocket ping 帧
                .retryOnConnectionFailure(true) // 连接失败时自动重试
                .build();
    }

    /**
     * Synchronized, so concurrent first calls create one instance; later calls ignore the context
     * argument.
     */
    public static synchronized WebSocketManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebSocketManager(context);
        }
        return instance;
    }

    /**
     * 连接到 WebSocket 服务器
     */
    public void connect() {
        // Both values are read fresh from the config on every call. Calling connect() again after
        // a settings change reconnects only if the URL or password differs.
        String url = config.getWsUrl();
        String password = config.getWsPassword();

        Log.i(TAG, "connect() 被调用, url=" + url);

        if (url == null || url.isEmpty()) {
            Log.w(TAG, "WebSocket URL 为空，取消连接");
            return;
        }

        if (isConnecting) {
            Log.i(TAG, "正在连接中，跳过本次请求");
            return;
        }

        // 检查是否已连接且配置未变
        if (webSocket != null && url.equals(currentUrl) &&
            password != null && password.equals(currentPassword)) {
            // Reached only when the URL and password both match. A null password never matches, so
            // with no password every call closes and reopens a live socket.
            Log.i(TAG, "WebSocket 已连接且配置未变，跳过本次请求");
            return;
        }

        // 如果已连接但 URL 或密码变了，重新连接
        if (webSocket != null) {
            Log.i(TAG, "WebSocket 配置已变更（URL 或密码），关闭旧连接并重新连接");
            // disconnect() also stops the timers and forgets the saved URL and password;
            // shouldReconnect, which it clears, is set back to true just below.
            disconnect();
        }

        shouldReconnect = true;
        currentUrl = url;
        currentPassword = password;

        doConnect(url);
    }

    /**
     * Synchronized on the manager so the listener callbacks, which take the same lock first,
     * cannot run before webSocket holds the new socket. newWebSocket returns at once, and the
     * handshake proceeds on OkHttp's threads.
     */
    private synchronized void doConnect(String url) {
        Log.i(TAG, "正在连接 WebSocket: " + url);
        isConnecting = true;

        Request request = new Request.Builder()
                .url(url)
                .build();

        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // Waiting here ensures webSocket is set before sendRegisterMessage calls
                // sendMessage, which would otherwise drop the register message as unconnected.
                synchronized (WebSocketManager.this) { } // 等 doConnect 给 webSocket 赋值后再处理回调
                Log.i(TAG, "WebSocket 已连接");
                isConnecting = false;
                // A successful open ends the failure streak. A repeated open is harmless because
                // both timer start methods remove any earlier post first.
                reconnectAttempts = 0;
                sendRegisterMessage();
                startHeartbeat();
                startReplySync(); // 启动同步回复数任务
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                Log.i(TAG, "收到消息, 长度: " + text.length());
                // Runs on OkHttp's reader thread, so handleMessage and anything it calls directly
                // run off the main thread.
                handleMessage(text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                Log.i(TAG, "WebSocket 正在关闭: " + reason);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                synchronized (WebSocketManager.this) { } // 等 doConnect 给 webSocket 赋值后再处理回调
                Log.i(TAG, "WebSocket 已关闭: " + reason);
                // Callbacks from a replaced socket return here. When webSocket is null, as after
                // disconnect(), the cleanup still runs, but shouldReconnect is false, so nothing
                // is rescheduled.
                if (webSocket != null && ws != webSocket) return; // 旧连接，新连接已接替
                webSocket = null;
                isConnecting = false;
                stopHeartbeat();
                // A clean close reconnects without counting toward MAX_RECONNECT_ATTEMPTS.
                if (shouldReconnect) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // Without this wait, a quick failure could clear webSocket before doConnect
                // assigns it, leaving the dead socket stored as if connected; connect() would then
                // skip every later attempt with unchanged settings.
                synchronized (WebSocketManager.this) { } // 等 doConnect 给 webSocket 赋值后再处理回调
                Log.e(TAG, "WebSocket 连接失败: " + t.getMessage());
                if (webSocket != null && ws != webSocket) return; // 旧连接，新连接已接替
                webSocket = null;
                isConnecting = false;
                stopHeartbeat();
                if (shouldReconnect) {
                    reconnectAttempts++;
                    Log.w(TAG, "连接失败次数: " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);

                    // Example: the 240th straight failure sends the broadcast, resets the count to
                    // 0 and still schedules a retry, so the next broadcast needs another 240
                    // failures.
                    if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                        reconnectAttempts = 0;
                        Log.e(TAG, "连续" + MAX_RECONNECT_ATTEMPTS + "次连接失败，发送广播通知");
                        // 发送广播通知
                        Intent intent = new Intent(ACTION_CONNECTION_FAILED);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    scheduleReconnect();
                }
            }
        });
    }

    /**
     * 断开 WebSocket 连接
     */
    public void disconnect() {
        // Cleared first so that the close callback and any reconnectRunnable already queued do
        // nothing further.
        shouldReconnect = false;
        stopHeartbeat();
        stopReplySync(); // 停止同步回复数任务
        if (webSocket != null) {
            // 1000 is the normal-closure code of the WebSocket standard. The field is cleared
            // right away, so isConnected() turns false before onClosed arrives.
            webSocket.close(1000, "Normal closure");
            webSocket = null;
        }
        // Forgetting the pair makes the next connect() open a fresh socket instead of matching the
        // old settings.
        currentUrl = null;
        currentPassword = null;
    }

    /**
     * 发送设备注册消息
     */
    private void sendRegisterMessage() {
        // Called from onOpen on OkHttp's thread. The register message is queued first, so any
        // automatic login follows it on the same socket.
        try {
            // 1. 发送设备注册消息（WebSocket 连接建立后发送）
            JSONObject registerMsg = new JSONObject();
            registerMsg.put("Type", "register");
            registerMsg.put("ClientType", "android");  // 客户端类型标识
            registerMsg.put("DeviceId", getDeviceId());
            registerMsg.put("Data", "");               // 注册消息的 Data 为空
            registerMsg.put("TargetType", "");         // 注册消息的目标类型
            registerMsg.put("RecvPass", config.getWsPassword());
            registerMsg.put("Timestamp", System.currentTimeMillis() / 1000);

            String message = registerMsg.toString();
            Log.d(TAG, "📤 发送设备注册消息");
            sendMessage(message);
        } catch (JSONException e) {
            Log.e(TAG, "构建注册消息失败", e);
        }

        // 2. 如果由 LoginActivity 处理自动登录，则跳过
        if (skipAutoLogin) {
            Log.d(TAG, "ℹ️ 跳过自动登录（由 LoginActivity 处理）");
            return;
        }

        // 3. 如果已登录，自动发送登录消息（用于断线重连后重新登录）
        AuthManager authManager = AuthManager.getInstance(context);
        // The automatic login uses the phone and password saved by AuthManager. It goes straight
        // through sendMessage, so no callback or timeout is registered for it in authCallbacks.
        if (authManager.isLoggedIn()) {
            String phone = authManager.getSavedPhone();
            String password = authManager.getSavedPassword();

            // Both values must be non-empty; if either is empty, only the register message is
            // sent.
            if (!phone.isEmpty() && !password.isEmpty()) {
                try {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("phone", phone);
                    dataObj.put("password", password);

                    // Unlike register and heartbeat messages, login has no ClientType, TargetType
                    // or RecvPass field, and the credentials travel as a JSON string inside Data
                    // rather than as a nested object.
                    JSONObject loginMsg = new JSONObject();
                    loginMsg.put("Type", "login");
                    loginMsg.put("DeviceId", getDeviceId());
                    loginMsg.put("Data", dataObj.toString());
                    loginMsg.put("Timestamp", System.currentTimeMillis() / 1000);

                    // 添加版本信息
                    try {
                        // A version lookup failure of any kind falls back to "unknown" and 0, so
                        // the login is still sent.
                        android.content.pm.PackageInfo pInfo = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0);
                        loginMsg.put("AppVersion", pInfo.versionName);
                        loginMsg.put("AppVersionCode", pInfo.versionCode);
                    } catch (Exception e) {
                        loginMsg.put("AppVersion", "unknown");
                        loginMsg.put("AppVersionCode", 0);
                    }

                    String message = loginMsg.toString();
                    Log.d(TAG, "📤 断线重连后自动发送登录消息");
                    sendMessage(message);
                } catch (JSONException e) {
                    Log.e(TAG, "构建登录消息失败", e);
                }
            }
        }
    }

    /**
     * 获取设备 ID
     */
    private String getDeviceId() {
        // ANDROID_ID from Settings.Secure tags every outgoing message that has a DeviceId; it is
        // looked up on each call rather than cached.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 启动心跳
     */
    private void startHeartbeat() {
        // Resetting the timestamp on open gives a fresh connection a full timeout window; the
        // first heartbeat goes out one interval later.
        lastHeartbeatTime = System.currentTimeMillis();
        // Removing before posting keeps a single heartbeat chain across repeated opens.
        handler.removeCallbacks(heartbeatRunnable);
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
    }

    /**
     * 停止心跳
     */
    private void stopHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable);
    }

    /**
     * 检查心跳是否超时（超过指定分钟没有心跳）
     * @param timeoutMinutes 超时时间（分钟）
     * @return 是否超时
     */
    public boolean isHeartbeatTimeout(int timeoutMinutes) {
        if (lastHeartbeatTime == 0) {
            return false; // 从未发送过心跳
        }
        long elapsed = System.currentTimeMillis() - lastHeartbeatTime;
        // Example: timeoutMinutes = 2 gives 120000 ms, which is five 24000 ms heartbeat intervals
        // without a send before this returns true.
        long timeoutMs = timeoutMinutes * 60 * 1000L;
        return elapsed > timeoutMs;
    }

    /**
     * 启动同步回复数定时任务
     */
    private void startReplySync() {
        // Removing first keeps a single sync chain, as with the heartbeat.
        handler.removeCallbacks(replySyncRunnable);
        handler.postDelayed(replySyncRunnable, REPLY_SYNC_INTERVAL);
    }

    /**
     * 停止同步回复数定时任务
     */
    private void stopReplySync() {
        handler.removeCallbacks(replySyncRunnable);
    }

    /**
     * 发送回复数同步消息
     */
    public void sendReplyCount() {
        // Public, so other code can push the count at once as well as through the timer. It sends
        // nothing unless a socket exists and AuthManager reports a logged-in user.
        if (webSocket == null) {
            return;
        }

        AuthManager authManager = AuthManager.getInstance(context);
        if (!authManager.isLoggedIn()) {
            return;
        }

        try {
            // The server answers with syncReplyCountResp, whose replyCount overwrites this local
            // value in handleAuthResponse.
            int todayCount = config.getTodayReplyCount();

            JSONObject dataObj = new JSONObject();
            dataObj.put("phone", authManager.getSavedPhone());
            dataObj.put("replyCount", todayCount);

            JSONObject message = new JSONObject();
            message.put("Type", "syncReplyCount");
            message.put("DeviceId", getDeviceId());
            message.put("Data", dataObj.toString());
            message.put("Timestamp", System.currentTimeMillis() / 1000);

            String msgStr = message.toString();
            Log.d(TAG, "📤 同步回复数到服务器: " + msgStr);
            sendMessage(msgStr);
        } catch (JSONException e) {
            Log.e(TAG, "构建回复数同步消息失败", e);
        }
    }

    /**
     * 发送退出登录消息到服务器
     */
    public void sendLogout() {
        // Unlike sendReplyCount, this makes no login check; the saved phone is sent as is.
        if (webSocket == null) {
            return;
        }

        AuthManager authManager = AuthManager.getInstance(context);
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("phone", authManager.getSavedPhone());

            JSONObject message = new JSONObject();
            message.put("Type", "logout");
            message.put("DeviceId", getDeviceId());
            message.put("Data", dataObj.toString());
            message.put("Timestamp", System.currentTimeMillis() / 1000);

            String msgStr = message.toString();
            Log.d(TAG, "📤 发送退出消息: " + msgStr);
            sendMessage(msgStr);
        } catch (JSONException e) {
            Log.e(TAG, "构建退出消息失败", e);
        }
    }

    /**
     * 安排重连
     */
    private void scheduleReconnect() {
        // Removing first means repeated calls within the delay restart the 5 s wait instead of
        // queuing several attempts.
        handler.removeCallbacks(reconnectRunnable);
        handler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
    }

    /**
     * 发送消息
     */
    public void sendMessage(String message) {
        // Every outgoing message passes through here. With no socket, the text is logged by length
        // and discarded, with no queueing or retry.
        if (webSocket != null) {
            Log.d(TAG, "📤 WebSocket 实际发送, 长度: " + message.length());
            webSocket.send(message);
        } else {
            Log.w(TAG, "WebSocket 未连接，无法发送消息, 长度: " + message.length());
        }
    }

    /**
     * 处理接收到的消息
     */
    private void handleMessage(String message) {
        // Branch order matters: applyPromoterResp is tested before the generic "Resp" suffix,
        // which would otherwise send it to handleAuthResponse, where no callback is stored for
        // "applyPromoter".
        try {
            JSONObject json = new JSONObject(message);
            // optString returns an empty string when Type is absent; such a message matches no
            // branch and is ignored.
            String type = json.optString("Type");

            Log.i(TAG, "解析消息类型: " + type);

            // 优先处理申请推广员响应
            if ("applyPromoterResp".equals(type)) {
                Log.i(TAG, "📥 收到 applyPromoterResp 消息: " + message);
                handleApplyPromoterResponse(json);
                return;
            }

            // 处理认证响应消息
            if (type.endsWith("Resp")) {
                handleAuthResponse(type, json);
                return;
            }

            // 处理会员过期通知
            if ("memberExpired".equals(type)) {
                // Membership state is saved on the receiving thread before the listener hears of
                // it; the listener itself is posted to the main thread.
                String msg = json.optString("msg", "您的会员已过期");
                boolean isMember = json.optBoolean("isMember", false);
                String memberExpireDate = json.optString("memberExpireDate", null);

                // 更新本地会员状态
                AuthManager authManager = AuthManager.getInstance(context);
                authManager.setMember(isMember);
                authManager.setMemberExpireDate(memberExpireDate);

                Log.w(TAG, "⚠️ 收到会员过期通知: " + msg);

                // 通知监听器
                if (memberExpiredListener != null) {
                    handler.post(() -> memberExpiredListener.onMemberExpired(msg));
                }
                return;
            }

            // 处理命令消息
            if ("command".equals(type)) {
                // 检查 TargetType 字段，只处理发给 Android 客户端的消息
                String targetType = json.optString("TargetType");
                // An empty TargetType or "android" is accepted; any other non-empty value drops
                // the message.
                Log.i(TAG, "消息目标类型 TargetType: " + targetType);

                // 如果 TargetType 为空或 "android"，则处理，否则忽略
                if (targetType != null && !targetType.isEmpty() && !"android".equals(targetType)) {
                    Log.w(TAG, "⏭️ 忽略非本客户端的消息 (TargetType=" + targetType + ")");
                    return; // 不是发给本客户端的消息，直接忽略
                }

                // Data is itself a JSON string and is parsed a second time here. Malformed Data
                // throws JSONException, which the outer catch logs with the whole message, and
                // fields missing from it arrive as empty strings.
                String dataStr = json.optString("Data");
                if (!dataStr.isEmpty()) {
                    JSONObject data = new JSONObject(dataStr);

                    String receiverId = data.optString("ReceiverId");
                    String dataId = data.optString("DataId");
                    String keywordText = data.optString("KeywordText");
                    String replyText = data.optString("ReplyText");
                    String replyImageBase64 = data.optString("ReplyImageBase64");

                    Log.i(TAG, "📦 收到有效的 command 数据，分发给监听器");

                    // The command listener is called directly on the receiving thread, not posted
                    // to the main thread like the other listeners. With no listener set, the
                    // command is dropped after logging.
                    if (commandListener != null) {
                        commandListener.onCommandReceived(receiverId, dataId, keywordText, replyText, replyImageBase64);
                    } else {
                        Log.w(TAG, "⚠️ commandListener 为空，无法分发消息");
                    }
                } else {
                    Log.w(TAG, "⚠️ command 消息的 Data 为空");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析消息失败: " + message, e);
        }
    }

    /**
     * 命令监听器接口
     */
    public interface OnCommandListener {
        /**
         * Receives one command's fields, each an empty string when absent from Data.
         */
        void onCommandReceived(String receiverId, String dataId, String keywordText, String replyText, String replyImageBase64);
    }

    /**
     * A single listener: setting a new one replaces the previous one, and null turns dispatch off.
     */
    private OnCommandListener commandListener;

    public void setOnCommandListener(OnCommandListener listener) {
        this.commandListener = listener;
    }

    // ==================== 认证相关方法 ====================

    /**
     * 认证回调接口
     */
    public interface AuthCallback {
        /**
         * Normally posted to the main thread; token is an empty string when the response carries
         * none.
         */
        void onSuccess(String msg, String token);
        void onError(String msg);
    }

    /**
     * 处理认证响应
     */
    private void handleAuthResponse(String type, JSONObject json) {
        // 处理同步回复数响应
        if ("syncReplyCountResp".equals(type)) {
            // No callback is pending for this reply. Whatever the code, the server's replyCount
            // and membership overwrite local state, with replyCount defaulting to 0 and the expiry
            // date to null when absent.
            int code = json.optInt("code", -1);
            int replyCount = json.optInt("replyCount", 0);
            String msg = json.optString("msg", "");
            boolean isMember = json.optBoolean("isMember", false);
            String memberExpireDate = json.optString("memberExpireDate", null);

            // 更新本地回复数
            config.setTodayReplyCount(replyCount);

            // 更新会员状态
            AuthManager authManager = AuthManager.getInstance(context);
            authManager.setMember(isMember);
            authManager.setMemberExpireDate(memberExpireDate);

            if (code == 0) {
                Log.d(TAG, "📥 同步回复数响应: " + msg + ", replyCount=" + replyCount + ", isMember=" + isMember + ", expireDate=" + memberExpireDate);
            } else if (code == 2) {
                // 服务器通知已超过免费额度
                config.setAutoReplyEnabled(false); // 自动关闭自动回复
                // Code 2 turns auto-reply off and stops FloatingWindowService; other non-zero
                // codes only apply the state updates above, without logging.
                Log.w(TAG, "⚠️ 服务器通知超过免费额度: " + msg + ", replyCount=" + replyCount);

                // 停止悬浮窗服务
                try {
                    // A failure here is logged and does not undo the auto-reply setting already
                    // turned off.
                    android.content.Intent intent = new android.content.Intent(context, FloatingWindowService.class);
                    context.stopService(intent);
                    Log.i(TAG, "📱 已停止悬浮窗服务");
                } catch (Exception e) {
                    Log.e(TAG, "停止悬浮窗服务失败: " + e.getMessage());
                }
            }
            return;
        }

        // 处理支付宝订单响应
        if ("createAlipayOrderResp".equals(type)) {
            int code = json.optInt("code", -1);
            String msg = json.optString("msg", "");
            String orderInfo = json.optString("orderInfo", "");

            Log.i(TAG, "📥 支付宝订单响应: code=" + code + ", msg=" + msg);

            // Taking the callback and clearing the field before posting means the 30 s timer in
            // requestAlipayOrder finds nothing to fail once a response has arrived.
            AlipayOrderCallback callback = alipayOrderCallback;
            alipayOrderCallback = null; // 清除回调

            if (callback != null) {
                // Code 0 with an empty orderInfo still counts as an error and is reported with the
                // server's msg.
                if (code == 0 && !orderInfo.isEmpty()) {
                    handler.post(() -> callback.onOrderCreated(orderInfo));
                } else {
                    handler.post(() -> callback.onError(msg));
                }
            }
            return;
        }

        // 处理支付结果响应
        if ("alipayPayResultResp".equals(type)) {
            int code = json.optInt("code", -1);
            String msg = json.optString("msg", "");

            Log.i(TAG, "📥 支付结果响应: code=" + code + ", msg=" + msg);

            // Only success updates membership. Both outcomes go to the static PayResultListener on
            // the main thread; with no listener set, they are only logged.
            if (code == 0) {
                // 支付成功，更新会员状态
                boolean isMember = json.optBoolean("isMember", false);
                String memberExpireDate = json.optString("memberExpireDate", null);

                AuthManager authManager = AuthManager.getInstance(context);
                authManager.setMember(isMember);
                authManager.setMemberExpireDate(memberExpireDate);

                Log.i(TAG, "✅ 会员已激活: isMember=" + isMember + ", expireDate=" + memberExpireDate);

                // 通知监听器
                if (payResultListener != null) {
                    handler.post(() -> payResultListener.onPaySuccess(msg));
                }
            } else {
                Log.w(TAG, "⚠️ 支付未成功: " + msg);
                if (payResultListener != null) {
                    handler.post(() -> payResultListener.onPayFailed(msg));
                }
            }
            return;
        }

        // 获取 Type（去掉 Resp 后缀）
        String action = type.replace("Resp", "");

        // 找到对应的回调
        AuthCallback callback = authCallbacks.remove(action);
        // Example: "loginResp" yields "login". Both the callback and its timeout are removed, so
        // the 15 s timer cannot fire after this response.
        Runnable timeout = authTimeouts.remove(action);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }

        // A response that arrives after its timeout, or for a request not made through
        // sendAuthMessage, ends here.
        if (callback == null) {
            Log.w(TAG, "未找到认证回调: " + action);
            return;
        }

        // 根据返回码处理
        int code = json.optInt("code", -1);
        // A missing code reads as -1 and goes to onError with the server's msg, or a fixed default
        // when msg is absent.
        String msg = json.optString("msg", "未知错误");
        String token = json.optString("token", "");

        // 检查是否需要版本更新（code 1001）
        if ("loginResp".equals(type) && code == 1001) {
            // The version-too-old case: the update listener hears of it only when a download URL
            // is present, while the login callback gets onError either way.
            String downUrl = json.optString("downUrl", "");
            Log.w(TAG, "⚠️ 版本过旧，需要更新: " + msg + ", 下载地址: " + downUrl);

            // 通知更新监听器
            if (updateListener != null && !downUrl.isEmpty()) {
                handler.post(() -> updateListener.onNeedUpdate(msg, downUrl));
            }

            handler.post(() -> callback.onError(msg));
            return;
        }

        // 如果是登录成功，提取会员状态和回复数信息
        if ("loginResp".equals(type) && code == 0) {
            Log.d(TAG, "📥 loginResp 已收到");

            // State is written before onSuccess is posted, so the callback already sees the new
            // reply count, free daily limit (default 10 when absent) and membership.
            int replyCount = json.optInt("replyCount", 0);
            boolean isMember = json.optBoolean("isMember", false);
            int freeUserDailyReplyLimit = json.optInt("freeUserDailyReplyLimit", 10);
            String memberExpireDate = json.optString("memberExpireDate", null);

            // 更新本地回复数
            config.setTodayReplyCount(replyCount);

            // 更新免费用户每日回复额度
            config.setFreeUserDailyReplyLimit(freeUserDailyReplyLimit);

            // 更新会员状态
            AuthManager authManager = AuthManager.getInstance(context);
            authManager.setMember(isMember);
            authManager.setMemberExpireDate(memberExpireDate);

            Log.d(TAG, "📥 登录成功: replyCount=" + replyCount + ", isMember=" + isMember + ", freeLimit=" + freeUserDailyReplyLimit + ", expireDate=" + memberExpireDate);
        }

        // 在主线程回调
        handler.post(() -> {
            // Only code 0 counts as success; every other value, including the -1 default, goes to
            // onError.
            if (code == 0) {
                callback.onSuccess(msg, token);
            } else {
                callback.onError(msg);
            }
        });
    }

    /**
     * 发送登录请求
     */
    public void login(String phone, String password, AuthCallback callback) {
        // Each public auth method only fills the Data fields; sendAuthMessage adds the envelope,
        // registers the callback and sends. The reply is matched by type, "login" to "loginResp".
        sendAuthMessage("login", callback, (data) -> {
            data.put("phone", phone);
            data.put("password", password);
        });
    }

    /**
     * 发送注册请求
     */
    public void register(String phone, String password, String code, String referrer, AuthCallback callback) {
        // Values are put as given; org.json's put with a null value removes the key, so a null
        // referrer leaves it out of Data.
        sendAuthMessage("register", callback, (data) -> {
            data.put("phone", phone);
            data.put("password", password);
            data.put("code", code);
            data.put("referrer", referrer);
        });
    }

    /**
     * 发送验证码请求
     */
    public void sendCode(String phone, String codeType, AuthCallback callback) {
        sendAuthMessage("sendCode", callback, (data) -> {
            data.put("phone", phone);
            data.put("codeType", codeType);
        });
    }

    /**
     * 发送重置密码请求
     */
    public void resetPassword(String phone, String code, String newPassword, AuthCallback callback) {
        sendAuthMessage("resetPassword", callback, (data) -> {
            data.put("phone", phone);
            data.put("code", code);
            data.put("newPassword", newPassword);
        });
    }

    /**
     * 发送修改密码请求（无需验证码）
     */
    public void changePassword(String phone, String oldPassword, String newPassword, AuthCallback callback) {
        // This and resetPassword use different map keys, so both can be pending at once.
        sendAuthMessage("changePassword", callback, (data) -> {
            data.put("phone", phone);
            data.put("oldPassword", oldPassword);
            data.put("newPassword", newPassword);
        });
    }

    /**
     * 数据构建接口
     */
    private interface DataBuilder {
        /**
         * Lets each caller fill Data while sendAuthMessage owns the envelope and error handling; a
         * JSONException from build lands in the same catch.
         */
        void build(JSONObject data) throws JSONException;
    }

    /**
     * 发送认证消息
     */
    private void sendAuthMessage(String type, AuthCallback callback, DataBuilder dataBuilder) {
        // With no socket, the error is posted rather than called directly, so the callback still
        // arrives later on the main thread.
        if (webSocket == null) {
            handler.post(() -> callback.onError("WebSocket 未连接，请稍后重试"));
            return;
        }

        try {
            JSONObject data = new JSONObject();
            dataBuilder.build(data);
            String dataJson = data.toString();

            // 输出调试信息（不含敏感内容）
            Log.i(TAG, "📋 [" + type + "] Data 已构建");
            Log.i(TAG, "📋 [" + type + "] Data 长度: " + dataJson.length());

            JSONObject message = new JSONObject();
            message.put("Type", type);
            message.put("DeviceId", getDeviceId());
            message.put("Data", dataJson);
            message.put("Timestamp", System.currentTimeMillis() / 1000);

            // 如果是登录消息，添加版本信息
            if ("login".equals(type)) {
                // Only login carries AppVersion and AppVersionCode, the same pair the automatic
                // login in sendRegisterMessage adds.
                try {
                    android.content.pm.PackageInfo pInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                    message.put("AppVersion", pInfo.versionName);      // 版本号字符串
                    message.put("AppVersionCode", pInfo.versionCode);   // 版本代码数字
                } catch (Exception e) {
                    message.put("AppVersion", "unknown");
                    message.put("AppVersionCode", 0);
                }
            }

            // 注册回调和超时
            authCallbacks.put(type, callback);
            // The callback is registered before sending, so a quick reply on the reader thread
            // finds it. After 15000 ms the timeout takes the callback out of the map; if the reply
            // has already removed it, nothing is called.
            Runnable timeout = () -> {
                AuthCallback cb = authCallbacks.remove(type);
                if (cb != null) {
                    cb.onError("请求超时，请重试");
                }
            };
            // A second request of the same type replaces the first callback in the map, so only
            // the newest request of a type is answered or timed out.
            Runnable oldTimeout = authTimeouts.put(type, timeout);
            if (oldTimeout != null) {
                handler.removeCallbacks(oldTimeout); // 同类请求的旧超时不再作用于新请求
            }
            handler.postDelayed(timeout, 15000); // 15秒超时

            // 发送消息
            String msgJson = message.toString();
            Log.i(TAG, "📤 [" + type + "] 发送消息, 长度: " + msgJson.length());
            sendMessage(msgJson);
        } catch (JSONException e) {
            Log.e(TAG, "构建认证消息失败", e);
            // Reached before anything is registered, and called on the caller's thread rather than
            // posted.
            callback.onError("消息构建失败");
        }
    }

    // ==================== 支付宝支付相关 ====================

    /**
     * 支付宝订单回调接口
     */
    public interface AlipayOrderCallback {
        void onOrderCreated(String orderInfo);
        void onError(String msg);
    }

    /**
     * 支付结果监听器
     */
    public interface PayResultListener {
        void onPaySuccess(String msg);
        void onPayFailed(String msg);
    }

    /**
     * Holds one outstanding payment-order request; a new request overwrites it.
     */
    private AlipayOrderCallback alipayOrderCallback;
    /**
     * Static and set through setPayResultListener; it is read each time a payment result reply
     * arrives.
     */
    private static PayResultListener payResultListener;

    /**
     * 请求创建支付宝订单
     * @param vipType VIP 类型
     * @param callback 回调
     */
    public void requestAlipayOrder(String vipType, AlipayOrderCallback callback) {
        if (webSocket == null) {
            handler.post(() -> callback.onError("WebSocket 未连接，请稍后重试"));
            return;
        }

        // Stored before sending, so a reply that arrives at once on the reader thread finds it.
        this.alipayOrderCallback = callback;

        try {
            JSONObject data = new JSONObject();
            data.put("vipType", vipType);

            JSONObject message = new JSONObject();
            message.put("Type", "createAlipayOrder");
            message.put("DeviceId", getDeviceId());
            message.put("Data", data.toString());
            message.put("Timestamp", System.currentTimeMillis() / 1000);

            String msgJson = message.toString();
            Log.i(TAG, "📤 请求创建支付宝订单: " + msgJson);
            sendMessage(msgJson);

            // 30秒超时
            handler.postDelayed(() -> {
                // After 30000 ms, if the field is still set, its callback gets a timeout error and
                // the field is cleared.
                if (alipayOrderCallback != null) {
                    alipayOrderCallback.onError("请求超时，请重试");
                    alipayOrderCallback = null;
                }
            }, 30000);
        } catch (JSONException e) {
            Log.e(TAG, "构建支付订单请求失败", e);
            callback.onError("请求构建失败");
        }
    }

    /**
     * 通知服务器支付结果
     * @param tradeNo 商户订单号
     * @param resultStatus 支付宝返回的状态码
     * @param vipType VIP 类型
     */
    public void notifyPaymentResult(String tradeNo, String resultStatus, String vipType) {
        // No callback is registered here; the outcome comes later as alipayPayResultResp and
        // reaches the PayResultListener.
        if (webSocket == null) {
            Log.w(TAG, "⚠️ WebSocket未连接，无法发送支付结果通知");
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("tradeNo", tradeNo);
            data.put("resultStatus", resultStatus);
            data.put("vipType", vipType);

            JSONObject message = new JSONObject();
            message.put("Type", "alipayPayResult");
            message.put("DeviceId", getDeviceId());
            message.put("Data", data.toString());
            message.put("Timestamp", System.currentTimeMillis() / 1000);

            String msgJson = message.toString();
            Log.i(TAG, "📤 发送支付结果通知: " + msgJson);
            sendMessage(msgJson);
        } catch (JSONException e) {
            Log.e(TAG, "构建支付结果通知失败", e);
        }
    }

    public static void setPayResultListener(PayResultListener listener) {
        payResultListener = listener;
    }

    // ==================== 连接状态相关方法 ====================

    /**
     * 获取当前 WebSocket URL
     * @return 当前连接的 URL，如果未连接则返回 null
     */
    public String getCurrentUrl() {
        // Set when connect() starts an attempt and cleared only by disconnect(), so during
        // reconnect attempts it still returns the configured URL.
        return currentUrl;
    }

    /**
     * 获取最后心跳时间
     * @return 最后心跳时间戳，如果从未发送过心跳则返回 0
     */
    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    /**
     * 检查 WebSocket 是否已连接
     * @return 是否已连接
     */
    public boolean isConnected() {
        // True as soon as a handshake starts, before onOpen, because doConnect assigns webSocket
        // right away.
        return webSocket != null;
    }

    /**
     * 检查是否正在连接中
     * @return 是否正在连接中
     */
    public boolean isConnecting() {
        return isConnecting;
    }

    // ==================== 申请推广员相关 ====================

    /**
     * 申请推广员回调接口
     */
    public interface PromoterCallback {
        void onSuccess(String msg);
        void onError(String msg);
    }

    /**
     * One pending promoter application, cleared by its reply or its own timeout.
     */
    private PromoterCallback promoterCallback;

    /**
     * 申请推广员
     * @param level 推广员等级
     * @param callback 回调接口
     */
    public void applyPromoter(int level, PromoterCallback callback) {
        if (webSocket == null) {
            handler.post(() -> callback.onError("WebSocket 未连接，请稍后重试"));
            return;
        }

        // A new application replaces any pending callback; the replaced one receives nothing
        // further.
        promoterCallback = callback;

        try {
            // 构建申请推广员消息
            JSONObject dataObj = new JSONObject();
            dataObj.put("level", level);

            JSONObject message = new JSONObject();
            message.put("Type", "applyPromoter");
            message.put("DeviceId", getDeviceId());
            message.put("Data", dataObj.toString());
            message.put("Timestamp", System.currentTimeMillis() / 1000);

            String msgJson = message.toString();
            Log.i(TAG, "📤 发送申请推广员消息: " + msgJson);
            sendMessage(msgJson);

            // 30秒超时
            handler.postDelayed(() -> {
                // Identity check: if a newer call has replaced the callback, this older timer
                // leaves it alone. For example, an application made 20 s after the first is not
                // failed when the first one's 30 s timer fires.
                if (promoterCallback != null && promoterCallback == callback) { // 只对本次申请超时
                    promoterCallback.onError("请求超时，请稍后重试");
                    promoterCallback = null;
                }
            }, 30000);
        } catch (JSONException e) {
            Log.e(TAG, "构建申请推广员消息失败", e);
            callback.onError("消息构建失败");
        }
    }

    /**
     * 处理申请推广员响应
     */
    private void handleApplyPromoterResponse(JSONObject json) {
        try {
            int code = json.optInt("code", -1);
            String msg = json.optString("msg", "");

            // Take and clear, as for payment orders, so the timeout finds nothing once a reply has
            // arrived.
            PromoterCallback callback = promoterCallback;
            promoterCallback = null; // 清除回调

            Log.i(TAG, "📥 申请推广员响应: code=" + code + ", msg=" + msg);

            if (callback != null) {
                // On success the server's msg is replaced by a fixed confirmation text; on failure
                // an empty msg falls back to a generic text.
                if (code == 0) {
                    // 成功：受理申请
                    handler.post(() -> callback.onSuccess("已经受理您的申请，请留意注册手机号短信，审核结果和推广员后台会发送至您的手机短信中。"));
                } else {
                    // 失败
                    String errorMsg = msg.isEmpty() ? "申请失败，请稍后重试" : msg;
                    handler.post(() -> callback.onError(errorMsg));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "处理申请推广员响应失败", e);
        }
    }

    /**
     * 设置是否跳过自动登录（由 LoginActivity 处理时使用）
     */
    public void setSkipAutoLogin(boolean skip) {
        // Read in sendRegisterMessage each time a connection opens, so it must be set before that
        // open to affect its automatic login.
        this.skipAutoLogin = skip;
    }

    // ==================== 会员过期监听器 ====================

    private static MemberExpiredListener memberExpiredListener;
    /**
     * Static, like payResultListener: set through static setters and invoked on the main thread
     * through the handler.
     */
    private static UpdateListener updateListener;

    /**
     * 会员过期监听器接口
     */
    public interface MemberExpiredListener {
        void onMemberExpired(String msg);
    }

    /**
     * 版本更新监听器接口
     */
    public interface UpdateListener {
        void onNeedUpdate(String msg, String downloadUrl);
    }

    /**
     * 设置会员过期监听器
     */
    public static void setMemberExpiredListener(MemberExpiredListener listener) {
        memberExpiredListener = listener;
    }

    /**
     * 设置版本更新监听器
     */
    public static void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }
}
