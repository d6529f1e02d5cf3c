/*
 * Lets one listener class serve eight MainActivity controls. The index fixed at construction picks
 * which static MainActivity handler receives the clicked view.
 */
package app.network;

import android.view.View;

import com.valvolor.softphone.MainActivity;

/** Dispatches view clicks to the MainActivity handler chosen by index. */
public final class IndexClickListener implements View.OnClickListener {
    /**
     * Final, so a listener's target never changes after it is created.
     */
    public final int index;
    public final MainActivity activity;

    public IndexClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Indexes 0 to 6 map to their own handlers. Every other value, including negatives and
        // anything from 7 up, falls to showDtmfPad, so an out-of-range index never fails but
        // always opens that handler.
        switch (this.index) {
            case 0:
                MainActivity.onRetryClick(this.activity, view);
                return;
            case 1:
                MainActivity.logout(this.activity, view);
                return;
            case 2:
                MainActivity.onBackspaceClick(this.activity, view);
                return;
            case 3:
                MainActivity.placeCall(this.activity, view);
                return;
            case 4:
                MainActivity.speakBalance(this.activity, view);
                return;
            case 5:
                MainActivity.acceptCall(this.activity, view);
                return;
            case 6:
                MainActivity.toggleMute(this.activity, view);
                return;
            default:
                MainActivity.showDtmfPad(this.activity, view);
                return;
        }
    }
}
