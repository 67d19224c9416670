/*
 * Holds display settings for a floating ball: a starting position given as both pixels and ratios,
 * a size given as both pixels and ratios, and flags for sticking to an edge, auto-hiding and
 * limiting to a safe area. A single shared default is created lazily under double-checked locking,
 * and setDefault can replace it. Every setter returns this so calls can be chained, and none of
 * them checks its value. The object is mutable and unsynchronized, so changes made to the shared
 * default are seen by every later caller of getDefault.
 */
package com.mirotro.sdk.android.floatingball;

public class FloatingBallConfig {

    /**
     * The field must be volatile so that double-checked locking hands other threads a fully
     * constructed instance rather than a partly initialized one.
     */
    private static volatile FloatingBallConfig defaultInstance;

    private int initialX = 60;
    private float initialXRatio = 0.1f;

    /**
     * This starts at -1, as customWidth and customHeight do, whereas initialX starts at 60.
     */
    private int initialY = -1;
    /**
     * Float division gives about 0.667; the integer expression 2 / 3 would give 0.
     */
    private float initialYRatio = 2f / 3f;

    private boolean autoStickToEdge = true;

    private boolean autoHide = true;

    private boolean useSafeAreaLimit = false;

    private int customWidth = -1;

    private float customWidthRatio = 0.1f;

    private int customHeight = -1;

    private float customHeightRatio = 0.1f;

    public static FloatingBallConfig getDefault() {
        // The check outside the lock skips locking once the instance exists. The check inside the
        // lock stops two threads that both passed the outer check from each creating an instance.
        if (defaultInstance == null) {
            synchronized (FloatingBallConfig.class) {
                if (defaultInstance == null) {
                    defaultInstance = new FloatingBallConfig();
                }
            }
        }
        return defaultInstance;
    }

    public static void setDefault(FloatingBallConfig config) {
        // A null argument is ignored and the current default is kept, so getDefault never returns
        // null.
        if (config != null) {
            defaultInstance = config;
        }
    }

    public FloatingBallConfig() {
    }

    public int getInitialX() {
        return initialX;
    }

    public float getInitialXRatio() {
        return initialXRatio;
    }

    public int getInitialY() {
        return initialY;
    }

    public float getInitialYRatio() {
        return initialYRatio;
    }

    public boolean isAutoStickToEdge() {
        return autoStickToEdge;
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public int getCustomWidth() {
        return customWidth;
    }

    public float getCustomWidthRatio() {
        return customWidthRatio;
    }

    public int getCustomHeight() {
        return customHeight;
    }

    public float getCustomHeightRatio() {
        return customHeightRatio;
    }

    public boolean isUseSafeAreaLimit() {
        return useSafeAreaLimit;
    }

    /**
     * This sets only the two pixel fields and leaves initialXRatio and initialYRatio unchanged.
     */
    public FloatingBallConfig setInitialPosition(int x, int y) {
        this.initialX = x;
        this.initialY = y;
        return this;
    }

    public FloatingBallConfig setInitialX(int x) {
        this.initialX = x;
        return this;
    }

    /**
     * Any float is accepted, including negative values and values above 1.
     */
    public FloatingBallConfig setInitialXRatio(float ratio) {
        this.initialXRatio = ratio;
        return this;
    }

    public FloatingBallConfig setInitialY(int y) {
        this.initialY = y;
        return this;
    }

    public FloatingBallConfig setInitialYRatio(float ratio) {
        this.initialYRatio = ratio;
        return this;
    }

    public FloatingBallConfig setAutoStickToEdge(boolean autoStickToEdge) {
        this.autoStickToEdge = autoStickToEdge;
        return this;
    }

    public FloatingBallConfig setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
        return this;
    }

    public FloatingBallConfig setCustomWidth(int width) {
        this.customWidth = width;
        return this;
    }

    public FloatingBallConfig setCustomWidthRatio(float ratio) {
        this.customWidthRatio = ratio;
        return this;
    }

    public FloatingBallConfig setCustomHeight(int height) {
        this.customHeight = height;
        return this;
    }

    public FloatingBallConfig setCustomHeightRatio(float ratio) {
        this.customHeightRatio = ratio;
        return this;
    }

    public FloatingBallConfig setUseSafeAreaLimit(boolean useSafeAreaLimit) {
        this.useSafeAreaLimit = useSafeAreaLimit;
        return this;
    }
}
