/*
 * Adapts one payment channel to the MirotroPayProxy calls by loading its implementation class
 * through reflection. The class name is built from the channel name and a supplied class name.
 * Init creates a single instance and hands it a callback, and later calls look up the matching
 * method again and invoke it on that instance. Results come back from the channel through the
 * inner callback, which records the init status and relays each result to the listener, tagged
 * with the channel name. Init must come first: it stores the listener, and the other operations
 * refuse to run until status is success.
 */
package com.mirotro.sdk.android.MirotroPayV2.channel;

import android.app.Activity;
import android.util.Log;

import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MirotroPayFactory
        implements MirotroPayProxy {

    private static final String TAG = "[MirotroPay]";

    /**
     * Returned by getName, tags every listener call, and picks the package prefix in getSDKName.
     */
    private final String mChannelName;
    /**
     * Simple class name of the implementation, appended after the package prefix.
     */
    private final String mClassname;
    /**
     * Used only inside the error texts sent to the listener.
     */
    private final String mLogName;

    /**
     * Activity given to Init, used by Buy when it is passed a null Activity.
     */
    private Activity mContext;
    private MirotroPayListener mListener;
    private MirotroPayConfig mConfig;

    /**
     * Only stores names; no class is loaded until Init runs.
     */
    public MirotroPayFactory(String classname, String channelName, String logName) {
        super();
        mClassname = classname;
        mChannelName = channelName;
        mLogName = logName;
    }

    /**
     * Each public operation delegates straight to its private internal method below.
     */
    @Override
    public void Init(Activity activity, MirotroPayConfig config, MirotroPayListener listener) {
        internalInit(activity, config, listener);
    }

    @Override
    public void GetProductList(String productIDs) {
        internalGetProductList(productIDs);
    }

    @Override
    public void Buy(Activity activity, String orderinfo) {
        internalBuy(activity, orderinfo);
    }

    @Override
    public void Consume(String receipt) {
        internalConsume(receipt);
    }

    @Override
    public String getName() {
        return mChannelName;
    }

    /**
     * Created once in internalInit and targeted by every later reflective call, so it stays null
     * until Init gets past the class and method lookup.
     */
    private Object mChannelInstance;

    /**
     * Relays channel results to the listener; the msg argument is dropped and only ext is
     * forwarded as the message.
     */
    private MirotroPayChannelCallback mChannelCallback = new MirotroPayChannelCallback() {
        @Override
        public void InitCallback(int result, String msg, String ext) {
            // Only a result of 0 marks the channel usable; any other value is failure. This
            // callback is the only place status becomes success.
            if (result == 0) {
                status = STATUS_INITIALIZE_SUCCESS;
            } else {
                status = STATUS_INITIALIZE_FAILURE;
            }
            mListener.initCallback(getName(), result, ext);
        }

        @Override
        public void GetProductListCallback(int result, String msg, String ext) {
            mListener.getProductListCallback(getName(), result, ext);
        }

        @Override
        public void BuyCallback(int result, String msg, String ext) {
            mListener.buyCallback(getName(), result, ext);
        }

        @Override
        public void ConsumeCallback(int result, String msg, String ext) {
            mListener.consumeCallback(getName(), result, ext);
        }
    };

    /**
     * Starts uninitialized, then is set by the callback or by the init failure branches.
     */
    private int status = STATUS_UNINITIALIZED;

    /**
     * Reports the last init outcome; it stays STATUS_UNINITIALIZED until Init reports either way.
     */
    public int getStatus() {
        return status;
    }


    private void internalInit(Activity context, MirotroPayConfig config, MirotroPayListener listener) {
        Log.d(TAG, getName() + " - Init:");
        mContext = context;
        mConfig = config;
        mListener = listener;
        try {
            // The channel class is resolved by name at runtime, so a channel whose module is
            // absent shows up as ClassNotFoundException here, not as a build error.
            Class<?> channelClass = Class.forName(getChannelClassName());
            // getDeclaredMethod finds only methods declared on the class itself, so an Init
            // inherited from a superclass ends in NoSuchMethodException.
            Method method = channelClass.getDeclaredMethod(
                    "Init",
                    Activity.class,
                    String.class,
                    MirotroPayChannelCallback.class);
            // newInstance needs an accessible no-argument constructor; otherwise
            // IllegalAccessException or InstantiationException lands in the catches below.
            mChannelInstance = channelClass.newInstance();
            // The config is passed as its toString() text. If the channel calls InitCallback
            // before returning, status is already set when invoke returns.
            method.invoke(mChannelInstance, context, config.toString(), mChannelCallback);

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "internalInit: ClassNotFoundException");
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "internalInit: NoSuchMethodException");
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 初始化方法发生错误！");

        } catch (IllegalAccessException e) {
            Log.e(TAG, "internalInit: IllegalAccessException");
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未知错误！");

        } catch (InvocationTargetException e) {
            // The exception thrown inside the channel's own Init is logged separately, since the
            // wrapper's message alone says little.
            Log.e(TAG, "internalInit: InvocationTargetException");
            Log.e(TAG, "internalInit: message = " + e.getMessage());
            Log.e(TAG, "internalInit: target = " + e.getTargetException());
            Log.e(TAG, "internalInit: target message = " + e.getTargetException().getMessage());
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未知错误！");

        } catch (InstantiationException e) {
            Log.e(TAG, "internalInit: InstantiationException");
            status = STATUS_INITIALIZE_FAILURE;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 构建实例错误！");
        }
    }

    private void internalGetProductList(String productIDs) {
        Log.d(TAG, getName() + " - GetProductList:");

        // Anything but success, whether still uninitialized or failed, is rejected with a JSON
        // error from messageToJson, and the channel is never touched.
        if (status != STATUS_INITIALIZE_SUCCESS) {
            mListener.getProductListCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化", ""));
            return;
        }
        try {
            // Class and method are resolved again on every call; only the instance created in Init
            // is reused.
            Class<?> channelClass = Class.forName(getChannelClassName());
            Method method = channelClass.getDeclaredMethod(
                    "GetProductList",
                    String.class);
            method.invoke(mChannelInstance, productIDs);

        } catch (ClassNotFoundException e) {
            mListener.getProductListCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 未添加！", ""));
        } catch (NoSuchMethodException e) {
            mListener.getProductListCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 获取商品列表方法发生错误！", ""));
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.getProductListCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 未知错误！", ""));
        }
    }

    private void internalBuy(Activity context, String orderinfo) {
        Log.d(TAG, getName() + " - Buy:");
        if (status != STATUS_INITIALIZE_SUCCESS) {
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + "渠道尚未初始化", ""));
            return;
        }
        // Fallback order: the Activity passed in first, then the one stored by Init.
        if (context == null) {
            // 未传入 Activity 时退回到初始化时的 Activity
            context = mContext;
        }

        // Reached only when both Activities are null, and reported with the same not-initialized
        // text.
        if (context == null) {
            mListener.buyCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化", ""));
            return;
        }
        try {
            Class<?> channelClass = Class.forName(getChannelClassName());
            Method method = channelClass.getDeclaredMethod("Buy",
                    Activity.class,
                    String.class);
            Log.d(TAG, "internalBuy: = " + method.toString());
            method.invoke(mChannelInstance, context, orderinfo);
        } catch (ClassNotFoundException e) {
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 未添加！", ""));
        } catch (NoSuchMethodException e) {
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 够买方法错误！", ""));

        } catch (IllegalAccessException | InvocationTargetException e) {
            // The exception's localized message is appended to the error text so the caller sees
            // why the purchase call failed.
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 购买未知错误！" + e.getLocalizedMessage(), ""));
        }
    }

    private void internalConsume(String receipt) {
        Log.d(TAG, getName() + " - Consume:");

        // Same guard as the other operations: consumption is refused until the channel has
        // reported a successful init.
        if (status != STATUS_INITIALIZE_SUCCESS) {
            mListener.consumeCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + "渠道尚未初始化", ""));
            return;
        }
        try {
            Class<?> channelClass = Class.forName(getChannelClassName());
            Method method = channelClass.getDeclaredMethod(
                    "Consume",
                    String.class);
            method.invoke(mChannelInstance, receipt);
        } catch (ClassNotFoundException e) {
            mListener.consumeCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 未添加！", ""));
        } catch (NoSuchMethodException e) {
            mListener.consumeCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 消耗方法发生错误！", ""));
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.consumeCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1,
                    "心悦 pay " + mLogName + " 未知错误！", ""));
        }
    }

    // 渠道名对应的子包名前缀
    private String getSDKName() {
        // Maps the channel constant to a subpackage prefix. For example, CHANNEL_GOOGLE with class
        // name X resolves to com.mirotro.sdk.pay.google.X.
        switch (mChannelName) {
            case MirotroPayV2.CHANNEL_HUAWEI:
                return "huawei.";
            case MirotroPayV2.CHANNEL_GOOGLE:
                return "google.";
            case MirotroPayV2.CHANNEL_MIROTRO:
                return "mirotro.";
            // Unrecognized channel names get no prefix, so the class is looked up directly under
            // com.mirotro.sdk.pay.
            default:
                return "";
        }
    }

    private String getChannelClassName() {
        // Called afresh by each operation, so every lookup uses the same fully qualified name.
        return "com.mirotro.sdk.pay." + getSDKName() + mClassname;
    }
}
