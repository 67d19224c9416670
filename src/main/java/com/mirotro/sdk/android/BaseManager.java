/*
 * Gives every manager a fixed three-step setup order and one way to call into Flutter on the UI
 * thread through the MethodChannel the subclass supplies. init runs engine, channel, then
 * parameter setup; the callFlutter overloads look up the channel only when the posted runnable
 * runs. A manager counts as initialized exactly when currentChannel returns non-null, whether or
 * not init has run.
 */
package com.mirotro.sdk.android;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 管理器基类 - 封装通用逻辑
 */
public abstract class BaseManager {
    /**
     * Taken from the FlutterManager singleton once per instance, when the manager is constructed.
     */
    protected final FlutterManager flutterManager = FlutterManager.getInstance();
    
    // 抽象方法 - 子类必须实现
    protected abstract void initEngine();
    protected abstract void initChannel();
    protected abstract void initParam();
    protected abstract MethodChannel currentChannel();
    protected abstract void handleFlutterNotification(MethodCall call, MethodChannel.Result result);
    
    // 统一初始化流程
    protected void init() {
        // Engine setup runs first, then the channel, then parameters; a subclass whose channel or
        // parameters depend on the engine relies on this order.
        initEngine();
        initChannel();
        initParam();
    }
    
    // 通用的Flutter方法调用 - 支持回调
    protected void callFlutter(String method, Object arguments, MethodChannel.Result result) {
        Activity context = MirotroLogic.getInstance().getContext();
        if (context != null) {
            // The channel is read inside the runnable, on the UI thread, so a channel set up later
            // is still picked up; if it is still null the call is dropped and result is never
            // answered.
            context.runOnUiThread(() -> {
                MethodChannel channel = currentChannel();
                if (channel != null) {
                    flutterManager.callFlutter(channel, method, arguments, result);
                }
            });
        } else {
            // Without an Activity the call is dropped, and this error only reaches the log when
            // MirotroLog.showLog is true.
            MirotroLog.logE("activity is null!");
        }
    }

    // 通用的Flutter方法调用 - 无回调
    protected void callFlutter(String method, Object arguments) {
        Activity context = MirotroLogic.getInstance().getContext();
        if (context != null) {
            context.runOnUiThread(() -> {
                MethodChannel channel = currentChannel();
                if (channel != null) {
                    flutterManager.callFlutter(channel, method, arguments);
                }
            });
        } else {
            MirotroLog.logE("activity is null!");
        }
    }
    
    // 获取Activity上下文的通用方法
    protected Activity getContext() {
        return MirotroLogic.getInstance().getContext();
    }
    
    // 检查是否已初始化
    protected boolean isInitialized() {
        // Depends only on the subclass returning a channel, so a subclass that sets its channel
        // outside init also counts as initialized.
        return currentChannel() != null;
    }
    
    // 确保已初始化，否则抛出异常
    protected void ensureInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("Manager not initialized. Call init() first.");
        }
    }
}
