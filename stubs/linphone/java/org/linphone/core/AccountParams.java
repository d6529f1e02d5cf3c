// Stand-in for the linphone SDK class org.linphone.core.AccountParams, written for this project.
package org.linphone.core;

public class AccountParams {
    private Address identityAddress;
    private Address serverAddress;
    private boolean registerEnabled = true;
    private boolean publishEnabled;

    AccountParams() {
    }

    @Override
    public AccountParams clone() {
        AccountParams p = new AccountParams();
        p.identityAddress = identityAddress;
        p.serverAddress = serverAddress;
        p.registerEnabled = registerEnabled;
        p.publishEnabled = publishEnabled;
        return p;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public Address getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(Address serverAddress) {
        this.serverAddress = serverAddress;
    }

    boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public void setRegisterEnabled(boolean enable) {
        registerEnabled = enable;
    }

    /**
     * Stored but read by nothing here, so no presence PUBLISH follows as it does in the linphone
     * SDK.
     */
    public void setPublishEnabled(boolean enable) {
        publishEnabled = enable;
    }
}
