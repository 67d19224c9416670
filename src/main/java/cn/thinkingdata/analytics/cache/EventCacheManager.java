/*
 * Keeps a process-wide list of deferred events and replays them onto analytics instances.
 * addPending sends a new event to every instance that ThinkingAnalyticsSDK.allInstances visits,
 * flushing each one, and then appends the event to the shared list. flushPending later replays the
 * whole list onto one given instance. sendCachedEvent decides per instance whether the event
 * applies, then issues a track or user_set call.
 */
package cn.thinkingdata.analytics.cache;

import android.text.TextUtils;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;
import cn.thinkingdata.analytics.data.EventType;

import java.util.ArrayList;
import java.util.List;

public class EventCacheManager {
    /**
     * Shared by all callers, and entries are only appended here, so each flushPending call replays
     * the full list.
     */
    private static final List<CachedEvent> pendingEvents = new ArrayList<>();

    public static void flushPending(final ThinkingAnalyticsSDK sdk) {
        for (CachedEvent event : pendingEvents) {
            sendCachedEvent(event, sdk);
        }
        // Flushes only when the list holds events, so an empty list triggers no flush call.
        if (pendingEvents.size() > 0) {
            sdk.flush();
        }
    }

    public static void addPending(final CachedEvent cachedEvent) {
        if (cachedEvent == null) {
            return;
        }

        ThinkingAnalyticsSDK.allInstances(new ThinkingAnalyticsSDK.InstanceProcessor() {
            @Override
            public void process(ThinkingAnalyticsSDK instance) {
                sendCachedEvent(cachedEvent, instance);
                instance.flush();
            }
        });

        pendingEvents.add(cachedEvent);
    }

    private static void sendCachedEvent(CachedEvent cachedEvent, ThinkingAnalyticsSDK sdk) {
        //判断当前实例是否需要进行eventTrack
        boolean shouldTrack = false;
        if (cachedEvent.pushMode == 1) {
            shouldTrack = sdk.mConfig.mEnableAutoPush;
        } else if (cachedEvent.pushMode >= 2) {
            // A null or empty token targets every instance. Otherwise the instance's mToken must
            // match, so token "abc" reaches only an instance configured with "abc".
            if(cachedEvent.token == null || cachedEvent.token.length() == 0){
                shouldTrack = true;
            }else {
                shouldTrack = TextUtils.equals(sdk.mConfig.mToken, cachedEvent.token);
            }
        }

        if (shouldTrack) {
            if (cachedEvent.eventType == EventType.TRACK) {
                if (cachedEvent.trackMode == 0) {
                    sdk.autoTrack(cachedEvent.eventName, cachedEvent.properties);
                } else if (cachedEvent.trackMode == 2) {
                    sdk.trackWithDebugOnly(cachedEvent.eventName, cachedEvent.properties);
                }
            } else if (cachedEvent.eventType == EventType.USER_SET) {
                sdk.user_set(cachedEvent.properties);
            }
        }
    }
}
