// Stand-in for the linphone SDK class org.linphone.core.CoreListenerStub, written for this project.
package org.linphone.core;

public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
