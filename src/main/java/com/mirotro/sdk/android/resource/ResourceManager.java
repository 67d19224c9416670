package com.mirotro.sdk.android.resource;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mirotro.sdk.android.HttpUtils;
import com.mirotro.sdk.android.model.ResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源管理员,这里完成所有逻辑
 */
public class ResourceManager {


    // 私有构造函数
    private ResourceManager() {}

    private static boolean isDebug = false;

    /**
     * 设置是否开启调试模式
     */
    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    // 日志输出方法
    private void logD(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }

    private void logE(String message) {
        if (isDebug) {
            Log.e(TAG, message);
        }
    }

    private void logW(String message) {
        if (isDebug) {
            Log.w(TAG, message);
        }
    }

    /**
     * 获取单例实例
     */
    public static ResourceManager getInstance() {
        return ResourceManagerHolder.INSTANCE;
    }

    // 静态内部类实现单例模式
    private static class ResourceManagerHolder {
        private static final ResourceManager INSTANCE = new ResourceManager();
    }

    private static final String TAG = "[ResourceManager]";

    // 维护更新信息数据
    private Config sdkNetworkConfig; // 哪怕使用默认数据,这个也可以保存下来
    private Config xinyousheNetworkConfig; // 哪怕使用默认数据,这个也可以保存下来
    private Context context;
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);
    private Config sdkCurrentConfig; // SDK 当前版本配置
    private Config xinyousheCurrentConfig; // 心游社当前版本配置

    // SDK 默认资源版本号
    private int sdkDefaultResourceVersion = DEFAULT_SDK_RESOURCE_VERSION;
    // SDK 默认版本号
    private String sdkDefaultVersion = DEFAULT_SDK_VERSION;

    // 资源版本检查地址
    private String versionUrl = "https://version.vendor.example/rpc";

    // SDK 默认配置
    private static final int DEFAULT_SDK_RESOURCE_VERSION = 5;

    private static final String DEFAULT_SDK_VERSION = "3.0.0" ;


    /**
     * 获取 SDK 当前版本配置
     * 
     * @return SDK 当前版本配置
     */
    public Config getSdkCurrentConfig() {
        if (sdkCurrentConfig == null) {
            sdkCurrentConfig = new Config(
                    "com.mirotro.sdk.android.v3",
                    "mirotro",
                    sdkDefaultVersion,
                    sdkDefaultResourceVersion,
                    "android"
            );
        }
        return sdkCurrentConfig;
    }

    /**
     * 设置 SDK 默认资源版本号
     * 
     * @param resourceVersion 默认资源版本号
     */
    public void setSdkDefaultResourceVersion(int resourceVersion) {
        if (resourceVersion < 0) {
            logW("设置 SDK 默认资源版本失败，参数非法: " + resourceVersion);
            return;
        }
        this.sdkDefaultResourceVersion = resourceVersion;
        // 如果当前配置已存在，更新其资源版本号
        if (sdkCurrentConfig != null) {
            sdkCurrentConfig.setResourceVersion(resourceVersion);
        }
        logD("SDK 默认资源版本已更新为: " + resourceVersion);
    }

    /**
     * 设置 SDK 默认版本号
     * 
     * @param version 默认版本号
     */
    public void setSdkDefaultVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            logW("设置 SDK 默认版本号失败，参数为空");
            return;
        }
        this.sdkDefaultVersion = version.trim();
        // 如果当前配置已存在，需要重新创建
        if (sdkCurrentConfig != null) {
            sdkCurrentConfig = null; // 清空缓存，下次 getSdkCurrentConfig() 时会重新创建
        }
        logD("SDK 默认版本号已更新为: " + sdkDefaultVersion);
    }

    /**
     * 获取心游社当前版本配置
     * 
     * @return 心游社当前版本配置
     */
    public Config getXinyousheConfig() {
        if (xinyousheCurrentConfig == null) {
            xinyousheCurrentConfig = new Config(
                "com.mirotro.xinyoushe.android.v3",
                "mirotro",
                "3.0.0",
                0,
                "android"
            );
        }
        return xinyousheCurrentConfig;
    }


    private void init(Context context) {
        this.context = context;
    }

    /**
     * 设置资源版本检查地址
     *
     * @param url 版本检查地址
     */
    public void setVersionUrl(String url) {
        this.versionUrl = url;
    }

    /**
     * 设置上下文
     * 
     * @param context 上下文
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 检查 SDK 更新
     * 
     * @param context  上下文
     * @param callback 更新回调
     */
    public void checkSDKUpdate(Context context, UpdateCallback callback) {

        init(context);

        // 先读取本地配置
        Config localConfig = readSDKVersionConfig();

        if (localConfig == null) {
            logD("本地配置为 null!,使用 SDK 默认配置");
            localConfig = this.getSdkCurrentConfig();
        }

        // 检查是否需要更新
        checkUpdate(context, localConfig, callback, true);

    }

    /**
     * 检查心游社更新
     *
     * @param context  上下文
     * @param callback 更新回调
     */
    public void checkXinyouUpdate(Context context, UpdateCallback callback) {

        init(context);

        // 先读取本地配置
        Config localConfig = readXinyouVersionConfig();

        if (localConfig == null) {
            logD("本地配置为 null!,使用心游社默认配置");
            localConfig = this.getXinyousheConfig();
        }

        // 检查是否需要更新
        checkUpdate(context, localConfig, callback, false);

    }

    /**
     * 检查更新
     * 
     * @param context  上下文
     * @param callback 更新回调
     * @param isSDKUpdate 是否是 SDK 更新
     */
    public void checkUpdate(Context context, Config config, UpdateCallback callback, boolean isSDKUpdate) {

        init(context);

        logD("开始检查更新，当前配置：appId=" + config.getAppId() + ", channel=" + config.getChannel() +
                ", version=" + config.getVersion() + ", resourceVersion=" + config.getResourceVersion());

        // 从服务器请求更新
        HttpUtils.post(versionUrl,
                getStringObjectMap(config),
                new HttpUtils.HttpCallback() {
                    @Override
                    public void onSuccess(String response) {

                        try {

                            logD("收到服务器响应：" + response);

                            // 解析响应
                            ResourceResponse resourceResponse = ResourceResponse.fromJson(response);

                            // 获取数据
                            ResourceResponse.ResourceData resourceData = resourceResponse.getData();

                            if (resourceData == null) {
                                logE("服务器返回数据为空");
                                callback.onError("Invalid response data");
                                return;
                            }

                            logD("服务器数据：resourceVersion=" + resourceData.getResourceVersion() +
                                    ", needWait=" + resourceData.isWaiting() +
                                    ", downloadUrl=" + resourceData.getFullDownloadUrl());

                            // 检查是否需要等待
                            if (resourceData.isWaiting()) {
                                logD("服务器需要等待，返回无需更新");
                                callback.onNoUpdateNeeded();
                                return;
                            }

                            // 检查是否需要更新
                            boolean needUpdate = resourceData.getResourceVersion() > config.getResourceVersion();
                            logD("版本比较：服务器版本=" + resourceData.getResourceVersion() + 
                                    ", 本地版本=" + config.getResourceVersion() + 
                                    ", 需要更新=" + needUpdate);

                            if (needUpdate) {

                                // 更新信息另存，下载保存前不改动传入的（可能是共用的默认）配置
                                Config updateConfig = new Config(config.getAppId(), config.getChannel(), config.getVersion(),
                                        resourceData.getResourceVersion(), config.getResourceType());
                                updateConfig.setResourceUrl(resourceData.getFullDownloadUrl());

                                if (isSDKUpdate) {
                                    sdkNetworkConfig = updateConfig;
                                } else {
                                    xinyousheNetworkConfig = updateConfig;
                                }

                                // 需要更新，返回更新信息
                                long fileSize = 0;
                                if (resourceData.getZips() != null && !resourceData.getZips().isEmpty()) {
                                    fileSize = resourceData.getZips().get(0).getSize();
                                }
                                callback.onUpdateNeeded(resourceData.getResourceVersion(), fileSize);
                            } else {
                                logD("无需更新");
                                callback.onNoUpdateNeeded();
                            }
                        } catch (JSONException e) {
                            logE("解析响应失败：" + e.getMessage());
                            callback.onError("Failed to parse response");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        logE("请求失败：" + error);
                        callback.onError(error);
                    }
                }
        );
    }

    /**
     * 更新SDK
     *
     * @param downloadCallback 下载回调
     * @param extractCallback 解压回调
     */
    public void updateSdk(DownloadCallback downloadCallback, ExtractCallback extractCallback) {
        String downloadUrl = sdkNetworkConfig.getResourceUrl();
        update(downloadUrl, downloadCallback, extractCallback, true);
    }

    /**
     * 更新心游社
     *
     * @param downloadCallback 下载回调
     * @param extractCallback 解压回调
     */
    public void updateXinyoushe(DownloadCallback downloadCallback, ExtractCallback extractCallback) {
        String downloadUrl = xinyousheNetworkConfig.getResourceUrl();
        update(downloadUrl, downloadCallback, extractCallback, false);
    }

    /**
     * 更新
     *
     * @param downloadUrl      下载地址
     * @param downloadCallback 下载回调
     * @param extractCallback 解压回调
     * @param isSdk           是否是SDK
     */
    public void update(String downloadUrl, DownloadCallback downloadCallback, ExtractCallback extractCallback, boolean isSdk) {

        if (downloadUrl.isEmpty()) {
            downloadCallback.onError("Invalid download URL");
            return;
        }

        // 获取zip文件
        File zipFile = getDownloadFile();
        if (zipFile == null) {
            downloadCallback.onError("Failed to create download file");
            return;
        }

        // 使用 HttpUtils 下载文件
        HttpUtils.downloadFile(downloadUrl, zipFile, new HttpUtils.DownloadCallback() {

            private long lastTime = 0;
            private long lastBytes = 0;
            private String lastValidSpeedText = "--KB/s";
            private long lastSpeedUpdateTime = 0;
            private static final long SPEED_UPDATE_INTERVAL = 300;
            private boolean startedSampling = false;
            @Override
            public void onProgress(int progress) {
                long now = System.currentTimeMillis();
                long currentBytes = zipFile.length();
                String speedText = "";

                if (!startedSampling) {
                    // 首次采样不展示速度
                    if (lastTime == 0) {
                        lastTime = now;
                        lastBytes = currentBytes;
                        lastSpeedUpdateTime = now;
                        downloadCallback.onProgress(progress, lastValidSpeedText);
                        return;
                    }
                    long timeElapsed = now - lastTime;
                    long bytesDownloaded = currentBytes - lastBytes;
                    if (timeElapsed > 0) {
                        double speedBps = (bytesDownloaded * 1000.0) / timeElapsed;
                        if (speedBps > 1024 * 1024) {
                            speedText = String.format("%.1fMB/s", speedBps / 1024 / 1024);
                        } else if (speedBps > 1024) {
                            speedText = String.format("%.1fKB/s", speedBps / 1024);
                        } else {
                            speedText = String.format("%dB/s", (int) speedBps);
                        }
                    }
                    // 判断是否有效速度
                    if (!speedText.trim().isEmpty() && !speedText.startsWith("0")) {
                        startedSampling = true;
                        lastValidSpeedText = speedText;
                        lastSpeedUpdateTime = now;
                        lastTime = now;
                        lastBytes = currentBytes;
                        downloadCallback.onProgress(progress, speedText);
                    } else {
                        lastTime = now;
                        lastBytes = currentBytes;
                        downloadCallback.onProgress(progress, lastValidSpeedText);
                    }
                    return;
                }
                // 正常采样阶段
                boolean shouldUpdate = now - lastSpeedUpdateTime >= SPEED_UPDATE_INTERVAL || progress == 100;
                if (shouldUpdate) {
                    long timeElapsed = now - lastTime;
                    long bytesDownloaded = currentBytes - lastBytes;
                    if (timeElapsed > 0) {
                        double speedBps = (bytesDownloaded * 1000.0) / timeElapsed;
                        if (speedBps > 1024 * 1024) {
                            speedText = String.format("%.1fMB/s", speedBps / 1024 / 1024);
                        } else if (speedBps > 1024) {
                            speedText = String.format("%.1fKB/s", speedBps / 1024);
                        } else {
                            speedText = String.format("%dB/s", (int) speedBps);
                        }
                    }
                    lastSpeedUpdateTime = now;
                    lastTime = now;
                    lastBytes = currentBytes;
                    if (!speedText.trim().isEmpty() && !speedText.startsWith("0")) {
                        lastValidSpeedText = speedText;
                    } else {
                        // 无有效速度：保持上一次速度
                        speedText = lastValidSpeedText;
                    }
                    downloadCallback.onProgress(progress, speedText);
                } else {
                    // 本地频限：未到间隔直接返回上一次速度
                    downloadCallback.onProgress(progress, lastValidSpeedText);
                }
            }

            @Override
            public void onSuccess(File file) {

                // 回调下载成功
                downloadCallback.onProgress(100, lastValidSpeedText);
                downloadCallback.onSuccess();

                try {

                    // 获取SDK资源目录
                    File targetDir = isSdk ? getSdkResourceDir() : getXinyouResourceDir();
                    if (targetDir == null) {
                        extractCallback.onError("Failed to get SDK resource directory");
                        logE("Failed to get SDK resource directory");
                        return;
                    }

                    // 在后台线程中执行解压操作
                    executorService.execute(() -> {
                        try {
                            extractZip(file, targetDir, extractCallback, isSdk);
                        } catch (Exception e) {
                            logE("Failed to extract resource: " + e.getMessage());
                            extractCallback.onError("Failed to extract resource: " + e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    logE("Failed to get SDK resource directory: " + e.getMessage());
                    extractCallback.onError("Failed to get SDK resource directory: " + e.getMessage());
                }

            }

            @Override
            public void onError(String error) {
                downloadCallback.onError("Download failed: " + error);
            }

        });

    }

    /**
     * 解压ZIP文件
     * 
     * @param zipFile  ZIP文件
     * @param targetDir 目标目录
     * @param callback 回调
     * @param isSdk 是否是SDK
     */
    private void extractZip(File zipFile, File targetDir, ExtractCallback callback, boolean isSdk) {

        try {

            // 获取ZIP文件总大小（用于计算进度）
            long totalSize = 0;
            try (ZipFile zip = new ZipFile(zipFile)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        totalSize += entry.getSize();
                    }
                }
            }

            long processedSize = 0;
            String targetPath = targetDir.getCanonicalPath();

            // 根据Android版本选择合适的解压方法
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+ 使用 Files.newInputStream
                try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
                    byte[] buffer = new byte[4096];
                    ZipEntry entry;

                    while ((entry = zis.getNextEntry()) != null) {

                        String entryName = entry.getName();
                        if(entryName.startsWith("android/")) {
                            entryName = entryName.substring(8); // 移除 "android/" 前缀
                        }

                        File entryFile = new File(targetDir, entryName);

                        // 跳过解压到目标目录之外的条目
                        String entryPath = entryFile.getCanonicalPath();
                        if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                            zis.closeEntry();
                            continue;
                        }

                        if (entry.isDirectory()) {
                            if (entryFile.exists() && !entryFile.isDirectory()) entryFile.delete();
                            entryFile.mkdirs();
                        } else {

                            File parentFile = entryFile.getParentFile();

                            if (parentFile != null) {
                                if (parentFile.exists() && !parentFile.isDirectory()) parentFile.delete();
                                parentFile.mkdirs();
                            }

                            if (entryFile.exists() && entryFile.isDirectory()) entryFile.delete();

                            try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                                int len;
                                while ((len = zis.read(buffer)) > 0) {

                                    fos.write(buffer, 0, len);
                                    processedSize += len;

                                    // 更新进度（回调到主线程）
                                    if (totalSize > 0) {
                                        int progress = (int) Math.min(100, (processedSize * 100) / totalSize);
                                        new Handler(Looper.getMainLooper()).post(() -> callback.onProgress(progress));
                                    }
                                }
                            }

                        }

                        zis.closeEntry();

                    }
                }

            } else {

                // Android 8.0以下使用传统方法
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {

                    byte[] buffer = new byte[4096];

                    ZipEntry entry;

                    while ((entry = zis.getNextEntry()) != null) {

                        String entryName = entry.getName();
                        if (entryName.startsWith("android/")) {
                            entryName = entryName.substring(8); // 移除 "android/" 前缀
                        }

                        File entryFile = new File(targetDir, entryName);

                        // 跳过解压到目标目录之外的条目
                        String entryPath = entryFile.getCanonicalPath();
                        if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                            zis.closeEntry();
                            continue;
                        }

                        if (entry.isDirectory()) {
                            if (entryFile.exists() && !entryFile.isDirectory()) entryFile.delete();
                            entryFile.mkdirs();
                        } else {

                            File parentFile = entryFile.getParentFile();
                            if (parentFile != null) {
                                if (parentFile.exists() && !parentFile.isDirectory()) parentFile.delete();
                                parentFile.mkdirs();
                            }

                            if (entryFile.exists() && entryFile.isDirectory()) entryFile.delete();

                            try (FileOutputStream fos = new FileOutputStream(entryFile)) {

                                int len;

                                while ((len = zis.read(buffer)) > 0) {

                                  fos.write(buffer, 0, len);
                                  processedSize += len;

                                  // 更新进度（回调到主线程）
                                  if (totalSize > 0) {
                                      int progress = (int) Math.min(100, (processedSize * 100) / totalSize);
                                      new Handler(Looper.getMainLooper()).post(() -> callback.onProgress(progress));
                                  }

                                }
                            }

                        }

                        zis.closeEntry();

                    }
                }
            }

            // 更新版本配置
            if (isSdk) saveVersionConfig(sdkNetworkConfig, true);
            else saveVersionConfig(xinyousheNetworkConfig, false);

            // 回调到主线程
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess());

        } catch (Exception e) {

            Log.e(TAG, "解压失败: " + e.getMessage());

            // 回调到主线程
            new Handler(Looper.getMainLooper()).post(() -> callback.onError("解压失败: " + e.getMessage()));

        }

    }

    /**
     * 获取临时ZIP文件
     * 
     * @return 临时ZIP文件
     */
    private File getZipFile(String fileName) {

        if (context == null) {
            return null;
        }

        // 下载到临时目录
        File cacheDir = new File(context.getFilesDir(), "temp");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                return null;
            }
        }

        return new File(cacheDir, fileName + ".zip");

    }

    /**
     * 获取本地基础目录
     * 
     * @return 本地基础目录
     */
    private File getLocalResourceDir() {
        if (context == null) {
            logE("Context 为空，无法获取资源目录");
            return null;
        }

        try {
            logD("开始获取资源目录");
            // 获取应用内部存储目录（files 目录的上级目录）
            File dataDir = new File(Objects.requireNonNull(context.getFilesDir().getParent()));
            logD("应用内部存储目录：" + dataDir.getAbsolutePath());

            // 创建 心游SDK 目录
            File targetDir = new File(dataDir, "dordelor.com.v3");
            logD("目标资源目录：" + targetDir.getAbsolutePath());

            if (!targetDir.exists()) {
                logD("资源目录不存在，尝试创建");
                if (!targetDir.mkdirs()) {
                    logE("创建资源目录失败：" + targetDir.getAbsolutePath());
                    return null;
                }
                logD("资源目录创建成功");
            } else {
                logD("资源目录已存在");
            }

            return targetDir;
        } catch (Exception e) {
            logE("获取资源目录时发生异常：" + e.getMessage());
            return null;
        }
    }

    /**
     * 获取 SDK 资源目录（已创建）
     * 
     * @return SDK 资源目录
     */
    private File getSdkResourceDir() {

        // 获取资源基础目录
        File baseDir = getLocalResourceDir();

        if (baseDir == null) {
            logE("基础资源目录为空，无法创建 SDK 资源目录");
            return null;
        }

        try {
            logD("开始获取 SDK 资源目录");
            // 获取 SDK 资源目录
            File sdkDir = new File(baseDir, "sdk");
            logD("SDK资源目录：" + sdkDir.getAbsolutePath());
            
            if (!sdkDir.exists()) {
                logD("SDK资源目录不存在，尝试创建");
                if (!sdkDir.mkdirs()) {
                    logE("创建SDK资源目录失败：" + sdkDir.getAbsolutePath());
                    return null;
                }
                logD("SDK资源目录创建成功");
            } else {
                logD("SDK资源目录已存在");
            }
            return sdkDir;
        } catch (Exception e) {
            logE("获取SDK资源目录时发生异常：" + e.getMessage());
            return null;
        }
    }

    /**
     * 获取心游社资源目录（已创建）
     *
     * @return 心游社资源目录
     */
    private File getXinyouResourceDir() {

        // 获取资源基础目录
        File baseDir = getLocalResourceDir();

        if (baseDir == null) {
            logE("基础资源目录为空，无法创建 SDK 资源目录");
            return null;
        }

        try {
            logD("开始获取 SDK 资源目录");
            // 获取 心游社 资源目录
            File xinyousheDir = new File(baseDir, "xinyoushe");
            logD("SDK资源目录：" + xinyousheDir.getAbsolutePath());

            if (!xinyousheDir.exists()) {
                logD("SDK资源目录不存在，尝试创建");
                if (!xinyousheDir.mkdirs()) {
                    logE("创建SDK资源目录失败：" + xinyousheDir.getAbsolutePath());
                    return null;
                }
                logD("SDK资源目录创建成功");
            } else {
                logD("SDK资源目录已存在");
            }
            return xinyousheDir;
        } catch (Exception e) {
            logE("获取SDK资源目录时发生异常：" + e.getMessage());
            return null;
        }
    }


    /**
     * 检查版本文件并清理不完整的版本
     *
     * @return 当前版本配置，失败时返回null
     */
    private Config readVersionConfig(String configName, Config serverConfig, File resourceDir, boolean isSdk) {

        logD("开始读取版本配置");
        // 读版本文件
        File localResourceDir = getLocalResourceDir();
        if (localResourceDir == null) {
            logE("获取资源目录失败");
            return null;
        }

        logD("资源目录路径：" + localResourceDir.getAbsolutePath());
        File configFile = new File(localResourceDir, configName);
        logD("版本配置文件路径：" + configFile.getAbsolutePath());

        // 读不到配置信息 初始化文件
        if(!configFile.exists()) {

            logD("本地版本文件不存在，将创建默认配置");

            boolean isSuccess = saveVersionConfig(serverConfig, isSdk);
            if(isSuccess) {

                logD("默认配置创建成功");

                return serverConfig;
            }
            else {
                logE("默认配置创建失败");
                return null;
            }

        } else {
            try {

                logD("开始解析版本配置文件");

                Config localConfig = this.getConfig(configFile);

                if(localConfig.getResourceVersion() < serverConfig.getResourceVersion()) {

                    // 清空文件夹
                    if (resourceDir != null) {
                        clearDirectory(resourceDir);
                    }

                    // 删除配置文件
                    if (configFile.exists()) {
                        if (configFile.delete()) {
                            logD("已删除版本配置文件：" + configFile.getAbsolutePath());
                        }
                    }

                    return serverConfig;

                }

                logD("版本配置读取成功");
                return localConfig;

            } catch (Exception e) {
                logE("读取版本配置失败：" + e.getMessage());
                return null;
            }
        }

    }

    /**
     * 读取 SDK 版本配置
     *
     * @return SDK 版本配置，失败时返回null
     */
    private Config readSDKVersionConfig() {
        return readVersionConfig("sdk_version", getSdkCurrentConfig(), getSdkResourceDir(), true);
    }

    /**
     * 读取心游社版本配置
     */
    private Config readXinyouVersionConfig() {
        return readVersionConfig("xinyoushe_version", getXinyousheConfig(), getXinyouResourceDir(), false);
    }

    /**
     * 读取版本配置
     * 
     * @param configFile 配置文件
     * @return 版本配置
     */

    private Config getConfig(File configFile) throws IOException, JSONException {

        // 从文件读取到内存
        logD("开始读取版本配置文件：" + configFile.getAbsolutePath());
        StringBuilder jsonBuilder = new StringBuilder();

        // 使用传统方式读取文件内容
        try (FileInputStream fis = new FileInputStream(configFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
        }

        String jsonContent = jsonBuilder.toString();
        logD("读取到的配置文件内容：" + jsonContent);
        JSONObject json = new JSONObject(jsonContent);

        Config localConfig = new Config(
                json.optString("appId", ""),
                json.optString("channel", ""),
                json.optString("version", ""),
                json.optInt("resourceVersion", 0),
                json.optString("resourceType", "")
        );
        localConfig.setResourceUrl(json.optString("resourceUrl", ""));

        logD("解析后的配置信息：\n" +
                "appId: " + localConfig.getAppId() + "\n" +
                "channel: " + localConfig.getChannel() + "\n" +
                "version: " + localConfig.getVersion() + "\n" +
                "resourceVersion: " + localConfig.getResourceVersion() + "\n" +
                "resourceType: " + localConfig.getResourceType() + "\n" +
                "resourceUrl: " + localConfig.getResourceUrl());

        return localConfig;

    }

    /**
     * 保存版本配置
     * 
     * @return 是否保存成功
     */
    private boolean saveVersionConfig(Config config, boolean isSdk) {

        File targetDir = getLocalResourceDir();

        if (targetDir == null) {
            return false;
        }

        File configFile = isSdk ?
                new File(targetDir, "sdk_version") :
                new File(targetDir, "xinyoushe_version");

        try {

            JSONObject json = new JSONObject();
            json.put("appId", config.getAppId());
            json.put("channel", config.getChannel());
            json.put("version", config.getVersion());
            json.put("resourceVersion", config.getResourceVersion());
            json.put("resourceType", config.getResourceType());
            json.put("resourceUrl", config.getResourceUrl());

            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(json.toString().getBytes());
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to save version config: " + e.getMessage());
            return false;
        }

    }

    /**
     * 清理资源
     */
    public void release() {
        executorService.shutdown();
    }

    /**
     * 获取下载文件
     * 
     * @return 下载文件
     */
    private File getDownloadFile() {

        if (context == null) {
            return null;
        }

        // 下载到资源目录
        File localResourceDir = getLocalResourceDir();

        if (localResourceDir == null) {
            return null;
        }

        return new File(localResourceDir, "update.zip");

    }

    /**
     * 检查资源文件是否存在并打印目录结构
     * 主要用于调试和问题排查
     */
    public void checkResourceFiles(Context context) {
        init(context);
        
        logD("开始检查资源文件");
        
        try {
            // 检查基础资源目录
            File baseDir = getLocalResourceDir();
            if (baseDir == null) {
                logE("基础资源目录获取失败");
                return;
            }
            logD("基础资源目录：" + baseDir.getAbsolutePath());
            logD("基础资源目录存在：" + baseDir.exists());
            
            // 如果基础目录存在，打印其内容
            if (baseDir.exists()) {
                logD("基础资源目录内容：");
                listFiles(baseDir, 1);
            }
            
            // 检查 SDK 资源目录
            File sdkDir = getSdkResourceDir();
            if (sdkDir == null) {
                logE("SDK资源目录获取失败");
                return;
            }
            logD("SDK资源目录：" + sdkDir.getAbsolutePath());
            logD("SDK资源目录存在：" + sdkDir.exists());
            
            // 如果 SDK 目录存在，打印其内容
            if (sdkDir.exists()) {
                logD("SDK资源目录内容：");
                listFiles(sdkDir, 1);
            }
            
            // 检查版本配置文件
            File configFile = new File(baseDir, "sdk_version");
            logD("版本配置文件：" + configFile.getAbsolutePath());
            logD("版本配置文件存在：" + configFile.exists());
            
            if (configFile.exists()) {
                logD("版本配置文件大小：" + configFile.length() + " bytes");
                // 读取并打印配置文件内容
                try {
                    Config config = getConfig(configFile);
                    logD("版本配置内容：\n" +
                            "appId: " + config.getAppId() + "\n" +
                            "channel: " + config.getChannel() + "\n" +
                            "version: " + config.getVersion() + "\n" +
                            "resourceVersion: " + config.getResourceVersion() + "\n" +
                            "resourceType: " + config.getResourceType() + "\n" +
                            "resourceUrl: " + config.getResourceUrl());
                } catch (Exception e) {
                    logE("读取版本配置失败：" + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            logE("检查过程中发生异常：" + e.getMessage());
        }
    }

    /**
     * 清空指定目录下的所有文件和子目录
     * @param dir 要清理的目录
     */
    private void clearDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            logD("目录不存在或为空，无需清理：" + (dir != null ? dir.getAbsolutePath() : "null"));
            return;
        }
        
        if (dir.isDirectory()) {
            try {
                logD("开始清理目录：" + dir.getAbsolutePath());
                File[] files = dir.listFiles();
                if (files == null) {
                    logD("目录为空，无需清理");
                    return;
                }
                
                for (File file : files) {
                    if (file.isDirectory()) {
                        clearDirectory(file);
                    }
                    if (file.delete()) {
                        logD("已删除：" + file.getAbsolutePath());
                    } else {
                        logW("删除失败：" + file.getAbsolutePath());
                    }
                }
                logD("目录清理完成：" + dir.getAbsolutePath());
            } catch (Exception e) {
                logE("清理目录时发生异常：" + e.getMessage());
            }
        } else {
            logW("路径不是目录：" + dir.getAbsolutePath());
        }
    }

    /**
     * 递归打印目录中的所有文件和文件夹
     * 
     * @param dir 要遍历的目录
     * @param level 当前遍历的层级（用于格式化输出）
     */
    private void listFiles(File dir, int level) {
        logD("开始遍历目录：" + dir.getAbsolutePath());
        File[] files = dir.listFiles();
        if (files == null) {
            logE("目录为空或无法访问：" + dir.getAbsolutePath());
            return;
        }
        
        String prefix = "  ".repeat(level);
        for (File file : files) {
            String type = file.isDirectory() ? "[目录] " : "[文件] ";
            logD(prefix + type + file.getAbsolutePath() + " (" + file.length() + " bytes)");
            if (file.isDirectory()) {
                listFiles(file, level + 1);
            }
        }
    }

    /**
     * 获取 armv7 架构的 libapp.so 文件路径
     * 
     * @return armv7 libapp.so 文件路径，如果文件不存在则返回 null
     */
    public String getArmv7LibAppPath() {
        File sdkResourceDir = getSdkResourceDir();
        if (sdkResourceDir == null) {
            logE("SDK资源目录获取失败，无法获取 armv7 libapp.so 路径");
            return null;
        }
        
        File armv7LibAppFile = new File(sdkResourceDir, "jni/armeabi-v7a/libapp.so");
        String armv7LibAppPath = armv7LibAppFile.getAbsolutePath();
        
        logD("检查 armv7 libapp.so 文件：" + armv7LibAppPath);
        
        if (!armv7LibAppFile.exists()) {
            logE("armv7 libapp.so 文件不存在：" + armv7LibAppPath);
            return null;
        }
        
        logD("armv7 libapp.so 文件存在，大小：" + armv7LibAppFile.length() + " bytes");
        return armv7LibAppPath;
    }

    /**
     * 获取 arm64 架构的 libapp.so 文件路径
     * 
     * @return arm64 libapp.so 文件路径，如果文件不存在则返回 null
     */
    public String getArm64LibAppPath() {
        File sdkResourceDir = getSdkResourceDir();
        if (sdkResourceDir == null) {
            logE("SDK资源目录获取失败，无法获取 arm64 libapp.so 路径");
            return null;
        }
        
        File arm64LibAppFile = new File(sdkResourceDir, "jni/arm64-v8a/libapp.so");
        String arm64LibAppPath = arm64LibAppFile.getAbsolutePath();
        
        logD("检查 arm64 libapp.so 文件：" + arm64LibAppPath);
        
        if (!arm64LibAppFile.exists()) {
            logE("arm64 libapp.so 文件不存在：" + arm64LibAppPath);
            return null;
        }
        
        logD("arm64 libapp.so 文件存在，大小：" + arm64LibAppFile.length() + " bytes");
        return arm64LibAppPath;
    }

    /**
     * 获取当前架构的 libapp.so 文件路径
     * 
     * @return libapp.so 文件路径，如果文件不存在则返回空字符串
     */
    public String getLibAppPath() {
        File sdkResourceDir = getSdkResourceDir();
        if (sdkResourceDir == null) {
            logE("SDK资源目录获取失败，无法获取 libapp.so 路径");
            return "";
        }
        
        // 获取系统架构
        String arch = getSystemArchitecture();

        if (arch.contains("x86") || arch.isEmpty()) {
            Log.d(TAG, "获取架构异常 : " + arch);
            return "";
        }

        // 构建libapp.so路径
        File libAppFile = new File(sdkResourceDir, "jni/" + arch + "/libapp.so");
        String libAppPath = libAppFile.getAbsolutePath();

        logD("检查 libapp.so 文件：" + libAppPath);

        if (!libAppFile.exists()) {
            logE("libapp.so 文件不存在：" + libAppPath);
            return "";
        }

        logD("libapp.so 文件存在，大小：" + libAppFile.length() + " bytes");
        return libAppPath;

    }

    private static Map<String, Object> getStringObjectMap(Config config) {
        // 构建请求数据
        Map<String, Object> root = new HashMap<>();
        root.put("id", 1);
        root.put("cmd", "version.res.getResUpdate");
        root.put("encode", 0);

        Map<String, Object> data = new HashMap<>();
        data.put("appId", config.getAppId());
        data.put("channel", config.getChannel());
        data.put("packageName", "*");
        data.put("version", config.getVersion());
        data.put("resVersion", config.getResourceVersion());
        String resType = config.getResourceType();
        if (resType == null) {
            resType = "android";
        }
        data.put("types", new String[] { resType });

        root.put("data", data);
        root.put("cookies", new HashMap<>());
        root.put("reqChain", new ArrayList<>());
        return root;
    }

    /**
     * 获取操作系统架构
     * @return 架构字符串，如：arm64-v8a, armeabi-v7a, x86, x86_64
     */
    public String getSystemArchitecture() {

        try {

            String arch = System.getProperty("os.arch");

            // 标准化架构名称
            if (arch == null) return "";
            if (arch.contains("aarch64") || arch.contains("arm64"))  return "arm64-v8a";
            if (arch.contains("arm"))  return "armeabi-v7a";
            if (arch.contains("x86_64")) return "x86_64";
            if (arch.contains("x86")) return "x86";
            return "";

        } catch (Exception ignored) {
        }
        return "";
    }

}
