// Stand-in for the linphone SDK class org.linphone.core.LoggingService, written for this project.
// It only records the settings; the stand-in writes no log.
package org.linphone.core;

public class LoggingService {
    private LogLevel level = LogLevel.Message;
    private String directory;
    private String filename;
    private long maxSize;

    LoggingService() {
    }

    public synchronized void setLogLevel(LogLevel level) {
        this.level = level;
    }

    public synchronized void setLogFile(String directory, String filename, long maxSize) {
        this.directory = directory;
        this.filename = filename;
        this.maxSize = maxSize;
    }
}
