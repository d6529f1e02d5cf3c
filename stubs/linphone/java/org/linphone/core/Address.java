// Stand-in for the linphone SDK class org.linphone.core.Address, written for this project.
// Accepts "sip:[user@]host[:port][;transport=udp|tcp|tls]" (also "sips:", optionally in <>).
package org.linphone.core;

import java.util.Locale;

public class Address {
    private final String scheme;
    private final String username;
    private final String domain;
    private final int port;
    private TransportType transport;

    Address(String scheme, String username, String domain, int port, TransportType transport) {
        this.scheme = scheme;
        this.username = username;
        this.domain = domain;
        this.port = port;
        this.transport = transport;
    }

    static Address parse(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.startsWith("<") && t.endsWith(">")) t = t.substring(1, t.length() - 1).trim();
        String lower = t.toLowerCase(Locale.ROOT);
        // A display name before the angle brackets leaves no scheme at the start, so this stub
        // gives null where linphone's parser accepts the address.
        String scheme = lower.startsWith("sips:") ? "sips" : lower.startsWith("sip:") ? "sip" : null;
        if (scheme == null) return null;
        String rest = t.substring(scheme.length() + 1);
        TransportType tp = null;
        int semi = rest.indexOf(';');
        if (semi >= 0) {
            for (String p : rest.substring(semi + 1).split(";")) {
                if (p.toLowerCase(Locale.ROOT).startsWith("transport=")) {
                    tp = transportOf(p.substring(10));
                    if (tp == null) return null;
                }
            }
            // Parameters other than transport are dropped, unlike linphone, which keeps them on
            // the address.
            rest = rest.substring(0, semi);
        }
        String user = null;
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            user = rest.substring(0, at);
            rest = rest.substring(at + 1);
            if (user.isEmpty() || !user.matches("[^\\s<>\"@]+")) return null;
        }
        int port = 0;
        int colon = rest.lastIndexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(rest.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            if (port <= 0 || port > 65535) return null;
            rest = rest.substring(0, colon);
        }
        // Bracketed IPv6 hosts fail this check, though linphone's parser accepts them.
        if (!rest.matches("[A-Za-z0-9.\\-]+")) return null;
        return new Address(scheme, user, rest, port, tp);
    }

    static TransportType transportOf(String name) {
        for (TransportType tt : TransportType.values()) {
            if (tt.name().equalsIgnoreCase(name.trim())) return tt;
        }
        return null;
    }

    String getScheme() {
        return scheme;
    }

    String getDomain() {
        return domain;
    }

    int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public TransportType getTransport() {
        return transport;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asString() {
        return scheme + ":" + (username != null ? username + "@" : "") + domain + (port > 0 ? ":" + port : "")
                + (transport != null ? ";transport=" + transport.name().toLowerCase(Locale.ROOT) : "");
    }
}
