// Stand-in for the linphone SDK class org.linphone.core.RegistrationState, written for this project.
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
