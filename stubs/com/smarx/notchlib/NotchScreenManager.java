// Small replacement for notchlib's NotchScreenManager (notchlib is served by no registry here):
// lays the window out into the display cutout and reports the cutout rectangles of the decor
// view's root insets once the view is attached (the display's cutout where the insets carry none).
package com.smarx.notchlib;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;

public class NotchScreenManager {
    private static final NotchScreenManager INSTANCE = new NotchScreenManager();

    private NotchScreenManager() {
    }

    public static NotchScreenManager getInstance() {
        return INSTANCE;
    }

    public void setDisplayInNotch(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(params);
    }

    public void getNotchInfo(Activity activity, INotchScreen.NotchScreenCallback callback) {
        View decorView = activity.getWindow().getDecorView();
        decorView.post(() -> {
            INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
            info.notchRects = new ArrayList<>();
            WindowInsets insets = decorView.getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout == null) {
                cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
            }
            if (cutout != null) {
                info.notchRects.addAll(cutout.getBoundingRects());
            }
            info.hasNotch = !info.notchRects.isEmpty();
            callback.onResult(info);
        });
    }
}
