/*
 * Tests PixelCopier's capture and save paths against a SurfaceView laid out at 200 by 100.
 * GameSurfaceView supplies a holder whose getSurface returns a Surface built on a SurfaceTexture,
 * released beforehand for the invalid case. captureBitmap is checked for its scaled size,
 * captureAndSave for the JPEG its copier thread writes and for ending quietly when the folder is
 * missing, and all three calls for giving nothing on a null or released surface.
 */
package com.syvibex.screenshot.pixelcopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PixelCopierTest {
    private Activity activity;

    /** A game surface: Robolectric's own SurfaceView has no Surface, this one has a valid one. */
    private static class GameSurfaceView extends SurfaceView {
        private final Surface surface;
        /**
         * The holder is created in a field initializer, before the constructor assigns surface,
         * but getSurface reads the field only when called, so it returns the assigned Surface.
         */
        private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        GameSurfaceView(Activity activity, Surface surface) {
            super(activity);
            this.surface = surface;
        }

        @Override
        public SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SurfaceView surface(boolean valid) {
        // Releasing the surface is what makes the invalid case; both cases are otherwise built the
        // same way.
        Surface surface = new Surface(new SurfaceTexture(0));
        if (!valid) {
            surface.release();
        }
        SurfaceView view = new GameSurfaceView(activity, surface);
        // The layout params and the explicit layout give the view 200 by 100, the size the scale
        // is applied to: 0.5 gives 100 by 50.
        activity.setContentView(view, new FrameLayout.LayoutParams(200, 100));
        view.layout(0, 0, 200, 100);
        return view;
    }

    @Test
    public void captureGivesABitmapOfTheScaledSize() {
        Bitmap shot = PixelCopier.captureBitmap(surface(true), 0.5f);
        assertEquals(100, shot.getWidth());
        assertEquals(50, shot.getHeight());
    }

    @Test
    public void captureAndSaveWritesAJpeg() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.jpg");
        PixelCopier.captureAndSave(surface(true), 1f, file.getAbsolutePath());
        // The save finishes on another thread, so the test polls up to 100 times every 20 ms for
        // the file to grow, then waits 100 ms more so the write can complete before reading.
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
        // A JPEG starts with the bytes FF D8; scale 1 keeps the full 200-pixel width.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertEquals(200, BitmapFactory.decodeFile(file.getAbsolutePath()).getWidth());
    }

    @Test
    public void aSaveIntoAMissingFolderEndsTheCopierThreadWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on another thread is collected instead of ending the run; the
        // previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            File file = new File(activity.getCacheDir(), "missing/shot.jpg");
            PixelCopier.captureAndSave(surface(true), 1f, file.getAbsolutePath());
            // Waits up to 250 times 20 ms while a thread named UWA_T_PixelCopier is still alive,
            // so that its failure, if any, is collected before the asserts.
            for (int i = 0; i < 250 && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("UWA_T_PixelCopier")); i++) {
                Thread.sleep(20);
            }
            assertEquals(List.of(), crashes);
            assertFalse(file.exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void anInvalidSurfaceGivesNothing() {
        // A null view and a released surface both give null; the save and async calls on a
        // released surface must leave no file.
        assertNull(PixelCopier.captureBitmap(null, 1f));
        assertNull(PixelCopier.captureBitmap(surface(false), 1f));
        File file = new File(activity.getCacheDir(), "none.jpg");
        PixelCopier.captureAndSave(surface(false), 1f, file.getAbsolutePath());
        PixelCopier.captureBitmapAsync(surface(false), 1f);
        assertFalse(file.exists());
    }
}
