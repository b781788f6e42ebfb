/*
 * Binds AutoReplyConfig.KeywordRule entries to item_keyword_rule rows in a RecyclerView, showing
 * each rule's keywords, priority and a reply preview. The adapter stores the list reference it is
 * given rather than a copy, so a caller that changes the list must then notify the adapter. Row
 * taps and delete taps are forwarded to the listeners set through the two setters. Either listener
 * may be null, and the matching tap is then ignored.
 */
package com.example.chatvoicereplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 关键词规则列表适配器
 */
public class KeywordRuleAdapter extends RecyclerView.Adapter<KeywordRuleAdapter.ViewHolder> {
    private List<AutoReplyConfig.KeywordRule> rules;
    private OnItemClickListener clickListener;
    private OnItemDeleteListener deleteListener;

    public interface OnItemClickListener {
        void onItemClick(int position, AutoReplyConfig.KeywordRule rule);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }

    /**
     * getItemCount and onBindViewHolder read this same list directly, so its size and order are
     * whatever the caller last left them.
     */
    public KeywordRuleAdapter(List<AutoReplyConfig.KeywordRule> rules) {
        this.rules = rules;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_keyword_rule, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reads straight from the shared list, so position must be valid for the list's current
        // contents.
        AutoReplyConfig.KeywordRule rule = rules.get(position);

        // ✅ 诊断：记录onBindViewHolder()被调用
        Log.i("KeywordRuleAdapter", "🔗 onBindViewHolder() position=" + position + ", 关键词=" + rule.getKeywords());

        // 显示关键词
        holder.tvKeywords.setText("关键词: " + rule.getKeywords());

        // 显示优先级
        holder.tvPriority.setText("优先级: " + rule.getPriority());

        // 显示回复内容
        if (rule.hasMultipleReplies()) {
            // 多条回复模式
            List<AutoReplyConfig.Reply> replies = rule.getReplies();
            StringBuilder sb = new StringBuilder();
            sb.append("📨 回复 (").append(replies.size()).append("条): ");

            // 最多显示2条，避免界面过于拥挤
            int displayCount = Math.min(2, replies.size());
            // With 5 replies, two preview lines are built and the footer then reports 3 more.
            for (int i = 0; i < displayCount; i++) {
                AutoReplyConfig.Reply reply = replies.get(i);
                // Any reply type other than text gets the image icon.
                String typeIcon = "text".equals(reply.getType()) ? "📝" : "🖼️";

                String previewText = reply.getContent();
                // Content longer than 15 characters is cut to its first 15 plus "...", so a
                // 20-character text shows 15 characters.
                if (previewText.length() > 15) {
                    previewText = previewText.substring(0, 15) + "...";
                }

                sb.append("\n  ").append(i + 1).append(". ").append(typeIcon)
                  .append(" ").append(previewText);
            }

            if (replies.size() > 2) {
                sb.append("\n  ...还有 ").append(replies.size() - 2).append(" 条");
            }

            holder.tvReply.setText(sb.toString());
        } else {
            // 单条回复模式
            String type = rule.getType();
            // Any non-text type is labelled 图片 here, but only the image type gets the picture icon
            // prefix.
            String typeText = "text".equals(type) ? "文本" : "图片";
            if ("image".equals(type)) {
                holder.tvReply.setText("回复: [🖼️" + typeText + "] " + rule.getReply());
            } else {
                holder.tvReply.setText("回复: [" + typeText + "] " + rule.getReply());
            }
        }

        // 点击编辑
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                // Passes the position and rule captured when this row was bound.
                clickListener.onItemClick(position, rule);
            }
        });

        // 删除按钮
        holder.btnDelete.setOnClickListener(v -> {
            if (deleteListener != null) {
                deleteListener.onItemDelete(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Logs on every call, and RecyclerView asks for the count often.
        int count = rules.size();
        Log.i("KeywordRuleAdapter", "📊 getItemCount() 调用: 返回 " + count + " 条规则");
        return count;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Caches the four row views, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvKeywords;
        TextView tvPriority;
        TextView tvReply;
        Button btnDelete;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvKeywords = itemView.findViewById(R.id.tv_keywords);
            tvPriority = itemView.findViewById(R.id.tv_priority);
            tvReply = itemView.findViewById(R.id.tv_reply);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
