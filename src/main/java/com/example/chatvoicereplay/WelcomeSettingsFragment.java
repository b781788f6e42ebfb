/*
 * Settings page that lists the stored welcome messages and lets the user add, edit and delete
 * them. Adding and editing open dialogs on MainActivity, and deleting happens here. The page keeps
 * its own ArrayList filled from AutoReplyConfig and shares that object with the adapter. A delete
 * writes the whole list back to config at once, while an edit made in the activity reaches this
 * page through refreshWelcomeMessages. onCreateView must run before the two public methods, since
 * it creates both the list and the adapter.
 */
package com.example.chatvoicereplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎语设置页
 */
public class WelcomeSettingsFragment extends Fragment {

    private AutoReplyConfig config;
    private Button btnAddWelcomeText;
    private Button btnAddWelcomeImage;
    private RecyclerView recyclerWelcomeMessages;
    private WelcomeMessageAdapter welcomeAdapter;
    private List<AutoReplyConfig.WelcomeMessage> welcomeMessages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_settings, container, false);
        config = AutoReplyConfig.getInstance(requireContext());

        btnAddWelcomeText = view.findViewById(R.id.btn_add_welcome_text);
        btnAddWelcomeImage = view.findViewById(R.id.btn_add_welcome_image);
        recyclerWelcomeMessages = view.findViewById(R.id.recycler_welcome_messages);
        
        // 设置RecyclerView
        recyclerWelcomeMessages.setLayoutManager(new LinearLayoutManager(requireContext()));
        // A fresh list owned by this page; later refreshes refill this same object so the
        // adapter's reference stays valid.
        welcomeMessages = new ArrayList<>();
        welcomeMessages.addAll(config.getWelcomeMessages());
        welcomeAdapter = new WelcomeMessageAdapter(welcomeMessages);
        recyclerWelcomeMessages.setAdapter(welcomeAdapter);
        
        setupListeners();
        return view;
    }

    private void setupListeners() {
        btnAddWelcomeText.setOnClickListener(v -> {
            // The dialog lives on MainActivity, so under any other host activity the button does
            // nothing; -1 with a null message means a new entry.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showWelcomeMessageDialog(-1, null, "text");
            }
        });

        btnAddWelcomeImage.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showWelcomeMessageDialog(-1, null, "image");
            }
        });

        // 设置适配器监听器
        welcomeAdapter.setOnItemClickListener((position, message) -> {
            // Passes the row's position and message so the dialog edits that slot, using the
            // message's own type.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showWelcomeMessageDialog(position, message, message.getType());
            }
        });

        welcomeAdapter.setOnItemDeleteListener(position -> {
            // Removes by index, because the position is an int.
            welcomeMessages.remove(position);
            welcomeAdapter.notifyItemRemoved(position);
            // Rebinds the rows after the removed one so their numbers and captured positions
            // shift. With 5 items and position 1 deleted, 4 remain and rows 1 to 3 rebind to show
            // 2, 3 and 4.
            welcomeAdapter.notifyItemRangeChanged(position, welcomeMessages.size() - position);
            // The full list is persisted after every delete.
            config.setWelcomeMessages(welcomeMessages);
            Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 刷新欢迎消息列表
     */
    public void refreshWelcomeMessages() {
        // Clear and addAll keep the same list object the adapter holds, and then a full rebind
        // follows.
        welcomeMessages.clear();
        welcomeMessages.addAll(config.getWelcomeMessages());
        welcomeAdapter.notifyDataSetChanged();
    }

    /**
     * 获取欢迎消息列表
     */
    public List<AutoReplyConfig.WelcomeMessage> getWelcomeMessages() {
        // Returns the live list rather than a copy, so callers' changes reach the adapter.
        return welcomeMessages;
    }
}
