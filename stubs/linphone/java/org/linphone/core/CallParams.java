// Stand-in for the linphone SDK class org.linphone.core.CallParams, written for this project.
package org.linphone.core;

public class CallParams {
    CallParams() {
    }
}
