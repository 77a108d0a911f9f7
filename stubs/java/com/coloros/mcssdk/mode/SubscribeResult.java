// Stand-in for the OPPO push SDK, which is not served: one tag/alias/account result.
package com.coloros.mcssdk.mode;

public class SubscribeResult {
    private final String id, content;

    public SubscribeResult(String id, String content) { this.id = id; this.content = content; }

    @Override
    public String toString() { return "SubscribeResult{id=" + id + ", content=" + content + "}"; }
}
