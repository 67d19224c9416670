/*
 * Constant holder for the user module: notification names, method names for calls from native code
 * to Flutter, state and login-status codes, and a storage key. The outer class and each nested
 * group have private constructors, so their constants are used only through static fields. Most
 * method names are built at compile time by prepending PREFIX, "user_".
 */
package com.mirotro.sdk.android.MirotroUserV2;

/**
 * 用户相关常量定义
 */
public final class UserConstants {

    private UserConstants() {}

    // ==================== 通信前缀 ====================
    public static final String PREFIX = "user_";

    // ==================== 通知类型 ====================
    public static class Notification {
        /**
         * Every value begins with notificationNative, but some tail words differ from the constant
         * name. For example, HAS_MESSAGE holds "notificationNativeMailNotify", so match on the
         * value, not the name.
         */
        public static final String CLOSE = "notificationNativeClose";
        public static final String GAME_TIME_OUT = "notificationNativeGameTimeOut";
        public static final String LOGIN_SUCCESS = "notificationNativeLoginSuccess";
        public static final String LOGOUT = "notificationNativeLogout";
        public static final String OPEN_URL = "notificationNativeOpenUrl";
        public static final String OPEN_URL_WITH_OTHER = "notificationNativeOpenUrlWithOther";
        public static final String UPDATE_USER_INFO = "notificationNativeUpdateUserInfo";
        public static final String YOUKE_LOGIN = "notificationNativeYoukeLogin";
        public static final String BIND_LOGIN = "notificationNativeBindLogin";
        public static final String LOGOUT_CHANNEL = "notificationNativeLogoutChannel";
        public static final String CHANNEL_LOGIN = "notificationNativeChannelLogin";
        public static final String HAS_MESSAGE = "notificationNativeMailNotify";
        public static final String STATISTICS = "notificationNativeStatistics";
        public static final String SELECT_GAME_LOGIN = "notificationNativeLoginSelectGame";
        public static final String DATA_STORAGE = "notificationNativeDataStorage";

        private Notification() {}
    }

    // ==================== Native → Flutter 方法调用 ====================
    public static final String NATIVE_CALL_FLUTTER_METHOD_INIT = PREFIX + "nativeCallFlutterMethodInit";
    /**
     * With PREFIX "user_" this resolves to "user_nativeCallFlutterMethodChannelInit". Changing
     * PREFIX renames every method constant here except the push token one.
     */
    public static final String NATIVE_CALL_FLUTTER_METHOD_CHANNEL_INIT = PREFIX + "nativeCallFlutterMethodChannelInit";
    public static final String NATIVE_CALL_FLUTTER_METHOD_CHANNEL_LOGIN_RESULT = PREFIX + "nativeCallFlutterMethodChannelLoginResult";
    public static final String NATIVE_CALL_FLUTTER_METHOD_PREPARE_LOGIN_VIEW = PREFIX + "nativeCallFlutterMethodPrepareLoginView";
    public static final String NATIVE_CALL_FLUTTER_METHOD_DO_LOGIN_VIEW = PREFIX + "nativeCallFlutterMethodDoLoginView";
    public static final String NATIVE_CALL_FLUTTER_METHOD_LOGOUT = PREFIX + "nativeCallFlutterMethodLogout";
    public static final String NATIVE_CALL_FLUTTER_METHOD_BIND_LOGIN_RESULT = PREFIX + "nativeCallFlutterMethodBindLoginResult";
    public static final String NATIVE_CALL_FLUTTER_METHOD_SHOW_BIND_VIEW = PREFIX + "nativeCallFlutterMethodShowBindView";
    /**
     * Written without PREFIX and starting with "push_", so it stays the same if PREFIX changes.
     */
    public static final String NATIVE_CALL_FLUTTER_METHOD_UPDATE_PUSH_TOKEN = "push_nativeCallFlutterMethodUpdatePushToken";
    public static final String NATIVE_CALL_FLUTTER_METHOD_GET_USER_INFO = PREFIX + "nativeCallFlutterMethodGetUserInfo";

    // ==================== 状态码 ====================
    public static final class State {
        /**
         * The codes jump from 0 to 6 through 10, and only these six values are defined in this
         * class.
         */
        public static final int AVAILABLE = 0;
        public static final int INIT_CHANNEL_AFTER = 6;
        public static final int INIT_CHANNEL_BEFORE = 7;
        public static final int INIT_FLUTTER = 8;
        public static final int INITIALING = 9;
        public static final int NOT_INITIALIZE = 10;

        private State() {}
    }

    // ==================== 登录状态 ====================
    public static final class LoginStatus {
        /**
         * Both values overlap the State codes; 0 is both LoginStatus.OK and State.AVAILABLE, so a
         * raw int does not show which group it belongs to.
         */
        public static final int OK = 0;
        public static final int ING = 1;

        private LoginStatus() {}
    }

    // ==================== 存储常量 ====================
    public static final class Storage {
        public static final String CURRENT_LOGIN_CHANNEL_KEY = "current_login_channel";

        private Storage() {}
    }
}
