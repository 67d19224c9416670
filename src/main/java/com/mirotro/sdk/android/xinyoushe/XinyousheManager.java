/*
 * Drives the Xinyoushe Flutter screen. It stores a config, posts the inherited no-arg init to the
 * UI thread, sends the channel token and login info to Dart over the Xinyoushe method channel, and
 * opens XinyousheActivity on a cached Flutter engine. Calls from Dart arrive in
 * handleFlutterNotification, which opens URLs, updates the floating ball's red dot, or closes the
 * activity. One shared instance holds the config, the last login info, the listener and the isInit
 * flag. setChannelToken, XinyousheLogin and XinyousheShow return early until init has accepted a
 * config.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mirotro.sdk.android.BaseManager;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroTools;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.floatingball.FloatingBall;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 心游社管理器
 */
public class XinyousheManager extends BaseManager {
    protected static final String TAG = "[mirotro]";

    /**
     * close finishes this activity, and openBrowser launches from it when it is set; when it is
     * null, close does nothing and openBrowser uses the MirotroLogic context instead.
     */
    public XinyousheActivity mActivity;

    /**
     * The holder class is loaded only on the first getInstance call, so class initialization
     * creates exactly one instance, lazily and without explicit locking.
     */
    private static class XinyousheManagerInner {
        private static final XinyousheManager Instance = new XinyousheManager();
    }

    /**
     * 获取心游社管理实例对象
     */
    public static XinyousheManager getInstance() {
        return XinyousheManagerInner.Instance;
    }

    private XinyousheManager() {

    }

    public void SetListener(XinyousheListener listener) {
        this.mListener = listener;
    }

    private XinyousheConfig mConfig;
    private XinyousheLoginInfo mLoginInfo;
    private XinyousheListener mListener;
    private boolean isInit = false;

    private static final String callFlutterMethodInit = "init";
    private static final String callFlutterMethodSetChannelToken = "setChannelToken";
    private static final String callFlutterMethodLogin = "login";
    private static final String callFlutterMethodRefreshLogin = "refreshLogin";

    private static final String METHOD_CLOSE = "close";
    private static final String METHOD_LOGOUT = "logout";
    private static final String METHOD_OPEN_WEB = "openWeb";
    private static final String METHOD_MESSAGE_UPDATED = "messageUpdated";
    private static final String METHOD_OPEN_BROWSER = "openBrowser";

    public void XinyousheInit(final Activity context, final XinyousheConfig config) {
        if (config == null) {
            Log.e(TAG, "心游社初始化参数 context 为 null");
            return;
        }

        // The activity is stored in MirotroLogic because XinyousheShow later reads its context
        // from there.
        MirotroLogic.getInstance().setContext(context);

        init(config);
    }

    public void init(final XinyousheConfig config) {
        if (config == null) {
            Log.e(TAG, "心游社初始化参数 config 为 null");
            return;
        }

        // mConfig must be set before the posted init runs, since initParam serialises it for the
        // Dart init call.
        this.mConfig = config;
        getContext().runOnUiThread(this::init);

        // The listener gets success as soon as the work is posted, without waiting for the engine
        // or for Dart's init reply; runOnUiThread runs the work inline when already on the UI
        // thread.
        if (mListener != null) {
            mListener.ResponseInit(Response.success());
        }

        // isInit is set only after a non-null config, so after a rejected call the guarded methods
        // below stay disabled.
        this.isInit = true;
    }

    public void setChannelToken(final String token) {
        if (!isInit) {
            Log.e(TAG, "心游社尚未初始化");
            return;
        }

        // This is sent without a result handler, so the caller gets no confirmation.
        callFlutter(callFlutterMethodSetChannelToken, token);
    }

    public void XinyousheLogin(final XinyousheLoginInfo xinyousheLoginInfo) {
        if (!isInit) {
            Log.e(TAG, "心游社尚未初始化");
            return;
        }

        // The login info is kept so that XinyousheShow can resend it as refreshLogin each time the
        // screen opens.
        this.mLoginInfo = xinyousheLoginInfo;

        callFlutter(callFlutterMethodLogin, xinyousheLoginInfo.ToJsonString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A null reply counts as success; any other reply is converted to a string and
                // parsed by Response.tryFromJson.
                if (result == null) {
                    if (mListener != null) {
                        mListener.ResponseLogin(Response.success());
                    }

                    return;
                }

                if (mListener != null) {
                    mListener.ResponseLogin(Response.tryFromJson(result.toString()));
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Dart's error code and message are dropped, so the listener only sees a generic
                // failure.
                if (mListener != null) {
                    mListener.ResponseLogin(Response.failure("未知错误！"));
                }
            }

            @Override
            public void notImplemented() {
                if (mListener != null) {
                    mListener.ResponseLogin(Response.failure("登录方法不存在"));
                }
            }
        });
    }

    public void XinyousheShow() {
        if (MirotroLogic.getInstance().getContext() == null) {
            Log.e(TAG, "心游社 Context 为 null");
            return;
        }

        if (!isInit) {
            Log.e(TAG, "心游社尚未初始化");
            return;
        }

        // The refresh is fire-and-forget: its empty handlers ignore every outcome, and the
        // activity is launched without waiting for it.
        if (mLoginInfo != null) {
            callFlutter(callFlutterMethodRefreshLogin, mLoginInfo.ToJsonString(), new MethodChannel.Result() {
                @Override
                public void success(Object result) { }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) { }

                @Override
                public void notImplemented() { }
            });
        }

        getContext().runOnUiThread(() -> {
            // Builds an intent that attaches XinyousheActivity to the already-running cached
            // engine with the Xinyoushe engine name, rather than creating a new engine.
            FlutterActivity.CachedEngineIntentBuilder builder = new FlutterActivity.CachedEngineIntentBuilder(
                    XinyousheActivity.class,
                    flutterManager.getXinyousheEngineName());
            builder.backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent);

            Intent intent = builder.build(MirotroLogic.getInstance().getContext());
            MirotroLogic.getInstance().getContext().startActivity(intent);

            // ResponseShow reports success once startActivity returns, not when the screen is
            // actually visible.
            if (mListener != null) {
                mListener.ResponseShow(Response.success());
            }
        });
    }

    @Override
    protected void handleFlutterNotification(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // The cast expects Dart to send a string: a URL for openWeb and openBrowser, and a count
        // for messageUpdated. Any other type throws ClassCastException here.
        String json = (String) call.arguments;

        switch (method) {
            case METHOD_OPEN_WEB:
                MirotroTools.openUrlWithWebView(getContext(), json);
                break;
            case METHOD_OPEN_BROWSER:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(json));
                // Launching from the visible Flutter activity keeps the browser on top of it; the
                // MirotroLogic context is the fallback.
                if (mActivity != null) {
                    mActivity.startActivity(intent);
                } else {
                    MirotroLogic.getInstance().getContext().startActivity(intent);
                }
                break;
            case METHOD_MESSAGE_UPDATED:
                FloatingBall.getInstance().updateRedDotByCount(getContext(), json);
                break;
            // Only close and logout reply on result.
            case METHOD_CLOSE:
                close();
                result.success("");
                break;
            case METHOD_LOGOUT:
                // The screen is closed and Dart is answered before the user session is logged out.
                close();
                result.success("");
                MirotroUser.Logout();
                break;
            default:
                Log.e(TAG, "方法不存在：" + method);
                break;
        }
    }

    private void close() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    @Override
    protected void initEngine() {
        // This hook and initChannel point BaseManager at the Xinyoushe engine and channel held by
        // FlutterManager.
        FlutterManager.getInstance().initXinyousheEngine();
    }

    @Override
    protected void initChannel() {
        // Registers handleFlutterNotification to receive every call that Dart makes on this
        // channel.
        FlutterManager.getInstance().initXinyousheChannel(this::handleFlutterNotification);
    }

    @Override
    protected void initParam() {
        // mConfig is read without a null check, so this relies on init having stored a config
        // first.
        String configJson = mConfig.ToJsonString();
        callFlutter(callFlutterMethodInit, configJson, new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    @Override
    protected MethodChannel currentChannel() {
        return FlutterManager.getInstance().getXinyousheChannel();
    }
}
