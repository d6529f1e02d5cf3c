/*
 * Routes clicks from six MainActivity controls through one listener class. The index given at
 * construction picks the static handler that gets the view.
 */
package app.network;

import android.view.View;

import com.valvolor.softphone.MainActivity;

/** Dispatches view clicks to the MainActivity handler chosen by index. */
public final class OptionClickListener implements View.OnClickListener {
    /**
     * Fixed for each instance.
     */
    public final int index;
    public final MainActivity activity;

    public OptionClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.index;
        MainActivity ma = this.activity;
        // Indexes 0 to 4 each have a handler. Any other value, such as 5, -1 or 9, goes to
        // onAudioRouteClick, so no index is rejected.
        switch (i) {
            case 0:
                MainActivity.saveSettings(ma, view);
                return;
            case 1:
                MainActivity.onRegistrationRetryClick(ma, view);
                return;
            case 2:
                MainActivity.onRefreshBalanceClick(ma, view);
                return;
            case 3:
                MainActivity.onReconnectClick(ma, view);
                return;
            case 4:
                MainActivity.hangUp(ma, view);
                return;
            default:
                MainActivity.onAudioRouteClick(ma, view);
                return;
        }
    }
}
