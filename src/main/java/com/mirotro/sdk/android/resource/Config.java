/*
 * Holds resource settings. appId, channel and version are fixed at construction, while the
 * resource version, type and URL stay mutable through setters. The constructor does not take a
 * URL, so getResourceUrl returns null until setResourceUrl is called.
 */
package com.mirotro.sdk.android.resource;

public class Config {
    private final String appId;
    private final String channel;
    private final String version;
    private int resourceVersion;
    private String resourceType;
    /**
     * This stays null until setResourceUrl is called.
     */
    private String resourceUrl;


    public Config(String appId, String channel, String version, int resourceVersion, String resourceType) {
        this.appId = appId;
        this.channel = channel;
        this.version = version;
        this.resourceVersion = resourceVersion;
        this.resourceType = resourceType;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getVersion() {
        return version;
    }

    public int getResourceVersion() {
        return resourceVersion;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceVersion(int resourceVersion) {
        this.resourceVersion = resourceVersion;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }
}
