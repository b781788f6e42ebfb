/*
 * Shows AutoReplyConfig.Reply entries in a RecyclerView, one item_reply row each with a 1-based
 * number, a label built from the reply's type, and a delete button. The adapter keeps the list it
 * was given rather than a copy and reads it on every bind and count. A delete tap only reports the
 * bound position through OnItemDeleteListener; the adapter itself neither removes the item nor
 * notifies, so the listener must change the list and notify.
 */
package com.example.chatvoicereplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.ViewHolder> {
    
    /**
     * Shared with the caller, so the caller's edits appear once it notifies the adapter.
     */
    private List<AutoReplyConfig.Reply> replies;
    private OnItemDeleteListener deleteListener;
    
    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }
    
    public ReplyAdapter(List<AutoReplyConfig.Reply> replies) {
        this.replies = replies;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reply, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AutoReplyConfig.Reply reply = replies.get(position);
        
        // Positions are 0-based, so position 0 shows "1.".
        holder.tvIndex.setText((position + 1) + ".");
        
        // 根据类型显示不同内容
        String type = reply.getType();
        String typeDisplay;
        String emoji;
        // "image" and "favorite" get their own labels; any other value, null included, is shown as
        // text. equals is called on the literal, so a null type does not throw.
        if ("image".equals(type)) {
            typeDisplay = "图片";
            emoji = "🖼️";
        } else if ("favorite".equals(type)) {
            typeDisplay = "收藏第" + reply.getContent() + "条";
            emoji = "⭐";
        } else {
            typeDisplay = "文本";
            emoji = "";
        }
        
        // 显示格式：[emoji 类型] 内容
        if ("favorite".equals(type)) {
            holder.tvContent.setText("[" + emoji + " " + typeDisplay + "]");
        } else if ("image".equals(type)) {
            holder.tvContent.setText("[" + emoji + " " + typeDisplay + "] " + reply.getContent());
        } else {
            holder.tvContent.setText("[" + typeDisplay + "] " + reply.getContent());
        }
        
        // deleteListener is read at tap time, so a listener set after binding still works, and
        // with none set the tap does nothing. The position passed is the one captured at bind
        // time.
        holder.btnDelete.setOnClickListener(v -> {
            if (deleteListener != null) {
                deleteListener.onItemDelete(position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return replies.size();
    }
    
    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }
    
    /**
     * Looks up the three row views once per created row so that binding does not search again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        TextView tvContent;
        Button btnDelete;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tv_reply_index);
            tvContent = itemView.findViewById(R.id.tv_reply_content);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
