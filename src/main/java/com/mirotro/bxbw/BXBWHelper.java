/*
 * Shows a small panel window over the app containing two buttons that spin in opposite directions,
 * through one shared instance. showFloatingWindowDelayed posts the show to a main-thread Handler
 * after ten seconds. closeFloatingWindow removes the view and cancels any pending posts.
 * isWindowVisible keeps the view from being added twice.
 */
package com.mirotro.bxbw;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.Button;

import com.unity3d.player.R;

public class BXBWHelper {
    private static volatile BXBWHelper instance;
    private static final String TAG = "BXBWHelper";
    private Context context;
    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams params;
    private boolean isWindowVisible = false;
    // 创建一个 Handler 对象 用于在主线程中执行UI操作
    private Handler handler = new Handler(Looper.getMainLooper());

    // 构造方法私有化
    private BXBWHelper(Context context) {
        this.context = context;
    }
    // 保证线程安全的单例获取方法（双重校验锁）
    public static BXBWHelper getInstance (Context context) {
        if (instance == null) { // 第一次判空（减少锁竞争）
            synchronized (BXBWHelper.class) { // 同步块，锁定类
                if (instance == null) { // 第二次判空（保证单例）
                    // The context from the first call is kept and used for WindowManager and
                    // layout inflation; later contexts are ignored.
                    instance = new BXBWHelper (context);
                }
            }
        }
        return instance;
    }

    // 延时显示悬浮窗
    public void showFloatingWindowDelayed() {
        Log.e(TAG, "showFloatingWindowDelayed");
        // Checked at call time, so several calls while hidden queue several posts; the first to
        // run shows the window and the rest return at the guard in showFloatingWindow.
        if (!isWindowVisible) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 在主线程中显示悬浮窗
                    showFloatingWindow();
                }
            }, 10000); // 延时 10 秒后显示
        }else{
            System.out.println("悬浮窗已经显示，无法再延时显示！");
        }
    }


    public void showFloatingWindow() {
        if (isWindowVisible) return; // 如果悬浮窗已经显示，直接返回
        // A fresh view is inflated on every show; the previous one was removed by
        // closeFloatingWindow.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatingView = LayoutInflater.from(context).inflate(R.layout.floating_window_layout, null);
        // 设置窗口参数
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // 设置窗口的位置
        params.x = 0; // X坐标
        // The params above make a wrap-content translucent panel that never takes key focus, so
        // key input stays with the window behind it.
        params.y = 0; // Y坐标
        // 将悬浮窗添加到窗口
        windowManager.addView(floatingView, params);
        //初始化按钮，并设置旋转动画
        Button button3 = floatingView.findViewById(R.id.button3);
        Button button2 = floatingView.findViewById(R.id.button2);
        // 初始化按钮，并设置旋转动画
        startRotateAnimation(button3, true);  // 顺时针旋转
        startRotateAnimation(button2, false); // 逆时针旋转
        // Set only after addView returns, so if addView throws the state stays hidden.
        isWindowVisible = true;

    }

    // 关闭悬浮窗的方法
    public void closeFloatingWindow() {
        if (isWindowVisible) {
            // Passing null drops every pending post on this handler, including all queued delayed
            // shows.
            handler.removeCallbacksAndMessages(null); // 取消等待中的延时显示
            // 移除悬浮窗
            if (floatingView != null) {
                windowManager.removeView(floatingView); // 从窗口中移除悬浮窗
            }
            isWindowVisible = false; // 更新状态为不可见

        } else {
            handler.removeCallbacksAndMessages(null); // 移除所有回调和消息
            System.out.println("悬浮窗没有显示，已取消定时显示操作");
        }
    }

    private void startRotateAnimation(Button button, boolean clockwise) {
        // 定义旋转角度
        float fromDegree = 0f;
        // The sign sets the direction; the pivot at 0.5, 0.5 of itself is the button's centre, and
        // each turn takes 2000 ms, repeating forever.
        float toDegree = clockwise ? 360f : -360f; // 顺时针或逆时针旋转
        // 创建 RotateAnimation 动画
        RotateAnimation rotateAnimation = new RotateAnimation(
                fromDegree, toDegree,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
        );

        // 设置动画持续时间
        rotateAnimation.setDuration(2000); // 2秒
        // 设置循环次数（无限循环）
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        // 启动动画
        button.startAnimation(rotateAnimation);
    }
}
