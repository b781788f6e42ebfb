/*
 * Watches posted status-bar notifications and, for those from the com.tencent.mm package, reads
 * the title and text from the extras, may speak them aloud, and for friend-request text schedules
 * a tap on the notification. The config and voiceHelper set in onCreate are read by every
 * onNotificationPosted call, so creation must come first. The friend-request path waits 3 s, then
 * checks TalkBackService's static state on the main looper every 500 ms, up to 120 times. It sends
 * the notification's PendingIntent only once processing is false and the chat list is showing.
 */
package com.example.chatvoicereplay;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.android.marvin.talkback.TalkBackService;

/**
 * 微信通知监听服务
 * 用于语音播报微信消息并处理好友验证通知
 * 
 * 注意：需要用户在系统设置中授予"通知访问权限"
 */
public class WeChatNotificationListener extends NotificationListenerService {
    
    private static final String TAG = "WeChatNotification";
    /**
     * Exact match against the posting package; every other app's notification is dropped.
     */
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    
    /** 广播 Action：收到微信通知 */
    public static final String ACTION_WECHAT_NOTIFICATION = "com.example.wechatauto.WECHAT_NOTIFICATION";
    /** 通知中的发送者名称 */
    public static final String EXTRA_SENDER = "sender";
    /** 通知中的消息内容 */
    public static final String EXTRA_CONTENT = "content";
    
    /**
     * The switches are read from this on each notification, so a changed setting applies to the
     * next notification without restarting the service.
     */
    private AutoReplyConfig config;
    private VoiceBroadcastHelper voiceHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before any notification arrives, because onNotificationPosted uses
        // config without a null check.
        config = AutoReplyConfig.getInstance(this);
        // 初始化语音播报
        voiceHelper = VoiceBroadcastHelper.getInstance();
        // The helper is initialised once with the service as its context; each later broadcast
        // goes through the same instance.
        voiceHelper.init(this);
        Log.i(TAG, "========================================");
        Log.i(TAG, "✅ 微信通知监听服务已创建");
        Log.i(TAG, "========================================");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // 检查是否启用了自动回复或语音播报功能
        boolean autoReplyEnabled = config.isAutoReplyEnabled();
        // Both switches are read once here; the early return below needs both to be off, so the
        // friend-request path still runs when only one is on.
        boolean voiceBroadcastEnabled = config.isVoiceBroadcastEnabled();
        
        // 如果两个功能都关闭，不处理任何通知
        if (!autoReplyEnabled && !voiceBroadcastEnabled) {
            Log.i(TAG, "自动回复和语音播报均已关闭，忽略通知");
            return;
        }
        
        // 只处理微信通知
        if (!WECHAT_PACKAGE_NAME.equals(sbn.getPackageName())) {
            // Non-WeChat notifications return here, after the switch check, so nothing is logged
            // for them.
            return;
        }
        
        Notification notification = sbn.getNotification();
        // A notification or extras bundle can be null; such events are dropped silently.
        if (notification == null) {
            return;
        }
        
        Bundle extras = notification.extras;
        if (extras == null) {
            return;
        }
        
        // 获取通知标题（发送者）和内容
        String title = extras.getString(Notification.EXTRA_TITLE);
        // Text defaults to "" so later contains() calls never see null, while title can still be
        // null and is null-checked by both helpers.
        String text = "";
        // EXTRA_TEXT is read as a CharSequence because it may hold styled text rather than a
        // String.
        CharSequence textSeq = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (textSeq != null) {
            text = textSeq.toString();
        }
        
        Log.i(TAG, "========================================");
        Log.i(TAG, "📱 收到微信通知");
        Log.i(TAG, "发送者: " + title);
        Log.i(TAG, "内容: " + text);
        Log.i(TAG, "========================================");
        
        // 过滤群聊消息和系统消息
        if (autoReplyEnabled && shouldIgnoreNotification(title, text)) {
            Log.i(TAG, "忽略此通知（群聊/系统消息），仅自动回复");
            // 过滤不适用于自动回复，但语音播报仍然继续
        }

        // ===== 语音播报：独立于自动回复 =====
        if (config.isVoiceBroadcastEnabled()) {
            voiceHelper.ensureReady(this);
            if (!voiceHelper.shouldFilter(config, title, text)) {
                voiceHelper.speakWithSender(title, text);
            } else {
                Log.i(TAG, "语音播报：消息被过滤，跳过播报");
            }
        }
        
        // 判断是否为好友验证通知
        if (isFriendRequestNotification(title, text)) {
            // Decided from the text alone, whatever the voice filter chose above.
            Log.i(TAG, "👤 检测到好友验证通知，3 秒后开始处理");
            
            // 获取点击意图
            PendingIntent contentIntent = notification.contentIntent;
            // Without a contentIntent there is nothing to tap, so no polling is scheduled.
            if (contentIntent != null) {
                // 延迟 3 秒再处理
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Polling starts after the 3000 ms delay, so the total wait before giving up
                    // is about 63 s.
                    clickAfterProcessingDone(contentIntent);
                }, 3000);
            }
        } else {
            Log.i(TAG, "已捕获通知但跳过点击操作，依赖无障碍服务的轮询机制进行后续处理");
        }
    }
    
    /**
     * 等待处理完毕后再点击通知（用于好友验证）
     * 通过轮询检测 TalkBackService 是否在聊天列表页，
     * 只有在处理完毕（非 processing 状态）且回到列表页时才点击通知
     * @param pendingIntent 通知的点击意图
     */
    private void clickAfterProcessingDone(PendingIntent pendingIntent) {
        // Runs each check on the main thread, the same looper the delayed start was posted to.
        Handler handler = new Handler(Looper.getMainLooper());
        final int MAX_WAIT_MS = 60000; // 最多等待 60 秒
        final int POLL_INTERVAL_MS = 500; // 每 500ms 检查一次
        // A one-element array lets the anonymous Runnable increment a counter held by an
        // effectively final local.
        int[] retryCount = {0};
        // 60000 / 500 = 120 checks at most.
        final int MAX_RETRIES = MAX_WAIT_MS / POLL_INTERVAL_MS;
        
        // The first check runs at once; later ones are re-posted with a delay.
        handler.post(new Runnable() {
            @Override
            public void run() {
                retryCount[0]++;
                boolean processing = TalkBackService.isProcessing();
                boolean atChatList = TalkBackService.isAtWeChatList();
                
                if (!processing && atChatList) {
                    // 处理完毕且已回到聊天列表页，才点击通知
                    Log.i(TAG, "✅ 处理完毕且已在聊天列表页，自动点击好友验证通知");
                    try {
                        // If the intent has been cancelled this throws; the error is logged and
                        // there is no retry.
                        pendingIntent.send();
                    } catch (Exception e) {
                        Log.e(TAG, "点击好友验证通知失败: " + e.getMessage());
                    }
                } else if (retryCount[0] < MAX_RETRIES) {
                    // 还在处理中或不在聊天列表页，继续等待
                    Log.i(TAG, "好友验证等待中(" + retryCount[0] + "/" + MAX_RETRIES + ")" 
                            + " processing=" + processing + " atList=" + atChatList);
                    // Re-posts this same Runnable, so retryCount carries across checks; on the
                    // 120th check 120 < 120 fails and the else branch gives up.
                    handler.postDelayed(this, POLL_INTERVAL_MS);
                } else {
                    Log.w(TAG, "等待超时(" + (MAX_WAIT_MS/1000) + "s)，放弃点击好友验证通知");
                }
            }
        });
    }
    
    /**
     * 判断是否为好友验证通知
     * @param title 通知标题
     * @param text 通知内容
     * @return true 表示是好友验证通知
     */
    private boolean isFriendRequestNotification(String title, String text) {
        // A null title or text never counts as a friend request.
        if (title == null || text == null) {
            return false;
        }
        
        // 检测好友验证通知的特征关键词
        return text.contains("加我为好友") || 
               text.contains("申请与你加为好友") ||
               text.contains("好友请求") ||
               text.contains("请求添加你为朋友") ||
               text.contains("请求添加你为好友");
    }
    
    /**
     * 判断是否应该忽略该通知（群聊消息和系统消息）
     * @param title 通知标题（发送者）
     * @param text 通知内容
     * @return true 表示应该忽略
     */
    private boolean shouldIgnoreNotification(String title, String text) {
        // Null input is treated as ignorable, the opposite default from the friend-request check.
        if (title == null || text == null) {
            return true;
        }
        
        // 内容中含有冒号的视为群聊消息
        if (text.contains(":") || text.contains("：")) {
            // Any ASCII or full-width colon marks the message as a group message, for example "A:
            // hi".
            return true;
        }
        
        // 检测系统消息特征
        if (title.equals("微信") || title.isEmpty()) {
            // A title of exactly "微信" or an empty title is treated as a system message.
            return true;
        }
        
        // 检测特殊消息类型（转账、红包等）
        if (text.contains("[") && text.contains("]")) {
            // 这些是特殊消息类型，记录日志但不影响回复
            Log.i(TAG, "检测到特殊消息类型: " + text);
        }
        
        // The bracket check above only logs and never changes this result.
        return false;
    }

    /**
     * Removed notifications need no handling.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
    
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.i(TAG, "========================================");
        Log.i(TAG, "✅ 通知监听服务已连接成功！");
        // Only the auto-reply switch is reported at connect time.
        Log.i(TAG, "自动回复状态: " + (config.isAutoReplyEnabled() ? "已启用" : "已禁用"));
        Log.i(TAG, "========================================");
    }
    
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.w(TAG, "⚠️ 通知监听服务已断开连接");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "微信通知监听服务已销毁");
    }
}
