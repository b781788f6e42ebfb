/*
 * Shows and edits the voice-broadcast filters kept in AutoReplyConfig: the group-message switch
 * and the blocked-keyword text. The switch writes its value the moment it is toggled, while the
 * keywords are written only when Save is pressed.
 */
package com.example.chatvoicereplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * 设置Fragment - 语音播报配置：群消息过滤、关键词屏蔽
 */
public class VoiceSettingsFragment extends Fragment {

    private Switch switchFilterGroup;
    private EditText editFilterKeywords;
    private Button btnSave;

    private AutoReplyConfig config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice_settings, container, false);

        // Must be fetched before loadSettings, which reads from it.
        config = AutoReplyConfig.getInstance(requireContext());

        switchFilterGroup = view.findViewById(R.id.switch_filter_group);
        editFilterKeywords = view.findViewById(R.id.edit_filter_keywords);
        btnSave = view.findViewById(R.id.btn_save_voice_settings);

        loadSettings();
        setupListeners();

        return view;
    }

    private void loadSettings() {
        switchFilterGroup.setChecked(config.isFilterGroupMessage());
        editFilterKeywords.setText(config.getVoiceFilterKeywords());
    }

    private void setupListeners() {
        // The listener is attached after loadSettings, so setting the initial checked state does
        // not write back to the config.
        switchFilterGroup.setOnCheckedChangeListener((btn, isChecked) -> {
            config.setFilterGroupMessage(isChecked);
        });

        btnSave.setOnClickListener(v -> saveSettings());
    }

    /**
     * Public, so it can also be called from outside the fragment; it does nothing before the view
     * exists.
     */
    public void saveSettings() {
        if (editFilterKeywords == null) return;

        // Stored as one trimmed string; shouldFilter later splits it on commas.
        config.setVoiceFilterKeywords(editFilterKeywords.getText().toString().trim());

        Toast.makeText(requireContext(), "语音播报设置已保存", Toast.LENGTH_SHORT).show();
    }
}
