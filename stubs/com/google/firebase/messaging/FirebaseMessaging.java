// Stand-in for Firebase Messaging (not served by Maven Central). The token is the one the push
// service issued to this install (see FirebaseMessagingService); until it has issued one, getToken
// fails as the real client does without a connection to the service.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private String token;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    synchronized void setToken(String token) {
        this.token = token;
    }

    /**
     * The task is complete before it is returned, where the real client fetches the token
     * asynchronously.
     */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        String current;
        synchronized (this) {
            current = token;
        }
        if (current != null) {
            source.setResult(current);
        } else {
            source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return source.getTask();
    }
}
