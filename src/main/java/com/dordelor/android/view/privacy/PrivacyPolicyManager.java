/*
 * Holds, in a lazily created process-wide singleton, the single callback that
 * PrivacyPolicyActivity reads on every user action, and launches that activity. showPrivacyPolicy
 * stores the callback before starting the activity, so the value is already there when the
 * activity's onCreate checks it. setCallback and clearCallback change it afterwards, and a later
 * showPrivacyPolicy call replaces it. The static helpers forward to the instance.
 */
package com.dordelor.android.view.privacy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class PrivacyPolicyManager {
    
    private static final String TAG = "PrivacyPolicyManager";
    
    // 请求码
    private static final int REQUEST_CODE_PRIVACY_POLICY = 1001;
    
    // 由单例保存的回调
    private PrivacyPolicyActivity.PrivacyPolicyCallback callback;
    
    // 单例实例
    private static volatile PrivacyPolicyManager instance;
    
    private PrivacyPolicyManager() {
        Log.e(TAG, "PrivacyPolicyManager: Constructor called");
    }
    
    /**
     * Double-checked locking: the volatile instance field makes the unsynchronized first read see
     * a fully built object, and the second check inside the lock stops two threads from each
     * creating one.
     */
    public static PrivacyPolicyManager getInstance() {
        if (instance == null) {
            synchronized (PrivacyPolicyManager.class) {
                if (instance == null) {
                    instance = new PrivacyPolicyManager();
                    Log.e(TAG, "getInstance: Created new instance");
                }
            }
        }
        return instance;
    }
    
    /**
     * 显示隐私政策弹窗
     * @param activity 当前Activity
     * @param callback 回调接口
     */
    public void showPrivacyPolicy(Activity activity, PrivacyPolicyActivity.PrivacyPolicyCallback callback) {
        // Either null argument returns before anything is stored or launched, so any callback
        // stored earlier stays in place.
        if (activity == null) {
            Log.e(TAG, "showPrivacyPolicy: Activity is null");
            return;
        }
        
        if (callback == null) {
            Log.e(TAG, "showPrivacyPolicy: Callback is null");
            return;
        }
        
        try {
            Log.e(TAG, "showPrivacyPolicy: Starting privacy policy activity");
            Log.e(TAG, "showPrivacyPolicy: Activity class: " + activity.getClass().getSimpleName() + " (@" + System.identityHashCode(activity) + ")");
            Log.e(TAG, "showPrivacyPolicy: Callback class: " + callback.getClass().getSimpleName() + " (@" + System.identityHashCode(callback) + ")");
            
            // 直接用 单例 设置回调
            this.callback = callback;
            
            Log.e(TAG, "showPrivacyPolicy: Callback stored in singleton (@" + System.identityHashCode(this.callback) + ")");
            
            Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
            // The request code lets the launching activity recognise this screen's result in its
            // onActivityResult.
            activity.startActivityForResult(intent, REQUEST_CODE_PRIVACY_POLICY);
            
            Log.e(TAG, "showPrivacyPolicy: Privacy policy activity started successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "showPrivacyPolicy: Error starting privacy policy activity", e);
        }
    }
    
    /**
     * 获取当前回调
     * @return 当前的回调实例，如果没有则返回null
     */
    public PrivacyPolicyActivity.PrivacyPolicyCallback getCallback() {
        // Returns whatever was last stored, possibly null; the singleton holds it strongly until
        // it is replaced or cleared, which keeps everything it references reachable.
        if (this.callback != null) {
            Log.e(TAG, "getCallback: Returning callback (@" + System.identityHashCode(this.callback) + ")");
        } else {
            Log.e(TAG, "getCallback: Callback is null");
        }
        return this.callback;
    }
    
    /**
     * 设置回调
     * @param callback 回调接口
     */
    public void setCallback(PrivacyPolicyActivity.PrivacyPolicyCallback callback) {
        // Accepts null, which has the same effect as clearCallback.
        this.callback = callback;
        Log.e(TAG, "setCallback: Callback set in singleton (@" + (callback != null ? System.identityHashCode(callback) : "null") + ")");
    }
    
    /**
     * 清理回调
     */
    public void clearCallback() {
        try {
            Log.e(TAG, "clearCallback: Clearing callback from singleton (@" + (this.callback != null ? System.identityHashCode(this.callback) : "null") + ")");
            this.callback = null;
            Log.e(TAG, "clearCallback: Callback cleared successfully");
        } catch (Exception e) {
            Log.e(TAG, "clearCallback: Error clearing callback", e);
        }
    }
    
    // 便捷的静态方法
    public static void showPrivacyPolicyStatic(Activity activity, PrivacyPolicyActivity.PrivacyPolicyCallback callback) {
        getInstance().showPrivacyPolicy(activity, callback);
    }
    
    public static void clearCallbackStatic() {
        getInstance().clearCallback();
    }
}
