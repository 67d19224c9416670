// Small replacement for ThinkingData's analytics instance (the ThinkingData SDK is served by no
// registry here): each instance keeps the events it is given, and flush hands them on as sent;
// there is no collection server here.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ThinkingAnalyticsSDK {
    private static final List<ThinkingAnalyticsSDK> INSTANCES = new ArrayList<>();

    public final Config mConfig = new Config();
    /** Events tracked and not yet flushed: "autoTrack:name", "debugOnly:name" or "user_set". */
    public final List<String> pending = new ArrayList<>();
    /** Events that flush has handed on. */
    public final List<String> sent = new ArrayList<>();

    public static class Config {
        public String mToken;
        public boolean mEnableAutoPush;
    }

    public interface InstanceProcessor {
        void process(ThinkingAnalyticsSDK instance);
    }

    public ThinkingAnalyticsSDK(String token, boolean enableAutoPush) {
        mConfig.mToken = token;
        mConfig.mEnableAutoPush = enableAutoPush;
        synchronized (INSTANCES) {
            INSTANCES.add(this);
        }
    }

    public static void allInstances(InstanceProcessor processor) {
        List<ThinkingAnalyticsSDK> instances;
        synchronized (INSTANCES) {
            instances = new ArrayList<>(INSTANCES);
        }
        for (ThinkingAnalyticsSDK instance : instances) {
            processor.process(instance);
        }
    }

    public void autoTrack(String eventName, JSONObject properties) {
        pending.add("autoTrack:" + eventName);
    }

    public void trackWithDebugOnly(String eventName, JSONObject properties) {
        pending.add("debugOnly:" + eventName);
    }

    public void user_set(JSONObject properties) {
        pending.add("user_set");
    }

    public void flush() {
        sent.addAll(pending);
        pending.clear();
    }
}
