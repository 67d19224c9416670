/*
 * Copies the pixels of a SurfaceView into a bitmap scaled by a given factor using PixelCopy, in
 * three variants: return the bitmap, hand it to native code, or save it as JPEG. Each call starts
 * its own HandlerThread, PixelCopy delivers the result on that thread, and the listener then quits
 * it. captureBitmap joins that thread, which makes it block until the copy ends; the other two
 * return at once.
 */
package com.syvibex.screenshot.pixelcopy;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

public class PixelCopier {
    public static final boolean enableLog = true;
    private static final String logTag = "UWA_AAR_PixelCopier";

    public static void doLog(String TAG, final int level, String text) {
    }

    public static Bitmap captureBitmap(SurfaceView surfaceView/*the GLSurfaceView need capture*/, float scale/*downscale the bitmap*/) {
        // A null view or an invalid surface stops the call before any bitmap or thread is made.
        if (surfaceView == null || !surfaceView.getHolder().getSurface().isValid()) {
            doLog(logTag, Log.WARN, "Invalid SurfaceView");
            return null;
        }

        // For example, a 1080x2340 view at scale 0.5 gives 540x1170; the cast truncates, so 1081
        // becomes 540; a side that truncates to 0 makes createBitmap throw.
        Bitmap screenShot = Bitmap.createBitmap(
                (int) (surfaceView.getWidth() * scale),
                (int) (surfaceView.getHeight() * scale),
                Bitmap.Config.ARGB_8888);

        long beginTime = System.currentTimeMillis();

        final HandlerThread handlerThread = new HandlerThread("UWA_T_PixelCopier");
        handlerThread.start();
        // A one-element array lets the anonymous listener set the result; join makes the write
        // visible to this thread.
        final boolean[] copied = {false};

        PixelCopy.request(surfaceView, screenShot, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                if (copyResult == PixelCopy.SUCCESS) {
                    doLog(logTag, Log.DEBUG, "PixelCopy.SUCCESS:" + screenShot.toString() + " size:" + screenShot.getByteCount());
                    copied[0] = true;
                } else {
                    doLog(logTag, Log.ERROR, "PixelCopy Error" + copyResult);
                }
                // quitSafely ends the looper after pending messages, which ends the thread and
                // lets join return.
                handlerThread.quitSafely();
            }
        }, new Handler(handlerThread.getLooper()));


        try {
          // Blocks the caller until the listener has run.
          handlerThread.join();
        }catch (Exception e) {
            e.printStackTrace();
        }

        doLog(logTag, Log.DEBUG, "Time elapsed ms:" + (System.currentTimeMillis() - beginTime));
        // Returns null on failure; on success the caller owns the bitmap.
        return copied[0] ? screenShot : null;
    }

    public static void captureBitmapAsync(SurfaceView surfaceView/*the GLSurfaceView need capture*/, float scale/*downscale the bitmap*/) {
        if (surfaceView == null || !surfaceView.getHolder().getSurface().isValid()) {
            doLog(logTag, Log.WARN, "Invalid SurfaceView");
            return;
        }

        final Bitmap screenShot = Bitmap.createBitmap(
                (int) (surfaceView.getWidth() * scale),
                (int) (surfaceView.getHeight() * scale),
                Bitmap.Config.ARGB_8888);

        final HandlerThread handlerThread = new HandlerThread("UWA_PixelCopier");
        handlerThread.start();

        PixelCopy.request(surfaceView, screenShot, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                if (copyResult == PixelCopy.SUCCESS) {
                    doLog(logTag, Log.DEBUG, "PixelCopy.SUCCESS:" + screenShot.toString() + " size:" + screenShot.getByteCount());
                    // The bitmap is recycled right after this returns, so native code may use its
                    // pixels only during the call.
                    NativeCallBack(screenShot);
                } else {
                    doLog(logTag, Log.ERROR, "PixelCopy Error" + copyResult);
                }
                // Recycled whether or not the copy succeeded.
                screenShot.recycle();
                handlerThread.quitSafely();
            }
        }, new Handler(handlerThread.getLooper()));
    }

    public static void captureAndSave(SurfaceView surfaceView/*the GLSurfaceView need capture*/, float scale/*downscale the bitmap*/, final String filePath) {
        if (surfaceView == null || !surfaceView.getHolder().getSurface().isValid()) {
            doLog(logTag, Log.WARN, "Invalid SurfaceView");
            return;
        }

        final Bitmap screenShot = Bitmap.createBitmap(
                                (int) (surfaceView.getWidth() * scale),
                                (int) (surfaceView.getHeight() * scale),
                                Bitmap.Config.ARGB_8888);

        final HandlerThread handlerThread = new HandlerThread("UWA_T_PixelCopier");
        handlerThread.start();

        PixelCopy.request(surfaceView, screenShot, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                if (copyResult == PixelCopy.SUCCESS) {
                    doLog(logTag, Log.DEBUG, "PixelCopy.SUCCESS:" + screenShot.toString() + " size:" + screenShot.getByteCount());
                    // 保存图片到 filePath
                    try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                        // Quality 80 JPEG, overwriting filePath; JPEG stores no alpha, so
                        // transparency is dropped.
                        screenShot.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                        doLog(logTag, Log.DEBUG, "Image Saved to: " + filePath);
                    } catch (IOException e) {
                        doLog(logTag, Log.ERROR, "Image not saved to: " + filePath + " " + e);
                    }

                } else {
                    doLog(logTag, Log.ERROR, "PixelCopy Error" + copyResult);
                }
                screenShot.recycle();
                handlerThread.quitSafely();
            }
        }, new Handler(handlerThread.getLooper()));
    }

    /**
     * Implemented in native code through JNI; it is called on the copier thread.
     */
    public static native void NativeCallBack(Bitmap screenShot);
}
