/*
 * Drives a logged-in MainActivity against an AppServer. The tests cover the account and service
 * status lines, daily counts, a change of server URL, password change and logout, recharge,
 * promoter application, pushed keyword rules and membership expiry. Each test calls logIn first:
 * it keeps the server for tearDown to stop and builds the activity from the intent
 * AppTestSupport's login returns. Work from network or other threads reaches the screen through
 * the main looper, so assertions either idle it or poll with waitUntil. push sends a message from
 * a second client, addressed to this device by its password.
 */
package com.example.chatvoicereplay;

import static com.example.chatvoicereplay.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

/** The main screen of a logged-in account, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MainServerTest {

    private AppServer server;
    private AutoReplyConfig config;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        config = AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void logIn(AppServer appServer) throws Exception {
        server = appServer;
        Intent main = AppTestSupport.loginAndGetMainIntent(server);
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the list dialog the last click opened. */
    private static void pick(int position) {
        // Builds the row's view from the adapter and passes it with its position and id to
        // performItemClick, which runs the dialog's item listener as a tap would.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void push(String type, JSONObject fields) throws Exception {
        // Every pushed message names its Type and is addressed, through RecvPass, to this device's
        // password with TargetType android.
        fields.put("Type", type).put("RecvPass", config.getWsPassword()).put("TargetType", "android");
        AppTestSupport.sendFromAnotherClient(server, fields.toString());
    }

    @Test
    public void statusAndStatsFollowTheAccountAndCounts() throws Exception {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // TalkBack is listed as enabled under this package's name, and the screen's accessibility
        // line must then read as on.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                pkg + "/com.google.android.marvin.talkback.TalkBackService");
        logIn(AppTestSupport.startServer());

        assertEquals("账号：13800000000（免费用户）", text(R.id.tv_phone));
        assertEquals("无障碍服务：已开启", text(R.id.tv_service_status));
        assertEquals("通知使用权：未开启", text(R.id.tv_notification_status));
        // A free account with the server's limit of 10 and no replies or broadcasts yet.
        assertEquals("今日自动回复：0/10 条，今日语音播报：0 条", text(R.id.tv_today_stats));

        click(R.id.btn_open_notification_listener);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        Settings.Secure.putString(resolver, "enabled_notification_listeners", pkg + "/" + WeChatNotificationListener.class.getName());
        // The status line is refreshed on resume, so writing the grant alone would leave the old
        // text.
        controller.pause().resume(); // back from the system settings
        assertEquals("通知使用权：已开启", text(R.id.tv_notification_status));
        click(R.id.btn_open_accessibility);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Counts come from the auto-reply and voice threads.
        Thread counter = new Thread(() -> {
            config.incrementReplyCount();
            config.incrementBroadcastCount();
        });
        counter.start();
        counter.join();
        // The counts are changed off the main thread, and the stats line shows them only after the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("今日自动回复：1/10 条，今日语音播报：1 条", text(R.id.tv_today_stats));
    }

    @Test
    public void helpPageShowsTheFreeLimitTheServerSent() throws Exception {
        // The second argument sets the free limit the server sends, 7 here, which the help text
        // and the stats line then show.
        AppServer sevenADay = AppServer.start(0, 7);
        // The URL is set before logging in, so that the connection goes to this server.
        config.setWsUrl(sevenADay.url());
        logIn(sevenADay);
        assertTrue(text(R.id.tv_feature_description).contains("免费用户每天限制自动回复（7）条"));
        assertTrue(text(R.id.tv_today_stats).contains("0/7"));
    }

    @Test
    public void savingANewServerUrlReconnectsToIt() throws Exception {
        logIn(AppTestSupport.startServer());
        AppServer other = AppServer.start(0, 10);
        try {
            ((EditText) activity.findViewById(R.id.edit_ws_url)).setText(other.url());
            click(R.id.btn_save_global);
            // Saving must move the connection: the device registers on the new server, and both
            // the manager and the config then hold its URL.
            waitUntil(() -> other.registeredDevices().contains(config.getWsPassword()));
            assertEquals(other.url(), WebSocketManager.getInstance(activity).getCurrentUrl());
            assertEquals(other.url(), config.getWsUrl());
        } finally {
            // Stopped here because tearDown stops only the first server.
            other.stop();
        }
    }

    @Test
    public void changePasswordThenLogOut() throws Exception {
        logIn(AppTestSupport.startServer());
        click(R.id.tv_change_password);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_old_password)).setText("wrong1");
        ((EditText) dialog.findViewById(R.id.edit_new_password)).setText("654321");
        ((EditText) dialog.findViewById(R.id.edit_confirm_password)).setText("654320");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The mismatch is checked without waiting, whereas the wrong old password is reported only
        // after the server answers, hence the waitUntil below.
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_confirm_password)).setText("654321");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.showedToast("原密码错误"));

        click(R.id.tv_change_password);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_old_password)).setText("123456");
        ((EditText) dialog.findViewById(R.id.edit_new_password)).setText("654321");
        ((EditText) dialog.findViewById(R.id.edit_confirm_password)).setText("654321");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.showedToast("密码修改成功"));
        AuthManager auth = AuthManager.getInstance(activity);
        // After the server accepts the change, AuthManager also keeps the new password.
        assertEquals("654321", auth.getSavedPassword());

        click(R.id.tv_logout);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logging out starts LoginActivity, finishes this screen, marks the account logged out and
        // clears the saved password.
        assertTrue(activity.isFinishing());
        assertFalse(auth.isLoggedIn());
        assertEquals("", auth.getSavedPassword());
    }

    @Test
    public void rechargeEndsUnpaid() throws Exception {
        logIn(AppTestSupport.startServer());
        click(R.id.btn_recharge);
        // Entry 2 of the recharge list; the server leaves that payment unpaid, so both failure
        // toasts appear and the account stays free.
        pick(2);
        waitUntil(() -> ShadowToast.showedToast("支付未完成：未支付") && ShadowToast.showedToast("支付失败，请重试"));
        assertFalse(AuthManager.getInstance(activity).isMember());
        assertTrue(text(R.id.tv_phone).endsWith("（免费用户）"));
    }

    @Test
    public void promoterApplicationIsAnswered() throws Exception {
        logIn(AppTestSupport.startServer());
        click(R.id.btn_become_promoter);
        Dialog levels = ShadowDialog.getLatestDialog();
        pick(0);
        // The answer is a new dialog, told apart from the level picker by identity.
        waitUntil(() -> ShadowDialog.getLatestDialog() != levels);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("已经受理您的申请"));
    }

    @Test
    public void pushedCommandAddsThenUpdatesAKeywordRule() throws Exception {
        logIn(AppTestSupport.startServer());
        // Seven bytes, sent as Base64 without line breaks; the rule's image reply must point at a
        // file holding exactly these bytes.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        push("command", new JSONObject().put("Data", new JSONObject().put("DataId", "A100").put("KeywordText", "张三")
                .put("ReplyText", "欢迎入住").put("ReplyImageBase64", Base64.encodeToString(picture, Base64.NO_WRAP)).toString()));
        LinearLayout ruleList = activity.findViewById(R.id.layout_keyword_rules_container);
        waitUntil(() -> ruleList.getChildCount() == 1);
        // A pushed rule's keywords are its DataId followed by its KeywordText.
        assertEquals("关键词: A100,张三", ((TextView) ruleList.getChildAt(0).findViewById(R.id.tv_keywords)).getText().toString());

        AutoReplyConfig.KeywordRule rule = config.getKeywordRules().get(0);
        // Pushed rules get priority 99, with the text reply first and the image reply second.
        assertEquals(99, rule.getPriority());
        assertEquals("欢迎入住", rule.getReplies().get(0).getContent());
        assertEquals("image", rule.getReplies().get(1).getType());
        assertArrayEquals(picture, Files.readAllBytes(new File(rule.getReplies().get(1).getContent()).toPath()));

        // The same DataId updates the rule instead of adding one; this push has no image, so only
        // the new text reply remains.
        push("command", new JSONObject().put("Data", new JSONObject().put("DataId", "A100").put("KeywordText", "李四")
                .put("ReplyText", "已改期").toString()));
        // 规则由 WebSocket 线程保存，页面在广播送达主线程后刷新
        waitUntil(() -> "关键词: A100,李四".equals(((TextView) ruleList.getChildAt(0).findViewById(R.id.tv_keywords)).getText().toString()));
        List<AutoReplyConfig.KeywordRule> rules = config.getKeywordRules();
        assertEquals(1, rules.size());
        assertEquals(1, rules.get(0).getReplies().size());
        assertEquals("已改期", rules.get(0).getReplies().get(0).getContent());
    }

    @Test
    public void memberExpiredSwitchesAutoReplyOff() throws Exception {
        logIn(AppTestSupport.startServer());
        CompoundButton autoReply = activity.findViewById(R.id.switch_auto_reply);
        autoReply.performClick();
        assertTrue(config.isAutoReplyEnabled());

        // memberExpired turns auto-reply off, unchecks the switch and shows the message's msg
        // field as a toast.
        push("memberExpired", new JSONObject().put("msg", "您的会员已过期"));
        waitUntil(() -> !config.isAutoReplyEnabled());
        assertFalse(autoReply.isChecked());
        assertEquals("您的会员已过期", ShadowToast.getTextOfLatestToast());
    }
}
