// Stand-in for the linphone SDK class org.linphone.core.ErrorInfo, written for this project.
package org.linphone.core;

public class ErrorInfo {
    private final Reason reason;

    ErrorInfo(Reason reason) {
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
