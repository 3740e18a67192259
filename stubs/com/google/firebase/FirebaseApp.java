// Stand-in for Firebase core (not served by Maven Central): the default app that the Firebase
// services of this process hang off.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * One default app per process, i.e. per Application object.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // A different application context replaces the default app here, where Firebase keeps and
        // returns the first one.
        if (defaultApp == null || defaultApp.context != context.getApplicationContext()) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }
}
