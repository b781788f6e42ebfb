package com.google.android.marvin.talkback;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.FileProvider;

import com.example.chatvoicereplay.AutoReplyConfig;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 自动回复无障碍服务
 * 轮询微信聊天列表，打开有未读消息的会话，按关键词规则回复；
 * 在好友验证界面按通过概率接受好友并发送欢迎语。
 */
public class TalkBackService extends AccessibilityService {

    private static final String TAG = "TalkBackService";
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    private static final String FILE_PROVIDER = "com.example.chatvoicereplay.fileprovider";
    private static final long POLL_INTERVAL_MS = 2000; // 轮询聊天列表的间隔
    private static final long STEP_MS = 1000;          // 两次界面操作之间的间隔

    /** 微信各界面的识别方式：视图资源 id 或文字，全部集中在这里 */
    static final class Screen {
        static final String LIST = "com.tencent.mm:id/conversation_list";  // 聊天列表
        static final String ITEM = "com.tencent.mm:id/conversation_item";  // 列表中的会话（可点击）
        static final String NAME = "com.tencent.mm:id/conversation_name";  // 会话名称
        static final String UNREAD = "com.tencent.mm:id/unread_count";     // 未读角标
        static final String TITLE = "com.tencent.mm:id/chat_title";        // 聊天界面标题（对方名称）
        static final String MSG_IN = "com.tencent.mm:id/msg_incoming";     // 对方发来的消息
        static final String INPUT = "com.tencent.mm:id/chat_input";        // 输入框
        static final String MORE = "com.tencent.mm:id/chat_more";          // “+” 更多面板
        static final String FAV_ITEM = "com.tencent.mm:id/favorite_item";  // 收藏列表中的一条
        static final String FAVORITES = "收藏";   // 更多面板中的收藏入口
        static final String SEND = "发送";        // 发送按钮（聊天、分享、收藏界面）
        static final String ACCEPT = "通过验证";  // 好友验证界面
        static final String SEND_MSG = "发消息";  // 通过验证后的资料页
    }

    private static volatile boolean processing = false;
    private static volatile boolean atWeChatList = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    // 依次执行的界面操作，间隔 STEP_MS，全部完成后返回列表
    private final ArrayDeque<Runnable> steps = new ArrayDeque<>();
    private AutoReplyConfig config;

    /** 正在处理会话或好友验证 */
    public static boolean isProcessing() {
        return processing;
    }

    /** 微信聊天列表正在显示 */
    public static boolean isAtWeChatList() {
        return atWeChatList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        config = AutoReplyConfig.getInstance(this);
        processing = false;
        handler.post(this::poll);
        Log.i(TAG, "✅ 自动回复服务已启动");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        currentScreen();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        processing = false;
        atWeChatList = false;
        super.onDestroy();
    }

    /** 当前微信窗口的根节点（不是微信时为 null），并更新是否在聊天列表 */
    private AccessibilityNodeInfo currentScreen() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null && !WECHAT_PACKAGE_NAME.equals(String.valueOf(root.getPackageName()))) {
            root = null;
        }
        atWeChatList = find(root, Screen.LIST) != null;
        return root;
    }

    private void poll() {
        handler.postDelayed(this::poll, POLL_INTERVAL_MS);
        AccessibilityNodeInfo root = currentScreen();
        if (processing || root == null || !config.isAutoReplyEnabled() || config.isReplyLimitExceeded()) {
            return;
        }
        AccessibilityNodeInfo accept = find(root, Screen.ACCEPT);
        if (accept != null) {
            handleFriendRequest(accept);
            return;
        }
        for (AccessibilityNodeInfo item : findAll(root, Screen.ITEM, new ArrayList<>())) {
            String name = text(find(item, Screen.NAME));
            if (find(item, Screen.UNREAD) != null && !config.isChatBlacklisted(name)) {
                Log.i(TAG, "💬 打开未读会话: " + name);
                processing = true;
                click(item);
                handler.postDelayed(this::answer, STEP_MS);
                return;
            }
        }
    }

    /** 读取最新一条对方消息，随机延迟（3 到 3+N 秒）后发送回复 */
    private void answer() {
        AccessibilityNodeInfo root = currentScreen();
        List<AccessibilityNodeInfo> messages = findAll(root, Screen.MSG_IN, new ArrayList<>());
        if (messages.isEmpty()) {
            runSteps();
            return;
        }
        String message = text(messages.get(messages.size() - 1));
        List<AutoReplyConfig.Reply> replies = new ArrayList<>();
        for (AutoReplyConfig.KeywordRule rule : config.getMatchedRules(message)) {
            if (rule.hasMultipleReplies()) {
                replies.addAll(rule.getReplies());
            } else {
                replies.add(new AutoReplyConfig.Reply(rule.getType(), rule.getReply()));
            }
        }
        if (replies.isEmpty()) {
            replies.add(new AutoReplyConfig.Reply("text", config.getReplyMessage()));
        }
        String chat = text(find(root, Screen.TITLE));
        for (AutoReplyConfig.Reply reply : replies) {
            queueSend(reply.getType(), reply.getContent(), chat);
        }
        steps.add(config::incrementReplyCount);
        handler.postDelayed(this::runSteps, 3000 + random.nextInt(config.getRandomDelay() * 1000 + 1));
    }

    /** 按概率通过好友验证，进入聊天发送欢迎语 */
    private void handleFriendRequest(AccessibilityNodeInfo accept) {
        processing = true;
        if (random.nextInt(100) < config.getAddFriendProbability()) {
            Log.i(TAG, "👤 通过好友验证");
            click(accept);
            steps.add(() -> click(find(currentScreen(), Screen.SEND_MSG)));
            steps.add(() -> {
                String chat = text(find(currentScreen(), Screen.TITLE));
                for (AutoReplyConfig.WelcomeMessage m : config.getWelcomeMessages()) {
                    queueSend(m.getType(), m.getContent(), chat);
                }
            });
        }
        handler.postDelayed(this::runSteps, STEP_MS);
    }

    /** 排入发送一条消息的操作：文本、图片（分享给当前聊天）或第 N 条收藏 */
    private void queueSend(String type, String content, String chat) {
        if ("image".equals(type)) {
            steps.add(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(WECHAT_PACKAGE_NAME)
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_PROVIDER, new File(content)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            });
            steps.add(() -> click(find(currentScreen(), chat)));
        } else if ("favorite".equals(type)) {
            steps.add(() -> click(find(currentScreen(), Screen.MORE)));
            steps.add(() -> click(find(currentScreen(), Screen.FAVORITES)));
            steps.add(() -> click(findAll(currentScreen(), Screen.FAV_ITEM, new ArrayList<>())
                    .get(Integer.parseInt(content.trim()) - 1)));
        } else {
            steps.add(() -> {
                Bundle args = new Bundle();
                args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, content);
                find(currentScreen(), Screen.INPUT).performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
            });
        }
        steps.add(() -> click(find(currentScreen(), Screen.SEND)));
    }

    private void runSteps() {
        Runnable step = steps.poll();
        if (step == null) {
            // 处理完毕，返回聊天列表
            performGlobalAction(GLOBAL_ACTION_BACK);
            processing = false;
            return;
        }
        try {
            step.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "界面操作失败: " + e);
        }
        handler.postDelayed(this::runSteps, STEP_MS);
    }

    private static String text(AccessibilityNodeInfo node) {
        return node == null || node.getText() == null ? "" : node.getText().toString();
    }

    /** 资源 id 或文字等于 key 的节点，按界面顺序 */
    private static List<AccessibilityNodeInfo> findAll(AccessibilityNodeInfo node, String key, List<AccessibilityNodeInfo> out) {
        if (node == null) {
            return out;
        }
        if (key.equals(node.getViewIdResourceName()) || key.equals(text(node))) {
            out.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            findAll(node.getChild(i), key, out);
        }
        return out;
    }

    private static AccessibilityNodeInfo find(AccessibilityNodeInfo node, String key) {
        List<AccessibilityNodeInfo> found = findAll(node, key, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** 点击节点，自身不可点击时点击最近的可点击父节点 */
    private static void click(AccessibilityNodeInfo node) {
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
    }
}
