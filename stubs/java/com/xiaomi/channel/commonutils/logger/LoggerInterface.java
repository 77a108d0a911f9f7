// Stand-in for the Xiaomi push SDK, which is not served: the log sink an app may install.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);
    void log(String content, Throwable t);
    void log(String content);
}
