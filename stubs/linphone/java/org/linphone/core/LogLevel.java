// Stand-in for the linphone SDK class org.linphone.core.LogLevel, written for this project.
package org.linphone.core;

public enum LogLevel {
    Message
}
