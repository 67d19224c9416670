/*
 * Mutable record of one deferred SDK call: event type, name, properties, target token, and push
 * and track modes. EventCacheManager replays it onto analytics instances.
 */
package cn.thinkingdata.analytics.cache;

import cn.thinkingdata.analytics.data.EventType;

import org.json.JSONObject;

public class CachedEvent {
    public EventType eventType;
    public String eventName;
    public JSONObject properties;
    public String token;
    public int pushMode;        //控制实例推送的模式，0：不推送  1：按mEnableAutoPush推送  2及以上：token为空或与实例token相同时推送
    public int trackMode = 0;          //保存eventTrack 0:autoTrack  2:trackWithDebugOnly

}
