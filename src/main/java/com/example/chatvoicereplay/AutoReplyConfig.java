/*
 * Stores the auto-reply settings in one private SharedPreferences file and offers typed getters
 * and setters over it; keyword rules and welcome messages are kept there as JSON array strings.
 * Incoming text is matched against keyword rules by substring, ignoring case if that setting is
 * on, and each rule's priority decides which rule or rules win. Parsed keyword rules are cached
 * per distinct stored JSON string, and export and import copy the settings keys to and from one
 * JSONObject. Daily counters track broadcasts, stored with a date stamp, and replies, held in
 * memory. Each counter change notifies one static listener, and reaching the free reply limit
 * turns auto-reply off and stops FloatingWindowService.
 */
package com.example.chatvoicereplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance; every accessor reads or writes the shared
 * preferences directly, so values written through one caller are seen by all others.
 */
public class AutoReplyConfig {
    /**
     * Package-private, unlike the keys, so other classes in the same package can name the same
     * preferences file.
     */
    static final String PREF_NAME = "auto_reply_config";
    private static final String KEY_AUTO_REPLY_ENABLED = "auto_reply_enabled";
    private static final String KEY_REPLY_MESSAGE = "reply_message";
    private static final String KEY_RANDOM_DELAY = "random_delay";
    private static final String KEY_ADD_FRIEND_PROBABILITY = "add_friend_probability";
    private static final String KEY_KEYWORD_RULES = "keyword_rules";
    private static final String KEY_WELCOME_MESSAGES = "welcome_messages";
    private static final String KEY_BLACKLIST_KEYWORDS = "blacklist_keywords";
    private static final String KEY_IGNORE_CASE = "ignore_case";
    private static final String KEY_WS_URL = "ws_url";
    private static final String KEY_WS_PASSWORD = "ws_password";
    private static final String KEY_VOICE_BROADCAST_ENABLED = "voice_broadcast_enabled";
    private static final String KEY_FILTER_GROUP_MESSAGE = "filter_group_message";
    private static final String KEY_VOICE_FILTER_KEYWORDS = "voice_filter_keywords";
    private static final String KEY_BAOYU_COMPANY_ID = "baoyu_company_id";
    private static final String KEY_BAOYU_APPID = "baoyu_appid";
    private static final String KEY_BAOYU_SECRET = "baoyu_secret";
    /**
     * The broadcast count is only valid for the day stored under KEY_STATS_DATE;
     * checkAndResetBroadcastStats zeroes it when that date is not today.
     */
    private static final String KEY_TODAY_BROADCAST_COUNT = "today_broadcast_count";
    private static final String KEY_STATS_DATE = "stats_date";
    
    /**
     * Returned by getReplyMessage only while no reply message has been stored; an empty stored
     * string is returned as it is.
     */
    private static final String DEFAULT_REPLY_MESSAGE = "您好，我现在不方便回复,稍后联系您";
    private static final int DEFAULT_RANDOM_DELAY = 5;
    private static final int DEFAULT_ADD_FRIEND_PROBABILITY = 100;
    
    /**
     * SimpleDateFormat is not thread-safe, so getTodayDateString locks on this shared instance;
     * the date uses the device's default time zone, so a new day starts at local midnight.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    
    /**
     * One static listener for the whole process; it is called synchronously on whatever thread
     * changed a counter or the limit.
     */
    public interface StatsChangeListener {
        void onStatsChanged();
    }
    
    /**
     * One entry in a keyword rule's list of replies; the type is compared as the exact strings
     * "text", "image" or "favorite", and any other value makes all three checks false.
     */
    public static class Reply {
        private String type;
        private String content;
        
        public Reply(String type, String content) {
            this.type = type;
            this.content = content;
        }
        
        public String getType() {
            return type;
        }
        
        public String getContent() {
            return content;
        }
        
        public void setType(String type) {
            this.type = type;
        }
        
        public void setContent(String content) {
            this.content = content;
        }
        
        public boolean isText() {
            return "text".equals(type);
        }
        
        public boolean isImage() {
            return "image".equals(type);
        }
        
        public boolean isFavorite() {
            return "favorite".equals(type);
        }
    }
    
    /**
     * A welcome entry stored as {"type","content"}; getWelcomeMessages needs both keys in every
     * entry, unlike the looser reading of keyword rules.
     */
    public static class WelcomeMessage {
        private String type;
        private String content;
        
        public WelcomeMessage(String type, String content) {
            this.type = type;
            this.content = content;
        }
        
        public String getType() {
            return type;
        }
        
        public String getContent() {
            return content;
        }
        
        public void setType(String type) {
            this.type = type;
        }
        
        public void setContent(String content) {
            this.content = content;
        }
        
        public boolean isText() {
            return "text".equals(type);
        }
        
        public boolean isImage() {
            return "image".equals(type);
        }
    }
    
    /**
     * One keyword rule as stored in the keywords JSON array; the rule matches when any of its
     * comma-separated keywords occurs inside a message.
     */
    public static class KeywordRule {
        private String keywords;  // 多个关键词用逗号分隔
        private String reply;  // 单一回复
        private String type;  // 消息类型：text, image
        private List<Reply> replies;  // 多个回复内容
        private int priority;  // 优先级，数字越大优先级越高
        
        public KeywordRule(String keywords, String reply) {
            this(keywords, reply, "text", 0);
        }
        
        public KeywordRule(String keywords, String reply, String type) {
            this(keywords, reply, type, 0);
        }
        
        /**
         * A null type becomes "text" here, but setType stores null as given, and setKeywordRules
         * then leaves "type" out so that it reads back as "text". The replies list starts empty,
         * so hasMultipleReplies is false until setReplies supplies entries.
         */
        public KeywordRule(String keywords, String reply, String type, int priority) {
            this.keywords = keywords;
            this.reply = reply;
            this.type = type != null ? type : "text";
            this.replies = new ArrayList<>();
            this.priority = priority;
        }
        
        public String getKeywords() {
            return keywords;
        }
        
        /**
         * Splits on the ASCII comma only, so a full-width comma stays inside one keyword. For
         * example "a, b,,c" gives "a", " b", "" and "c"; the matching methods trim each part and
         * skip empty ones, and trailing empty parts are dropped by split.
         */
        public String[] getKeywordsArray() {
            if (keywords == null || keywords.isEmpty()) {
                return new String[0];
            }
            return keywords.split(",");
        }
        
        public String getReply() {
            return reply;
        }
        
        public String getType() {
            return type;
        }
        
        public boolean isText() {
            return "text".equals(type);
        }
        
        public boolean isImage() {
            return "image".equals(type);
        }
        
        /**
         * True for a non-empty list only; setReplies(null) and an empty list both count as no
         * replies, and then setKeywordRules writes no "replies" key.
         */
        public boolean hasMultipleReplies() {
            return replies != null && !replies.isEmpty();
        }
        
        public List<Reply> getReplies() {
            return replies;
        }
        
        public void setReplies(List<Reply> replies) {
            this.replies = replies;
        }
        
        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }
        
        public void setReply(String reply) {
            this.reply = reply;
        }
        
        public void setType(String type) {
            this.type = type;
        }
        
        public int getPriority() {
            return priority;
        }
        
        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
    
    /**
     * Created on the first getInstance call and kept for the life of the process, together with
     * the counters below.
     */
    private static AutoReplyConfig instance;
    private SharedPreferences preferences;
    private static StatsChangeListener statsListener;

    /**
     * Today's reply count exists only in this object and is never written to preferences, so a new
     * process starts again from 0; replyCountDate, which starts empty, forces a reset on the first
     * check.
     */
    private int todayReplyCount = 0;
    private String replyCountDate = "";
    private Context appContext;
    /**
     * Not persisted; it stays 10 until setFreeUserDailyReplyLimit changes it in this process.
     */
    private int freeUserDailyReplyLimit = 10;
    
    // 关键词规则缓存
    private volatile List<KeywordRule> cachedKeywordRules = null;
    /**
     * The raw JSON that cachedKeywordRules was parsed from; getKeywordRules reuses the cache only
     * while the stored string equals it, so any write of new rules, including importFromJson,
     * makes the next read parse again.
     */
    private volatile String cachedKeywordRulesJson = null;
    
    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public static void setStatsChangeListener(StatsChangeListener listener) {
        statsListener = listener;
    }
    
    private void notifyStatsChanged() {
        if (statsListener != null) {
            statsListener.onStatsChanged();
        }
    }
    
    /**
     * Keeps the application context rather than the caller's context so the singleton does not
     * hold on to a short-lived component such as an Activity.
     */
    private AutoReplyConfig(Context context) {
        this.appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Synchronized so two threads racing on the first call still create only one instance; the
     * context passed on later calls is ignored.
     */
    public static synchronized AutoReplyConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AutoReplyConfig(context);
        }
        return instance;
    }
    
    public boolean isAutoReplyEnabled() {
        return preferences.getBoolean(KEY_AUTO_REPLY_ENABLED, false);
    }
    
    public void setAutoReplyEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUTO_REPLY_ENABLED, enabled).apply();
    }
    
    public String getReplyMessage() {
        return preferences.getString(KEY_REPLY_MESSAGE, DEFAULT_REPLY_MESSAGE);
    }
    
    public void setReplyMessage(String message) {
        preferences.edit().putString(KEY_REPLY_MESSAGE, message).apply();
    }
    
    public int getRandomDelay() {
        return preferences.getInt(KEY_RANDOM_DELAY, DEFAULT_RANDOM_DELAY);
    }
    
    public void setRandomDelay(int seconds) {
        preferences.edit().putInt(KEY_RANDOM_DELAY, seconds).apply();
    }
    
    public int getAddFriendProbability() {
        return preferences.getInt(KEY_ADD_FRIEND_PROBABILITY, DEFAULT_ADD_FRIEND_PROBABILITY);
    }
    
    public void setAddFriendProbability(int probability) {
        preferences.edit().putInt(KEY_ADD_FRIEND_PROBABILITY, probability).apply();
    }
    
    public List<KeywordRule> getKeywordRules() {
        String json = preferences.getString(KEY_KEYWORD_RULES, "[]");
        
        // 缓存命中：JSON 没变过，直接返回缓存的副本
        if (json.equals(cachedKeywordRulesJson) && cachedKeywordRules != null) {
            // The list is a fresh copy, so callers may add or remove entries freely, but the
            // KeywordRule objects are the cached ones: editing a returned rule in place changes
            // what later calls return until the stored JSON changes.
            return new ArrayList<>(cachedKeywordRules);
        }
        
        // 缓存未命中：重新解析并缓存
        List<KeywordRule> rules = new ArrayList<>();
        // Parsing runs under one try block: a JSONException, such as an element that is not an
        // object or a "replies" value that is not an array, returns the rules read before it, and
        // the cache is not updated.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // 如果没有 type 字段，默认为文本
                String type = obj.optString("type", "text");
                // 获取优先级，默认为0
                int priority = obj.optInt("priority", 0);
                // An absent "keywords" or "reply" reads as "", so one incomplete rule does not
                // stop loading the rules after it.
                KeywordRule rule = new KeywordRule(
                    obj.optString("keywords", ""),
                    obj.optString("reply", ""),
                    type,
                    priority
                );
                // 检查是否有多个回复
                if (obj.has("replies")) {
                    // A reply without "type" or "content" reads them as "text" and "", as above.
                    JSONArray repliesArray = obj.getJSONArray("replies");
                    // Entries are kept in stored order, which is the order callers see in
                    // getReplies.
                    List<Reply> replies = new ArrayList<>();
                    for (int j = 0; j < repliesArray.length(); j++) {
                        JSONObject replyObj = repliesArray.getJSONObject(j);
                        Reply reply = new Reply(
                            replyObj.optString("type", "text"),
                            replyObj.optString("content", "")
                        );
                        replies.add(reply);
                    }
                    rule.setReplies(replies);
                }
                rules.add(rule);
            }
            // 更新缓存
            cachedKeywordRulesJson = json;
            // Cached only after the whole array parsed, so a partial result from a failed parse is
            // never reused.
            cachedKeywordRules = new ArrayList<>(rules);
        } catch (JSONException e) {
            // On failure nothing is rethrown; callers simply receive the shorter or empty list.
            Log.e("AutoReplyConfig", "Error", e);
        }
        // Also an empty list when nothing is stored, since the default is "[]".
        return rules;
    }
    
    /**
     * Serialises the rules and stores them. A null keywords or reply leaves that key out of the
     * JSON, and getKeywordRules then reads it back as "". A JSONException stores nothing.
     */
    public void setKeywordRules(List<KeywordRule> rules) {
        // The rules list must not be null, because the loop reads it directly.
        JSONArray array = new JSONArray();
        try {
            // Rules keep their list order in the stored array, which decides ties in both matching
            // methods.
            for (KeywordRule rule : rules) {
                JSONObject obj = new JSONObject();
                obj.put("keywords", rule.getKeywords());
                obj.put("reply", rule.getReply());
                obj.put("type", rule.getType());
                // Priority is an int and is always written, so it reads back exactly; a rule
                // without it reads back as 0.
                obj.put("priority", rule.getPriority());
                // 如果有多个回复，也保存
                if (rule.hasMultipleReplies()) {
                    JSONArray repliesArray = new JSONArray();
                    for (Reply reply : rule.getReplies()) {
                        JSONObject replyObj = new JSONObject();
                        replyObj.put("type", reply.getType());
                        replyObj.put("content", reply.getContent());
                        repliesArray.put(replyObj);
                    }
                    obj.put("replies", repliesArray);
                }
                array.put(obj);
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate getKeywordRules sees the new JSON.
            preferences.edit().putString(KEY_KEYWORD_RULES, array.toString()).apply();
            // 清除缓存，下次 getKeywordRules 重新解析
            cachedKeywordRulesJson = null;
            // Cleared after the write, so the next read parses what was just stored instead of
            // serving rules from before the change.
            cachedKeywordRules = null;
        } catch (JSONException e) {
            Log.e("AutoReplyConfig", "Error", e);
        }
    }
    
    /**
     * 清除优先级为99的所有关键词规则
     * 用于登录时自动清理
     */
    public void clearPriority99Rules() {
        // Works on a copy of the rule list; the stored rules are rewritten only through
        // setKeywordRules below.
        List<KeywordRule> rules = getKeywordRules();
        Log.i("AutoReplyConfig", "🔍 开始清除优先级99规则，当前共有 " + rules.size() + " 条规则");
        
        List<KeywordRule> filteredRules = new ArrayList<>();
        int removedCount = 0;
        
        for (KeywordRule rule : rules) {
            int priority = rule.getPriority();
            Log.d("AutoReplyConfig", "检查规则: 关键词=[" + rule.getKeywords() + "], 优先级=" + priority);
            
            // Only an exact 99 is removed; rules with other priorities, higher ones included, keep
            // their order.
            if (priority != 99) {
                filteredRules.add(rule);
            } else {
                removedCount++;
                Log.i("AutoReplyConfig", "❗ 将删除优先级99规则: " + rule.getKeywords());
            }
        }
        
        // Nothing is written when no rule matched, so the stored JSON and cache stay as they were.
        if (removedCount > 0) {
            setKeywordRules(filteredRules);
            Log.i("AutoReplyConfig", "🗑️ 登录时清除优先级99关键词规则: " + removedCount + "条，剩余 " + filteredRules.size() + " 条");
        } else {
            Log.i("AutoReplyConfig", "✅ 没有找到优先级99的规则");
        }
    }
    
    public boolean isIgnoreCase() {
        return preferences.getBoolean(KEY_IGNORE_CASE, true);
    }
    
    public void setIgnoreCase(boolean ignoreCase) {
        preferences.edit().putBoolean(KEY_IGNORE_CASE, ignoreCase).apply();
    }
    
    /**
     * 获取所有匹配的规则（用于支持同一消息匹配多个规则）
     * @param message 消息内容
     * @return 匹配的规则列表
     */
    public List<KeywordRule> getMatchedRules(String message) {
        // Null and empty messages end here before the rules are read; the result is always a new
        // list that the caller may change.
        if (message == null || message.isEmpty()) {
            Log.i("AutoReplyConfig", "消息内容为空，跳过匹配");
            return new ArrayList<>();
        }
        
        List<KeywordRule> rules = getKeywordRules();
        boolean ignoreCase = isIgnoreCase();
        // Case folding uses toLowerCase with the default locale on both message and keyword, so
        // matching stays consistent within one device setting.
        String msgToMatch = ignoreCase ? message.toLowerCase() : message;
        
        Log.i("AutoReplyConfig", "🔍 开始匹配消息: [" + message + "], 规则总数: " + rules.size());
        
        // 先找出所有匹配的规则
        List<KeywordRule> matchedRules = new ArrayList<>();
        // Starts below any int priority so the first matching rule always raises it, negative
        // priorities included.
        int maxPriority = Integer.MIN_VALUE;
        
        for (KeywordRule rule : rules) {
            // A rule with null or empty keywords yields no parts and can never match.
            String[] keywords = rule.getKeywordsArray();
            for (String keyword : keywords) {
                keyword = keyword.trim();
                if (keyword.isEmpty()) {
                    continue;
                }
                String keywordToMatch = ignoreCase ? keyword.toLowerCase() : keyword;
                // Plain substring test: keyword "price" matches "what is the price?" and also
                // "prices".
                if (msgToMatch.contains(keywordToMatch)) {
                    Log.i("AutoReplyConfig", "✅ 匹配成功: 关键词=[" + keyword + "], 优先级=" + rule.getPriority());
                    matchedRules.add(rule);
                    // 记录最高优先级
                    if (rule.getPriority() > maxPriority) {
                        maxPriority = rule.getPriority();
                    }
                    // Stops at the first matching keyword so a rule is added once even if several
                    // of its keywords occur.
                    break; // 一个规则内的关键词匹配成功后就跳出
                }
            }
        }
        
        // Returned as is; the empty list tells callers that nothing matched.
        if (matchedRules.isEmpty()) {
            Log.i("AutoReplyConfig", "❌ 未匹配到任何规则");
            return matchedRules;
        }
        
        // 如果最高优先级是99，返回所有优先级为99的规则
        if (maxPriority == 99) {
            // Priority 99 is the only value that returns several rules. Example: rules A (1), B
            // (99) and C (99) all match, so maxPriority is 99 and [B, C] comes back in stored
            // order. If some matched rule had priority 100, maxPriority would be 100 and only that
            // single rule would be returned, with B and C dropped.
            List<KeywordRule> priority99Rules = new ArrayList<>();
            for (KeywordRule rule : matchedRules) {
                if (rule.getPriority() == 99) {
                    priority99Rules.add(rule);
                }
            }
            Log.i("AutoReplyConfig", "🎯 选中所有优先级为 99 的规则(共" + priority99Rules.size() + " 条)");
            return priority99Rules;
        }
        
        // 否则只返回优先级最高的一个规则
        List<KeywordRule> resultRules = new ArrayList<>();
        // For any other top priority only the first matched rule holding it is returned. Example:
        // A (1) and then B (5) and C (5) all match, so the result is [B].
        for (KeywordRule rule : matchedRules) {
            if (rule.getPriority() == maxPriority) {
                Log.i("AutoReplyConfig", "🎯 选中最高优先级规则: 关键词=[" + rule.getKeywords() + "], 优先级=" + maxPriority);
                resultRules.add(rule);
                break; // 只取第一个最高优先级的规则
            }
        }
        
        return resultRules;
    }
    
    /**
     * 获取优先级最高的第一条匹配规则
     */
    public KeywordRule getReplyRuleByKeyword(String message) {
        // Returns null, not an empty value, when the message is empty or no rule matches, so
        // callers must check for null.
        if (message == null || message.isEmpty()) {
            Log.i("AutoReplyConfig", "消息为空，无法匹配关键词");
            return null;
        }
        
        List<KeywordRule> rules = getKeywordRules();
        Log.i("AutoReplyConfig", "关键词规则数量: " + rules.size());
        
        if (rules.isEmpty()) {
            Log.w("AutoReplyConfig", "⚠️ 没有配置任何关键词规则！");
            return null;
        }
        
        boolean ignoreCase = isIgnoreCase();
        Log.i("AutoReplyConfig", "忽略大小写: " + ignoreCase);
        Log.i("AutoReplyConfig", "接收到的消息: " + message);
        
        String msgToMatch = ignoreCase ? message.toLowerCase() : message;
        
        // 收集所有匹配的规则
        KeywordRule bestRule = null;
        int maxPriority = Integer.MIN_VALUE;
        String matchedKeyword = null;
        
        // Unlike getMatchedRules, priority 99 gets no special handling here; exactly one rule or
        // null is returned.
        for (int i = 0; i < rules.size(); i++) {
            KeywordRule rule = rules.get(i);
            Log.i("AutoReplyConfig", "检查规则" + (i+1) + ": 关键词=[" + rule.getKeywords() + 
                  "], 回复=[" + rule.getReply() + "], 类型=[" + rule.getType() + "], 优先级=[" + rule.getPriority() + "]");
            
            String[] keywords = rule.getKeywordsArray();
            for (String keyword : keywords) {
                keyword = keyword.trim(); // 去除前后空格
                if (keyword.isEmpty()) {
                    continue; // 跳过空关键词
                }
                
                String keywordToMatch = ignoreCase ? keyword.toLowerCase() : keyword;
                Log.i("AutoReplyConfig", "  匹配关键词: [" + keyword + "] 与 [" + message + "] 中");
                
                if (msgToMatch.contains(keywordToMatch)) {
                    Log.i("AutoReplyConfig", "✅ 匹配成功！关键词=[" + keyword + "], 回复=[" + rule.getReply() + "], 类型=[" + rule.getType() + "], 优先级=[" + rule.getPriority() + "]");
                    // 找到匹配，选择优先级最高的
                    if (rule.getPriority() > maxPriority) {
                        // A strict greater-than keeps the earlier rule on ties: with B (5) before
                        // C (5), B wins even though C also matches.
                        maxPriority = rule.getPriority();
                        bestRule = rule;
                        matchedKeyword = keyword;
                    }
                    // Only the first matching keyword of each rule is logged and compared; the
                    // rest of that rule's keywords are not tried.
                    break; // 跳出内层keywords循环，继续检查下一条规则
                }
            }
        }
        
        if (bestRule != null) {
            Log.i("AutoReplyConfig", "🎯 最终选中优先级最高的规则: 关键词=[" + matchedKeyword + "], 优先级=[" + maxPriority + "]");
            return bestRule;
        }
        
        Log.w("AutoReplyConfig", "⚠️ 没有匹配到任何关键词");
        return null;
    }
    
    /**
     * Returns the winning rule's single reply string, which may be "" for a rule stored without
     * one; its replies list is ignored here.
     */
    public String getReplyByKeyword(String message) {
        KeywordRule rule = getReplyRuleByKeyword(message);
        return rule != null ? rule.getReply() : null;
    }
    
    /**
     * Any JSONException returns the entries read before the faulty one; there is no cache, so
     * every call parses the stored string again.
     */
    public List<WelcomeMessage> getWelcomeMessages() {
        String json = preferences.getString(KEY_WELCOME_MESSAGES, "[]");
        List<WelcomeMessage> messages = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // getString throws when "type" or "content" is missing, which ends the loop at
                // that entry rather than giving it a default.
                WelcomeMessage message = new WelcomeMessage(
                    obj.getString("type"),
                    obj.getString("content")
                );
                messages.add(message);
            }
        } catch (JSONException e) {
            Log.e("AutoReplyConfig", "Error", e);
        }
        return messages;
    }
    
    /**
     * Writes the whole list in one string, replacing any earlier welcome messages; the list must
     * not be null.
     */
    public void setWelcomeMessages(List<WelcomeMessage> messages) {
        JSONArray array = new JSONArray();
        try {
            for (WelcomeMessage message : messages) {
                JSONObject obj = new JSONObject();
                obj.put("type", message.getType());
                obj.put("content", message.getContent());
                array.put(obj);
            }
            preferences.edit().putString(KEY_WELCOME_MESSAGES, array.toString()).apply();
        } catch (JSONException e) {
            Log.e("AutoReplyConfig", "Error", e);
        }
    }
    
    /**
     * The default list applies only while nothing is stored; storing "" turns the blacklist off in
     * isChatBlacklisted.
     */
    public String getBlacklistKeywords() {
        return preferences.getString(KEY_BLACKLIST_KEYWORDS, "文件传输助手,微信支付,订阅号,公众号");
    }
    
    public void setBlacklistKeywords(String keywords) {
        preferences.edit().putString(KEY_BLACKLIST_KEYWORDS, keywords).apply();
    }
    
    public String getWsUrl() {
        return preferences.getString(KEY_WS_URL, "ws://relay.example:8080/");
    }
    
    public void setWsUrl(String url) {
        preferences.edit().putString(KEY_WS_URL, url).apply();
    }
    
    /**
     * Never returns an empty value: a missing or empty stored password is replaced by a new random
     * one, which is saved so every later call and exportToJson return the same value.
     */
    public String getWsPassword() {
        String password = preferences.getString(KEY_WS_PASSWORD, null);
        if (password == null || password.isEmpty()) {
            password = generateUniquePassword();
            preferences.edit().putString(KEY_WS_PASSWORD, password).apply();
        }
        return password;
    }

    /**
     * Builds 16 characters, each drawn uniformly by SecureRandom from the 55-character alphabet
     * below.
     */
    private String generateUniquePassword() {
        // The alphabet leaves out I, O, i, l, o, 0 and 1.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder(16);
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(rand.nextInt(chars.length())));
        }
        return sb.toString();
    }
    
    public void setWsPassword(String password) {
        preferences.edit().putString(KEY_WS_PASSWORD, password).apply();
    }
    
    public boolean isVoiceBroadcastEnabled() {
        return preferences.getBoolean(KEY_VOICE_BROADCAST_ENABLED, false);
    }
    
    public void setVoiceBroadcastEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_VOICE_BROADCAST_ENABLED, enabled).apply();
    }
    
    /**
     * Unlike the other booleans here, this one defaults to true when unset.
     */
    public boolean isFilterGroupMessage() {
        return preferences.getBoolean(KEY_FILTER_GROUP_MESSAGE, true); // 默认过滤群聊消息
    }
    
    public void setFilterGroupMessage(boolean filter) {
        preferences.edit().putBoolean(KEY_FILTER_GROUP_MESSAGE, filter).apply();
    }
    
    public String getVoiceFilterKeywords() {
        return preferences.getString(KEY_VOICE_FILTER_KEYWORDS, "");
    }
    
    public void setVoiceFilterKeywords(String keywords) {
        preferences.edit().putString(KEY_VOICE_FILTER_KEYWORDS, keywords).apply();
    }
    
    public String getBaoyuCompanyId() {
        return preferences.getString(KEY_BAOYU_COMPANY_ID, "");
    }
    
    public void setBaoyuCompanyId(String companyId) {
        preferences.edit().putString(KEY_BAOYU_COMPANY_ID, companyId).apply();
    }
    
    public String getBaoyuAppid() {
        return preferences.getString(KEY_BAOYU_APPID, "");
    }
    
    public void setBaoyuAppid(String appid) {
        preferences.edit().putString(KEY_BAOYU_APPID, appid).apply();
    }
    
    public String getBaoyuSecret() {
        return preferences.getString(KEY_BAOYU_SECRET, "");
    }
    
    public void setBaoyuSecret(String secret) {
        preferences.edit().putString(KEY_BAOYU_SECRET, secret).apply();
    }
    
    // 导出所有配置到JSON对象
    public org.json.JSONObject exportToJson() {
        // Keys are the same names used in preferences, so importFromJson can read back what this
        // writes; the daily counters and stats date are not included.
        org.json.JSONObject obj = new org.json.JSONObject();
        try {
            obj.put(KEY_AUTO_REPLY_ENABLED, isAutoReplyEnabled());
            obj.put(KEY_REPLY_MESSAGE, getReplyMessage());
            obj.put(KEY_RANDOM_DELAY, getRandomDelay());
            obj.put(KEY_ADD_FRIEND_PROBABILITY, getAddFriendProbability());
            obj.put(KEY_IGNORE_CASE, isIgnoreCase());
            obj.put(KEY_BLACKLIST_KEYWORDS, getBlacklistKeywords());
            obj.put(KEY_WS_URL, getWsUrl());
            // Calling getWsPassword here generates and saves a password if none exists, so
            // exporting can change stored state.
            obj.put(KEY_WS_PASSWORD, getWsPassword());
            obj.put(KEY_VOICE_BROADCAST_ENABLED, isVoiceBroadcastEnabled());
            obj.put(KEY_FILTER_GROUP_MESSAGE, isFilterGroupMessage());
            obj.put(KEY_VOICE_FILTER_KEYWORDS, getVoiceFilterKeywords());
            obj.put(KEY_BAOYU_COMPANY_ID, getBaoyuCompanyId());
            obj.put(KEY_BAOYU_APPID, getBaoyuAppid());
            // Scalar keys go first: if the stored rules or welcome JSON fails to parse below, the
            // returned object still holds every value written up to that point.
            obj.put(KEY_BAOYU_SECRET, getBaoyuSecret());
            
            // 导出关键词规则
            obj.put(KEY_KEYWORD_RULES, new org.json.JSONArray(preferences.getString(KEY_KEYWORD_RULES, "[]")));
            
            // 导出欢迎消息
            obj.put(KEY_WELCOME_MESSAGES, new org.json.JSONArray(preferences.getString(KEY_WELCOME_MESSAGES, "[]")));
            
        } catch (org.json.JSONException e) {
            // The error is only logged; callers receive whatever was put before the failure.
            Log.e("AutoReplyConfig", "导出配置失败", e);
        }
        return obj;
    }
    
    // 从JSON对象导入所有配置
    public void importFromJson(org.json.JSONObject obj) {
        try {
            // All changes go into one editor, and apply() is reached only if no value throws, so a
            // key with the wrong JSON type aborts the import and leaves every stored setting
            // unchanged.
            android.content.SharedPreferences.Editor editor = preferences.edit();
            
            if (obj.has(KEY_AUTO_REPLY_ENABLED)) {
                editor.putBoolean(KEY_AUTO_REPLY_ENABLED, obj.getBoolean(KEY_AUTO_REPLY_ENABLED));
            }
            if (obj.has(KEY_REPLY_MESSAGE)) {
                editor.putString(KEY_REPLY_MESSAGE, obj.getString(KEY_REPLY_MESSAGE));
            }
            if (obj.has(KEY_RANDOM_DELAY)) {
                editor.putInt(KEY_RANDOM_DELAY, obj.getInt(KEY_RANDOM_DELAY));
            }
            if (obj.has(KEY_ADD_FRIEND_PROBABILITY)) {
                editor.putInt(KEY_ADD_FRIEND_PROBABILITY, obj.getInt(KEY_ADD_FRIEND_PROBABILITY));
            }
            if (obj.has(KEY_IGNORE_CASE)) {
                editor.putBoolean(KEY_IGNORE_CASE, obj.getBoolean(KEY_IGNORE_CASE));
            }
            if (obj.has(KEY_BLACKLIST_KEYWORDS)) {
                editor.putString(KEY_BLACKLIST_KEYWORDS, obj.getString(KEY_BLACKLIST_KEYWORDS));
            }
            if (obj.has(KEY_WS_URL)) {
                editor.putString(KEY_WS_URL, obj.getString(KEY_WS_URL));
            }
            // An imported empty password is stored as given, and the next getWsPassword call
            // replaces it with a generated one.
            if (obj.has(KEY_WS_PASSWORD)) {
                editor.putString(KEY_WS_PASSWORD, obj.getString(KEY_WS_PASSWORD));
            }
            if (obj.has(KEY_VOICE_BROADCAST_ENABLED)) {
                editor.putBoolean(KEY_VOICE_BROADCAST_ENABLED, obj.getBoolean(KEY_VOICE_BROADCAST_ENABLED));
            }
            if (obj.has(KEY_FILTER_GROUP_MESSAGE)) {
                editor.putBoolean(KEY_FILTER_GROUP_MESSAGE, obj.getBoolean(KEY_FILTER_GROUP_MESSAGE));
            }
            if (obj.has(KEY_VOICE_FILTER_KEYWORDS)) {
                editor.putString(KEY_VOICE_FILTER_KEYWORDS, obj.getString(KEY_VOICE_FILTER_KEYWORDS));
            }
            if (obj.has(KEY_BAOYU_COMPANY_ID)) {
                editor.putString(KEY_BAOYU_COMPANY_ID, obj.getString(KEY_BAOYU_COMPANY_ID));
            }
            if (obj.has(KEY_BAOYU_APPID)) {
                editor.putString(KEY_BAOYU_APPID, obj.getString(KEY_BAOYU_APPID));
            }
            if (obj.has(KEY_BAOYU_SECRET)) {
                editor.putString(KEY_BAOYU_SECRET, obj.getString(KEY_BAOYU_SECRET));
            }
            
            // 导入关键词规则
            if (obj.has(KEY_KEYWORD_RULES)) {
                // The array is stored as its string form; the keyword cache compares this string
                // on the next read, so imported rules are parsed afresh without clearing the cache
                // here.
                editor.putString(KEY_KEYWORD_RULES, obj.getJSONArray(KEY_KEYWORD_RULES).toString());
            }
            
            // 导入欢迎消息
            if (obj.has(KEY_WELCOME_MESSAGES)) {
                editor.putString(KEY_WELCOME_MESSAGES, obj.getJSONArray(KEY_WELCOME_MESSAGES).toString());
            }
            
            // Keys missing from obj keep their current stored values, so a partial object updates
            // only the keys it contains.
            editor.apply();
            Log.i("AutoReplyConfig", "✅ 配置导入成功");
            
        } catch (org.json.JSONException e) {
            Log.e("AutoReplyConfig", "导入配置失败", e);
        }
    }
    
    // 检查聊天名称是否在黑名单中
    public boolean isChatBlacklisted(String chatName) {
        // Null or empty names are never blacklisted.
        if (chatName == null || chatName.isEmpty()) {
            return false;
        }
        
        // Unlike keyword rules, this check ignores isIgnoreCase and always compares with case.
        String blacklistKeywords = getBlacklistKeywords();
        if (blacklistKeywords == null || blacklistKeywords.isEmpty()) {
            return false;
        }
        
        // 按逗号分割黑名单关键词
        String[] keywords = blacklistKeywords.split(",");
        // Split on ASCII commas and trimmed, so "a, b" blocks names containing "a" or "b"; empty
        // parts such as those from "a,,b" are skipped.
        for (String keyword : keywords) {
            keyword = keyword.trim();
            // The first keyword found anywhere in the name decides; a match in the middle of the
            // name counts too.
            if (!keyword.isEmpty() && chatName.contains(keyword)) {
                Log.i("AutoReplyConfig", "🚫 聊天名称 [" + chatName + "] 包含黑名单关键词 [" + keyword + "]，跳过处理");
                return true;
            }
        }
        
        return false;
    }
    
    private String getTodayDateString() {
        // Locking on the shared formatter stops concurrent callers from corrupting its internal
        // state.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date());
        }
    }
    
    /**
     * Compares today's date with the stored stats date and, on a new day, writes the new date and
     * a zero count together in one edit so the two stay in step.
     */
    private void checkAndResetBroadcastStats() {
        String today = getTodayDateString();
        String lastStatsDate = preferences.getString(KEY_STATS_DATE, "");
        
        // An empty stored date, as on first use, never equals today, so the first call also starts
        // the count at 0.
        if (!today.equals(lastStatsDate)) {
            preferences.edit()
                .putString(KEY_STATS_DATE, today)
                .putInt(KEY_TODAY_BROADCAST_COUNT, 0)
                .apply();
        }
    }
    
    /**
     * The in-memory counterpart of checkAndResetBroadcastStats: the first call on a new day, or in
     * a new process, sets the count back to 0.
     */
    private void checkAndResetReplyStats() {
        String today = getTodayDateString();
        if (!today.equals(replyCountDate)) {
            todayReplyCount = 0;
            replyCountDate = today;
        }
    }
    
    /**
     * Resets first, so a count left over from an earlier day reads as 0 rather than yesterday's
     * total.
     */
    public int getTodayBroadcastCount() {
        checkAndResetBroadcastStats();
        return preferences.getInt(KEY_TODAY_BROADCAST_COUNT, 0);
    }

    /**
     * The reset check runs here too, so reading the count alone can clear a stale value.
     */
    public int getTodayReplyCount() {
        checkAndResetReplyStats();
        return todayReplyCount;
    }

    /**
     * Stamps today's date so that the next check keeps this value instead of zeroing it; listeners
     * are notified even when the count is unchanged.
     */
    public void setTodayReplyCount(int count) {
        replyCountDate = getTodayDateString();
        todayReplyCount = count;
        notifyStatsChanged();
    }

    /**
     * Takes effect on the next isReplyLimitExceeded check; it can lower the limit below the
     * current count without turning auto-reply off until the next increment.
     */
    public void setFreeUserDailyReplyLimit(int limit) {
        freeUserDailyReplyLimit = limit;
        notifyStatsChanged();
    }
    
    /**
     * Read, add one, then write back; this is not atomic, so two threads incrementing together can
     * lose one of the counts.
     */
    public void incrementBroadcastCount() {
        checkAndResetBroadcastStats();
        int current = preferences.getInt(KEY_TODAY_BROADCAST_COUNT, 0);
        preferences.edit().putInt(KEY_TODAY_BROADCAST_COUNT, current + 1).apply();
        notifyStatsChanged();
    }

    /**
     * The limit is checked only after counting and notifying: with the default limit of 10, the
     * tenth reply makes the count 10, which is at least 10, so auto-reply is switched off straight
     * away.
     */
    public void incrementReplyCount() {
        checkAndResetReplyStats();
        todayReplyCount++;
        notifyStatsChanged();
        
        // When exceeded, the disabled flag is saved to preferences, and the service stop below is
        // wrapped in try/catch so a failure there is only logged.
        if (isReplyLimitExceeded()) {
            setAutoReplyEnabled(false);
            Log.i("AutoReplyConfig", "⚠️ 免费用户回复数超过限制，自动停止自动回复");
            if (appContext != null) {
                try {
                    // stopService on a service that is not running has no effect.
                    appContext.stopService(new Intent(appContext, FloatingWindowService.class));
                    Log.i("AutoReplyConfig", "📱 已停止悬浮窗服务");
                } catch (Exception e) {
                    Log.e("AutoReplyConfig", "停止悬浮窗服务失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns false whenever an AuthManager instance exists and isMember() reports true; otherwise
     * the count is compared against the in-memory limit, counting today's replies only after a
     * reset check elsewhere.
     */
    public boolean isReplyLimitExceeded() {
        AuthManager am = AuthManager.getInstance(appContext);
        // Only when that check does not return does the daily count matter.
        if (am != null && AuthManager.getInstance(null).isMember()) {
            return false;
        }
        return todayReplyCount >= freeUserDailyReplyLimit;
    }

    /**
     * The plain inverse of isReplyLimitExceeded; it reads the same in-memory count and limit.
     */
    public boolean canEnableAutoReply() {
        return !isReplyLimitExceeded();
    }

    /**
     * Reports the limit held by this instance, which is 10 unless changed in this process.
     */
    public int getFreeUserDailyReplyLimit() {
        return freeUserDailyReplyLimit;
    }
}
