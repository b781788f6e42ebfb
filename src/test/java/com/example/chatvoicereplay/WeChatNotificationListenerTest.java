package com.example.chatvoicereplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WeChatNotificationListenerTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void voiceBroadcastSpeaksSenderSkipsFilteredAndRepeats() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        AutoReplyConfig config = AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setVoiceBroadcastEnabled(true);
        config.setVoiceFilterKeywords("广告,推销");
        WeChatNotificationListener listener = Robolectric.setupService(WeChatNotificationListener.class);

        // 引擎启动期间的消息先排队，就绪后播报
        listener.onNotificationPosted(sbn("张三", "你好", null));
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("张三 说你好"), shadowOf(tts).getSpokenTextList());

        listener.onNotificationPosted(sbn("张三", "你好", null));       // 5 秒内重复
        listener.onNotificationPosted(sbn("工作群(5)", "开会", null));   // 群消息
        listener.onNotificationPosted(sbn("李四", "看看广告", null));    // 过滤关键词
        listener.onNotificationPosted(sbn("李四", "在吗", null));
        assertEquals(List.of("张三 说你好", "李四 说在吗"), shadowOf(tts).getSpokenTextList());
        assertEquals(2, config.getTodayBroadcastCount());
    }

    @Test
    public void shutdownEngineIsNotRestartedByAHealthCheck() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        VoiceBroadcastHelper helper = VoiceBroadcastHelper.getInstance();
        helper.init(RuntimeEnvironment.getApplication());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        helper.shutdown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    public static StatusBarNotification sbn(String title, String text, PendingIntent intent) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text).setContentIntent(intent).build();
        return new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
