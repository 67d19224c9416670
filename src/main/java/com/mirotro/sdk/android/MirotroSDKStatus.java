package com.mirotro.sdk.android;

/**
 * 定义了 SDK 操作后的状态代码。
 */
public class MirotroSDKStatus {
    /**
     * 操作成功完成。
     */
    public static final int success = 0;

    /**
     * 发生未知错误。
     */
    public static final int unknownError = 1;

    /**
     * JSON 解析出现错误。
     */
    public static final int jsonError = 6;

    /**
     * 服务器返回错误。
     */
    public static final int serverError = 7;
}
