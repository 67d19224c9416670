/*
 * Single-method callback that hands the implementer a statistics event as three strings: category,
 * action and label.
 */
package com.mirotro.sdk.android.MirotroUserV2;

public interface MirotroUserStatisticsCallback {
    void Event(String category, String action, String label);
}
