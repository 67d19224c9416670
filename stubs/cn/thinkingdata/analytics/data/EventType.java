// Small replacement for ThinkingData's event types (the ThinkingData SDK is served by no registry here).
package cn.thinkingdata.analytics.data;

public enum EventType {
    TRACK,
    USER_SET
}
