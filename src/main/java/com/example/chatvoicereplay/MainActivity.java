package com.example.chatvoicereplay;
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {
    public void showKeywordDialog(int index, AutoReplyConfig.KeywordRule rule) {}
    public void showWelcomeMessageDialog(int index, AutoReplyConfig.WelcomeMessage m, String type) {}
}
