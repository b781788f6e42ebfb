package com.example.chatvoicereplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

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
        setStatic(FloatingWindowService.class, "running", false);
    }

    /** Starts the server stand-in and points the app at it through its own WebSocket URL setting. */
    static AppServer startServer() {
        AppServer server = AppServer.start(0, 10);
        AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication()).setWsUrl(server.url());
        return server;
    }

    /** Polls (sleep + main looper idle) until the condition holds; fails after 30 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 30 s");
    }

    /** Logs in as 13800000000 / 123456 from the launcher screen; returns the MainActivity intent. */
    static Intent loginAndGetMainIntent(AppServer server) throws InterruptedException {
        server.addAccount("13800000000", "123456");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        waitUntil(() -> WebSocketManager.getInstance(login).isConnected());
        ((EditText) login.findViewById(R.id.edit_phone)).setText("13800000000");
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        ((Button) login.findViewById(R.id.btn_login)).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("LoginActivity started " + next);
        }
        return next;
    }

    /**
     * A second client connects, sends the message and closes. It closes only after the server has
     * answered a message sent behind it: the server handles a connection's messages in order, and
     * closing at once could drop a message not yet written.
     */
    static void sendFromAnotherClient(AppServer server, String json) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        WebSocketClient client = new WebSocketClient(URI.create(server.url())) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) { answered.countDown(); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        if (!client.connectBlocking()) {
            throw new AssertionError("could not connect to " + server.url());
        }
        client.send(json);
        client.send("{\"Type\":\"ping\"}");
        if (!answered.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("no answer from " + server.url());
        }
        client.closeBlocking();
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
