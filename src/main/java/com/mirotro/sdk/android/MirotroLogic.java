/*
 * Process-wide singleton holding the user config, app id and current Activity that FlutterManager
 * reads for entrypoint selection and UI-thread calls, and mapping the configured environment to an
 * API base URL.
 */
package com.mirotro.sdk.android;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;

public class MirotroLogic {
    /**
     * FlutterManager reads env and channel from this public field, so it must be assigned before
     * any engine is created.
     */
    public MirotroUserConfig MirotroConfig;
    private Activity mContext;
    protected FlutterManager mFlutterManager = FlutterManager.getInstance();
    public String MirotroAppId;
    static protected final String TAG = "[mirotro]";



    private MirotroLogic() {}

    public static MirotroLogic getInstance() {
        return MirotroLogic.MirotroLogicInner.INSTANCE;
    }

    // 静态内部类实现单例
    private static class MirotroLogicInner {
        private static final MirotroLogic INSTANCE = new MirotroLogic();
    }

    public Activity getContext() {
        return mContext;
    }

    /**
     * Must be set before FlutterManager creates engines or calls callFlutter, since both fetch the
     * activity from here.
     */
    public void setContext(Activity context) {
        this.mContext = context;
    }

    /**
     * 根据环境变量获取基础URL
     * @return 基础URL
     */
    public String GetBaseUrl() {
        // A missing config falls back to the gold host, and so does any env value not matched
        // below.
        if (MirotroConfig == null) {
            return "https://gold.sdk-api.example";
        }

        switch (MirotroConfig.env) {
            case MirotroUserConfig.dev:
                return "https://dev.sdk-api.example";
            case MirotroUserConfig.beta:
                return "https://beta.sdk-api.example";
            case MirotroUserConfig.gold:
                return "https://gold.sdk-api.example";
            case MirotroUserConfig.osBeta:
                return "https://os.beta.sdk-api.example";
            case MirotroUserConfig.os:
                return "https://os.gold.sdk-api.example";
            default:  // 默认使用gold环境
                return "https://gold.sdk-api.example";
        }
    }

}
