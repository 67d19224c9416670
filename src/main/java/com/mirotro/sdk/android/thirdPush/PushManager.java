/*
 * Holds one process-wide push provider and forwards init and token requests to it. A caller either
 * registers a PushProxy directly, or lets init find one by reflection from a fixed list of class
 * names, where the first usable class wins. init runs the provider's own init on the activity's UI
 * thread. With no provider, init and getPushToken do nothing and getPushChannel returns 0.
 */
package com.mirotro.sdk.android.thirdPush;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class PushManager {
    private static final String TAG = "[PushManager]";
    /**
     * Created lazily by getInstance; volatile so the double-checked locking there hands other
     * threads a fully built object.
     */
    private static volatile PushManager instance;

    /**
     * The provider every call forwards to; set by register or by autoRegisterPushProxy and
     * replaced on each register call.
     */
    private PushProxy currentPush;

    private PushManager() {}

    public static PushManager getInstance(){
        if (instance == null)
        {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Candidates tried in order by autoRegisterPushProxy; a class absent from the build is just
     * skipped.
     */
    private static final List<String> PUSH_PROXY_CLASSES = (new ArrayList<String>() {
        {
            add("com.mirotro.sdk.push.google.GooglePush");
        }
    });

    public void register(PushProxy pushProxy){
        currentPush = pushProxy;
    }

    public PushProxy getCurrentPush() {
        return currentPush;
    }

    public void init(Activity activity, PushProxy.TokenListener listener) {
        Log.d(TAG, "init: ");
        // Discovery runs only when nothing was registered, so calling register before init takes
        // precedence.
        if (currentPush == null){
            autoRegisterPushProxy();
        }
        if (currentPush != null) {
            activity.runOnUiThread(()->{
                currentPush.init(activity,listener);

            });
        }
    }

    private void autoRegisterPushProxy() {
        for (String className : PUSH_PROXY_CLASSES) {
            try {
                Class<?> clazz = Class.forName(className);
                
                // A found class that does not implement PushProxy is skipped and the loop moves to
                // the next name.
                if (PushProxy.class.isAssignableFrom(clazz)) {
                    PushProxy pushProxy;
                    try {
                        // Tries the declared no-arg constructor first and falls back to
                        // Class.newInstance when none is declared.
                        Constructor<?> constructor = clazz.getDeclaredConstructor();
                        pushProxy = (PushProxy) constructor.newInstance();
                    } catch (NoSuchMethodException e) {
                        pushProxy = (PushProxy) clazz.newInstance();
                    }
                    
                    register(pushProxy);
                    Log.d(TAG, "Auto discovered push proxy: " + className);
                    // Stops at the first candidate that was created and registered.
                    return;
                }
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "Push proxy class not found (optional): " + className);
            } catch (Exception e) {
                Log.e(TAG, "Failed to auto register push proxy: " + className, e);
            }
        }
    }

    public void getPushToken() {
        if (currentPush != null) {
            currentPush.getPushToken();
        }
    }

    /**
     * Maps the provider name to a channel code: a provider named "google" yields 2, "huawei"
     * yields 3, and any other name or no provider yields 0.
     */
    public int getPushChannel() {
        if (getCurrentPush() == null)
        {
            return 0;
        }
        switch (getCurrentPush().getName()){
            case "huawei":
                return 3;
            case "google":
                return 2;
        }
        return 0;
    }
}
