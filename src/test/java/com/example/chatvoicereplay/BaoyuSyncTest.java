package com.example.chatvoicereplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.BaoyuServer;

/** The Baoyu page against the Baoyu open API stand-in (www.bypms.cn points at 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class BaoyuSyncTest {

    private BaoyuServer server;
    private AutoReplyConfig config;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        server = BaoyuServer.start("app1", "secret1");
        config = AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BaoyuSettingsFragment openBaoyuPage() {
        return (BaoyuSettingsFragment) open(new BaoyuSettingsFragment());
    }

    private Fragment open(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private void save(BaoyuSettingsFragment page, String secret) {
        android.view.View view = page.requireView();
        ((EditText) view.findViewById(R.id.edit_baoyu_company_id)).setText("c1");
        ((EditText) view.findViewById(R.id.edit_baoyu_appid)).setText("app1");
        ((EditText) view.findViewById(R.id.edit_baoyu_secret)).setText(secret);
        ((Button) view.findViewById(R.id.btn_save_baoyu)).performClick();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private AutoReplyConfig.KeywordRule rule(String nightId) {
        for (AutoReplyConfig.KeywordRule r : config.getKeywordRules()) {
            if (r.getKeywords().startsWith(nightId + ",")) return r;
        }
        return null;
    }

    private boolean synced() {
        AutoReplyConfig.KeywordRule last = rule("90003");
        return last != null && last.getReplies().size() == 2;
    }

    private static String text(String guest, String order, int in, String room) {
        return "查询到" + guest + order + "的订单，入住时间是" + LocalDate.now().plusDays(in) + "至"
                + LocalDate.now().plusDays(in + 1) + "，房间在" + room + " 请点开下面图片长按";
    }

    @Test
    public void wrongCredentialsAreRefusedAndNotSaved() throws Exception {
        BaoyuSettingsFragment page = openBaoyuPage();
        save(page, "wrong");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证失败，请检查AppID 和 Secret 是否正确", ShadowToast.getTextOfLatestToast());
        assertEquals("", config.getBaoyuAppid());
        assertEquals("", config.getBaoyuSecret());
    }

    @Test
    public void rightCredentialsAreSaved() throws Exception {
        BaoyuSettingsFragment page = openBaoyuPage();
        save(page, "secret1");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证成功，宝寓设置已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("c1", config.getBaoyuCompanyId());
        assertEquals("app1", config.getBaoyuAppid());
        assertEquals("secret1", config.getBaoyuSecret());
    }

    @Test
    public void syncTurnsEachNightInRangeIntoAPriority99Rule() throws Exception {
        BaoyuSettingsFragment page = openBaoyuPage();
        save(page, "secret1");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        page.startBaoyuBackgroundTask();
        await(this::synced);

        List<AutoReplyConfig.KeywordRule> rules = config.getKeywordRules();
        assertEquals(3, rules.size()); // the bookings 20 days ahead and 3 days back are out of range
        String[][] expected = {
                {"90001", "90001,张三,MT20240001,XC88001", text("张三", "MT20240001", 0, "幸福路8号3栋301")},
                {"90002", "90002,李四,FZ30002", text("李四", "FZ30002", 1, "幸福路8号3栋302")},
                {"90003", "90003,李四,FZ30002", text("李四", "FZ30002", 2, "幸福路8号3栋302")},
        };
        for (String[] e : expected) {
            AutoReplyConfig.KeywordRule r = rule(e[0]);
            assertEquals(99, r.getPriority());
            assertEquals(e[1], r.getKeywords());
            assertEquals("text", r.getReplies().get(0).getType());
            assertTrue(r.getReplies().get(0).getContent(), r.getReplies().get(0).getContent().startsWith(e[2]));
            assertEquals("image", r.getReplies().get(1).getType());
            File qr = new File(r.getReplies().get(1).getContent());
            assertEquals("qrcode_" + e[0] + ".png", qr.getName());
            byte[] png = Files.readAllBytes(qr.toPath());
            assertTrue(png.length > 100 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        }
    }

    @Test
    public void changedBookingUpdatesItsRuleOnTheNextRound() throws Exception {
        config.setBaoyuCompanyId("c1");
        config.setBaoyuAppid("app1");
        config.setBaoyuSecret("secret1");
        openBaoyuPage(); // saved settings start the 2-minute schedule with a round at once
        await(this::synced);
        Thread.sleep(300); // let the round end before the next one is due

        server.setGuestName(501, "张三丰");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        await(() -> rule("90001").getKeywords().equals("90001,张三丰,MT20240001,XC88001"));

        assertEquals(3, config.getKeywordRules().size());
        String reply = rule("90001").getReplies().get(0).getContent();
        assertTrue(reply, reply.startsWith("查询到张三丰MT20240001的订单"));
        assertFalse(reply, reply.contains("null"));
    }

    @Test
    public void keywordPageShowsTheSyncedRules() throws Exception {
        BaoyuSettingsFragment page = openBaoyuPage();
        save(page, "secret1");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        page.startBaoyuBackgroundTask();
        await(this::synced);

        KeywordSettingsFragment keywords = (KeywordSettingsFragment) open(new KeywordSettingsFragment());
        ViewGroup list = keywords.requireView().findViewById(R.id.layout_keyword_rules_container);
        assertEquals(3, list.getChildCount());
        assertEquals("关键词: 90001,张三,MT20240001,XC88001",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_keywords)).getText().toString());
        assertEquals("优先级: 99", ((TextView) list.getChildAt(0).findViewById(R.id.tv_priority)).getText().toString());
    }
}
