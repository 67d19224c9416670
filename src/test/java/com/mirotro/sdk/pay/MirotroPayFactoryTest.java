/*
 * Checks that MirotroPayFactory, given a channel class name, sends each failure to the listener
 * callback of the call that failed. The test is the listener and records "init", "buy" or
 * "consume" with the result code. One factory names a class the test doesn't define, the other the
 * nested InitOnlyChannel, which has Init but neither Buy nor Consume.
 */
package com.mirotro.sdk.pay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayConfig;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayFactory;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayListener;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MirotroPayFactoryTest implements MirotroPayListener {
    private final List<String> calls = new ArrayList<>();

    /** A channel that can only be initialised: it has no Buy and no Consume. */
    public static class InitOnlyChannel {
        /**
         * Reports success at once, so "init 0" is expected; Buy and Consume then fail with -1
         * since the class has no such methods.
         */
        public void Init(Activity activity, String config, MirotroPayChannelCallback callback) {
            callback.InitCallback(0, "", "");
        }
    }

    @Test
    public void eachFailureGoesToTheCallbackOfItsCall() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No class by this name is defined here, so init, buy and consume each fail with -1 on
        // their own callback rather than all on init.
        MirotroPayFactory missing = new MirotroPayFactory("MirotroPayMissing", "CHANNEL_TEST", "Test");
        missing.Init(activity, new MirotroPayConfig(), this);
        missing.Buy(activity, "{}");
        missing.Consume("receipt");
        assertEquals(List.of("init -1", "buy -1", "consume -1"), calls);

        calls.clear();
        // The $ form is the binary name of the nested class; the expected "init 0" shows the
        // factory finds and runs it.
        MirotroPayFactory initOnly = new MirotroPayFactory("MirotroPayFactoryTest$InitOnlyChannel", "CHANNEL_TEST", "Test");
        initOnly.Init(activity, new MirotroPayConfig(), this);
        // Buy gets a null activity; its failure must still arrive on buyCallback as -1.
        initOnly.Buy(null, "{}");
        initOnly.Consume("receipt");
        assertEquals(List.of("init 0", "buy -1", "consume -1"), calls);
    }

    @Override
    public void initCallback(String channelName, int result, String message) {
        calls.add("init " + result);
    }

    @Override
    public void getProductListCallback(String channelName, int result, String message) {
        calls.add("products " + result);
    }

    @Override
    public void buyCallback(String channelName, int result, String message) {
        calls.add("buy " + result);
    }

    @Override
    public void consumeCallback(String channelName, int result, String message) {
        calls.add("consume " + result);
    }
}
