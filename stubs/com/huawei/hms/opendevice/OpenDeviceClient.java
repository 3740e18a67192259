// Stand-in for Huawei's OpenDevice client (not served): the app-scoped ODID, a random UUID made
// once and kept in the app's own preferences, given back as a completed Task.
package com.huawei.hms.opendevice;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.UUID;

public final class OpenDeviceClient {
    private final Context context;

    OpenDeviceClient(Context context) {
        this.context = context;
    }

    public Task<OdidResult> getOdid() {
        SharedPreferences prefs = context.getSharedPreferences("hms.opendevice", Context.MODE_PRIVATE);
        String id = prefs.getString("odid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("odid", id).apply();
        }
        TaskCompletionSource<OdidResult> source = new TaskCompletionSource<>();
        source.setResult(new OdidResult(id));
        return source.getTask();
    }
}
