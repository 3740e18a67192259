/*
 * Builds a logout confirmation dialog from the gc_dialog layout and routes its three controls to a
 * listener. The accept button reports acceptance, while both the reject button and the close icon
 * report rejection.
 */
package games.my.mrgs.gc.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import games.my.mrgs.gc.R;

public class GCLogoutDialog {

    public interface LogoutListener {
        void onUserAcceptedLogout();
        void onUserRejectedLogout();
    }

    /**
     * logoutListener must not be null, since every click handler calls it directly.
     */
    public static Dialog createLogoutDialog(Context context, final LogoutListener logoutListener) {

        View view = View.inflate(context, R.layout.gc_dialog, null);

        Button loginButton = view.findViewById(R.id.accept);
        Button cancelButton = view.findViewById(R.id.reject);
        ImageView closeButton = view.findViewById(R.id.close_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserAcceptedLogout();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserRejectedLogout();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserRejectedLogout();
            }
        });

        // None of the handlers dismisses the dialog, so the listener's code has to close it.
        AppCompatDialog dialog = new AppCompatDialog(context, R.style.TransparentDialog);
        dialog.setContentView(view);
        return dialog;
    }
}
