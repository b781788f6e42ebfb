package com.example.chatvoicereplay;

import static com.example.chatvoicereplay.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.BaoyuServer;

/** The Baoyu page of the main screen against the Baoyu open API stand-in (www.bypms.cn is 127.0.0.1 here). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class BaoyuSyncTest {

    private BaoyuServer server;
    private AutoReplyConfig config;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        server = BaoyuServer.start("app1", "secret1");
        config = AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setWsUrl("ws://127.0.0.1:1/"); // no app server in these tests
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Settings saved on an earlier visit of the Baoyu page. */
    private void savedSettings() {
        config.setBaoyuCompanyId("c1");
        config.setBaoyuAppid("app1");
        config.setBaoyuSecret("secret1");
    }

    private void openMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button clickSaveOnBaoyuTab(String secret) {
        openMain();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(4).select();
        ((EditText) activity.findViewById(R.id.edit_baoyu_company_id)).setText("c1");
        ((EditText) activity.findViewById(R.id.edit_baoyu_appid)).setText(" app1 ");
        ((EditText) activity.findViewById(R.id.edit_baoyu_secret)).setText(secret);
        Button save = activity.findViewById(R.id.btn_save_baoyu);
        save.performClick();
        return save;
    }

    private void saveOnBaoyuTab(String secret) throws Exception {
        Button save = clickSaveOnBaoyuTab(secret);
        assertFalse(save.isEnabled());
        waitUntil(save::isEnabled);
    }

    /** Runs 2-minute rounds until the condition holds; a round still ending makes the next one skip. */
    private static void roundsUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            return condition.getAsBoolean();
        });
    }

    private AutoReplyConfig.KeywordRule rule(String nightId) {
        for (AutoReplyConfig.KeywordRule r : config.getKeywordRules()) {
            if (r.getKeywords().startsWith(nightId + ",")) return r;
        }
        return null;
    }

    private String reply(String nightId) {
        AutoReplyConfig.KeywordRule r = rule(nightId);
        return r == null ? "" : r.getReplies().get(0).getContent();
    }

    /** A sync with the room list loaded has written the rules. */
    private boolean synced() {
        return reply("90003").contains("幸福路8号3栋302");
    }

    private static String text(String guest, String order, int in, int out, String room) {
        return "查询到" + guest + order + "的订单，入住时间是" + LocalDate.now().plusDays(in) + "至"
                + LocalDate.now().plusDays(out) + "，房间在" + room + " 请点开下面图片长按";
    }

    @Test
    public void wrongCredentialsAreRefusedAndNotSaved() throws Exception {
        saveOnBaoyuTab("wrong");
        assertTrue(ShadowToast.showedToast("验证失败，请检查AppID 和 Secret 是否正确"));
        assertEquals("", config.getBaoyuAppid());
        assertEquals("", config.getBaoyuSecret());
    }

    @Test
    public void rightCredentialsAreSaved() throws Exception {
        saveOnBaoyuTab("secret1");
        assertTrue(ShadowToast.showedToast("验证成功，宝寓设置已保存"));
        assertEquals("c1", config.getBaoyuCompanyId());
        assertEquals("app1", config.getBaoyuAppid());
        assertEquals("secret1", config.getBaoyuSecret());
    }

    @Test
    public void checkAnsweredAfterLeavingTheScreenStillSaves() throws Exception {
        clickSaveOnBaoyuTab("secret1");
        controller.pause().stop().destroy();
        waitUntil(() -> "secret1".equals(config.getBaoyuSecret()));
        assertEquals("app1", config.getBaoyuAppid());
    }

    @Test
    public void syncTurnsEachNightInRangeIntoAPriority99Rule() throws Exception {
        savedSettings();
        openMain();
        waitUntil(this::synced);

        // The bookings 20 days ahead and 3 days back are outside the check-in range.
        assertEquals(3, config.getKeywordRules().size());
        String[][] expected = {
                {"90001", "90001,张三,MT20240001,XC88001", text("张三", "MT20240001", 0, 1, "幸福路8号3栋301")},
                {"90002", "90002,李四,FZ30002", text("李四", "FZ30002", 1, 3, "幸福路8号3栋302")},
                {"90003", "90003,李四,FZ30002", text("李四", "FZ30002", 1, 3, "幸福路8号3栋302")},
        };
        for (String[] e : expected) {
            AutoReplyConfig.KeywordRule r = rule(e[0]);
            assertEquals(99, r.getPriority());
            assertEquals(e[1], r.getKeywords());
            assertEquals(2, r.getReplies().size());
            assertEquals("text", r.getReplies().get(0).getType());
            assertTrue(reply(e[0]), reply(e[0]).startsWith(e[2]));
            assertEquals("image", r.getReplies().get(1).getType());
            File qr = new File(r.getReplies().get(1).getContent());
            assertEquals("qrcode_" + e[0] + ".png", qr.getName());
            byte[] png = Files.readAllBytes(qr.toPath());
            assertTrue(png.length > 100 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        }
    }

    @Test
    public void changedBookingUpdatesItsRuleOnTheNextRound() throws Exception {
        savedSettings();
        openMain();
        waitUntil(this::synced);

        server.setGuestName(501, "张三丰");
        roundsUntil(() -> rule("90001").getKeywords().equals("90001,张三丰,MT20240001,XC88001"));
        assertEquals(3, config.getKeywordRules().size());
        assertTrue(reply("90001"), reply("90001").startsWith(text("张三丰", "MT20240001", 0, 1, "幸福路8号3栋301")));
    }

    @Test
    public void keywordPageShowsTheSyncedRules() throws Exception {
        savedSettings();
        openMain();
        LinearLayout list = activity.findViewById(R.id.layout_keyword_rules_container);
        assertEquals(0, list.getChildCount());

        waitUntil(() -> list.getChildCount() == 3);
        View first = list.getChildAt(0);
        assertEquals("关键词: 90001,张三,MT20240001,XC88001",
                ((TextView) first.findViewById(R.id.tv_keywords)).getText().toString());
        assertEquals("优先级: 99", ((TextView) first.findViewById(R.id.tv_priority)).getText().toString());
    }

    @Test
    public void apiDownAtStartIsSyncedByLaterRoundsAndChangesStillApply() throws Exception {
        server.stop();
        savedSettings();
        openMain(); // the check at start fails, so only the 2-minute rounds sync, without room addresses
        Thread.sleep(500); // the first requests are refused at once
        server = BaoyuServer.start("app1", "secret1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitUntil(() -> rule("90003") != null);
        assertFalse(reply("90001"), reply("90001").contains("null"));

        server.setGuestName(501, "张三丰");
        roundsUntil(() -> rule("90001").getKeywords().equals("90001,张三丰,MT20240001,XC88001"));
        assertEquals(3, config.getKeywordRules().size());
    }
}
