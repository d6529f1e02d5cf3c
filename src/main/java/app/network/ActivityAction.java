/*
 * Runs one of five MainActivity actions, chosen by the mode given at construction. RegisterAction
 * posts mode 4 to the UI thread after refreshing registrations.
 */
package app.network;

import com.valvolor.softphone.MainActivity;
import com.valvolor.softphone.SipManager;

/** Runs the MainActivity action chosen by mode. */
public final class ActivityAction implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int m = this.mode;
        MainActivity ma = this.activity;
        switch (m) {
            case 0:
                MainActivity.onRegTimeout(ma);
                return;
            case 1:
                MainActivity.readContacts(ma);
                return;
            case 2:
                MainActivity.updateMinutesLineAsync(ma);
                return;
            case 3:
                MainActivity.syncRates(ma);
                return;
            // Every mode of 4 or more passes sip.registrationState to refreshStatus.
            default: {
                MainActivity mainActivity = ma;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                SipManager sip = mainActivity.sip;
                if (sip == null) {
                    // If sip is unset, throwUninitializedPropertyAccessException is called and then throw null raises a
                    // NullPointerException, so refreshStatus never runs without a client.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("sip");
                    throw null;
                }
                mainActivity.refreshStatus(sip.registrationState);
                return;
            }
        }
    }
}
