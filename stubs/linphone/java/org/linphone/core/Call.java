// Stand-in for the linphone SDK class org.linphone.core.Call, written for this project.
// Both legs of a call live in this process; each leg reports to its own Core.
package org.linphone.core;

public class Call {
    public enum State {
        IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Paused, PausedByRemote, Pausing, Resuming,
        Referred, Updating, UpdatedByRemote, EarlyUpdating, EarlyUpdatedByRemote, End, Released, Error
    }

    public enum Dir {
        Outgoing, Incoming
    }

    public enum Status {
        Success, Aborted, Missed, Declined
    }

    final Core core;
    final Dir dir;
    private final Address remoteAddress;
    final long startMillis = System.currentTimeMillis();
    private long connectedMillis;
    private State state;
    private ErrorInfo errorInfo = new ErrorInfo(Reason.None);
    private AudioDevice outputAudioDevice;
    Call peer;
    final StringBuilder dtmfSent = new StringBuilder();

    Call(Core core, Dir dir, Address remoteAddress) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.outputAudioDevice = core.getOutputAudioDevice();
    }

    void setState(State s, String message) {
        state = s;
        core.post(this, s, message);
    }

    private boolean ended() {
        return state == State.End || state == State.Error || state == State.Released;
    }

    public State getState() {
        synchronized (SipService.LOCK) {
            return state;
        }
    }

    public ErrorInfo getErrorInfo() {
        synchronized (SipService.LOCK) {
            return errorInfo;
        }
    }

    public Address getRemoteAddress() {
        return remoteAddress;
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

    /**
     * Unlike the SDK, which sends the tone to the remote party, this stub only appends the digit
     * to dtmfSent. Characters outside 0-9, *, #, A-D are dropped without any error, as is any
     * digit sent before the call connects or after it ends.
     */
    public void sendDtmf(char dtmf) {
        synchronized (SipService.LOCK) {
            if (connectedMillis > 0 && !ended() && "0123456789*#ABCD".indexOf(dtmf) >= 0) dtmfSent.append(dtmf);
        }
    }

    /**
     * No media is negotiated here: both legs move straight from ringing to Connected and
     * StreamsRunning inside this one call.
     */
    public void accept() {
        synchronized (SipService.LOCK) {
            if (dir != Dir.Incoming || state != State.IncomingReceived || peer == null) return;
            connectedMillis = peer.connectedMillis = System.currentTimeMillis();
            for (Call c : new Call[] {peer, this}) {
                c.setState(State.Connected, "Connected");
                c.setState(State.StreamsRunning, "Streams running");
            }
        }
    }

    public void terminate() {
        synchronized (SipService.LOCK) {
            if (ended()) return;
            boolean answered = connectedMillis > 0;
            Call p = peer;
            end(State.End, Reason.None,
                    answered ? Status.Success : dir == Dir.Outgoing ? Status.Aborted : Status.Declined, "Call terminated");
            if (p != null && !p.ended()) {
                p.end(State.End, answered ? Reason.None : dir == Dir.Incoming ? Reason.Declined : Reason.NotAnswered,
                        answered ? Status.Success : dir == Dir.Incoming ? Status.Declined : Status.Missed,
                        answered ? "Call terminated by remote" : dir == Dir.Incoming ? "Call declined" : "Call missed");
            }
        }
    }

    void end(State how, Reason reason, Status status, String message) {
        errorInfo = new ErrorInfo(reason);
        int duration = connectedMillis > 0 ? (int) ((System.currentTimeMillis() - connectedMillis) / 1000) : 0;
        setState(how, message);
        setState(State.Released, "Call released");
        peer = null;
        core.callEnded(this, new CallLog(dir, remoteAddress, duration, status, startMillis / 1000));
    }
}
