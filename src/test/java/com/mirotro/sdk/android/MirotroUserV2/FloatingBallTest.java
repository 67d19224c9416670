/*
 * Tests the floating ball that the user center shows after login. The ball is placed in the
 * activity's content view, and a tap opens the user center page. The file also covers dragging,
 * snapping to an edge and half-hiding, the safe-area limit, the mail red dot, the profile's
 * bubble, and how the ball follows activities until logout. setUp initialises the SDK with
 * profileWith("Bubble", "none"), so the bubble test re-initialises with the default profile, which
 * carries a bubble.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.floatingball.FloatingBall;
import com.mirotro.sdk.android.floatingball.FloatingBallConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheActivity;
import com.talvidor.xylib.XYActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FloatingBallTest {
    private XYActivity activity;
    private SdkFixture game;

    @Before
    public void setUp() {
        DartPlayer.reset();
        activity = SdkFixture.startGame();
        game = SdkFixture.init(activity, SdkFixture.profileWith("Bubble", "none"));
    }

    /**
     * Sends one MotionEvent straight to the view and recycles it back to the pool. A down and an
     * up at the same point make a tap, while a move in between makes a drag.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A tap inits the user center's Flutter engine and starts XinyousheActivity.
     */
    @Test
    public void loginShowsTheBallAndATapOpensTheUserCenter() {
        game.login(activity, SdkFixture.user("u1"));
        View ball = SdkFixture.ball();
        assertNotNull(ball);
        assertSame(activity.findViewById(android.R.id.content), ball.getParent());

        touch(ball, MotionEvent.ACTION_DOWN, 70, 300);
        touch(ball, MotionEvent.ACTION_UP, 70, 300);
        // The tap's handling is posted, so the looper runs for 300 ms before the init call and the
        // page start are checked.
        idleFor(300);

        assertTrue(DartPlayer.asked.contains(DartPlayer.XINYOUSHE + " init"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(XinyousheActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void withoutAutoShowTheBallWaitsForShowFloatBall() {
        UserManager.getInstance().mConfig.setAutoShowFloatBall(false);
        game.login(activity, SdkFixture.user("u1"));
        assertNull(SdkFixture.ball());

        MirotroUser.ShowFloatBall();
        assertNotNull(SdkFixture.ball());
    }

    /**
     * Initial layout: x 60, y = (int)(height × 2/3), and size = (int)(min(width, height) × 0.1).
     * For a 1000 × 600 content view the size is 60, the right-edge snap gives x 940, and
     * half-hidden gives x 970. A drag that ends nearer the right edge snaps there, idling hides
     * half the ball, and a touch brings it fully back.
     */
    @Test
    public void aDraggedBallSticksToTheNearerEdgeAndHidesHalfWhenIdle() {
        game.login(activity, SdkFixture.user("u1"));
        View ball = SdkFixture.ball();
        int width = ((View) ball.getParent()).getWidth();
        int size = ball.getLayoutParams().width;
        float startX = ball.getX();
        int height = ((View) ball.getParent()).getHeight();
        assertEquals(60, startX, 0.5);
        assertEquals((int) (height * 2f / 3f), ball.getY(), 0.5);
        assertEquals((int) (Math.min(width, height) * 0.1f), size);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 300);
        touch(ball, MotionEvent.ACTION_MOVE, 40, 320);
        // The ball moves by the finger's delta, 40 − 10 = 30, and does not jump to the absolute
        // touch position.
        assertEquals(startX + 30, ball.getX(), 0.5);
        touch(ball, MotionEvent.ACTION_MOVE, width - 40, 320);
        touch(ball, MotionEvent.ACTION_UP, width - 40, 320);
        assertEquals(width - size, ball.getX(), 0.5);
        // A drag is not a tap, so no page is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 3100 ms of looper time is enough for the idle half-hide to run.
        idleFor(3100);
        assertEquals(width - size / 2f, ball.getX(), 0.5);
        // x = width − 5 lands on the visible half of the hidden ball, and the down event alone
        // restores it to width − size.
        touch(ball, MotionEvent.ACTION_DOWN, width - 5, 320);
        assertEquals(width - size, ball.getX(), 0.5);
    }

    /**
     * A 40 px cutout on the left edge, with inset left 40 and bounds x 0–40, y 100–200. With the
     * limit on, the initial x of 0 is pushed to 40, and a drag back to x 0 snaps to 40 again
     * rather than to the screen edge. customWidth 30 replaces the computed size.
     */
    @Test
    public void withTheSafeAreaLimitTheBallStaysOutOfTheCutout() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(40, 0, 0, 0), new Rect(0, 100, 40, 200), null, null, null));
        FloatingBallConfig.getDefault().setUseSafeAreaLimit(true).setInitialPosition(0, 150).setCustomWidth(30);
        game.login(activity, SdkFixture.user("u1"));
        View ball = SdkFixture.ball();
        assertEquals(40, ball.getX(), 0.5);
        assertEquals(30, ball.getLayoutParams().width);

        touch(ball, MotionEvent.ACTION_DOWN, 50, 150);
        touch(ball, MotionEvent.ACTION_MOVE, 0, 150);
        touch(ball, MotionEvent.ACTION_UP, 0, 150);
        assertEquals(40, ball.getX(), 0.5);
    }

    /**
     * The red dot is the ball's second child. A JSON count of 3 or the plain number 2 shows it,
     * while "0" and the non-numeric "none" hide it.
     */
    @Test
    public void mailNotificationsShowAndHideTheRedDot() {
        game.login(activity, SdkFixture.user("u1"));
        View dot = ((ViewGroup) SdkFixture.ball()).getChildAt(1);
        assertEquals(View.GONE, dot.getVisibility());

        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeMailNotify", "{\"count\": 3}");
        assertEquals(View.VISIBLE, dot.getVisibility());
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeMailNotify", "0");
        assertEquals(View.GONE, dot.getVisibility());
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeMailNotify", "2");
        assertEquals(View.VISIBLE, dot.getVisibility());
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeMailNotify", "none");
        assertEquals(View.GONE, dot.getVisibility());
    }

    /**
     * With the default profile a bubble shows its text. A click opens its link with ACTION_VIEW
     * and clears mBubbleView, and showFloatBall afterwards does not bring the bubble back.
     */
    @Test
    public void theProfilesBubbleOpensItsLinkOnceAndIsNotShownAgain() {
        DartPlayer.reset();
        activity = SdkFixture.startGame();
        SdkFixture.init(activity, SdkFixture.profile()).login(activity, SdkFixture.user("u1"));
        ViewGroup bubble = ReflectionHelpers.getField(FloatingBall.getInstance(), "mBubbleView");
        assertEquals("新活动上线", ((TextView) bubble.getChildAt(0)).getText().toString());

        bubble.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://game.example/event.html", link.getDataString());
        assertNull(ReflectionHelpers.getField(FloatingBall.getInstance(), "mBubbleView"));

        UserManager.getInstance().showFloatBall();
        assertNull(ReflectionHelpers.getField(FloatingBall.getInstance(), "mBubbleView"));
    }

    /**
     * The open ball is re-parented into each newly set-up XYActivity's content view. onDestroy of
     * the hosting activity removes it, but the next activity gets it again. The logout
     * notification removes it, and later activities get none.
     */
    @Test
    public void anOpenBallMovesToTheNextActivityAndLogoutClosesIt() {
        game.login(activity, SdkFixture.user("u1"));
        XYActivity next = Robolectric.buildActivity(XYActivity.class).setup().get();
        assertSame(next.findViewById(android.R.id.content), SdkFixture.ball().getParent());

        MirotroUser.onDestroy(next);
        assertNull(SdkFixture.ball());
        XYActivity third = Robolectric.buildActivity(XYActivity.class).setup().get();
        assertSame(third.findViewById(android.R.id.content), SdkFixture.ball().getParent());

        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeLogout", "");
        assertNull(SdkFixture.ball());
        Robolectric.buildActivity(XYActivity.class).setup();
        assertNull(SdkFixture.ball());
    }
}
