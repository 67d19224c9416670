/*
 * Keeps one process-wide floating button, built from plain views, over the current Activity's
 * content view. The user can drag it, it snaps to the nearer side when configured, and it slides
 * half off screen after an idle delay. Callers bind an Activity with Init or ActivityOnCreate, set
 * the open flag and call show. ActivityOnCreate and ActivityOnDestroy move or drop the views as
 * Activities change, re-showing the ball only while the flag is set. Sizes and behaviour are read
 * from the default FloatingBallConfig on each use, and taps and bubble clicks go to one listener.
 */
package com.mirotro.sdk.android.floatingball;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirotro.sdk.android.MirotroLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮球：显示在当前 Activity 内容之上，可拖动、贴边、自动半隐藏，带红点和气泡
 */
public class FloatingBall {

    /**
     * Callbacks from view event handlers: onClick for a tap that never passed the touch slop,
     * onClose after close removes the views, and the bubble pair for a click on the bubble body or
     * on its close mark.
     */
    public interface FloatingLayerListener {
        void onClick();

        void onClose();

        void onBubbleClick();

        void onBubbleClose();
    }

    // 空闲多久后自动半隐藏
    private static final long AUTO_HIDE_DELAY = 3000;

    /**
     * Eager singleton whose state outlives each Activity, which is why the lifecycle methods below
     * swap and clear the Activity reference.
     */
    private static final FloatingBall INSTANCE = new FloatingBall();

    /**
     * Bound to the main looper, so the auto-hide runnable runs on the UI thread whichever thread
     * posts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel the pending hide before a new one is
     * posted.
     */
    private final Runnable mAutoHideRunnable = this::hideHalf;

    /**
     * Null until Init, and reset to null when that Activity is destroyed; show does nothing while
     * it is null.
     */
    private Activity mActivity;
    private FloatingLayerListener mListener;
    // 悬浮球是否处于打开状态
    private boolean isOpen = false;
    /**
     * Kept apart from the view, so a count set while no ball exists is applied when show builds
     * the dot.
     */
    private boolean isRedDotShow = false;

    /**
     * Set only between show and removeViews; show uses it to avoid adding a second ball.
     */
    private FrameLayout mBallView;
    private View mRedDot;
    private LinearLayout mBubbleView;
    /**
     * Ball width only; horizontal bounds and the half-hide offset use it, while vertical bounds
     * read the layout height.
     */
    private int mSize;

    private FloatingBall() {
    }

    public static FloatingBall getInstance() {
        return INSTANCE;
    }

    /**
     * Only records the Activity: it neither removes a ball from an earlier Activity nor shows one.
     */
    public void Init(Activity activity) {
        mActivity = activity;
    }

    public void setListener(FloatingLayerListener listener) {
        mListener = listener;
    }

    /**
     * Only records the flag ActivityOnCreate consults; nothing is shown or closed here.
     */
    public void floatBallOpen(boolean open) {
        isOpen = open;
    }

    /**
     * 显示悬浮球
     */
    public void show() {
        // Repeated calls add one ball at most.
        if (mActivity == null || mBallView != null) {
            return;
        }
        FloatingBallConfig config = FloatingBallConfig.getDefault();
        Context context = mActivity;
        int width = getScreenWidth();
        int height = getScreenHeight();
        // -1 in the config means no fixed pixel size, so a ratio of the shorter side applies, e.g.
        // a 1080 by 2340 container with ratio 0.15 gives 162 pixels.
        int side = Math.min(width, height);
        int ballWidth = config.getCustomWidth() != -1 ? config.getCustomWidth() : (int) (side * config.getCustomWidthRatio());
        int ballHeight = config.getCustomHeight() != -1 ? config.getCustomHeight() : (int) (side * config.getCustomHeightRatio());
        mSize = ballWidth;

        mBallView = new FrameLayout(context);
        ImageView ball = new ImageView(context);
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setShape(GradientDrawable.OVAL);
        placeholder.setColor(Color.LTGRAY);
        ball.setImageDrawable(placeholder);
        mBallView.addView(ball, new FrameLayout.LayoutParams(ballWidth, ballHeight));

        mRedDot = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        mRedDot.setBackground(dot);
        // Reapplies the last count, since updateRedDotByCount may have run before this view
        // existed.
        mRedDot.setVisibility(isRedDotShow ? View.VISIBLE : View.GONE);
        // A quarter of the ball width, at least one pixel, pinned to the top end corner.
        int dotSize = Math.max(ballWidth / 4, 1);
        mBallView.addView(mRedDot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.END));

        mBallView.setOnTouchListener(new BallTouchListener());
        // Added last to the content FrameLayout, so it draws above existing children; its position
        // comes from setX and setY, not margins.
        getContainer().addView(mBallView, new FrameLayout.LayoutParams(ballWidth, ballHeight));

        // -1 again means use the ratio, here of the full width or height; moveTo then clamps, so a
        // ratio of 1.0 still keeps the whole ball on screen.
        int x = config.getInitialX() != -1 ? config.getInitialX() : (int) (width * config.getInitialXRatio());
        int y = config.getInitialY() != -1 ? config.getInitialY() : (int) (height * config.getInitialYRatio());
        moveTo(x, y);
        scheduleAutoHide();
    }

    /**
     * 关闭悬浮球
     */
    public void close() {
        // The listener is told even when no ball was shown; the bound Activity and the open flag
        // are left unchanged.
        removeViews();
        if (mListener != null) {
            mListener.onClose();
        }
    }

    /**
     * 在悬浮球旁显示气泡
     *
     * @param title 气泡内容
     */
    public void BubbleShow(String title) {
        if (mBallView == null) {
            return;
        }
        // Removes any earlier bubble without notifying the listener, so at most one bubble exists.
        hideBubble();
        Context context = mActivity;
        mBubbleView = new LinearLayout(context);
        mBubbleView.setOrientation(LinearLayout.HORIZONTAL);
        mBubbleView.setBackgroundColor(Color.WHITE);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        TextView closeView = new TextView(context);
        closeView.setText(" ×");
        mBubbleView.addView(titleView);
        mBubbleView.addView(closeView);

        // The close mark has its own click listener and consumes its clicks, so only clicks
        // elsewhere on the bubble report onBubbleClick.
        mBubbleView.setOnClickListener(v -> {
            hideBubble();
            if (mListener != null) {
                mListener.onBubbleClick();
            }
        });
        closeView.setOnClickListener(v -> {
            hideBubble();
            if (mListener != null) {
                mListener.onBubbleClose();
            }
        });

        getContainer().addView(mBubbleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measured by hand because layout has not run yet, and the width is needed now to place
        // the bubble left of a ball on the right.
        mBubbleView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // On the left half the bubble starts at the ball's right edge; on the right half it ends
        // at the ball's left edge, e.g. ball x 900 and bubble width 200 give x 700.
        mBubbleView.setX(isOnLeft() ? mBallView.getX() + mSize : mBallView.getX() - mBubbleView.getMeasuredWidth());
        mBubbleView.setY(mBallView.getY());
    }

    /**
     * 根据未读数量更新红点
     *
     * @param context 上下文
     * @param message 数量，数字或者 {"count": 数字}
     */
    public void updateRedDotByCount(Context context, String message) {
        // A plain integer is tried first, then a JSON object with an integer count; null or
        // anything else leaves 0, e.g. " 3 " shows the dot and {"count":0} hides it.
        int count = 0;
        if (message != null) {
            try {
                count = Integer.parseInt(message.trim());
            } catch (NumberFormatException e) {
                try {
                    count = new JSONObject(message).getInt("count");
                } catch (JSONException ignore) {
                    MirotroLog.logD("红点数量错误：" + message);
                }
            }
        }
        // Zero or negative counts hide the dot.
        isRedDotShow = count > 0;
        if (mRedDot != null) {
            mRedDot.setVisibility(isRedDotShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Activity 启动时，悬浮球打开则移动到该 Activity
     */
    public void ActivityOnCreate(Activity activity) {
        // Null or the already bound Activity is ignored, so the current ball stays in place.
        if (activity == null || activity == mActivity) {
            return;
        }
        // The old Activity's views are dropped first, because the ball has to live in the new
        // Activity's content view.
        removeViews();
        mActivity = activity;
        if (isOpen) {
            show();
        }
    }

    /**
     * Activity 销毁时，悬浮球离开该 Activity
     */
    public void ActivityOnDestroy(Activity activity) {
        // Only the bound Activity unbinds the ball; an older Activity finishing after a newer one
        // was created leaves it alone.
        if (activity != null && activity == mActivity) {
            removeViews();
            mActivity = null;
        }
    }

    private void removeViews() {
        // Cancels any pending half-hide so no timer outlives the removed views.
        mHandler.removeCallbacks(mAutoHideRunnable);
        hideBubble();
        if (mBallView != null) {
            ViewGroup parent = (ViewGroup) mBallView.getParent();
            if (parent != null) {
                parent.removeView(mBallView);
            }
            // Clearing the references lets a later show build a new ball.
            mBallView = null;
            mRedDot = null;
        }
    }

    private void hideBubble() {
        if (mBubbleView != null) {
            ViewGroup parent = (ViewGroup) mBubbleView.getParent();
            if (parent != null) {
                parent.removeView(mBubbleView);
            }
            mBubbleView = null;
        }
    }

    private ViewGroup getContainer() {
        // Assumes mActivity is set.
        return mActivity.findViewById(android.R.id.content);
    }

    private int getScreenWidth() {
        View container = getContainer();
        // Before the first layout the content width is 0, so the display metrics width is used
        // instead.
        if (container != null && container.getWidth() > 0) {
            return container.getWidth();
        }
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    private int getScreenHeight() {
        View container = getContainer();
        if (container != null && container.getHeight() > 0) {
            return container.getHeight();
        }
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    // 可移动范围：左、上、右、下，开启安全区域时避开刘海
    private int[] getBounds() {
        // Bounds are for the ball's top-left corner, e.g. a 1080-wide container and a 162-pixel
        // ball give right 918, and a 90-pixel left cutout inset moves left to 90.
        int left = 0;
        int top = 0;
        int right = getScreenWidth() - mSize;
        int bottom = getScreenHeight() - mBallView.getLayoutParams().height;
        if (FloatingBallConfig.getDefault().isUseSafeAreaLimit()) {
            // Cutout insets are applied only when the config enables the safe-area limit, and only
            // if the display reports a cutout.
            DisplayCutout cutout = mActivity.getWindowManager().getDefaultDisplay().getCutout();
            if (cutout != null) {
                left += cutout.getSafeInsetLeft();
                top += cutout.getSafeInsetTop();
                right -= cutout.getSafeInsetRight();
                bottom -= cutout.getSafeInsetBottom();
            }
        }
        // Each maximum is raised to at least its minimum, so a ball larger than the space gets a
        // single allowed position instead of an inverted range.
        return new int[]{left, top, Math.max(left, right), Math.max(top, bottom)};
    }

    private void moveTo(float x, float y) {
        int[] bounds = getBounds();
        // Clamps each axis, e.g. x -50 with left 0 becomes 0, and x 2000 with right 918 becomes
        // 918.
        mBallView.setX(Math.min(Math.max(x, bounds[0]), bounds[2]));
        mBallView.setY(Math.min(Math.max(y, bounds[1]), bounds[3]));
    }

    private boolean isOnLeft() {
        // Compares the ball's centre with the container middle, e.g. x 400 plus 81 gives 481,
        // which is under 540, so the ball is on the left.
        return mBallView.getX() + mSize / 2f < getScreenWidth() / 2f;
    }

    // 贴到较近的一侧
    private void stickToEdge() {
        int[] bounds = getBounds();
        // Only x changes; the vertical position from the drag is kept.
        mBallView.setX(isOnLeft() ? bounds[0] : bounds[2]);
    }

    private void scheduleAutoHide() {
        // Cancelling first makes each call restart the full delay instead of stacking timers.
        mHandler.removeCallbacks(mAutoHideRunnable);
        if (FloatingBallConfig.getDefault().isAutoHide()) {
            mHandler.postDelayed(mAutoHideRunnable, AUTO_HIDE_DELAY);
        }
    }

    // 滑出一半
    private void hideHalf() {
        // Skipped once the ball is gone or while a bubble is open, since the bubble was placed
        // against the ball's current position.
        if (mBallView == null || mBubbleView != null) {
            return;
        }
        // Ignores getBounds and puts the ball's centre on the container edge, e.g. width 1080 and
        // ball 162 give x -81 or 999.
        mBallView.setX(isOnLeft() ? -mSize / 2f : getScreenWidth() - mSize / 2f);
    }

    private class BallTouchListener implements View.OnTouchListener {
        /**
         * Raw screen coordinates, because the view moves during the drag and coordinates relative
         * to it would shift.
         */
        private float downRawX;
        private float downRawY;
        /**
         * Recorded after the down event's unhide; every drag step offsets from it.
         */
        private float downX;
        private float downY;
        private boolean dragged;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancels the pending half-hide so it cannot move the ball mid-gesture.
                    mHandler.removeCallbacks(mAutoHideRunnable);
                    // 半隐藏时先移回可见区域
                    moveTo(v.getX(), v.getY());
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = v.getX();
                    downY = v.getY();
                    dragged = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // Once either axis passes the slop, dragged stays true for the rest of the
                    // gesture, so later small moves still track and the release is not a tap.
                    if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                        dragged = true;
                    }
                    if (dragged) {
                        // Offsets from the down position and clamps, e.g. down at x 100 with a
                        // 40-pixel move gives 140.
                        moveTo(downX + dx, downY + dy);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release without a drag is a click and does not snap to an edge.
                    if (!dragged) {
                        if (mListener != null) {
                            mListener.onClick();
                        }
                    } else if (FloatingBallConfig.getDefault().isAutoStickToEdge()) {
                        stickToEdge();
                    }
                    // Every release restarts the idle timer, so the ball half-hides three seconds
                    // after the last touch.
                    scheduleAutoHide();
                    return true;
                // A cancelled gesture neither clicks nor snaps.
                case MotionEvent.ACTION_CANCEL:
                    scheduleAutoHide();
                    return true;
                default:
                    // Other actions, such as extra pointers, are not consumed.
                    return false;
            }
        }
    }
}
