// Part of the stand-in for the linphone SDK, written for this project: the small in-process SIP
// service that every Core of this process registers with. It answers only at the host:port/transport
// triples and knows only the accounts listed in /sip-accounts.properties on the class path.
package org.linphone.core;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class SipService {
    static final Object LOCK = new Object();
    private static final Map<String, String> PASSWORDS = new HashMap<>();
    private static final Set<String> SERVED = new HashSet<>();
    private static final Map<String, Account> REGISTERED = new HashMap<>();

    static {
        Properties p = new Properties();
        try (InputStream in = SipService.class.getResourceAsStream("/sip-accounts.properties")) {
            if (in != null) p.load(in);
        } catch (Exception ignored) {
        }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("account.")) PASSWORDS.put(k.substring(8), p.getProperty(k));
        }
        for (String s : p.getProperty("served", "").split(",")) {
            if (!s.isBlank()) SERVED.add(s.trim().toLowerCase(Locale.ROOT));
        }
    }

    private SipService() {
    }

    // Reason.None when the account is now registered, else why the REGISTER failed
    static Reason register(Account a, AccountParams params, Iterable<AuthInfo> auths) {
        // Unlike a SIP registrar, no message goes out and no digest challenge is made: the stored
        // password is compared directly, and an unserved host, unknown user or wrong password
        // gives IOError, NotFound or Unauthorized, checked in that order.
        Address id = params.getIdentityAddress();
        Address server = params.getServerAddress() != null ? params.getServerAddress() : id;
        AuthInfo auth = null;
        for (AuthInfo ai : auths) {
            if (id != null && id.getUsername() != null && id.getUsername().equals(ai.username)) auth = ai;
        }
        String user = auth != null && auth.userid != null && !auth.userid.isEmpty() ? auth.userid
                : id != null ? id.getUsername() : null;
        Reason r = Reason.None;
        if (server == null || !serves(server)) {
            r = Reason.IOError;
        } else if (user == null || !PASSWORDS.containsKey(user)) {
            r = Reason.NotFound;
        } else if (auth == null || !PASSWORDS.get(user).equals(auth.password)) {
            r = Reason.Unauthorized;
        }
        if (r == Reason.None) {
            REGISTERED.put(id.getUsername(), a);
        } else {
            unregister(a);
        }
        return r;
    }

    private static boolean serves(Address server) {
        TransportType tp = server.getTransport() != null ? server.getTransport()
                : "sips".equals(server.getScheme()) ? TransportType.Tls : TransportType.Udp;
        int port = server.getPort() > 0 ? server.getPort() : tp == TransportType.Tls ? 5061 : 5060;
        return SERVED.contains((server.getDomain() + ":" + port + "/" + tp.name()).toLowerCase(Locale.ROOT));
    }

    static void unregister(Account a) {
        REGISTERED.values().removeIf(v -> v == a);
    }

    static Account lookup(String user) {
        return user == null ? null : REGISTERED.get(user);
    }
}
