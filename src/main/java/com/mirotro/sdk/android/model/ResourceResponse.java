/*
 * Turns a resource-check JSON reply into objects with final fields: an envelope (id, type,
 * encode), an optional data block (waiting flag, resource version, zip list) and one entry per zip
 * (url, hash, size, type). fromJson parses from the top down and hands each nested object to the
 * next fromJson. Missing keys fall back to defaults, so only text that is not a JSON object makes
 * parsing throw. The zip list is returned as is, not copied.
 */
package com.mirotro.sdk.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceResponse {
    private final int id;
    private final int type;
    private final int encode;
    private final ResourceData data;

    public ResourceResponse(int id, int type, int encode, ResourceData data) {
        this.id = id;
        this.type = type;
        this.encode = encode;
        this.data = data;
    }

    public int getId() {
        return id;
    }


    public int getType() {
        return type;
    }


    public int getEncode() {
        return encode;
    }


    public ResourceData getData() {
        return data;
    }

    /**
     * Missing keys default to id 1, type 1 and encode 0. A JSONException is thrown only when the
     * text itself does not parse as an object.
     */
    public static ResourceResponse fromJson(String jsonString) throws JSONException {
        JSONObject json =  new JSONObject(jsonString);
        return new ResourceResponse(
                json.optInt("id", 1),
                json.optInt("type", 1),
                json.optInt("encode", 0),
                ResourceData.fromJson(json.optJSONObject("data"))
        );
    }

    public static class ResourceData {
        private final boolean waiting;
        private final int resourceVersion;
        private final List<ResourceZip> zips;

        public ResourceData(boolean waiting, int resourceVersion, List<ResourceZip> zips) {
            this.waiting = waiting;
            this.resourceVersion = resourceVersion;
            this.zips = zips;
        }

        public boolean isWaiting() {
            return waiting;
        }

        public int getResourceVersion() {
            return resourceVersion;
        }

        public List<ResourceZip> getZips() {
            return zips;
        }

        /**
         * Returns "" when the list is null or empty. Otherwise it returns only the first zip's
         * url: with two zips, the second is ignored. That url may itself be "" if the JSON had no
         * "url" key.
         */
        public String getFullDownloadUrl() {
            if (zips == null || zips.isEmpty()) return "";
            return zips.get(0).getUrl();
        }

        public static ResourceData fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }

            // The list is always non-null, and it is empty when "zips" is missing or is not an
            // array.
            List<ResourceZip> zips = new ArrayList<>();
            JSONArray zipsArray = json.optJSONArray("zips");
            if (zipsArray != null) {
                for (int i = 0; i < zipsArray.length(); i++) {
                    // Entries that are not objects give null and are skipped, so [{...}, "x"]
                    // yields a list of one.
                    JSONObject zipJson = zipsArray.optJSONObject(i);
                    if (zipJson != null) {
                        zips.add(ResourceZip.fromJson(zipJson));
                    }
                }
            }

            return new ResourceData(
                    json.optBoolean("waiting", false),
                    json.optInt("resVersion", 0),
                    zips
            );
        }
    }

    public static class ResourceZip {
        private final String url;
        private final String hash;
        private final int size;
        private final String type;

        public ResourceZip(String url, String hash, int size, String type) {
            this.url = url;
            this.hash = hash;
            this.size = size;
            this.type = type;
        }

        public String getUrl() {
            return url;
        }


        public String getHash() {
            return hash;
        }

        public int getSize() {
            return size;
        }

        public String getType() {
            return type;
        }

        public static ResourceZip fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            return new ResourceZip(
                    json.optString("url", ""),
                    json.optString("hash", ""),
                    json.optInt("size", 0),
                    json.optString("type", "")
            );
        }
    }
}
