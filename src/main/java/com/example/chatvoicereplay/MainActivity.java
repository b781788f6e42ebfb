/*
 * Hosts the main screen: account and service status, the auto-reply, voice and floating-window
 * switches, six settings pages in a ViewPager2, and dialogs that edit keyword rules and welcome
 * messages. onCreate builds the pages, wires switches and buttons, registers static listeners and
 * broadcast receivers and connects the WebSocket. Pages are found by type through page(), and each
 * edit is written to AutoReplyConfig and then redrawn on its page. Rules pushed by the server
 * arrive in onServerCommand, are merged into the stored list and announced with a local broadcast,
 * which makes localReceiver reload the keyword page.
 */
package com.example.chatvoicereplay;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：状态、开关和六个设置页
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * The order must match the cases in createFragment, and the array's length sets both the page
     * count and the offscreen limit.
     */
    private static final String[] TAB_TITLES = {"关键词", "欢迎语", "全局设置", "语音播报", "宝寓", "帮助"};
    /**
     * Parallel to VIP_TYPES: the index chosen in the dialog picks both the label shown and the
     * type sent to payment.
     */
    private static final String[] VIP_LABELS = {"月度会员", "季度会员", "年度会员"};
    private static final String[] VIP_TYPES = {"month", "quarter", "year"};
    /**
     * The dialog index plus one is sent as the level, so these entries map to levels 1, 2 and 3.
     */
    private static final String[] PROMOTER_LEVELS = {"一级推广员", "二级推广员", "三级推广员"};

    private AutoReplyConfig config;
    private AuthManager authManager;
    private WebSocketManager wsManager;

    private TextView tvPhone, tvServiceStatus, tvNotificationStatus, tvTodayStats;
    private Switch switchAutoReply;

    // 图片选择：结果复制到应用文件目录后填入此输入框
    private ActivityResultLauncher<String> imagePicker;
    /**
     * Set just before each picker launch, so the result goes into whichever field asked last.
     */
    private EditText imageTarget;

    /**
     * Registered with the platform, not with the local broadcast manager, for
     * ACTION_WS_CONFIG_CHANGED.
     */
    private final BroadcastReceiver wsConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // URL 或密码变了时 connect() 会断开旧连接并重连
            wsManager.connect();
        }
    };

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only two actions are registered, so any other action arriving here is
            // ACTION_WS_RULES_UPDATED.
            if (WebSocketManager.ACTION_CONNECTION_FAILED.equals(intent.getAction())) {
                Toast.makeText(MainActivity.this, "服务器连接失败，请检查网络或WebSocket地址", Toast.LENGTH_LONG).show();
            } else {
                reloadKeywordPage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 宝寓页一旦挂上就设置回调并启动后台同步（未保存凭据时它自己返回）
        getSupportFragmentManager().addFragmentOnAttachListener((fm, f) -> {
            if (f instanceof BaoyuSettingsFragment) {
                BaoyuSettingsFragment baoyu = (BaoyuSettingsFragment) f;
                // Posted with runOnUiThread so that the page reload runs on the main thread,
                // whichever thread invokes the callback.
                baoyu.setValidationSuccessCallback(() -> runOnUiThread(this::reloadKeywordPage));
                baoyu.startBaoyuBackgroundTask();
            }
        });
        // The attach listener is added before super.onCreate because fragments restored from saved
        // state are attached during that call and would otherwise miss it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        config = AutoReplyConfig.getInstance(this);
        authManager = AuthManager.getInstance(this);
        wsManager = WebSocketManager.getInstance(this);

        tvPhone = findViewById(R.id.tv_phone);
        tvServiceStatus = findViewById(R.id.tv_service_status);
        tvNotificationStatus = findViewById(R.id.tv_notification_status);
        tvTodayStats = findViewById(R.id.tv_today_stats);
        switchAutoReply = findViewById(R.id.switch_auto_reply);
        Switch switchVoice = findViewById(R.id.switch_voice_broadcast_main);
        Switch switchFloating = findViewById(R.id.switch_floating_window);

        // GetContent returns null when the user backs out; a chosen image is copied into app
        // storage so that the stored path stays readable.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null && imageTarget != null) {
                String path = copyToFiles(uri);
                if (path != null) imageTarget.setText(path);
            }
        });

        // 六个设置页；全部预先创建，保存按钮和广播随时能找到它们
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // A limit of five offscreen pages keeps every page created, whichever one is showing.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: return new KeywordSettingsFragment();
                    case 1: return new WelcomeSettingsFragment();
                    case 2: return new GlobalSettingsFragment();
                    case 3: return new VoiceSettingsFragment();
                    case 4: return new BaoyuSettingsFragment();
                    // Position 5, the last one, is the help page.
                    default: return new HelpFragment();
                }
            }

            @Override
            public int getItemCount() {
                return TAB_TITLES.length;
            }
        });
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();

        // 开关
        switchAutoReply.setChecked(config.isAutoReplyEnabled());
        // Unchecking inside the listener calls it again with false, which stores the disabled
        // state; setChecked calls elsewhere in this class also pass through here.
        switchAutoReply.setOnCheckedChangeListener((btn, isChecked) -> {
            if (isChecked && !config.canEnableAutoReply()) {
                btn.setChecked(false);
                Toast.makeText(this, "今日免费回复次数已用完，请充值VIP", Toast.LENGTH_SHORT).show();
                return;
            }
            config.setAutoReplyEnabled(isChecked);
        });
        switchVoice.setChecked(config.isVoiceBroadcastEnabled());
        switchVoice.setOnCheckedChangeListener((btn, isChecked) -> config.setVoiceBroadcastEnabled(isChecked));
        // The switch reflects the service's static flag, so it stays correct after the activity is
        // recreated.
        switchFloating.setChecked(FloatingWindowService.isRunning());
        switchFloating.setOnCheckedChangeListener((btn, isChecked) -> {
            Intent service = new Intent(this, FloatingWindowService.class);
            if (!isChecked) {
                stopService(service);
            } else if (Settings.canDrawOverlays(this)) {
                startService(service);
            } else {
                // Unchecking calls this listener again with false, which calls stopService; that
                // has no effect when the service is not running. The user must turn the switch on
                // again after granting the permission.
                btn.setChecked(false);
                Toast.makeText(this, "请授予悬浮窗权限", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }
        });

        // 系统设置入口
        findViewById(R.id.btn_open_accessibility).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        findViewById(R.id.btn_open_notification_listener).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        findViewById(R.id.btn_open_battery_settings).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));

        // The keyword page's ignore-case setting is saved together with the global settings; a
        // page that has not been created yet is skipped.
        findViewById(R.id.btn_save_global).setOnClickListener(v -> {
            KeywordSettingsFragment keywords = page(KeywordSettingsFragment.class);
            if (keywords != null) config.setIgnoreCase(keywords.isIgnoreCase());
            GlobalSettingsFragment global = page(GlobalSettingsFragment.class);
            if (global != null) global.saveSettings();
        });
        findViewById(R.id.btn_recharge).setOnClickListener(v -> showRechargeDialog());
        findViewById(R.id.btn_become_promoter).setOnClickListener(v -> showPromoterDialog());
        findViewById(R.id.tv_change_password).setOnClickListener(v -> showChangePasswordDialog());
        findViewById(R.id.tv_logout).setOnClickListener(v -> {
            wsManager.sendLogout();
            authManager.logout();
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back can't return
            // here after logout.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        // 监听器与广播
        AutoReplyConfig.setStatsChangeListener(() -> runOnUiThread(this::updateStatus));
        // Turns auto-reply off in the config and on the switch, then refreshes the status lines.
        WebSocketManager.setMemberExpiredListener(msg -> {
            config.setAutoReplyEnabled(false);
            switchAutoReply.setChecked(false);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            updateStatus();
        });
        WebSocketManager.setPayResultListener(new WebSocketManager.PayResultListener() {
            @Override
            public void onPaySuccess(String msg) {
                Toast.makeText(MainActivity.this, "支付成功：" + msg, Toast.LENGTH_LONG).show();
                updateStatus();
            }

            @Override
            public void onPayFailed(String msg) {
                Toast.makeText(MainActivity.this, "支付未完成：" + msg, Toast.LENGTH_LONG).show();
            }
        });
        wsManager.setOnCommandListener(this::onServerCommand);

        IntentFilter configFilter = new IntentFilter(WebSocketManager.ACTION_WS_CONFIG_CHANGED);
        // API 33 added the exported/not-exported flag; older platforms take the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(wsConfigReceiver, configFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wsConfigReceiver, configFilter);
        }
        IntentFilter localFilter = new IntentFilter(WebSocketManager.ACTION_CONNECTION_FAILED);
        localFilter.addAction(WebSocketManager.ACTION_WS_RULES_UPDATED);
        // Local broadcasts stay inside the app process, so these two actions need no export flag.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);

        // Connecting comes last, so events from the first connection already find the listeners
        // and receivers in place.
        wsManager.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, picking up changes made in the system settings
        // screens opened from here.
        updateStatus();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wsConfigReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        AutoReplyConfig.setStatsChangeListener(null);
        WebSocketManager.setMemberExpiredListener(null);
        WebSocketManager.setPayResultListener(null);
        super.onDestroy();
    }

    /**
     * Scans the fragments the manager holds right now and returns the first one of the type, or
     * null if that page has not been created yet.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private void reloadKeywordPage() {
        KeywordSettingsFragment keywords = page(KeywordSettingsFragment.class);
        if (keywords != null) keywords.reloadKeywordRules();
    }

    /**
     * 账号、服务状态和今日统计
     */
    private void updateStatus() {
        boolean member = authManager.isMember();
        tvPhone.setText("账号：" + authManager.getSavedPhone()
                + (member ? "（VIP会员，到期 " + authManager.getMemberExpireDate() + "）" : "（免费用户）"));
        tvServiceStatus.setText("无障碍服务：" + (AccessibilityUtil.isAccessibilityServiceEnabled(this, TalkBackService.class) ? "已开启" : "未开启"));
        // The secure setting lists enabled listeners as flattened component names separated by
        // colons; it is null when none is enabled, and this app counts as enabled if its own name
        // appears anywhere in the string.
        String listeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        String ours = new ComponentName(this, WeChatNotificationListener.class).flattenToString();
        tvNotificationStatus.setText("通知使用权：" + (listeners != null && listeners.contains(ours) ? "已开启" : "未开启"));
        // Free users see the count over the limit, such as "3/10"; members see only the count.
        tvTodayStats.setText("今日自动回复：" + config.getTodayReplyCount()
                + (member ? "" : "/" + config.getFreeUserDailyReplyLimit()) + " 条，今日语音播报：" + config.getTodayBroadcastCount() + " 条");
        // 达到免费额度时配置里的开关已被关闭
        switchAutoReply.setChecked(config.isAutoReplyEnabled());
    }

    /**
     * 服务器下发的规则：按 DataId 找到已有规则则更新，否则新增优先级99规则
     */
    private void onServerCommand(String receiverId, String dataId, String keywordText, String replyText, String replyImageBase64) {
        List<AutoReplyConfig.Reply> replies = new ArrayList<>();
        // An empty text field or an empty image field adds no reply, so the list can end up empty.
        if (!replyText.isEmpty()) replies.add(new AutoReplyConfig.Reply("text", replyText));
        if (!replyImageBase64.isEmpty()) {
            // The file is named by DataId, so a second push for the same DataId overwrites the
            // earlier image.
            File file = new File(getFilesDir(), "ws_" + dataId + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(replyImageBase64, Base64.DEFAULT));
                replies.add(new AutoReplyConfig.Reply("image", file.getAbsolutePath()));
            } catch (Exception e) {
                // A bad Base64 string or a write failure drops only the image reply; the text
                // reply and the rule update still go ahead.
                Log.e(TAG, "保存下发图片失败", e);
            }
        }

        List<AutoReplyConfig.KeywordRule> rules = config.getKeywordRules();
        AutoReplyConfig.KeywordRule rule = null;
        // Takes the first rule, in list order, that has a keyword equal to the DataId after
        // trimming; later matches are ignored.
        for (AutoReplyConfig.KeywordRule r : rules) {
            for (String kw : r.getKeywordsArray()) {
                if (rule == null && kw.trim().equals(dataId)) rule = r;
            }
        }
        if (rule == null) {
            // Its empty keyword and reply fields are filled in just below.
            rule = new AutoReplyConfig.KeywordRule("", "", "text", 99);
            rules.add(rule);
        }
        // DataId stays the first keyword, which is how the lookup above finds this rule next time;
        // DataId "17" with keyword text "price" gives "17,price".
        rule.setKeywords(dataId + "," + keywordText);
        rule.setReplies(replies);
        // The priority is set to 99 even for an existing rule whose priority was edited by hand.
        rule.setPriority(99);
        config.setKeywordRules(rules);
        // localReceiver gets this broadcast and reloads the keyword page.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(WebSocketManager.ACTION_WS_RULES_UPDATED));
    }

    private void showRechargeDialog() {
        new AlertDialog.Builder(this)
                .setTitle("选择VIP类型")
                .setItems(VIP_LABELS, (d, which) -> AlipayManager.getInstance().payForVip(this, VIP_TYPES[which], new AlipayManager.PayCallback() {
                    @Override
                    public void onSuccess(String tradeNo) {
                        Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(MainActivity.this, "已取消支付", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                }))
                .show();
    }

    private void showPromoterDialog() {
        new AlertDialog.Builder(this)
                .setTitle("申请成为推广员")
                .setItems(PROMOTER_LEVELS, (d, which) -> wsManager.applyPromoter(which + 1, new WebSocketManager.PromoterCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        new AlertDialog.Builder(MainActivity.this).setMessage(msg).setPositiveButton("确定", null).show();
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }))
                .show();
    }

    private void showChangePasswordDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        EditText editOld = view.findViewById(R.id.edit_old_password);
        EditText editNew = view.findViewById(R.id.edit_new_password);
        EditText editConfirm = view.findViewById(R.id.edit_confirm_password);
        // Each check returns false through toast, which keeps the dialog open for correction.
        showInputDialog("修改密码", view, () -> {
            String oldPassword = editOld.getText().toString().trim();
            String newPassword = editNew.getText().toString().trim();
            if (oldPassword.isEmpty()) return toast("请输入原密码");
            if (newPassword.length() < 6 || newPassword.length() > 20) return toast("密码长度需要6-20位");
            if (!newPassword.equals(editConfirm.getText().toString().trim())) return toast("两次密码输入不一致");
            authManager.changePassword(oldPassword, newPassword, new AuthManager.AuthCallback() {
                @Override
                public void onSuccess(String message) {
                    Toast.makeText(MainActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
            // The dialog closes as soon as the request is sent; the outcome is shown later by
            // toast.
            return true;
        });
    }

    /**
     * 关键词规则对话框，index 为 -1 时新增
     */
    public void showKeywordDialog(int index, AutoReplyConfig.KeywordRule rule) {
        View view = getLayoutInflater().inflate(R.layout.dialog_keyword_rule, null);
        EditText editKeywords = view.findViewById(R.id.edit_keywords);
        EditText editPriority = view.findViewById(R.id.edit_priority);
        RadioGroup radioType = view.findViewById(R.id.radio_group_type);
        TextView labelReply = view.findViewById(R.id.label_reply_content);
        EditText editReply = view.findViewById(R.id.edit_reply);
        Button btnSelectImage = view.findViewById(R.id.btn_select_image);
        TextView tvRepliesTitle = view.findViewById(R.id.tv_replies_title);
        RecyclerView recyclerReplies = view.findViewById(R.id.recycler_replies);

        // A new list, so edits made in the dialog don't change the rule's own list before save.
        List<AutoReplyConfig.Reply> replies = new ArrayList<>();
        if (rule != null) {
            editKeywords.setText(rule.getKeywords());
            editPriority.setText(String.valueOf(rule.getPriority()));
            // A rule with several replies uses its list. An older single-reply rule becomes one
            // Reply built from its type and reply fields, and an empty reply gives no entries.
            if (rule.hasMultipleReplies()) {
                replies.addAll(rule.getReplies());
            } else if (rule.getReply() != null && !rule.getReply().isEmpty()) {
                replies.add(new AutoReplyConfig.Reply(rule.getType(), rule.getReply()));
            }
        }
        ReplyAdapter adapter = new ReplyAdapter(replies);
        recyclerReplies.setLayoutManager(new LinearLayoutManager(this));
        recyclerReplies.setAdapter(adapter);
        Runnable updateTitle = () -> tvRepliesTitle.setText("回复列表（" + replies.size() + "条）");
        updateTitle.run();
        adapter.setOnItemDeleteListener(position -> {
            // The position comes from the adapter's delete callback and indexes this same list.
            replies.remove(position);
            adapter.notifyDataSetChanged();
            updateTitle.run();
        });

        // 回复类型决定输入提示和是否可选图片
        radioType.setOnCheckedChangeListener((group, checkedId) -> {
            // Switching the type clears the input, so text typed for one type is not added as
            // another.
            boolean image = checkedId == R.id.radio_image;
            boolean favorite = checkedId == R.id.radio_favorite;
            labelReply.setText(image ? "图片路径：" : favorite ? "收藏序号（第几条收藏）：" : "回复内容：");
            editReply.setText("");
            btnSelectImage.setVisibility(image ? View.VISIBLE : View.GONE);
        });
        // Called after the listener is set, so this initial check runs it, setting the label and
        // hiding the image button.
        radioType.check(R.id.radio_text);
        btnSelectImage.setOnClickListener(v -> {
            imageTarget = editReply;
            imagePicker.launch("image/*");
        });
        Runnable addReply = () -> {
            String content = editReply.getText().toString().trim();
            // Empty input is skipped silently, so saving with a blank field just uses the list as
            // it is.
            if (content.isEmpty()) return;
            int checked = radioType.getCheckedRadioButtonId();
            replies.add(new AutoReplyConfig.Reply(checked == R.id.radio_image ? "image" : checked == R.id.radio_favorite ? "favorite" : "text", content));
            adapter.notifyItemInserted(replies.size() - 1);
            editReply.setText("");
            updateTitle.run();
        };
        view.findViewById(R.id.btn_add_reply).setOnClickListener(v -> addReply.run());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(index < 0 ? "添加关键词规则" : "编辑关键词规则")
                .setView(view)
                .create();
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btn_save).setOnClickListener(v -> {
            // 输入框里尚未添加的内容也算一条回复
            addReply.run();
            String keywords = editKeywords.getText().toString().trim();
            if (keywords.isEmpty()) {
                toast("请输入关键词");
                return;
            }
            if (replies.isEmpty()) {
                toast("请至少添加一条回复");
                return;
            }
            // A blank or non-numeric priority becomes 0; for example, "abc" gives 0.
            int priority = 0;
            try {
                priority = Integer.parseInt(editPriority.getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
            AutoReplyConfig.Reply first = replies.get(0);
            // The first reply also fills the rule's single reply and type fields, alongside the
            // full list.
            AutoReplyConfig.KeywordRule newRule = new AutoReplyConfig.KeywordRule(keywords, first.getContent(), first.getType(), priority);
            newRule.setReplies(replies);

            KeywordSettingsFragment fragment = page(KeywordSettingsFragment.class);
            List<AutoReplyConfig.KeywordRule> rules = fragment.getKeywordRules();
            // An index of -1, or one beyond the end, appends; any index in range replaces that
            // rule.
            if (index >= 0 && index < rules.size()) {
                rules.set(index, newRule);
            } else {
                rules.add(newRule);
            }
            // The whole list is written back, and the page is then redrawn from it.
            config.setKeywordRules(rules);
            fragment.refreshKeywordRulesList();
            dialog.dismiss();
            toast("已保存");
        });
        dialog.show();
    }

    /**
     * 欢迎语对话框：type 为 text 或 image，index 为 -1 时新增
     */
    public void showWelcomeMessageDialog(int index, AutoReplyConfig.WelcomeMessage message, String type) {
        // Any type other than "image" is treated as text.
        boolean image = "image".equals(type);
        View view = getLayoutInflater().inflate(image ? R.layout.dialog_welcome_image : R.layout.dialog_welcome_text, null);
        // The two layouts use different ids for their content field.
        EditText editContent = view.findViewById(image ? R.id.edit_image_path : R.id.edit_content);
        if (message != null) editContent.setText(message.getContent());
        if (image) {
            view.findViewById(R.id.btn_select_image).setOnClickListener(v -> {
                imageTarget = editContent;
                imagePicker.launch("image/*");
            });
        }
        showInputDialog(image ? "图片欢迎语" : "文字欢迎语", view, () -> {
            String content = editContent.getText().toString().trim();
            if (content.isEmpty()) return toast(image ? "请选择图片" : "请输入欢迎语内容");
            WelcomeSettingsFragment fragment = page(WelcomeSettingsFragment.class);
            List<AutoReplyConfig.WelcomeMessage> messages = fragment.getWelcomeMessages();
            AutoReplyConfig.WelcomeMessage newMessage = new AutoReplyConfig.WelcomeMessage(image ? "image" : "text", content);
            // Same rule as for keyword rules: -1 or an out-of-range index appends, and any other
            // index replaces.
            if (index >= 0 && index < messages.size()) {
                messages.set(index, newMessage);
            } else {
                messages.add(newMessage);
            }
            config.setWelcomeMessages(messages);
            fragment.refreshWelcomeMessages();
            return true;
        });
    }

    private interface DialogAction {
        /** 返回 true 时关闭对话框 */
        boolean run();
    }

    /**
     * 带确定/取消的对话框，确定后校验不通过时保持打开
     */
    private void showInputDialog(String title, View view, DialogAction onOk) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(view)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .show();
        // The positive button is wired after show() because getButton returns null before that,
        // and a listener set through the builder would always dismiss; this one dismisses only
        // when onOk returns true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (onOk.run()) dialog.dismiss();
        });
    }

    /**
     * Returns false, so a check can write return toast(...) to report the problem and keep its
     * dialog open.
     */
    private boolean toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * 把选中的图片复制到应用文件目录，返回文件路径
     */
    private String copyToFiles(Uri uri) {
        // Named by the current time, with a .jpg suffix whatever the picked format is.
        File file = new File(getFilesDir(), "img_" + System.currentTimeMillis() + ".jpg");
        // A null stream from openInputStream fails at read and is handled by the catch below.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "复制图片失败", e);
            toast("图片读取失败");
            return null;
        }
    }
}
