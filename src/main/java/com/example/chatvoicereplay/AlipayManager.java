package com.example.chatvoicereplay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝支付管理器
 * 管理支付流程和回调
 */
public class AlipayManager {
    
    private static final String TAG = "AlipayManager";
    private static AlipayManager instance;
    
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    // 当前支付回调
    private PayCallback currentCallback;
    private String currentVipType;
    private android.app.Activity currentActivity;
    
    private AlipayManager() {}
    
    public interface PayCallback {
        void onSuccess(String tradeNo);
        void onCancel();
        void onError(String error);
    }
    
    /**
     * 获取单例
     */
    public static synchronized AlipayManager getInstance() {
        if (instance == null) {
            instance = new AlipayManager();
        }
        return instance;
    }
    
    /**
     * 发起支付
     * @param activity 当前Activity
     * @param vipType VIP类型
     * @param callback 支付回调
     */
    public void payForVip(final android.app.Activity activity, String vipType, final PayCallback callback) {
        this.currentCallback = callback;
        this.currentVipType = vipType;
        this.currentActivity = activity;
        
        // 通过WebSocket请求服务端创建订单
        WebSocketManager wsManager = WebSocketManager.getInstance(activity);
        wsManager.requestAlipayOrder(vipType, new WebSocketManager.AlipayOrderCallback() {
            @Override
            public void onOrderCreated(String orderInfo) {
                Log.i(TAG, "📦 收到订单信息，准备调用支付宝SDK");
                invokeAlipaySDK(activity, orderInfo);
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "❌ 创建订单失败: " + error);
                handler.post(() -> callback.onError(error));
            }
        });
    }
    
    /**
     * 调用支付宝支付SDK
     */
    private void invokeAlipaySDK(final android.app.Activity activity, final String orderInfo) {
        new Thread(() -> {
            try {
                Log.i(TAG, "📋 订单信息: " + orderInfo);
                
                // 调用支付宝SDK支付
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                
                String resultStatus = result.get("resultStatus");
                String resultInfo = result.get("result");
                
                Log.i(TAG, "💳 支付结果: resultStatus=" + resultStatus);
                
                // 处理支付结果
                handlePayResult(resultStatus, resultInfo);
                
            } catch (Exception e) {
                Log.e(TAG, "支付宝SDK调用异常: " + e.getMessage());
                handler.post(() -> {
                    if (currentCallback != null) {
                        currentCallback.onError("支付异常: " + e.getMessage());
                    }
                });
            }
        }).start();
    }
    
    /**
     * 处理支付结果
     */
    private void handlePayResult(String resultStatus, String resultInfo) {
        // 解析交易号
        String tradeNo = parseTradeNo(resultInfo);
        
        // 通知服务端支付结果
        if (currentActivity != null && currentVipType != null) {
            WebSocketManager wsManager = WebSocketManager.getInstance(currentActivity);
            wsManager.notifyPaymentResult(tradeNo, resultStatus, currentVipType);
        }
        
        handler.post(() -> {
            if (currentCallback == null) return;
            
            switch (resultStatus) {
                case "9000": // 支付成功
                    Log.i(TAG, "✅ 支付成功，交易号: " + tradeNo);
                    currentCallback.onSuccess(tradeNo);
                    break;
                    
                case "8000": // 支付结果确认中
                    Log.i(TAG, "⏳ 支付处理中...");
                    currentCallback.onError("支付正在处理中，请稍后查看");
                    break;
                    
                case "6001": // 用户取消
                    Log.i(TAG, "🚫 用户取消支付");
                    currentCallback.onCancel();
                    break;
                    
                case "6002": // 网络连接出错
                    Log.e(TAG, "❌ 网络连接出错");
                    currentCallback.onError("网络连接出错，请检查网络后重试");
                    break;
                    
                default: // 支付失败
                    Log.e(TAG, "❌ 支付失败: " + resultStatus);
                    currentCallback.onError("支付失败，请重试");
                    break;
            }
        });
    }
    
    /**
     * 解析交易号
     */
    private String parseTradeNo(String resultInfo) {
        try {
            JSONObject json = new JSONObject(resultInfo);
            JSONObject response = json.optJSONObject("alipay_trade_app_pay_response");
            if (response != null) {
                return response.optString("trade_no", "");
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析交易号失败: " + e.getMessage());
        }
        return "";
    }
}
