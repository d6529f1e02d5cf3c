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
        int i = this.index;
        MainActivity ma = this.activity;
        // Indexes 0 to 6 map to their own handlers. Every other value, including negatives and
        // anything from 7 up, falls to showDtmfPad, so an out-of-range index never fails but
        // always opens that handler.
        switch (i) {
            case 0:
                MainActivity.onRetryClick(ma, view);
                return;
            case 1:
                MainActivity.logout(ma, view);
                return;
            case 2:
                MainActivity.onBackspaceClick(ma, view);
                return;
            case 3:
                MainActivity.placeCall(ma, view);
                return;
            case 4:
                MainActivity.speakBalance(ma, view);
                return;
            case 5:
                MainActivity.acceptCall(ma, view);
                return;
            case 6:
                MainActivity.toggleMute(ma, view);
                return;
            default:
                MainActivity.showDtmfPad(ma, view);
                return;
        }
    }
}
