/*
 * Runs JSON POST requests and file downloads on three shared worker threads and hands every
 * outcome back on the main thread through a Handler. post opens a connection, turns the map into
 * JSON, writes the body, then reads the response; only status 200 goes to onSuccess. downloadFile
 * streams the body straight into the target file, posting percentage progress, and deletes the
 * file on any failure. release shuts the pool down for the whole class, and there is no way to
 * restart it.
 */
package com.mirotro.sdk.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;
    private static final String TAG = "HttpUtils";

    // 线程管理与主线程回调
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so each callback runs on the main thread, after the worker has
     * moved on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface HttpCallback {
        void onSuccess(String result);
        void onError(String error);
    }

    /**
     * callback may be null. A null data map fails inside the task and is reported through onError
     * instead of being thrown to the caller.
     */
    public static void post(String urlString, Map<String, Object> data, HttpCallback callback) {
        // 每次post调用都创建一个新连接
        executorService.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = createConnection(urlString);
                String jsonData = createJsonData(data);

                Log.d(TAG, "Request URL: " + urlString);
                Log.d(TAG, "Request Data: " + jsonData);

                // 发送请求
                sendRequest(conn, jsonData);

                // 处理响应
                handleResponse(conn, callback);

            } catch (Exception e) {
                // Catches every failure, including a bad URL, JSON errors, timeouts and I/O
                // errors; e.getMessage() can be null, and then onError receives null.
                Log.e(TAG, "POST request failed: " + e.getMessage());
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            } finally {
                if (conn != null) {
                    // Runs on success and on failure, so no connection is left open after the task
                    // ends.
                    conn.disconnect();
                }
            }
        });
    }

    private static HttpURLConnection createConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false); // 避免缓存干扰，确保每次请求都是新的
        return conn;
    }

    private static String createJsonData(Map<String, Object> data) throws JSONException {
        return createJsonObject(data).toString();
    }

    /**
     * Nested maps become objects and any Iterable becomes an array, both recursively; e.g. {"a":
     * List["x", Map{"b":1}]} serializes as {"a":["x",{"b":1}]}.
     */
    private static JSONObject createJsonObject(Map<String, Object> data) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Map) {
                json.put(key, createJsonObject((Map<String, Object>) value));
            } else if (value instanceof Iterable) {
                json.put(key, createJsonArray((Iterable<?>) value));
            } else if (value instanceof String[] || value instanceof Object[]) {
                JSONArray array = new JSONArray();
                for (Object item : (Object[]) value) {
                    array.put(item);
                }
                json.put(key, array);
            } else {
                // Strings, numbers, booleans and other values go to JSONObject.put unchanged; a
                // null value leaves the key out of the JSON.
                json.put(key, value);
            }
        }
        return json;
    }

    private static JSONArray createJsonArray(Iterable<?> iterable) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object item : iterable) {
            if (item instanceof Map) {
                jsonArray.put(createJsonObject((Map<String, Object>) item));
            } else if (item instanceof Iterable) {
                jsonArray.put(createJsonArray((Iterable<?>) item));
            } else {
                jsonArray.put(item);
            }
        }
        return jsonArray;
    }

    private static void sendRequest(HttpURLConnection conn, String jsonData) throws IOException {
        // Getting the output stream opens the connection; try-with-resources closes the stream,
        // which completes the request body before the response is read.
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonData.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
            os.flush();
        }
    }

    private static void handleResponse(HttpURLConnection conn, HttpCallback callback) throws IOException {
        // Blocks until the status line arrives or the read timeout of 15 seconds expires; a
        // timeout throws and ends up in post's catch.
        int responseCode = conn.getResponseCode();
        Log.d(TAG, "Response Code: " + responseCode);

        // Only exactly 200 is a success; 201 or 204 go to onError with just the code, and their
        // body is not read.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine drops line breaks, so a body spread over several lines reaches
                // onSuccess joined into one line.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            String responseData = response.toString();
            Log.d(TAG, "Response Data: " + responseData);

            if (callback != null) {
                mainHandler.post(() -> callback.onSuccess(responseData));
            }
        } else {
            String errorMsg = "HTTP error code: " + responseCode;
            Log.e(TAG, errorMsg);
            if (callback != null) {
                mainHandler.post(() -> callback.onError(errorMsg));
            }
        }
    }

    public interface DownloadCallback {
        void onProgress(int progress);
        void onSuccess(File file);
        void onError(String error);
    }

    /**
     * callback is used without null checks, so it must be non-null. Any status other than 200 is
     * raised as an IOException and handled like every other failure.
     */
    public static void downloadFile(String fileUrl, File destFile, DownloadCallback callback) {
        executorService.execute(() -> {
            HttpURLConnection conn = null;

            try {
                URL url = new URL(fileUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                
                // 设置请求头
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Connection", "keep-alive");
                
                conn.setDoInput(true);
                conn.setUseCaches(false);

                // 获取文件大小
                int fileLength = conn.getContentLength();
                Log.d(TAG, "File size: " + fileLength + " bytes");

                // 检查响应码
                int responseCode = conn.getResponseCode();
                // Checked before the file is opened, so an error response writes no data to
                // destFile.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                // 确保目标目录存在
                File parentDir = destFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    // The return value of mkdirs is ignored; if the folder still can't be created,
                    // opening the FileOutputStream throws and the download fails.
                    parentDir.mkdirs();
                }

                // 直接从InputStream写入目标文件
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                        total += count;
                        if (fileLength > 0) {
                            // Worked out in long, so large files do not overflow; e.g. 8192 of
                            // 20000 bytes gives 40. One progress post is made per buffer read, so
                            // the same percentage can arrive many times.
                            int progress = (int) (total * 100 / fileLength);
                            mainHandler.post(() -> callback.onProgress(progress));
                        }
                    }

                    // 下载完成
                    mainHandler.post(() -> callback.onSuccess(destFile));
                }

            } catch (Exception e) {
                Log.e(TAG, "Download failed: " + e.getMessage());
                mainHandler.post(() -> callback.onError("Download failed: " + e.getMessage()));
                // 删除不完整的文件
                if (destFile.exists()) {
                    destFile.delete();
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    // 释放资源的方法
    public static void release() {
        // Queued tasks still run, but any post or downloadFile after this is rejected by the pool
        // with a RejectedExecutionException thrown to the caller.
        executorService.shutdown();
    }
}
