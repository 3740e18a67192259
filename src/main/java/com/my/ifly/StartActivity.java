/*
 * Launcher activity with two modes, chosen by its intent. Normally it fills ObbDownloaderSettings
 * with the download screen's views, picks an IObbDownloader through ServiceLoader and forwards
 * lifecycle and permission results to it. That continues until the downloader calls
 * startMainActivity, which opens the player once and closes the launcher. When RequestPermission
 * starts it with a permission extra, it shows no screen: it runs the system permission request,
 * hands the result to the callback stored under the intent's id and finishes. The static
 * application context and the callback map link these two paths.
 */
package com.my.ifly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.my.ifly.appservicesinterfaces.IObbDownloader;
import com.my.ifly.appservicesinterfaces.ObbDownloaderSettings;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Launcher: shows the OBB download screen through the IObbDownloader found by ServiceLoader and
 * opens the engine's player activity when the gate lets it. Started again with a permission extra,
 * it only asks for that permission on behalf of the game (see RequestPermission).
 */
public class StartActivity extends Activity implements IObbDownloader.Callbacks
{
    /**
     * RequestPermission hands true when the permission is granted; Tools.NeedRequestPermission
     * hands true when it is not granted yet, so a request is still needed.
     */
    public interface RequestPermissionCallback
    {
        void OnPermissionsResult(boolean result);
    }

    private static final String TAG = "StartActivity";
    private static final String EXTRA_PERMISSION = "com.my.ifly.PERMISSION";
    private static final String EXTRA_CALLBACK_ID = "com.my.ifly.PERMISSION_CALLBACK";
    // Differs from the download gate's own request code (98453).
    private static final int REQUEST_PERMISSION_FOR_GAME = 98454;

    /**
     * This holds the application context rather than the activity, so it outlives the launcher.
     * RequestPermission uses it after the launcher has finished.
     */
    private static Context mAppContext;
    /**
     * Each pending request gets the next id, starting at 0. The id travels in the intent so the
     * result can find its callback.
     */
    private static int mNextCallbackId;
    /**
     * Guarded by its own lock, because requests and results can come from different threads.
     */
    private static final Map<Integer, RequestPermissionCallback> mPermissionCallbacks = new HashMap<>();

    private IObbDownloader mObbDownloader;
    /**
     * This guard makes startMainActivity act only once, even if the downloader calls it again.
     */
    private boolean mMainActivityStarted;

    /**
     * Asks for a runtime permission and calls the callback once, on the UI thread, with true when
     * it is granted. It needs the app to have been started through this activity.
     */
    public static void RequestPermission(final String permission, final RequestPermissionCallback callback)
    {
        final Context context = mAppContext;
        // With no context there is nothing to check or start from, so the callback still runs
        // once, with false.
        if (context == null)
        {
            Log.e(TAG, "RequestPermission before StartActivity was created");
            new Handler(Looper.getMainLooper()).post(() -> callback.OnPermissionsResult(false));
            return;
        }
        // A permission that is already granted skips the request screen. The answer is still
        // posted, so it always arrives later on the UI thread.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
        {
            new Handler(Looper.getMainLooper()).post(() -> callback.OnPermissionsResult(true));
            return;
        }
        // The id is drawn and the callback stored under one lock, so two callers never share an
        // id.
        final int id;
        synchronized (mPermissionCallbacks)
        {
            id = mNextCallbackId++;
            mPermissionCallbacks.put(id, callback);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because Android only lets an application context start
        // an activity in a new task.
        context.startActivity(new Intent(context, StartActivity.class)
                .putExtra(EXTRA_PERMISSION, permission)
                .putExtra(EXTRA_CALLBACK_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The context is set on every create, including the permission mode.
        mAppContext = getApplicationContext();

        final String permission = getIntent().getStringExtra(EXTRA_PERMISSION);
        // Permission mode returns before a downloader is chosen. onStart, onStop and other result
        // codes therefore find mObbDownloader null and do nothing.
        if (permission != null)
        {
            ActivityCompat.requestPermissions(this, new String[]{ permission }, REQUEST_PERMISSION_FOR_GAME);
            return;
        }

        setContentView(R.layout.ifly_downloader);
        final ObbDownloaderSettings settings = new ObbDownloaderSettings();
        settings.PauseButton = findViewById(R.id.ifly_pause_button);
        settings.StatusText = findViewById(R.id.ifly_status_text);
        settings.ProgressBar = findViewById(R.id.ifly_progress_bar);
        settings.CellMessage = findViewById(R.id.ifly_cell_message);
        settings.WifiButton = findViewById(R.id.ifly_wifi_button);
        settings.CellButton = findViewById(R.id.ifly_cell_button);
        settings.MobileInfo = findViewById(R.id.ifly_mobile_info);

        // As FBEventsProxy does: the first preferred implementation, else the last one found.
        final Iterator<IObbDownloader> iterator = ServiceLoader.load(IObbDownloader.class, IObbDownloader.class.getClassLoader()).iterator();
        // The loop stops at the first implementation that says it is preferred. Otherwise the last
        // one iterated is kept.
        while (iterator.hasNext())
        {
            mObbDownloader = iterator.next();
            if (mObbDownloader.IsPrefferedImplementation())
                break;
        }
        // Without any implementation the launcher skips the download screen and opens the player
        // directly.
        if (mObbDownloader == null)
        {
            Log.e(TAG, "Can't find IObbDownloader implementation, start main activity");
            startMainActivity();
            return;
        }
        // The activity is passed both as the host and as Callbacks, so the downloader opens the
        // player through startMainActivity.
        mObbDownloader.Init(this, ObbDownloaderSettings.GetEnableObbDownloader(this), this, settings);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (mObbDownloader != null)
            mObbDownloader.OnStart();
    }

    @Override
    protected void onStop()
    {
        // The downloader is stopped before super.onStop.
        if (mObbDownloader != null)
            mObbDownloader.OnStop();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_FOR_GAME)
        {
            final RequestPermissionCallback callback;
            synchronized (mPermissionCallbacks)
            {
                // The callback is removed, not just read, so a result reaches it at most once. If
                // nothing is stored under the id, remove gives null and only finish runs.
                callback = mPermissionCallbacks.remove(getIntent().getIntExtra(EXTRA_CALLBACK_ID, -1));
            }
            if (callback != null)
                callback.OnPermissionsResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // The permission-mode activity always closes after a result, so the game's screen
            // comes back.
            finish();
        }
        else if (mObbDownloader != null)
            mObbDownloader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void startMainActivity()
    {
        if (mMainActivityStarted)
            return;
        mMainActivityStarted = true;
        Log.d(TAG, "start main activity");
        startActivity(new Intent(this, UnityPlayerActivity.class));
        // finish takes the launcher off the back stack, so going back from the player does not
        // return to the download screen.
        finish();
    }
}
