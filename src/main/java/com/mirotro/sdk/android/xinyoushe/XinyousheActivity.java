/*
 * Flutter host activity that publishes itself as XinyousheManager's activity while alive. It keeps
 * the window full screen with the navigation bar hidden.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.flutter.embedding.android.FlutterActivity;

public class XinyousheActivity extends FlutterActivity {
  @Override
  protected void onCreate (Bundle savedInstanceState) {
    // Set before super.onCreate, so the reference already exists while the superclass sets up.
    XinyousheManager.getInstance().mActivity = this;
    super.onCreate(savedInstanceState);
    hideBottomMenu();
  }
  @Override
  protected void onDestroy() {
    // Cleared only if it still points here, so a newer instance that replaced the reference is not
    // wiped when this one is destroyed.
    if (XinyousheManager.getInstance().mActivity == this) {
      XinyousheManager.getInstance().mActivity = null;
    }
    super.onDestroy();
  }
  protected void hideBottomMenu() {
    // The compat insets controller hides navigation bars and lets a swipe reveal them briefly.
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    controller.hide(WindowInsetsCompat.Type.navigationBars()); 
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); 

    controller.show(WindowInsetsCompat.Type.statusBars()); 
    View decorView = getWindow().getDecorView();
    // The older system UI visibility flags are also applied for the same immersive state.
    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE;
    decorView.setSystemUiVisibility(uiOptions); 


    // Whenever the system changes bar visibility, the same flags are reapplied so the bars hide
    // again.
    decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
        decorView.setSystemUiVisibility(uiOptions);
    });

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

  }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    Log.e("[XinyousheActivity]", "onKeyDown: 点击返回按钮");

    // Logs every key press, not only back, then defers to default handling.
    return super.onKeyDown(keyCode, event);
  }
}
