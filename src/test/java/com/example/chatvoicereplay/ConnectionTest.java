/*
 * Drives the app's WebSocket link, opened by LoginActivity or MainActivity, against an AppServer.
 * The tests cover device registration, the heartbeat, the reconnect delay, the reply-count sync
 * and the toast shown when reconnecting ends. setUp resets the singletons and starts a fresh
 * server, and tearDown stops it, so no test inherits a connection from another. The app's timers
 * run on simulated main-looper time, while waitUntil polls for effects that arrive on network
 * threads.
 */
package com.example.chatvoicereplay;

import static com.example.chatvoicereplay.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

/** The WebSocket link as LoginActivity opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private AppServer server;
    private AutoReplyConfig config;

    @Before
    public void setUp() throws Exception {
        // Resetting first makes the getInstance call below build a fresh config, not return one
        // left over from an earlier test.
        AppTestSupport.resetSingletons();
        server = AppTestSupport.startServer();
        config = AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openLoginAndWaitForDevice() throws InterruptedException {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The server lists registered devices by the config's WebSocket password, so this waits
        // until the connection the login screen opened has registered.
        waitUntil(() -> server.registeredDevices().contains(config.getWsPassword()));
    }

    @Test
    public void deviceRegisterAndHeartbeatReachServer() throws Exception {
        openLoginAndWaitForDevice();
        assertNull(server.lastHeartbeat());
        // Nothing is sent as a heartbeat at connect time; 24 seconds of simulated time must fire
        // the heartbeat, which carries the password as RecvPass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        waitUntil(() -> server.lastHeartbeat() != null);
        JSONObject heartbeat = new JSONObject(server.lastHeartbeat());
        assertEquals(config.getWsPassword(), heartbeat.getString("RecvPass"));
    }

    @Test
    public void reconnectsAfterDroppedConnection() throws Exception {
        openLoginAndWaitForDevice();
        WebSocketManager ws = WebSocketManager.getInstance(RuntimeEnvironment.getApplication());
        server.dropConnections();
        waitUntil(() -> !ws.isConnected());
        Thread.sleep(200); // the failure callback schedules the reconnect
        // 4900 ms here plus the 100 ms below pin the reconnect delay to five seconds: the device
        // must still be missing after 4900 ms and must register after the last 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(200);
        assertFalse(server.registeredDevices().contains(config.getWsPassword()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil(() -> server.registeredDevices().contains(config.getWsPassword()));
    }

    @Test
    public void syncReplyCountAtFreeLimitSwitchesAutoReplyOff() throws Exception {
        AppTestSupport.loginAndGetMainIntent(server);
        config.setAutoReplyEnabled(true);
        config.setTodayReplyCount(10); // the server's free limit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // the reply-count sync
        waitUntil(() -> !config.isAutoReplyEnabled());
    }

    @Test
    public void mainScreenTellsTheUserAfterTheLastFailedReconnect() throws Exception {
        server.stop(); // nothing answers at the app's URL any more
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebSocketManager ws = WebSocketManager.getInstance(main);
        String failed = "服务器连接失败，请检查网络或WebSocket地址";
        // Each round lets the current attempt fail and then skips the five-second delay. The loop
        // stops once the failure toast is showing. The 300-round cap makes a missing toast fail
        // the assertion instead of looping forever.
        for (int i = 0; i < 300 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            waitUntil(() -> !ws.isConnecting());
            Thread.sleep(20); // the failure callback schedules the reconnect
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the reconnect delay
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
