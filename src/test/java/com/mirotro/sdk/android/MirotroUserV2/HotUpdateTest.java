/*
 * Tests the hot update check that Init runs when setCheckHotUpdate is on, using a local
 * VersionServer. It covers the request sent, the update and download dialogs, where the zip is
 * unpacked, and how the saved resource version feeds the next check. The error and refusal cases
 * shown all still end in a code-0 init. setUp points ResourceManager at the server, scripts the
 * Flutter init answer with the default profile and starts a game. Tests that init again must reset
 * DartPlayer and then register the version URL and init answer once more. tearDown restores
 * os.arch and closes the server.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.resource.ResourceManager;
import com.mirotro.sdk.android.resource.UpdateCallback;
import com.talvidor.xylib.XYActivity;

import io.flutter.embedding.engine.FlutterEngineGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    /**
     * os.arch is a JVM-wide property that one test changes, so its value is kept here for tearDown
     * to restore.
     */
    private final String arch = System.getProperty("os.arch");
    private VersionServer server;
    private XYActivity activity;

    @Before
    public void setUp() throws Exception {
        DartPlayer.reset();
        server = new VersionServer();
        // The URL has to be set before Init, because Init sends its version check to it.
        ResourceManager.getInstance().setVersionUrl(server.url("/rpc"));
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit", SdkFixture.profile());
        activity = SdkFixture.startGame();
    }

    @After
    public void tearDown() {
        System.setProperty("os.arch", arch);
        server.close();
    }

    private static MirotroUserConfig hotUpdateConfig() {
        MirotroUserConfig config = SdkFixture.config();
        config.setCheckHotUpdate(true);
        return config;
    }

    /**
     * Returns once Init has called back or a dialog is showing, because an offered update off
     * Wi-Fi stops Init at the update dialog until a button is pressed.
     */
    private SdkFixture init(Activity activity, MirotroUserConfig config) throws Exception {
        SdkFixture game = new SdkFixture();
        MirotroUser.Init(activity, config, game);
        VersionServer.await(() -> !game.calls.isEmpty() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return game;
    }

    /** Init, waiting for its answer: on Wi-Fi the download dialog shows before the download ends. */
    private SdkFixture initAndAwaitAnswer(Activity activity, MirotroUserConfig config) throws Exception {
        SdkFixture game = new SdkFixture();
        MirotroUser.Init(activity, config, game);
        VersionServer.await(() -> !game.calls.isEmpty());
        return game;
    }

    /**
     * Marks the active network as Wi-Fi in the shadow ConnectivityManager. The tests that use it
     * expect the download to start without a click on the update dialog.
     */
    private static void onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    /**
     * Unpacked resources go here, in a folder beside the app's files directory. Its parent also
     * holds sdk_version and xinyoushe.
     */
    private File sdkDir() {
        return new File(activity.getFilesDir().getParentFile(), "dordelor.com.v3/sdk");
    }

    /**
     * Finds a dialog's view by resource name, since the ids are resolved at run time.
     */
    private static View view(Dialog dialog, String name) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    /**
     * Off Wi-Fi, a check that offers version 7 shows UpdateDialog with the download size. Update
     * shows DownloadDialog, and once the download finishes Init answers 0. Entries are unpacked
     * with their android/ prefix removed, and the ../outside.txt entry is kept from escaping
     * sdkDir.
     */
    @Test
    public void offWifiTheUpdateDialogDownloadsAndUnzipsTheNewResources() throws Exception {
        server.zip = VersionServer.zipOf("android/index.html", "android/jni/arm64-v8a/libapp.so", "../outside.txt");
        server.offer(7);

        SdkFixture game = init(activity, hotUpdateConfig());

        JSONObject request = new JSONObject(server.requests.get(0));
        assertEquals("version.res.getResUpdate", request.getString("cmd"));
        JSONObject data = request.getJSONObject("data");
        assertEquals("com.mirotro.sdk.android.v3", data.getString("appId"));
        // 5 is the resource version reported before any update has been saved.
        assertEquals(5, data.getInt("resVersion"));
        assertEquals("android", data.getJSONArray("types").getString(0));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof UpdateDialog);
        // The size shown is bytes / 1024 / 1024 with one decimal place, so 1,572,864 bytes shows
        // as "1.5M".
        String size = String.format("%.1fM", server.zip.length / 1024.0f / 1024.0f);
        assertTrue(((TextView) view(update, "mirotro_update_content")).getText().toString().contains(size));

        view(update, "mirotro_btn_update").performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof DownloadDialog);
        VersionServer.await(() -> !game.calls.isEmpty());

        assertTrue(game.last(), game.last().startsWith("Init 0 "));
        assertTrue(((ProgressBar) view(download, "mirotro_download_progress")).getProgress() > 0);
        assertFalse(download.isShowing());
        // The index.html entry's content is its own name, so reading it back proves which entry
        // was written.
        assertEquals("android/index.html", new String(Files.readAllBytes(new File(sdkDir(), "index.html").toPath())));
        assertTrue(new File(sdkDir(), "jni/arm64-v8a/libapp.so").exists());
        // An entry naming ../ must not be written outside sdkDir.
        assertFalse(new File(sdkDir().getParentFile(), "outside.txt").exists());
        assertFalse(new File(sdkDir(), "android").exists());

        // the saved version is asked for at the next check, and the same version is not fetched again
        DartPlayer.reset();
        // DartPlayer.reset drops the version URL and init answer, so both are registered again
        // before the second game starts.
        ResourceManager.getInstance().setVersionUrl(server.url("/rpc"));
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit", SdkFixture.profile());
        server.requests.clear();
        // Reset so getLatestDialog is null unless this second init shows a dialog.
        ShadowDialog.reset();
        SdkFixture again = init(SdkFixture.startGame(), hotUpdateConfig());
        assertEquals(7, new JSONObject(server.requests.get(0)).getJSONObject("data").getInt("resVersion"));
        assertTrue(again.last().startsWith("Init 0 "));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Cancel lets Init go on with code 0 and unpacks nothing. The version is not saved, so a later
     * checkSDKUpdate is offered version 6 again through onUpdateNeeded.
     */
    @Test
    public void cancelInTheUpdateDialogGoesOnWithoutTheUpdate() throws Exception {
        server.zip = VersionServer.zipOf("android/index.html");
        server.offer(6);
        SdkFixture game = init(activity, hotUpdateConfig());

        view(ShadowDialog.getLatestDialog(), "mirotro_btn_cancel").performClick();
        VersionServer.await(() -> !game.calls.isEmpty());
        assertTrue(game.last().startsWith("Init 0 "));
        assertFalse(new File(sdkDir(), "index.html").exists());

        // the update that was not taken is offered again at the next check
        int[] offered = {0};
        ResourceManager.getInstance().checkSDKUpdate(activity, new UpdateCallback() {
            @Override
            public void onUpdateNeeded(int version, long size) {
                offered[0] = version;
            }

            @Override
            public void onNoUpdateNeeded() {
            }

            @Override
            public void onError(String error) {
            }
        });
        VersionServer.await(() -> offered[0] != 0);
        assertEquals(6, offered[0]);
    }

    /**
     * With setUseFragmentForUpdateDialog on a FragmentActivity, the update dialog is an
     * UpdateDialogFragment tagged mirotro_update_dialog. Back does not dismiss it, Init stays
     * unanswered across recreation, and cancel in the restored dialog ends Init with code 0.
     */
    @Test
    public void aFragmentActivityGetsTheUpdateDialogFragment() throws Exception {
        server.zip = VersionServer.zipOf("android/index.html");
        server.offer(6);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity first = controller.get();
        MirotroUserConfig config = hotUpdateConfig();
        config.setUseFragmentForUpdateDialog(true);

        SdkFixture game = new SdkFixture();
        MirotroUser.Init(first, config, game);
        VersionServer.await(() -> first.getSupportFragmentManager().findFragmentByTag("mirotro_update_dialog") != null);

        // back leaves the dialog up, and after the host is recreated its buttons still answer
        ((UpdateDialogFragment) first.getSupportFragmentManager().findFragmentByTag("mirotro_update_dialog")).getDialog().onBackPressed();
        // recreate destroys and rebuilds the activity, so the fragment has to be looked up again
        // in the new host's FragmentManager.
        FragmentActivity host = controller.recreate().get();
        // Lets pending work run after the recreation before the restored dialog is checked.
        DartPlayer.idle();
        UpdateDialogFragment fragment = (UpdateDialogFragment) host.getSupportFragmentManager().findFragmentByTag("mirotro_update_dialog");
        assertTrue(fragment.getDialog().isShowing());
        assertTrue(game.calls.isEmpty());
        View cancel = fragment.getDialog().findViewById(host.getResources().getIdentifier("mirotro_btn_cancel", "id", host.getPackageName()));
        cancel.performClick();
        VersionServer.await(() -> !game.calls.isEmpty());
        assertTrue(game.last().startsWith("Init 0 "));
    }

    /**
     * A same-version answer, a waiting answer with a newer version, text that is not JSON, JSON
     * without data, and an HTTP 500 each end with Init code 0. Each case starts from a reset and a
     * new game, so one case's init state can't carry over into the next.
     */
    @Test
    public void noUpdateWaitingAndErrorsGoOnToTheEngine() throws Exception {
        for (String answer : new String[]{
                "{\"data\": {\"waiting\": false, \"resVersion\": 5, \"zips\": []}}",
                "{\"data\": {\"waiting\": true, \"resVersion\": 9, \"zips\": []}}",
                "not json",
                "{\"id\": 1}"}) {
            DartPlayer.reset();
            ResourceManager.getInstance().setVersionUrl(server.url("/rpc"));
            DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit", SdkFixture.profile());
            server.versionAnswer = answer;
            SdkFixture game = init(SdkFixture.startGame(), hotUpdateConfig());
            assertTrue(answer + ": " + game.last(), game.last().startsWith("Init 0 "));
        }
        server.versionStatus = 500;
        DartPlayer.reset();
        ResourceManager.getInstance().setVersionUrl(server.url("/rpc"));
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit", SdkFixture.profile());
        SdkFixture game = init(SdkFixture.startGame(), hotUpdateConfig());
        assertTrue(game.last().startsWith("Init 0 "));
    }

    /**
     * On Wi-Fi the download starts by itself. Bytes that are not a zip still end in Init 0 with
     * the download dialog closed. A 404 for the zip also ends in Init 0 and does not save version
     * 8.
     */
    @Test
    public void downloadAndUnzipErrorsCloseTheDialogAndGoOn() throws Exception {
        onWifi(activity);
        server.zip = "not a zip".getBytes();
        server.offer(8);
        SdkFixture game = initAndAwaitAnswer(activity, hotUpdateConfig());
        assertTrue(game.last().startsWith("Init 0 "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        DartPlayer.reset();
        ResourceManager.getInstance().setVersionUrl(server.url("/rpc"));
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit", SdkFixture.profile());
        server.zipStatus = 404;
        activity = SdkFixture.startGame();
        onWifi(activity);
        game = initAndAwaitAnswer(activity, hotUpdateConfig());
        assertTrue(game.last().startsWith("Init 0 "));
        // File.length is 0 when sdk_version is missing, so the JSON is parsed only when the file
        // has content. The assertion fails only if the saved resourceVersion is 8.
        assertFalse(new File(activity.getFilesDir().getParentFile(), "dordelor.com.v3/sdk_version").length() > 0
                && new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir().getParentFile(),
                "dordelor.com.v3/sdk_version").toPath()))).getInt("resourceVersion") == 8);
    }

    /**
     * Reads the init arguments the engine group's FlutterJNI was started with, through reflection
     * on FlutterManager's mEngines, to see which AOT library was chosen.
     */
    private String[] engineArgs() {
        FlutterEngineGroup group = ReflectionHelpers.getField(FlutterManager.getInstance(), "mEngines");
        return group.getFlutterJNI().getInitArgs();
    }

    /**
     * A libapp.so under sdkDir/jni/arm64-v8a is passed by absolute path in
     * --aot-shared-library-name when os.arch is aarch64. Under x86 or arm the bundled name
     * libapp.so is passed instead.
     */
    @Test
    public void aHotUpdatedLibappIsLoadedOnArmAndNotOnX86() throws Exception {
        File lib = new File(sdkDir(), "jni/arm64-v8a/libapp.so");
        lib.getParentFile().mkdirs();
        // Only the path is checked, so a one-byte file is enough.
        Files.write(lib.toPath(), new byte[]{1});

        System.setProperty("os.arch", "aarch64");
        SdkFixture.init(activity, SdkFixture.profile());
        assertTrue(Arrays.asList(engineArgs()).contains("--aot-shared-library-name=" + lib.getAbsolutePath()));
        // Exactly one such argument, so the hot-updated library replaces the default one rather
        // than being added beside it.
        assertEquals(1, Arrays.stream(engineArgs()).filter(a -> a.startsWith("--aot-shared-library-name")).count());

        DartPlayer.reset();
        System.setProperty("os.arch", "x86");
        SdkFixture.init(SdkFixture.startGame(), SdkFixture.profile());
        assertTrue(Arrays.asList(engineArgs()).contains("--aot-shared-library-name=libapp.so"));

        DartPlayer.reset();
        System.setProperty("os.arch", "arm");
        SdkFixture.init(SdkFixture.startGame(), SdkFixture.profile());
        assertTrue(Arrays.asList(engineArgs()).contains("--aot-shared-library-name=libapp.so"));
    }

    /**
     * ShowUserCenter checks the user center resources with the version server. A failed check or a
     * bad zip shows an alert with the load-failed message and no download dialog is left showing.
     * Calls close together are ignored until mLastShowUserCenterTime is cleared. After one
     * successful load into the xinyoushe folder, later calls skip the server.
     */
    @Test
    public void theUserCenterChecksXinyousheOnceAndShowsAnAlertOnError() throws Exception {
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit", SdkFixture.profileWith("Bubble", "none"));
        onWifi(activity);
        server.versionAnswer = "{\"data\": {\"waiting\": false, \"resVersion\": 5, \"zips\": []}}";
        SdkFixture game = init(activity, hotUpdateConfig());
        game.login(activity, SdkFixture.user("u1"));
        // From here on, requests counts only the user center's checks.
        server.requests.clear();

        server.versionStatus = 500;
        UserManager.getInstance().ShowUserCenter();
        VersionServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(com.mirotro.sdk.android.R.string.mirotro_xinyoushe_load_failed),
                shadowOf(alert).getMessage().toString());
        assertEquals(activity.getString(com.mirotro.sdk.android.R.string.mirotro_title), shadowOf(alert).getTitle().toString());

        server.versionStatus = 200;
        server.zip = "not a zip".getBytes();
        server.offer(1);
        // Clearing the last-show time lets the next ShowUserCenter run, because the previous call
        // was too recent.
        ReflectionHelpers.setField(UserManager.getInstance(), "mLastShowUserCenterTime", 0L);
        UserManager.getInstance().ShowUserCenter();
        VersionServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != alert);
        // The non-zip download fails, and its download dialog must not stay up behind the new
        // alert.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof DownloadDialog && d.isShowing()));

        server.zip = VersionServer.zipOf("android/xinyoushe.html");
        server.offer(1);
        UserManager.getInstance().ShowUserCenter();
        // The sleep gives a background request time to reach the server. The count of 2 then shows
        // that this call, made without clearing the time, sent none.
        Thread.sleep(100);
        DartPlayer.idle();
        assertEquals(2, server.requests.size());
        ReflectionHelpers.setField(UserManager.getInstance(), "mLastShowUserCenterTime", 0L);
        UserManager.getInstance().ShowUserCenter();
        // The successful load inits the xinyoushe Flutter engine and leaves the unpacked page in
        // the xinyoushe folder beside sdkDir.
        VersionServer.await(() -> DartPlayer.asked.contains(DartPlayer.XINYOUSHE + " init"));
        assertTrue(new File(sdkDir().getParentFile(), "xinyoushe/xinyoushe.html").exists());

        ReflectionHelpers.setField(UserManager.getInstance(), "mLastShowUserCenterTime", 0L);
        UserManager.getInstance().ShowUserCenter();
        DartPlayer.idle();
        // Still three requests: once loaded, ShowUserCenter no longer asks the server even with
        // the time cleared.
        assertEquals(3, server.requests.size());
    }
}
