package com.mirotro.sdk.main;

/**
 * @Description: 占位类 <p>
 */
public final class R {
    private R() {
    }
}
