// Stand-in for Play services' App Set id client (not served): the app-scoped id, a random UUID
// made once and kept in the app's own preferences, given back as a completed Task.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public final class AppSetIdClient {
    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        SharedPreferences prefs = context.getSharedPreferences("gms.appset", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        // The task here is already complete, so its listeners run at once, while Play services
        // completes it later.
        TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
        source.setResult(new AppSetIdInfo(id));
        return source.getTask();
    }
}
