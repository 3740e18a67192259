/*
 * Hooks SDK start-up into process launch: Android creates content providers while the app process
 * starts. onCreate hands the application context to MRGServiceImpl and registers the shared
 * lifecycle watcher for activity callbacks. The data operations are inert, returning null or 0.
 */
package games.my.mrgs.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

public class MRGSInitProvider extends ContentProvider {

    private static final String TAG = "MRGSInitProvider";

    @Override
    public boolean onCreate() {
        Context context = getContext();
        MRGServiceImpl.setAppContext(context);
        // Only an Application can register activity lifecycle callbacks; any other Context,
        // including null, just logs.
        if (context instanceof Application) {
            Log.v(TAG, "Starting lifecycle watcher");
            // The cast assumes the singleton is an ActivityLifecycleWatcher; any other type throws
            // ClassCastException here.
            LifecycleWatcher watcher = LifecycleWatcher.getInstance();
            ((ActivityLifecycleWatcher)watcher).registerActivityLifecycle((Application) context);
        } else {
            Log.v(TAG, "Starting lifecycle watcher was failed, cause applicationContest is null");
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        // The provider serves no data; its only role is the onCreate hook.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri,
                      String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
