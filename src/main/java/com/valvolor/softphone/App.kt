/*
 * Runs a startup gate before the SIP manager is created. onCreate first verifies the install's
 * signing certificates, then securityCheck returns the first problem it finds, checking in this
 * order: signature, debugger or tracer, build tags, su-style files and known root packages. A bad
 * signature posts a toast and kills the process about 1.8 s later, and no SIP manager is created.
 * A debugger or root result only posts a warning toast, and null lets startup continue. The toasts
 * and the kill go through main-looper posts, so they run after onCreate returns.
 */
package com.valvolor.softphone

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.security.MessageDigest

/**
 * Application entry. Checks the signing certificate, attached debuggers and root
 * traces at startup, then creates the SIP manager.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The Boolean from signatureCheck goes into securityCheck, so a failed signature stops all
        // the later checks.
        when (securityCheck(signatureCheck())) {
            SecurityCheck.CheckResult.TAMPERED_SIGNATURE -> {
                // Show the message before the process is killed.
                Handler(Looper.getMainLooper()).post { showIntegrityFailed(this) }
                // Terminate a beat later so the message is visible.
                Handler(Looper.getMainLooper()).postDelayed({ killProcess() }, 1800)
                // Returning here skips SipManager.getInstance while the delayed kill is still
                // pending.
                return
            }
            SecurityCheck.CheckResult.ROOTED, SecurityCheck.CheckResult.DEBUGGER -> {
                // The app keeps running; only a warning is shown.
                Handler(Looper.getMainLooper()).post { showEnvironmentWarning(this) }
            }
            else -> Unit
        }
        // Reached for ROOTED, DEBUGGER and null results alike, so those environments still get a
        // SIP manager.
        SipManager.getInstance(this)
    }

    /** XOR-masked; compared with the hex SHA-256 of each signing certificate. */
    private val expectedSigSha256: String by lazy {
        // Each entry is XORed with 0x5A and becomes one character of the string. Because of lazy,
        // this runs once, the first time signatureCheck reads the value.
        val k = intArrayOf(109, 62, 63, 62, 109, 59, 57, 109, 56, 56, 106, 107, 62, 63, 62, 59,
            57, 98, 62, 57, 57, 99, 99, 105, 109, 108, 110, 109, 99, 60, 106, 111,
            107, 62, 62, 57, 108, 99, 60, 99, 62, 104, 110, 98, 111, 62, 63, 108,
            111, 62, 108, 99, 104, 109, 62, 59, 56, 107, 56, 110, 110, 56, 62, 63)
        String(ByteArray(k.size) { (k[it] xor 0x5A).toByte() })
    }

    private fun packageSignatures(): Collection<ByteArray> {
        // From API 28 the signing-certificates API is used, and older levels read the deprecated
        // signatures field. A null result from either becomes an empty list.
        return if (Build.VERSION.SDK_INT >= 28) {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners?.map { it.toByteArray() } ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                .signatures?.map { it.toByteArray() } ?: emptyList()
        }
    }

    /**
     * Verifies this install's signing certificates: in native code when the bridge is
     * loaded, otherwise against the SHA-256 fingerprint above. Any error counts as a failure.
     */
    private fun signatureCheck(): Boolean = runCatching {
        // An empty list fails both branches through isNotEmpty. Any exception from the package
        // lookup or the hashing becomes false through getOrDefault.
        val sigs = packageSignatures()
        // When the native bridge is loaded, the Kotlin fingerprint is never consulted.
        if (NativeBridge.available()) {
            sigs.isNotEmpty() && sigs.any { NativeBridge.sigOk(it) }
        } else {
            // One digest instance is reused, because digest() resets it after each call, so each
            // certificate is hashed on its own.
            val d = MessageDigest.getInstance("SHA-256")
            // This local copy forces the lazy value once, before the loop.
            val expectedSigSha256 = expectedSigSha256
            sigs.isNotEmpty() && sigs.any {
                // This is an exact string match against lowercase two-digit hex. For example, byte
                // -1 formats as "ff" and byte 10 as "0a", so 32 hash bytes give 64 characters.
                hex(d.digest(it)) == expectedSigSha256
            }
        }
    }.getOrDefault(false)

    /** Lowercase hex of the given bytes. */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Reads the kernel's TracerPid for this process; a non-zero value means a tracer
     * is attached. Returns 0 when the value can't be read.
     */
    private fun tracerPid(): Int = runCatching {
        // The first line starting with "TracerPid:" is used, for example "TracerPid:\t1234"
        // becomes "\t1234", which trims to 1234. A missing line or a non-numeric value gives 0.
        File("/proc/self/status").readLines().asSequence()
            .firstOrNull { it.startsWith("TracerPid:") }
            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
    }.getOrDefault(0)

    private fun securityCheck(signatureOk: Boolean): SecurityCheck.CheckResult? {
        // The first hit returns, so a rooted device with a debugger attached reports DEBUGGER.
        if (!signatureOk) return SecurityCheck.CheckResult.TAMPERED_SIGNATURE
        // This flags an attached Java debugger, one being waited for, or any process tracing this
        // one.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger() || tracerPid() != 0) {
            return SecurityCheck.CheckResult.DEBUGGER
        }
        // Build.TAGS may be null, so it is checked before contains.
        if (android.os.Build.TAGS != null &&
            android.os.Build.TAGS.contains("test-keys")
        ) return SecurityCheck.CheckResult.ROOTED
        val suPaths =
            arrayOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/su/bin/su",
                "/data/local/su",
                "/data/local/bin/su",
                "/data/local/xbin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/system/app/Superuser.apk",
                "/sbin/.magisk",
                "/cache/.magisk",
                "/data/adb/magisk",
                "/system/xbin/busybox",
            )
        // Only existence is tested, and a single matching path is enough.
        if (suPaths.any { File(it).exists() }) return SecurityCheck.CheckResult.ROOTED
        val rootPackages = arrayOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
        )
        // A missing package makes getPackageInfo throw. Every Throwable counts as not installed,
        // so only a successful lookup flags root.
        if (
            rootPackages.any {
                try {
                    packageManager.getPackageInfo(it, 0); true
                } catch (_: Throwable) { false }
            }
        ) return SecurityCheck.CheckResult.ROOTED
        // Null means no problem found and falls to the else branch in onCreate.
        return null
    }

    companion object {
        fun showIntegrityFailed(app: App) {
            Toast.makeText(
                app,
                app.resources.getString(R.string.integrity_failed),
                Toast.LENGTH_LONG,
            ).show()
        }

        /** Debugger or root detected: the app still runs, but a warning is shown. */
        fun showEnvironmentWarning(app: App) {
            Toast.makeText(
                app,
                app.resources.getString(R.string.environment_warning),
                Toast.LENGTH_LONG,
            ).show()
        }

        /**
         * System.exit runs only if killProcess returns without ending the process.
         */
        fun killProcess() {
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)
        }
    }
}
