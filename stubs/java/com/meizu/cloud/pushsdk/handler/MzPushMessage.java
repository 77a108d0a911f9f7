// Stand-in for the Meizu push SDK, which is not served: a notification message.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String title, content;

    public MzPushMessage(String title, String content) { this.title = title; this.content = content; }

    @Override
    public String toString() { return "MzPushMessage{title=" + title + ", content=" + content + "}"; }
}
