package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.mirotro.sdk.android.BaseManager;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroSDKStatus;
import com.mirotro.sdk.android.MirotroTools;
import com.mirotro.sdk.android.MirotroPush.MirotroPushLogic;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginFactory;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginListener;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginProxy;
import com.mirotro.sdk.android.floatingball.FloatingBall;
import com.mirotro.sdk.android.resource.DownloadCallback;
import com.mirotro.sdk.android.resource.ExtractCallback;
import com.mirotro.sdk.android.resource.ResourceManager;
import com.mirotro.sdk.android.resource.UpdateCallback;
import com.mirotro.sdk.android.thirdPush.PushManager;
import com.mirotro.sdk.android.thirdPush.PushProxy;
import com.mirotro.sdk.android.xinyoushe.XinyousheConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheLoginInfo;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all user-flow state in one instance; most results reach the host through mCallback, and
 * those calls are posted with runOnUiThread so the host sees them on the UI thread.
 */
public class UserManager extends BaseManager {

    /**
     * Host callback for init, login, logout, guest login and timeout events; it is assigned only
     * inside init, after the state checks and the null check, so it stays null until init gets
     * that far.
     */
    private MirotroUserCallback mCallback;

    /**
     * Optional receiver for statistics events from Flutter; ResponseStatistics skips the call
     * while it is null.
     */
    private MirotroUserStatisticsCallback mStatisticsCallback;

    /**
     * Invoked by ResponseSelectGameLogin after the user-center activity is closed; null means the
     * tap is ignored.
     */
    private MirotroUserSelectGameLoginListener mSelectGameListener;

    /**
     * Pending Flutter reply for a guest login request; it is kept open while the host handles
     * GuestLogin and is answered exactly once by onGuestLogin, which then clears it.
     */
    private MethodChannel.Result mYoukeResult;

    /**
     * Last token delivered by the push provider through tokenListener; uploadPushToken sends
     * nothing while it is null or empty.
     */
    private String pushToken;

    // 游戏渠道 token
    private String gameToken = "";

    private static final String TAG = "[mirotroUserLogic]";

    /**
     * Registered with PushManager in onCreate. It stores the token first, so a token that arrives
     * before login is not lost: uploadPushToken returns early without a logged-in user, and
     * doLoginCallback runs the upload again after a successful login.
     */
    private final PushProxy.TokenListener tokenListener = token -> {
        // 保存 token
        pushToken = token;
        // 调用上传逻辑
        Activity activity = getContext();
        // With no current activity the upload is not attempted now; the stored token still goes
        // out after the next successful login.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Upload errors are swallowed here so a failure cannot propagate out of the push
            // provider's callback.
            try {
                uploadPushToken();
            } catch (Exception e) {
                // 忽略上传异常
            }
        });
    };

    /**
     * Private so the only instance comes from getInstance.
     */
    private UserManager() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE the first time UserManagerHolder is touched, which
     * makes creation lazy and one-time without explicit locking.
     */
    private static class UserManagerHolder {
        private static final UserManager INSTANCE = new UserManager();
    }

    /**
     * Returns the same instance for the life of the process; all state in this class is shared by
     * every caller.
     */
    public static UserManager getInstance() {
        return UserManagerHolder.INSTANCE;
    }

    /**
     * Same object as getUserInfo but without logging; null before any login and after
     * ResponseFlutterLogout.
     */
    public MirotroUserModel getCurrentUser(){
        return mCurrentUser;
    }


    /**
     * 初始化
     *
     * @param activity 上下文context
     * @param config   配置信息
     */
    public void init(Activity activity, MirotroUserConfig config, MirotroUserCallback callback) {

        // 已经初始化完成
        if (mInternalState == UserConstants.State.AVAILABLE) {
            // A second init after a successful one reports success again at once and does not
            // rerun any step.
            callback.InitCallback(MirotroSDKStatus.success, MirotroUserTools.GetOnlyMessageJson("已经初始化！"));
            return;
        }

        // 正在初始化中
        if (mInternalState <= UserConstants.State.INITIALING && mInternalState > UserConstants.State.AVAILABLE) {
            // While a previous init is between AVAILABLE (exclusive) and INITIALING (inclusive),
            // the caller gets code 1 and the earlier callback stays in place, so only the first
            // caller gets the final result.
            MirotroLog.logD("当前状态 = " + mInternalState);
            callback.InitCallback(1, MirotroUserTools.GetOnlyMessageJson("SDK 初始化中"));
            return;
        }


        // A null callback aborts init with only a log line, since there is nowhere to report the
        // result.
        if (callback == null) {
            MirotroLog.logE("初始化回调为空");
            return;
        } else {
            // Stored before the remaining checks, so later asynchronous steps such as initParam
            // and DoChannelInit report to this callback.
            mCallback = callback;
        }


        // 如果上下文为空，则返回错误
        if (activity == null) {

            // Reported as -1 and the state stays unchanged, so init can simply be called again
            // with an activity.
            callback.InitCallback(-1, MirotroUserTools.GetOnlyMessageJson("Activity is null!"));
            return;
        }

        // Registered before the config check, so even a failed config validation leaves this
        // activity set in MirotroLogic.
        MirotroLogic.getInstance().setContext(activity);

        // 如果配置为空，则返回错误
        if (config == null || config.MirotroAppId.isEmpty()) {
            // A missing config or an empty MirotroAppId fails with -1 without touching
            // mInternalState, which leaves init open to a retry.
            callback.InitCallback(-1, MirotroUserTools.GetOnlyMessageJson("config or mirotro appId is null!"));
            return;
        }

        // 执行初始操作
        mInternalState = UserConstants.State.INITIALING;
        // From this point the state is INITIALING; a second init call now gets code 1 until the
        // flow ends in AVAILABLE or NOT_INITIALIZE.
        mConfig = config;
        // The default SDK and resource versions are handed to ResourceManager before
        // checkoutUpdate runs, so the update check has them available.
        ResourceManager.getInstance().setSdkDefaultVersion(mConfig.getSdkDefaultVersion());
        ResourceManager.getInstance().setSdkDefaultResourceVersion(mConfig.getSdkDefaultResourceVersion());
        MirotroLogic.getInstance().MirotroConfig = config;
        MirotroLogic.getInstance().MirotroAppId = config.MirotroAppId;
        MirotroLog.showLog = config.ShowLog;
        // Copied from the config once per init; setUseFragmentForUpdateDialog can still change it
        // afterwards.
        useFragmentForUpdateDialog = config.isUseFragmentForUpdateDialog();

        //初始化 SharedPreferences
        InitSP(activity);
        // 设置设备唯一标识
        mConfig.distinctId = MirotroUserTools.GetDeviceUUID();

        // 检查是否需要热更
        checkoutUpdate();

    }

    /**
     * 登录
     */
    public void login() {

        // Without a current activity, login returns silently and the host gets no callback.
        if (getContext() == null) {
            return;
        }

        // Login goes ahead only when the raw state equals RET_INIT_SUCCESS (0); any other state,
        // including an init still running, is reported as -1.
        if( mInternalState != RET_INIT_SUCCESS ){
            doLoginCallback(-1, MirotroUserTools.GetOnlyMessageJson("SDK 未初始化或者初始化错误"));
            return;
        }

        // A login that is already marked in progress makes this call a no-op with no callback.
        if (LOGIN_STATUS == UserConstants.LoginStatus.ING) {
            return;
        }

        // Both bind flags are cleared so a channel login started from this view is routed by
        // loginCallback to the login path, not the bind path.
        isBindLogic = false;
        isDoBindLogin = false;

        // Asks Flutter to prepare the login view; the reply is expected to be a JSON string
        // carrying code and message fields.
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_PREPARE_LOGIN_VIEW, "", new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                MirotroLog.logD("nativeCallFlutterMethodPrepareLoginView success!");

                // A null reply becomes an empty string, which fails JSON parsing; code then stays
                // -1 and msg holds the exception text, so the host gets code 1.
                String json = "";
                if (result != null) {
                    json = result.toString();
                }
                int code = -1;

                String msg = "";
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    code = jsonObject.getInt("code");
                    msg = jsonObject.getString("message");
                } catch (JSONException e) {
                    msg = e.toString();
                }

                // Only code 0 opens the Flutter activity; for example {"code":2,"message":"x"}
                // ends as doLoginCallback(1, "x").
                if (code == 0) {
                    showFlutterActivity();
                } else {
                    doLoginCallback(1, msg);
                }
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                MirotroLog.logD("nativeCallFlutterMethodPrepareLoginView error" + errorCode);
                // A channel error is reported as code 1 with an empty message; notImplemented
                // below sends no callback at all.
                doLoginCallback(1, "");
            }

            @Override
            public void notImplemented() {

            }
        });
    }


    /**
     * 登出
     */
    public void logout() {

        // Without a current activity, logout returns silently.
        if (getContext() == null) {
            return;
        }

        // Only the bind flag is cleared here; the user is cleared later, when Flutter calls back
        // with LOGOUT and ResponseFlutterLogout runs.
        isBindLogic = false;

        // The Flutter call is posted to the UI thread, and no reply handler is passed.
        getContext().runOnUiThread(() ->
                callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_LOGOUT, "")
        );


    }

    /**
     * 绑定账号
     */
    public void bindAccount() {
        if (getContext() == null) {
            return;
        }

        // Binding needs a logged-in user whose code is 0; otherwise it is only logged and the host
        // hears nothing.
        if(mCurrentUser == null || mCurrentUser.getCode() != 0){
            Log.d(TAG, "尚未登录，不能进行绑定");
            return;
        }

        getContext().runOnUiThread(() -> {
            callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_SHOW_BIND_VIEW, "", new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {
                    // isBindLogic turns true only after Flutter accepts the bind view, and the
                    // same Flutter activity is then shown with that view.
                    isBindLogic = true;
                    showFlutterActivity();
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    // On an error or a missing handler the flag is reset and no activity is shown.
                    isBindLogic = false;
                }

                @Override
                public void notImplemented() {
                    isBindLogic = false;
                }
            });
        });
    }


    /**
     * 游客登陆回调
     *
     * @param result 结果
     */
    public void onGuestLogin(String result) {
        // Called by the host in answer to GuestLogin; only the first call after a YOUKE_LOGIN
        // request reaches Flutter, and later calls are ignored until the next request.
        if (mYoukeResult != null) {
            mYoukeResult.success(result);
            mYoukeResult = null;
        }
    }


    /**
     * 显示 flutter 界面
     */
    private void showFlutterActivity() {
        // Launches MirotroUserActivity on the cached engine named by flutterManager, with a
        // transparent background so the game stays visible behind it; the intent is built and
        // started from MirotroLogic's context rather than getContext.
        getContext().runOnUiThread(() -> {
            FlutterActivity.CachedEngineIntentBuilder builder = new FlutterActivity.CachedEngineIntentBuilder(MirotroUserActivity.class, flutterManager.getSdkEngineName());
            builder.backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent);
            Intent intent = builder.build(MirotroLogic.getInstance().getContext());
            MirotroLogic.getInstance().getContext().startActivity(intent);
        });

    }

    /**
     * 显示悬浮球
     */
    public void showFloatBall() {
        // Shows the ball and marks it open in one UI-thread task, then optionally shows the bubble
        // with the profile's title; both tasks go to the same UI thread, so the ball is shown
        // before the bubble.
        MirotroLog.logD("显示悬浮球！");
        getContext().runOnUiThread(
                () -> {
                    FloatingBall.getInstance().show();
                    FloatingBall.getInstance().floatBallOpen(true);
                }
        );

        //判断是否显示气泡
        MirotroLog.logD("显示气泡 ：" + mUserProfile.isShowBubble());
        // Whether the bubble shows depends on the server profile stored by DoUserProfile, so this
        // reads mUserProfile.
        if (mUserProfile.isShowBubble()) {
             getContext().runOnUiThread(()->{
                FloatingBall.getInstance().BubbleShow(mUserProfile.getBubbleTitle());
             });
        }
    }

    /**
     * 根据 sdk 配置获取是否显示悬浮球
     */
    public void showFloatBallFromClient() {
        // Acts only when auto-show is off; with auto-show on, ResponseFlutterLogin shows the ball
        // itself after a successful login, so the two paths do not both show it.
        if (!mConfig.getAutoShowFloatBall()) {
            if (mUserProfile != null && mUserProfile.isShowFloatBall()) {
                showFloatBall();
            }
        }
    }

    /**
     * 获取用户信息
     *
     * @return 用户数据
     */
    public MirotroUserModel getUserInfo() {
        // Logs the user's toInfo text, or null, before returning the same reference as
        // getCurrentUser.
        MirotroLog.logD("获取用户数据 = " + (mCurrentUser == null ? null : mCurrentUser.toInfo()));
        return mCurrentUser;
    }

    /**
     * 设置数据统计回调
     *
     * @param callback 数据统计回调
     */
    public void setStatisticsCallback(MirotroUserStatisticsCallback callback) {
        mStatisticsCallback = callback;
    }

    /**
     * Set by package code; ResponseSelectGameLogin calls it on the UI thread.
     */
    protected void setSelectGameListener(MirotroUserSelectGameLoginListener listener) {
        mSelectGameListener = listener;
    }

    /**
     * The token is kept for showXinyoushe and also passed to XinyousheManager at once, so a
     * session that is already open gets it without being reopened.
     */
    protected void setGameToken(String token) {
        gameToken = token;
        XinyousheManager.getInstance().setChannelToken(gameToken);
    }

    /**
     * 上传推送token
     */
    public void uploadPushToken() {
        MirotroLog.logD("uploadPushToken: start!");
        // Channel 0 means PushManager has no push channel, so there is nothing to register.
        int channel = PushManager.getInstance().getPushChannel();
        if (channel == 0) {
            MirotroLog.logD("uploadPushToken: channel = 0");
            return;
        }
        if (pushToken == null || pushToken.isEmpty()) {
            MirotroLog.logD("uploadPushToken: pushToken isEmpty");
            return;
        }
        MirotroUserModel user = getCurrentUser();
        // A user with a non-empty uid token is required, so nothing is uploaded before login;
        // doLoginCallback runs the upload again on success.
        if (user == null || user.getUidToken() == null || user.getUidToken().isEmpty()) {
            MirotroLog.logD("uploadPushToken: user isEmpty");
            return;
        }

        // param stays empty if building the JSON fails, and the empty check below then stops the
        // upload.
        String param = "";
        try {
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            json.put("token", pushToken);
            param = json.toString();
        } catch (JSONException e) {
            MirotroLog.logD("uploadPushToken error " + e.getMessage());
        }

        // Guards the case where JSON building threw; a normal run always produces
        // {"channel":n,"token":"..."}.
        if (param.isEmpty()) {
            MirotroLog.logD("param is empty!");
            return;
        }

        MirotroLog.logD("开始上传推送 token = " + pushToken + "\n" + "channel = " + channel);

        // Fire-and-forget: all three reply handlers are empty, so a failed upload is neither
        // retried nor reported.
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_UPDATE_PUSH_TOKEN,
                param,
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {

                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                    }

                    @Override
                    public void notImplemented() {

                    }
                }
        );
    }

    /**
     * Only a Flutter error is reported to the host, as code 1; on success Flutter later calls
     * LOGIN_SUCCESS, which finishes the login through ResponseFlutterLogin.
     */
    protected void doFlutterLogin() {
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_DO_LOGIN_VIEW, "", new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {

            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                doLoginCallback(1, "");
            }

            @Override
            public void notImplemented() {

            }
        });
    }


    /**
     * Converts bytes to megabytes with one decimal, for example 5,242,880 gives "5.0M" and
     * 1,572,864 gives "1.5M"; String.format uses the default locale, so the decimal mark follows
     * it.
     */
    private String getResourceSizeString(long size) {
        // 转换为 M为单位的字符串
        return String.format("%.1f", size / 1024.0f / 1024.0f) + "M";
    }

    /**
     * 检查是否需要热更
     */
    private void checkoutUpdate() {
        // Every path out of this check ends in initMirotro, except that the update-needed path
        // first goes through checkoutNetwork and the download.
        MirotroLog.logD("开始检查是否需要更新");
        
        // 检查是否关闭热更检查（SDK 资源更新）
        if (mConfig != null && !mConfig.isCheckHotUpdate()) {
            MirotroLog.logD("已关闭热更检查，跳过 SDK 资源更新检查");
            // 直接初始化 SDK
            initMirotro();
            return;
        }
        
        // Check errors are not fatal: both onNoUpdateNeeded and onError continue with initMirotro
        // using the resources already present.
        ResourceManager.getInstance().checkSDKUpdate(getContext(),new UpdateCallback() {
            @Override
            public void onUpdateNeeded(int newVersion, long resourceSize) {

                // These fields are shared with the dialogs and the progress callbacks, and the
                // user-center update flow overwrites them too.
                mResourceVersion = newVersion;
                mResourceSize = resourceSize;
                // 转换为 M为单位的字符串
                mResourceSizeString = getResourceSizeString(mResourceSize);

                MirotroLog.logD("需要更新， 当前版本号 ： " + ResourceManager.getInstance().getSdkCurrentConfig().getResourceVersion());
                MirotroLog.logD("需要更新， 新版本号 ： " + newVersion);
                MirotroLog.logD("需要更新， 资源大小 ： " + mResourceSizeString);
                // Decides between prompting the user and downloading straight away.
                checkoutNetwork();

            }

            @Override
            public void onNoUpdateNeeded() {
                initMirotro();
            }

            @Override
            public void onError(String error) {
                initMirotro();

            }
        });
    }

    /**
     * 检查网络
     */
    private void checkoutNetwork() {
        // Anything other than Wi-Fi, including NONE and MOBILE, leads to a confirmation dialog;
        // only Wi-Fi starts the download without asking.
        String type = getNetworkType();
        if (!type.equals(NETWORK_TYPE_WIFI)) {
            Activity activity = getContext();
            // Without an activity the method returns here and neither the dialog nor initMirotro
            // runs.
            if (activity == null) {
                return;
            }
            // Uses the localized string resource with the size as its format argument; if the
            // resource is missing, a built-in Traditional Chinese text with the same size is used.
            String content = getDialogStringByName(activity, "mirotro_update_dialog_content", mResourceSizeString);
            if (content == null || content.isEmpty()) {
                content = "資源大小：" + mResourceSizeString + "，當前為非WIFI環境，是否更新新版本？";
            }
            showUpdateDialog(
                    getContext(),
                    GetVersion(),
                    mResourceVersion + "",
                    content,
                    new UpdateDialog.OnUpdateListener() {
                        @Override
                        public void onUpdate() {
                            // Confirming starts downloadUpdate, which itself ends in initMirotro
                            // on success or error.
                            downloadUpdate();
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling skips the update but still finishes init with the current
                            // resources.
                            initMirotro();
                        }
                    }
            );
        } else {
            downloadUpdate();
        }
    }

    // 对话框实例
    private DownloadDialog mDownloadDialog;

    /**
     * 下载更新资源
     */
    private void downloadUpdate() {
        // Without an activity no dialog or download starts, and init does not continue.
        Activity activity = getContext();
        if (activity == null) {
            return;
        }
        // 显示下载对话框
        String status = getDialogStringByName(activity, "mirotro_download_update_resource_initial", mResourceSizeString);
        String speed = getDialogStringByName(activity, "mirotro_download_speed_initial");
        // The dialog's own listener methods are empty; progress is pushed into it by the
        // ResourceManager callbacks below through mDownloadDialog.
        mDownloadDialog = new DownloadDialog(
                activity,
                "",
                status,
                speed,
                GetVersion(),
                mResourceVersion + "",
                0,
                new DownloadDialog.OnProgressListener() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(String error) {

                    }
                }
        );
        // The dialog is shown before updateSdk starts, so the first progress updates have a
        // visible target.
        mDownloadDialog.show();

        // Runs a download phase and then an extract phase; a download onSuccess does nothing
        // because init must wait for extraction, while an error in either phase or an extract
        // success continues to initMirotro.
        ResourceManager.getInstance().updateSdk(
                new DownloadCallback() {
                    @Override
                    public void onProgress(int progress, String progressString) {

                        if (mDownloadDialog != null) {

                            // Shows the downloaded part from the percentage, e.g. mResourceSize
                            // 10,485,760 and progress 30 give 314,572,800 / 100 = 3,145,728 bytes,
                            // so "3.0M" of "10.0M"; multiplying before dividing keeps long
                            // precision.
                            String statusMsg = getDialogStringByName(activity, "mirotro_download_update_resource", getResourceSizeString(mResourceSize * progress / 100), mResourceSizeString);
                            Log.d(TAG, "onProgress: " + progress);
                            Log.d(TAG, "onProgress: " + mResourceSize);
                            Log.d(TAG, "onProgress: " + statusMsg);
                            mDownloadDialog.updateProgress(progress, progressString, statusMsg);
                        }
                    }

                    @Override
                    public void onSuccess() {

                    }

                    // A download error is shown in the dialog, and init then goes on with the old
                    // resources.
                    @Override
                    public void onError(String error) {
                        if (mDownloadDialog != null) {
                            mDownloadDialog.setError(error);
                        }
                        initMirotro();
                    }
                },
                new ExtractCallback() {
                    @Override
                    public void onProgress(int progress) {
                        if (mDownloadDialog != null) {
                            // Extraction reports only a percentage, so the text is built here as,
                            // e.g., "45%" with a fixed extracting message.
                            String progressString = progress + "%";
                            String statusString = getDialogStringByName( activity,"mirotro_extracting_resources");
                            mDownloadDialog.updateProgress(progress, progressString, statusString);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (mDownloadDialog != null) {
                            // The dialog is marked complete before init continues.
                            mDownloadDialog.setComplete();
                        }
                        initMirotro();
                    }

                    @Override
                    public void onError(String error) {
                        if (mDownloadDialog != null) {
                            mDownloadDialog.setError(error);
                        }
                        // An extraction error also continues init with the existing resources
                        // instead of stopping the SDK.
                        initMirotro();
                    }
                }
        );

    }

    /**
     * Marks the Flutter init stage and runs the inherited init on the UI thread, because it is
     * reached from ResourceManager and dialog callbacks as well as from init itself.
     */
    private void initMirotro() {
        mInternalState = UserConstants.State.INIT_FLUTTER;
        getContext().runOnUiThread(
                () -> {
                    init();
                }
        );
    }

    /**
     * 初始化
     */
    @Override
    protected void init() {
        // The parent init runs first, and the floating ball is prepared after it with the current
        // activity.
        super.init();

        // 初始化悬浮球
        InitFloatBall();

    }

    @Override
    protected void initEngine() {
        // Starts the SDK's Flutter engine through FlutterManager.
        FlutterManager.getInstance().initSDKEngine();
    }

    @Override
    protected void initChannel() {
        // Every Flutter-to-native call on the SDK channel then arrives in
        // handleFlutterNotification.
        FlutterManager.getInstance().initSDKChannel(this::handleFlutterNotification);
    }

    @Override
    protected void initParam() {

        MirotroLog.logD("获取初始化参数");

        // Sends the whole config as JSON; the reply decides between channel setup and a failed
        // init.
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_INIT, mConfig.ToJsonString(),
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {

                        // A null reply is turned into the text "null", which fails JSON parsing
                        // and ends in the jsonError branch below.
                        if (result == null) {
                            result = "null";
                        }

                        MirotroLog.logD("心悦 SDK 后台回调 success: " + result );

                        JSONObject tempJsonObject = new JSONObject();
                        JSONObject json;
                        try {
                            json = new JSONObject(result.toString());
                            int serverCode = json.getInt("code");
                            // The order matters: initChannelMap reads the profile stored by
                            // DoUserProfile, and InitChannelLogin reads the map that
                            // initChannelMap fills.
                            if (serverCode == 0) {
                                // ---- 服务端初始化成功
                                // 保存服务器配置
                                DoUserProfile(result.toString());
                                // 初始化渠道状态表
                                initChannelMap();
                                // 初始化渠道SDK
                                InitChannelLogin();
                            } else {
                                // ---- 服务端初始化失败
                                tempJsonObject.put("serverCode", serverCode);
                                // The server message is read from the "msg" key; if that key or
                                // "code" is missing, a JSONException sends the flow to the
                                // jsonError branch instead.
                                tempJsonObject.put("message", json.getString("msg"));
                                // Resetting to NOT_INITIALIZE lets the host call init again after
                                // a server failure.
                                mInternalState = UserConstants.State.NOT_INITIALIZE;
                                getContext().runOnUiThread(
                                        () -> mCallback.InitCallback(MirotroSDKStatus.serverError, tempJsonObject.toString())
                                );
                            }
                        } catch (JSONException e) {
                            // Any parse failure also resets the state and reports jsonError with a
                            // fixed message.
                            mInternalState = UserConstants.State.NOT_INITIALIZE;
                            getContext().runOnUiThread(
                                    () -> mCallback.InitCallback(MirotroSDKStatus.jsonError, "{\"message\": \"json error!\"}")
                            );
                        }
                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        // 初始化错误
                        MirotroLog.logD("error:  " + errorCode +errorMessage, TAG);
                        // A Flutter channel error is reported to the host as jsonError too, with
                        // the same fixed message.
                        mInternalState = UserConstants.State.NOT_INITIALIZE;
                        getContext().runOnUiThread(
                                () -> mCallback.InitCallback(MirotroSDKStatus.jsonError, "{\"message\": \"json error!\"}")
                        );
                    }

                    @Override
                    public void notImplemented() {
                        // Only logs: the state stays at the Flutter stage and no init callback is
                        // sent.
                        MirotroLog.logD("notImplemented: ", TAG);
                    }
                });
    }

    // 渠道登录代理类
    private Map<String, MirotroLoginProxy> mLoginChannelMap;
    // 当前登录渠道
    private String mCurrentLoginChannel = "";
    // 其他渠道登录信息 json 数据
    private String mChannelUserInfo = "";

    // 初始化渠道登录信息
    protected void initChannelMap() {
        // Builds the proxy map from the profile's login configs, keyed by ChannelName.
        MirotroLog.logD("初始化渠道登录数据");
        // The map is created once and kept, so a later call only adds channels that are still
        // missing.
        if (mLoginChannelMap == null) {
            mLoginChannelMap = new HashMap<>();
        }

        // -- 代理渠道的 map

        if (mUserProfile.getLoginConfigMap().isEmpty()) {
            // An empty config map leaves the map empty, and InitChannelLogin then completes init
            // at once.
            return;
        }


        // 初始化渠道参数
        for (MirotroLoginConfig config : mUserProfile.getLoginConfigMap().values()) {
            // A channel already in the map keeps its existing proxy, so duplicate configs do not
            // replace an initialized proxy.
            if (mLoginChannelMap.containsKey(config.ChannelName)) {
                continue;
            }

            // Disabled configs get no proxy, so those channels can never be logged in or bound
            // through this class.
            if (!config.status) {
                continue;
            }

            // 创建渠道代理对象
            MirotroLoginFactory channel = new MirotroLoginFactory(
                    config.className,
                    config.ChannelName,
                    config.ChannelName);

            // 渠道代理对象添加到 Map
            mLoginChannelMap.put(config.ChannelName, channel);

            // Each new proxy is built by MirotroLoginFactory from the config's class name and
            // channel name.
            MirotroLog.logD("添加渠道 ： " + config.ChannelName);
        }
    }

    /**
     * One listener is shared by all channel proxies; initCallback drives the completion of init,
     * and loginCallback sends each result to either the bind path or the login path.
     */
    private final MirotroLoginListener mLoginListener = new MirotroLoginListener() {
        /**
         * 初始化回调
         *
         * @param channel 渠道名称
         * @param code    返回码
         * @param json    关于第三方对该渠道的返回结果
         */
        @Override
        public void initCallback(String channel, int code, String json) {
            // The logging here uses MirotroLog, so it follows the ShowLog setting from the config.
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道初始化回调 ： channel = " + channel);
            MirotroLog.logD("渠道初始化回调 ： code = " + code);
            MirotroLog.logD("渠道初始化回调 ： json = " + json);
            MirotroLog.logSeparator();
            // 通知 flutter 渠道初始化成功
            if (code == 0) {
                // Only a successful channel init is announced to Flutter; a failed one is still
                // counted when DoChannelInit builds the status map.
                DoCallFlutterMethodChannelInit(channel);
            }
            // 最后的渠道初始化步骤
            DoChannelInit();

        }

        /**
         * 登录回调
         *
         * @param channel 渠道名称
         * @param code    返回码
         * @param json    关于第三方对该渠道的返回结果
         */
        @Override
        public void loginCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道登录回调 ： channel = " + channel);
            MirotroLog.logD("渠道登录回调 ： code = " + code);
            MirotroLog.logD("渠道登录回调 ： json = " + json);
            MirotroLog.logSeparator();

            // During a bind the result goes to Flutter's bind handler, and every channel is logged
            // out again, so the current login channel and saved state stay unchanged.
            if (isDoBindLogin) {
                DoCallFlutterMethodBindLoginResult(channel, json);
                // 登出渠道
                channelLogout();
                return;
            }

            // Only the CHANNEL_GOOGLE payload is kept; ResponseFlutterLogin attaches it to the new
            // user model.
            if (channel.equals(MirotroUser.CHANNEL_GOOGLE)) {
                mChannelUserInfo = json;
            }

            // Kept both in memory and in SharedPreferences, so GetCurrentLoginChannel can recover
            // it after a restart.
            mCurrentLoginChannel = channel;

            // 将当前登录渠道保存到本地
            MirotroUserTools.SPSetString(UserConstants.Storage.CURRENT_LOGIN_CHANNEL_KEY, mCurrentLoginChannel);

            // Flutter finishes the server login with this payload and later calls LOGIN_SUCCESS.
            DoCallFlutterMethodChannelLoginResult(channel, json);
        }

        /**
         * 刷新 Token 回调
         *
         * @param channel 渠道名称
         * @param code    返回码
         * @param json    关于第三方对该渠道的返回结果
         */
        @Override
        public void refreshTokenCallback(String channel, int code, String json) {
            // This callback and the remaining ones only log; they change no state and notify
            // nobody.
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道刷新 token 回调 ： channel = " + channel);
            MirotroLog.logD("渠道刷新 token 回调 ： code = " + code);
            MirotroLog.logD("渠道刷新 token 回调 ： json = " + json);
            MirotroLog.logSeparator();

        }

        /**
         * 退出登录回调
         *
         * @param channel 渠道名称
         * @param code    返回码
         * @param json    关于第三方对该渠道的返回结果
         */
        @Override
        public void logoutCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道退出登录回调 ： channel = " + channel);
            MirotroLog.logD("渠道退出登录回调 ： code = " + code);
            MirotroLog.logD("渠道退出登录回调 ： json = " + json);
            MirotroLog.logSeparator();
        }

        /**
         * 获取用户信息回调
         *
         * @param channel 渠道名称
         * @param code    返回码
         * @param json    关于第三方对该渠道的返回结果
         */
        @Override
        public void getUserInfoCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道获取用户信息回调 ： channel = " + channel);
            MirotroLog.logD("渠道获取用户信息回调 ： code = " + code);
            MirotroLog.logD("渠道获取用户信息回调 ： json = " + json);
            MirotroLog.logSeparator();
        }

        /**
         * 切换渠道回调
         *
         * @param channel 渠道名称
         * @param code    返回码
         * @param json    关于第三方对该渠道的返回结果
         */
        @Override
        public void switchChannelCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道切换渠道回调 ： channel = " + channel);
            MirotroLog.logD("渠道切换渠道回调 ： code = " + code);
            MirotroLog.logD("渠道切换渠道回调 ： json = " + json);
            MirotroLog.logSeparator();

        }
    };

    // 初始化渠道登录 SDK
    protected void InitChannelLogin() {

        // With no enabled channels, init ends right here as AVAILABLE with a plain success
        // message.
        if (mLoginChannelMap == null || mLoginChannelMap.isEmpty()) {
            mInternalState = UserConstants.State.AVAILABLE;
            getContext().runOnUiThread(
                    () -> mCallback.InitCallback(MirotroSDKStatus.success, "{\"message\": \"success!\"}")
            );
            return;
        }

        MirotroLog.logD("InitChannelLogin:  初始化渠道！");
        // 标记渠道初始化中
        mInternalState = UserConstants.State.INIT_CHANNEL_BEFORE;

        // Each proxy is initialized with the shared mLoginListener; its initCallback may come back
        // during this loop or later.
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {

            // 获取渠道名称
            String channelName = loginProxy.getName();

            // A proxy whose name has no entry in the profile's config map is skipped and never
            // initialized.
            MirotroLoginConfig config = mUserProfile.getLoginConfigMap().get(channelName);


            // For the CHANNEL_APPLE channel, Extension1 is replaced with a percent-encoded
            // callback address picked by mConfig.env, one value for the os environment and another
            // for every other environment.
            if (channelName.equals(MirotroUser.CHANNEL_APPLE)) {
                if (config != null) {
                    if (mConfig.env == MirotroUserConfig.os) {
                        config.Extension1 = "https%3A%2F%2Fos.login.example%2Fservice_user%2Fapi%2Fv3%2FappleWebCallback";
                    } else {
                        config.Extension1 = "https%3A%2F%2Flogin.example%2Fservice_user%2Fapi%2Fv3%2FappleWebCallback";
                    }
                }

            }


            // 初始化操作
            if (config != null) {
                // Initialization uses the current activity, so it must run while getContext is
                // valid.
                loginProxy.Init(getContext(), config, mLoginListener);
                MirotroLog.logD("初始化渠道： " + config.ChannelName);
            }

        }

        // 保底
        if (mInternalState != UserConstants.State.AVAILABLE){
            // If a proxy already finished init synchronously inside the loop and DoChannelInit set
            // AVAILABLE, that state is kept; otherwise the flow waits in INIT_CHANNEL_AFTER for
            // the remaining callbacks.
            mInternalState = UserConstants.State.INIT_CHANNEL_AFTER;
        }


    }

    // 悬浮球事件监听
    private final FloatingBall.FloatingLayerListener mFloatingLayerListener = new FloatingBall.FloatingLayerListener() {

        // A tap on the ball opens the user center through the debounced ShowUserCenter.
        @Override
        public void onClick() {
            // 点击事件
            ShowUserCenter();
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onBubbleClick() {
             // Both bubble callbacks call cacheBubble; a tap then opens the profile's bubble link
             // in an external browser.
             mUserProfile.cacheBubble();
             openUrlWithOther(mUserProfile.getBubbleLink());
        }

        @Override
        public void onBubbleClose() {
            mUserProfile.cacheBubble();
        }
    };

    // 防抖：上次显示用户中心的时间
    private long mLastShowUserCenterTime = 0;

    /**
     * 初始化悬浮
     */
    private void InitFloatBall() {
        MirotroLog.logD("初始化悬浮球");
        // The ball is bound to the activity current at init time, and this class registers itself
        // for ball and bubble events.
        FloatingBall.getInstance().Init(getContext());
        FloatingBall.getInstance().setListener(mFloatingLayerListener);
    }


    // 是否已检查心遊社更新
    private boolean mHasCheckedXinyousheUpdate = false;

    /**
     * 显示用户中心（先检查心遊社更新）
     */
    protected void ShowUserCenter() {
        // 防抖：1 秒内重复调用直接返回
        long nowTime = System.currentTimeMillis();
        // Debounce: a call less than 1000 ms after the last accepted one returns early, e.g. last
        // at 10,000 and now at 10,600 gives 600 < 1000; rejected calls do not move the timestamp.
        if (nowTime - mLastShowUserCenterTime < 1000) {
            MirotroLog.logD("ShowUserCenter: 防抖拦截，距离上次调用不足1秒");
            return;
        }
        mLastShowUserCenterTime = nowTime;
        // 检查是否关闭热更检查（心遊社资源更新）
        if (mConfig != null && !mConfig.isCheckHotUpdate()) {
            MirotroLog.logD("已关闭热更检查，跳过心游社资源更新检查");
            // 直接显示心遊社，不检查更新
            showXinyousheDirectly();
            return;
        }

        // 已经检查过心遊社更新，直接显示
        if (mHasCheckedXinyousheUpdate) {
            showXinyoushe();
            return;
        }
        
        // Uses the same mResourceVersion, mResourceSize and mResourceSizeString fields as the SDK
        // update, which this check overwrites.
        ResourceManager.getInstance().checkXinyouUpdate(
                getContext(),
                new UpdateCallback() {
                    @Override
                    public void onUpdateNeeded(int newVersion, long resourceSize) {
                        mResourceVersion = newVersion;
                        mResourceSize = resourceSize;
                        mResourceSizeString = getResourceSizeString(resourceSize);

                        MirotroLog.logD("悬浮球需要更新， 当前版本号 ： " + ResourceManager.getInstance().getSdkCurrentConfig().getResourceVersion());
                        MirotroLog.logD("悬浮球需要更新， 新版本号 ： " + newVersion);
                        MirotroLog.logD("悬浮球需要更新， 资源大小 ： " + mResourceSizeString);

                        // Same prompt-or-download choice as checkoutNetwork, but with the
                        // user-center download flow.
                        checkoutXinyousheNetwork();
                    }

                    @Override
                    public void onNoUpdateNeeded() {
                        // 本地资源已是最新版本，直接显示心遊社
                        showXinyousheDirectly();
                    }

                    @Override
                    public void onError(String error) {
                        // After a check error the flag stays false, so the next tap on the ball
                        // runs the check again.
                        Log.d(TAG, "onError: " + error);
                        // 加载/检查更新失败，显示提示对话框
                        Activity activity = getContext();
                        // The alert is skipped when the activity is missing or finishing, and it
                        // is posted to the UI thread because this callback may run elsewhere.
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                String title = getDialogStringByName(activity, "mirotro_title");
                                String message = getDialogStringByName(activity, "mirotro_xinyoushe_load_failed");
                                AlertHelper.showAlert(activity, title, message);
                            });
                        }
                    }
                }
        );
    }

    /**
     * 直接显示心遊社（不检查更新）
     */
    private void showXinyousheDirectly() {
        // 设置配置并初始化心遊社
        XinyousheConfig xinyousheConfig = new XinyousheConfig(mConfig.ToJsonString());
        // Creates a new XinyousheConfig from the SDK config JSON and initializes the session with
        // it on each call.
        XinyousheManager.getInstance().init(xinyousheConfig);
        // 延迟后再显示心遊社
        new Handler(Looper.getMainLooper()).postDelayed(this::showXinyoushe, 200);
        // 标记已检查
        mHasCheckedXinyousheUpdate = true;
    }

    /**
     * 显示心遊社
     */
    private void showXinyoushe() {

        // Runs on the UI thread, logging in with the current user's info and the game token before
        // showing; a logged-in user is needed because getUserInfo is dereferenced.
        getContext().runOnUiThread(() -> {

            // 先设置登录信息
            XinyousheLoginInfo xinyousheLoginInfo = new XinyousheLoginInfo(getUserInfo().toInfo());
            XinyousheManager.getInstance().XinyousheLogin(xinyousheLoginInfo);
            XinyousheManager.getInstance().setChannelToken(gameToken);
            // 显示心遊社
            XinyousheManager.getInstance().XinyousheShow();
        });
    }


    /**
     * 检查心遊社网络状态
     */
    protected void checkoutXinyousheNetwork() {
        // Same choice as checkoutNetwork, but cancelling does nothing: the session is not set up
        // and the flag stays false, so the next tap asks again.
        String type = getNetworkType();
        if (!type.equals(NETWORK_TYPE_WIFI)) {
            Activity activity = getContext();
            if (activity == null) {
                return;
            }
            String content = getDialogStringByName(activity, "mirotro_update_dialog_content", mResourceSizeString);
            if (content == null || content.isEmpty()) {
                content = "資源大小：" + mResourceSizeString + "，當前為非WIFI環境，是否更新心游社新版本？";
            }
            showUpdateDialog(
                    getContext(),
                    GetVersion(),
                    mResourceVersion + "",
                    content,
                    new UpdateDialog.OnUpdateListener() {
                        @Override
                        public void onUpdate() {
                            downloadXinyousheUpdate();
                        }

                        @Override
                        public void onCancel() {
                            // 取消更新，不初始化心游社
                        }
                    }
            );
        } else {
            downloadXinyousheUpdate();
        }
    }

    /**
     * 下载心遊社更新
     */
    protected void downloadXinyousheUpdate() {
        // Mirrors downloadUpdate, except that errors show an alert instead of continuing, and an
        // extract success sets up and shows the session.
        Activity activity = getContext();
        if (activity == null) {
            return;
        }
        // 显示下载对话框
        String status = getDialogStringByName(activity, "mirotro_download_update_resource_initial",mResourceSizeString);
        String speed = getDialogStringByName(activity, "mirotro_download_speed_initial");
        // Reassigns the shared mDownloadDialog field, so only the latest dialog receives progress
        // updates.
        mDownloadDialog = new DownloadDialog(
                activity,
                "",
                status,
                speed,
                GetVersion(),
                mResourceVersion + "",
                0,
                new DownloadDialog.OnProgressListener() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(String error) {

                    }
                }
        );
        mDownloadDialog.show();

        // 调用 ResourceManager 的 updateXinyoushe 方法
        ResourceManager.getInstance().updateXinyoushe(
                new DownloadCallback() {
                    @Override
                    public void onProgress(int progress, String progressString) {
                        if (mDownloadDialog != null) {
                            // Same size arithmetic as the SDK download, e.g. progress 50 of
                            // 2,097,152 bytes gives "1.0M" of "2.0M".
                            String statusMsg = getDialogStringByName(activity, "mirotro_download_update_resource", getResourceSizeString(mResourceSize * progress / 100), mResourceSizeString);
                            Log.d(TAG, "onProgress: " + progress);
                            Log.d(TAG, "onProgress: " + mResourceSize);
                            Log.d(TAG, "onProgress: " + statusMsg);
                            mDownloadDialog.updateProgress(progress, progressString, statusMsg);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // 下载成功，等待解压
                    }

                    @Override
                    public void onError(String error) {
                        if (mDownloadDialog != null) {
                            mDownloadDialog.setError(error);
                        }
                        // 显示加载失败提示弹窗
                        Activity activity = getContext();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                String title = getDialogStringByName(activity, "mirotro_title");
                                String message = getDialogStringByName(activity, "mirotro_xinyoushe_load_failed");
                                AlertHelper.showAlert(activity, title, message);
                            });
                        }
                    }
                },
                new ExtractCallback() {
                    @Override
                    public void onProgress(int progress) {
                        if (mDownloadDialog != null) {
                            String progressString = progress + "%";
                            String statusString = getDialogStringByName( activity,"mirotro_extracting_resources");
                            mDownloadDialog.updateProgress(progress, progressString, statusString);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (mDownloadDialog != null) {
                            mDownloadDialog.setComplete();
                        }
                        // 解压完成，初始化并显示心遊社
                        showXinyousheDirectly();
                    }

                    @Override
                    public void onError(String error) {
                        if (mDownloadDialog != null) {
                            mDownloadDialog.setError(error);
                        }
                        // 显示加载失败提示弹窗
                        Activity activity = getContext();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                String title = getDialogStringByName(activity, "mirotro_title");
                                String message = getDialogStringByName(activity, "mirotro_xinyoushe_load_failed");
                                AlertHelper.showAlert(activity, title, message);
                            });
                        }
                    }
                }
        );
    }


    // 对话框本地化辅助方法（根据当前本地化语言返回对应上下文）
    private boolean isSimplifiedChinese(Context context) {
        // Reads the first configured locale, or the default one when the list is empty; zh with
        // script Hans gives true and any other zh script false; without a script, CN or SG give
        // true, so zh_CN is true and zh_TW is false; non-Chinese languages give false.
        if (context == null) {
            return false;
        }
        Locale locale;
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        locale = (locales == null || locales.isEmpty()) ? Locale.getDefault() : locales.get(0);
        if (locale == null) {
            return false;
        }
        if ("zh".equalsIgnoreCase(locale.getLanguage())) {
            String script = locale.getScript();
            // An explicit script takes priority over the country, so zh-Hant-CN counts as
            // traditional.
            if (!script.isEmpty()) {
                return "Hans".equalsIgnoreCase(script);
            }
            String country = locale.getCountry();
            return "CN".equalsIgnoreCase(country) || "SG".equalsIgnoreCase(country);
        }
        return false;
    }

    private Context getDialogLocaleContext(Context context) {
        if (context == null) {
            return null;
        }
        // Dialog texts are always resolved in a Chinese locale: simplified when
        // isSimplifiedChinese says so, otherwise traditional, so en_US also gets traditional text.
        Locale targetLocale = isSimplifiedChinese(context) ? Locale.SIMPLIFIED_CHINESE : Locale.TRADITIONAL_CHINESE;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(targetLocale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Tries the locale-forced context first; if creating it or reading the string throws, the
     * caller's own context and locale are used instead.
     */
    private String getDialogString(Context context, int resId, Object... args) {
        try {
            Context localeContext = getDialogLocaleContext(context);
            if (localeContext != null) {
                return localeContext.getString(resId, args);
            }
        } catch (Exception ignored) {
        }
        // Reached only when the locale context is null or threw; a null context yields an empty
        // string.
        if (context == null) {
            return "";
        }
        return context.getString(resId, args);
    }

    /**
     * Resolves a string resource by name, searching the host package before the SDK package;
     * callers read "" as missing, for example checkoutNetwork's built-in fallback text.
     */
    private String getDialogStringByName(Context context, String name, Object... args) {
        if (context == null || name == null || name.isEmpty()) {
            return "";
        }
        Resources resources = context.getResources();
        
        // 首先尝试在宿主应用的资源中查找
        int resId = resources.getIdentifier(name, "string", context.getPackageName());
        
        // 如果宿主应用的资源中找不到，尝试在 SDK 包名的资源中查找
        if (resId == 0) {
            String sdkPackageName = "com.mirotro.sdk.android";
            resId = resources.getIdentifier(name, "string", sdkPackageName);
        }
        
        if (resId == 0) {
            return "";
        }
        return getDialogString(context, resId, args);
    }

    /************************* 渠道处理函数 *****************************************/

    protected void DoUserProfile(String json) {
        // Replaces the profile from the raw server JSON on each call; floating-ball, bubble and
        // channel settings come from it.
        Log.d(TAG, "DoUserProfile: " + json);
        mUserProfile = new MirotroUserProfile(json);
    }


    /**
     * 当前内部状态
     * 10 未初始化或初始化失败
     * 9  检查资源更新中
     * 8  初始化引擎中
     * 7、6 渠道初始化中
     * 0  初始化成功
     */

    private int mInternalState = UserConstants.State.NOT_INITIALIZE;


    /**
     * Compared against mInternalState in login as the value meaning init succeeded.
     */
    private static final int RET_INIT_SUCCESS = 0;
    //资源热更新 大小
    private long mResourceSize = 0;

    //资源新版本信息
    private int mResourceVersion = 0;

    /**
     * Text form of mResourceSize for the dialogs, produced by getResourceSizeString.
     */
    private String mResourceSizeString = "0M";

    // 更新对话框是否使用 fragment 显示
    private boolean useFragmentForUpdateDialog = false;

    /**
     * 渠道登出
     */
    private void channelLogout() {

        // Clears the bind flag at once, then logs out every proxy in a UI-thread task; the
        // proxies' logoutCallback only logs.
        isDoBindLogin = false;

        getContext().runOnUiThread(() -> {

            // The map may still be null before server init succeeds, so this guard keeps the loop
            // from running on it.
            if (mLoginChannelMap != null && !mLoginChannelMap.isEmpty()) {
                for (Map.Entry<String, MirotroLoginProxy> entry : mLoginChannelMap.entrySet()) {
                    entry.getValue().Logout();
                }
            }
        });
    }


    /**
     * 打开浏览器跳转
     *
     * @param param 参数
     */
    public void openBrowser(String param) {

        // Accepts either a URL beginning with "http" or a JSON object with a "url" field; anything
        // else fails parsing, leaves url empty and is dropped with an error log.
        String url = param;

        if (!url.startsWith("http")) {
            url = "";
            try {
                JSONObject json = new JSONObject(param);
                url = json.getString("url");
            } catch (JSONException e) {
            }

        }


        if (url.isEmpty()) {
            Log.e(TAG, "跳转错误，url 不合法");
            return;
        }
        
        // Prefers the open user-center activity so the web view appears above it, and falls back
        // to the current activity.
        Activity activity = mMirotroUserActivity != null ? mMirotroUserActivity : getContext();
        MirotroTools.openUrlWithWebView(activity, url);
    }

    /**
     * 使用外部浏览器打开 URL
     *
     * @param param URL 或 JSON 格式的参数
     */
    private void openUrlWithOther(String param) {
        // Uses the same parsing as openBrowser but hands the URL to the system through an
        // ACTION_VIEW intent instead of the in-app web view.
        String url = param;

        if (!url.startsWith("http")) {
            url = "";
            try {
                JSONObject json = new JSONObject(param);
                url = json.getString("url");
            } catch (JSONException e) {
            }
        }

        if (url.isEmpty()) {
            Log.e(TAG, "跳转错误，url 不合法");
            return;
        }

        Activity activity = mMirotroUserActivity != null ? mMirotroUserActivity : getContext();
        if (activity == null) {
            Log.e(TAG, "跳转错误，activity 为空");
            return;
        }

        // startActivity throws when no app can handle the URL; the failure is only logged.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "外部浏览器跳转失败: " + e.getMessage());
        }
    }


    /**
     * 更新游戏中用户数据（内部调用）
     */
    private void updateUserInfo() {

        // Asks Flutter for fresh user data, passing a single space as the argument; the reply is
        // merged into mCurrentUser.
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_GET_USER_INFO, " ", new MethodChannel.Result() {

            @Override
            public void success(@Nullable Object result) {
                // The user may have logged out while the request was pending, so a late reply is
                // dropped.
                if (mCurrentUser == null) {
                    return;
                }

                if (result != null) {

                    MirotroLog.logD("更新用户数据 ： " + result);

                    mCurrentUser.updateUserInfo(result);
                }
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }



    /*************************   游戏登录处理回调函数 **********************/




    // 真实登录过的用户数据
    protected MirotroUserModel mCurrentUser = null;
    // SDK 配置
    protected MirotroUserConfig mConfig;
    // 用戶配置文件
    private MirotroUserProfile mUserProfile;
    // 登录状态： 0 未登录 、1 登录中
    private int LOGIN_STATUS = -1;

    // 用戶中心
    protected MirotroUserActivity mMirotroUserActivity = null;

    // 是否正在绑定
    protected boolean isBindLogic = false;

    /**
     * Set by ResponseFlutterBindLogin before it starts a channel login, so loginCallback sends the
     * result to the bind handler; cleared by login and channelLogout.
     */
    protected boolean isDoBindLogin = false;


    /**
     * 初始化渠道完毕
     */
    private void DoChannelInit() {

        // ---- 针对组合而言
        if (mLoginChannelMap.size() > 1) {
            // --- 组合而言，有一个还在初始化中
            for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
                // With several proxies, any proxy still initializing or uninitialized defers
                // completion until a later initCallback; e.g. with three proxies of which one is
                // still initializing, this returns, and the third callback completes init. With a
                // single proxy, its first callback completes init.
                if (proxy.getStatus() == MirotroLoginProxy.STATUS_INITIALIZING || proxy.getStatus() == MirotroLoginProxy.STATUS_UNINITIALIZED) {
                    return;
                }
            }
        }

        // 最后的渠道初始化步骤

        JSONObject result = new JSONObject();

        // Builds {"code":0,"message":...,"data":{channelName:{"status":n,"message":...}}}, one
        // entry per proxy, failed ones included.
        try {
            result.put("code", 0);
            result.put("message", "心悦 SDK 初始化完毕");

            JSONObject data = new JSONObject();

            for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
                JSONObject temp = new JSONObject();
                MirotroLog.logD("proxy name = " + proxy.getName());
                MirotroLog.logD("proxy status = " + proxy.getResultString());
                temp.put("status", proxy.getStatus());
                temp.put("message", proxy.getResultString());

                data.put(proxy.getName(), temp);

            }
            result.put("data", data);
        } catch (JSONException ignore) {

        }
        // 将内部状态设置为初始化成功
        mInternalState = UserConstants.State.AVAILABLE;
        // 调用回调函数
        getContext().runOnUiThread(
                () -> mCallback.InitCallback(MirotroSDKStatus.success, result.toString())
        );
    }

    /**
     * 调用 flutter 插件提供的 SDK 渠道登录初始化回调交互方法
     */

    private void DoCallFlutterMethodChannelInit(String channelName) {

        // The channel name is sent as the bare argument, and Flutter's reply is only logged.
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_CHANNEL_INIT, channelName, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                MirotroLog.logD("DoCallFlutterMethodChannelInit: success！");
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                MirotroLog.logE("DoCallFlutterMethodChannelInit: error！");
            }

            @Override
            public void notImplemented() {

            }
        });
    }


    /**
     * 调用 flutter 插件提供的其他渠道登录回调交互方法
     *
     * @param channel 渠道号
     * @param json    渠道数据
     */
    private void DoCallFlutterMethodChannelLoginResult(String channel, String json) {

        // The channel's raw JSON is nested as a string under "content", next to the channel name.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", channel);
            jsonObject.put("content", json);
        } catch (JSONException ignore) {

        }

        String content = jsonObject.toString();

        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_CHANNEL_LOGIN_RESULT, content, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                MirotroLog.logD("nativeCallFlutterMethodChannelLoginResult: success！");
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                MirotroLog.logE("nativeCallFlutterMethodChannelLoginResult: error！");
            }

            @Override
            public void notImplemented() {

            }
        });

    }


    /**
     * Same payload shape as the login result, sent to Flutter's bind-result method instead.
     */
    private void DoCallFlutterMethodBindLoginResult(String channel, String json) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", channel);
            jsonObject.put("content", json);
        } catch (JSONException e) {
            Log.d(TAG, "渠道登录 json 错误 " + e);
        }

        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_BIND_LOGIN_RESULT, jsonObject.toString(), new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                MirotroLog.logD("nativeCallFlutterMethodBindLoginResult: success！");
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                MirotroLog.logE("nativeCallFlutterMethodBindLoginResult: error！");
            }

            @Override
            public void notImplemented() {

            }
        });

    }

    /************************* flutter 调用原生交互函数 *******************************/

    @Override
    protected void handleFlutterNotification(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // Splits the method name on "_", e.g. "user_x" gives module "user" and method "x"; further
        // segments are ignored, and a name without "_" returns without answering the result.
        String[] methodNames = call.method.split("_");

        // 检查方法数量
        if (methodNames.length < 2) {
            return;
        }

        // 检查模块
        if (!methodNames[0].equals("user")) {
            // Calls from other modules are passed with their result to the push logic, which
            // answers them.
            MirotroPushLogic.HandleFlutterNotification(call, result);
            return;
        }

        // 检查方法
        String method = methodNames[1];

        // The arguments are cast to String, so every handler here expects a string payload or
        // null.
        String parameter = (String) call.arguments;

        switch (method) {

            // The result is deliberately not answered here; it is kept in mYoukeResult until the
            // host calls onGuestLogin.
            case UserConstants.Notification.YOUKE_LOGIN:
                // 保存当前 result
                mYoukeResult = result;
                ResponseFlutterYoukeLogin();
                break;
            case UserConstants.Notification.LOGIN_SUCCESS:
                // 登录成功
                ResponseFlutterLogin(parameter);
                // The handler runs first and the reply follows, but handlers that post to the UI
                // thread may finish after Flutter has its reply.
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.LOGOUT:
                // 退出登录
                ResponseFlutterLogout();
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.LOGOUT_CHANNEL:
                // 退出渠道
                ResponseFlutterLogoutChannel(parameter);
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.OPEN_URL:
                // 跳转浏览器
                openBrowser(parameter);
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.OPEN_URL_WITH_OTHER:
                // 使用外部浏览器打开 URL
                openUrlWithOther(parameter);
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.UPDATE_USER_INFO:
                // 更新用戶數據
                ResponseFlutterUpdateUserInfo(parameter);
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.STATISTICS:
                // 统计消息
                ResponseStatistics(parameter);
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.CLOSE:
                // 关闭用户中心界面
                ResponseFlutterClose();
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.SELECT_GAME_LOGIN:
                // 点击选择游戏登录
                ResponseSelectGameLogin();
                // Select-game and has-message are answered with an empty string rather than the
                // JSON success object.
                result.success("");
                break;
            case UserConstants.Notification.HAS_MESSAGE:
                // 消息
                ResponseHasMessage(parameter);
                result.success("");
                break;
            case UserConstants.Notification.CHANNEL_LOGIN:
                // 点击某一个渠道的登录
                result.success(ResponseChannelLogin(parameter));
                break;
            case UserConstants.Notification.DATA_STORAGE:
                // 数据存储
                result.success(MirotroUserTools.dataStorage(parameter));
                break;
            case UserConstants.Notification.GAME_TIME_OUT:
                ResponseFlutterGameTimeOut(parameter);
                result.success(quickCallbackSuccess());
                break;
            case UserConstants.Notification.BIND_LOGIN:
                result.success(ResponseFlutterBindLogin(parameter));
                break;
            default:
                // Unknown user methods are only logged, and their result is never answered.
                Log.e(TAG, "InitFlutterChannel: method " + method + " not found!");
                break;
        }
    }

    // ---------------------------------------- 流程处理函数 ---------------------------------------- //

    @Override
    protected MethodChannel currentChannel() {
        // Returns the SDK channel from the inherited flutterManager.
        return flutterManager.getSdkChannel();
    }

    /**
     * Flutter 处理登录流程
     */
    protected void ResponseFlutterLogin(String user) {
        // On the UI thread it closes the user center, builds the user from Flutter's JSON,
        // attaches the saved channel payload, reports to the host, auto-shows the ball only for
        // code 0 when both the profile and the config allow it, and then refreshes the user data.
        getContext().runOnUiThread(() -> {


            if (mMirotroUserActivity != null) {
                mMirotroUserActivity.finish();
            }

            // Replaces any earlier user; a non-zero code still becomes mCurrentUser and is passed
            // to the host.
            mCurrentUser = new MirotroUserModel(user);

            // 保存其他渠道的 JSON 数据
            mCurrentUser.setChannelInfo(mChannelUserInfo);

            MirotroLog.logD("ResponseFlutterLogin: " + mCurrentUser.getCode());

            // 传递出去
            doLoginCallback(mCurrentUser.getCode(), mCurrentUser.getCallbackInfo());

            if (mCurrentUser.getCode() == 0){
                if (mUserProfile.isShowFloatBall()) {
                    // 自动显示悬浮球
                    if (mConfig.getAutoShowFloatBall()) {
                        showFloatBall();
                    }
                }
            }

            // 更新用戶數據
            updateUserInfo();

        });

    }

    /**
     * 服务器游戏时间结束处理函数（超时退出登录）
     *
     * @param msg 提示信息
     */
    protected void ResponseFlutterGameTimeOut(String msg) {
        // The host gets code 0 with Flutter's message text.
        getContext().runOnUiThread(
                () -> mCallback.GameTimeOut(0, msg)
        );
    }


    /**
     * Flutter 处理退出登录流程
     */
    protected void ResponseFlutterLogout() {

        // Clears the user, closes the ball and reports success; channel sessions are not logged
        // out here, which is left to the LOGOUT_CHANNEL notification.
        mCurrentUser = null;
        FloatingBall.getInstance().close();
        FloatingBall.getInstance().floatBallOpen(false);

        isBindLogic = false;

        getContext().runOnUiThread(
                () -> mCallback.LogoutCallback(0, MirotroUserTools.GetOnlyMessageJson("success"))
        );
    }


    /**
     * The named channel is ignored; all proxies are logged out.
     */
    protected void ResponseFlutterLogoutChannel(String logoutChannel) {
        // logoutChannel 参数暂未使用
        channelLogout();
    }

    protected void ResponseFlutterUpdateUserInfo(String userInfo) {
        // Merges the new data into the current user, so a logged-in user is assumed.
        mCurrentUser.updateUserInfo(userInfo);

    }


    /**
     * Flutter 点击关闭区域关闭游戏内窗口
     */
    protected void ResponseFlutterClose() {
        // Closing the activity is enough; no callback is sent to the host.
        if (mMirotroUserActivity != null) {
            mMirotroUserActivity.finish();
        }
    }


    /**
     * Flutter 绑定账号函数
     *
     * @param param 渠道
     * @return 是否成功
     */
    protected String ResponseFlutterBindLogin(String param) {
        // The payload may be JSON with a "channel" field or a bare channel name:
        // "{\"channel\":\"x\"}" gives x, while plain x fails parsing and stays x.
        String channel = param;
        try {
            JSONObject user = new JSONObject(param);
            channel = user.getString("channel");

        } catch (JSONException ignore) {

        }

        // 判断是否是正确的渠道
        if (mLoginChannelMap.containsKey(channel)) {

            // The flag must be set before Login runs, since the proxy may report synchronously and
            // loginCallback reads it.
            isDoBindLogin = true;
            // 从现有渠道拉起登录
            MirotroLoginProxy login = mLoginChannelMap.get(channel);
            if (login != null) {
                login.Login(getContext());
            }

            // Code 0 means only that the login was started; the outcome comes later through
            // loginCallback and the bind result.
            return quickCallback(0, "success");
        } else {
            Log.d(TAG, "登录渠道不存在！");
            return quickCallback(-1, "登录渠道不存在！");
        }
    }

    /**
     * Flutter 点击游客登录按钮
     */
    protected void ResponseFlutterYoukeLogin() {
        // The host receives GuestLogin on the UI thread and answers through onGuestLogin.
        getContext().runOnUiThread(
                () -> mCallback.GuestLogin()
        );
    }


    /**
     * Flutter 点击选择游戏登录按钮
     */
    protected void ResponseSelectGameLogin() {
        // The user center is closed first, then the listener is told on the same UI-thread task.
        getContext().runOnUiThread(() -> {
            if (mMirotroUserActivity != null) {
                mMirotroUserActivity.finish();
            }

            if (mSelectGameListener != null) {
                mSelectGameListener.onSelectGameLogin();
            }
        });
    }


    /**
     * Flutter 消息红点显示
     *
     * @param message 消息数据
     */
    protected void ResponseHasMessage(String message) {
        // 发送给悬浮球
        FloatingBall.getInstance().updateRedDotByCount(getContext(), message);
    }

    /**
     * 响应渠道登录
     *
     * @param param 渠道名称
     * @return 回调
     */
    protected String ResponseChannelLogin(String param) {

        // Parses the channel the same way as ResponseFlutterBindLogin but leaves isDoBindLogin
        // alone, so the result takes the normal login path; an unknown channel answers code 1 with
        // "login_failed".
        String channel = param;
        try {
            JSONObject user = new JSONObject(param);
            // 渠道名称
            channel = user.getString("channel");

        } catch (JSONException e) {
        }

        // 判断是否是正确的渠道
        if (mLoginChannelMap.containsKey(channel)) {
            // 从现有渠道拉起登录
            MirotroLoginProxy login = mLoginChannelMap.get(channel);
            if (login != null) {
                login.Login(getContext());
            }

            return quickCallback(0, "success");
        } else {
            Log.d(TAG, "登录渠道不存在！");
            return quickCallback(1, "login_failed");
        }
    }

    /**
     * 处理数据统计回调
     *
     * @param param 参数
     */
    protected void ResponseStatistics(String param) {
        // optString yields "" for missing fields, so partial events still reach the callback,
        // while malformed JSON drops the event with no log.
        MirotroLog.logD("数据统计：" + param);

        String type = "";
        String views = "";
        String event = "";

        try {
            JSONObject json = new JSONObject(param);
            type = json.optString("eventType");
            views = json.optString("view");
            event = json.optString("event");

            if (mStatisticsCallback != null) {
                mStatisticsCallback.Event(type, views, event);
            }

        } catch (JSONException e) {

        }
    }

    /**
     * 登录回调
     *
     * @param code 状态码
     * @param msg  信息
     */
    private void doLoginCallback(int code, String msg) {
        // The login status is set to OK for every result code, so a new login is allowed after
        // failures too.
        LOGIN_STATUS = UserConstants.LoginStatus.OK;
        MirotroLog.logD("doLoginCallback");
        getContext().runOnUiThread(
                () -> mCallback.LoginCallback(code, msg)
        );
        
        // 登录成功后上传推送token
        if (code == 0) {
            // The upload is queued after the host callback, and a failure there is swallowed so it
            // cannot affect the login result.
            getContext().runOnUiThread(() -> {
                try {
                    uploadPushToken();
                } catch (Exception e) {
                    // 忽略上传异常
                }
            });
        }
    }

    /**
     * 快速返回函数
     */
    protected String quickCallback(int code, String msg) {
        // Returns {"code":n,"message":"..."} as text, or "" if building it fails.
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", msg);
            return result.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 快速返回成功回调
     *
     * @return 快速返回函数
     */
    protected String quickCallbackSuccess() {
        return quickCallback(0, "success");
    }


    /**
     * 获取配置文件
     */
    public String getProfile() {

        // Raw profile JSON as the server sent it, or "" before server init succeeds.
        if (mUserProfile == null) {
            return "";
        }

        return mUserProfile.getOriginString();
    }

    /**
     * 获取用户协议地址
     *
     * @return 用户协议地址
     */
    public String GetUserAgreement() {

        if (mUserProfile == null) {
            // Before server init, a default profile supplies the agreement URL; the privacy URL
            // below follows the same rule.
            return new MirotroUserProfile().getProtocolUrl();
        }

        return mUserProfile.getProtocolUrl();
    }


    /**
     * 返回隐私协议地址
     */
    public String GetPrivacyAgreement() {
        return mUserProfile == null ? new MirotroUserProfile().getPrivacyUrl() : mUserProfile.getPrivacyUrl();
    }

    /**
     * 初始化 SP
     */
    public void InitSP(Activity context) {
        // The SharedPreferences store is named after the SDK engine name, and every SPGetString
        // and SPSetString in this class uses it.
        MirotroUserTools.InitSharedPreferences(context, FlutterManager.getInstance().getSdkEngineName());
    }

    /**
     * 判断是否已经允许协议
     */
    public boolean HasAgreement() {
        // Agreement counts as given only when the stored value is exactly "1".
        String result = MirotroUserTools.SPGetString("keyXinyueisAgreement");
        return result.equals("1");

    }

    /**
     * 设置协议位为允许
     */
    public void SetAgreement() {
        MirotroUserTools.SPSetString("keyXinyueisAgreement", "1");
    }

    // 推送manager是否初始化
    private boolean pushInit = false;

    /**
     * 渠道活动生命周期
     */
    public void onCreate(Activity activity) {

        Log.d(TAG, "onCreate:");

        // Push setup is tried on each onCreate until it succeeds once; a failure is logged and
        // retried on the next onCreate.
        if (!pushInit) {
            try {
                Log.d(TAG, "onCreate: push init2");
                PushManager.getInstance().init(activity, tokenListener);
                pushInit = true;
            } catch (Exception e) {
                Log.e(TAG, "push error :" + e.toString());
            }
        }


        // Proxies exist only after server init, so earlier lifecycle events reach the ball and
        // push code only.
        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onCreate(activity);
        }
    }

    public void onStart(Activity activity) {

        Log.d(TAG, "onStart: ");

        // 检查悬浮球
        FloatingBall.getInstance().ActivityOnCreate(activity);
        // 更新当前上下文
        MirotroLogic.getInstance().setContext(activity);

        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onStart(activity);
        }
    }

    public void onRestart(Activity activity) {

        Log.d(TAG, "onRestart: ");

        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onRestart(activity);
        }
    }

    /**
     * Pause, resume, stop and restart are passed to every proxy unchanged, in map order.
     */
    public void onPause(Activity activity) {

        Log.d(TAG, "onPause: ");

        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onPause(activity);
        }
    }

    public void onResume(Activity activity) {

        Log.d(TAG, "onResume: ");

        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onResume(activity);
        }
    }

    public void onStop(Activity activity) {

        Log.d(TAG, "onStop: ");

        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onStop(activity);
        }
    }

    public void onDestroy(Activity activity) {

        Log.d(TAG, "onDestroy: ");

        // 检查悬浮球
        FloatingBall.getInstance().ActivityOnDestroy(activity);

        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onDestroy(activity);
        }
    }

    public void onNewIntent(Intent intent) {

        Log.d(TAG, "onNewIntent: ");

        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onNewIntent(intent);
        }
    }

    /**
     * Every proxy receives every activity result; none is consumed or filtered here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult: ");

        if (mLoginChannelMap == null) {
            return;
        }
        for (MirotroLoginProxy login : mLoginChannelMap.values()) {
            login.onActivityResult(activity, requestCode, resultCode, data);
        }
    }


    public String GetCurrentLoginChannel() {

        // The in-memory value is used only if it is longer than 3 characters; for example "abc"
        // triggers a reload from SharedPreferences, and an empty stored value falls back to
        // CHANNEL_GOOGLE.
        if (!mCurrentLoginChannel.isEmpty() && mCurrentLoginChannel.length() > 3) {
            return mCurrentLoginChannel;
        }

        try {
            mCurrentLoginChannel = MirotroUserTools.SPGetString(UserConstants.Storage.CURRENT_LOGIN_CHANNEL_KEY);
        } catch (Exception ignore) {

        }


        if (mCurrentLoginChannel.isEmpty()) {
            mCurrentLoginChannel = MirotroUser.CHANNEL_GOOGLE;
        }
        return mCurrentLoginChannel;
    }

    //----------------------------- Dialog 相关代码  ------------------------------//

    /**
     * 获取sdk的版本号
     *
     * @return sdk版本号
     */
    public String GetVersion() {
        // The dialogs show this as the current version.
        return GetBuildVersion();
    }

    /**
     * 获取编译版本号
     *
     * @return sdk版本号
     */
    public String GetBuildVersion() {
        // A fixed literal compiled into the class.
        return "3.5.0";
    }

    // 网络类型常量
    public static final String NETWORK_TYPE_WIFI = "WIFI";
    /**
     * Returned by getNetworkType for cellular transport.
     */
    public static final String NETWORK_TYPE_MOBILE = "MOBILE";
    /**
     * Returned when there is no activity, no capabilities, or a transport that is neither Wi-Fi
     * nor cellular.
     */
    public static final String NETWORK_TYPE_NONE = "NONE";


    /**
     * 显示更新提示对话框
     *
     * @param activity      上下文
     * @param currentVersion 当前版本
     * @param newVersion   新版本
     * @param content      内容
     * @param listener     回调
     */
    public void showUpdateDialog(Activity activity, String currentVersion, String newVersion,
            String content, UpdateDialog.OnUpdateListener listener) {
        // With no activity, or one that is finishing, nothing is shown and the listener is never
        // called, so the update flow does not continue.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The fragment form is used only when the flag is set and the activity is a
        // FragmentActivity; otherwise a plain dialog is used.
        if (useFragmentForUpdateDialog && activity instanceof FragmentActivity) {
            // 使用 fragment 显示
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            UpdateDialogFragment dialogFragment = UpdateDialogFragment.newInstance(currentVersion, newVersion, content, listener);
            dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "mirotro_update_dialog");
        } else {
            // 使用原有方式显示
            UpdateDialog dialog = new UpdateDialog(activity, currentVersion, newVersion, content, listener);
            dialog.show();
        }
    }


    /**
     * 显示下载进度对话框
     *
     * @param activity 上下文
     */
    public void showDownloadDialog(Activity activity) {
        // Shows the dialog with fixed literal texts, a fixed progress value and an empty listener.
        showDownloadDialog(activity, "statusText", "downloadSize", "speedText", "version", "release", 66, new DownloadDialog.OnProgressListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * 显示下载进度对话框
     *
     * @param activity       上下文
     * @param statusText     状态文本
     * @param downloadSize   下载大小
     * @param speedText      速度文本
     * @param version        版本号
     * @param resVersion     资源版本号
     * @param progress       进度
     * @param progressListener 回调
     */
    public void showDownloadDialog(Activity activity, String statusText, String downloadSize, String speedText,
                                   String version, String resVersion, int progress,
                                   DownloadDialog.OnProgressListener progressListener) {
        // Same display rules as showUpdateDialog, using DownloadDialogFragment on the fragment
        // path.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (useFragmentForUpdateDialog && activity instanceof FragmentActivity) {
            // 使用 fragment 显示
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            DownloadDialogFragment dialogFragment = DownloadDialogFragment.newInstance(statusText, downloadSize, speedText, version, resVersion, progress, progressListener);
            dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "mirotro_download_dialog");
        } else {
            // 使用原有方式显示
            DownloadDialog dialog = new DownloadDialog(activity, statusText, downloadSize, speedText, version, resVersion, progress, progressListener);
            dialog.show();
        }
    }

    /**
     * 设置是否使用 fragment 显示更新 dialog
     * @param use 是否使用 fragment
     */
    public void setUseFragmentForUpdateDialog(boolean use) {
        // Changes how later dialogs are shown; init overwrites it from the config.
        this.useFragmentForUpdateDialog = use;
    }

    /**
     * 获取当前网络类型
     *
     * @return 网络类型 WIFI, MOBILE, NONE
     */
    public String getNetworkType() {
        // Wi-Fi is checked before cellular, so a network with both counts as WIFI; other
        // transports such as Ethernet count as NONE, which makes the update flows ask before
        // downloading.
        Activity context = getContext();
        if (context == null) {
            return NETWORK_TYPE_NONE;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

        if (capabilities == null) {
            return NETWORK_TYPE_NONE;
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NETWORK_TYPE_WIFI;
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NETWORK_TYPE_MOBILE;
        }

        return NETWORK_TYPE_NONE;
    }

    /**
     * 检查存储空间是否足够
     *
     * @param bytes 需要的字节数
     * @return 是否足够
     */
    public boolean isStorageAvailable(long bytes) {
        // Compares the free bytes on the volume holding the app's files directory; an exactly
        // equal amount counts as enough.
        StatFs stat = new StatFs(getContext().getFilesDir().getAbsolutePath());
        long availableBytes = stat.getAvailableBytes();
        return availableBytes >= bytes;
    }

}
