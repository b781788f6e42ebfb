/*
 * Keeps a local copy of upcoming contracts' nights in step with a remote open API and turns each
 * changed night into an auto-reply keyword rule, while also letting the user save and check the
 * company id, appid and secret held in AutoReplyConfig. Data flows from the room list (loaded by
 * the basic check) to the paged contract list, then to the nights of each contract, then to a QR
 * code image per night, and finally to keyword rules. The full validation clears and rebuilds the
 * nights and requests a QR code for every night. A scheduled round instead merges into the
 * existing nights and requests codes only for nights that lack one. baoyuRooms, baoyuNights and
 * externalContext are shared by these paths, and rooms must be loaded before nights can get an
 * address. A main-looper timer starts a round every two minutes, and all network work runs on
 * separate threads.
 */
package com.example.chatvoicereplay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as a settings screen and, through its public methods, as a sync helper that other code
 * can call with its own Context. In the second case that Context is used instead of the fragment's
 * own, for saving rules and writing image files.
 */
public class BaoyuSettingsFragment extends Fragment {
    /**
     * 2 * 60 * 1000 = 120000 ms, measured from the start of one round to the next. A tick that
     * falls due while a round is still running is skipped.
     */
    private static final long SCHEDULE_INTERVAL = 2 * 60 * 1000;

    private EditText editCompanyId;
    private EditText editAppid;
    private EditText editSecret;
    private Button btnSave;
    /**
     * Set in onCreateView, or lazily by startBaoyuBackgroundTask when that is called first.
     */
    private AutoReplyConfig config;

    /**
     * Bound to the main looper and reused across restarts of the timer. scheduledTask is kept so
     * stopScheduledTask can remove exactly that runnable.
     */
    private Handler scheduledHandler;
    private Runnable scheduledTask;
    /**
     * Written on worker threads and read on the main looper, hence volatile.
     */
    private volatile boolean isTaskRunning = false;

    /**
     * Survives across rounds. The full validation clears and rebuilds it, while scheduled rounds
     * merge into it. A night whose havechange is true is picked up by the next keyword sync.
     */
    private List<BaoyuNight> baoyuNights = new ArrayList<>();

    /**
     * Replaced at the start of each synchronized run from its argument. When it is null, the rule
     * sync and image saving fall back to the fragment's own context, which needs the fragment to
     * be attached.
     */
    private Context externalContext = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_baoyu_settings, container, false);

        // Must be set before loadSettings and startScheduledTask, since both read from it.
        config = AutoReplyConfig.getInstance(requireContext());

        editCompanyId = view.findViewById(R.id.edit_baoyu_company_id);
        editAppid = view.findViewById(R.id.edit_baoyu_appid);
        editSecret = view.findViewById(R.id.edit_baoyu_secret);
        btnSave = view.findViewById(R.id.btn_save_baoyu);

        // Runs after all three fields are found, so stored values appear in them and can be saved
        // again unchanged.
        loadSettings();

        btnSave.setOnClickListener(v -> saveSettings());

        // Starts the timer only if an appid and a secret are already stored. Those values are
        // captured once here, so newly saved credentials reach the timer only when the view is
        // created again.
        startScheduledTask();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes only queued ticks. A worker thread that has already started still finishes its
        // round.
        stopScheduledTask();
    }

    private void loadSettings() {
        editCompanyId.setText(config.getBaoyuCompanyId());
        editAppid.setText(config.getBaoyuAppid());
        editSecret.setText(config.getBaoyuSecret());
    }

    /**
     * Returns at once and reports nothing directly. The basic check loads the room list, a 5 s
     * pause follows, and then the full validation runs. Success shows only through the callback
     * and the saved rules.
     */
    public void startBaoyuBackgroundTask() {
        if (config == null) {
            // requireContext throws IllegalStateException when the fragment is not attached, so a
            // first call before onCreateView needs an attached fragment.
            config = AutoReplyConfig.getInstance(requireContext());
        }

        String appid = config.getBaoyuAppid();
        String secret = config.getBaoyuSecret();

        // With either credential empty, no thread is started.
        if (appid.isEmpty() || secret.isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                // The basic check runs first because it fills baoyuRooms, from which the full
                // validation takes night addresses. If it fails, nothing else runs.
                if (!validateBaoyuConfigBasic(appid, secret)) {
                    return;
                }

                // An interrupt during this pause lands in the empty catch and ends the thread
                // before the full validation.
                Thread.sleep(5000);

                // The boolean result is ignored here.
                validateBaoyuConfig(appid, secret);
            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * The first round runs as soon as the main looper reaches the post below. Each later round
     * runs SCHEDULE_INTERVAL after the previous one started.
     */
    private void startScheduledTask() {
        if (config == null) {
            // config is null only if this is called before onCreateView sets it.
            return;
        }

        // Final copies captured by the runnable, used by every round until the timer is started
        // again.
        final String appid = config.getBaoyuAppid();
        final String secret = config.getBaoyuSecret();

        if (appid.isEmpty() || secret.isEmpty()) {
            return;
        }

        if (scheduledHandler == null) {
            scheduledHandler = new Handler(Looper.getMainLooper());
        }

        scheduledTask = new Runnable() {
            @Override
            public void run() {
                // Skip this round if the previous update is still running
                if (isTaskRunning) {
                    if (scheduledHandler != null) {
                        scheduledHandler.postDelayed(this, SCHEDULE_INTERVAL);
                    }
                    return;
                }

                // run() executes on the main looper, so the network round goes to its own thread.
                new Thread(() -> {
                    try {
                        // The finally block clears the flag even when the round throws, so later
                        // ticks are not skipped forever.
                        isTaskRunning = true;
                        runScheduledUpdate(appid, secret);
                    } catch (Exception e) {
                    } finally {
                        isTaskRunning = false;
                    }
                }).start();

                // Reposts right after starting the worker rather than after it ends. A slow round
                // therefore only causes ticks to be skipped, not to pile up.
                if (scheduledHandler != null) {
                    scheduledHandler.postDelayed(this, SCHEDULE_INTERVAL);
                }
            }
        };

        // A post without a delay, so the first round does not wait for the interval.
        scheduledHandler.post(scheduledTask);
    }

    private void stopScheduledTask() {
        // Safe to call before startScheduledTask ever ran, or after it returned early without
        // creating the handler or the runnable.
        if (scheduledHandler != null && scheduledTask != null) {
            scheduledHandler.removeCallbacks(scheduledTask);
        }
    }

    private void runScheduledUpdate(String appid, String secret) {
        // Passes null so the fragment's own context is used for rules and files.
        runScheduledUpdateInternal(appid, secret, null);
    }

    /**
     * For callers outside the fragment. The given context is used for keyword rules and QR files,
     * and passing null falls back to the fragment's context.
     */
    public void runScheduledUpdatePublic(String appid, String secret, Context context) {
        runScheduledUpdateInternal(appid, secret, context);
    }

    // The scheduled rounds, the save check and the full validation run on their own threads and
    // share the night and room lists, so each run holds this fragment's lock for its whole length.
    private synchronized void runScheduledUpdateInternal(String appid, String secret, Context context) {
        // Overwritten on every run, so a context given by an earlier caller does not carry over
        // into a timer round, which passes null.
        this.externalContext = context;
        try {
            // One timestamp and one token are reused for every request in the round, across all
            // pages, nights and QR codes.
            long time = System.currentTimeMillis() / 1000;
            // Request token: MD5 of the secret followed by the Unix time in seconds
            String sign = md5(secret + time);

            // May be an empty string if formatting fails, in which case the checkIn parameter is
            // sent empty.
            String checkInRange = getCheckInRange();

            String url1 = "https://www.bypms.cn/open/contract/list?_pidx=1&_pageSize=200&checkIn=" + checkInRange;
            String response1 = fetchBaoyuPage(url1, appid, time, sign);
            // null covers both a network error and a non-200 status. The round then ends with no
            // local change.
            if (response1 == null) {
                return;
            }

            JSONObject json1 = new JSONObject(response1);
            int state1 = json1.optInt("state", -1);
            // A missing "state" reads as -1 and ends the round like any other non-zero value.
            if (state1 != 0) {
                return;
            }

            JSONObject data1 = json1.optJSONObject("data");
            if (data1 == null) {
                return;
            }

            // Defaults to 1, in which case only the first page is used. Pages 2 through pageTotal
            // are fetched one by one.
            int totalPages = data1.optInt("pageTotal", 1);
            int totalCount = data1.optInt("rowTotal", 0);

            List<BaoyuContract> contracts = new ArrayList<>();
            parseAndSaveContracts(json1, contracts);

            // A page that fails or cannot be parsed is skipped, so this round works without that
            // page's contracts. The 100 ms pause spaces out requests, and an interrupt during it
            // ends the whole round through the outer catch.
            for (int page = 2; page <= totalPages; page++) {
                String url = "https://www.bypms.cn/open/contract/list?_pidx=" + page + "&_pageSize=200&checkIn=" + checkInRange;
                String response = fetchBaoyuPage(url, appid, time, sign);
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        parseAndSaveContracts(json, contracts);
                    } catch (Exception e) {
                    }
                }
                Thread.sleep(100);
            }

            // Order matters: nights are merged first, then QR codes are fetched for nights without
            // one, so that the sync can add the image reply to each rule.
            queryAndUpdateNightInfo(contracts, appid, time, sign);
            updateQrcodes(appid, time, sign);
            syncChangedNightsToKeywordRules();

        } catch (Exception e) {
        }
    }

    private void saveSettings() {
        String companyId = editCompanyId.getText().toString().trim();
        String appid = editAppid.getText().toString().trim();
        String secret = editSecret.getText().toString().trim();

        // Fields are checked in order and only the first empty one is reported. Nothing is saved
        // or sent in that case.
        if (companyId.isEmpty()) {
            Toast.makeText(requireContext(), "请输入Company ID", Toast.LENGTH_SHORT).show();
            return;
        }

        if (appid.isEmpty()) {
            Toast.makeText(requireContext(), "请输入AppID", Toast.LENGTH_SHORT).show();
            return;
        }

        if (secret.isEmpty()) {
            Toast.makeText(requireContext(), "请输入Secret", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the request is pending, so a second tap cannot start another check.
        btnSave.setEnabled(false);
        btnSave.setText("验证中..");

        // The answer may come after the user has left this screen, so it is handled on the main
        // looper with the application context.
        Context appContext = requireContext().getApplicationContext();
        new Thread(() -> {
            // Also refills baoyuRooms as a side effect. Because it is synchronized, it waits for
            // any round in progress to finish.
            boolean isValid = validateBaoyuConfigBasic(appid, secret);

            new Handler(Looper.getMainLooper()).post(() -> {
                btnSave.setEnabled(true);
                btnSave.setText("保存设置");

                if (isValid) {
                    // All three values are stored together and only after the remote room list
                    // returns state 0. A failed check leaves the stored settings as they were.
                    config.setBaoyuCompanyId(companyId);
                    config.setBaoyuAppid(appid);
                    config.setBaoyuSecret(secret);

                    Toast.makeText(appContext, "验证成功，宝寓设置已保存", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(appContext, "验证失败，请检查AppID 和 Secret 是否正确", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Builds the "start,end" check-in filter for the contract list.
     */
    private String getCheckInRange() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();

            // Moving back 6 hours keeps the previous day in range until 06:00. At 03:00 on the
            // 10th the start is the 9th; at 07:00 on the 10th it is the 10th.
            calendar.add(Calendar.HOUR_OF_DAY, -6);
            String startDate = sdf.format(calendar.getTime());

            // Adds 15 days to the already shifted time. 03:00 on the 10th gives the 9th to the
            // 24th; 12:00 on the 10th gives the 10th to the 25th.
            calendar.add(Calendar.DAY_OF_MONTH, 15);
            String endDate = sdf.format(calendar.getTime());

            return startDate + "," + endDate;
        } catch (Exception e) {
            // On any failure the filter becomes empty rather than null, so the URL never contains
            // the text "null".
            return "";
        }
    }

    private boolean validateBaoyuConfigBasic(String appid, String secret) {
        // Private wrapper used by the timer-side and save paths.
        return validateBaoyuConfigBasicInternal(appid, secret);
    }

    public boolean validateBaoyuConfigBasicPublic(String appid, String secret) {
        // Lets outside code run the same check. It shares the fragment's lock with the other runs.
        return validateBaoyuConfigBasicInternal(appid, secret);
    }

    /**
     * Checks the credentials by requesting the room list and, on success, replaces the cached
     * rooms. It returns true only when the response has state 0.
     */
    private synchronized boolean validateBaoyuConfigBasicInternal(String appid, String secret) {
        try {
            long time = System.currentTimeMillis() / 1000;
            // Same token scheme as the contract requests: MD5 of the secret followed by the Unix
            // time in seconds.
            String sign = md5(secret + time);

            String url = "https://www.bypms.cn/open/room/list";

            String response = fetchBaoyuPage(url, appid, time, sign);
            if (response == null) {
                return false;
            }

            JSONObject json = new JSONObject(response);
            int state = json.optInt("state", -1);

            if (state == 0) {
                // Rooms are cleared only after a successful state, so a failed check keeps the
                // previous list.
                baoyuRooms.clear();

                JSONObject data = json.optJSONObject("data");
                // State 0 with no data or no rooms still returns true, leaving an empty room list
                // and empty addresses on later nights.
                if (data != null) {
                    JSONArray roomsArray = data.optJSONArray("rooms");

                    if (roomsArray != null) {
                        for (int i = 0; i < roomsArray.length(); i++) {
                            JSONObject room = roomsArray.getJSONObject(i);
                            // A room without an id gets 0. Only nights or contracts that also
                            // carry room or unit id 0 would then match it.
                            int roomId = room.optInt("id", 0);
                            String address = room.optString("address", "");
                            baoyuRooms.add(new BaoyuRoom(roomId, address));
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // An exception after the clear leaves a partly filled room list and returns false.
            return false;
        }
    }

    private boolean validateBaoyuConfig(String appid, String secret) {
        return validateBaoyuConfigInternal(appid, secret);
    }

    public boolean validateBaoyuConfigPublic(String appid, String secret) {
        // Delegates with a null context, so the fragment's own context is used.
        return validateBaoyuConfigPublic(appid, secret, null);
    }

    public boolean validateBaoyuConfigPublic(String appid, String secret, Context context) {
        return validateBaoyuConfigInternal(appid, secret, context);
    }

    private boolean validateBaoyuConfigInternal(String appid, String secret) {
        return validateBaoyuConfigInternal(appid, secret, null);
    }

    /**
     * Rebuilds everything from scratch and then syncs. It returns false only when the first
     * contract page fails or an exception escapes.
     */
    private synchronized boolean validateBaoyuConfigInternal(String appid, String secret, Context externalContextParam) {
        // Set before any work so that image saving and the rule sync in this run use the caller's
        // context when one is given.
        this.externalContext = externalContextParam;
        try {
            // Only the appid is logged; the secret is used solely to build the token.
            Log.i("BaoyuSync", "===== 开始完整验证 appid=" + appid + " =====");
            long time = System.currentTimeMillis() / 1000;
            String sign = md5(secret + time);

            String checkInRange = getCheckInRange();
            Log.i("BaoyuSync", "查询范围: " + checkInRange);

            String url1 = "https://www.bypms.cn/open/contract/list?_pidx=1&_pageSize=200&checkIn=" + checkInRange;

            String response1 = fetchBaoyuPage(url1, appid, time, sign);
            if (response1 == null) {
                Log.e("BaoyuSync", "获取第一页订单失败，response为null");
                return false;
            }

            JSONObject json1 = new JSONObject(response1);
            int state1 = json1.optInt("state", -1);
            Log.i("BaoyuSync", "订单接口 state=" + state1);

            if (state1 != 0) {
                Log.e("BaoyuSync", "订单接口返回异常: " + response1);
                return false;
            }

            JSONObject data1 = json1.optJSONObject("data");
            if (data1 == null) {
                Log.e("BaoyuSync", "订单接口 data 为 null");
                return false;
            }

            int totalPages = data1.optInt("pageTotal", 1);
            int totalCount = data1.optInt("rowTotal", 0);
            Log.i("BaoyuSync", "订单总数=" + totalCount + ", 总页数=" + totalPages);

            List<BaoyuContract> contracts = new ArrayList<>();
            parseAndSaveContracts(json1, contracts);
            Log.i("BaoyuSync", "第1页解析后 contracts.size=" + contracts.size());

            for (int page = 2; page <= totalPages; page++) {
                String url = "https://www.bypms.cn/open/contract/list?_pidx=" + page + "&_pageSize=200&checkIn=" + checkInRange;
                String response = fetchBaoyuPage(url, appid, time, sign);
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        parseAndSaveContracts(json, contracts);
                        Log.i("BaoyuSync", "第" + page + "页解析后 contracts.size=" + contracts.size());
                    } catch (Exception e) {
                        Log.e("BaoyuSync", "解析第" + page + "页失败", e);
                    }
                } else {
                    Log.w("BaoyuSync", "第" + page + "页请求失败");
                }
                Thread.sleep(100);
            }
            Log.i("BaoyuSync", "订单获取完成，共 " + contracts.size() + " 条");

            // Unlike the scheduled round, this clears baoyuNights before rebuilding it. Every
            // rebuilt night is created flagged as changed, so the sync below rewrites the rule of
            // every night in range.
            queryNightInfoForContracts(contracts, appid, time, sign);
            Log.i("BaoyuSync", "间夜查询完成，共 " + baoyuNights.size() + " 条");

            // Requests a code for every night, including those that had one before the rebuild.
            fetchAllNightQrCodes(appid, time, sign);

            Log.i("BaoyuSync", "即将同步关键词，havechange=true 的间夜共 " + getChangedNights().size() + " 条");
            syncChangedNightsToKeywordRules();

            // Called on whatever thread runs this method, a background thread when it comes from
            // startBaoyuBackgroundTask. UI work in the callback must be posted to the main thread.
            if (validationSuccessCallback != null) {
                validationSuccessCallback.onValidationSuccess();
            }
            Log.i("BaoyuSync", "===== 完整验证结束 =====");

            // Also true when there are no contracts or nights at all.
            return true;
        } catch (Exception e) {
            Log.e("BaoyuSync", "完整验证异常", e);
            return false;
        }
    }

    /**
     * Sends a GET with the appid, time and token as request headers and 10 s connect and read
     * timeouts. It returns the body, or null on any non-200 status or exception.
     */
    private String fetchBaoyuPage(String url, String appid, long time, String sign) {
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("appId", appid);
            conn.setRequestProperty("time", String.valueOf(time));
            conn.setRequestProperty("token", sign);

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which is enough for JSON bodies.
                    response.append(line);
                }
                reader.close();
                return response.toString();
            }
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Merges each contract's nights into the existing list instead of rebuilding it. Nights the
     * server no longer returns stay in the list.
     */
    private void queryAndUpdateNightInfo(List<BaoyuContract> contracts, String appid, long time, String sign) {
        for (BaoyuContract contract : contracts) {
            String url = "https://www.bypms.cn/open/night/list?contractId=" + contract.id;
            String response = fetchBaoyuPage(url, appid, time, sign);

            if (response == null) {
                continue;
            }

            try {
                JSONObject json = new JSONObject(response);
                int state = json.optInt("state", -1);

                if (state == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        JSONArray nightsArray = data.optJSONArray("nights");
                        if (nightsArray != null && nightsArray.length() > 0) {
                            for (int i = 0; i < nightsArray.length(); i++) {
                                JSONObject nightObj = nightsArray.getJSONObject(i);
                                long nightId = nightObj.optLong("id", 0);
                                // Skips only id 0 here, whereas queryNightsByContractId skips
                                // every id that is 0 or below.
                                if (nightId == 0) continue;

                                // Linear search per night, so the cost grows with nights times
                                // known nights.
                                BaoyuNight existingNight = findNightById(nightId);
                                if (existingNight == null) {
                                    // The no-arg constructor is used, and check-in and check-out
                                    // come from the contract. The full path instead reads them
                                    // from the night object.
                                    BaoyuNight newNight = new BaoyuNight();
                                    newNight.id = nightId;
                                    newNight.nightId = nightId;
                                    newNight.contractId = contract.id;
                                    newNight.infoRealname = contract.infoRealname;
                                    newNight.infoPhone = contract.infoPhone;
                                    newNight.channelOrderId = contract.channelOrderId;
                                    newNight.unitName = contract.unitName;
                                    newNight.checkIn = contract.checkIn;
                                    newNight.checkOut = contract.checkOut;
                                    newNight.roomId = nightObj.optLong("roomId", 0);
                                    newNight.address = "";
                                    // An unknown room id, or a room list that was never loaded,
                                    // leaves the address empty.
                                    for (BaoyuRoom room : baoyuRooms) {
                                        if (room.id == newNight.roomId) {
                                            newNight.address = room.address;
                                            break;
                                        }
                                    }
                                    newNight.infoRemark = contract.infoRemark;
                                    // New nights are always flagged, so the next sync creates or
                                    // refreshes their rule.
                                    newNight.havechange = true;
                                    baoyuNights.add(newNight);
                                } else {
                                    // Each guest field is compared with the contract's current
                                    // value. A true flag from earlier stays true, because only the
                                    // sync or resetAllNightChangeFlags clears it.
                                    boolean isChanged = false;

                                    if (!existingNight.infoRealname.equals(contract.infoRealname)) {
                                        isChanged = true;
                                    }
                                    if (!existingNight.infoPhone.equals(contract.infoPhone)) {
                                        isChanged = true;
                                    }
                                    if (!existingNight.channelOrderId.equals(contract.channelOrderId)) {
                                        isChanged = true;
                                    }
                                    if (!existingNight.unitName.equals(contract.unitName)) {
                                        isChanged = true;
                                    }
                                    if (!existingNight.checkIn.equals(contract.checkIn)) {
                                        isChanged = true;
                                    }
                                    if (!existingNight.checkOut.equals(contract.checkOut)) {
                                        isChanged = true;
                                    }
                                    if (!existingNight.infoRemark.equals(contract.infoRemark)) {
                                        isChanged = true;
                                    }

                                    long newRoomId = nightObj.optLong("roomId", 0);
                                    if (existingNight.roomId != newRoomId) {
                                        isChanged = true;
                                    }

                                    // All fields are overwritten whether or not they differed, so
                                    // the night always mirrors the latest contract.
                                    existingNight.infoRealname = contract.infoRealname;
                                    existingNight.infoPhone = contract.infoPhone;
                                    existingNight.channelOrderId = contract.channelOrderId;
                                    existingNight.unitName = contract.unitName;
                                    existingNight.checkIn = contract.checkIn;
                                    existingNight.checkOut = contract.checkOut;
                                    existingNight.infoRemark = contract.infoRemark;
                                    existingNight.roomId = newRoomId;

                                    // The address is recomputed from the current room list. A
                                    // change in the room list alone can therefore flag the night.
                                    String newAddress = "";
                                    for (BaoyuRoom room : baoyuRooms) {
                                        if (room.id == existingNight.roomId) {
                                            newAddress = room.address;
                                            break;
                                        }
                                    }
                                    if (!existingNight.address.equals(newAddress)) {
                                        existingNight.address = newAddress;
                                        isChanged = true;
                                    }

                                    if (isChanged) {
                                        existingNight.havechange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            try {
                // Keeps 100 ms between contracts. An interrupt is swallowed and the loop goes on
                // with the next contract.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns the first night with that nightId, or null.
     */
    private BaoyuNight findNightById(long nightId) {
        for (BaoyuNight night : baoyuNights) {
            if (night.nightId == nightId) {
                return night;
            }
        }
        return null;
    }

    /**
     * Clears every flag without syncing, so the changes pending at that moment never reach the
     * keyword rules.
     */
    public void resetAllNightChangeFlags() {
        for (BaoyuNight night : baoyuNights) {
            night.havechange = false;
        }
    }

    /**
     * Returns a new list holding the same night objects. Changing a night through it changes the
     * cached night; changing the list itself does not.
     */
    public List<BaoyuNight> getChangedNights() {
        List<BaoyuNight> changedNights = new ArrayList<>();
        for (BaoyuNight night : baoyuNights) {
            if (night.havechange) {
                changedNights.add(night);
            }
        }
        return changedNights;
    }

    /**
     * Writes a keyword rule for each flagged night and saves all rules in one write at the end. It
     * does nothing when no night is flagged.
     */
    private void syncChangedNightsToKeywordRules() {
        List<BaoyuNight> changedNights = getChangedNights();
        Log.i("BaoyuSync", "syncChangedNightsToKeywordRules: changedNights.size=" + changedNights.size());
        if (changedNights.isEmpty()) {
            return;
        }

        // getContext returns null once the fragment is detached, so a detached timer round without
        // an external context skips the sync. The flags then stay set for a later run.
        Context ctx = externalContext != null ? externalContext : getContext();
        if (ctx == null) {
            Log.e("BaoyuSync", "syncChangedNightsToKeywordRules: context为null，无法保存关键词");
            return;
        }

        // This local config comes from ctx and shadows the field for the rest of the method.
        AutoReplyConfig config = AutoReplyConfig.getInstance(ctx);
        // The whole rule list is edited in place and written back once by setKeywordRules.
        List<AutoReplyConfig.KeywordRule> existingRules = config.getKeywordRules();

        int addedCount = 0;
        int updatedCount = 0;

        for (BaoyuNight night : changedNights) {
            String nightIdStr = String.valueOf(night.nightId);

            // Find an existing rule that already contains this night id as a keyword
            int ruleIndex = -1;
            // Picks the first rule whose keyword list, after trimming each entry, holds the night
            // id exactly. The other keywords of that rule play no part in the match.
            for (int i = 0; i < existingRules.size(); i++) {
                AutoReplyConfig.KeywordRule rule = existingRules.get(i);
                String[] keywordsArray = rule.getKeywordsArray();
                boolean found = false;
                for (String kw : keywordsArray) {
                    if (kw.trim().equals(nightIdStr)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    ruleIndex = i;
                    break;
                }
            }

            StringBuilder keywordsBuilder = new StringBuilder();
            // With nightId 5012, name N and channel order id C, the keywords become "5012,N,C",
            // plus ",<order id>" when the remark contains one.
            keywordsBuilder.append(nightIdStr)
                    .append(",").append(night.infoRealname)
                    .append(",").append(night.channelOrderId);

            String orderId = extractOrderIdFromRemark(night.infoRemark);
            if (orderId != null && !orderId.isEmpty()) {
                keywordsBuilder.append(",").append(orderId);
                Log.i("BaoyuSync", "从 infoRemark 中提取到订单编号: " + orderId);
            }

            String keywords = keywordsBuilder.toString();
            Log.i("BaoyuSync", "处理间夜 nightId=" + nightIdStr + " existingIndex=" + ruleIndex + " keywords=" + keywords + " qrCodePath=" + night.qrCodePath);

            List<AutoReplyConfig.Reply> replies = new ArrayList<>();
            // Only the part before the first space of each timestamp is shown, so the text lists
            // days without times.
            String checkInDate = formatDateToDay(night.checkIn);
            String checkOutDate = formatDateToDay(night.checkOut);
            // The text reply is always present and includes the guest name, channel order id, day
            // range and room address.
            String textContent = "查询到" + night.infoRealname + night.channelOrderId + "的订单，入住时间是"
                    + checkInDate + "至" + checkOutDate + "，房间在" + night.address + " 请点开下面图片长按,识别微信小程序(宝寓住宿助手小程序),按提示办理入住后点门锁密码项,获得房间门密码";
            replies.add(new AutoReplyConfig.Reply("text", textContent));

            // The image reply is added only when a QR file was saved for this night.
            if (night.qrCodePath != null && !night.qrCodePath.isEmpty()) {
                replies.add(new AutoReplyConfig.Reply("image", night.qrCodePath));
            }

            // An existing rule keeps its place in the list but gets new keywords, replies and
            // priority 99.
            if (ruleIndex != -1) {
                AutoReplyConfig.KeywordRule existingRule = existingRules.get(ruleIndex);
                existingRule.setKeywords(keywords);
                existingRule.setReplies(replies);
                existingRule.setPriority(99);
                updatedCount++;
            } else {
                // New rules are appended at the end with priority 99, and their replies are set
                // after construction.
                AutoReplyConfig.KeywordRule newRule = new AutoReplyConfig.KeywordRule(keywords, "", "text", 99);
                newRule.setReplies(replies);
                existingRules.add(newRule);
                addedCount++;
            }

            // Cleared once the rule is built, so the next sync handles this night only if it
            // changes again.
            night.havechange = false;
        }

        config.setKeywordRules(existingRules);
        Log.i("BaoyuSync", "关键词同步完成：新增=" + addedCount + " 更新=" + updatedCount);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd"; a value without a space comes back unchanged,
     * and null or empty gives "".
     */
    private String formatDateToDay(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            return "";
        }
        int spaceIndex = dateStr.indexOf(' ');
        if (spaceIndex != -1) {
            return dateStr.substring(0, spaceIndex);
        }
        return dateStr;
    }

    /**
     * Pulls an order id that follows one of two prefixes out of a free-text remark. It returns
     * null when there is no prefix, nothing after it, or no digit.
     */
    private String extractOrderIdFromRemark(String remark) {
        if (remark == null || remark.isEmpty()) {
            return null;
        }

        String[] prefixes = {"订单编号：", "订单号："};
        int startIndex = -1;
        String usedPrefix = null;

        // The prefixes are tried in order and the first one found is used. A remark holding both
        // uses the position of "订单编号：" even if "订单号：" comes earlier.
        for (String prefix : prefixes) {
            startIndex = remark.indexOf(prefix);
            if (startIndex != -1) {
                usedPrefix = prefix;
                break;
            }
        }

        if (startIndex == -1 || usedPrefix == null) {
            return null;
        }

        // Moves past the prefix so that the id starts right after the full-width colon.
        startIndex += usedPrefix.length();

        // The order id ends at the first full-width or ASCII semicolon, else at a comma, else at the end
        int endIndex = remark.indexOf('；', startIndex);
        int endIndex2 = remark.indexOf(';', startIndex);
        // Keeps whichever semicolon comes first. For "订单号：AB12；x;y" the full-width one comes
        // first, so the id is "AB12".
        if (endIndex == -1 || (endIndex2 != -1 && endIndex2 < endIndex)) {
            endIndex = endIndex2;
        }

        if (endIndex == -1) {
            // Only an ASCII comma is checked, and only when neither kind of semicolon follows the
            // prefix.
            endIndex = remark.indexOf(',', startIndex);
            if (endIndex == -1) {
                endIndex = remark.length();
            }
        }

        String orderId = remark.substring(startIndex, endIndex).trim();

        // The pattern matches only if the id contains at least one digit, so "N/A" is dropped and
        // "AB12" is kept.
        if (orderId.isEmpty() || !orderId.matches(".*\\d+.*")) {
            return null;
        }

        return orderId;
    }

    /**
     * Scheduled-round variant: only nights without a saved path get a request, so each night's
     * code is normally fetched once.
     */
    private void updateQrcodes(String appid, long time, String sign) {
        for (BaoyuNight night : baoyuNights) {
            if (night.qrCodePath != null && !night.qrCodePath.isEmpty()) {
                continue;
            }

            String nightId = String.valueOf(night.nightId);
            String filePath = fetchNightQrCode(nightId, appid, time, sign);

            if (filePath != null && !filePath.isEmpty()) {
                // fetchNightQrCode has already stored this path through updateNightQrCodePath;
                // this assigns the same value again.
                night.qrCodePath = filePath;
            }

            try {
                // 200 ms between QR requests. An interrupt is swallowed and the loop continues.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }

    private void queryNightInfoForContracts(List<BaoyuContract> contracts, String appid, long time, String sign) {
        // Cleared before any request, so if every request fails the list ends up empty.
        baoyuNights.clear();

        for (BaoyuContract contract : contracts) {
            queryNightsByContractId(contract, appid, time, sign);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Does its own HTTP request instead of calling fetchBaoyuPage so that it can log per-contract
     * failures. Each valid night becomes a new, flagged BaoyuNight.
     */
    private void queryNightsByContractId(BaoyuContract contract, String appid, long time, String sign) {
        HttpURLConnection conn = null;
        try {
            String urlString = "https://www.bypms.cn/open/night/list?contractId=" + contract.id;
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("appId", appid);
            conn.setRequestProperty("time", String.valueOf(time));
            conn.setRequestProperty("token", sign);

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                try {
                    JSONObject json = new JSONObject(response.toString());
                    int state = json.optInt("state", -1);

                    if (state == 0) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            JSONArray nightsArray = data.optJSONArray("nights");

                            Log.i("BaoyuSync", "订单id=" + contract.id + " 间夜数量=" + (nightsArray != null ? nightsArray.length() : 0));

                            if (nightsArray != null && nightsArray.length() > 0) {
                                for (int i = 0; i < nightsArray.length(); i++) {
                                    JSONObject nightObj = nightsArray.getJSONObject(i);
                                    long nightId = nightObj.optLong("id", 0);
                                    // Ids of 0 or below are skipped.
                                    if (nightId <= 0) continue;

                                    long roomId = nightObj.optLong("roomId", 0);
                                    // Dates come from the night object itself, unlike the merge
                                    // path, which copies the contract's.
                                    String checkIn = nightObj.optString("checkIn", "");
                                    String checkOut = nightObj.optString("checkOut", "");

                                    String address = "";
                                    for (BaoyuRoom room : baoyuRooms) {
                                        if (room.id == roomId) {
                                            address = room.address;
                                            break;
                                        }
                                    }

                                    // This constructor sets havechange to true and qrCodePath to
                                    // "".
                                    BaoyuNight night = new BaoyuNight(
                                            nightId,
                                            contract.id,
                                            contract.infoRealname,
                                            contract.infoPhone,
                                            contract.channelOrderId,
                                            contract.unitName,
                                            checkIn,
                                            checkOut,
                                            roomId,
                                            address,
                                            contract.infoRemark
                                    );

                                    baoyuNights.add(night);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("BaoyuSync", "解析订单id=" + contract.id + "间夜失败", e);
                }
            } else {
                // A non-200 status is logged, while network exceptions reach the outer catch and
                // are dropped without a log.
                Log.w("BaoyuSync", "订单id=" + contract.id + " HTTP请求失败 code=" + responseCode);
            }
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A QR code is requested for every night, even when one already exists. The saved path reaches
     * the night through updateNightQrCodePath rather than through the return value.
     */
    private void fetchAllNightQrCodes(String appid, long time, String sign) {

        // On the full path every night has just been rebuilt with an empty path, so a failed
        // request leaves that night without an image reply.
        for (int i = 0; i < baoyuNights.size(); i++) {
            BaoyuNight night = baoyuNights.get(i);
            String nightId = String.valueOf(night.nightId);

            fetchNightQrCode(nightId, appid, time, sign);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Downloads one night's QR code and saves it as a file. It returns the absolute path, or null
     * on any failure.
     */
    private String fetchNightQrCode(String nightId, String appid, long time, String sign) {
        HttpURLConnection conn = null;
        try {
            String urlString = "https://www.bypms.cn/open/weshop/mnp/qrcode_night?nightId=" + nightId;
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("appId", appid);
            conn.setRequestProperty("time", String.valueOf(time));
            conn.setRequestProperty("token", sign);

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                try {
                    JSONObject json = new JSONObject(response.toString());
                    int state = json.optInt("state", -1);
                    String message = json.optString("message", "");

                    if (state == 0) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // The base64 image, possibly with a data URI prefix, which
                            // saveBase64AsImage removes.
                            String qrPic = data.optString("qrPic", "");
                            if (!qrPic.isEmpty()) {
                                // One file per night id, overwritten on every fetch.
                                String savedPath = saveBase64AsImage(nightId, qrPic);
                                if (savedPath != null) {
                                    // Puts the path on the cached night before returning it, so
                                    // callers that ignore the return value still get it.
                                    updateNightQrCodePath(nightId, savedPath);
                                    return savedPath;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Appends to the caller's list instead of replacing it, so pages add up in order.
     */
    private void parseAndSaveContracts(JSONObject json, List<BaoyuContract> contracts) {
        try {
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return;
            }

            JSONArray contractsArray = data.optJSONArray("contracts");
            if (contractsArray == null) {
                return;
            }

            for (int i = 0; i < contractsArray.length(); i++) {
                JSONObject contractObj = contractsArray.getJSONObject(i);

                // Missing numbers default to 0 and missing strings to "".
                int id = contractObj.optInt("id", 0);
                String infoRealname = contractObj.optString("infoRealname", "");
                String infoPhone = contractObj.optString("infoPhone", "");
                String channelOrderId = contractObj.optString("channelOrderId", "");
                int unitId = contractObj.optInt("unitId", 0);
                String unitName = contractObj.optString("unitName", "");
                String checkIn = contractObj.optString("checkIn", "");
                String checkOut = contractObj.optString("checkOut", "");
                String infoRemark = contractObj.optString("infoRemark", "");

                // The contract's unitId is matched against room ids, and no match leaves the
                // address empty.
                String address = "";
                for (BaoyuRoom room : baoyuRooms) {
                    if (room.id == unitId) {
                        address = room.address;
                        break;
                    }
                }

                BaoyuContract contract = new BaoyuContract(
                        id, infoRealname, infoPhone, channelOrderId,
                        unitId, unitName, checkIn, checkOut, address, "", infoRemark
                );

                contracts.add(contract);
            }
        } catch (Exception e) {
        }
    }

    private void printBase64InChunks(String tag, String base64) {
        int chunkSize = 3000;
        int totalChunks = (int) Math.ceil((double) base64.length() / chunkSize);

        for (int i = 0; i < base64.length(); i += chunkSize) {
            int start = i;
            int end = Math.min(base64.length(), i + chunkSize);
        }
    }

    /**
     * Decodes a base64 image and writes it to qrcodes/qrcode_<nightId>.png under the app's
     * external files directory. It returns the absolute path, or null on any failure.
     */
    private String saveBase64AsImage(String nightId, String base64Data) {
        try {
            // Strip a data URI prefix such as "data:image/png;base64,"
            if (base64Data.contains(",")) {
                // Takes the piece between the first and second comma. A value ending in a comma
                // and nothing after it throws here, and the outer catch returns null.
                base64Data = base64Data.split(",")[1];
            }

            if (base64Data.isEmpty()) {
                return null;
            }

            // Removes line breaks and spaces that would otherwise disturb decoding.
            base64Data = base64Data.replaceAll("\\s+", "");

            byte[] imageBytes = null;
            try {
                // Falls back to NO_WRAP and then to URL_SAFE, but only when the previous attempt
                // throws IllegalArgumentException.
                imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
            } catch (IllegalArgumentException e1) {
                try {
                    imageBytes = Base64.decode(base64Data, Base64.NO_WRAP);
                } catch (IllegalArgumentException e2) {
                    try {
                        imageBytes = Base64.decode(base64Data, Base64.URL_SAFE);
                    } catch (IllegalArgumentException e3) {
                        return null;
                    }
                }
            }

            if (imageBytes == null || imageBytes.length == 0) {
                return null;
            }

            // isAdded is checked first so that requireContext is never called on a detached
            // fragment.
            Context ctx = externalContext != null ? externalContext : (isAdded() ? requireContext() : null);
            if (ctx == null) {
                return null;
            }
            File qrDir = new File(ctx.getExternalFilesDir(null), "qrcodes");
            if (!qrDir.exists()) {
                // A failed mkdirs still passes if the directory exists by now, for example when
                // another thread created it in between.
                if (!qrDir.mkdirs() && !qrDir.exists()) {
                    return null;
                }
            }

            // The name depends only on the night id, so a later fetch replaces the earlier image.
            File imageFile = new File(qrDir, "qrcode_" + nightId + ".png");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                fos.write(imageBytes);
                fos.flush();
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }

            // A missing or zero-length file counts as a failure.
            if (imageFile.exists() && imageFile.length() > 0) {
                return imageFile.getAbsolutePath();
            } else {
                return null;
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the path on the first night with that id. A non-numeric id is caught and ignored.
     */
    private void updateNightQrCodePath(String nightId, String qrCodePath) {
        try {
            long nightIdLong = Long.parseLong(nightId);

            for (BaoyuNight night : baoyuNights) {
                if (night.nightId == nightIdLong) {
                    night.qrCodePath = qrCodePath;
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    private void printJsonInChunks(String tag, String json) {
        int chunkSize = 3000;

        for (int i = 0; i < json.length(); i += chunkSize) {
            int start = i;
            int end = Math.min(json.length(), i + chunkSize);
        }
    }

    /**
     * Returns the digest as 32 lower-case hex characters, or "" if hashing fails.
     */
    private String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = str.getBytes("UTF-8");
            byte[] digest = md.digest(bytes);

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(b & 0xFF);
                // Pads to two digits: byte 0x0A gives "a" from toHexString and is written as "0a".
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * One entry of the remote room list. Its int id is compared with long night room ids (widened)
     * and with contract unit ids.
     */
    public static class BaoyuRoom {
        public int id;
        public String address;

        public BaoyuRoom(int id, String address) {
            this.id = id;
            this.address = address;
        }
    }

    /**
     * Filled only by the basic check and replaced on each successful one. Contract parsing and
     * every night path read it for addresses.
     */
    private List<BaoyuRoom> baoyuRooms = new ArrayList<>();

    /**
     * One contract from the list pages. Its guest fields are copied onto each of its nights, and
     * comparing them drives change detection.
     */
    public static class BaoyuContract {
        public int id;
        public String infoRealname;
        public String infoPhone;
        public String channelOrderId;
        public int unitId;
        public String unitName;
        public String checkIn;
        public String checkOut;
        public String address;
        public String qrCodePath;
        public java.util.List<Long> nightIds;
        public String infoRemark;

        public BaoyuContract(int id, String infoRealname, String infoPhone, String channelOrderId,
                      int unitId, String unitName, String checkIn, String checkOut,
                      String address, String qrCodePath, String infoRemark) {
            this.id = id;
            this.infoRealname = infoRealname;
            this.infoPhone = infoPhone;
            this.channelOrderId = channelOrderId;
            this.unitId = unitId;
            this.unitName = unitName;
            this.checkIn = checkIn;
            this.checkOut = checkOut;
            this.address = address;
            this.qrCodePath = qrCodePath;
            // A null remark becomes "" so that equality checks and order id extraction always see
            // a string.
            this.infoRemark = infoRemark != null ? infoRemark : "";
            this.nightIds = new java.util.ArrayList<>();
        }
    }

    /**
     * One night of a contract, the unit that becomes a keyword rule. id and nightId hold the same
     * value on both creation paths.
     */
    public static class BaoyuNight {
        public long id;
        public long nightId;
        public int contractId;
        public String infoRealname;
        public String infoPhone;
        public String channelOrderId;
        public String unitName;
        public String checkIn;
        public String checkOut;
        public long roomId;
        public String address;
        public String qrCodePath = "";

        /**
         * Set when a night is created or its data changes, and cleared by the rule sync or by
         * resetAllNightChangeFlags.
         */
        public boolean havechange = false;

        public String infoRemark = "";

        /**
         * Used by the merge path, which sets every field itself. String fields without an
         * initializer start as null until set.
         */
        public BaoyuNight() {
        }

        /**
         * Used by the full rebuild. Every night created here starts flagged for sync.
         */
        public BaoyuNight(long nightId, int contractId, String infoRealname, String infoPhone,
                          String channelOrderId, String unitName, String checkIn, String checkOut,
                          long roomId, String address, String infoRemark) {
            this.id = nightId;
            this.nightId = nightId;
            this.contractId = contractId;
            this.infoRealname = infoRealname;
            this.infoPhone = infoPhone;
            this.channelOrderId = channelOrderId;
            this.unitName = unitName;
            this.checkIn = checkIn;
            this.checkOut = checkOut;
            this.roomId = roomId;
            this.address = address;
            this.qrCodePath = "";
            this.havechange = true;
            this.infoRemark = infoRemark != null ? infoRemark : "";
        }
    }

    /**
     * Invoked once per successful full validation, on the validating thread.
     */
    private ValidationSuccessCallback validationSuccessCallback;

    public void setValidationSuccessCallback(ValidationSuccessCallback callback) {
        this.validationSuccessCallback = callback;
    }

    /**
     * Signals that a full validation finished and the keyword sync has run.
     */
    public interface ValidationSuccessCallback {
        void onValidationSuccess();
    }
}
