/*
 * Shows a plain alert with a title, a message and one OK button over an activity.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;

public final class AlertUtils {
    private AlertUtils() {
    }

    public static void showAlert(Activity activity, String title, String message) {
        // Showing a dialog over a missing or finishing activity can fail, so the alert is dropped
        // without a word.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
