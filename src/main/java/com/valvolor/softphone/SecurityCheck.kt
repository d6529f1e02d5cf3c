/*
 * The results of App's startup security check; App.securityCheck returns null when it finds
 * nothing.
 */
package com.valvolor.softphone

object SecurityCheck {
    enum class CheckResult { TAMPERED_SIGNATURE, DEBUGGER, ROOTED }
}
