/*
 * Wraps one login channel implementation that is found and driven entirely by reflection. The
 * constructor fixes the class name, channel name and log label. Init builds the fully qualified
 * class name from them, creates an instance, and passes it the shared mChannelCallback plus the
 * config as JSON. Results flow back from the channel into mChannelCallback, which updates status
 * and mResultString and forwards each event to the MirotroLoginListener under this channel's name.
 * Login, RefreshToken and Logout are refused until status reaches STATUS_INITIALIZE_SUCCESS, and
 * every reflective call re-resolves the class and method and turns reflection failures into
 * listener callbacks.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserTools;
import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Each instance is tied to one channel name and one reflected implementation object, which
 * internalInit creates and all later calls reuse.
 */
public class MirotroLoginFactory implements MirotroLoginProxy {
    private static final String TAG = "[mirotroLogin]";

    /**
     * Callback handed to the channel's Init. Every event is reported with getName() and reaches
     * whatever listener the latest Init stored in mListener. The methods log code, message and
     * extension at debug level and pass only code and extension onward.
     */
    private final MirotroLoginChannelCallback mChannelCallback = new MirotroLoginChannelCallback() {
        @Override
        public void InitCallback(int code, String message, String extension) {
            Log.d(TAG, "InitCallback: code = "+code);
            Log.d(TAG, "InitCallback: message = "+message);
            Log.d(TAG, "InitCallback: json = "+extension);
            // The only place a successful init is recorded. When the channel's Init returns
            // without an exception, status stays at STATUS_INITIALIZING until the channel reports
            // back here, so Login and the other calls stay blocked until then. Any code other than
            // MirotroLoginListener.success, such as -1, counts as failure.
            if (code == MirotroLoginListener.success) {
                status = STATUS_INITIALIZE_SUCCESS;
            } else {
                status = STATUS_INITIALIZE_FAILURE;
            }
            // The message text is kept for getResultString(), while the listener below receives
            // the extension string instead.
            mResultString = message;
            mListener.initCallback(getName(), code, extension);
        }

        @Override
        public void LoginCallback(int code, String message, String extension) {
            Log.d(TAG, "LoginCallback: code = "+code);
            Log.d(TAG, "LoginCallback: message = "+message);
            Log.d(TAG, "LoginCallback: json = "+extension);
            mListener.loginCallback(getName(), code, extension);
        }

        @Override
        public void LogoutCallback(int code, String message, String extension) {
            Log.d(TAG, "LogoutCallback: code = "+code);
            Log.d(TAG, "LogoutCallback: message = "+message);
            Log.d(TAG, "LogoutCallback: json = "+extension);
            mListener.logoutCallback(getName(), code, extension);
        }

        @Override
        public void GetUserInfoCallback(int code, String message, String extension) {
            Log.d(TAG, "GetUserInfoCallback: code = "+code);
            Log.d(TAG, "GetUserInfoCallback: message = "+message);
            Log.d(TAG, "GetUserInfoCallback: json = "+extension);
            mListener.getUserInfoCallback(getName(), code, extension);
        }

        // Only logged: nothing reaches the listener and status is left unchanged.
        @Override
        public void UnknownError(int code, String message, String extension) {
            Log.d(TAG, "UnknownError: code = "+code);
            Log.d(TAG, "UnknownError: message = "+message);
            Log.d(TAG, "UnknownError: json = "+extension);
        }
    };

    private Activity mContext;
    private MirotroLoginConfig mConfig;
    private MirotroLoginListener mListener;
    /**
     * Goes from STATUS_UNINITIALIZED to STATUS_INITIALIZING in internalInit, then to success or
     * failure, set either by InitCallback or by a reflection failure in internalInit.
     */
    private int status = STATUS_UNINITIALIZED;
    /**
     * Simple class name appended after the package segment in getChannelClassName.
     */
    private final String mClassname;
    /**
     * Channel constant matched in getSDKName and reported as the name in every listener call.
     */
    private final String mChannelName;
    /**
     * Label inserted into the failure messages sent to the listener.
     */
    private final String mLogName;
    /**
     * Object created by reflection in internalInit. It stays null if the first Init fails before
     * newInstance, and the guards in internalLogin, internalRefreshToken and internalLogout check
     * for that.
     */
    private Object mChannelInstance;
    // 渠道初始化结果信息
    private String mResultString;

    /**
     * Maps the channel constant to the package segment, with its trailing dot, under which the
     * channel's implementation lives. Unknown channels return an empty segment, so the class is
     * looked up directly under com.mirotro.sdk.login.
     */
    private String getSDKName() {
        switch (mChannelName) {
            case MirotroUser.CHANNEL_FACEBOOK:
                return "facebook.";
            case MirotroUser.CHANNEL_GOOGLE:
                // On the huawei channel, Google login goes through the authapp module
                if (MirotroLogic.getInstance().MirotroConfig.channel.equals("huawei")) {
                    return "authapp.";
                }
                return "google.";
            case MirotroUser.CHANNEL_APPLE:
                return "apple.";
            case MirotroUser.CHANNEL_ALI_PHONE:
                return "aliphone.";
            case MirotroUser.CHANNEL_HUAWEI_GAME:
                return "huawei.";
            default:
                return "";
        }
    }

    /**
     * Builds the fully qualified name used by every reflective call. For example, CHANNEL_APPLE
     * with mClassname "LoginImpl" gives "com.mirotro.sdk.login.apple.LoginImpl". For
     * CHANNEL_GOOGLE the result also depends on the global config channel, and it is recomputed on
     * each call.
     */
    private String getChannelClassName() {
        String className = "com.mirotro.sdk.login."+ getSDKName() + mClassname;
        Log.d(TAG, "getChannelClassName: "+className);
        return className;
    }

    /**
     * Only stores the names. No class lookup happens until Init, so a missing channel class shows
     * up as an init failure rather than a constructor error.
     */
    public MirotroLoginFactory(String className, String channelName, String logName) {
        mClassname = className;
        mChannelName = channelName;
        mLogName = logName;
    }

    @Override
    public void Init(Activity context, MirotroLoginConfig config, MirotroLoginListener listener) {
        internalInit(context, config, listener);
    }

    @Override
    public void Login(Activity context) {
        internalLogin(context);
    }

    @Override
    public void RefreshToken(String token) {
        internalRefreshToken(token);
    }

    @Override
    public void Logout() {
        internalLogout();
    }

    @Override
    public void GetUserInfo() {

    }

    /**
     * Holds the init message: either the channel's message from InitCallback or the failure text
     * set inside internalInit. It is null before any init result.
     */
    @Override
    public String getResultString() {
        return mResultString;
    }

    @Override
    public String getName() {
        return mChannelName;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Forwards the Activity lifecycle event to the channel object's own onCreate(Activity). The
     * hooks below follow the same pattern. The channel class must declare the method itself, since
     * getDeclaredMethod ignores inherited ones. Reflection failures are reported through
     * refreshTokenCallback with MirotroLoginListener.failure. These forwards do not check status
     * but do use mListener, so Init must have run first.
     */
    @Override
    public void onCreate(Activity context) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onCreate", Activity.class);
            // An exception thrown inside the channel's handler arrives wrapped in
            // InvocationTargetException and is caught by the last branch.
            method.invoke(mChannelInstance,context);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    @Override
    public void onStart(Activity context) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onStart", Activity.class);
            method.invoke(mChannelInstance,context);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    @Override
    public void onRestart(Activity context) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onRestart", Activity.class);
            method.invoke(mChannelInstance,context);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    @Override
    public void onPause(Activity context) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onPause", Activity.class);
            method.invoke(mChannelInstance,context);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    @Override
    public void onResume(Activity context) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onResume", Activity.class);
            method.invoke(mChannelInstance,context);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    @Override
    public void onStop(Activity context) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onStop", Activity.class);
            method.invoke(mChannelInstance,context);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    @Override
    public void onDestroy(Activity context) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onDestroy", Activity.class);
            method.invoke(mChannelInstance,context);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    /**
     * Same forwarding as the lifecycle hooks, but the channel method must take a single Intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onNewIntent", Intent.class);
            method.invoke(mChannelInstance,intent);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    /**
     * The channel must declare onActivityResult(Activity, int, int, Intent) with primitive int
     * parameters. A declaration with Integer parameters would not match and lands in the
     * NoSuchMethodException branch.
     */
    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
            method.invoke(mChannelInstance,context, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    /**
     * Stores listener, config and context before any lookup. The failure branches below and all
     * later calls report through mListener, and internalLogin falls back to mContext. Calling Init
     * again repeats the whole process and replaces mChannelInstance once it gets past newInstance.
     */
    private void internalInit(Activity context, MirotroLoginConfig config, MirotroLoginListener listener) {
        mListener = listener;
        mConfig   = config;
        mContext  = context;
        // Set before the reflective work, so status reads STATUS_INITIALIZING while the channel's
        // Init runs and until InitCallback fires.
        status    = STATUS_INITIALIZING;
        try {
            Class<?> clazz = Class.forName(getChannelClassName());
            // Resolved before newInstance, so a missing Init(Activity,
            // MirotroLoginChannelCallback, String) fails without creating a channel object.
            Method method = clazz.getDeclaredMethod("Init", Activity.class, MirotroLoginChannelCallback.class, String.class);
            // Class.newInstance needs an accessible no-argument constructor. An abstract class or
            // interface raises InstantiationException, handled in the last branch, and an
            // inaccessible constructor raises IllegalAccessException.
            mChannelInstance = clazz.newInstance();
            // The config reaches the channel only as the JSON string from toJsonString(). If the
            // channel calls InitCallback synchronously, status is already final when this returns;
            // otherwise it stays STATUS_INITIALIZING.
            method.invoke(mChannelInstance, context, mChannelCallback, mConfig.toJsonString());
        } catch (ClassNotFoundException e) {
            // Each failure branch sets status, records the message in mResultString through the
            // assignment inside the argument, and reports it as the init result. This way
            // getResultString() matches what the listener received.
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(),
                    MirotroLoginListener.failure, mResultString = "心悦 login init "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(),
                    MirotroLoginListener.failure, mResultString = "心悦 login init "+mLogName+" 登录方法发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Only this branch appends e.toString(). For an InvocationTargetException that string
            // names the wrapper, and the channel's own exception is its cause.
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(),
                    MirotroLoginListener.failure, mResultString = "心悦 login init "+mLogName+" 未知错误！" + e.toString());
        }  catch (InstantiationException e) {
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(),
                    MirotroLoginListener.failure, mResultString = "心悦 login init "+mLogName+" 构建实例错误！");
        }
    }

    /**
     * Login needs a successful init and an existing channel object. Otherwise the listener gets
     * code -1 with the message wrapped by MirotroUserTools.messageToJson, while the reflection
     * failure branches pass plain text with MirotroLoginListener.failure. The actual login result
     * arrives later through mChannelCallback.LoginCallback.
     */
    private void internalLogin(Activity context) {
        if (status != STATUS_INITIALIZE_SUCCESS || mChannelInstance == null) {
            mListener.loginCallback(getName(), -1,
                    MirotroUserTools.messageToJson(-1, "心悦 login "+mLogName+" 尚未初始化！", ""));
            return;
        }
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("Login", Activity.class);
            // A null argument falls back to the Activity stored by Init.
            context = (context == null ? mContext : context);
            method.invoke(mChannelInstance, context);
        } catch (ClassNotFoundException e) {
            // Only this branch prints the stack trace; the others report to the listener alone.
            e.printStackTrace();
            mListener.loginCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.loginCallback(getName(), MirotroLoginListener.failure,
                    "心悦 login "+mLogName+" 登录方法发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.loginCallback(getName(), MirotroLoginListener.failure,
                    "心悦 login "+mLogName+" 未知错误！");
        }
    }

    /**
     * Same guard as internalLogin. The channel must declare RefreshToken(String), and the token is
     * passed through unchanged, including null.
     */
    private void internalRefreshToken(String token) {
        if (status != STATUS_INITIALIZE_SUCCESS || mChannelInstance == null) {
            mListener.refreshTokenCallback(getName(), -1,
                    MirotroUserTools.messageToJson(-1, "心悦 login "+mLogName+" 尚未初始化！", ""));
            return;
        }
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("RefreshToken", String.class);
            method.invoke(mChannelInstance, token);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }

    /**
     * Needs a declared no-argument Logout(). The outcome of a started logout arrives through
     * LogoutCallback, which forwards it to logoutCallback. The failure texts here use a logout
     * prefix instead of login.
     */
    private void internalLogout() {
        if (status != STATUS_INITIALIZE_SUCCESS || mChannelInstance == null) {
            mListener.logoutCallback(getName(), -1,
                    MirotroUserTools.messageToJson(-1, "心悦 login "+mLogName+" 尚未初始化！", ""));
            return;
        }
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("Logout");
            method.invoke(mChannelInstance);
        } catch (ClassNotFoundException e) {
            mListener.logoutCallback(getName(),
                    MirotroLoginListener.failure, "心悦 logout "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.logoutCallback(getName(),
                    MirotroLoginListener.failure, "心悦 logout "+mLogName+" 退出登录发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.logoutCallback(getName(),
                    MirotroLoginListener.failure, "心悦 logout "+mLogName+" 未知错误！");
        }
    }

    /**
     * Same guard and reflection pattern for a declared no-argument GetUserInfo(). The channel's
     * result arrives through GetUserInfoCallback.
     */
    private void internalGetUserInfo() {
        if (status != STATUS_INITIALIZE_SUCCESS || mChannelInstance == null) {
            mListener.getUserInfoCallback(getName(), -1,
                    MirotroUserTools.messageToJson(-1, "心悦 login "+mLogName+" 尚未初始化！", ""));
            return;
        }

        try {
            Class<?> clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("GetUserInfo");
            method.invoke(mChannelInstance);
        } catch (ClassNotFoundException e) {
            mListener.getUserInfoCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.getUserInfoCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 获取用户信息生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.getUserInfoCallback(getName(),
                    MirotroLoginListener.failure, "心悦 login "+mLogName+" 未知错误！");
        }
    }
}
