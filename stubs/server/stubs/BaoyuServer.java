/*
 * Stands for the Baoyu open API (https://www.bypms.cn/open/...) on this machine: an HTTPS server on
 * the JDK's own com.sun.net.httpserver.HttpsServer at 127.0.0.1:443, with the certificate for
 * www.bypms.cn in baoyu.p12 (port 443 needs root). The JVM that runs the app points the host name here and trusts the
 * certificate with -Djdk.net.hosts.file=stubs/server/stubs/hosts
 * -Djavax.net.ssl.trustStore=stubs/server/stubs/baoyu-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Every request must carry the appId it was started with, a time, and token = md5(secret + time) in
 * lowercase hex; otherwise the answer is state 1. It serves /open/room/list, /open/contract/list
 * (paged by _pidx/_pageSize, filtered by checkIn=start,end), /open/night/list?contractId= and
 * /open/weshop/mnp/qrcode_night?nightId= (a QR-like PNG drawn per night, base64 in qrPic), from
 * baoyu-data.txt, whose check-in days count from today; a night carries its booking's check-in and
 * check-out. Files are found from the project root.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaoyuServer {
    private static final String DIR = "stubs/server/stubs/";

    private final String appId;
    private final String secret;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONArray rooms = new JSONArray();
    private final List<JSONObject> contracts = new ArrayList<>();
    private final Map<Integer, JSONArray> nights = new HashMap<>();

    private BaoyuServer(String appId, String secret) throws Exception {
        this.appId = appId;
        this.secret = secret;
        load();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "baoyu.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        // 默认提供者：Robolectric 下是 Conscrypt，SunJSSE 在那里初始化不了
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/open/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BaoyuServer start(String appId, String secret) throws Exception {
        return new BaoyuServer(appId, secret);
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** Changes the guest of a booking, as an edit in the PMS would. */
    public synchronized void setGuestName(int contractId, String name) throws Exception {
        for (JSONObject c : contracts) {
            if (c.optInt("id") == contractId) {
                c.put("infoRealname", name);
            }
        }
    }

    private void load() throws Exception {
        LocalDate today = LocalDate.now();
        JSONObject contract = null;
        for (String line : Files.readAllLines(Paths.get(DIR + "baoyu-data.txt"))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("room")) {
                rooms.put(new JSONObject().put("id", Integer.parseInt(f[1])).put("address", f[2]));
            } else if (f[0].equals("contract")) {
                LocalDate day = today.plusDays(Integer.parseInt(f[2]));
                contract = new JSONObject().put("id", Integer.parseInt(f[1]))
                        .put("checkIn", day + " 14:00:00").put("checkOut", day + " 12:00:00")
                        .put("unitId", Integer.parseInt(f[3])).put("unitName", f[4])
                        .put("infoRealname", f[5]).put("infoPhone", f[6])
                        .put("channelOrderId", f[7]).put("infoRemark", f[8]);
                contracts.add(contract);
                nights.put(contract.getInt("id"), new JSONArray());
            } else if (f[0].equals("night")) {
                // 每个间夜带所属订单的入住和离店时间
                JSONArray list = nights.get(contract.getInt("id"));
                LocalDate out = LocalDate.parse(contract.getString("checkIn").substring(0, 10)).plusDays(list.length() + 1);
                contract.put("checkOut", out + " 12:00:00");
                list.put(new JSONObject().put("id", Long.parseLong(f[1])).put("roomId", Integer.parseInt(f[2]))
                        .put("contractId", contract.getInt("id")).put("checkIn", contract.get("checkIn")));
                for (int i = 0; i < list.length(); i++) list.getJSONObject(i).put("checkOut", out + " 12:00:00");
            }
        }
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String body;
        try {
            JSONObject json = answer(ex);
            body = json == null ? null : json.toString();
        } catch (Exception e) {
            body = "{\"state\":2,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(HttpExchange ex) throws Exception {
        String time = ex.getRequestHeaders().getFirst("time");
        if (!appId.equals(ex.getRequestHeaders().getFirst("appId")) || time == null
                || !md5(secret + time).equals(ex.getRequestHeaders().getFirst("token"))) {
            return new JSONObject().put("state", 1).put("message", "appId或token错误");
        }
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getQuery();
        for (String p : query == null ? new String[0] : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), p.substring(i + 1));
        }
        JSONObject data = new JSONObject();
        switch (ex.getRequestURI().getPath()) {
            case "/open/room/list":
                data.put("rooms", rooms);
                break;
            case "/open/contract/list": {
                String[] range = q.getOrDefault("checkIn", "").split(",");
                List<JSONObject> hits = new ArrayList<>();
                for (JSONObject c : contracts) {
                    String day = c.getString("checkIn").substring(0, 10);
                    if (range.length == 2 && (day.compareTo(range[0]) < 0 || day.compareTo(range[1]) > 0)) continue;
                    hits.add(c);
                }
                int size = Integer.parseInt(q.getOrDefault("_pageSize", "20"));
                int page = Integer.parseInt(q.getOrDefault("_pidx", "1"));
                JSONArray rows = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(page * size, hits.size()); i++) {
                    rows.put(new JSONObject(hits.get(i).toString()));
                }
                data.put("contracts", rows).put("rowTotal", hits.size())
                        .put("pageTotal", Math.max(1, (hits.size() + size - 1) / size));
                break;
            }
            case "/open/night/list":
                JSONArray list = nights.get(Integer.parseInt(q.getOrDefault("contractId", "0")));
                data.put("nights", list == null ? new JSONArray() : list);
                break;
            case "/open/weshop/mnp/qrcode_night":
                long nightId = Long.parseLong(q.getOrDefault("nightId", "0"));
                boolean known = false;
                for (JSONArray l : nights.values()) {
                    for (int i = 0; i < l.length(); i++) known |= l.getJSONObject(i).getLong("id") == nightId;
                }
                if (!known) return new JSONObject().put("state", 3).put("message", "间夜不存在");
                data.put("qrPic", Base64.getEncoder().encodeToString(qrPng(nightId)));
                break;
            default:
                return null;
        }
        return new JSONObject().put("state", 0).put("message", "成功").put("data", data);
    }

    /** A 21x21-module picture with the three finder squares of a QR code, the rest drawn from the night id. */
    private static byte[] qrPng(long nightId) throws Exception {
        int n = 21, scale = 8;
        BufferedImage img = new BufferedImage((n + 2) * scale, (n + 2) * scale, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(nightId);
        for (int y = 0; y < n + 2; y++) {
            for (int x = 0; x < n + 2; x++) {
                int mx = x - 1, my = y - 1;
                boolean dark = false;
                if (mx >= 0 && my >= 0 && mx < n && my < n) {
                    int fx = mx < 7 ? mx : mx - (n - 7), fy = my < 7 ? my : my - (n - 7);
                    boolean finder = (mx < 7 || mx >= n - 7) && (my < 7 || my >= n - 7) && !(mx >= n - 7 && my >= n - 7);
                    if (finder) {
                        int d = Math.max(Math.abs(fx - 3), Math.abs(fy - 3));
                        dark = d != 2;
                    } else {
                        dark = random.nextBoolean();
                    }
                }
                for (int py = 0; py < scale; py++) {
                    for (int px = 0; px < scale; px++) {
                        img.setRGB(x * scale + px, y * scale + py, dark ? 0x000000 : 0xFFFFFF);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
