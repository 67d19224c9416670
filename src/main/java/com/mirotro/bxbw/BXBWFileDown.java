/*
 * Downloads files over HTTP to local paths and, on success, writes a companion hash file beside
 * each one, all through one shared instance. There are two entry routes. startDownloadFile blocks
 * its caller until a download of that path ends, starting a new thread or joining one already in
 * flight. downloadFileToTask and downloadFileToTaskOneTime instead queue a task for five worker
 * threads and return at once. downloadingFiles marks the paths in flight, and the complete and
 * error handlers clear those marks and release every caller waiting on the path; stopDownloadFile
 * and resumeThreadWork switch the workers off and back on.
 */
package com.mirotro.bxbw;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BXBWFileDown {

    /**
     * Created once by getInstance; volatile so other threads see a fully built object under
     * double-checked locking.
     */
    private static volatile BXBWFileDown instance; // 单例对象
    private static final String TAG = "BXBWFileDown";
    /**
     * Each worker reads this at the top of every loop pass; stopDownloadFile clears it and
     * resumeThreadWork sets it again.
     */
    private volatile boolean isRunning = true;

    // 正在下载的文件队列，使用数据结构保存正在下载的文件路径，确保线程安全
    private final ConcurrentHashMap<String, AtomicBoolean> downloadingFiles;
    /**
     * Maps a path to its queued task; filled on enqueue and emptied by the complete and error
     * handlers or by stopDownloadFile.
     */
    private final ConcurrentHashMap<String, DownloadTask> taskQueueMap;
    private final BlockingQueue<DownloadTask> taskQueue;
    /**
     * Holds one combined Runnable per path that releases every blocked startDownloadFile caller;
     * whoever removes it first runs it, so it runs at most once.
     */
    private final ConcurrentHashMap<String, Runnable> waitingCallbacks;
    /**
     * Fed only by the downloadFileToTaskOneTime success handler and drained by the single thread
     * from processCallbacks, so those callbacks run one at a time in completion order.
     */
    private final BlockingQueue<Runnable> callbackQueue = new LinkedBlockingQueue<>(); // 回调队列
    // 线程池大小，使用固定大小线程池来执行下载任务
    private static final int THREAD_POOL_SIZE = 5;
    /**
     * Five threads started in the constructor; resumeThreadWork replaces a slot only after its
     * thread has ended.
     */
    private final Thread[] workerThreads; // 线程池
    private Context context;

    // 私有构造函数，防止外部实例化
    private BXBWFileDown(Context context) {
        this.context = context;
        this.downloadingFiles = new ConcurrentHashMap<>(); // 正在下载的文件队列初始化为空
        this.taskQueueMap = new ConcurrentHashMap<>();
        this.waitingCallbacks = new ConcurrentHashMap<>();
        this.taskQueue = new LinkedBlockingQueue<>();
        // 初始化线程池
        this.workerThreads = new Thread[THREAD_POOL_SIZE];
        for (int i = 0; i < THREAD_POOL_SIZE; i++) {
            // The first getInstance call therefore starts six threads: these five workers plus the
            // callback thread.
            workerThreads[i] = new Thread(new Worker(), "Worker-" + i);
            workerThreads[i].start();
        }
        processCallbacks();

    }

    // 单例方法，使用双重校验锁确保线程安全
    public static BXBWFileDown getInstance(Context context) {
        if (instance == null) {  // 第一次判空
            synchronized (BXBWFileDown.class) {  // 同步块
                if (instance == null) {  // 第二次判空
                    // Only the first caller's context is kept; contexts passed in later calls are
                    // ignored.
                    instance = new BXBWFileDown(context);
                }
            }
        }
        return instance;
    }

    private void processCallbacks() {
        // Loops for the life of the process; only an interrupt ends it.
        new Thread(() -> {
            try {
                while (true) {
                    // 阻塞获取 Runnable，如果队列为空，则等待
                    Runnable callback = callbackQueue.take(); // 阻塞操作
                    if (callback != null) {
                        // 执行回调
                        callback.run();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // 恢复中断状态
            }
        }).start();
    }

    // 在新线程中下载文件，当前线程等待下载完成之后继续执行下面的代码
    public void startDownloadFile(final String fileUrl, final String destinationFile, final String hash) {
        // One latch per call, counted down either by this call's own download handlers or by the
        // waiting callback for the path.
        CountDownLatch latch = new CountDownLatch(1);
        // 检查文件是否正在下载
        if (isFileDownloading(destinationFile)) {
            // merge chains callbacks so one run releases every waiter: with waiters A then B on a
            // path, the stored Runnable runs A's countDown, then B's.
            Log.d(TAG, "文件正在下载，" + fileUrl + " 将添加回调到等待队列");
            // 文件正在下载，添加回调函数到等待队列（同一文件的多个等待者依次释放）
            waitingCallbacks.merge(destinationFile, () -> {
                // 文件下载完成后，countDown 来释放等待
                latch.countDown();
                Log.d(TAG, "等待下载的资源" + destinationFile + "完成");
            }, (waiting, next) -> () -> {
                waiting.run();
                next.run();
            });
            // 添加回调前下载已经结束时，由这里执行等待的回调函数
            if (!isFileDownloading(destinationFile)) {
                // The download may have ended between the first check and merge, leaving no
                // handler to run the callback, so it is run here; remove is atomic, so it cannot
                // also run in a handler.
                Runnable waitingCallback = waitingCallbacks.remove(destinationFile);
                if (waitingCallback != null) {
                    waitingCallback.run();
                }
            }
            // 主线程等待下载完成

            try {
                // On interrupt the caller returns before the download ends, and the interrupt
                // status is not restored.
                latch.await();
            } catch (InterruptedException e) {
                // 主线程中断异常
                Log.e(TAG, "主线程等待被中断", e);
            }
            return;
        }
        // 标记文件正在下载
        markFileAsDownloading(destinationFile);

        // 直接下载文件，不创建 DownloadTask
        new Thread(() -> {
            // Runs on its own new thread, outside the worker pool, so stopDownloadFile and the
            // task queue do not affect it.
            DownloadFile(fileUrl, destinationFile,
                    () -> {
                        // 下载完成回调
                        onDownloadComplete(destinationFile, hash);
                        // Counted down after the handler, so the caller resumes only once the hash
                        // file is written and the marks are cleared.
                        latch.countDown();  // 下载完成时计数器减一
                    },
                    () -> {
                        // 下载失败回调
                        onDownloadError(destinationFile);
                        latch.countDown();  // 下载失败时也计数器减一
                    });
        }).start();
        //await等待下载结束后继续执行下面的代码
        try {
            latch.await();
        } catch (InterruptedException e) {
            // 主线程中断异常
            Log.e(TAG, "主线程等待被中断", e);
        }
    }

    public void stopDownloadFile (){
        // Downloads already in progress are not interrupted.
        isRunning = false;
        // 释放等待被取消任务的调用方，正在下载的文件完成后再释放
        for (DownloadTask task : taskQueue) {
            // Tasks dropped from the queue never reach a handler, so their waiting callers are
            // released here instead.
            Runnable waitingCallback = waitingCallbacks.remove(task.destinationFile);
            if (waitingCallback != null) {
                waitingCallback.run();
            }
        }
        taskQueue.clear();
        // Clearing every mark, including those of downloads still running, means any path is
        // accepted again by the start and enqueue methods.
        downloadingFiles.clear();
        taskQueueMap.clear();
    }

    //恢复线程工作
    public void resumeThreadWork(){
        // Acts only after a stop; a worker that is still alive keeps its slot.
        if(!isRunning){
            isRunning = true;
            for (int i = 0; i < workerThreads.length; i++) {
                if(workerThreads[i] == null || !workerThreads[i].isAlive()){
                workerThreads[i] = new Thread(new Worker(), "Worker-" + i);
                workerThreads[i].start();
                }
            }
            Log.d(TAG, "下载任务已恢复");
        }
    }

    //后台下载任务，把任务添加到任务队列，然后等待线程池中的线程来执行下载任务
    public void downloadFileToTask(String fileUrl, String destinationFile,String hash) {
        // A path already in flight makes this call return silently, and its hash is dropped.
        if(isFileDownloading(destinationFile)){
            return;
        }
        markFileAsDownloading(destinationFile);
        // These handlers run on the worker thread inside DownloadFile.
        DownloadTask task = new DownloadTask(fileUrl, destinationFile, () -> {
            onDownloadComplete(destinationFile,hash);
        }, () -> {
            onDownloadError(destinationFile);
        });
        // 将文件添加到正在下载的映射中
        taskQueueMap.put(destinationFile, task);
        // 将任务添加到任务队列
        taskQueue.offer(task);
    }

    /**
     * Same as downloadFileToTask, but callback runs on the callback thread after a success; after
     * a failure, or for a path already in flight, it never runs.
     */
    public void downloadFileToTaskOneTime(String fileUrl, String destinationFile,String hash , Runnable callback) {
        if(isFileDownloading(destinationFile)){
            return;
        }
        markFileAsDownloading(destinationFile);
        DownloadTask task = new DownloadTask(fileUrl, destinationFile, () -> {
            onDownloadComplete(destinationFile,hash);
            // Queued after the handler, so the callback sees the hash file written and the marks
            // cleared.
            callbackQueue.offer(callback); // 将回调添加到队列中
        }, () -> {
            onDownloadError(destinationFile);
        });
        // 将文件添加到正在下载的映射中
        taskQueueMap.put(destinationFile, task);
        // 将任务添加到任务队列
        taskQueue.offer(task);
    }


    // 任务完成后的回调处理
    private void onDownloadComplete(String destinationFile, String hash) {
        //生成hash文件
        createHashFile(destinationFile, hash);
        // 从正在下载的映射中移除文件
        downloadingFiles.remove(destinationFile);
        // The order is hash file, then marks cleared, then waiters released, so a released caller
        // finds both the file and its hash file in place.
        taskQueueMap.remove(destinationFile);
        Runnable waitingCallback = waitingCallbacks.remove(destinationFile);
        if (waitingCallback != null) {
            waitingCallback.run(); // 执行等待的回调函数
        }
    }

    // 任务失败后的回调处理
    private void onDownloadError(String destinationFile) {
        // 从正在下载的映射中移除文件
        downloadingFiles.remove(destinationFile);
        // Failure gets the same cleanup but no hash file; waiters are still released, so
        // startDownloadFile callers cannot tell failure from success.
        taskQueueMap.remove(destinationFile);

        Runnable waitingCallback = waitingCallbacks.remove(destinationFile);
        if (waitingCallback != null) {
            waitingCallback.run(); // 执行等待的回调函数
        }
    }

    // 工作线程类：每个线程从任务队列中获取任务并执行下载
    private class Worker implements Runnable {
        @Override
        public void run() {
            while (isRunning) {
                try {
                    // 从任务队列中获取一个任务
                    DownloadTask task = taskQueue.take();
                    // 将文件标记为正在下载
                    markFileAsDownloading(task.destinationFile);
                    // The download and its handlers run synchronously on this worker thread before
                    // the next take.
                    DownloadFile(task.fileUrl, task.destinationFile, task.onSuccess, task.onError);
                } catch (InterruptedException e) {
                    // 线程中断时记录日志并恢复中断状态
                    Log.d(TAG, Thread.currentThread().getName() + " 被中断");
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // 下载文件的核心方法
    public void DownloadFile(String fileUrl, String destinationFile, Runnable onSuccess, Runnable onError) {
        // Runs synchronously on the calling thread and reports its outcome only through the
        // callbacks: any exception, including a non-200 status or an interrupt, leads to onError.
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // Only 200 counts; for example 206 or 404 throws and goes to onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP error code: " + connection.getResponseCode());
            }

            in = connection.getInputStream();
            // Truncates any existing file; a failed transfer leaves whatever bytes were already
            // written.
            out = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[4096];
            int length;

            // 将文件流写入目标文件
            while ((length = in.read(buffer)) != -1) {
                //增加是否正在中段的判断
                if (Thread.interrupted()) {
                    // Thread.interrupted clears the flag and is checked once per 4096-byte chunk;
                    // the exception ends up in the catch below.
                    Log.d(TAG,  " 下载任务被中断");
                    throw new InterruptedException("下载任务被中断");
                }
                out.write(buffer, 0, length);
            }
            out.flush(); // 强制将缓冲区数据写入文件
            //  在文件写入完成后执行回调
            if (onSuccess != null) {
                // Runs before the streams are closed in finally.
                onSuccess.run();
            }
        } catch (Exception e) {
            Log.e(TAG, "下载失败：" + fileUrl, e);
            if (onError != null) {
                onError.run();
            }
        } finally {
            // Close errors are only printed, because the outcome has already been reported.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }

        }
    }

    // 检查文件是否正在下载
    private boolean isFileDownloading(String destinationFile) {
        AtomicBoolean isDownloading = downloadingFiles.get(destinationFile);
        // A path with no entry counts as not downloading.
        return isDownloading != null && isDownloading.get();
    }

    // 将文件标记为正在下载
    private void markFileAsDownloading(String destinationFile) {
        // Replaces any existing entry for the path.
        downloadingFiles.put(destinationFile, new AtomicBoolean(true));
    }

    // 创建hash文件
    private void createHashFile(String destinationFile, String hash) {
        // 获取文件路径，并将 .unity3d 后缀替换为 .hash
        String hashFilePath = destinationFile.replace(".unity3d", ".hash");
        // replace swaps every ".unity3d", for example /d/a.unity3d becomes /d/a.hash; FileWriter
        // then overwrites that file with the hash text.
        File hashFile = new File(hashFilePath);
        // 写入hash值到文件
        try (FileWriter writer = new FileWriter(hashFile)) {
            writer.write(hash);
        } catch (IOException e) {
            // A failure here is only logged; the download still counts as complete.
            Log.e(TAG, "生成 hash 文件失败：" + hashFile.getAbsolutePath(), e);
        }
    }

    // 定义一个任务类，表示下载任务
    private static class DownloadTask {
        String fileUrl;
        String destinationFile;
        Runnable onSuccess;
        Runnable onError;

        public DownloadTask(String fileUrl, String destinationFile, Runnable onSuccess, Runnable onError) {
            this.fileUrl = fileUrl;
            this.destinationFile = destinationFile;
            this.onSuccess = onSuccess;
            this.onError = onError;
        }
    }

    // 定义结果回调接口（可选）
    public interface DownloadCallback {
        void onDownloadComplete();

        void onDownloadError();
    }

}
