/*
 * Runs SIP registration steps for MainActivity by mode. Modes 0 to 2 call static MainActivity
 * methods. Other modes refresh registrations on the SipManager core and then queue a status
 * refresh.
 */
package app.network;

import com.valvolor.softphone.MainActivity;
import com.valvolor.softphone.SipManager;

import org.linphone.core.Core;

/** SIP registration actions from MainActivity, chosen by mode. */
public final class RegisterAction implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public RegisterAction(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.clearRegistering(this.activity);
                return;
            case 1:
                MainActivity.doRegister(this.activity);
                return;
            case 2:
                MainActivity.afterRemoteConfig(this.activity);
                return;
            default: {
                SipManager sip = this.activity.getSip();
                // Any Throwable from refreshRegisters is discarded, and a null core skips the
                // call, so the status refresh below is queued either way.
                try {
                    Core core = sip.core;
                    if (core != null) {
                        core.refreshRegisters();
                    }
                } catch (Throwable e) {
                }
                // runOnUiThread keeps the ActivityAction mode 4 status update on the UI thread
                // even when this runnable runs elsewhere.
                this.activity.runOnUiThread(new ActivityAction(this.activity, 4));
                return;
            }
        }
    }
}
