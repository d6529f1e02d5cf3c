// Stand-in for the linphone SDK class org.linphone.core.Reason, written for this project.
package org.linphone.core;

public enum Reason {
    None, Unknown, IOError, Unauthorized, Forbidden, NotFound, Busy, Declined, NotAnswered,
    TemporarilyUnavailable, DoNotDisturb, NoResponse, ServerTimeout
}
