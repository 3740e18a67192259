/*
 * Hides the soft keyboard for whatever is shown in a dialog's window.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {
    private KeyboardUtils() {
    }

    public static void hideKeyboard(Dialog dialog) {
        Window window = dialog != null ? dialog.getWindow() : null;
        // Nothing is done for a null dialog or a dialog that has no window yet.
        if (window == null) {
            return;
        }
        // Falls back to the decor view when nothing has focus, because hideSoftInputFromWindow
        // only needs a token of this window.
        View view = window.getCurrentFocus() != null ? window.getCurrentFocus() : window.getDecorView();
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
