// Stand-in for the ansen HTTP library, which is not served: settings for HTTPCaller (debug logs
// under tagName). Common fields are kept; the only call the app makes, a file download, sends none.
package com.ansen.http.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpConfig {
    private boolean agent;
    private boolean debug;
    private String tagName = "HTTPCaller";
    private final Map<String, String> commonFields = new LinkedHashMap<>();

    public boolean isAgent() { return agent; }
    public void setAgent(boolean agent) { this.agent = agent; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public String getTagName() { return tagName; }
    public void setTagName(String tagName) { this.tagName = tagName; }
    public void addCommonField(String key, String value) { commonFields.put(key, value); }
}
