/*
 * Registers a new account: the user requests an SMS code for the phone with purpose "register",
 * then submits phone, code, password and confirmation with the fixed referrer. Sending a code and
 * registering each need a connected WebSocket; when it is down they start connect() and ask the
 * user to retry instead of waiting. The send button stays disabled from the request until an
 * error, or until the 60-second countdown started by a successful send ends. onDestroy cancels
 * that timer, and a successful registration closes this screen to go back to the one that opened
 * it.
 */
package com.example.chatvoicereplay;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 用户注册页面
 * 功能：手机号注册、验证码验证
 */
public class RegisterActivity extends AppCompatActivity {
    
    private EditText editPhone;
    private EditText editCode;
    private EditText editPassword;
    private EditText editConfirmPassword;
    private Button btnSendCode;
    private Button btnRegister;
    private TextView tvBackLogin;
    
    private AuthManager authManager;
    private WebSocketManager wsManager;
    /**
     * Null until the first successful code request. A later countdown replaces it, but the button
     * stays disabled while one runs, so two never overlap.
     */
    private CountDownTimer countDownTimer;
    private Handler handler = new Handler(Looper.getMainLooper());
    
    // 推荐人账号：固定为0000
    private static final String REFERRER = "0000";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        authManager = AuthManager.getInstance(this);
        wsManager = WebSocketManager.getInstance(this);
        
        initViews();
        // Listeners are set only after initViews has assigned the views they use.
        setupListeners();
        
        // 连接WebSocket
        wsManager.connect();
    }
    
    private void initViews() {
        editPhone = findViewById(R.id.edit_phone);
        editCode = findViewById(R.id.edit_code);
        editPassword = findViewById(R.id.edit_password);
        editConfirmPassword = findViewById(R.id.edit_confirm_password);
        btnSendCode = findViewById(R.id.btn_send_code);
        btnRegister = findViewById(R.id.btn_register);
        tvBackLogin = findViewById(R.id.tv_back_login);
    }
    
    private void setupListeners() {
        btnSendCode.setOnClickListener(v -> sendCode());
        btnRegister.setOnClickListener(v -> doRegister());
        tvBackLogin.setOnClickListener(v -> finish());
    }
    
    private void sendCode() {
        String phone = editPhone.getText().toString().trim();
        
        // The phone passes only at exactly 11 characters after trimming; the same rule is repeated
        // in doRegister.
        if (phone.isEmpty() || phone.length() != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查WebSocket连接
        if (!wsManager.isConnected()) {
            // connect() is only started here; the request is not queued, so the user must tap
            // again once connected.
            Toast.makeText(this, "网络连接中，请稍后重试", Toast.LENGTH_SHORT).show();
            wsManager.connect();
            return;
        }
        
        // Disabled before the request so repeated taps cannot ask for several codes; onError
        // re-enables it, and on success it stays off through the countdown.
        btnSendCode.setEnabled(false);
        
        authManager.sendCode(phone, "register", new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(RegisterActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                startCountDown();
            }
            
            @Override
            public void onError(String error) {
                btnSendCode.setEnabled(true);
                Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void startCountDown() {
        // An answer after onDestroy starts no timer, since nothing would cancel it.
        if (isDestroyed()) {
            return;
        }
        // 60000 ms with 1000 ms ticks. The label uses integer division, e.g. 59987 ms left shows
        // "59秒后重发".
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnSendCode.setText((millisUntilFinished / 1000) + "秒后重发");
            }
            
            @Override
            public void onFinish() {
                // The only place the button comes back after a successful send.
                btnSendCode.setEnabled(true);
                btnSendCode.setText("发送验证码");
            }
        };
        countDownTimer.start();
    }
    
    private void doRegister() {
        String phone = editPhone.getText().toString().trim();
        String code = editCode.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        String confirmPassword = editConfirmPassword.getText().toString().trim();
        
        if (phone.isEmpty() || phone.length() != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Length after trimming must be 6 to 20 inclusive: 5 characters are rejected, 20 are
        // accepted.
        if (password.length() < 6 || password.length() > 20) {
            Toast.makeText(this, "密码长度需要6-20位", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Both values are trimmed first, so they can differ only by spaces and still match.
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查WebSocket连接
        if (!wsManager.isConnected()) {
            Toast.makeText(this, "网络连接中，请稍后重试", Toast.LENGTH_SHORT).show();
            wsManager.connect();
            return;
        }
        
        // Disabled with a busy label until a callback arrives; onError restores the label "注册".
        btnRegister.setEnabled(false);
        btnRegister.setText("注册中...");
        
        authManager.register(phone, password, code, REFERRER, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(RegisterActivity.this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
                // Nothing is logged in here; closing returns to the login screen, which opened
                // this page without finishing itself.
                finish();
            }
            
            @Override
            public void onError(String error) {
                btnRegister.setEnabled(true);
                btnRegister.setText("注册");
                Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no code was ever sent successfully.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
