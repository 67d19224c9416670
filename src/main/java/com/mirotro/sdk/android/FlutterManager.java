/*
 * Builds one shared FlutterEngineGroup on first use, optionally through a custom JNI factory that
 * loads the libapp path reported by ResourceManager. From that group it starts up to three named
 * engines (SDK, payment, xinyoushe), each at a Dart entrypoint chosen from MirotroLogic's config
 * and cached in FlutterEngineCache under its name. Each engine then gets a MethodChannel whose
 * handler the caller supplies, so an init*Engine call must come before the matching init*Channel
 * call. The activity set in MirotroLogic must be present before any engine is created or
 * callFlutter is used, because both read it.
 */
package com.mirotro.sdk.android;

import android.app.Activity;
import android.util.Log;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;
import com.mirotro.sdk.android.resource.ResourceManager;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

// 管理Flutter引擎和MethodChannel
public class FlutterManager {
    /**
     * Name of the MethodChannel opened on the SDK engine, distinct from the engine's cache key
     * below.
     */
    protected final String sdkChannelName = "com.mirotro.sdk.channel";
    protected FlutterEngineGroup mEngines;

    protected final String payEngineName = "com.mirotro.sdk.pay.flutter.engine";
    protected FlutterEngine payEngine;
    protected MethodChannel payChannel;
    protected final String payChannelName = "com.mirotro.sdk.channel.payment";
    
    protected final String xinyousheChannelName = "com.xinyoushe.sdk.channel";
    protected FlutterEngine xinyousheEngine;
    protected MethodChannel xinyousheChannel;
    protected final String sdkEngineName = "com.mirotro.sdk.flutter.engine";
    protected FlutterEngine sdkEngine;
    protected MethodChannel sdkChannel;
    protected final String xinyousheEngineName = "com.xinyoushe.sdk.flutter.engine";

    // 私有化构造函数
    private FlutterManager() {
    }

    // 静态单例
    private static class FlutterManagerHolder {
        private static final FlutterManager INSTANCE = new FlutterManager();
    }

    // 公共访问点
    public static FlutterManager getInstance() {
        return FlutterManager.FlutterManagerHolder.INSTANCE;
    }

    public String getSdkEngineName() {
        return sdkEngineName;
    }
    public String getXinyousheEngineName() {
        return xinyousheEngineName;
    }
    public String getPayEngineName() {
        return payEngineName;
    }

    /**
     * The group is created once; the first caller's activity sets ResourceManager's context, and
     * later calls return the same group whatever activity they pass. A null or empty libapp path,
     * or a loadEngines call that leaves mEngines null, both fall back to a default
     * FlutterEngineGroup.
     */
    protected FlutterEngineGroup getEngines(Activity activity) {
        if (mEngines == null) {
            ResourceManager.getInstance().setContext(activity.getApplicationContext());
            
            // 检查是否有可用的libapp路径
            String libAppPath = ResourceManager.getInstance().getLibAppPath();
            
            if (libAppPath == null || libAppPath.isEmpty()) {
                // 没有libapp路径时使用默认引擎组
                mEngines = new FlutterEngineGroup(activity);
                Log.d("flutterManager", "getEngines: 默认工厂");
            } else {
                // 使用指定的libapp路径加载
                loadEngines(activity, ResourceManager.getInstance().getLibAppPath());
                
                // 加载失败，使用默认引擎
                if (mEngines == null) {
                    mEngines = new FlutterEngineGroup(activity);
                }
            }
        }
        return mEngines;
    }
    
    /**
     * Installs a FlutterInjector whose JNI factory is XYFlutterJNI.CustomFactory for the given
     * path, then builds the group with it. Any Exception or Error is only logged, so on a first
     * call mEngines stays null and getEngines falls back to the default group.
     */
    private void loadEngines(Activity activity, String libAppPath) {
        try {
            // 设置自定义FlutterJNI工厂
            FlutterInjector.setInstance(
                new FlutterInjector.Builder()
                    .setFlutterJNIFactory(new XYFlutterJNI.CustomFactory(libAppPath))
                    .build()
            );
            
            mEngines = new FlutterEngineGroup(activity);
            Log.d("flutterManager", "Flutter 引擎初始化成功");
        } catch (UnsatisfiedLinkError e) {
            // 处理动态库加载失败的错误
            Log.e("flutterManager", "Flutter 引擎初始化失败 - 动态库加载错误: " + e.getMessage());
        } catch (Exception e) {
            // 处理其他异常
            Log.e("flutterManager", "Flutter 引擎初始化失败: " + e.getMessage());
        } catch (Error e) {
            // 捕获其他严重错误（包括 LinkageError 的其他子类）
            Log.e("flutterManager", "Flutter 引擎初始化失败 - 严重错误: " + e.getMessage());
        }
    }
    
    private void loadArm64Engines(Activity activity) {
        loadEngines(activity, ResourceManager.getInstance().getArm64LibAppPath());
    }
    
    private void loadArmv7Engines(Activity activity) {
        loadEngines(activity, ResourceManager.getInstance().getArmv7LibAppPath());
    }

    // 创建 Flutter 引擎
    protected FlutterEngine createFlutterEngine(Activity activity, String entrypoint, String engineName) {
        // Java evaluates getEngines(activity) before the entrypoint arguments, so any custom
        // injector installed by loadEngines is already active when flutterLoader() supplies the
        // app bundle path.
        FlutterEngine engine = getEngines(activity).createAndRunEngine(activity, new DartExecutor.DartEntrypoint(
                FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                entrypoint));
        // Putting under an existing name replaces the engine previously cached there.
        FlutterEngineCache.getInstance().put(engineName, engine);
        return engine;
    }

    // 创建 MethodChannel
    protected MethodChannel createFlutterChannel(FlutterEngine engine, String channelName, MethodChannel.MethodCallHandler handler) {
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        MethodChannel channel = new MethodChannel(messenger, channelName);
        channel.setMethodCallHandler(handler);
        return channel;
    }

    private Activity getContext() {
        return MirotroLogic.getInstance().getContext();
    }
    
    private String getSDKEntryName() {
        // Example: env os with channel "huawei" gives runMirotroSDKOSHuawei, env os with any other
        // channel gives runMirotroSDKOS, and env dev gives runMirotroSDK. MirotroConfig must be
        // set, and in the two overseas environments its channel must be non-null because equals is
        // called on it.
        if (MirotroLogic.getInstance().MirotroConfig.env == MirotroUserConfig.osBeta || MirotroLogic.getInstance().MirotroConfig.env == MirotroUserConfig.os) {
            if(MirotroLogic.getInstance().MirotroConfig.channel.equals("huawei")) {
                return "runMirotroSDKOSHuawei";
            } else {
                return "runMirotroSDKOS";
            }
        } else {
            return "runMirotroSDK";
        }
    }
    /**
     * Reads the activity from MirotroLogic, so setContext must have been called beforehand.
     */
    public void initSDKEngine() {
        sdkEngine = createFlutterEngine(
            getContext(),
            getSDKEntryName(),
            sdkEngineName
        );
        FlutterEngineCache.getInstance().put(sdkEngineName, sdkEngine);
    }
    /**
     * Builds on whatever sdkEngine holds, so initSDKEngine must have run first.
     */
    public void initSDKChannel(MethodChannel.MethodCallHandler handler) {
            sdkChannel = createFlutterChannel(
                sdkEngine,
                sdkChannelName,
                handler
        );
    }
    public MethodChannel getSdkChannel() {
        return sdkChannel;
    }

    private String getPayEntryName() {
        // Example: env osBeta or os gives runPaySDKOS; every other env gives runPaySDK.
        if (MirotroLogic.getInstance().MirotroConfig.env == MirotroUserConfig.osBeta || MirotroLogic.getInstance().MirotroConfig.env == MirotroUserConfig.os) {
            return "runPaySDKOS";
        }
        return "runPaySDK";
    }
    public void initPayEngine() {
        payEngine = createFlutterEngine(
            getContext(),
            getPayEntryName(),
            payEngineName
        );
        FlutterEngineCache.getInstance().put(payEngineName, payEngine);
    }
    public void initPayChannel(MethodChannel.MethodCallHandler handler) {
        payChannel = createFlutterChannel(
            payEngine,
            payChannelName,
            handler
        );
    }

    public MethodChannel getPayChannel() {
        return payChannel;
    }

    private String getXinyousheEntryName() {
        return "runXinyoushe";
    }
    
    public void initXinyousheEngine() {
        xinyousheEngine = createFlutterEngine(
            getContext(),
            getXinyousheEntryName(),
            xinyousheEngineName
        );
        FlutterEngineCache.getInstance().put(xinyousheEngineName, xinyousheEngine);
    }

    public void initXinyousheChannel(MethodChannel.MethodCallHandler handler) {
        // Without a prior initXinyousheEngine nothing is created, and getXinyousheChannel keeps
        // returning its previous value (null if never set).
        if (xinyousheEngine == null) return;
        xinyousheChannel = createFlutterChannel(
            xinyousheEngine,
            xinyousheChannelName,
            handler
        );
    }

    public MethodChannel getXinyousheChannel() {
        return xinyousheChannel;
    }



    public void callFlutter(MethodChannel channel, String method, Object arguments, MethodChannel.Result result) {
        Activity context = getContext();
        // Flutter requires MethodChannel calls on the platform main thread, so the call is posted
        // there; result receives Dart's reply, error or notImplemented.
        context.runOnUiThread(() -> {
            channel.invokeMethod(method, arguments, result);
        });
    }

    public void callFlutter(MethodChannel channel, String method, Object arguments) {
        Activity context = getContext();
        // Same posting as above, but no reply is delivered back to the caller.
        context.runOnUiThread(() -> {
            channel.invokeMethod(method, arguments);
        });
    }

}
