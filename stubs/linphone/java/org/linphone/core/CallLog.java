// Stand-in for the linphone SDK class org.linphone.core.CallLog, written for this project.
package org.linphone.core;

public class CallLog {
    private final Call.Dir dir;
    private final Address remoteAddress;
    private final int duration;
    private final Call.Status status;
    private final long startDate;

    CallLog(Call.Dir dir, Address remoteAddress, int duration, Call.Status status, long startDate) {
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.duration = duration;
        this.status = status;
        this.startDate = startDate;
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    // seconds of the connected part
    public int getDuration() {
        return duration;
    }

    public Call.Status getStatus() {
        return status;
    }

    // epoch seconds
    public long getStartDate() {
        return startDate;
    }
}
