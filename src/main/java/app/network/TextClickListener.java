/*
 * Binds a piece of text to a click and passes it, with the view, to one of two MainActivity
 * handlers.
 */
package app.network;

import android.view.View;

import com.valvolor.softphone.MainActivity;

/** String-bound MainActivity click handler. */
public final class TextClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;
    public final String text;

    /**
     * Argument order alone picks the handler: putting the activity first sets index 1, which sends
     * clicks to fillNumberFromSuggestion.
     */
    public TextClickListener(MainActivity activity, String text) {
        this.index = 1;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        int i = this.index;
        String s = this.text;
        MainActivity ma = this.activity;
        switch (i) {
            case 0:
                MainActivity.selectArabic(ma, s, view);
                return;
            default:
                MainActivity.fillNumberFromSuggestion(ma, s, view);
                return;
        }
    }

    /**
     * Putting the text first sets index 0, which routes clicks to selectArabic instead.
     */
    public TextClickListener(String str, MainActivity mainActivity) {
        this.index = 0;
        this.text = str;
        this.activity = mainActivity;
    }
}
