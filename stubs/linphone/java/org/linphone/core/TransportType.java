// Stand-in for the linphone SDK class org.linphone.core.TransportType, written for this project.
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls
}
