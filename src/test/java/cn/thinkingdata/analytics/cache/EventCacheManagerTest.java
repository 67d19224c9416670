/*
 * Tests EventCacheManager's static pending-event queue against two SDK instances made in setUp:
 * "token-a" with true and "token-b" with false. The tests check each instance's sent and pending
 * lists to see which cached events reach which instance and when they are flushed.
 */
package cn.thinkingdata.analytics.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;
import cn.thinkingdata.analytics.data.EventType;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EventCacheManagerTest {
    private ThinkingAnalyticsSDK autoPush;
    private ThinkingAnalyticsSDK tokenB;

    @Before
    public void setUp() {
        // pendingEvents is static, so it is emptied before each test to keep one test's events
        // from replaying into the next.
        List<?> pending = ReflectionHelpers.getStaticField(EventCacheManager.class, "pendingEvents");
        pending.clear();
        autoPush = new ThinkingAnalyticsSDK("token-a", true);
        tokenB = new ThinkingAnalyticsSDK("token-b", false);
    }

    /**
     * Empty properties; pushMode picks the receiving instances and trackMode the kind of tracking,
     * as the expectations below show.
     */
    private static CachedEvent event(EventType type, String name, int pushMode, String token, int trackMode) {
        CachedEvent event = new CachedEvent();
        event.eventType = type;
        event.eventName = name;
        event.properties = new JSONObject();
        event.pushMode = pushMode;
        event.token = token;
        event.trackMode = trackMode;
        return event;
    }

    @Test
    public void addPendingSendsToEachInstanceByItsRuleAndFlushes() {
        EventCacheManager.addPending(event(EventType.TRACK, "login", 1, null, 0));
        EventCacheManager.addPending(event(EventType.TRACK, "pay", 2, "token-b", 2));
        EventCacheManager.addPending(event(EventType.USER_SET, "", 3, "", 0));
        EventCacheManager.addPending(event(EventType.TRACK, "quiet", 0, "", 0));
        EventCacheManager.addPending(event(EventType.TRACK, "unknown mode", 1, null, 1));
        // A null event is accepted and skipped.
        EventCacheManager.addPending(null);

        // Mode 1 reaches only the instance made with true, mode 2 only the matching token, mode 3
        // both, mode 0 neither; track mode 0 records autoTrack, 2 debugOnly, and 1 is not sent.
        assertEquals(List.of("autoTrack:login", "user_set"), autoPush.sent);
        assertEquals(List.of("debugOnly:pay", "user_set"), tokenB.sent);
        // Nothing is left pending, so addPending also flushed the instance.
        assertTrue(autoPush.pending.isEmpty());
    }

    @Test
    public void flushPendingReplaysEveryEventIntoALaterInstance() {
        EventCacheManager.addPending(event(EventType.TRACK, "login", 1, null, 0));
        EventCacheManager.addPending(event(EventType.TRACK, "pay", 2, "token-b", 2));
        // Its token matches no instance here, so it must not be replayed.
        EventCacheManager.addPending(event(EventType.TRACK, "other token", 2, "token-c", 0));
        EventCacheManager.addPending(event(EventType.USER_SET, "", 2, null, 0));

        // Created after the events were cached, so it can receive them only through flushPending.
        ThinkingAnalyticsSDK later = new ThinkingAnalyticsSDK("token-b", true);
        EventCacheManager.flushPending(later);

        assertEquals(List.of("autoTrack:login", "debugOnly:pay", "user_set"), later.sent);
    }

    @Test
    public void flushPendingFlushesOnlyWhenThereWereEvents() {
        ThinkingAnalyticsSDK sdk = new ThinkingAnalyticsSDK("token-d", true);
        sdk.autoTrack("own", new JSONObject());
        // With nothing cached, flushPending does not flush, so the instance's own event stays
        // pending.
        EventCacheManager.flushPending(sdk);
        assertEquals(List.of("autoTrack:own"), sdk.pending);

        EventCacheManager.addPending(event(EventType.TRACK, "other token", 2, "token-c", 0));
        // A cached event this instance does not take still triggers a flush, moving its own event
        // into sent.
        EventCacheManager.flushPending(sdk);
        assertEquals(List.of("autoTrack:own"), sdk.sent);
    }
}
