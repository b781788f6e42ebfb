package com.example.chatvoicereplay;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 认证管理器
 * 管理登录状态和用户凭据
 */
public class AuthManager {
    
    private static final String TAG = "AuthManager";
    private static final String PREF_NAME = "auth_prefs";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_IS_MEMBER = "is_member";
    private static final String KEY_MEMBER_EXPIRE_DATE = "member_expire_date";
    
    private static AuthManager instance;
    
    private SharedPreferences prefs;
    private Context context;
    
    private AuthManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 获取单例
     */
    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context);
        }
        return instance;
    }
    
    /**
     * 是否已登录
     */
    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }
    
    /**
     * 是否是会员
     */
    public boolean isMember() {
        return prefs.getBoolean(KEY_IS_MEMBER, false);
    }
    
    /**
     * 设置会员状态
     */
    public void setMember(boolean isMember) {
        prefs.edit().putBoolean(KEY_IS_MEMBER, isMember).apply();
    }
    
    /**
     * 获取会员到期日期
     */
    public String getMemberExpireDate() {
        return prefs.getString(KEY_MEMBER_EXPIRE_DATE, "");
    }
    
    /**
     * 设置会员到期日期
     */
    public void setMemberExpireDate(String expireDate) {
        if (expireDate != null && !"null".equals(expireDate)) {
            prefs.edit().putString(KEY_MEMBER_EXPIRE_DATE, expireDate).apply();
        } else {
            prefs.edit().remove(KEY_MEMBER_EXPIRE_DATE).apply();
        }
    }
    
    /**
     * 获取保存的手机号
     */
    public String getSavedPhone() {
        return prefs.getString(KEY_PHONE, "");
    }
    
    /**
     * 获取保存的密码
     */
    public String getSavedPassword() {
        return prefs.getString(KEY_PASSWORD, "");
    }
    
    /**
     * 保存登录信息
     */
    private void saveLoginInfo(String phone, String password, String token) {
        prefs.edit()
            .putString(KEY_PHONE, phone)
            .putString(KEY_PASSWORD, password)
            .putString(KEY_TOKEN, token)
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .apply();
    }
    
    /**
     * 退出登录
     */
    public void logout() {
        prefs.edit()
            .remove(KEY_PHONE)
            .remove(KEY_PASSWORD)
            .remove(KEY_TOKEN)
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .apply();
    }
    
    /**
     * 清除保存的凭据
     */
    public void clearCredentials() {
        prefs.edit()
            .remove(KEY_PHONE)
            .remove(KEY_PASSWORD)
            .remove(KEY_TOKEN)
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .apply();
    }
    
    /**
     * 登录
     */
    public void login(String phone, String password, AuthCallback callback) {
        WebSocketManager wsManager = WebSocketManager.getInstance(context);
        
        wsManager.login(phone, password, new WebSocketManager.AuthCallback() {
            @Override
            public void onSuccess(String message, String token) {
                saveLoginInfo(phone, password, token);
                callback.onSuccess(message);
            }
            
            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * 注册
     */
    public void register(String phone, String password, String code, String invitationCode, AuthCallback callback) {
        WebSocketManager wsManager = WebSocketManager.getInstance(context);
        
        wsManager.register(phone, password, code, invitationCode, new WebSocketManager.AuthCallback() {
            @Override
            public void onSuccess(String message, String token) {
                callback.onSuccess(message);
            }
            
            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * 发送验证码
     */
    public void sendCode(String phone, String type, AuthCallback callback) {
        WebSocketManager wsManager = WebSocketManager.getInstance(context);
        
        wsManager.sendCode(phone, type, new WebSocketManager.AuthCallback() {
            @Override
            public void onSuccess(String message, String token) {
                callback.onSuccess(message);
            }
            
            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * 重置密码
     */
    public void resetPassword(String phone, String code, String newPassword, AuthCallback callback) {
        WebSocketManager wsManager = WebSocketManager.getInstance(context);
        
        wsManager.resetPassword(phone, code, newPassword, new WebSocketManager.AuthCallback() {
            @Override
            public void onSuccess(String message, String token) {
                callback.onSuccess(message);
            }
            
            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * 修改密码
     */
    public void changePassword(String oldPassword, String newPassword, AuthCallback callback) {
        WebSocketManager wsManager = WebSocketManager.getInstance(context);
        String phone = getSavedPhone();
        
        wsManager.changePassword(phone, oldPassword, newPassword, new WebSocketManager.AuthCallback() {
            @Override
            public void onSuccess(String message, String token) {
                // 更新保存的密码
                prefs.edit().putString(KEY_PASSWORD, newPassword).apply();
                callback.onSuccess(message);
            }
            
            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * 认证回调接口
     */
    public interface AuthCallback {
        void onSuccess(String message);
        void onError(String error);
    }
}
