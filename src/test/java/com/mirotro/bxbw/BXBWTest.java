/*
 * Tests BXBWFileDown and BXBWHelper in a Robolectric Activity against a loopback HTTP server that
 * answers each path with its own name as the body. The server counts hits per path, delays /slow/
 * paths by 400 ms and answers /missing/ paths with 404. A finished download writes the file and a
 * sibling file with a .hash extension holding the given hash, which the tests treat as the sign of
 * completion. Extra callers run on their own threads, so a caller that stays blocked shows up as a
 * thread still alive.
 */
package com.mirotro.bxbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.mirotro.sdk.android.DartPlayer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BXBWTest {
    private Activity activity;
    private HttpServer server;
    private File dir;
    /**
     * Written from the server's pool threads, hence the concurrent map and atomic counters.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Fresh singletons, so BXBWFileDown and BXBWHelper are built for this test's Activity.
        DartPlayer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dir = activity.getFilesDir();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /slow/... answers after 400 ms; /missing/... is not there
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = ("asset " + path).getBytes(StandardCharsets.UTF_8);
            if (path.startsWith("/slow/")) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ignored) {
                }
            }
            // A 404 still carries a body of the stated length.
            exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Eight handler threads, so slow requests are served in parallel.
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String file(String name) {
        return new File(dir, name).getAbsolutePath();
    }

    /** startDownloadFile on a thread of its own, as another caller would. */
    private Thread startDownloadFileElsewhere(String path, String name) {
        Thread caller = new Thread(() -> BXBWFileDown.getInstance(activity).startDownloadFile(url(path), file(name), "h"));
        caller.start();
        return caller;
    }

    private static void assertReturns(Thread caller) throws InterruptedException {
        // Waits up to five seconds; a caller still alive then is blocked in startDownloadFile.
        caller.join(5000);
        assertFalse("the caller still waits", caller.isAlive());
    }

    private static void waitFor(File file) throws InterruptedException {
        // Polls every 20 ms for up to five seconds and returns quietly on timeout, leaving the
        // caller's assertion to report it.
        for (int i = 0; i < 250 && !file.exists(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void startDownloadFileReturnsWithTheFileAndItsHash() throws Exception {
        // The call returns only once the file and its hash are written, so both are read right
        // after.
        BXBWFileDown.getInstance(activity).startDownloadFile(url("/a.unity3d"), file("a.unity3d"), "hash-a");

        assertEquals("asset /a.unity3d", new String(Files.readAllBytes(new File(file("a.unity3d")).toPath())));
        assertEquals("hash-a", new String(Files.readAllBytes(new File(file("a.hash")).toPath())));

        // A 404 leaves no hash file.
        BXBWFileDown.getInstance(activity).startDownloadFile(url("/missing/b.unity3d"), file("b.unity3d"), "hash-b");
        assertFalse(new File(file("b.hash")).exists());
    }

    @Test
    public void workerThreadsDownloadQueuedFilesAndASecondCallerWaits() throws Exception {
        BXBWFileDown down = BXBWFileDown.getInstance(activity);
        // Five slow tasks occupy the five workers the comment below relies on.
        for (int i = 0; i < 5; i++) {
            down.downloadFileToTask(url("/slow/w" + i + ".unity3d"), file("w" + i + ".unity3d"), "h");
        }
        // c waits in the queue while the five workers are busy: queued twice, it is fetched once
        down.downloadFileToTask(url("/slow/c.unity3d"), file("c.unity3d"), "hash-c");
        down.downloadFileToTask(url("/slow/c.unity3d"), file("c.unity3d"), "hash-c");
        // Gives the workers time to take their tasks before the other callers start.
        Thread.sleep(150);

        // Both extra callers must return, and a hit count of 1 shows that neither they nor the
        // second queued task fetched c again.
        Thread second = startDownloadFileElsewhere("/slow/c.unity3d", "c.unity3d");
        Thread third = startDownloadFileElsewhere("/slow/c.unity3d", "c.unity3d");
        assertReturns(second);
        assertReturns(third);
        assertEquals("hash-c", new String(Files.readAllBytes(new File(file("c.hash")).toPath())));
        assertEquals(1, hits.get("/slow/c.unity3d").get());

        CountDownLatch done = new CountDownLatch(1);
        // Completion is reported through the callback, awaited for up to five seconds.
        down.downloadFileToTaskOneTime(url("/d.unity3d"), file("d.unity3d"), "hash-d", done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(new File(file("d.hash")).exists());
    }

    @Test
    public void aSecondCallerWaitsForAFileThatStartDownloadFileIsFetching() throws Exception {
        // After 150 ms the first caller is mid-request; the second must wait for that fetch
        // instead of starting its own, and finds the hash present when it returns.
        Thread first = startDownloadFileElsewhere("/slow/f.unity3d", "f.unity3d");
        Thread.sleep(150);
        assertReturns(startDownloadFileElsewhere("/slow/f.unity3d", "f.unity3d"));
        assertTrue(new File(file("f.hash")).exists());
        assertReturns(first);
        assertEquals(1, hits.get("/slow/f.unity3d").get());
    }

    @Test
    public void stopDropsQueuedDownloadsAndResumeStartsAgain() throws Exception {
        BXBWFileDown down = BXBWFileDown.getInstance(activity);
        // Eight slow tasks against five workers leave some queued when stop comes 100 ms later.
        for (int i = 0; i < 8; i++) {
            down.downloadFileToTask(url("/slow/q" + i + ".unity3d"), file("q" + i + ".unity3d"), "h");
        }
        Thread.sleep(100);
        down.stopDownloadFile();
        // Allows running downloads to finish; the assertion then accepts at most the five that
        // were running.
        Thread.sleep(1000);
        int done = 0;
        for (int i = 0; i < 8; i++) {
            done += new File(file("q" + i + ".hash")).exists() ? 1 : 0;
        }
        assertTrue("downloaded " + done, done <= 5);

        // Resumes the workers before queuing again after the stop.
        down.resumeThreadWork();
        down.downloadFileToTask(url("/e.unity3d"), file("e.unity3d"), "hash-e");
        waitFor(new File(file("e.hash")));
        assertTrue(new File(file("e.hash")).exists());

        // a caller waiting for a download that stop drops is let go, one waiting for a running download when it ends
        for (int i = 0; i < 6; i++) {
            // r0 to r4 start on the five workers, and r5 waits in the queue.
            down.downloadFileToTask(url("/slow/r" + i + ".unity3d"), file("r" + i + ".unity3d"), "h");
        }
        Thread.sleep(100);
        Thread running = startDownloadFileElsewhere("/slow/r0.unity3d", "r0.unity3d");
        Thread dropped = startDownloadFileElsewhere("/slow/r5.unity3d", "r5.unity3d");
        Thread.sleep(100);
        // dropped has to return without its file, and running only after r0 finishes, which its
        // hash file confirms.
        down.stopDownloadFile();
        assertReturns(dropped);
        assertReturns(running);
        assertTrue(new File(file("r0.hash")).exists());
    }

    private static java.util.List<View> views(WindowManager windowManager) {
        org.robolectric.shadows.ShadowWindowManagerImpl shadow = org.robolectric.shadow.api.Shadow.extract(windowManager);
        return shadow.getViews();
    }

    private static float toDegrees(View button) {
        Animation animation = button.getAnimation();
        // The end angle of the rotation animation set on the button, read by reflection.
        return ReflectionHelpers.getField(animation, "mToDegrees");
    }

    @Test
    public void floatingWindowShowsOnceWithButtonsTurningOppositeWays() {
        BXBWHelper helper = BXBWHelper.getInstance(activity);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int before = views(windowManager).size();

        helper.showFloatingWindow();
        // The second call must not add another window.
        helper.showFloatingWindow();

        assertEquals(before + 1, views(windowManager).size());
        View window = views(windowManager).get(before);
        assertEquals(360f, toDegrees(window.findViewById(R.id.button3)), 0);
        assertEquals(-360f, toDegrees(window.findViewById(R.id.button2)), 0);

        helper.closeFloatingWindow();
        assertEquals(before, views(windowManager).size());
    }

    @Test
    public void delayedWindowShowsAfterTenSecondsUnlessClosedFirst() {
        BXBWHelper helper = BXBWHelper.getInstance(activity);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int before = views(windowManager).size();

        helper.showFloatingWindowDelayed();
        // Nine seconds of main-looper time is not enough; the tenth second shows the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(before, views(windowManager).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before + 1, views(windowManager).size());
        helper.closeFloatingWindow();

        helper.showFloatingWindowDelayed();
        // Closing before the delay ends cancels the pending show.
        helper.closeFloatingWindow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(before, views(windowManager).size());
    }
}
