/*
 * Hosts the Unity player and attaches the Mirotro user SDK to the activity lifecycle. It also opts
 * into drawing under the display cutout. onCreate initializes the SDK and shows a privacy dialog
 * when no agreement is recorded. It then requests cutout info asynchronously and writes the result
 * into static fields on ReceiveUnityMsg for the Unity side. onStart and onDestroy forward to the
 * SDK; the other overrides only log.
 */
package com.talvidor.xylib;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.alranex.notch.ReceiveUnityMsg;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.unity3d.player.UnityPlayerActivity;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.dordelor.android.view.privacy.PrivacyPolicyManager;

public class XYActivity extends UnityPlayerActivity {
    private static String TAG = XYActivity.class.getSimpleName();    //打印日志的标记
    /**
     * Set in the constructor, so it holds the most recently constructed instance even before
     * onCreate runs.
     */
    protected static XYActivity install;
    public XYActivity() { super(); install = this; }

    private NotchScreenManager notchScreenManager = NotchScreenManager.getInstance();
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        Log.e("[XYSDK]","执行SDK Oncreate2");
        MirotroUser.onCreate(this);
        MirotroUser.InitSP(this);

        //隐私弹窗
        if(!MirotroUser.HasAgreement()) {
            // Runs only when HasAgreement reports false; the dialog result goes to the shared
            // UnityMsgManager callback.
            PrivacyPolicyManager.showPrivacyPolicyStatic(this, UnityMsgManager.GetInst().callback);
        }
        // Called before getNotchInfo so the activity lays out under the cutout.
        notchScreenManager.setDisplayInNotch(this);

        // 获取刘海屏信息
        notchScreenManager.getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.i("是否有刘海","Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    // Only ever set to true here, never cleared.
                    ReceiveUnityMsg.isNotchScreen = true;
                    for (Rect rect : notchScreenInfo.notchRects) {
                        Log.i("刘海区域：","notch screen Rect =  " + rect.toShortString());
                        Log.e("上", rect.top + "");
                        Log.e("下", rect.bottom + "");
                        Log.e("左", rect.left + "");
                        Log.e("右", rect.right + "");
                        // Stores the rect's horizontal span, e.g. left 400 and right 680 give 280;
                        // with several rects the last one wins.
                        ReceiveUnityMsg.notchHeight = rect.right - rect.left;
                    }
                }
            }
        });

    }

    @Override protected void onDestroy() {
        super.onDestroy();
        MirotroUser.onDestroy(this);
        Log.e(TAG, "onDestroy: ");
    }

    @Override protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
    }

    @Override protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
    }

    @Override protected void onStart() {
        super.onStart();
        MirotroUser.onStart(this);
        Log.e(TAG, "onStart: ");
    }

    @Override protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
    }
}
