package stubs;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for the app's server (sign-in, billing and relay service), in memory on this machine.
 * It speaks the messages of WebSocketManager: JSON with Type, DeviceId, Data (a JSON string),
 * RecvPass and Timestamp, answered by "<Type>Resp" with code and msg. Accounts, codes and daily
 * reply counts are kept in memory; the code a text message would carry is printed instead. No
 * payment exists here: isMember is always false and every payment result is "not paid".
 * A "register" with empty Data is the device register: the connection is kept under its RecvPass,
 * and "command" / "memberExpired" sent by another client with that RecvPass are passed to it.
 */
public class AppServer extends WebSocketServer {

    private final int minVersionCode;
    private final int freeDailyLimit;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();       // still valid
    private final Map<String, String> sentCodes = new ConcurrentHashMap<>();   // last sent
    private final Map<String, Integer> replyCounts = new ConcurrentHashMap<>(); // phone|date
    private final Map<String, WebSocket> devices = new ConcurrentHashMap<>();   // RecvPass
    private volatile String lastHeartbeat;

    private AppServer(int minVersionCode, int freeDailyLimit) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.minVersionCode = minVersionCode;
        this.freeDailyLimit = freeDailyLimit;
        setReuseAddr(true);
    }

    /** Listens on 127.0.0.1, a free port; returns once it accepts connections. */
    public static AppServer start(int minVersionCode, int freeDailyLimit) {
        AppServer server = new AppServer(minVersionCode, freeDailyLimit);
        server.start();
        try {
            if (!server.started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("app server did not start");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[AppServer] listening on " + server.url());
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public void stop() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The last code sent to that phone. */
    public String codeFor(String phone) {
        return sentCodes.get(phone);
    }

    public void addAccount(String phone, String password) {
        passwords.put(phone, password);
    }

    /** The RecvPass of each device registered now. */
    public Set<String> registeredDevices() {
        return new TreeSet<>(devices.keySet());
    }

    /** The last heartbeat message as received, or null. */
    public String lastHeartbeat() {
        return lastHeartbeat;
    }

    /** Drops every connection at once, without a close handshake (a lost network). */
    public void dropConnections() {
        devices.clear();
        for (WebSocket conn : getConnections()) {
            conn.closeConnection(1006, "dropped");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        devices.values().remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[AppServer] " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String type = msg.optString("Type");
            String dataStr = msg.optString("Data");
            JSONObject data = dataStr.isEmpty() ? new JSONObject() : new JSONObject(dataStr);
            String phone = data.optString("phone");
            String recvPass = msg.optString("RecvPass");
            JSONObject resp = new JSONObject().put("Type", type + "Resp");
            switch (type) {
                case "register":
                    if (dataStr.isEmpty()) {
                        devices.put(recvPass, conn);
                        return;
                    }
                    if (!data.optString("code").equals(codes.get(phone))) {
                        answer(conn, resp, 1, "验证码错误");
                    } else if (passwords.putIfAbsent(phone, data.optString("password")) != null) {
                        answer(conn, resp, 1, "该手机号已注册");
                    } else {
                        codes.remove(phone);
                        answer(conn, resp, 0, "注册成功");
                    }
                    return;
                case "heartbeat":
                    lastHeartbeat = message;
                    return;
                case "sendCode":
                    String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
                    codes.put(phone, code);
                    sentCodes.put(phone, code);
                    System.out.println("[AppServer] 短信验证码 " + phone + " (" + data.optString("codeType") + "): " + code);
                    answer(conn, resp, 0, "验证码已发送");
                    return;
                case "login":
                    if (msg.optInt("AppVersionCode", 0) < minVersionCode) {
                        resp.put("downUrl", "http://127.0.0.1:" + getPort() + "/app.apk");
                        answer(conn, resp, 1001, "版本过旧，请更新后使用");
                    } else if (!passwords.containsKey(phone)) {
                        answer(conn, resp, 1, "账号不存在");
                    } else if (!passwords.get(phone).equals(data.optString("password"))) {
                        answer(conn, resp, 1, "密码错误");
                    } else {
                        resp.put("token", UUID.randomUUID().toString())
                                .put("replyCount", replyCounts.getOrDefault(today(phone), 0))
                                .put("isMember", false)
                                .put("freeUserDailyReplyLimit", freeDailyLimit);
                        answer(conn, resp, 0, "登录成功");
                    }
                    return;
                case "resetPassword":
                    if (!data.optString("code").equals(codes.get(phone))) {
                        answer(conn, resp, 1, "验证码错误");
                    } else if (passwords.replace(phone, data.optString("newPassword")) == null) {
                        answer(conn, resp, 1, "账号不存在");
                    } else {
                        codes.remove(phone);
                        answer(conn, resp, 0, "密码重置成功");
                    }
                    return;
                case "changePassword":
                    if (passwords.replace(phone, data.optString("oldPassword"), data.optString("newPassword"))) {
                        answer(conn, resp, 0, "密码修改成功");
                    } else {
                        answer(conn, resp, 1, "原密码错误");
                    }
                    return;
                case "syncReplyCount":
                    int count = data.optInt("replyCount");
                    replyCounts.put(today(phone), count);
                    resp.put("replyCount", count).put("isMember", false);
                    if (count >= freeDailyLimit) {
                        answer(conn, resp, 2, "今日免费回复次数已用完");
                    } else {
                        answer(conn, resp, 0, "同步成功");
                    }
                    return;
                case "logout":
                    answer(conn, resp, 0, "已退出登录");
                    return;
                case "applyPromoter":
                    answer(conn, resp, 0, "申请已受理");
                    return;
                case "createAlipayOrder":
                    resp.put("orderInfo", "out_trade_no=" + UUID.randomUUID().toString().replace("-", "")
                            + "&subject=VIP&vipType=" + data.optString("vipType"));
                    answer(conn, resp, 0, "订单已创建");
                    return;
                case "alipayPayResult":
                    answer(conn, resp, 1, "未支付");
                    return;
                case "command":
                case "memberExpired":
                    WebSocket device = devices.get(recvPass);
                    if (device != null && device != conn && device.isOpen()) {
                        device.send(message);
                    }
                    return;
                default:
                    answer(conn, resp, 1, "未知消息类型");
            }
        } catch (JSONException e) {
            System.out.println("[AppServer] bad message: " + message);
        }
    }

    private static String today(String phone) {
        return phone + "|" + LocalDate.now();
    }

    private static void answer(WebSocket conn, JSONObject resp, int code, String msg) throws JSONException {
        conn.send(resp.put("code", code).put("msg", msg).toString());
    }
}
