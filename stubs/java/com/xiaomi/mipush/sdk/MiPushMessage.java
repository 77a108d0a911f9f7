// Stand-in for the Xiaomi push SDK, which is not served: one pushed message.
package com.xiaomi.mipush.sdk;

/**
 * Unlike Xiaomi's MiPushMessage, this keeps four fields and has no getContent.
 */
public class MiPushMessage {
    private final String content, topic, alias;
    private final boolean notified;

    public MiPushMessage(String content, String topic, String alias, boolean notified) {
        this.content = content; this.topic = topic; this.alias = alias; this.notified = notified;
    }

    public String getTopic() { return topic; }
    public String getAlias() { return alias; }
    public boolean isNotified() { return notified; }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", topic=" + topic + ", alias=" + alias + ", notified=" + notified + "}";
    }
}
