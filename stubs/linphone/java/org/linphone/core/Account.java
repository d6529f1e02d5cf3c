// Stand-in for the linphone SDK class org.linphone.core.Account, written for this project.
package org.linphone.core;

public class Account {
    final Core core;
    private AccountParams params;
    RegistrationState state = RegistrationState.None;
    ErrorInfo errorInfo = new ErrorInfo(Reason.None);
    // a register is waiting for an answer; armed once its Progress went out in an iterate()
    boolean pending;
    boolean armed;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public AccountParams getParams() {
        synchronized (SipService.LOCK) {
            return params;
        }
    }

    public void setParams(AccountParams p) {
        synchronized (SipService.LOCK) {
            boolean was = params.isRegisterEnabled();
            params = p.clone();
            if (was && !params.isRegisterEnabled()) {
                core.unregister(this);
            } else if (params.isRegisterEnabled()) {
                refreshRegister();
            }
        }
    }

    public RegistrationState getState() {
        synchronized (SipService.LOCK) {
            return state;
        }
    }

    public ErrorInfo getErrorInfo() {
        synchronized (SipService.LOCK) {
            return errorInfo;
        }
    }

    public void refreshRegister() {
        synchronized (SipService.LOCK) {
            if (!core.hasAccount(this) || !params.isRegisterEnabled() || pending) return;
            // Unlike the SDK, which sends a REGISTER over the network, this sends nothing: it
            // marks the account pending and sets Progress through the core.
            pending = true;
            armed = false;
            core.setRegState(this, RegistrationState.Progress, Reason.None, "Registration in progress");
        }
    }
}
