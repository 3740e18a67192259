/*
 * initialize sets up the default Firebase app. getToken asks Firebase Messaging for the
 * registration token and returns at once; the handler runs later from the task's completion
 * listener. A failed task is logged and reported as a null token, so the handler is called once
 * either way.
 */
package games.my.mrgs.notifications.internal.google;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Push tokens from Firebase Cloud Messaging.
 */
public final class GooglePushMessaging implements PushMessaging {
    private static final String TAG = "GooglePushMessaging";

    @Override
    public void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }

    @Override
    public void getToken(Consumer<String> tokenHandler) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                tokenHandler.accept(task.getResult());
            } else {
                MRGSLog.vp(TAG + " getToken, failed: " + task.getException());
                tokenHandler.accept(null);
            }
        });
    }
}
