/*
 * Hands each dialog click, with the list it was built with, to MainActivity.selectRoute, keeping
 * no state beyond those two references.
 */
package app.network;

import android.content.DialogInterface;

import com.valvolor.softphone.MainActivity;

import java.util.List;

/** Forwards dialog clicks, with the bound item list, to MainActivity. */
public final class DialogClickListener
        implements DialogInterface.OnClickListener {
    public final List items;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, List items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The list is held by reference, so changes made to it after construction are seen here.
        MainActivity.selectRoute(this.items, this.activity, dialog, which);
    }
}
