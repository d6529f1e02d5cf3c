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
        switch (this.index) {
            case 0:
                MainActivity.selectArabic(this.activity, this.text, view);
                return;
            default:
                MainActivity.fillNumberFromSuggestion(this.activity, this.text, view);
                return;
        }
    }

    /**
     * Putting the text first sets index 0, which routes clicks to selectArabic instead.
     */
    public TextClickListener(String text, MainActivity activity) {
        this.index = 0;
        this.text = text;
        this.activity = activity;
    }
}
