package com.google.android.marvin.talkback;
public class TalkBackService extends android.accessibilityservice.AccessibilityService {
    public static boolean isProcessing() { return false; }
    public static boolean isAtWeChatList() { return false; }
    public void onAccessibilityEvent(android.view.accessibility.AccessibilityEvent e) {}
    public void onInterrupt() {}
}
