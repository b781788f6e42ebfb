/*
 * Shows the keyword auto-reply rules six to a page and holds the ignore-case checkbox. It works on
 * its own copy of the config's rule list. Deleting a row edits this copy and writes it back
 * through setKeywordRules. Adding and editing are handed to MainActivity.showKeywordDialog, and
 * reloadKeywordRules copies the config again afterwards. refreshKeywordRulesList rebuilds the rows
 * of the current page and clamps currentPage; updatePaginationInfo then sets the page label and
 * the button states. The checkbox is only read back through isIgnoreCase; nothing here stores its
 * value.
 */
package com.example.chatvoicereplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 关键词设置Fragment
 * 包含忽略大小写选项和关键词规则设置
 */
public class KeywordSettingsFragment extends Fragment {

    // UI
    private CheckBox checkboxIgnoreCase;
    private Button btnAddKeyword;
    private LinearLayout layoutKeywordRulesContainer;

    // 分页组件
    private Button btnPrevPage;
    private Button btnNextPage;
    private TextView tvPageInfo;

    // 数据
    private AutoReplyConfig config;
    /**
     * Filled in onCreateView. getKeywordRules returns this same list object, not a further copy.
     */
    private List<AutoReplyConfig.KeywordRule> keywordRules;

    // 分页配置
    private static final int PAGE_SIZE = 6; // 每页显示6条关键词
    /**
     * Zero-based page index; refreshKeywordRulesList keeps it within the page count.
     */
    private int currentPage = 0; // 当前页码（从0开始）

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyword_settings, container, false);

        config = AutoReplyConfig.getInstance(requireContext());

        // 找到所有UI元素
        checkboxIgnoreCase = view.findViewById(R.id.checkbox_ignore_case);
        btnAddKeyword = view.findViewById(R.id.btn_add_keyword);
        layoutKeywordRulesContainer = view.findViewById(R.id.layout_keyword_rules_container);

        // 分页组件
        btnPrevPage = view.findViewById(R.id.btn_prev_page);
        btnNextPage = view.findViewById(R.id.btn_next_page);
        tvPageInfo = view.findViewById(R.id.tv_page_info);

        // 初始化数据
        keywordRules = new ArrayList<>();
        // Copied, so deletions act on this list and then push the whole list to config with
        // setKeywordRules.
        keywordRules.addAll(config.getKeywordRules());

        // 加载当前配置
        checkboxIgnoreCase.setChecked(config.isIgnoreCase());

        // 设置监听器
        setupListeners();

        // 刷新关键词规则列表
        refreshKeywordRulesList();

        return view;
    }

    /**
     * The add button passes index -1 and a null rule to showKeywordDialog, while a row tap passes
     * the rule's absolute list index. If the host activity is not MainActivity, either tap does
     * nothing.
     */
    private void setupListeners() {
        // 添加关键词规则按钮
        btnAddKeyword.setOnClickListener(v -> {
            // 调用MainActivity的方法显示关键词对话框
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showKeywordDialog(-1, null);
            }
        });

        // 上一页
        btnPrevPage.setOnClickListener(v -> {
            if (currentPage > 0) {
                currentPage--;
                refreshKeywordRulesList();
            }
        });

        // 下一页
        btnNextPage.setOnClickListener(v -> {
            // Recomputed on each tap from the current list size: 13 rules give ceil(13/6) = 3
            // pages, so next only advances from pages 0 and 1.
            int totalPages = (int) Math.ceil((double) keywordRules.size() / PAGE_SIZE);
            if (currentPage < totalPages - 1) {
                currentPage++;
                refreshKeywordRulesList();
            }
        });
    }

    /**
     * 刷新关键词规则列表显示（支持分页）
     */
    public void refreshKeywordRulesList() {
        // Every refresh discards and inflates all rows again; no views are reused.
        layoutKeywordRulesContainer.removeAllViews();

        int totalPages = (int) Math.ceil((double) keywordRules.size() / PAGE_SIZE);
        // An empty list still counts as one page, so the label reads 1/1.
        if (totalPages == 0) totalPages = 1;

        // 确保当前页码有效
        if (currentPage >= totalPages) {
            // Moves back when the current page no longer exists. For example, deleting from 7
            // rules down to 6 while on page 1 drops currentPage to 0.
            currentPage = Math.max(0, totalPages - 1);
        }

        // 计算当前页的起始索引和结束索引
        int startIndex = currentPage * PAGE_SIZE;
        // On page 2 with 13 rules, startIndex is 12 and endIndex is 13, so only the last rule is
        // shown.
        int endIndex = Math.min(startIndex + PAGE_SIZE, keywordRules.size());

        // 显示当前页的规则
        for (int i = startIndex; i < endIndex; i++) {
            AutoReplyConfig.KeywordRule rule = keywordRules.get(i);
            View itemView = getLayoutInflater().inflate(R.layout.item_keyword_rule, layoutKeywordRulesContainer, false);

            // 设置关键词和回复内容
            TextView tvKeywords = itemView.findViewById(R.id.tv_keywords);
            TextView tvPriority = itemView.findViewById(R.id.tv_priority);
            TextView tvReply = itemView.findViewById(R.id.tv_reply);
            Button btnDelete = itemView.findViewById(R.id.btn_delete);

            tvKeywords.setText("关键词: " + rule.getKeywords());
            tvPriority.setText("优先级: " + rule.getPriority());

            if (rule.hasMultipleReplies()) {
                // 显示多条回复
                List<AutoReplyConfig.Reply> replies = rule.getReplies();
                StringBuilder sb = new StringBuilder();
                sb.append("📨 回复 (").append(replies.size()).append("条): ");

                int displayCount = Math.min(2, replies.size());
                for (int j = 0; j < displayCount; j++) {
                    AutoReplyConfig.Reply reply = replies.get(j);
                    // A favorite reply shows its content as a position number inside the label and
                    // has no preview text. Any type other than image or favorite gets the text
                    // icon.
                    String typeLabel = "image".equals(reply.getType()) ? "🖼️" : ("favorite".equals(reply.getType()) ? "⭐收藏第" + reply.getContent() + "条" : "📝");
                    String previewText = "favorite".equals(reply.getType()) ? "" : reply.getContent();
                    if (previewText.length() > 15) {
                        previewText = previewText.substring(0, 15) + "...";
                    }
                    if ("favorite".equals(reply.getType())) {
                        sb.append("\n  ").append(j + 1).append(". ").append(typeLabel);
                    } else {
                        sb.append("\n  ").append(j + 1).append(". ").append(typeLabel).append(" ").append(previewText);
                    }
                }

                if (replies.size() > 2) {
                    sb.append("\n  ...还有 ").append(replies.size() - 2).append(" 条");
                }
                tvReply.setText(sb.toString());
            } else {
                // 单条回复
                String type = rule.getType();
                // favorite gets its own label here; any type that is not text or favorite is
                // called 图片.
                String typeText = "text".equals(type) ? "文本" : ("favorite".equals(type) ? "收藏" : "图片");
                if ("image".equals(type)) {
                    tvReply.setText("回复: [🖼️" + typeText + "] " + rule.getReply());
                } else if ("favorite".equals(type)) {
                    tvReply.setText("回复: [⭐收藏第" + rule.getReply() + "条]");
                } else {
                    tvReply.setText("回复: [" + typeText + "] " + rule.getReply());
                }
            }

            // 点击编辑
            final int ruleIndex = i;
            // ruleIndex is the absolute index in keywordRules, not the row's position on the page,
            // so editing and deleting reach the intended rule on every page.
            itemView.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showKeywordDialog(ruleIndex, rule);
                }
            });

            // 删除按钮
            btnDelete.setOnClickListener(v -> {
                // Removes by absolute index, saves the whole list, then refreshes; the refresh
                // moves back a page if this page became empty.
                keywordRules.remove(ruleIndex);
                config.setKeywordRules(keywordRules);
                refreshKeywordRulesList();
                Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
            });

            layoutKeywordRulesContainer.addView(itemView);
        }

        // 更新分页信息
        updatePaginationInfo();
    }

    /**
     * 更新分页信息和按钮状态
     */
    private void updatePaginationInfo() {
        int totalPages = (int) Math.ceil((double) keywordRules.size() / PAGE_SIZE);
        if (totalPages == 0) totalPages = 1;

        // 更新页码信息
        tvPageInfo.setText((currentPage + 1) + "/" + totalPages);

        // 更新按钮状态
        btnPrevPage.setEnabled(currentPage > 0);
        // On the last page, or when there is only one page, next is disabled; on page 0, previous
        // is disabled.
        btnNextPage.setEnabled(currentPage < totalPages - 1);
    }

    /**
     * 从config重新加载关键词规则并刷新列表
     */
    public void reloadKeywordRules() {
        // Clearing and refilling keeps the same list object, so a list earlier returned by
        // getKeywordRules sees the new contents.
        keywordRules.clear();
        keywordRules.addAll(config.getKeywordRules());
        refreshKeywordRulesList();
    }

    /**
     * 获取ignoreCase状态
     */
    public boolean isIgnoreCase() {
        // The checkbox is bound in onCreateView, so this must not be called before the view
        // exists.
        return checkboxIgnoreCase.isChecked();
    }

    /**
     * 获取关键词规则列表
     */
    public List<AutoReplyConfig.KeywordRule> getKeywordRules() {
        // Returns the live working list; any changes the caller makes show up on the next refresh.
        return keywordRules;
    }
}
