/*
 * Checks MirotroLog under Robolectric. With showLog on, messages reach logcat under the
 * "[mirotro]" tag and the bound TextView. With showLog off, as DartPlayer.reset leaves it, nothing
 * is written anywhere.
 */
package com.mirotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MirotroLogTest {
    private TextView textView;
    private StringBuilder builder;

    @Before
    public void setUp() {
        DartPlayer.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MirotroLogic.getInstance().setContext(activity);
        textView = new TextView(activity);
        builder = new StringBuilder();
        // Screen output goes to this TextView and builder.
        MirotroLog.setTextViewAndBuilder(textView, builder);
    }

    private static List<String> logcat() {
        // Only the message texts for the tag, in the order they were logged.
        return ShadowLog.getLogsForTag("[mirotro]").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void withShowLogTheLogReachesLogcatAndTheScreenNewestFirst() {
        MirotroLog.showLog = true;
        MirotroLog.logD("first");
        MirotroLog.logE("second", "[pay]");

        // logE's second argument prefixes the message in logcat.
        assertEquals(List.of("first", "[pay]second"), logcat());
        String screen = textView.getText().toString();
        // On screen the newest entry comes first, each framed by 30 dashes with a millisecond
        // timestamp and tag prefixes, and entries are separated by a blank line.
        assertTrue(screen, screen.matches("(?s)-{30}\\n\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]: \\[mirotro\\]\\[pay\\]second\\n-{30}\\n\\n-{30}\\n\\[.*\\]: \\[mirotro\\]first\\n-{30}"));
    }

    @Test
    public void withoutShowLogNothingIsLogged() {
        MirotroLog.logD("hidden");
        MirotroLog.logE("hidden");
        // logSeparator also writes nothing while showLog is off.
        MirotroLog.logSeparator();
        assertTrue(logcat().isEmpty());
        assertEquals("", textView.getText().toString());
    }
}
