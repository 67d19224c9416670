/*
 * Hosts the Flutter payment screen: on creation it registers itself on the PayManager singleton
 * and then forces an immersive full-screen layout. It hides the navigation bar both through the
 * insets controller and through the legacy system-UI flags, and it reapplies those flags whenever
 * visibility changes. The back key is consumed, so that key alone never closes the screen.
 */
package com.mirotro.sdk.pay.mirotro;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.flutter.embedding.android.FlutterActivity;

/**
 * @Description: 支付 Flutter 页面 <p>
 */
public class PayActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the reference is already in place while FlutterActivity
        // sets itself up.
        PayManager.getInstance().payActivity = this;
        super.onCreate(savedInstanceState);
        hideBottomMenu();
    }

    protected void hideBottomMenu() {
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        // 隐藏系统导航栏（虚拟按键）
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());

        // 设置沉浸式行为
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );

        // 显示状态栏（如果需要）
        windowInsetsController.show(WindowInsetsCompat.Type.statusBars());

        View decorView = getWindow().getDecorView();
        // The legacy flags repeat the hiding on top of the controller calls; IMMERSIVE keeps the
        // bars hidden until the user swipes in from an edge.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );

        // A swipe or touch clears the hide flags and brings the bars back, so this listener
        // reapplies the same set on each visibility change.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
        });

        // 保持隐藏状态栏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press before super sees it, so the activity stays open;
        // every other key still goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e("[MirotroUserActivity]", "onKeyDown: 点击返回按钮");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
