package com.google.android.marvin.talkback;

import static android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;

import com.example.chatvoicereplay.AppTestSupport;
import com.example.chatvoicereplay.AutoReplyConfig;
import com.example.chatvoicereplay.FloatingWindowService;
import com.example.chatvoicereplay.LoginActivity;
import com.example.chatvoicereplay.WeChatNotificationListener;
import com.example.chatvoicereplay.WeChatNotificationListenerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 自动回复服务在微信界面的替身节点树上运行，检查它对节点的真实操作 */
@RunWith(RobolectricTestRunner.class)
public class TalkBackServiceTest {

    private Application app;
    private AutoReplyConfig config;
    private TalkBackService service;
    private AccessibilityNodeInfo input;
    private AccessibilityNodeInfo send;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        config = AutoReplyConfig.getInstance(app);
        config.setAutoReplyEnabled(true);
        config.setRandomDelay(0);
        service = Robolectric.setupService(TalkBackService.class);
    }

    @Test
    public void matchedKeywordIsAnsweredWithItsRepliesAfterTheDelayAndCounted() throws Exception {
        File image = new File(app.getFilesDir(), "qr.png");
        new FileOutputStream(image).close();
        AutoReplyConfig.KeywordRule rule = new AutoReplyConfig.KeywordRule("价格", "", "text");
        rule.setReplies(Arrays.asList(new AutoReplyConfig.Reply("text", "单间 100 元"),
                new AutoReplyConfig.Reply("image", image.getPath()),
                new AutoReplyConfig.Reply("favorite", "2")));
        config.setKeywordRules(List.of(rule));
        AccessibilityNodeInfo item = showListWithUnread("张三", "请问价格");
        AccessibilityNodeInfo more = node(TalkBackService.Screen.MORE, null);
        AccessibilityNodeInfo favorites = node(null, "收藏");
        AccessibilityNodeInfo fav1 = node(TalkBackService.Screen.FAV_ITEM, "收藏一");
        AccessibilityNodeInfo fav2 = node(TalkBackService.Screen.FAV_ITEM, "收藏二");
        AccessibilityNodeInfo pickChat = node(null, "张三");
        AccessibilityNodeInfo chat = chatScreen("张三", "请问价格", more, favorites, fav1, fav2);
        onClick(item, chat);

        idle(5);    // 第 2 秒打开会话，第 3 秒读取消息
        assertEquals(List.of(ACTION_CLICK), shadowOf(item).getPerformedActions());
        assertTrue(TalkBackService.isProcessing());
        assertTrue(texts(input).isEmpty());              // 至少等待 3 秒
        idle(3);
        assertEquals(List.of("单间 100 元"), texts(input));
        // 图片通过 FileProvider 分享给微信，在分享界面选择当前聊天
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getPackage());
        assertEquals("content://com.example.chatvoicereplay.fileprovider/files/qr.png",
                String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        AccessibilityNodeInfo shareSend = node(null, "发送");
        onClick(shareSend, chat);
        shadowOf(service).setRootInActiveWindow(root(pickChat, shareSend));
        idle(20);
        assertEquals(List.of(ACTION_CLICK), shadowOf(pickChat).getPerformedActions());
        assertEquals(List.of(ACTION_CLICK), shadowOf(shareSend).getPerformedActions());
        assertEquals(List.of(ACTION_CLICK), shadowOf(more).getPerformedActions());
        assertEquals(List.of(ACTION_CLICK), shadowOf(fav2).getPerformedActions());
        assertTrue(shadowOf(fav1).getPerformedActions().isEmpty());
        assertEquals(2, shadowOf(send).getPerformedActions().size());
        assertEquals(1, config.getTodayReplyCount());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertFalse(TalkBackService.isProcessing());
    }

    @Test
    public void noMatchAnswersTheDefaultReply() {
        onClick(showListWithUnread("李四", "在吗"), chatScreen("李四", "在吗"));
        idle(10);
        assertEquals(List.of(config.getReplyMessage()), texts(input));
        assertEquals(List.of(ACTION_CLICK), shadowOf(send).getPerformedActions());
        assertEquals(1, config.getTodayReplyCount());
    }

    @Test
    public void blacklistedChatIsNotOpened() {
        AccessibilityNodeInfo item = showListWithUnread("文件传输助手", "在吗");
        idle(10);
        assertTrue(shadowOf(item).getPerformedActions().isEmpty());
        assertTrue(TalkBackService.isAtWeChatList());
        assertFalse(TalkBackService.isProcessing());
    }

    @Test
    public void tenthAnswerOfFreeUserStopsAutoReplyAndFloatingWindow() {
        config.setTodayReplyCount(9);
        onClick(showListWithUnread("李四", "在吗"), chatScreen("李四", "在吗"));
        idle(10);
        assertEquals(10, config.getTodayReplyCount());
        assertFalse(config.isAutoReplyEnabled());
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void friendRequestAcceptedAtFullProbabilityThenWelcomeMessagesSent() {
        config.setWelcomeMessages(List.of(new AutoReplyConfig.WelcomeMessage("text", "欢迎光临")));
        AccessibilityNodeInfo accept = node(null, "通过验证");
        AccessibilityNodeInfo sendMessage = node(null, "发消息");
        shadowOf(service).setRootInActiveWindow(root(accept));
        onClick(accept, root(sendMessage));
        onClick(sendMessage, chatScreen("王五", "我是王五"));
        idle(10);
        assertEquals(List.of(ACTION_CLICK), shadowOf(accept).getPerformedActions());
        assertEquals(List.of("欢迎光临"), texts(input));
        assertEquals(List.of(ACTION_CLICK), shadowOf(send).getPerformedActions());
        assertEquals(0, config.getTodayReplyCount());
    }

    @Test
    public void friendRequestNotAcceptedAtZeroProbability() {
        config.setAddFriendProbability(0);
        AccessibilityNodeInfo accept = node(null, "通过验证");
        shadowOf(service).setRootInActiveWindow(root(accept));
        idle(10);
        assertTrue(shadowOf(accept).getPerformedActions().isEmpty());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
    }

    @Test
    public void friendRequestNotificationClickedOnlyWhenServiceIdleAtChatList() {
        WeChatNotificationListener listener = Robolectric.setupService(WeChatNotificationListener.class);
        shadowOf(service).setRootInActiveWindow(chatScreen("李四", "在吗"));
        Intent verify = new Intent(app, LoginActivity.class);
        listener.onNotificationPosted(WeChatNotificationListenerTest.sbn("赵六", "请求添加你为朋友",
                PendingIntent.getActivity(app, 0, verify, PendingIntent.FLAG_IMMUTABLE)));
        idle(10);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(service).setRootInActiveWindow(root(node(TalkBackService.Screen.LIST, null)));
        idle(3);
        assertEquals(verify.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** 聊天列表：一个带未读角标的会话 */
    private AccessibilityNodeInfo showListWithUnread(String name, String message) {
        AccessibilityNodeInfo item = node(TalkBackService.Screen.ITEM, null,
                node(TalkBackService.Screen.NAME, name), node(TalkBackService.Screen.UNREAD, "1"),
                node(null, message));
        shadowOf(service).setRootInActiveWindow(root(node(TalkBackService.Screen.LIST, null, item)));
        return item;
    }

    private AccessibilityNodeInfo chatScreen(String name, String message, AccessibilityNodeInfo... extra) {
        input = node(TalkBackService.Screen.INPUT, null);
        send = node(null, "发送");
        List<AccessibilityNodeInfo> nodes = new ArrayList<>(List.of(node(TalkBackService.Screen.TITLE, name),
                node(TalkBackService.Screen.MSG_IN, "旧消息"), node("com.tencent.mm:id/msg_outgoing", "好的"),
                node(TalkBackService.Screen.MSG_IN, message), input, send));
        nodes.addAll(Arrays.asList(extra));
        return root(nodes.toArray(new AccessibilityNodeInfo[0]));
    }

    private static AccessibilityNodeInfo root(AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo root = node(null, null, children);
        root.setPackageName("com.tencent.mm");
        root.setClickable(false);
        return root;
    }

    private static AccessibilityNodeInfo node(String id, String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(id);
        node.setText(text);
        node.setClickable(true);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    /** 点击节点后界面切换到 next */
    private void onClick(AccessibilityNodeInfo node, AccessibilityNodeInfo next) {
        shadowOf(node).setOnPerformActionListener((action, args) -> {
            shadowOf(service).setRootInActiveWindow(next);
            return true;
        });
    }

    private static List<String> texts(AccessibilityNodeInfo input) {
        List<String> texts = new ArrayList<>();
        for (Pair<Integer, Bundle> action : shadowOf(input).getPerformedActionsWithArgs()) {
            if (action.first == ACTION_SET_TEXT) {
                texts.add(String.valueOf(action.second.getCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)));
            }
        }
        return texts;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
