/*
 * Shows a full-screen consent screen with two tappable links in its body text and two buttons, one
 * to agree and one to cancel. It keeps no callback of its own. Every link tap and button press
 * asks the PrivacyPolicyManager singleton for the callback it holds at that moment, so whoever
 * launches this screen must store one there first, as showPrivacyPolicy does before starting it.
 * onCreate runs a fixed sequence: window setup, layout inflation, view lookup, span building,
 * listener wiring and a logged callback check. Both buttons finish the activity, while the back
 * key is swallowed.
 */
package com.dordelor.android.view.privacy;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {
    
    private static final String TAG = "PrivacyPolicyActivity";
    
    private TextView tvContent;
    private Button btnAgree;
    private Button btnCancel;
    
    // 回调接口
    public interface PrivacyPolicyCallback {
        /**
         * The two link methods receive this activity so the receiver can open another screen or
         * dialog on top of it; the two button methods take no argument because the activity
         * finishes itself right after calling them.
         */
        void onPrivacyPolicyClicked(Activity activity);
        void onUserAgreementClicked(Activity activity);
        void onAgreeClicked();
        void onCancelClicked();
    }
    
    // Intent 标识
    public static final String EXTRA_PRIVACY_POLICY_CLICKED = "privacy_policy_clicked";
    public static final String EXTRA_USER_AGREEMENT_CLICKED = "user_agreement_clicked";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: Activity started");
        
        // 设置 Activity 全屏
        setFullScreen();
        
        // Must come before initViews, because findViewById searches the view hierarchy that this
        // call inflates.
        setContentView(R.layout.dialog_privacy_policy);
        
        // 初始化视图
        initViews();
        
        // 设置内容
        setupContent();
        
        // 设置点击事件
        setupListeners();
        
        // 检查回调状态
        checkCallbackStatus();
    }
    
    /**
     * 检查回调状态，用于调试
     */
    private void checkCallbackStatus() {
        // Only logs; a null callback does not stop the screen from showing, and the buttons still
        // close it.
        PrivacyPolicyCallback callback = getCallback();
        if (callback == null) {
            Log.e(TAG, "checkCallbackStatus: Callback is null after onCreate!");
        } else {
            Log.e(TAG, "checkCallbackStatus: Callback is available (@" + System.identityHashCode(callback) + ")");
        }
    }
    
    /**
     * 从 PrivacyPolicyManager 获取当前回调
     */
    private PrivacyPolicyCallback getCallback() {
        // Read fresh on every call rather than cached in a field, so a callback replaced through
        // setCallback or removed through clearCallback after launch is what the next tap sees.
        PrivacyPolicyCallback callback = PrivacyPolicyManager.getInstance().getCallback();
        if (callback != null) {
            Log.e(TAG, "getCallback: Got callback from manager (@" + System.identityHashCode(callback) + ")");
        } else {
            Log.e(TAG, "getCallback: No callback available from manager");
        }
        return callback;
    }
    
    private void setFullScreen() {
        // Wrapped so that a failure to change window or decor flags is only logged and the screen
        // still opens; IMMERSIVE_STICKY with HIDE_NAVIGATION lets the user swipe the system bars
        // back briefly before they hide again.
        try {
            // 设置全屏标志
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            
            // 设置系统 UI 可见性
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN
            );

            //设置背景颜色
            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
            
            Log.e(TAG, "setFullScreen: Full screen mode set successfully");
        } catch (Exception e) {
            Log.e(TAG, "setFullScreen: Error setting full screen", e);
        }
    }
    
    private void initViews() {
        // findViewById returns null for an id missing from the layout instead of throwing, so such
        // a problem shows up later as an exception caught and logged inside setupContent or
        // setupListeners.
        try {
            tvContent = findViewById(R.id.tv_content);
            btnAgree = findViewById(R.id.btn_agree);
            btnCancel = findViewById(R.id.btn_cancel);
            
            Log.e(TAG, "initViews: Views initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "initViews: Error initializing views", e);
        }
    }
    
    private void setupContent() {
        try {
            // 构建可点击的内容
            String text1 = getString(R.string.privacy_view_text1);
            String privacy1 = getString(R.string.privacy_view_privacy1);
            String and = getString(R.string.privacy_view_and);
            String privacy2 = getString(R.string.privacy_view_privacy2);
            String text2 = getString(R.string.privacy_view_text2);

            // The offsets below depend on the five strings being joined in exactly this order; for
            // example, with lengths text1=5, privacy1=4, and=1, privacy2=4 the first link covers
            // [5,9) and the second [10,14), end exclusive.
            SpannableString spannableString = new SpannableString(text1 + privacy1 + and + privacy2 + text2);
            
            // 设置用户协议点击事件
            int start1 = text1.length();
            int end1 = start1 + privacy1.length();
            
            // The first link, over privacy1, calls onUserAgreementClicked; a missing callback or
            // one that throws is only logged, and the screen stays open either way.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.e(TAG, "onClick: User agreement clicked");
                    
                    PrivacyPolicyCallback currentCallback = getCallback();
                    if (currentCallback != null) {
                        try {
                            currentCallback.onUserAgreementClicked(PrivacyPolicyActivity.this);
                            Log.e(TAG, "onClick: User agreement callback executed");
                        } catch (Exception e) {
                            Log.e(TAG, "onClick: Error in user agreement callback", e);
                        }
                    } else {
                        Log.e(TAG, "onClick: Callback is null for user agreement - callback was lost!");
                    }
                }
            }, start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            // Uses the same range as the click span, so the tappable text is exactly the coloured
            // text.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0ED3D3")), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            // 设置隐私政策点击事件
            int start2 = start1 + privacy1.length() + and.length();
            // start2 skips past privacy1 and the joining word, so it lands on the first character
            // of privacy2.
            int end2 = start2 + privacy2.length();
            
            // The second link, over privacy2, calls onPrivacyPolicyClicked with the same null
            // check and exception logging as the first.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.e(TAG, "onClick: Privacy policy clicked");
                    
                    PrivacyPolicyCallback currentCallback = getCallback();
                    if (currentCallback != null) {
                        try {
                            currentCallback.onPrivacyPolicyClicked(PrivacyPolicyActivity.this);
                            Log.e(TAG, "onClick: Privacy policy callback executed");
                        } catch (Exception e) {
                            Log.e(TAG, "onClick: Error in privacy policy callback", e);
                        }
                    } else {
                        Log.e(TAG, "onClick: Callback is null for privacy policy - callback was lost!");
                    }
                }
            }, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0ED3D3")), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans,
            // so the links would be drawn but would not respond.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(spannableString);
            
            Log.e(TAG, "setupContent: Content setup completed");
        } catch (Exception e) {
            Log.e(TAG, "setupContent: Error setting up content", e);
        }
    }
    
    private void setupListeners() {
        try {
            // 同意按钮
            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "onClick: Agree button clicked");
                    
                    PrivacyPolicyCallback currentCallback = getCallback();
                    if (currentCallback != null) {
                        try {
                            currentCallback.onAgreeClicked();
                            Log.e(TAG, "onClick: Agree callback executed");
                        } catch (Exception e) {
                            Log.e(TAG, "onClick: Error in agree callback", e);
                        }
                    } else {
                        Log.e(TAG, "onClick: Callback is null for agree - callback was lost!");
                    }
                    
                    // Reached whether the callback is missing, succeeds or throws, so agreeing
                    // always closes this screen after the callback has had its turn.
                    finish();
                }
            });
            
            // 取消按钮
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "onClick: Cancel button clicked");
                    
                    PrivacyPolicyCallback currentCallback = getCallback();
                    if (currentCallback != null) {
                        try {
                            currentCallback.onCancelClicked();
                            Log.e(TAG, "onClick: Cancel callback executed");
                        } catch (Exception e) {
                            Log.e(TAG, "onClick: Error in cancel callback", e);
                        }
                    } else {
                        Log.e(TAG, "onClick: Callback is null for cancel - callback was lost!");
                    }
                    
                    // As with agree, the screen closes even when no callback was found or it
                    // threw.
                    finish();
                }
            });
            
            Log.e(TAG, "setupListeners: Listeners setup completed");
        } catch (Exception e) {
            Log.e(TAG, "setupListeners: Error setting up listeners", e);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 禁用返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e(TAG, "onKeyDown: Back key pressed, disabled");
            // Returning true consumes both the down and the up event for back, so Activity's
            // default back handling, which would finish the screen, is skipped for this key.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 禁用返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e(TAG, "onKeyUp: Back key released, disabled");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: Activity destroyed");
    }
}
