/*
 * Edits the global auto-reply settings held by the shared AutoReplyConfig instance, and moves the
 * whole configuration to or from a JSON document the user picks. onCreateView binds the fields and
 * calls loadSettings to copy config values into them. saveSettings copies the values back, clamps
 * the delay, and broadcasts a config-changed intent limited to this package. Export and import run
 * through the two launchers registered in onCreate. Export first saves the on-screen values and
 * then writes the config JSON; import replaces the config from the file and reloads the fields
 * from it.
 */
package com.example.chatvoicereplay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 全局设置Fragment
 * 包含黑名单关键词、WebSocket连接设置等
 */
public class GlobalSettingsFragment extends Fragment {

    // UI
    private EditText editBlacklistKeywords;
    private EditText editWsUrl;
    private EditText editWsPassword;
    /**
     * Extra random delay in seconds. saveSettings clamps it to 0–60, and the hint adds a fixed
     * 3-second floor to it.
     */
    private EditText editRandomDelay;
    private TextView tvDelayHint;
    private Spinner spinnerAddFriendProbability;

    // 配置管理器
    private AutoReplyConfig config;

    // ActivityResultLauncher for export/import
    private ActivityResultLauncher<Intent> exportLauncher;
    private ActivityResultLauncher<Intent> importLauncher;

    // 通过概率可选值（百分比）及对应的下拉框显示文本
    private static final int[] PROBABILITY_VALUES = {30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * Parallel to PROBABILITY_VALUES: one spinner position indexes both arrays, so the two must
     * keep the same length and order.
     */
    private static final String[] PROBABILITY_LABELS = {"30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The launchers are registered here rather than inside a click handler because
        // registerForActivityResult must be called before the fragment is started.
        super.onCreate(savedInstanceState);

        // 初始化ActivityResultLauncher
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled picker, or a result without a document Uri, is ignored.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) {
                        doExport(uri);
                    }
                }
            });

        // Same filter as export: only an OK result that carries a Uri reaches doImport.
        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) {
                        doImport(uri);
                    }
                }
            });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global_settings, container, false);

        // config is assigned here, so loadSettings, saveSettings, doExport and doImport all depend
        // on onCreateView having run first.
        config = AutoReplyConfig.getInstance(requireContext());

        // 找到所有UI元素
        editBlacklistKeywords = view.findViewById(R.id.edit_blacklist_keywords);
        editWsUrl = view.findViewById(R.id.edit_ws_url);
        editWsPassword = view.findViewById(R.id.edit_ws_password);
        editRandomDelay = view.findViewById(R.id.edit_random_delay);
        tvDelayHint = view.findViewById(R.id.tv_delay_hint);
        spinnerAddFriendProbability = view.findViewById(R.id.spinner_add_friend_probability);

        // 初始化通过概率下拉框
        ArrayAdapter<String> probabilityAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, PROBABILITY_LABELS);
        probabilityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Spinner positions map one-to-one to PROBABILITY_VALUES; probabilityToIndex converts a
        // stored value to a position, and saveSettings converts a position back to a value.
        spinnerAddFriendProbability.setAdapter(probabilityAdapter);

        // 监听延迟输入变化，实时更新提示
        editRandomDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text counts as 0, so the hint reads 约3-3秒. Non-numeric text, or text
                // beyond int range, clears the hint instead. The value is not clamped here: typing
                // 90 shows 3-93 even though saving stores 60.
                try {
                    int seconds = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                    updateDelayHint(seconds);
                } catch (NumberFormatException e) {
                    tvDelayHint.setText("");
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 导出/导入按钮
        Button btnExport = view.findViewById(R.id.btn_export_config);
        Button btnImport = view.findViewById(R.id.btn_import_config);

        btnExport.setOnClickListener(v -> {
            // The timestamp only makes the suggested document title distinct; the picker returns
            // whatever Uri the user chooses.
            String fileName = "wechat_auto_config_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date()) + ".json";

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            exportLauncher.launch(intent);
        });

        btnImport.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type can be picked. Content that does not parse as a JSON object ends in
            // the error toast in doImport.
            intent.setType("*/*");

            importLauncher.launch(intent);
        });

        // 加载当前配置
        loadSettings();

        return view;
    }

    /**
     * 更新延迟提示文本
     * 显示延迟下限和上限的实际时间
     */
    private void updateDelayHint(int randomDelay) {
        // With randomDelay 5 the hint reads 约3-8秒: the fixed 3-second floor, and the floor plus
        // the configured delay as the upper bound.
        int lowerSeconds = 3;  // 延迟下限3秒（写死）
        int upperSeconds = randomDelay + 3;  // 延迟上限
        tvDelayHint.setText("约" + lowerSeconds + "-" + upperSeconds + "秒");
    }

    /**
     * 根据通过概率百分比找到对应的下拉框索引
     */
    private int probabilityToIndex(int probability) {
        // Linear lookup. A stored value that is not one of the listed steps, such as 35, falls
        // through to the last index (100%), so the next saveSettings stores 100.
        for (int i = 0; i < PROBABILITY_VALUES.length; i++) {
            if (PROBABILITY_VALUES[i] == probability) {
                return i;
            }
        }
        return PROBABILITY_VALUES.length - 1; // 默认返回100%
    }

    private void doExport(Uri uri) {
        // Saving first makes the exported JSON include edits that were never saved. It also sends
        // the config-changed broadcast and shows its own toast before the export toast.
        try {
            // 先保存当前设置到config
            saveSettings();

            // 导出配置
            JSONObject configJson = config.exportToJson();

            // If the resolver returns a null stream, nothing is written and no toast is shown. The
            // JSON is indented by 2 spaces and encoded as UTF-8.
            try (OutputStream os = requireContext().getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    os.write(configJson.toString(2).getBytes("UTF-8"));
                    os.flush();
                    Toast.makeText(requireContext(), "规则导出成功", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any failure here, in building the JSON or in I/O, is logged and shown with the
            // exception message. The config keeps whatever saveSettings stored.
            android.util.Log.e("GlobalSettings", "导出失败", e);
            Toast.makeText(requireContext(), "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void doImport(Uri uri) {
        // try-with-resources closes the stream on both success and failure.
        try (InputStream is = requireContext().getContentResolver().openInputStream(uri)) {
            if (is != null) {
                // 读取到流结束，available()不保证返回完整长度
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1, so the whole document is read
                // whatever its size.
                while ((n = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }

                // Decoded as UTF-8, the same encoding doExport writes.
                String json = new String(bos.toByteArray(), "UTF-8");
                // Malformed text throws here and goes to the catch before importFromJson is
                // reached, so this code leaves the config unchanged.
                JSONObject configJson = new JSONObject(json);

                // 导入配置
                config.importFromJson(configJson);

                // 刷新UI显示
                loadSettings();

                Toast.makeText(requireContext(), "规则导入成功，已加载所有设置", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            android.util.Log.e("GlobalSettings", "导入失败", e);
            Toast.makeText(requireContext(), "导入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies config values into the views. Setting editRandomDelay also fires the TextWatcher, and
     * updateDelayHint is then called directly with the same value.
     */
    private void loadSettings() {
        // 黑名单关键词
        editBlacklistKeywords.setText(config.getBlacklistKeywords());

        // WebSocket设置
        editWsUrl.setText(config.getWsUrl());
        editWsPassword.setText(config.getWsPassword());

        // 随机延迟
        int delay = config.getRandomDelay();
        editRandomDelay.setText(String.valueOf(delay));
        updateDelayHint(delay);

        // 通过概率
        spinnerAddFriendProbability.setSelection(probabilityToIndex(config.getAddFriendProbability()));
    }

    /**
     * Callable from outside the fragment. Empty delay text is saved as 0, non-numeric text as 5,
     * and numbers are clamped: 75 becomes 60 and -4 becomes 0.
     */
    public void saveSettings() {
        // The views stay null until onCreateView runs, so an earlier call returns without saving,
        // broadcasting or showing a toast.
        if (editBlacklistKeywords == null) return;

        // 黑名单关键词
        config.setBlacklistKeywords(editBlacklistKeywords.getText().toString().trim());

        // WebSocket设置
        config.setWsUrl(editWsUrl.getText().toString().trim());
        config.setWsPassword(editWsPassword.getText().toString().trim());

        // 随机延迟
        try {
            String text = editRandomDelay.getText().toString().trim();
            int delay = text.isEmpty() ? 0 : Integer.parseInt(text);
            delay = Math.max(0, Math.min(delay, 60)); // 0-60范围
            config.setRandomDelay(delay);
        } catch (NumberFormatException e) {
            // Non-numeric text, or a number beyond int range, stores the default 5 instead of a
            // clamped value.
            config.setRandomDelay(5); // 默认5
        }

        // 通过概率（百分比）
        int selectedIndex = spinnerAddFriendProbability.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected; the stored probability is
        // then left unchanged.
        if (selectedIndex >= 0 && selectedIndex < PROBABILITY_VALUES.length) {
            int probability = PROBABILITY_VALUES[selectedIndex];
            config.setAddFriendProbability(probability);
        }

        // 发送广播通知WebSocket配置已更改
        Intent intent = new Intent(WebSocketManager.ACTION_WS_CONFIG_CHANGED);
        // setPackage limits delivery of the broadcast to receivers inside this app.
        intent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(intent);

        Toast.makeText(requireContext(), "设置已保存", Toast.LENGTH_SHORT).show();
    }
}
