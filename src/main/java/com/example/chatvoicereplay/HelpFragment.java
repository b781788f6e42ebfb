/*
 * Shows the static help screen: onCreateView inflates the layout and fills one TextView with a
 * feature description built in code. The only live value in it is the free users' daily reply
 * limit. That limit is read from the shared AutoReplyConfig each time the view is created, so a
 * changed limit appears the next time this screen is built.
 */
package com.example.chatvoicereplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 帮助Fragment
 */
public class HelpFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        // 功能特性文本
        TextView tvFeatureDescription = view.findViewById(R.id.tv_feature_description);
        String featureText = "★ 语音播报（免费功能）\n" +
                "   收到微信消息时自动语音播报消息内容\n\n" +
                "★ 自动回复（收费功能）\n" +
                "   自动回复微信消息，支持关键词回复\n" +
                "   免费用户每天限制自动回复（" + AutoReplyConfig.getInstance(requireContext()).getFreeUserDailyReplyLimit() + "）条\n" +
                "   升级VIP可无限回复\n\n" +
                "★ 导入/导出规则\n" +
                "   换设备时可使用\u201c导出规则\u201d保存现有设置\n" +
                "   在新设备上使用\u201c导入规则\u201d恢复设置\n\n" +
                "★ 宝寓智能入住（需配置宝寓API）\n" +
                "   适用于小型酒店和民宿自助办理入住\n\n" +
                "   原理：\n" +
                "   1. App自动读取宝寓系统中的民宿/酒店订单\n" +
                "   2. 提取订单号和客人姓名自动添加到关键词\n" +
                "   3. 订单信息、房间地址、入住二维码自动加入回复内容\n" +
                "   4. 客人发送订单号或姓名即可自动获取入住信息";
        tvFeatureDescription.setText(featureText);

        return view;
    }
}
