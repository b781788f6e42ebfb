/*
 * Plays chat text through one Android TextToSpeech instance held by a process-wide singleton.
 * Callers hand a Context to init or ensureReady, ask shouldFilter whether to drop a message, then
 * call speak or speakWithSender. Engine creation tries the system default first, then each
 * discovered engine package (or the built-in list when none are found), and keeps the first that
 * accepts Chinese. Texts arriving while the engine is down wait in pendingQueue while
 * triggerReinit rebuilds it under a cooldown. A main-looper health check every 30 seconds restarts
 * a dead engine or times out a stuck utterance, and a shared failure counter limits how many
 * failures lead to a restart.
 */
package com.example.chatvoicereplay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 语音播报工具类
 * 单例模式，管理 TTS 实例，支持播报去重、过滤、队列、
 * 运行时自动重新初始化、TTS 引擎自动发现与选择、
 * 播报失败自动恢复、健康监控。
 */
public class VoiceBroadcastHelper {

    private static final String TAG = "VoiceBroadcast";
    private static final long DEDUP_TIME = 5000;          // 5秒内相同消息不重复播报
    private static final long REINIT_COOLDOWN = 10000;    // 10秒内不重复 reinit
    /**
     * Failures are counted first and then compared with <=, so the first three consecutive
     * failures each lead to a restart and the fourth gives up.
     */
    private static final int MAX_RETRY = 3;               // 单次播报失败最大重试次数
    private static final long UTTERANCE_TIMEOUT = 10000;  // 播报超时(10秒)
    private static final long HEALTH_CHECK_INTERVAL = 30000; // 健康检查间隔(30秒)

    // 候选 TTS 引擎包名（按优先级排列）
    private static final String[] TTS_ENGINES = {
            "com.iflytek.speechcloud",    // 讯飞
            "com.xiaomi.mibrain.speech",  // 小米小爱
            "com.google.android.tts",     // Google
            "com.samsung.SMT",            // 三星
            "com.baidu.duersdk.opensdk",  // 百度
    };

    /**
     * Not volatile; all access goes through the synchronized getInstance.
     */
    private static VoiceBroadcastHelper instance;
    private TextToSpeech tts;
    private volatile boolean isInitialized = false;
    private volatile boolean isReinitializing = false;
    /**
     * These two drive the 5-second dedup and are updated only when a text is actually handed to
     * the engine, not when it is queued.
     */
    private String lastSpokenText = "";
    private long lastSpokenTime = 0;
    /**
     * Starts at 0, so the first restart is never held back by the cooldown.
     */
    private long lastReinitTime = 0;

    // 待播报队列（TTS 未就绪时暂存）
    private final ConcurrentLinkedQueue<String> pendingQueue = new ConcurrentLinkedQueue<>();

    // 主线程 Handler，用于重试和健康检查
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable object is kept so removeCallbacks in scheduleHealthCheck can find the earlier
     * posting.
     */
    private final Runnable healthCheckRunnable = this::performHealthCheck;

    // 保存 Context（从外部传入时使用）
    private Context initContext;

    // 连续失败计数器
    private int consecutiveFailures = 0;
    /**
     * Starts at 0, so the first speak call always runs a health check first.
     */
    private long lastHealthCheckTime = 0;

    // 当前正在播报的消息（用于 onError 回调）
    private long lastUtteranceStartTime = 0;
    /**
     * Set by onStart and cleared by onDone, onError or a health-check timeout; volatile because
     * the progress callbacks may run on a thread other than the caller's.
     */
    private volatile boolean isUtteranceInProgress = false;
    /**
     * Set by speak and cleared by onDone; handleUtteranceError requeues it. Texts sent from
     * processPendingQueue never set it, so their failures are not requeued.
     */
    private String currentUtteranceText = null;

    // 可用 TTS 引擎列表（init 时缓存）
    private String[] discoveredEngines = null;

    private VoiceBroadcastHelper() {
    }

    public static synchronized VoiceBroadcastHelper getInstance() {
        if (instance == null) {
            instance = new VoiceBroadcastHelper();
        }
        return instance;
    }

    /**
     * 初始化 TTS 引擎（先尝试系统默认引擎，失败后依次尝试其他引擎）
     */
    public void init(Context context) {
        Log.i(TAG, "🔧 init() 被调用，tts=" + (tts != null ? "已存在" : "null") + ", isInitialized=" + isInitialized);
        // 保存 Context
        if (context != null) {
            // The application context is stored instead of the caller's, because the singleton
            // keeps it for its whole lifetime. A null argument keeps whatever context was stored
            // earlier.
            this.initContext = context.getApplicationContext();
        }

        // TTS 已就绪 → 直接返回
        if (tts != null && isInitialized) {
            return;
        }

        // tts 存在但未就绪 → 触发重新初始化
        if (tts != null && !isInitialized && !isReinitializing) {
            Log.w(TAG, "TTS 对象存在但未就绪，触发重新初始化");
            // This path goes through the cooldown in triggerReinit, unlike a fresh creation below.
            triggerReinit();
            return;
        }

        // tts 为 null 且 Context 可用 → 新建
        if (tts == null && initContext != null) {
            discoverEngines(initContext);
            tryInitTts(initContext, -1); // 先尝试系统默认引擎
        }
    }

    /**
     * 自动恢复 TTS
     */
    public void ensureReady(Context context) {
        // Unlike init, this fills initContext only when none is stored yet.
        if (this.initContext == null && context != null) {
            this.initContext = context.getApplicationContext();
        }
        if (tts == null || !isInitialized) {
            Log.i(TAG, "🔧 ensureReady: TTS 未就绪，触发初始化");
            // With no engine object, creation starts directly and skips the reinit cooldown; with
            // an object that is not ready, the cooled-down restart path is used.
            if (tts == null && initContext != null) {
                discoverEngines(initContext);
                tryInitTts(initContext, -1);
            } else if (!isReinitializing) {
                triggerReinit();
            }
        }
    }

    /**
     * 发现系统所有可用 TTS 引擎
     */
    private void discoverEngines(Context context) {
        try {
            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            PackageManager pm = context.getPackageManager();
            // Lists every installed service that handles the TTS service action. The result is in
            // PackageManager's order, not the priority order of TTS_ENGINES.
            List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                discoveredEngines = new String[services.size()];
                Log.i(TAG, "🔍 发现 " + services.size() + " 个 TTS 引擎:");
                for (int i = 0; i < services.size(); i++) {
                    String pkg = services.get(i).serviceInfo.packageName;
                    discoveredEngines[i] = pkg;
                    Log.i(TAG, "  [" + i + "] " + pkg);
                }
            } else {
                // An empty result leaves any earlier discoveredEngines untouched.
                Log.w(TAG, "⚠️ 未发现任何 TTS 引擎");
            }
        } catch (Exception e) {
            Log.e(TAG, "查询 TTS 引擎异常: " + e.getMessage(), e);
        }
    }

    /**
     * 尝试用指定引擎初始化 TTS
     * @param engineIndex -1=系统默认, 0~N=使用引擎列表中的引擎
     */
    private void tryInitTts(Context context, int engineIndex) {
        // The list is picked once per attempt and captured by the listener, so a retry chain keeps
        // walking the same array.
        String[] engineNames = discoveredEngines != null && discoveredEngines.length > 0
                ? discoveredEngines : TTS_ENGINES;

        try {
            // Runs asynchronously after the constructor returns and reads the tts field assigned
            // below.
            TextToSpeech.OnInitListener listener = status -> {
                Log.i(TAG, "🔔 TTS 回调触发，status=" + status + ", engineIndex=" + engineIndex);

                if (status == TextToSpeech.SUCCESS) {
                    // Any result other than missing data or unsupported language, for example a
                    // country-specific match, counts as ready.
                    int result = tts.setLanguage(Locale.CHINESE);
                    isInitialized = (result != TextToSpeech.LANG_MISSING_DATA
                            && result != TextToSpeech.LANG_NOT_SUPPORTED);
                    Log.i(TAG, "TTS 初始化" + (isInitialized ? "成功" : "失败")
                            + ", setLanguage result=" + result);

                    // The restart flag set by reinit is cleared here, once the engine has
                    // answered.
                    isReinitializing = false;
                    consecutiveFailures = 0;
                    if (isInitialized) {
                        // 设置播报结果回调
                        setupUtteranceListener();
                        // 处理待播报队列
                        processPendingQueue();
                        // 启动健康检查
                        scheduleHealthCheck();
                    } else {
                        // 当前引擎不支持中文，尝试下一个
                        Log.w(TAG, "当前引擎不支持中文，尝试下一个...");
                        tts.shutdown();
                        tts = null;
                        // Attempts run -1 (the system default), then 0, 1, … up to the last engine
                        // name. With n names, at most n + 1 attempts are made before giving up.
                        int nextIndex = engineIndex + 1;
                        if (nextIndex < engineNames.length) {
                            tryInitTts(context, nextIndex);
                        } else {
                            Log.e(TAG, "❌ 所有引擎均不支持中文");
                        }
                    }
                } else {
                    Log.w(TAG, "TTS 引擎初始化失败(status=" + status + ")，尝试下一个引擎...");
                    isReinitializing = false;
                    // 清理旧实例
                    if (tts != null) {
                        tts.shutdown();
                        tts = null;
                    }
                    // 尝试下一个引擎
                    int nextIndex = engineIndex + 1;
                    if (nextIndex < engineNames.length) {
                        tryInitTts(context, nextIndex);
                    } else {
                        Log.e(TAG, "❌ 所有 TTS 引擎均初始化失败，请在系统设置中启用文字转语音引擎");
                    }
                }
            };

            if (engineIndex < 0) {
                // 使用系统默认引擎
                Log.i(TAG, "尝试系统默认 TTS 引擎...");
                // engineIndex -1 uses the default engine; 0 and up index engineNames.
                tts = new TextToSpeech(context, listener);
            } else {
                String engine = engineNames[engineIndex];
                Log.i(TAG, "尝试指定 TTS 引擎: " + engine);
                tts = new TextToSpeech(context, listener, engine);
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ TTS 创建异常: " + e.getMessage(), e);
        }
    }

    /**
     * 设置播报结果监听器（成功/失败回调）
     */
    private void setupUtteranceListener() {
        if (tts == null) return;

        // The listener is installed only after a successful Chinese setup, so utterances from an
        // engine that was rejected are never tracked.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.i(TAG, "🔊 播报开始: " + utteranceId);
                isUtteranceInProgress = true;
                lastUtteranceStartTime = System.currentTimeMillis();
            }

            @Override
            public void onDone(String utteranceId) {
                Log.i(TAG, "✅ 播报完成: " + utteranceId);
                isUtteranceInProgress = false;
                consecutiveFailures = 0; // 成功后重置失败计数
                currentUtteranceText = null;
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "❌ 播报失败: " + utteranceId);
                isUtteranceInProgress = false;
                // Both onError overloads lead to the same handling.
                handleUtteranceError();
            }

            // 带 errorCode 的重载
            @Override
            public void onError(String utteranceId, int errorCode) {
                Log.e(TAG, "❌ 播报失败: " + utteranceId + ", errorCode=" + errorCode);
                isUtteranceInProgress = false;
                handleUtteranceError();
            }
        });
    }

    /**
     * 播报失败处理：记录失败数，尝试重新初始化
     */
    private void handleUtteranceError() {
        // Example: a first error makes the count 1, which is at most 3, so the text is requeued
        // and a restart starts. A fourth consecutive error only raises the count. With no current
        // text, only the count changes.
        consecutiveFailures++;
        if (currentUtteranceText != null && consecutiveFailures <= MAX_RETRY) {
            Log.w(TAG, "播报失败，重新加入队列重试...");
            pendingQueue.offer(currentUtteranceText);
            currentUtteranceText = null;
            triggerReinit();
        }
    }

    /**
     * 启动定时健康检查
     */
    private void scheduleHealthCheck() {
        // A pending check is replaced, so only one chain of checks runs.
        mainHandler.removeCallbacks(healthCheckRunnable);
        // The chain starts after a successful init and re-arms itself on every run.
        mainHandler.postDelayed(healthCheckRunnable, HEALTH_CHECK_INTERVAL);
    }

    /**
     * 执行健康检查：检测 TTS 是否真正可用
     */
    private void performHealthCheck() {
        lastHealthCheckTime = System.currentTimeMillis();
        if (tts == null || !isInitialized) {
            Log.w(TAG, "💡 健康检查: TTS 引擎未就绪，触发重新初始化");
            triggerReinit();
        } else {
            // 检查播报是否超时卡住
            if (isUtteranceInProgress) {
                // Checks fire only every 30 seconds, so a stuck utterance is noticed somewhere
                // between 10 and about 40 seconds after onStart. Example: started at t, check at
                // t+12000 gives 12000 > 10000, so it counts as a failure.
                long elapsed = lastHealthCheckTime - lastUtteranceStartTime;
                if (elapsed > UTTERANCE_TIMEOUT) {
                    Log.w(TAG, "💡 健康检查: 播报超时，引擎可能已断开");
                    isUtteranceInProgress = false;
                    handleUtteranceError();
                }
            }
        }
        // 继续定时检查
        scheduleHealthCheck();
    }

    /**
     * 播报消息（去重+未就绪时自动恢复）
     * @param text 播报内容
     */
    public void speak(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }

        // 消息去重
        long currentTime = System.currentTimeMillis();
        // Example: "A" spoken at 0 ms, "A" again at 3000 ms is skipped, at 6000 ms it plays. Only
        // the last sent text is compared, so "A", "B", "A" all play.
        if (text.equals(lastSpokenText) && (currentTime - lastSpokenTime) < DEDUP_TIME) {
            Log.i(TAG, "跳过重复播报: " + text);
            return;
        }

        // 播报前主动检查引擎状态（距离上次检查超过60秒才检查）
        if (currentTime - lastHealthCheckTime > 60000) {
            Log.i(TAG, "💡 播报前主动检查引擎状态...");
            performHealthCheck();
        }

        // 检查 TTS 是否就绪
        if (tts == null || !isInitialized) {
            Log.w(TAG, "TTS 引擎未就绪，加入待播报队列...");
            // Queued texts skip dedup and may sit beside earlier ones; only the newest is spoken
            // later.
            pendingQueue.offer(text);
            // 尝试重新初始化（带冷却）
            triggerReinit();
            return;
        }

        lastSpokenText = text;
        lastSpokenTime = currentTime;
        currentUtteranceText = text;

        // 执行播报
        int result = tts.speak(text, TextToSpeech.QUEUE_ADD, null, "msg_" + currentTime);
        // SUCCESS only means the request was accepted; the real outcome comes through the progress
        // listener.
        if (result == TextToSpeech.SUCCESS) {
            Log.i(TAG, "🔊 语音播报请求已发送: " + text);
            if (initContext != null) {
                AutoReplyConfig.getInstance(initContext).incrementBroadcastCount();
            }
        } else {
            Log.w(TAG, "⚠️ TTS speak 返回失败(result=" + result + ")");
            consecutiveFailures++;
            // The text is queued even when giving up, so the next successful init can still speak
            // it.
            pendingQueue.offer(text); // 失败的消息保留到队列
            currentUtteranceText = null;
            // 连续失败超 MAX_RETRY 次时放弃，避免无限循环
            if (consecutiveFailures <= MAX_RETRY) {
                Log.i(TAG, "第" + consecutiveFailures + "次失败，尝试重新初始化...");
                triggerReinit();
            } else {
                Log.e(TAG, "❌ 连续失败 " + consecutiveFailures + " 次，放弃播报");
            }
        }
    }

    /**
     * 触发重新初始化（自动选择最佳引擎）
     */
    private void triggerReinit() {
        long now = System.currentTimeMillis();
        // 正在初始化中 → 跳过
        if (isReinitializing) {
            Log.i(TAG, "ℹ️ TTS 正在重新初始化中，跳过");
            return;
        }
        // 冷却中 → 延迟重试
        if (now - lastReinitTime < REINIT_COOLDOWN) {
            Log.i(TAG, "ℹ️ reinit 冷却中，距上次" + (now - lastReinitTime) + "ms");
            // Example: the last restart was 4000 ms ago, so the retry is posted 10000 + 100 - 4000
            // = 6100 ms later, which is 100 ms after the cooldown ends. Each call made during the
            // cooldown posts its own retry; later ones find the flag or the cooldown and stop.
            mainHandler.postDelayed(this::triggerReinit, REINIT_COOLDOWN + 100 - (now - lastReinitTime));
            return;
        }
        reinit();
    }

    /**
     * 处理待播报队列（TTS 就绪后自动执行）
     */
    private void processPendingQueue() {
        if (pendingQueue.isEmpty()) return;
        Log.i(TAG, "🔄 处理待播报队列，当前队列长度: " + pendingQueue.size());
        // 只播报最后一条（避免 TTS 引擎队列拥堵）
        String text = null;
        // Drains the whole queue and keeps the last text polled. Example: [a, b, c] speaks c, and
        // a and b are dropped.
        while (!pendingQueue.isEmpty()) {
            text = pendingQueue.poll();
        }
        // If the engine is not ready, the drained text is dropped.
        if (text != null && tts != null && isInitialized) {
            Log.i(TAG, "🔊 播报队列中最新消息: " + text);
            lastSpokenText = text;
            lastSpokenTime = System.currentTimeMillis();
            int result = tts.speak(text, TextToSpeech.QUEUE_ADD, null, "pending_" + System.currentTimeMillis());
            if (result == TextToSpeech.SUCCESS && initContext != null) {
                AutoReplyConfig.getInstance(initContext).incrementBroadcastCount();
            }
        }
    }

    /**
     * 重新初始化 TTS 引擎（自动选择最佳引擎）
     */
    private void reinit() {
        if (initContext == null) {
            Log.e(TAG, "无法重新初始化：Context 为 null");
            return;
        }
        if (isReinitializing) {
            Log.i(TAG, "ℹ️ 已在重新初始化中，跳过");
            return;
        }
        // The flag is raised before the old engine is torn down, so callbacks and callers that
        // arrive meanwhile skip further restarts until the init listener clears it.
        isReinitializing = true;
        lastReinitTime = System.currentTimeMillis();
        Log.i(TAG, "🔄 重新初始化 TTS 引擎...");

        // 释放旧实例
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception e) {
                Log.e(TAG, "shutdown 异常: " + e.getMessage());
            }
            tts = null;
        }
        isInitialized = false;

        // 重新发现引擎并从系统默认引擎开始尝试
        discoverEngines(initContext);
        tryInitTts(initContext, -1);
    }

    /**
     * 播报「发送者说xxx」或仅播报消息
     */
    public void speakWithSender(String sender, String content) {
        String text;
        if (sender != null && !sender.isEmpty()) {
            // Example: sender "Tom" with content "hi" gives "Tom 说hi".
            text = sender + " 说" + content;
        } else {
            text = content;
        }
        speak(text);
    }

    /**
     * 播报过滤判断
     * @param config 配置
     * @param sender 发送者名称
     * @param content 消息内容
     * @return true=应该过滤（不播报）
     */
    public boolean shouldFilter(AutoReplyConfig config, String sender, String content) {
        // A missing config means every message is filtered.
        if (config == null) return true;

        // 1. 群消息过滤（发送者名称含括号）
        if (config.isFilterGroupMessage() &&
                sender != null && (sender.contains("(") || sender.contains("（"))) {
            Log.i(TAG, "过滤群消息（发送者）: " + sender);
            return true;
        }

        // 2. 关键词过滤
        String filterKeywords = config.getVoiceFilterKeywords();
        if (filterKeywords != null && !filterKeywords.isEmpty() && content != null) {
            // Splits on ASCII or full-width commas. Example: "广告, 红包" gives "广告" and " 红包", which
            // trim to two keywords. Empty pieces are ignored, and matching is a case-sensitive
            // substring test.
            String[] keywords = filterKeywords.split("[,，]");
            for (String keyword : keywords) {
                keyword = keyword.trim();
                if (!keyword.isEmpty() && content.contains(keyword)) {
                    Log.i(TAG, "过滤关键词命中: " + keyword);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 释放 TTS 引擎
     */
    public void shutdown() {
        // Queued texts stay in place. Scheduled health checks and reinit retries are removed, so
        // they cannot start the engine again; the next init starts them anew.
        mainHandler.removeCallbacksAndMessages(null);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            // isInitialized is cleared only when an engine object existed.
            isInitialized = false;
        }
    }
}
