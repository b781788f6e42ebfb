/*
 * Resets a forgotten password with a verification code sent to the phone over the WebSocket
 * connection. onCreate connects right away. Sending a code and submitting the reset both validate
 * input first, then refuse to go on while the socket is down, starting a new connect and asking
 * the user to retry. A successful code request starts a 60-second countdown that keeps the send
 * button disabled, and a successful reset closes the screen; onDestroy cancels any running
 * countdown.
 */
package com.example.chatvoicereplay;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 忘记密码页面
 * 功能：验证码验证后重置密码
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    
    private EditText editPhone;
    private EditText editCode;
    private EditText editNewPassword;
    private EditText editConfirmPassword;
    private Button btnSendCode;
    private Button btnReset;
    private TextView tvBackLogin;
    
    /**
     * Both come from getInstance, so other screens share the same objects.
     */
    private AuthManager authManager;
    private WebSocketManager wsManager;
    private CountDownTimer countDownTimer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        
        authManager = AuthManager.getInstance(this);
        wsManager = WebSocketManager.getInstance(this);
        
        initViews();
        setupListeners();
        
        // 连接WebSocket
        wsManager.connect();
    }
    
    private void initViews() {
        editPhone = findViewById(R.id.edit_phone);
        editCode = findViewById(R.id.edit_code);
        editNewPassword = findViewById(R.id.edit_new_password);
        editConfirmPassword = findViewById(R.id.edit_confirm_password);
        btnSendCode = findViewById(R.id.btn_send_code);
        btnReset = findViewById(R.id.btn_reset);
        tvBackLogin = findViewById(R.id.tv_back_login);
    }
    
    private void setupListeners() {
        btnSendCode.setOnClickListener(v -> sendCode());
        btnReset.setOnClickListener(v -> doReset());
        tvBackLogin.setOnClickListener(v -> finish());
    }
    
    private void sendCode() {
        String phone = editPhone.getText().toString().trim();
        
        // Only the length is checked: any 11 characters left after trimming pass, whether or not
        // they are digits.
        if (phone.length() != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查WebSocket连接
        if (!wsManager.isConnected()) {
            Toast.makeText(this, "网络连接中，请稍后重试", Toast.LENGTH_SHORT).show();
            // The request is not queued; the user has to tap again once the connection is up.
            wsManager.connect();
            return;
        }
        
        // The button stays disabled while the request is pending, so a second tap can't send
        // another code; onError re-enables it, and on success it stays off until the countdown
        // ends.
        btnSendCode.setEnabled(false);
        
        // The purpose string "reset" is sent along with the phone number.
        authManager.sendCode(phone, "reset", new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(ForgotPasswordActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                startCountDown();
            }
            
            @Override
            public void onError(String error) {
                btnSendCode.setEnabled(true);
                Toast.makeText(ForgotPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void startCountDown() {
        // An answer after onDestroy starts no timer, since nothing would cancel it.
        if (isDestroyed()) {
            return;
        }
        // 60,000 ms in total with a tick every 1,000 ms; a tick with 42,700 ms left shows 42,
        // because the division truncates.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnSendCode.setText((millisUntilFinished / 1000) + "秒后重发");
            }
            
            @Override
            public void onFinish() {
                // After a successful send, this is the only place where the button is re-enabled
                // and its label restored.
                btnSendCode.setEnabled(true);
                btnSendCode.setText("发送验证码");
            }
        };
        countDownTimer.start();
    }
    
    private void doReset() {
        // All four fields are trimmed, so spaces around a password are dropped before the length
        // check.
        String phone = editPhone.getText().toString().trim();
        String code = editCode.getText().toString().trim();
        String password = editNewPassword.getText().toString().trim();
        String confirmPassword = editConfirmPassword.getText().toString().trim();
        
        if (phone.length() != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Example: "abc12" has 5 characters and is refused; lengths from 6 through 20 pass.
        if (password.length() < 6 || password.length() > 20) {
            Toast.makeText(this, "密码长度需要6-20位", Toast.LENGTH_SHORT).show();
            return;
        }
        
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
        
        // The button is disabled with a progress label until the callback answers; onError
        // restores both.
        btnReset.setEnabled(false);
        btnReset.setText("重置中...");
        
        authManager.resetPassword(phone, code, password, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(ForgotPasswordActivity.this, "密码重置成功，请登录", Toast.LENGTH_SHORT).show();
                // Closing this screen returns to the activity below it in the task.
                finish();
            }
            
            @Override
            public void onError(String error) {
                btnReset.setEnabled(true);
                btnReset.setText("重置密码");
                Toast.makeText(ForgotPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null when no code request has succeeded, or when the answer came after
        // destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
