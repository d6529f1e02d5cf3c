/*
 * Runs deferred work for either a MainActivity or a View, as picked by mode. Modes 0 and 1 pass
 * the force flag to MainActivity balance methods, and any other mode shows the soft keyboard for
 * the view. With force set, it first looks for a window controller for the view and calls it. It
 * falls back to InputMethodManager.showSoftInput when no controller is found or force is off.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.valvolor.softphone.MainActivity;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Runs the deferred MainActivity or soft keyboard action chosen by mode. */
public final class DeferredViewAction implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;
    public final boolean force;

    public DeferredViewAction(KeyEvent.Callback target, boolean force, int mode) {
        this.mode = mode;
        this.target = target;
        this.force = force;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.runBalanceRefresh((MainActivity) this.target, this.force);
                return;
            case 1:
                MainActivity.fetchBalance((MainActivity) this.target, this.force);
                return;
            default: {
                // Modes other than 0 and 1 need target to be a View, and modes 0 and 1 need a
                // MainActivity; otherwise the cast throws ClassCastException.
                View view = (View) this.target;
                if (this.force) {
                    WindowInsetsControllerCompat controller;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Walk the context wrappers up to the hosting activity's window.
                        Context context = view.getContext();
                        // Unwraps ContextWrapper layers until an Activity is reached. For example,
                        // a view inflated with a ContextThemeWrapper around an Activity unwraps
                        // once. A context that is not a wrapper, or an Activity with no window,
                        // leaves controller null.
                        while (true) {
                            if (context instanceof ContextWrapper) {
                                if (!(context instanceof Activity)) {
                                    context = ((ContextWrapper) context).getBaseContext();
                                    continue;
                                }
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    controller = new WindowInsetsControllerCompat(window, view);
                                    break;
                                }
                            }
                            controller = null;
                            break;
                        }
                    } else {
                        controller = ViewCompat.getWindowInsetsController(view);
                    }
                    // A found controller ends the run, so showSoftInput is not also called.
                    if (controller != null) {
                        controller.show(WindowInsetsCompat.Type.ime());
                        return;
                    }
                }
                Context context = view.getContext();
                ContextCompat.getSystemService(context, InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
        }
    }
}
