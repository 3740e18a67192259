/*
 * Collects settings for a support screen in one MRGSMyGamesSupportParams object, opens
 * MyGamesSupportActivity with them, and then passes on the result that comes back as a local
 * broadcast. Setters only write into params, so they must be called before show() to have any
 * effect. setListener registers a LocalBroadcastManager receiver for the
 * "MRGSMyGamesSupportActivityCallback" action. When a broadcast arrives, a non-empty ERROR_MESSAGE
 * extra goes to the listener's onError and possibly a built-in AlertDialog, while its absence goes
 * to onClosed; the receiver then unregisters itself. The nested Builder keeps plain fields and,
 * inside a Runnable given to MRGSThreadUtil.invokeInUiThread, copies the non-empty ones into a new
 * dialog, sets the listener and calls show().
 */
package games.my.mrgs.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

public class MRGSMyGamesSupportDialog {

    /**
     * Category value that showFeedback and Builder.showFeedbackOnUIThread write, replacing any
     * category set earlier.
     */
    public final static String CATEGORY_FEEDBACK = "feedback";
    /**
     * Params for MRGSMyGamesSupport dialog that showing in current Context
     */
    private final MRGSMyGamesSupportParams params = new MRGSMyGamesSupportParams();
    /**
     * May be null, in which case registerReceiver and unRegisterReceiver do nothing, so no result
     * can reach the listener.
     */
    private final Activity activity;

    /**
     * Read by the receiver only when a broadcast arrives; if it is null then, the result is
     * dropped and no error dialog appears either.
     */
    private OnUiListener mListener;

    public MRGSMyGamesSupportDialog(Activity activity) {
        this.activity = activity;
        // On API 21 and later, both permission dialogs default to the Material light alert theme,
        // which the theme-taking setter overloads can replace; below API 21 the themes stay as
        // params holds them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.setRequestRationalDialogTheme(android.R.style.Theme_Material_Light_Dialog_Alert);
            params.setRequestSettingsDialogTheme(android.R.style.Theme_Material_Light_Dialog_Alert);
        }
    }

    /**
     * Opens the activity only when the module has created its instance and
     * MRGSMyGamesSupport.getInstance() returns non-null. Otherwise it logs an error and returns
     * with no callback, so a listener set earlier never fires and its receiver stays registered.
     */
    public void show() {
        MRGSMyGamesSupport gamesSupport = MRGSMyGamesSupport.getInstance();
        if (MRGSMyGamesSupportModule.isInitialized() && gamesSupport != null) {
            MyGamesSupportActivity.show(activity, params);
        } else {
            MRGSLog.error("MRGSMyGamesSupportDialog is called but MRGSMyGamesSupportModule not initialized");
        }
    }

    private void registerReceiver() {
        if (activity != null) {
            // Unregistering first means repeated setListener calls leave a single registration, so
            // one broadcast is not delivered twice.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
            // Must match the action string compared in onReceive.
            IntentFilter intentFilter = new IntentFilter("MRGSMyGamesSupportActivityCallback");
            LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Called from onReceive once a result has been handled.
     */
    private void unRegisterReceiver() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
        }
    }

    public void setCode(String code) {
        params.setCode(code);
    }

    public void setRequestRationalActivityClassName(String className) {
        params.setRequestRationalActivityClassName(className);
    }

    public void setRequestRationalDialogParams(String header, String text, int theme) {
        params.setRequestRationalDialogHeader(header);
        params.setRequestRationalDialogText(text);
        params.setRequestRationalDialogTheme(theme);
    }

    /**
     * The overloads without a theme leave the theme from the constructor, or from an earlier call,
     * in place.
     */
    public void setRequestRationalDialogParams(String header, String text) {
        params.setRequestRationalDialogHeader(header);
        params.setRequestRationalDialogText(text);
    }

    public void setRequestSettingClassName(String className) {
        params.setRequestSettingClassName(className);
    }

    /**
     * The setRequestSettingsDialogParams overloads set progressively more fields; any field an
     * overload omits keeps its earlier value.
     */
    public void setRequestSettingsDialogParams(String header, String text, String toast) {
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsToastMessage(toast);
    }

    public void setRequestSettingsDialogParams(String header, String text, String toast, int theme) {
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsToastMessage(toast);
        params.setRequestSettingsDialogTheme(theme);
    }

    public void setRequestSettingsDialogParams(String header, String text, String toast, int theme,
                                               String positiveButton, String negativeButton) {
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsToastMessage(toast);
        params.setRequestSettingsDialogTheme(theme);
        params.setRequestSettingsPositiveButton(positiveButton);
        params.setRequestSettingsNegativeButton(negativeButton);
    }

    public void setWritePermissionRationaleDialogParams(@Nullable String title,
                                                        @Nullable String message,
                                                        @Nullable String okButton,
                                                        @Nullable String cancelButton) {
        params.setWritePermissionRationaleDialogParams(title, message, okButton, cancelButton);
    }

    public void setWritePermissionSettingsDialogParams(@Nullable String title,
                                                       @Nullable String message,
                                                       @Nullable String settingsButton,
                                                       @Nullable String cancelButton) {
        params.setWritePermissionSettingsDialogParams(title, message, settingsButton, cancelButton);
    }

    /**
     * Call before show() so the receiver is in place before the activity can report back. Each
     * call replaces the listener and re-registers the same receiver.
     */
    public void setListener(OnUiListener listener) {
        this.mListener = listener;
        registerReceiver();
    }

    public void setErrorMessage(String message) {
        params.setErrorMessage(message);
    }

    public void setErrorTitle(String title) {
        params.setErrorTitle(title);
    }

    public void setErrorButton(String errorButton) {
        params.setErrorButton(errorButton);
    }

    public void setFullscreen(boolean fullscreen) {
        params.setFullscreen(fullscreen);
    }

    public void setCategory(String category) {
        params.setCategory(category);
    }

    public void setText(String text) {
        // The text is HTML-encoded before storage, so callers pass plain text; for example "a<b"
        // is stored as "a&lt;b".
        params.setText(TextUtils.htmlEncode(text));
    }

    public void setLocalizationLanguage(final String localizationLanguage) {
        params.setLocalizationLanguage(localizationLanguage);
    }

    public void addExtraParam(String param) {
        params.setExtraParam(param);
    }

    /**
     * Overwrites any category set earlier with "feedback" before opening.
     */
    public void showFeedback() {
        params.setCategory(CATEGORY_FEEDBACK);
        show();
    }

    /**
     * Uses the Activity as the dialog context, so it needs a non-null activity; the single button
     * only dismisses the dialog.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(params.getErrorButton(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles one result per registration; a later support session needs setListener again to get
     * callbacks.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MRGSMyGamesSupportActivityCallback")) {
                // A non-empty ERROR_MESSAGE marks a failure; a null or empty value means the
                // screen closed normally.
                String error = intent.getStringExtra("ERROR_MESSAGE");
                if (!MRGSStringUtils.isEmpty(error)) {
                    Exception exception = new Exception(error);
                    // onError returning true means the listener handled the error, and false asks
                    // for the built-in dialog, whose text joins the configured message and the
                    // error. For example, "Fail to load page" and "timeout" give "Fail to load
                    // page timeout". With no listener, neither a callback nor a dialog happens.
                    if (mListener != null && !mListener.onError(exception)) {
                        showErrorDialog(params.getErrorTitle(), params.getErrorMessage() + " " + error);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onClosed();
                    }
                }
            }
            // Runs even when the action does not match, so any broadcast received ends the
            // registration.
            unRegisterReceiver();
        }
    };

    /**
     * Callbacks run from the receiver; the return value of onError decides whether the default
     * error dialog is shown.
     */
    public interface OnUiListener {
        void onClosed();

        boolean onError(Exception exception);
    }

    /**
     * Holds settings as plain fields until showOnUIThread builds and shows a dialog from them; the
     * setters do no checks and can be called in any order before that.
     */
    public static class Builder {
        private String code;
        private Activity activity;
        private OnUiListener mListener;

        private String mText;
        private String mCategory;
        private String mExtraParam;
        /**
         * Defaults for the error dialog; if a setter replaces one with an empty string,
         * showOnUIThread skips it and params keeps its own value.
         */
        private String mErrorMessage = "Fail to load page";
        private String mErrorTitle = "Connection error";
        private String mErrorButton = "OK";

        /**
         * Unlike the string fields, this is always copied, so an unset builder passes false.
         */
        private boolean mFullscreen;

        private String mRequestRationalDialogText;
        private String mRequestRationalDialogHeader;
        private String mRequestSettingsDialogText;
        private String mRequestSettingsDialogHeader;
        private String mRequestSettingsPositiveButton;
        private String mRequestSettingsNegativeButton;
        private String mRequestSettingsToastMessage;
        private String localizationLanguage;

        private String writePermissionRationaleTitle;
        private String writePermissionRationaleMessage;
        private String writePermissionRationaleOkButton;
        private String writePermissionRationaleCancelButton;

        private String writePermissionSettingsTitle;
        private String writePermissionSettingsMessage;
        private String writePermissionSettingsSettingsButton;
        private String writePermissionSettingsCancelButton;

        public void setCategory(String category) {
            this.mCategory = category;
        }

        public void setText(String text) {
            this.mText = text;
        }

        public void setExtraParam(String extraParam) {
            this.mExtraParam = extraParam;
        }

        public void setErrorMessage(String message) {
            this.mErrorMessage = message;
        }

        public void setErrorTitle(String title) {
            this.mErrorTitle = title;
        }

        public void setErrorButton(String button) {
            this.mErrorButton = button;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setFullscreen(boolean fullscreen) {
            this.mFullscreen = fullscreen;
        }

        public void setRequestRationalDialogText(String text) {
            mRequestRationalDialogText = text;
        }

        public void setRequestRationalDialogHeader(String header) {
            mRequestRationalDialogHeader = header;
        }

        public void setRequestSettingsDialogText(String text) {
            mRequestSettingsDialogText = text;
        }

        public void setRequestSettingsDialogHeader(String header) {
            mRequestSettingsDialogHeader = header;
        }

        public void setRequestSettingsPositiveButton(String positiveButton) {
            mRequestSettingsPositiveButton = positiveButton;
        }

        public void setRequestSettingsNegativeButton(String negativeButton) {
            mRequestSettingsNegativeButton = negativeButton;
        }

        public void setRequestSettingsToastMessage(String toastMessage) {
            mRequestSettingsToastMessage = toastMessage;
        }

        public void setListener(final OnUiListener listener) {
            this.mListener = listener;
        }

        public void setLocalizationLanguage(final String localizationLanguage) {
            this.localizationLanguage = localizationLanguage;
        }

        public void setWritePermissionRationaleDialogParams(
                @Nullable String title,
                @Nullable String message,
                @Nullable String okButton,
                @Nullable String cancelButton) {
            this.writePermissionRationaleTitle = title;
            this.writePermissionRationaleMessage = message;
            this.writePermissionRationaleOkButton = okButton;
            this.writePermissionRationaleCancelButton = cancelButton;
        }

        public void setWritePermissionSettingsDialogParams(
                @Nullable String title,
                @Nullable String message,
                @Nullable String settingsButton,
                @Nullable String cancelButton) {
            this.writePermissionSettingsTitle = title;
            this.writePermissionSettingsMessage = message;
            this.writePermissionSettingsSettingsButton = settingsButton;
            this.writePermissionSettingsCancelButton = cancelButton;
        }

        /**
         * The Builder fields are read when the Runnable runs, not when this method is called, and
         * each run creates a new dialog with its own receiver registration.
         */
        public void showOnUIThread() {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    MRGSMyGamesSupportDialog mailGames = new MRGSMyGamesSupportDialog(activity);
                    if (MRGSStringUtils.isNotEmpty(code)) {
                        mailGames.setCode(code);
                    }

                    // Rationale and settings params are applied only when both header and text are
                    // non-empty, so a header alone is dropped. The settings dialog here always
                    // gets the Material light alert theme, along with toast and button texts that
                    // may be null.
                    if (!TextUtils.isEmpty(mRequestRationalDialogHeader) && !TextUtils.isEmpty(mRequestRationalDialogText)) {
                        mailGames.setRequestRationalDialogParams(mRequestRationalDialogHeader, mRequestRationalDialogText);
                    }

                    if (!TextUtils.isEmpty(mRequestSettingsDialogHeader) && !TextUtils.isEmpty(mRequestSettingsDialogText)) {
                        mailGames.setRequestSettingsDialogParams(mRequestSettingsDialogHeader, mRequestSettingsDialogText, mRequestSettingsToastMessage,
                                android.R.style.Theme_Material_Light_Dialog_Alert, mRequestSettingsPositiveButton, mRequestSettingsNegativeButton);
                    }

                    if (!TextUtils.isEmpty(mErrorMessage)) {
                        mailGames.setErrorMessage(mErrorMessage);
                    }

                    if (!TextUtils.isEmpty(mErrorTitle)) {
                        mailGames.setErrorTitle(mErrorTitle);
                    }

                    if (!TextUtils.isEmpty(mErrorButton)) {
                        mailGames.setErrorButton(mErrorButton);
                    }

                    if (!TextUtils.isEmpty(mCategory)) {
                        mailGames.setCategory(mCategory);
                    }

                    // setText HTML-encodes the text itself, so mText is passed here unencoded.
                    if (!TextUtils.isEmpty(mText)) {
                        mailGames.setText(mText);
                    }

                    if (!TextUtils.isEmpty(mExtraParam)) {
                        mailGames.addExtraParam(mExtraParam);
                    }

                    if (MRGSStringUtils.isNotEmpty(localizationLanguage)) {
                        mailGames.setLocalizationLanguage(localizationLanguage);
                    }

                    // Write-permission params are passed through even when they are null, unlike
                    // the checked fields above.
                    mailGames.setWritePermissionRationaleDialogParams(
                            writePermissionRationaleTitle,
                            writePermissionRationaleMessage,
                            writePermissionRationaleOkButton,
                            writePermissionRationaleCancelButton);
                    mailGames.setWritePermissionSettingsDialogParams(
                            writePermissionSettingsTitle,
                            writePermissionSettingsMessage,
                            writePermissionSettingsSettingsButton,
                            writePermissionSettingsCancelButton);
                    // Set before show() so the receiver is registered first; a null listener still
                    // registers it.
                    mailGames.setListener(mListener);
                    mailGames.setFullscreen(mFullscreen);
                    mailGames.show();
                }
            });
        }

        /**
         * Sets this builder's category to "feedback", then relies on the non-empty check in
         * showOnUIThread to pass it to the dialog.
         */
        public void showFeedbackOnUIThread() {
            setCategory(MRGSMyGamesSupportDialog.CATEGORY_FEEDBACK);
            showOnUIThread();
        }
    }
}
