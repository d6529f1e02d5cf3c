/*
 * Runs one of five MainActivity actions, chosen by the mode given at construction. RegisterAction
 * posts mode 4 to the UI thread after refreshing registrations.
 */
package app.network;

import com.valvolor.softphone.MainActivity;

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
        switch (this.mode) {
            case 0:
                MainActivity.onRegTimeout(this.activity);
                return;
            case 1:
                MainActivity.readContacts(this.activity);
                return;
            case 2:
                MainActivity.updateMinutesLineAsync(this.activity);
                return;
            case 3:
                MainActivity.syncRates(this.activity);
                return;
            // Every mode of 4 or more passes sip.registrationState to refreshStatus.
            default: {
                // getSip throws while sip is unset, so refreshStatus never runs without a client.
                this.activity.refreshStatus(this.activity.getSip().registrationState);
                return;
            }
        }
    }
}
