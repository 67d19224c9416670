/*
 * Unity player activity that, on creation, lets the window draw into the notch area and then
 * queries the notch geometry. It publishes the result through ReceiveUnityMsg's static fields,
 * where IsNotch and GetNotchHeight read it.
 */
package com.alranex.notch;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.unity3d.player.UnityPlayerActivity;

public class NoneSDKActivity extends UnityPlayerActivity {
    private NotchScreenManager notchScreenManager = NotchScreenManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notchScreenManager.setDisplayInNotch(this);  //设置开窗

        notchScreenManager.getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.i("是否有刘海", "Is this screen notch? " + notchScreenInfo.hasNotch);

                // The fields are set only when a notch exists; otherwise they keep their defaults,
                // false and 0.
                if (notchScreenInfo.hasNotch) {
                    ReceiveUnityMsg.isNotchScreen = true;  //标记为刘海屏
                    for (Rect rect : notchScreenInfo.notchRects) {   //这里可以有多个矩形
                        Log.i("刘海区域：", "notch screen Rect =  " + rect.toShortString());
                        Log.e("上", String.valueOf(rect.top));
                        Log.e("下", String.valueOf(rect.bottom));
                        Log.e("左", String.valueOf(rect.left));
                        Log.e("右", String.valueOf(rect.right));
                        // 宽度（右边 - 左边）
                        ReceiveUnityMsg.notchHeight = rect.right - rect.left;
                    }
                }
            }
        });
    }
}
