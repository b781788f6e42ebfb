/*
 * Shows a draggable round toggle over other apps that turns auto-reply on and off. onCreate
 * inflates the view, sets its image from the stored state, wires click and drag handling and adds
 * the window. A listener on the AutoReplyConfig preference file then redraws the image whenever
 * any value there changes, so changes made elsewhere show up. The static running flag tells
 * MainActivity whether the window is shown, and onDestroy unregisters the listener and removes the
 * view.
 */
package com.example.chatvoicereplay;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * 悬浮窗服务
 * 在其他应用上方显示自动回复开关：绿色为开启，红色为关闭；点击切换，可拖动。
 * 设置在别处改变时（主界面开关、会员到期、回复上限）圆圈随之更新
 */
public class FloatingWindowService extends Service {

    /**
     * Static so MainActivity can read it without binding; it becomes true only after the view has
     * been added.
     */
    private static boolean running;

    private WindowManager windowManager;
    private View floatingView;
    private ImageView btnToggle;
    private AutoReplyConfig config;
    private SharedPreferences preferences;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener passed inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs, key) -> updateButton();

    /** 悬浮窗是否正在显示 */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        config = AutoReplyConfig.getInstance(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_window, null);
        btnToggle = floatingView.findViewById(R.id.btn_toggle);
        updateButton();

        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission, which MainActivity checks
        // before it starts this service; FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // With TOP|START gravity, x and y are offsets from the top-left corner, so the window
        // starts 300 px down.
        params.y = 300;

        btnToggle.setOnClickListener(v -> toggleAutoReply());
        // 拖动悬浮窗；移动很小时视为点击
        btnToggle.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        // Consuming DOWN keeps the gesture in this listener, so the click listener
                        // never fires by itself; UP calls performClick instead.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        params.x = startX + (int) (event.getRawX() - touchX);
                        params.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // This compares window movement, not finger movement: going from x=0 to 6
                        // and from y=300 to 304 counts as a click, while a shift of 10 px on
                        // either axis counts as a drag.
                        if (Math.abs(params.x - startX) < 10 && Math.abs(params.y - startY) < 10) {
                            v.performClick();
                        }
                        return true;
                }
                return false;
            }
        });
        windowManager.addView(floatingView, params);
        preferences = getSharedPreferences(AutoReplyConfig.PREF_NAME, MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        running = true;
    }

    private void toggleAutoReply() {
        // The image is not set here; updateButton runs from preferenceListener when the preference
        // file changes.
        boolean enable = !config.isAutoReplyEnabled();
        // Only turning auto-reply on is gated by the limit; turning it off always goes through.
        if (enable && !config.canEnableAutoReply()) {
            Toast.makeText(this, "今日免费回复次数已用完，升级VIP可无限回复", Toast.LENGTH_SHORT).show();
            return;
        }
        config.setAutoReplyEnabled(enable);
    }

    private void updateButton() {
        btnToggle.setImageResource(config.isAutoReplyEnabled() ? R.drawable.circle_inner : R.drawable.circle_inner_red);
    }

    @Override
    public void onDestroy() {
        running = false;
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        windowManager.removeView(floatingView);
        super.onDestroy();
    }
}
