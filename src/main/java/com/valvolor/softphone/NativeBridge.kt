/*
 * Wraps one native certificate check so that callers always get a Boolean back and never an
 * exception.
 */
package com.valvolor.softphone

/**
 * JNI bridge to libintegrity. If the library cannot be loaded, [available]
 * returns false and [sigOk] reports every certificate as not verified.
 */
internal object NativeBridge {
    /**
     * Loading runs once, on first use of the object; any Throwable, such as a missing library,
     * leaves this false.
     */
    private val loaded: Boolean = try {
        System.loadLibrary("integrity")
        true
    } catch (_: Throwable) {
        false
    }

    @JvmStatic
    private external fun nativeSigOk(certBytes: ByteArray): Boolean

    fun available(): Boolean = loaded

    fun sigOk(certBytes: ByteArray): Boolean {
        if (!loaded) return false
        return try {
            nativeSigOk(certBytes)
        } catch (_: Throwable) { null }
            ?: return false
    }
}
