/*
 * Public entry point for push setup: both Init overloads hand a listener, plus a config or null,
 * to MirotroPushLogic.
 */
package com.mirotro.sdk.android.MirotroPush;

/**
 * 推送模块
 *
 */
public class MirotroPush {


    public static void Init(MirotroPushListener listener){
        Init(listener ,null);
    }
    public static void Init(MirotroPushListener listener , MirotroPushConfig config){
        MirotroPushLogic.Init(listener ,config);
    }
}
