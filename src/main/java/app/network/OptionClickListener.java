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
        // Indexes 0 to 4 each have a handler. Any other value, such as 5, -1 or 9, goes to
        // onAudioRouteClick, so no index is rejected.
        switch (this.index) {
            case 0:
                MainActivity.saveSettings(this.activity, view);
                return;
            case 1:
                MainActivity.onRegistrationRetryClick(this.activity, view);
                return;
            case 2:
                MainActivity.onRefreshBalanceClick(this.activity, view);
                return;
            case 3:
                MainActivity.onReconnectClick(this.activity, view);
                return;
            case 4:
                MainActivity.hangUp(this.activity, view);
                return;
            default:
                MainActivity.onAudioRouteClick(this.activity, view);
                return;
        }
    }
}
