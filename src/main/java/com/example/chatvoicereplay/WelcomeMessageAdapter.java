/*
 * Shows a list of welcome messages in a RecyclerView, one row each with a 1-based index, a type
 * label, the content and a delete button. Row taps and delete taps go to optional listeners set
 * after construction. The adapter keeps the caller's list by reference, so rows change only when
 * the owner edits that list and then calls a notify method.
 */
package com.example.chatvoicereplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 欢迎消息列表适配器
 */
public class WelcomeMessageAdapter extends RecyclerView.Adapter<WelcomeMessageAdapter.ViewHolder> {

    /**
     * Holds the list object passed to the constructor; changes made through it appear once a
     * notify call rebinds.
     */
    private List<AutoReplyConfig.WelcomeMessage> messages;
    private OnItemClickListener onItemClickListener;
    private OnItemDeleteListener onItemDeleteListener;

    public interface OnItemClickListener {
        void onItemClick(int position, AutoReplyConfig.WelcomeMessage message);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }

    public WelcomeMessageAdapter(List<AutoReplyConfig.WelcomeMessage> messages) {
        // No copy is made here.
        this.messages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false keeps the inflater from attaching the row, since the RecyclerView attaches
        // it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_welcome_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Index 0 is shown as "1", index 4 as "5".
        AutoReplyConfig.WelcomeMessage message = messages.get(position);
        
        // 设置序号
        holder.tvIndex.setText(String.valueOf(position + 1));
        
        // 设置类型和内容
        if (message.isText()) {
            holder.tvType.setText("文本");
            holder.tvContent.setText(message.getContent());
        } else if (message.isImage()) {
            holder.tvType.setText("图片");
            holder.tvContent.setText(message.getContent());
        }
        
        // 点击整个项进行编辑
        holder.itemView.setOnClickListener(v -> {
            // With no listener set, the tap does nothing.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(position, message);
            }
        });
        
        // 删除按钮
        holder.btnDelete.setOnClickListener(v -> {
            if (onItemDeleteListener != null) {
                onItemDeleteListener.onItemDelete(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.onItemDeleteListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        TextView tvType;
        TextView tvContent;
        ImageButton btnDelete;

        /**
         * Views are looked up once per holder and reused when the row is recycled.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tv_index);
            tvType = itemView.findViewById(R.id.tv_type);
            tvContent = itemView.findViewById(R.id.tv_content);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
