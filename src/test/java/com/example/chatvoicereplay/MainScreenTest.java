/*
 * Drives MainActivity, with no reachable server, through its six tabs, keyword rules, welcome
 * messages, config export and import, voice settings and the auto-reply switch. Each test checks
 * both the views and what AutoReplyConfig stores. The helpers follow every click with a 100 ms
 * idle of the main looper, so that posted work and a layout pass finish before asserting. Dialogs
 * are taken as the latest one shown. File pickers are answered through the activity shadow with a
 * Uri to a small file in the cache directory. The fixed screen size gives RecyclerView room to lay
 * out the items the tests reach by position.
 */
package com.example.chatvoicereplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The main screen's pages and dialogs, without a server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MainScreenTest {

    /**
     * Kept so that restart can take this activity down before building a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AutoReplyConfig config;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        config = AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setWsUrl("ws://127.0.0.1:1/"); // nothing listens there
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void restart() {
        // Taking the old activity through pause, stop and destroy before building a new one makes
        // the later assertions read rules back from the stored config, not from views that
        // survived.
        controller.pause().stop().destroy();
        start();
    }

    /** Runs what is due, including a layout pass. */
    private static void idle() {
        // idleFor advances the clock, so posts delayed by up to 100 ms also run, which a plain
        // idle would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the picker the app just opened with a small file, as a document app would. */
    private void pickFile(String expectedAction, File file) {
        // The request's own intent is handed back, so the shadow can match the result to the
        // request code the activity used.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedAction, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private File picture() throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes four bytes, so a copy of the file can be recognised by its length of 4.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        return file;
    }

    private LinearLayout ruleList() {
        return activity.findViewById(R.id.layout_keyword_rules_container);
    }

    private String ruleText(int i) {
        View item = ruleList().getChildAt(i);
        // Joins keywords, priority and reply text with single spaces; the assertions compare
        // against this joined form.
        return ((TextView) item.findViewById(R.id.tv_keywords)).getText() + " " + ((TextView) item.findViewById(R.id.tv_priority)).getText()
                + " " + ((TextView) item.findViewById(R.id.tv_reply)).getText();
    }

    private Dialog addRule(String keywords, String reply) {
        // Opens the add dialog and fills the keywords and reply fields but leaves saving to the
        // caller, so refusals can be checked on the open dialog.
        click(R.id.btn_add_keyword);
        Dialog dialog = dialog();
        type(dialog, R.id.edit_keywords, keywords);
        type(dialog, R.id.edit_reply, reply);
        return dialog;
    }

    private static View itemAt(RecyclerView recycler, int position) {
        // Works only for positions RecyclerView has laid out; for any other position
        // findViewHolderForAdapterPosition returns null.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void everyTabOpensItsPage() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // One view from each page, in tab order. After its tab is selected, ViewPager2 must report
        // that index and the view must be found and shown.
        int[] pageViews = {R.id.checkbox_ignore_case, R.id.btn_add_welcome_text, R.id.edit_ws_url,
                R.id.switch_filter_group, R.id.edit_baoyu_appid, R.id.tv_feature_description};
        assertEquals(pageViews.length, tabs.getTabCount());
        for (int i = 0; i < pageViews.length; i++) {
            tabs.getTabAt(i).select();
            idle();
            assertEquals(i, ((androidx.viewpager2.widget.ViewPager2) activity.findViewById(R.id.view_pager)).getCurrentItem());
            View page = activity.findViewById(pageViews[i]);
            assertNotNull(tabs.getTabAt(i).getText().toString(), page);
            assertTrue(page.isShown());
        }
        // The sixth tab is the help page.
        assertEquals("帮助", tabs.getTabAt(5).getText());
    }

    @Test
    public void keywordRulesAreAddedKeptAfterRestartAndEdited() throws Exception {
        // Empty keywords are refused and the dialog stays open.
        Dialog dialog = addRule("", "你好");
        click(dialog, R.id.btn_save);
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
        // Still open, so the typed reply survives and the same dialog is reused below.
        assertTrue(dialog.isShowing());

        // A rule with a text and a picked image reply.
        type(dialog, R.id.edit_keywords, "价格,多少钱");
        type(dialog, R.id.edit_priority, "5");
        // Adding moves the typed text into the rule's reply list, which frees the field for the
        // image path next.
        click(dialog, R.id.btn_add_reply);
        ((CompoundButton) dialog.findViewById(R.id.radio_image)).setChecked(true);
        // Choosing the image type relabels the content field as an image path.
        assertEquals("图片路径：", ((TextView) dialog.findViewById(R.id.label_reply_content)).getText().toString());
        click(dialog, R.id.btn_select_image);
        pickFile(Intent.ACTION_GET_CONTENT, picture());
        String path = ((EditText) dialog.findViewById(R.id.edit_reply)).getText().toString();
        // The picked file is copied under the app's files directory; a length of 4 shows its bytes
        // came across.
        assertTrue(path, path.startsWith(activity.getFilesDir().getPath()) && new File(path).length() == 4);
        click(dialog, R.id.btn_add_reply);
        // Two replies: the text added first and then the image.
        assertEquals("回复列表（2条）", ((TextView) dialog.findViewById(R.id.tv_replies_title)).getText().toString());
        click(dialog, R.id.btn_save);
        assertFalse(dialog.isShowing());

        // A favorite rule; the reply still in the field counts.
        dialog = addRule("收藏", "3");
        ((CompoundButton) dialog.findViewById(R.id.radio_favorite)).setChecked(true);
        type(dialog, R.id.edit_reply, "3");
        click(dialog, R.id.btn_save);

        restart();
        assertEquals(2, ruleList().getChildCount());
        // The rules are read back in the order they were saved. contains is used because only the
        // image path's first 15 characters, after the image marker, are checked.
        assertTrue(ruleText(0), ruleText(0).contains("关键词: 价格,多少钱 优先级: 5 📨 回复 (2条): \n  1. 📝 你好\n  2. 🖼️ " + path.substring(0, 15)));
        // A favorite reply is shown by its number, and a rule saved without a priority shows 0.
        assertEquals("关键词: 收藏 优先级: 0 📨 回复 (1条): \n  1. ⭐收藏第3条", ruleText(1));

        // Edit the first rule: drop its text reply, change the keywords.
        ruleList().getChildAt(0).performClick();
        idle();
        dialog = dialog();
        assertEquals("价格,多少钱", ((EditText) dialog.findViewById(R.id.edit_keywords)).getText().toString());
        RecyclerView replies = dialog.findViewById(R.id.recycler_replies);
        // Deleting position 0 removes the text reply and leaves the image reply.
        itemAt(replies, 0).findViewById(R.id.btn_delete).performClick();
        idle();
        type(dialog, R.id.edit_keywords, "价格");
        click(dialog, R.id.btn_save);

        // The edit replaces the first rule in place: there are still two rules, and the first
        // keeps priority 5 and its image reply at the same path.
        List<AutoReplyConfig.KeywordRule> rules = config.getKeywordRules();
        assertEquals(2, rules.size());
        assertEquals("价格", rules.get(0).getKeywords());
        assertEquals(5, rules.get(0).getPriority());
        assertEquals(1, rules.get(0).getReplies().size());
        assertEquals("image", rules.get(0).getReplies().get(0).getType());
        assertEquals(path, rules.get(0).getReplies().get(0).getContent());
        assertEquals("favorite", rules.get(1).getReplies().get(0).getType());
        assertTrue(ruleText(0).startsWith("关键词: 价格 优先级: 5"));
    }

    @Test
    public void seventhRuleOpensPageTwoDeleteAndIgnoreCaseIsSaved() {
        // Seven rules: six fit on a page, so the seventh is alone on page two.
        for (int i = 1; i <= 7; i++) {
            click(addRule("词" + i, "回复" + i), R.id.btn_save);
        }
        TextView pageInfo = activity.findViewById(R.id.tv_page_info);
        assertEquals("1/2", pageInfo.getText().toString());
        assertEquals(6, ruleList().getChildCount());
        click(R.id.btn_next_page);
        assertEquals("2/2", pageInfo.getText().toString());
        assertTrue(ruleText(0).startsWith("关键词: 词7"));

        // Deleting page two's only rule drops the page count back to one, and the stored rules to
        // six.
        ruleList().getChildAt(0).findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals("1/1", pageInfo.getText().toString());
        assertEquals(6, config.getKeywordRules().size());

        // An empty reply list is refused.
        click(addRule("词8", ""), R.id.btn_save);
        assertEquals("请至少添加一条回复", ShadowToast.getTextOfLatestToast());

        ((CompoundButton) activity.findViewById(R.id.checkbox_ignore_case)).setChecked(false);
        // The checkbox reaches the config through the global save button.
        click(R.id.btn_save_global);
        assertFalse(config.isIgnoreCase());
    }

    @Test
    public void welcomeMessagesAreAddedEditedAndDeleted() throws Exception {
        click(R.id.btn_add_welcome_text);
        Dialog dialog = dialog();
        // An empty welcome text is refused and the dialog stays open; it is saved once content is
        // typed.
        ok(dialog);
        assertEquals("请输入欢迎语内容", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.edit_content, "欢迎光临");
        ok(dialog);

        click(R.id.btn_add_welcome_image);
        dialog = dialog();
        click(dialog, R.id.btn_select_image);
        pickFile(Intent.ACTION_GET_CONTENT, picture());
        String path = ((EditText) dialog.findViewById(R.id.edit_image_path)).getText().toString();
        assertTrue(path.startsWith(activity.getFilesDir().getPath()));
        ok(dialog);

        RecyclerView list = activity.findViewById(R.id.recycler_welcome_messages);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        itemAt(list, 0).performClick();
        idle();
        dialog = dialog();
        assertEquals("欢迎光临", ((EditText) dialog.findViewById(R.id.edit_content)).getText().toString());
        type(dialog, R.id.edit_content, "欢迎再来");
        ok(dialog);
        assertEquals("欢迎再来", ((TextView) itemAt(list, 0).findViewById(R.id.tv_content)).getText().toString());

        // Deleting the first message leaves only the image message, still pointing at the copied
        // path.
        itemAt(list, 0).findViewById(R.id.btn_delete).performClick();
        idle();
        List<AutoReplyConfig.WelcomeMessage> messages = config.getWelcomeMessages();
        assertEquals(1, messages.size());
        assertEquals("image", messages.get(0).getType());
        assertEquals(path, messages.get(0).getContent());
    }

    @Test
    public void exportThenImportRestoresAChangedSetting() throws Exception {
        EditText blacklist = activity.findViewById(R.id.edit_blacklist_keywords);
        blacklist.setText("甲,乙");
        File document = new File(activity.getCacheDir(), "config.json");
        // Robolectric's file descriptors need java.io opened to it; the stream still writes the file.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(document), () -> {
            try {
                return new FileOutputStream(document);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        click(R.id.btn_export_config);
        // CREATE_DOCUMENT is answered with the file's Uri, so the export writes through the
        // supplier registered above.
        pickFile(Intent.ACTION_CREATE_DOCUMENT, document);
        assertEquals("规则导出成功", ShadowToast.getTextOfLatestToast());
        assertTrue(document.length() > 0);

        // A different value is saved first, so the import below has something to restore.
        blacklist.setText("丙");
        click(R.id.btn_save_global);
        assertEquals("丙", config.getBlacklistKeywords());

        click(R.id.btn_import_config);
        pickFile(Intent.ACTION_OPEN_DOCUMENT, document);
        // Importing restores both the stored value and the field on screen.
        assertEquals("甲,乙", config.getBlacklistKeywords());
        assertEquals("甲,乙", blacklist.getText().toString());
    }

    @Test
    public void importedRuleWithoutReplyKeepsTheRulesAfterIt() throws Exception {
        // The first rule carries a replies array and the second only a single reply field. Neither
        // rule has priority 99, so clearPriority99Rules must leave both rules, and the second must
        // still read back through getReply.
        config.importFromJson(new org.json.JSONObject("{\"keyword_rules\":[{\"keywords\":\"房\",\"replies\":"
                + "[{\"type\":\"text\",\"content\":\"有房\"}]},{\"keywords\":\"价\",\"reply\":\"100\"}]}"));
        config.clearPriority99Rules();
        List<AutoReplyConfig.KeywordRule> rules = config.getKeywordRules();
        assertEquals(2, rules.size());
        assertEquals("有房", rules.get(0).getReplies().get(0).getContent());
        assertEquals("100", rules.get(1).getReply());
    }

    @Test
    public void voiceSettingsAreSaved() {
        ((CompoundButton) activity.findViewById(R.id.switch_filter_group)).setChecked(false);
        ((EditText) activity.findViewById(R.id.edit_filter_keywords)).setText("广告,红包");
        click(R.id.btn_save_voice_settings);
        assertEquals("语音播报设置已保存", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFilterGroupMessage());
        assertEquals("广告,红包", config.getVoiceFilterKeywords());
    }

    @Test
    public void autoReplySwitchIsRefusedOverTheFreeLimitAndVoiceSwitchIsSaved() {
        CompoundButton autoReply = activity.findViewById(R.id.switch_auto_reply);
        // The count is set at the limit and the looper idled so the screen sees it before the
        // click; the switch then springs back off with a toast.
        config.setTodayReplyCount(config.getFreeUserDailyReplyLimit());
        idle();
        autoReply.performClick();
        assertFalse(autoReply.isChecked());
        assertFalse(config.isAutoReplyEnabled());
        assertEquals("今日免费回复次数已用完，请充值VIP", ShadowToast.getTextOfLatestToast());

        // With the count back at zero, the same click turns auto-reply on.
        config.setTodayReplyCount(0);
        idle();
        autoReply.performClick();
        assertTrue(config.isAutoReplyEnabled());

        activity.findViewById(R.id.switch_voice_broadcast_main).performClick();
        assertTrue(config.isVoiceBroadcastEnabled());
    }

    @Test
    public void matchedRulesFollowTheirPriorities() {
        // For the text "房间号多少" all three keywords match. Only one rule comes back: the first of
        // the highest priority, 8, so "b" wins over "c", and the priority-5 rule is dropped.
        AutoReplyConfig.KeywordRule low = new AutoReplyConfig.KeywordRule("房", "a", "text", 5);
        AutoReplyConfig.KeywordRule high = new AutoReplyConfig.KeywordRule("房间", "b", "text", 8);
        AutoReplyConfig.KeywordRule highToo = new AutoReplyConfig.KeywordRule("房间号", "c", "text", 8);
        config.setKeywordRules(java.util.Arrays.asList(low, high, highToo));
        List<AutoReplyConfig.KeywordRule> matched = config.getMatchedRules("房间号多少");
        assertEquals(1, matched.size());
        assertEquals("b", matched.get(0).getReply());

        // These priority-99 rules start with an id before their keywords, as pushed rules do. When
        // priority-99 rules match, each matching one is returned in list order and the others are
        // dropped: 房 and 多少 match, 早餐 doesn't.
        AutoReplyConfig.KeywordRule pushedA = new AutoReplyConfig.KeywordRule("101,房", "d", "text", 99);
        AutoReplyConfig.KeywordRule pushedB = new AutoReplyConfig.KeywordRule("102,多少", "e", "text", 99);
        AutoReplyConfig.KeywordRule other99 = new AutoReplyConfig.KeywordRule("103,早餐", "f", "text", 99);
        config.setKeywordRules(java.util.Arrays.asList(low, pushedA, high, pushedB, other99));
        matched = config.getMatchedRules("房间号多少");
        assertEquals(2, matched.size());
        assertEquals("d", matched.get(0).getReply());
        assertEquals("e", matched.get(1).getReply());
        // A text with no matching keyword gives an empty list.
        assertTrue(config.getMatchedRules("你好").isEmpty());
    }
}
