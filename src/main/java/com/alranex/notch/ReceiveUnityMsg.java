/*
 * Bridge object called from Unity that reports notch data collected by NoneSDKActivity. Init looks
 * up the current Unity activity by reflection. The two getters log and return the static fields
 * filled by the activity's notch callback, so they return false and 0 until that callback has
 * reported a notch.
 */
package com.alranex.notch;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

/**
 * Unity接口类
 * 用来将Android数据和Unity交互
 */
public class ReceiveUnityMsg {

    /**
     * Set by Init and left null while the lookup fails, so a later Init call retries it.
     */
    private UnityPlayerActivity mUnityActivity = null;

    public static boolean isNotchScreen = false;    //是否是刘海屏
    public static int notchHeight;  //刘海屏的高度

    /**
     * 初始化调用
     *
     */
    public void Init() {
        Log.e("[Android]", "ReceiveUnityMsg Init BEGIN");
        if (mUnityActivity == null) {
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = classtype.getDeclaredField("currentActivity");
                // currentActivity is a static field, so the argument passed to get is ignored and
                // the value is read from the class itself.
                mUnityActivity = (UnityPlayerActivity) field.get(classtype);
                Log.e("[Android]", "ReceiveUnityMsg Init Success");
            } catch (ClassNotFoundException e1) {
                Log.e("[Android]", "ReceiveUnityMsg Init Failed");
                Log.e("[Android]", "ReceiveUnityMsg Error:" + e1.toString());
            } catch (IllegalAccessException e1) {
                Log.e("[Android]", "ReceiveUnityMsg Init Failed");
                Log.e("[Android]", "ReceiveUnityMsg Error:" + e1.toString());
            } catch (NoSuchFieldException e1) {
                Log.e("[Android]", "ReceiveUnityMsg Init Failed");
                Log.e("[Android]", "ReceiveUnityMsg Error:" + e1.toString());
            }
            Log.e("[Android]", "ReceiveUnityMsg Init END");
        }
    }

    /**
     * 获取刘海屏高度
     *
     */
    public int GetNotchHeight() {
        Log.e("[Android]", "刘海屏信息：" + notchHeight);
        return notchHeight;
    }

    /**
     * 判断是否是刘海屏
     *
     */
    public boolean IsNotch() {
        Log.e("[Android]", "是否刘海屏：" + isNotchScreen);
        return isNotchScreen;
    }


}
