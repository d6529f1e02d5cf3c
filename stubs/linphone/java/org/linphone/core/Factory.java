// Stand-in for the linphone SDK class org.linphone.core.Factory, written for this project.
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();
    private final LoggingService loggingService = new LoggingService();

    private Factory() {
    }

    public static Factory instance() {
        return INSTANCE;
    }

    public LoggingService getLoggingService() {
        return loggingService;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        // Ignores both config paths and the context; the SDK loads its configuration from them.
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm,
            String domain) {
        return new AuthInfo(username, userid, passwd);
    }

    public Address createAddress(String address) {
        return Address.parse(address);
    }
}
