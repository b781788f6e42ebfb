/*
 * Signs a user in with phone and password over the shared WebSocket connection, then opens
 * MainActivity in a fresh task. onCreate picks one of three paths: with a login recorded and both
 * phone and password stored, it fills the form and logs in automatically after connecting; with a
 * login but nothing stored, it jumps straight to MainActivity; otherwise it shows the form for
 * doLogin. Both login routes set the skip-auto-login flag before connecting, and clear it again
 * only on success. A successful login also wipes priority-99 keyword rules and turns auto-reply
 * off before MainActivity starts.
 */
package com.example.chatvoicereplay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 登录页面
 * 用户输入手机号和密码登录
 * 注册、忘记密码跳转到对应页面
 */
public class LoginActivity extends AppCompatActivity {
    
    private EditText editPhone;
    private EditText editPassword;
    private Button btnLogin;
    private TextView tvRegister;
    private TextView tvForgotPassword;
    
    private AuthManager authManager;
    private WebSocketManager wsManager;
    /**
     * Bound to the main looper, so the delayed connection checks run on the UI thread and may
     * touch the button, fields and toasts directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The same wsManager instance has its skip-auto-login flag set here, in doLogin and in
        // performLogin, so these calls act on one shared connection state.
        authManager = AuthManager.getInstance(this);
        wsManager = WebSocketManager.getInstance(this);
        
        // 设置更新监听器
        WebSocketManager.setUpdateListener((updateMessage, updateUrl) -> {
            // The listener is registered before any connect() call in this method, so an update
            // notice on the first connection already has a dialog to show.
            showUpdateDialog(updateMessage, updateUrl);
        });
        
        // 检查是否已登录，使用保存的手机号和密码自动登录获取token
        if (authManager.isLoggedIn()) {
            // isEmpty is called on both values without a null check, so these getters must return
            // non-null strings; either one being empty takes the branch that goes straight to
            // MainActivity.
            String savedPhone = authManager.getSavedPhone();
            String savedPassword = authManager.getSavedPassword();
            if (!savedPhone.isEmpty() && !savedPassword.isEmpty()) {
                // 有保存的密码，在LoginActivity内部自动登录获取token
                setContentView(R.layout.activity_login);
                initViews();
                setupListeners();
                
                // 填入保存的手机号和密码
                editPhone.setText(savedPhone);
                editPassword.setText(savedPassword);
                // Disabled while the automatic attempt is pending so a tap cannot start a second
                // login on top of it.
                btnLogin.setEnabled(false);
                btnLogin.setText("登录中...");
                
                // 连接WebSocket
                wsManager.setSkipAutoLogin(true);  // 跳过自动登录，我们手动登录
                wsManager.connect();
                
                // 等待连接后自动登录获取token
                // Login fires 1500 ms after connect(). If no connection is there by then, the
                // saved credentials stay and the filled-in form is handed back to the user, as in
                // doLogin. A failure of the login itself arrives through onError.
                handler.postDelayed(() -> {
                    if (!wsManager.isConnected()) {
                        btnLogin.setEnabled(true);
                        btnLogin.setText("登录");
                        Toast.makeText(this, "网络连接失败，请重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Reached only when the connection is up after the 1500 ms wait; there is no
                    // second check or retry.
                    authManager.login(savedPhone, savedPassword, new AuthManager.AuthCallback() {
                        @Override
                        public void onSuccess(String message) {
                            // 自动登录成功，允许WebSocket正常自动登录
                            wsManager.setSkipAutoLogin(false);
                            
                            // 重新登录后清除所有优先级99的关键词规则
                            android.util.Log.i("LoginActivity", "🔑 自动登录成功，开始清除优先级99关键词");
                            // The rules are cleared and auto-reply is switched off before
                            // startMainActivity, so MainActivity opens with the reset
                            // configuration; performLogin does the same on a manual login.
                            AutoReplyConfig config = AutoReplyConfig.getInstance(LoginActivity.this);
                            config.clearPriority99Rules();
                            
                            // 重新登录后自动回复开关默认关闭
                            config.setAutoReplyEnabled(false);
                            android.util.Log.i("LoginActivity", "🔘 登录后默认关闭自动回复开关");
                            
                            // 跳转MainActivity
                            startMainActivity();
                        }
                        
                        @Override
                        public void onError(String error) {
                            // 自动登录失败，清除保存的账号密码，回到正常登录流程
                            authManager.clearCredentials();
                            btnLogin.setEnabled(true);
                            btnLogin.setText("登录");
                            // 清除输入框
                            editPhone.setText("");
                            editPassword.setText("");
                            Toast.makeText(LoginActivity.this, "自动登录失败，请重新登录", Toast.LENGTH_SHORT).show();
                        }
                    });
                }, 1500);  // 等待连接稳定
            } else {
                // 没有保存密码，直接跳转MainActivity
                startMainActivity();
            }
            // Both logged-in branches end here and skip the plain form setup below.
            return;
        }
        
        // Not logged in: the form is shown, the last phone number is prefilled if one is stored,
        // and a normal connection is started without touching the skip flag.
        setContentView(R.layout.activity_login);
        initViews();
        setupListeners();
        
        // 自动填入上次登录的手机号
        String savedPhone = authManager.getSavedPhone();
        if (!savedPhone.isEmpty()) {
            editPhone.setText(savedPhone);
        }
        
        // 启动WebSocket连接
        wsManager.connect();
    }
    
    private void initViews() {
        editPhone = findViewById(R.id.edit_phone);
        editPassword = findViewById(R.id.edit_password);
        btnLogin = findViewById(R.id.btn_login);
        tvRegister = findViewById(R.id.tv_register);
        tvForgotPassword = findViewById(R.id.tv_forgot_password);
    }
    
    /**
     * Must run after initViews, since it uses the view fields that initViews assigns.
     */
    private void setupListeners() {
        btnLogin.setOnClickListener(v -> doLogin());
        
        tvRegister.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        });
        
        tvForgotPassword.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
        });
    }
    
    /**
     * Checks run in order and the first failure shows its toast and stops. The phone is checked
     * only by length after trimming: 11 characters pass, while 10 or 12 show the error.
     */
    private void doLogin() {
        String phone = editPhone.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces never reach the server.
        String password = editPassword.getText().toString().trim();
        
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (phone.length() != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查WebSocket连接状态
        if (!wsManager.isConnected()) {
            btnLogin.setEnabled(false);
            btnLogin.setText("连接中...");
            
            // 跳过自动登录，让WebSocket只建立连接不认证
            wsManager.setSkipAutoLogin(true);
            wsManager.connect();
            
            // 等待连接后登录
            handler.postDelayed(() -> {
                // The connection is checked once after 2000 ms, not the 1500 ms used in onCreate.
                // If it is still down, the button is restored and the user must tap again.
                if (wsManager.isConnected()) {
                    performLogin(phone, password);
                } else {
                    btnLogin.setEnabled(true);
                    btnLogin.setText("登录");
                    Toast.makeText(this, "网络连接失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }, 2000);
            return;
        }
        
        performLogin(phone, password);
    }
    
    /**
     * The button stays disabled until one of the two callbacks runs; onError restores it and
     * onSuccess leaves the screen.
     */
    private void performLogin(String phone, String password) {
        btnLogin.setEnabled(false);
        btnLogin.setText("登录中...");
        
        authManager.login(phone, password, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(String message) {
                // 允许WebSocket正常自动登录
                wsManager.setSkipAutoLogin(false);
                
                // 重新登录后清除所有优先级99的关键词规则
                android.util.Log.i("LoginActivity", "🔑 登录成功，开始清除优先级99关键词");
                AutoReplyConfig config = AutoReplyConfig.getInstance(LoginActivity.this);
                config.clearPriority99Rules();
                
                // 重新登录后自动回复开关默认关闭
                config.setAutoReplyEnabled(false);
                android.util.Log.i("LoginActivity", "🔘 登录后默认关闭自动回复开关");
                
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                startMainActivity();
            }
            
            @Override
            public void onError(String error) {
                btnLogin.setEnabled(true);
                btnLogin.setText("登录");
                // The error text from AuthManager is shown unchanged.
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void startMainActivity() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity does not lead
        // back to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    
    /**
     * 显示更新提示对话框（强制更新，不可关闭）
     */
    private void showUpdateDialog(String message, String downloadUrl) {
        // Not cancelable, so only the two buttons close it. "Update" opens the URL through
        // ACTION_VIEW, and any exception, such as no app handling the link, shows a toast instead.
        // "Exit" finishes this activity.
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("版本更新")
            .setMessage(message)
            .setCancelable(false)  // 不可点击外部关闭
            .setPositiveButton("立即更新", (dialog, which) -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(LoginActivity.this, "打开下载链接失败", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("退出", (dialog, which) -> {
                finish();
            })
            .show();
    }
}
