/*
 * Shows the Flutter-based user screen as a full-screen activity and starts a Flutter login through
 * the shared UserManager. onCreate stores this activity on UserManager before the Flutter setup,
 * applies the bar hiding, and then either posts the login or consumes the bind flag. The back key
 * is swallowed, so the user cannot leave the screen with it.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.flutter.embedding.android.FlutterActivity;

public class MirotroUserActivity extends FlutterActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Stored before super.onCreate, so the reference is already set while FlutterActivity sets up
    // its engine.
    UserManager.getInstance().mMirotroUserActivity = this;
    super.onCreate(savedInstanceState);
    hideBottomMenu();

    // 非绑定流程时执行 Flutter 登录
    if (!UserManager.getInstance().isBindLogic) {
      runOnUiThread(UserManager.getInstance()::doFlutterLogin);
    } else {
      // The bind flag is used once: clearing it here means the next creation of this activity runs
      // the login again.
      UserManager.getInstance().isBindLogic = false;
    }
  }

  protected void hideBottomMenu(){
    final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
    windowInsetsController.setSystemBarsBehavior(
      WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
    final View view = getWindow().getDecorView();
    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    // Whenever the system UI visibility changes, for example when the user swipes the bars into
    // view, the same flags are applied again so the bars hide once more.
    view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      }
    });
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes the back key, so the activity is not finished by it. All other keys
    // fall through to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Log.e("[MirotroUserActivity]", "onKeyDown: 点击返回按钮" );
      // 拦截返回按钮，不执行默认行为
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

}
