package com.example.chatvoicereplay;

import java.lang.reflect.Field;

/**
 * Shared test set-up. Robolectric gives each test a new Application but keeps static fields, so the
 * app's singletons are dropped before each test and the previous test's connection is closed.
 */
public final class AppTestSupport {

    private AppTestSupport() {}

    public static void resetSingletons() throws Exception {
        WebSocketManager ws = (WebSocketManager) getStatic(WebSocketManager.class, "instance");
        if (ws != null) {
            ws.disconnect();
        }
        setStatic(WebSocketManager.class, "instance", null);
        setStatic(WebSocketManager.class, "memberExpiredListener", null);
        setStatic(WebSocketManager.class, "updateListener", null);
        setStatic(WebSocketManager.class, "payResultListener", null);
        setStatic(AuthManager.class, "instance", null);
        setStatic(AutoReplyConfig.class, "instance", null);
        setStatic(AutoReplyConfig.class, "statsListener", null);
        setStatic(AlipayManager.class, "instance", null);
        setStatic(VoiceBroadcastHelper.class, "instance", null);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
