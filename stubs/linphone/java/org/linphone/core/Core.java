// Stand-in for the linphone SDK class org.linphone.core.Core, written for this project.
// State changes are queued and handed to the listeners by iterate(), on the thread that calls it.
// The service answers an outgoing call (ringing, busy, not found) a round trip after it is placed,
// on a later iterate than the one that hands on the call's start.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> events = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    static final long ROUND_TRIP_MILLIS = 200;
    private final List<CallLog> callLogs = new ArrayList<>();
    private final AudioDevice[] devices = {
        new AudioDevice(AudioDevice.Type.Earpiece, "Earpiece"),
        new AudioDevice(AudioDevice.Type.Speaker, "Speaker"),
        new AudioDevice(AudioDevice.Type.Bluetooth, "Bluetooth headset"),
    };
    private AudioDevice outputAudioDevice = devices[0];
    private Account defaultAccount;
    private boolean micEnabled = true;
    private boolean started;
    private String rootCaData;

    Core() {
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    /**
     * This only sets a flag, and neither iterate nor inviting a call checks it; the SDK's start
     * brings up its network and audio.
     */
    public void start() {
        synchronized (SipService.LOCK) {
            started = true;
        }
    }

    public void iterate() {
        List<Object[]> batch;
        synchronized (SipService.LOCK) {
            for (Account a : accounts) {
                if (!a.pending) continue;
                if (!a.armed) {
                    a.armed = true;
                    continue;
                }
                a.pending = false;
                Reason r = SipService.register(a, a.getParams(), authInfos);
                if (r == Reason.None) {
                    setRegState(a, RegistrationState.Ok, r, "Registration successful");
                } else {
                    setRegState(a, RegistrationState.Failed, r, r == Reason.IOError ? "No response from server"
                            : r == Reason.NotFound ? "Not Found" : "Unauthorized");
                }
            }
            batch = new ArrayList<>(events);
            events.clear();
            for (Call call : new ArrayList<>(calls)) {
                if (call.getState() == Call.State.OutgoingProgress
                        && System.currentTimeMillis() - call.startMillis >= ROUND_TRIP_MILLIS) answer(call);
            }
        }
        for (Object[] e : batch) {
            for (CoreListenerStub l : listeners) {
                if (e[0] instanceof Account) {
                    l.onAccountRegistrationStateChanged(this, (Account) e[0], (RegistrationState) e[1], (String) e[2]);
                } else {
                    l.onCallStateChanged(this, (Call) e[0], (Call.State) e[1], (String) e[2]);
                }
            }
        }
    }

    void post(Object source, Object state, String message) {
        events.add(new Object[] {source, state, message});
    }

    void setRegState(Account a, RegistrationState s, Reason reason, String message) {
        a.state = s;
        a.errorInfo = new ErrorInfo(reason);
        post(a, s, message);
    }

    void unregister(Account a) {
        SipService.unregister(a);
        a.pending = false;
        if (a.state != RegistrationState.None && a.state != RegistrationState.Cleared) {
            setRegState(a, RegistrationState.Cleared, Reason.None, "Unregistration done");
        }
    }

    boolean hasAccount(Account a) {
        return accounts.contains(a);
    }

    void callEnded(Call call, CallLog log) {
        calls.remove(call);
        callLogs.add(0, log);
    }

    /**
     * The PEM is only stored, and no certificate is ever checked against it, whereas the SDK uses
     * it to verify TLS servers.
     */
    public void setRootCaData(String pem) {
        synchronized (SipService.LOCK) {
            rootCaData = pem;
        }
    }

    public boolean isMicEnabled() {
        synchronized (SipService.LOCK) {
            return micEnabled;
        }
    }

    public void setMicEnabled(boolean enabled) {
        synchronized (SipService.LOCK) {
            micEnabled = enabled;
        }
    }

    public void clearAllAuthInfo() {
        synchronized (SipService.LOCK) {
            authInfos.clear();
        }
    }

    public void addAuthInfo(AuthInfo info) {
        synchronized (SipService.LOCK) {
            authInfos.removeIf(a -> a.username != null && a.username.equals(info.username));
            authInfos.add(info);
        }
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(this, params.clone());
    }

    public void addAccount(Account account) {
        synchronized (SipService.LOCK) {
            if (account.core == this && !accounts.contains(account)) accounts.add(account);
        }
    }

    public void removeAccount(Account account) {
        synchronized (SipService.LOCK) {
            if (!accounts.remove(account)) return;
            if (defaultAccount == account) defaultAccount = null;
            unregister(account);
        }
    }

    public Account getDefaultAccount() {
        synchronized (SipService.LOCK) {
            return defaultAccount;
        }
    }

    public void setDefaultAccount(Account account) {
        synchronized (SipService.LOCK) {
            defaultAccount = account;
        }
    }

    public void refreshRegisters() {
        synchronized (SipService.LOCK) {
            for (Account a : accounts) a.refreshRegister();
        }
    }

    // A dialled user ("bob", "+44 20 7946") goes on the default account's domain; a sip: URI or
    // user@host keeps its own host. Null without a usable user part.
    public Address interpretUrl(String url, boolean applyInternationalPrefix) {
        // applyInternationalPrefix is ignored here, so no account dial prefix is ever added,
        // unlike the SDK.
        synchronized (SipService.LOCK) {
            if (url == null) return null;
            String t = url.trim();
            String lower = t.toLowerCase(Locale.ROOT);
            boolean uri = lower.startsWith("sip:") || lower.startsWith("sips:");
            if (uri || t.contains("@")) {
                if (!uri) t = "sip:" + t;
                Address a = Address.parse(t);
                return a == null || a.getUsername() == null ? null : a;
            }
            String user = t.matches("[+0-9*#()\\-. ]+") ? t.replaceAll("[()\\-. ]", "") : t;
            if (user.isEmpty() || !user.matches("[A-Za-z0-9+*#_.!~$&=,%\\-]+") || defaultAccount == null) return null;
            Address id = defaultAccount.getParams().getIdentityAddress();
            if (id == null) id = defaultAccount.getParams().getServerAddress();
            return id == null ? null : new Address("sip", user, id.getDomain(), 0, null);
        }
    }

    /**
     * Returns empty params that ignore the given call; the SDK fills them from the call or from
     * the core defaults.
     */
    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    public Call inviteAddress(Address address) {
        return inviteAddressWithParams(address, createCallParams(null));
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        synchronized (SipService.LOCK) {
            if (address == null) return null;
            Call call = new Call(this, Call.Dir.Outgoing, address);
            calls.add(call);
            call.setState(Call.State.OutgoingInit, "Starting outgoing call");
            call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
            return call;
        }
    }

    private void answer(Call call) {
        Account me = defaultAccount;
        Account callee = SipService.lookup(call.getRemoteAddress().getUsername());
        if (me == null || me.state != RegistrationState.Ok) {
            call.end(Call.State.Error, Reason.IOError, Call.Status.Aborted, "Not registered");
        } else if (callee == null) {
            call.end(Call.State.Error, Reason.NotFound, Call.Status.Aborted, "Not Found");
        } else if (callee.core == this || !callee.core.calls.isEmpty()) {
            call.end(Call.State.Error, Reason.Busy, Call.Status.Aborted, "Busy Here");
        } else {
            Call in = new Call(callee.core, Call.Dir.Incoming, me.getParams().getIdentityAddress());
            callee.core.calls.add(in);
            in.peer = call;
            call.peer = in;
            call.setState(Call.State.OutgoingRinging, "Remote ringing");
            in.setState(Call.State.IncomingReceived, "Incoming call");
        }
    }

    public Call getCurrentCall() {
        synchronized (SipService.LOCK) {
            return calls.isEmpty() ? null : calls.get(0);
        }
    }

    public Call[] getCalls() {
        synchronized (SipService.LOCK) {
            return calls.toArray(new Call[0]);
        }
    }

    public CallLog[] getCallLogs() {
        synchronized (SipService.LOCK) {
            return callLogs.toArray(new CallLog[0]);
        }
    }

    public void removeCallLog(CallLog log) {
        synchronized (SipService.LOCK) {
            callLogs.remove(log);
        }
    }

    /**
     * Both methods return the same fixed three devices whatever the hardware; the SDK lists the
     * devices that are actually present.
     */
    public AudioDevice[] getAudioDevices() {
        return devices.clone();
    }

    public AudioDevice[] getExtendedAudioDevices() {
        return devices.clone();
    }

    public AudioDevice getOutputAudioDevice() {
        synchronized (SipService.LOCK) {
            return outputAudioDevice;
        }
    }

    public void setOutputAudioDevice(AudioDevice device) {
        synchronized (SipService.LOCK) {
            if (device != null) outputAudioDevice = device;
        }
    }
}
