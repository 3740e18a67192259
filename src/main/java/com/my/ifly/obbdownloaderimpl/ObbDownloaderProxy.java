/*
 * Gates app start on the main expansion (OBB) file. The host calls Init with its activity, and the
 * class then starts the main activity at once, asks for storage permission first, or downloads the
 * file through the expansion downloader service while showing progress. Init chooses by whether
 * the file exists and can be read or written. Permission requests go through a single pending
 * callback, which onRequestPermissionsResult completes. The service reports back through
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress, and completion rechecks read
 * access before starting the main activity.
 */
package com.my.ifly.obbdownloaderimpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.my.ifly.appservicesinterfaces.IObbDownloader;
import com.my.ifly.appservicesinterfaces.ObbDownloaderSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ObbDownloaderProxy implements IDownloaderClient, IObbDownloader {

    private static final String TAG = "ObbDownloaderProxy";

    private View mCellMessage;
    private TextView mStatusText;
    private ProgressBar mProgressBar;
    private Button mPauseButton;
    private boolean mStatePaused;
    /**
     * Null until onServiceConnected builds it from the service's messenger.
     */
    private IDownloaderService mRemoteService;
    private Activity mActivity;
    /**
     * Allows one repeat of the request after a first refusal. A second refusal shows the reboot
     * alert instead.
     */
    private boolean mIsFirstPermissionRequest = true;
    /**
     * Holds the single pending permission callback. A new request replaces it, and
     * callRequestPermissionsCallback clears it before invoking it.
     */
    private IRequestPermissionsCallback mRequestPermissionsCallback;
    private Callbacks mCallbacks;
    /**
     * True between OnStart and OnStop, so a stub created later by initDownloader connects
     * immediately only when the host has started.
     */
    private boolean mIsStarted;

    /**
     * When the downloader is disabled, the main activity starts before any view is touched, so
     * downloadSettings is not read. Otherwise the views are bound first, because the download path
     * and its service callbacks use them.
     */
    @Override
    public void Init(Activity activity, boolean enableObbDownloader, Callbacks callbacks,
                     ObbDownloaderSettings downloadSettings) {
        mActivity = activity;
        mCallbacks = callbacks;
        if(!enableObbDownloader)
        {
            mCallbacks.startMainActivity();
            return;
        }

        initUi(downloadSettings);

        log("create...");
        // Missing file: the download starts only if a test write to its path succeeds. Otherwise
        // storage permission is requested first, and a refusal closes the activity.
        if(!hasObbFile())
        {
            log("no obb, try download...");
            if(canWriteObb())
                initDownloader();
            else {
                log("can't write OBB file,request permissions...");
                requestWritePermissions(new IRequestPermissionsCallback() {
                    @Override
                    public void OnRequestCompleted(boolean isSuccess) {
                        if(isSuccess)
                        {
                            log("got write permissions, start downloaded");
                            initDownloader();
                        }
                        else
                        {
                            log("can't get write permissions, finish");
                            mActivity.finish();
                        }
                    }
                });
            }
        }
        else
        {
            log("has obb, start unity...");
            // Existing file: a one-byte read test decides whether permission must be requested
            // before starting.
            if(canReadObb())
            {
                log("can read obb, start");
                mCallbacks.startMainActivity();
            }
            else
            {
                log("can't read obb, request permissions");
                requestWritePermissions(new IRequestPermissionsCallback() {
                    @Override
                    public void OnRequestCompleted(boolean isSuccess) {
                        if(isSuccess)
                        {
                            log("got permissions, start unity");
                            mCallbacks.startMainActivity();
                        }
                        else
                        {
                            log("can't get write permissions, finish");
                            mActivity.finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Connects only if a stub exists. Before initDownloader there is nothing to connect, and
     * initDownloader connects on its own if OnStart already ran.
     */
    @Override
    public void OnStart() {
        mIsStarted = true;
        if (null != mDownloaderClientStub)
            mDownloaderClientStub.connect(mActivity);
    }

    @Override
    public void OnStop() {
        mIsStarted = false;
        if (null != mDownloaderClientStub)
            mDownloaderClientStub.disconnect(mActivity);
    }

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored.
     */
    private static final int START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE = 98453;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("RequestPermissionsResult permissions: " + permissions.length + " grantResults: " + grantResults);
        switch (requestCode) {
            case START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // A grant completes the pending callback with true. A first refusal runs
                // requestWritePermissions again with the same callback, so the explanation dialog
                // reappears. After that, the reboot alert ends the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callRequestPermissionsCallback(true);
                }
                else {
                    if(mIsFirstPermissionRequest)
                    {
                        mIsFirstPermissionRequest = false;
                        requestWritePermissions(mRequestPermissionsCallback);
                    }
                    else
                        showRebootDeviceAlert();
                }
                break;
            }
        }
    }

    /**
     * Stores the callback before checking, since both the immediate-grant path and the later
     * system result read it from the field. When permission is not yet held, a non-cancelable
     * explanation dialog comes first: OK triggers the system request and Cancel finishes the
     * activity.
     */
    private void requestWritePermissions(IRequestPermissionsCallback callback)
    {
        mRequestPermissionsCallback = callback;
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        log(android.Manifest.permission.WRITE_EXTERNAL_STORAGE + " permissionCheck = " + permissionCheck);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.write_permission_explain_title))
                    .setMessage(mActivity.getString(R.string.write_permission_explain_message))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.write_permission_explain_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    })
                    .setNegativeButton(mActivity.getString(R.string.write_permission_explain_btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else
            callRequestPermissionsCallback(true);
    }


    /**
     * Last step after a second refusal. Its only button closes the activity.
     */
    private void showRebootDeviceAlert()
    {
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.reboot_device_explain_title))
                .setMessage(mActivity.getString(R.string.reboot_device_explain_message))
                .setCancelable(false)
                .setPositiveButton(mActivity.getString(R.string.reboot_device_explain_btn_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Clears the field before invoking, so a callback that starts another request can install its
     * own callback without it being wiped afterwards.
     */
    private void callRequestPermissionsCallback(boolean isSuccess)
    {
        IRequestPermissionsCallback callback = mRequestPermissionsCallback;
        mRequestPermissionsCallback = null;
        callback.OnRequestCompleted(isSuccess);
    }

    /**
     * Takes the views from the settings object and labels the Wi-Fi, cellular and mobile-info
     * views. It then hides everything, so nothing shows until a download starts or a
     * Wi-Fi/cellular pause brings up the prompt. The progress bar starts on a 0–100 scale, which
     * onDownloadProgress later replaces.
     */
    private void initUi(ObbDownloaderSettings downloadSettings)
    {
        mPauseButton = downloadSettings.PauseButton;
        mStatusText = downloadSettings.StatusText;
        mProgressBar = downloadSettings.ProgressBar;
        mCellMessage = downloadSettings.CellMessage;
        Button wifiButton = downloadSettings.WifiButton;
        wifiButton.setText(mActivity.getResources().getString(R.string.btn_open_wifi));
        Button resumeOverCellularButton = downloadSettings.CellButton;
        resumeOverCellularButton.setText(mActivity.getResources().getString(R.string.btn_use_cell));
        TextView allowMobileText = downloadSettings.MobileInfo;
        allowMobileText.setText(mActivity.getResources().getString(R.string.obb_downloader_allow_mobile));

        mStatusText.setText("");
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        mCellMessage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mStatusText.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.GONE);

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        resumeOverCellularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Lets the service use mobile data and resumes the download, then hides the prompt
                // without waiting for the next state change.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Ignores taps until the service is connected. The label flips at once rather than
                // waiting for the service to report the new state.
                if(mRemoteService == null)
                    return;
                if(mStatePaused)
                    mRemoteService.requestContinueDownload();
                else
                    mRemoteService.requestPauseDownload();
                setButtonPausedState(!mStatePaused);
            }
        });
    }

    /**
     * Creates the client stub that receives the service's callbacks and connects it now if OnStart
     * already ran. It then shows the progress views with the Pause label before asking the service
     * to start.
     */
    private void initDownloader()
    {
        log("try start download...");
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);
        if (mIsStarted)
            mDownloaderClientStub.connect(mActivity);
        mProgressBar.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.VISIBLE);
        mStatusText.setVisibility(View.VISIBLE);

        setButtonPausedState(false);
        tryStartDownload();
    }

    /**
     * Read access is tested again after the download. If reading fails, the download views are
     * hidden while storage permission is requested, and a refusal closes the activity.
     */
    private void onDownloadFileCompleted()
    {
        if(canReadObb())
            mCallbacks.startMainActivity();
        else
        {
            mCellMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mStatusText.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);
            requestWritePermissions(new IRequestPermissionsCallback() {
                @Override
                public void OnRequestCompleted(boolean isSuccess) {
                    if(isSuccess)
                        mCallbacks.startMainActivity();
                    else
                        mActivity.finish();
                }
            });
        }
    }

    /**
     * Keeps mStatePaused and the label in step: paused shows the Resume text, running shows Pause.
     */
    private void setButtonPausedState(boolean isPaused) {
        mStatePaused = isPaused;
        int stringResourceID = isPaused ? R.string.btn_resume : R.string.btn_pause;
        mPauseButton.setText(stringResourceID);
    }

    /**
     * Builds the main expansion file path as obbDir/main.<versionCode>.<package>.obb, so version
     * 12 of com.example.app gives main.12.com.example.app.obb. Returns null when the OBB directory
     * does not exist or the package lookup fails, and hasObbFile, canReadObb and canWriteObb all
     * treat null as no file and no access.
     */
    private File getObbFile()
    {
        File obbdir = mActivity.getObbDir();
        if (obbdir.exists())
        {
            String packageName = mActivity.getPackageName();
            try {
                int versionCode = mActivity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                File obbFile = new File(obbdir, "main." + versionCode + '.' + packageName + ".obb");
                return obbFile;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    private boolean hasObbFile()
    {
        File expFile = getObbFile();
        return expFile != null && expFile.exists();
    }

    /**
     * Opens the file and reads one byte. An empty file counts as unreadable because read returns
     * -1, and any IOException from opening or reading yields false.
     */
    private boolean canReadObb()
    {
        File expFile = getObbFile();
        if(expFile != null)
        {
            try {
                FileInputStream stream = new FileInputStream(expFile);
                int result = stream.read();
                stream.close();
                return result != -1;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        else
            return false;
    }

    /**
     * Tests writability by opening the path in append mode, which creates the file when absent,
     * and then deletes it. Its only caller runs it after hasObbFile found no file, so the delete
     * removes just the test file.
     */
    private boolean canWriteObb()
    {
        File expFile = getObbFile();
        if(expFile != null)
        {
            try {
                FileOutputStream stream = new FileOutputStream(expFile, true);
                stream.close();
                expFile.delete();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        else
            return false;
    }

    /**
     * Created by initDownloader. While it is null no download was started, and OnStart and OnStop
     * skip it.
     */
    private IStub mDownloaderClientStub;

    /**
     * Builds the notification intent so it reopens the host activity class with the launching
     * intent's action and categories, letting a tap on the service's notification return to this
     * screen. If the service reports that no download is needed, the main activity starts at once.
     * Otherwise progress arrives through the client callbacks.
     */
    private void tryStartDownload()
    {
        try {
            // Build an Intent to start this activity from the Notification
            Intent normalIntent = mActivity.getIntent();
            Intent notifierIntent = new Intent(mActivity, mActivity.getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifierIntent.setAction(normalIntent.getAction());
            if(normalIntent.getCategories() != null) {
                for (String category : normalIntent.getCategories()) {
                    notifierIntent.addCategory(category);
                }
            }

            // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 for the
            // same target take the new intent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity, pendingIntent, ObbDownloaderService.class);

            log("startResult=" + startResult);
            if(startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                log("start unity");
                mCallbacks.startMainActivity();
            }
            else
                log("wait for download");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers this stub's messenger with the service so that state and progress updates
        // reach this object.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Maps each service state to three UI choices: whether the Wi-Fi/cellular prompt shows,
     * whether the button reads Resume, and whether progress is indeterminate. Idle, connecting and
     * fetching spin, and downloading shows real progress. Failures and pauses show Resume, and
     * only the four Wi-Fi/cellular pauses show the prompt. Unlisted states count as paused and
     * indeterminate.
     */
    @Override
    public void onDownloadStateChanged(int newState) {

        String statusText = getStateDescription(newState);
        log("download state changed to: " + statusText + "(" + newState + ")");

        boolean showCellMessage = false;
        boolean isPaused;
        boolean indeterminate;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                isPaused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                isPaused = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                isPaused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                showCellMessage = true;
                isPaused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                isPaused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                isPaused = true;
                indeterminate = false;
                break;
            // Completion skips all the UI updates below and hands off to onDownloadFileCompleted.
            case IDownloaderClient.STATE_COMPLETED:
                onDownloadFileCompleted();
                return;
            default:
                isPaused = true;
                indeterminate = true;
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility)
            mCellMessage.setVisibility(cellMessageVisibility);

        setButtonPausedState(isPaused);
        // getStateDescription returns null for unlisted states, and the previous status text is
        // kept then.
        if(statusText != null)
            mStatusText.setText(statusText);
        mProgressBar.setIndeterminate(indeterminate);
    }

    /**
     * Turns a state into a localized status line. Both the need-Wi-Fi state and the
     * Wi-Fi-disabled-needing-cellular state use the Wi-Fi-disabled text, and unlisted states give
     * null.
     */
    private String getStateDescription(int newState)
    {
        switch (newState) {
            case STATE_CONNECTING: return mActivity.getResources().getString(R.string.state_connecting);
            case STATE_DOWNLOADING: return mActivity.getResources().getString(R.string.state_downloading);
            case STATE_FETCHING_URL: return mActivity.getResources().getString(R.string.state_fetching_url);
            case STATE_FAILED_FETCHING_URL: return mActivity.getResources().getString(R.string.state_failed_fetching_url);
            case STATE_FAILED: return mActivity.getResources().getString(R.string.state_failed);
            case STATE_FAILED_CANCELED: return mActivity.getResources().getString(R.string.state_failed_cancelled);
            case STATE_FAILED_SDCARD_FULL: return mActivity.getResources().getString(R.string.state_failed_sdcard_full);
            case STATE_FAILED_UNLICENSED: return mActivity.getResources().getString(R.string.state_failed_unlicensed);
            case STATE_PAUSED_BY_REQUEST: return mActivity.getResources().getString(R.string.state_paused_by_request);
            case STATE_PAUSED_ROAMING: return mActivity.getResources().getString(R.string.state_paused_roaming);
            case STATE_PAUSED_SDCARD_UNAVAILABLE: return mActivity.getResources().getString(R.string.state_paused_sdcard_unavailable);
            case STATE_IDLE: return mActivity.getResources().getString(R.string.state_idle);
            case STATE_COMPLETED: return mActivity.getResources().getString(R.string.state_completed);
            case STATE_PAUSED_NETWORK_UNAVAILABLE: return mActivity.getResources().getString(R.string.state_paused_network_unavailable);
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_WIFI: return mActivity.getResources().getString(R.string.state_paused_wifi_disabled);
            case STATE_PAUSED_WIFI_DISABLED:  return mActivity.getResources().getString(R.string.state_paused_wifi_disabled);
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION: return mActivity.getResources().getString(R.string.state_paused_wifi_unavailable);
        }
        return null;
    }

    /**
     * Both totals are shifted right by 8 bits, dividing by 256, so long byte counts fit the int
     * range of the progress bar: 300,000,000 bytes become a max of 1,171,875. The percentage uses
     * the unshifted values, so 150,000,000 of 300,000,000 gives 150,000,000*100/300,000,000 = 50%.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mProgressBar.setMax((int) (progress.mOverallTotal >> 8));
        mProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
        mStatusText.setText(mActivity.getString(R.string.obb_downloader_download, Long.toString(progress.mOverallProgress
                * 100 / progress.mOverallTotal) + "%"));
    }

    private void log(String message)
    {
        Log.d(TAG, message);
    }

    @Override
    public boolean IsPrefferedImplementation()
    {
        return true;
    }

    /**
     * Continuation for one permission request; isSuccess true means write permission is held.
     */
    private interface IRequestPermissionsCallback {
        void OnRequestCompleted(boolean isSuccess);
    }
}
