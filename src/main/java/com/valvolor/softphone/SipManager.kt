/*
 * Keeps one SIP core per process: getInstance creates the manager from the application context,
 * and start creates the core lazily. register rebuilds the default account and its credentials and
 * stores the identity that placeCall uses. Core callbacks run on the scheduler thread that drives
 * iterate; they update the volatile registrationState, callActive, incoming and callEndReason
 * fields, then post to the main looper, so listeners are always notified on the main thread. Other
 * public methods return quietly, return empty, or fall back when no core exists yet, while
 * register calls start itself.
 */
package com.valvolor.softphone

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.network.Diagnostics
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.CallLog
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.LogLevel
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

// Wraps the linphone SDK: account registration, calls, call history and audio routing.
class SipManager private constructor(private val context: Context) {

    /**
     * Null until start runs; each method reads it once into a local, so one null check covers the
     * rest of its body.
     */
    @JvmField var core: Core? = null
    @Volatile @JvmField var registrationState: RegistrationState = RegistrationState.None
    private val handler = Handler(Looper.getMainLooper())

    // reason name of the last ended call
    @Volatile var callEndReason: String = "None"

    /**
     * Both methods are always invoked on the main looper, because notifyReg and notifyCall are
     * only ever called through handler.post.
     */
    interface CoreListener {
        fun onRegistration(state: RegistrationState, message: String)
        fun onCallState(state: Call.State?, message: String)
    }

    /**
     * Guarded by its own monitor, because listeners can be added and removed from any thread while
     * callbacks are being delivered.
     */
    val listeners = mutableSetOf<CoreListener>()

    fun removeListener(l: CoreListener) { synchronized(listeners) { listeners.remove(l) } }

    /**
     * Idempotent: the null check runs under the instance lock, so repeated calls, including the
     * one inside register, create at most one core and one iterate schedule.
     */
    @Synchronized
    fun start() {
        if (core != null) return
        // Logging setup failures are swallowed so that they never stop core creation; 2,000,000 is
        // passed as the log size limit.
        try {
            val ls = Factory.instance().loggingService
            ls.setLogLevel(LogLevel.Message)
            ls.setLogFile(
                context.filesDir.absolutePath,
                "sip.log",
                2_000_000,
            )
        } catch (_: Throwable) {}
        val c = Factory.instance().createCore(
            context.filesDir.absolutePath + "/.linphonerc", null, context
        )
        c.addListener(object : CoreListenerStub() {
            override fun onAccountRegistrationStateChanged(
                core: Core, account: Account, state: RegistrationState?, message: String
            ) {
                val regState = state ?: RegistrationState.None
                // only look at the account we care about. A callback lingering from a prior
                // registration shouldn't be entertained.
                val def = core.defaultAccount
                // With no default account yet, every callback is accepted; otherwise callbacks for
                // any other account, such as one register has just replaced, leave
                // registrationState untouched.
                if (def != null && account != def) {
                    Diagnostics.log("stale account callback ignored ${regState.name}")
                    return
                }
                registrationState = regState
                // keep the last registration message, capped at 160 chars
                Diagnostics.lastError = message.ifBlank { "none" }.take(160)
                Diagnostics.log("sip state ${regState.name} ${Diagnostics.lastError}")
                // Listeners get the full message; only the Diagnostics copy is trimmed.
                handler.post { notifyReg(regState, message) }
            }

            override fun onCallStateChanged(
                core: Core, call: Call, state: Call.State?, message: String
            ) {
                // Set before callActive because the else branch below reads it. Example: for End,
                // incoming becomes false and the when falls through to else, giving false.
                incoming = state == Call.State.IncomingReceived
                || state == Call.State.IncomingEarlyMedia
                callActive = when (state) {

                    // states in which a call is in progress
                    Call.State.IncomingReceived, Call.State.IncomingEarlyMedia,
                    Call.State.OutgoingInit, Call.State.OutgoingProgress,
                    Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia,
                    Call.State.Connected, Call.State.StreamsRunning,
                    Call.State.Paused, Call.State.PausedByRemote,
                    Call.State.Pausing, Call.State.Resuming,
                    Call.State.Referred, Call.State.Updating,
                    Call.State.UpdatedByRemote, Call.State.EarlyUpdating,
                    Call.State.EarlyUpdatedByRemote -> true
                    else -> incoming
                }
                // Terminal states clear both flags after the when. runCatching keeps a failure
                // while reading errorInfo from aborting the callback, and the reason defaults to
                // None.
                if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                    callActive = false
                    incoming = false
                    // reason the call ended
                    callEndReason = runCatching { call.errorInfo?.reason?.name ?: "None" }
                        .getOrDefault("None")
                    Diagnostics.log("call ended ${state?.name} reason $callEndReason")
                }
                // Posted after the flags are written, so a listener reading callActive sees the
                // value for this state.
                handler.post { notifyCall(state, message) }
            }
        })
        // load the bundled root certificates as the CA trust for TLS
        try {
            // Concatenates the two bundled PEM resources back to back into one string, which is
            // handed to the core as its trust data.
            val pem = buildString {
                for (resId in intArrayOf(R.raw.callinity_root_yr, R.raw.callinity_isrg_x1)) {
                    context.resources.openRawResource(resId).use { ins ->
                        val buf = ByteArrayOutputStream(maxOf(8192, ins.available()))
                        ins.copyTo(buf)
                        append(String(buf.toByteArray(), Charsets.UTF_8))
                    }
                }
            }
            c.setRootCaData(pem)
            Diagnostics.log("root ca set from bundled pem")
        } catch (t: Throwable) {
            // Any failure, such as a missing resource, only logs the exception class, and the core
            // still starts with setRootCaData never called.
            Diagnostics.log("root ca failed: ${t.javaClass.simpleName}")
        }

        c.isMicEnabled = true
        // Assigned before c.start() and before iteration is scheduled, so the iterate lambda finds
        // the core on its first run.
        core = c
        // iterate runs with a 30 ms fixed delay on the single scheduler thread, so the callbacks
        // above never run concurrently with each other.
        c.start()
        // Pump the linphone event loop from a background thread.
        scheduler.scheduleWithFixedDelay({ core?.iterate() }, 0, 30, TimeUnit.MILLISECONDS)
    }

    /**
     * Initialised during construction, before start can be called; its single thread serialises
     * every iterate call.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    // an incoming call is ringing
    @Volatile
    var incoming = false

    // a call is in progress
    @Volatile
    var callActive = false

    /**
     * Holds the instance lock for the whole setup, so it cannot overlap start or another register.
     */
    @Synchronized
    fun register(
        domain: String,
        port: Int,
        username: String,
        password: String,
        transport: String,
        authId: String = ""
    ) {
        var effPort = port
        start()
        val c = core ?: return
        // remember the SIP identity for placeCall
        this.domain = domain
        this.username = username
        Diagnostics.log("sip login $domain:$effPort $transport")

        // identity shown in diagnostics: the auth ID if set, else the username
        Diagnostics.registrationStatusText = authId.trim().ifBlank { username }
        Diagnostics.log(
            "sip login identity ${Diagnostics.registrationStatusText} auth $username"
        )
        runCatching {
            // Captured before the new account becomes default, so it can be removed once the
            // replacement is in place.
            val old = c.defaultAccount

            // drop stored credentials before adding the new account
            c.clearAllAuthInfo()
            // Example: authId " 1001 " and username "alice" give authUser "1001" and displayUser
            // "alice"; with a blank authId, both are "alice".
            val authUser = authId.trim().ifBlank { username }
            val displayUser = username.trim().ifBlank { authUser }
            // user part of the identity, used for outgoing calls
            this.authUser = authUser

            c.addAuthInfo(
                Factory.instance().createAuthInfo(
                    authUser, displayUser, password, null, domain, domain
                                                 ))
            val accountParams = c.createAccountParams()

            // identity address
            accountParams.identityAddress = Factory.instance().createAddress("sip:$authUser@$domain")
            // A non-positive port selects the standard default: tls gets 5061, and anything else,
            // tcp included, gets 5060. Example: port 0 with "TLS" gives 5061.
            if (effPort <= 0) effPort = if (transport.lowercase() == "tls") 5061 else 5060
            // Unknown transport strings fall back to udp, and the same tp sets both the URI
            // parameter and the address's transport field.
            val tp = when (transport.lowercase()) {
                "tcp" -> "tcp"
                "tls" -> "tls"
                else -> "udp"
            }
            val serverAddress =
                Factory.instance().createAddress("sip:$domain:$effPort;transport=$tp")
                    ?.apply {
                        this.transport = when (tp) {
                            "tcp" -> TransportType.Tcp
                            "tls" -> TransportType.Tls
                            else -> TransportType.Udp
                        }
                    }
            // When the address cannot be built, this code leaves the server address unset.
            if (serverAddress != null) {
                accountParams.serverAddress = serverAddress
            }
            accountParams.setRegisterEnabled(true)
            accountParams.setPublishEnabled(false)
            val account = c.createAccount(accountParams)
            c.addAccount(account)
            c.defaultAccount = account

            // A failure to remove the old account is ignored, so it does not mark the setup as
            // failed.
            if (old != null) {
                runCatching { c.removeAccount(old) }
            }
            // The per-account refresh is wrapped separately, so its failure does not send the
            // Failed notification.
            c.refreshRegisters()
            runCatching { account.refreshRegister() }
        }.onFailure {
            // Only exceptions thrown in this block reach listeners this way; registrationState
            // itself is not changed here.
            handler.post { notifyReg(RegistrationState.Failed, it.message ?: "login setup failed") }
        }
    }

    /**
     * Written by register and read by placeCall; both stay empty until the first register.
     */
    @Volatile private var domain: String = ""
    @Volatile var username: String = ""

    // user part of the registered identity, used as the caller for outbound calls
    @Volatile private var authUser: String = ""

    /**
     * Returns null when there is no core, no default account or no error info, or when reading
     * them throws.
     */
    fun getAccountErrorReason(): Reason?  = runCatching {
        core?.defaultAccount?.errorInfo?.reason
    }.getOrNull()

    // stop registering the default account
    fun unregister() {
        val c = core ?: return
        runCatching {
            val acct = c.defaultAccount ?: return
            // The account's params are edited through a copy that is then set back; the account
            // stays in the core and remains the default.
            val p = acct.params.clone()
            p.setRegisterEnabled(false)
            acct.params = p
        }
    }

    fun placeCall(number: String) {
        val c = core ?: return
        val target = number.trim()
        if (target.isBlank()) return
        // on failure, retry once with a plain invite
        runCatching {
            // When interpretUrl yields null, listeners get "bad number" with a null state and
            // nothing is dialled; the return leaves placeCall entirely.
            val addr = c.interpretUrl(target, false) ?: run {
                handler.post { notifyCall(null, "bad number") }
                return
            }
            // When no params are produced, the plain inviteAddress is used instead.
            val params = c.createCallParams(null)

            // record the identity the call goes out from
            val fromUser = authUser.ifBlank { username }

            // This identity string is built from the stored fields for diagnostics only and is not
            // passed to the invite.
            Diagnostics.callStatusText = "<sip:${fromUser}@${domain}> (identity)"
            Diagnostics.log("call from ${Diagnostics.callStatusText}")
            runCatching { c.isMicEnabled = true }
            val call = if (params != null) c.inviteAddressWithParams(addr, params) else c.inviteAddress(addr)
            // A null call without an exception triggers one plain invite whose result is not
            // checked, and listeners are not told.
            if (call == null) {
                Diagnostics.log("invite refused, retrying plain")
                c.inviteAddress(addr)
            }
        }.onFailure { t ->
            val retryAddr = c.interpretUrl(target, false)
            val retried = if (retryAddr != null) {
                runCatching { c.inviteAddress(retryAddr) }.isSuccess
            } else {
                false
            }
            Diagnostics.log("invite failed: ${t.javaClass.simpleName} retried=$retried")
            if (!retried) {
                handler.post { notifyCall(null, t.message ?: "call failed") }
            }
        }
    }

    // one entry of the call history
    data class CallEntry(
        val number: String,
        val outgoing: Boolean,
        val durationSec: Int,
        val success: Boolean,
        val startEpochSec: Long,
    )

    // up to 50 entries from the core's call log
    fun getCallHistory(): List<CallEntry> {
        /**
         * Example: 120 log entries yield the first 50 in the order callLogs returns them, while 30
         * entries yield all 30.
         */
        val c = core ?: return emptyList()
        val logs = c.callLogs
        val list = if (50 < logs.size) {
            ArrayList<CallLog>(50).also { out ->
                var k = 0
                for (lg in logs) { out.add(lg); if (++k == 50) break }
            }
        } else {
            logs.toList()
        }
        /**
         * number prefers the remote user part, then the full address string, then "?"; the
         * duration and start date are copied as the log gives them.
         */
        return list.map { log ->
            CallEntry(
                number = log.remoteAddress?.username ?: log.remoteAddress?.asString() ?: "?",
                outgoing = log.dir == Call.Dir.Outgoing,
                durationSec = log.duration,
                success = log.status == Call.Status.Success,
                startEpochSec = log.startDate,
            )
        }
    }

    // routes call audio to the speaker, or to bluetooth / the earpiece;
    // falls back to AudioManager when no device can be picked
    fun setSpeakerphone(on: Boolean) {
        var routed = false
        try {
            val c = core
            // Falls back to the first call in the core's list when there is no current call, for
            // example while a call is paused.
            var call = c?.currentCall
            if (c != null && call == null) call = c.calls?.firstOrNull()
            if (c != null && call != null) {
                // Extended devices are used when any exist; otherwise the basic device list is
                // used.
                val pool = c.extendedAudioDevices.toList().ifEmpty { c.audioDevices.toList() }
                val pick = if (on) {
                    pool.firstOrNull { it.type == AudioDevice.Type.Speaker }
                } else {
                    // Turning the speaker off prefers a bluetooth device over the earpiece.
                    pool.firstOrNull { it.type == AudioDevice.Type.Bluetooth }
                        ?: pool.firstOrNull { it.type == AudioDevice.Type.Earpiece }
                }
                if (pick != null) {
                    call.outputAudioDevice = pick
                    routed = true
                }
            }
        } catch (_: Throwable) {}
        // Reached when there is no core or call, no device of the wanted type, or any step above
        // threw; the system mode is set to communication before the speaker is toggled.
        if (!routed) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = on
        }
    }

    private fun notifyReg(state: RegistrationState, message: String) {
        // The set is copied under its lock and the callbacks run outside it, so a listener can
        // call removeListener during delivery.
        synchronized(listeners) { listeners.toList() }.forEach { it.onRegistration(state, message) }
    }

    private fun notifyCall(state: Call.State?, message: String) {
        synchronized(listeners) { listeners.toList() }.forEach { it.onCallState(state, message) }
    }

    companion object {
        @Volatile private var instance: SipManager? = null

        /**
         * Double-checked locking on the volatile field. Only the application context is kept, and
         * later calls ignore their context argument.
         */
        fun getInstance(context: Context): SipManager =
            instance ?: synchronized(this) {
                instance ?: SipManager(context.applicationContext).also { instance = it }
            }
    }
}
