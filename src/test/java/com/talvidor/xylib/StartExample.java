/*
 * Runs one start-up in order and prints, rather than asserts, what the game would see: each
 * callback and the agreement flag are written to standard output. Answers for init,
 * prepare-login-view and do-login-view are registered with DartPlayer before the calls that use
 * them; the login page is built from the intent the game started, and the run ends with Dart
 * announcing a successful login for user 10001.
 */
package com.talvidor.xylib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dordelor.android.view.privacy.PrivacyPolicyActivity;
import com.dordelor.android.view.privacy.R;
import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserActivity;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserCallback;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;
import com.mirotro.sdk.android.MirotroUserV2.SdkFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part and no more. It starts the game's activity, agrees in the
 * privacy dialog, initialises the SDK as a game does and logs in, while DartPlayer plays the
 * SDK engine's Dart side with the server profile in profile.json.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        DartPlayer.reset();
        XYActivity game = Robolectric.buildActivity(XYActivity.class).setup().get();
        // The game's first start opens the privacy dialog; agreeing in it comes before Init in
        // this run.
        Intent privacy = shadowOf(game).getNextStartedActivity();
        PrivacyPolicyActivity dialog = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        dialog.findViewById(R.id.btn_agree).performClick();
        System.out.println("Privacy agreed: " + MirotroUser.HasAgreement());

        // Settings are passed as JSON text, as a game passes them; hot-update checking is turned
        // off for the run.
        MirotroUserConfig config = new MirotroUserConfig("{\"appId\": \"game-1001\", \"env\": 2, \"showLog\": false}");
        config.setCheckHotUpdate(false);
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit", SdkFixture.profile());
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodPrepareLoginView", "{\"code\": 0, \"message\": \"ok\"}");
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodDoLoginView", "");

        // Each callback only prints its arguments, so the output shows the order and codes of the
        // SDK's replies.
        MirotroUser.Init(game, config, new MirotroUserCallback() {
            @Override
            public void InitCallback(int code, String msg) {
                System.out.println("InitCallback code=" + code + " msg=" + msg);
            }

            @Override
            public void LoginCallback(int code, String msg) {
                System.out.println("LoginCallback code=" + code + " msg=" + msg);
            }

            @Override
            public void LogoutCallback(int code, String msg) {
                System.out.println("LogoutCallback code=" + code + " msg=" + msg);
            }

            @Override
            public void GuestLogin() {
                System.out.println("GuestLogin");
            }

            @Override
            public void GameTimeOut(int code, String msg) {
                System.out.println("GameTimeOut code=" + code + " msg=" + msg);
            }
        });
        DartPlayer.idle();

        // Login is expected to start MirotroUserActivity from the game; building it from that
        // intent lets the login view make its calls, and idle follows before Dart reports the
        // login.
        MirotroUser.Login();
        DartPlayer.idle();
        Intent loginPage = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(MirotroUserActivity.class, loginPage).setup();
        DartPlayer.idle();
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeLoginSuccess", SdkFixture.user("10001"));
    }
}
