/*
 * Runs in-app payment for the SDK: it picks a payment channel at init, loads the product list from
 * the Flutter side and intersects it with the channel's own list, then runs each purchase as a
 * chain of Flutter calls (create order, check or cancel unfinished orders, verify) around the
 * channel's buy step. One status field gates every entry point. Init leaves it at PAY_INITIALIZING
 * until the channel's init callback sets PAY_AVAILABLE, and Buy only proceeds from PAY_AVAILABLE.
 * Channel callbacks arrive on mChannelListener and are re-posted to the activity's UI thread.
 * Results go out through doBuyResult, which cancels the timeout, clears currentParam and sets
 * status back to PAY_AVAILABLE. Order ids and ext are written to a local database when an order is
 * created, so the channel result can recover ext later.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayConfig;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayFactory;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayListener;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayProxy;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;

import io.flutter.plugin.common.MethodChannel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付相关方法
 */
public class MirotroPayLogic {
    /**
     * Timeout for one purchase: 2 * 60 * 1000 = 120000 ms. startPayTimeoutTimer schedules the
     * timeout task this far ahead.
     */
    private static final long PAY_TIMEOUT_DURATION =  2 * 60 * 1000;

    /**
     * Method names passed to callFlutter on the SDK channel. The reply to each one arrives in a
     * MethodChannel.Result handler defined beside the call.
     */
    protected static final String nativeCallFlutterMethodGetProductList     = "pay_nativeCallFlutterMethodGetProductList";
    protected static final String nativeCallFlutterMethodOrderCancel        = "pay_nativeCallFlutterMethodOrderCancel";
    protected static final String nativeCallFlutterMethodOrderCheck         = "pay_nativeCallFlutterMethodOrderCheck";
    protected static final String nativeCallFlutterMethodOrderCreate        = "pay_nativeCallFlutterMethodOrderCreate";
    protected static final String nativeCallFlutterMethodOrderVerify        = "pay_nativeCallFlutterMethodOrderVerify";

    protected static final String prefix   = "pay_";

    static private String TAG = "[MirotroPay]";
    /**
     * Name of the private SharedPreferences file opened in Init and used by setValueWithKey and
     * getValueFromKey.
     */
    static protected String MirotroSharedPreferencesName = "MirotroSharedPreferencesName";
    /**
     * Built from the user-center profile JSON in Init. The keys of its channel config map are only
     * logged here.
     */
    protected MirotroPayProfile mPayProfile;
    /**
     * Created lazily by getInstance. The class holds all payment state, so callers share this one
     * object.
     */
    private static MirotroPayLogic mInstance;
    private MirotroPayV2Listener mListener;
    /**
     * Active channel proxy. It stays null until an init*Channel method creates it, and
     * doInitCallback sets it back to null when channel init fails. Many methods call getName on
     * it, so they depend on a successful Init.
     */
    private MirotroPayProxy mCurrentProxy;
    /**
     * Current step of the payment state machine. Every gate in Init, GetProductList, Buy,
     * doCancelOrder and the timeout task reads it.
     */
    private int status = MirotroPayLogicStatus.PAY_UNINITIALIZED;
    /**
     * Cached products. A refresh replaces the list object instead of clearing it, and after
     * channel intersection it holds only products the channel also returned. Buy checks purchases
     * against it.
     */
    private List<MirotroPayV2Product> mProductList = new ArrayList<>();
    /**
     * Time of the last backend product fetch, in milliseconds. Starting at 0 makes the first call
     * always count as stale.
     */
    private long mGetProductTime = 0;
    /**
     * Parameters of the purchase in progress. Buy sets it and doBuyResult clears it. getExt and
     * the order-creation steps read it.
     */
    private MirotroPayV2BuyParam currentParam;
    
    // 支付超时管理
    private Handler mPayTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending timeout task, or null when no timer is armed. cancelPayTimeoutTimer relies on this
     * to remove it.
     */
    private Runnable mPayTimeoutRunnable = null;
    /**
     * Stays null until Init reaches its preferences step. The key/value accessors need Init to
     * have run that far.
     */
    protected SharedPreferences mSharedPreferences = null;

    // SDK 状态
    @Retention(RetentionPolicy.SOURCE)
    private @interface MirotroPayLogicStatus{
        /**
         * Transitions: UNINITIALIZED goes to INITIALIZING in Init, then to AVAILABLE or back to
         * UNINITIALIZED in doInitCallback. A purchase moves AVAILABLE to CREATE_ORDER (Buy), to
         * CHANNEL_START (order created), to CHANNEL_CALLBACK (channel buyCallback), and back to
         * AVAILABLE in doBuyResult or on timeout.
         */
        int PAY_UNINITIALIZED = -1;     // 尚未初始化
        int PAY_AVAILABLE = 0;          // 可支付状态
        int PAY_CREATE_ORDER = 1;       // 正在后端创建订单
        int PAY_CHANNEL_START = 2;      // 拉起三方支付
        int PAY_CHANNEL_CALLBACK = 3;   // 三方支付回调
        int PAY_INITIALIZING = 4;       // 支付渠道初始化中
    }

    /**
     * 获取单例
     */
    public static MirotroPayLogic getInstance(){
        if(mInstance == null){
            mInstance = new MirotroPayLogic();
        }
        return mInstance;
    }

    // MARK: Method

    /**
     * 获取当前支付参数
     * @return 当前支付参数
     */
    public MirotroPayV2BuyParam getCurrentParam() {
        return currentParam;
    }

    /**
     * 向 flutter 发送通知
     * @param methodName 方法名称
     * @param callback  返回结果回调
     */
    protected void callFlutter(String methodName, Object params, MethodChannel.Result callback){
        // Forwards to FlutterManager on its SDK channel. Exactly one of success, error or
        // notImplemented on the callback carries the reply.
        FlutterManager.getInstance().callFlutter(FlutterManager.getInstance().getSdkChannel(), methodName, params, callback);
    }

    /**
     * 支付初始化
     * @param listener 支付回调
     */
    public void Init(MirotroPayV2Listener listener){
        MirotroLog.logD("支付初始化 - 开始");
        // A repeat call, while init is running or after it has finished, reports success through
        // the already stored listener and ignores the new listener argument.
        if(status == MirotroPayLogicStatus.PAY_INITIALIZING){
            mListener.InitCallback(MirotroPayV2.MirotroPayStatusSuccess, "支付渠道初始化中");
            return;
        }
        if(status != MirotroPayLogicStatus.PAY_UNINITIALIZED){
            mListener.InitCallback(MirotroPayV2.MirotroPayStatusSuccess, "已经初始化。");
            return;
        }

        // The status changes before any slow work, so a re-entrant Init during setup takes the
        // early return above.
        status = MirotroPayLogicStatus.PAY_INITIALIZING;
        // A null listener keeps whatever listener was stored before.
        if(listener != null){
            mListener = listener;
        }

        // The activity comes from MirotroLogic. Without it, status rolls back to UNINITIALIZED so
        // Init can be called again later.
        if(getContext() == null){
            status = MirotroPayLogicStatus.PAY_UNINITIALIZED;
            mListener.InitCallback(MirotroPayV2.MirotroPayStatusError, "请先初始化用户中心");
            return;
        }

        String profileJson = UserManager.getInstance().getProfile();
        MirotroLog.logD("支付初始化 - 读取配置");
        MirotroLog.logD("支付初始化，profile = " + profileJson);
        mPayProfile = new MirotroPayProfile(profileJson);

        MirotroLog.logD("支付初始化 - 数据库");
        // 初始化数据库
        MirotroPaySQLTools.getInstance(getContext());
        // Getting both connections here opens the payment database at init rather than at the
        // first order insert.
        MirotroPaySQLTools.getInstance(getContext()).getReadDBLink();
        MirotroPaySQLTools.getInstance(getContext()).getWriteDBLink();

        MirotroLog.logD("支付初始化 - 缓存商品列表");

        // 创建保存商品的列表
        mProductList = new ArrayList<>();

        MirotroLog.logD("支付初始化 - 数据持久化");
        // Uses the same MirotroLogic activity that getContext returns, already checked non-null
        // above.
        mSharedPreferences = MirotroLogic.getInstance().getContext().getSharedPreferences(MirotroSharedPreferencesName, Context.MODE_PRIVATE);

        MirotroLog.logD("支付初始化 - 尝试加载支付渠道");
        MirotroLog.logD("支付初始化 - 支付渠道 " + mPayProfile.getChannelConfigMap().keySet());

        // 安全地初始化支付渠道
        try {
            // The channel is chosen by which class can be loaded. The Mirotro class wins over
            // Google when both are present, and Huawei is not probed here.
            boolean mirotroAvailable = isClassAvailable("com.mirotro.sdk.pay.mirotro.MirotroPayMirotro");
            boolean googleAvailable = isClassAvailable("com.mirotro.sdk.pay.google.MirotroPayGoogle");
            
            MirotroLog.logD("支付初始化 - 心悦支付类可用: " + mirotroAvailable);
            MirotroLog.logD("支付初始化 - Google 支付类可用: " + googleAvailable);
            
            // Channel init finishes asynchronously. Status stays INITIALIZING until
            // mChannelListener.initCallback leads to doInitCallback, which sets the final status
            // and calls the listener's InitCallback.
            if (mirotroAvailable) {
                MirotroPayStatistics.StatisticsPayInit(MirotroPayV2.CHANNEL_MIROTRO, MirotroPayStatistics.PayInitStatusStart);
                MirotroLog.logD("支付初始化 - 尝试 启动 心悦 支付");
                this.initMirotroChannel();
                MirotroLog.logD("支付初始化 - 启动 心悦 支付");
            } else if (googleAvailable) {
                MirotroPayStatistics.StatisticsPayInit(MirotroPayV2.CHANNEL_GOOGLE, MirotroPayStatistics.PayInitStatusStart);
                MirotroLog.logD("支付初始化 - 尝试 启动 Google 支付");
                this.initGoogleChannel();
                MirotroLog.logD("支付初始化 - 启动 Google 支付");
            } else {
                MirotroLog.logD("支付初始化 - 未找到可用的支付渠道类");
                Log.e(TAG, "支付初始化 - 未找到可用的支付渠道类");
                status = MirotroPayLogicStatus.PAY_UNINITIALIZED;
                mListener.InitCallback(MirotroPayV2.MirotroPayStatusError, "未找到可用的支付渠道");
            }
        } catch (Exception e) {
            // Any exception while setting up the channel returns status to UNINITIALIZED, so Init
            // can be retried.
            Log.e(TAG, "Init: " + e.getMessage() );
            MirotroLog.logD("支付初始化 - 发生错误！ " + e.getMessage());
            status = MirotroPayLogicStatus.PAY_UNINITIALIZED;
            mListener.InitCallback(MirotroPayV2.MirotroPayStatusError, "支付初始化 - 发生错误！ " + e.getMessage());
        }
    }

    /**
     * Replaces mCurrentProxy under the instance lock. It returns early when the current proxy
     * already reports the Mirotro channel name.
     */
    private void initMirotroChannel(){
        Log.d(TAG, "初始化心悦支付渠道！");
        synchronized (this){
            if(mCurrentProxy != null && mCurrentProxy.getName() == MirotroPayV2.CHANNEL_MIROTRO){
                Log.d(TAG, "心悦支付渠道已经初始化 CHANNEL_MIROTRO");
                return;
            }
            // The proxy is built from the class name probed in Init, the channel constant and a
            // label. Its Init reports back through mChannelListener.
            this.mCurrentProxy = new MirotroPayFactory("MirotroPayMirotro", MirotroPayV2.CHANNEL_MIROTRO, "Mirotro");
            this.mCurrentProxy.Init(getContext(), new MirotroPayConfig(), this.mChannelListener);
        }
    }

    /**
     * Google counterpart of initMirotroChannel, with the same early return and the same listener
     * wiring.
     */
    private void initGoogleChannel(){
        synchronized (this){
            if (mCurrentProxy != null && mCurrentProxy.getName() == MirotroPayV2.CHANNEL_GOOGLE){
                Log.d(TAG, "心悦支付渠道已经初始化 CHANNEL_GOOGLE");
                return;
            }
            this.mCurrentProxy = new MirotroPayFactory("MirotroPayGoogle", MirotroPayV2.CHANNEL_GOOGLE, "Google");
            this.mCurrentProxy.Init(getContext(), new MirotroPayConfig(), mChannelListener);
        }
    }

    /**
     * 安全地检查类是否可用
     */
    private boolean isClassAvailable(String className) {
        // Class.forName also initializes the class. Only ClassNotFoundException maps to false;
        // other throwables propagate to the caller.
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Huawei counterpart of the channel setup methods. It uses the same lock, early-return check
     * and listener.
     */
    private void initHuaweiChannel(){
        synchronized (this){

            if(mCurrentProxy != null && mCurrentProxy.getName() == MirotroPayV2.CHANNEL_HUAWEI){
                Log.d(TAG, "心悦支付渠道已经初始化 CHANNEL_HUAWEI");
                return;
            }
            this.mCurrentProxy = new MirotroPayFactory("MirotroPayHuawei", MirotroPayV2.CHANNEL_HUAWEI, "Huawei");
            this.mCurrentProxy.Init(getContext(), new MirotroPayConfig(), mChannelListener);
        }
    }

    /**
     * Receives results from the channel proxy. Each method except consumeCallback posts its
     * handling to the activity's UI thread, so the do* handlers and the listener calls run there.
     */
    protected MirotroPayListener mChannelListener = new MirotroPayListener() {
        @Override
        public void initCallback(String channel, int error, String message) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道支付初始化回调 ： channel = " + channel);
            MirotroLog.logD("渠道支付初始化回调 ： code = " + error);
            MirotroLog.logD("渠道支付初始化回调 ： json = " + message);
            MirotroLog.logSeparator();
			// Final init status and the listener notification are decided in doInitCallback.
			getContext().runOnUiThread(() -> doInitCallback(channel, error, message));
        }

        /**
         * 获取商品列表
         * @param channel 渠道名
         * @param code code
         * @param json json
         */
        @Override
        public void getProductListCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道支付获取商品列表 ： channel = " + channel);
            MirotroLog.logD("渠道支付获取商品列表 ： code = " + code);
            MirotroLog.logD("渠道支付获取商品列表 ： json = " + json);
            MirotroLog.logSeparator();
			// This is the second stage of GetProductList. It starts only after
			// getChannelProductList has sent the channel ids.
			getContext().runOnUiThread(() -> doGetProductList(channel, code, json));

        }

        /**
         * 支付回调
         * @param channel 渠道名
         * @param code code
         * @param json json
         */
        @Override
        public void buyCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道支付回调 ： channel = " + channel);
            MirotroLog.logD("渠道支付回调 ： code = " + code);
            MirotroLog.logD("渠道支付回调 ： json = " + json);
            MirotroLog.logSeparator();
            // Set before the hop to the UI thread. That way a timeout task running meanwhile sees
            // CHANNEL_CALLBACK, which it does not reset.
            status = MirotroPayLogicStatus.PAY_CHANNEL_CALLBACK;
			getContext().runOnUiThread(() -> doChannelBuyResult(channel, code, json));
        }

        /**
         * 消费订单回调
         * @param channel 渠道名
         * @param code code
         * @param json json
         */
        @Override
        public void consumeCallback(String channel, int code, String json) {
            // Consume results are only logged. The buy result has already been reported through
            // the verify path.
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道支付消耗订单回调 ： channel = " + channel);
            MirotroLog.logD("渠道支付消耗订单回调 ： code = " + code);
            MirotroLog.logD("渠道支付消耗订单回调 ： json = " + json);
            MirotroLog.logSeparator();
        }
    };

    // 获取商品列表 请确保初始化成功后调用
    public void GetProductList(){
        // Two stages: the backend list arrives through Flutter, then the channel list arrives
        // through mChannelListener. Callers hear back only once, from one of the stages.
        MirotroLog.logD("获取商品列表开始！");
        // Only the uninitialized state is rejected here. Other states, including a purchase in
        // progress, go on to fetch or return the cache.
        if(status == MirotroPayLogicStatus.PAY_UNINITIALIZED){
            mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusError, "SDK 尚未初始化", new ArrayList<>());
			return;
        }
        // 统计
        MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListStart, 0 , "");

        // 获取当前时间
        long time = System.currentTimeMillis();

        // 距离上次获取不超过 10 分钟
        if(time - mGetProductTime < 10 * 60 * 1000) {
            // 判断长度
            if(mProductList != null && mProductList.size() > 0) {
                // Cache hit needs both a fetch under 10 minutes ago (600000 ms) and a non-empty
                // list. For example, last fetch at 1,000,000 and now 1,500,000 gives 500,000 <
                // 600,000, so the cache is returned. An empty cache always refetches.
                MirotroLog.logD("返回缓存商品列表");
				// Posted rather than called directly, so cached and fresh results both reach the
				// listener asynchronously.
				getContext().runOnUiThread(() -> mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusSuccess, "获取商品列表成功", mProductList));
                return;
            }
        }
        // 清空商品列表（换新列表，已交给调用方的列表不变）
        mProductList = new ArrayList<>();
        // 记录获取时间
        mGetProductTime = time;
        // mGetProductTime was set before the request. A failed fetch still leaves the list empty,
        // so the next call refetches despite the recent timestamp.
        MirotroLog.logD("开始获取心悦后台配置商品列表");

		// Flutter platform channel calls are made from the main thread, hence the runOnUiThread
		// wrap.
		getContext().runOnUiThread(() -> callFlutter(nativeCallFlutterMethodGetProductList, "", new MethodChannel.Result(){
			@Override
			public void success(Object result) {
				// A null reply is treated like an empty one and reported as a data error.
				String json = "";
				if(result != null){
					json = result.toString();
				}
				MirotroLog.logD("获取心悦后台配置商品列表结束");

				if(json.isEmpty()){
					MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListMirotroFailure, 1, "获取商品列表数据错误!");
					mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusError, "获取商品列表数据错误!", new ArrayList<>());
				}else{
					try {
						JSONObject jsonObject = new JSONObject(json);
						// Expected shape is {code, msg, data:{list:[...]}}. getInt and getString
						// throw on missing keys, which falls into the JSONException branch.
						int code = jsonObject.getInt("code");
						String message = jsonObject.getString("msg");
						if (code == 0) {
							jsonObject = jsonObject.getJSONObject("data");
							// org.json's get returns JSONObject.NULL for a JSON null, and its
							// toString is "null". This check catches a null list before
							// getJSONArray would throw.
							String list = jsonObject.get("list").toString();
							if(list.equals("null")){
								MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListMirotroFailure, code, "商品列表为空");
								mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusListIsEmpty, "商品列表为空", new ArrayList<>());
								return;
							}
							JSONArray products = jsonObject.getJSONArray("list");
							if (products.length() == 0) {
								MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListMirotroFailure, code, "商品列表为空");
								mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusListIsEmpty, "商品列表为空", new ArrayList<>());
							} else {
								// Products are appended to the fresh mProductList created before
								// the request, in backend order.
								for (int i = 0; i < products.length(); i++){
									JSONObject product = products.getJSONObject(i);
									MirotroPayV2Product p = new MirotroPayV2Product();
									p.initWithJsonObject(product);
									mProductList.add(p);
								}
                                MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListMirotroSuccess, code, "成功");
								// No listener call on success here. The final answer comes from
								// doGetProductList once the channel replies.
								getChannelProductList();
							}
						} else {
							message = "服务器错误: " + message;
							MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListMirotroFailure, code, message);
							mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusServerError, message, new ArrayList<>());
						}
					} catch (JSONException e) {
						MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListMirotroFailure, 1, "处理 json 数据错误");
						mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusJsonError, "处理 json 数据错误", new ArrayList<>());
					}
				}
			}

			@Override
			public void error(String errorCode, String errorMessage, Object errorDetails) {
				// Any Flutter-side error is reported with the same not-initialized message,
				// whatever errorCode says.
				MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListMirotroFailure, 1, "请先初始化 SDK.");
				mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusError, "请先初始化 SDK.", new ArrayList<>());
			}

			@Override
			public void notImplemented() {
				MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListMirotroFailure, 1, "flutter 组件尚未加载");
				mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusError, "flutter 组件尚未加载", new ArrayList<>());
			}
		}));
    }

    /**
     * 获取渠道商品列表
     */
    private void getChannelProductList(){
        // Builds a JSON array of this channel's product ids from the cached backend list. Products
        // with an empty id for the channel are skipped, so three products where one lacks a Google
        // id send two ids.
        MirotroLog.logD("获取渠道商品列表，渠道 :" + mCurrentProxy.getName());

        JSONArray productArray = new JSONArray();

        for (MirotroPayV2Product product : mProductList){
            String productId = product.getChannelProductId(mCurrentProxy.getName());
            if(!productId.isEmpty()){
                productArray.put(productId);
            }
        }


        // 调用渠道获取商品列表
        // 统计
        MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListChannelStart, 0 , "");
        MirotroLog.logD("获取渠道商品列表，数据 :" + productArray.toString());
        // The channel replies asynchronously through mChannelListener.getProductListCallback.
        this.mCurrentProxy.GetProductList(productArray.toString());
    }

    /**
     * Runs entirely on the UI thread. Its status check and update are therefore ordered with the
     * channel callbacks, which are posted there too.
     */
    public void Buy(MirotroPayV2BuyParam param){
		getContext().runOnUiThread(() -> {
			// Any state other than AVAILABLE rejects, including another purchase in progress.
			if(status != MirotroPayLogicStatus.PAY_AVAILABLE){
				MirotroPayV2BuyResult result = new MirotroPayV2BuyResult();
				result.code = MirotroPayV2.MirotroPayStatusError;
				result.message = "有支付流程正在进行中，或者 SDK 尚未初始化";
				result.orderId = "";
				result.ext = param.ext;
				// Reported straight to the listener rather than through doBuyResult. The running
				// purchase's status, currentParam and timer stay untouched.
				mListener.BuyProductCallback(result);
				return;
			}

			// 统计
			MirotroPayStatistics.StatisticsPayStart(mCurrentProxy.getName(), param.mirotroProduct.mirotroProductId);

			// Marked busy before the timer starts, so the timeout task sees CREATE_ORDER if the
			// order step hangs.
			status = MirotroPayLogicStatus.PAY_CREATE_ORDER;

			// 保存参数
			this.currentParam = param;

			// 启动支付超时计时器
			startPayTimeoutTimer();

			// The Mirotro channel receives the whole buy param as JSON and handles the order
			// itself. Google and Huawei first go through backend order creation in createOrderId.
			switch (mCurrentProxy.getName()){
				case MirotroPayV2.CHANNEL_MIROTRO:
					this.mCurrentProxy.Buy(getContext(), param.toJsonString());
					break;
				case MirotroPayV2.CHANNEL_HUAWEI:
				case MirotroPayV2.CHANNEL_GOOGLE:
					MirotroPayV2Product product = param.mirotroProduct;
					boolean find = false;
					// The product must be in the cached list, matched by mirotroProductId. A
					// successful GetProductList must therefore come first, and after intersection
					// only products the channel also knows can be bought.
					for (MirotroPayV2Product temp : this.mProductList){
						if(product.mirotroProductId.equals(temp.mirotroProductId)){
							find = true;
							break;
						}
					}

					if(!find){
						// Goes through doBuyResult, which undoes the CREATE_ORDER status and the
						// timer set just above.
						doBuyResult(MirotroPayV2.MirotroPayStatusError, "购买的商品不存在");
						return;
					}

					createOrderId();
					break;
			}
		});
    }


    //MARK: 私有方法

    private Activity getContext(){
        // Activity held by MirotroLogic. It is null until the user center is set up, which Init
        // checks.
        return MirotroLogic.getInstance().getContext();
    }

    /**
     * 创建订单
     */
    private void createOrderId(){

		// Entered from Buy, from doCheckOutstandingOrders when no unfinished order exists, and
		// from doCancelOrder after a successful cancel. In every case it reads the stored
		// currentParam.
		MirotroPayV2BuyParam param = this.currentParam;

        if (param == null) {
            MirotroLog.logE("当前支付参数为空！");
            doBuyResult(MirotroPayV2.MirotroPayStatusError, "支付参数发生错误", "", "");
            return;
        }

        String productId = param.mirotroProduct.mirotroProductId;
        // Server channel name in lower case: the Google channel maps to "Google" and then
        // "google", while the Mirotro channel maps to "".
        String channel = this.getServerChannelName().toLowerCase();

		String ext = this.getExt();

		JSONObject createOrderJsonObject = new JSONObject();
        try {
            createOrderJsonObject.put("mirotroProductId", productId);
            createOrderJsonObject.put("channel", channel);
			createOrderJsonObject.put("ext", ext);
        } catch (JSONException e) {
            // 创建 JSON 对象错误
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单失败！");
            return;
        }
        // 请求创建订单
		callFlutter(nativeCallFlutterMethodOrderCreate, createOrderJsonObject.toString(), new MethodChannel.Result(){
			@Override
			public void success(Object result) {
				String orderJson = "";
				if (result != null) {
					orderJson = result.toString();
				}
				// An empty or null reply ends the purchase. Otherwise doCreateOrderResult parses
				// the backend code and data.
				if (orderJson.isEmpty()) {
					// 创建订单数据错误
					doBuyResult(MirotroPayV2.MirotroPayStatusError, "心悦 SDK 创建订单失败！");
				} else {
					doCreateOrderResult(orderJson);
				}
			}

			@Override
			public void error(String errorCode, String errorMessage, Object errorDetails) {
				// 创建订单错误
				doBuyResult(MirotroPayV2.MirotroPayStatusError, "心悦 SDK 创建订单失败！");
			}

			@Override
			public void notImplemented() {
				doBuyResult(MirotroPayV2.MirotroPayStatusError, "心悦 SDK 创建订单失败！");
			}
		});

    }

    /**
     * 检查未完成订单
     */
    private void checkOutstandingOrders(){

        // Asks the backend for unfinished orders on this channel. doCheckOutstandingOrders then
        // cancels them or creates the order, and retries this call on failure.
        String channel = this.getServerChannelName().toLowerCase();

		JSONObject checkOrderJsonObject = new JSONObject();
        try {
            checkOrderJsonObject.put("payChannel", channel);
        } catch (JSONException e) {
            // 创建 JSON 对象错误
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单 json 错误！");
            return;
        }
		callFlutter(nativeCallFlutterMethodOrderCheck, checkOrderJsonObject.toString(), new MethodChannel.Result(){
			@Override
			public void success(Object result) {
				String orderJson = "";
				if (result != null) {
					orderJson = result.toString();
				}
				doCheckOutstandingOrders(orderJson);
			}

			@Override
			public void error(String errorCode, String errorMessage, Object errorDetails) {
				// 创建订单错误
				doBuyResult(MirotroPayV2.MirotroPayStatusError, "心悦 SDK 创建订单失败！");
			}

			@Override
			public void notImplemented() {
				doBuyResult(MirotroPayV2.MirotroPayStatusError, "心悦 SDK 创建订单失败！");
			}
		});
    }

    /**
     * 取消订单
     */
    private void cancelOrder(String orderId, String message){

		// Sends an order id and reason to the backend. A success reply goes to doCancelOrder,
		// which may restart order creation.
		JSONObject cancelJsonObject = new JSONObject();
        try {
			cancelJsonObject.put("orderId", orderId);
            cancelJsonObject.put("message", message);
        } catch (JSONException e) {
            // 创建 JSON 对象错误
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单 json 错误！");
            return;
        }
		callFlutter(nativeCallFlutterMethodOrderCancel, cancelJsonObject.toString(), new MethodChannel.Result(){
			@Override
			public void success(Object result) {
				String orderJson = "";
				if (result != null) {
					orderJson = result.toString();
				}
				// Parsed by doCancelOrder, which decides from status whether to recreate the
				// order.
				doCancelOrder(orderJson);
			}

			@Override
			public void error(String errorCode, String errorMessage, Object errorDetails) {
				// 创建订单错误
				doBuyResult(6, "创建订单失败！");
			}

			@Override
			public void notImplemented() {

			}
		});
    }

    /**
     * 校验订单
     *
     * @param channel      支付渠道
     * @param purchaseData 支付数据
     */
    private void verifyOrder(String channel, String orderId, String purchaseData) {
        // Shorter form with an empty success message and ext taken from currentParam at call time.
        verifyOrder(channel, orderId, purchaseData, "", getExt());
    }

    /**
     * 校验订单，校验完成后返回支付结果
     *
     * @param channel      支付渠道
     * @param orderId      订单 ID
     * @param purchaseData 支付数据
     * @param message      支付成功时返回的消息
     * @param ext          扩展参数 透传
     */
    private void verifyOrder(String channel, String orderId, String purchaseData, String message, String ext) {
        MirotroLog.logD("校验订单 : payload = " + purchaseData);

        // 渠道名字映射
        String serverChannelName = getServerChannelName(channel);

        JSONObject verifyOrderJsonObject = new JSONObject();
        try {
            verifyOrderJsonObject.put("orderId", orderId);
            verifyOrderJsonObject.put("payChannel", serverChannelName.toLowerCase());
            verifyOrderJsonObject.put("payLoad", purchaseData);
        } catch (JSONException e) {
            // 创建 JSON 对象错误
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "校验订单 json 错误！", orderId, ext);
            return;
        }
        MirotroLog.logD("校验订单 : 请求参数 = " + verifyOrderJsonObject.toString());
		callFlutter(nativeCallFlutterMethodOrderVerify, verifyOrderJsonObject.toString(), new MethodChannel.Result(){
			@Override
			public void success(Object result) {
				String orderJson = "";
				if (result != null) {
					orderJson = result.toString();
				}
				// Both calls parse the same backend reply. Consumption is attempted first, then
				// the buy result is reported.
				doVerifyOrder(channel, purchaseData, orderJson);
				doVerifyBuyResult(orderId, message, ext, orderJson);
			}

			@Override
			public void error(String errorCode, String errorMessage, Object errorDetails) {
				doBuyResult(MirotroPayV2.MirotroPayStatusError, "订单校验失败！", orderId, ext);
			}

			@Override
			public void notImplemented() {
				doBuyResult(MirotroPayV2.MirotroPayStatusError, "订单校验失败！", orderId, ext);
			}
		});
    }

    /**
     * 根据订单校验结果返回支付结果
     */
    private void doVerifyBuyResult(String orderId, String message, String ext, String json) {
        // Backend code 0 reports success with the channel's message. Any other code reports a
        // server error using msg, or a default text when msg is absent.
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                doBuyResult(MirotroPayV2.MirotroPayStatusSuccess, message, orderId, ext);
            } else {
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError, jsonObject.optString("msg", "订单校验失败！"), orderId, ext);
            }
        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "订单校验 json 解析失败！", orderId, ext);
        }
    }

    // MARK: MethodChannel 回调

    private void doInitCallback(String channel, int code, String json){
        // The message comes from the channel JSON's "message" plus the channel name. If parsing
        // fails the message stays "", but status is still decided by code.
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            message = jsonObject.getString("message");
            message += "渠道： " + channel;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only code 0 makes the SDK payable. Any other code resets status so Init can run again
        // from the start.
        if(code == 0){
            status = MirotroPayLogicStatus.PAY_AVAILABLE;
        }else{
            status = MirotroPayLogicStatus.PAY_UNINITIALIZED;
            // 初始化失败的渠道不保留，再次初始化时重新创建
            mCurrentProxy = null;
        }

        // 统计
        MirotroPayStatistics.StatisticsPayInit(channel, code == 0 ? MirotroPayStatistics.PayInitStatusSuccess : MirotroPayStatistics.PayInitStatusFailure);
        // This is the deferred answer to the Init call, sent after status is already final.
        mListener.InitCallback(code, message);
    }

    /**
     * 处理渠道商品列表回调
     * @param channel
     * @param code
     * @param json
     */
    private void doGetProductList(String channel, int code, String json){
        MirotroLog.logD("处理渠道商品列表回调");

        MirotroLog.logD("渠道 : " + channel);

        // 统计
        MirotroPayStatistics.StatisticsPayGetProductList(channel, code == 0 ? MirotroPayStatistics.GetProductListChannelSuccess : MirotroPayStatistics.GetProductListChannelFailure, code , "");

        // The Mirotro channel returns the backend list unchanged. Google and Huawei intersect it
        // with the ids the channel confirmed.
        switch (channel){
            case MirotroPayV2.CHANNEL_MIROTRO:
                mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusSuccess, "获取商品列表成功", mProductList);
                // 统计
                MirotroPayStatistics.StatisticsPayGetProductList(channel, MirotroPayStatistics.GetProductListEnd, code , "");
                break;
            case MirotroPayV2.CHANNEL_GOOGLE:
            case MirotroPayV2.CHANNEL_HUAWEI:
                try {
                    // Expected channel shape is {message, data:[{productId,...}]}. A missing key
                    // sends this to the JSONException branch.
                    JSONObject jsonObject = new JSONObject(json);
                    String message = jsonObject.getString("message");
                    if(code != 0){
                        MirotroLog.logD("doGetProductList -- MirotroPayStatusChannelError");
                        mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusChannelError, message, new ArrayList<>());
                        // 统计
                        MirotroPayStatistics.StatisticsPayGetProductList(channel, MirotroPayStatistics.GetProductListEnd, code , "");
                        return;
                    }

                    MirotroLog.logD("与渠道商品取交集！");
                    // 取交集

                    JSONArray data = jsonObject.getJSONArray("data");

                    // New list for the intersection result, kept in backend order.
                    List<MirotroPayV2Product> list = new ArrayList<>();

                    // An empty channel list is reported as a channel error, and mProductList is
                    // left as the unintersected backend list.
                    if(data.length() == 0){
                        mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusChannelError, "渠道商品列表为空", new ArrayList<>());
                        // 统计
                        MirotroPayStatistics.StatisticsPayGetProductList(channel, MirotroPayStatistics.GetProductListEnd, code , "渠道商品列表为空");
                        return;
                    }

                    // 遍历商品
                    for (MirotroPayV2Product product : this.mProductList){
                        // 获取当前渠道 id
                        String productId = product.getChannelProductId(mCurrentProxy.getName());
                        // 遍历 JSON
                        for (int i = 0; i < data.length(); i++ ){
                            // 渠道的商品列表
                            JSONObject jsonProduct = (JSONObject) data.get(i);
                            // 渠道商品 id
                            String channelProductId = jsonProduct.getString("productId");
                            // 比较是否一致
                            if (productId.equals(channelProductId)){
                                // Trace: backend products A(g1), B(g2), C(""); the channel returns
                                // g2, g1. The result is [A, B] with each given its channel JSON,
                                // and C is dropped. A product whose id appears twice in the
                                // channel data is added twice.
                                product.addChannelJsonObject(jsonProduct);
                                // 添加到列表中
                                list.add(product);
                            }
                        }
                    }

                    // The cache now holds only matched products, which limits what Buy will
                    // accept.
                    mProductList = list;

                    MirotroLog.logD("与渠道商品取交集结束 : " + this.mProductList);

                } catch (JSONException e) {
                    MirotroLog.logD("doGetProductList -- MirotroPayStatusJsonError! + " + e.getLocalizedMessage());
                    // 统计
                    MirotroPayStatistics.StatisticsPayGetProductList(channel, MirotroPayStatistics.GetProductListEnd, code , "商品列表渠道数据解析错误！");
                    // Parse failures return an empty list, and the cache keeps the backend list
                    // from the first stage.
                    mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusJsonError, "商品列表渠道数据解析错误！", new ArrayList<>());
                    return;
                }
                MirotroLog.logD("处理渠道商品成功！开始返回。");
                // Success hands the listener the cached list object itself.
                mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusSuccess, "获取商品列表成功", mProductList);
                // 统计
                MirotroPayStatistics.StatisticsPayGetProductList(channel, MirotroPayStatistics.GetProductListEnd, code , "获取商品列表成功");
                break;
        }
    }

    // MARK: 支付结果

    /**
     * 支付返回
     * @param code 结果码
     * @param message 消息
     * @param orderId 订单 ID
     * @param ext  扩展参数 透传
     */
    public void doBuyResult(int code, String message,String orderId,String ext) {
        // Builds the result now and delivers it on the UI thread. The timer is cancelled and
        // currentParam cleared before the listener runs, and status becomes AVAILABLE only after
        // it returns.
        MirotroPayV2BuyResult result = new MirotroPayV2BuyResult();
        result.code = code;
        result.message = message;
        result.orderId = orderId;
        result.ext = ext;

        // 添加事件
        this.getContext().runOnUiThread(() -> {
            this.cancelPayTimeoutTimer(); // 取消支付超时计时器
            currentParam = null;
            this.mListener.BuyProductCallback(result);
            status = MirotroPayLogicStatus.PAY_AVAILABLE;
        });

    }

	private void doBuyResult(int code,String message  ){
	   // Empty order id. ext is read from currentParam now, before the posted block in the full
	   // overload clears it.
	   doBuyResult(code,message,"",getExt());
	}

    /**
     * 处理创建订单返回结果
     * @param json json
     */
    private void doCreateOrderResult(String json) {
        // Expected shape is {code, msg, data:{orderId, productId, payChannel}}. code and msg are
        // required even for the 1014 branch.
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("msg");
            // This code hands off to checkOutstandingOrders, which cancels the stale order and
            // loops back into createOrderId.
            if (code == 1014) {
                // 存在未完成订单
                checkOutstandingOrders();
                return;
            } else if (code != 0) {
                // 失败
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError,message);
                return;
            }

            jsonObject = jsonObject.getJSONObject("data");

            String orderId = jsonObject.getString("orderId");
            String productId = jsonObject.getString("productId");
            String payChannel = jsonObject.getString("payChannel");

            // Compared case-insensitively with the server name, so a backend "google" matches
            // "Google".
            if (!payChannel.equalsIgnoreCase(this.getServerChannelName())) {
                // 支付渠道不匹配
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError, "支付渠道不匹配");
                return;
            }

            // 订单创建成功
            status = MirotroPayLogicStatus.PAY_CHANNEL_START;

            // 启动支付超时计时器
            this.startPayTimeoutTimer();

            // 参数添加到数据库
            MirotroPaySQLParam param = new MirotroPaySQLParam();
            // Saved by order id so doGoogleBuyResult and doMirotroPayResult can recover ext when
            // the channel reports back.
            param.mirotroOrderId = orderId;
            param.mirotroProductId = productId;
            // currentParam is non-null here, because createOrderId returns early when it is null.
            param.ext = currentParam.ext;

            // 插入数据库
            long rowId = MirotroPaySQLTools.getInstance(getContext()).insert(param);

            MirotroLog.logSeparator();
            MirotroLog.logD("保存数据库结果 : " + rowId);
            MirotroLog.logSeparator();

            // 查找商品
            MirotroPayV2Product p = null;
            // Looks up the backend-returned productId in the cached list. It may differ from the
            // product the user asked for.
            for (MirotroPayV2Product mProduct : mProductList) {
                if (mProduct.mirotroProductId.equals(productId)) {
                    p = mProduct;
                    break;
                }
            }

            if (p == null) {
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError,"支付商品不存在！");
                return;
            }

            // 获取当前渠道支付商品
            String channelProductId = p.getChannelProductId(this.getServerChannelName());

            // An empty channel id means the product has no id for this channel, so the channel
            // cannot be asked to sell it.
            if (channelProductId.isEmpty()) {
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError,"支付渠道商品不存在！");
                return;
            }

            String uuid = UserManager.getInstance().getUserInfo().getUuid();

            // Channel buy payload: channel product id, backend order id and the user's uuid. The
            // channel answers through mChannelListener.buyCallback.
            JSONObject buyJson = new JSONObject();
            buyJson.put("productId", channelProductId);
            buyJson.put("mirotroOrderId", orderId);
            buyJson.put("uuid", uuid);

            MirotroLog.logD("发起渠道支付！");
            this.mCurrentProxy.Buy(getContext(), buyJson.toString());

        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError,"创建订单 json 错误！");
        }
    }

    /**
     * Counts back-to-back failed outstanding-order checks. Failures 1 to 4 retry at once, and the
     * 5th reports msg and resets the count to 0. Any successful check resets it too.
     */
    private int mCheckCount = 0;
    /**
     * 处理检查订单回调
     *
     * @param json 订单 json
     */
    private void doCheckOutstandingOrders(String json) {
        MirotroLog.logD("doCheckOutstandingOrders : " + json);
        mCheckCount++;

        try {
            JSONObject jsonObject = new JSONObject(json);

            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("msg");

            if (code == 0) {
                mCheckCount = 0;
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray data = jsonObject.getJSONArray("list");
                // Exactly one unfinished order is cancelled, and doCancelOrder then recreates the
                // order. None means the order is created directly.
                if (data.length() == 1) {
                    // 未完成订单
                    JSONObject orderObj = (JSONObject) data.get(0);
                    String orderId = orderObj.getString("orderId");
                    this.cancelOrder(orderId, "发起支付时，防止卡单");
                } else if (data.length() == 0) {
                    // 没有未完成订单
                    createOrderId();
                } else {
                    // 存在多个未完成订单
                    doBuyResult(MirotroPayV2.MirotroPayStatusServerError, "创建订单异常！存在多笔未完成订单");
                    // With several unfinished orders the purchase is ended first, which resets
                    // status and clears currentParam. The cancels that follow therefore do not
                    // recreate an order in doCancelOrder.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject orderObj = (JSONObject) data.get(i);
                        String orderId = orderObj.getString("orderId");
                        this.cancelOrder(orderId, "发起支付时，防止卡单");
                    }
                }
            } else {
                // 发起支付时，检查单子，请求失败
                if (mCheckCount >= 5) {
                    // 返回数据中的信息
                    mCheckCount = 0;
                    doBuyResult(MirotroPayV2.MirotroPayStatusServerError, message);
                } else {
                    // 再次检查
                    checkOutstandingOrders();
                }
            }
        } catch (JSONException e) {
            // Any parse failure ends the purchase without retrying the check.
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError,"创建订单 json 错误！");
        }

    }

    /**
     * 处理取消订单回调
     * @param json json
     */
    private void doCancelOrder(String json){
        // Expected shape is {code}. Recreating an order needs both a successful cancel and a
        // purchase still in the create-order step.
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if(code == 0){
                // 取消订单成功，仍在创建订单阶段则重新创建订单
                if(status == MirotroPayLogicStatus.PAY_CREATE_ORDER && this.currentParam != null){
                    // The status and currentParam guard keeps cancels issued after a failed
                    // channel payment from starting a new order, since doBuyResult already reset
                    // status there.
                    this.createOrderId();
                }
            }else if(status == MirotroPayLogicStatus.PAY_CREATE_ORDER){
                // 创建订单阶段取消订单错误
                doBuyResult(6, "创建订单错误！");
            }
        } catch (JSONException e) {
            // A parse failure ends the purchase even when the cancel came from the failed-payment
            // path.
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError,"创建订单 json 错误！");
        }
    }

    /**
     * Routes the channel buy result by channel name. Google and Huawei share one handler, and
     * unknown names are dropped.
     */
    private void doChannelBuyResult(String channel, int code, String json){
        switch (channel){
            case MirotroPayV2.CHANNEL_GOOGLE:
            case MirotroPayV2.CHANNEL_HUAWEI:
                doGoogleBuyResult(channel, code, json);
                break;
            case MirotroPayV2.CHANNEL_MIROTRO:
                doMirotroPayResult(code, json);
                break;
            default:
                break;
        }
    }

    /**
     * Expected shape is {code, message, data:{mirotroOrderId,...}}. A null or empty string counts
     * as a channel failure.
     */
    private void doGoogleBuyResult(String channel, int code, String json){

        // 渠道支付失败
        if(json == null || json.isEmpty()){
            doBuyResult(MirotroPayV2.MirotroPayStatusChannelError, "渠道支付失败！");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            int error = jsonObject.getInt("code");
            String message = jsonObject.getString("message");

            // Either the proxy's code or the code inside the JSON being non-zero counts as a
            // failed payment.
            if(code != 0 || error != 0){
                // 支付失败
                if (message.isEmpty()) {
                    message = "渠道支付失败";
                }

                // The failure is reported before the backend order is cancelled. A cancel that
                // cannot be parsed is only logged.
                doBuyResult(MirotroPayV2.MirotroPayStatusChannelError, message);

                // 支付失败，取消订单
                try{
                    JSONObject data = jsonObject.getJSONObject("data");
                    MirotroLog.logD("支付失败信息： data = " + data);
                    String orderId = data.getString("mirotroOrderId");
                    this.cancelOrder(orderId, message);
                }catch (JSONException e){
                    MirotroLog.logE("渠道支付回调失败，取消订单，解析参数错误！" + e.getMessage());
                }

                return;
            }
            // 支付成功
            jsonObject = jsonObject.getJSONObject("data");
            String orderId = jsonObject.getString("mirotroOrderId");

            // 从数据库获取透传参数
            List<MirotroPaySQLParam> params = MirotroPaySQLTools.getInstance(getContext()).queryParam(orderId);

            MirotroLog.logD("查询数据库 : list = " + params);

            MirotroPaySQLParam p = new MirotroPaySQLParam();

            // With zero or several rows a fresh MirotroPaySQLParam is used, so ext comes from that
            // object's default.
            if(params.size() == 1){
                p = params.get(0);
            }

            // 校验订单，校验通过后返回支付结果
            this.verifyOrder(channel, orderId, jsonObject.toString(), message, p.ext);
        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "渠道支付 json 解析失败！");
        }
    }

    /**
     * 处理心悦支付返回结果
     *
     * @param code 结果码
     * @param json json字符串
     */
    private void doMirotroPayResult(int code, String json) {
        // 解析json，提取订单ID和支付状态信息
        String orderId = "";
        // Defaults used when the JSON is missing or unparsable. The channel's code is passed
        // through as the result code unchanged.
        String message = "支付完成";
        String ext = "";

        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                
                // 提取 message 信息
                message = jsonObject.optString("message", "支付完成");
                
                // 尝试提取订单ID
                if (jsonObject.has("data")) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    orderId = dataObj.optString("orderId", "");
                }
            } catch (JSONException e) {
                MirotroLog.logE("解析心悦支付结果失败: " + e.getMessage());
            }
        }

        // ext comes from the database only when exactly one row matches the order id. A query
        // exception is logged and leaves ext empty.
        if (!orderId.isEmpty()) {
            try {
                List<MirotroPaySQLParam> params = MirotroPaySQLTools.getInstance(getContext()).queryParam(orderId);
                if (params.size() == 1) {
                    ext = params.get(0).ext;
                }
            } catch (Exception e) {
                MirotroLog.logE("查询数据库失败: " + e.getMessage());
            }
        }

        // 优先使用从数据库查询到的ext，其次使用currentParam中的ext
        if (ext.isEmpty() && this.currentParam != null) {
            // This fallback only applies while the purchase is still in progress, since
            // doBuyResult clears currentParam.
            ext = this.currentParam.ext;
        }

        // 返回支付结果
        doBuyResult(code, message, orderId, ext);
    }

    /**
     * 校验订单回调
     * @param payload 支付数据
     */
    private void doVerifyOrder(String channel, String payload, String json){
        // Consumes the channel purchase after backend verification returns code 0. Failures here
        // are only logged, and the buy result is reported separately by doVerifyBuyResult.
        MirotroLog.logD("校验订单回调L : " + json);
        // default is listed first, but switch order does not change matching. Channels other than
        // Google and Huawei consume nothing.
        switch (channel){
            default: break;
            case MirotroPayV2.CHANNEL_MIROTRO: {
                MirotroLog.logD("心悦支付！");
                break;
            }
            case MirotroPayV2.CHANNEL_GOOGLE:{
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if(code != 0){
                        break;
                    }
                    // The payload is the channel data JSON from doGoogleBuyResult. Its
                    // originalJson is itself a JSON string, parsed again to reach purchaseToken.
                    JSONObject payloadJson = new JSONObject(payload);
                    String originalJson = payloadJson.getString("originalJson");
                    JSONObject purchase = new JSONObject(originalJson);
                    String purchaseToken = purchase.getString("purchaseToken");
                    mCurrentProxy.Consume(purchaseToken);
                } catch (JSONException e) {
                    MirotroLog.logD("消耗订单 : error = " + e);
                }
                break;
            }
            case MirotroPayV2.CHANNEL_HUAWEI:{
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if(code != 0){
                        break;
                    }
                    MirotroLog.logD("华为校验订单： payload = " + payload);
                    JSONObject payloadJson = new JSONObject(payload);
                    // For Huawei the inAppPurchaseData string itself is passed to Consume as the
                    // token.
                    String purchaseToken = payloadJson.getString("inAppPurchaseData");
                    mCurrentProxy.Consume(purchaseToken);
                } catch (JSONException e) {
                    MirotroLog.logD("消耗订单 : error = " + e);
                }
                break;
            }
        }
    }

    public void setValueWithKey(String key,String value){
        // Needs Init to have set mSharedPreferences. commit writes synchronously, and its boolean
        // result is not checked.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key , value);
        editor.commit();
    }

    public  String getValueFromKey(String key){
        // A missing key returns "".
        return mSharedPreferences.getString(key, "");
    }

    public MirotroPayV2Listener getListener(){
        return this.mListener;
    }


    // MARK: 工具函数

    /**
     * 获取当前服务器接口渠道名
     *
     * @return 后台使用的渠道名
     */
    private String getServerChannelName() {
        // Needs mCurrentProxy to be set, so this only works after a channel proxy exists.
        return getServerChannelName(mCurrentProxy.getName());
    }

    /**
     * Maps constants and labels to backend names. The Mirotro channel and any unmatched name give
     * "", and a null name would throw from the string switch.
     */
    private String getServerChannelName(String name) {
        String channel = "";
        switch (name) {
            case MirotroPayV2.CHANNEL_MIROTRO:
                break;
            case MirotroPayV2.CHANNEL_GOOGLE:
            case "Google":
                channel = "Google";
                break;
            case MirotroPayV2.CHANNEL_HUAWEI:
            case "Huawei":
                channel = "Huawei";
                break;
        }
        return channel;
    }

    /**
     * 获取扩展参数 ext
     * @return ext 字符串
     */
    private String getExt(){
        // Returns "" when no purchase is active or ext is null, so the callers never put null into
        // their JSON or results.
        if(this.currentParam != null && this.currentParam.ext != null){
            return this.currentParam.ext;
        }
        return "";
    }

    // MARK: 支付超时管理

    /**
     * 启动支付超时计时器
     */
    private void startPayTimeoutTimer() {
        // 取消之前的超时任务
        cancelPayTimeoutTimer();

        // 创建新的超时任务
        mPayTimeoutRunnable = () -> {
            // 检查当前状态，如果仍然是支付进行中，则强制切换为可支付状态
            if (status == MirotroPayLogicStatus.PAY_CHANNEL_START || status == MirotroPayLogicStatus.PAY_CREATE_ORDER) {
                // The task runs on the main looper. It only frees CREATE_ORDER or CHANNEL_START,
                // does not clear currentParam, and never notifies the listener.
                MirotroLog.logD("支付超时，自动切换为可支付状态");
				// Status alone becomes AVAILABLE, so a new Buy is allowed while the old purchase's
				// callbacks may still arrive.
				getContext().runOnUiThread(() -> status = MirotroPayLogicStatus.PAY_AVAILABLE);
            }
            // Clearing the reference after running keeps cancelPayTimeoutTimer from removing a
            // task that has already fired.
            mPayTimeoutRunnable = null;
        };

        // 延迟执行超时任务
        mPayTimeoutHandler.postDelayed(mPayTimeoutRunnable, PAY_TIMEOUT_DURATION);
        // Logs 120000 / 1000 = 120 seconds. A second call, as in doCreateOrderResult, restarts the
        // full duration.
        MirotroLog.logD("启动支付超时计时器，超时时间：" + PAY_TIMEOUT_DURATION / 1000 + "秒");
    }

    /**
     * 取消支付超时计时器
     */
    private void cancelPayTimeoutTimer() {
        // Does nothing when no timer is armed, so doBuyResult and startPayTimeoutTimer can call it
        // freely.
        if (mPayTimeoutRunnable != null) {
            mPayTimeoutHandler.removeCallbacks(mPayTimeoutRunnable);
            mPayTimeoutRunnable = null;
            MirotroLog.logD("取消支付超时计时器");
        }
    }
}
