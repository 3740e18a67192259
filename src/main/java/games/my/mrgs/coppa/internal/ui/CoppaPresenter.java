/*
 * Runs the COPPA dialog's logic: it picks which asset page the view shows, reacts to the pages'
 * links, asks the CoppaIml singleton to send and check the parent's e-mail, and reports the
 * outcome through the ResultReceiver. Pending e-mails saved in CoppaStorage outlast a show, so the
 * next show goes straight to checking them. The finished flag, set by finish and fail, keeps
 * onDetach from adding a closing error after an outcome was sent, and nulling the view on detach
 * makes late network callbacks return without touching it.
 */
package games.my.mrgs.coppa.internal.ui;

import android.net.Uri;
import android.os.ResultReceiver;
import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.Email;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Drives the flow: birthday, then the parent's e-mail, then the check of the parent's answer. The
 * pages talk back by navigating to "mrgscoppa://<action>?<params>".
 */
class CoppaPresenter implements Contract.Presenter {
    private static final String TAG = "MRGSCoppaPresenter";
    private static final String SCHEME = "mrgscoppa";
    /**
     * Ages from this value up count as adult and end the flow with USER_OVERAGED; younger users go
     * on to the e-mail page.
     */
    private static final int ADULT_AGE = 13;

    /**
     * Not final: onDetach sets it to null, and the async callbacks check for null before using it.
     */
    private Contract.View view;
    private final CoppaOptions options;
    private final CoppaStorage storage;
    private final ResultReceiver callback;
    /**
     * Asset path of the page on screen; it stays null until the first successful showFile, which
     * lets onNotConfirmed tell a check started before any page from one started on a page.
     */
    private String currentFile;
    /**
     * Set once any outcome is sent, so onDetach does not send a closing error after it.
     */
    private boolean finished;

    CoppaPresenter(Contract.View view, CoppaOptions options, CoppaStorage storage, ResultReceiver callback) {
        this.view = view;
        this.options = options;
        this.storage = storage;
        this.callback = callback;
    }

    /**
     * The singleton is cast to CoppaIml for sendEmail, checkEmails and getAppId; getInstance
     * always creates a CoppaIml.
     */
    private static CoppaIml coppa() {
        return (CoppaIml) MRGSCOPPA.getInstance();
    }

    @Override
    public void loadContent() {
        // Saved e-mails mean the parent was asked during an earlier show, so the birthday step is
        // skipped and their tokens are checked at once.
        if (storage.hasSavedPendingEmails()) {
            checkEmails();
        } else {
            showFile(options.getBirthdayFile());
        }
    }

    @Override
    public boolean onUrl(String url) {
        // Links in any other scheme return false and are left to the caller; every mrgscoppa link
        // returns true, even one with an unknown action, which then does nothing.
        Uri uri = Uri.parse(url);
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        String action = uri.getHost();
        Log.d(TAG, "action: " + action);
        if ("birthday".equals(action)) {
            onBirthday(uri.getQueryParameter("date"));
        } else if ("email".equals(action)) {
            sendEmail(uri.getQueryParameter("email"));
        } else if ("check".equals(action)) {
            checkEmails();
        } else if ("change".equals(action)) {
            showFile(options.getEmailFile());
        } else if ("later".equals(action)) {
            // Postponing the check either locks the user on the restrict page or ends the flow
            // with EMAIL_PENDING, while the saved e-mails stay for the next show.
            if (options.isRestrictEnabled()) {
                showFile(options.getRestrictFile());
            } else {
                finish(MRGSCOPPAShowResult.Reason.EMAIL_PENDING);
            }
        } else if ("close".equals(action)) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onPageError(String description) {
        Log.d(TAG, "page error: " + description);
        // Any page load error ends the flow with an unknown error instead of leaving a broken page
        // on screen.
        fail(MRGSCOPPAException.unknownError());
    }

    @Override
    public void onBackPressed() {
        // The restrict page blocks the game until the parent confirms.
        if (!options.getRestrictFile().equals(currentFile)) {
            // On any other page, or before any page, back ends the flow as closed by the user.
            fail(MRGSCOPPAException.userClosed());
        }
    }

    @Override
    public void onDetach() {
        // Only when no outcome was sent yet: detaching in the middle of the flow counts as the
        // user closing it.
        if (!finished) {
            finished = true;
            ResultHandler.sendError(callback, MRGSCOPPAException.userClosed());
        }
        // With the view gone, send or check callbacks still running return early.
        view = null;
    }

    private void onBirthday(String date) {
        // A negative age covers empty, malformed and future dates, which keep the user on the
        // birthday page with an error.
        int age = age(date);
        if (age < 0) {
            view.showError("Birthday", "Please enter a valid date of birth.");
        } else if (age >= ADULT_AGE) {
            // The adult is recorded in storage before the result is sent, so the stored state is
            // already in place when the receiver hears USER_OVERAGED.
            storage.trackAcceptedAdultUser();
            finish(MRGSCOPPAShowResult.Reason.USER_OVERAGED);
        } else {
            showFile(options.getEmailFile());
        }
    }

    /**
     * Whole years from the yyyy-MM-dd birthday to today, or -1 for an empty, malformed or future
     * date.
     */
    static int age(String date) {
        if (MRGSStringUtils.isEmpty(date)) {
            return -1;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing rejects a value such as month 13 instead of rolling it over into the
            // next year.
            format.setLenient(false);
            Date birthday = format.parse(date);
            Calendar born = Calendar.getInstance();
            born.setTime(birthday);
            Calendar now = Calendar.getInstance();
            if (born.after(now)) {
                return -1;
            }
            // Year difference, minus one when this year's birthday has not come yet: a year gap of
            // 13, a birth day-of-year of 200 and today's of 150 give 12, so the user is still
            // under ADULT_AGE.
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return age;
        } catch (ParseException e) {
            return -1;
        }
    }

    private void sendEmail(final String email) {
        // Only a non-empty value containing @ passes; anything else stays on the page with an
        // error.
        if (MRGSStringUtils.isEmpty(email) || !email.contains("@")) {
            view.showError("E-mail", "Please enter your parent's e-mail.");
            return;
        }
        view.hideKeyboard();
        view.showLoader("Sending...");
        coppa().sendEmail(email, new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // The dialog may have been detached while the request ran; then nothing is shown
                // or stored.
                if (view == null) {
                    return;
                }
                view.hideLoader();
                // The new address is appended to the saved list, so several e-mails can be pending
                // and all their tokens get checked; the address from the result is stored when it
                // is non-empty, otherwise the typed one.
                List<Email> emails = storage.readEmails();
                emails.add(Email.create(MRGSStringUtils.isEmpty(result.getEmail()) ? email : result.getEmail(), result.getToken()));
                storage.writeEmails(emails);
                showFile(options.getCheckFile());
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    view.showError("E-mail", "Could not send the e-mail: " + error.getErrorText());
                }
            }
        });
    }

    private void checkEmails() {
        List<String> tokens = new ArrayList<>();
        for (Email email : storage.readEmails()) {
            tokens.add(email.getToken());
        }
        // With no saved tokens to check, storage is cleared and the user is asked for an e-mail
        // again.
        if (tokens.isEmpty()) {
            storage.clearEmails();
            showFile(options.getEmailFile());
            return;
        }
        view.showLoader("Checking...");
        coppa().checkEmails(tokens, new MRGSCOPPA.OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(MRGSCheckEmailResult result) {
                if (view == null) {
                    return;
                }
                view.hideLoader();
                // One confirmed token is enough, and all saved e-mails are then dropped.
                if (result.hasProceeded()) {
                    storage.trackAcceptedEmail();
                    storage.clearEmails();
                    // The agreement is also recorded as accepted through MRGSGDPR for this app id
                    // before the flow ends.
                    MRGSGDPR.getInstance().onAgreementAccepted(coppa().getAppId(), true);
                    finish(MRGSCOPPAShowResult.Reason.EMAIL_CONFIRMED);
                } else {
                    onNotConfirmed("The parent has not confirmed the e-mail yet.");
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    // A failed check is handled like an unconfirmed one, so the user can retry
                    // from the page.
                    onNotConfirmed("Could not check the e-mail: " + error.getErrorText());
                }
            }
        });
    }

    private void onNotConfirmed(String message) {
        // No page yet means the check was started straight from loadContent, so a page must be
        // shown first: the restrict page when enabled, else the check page.
        if (currentFile == null) {
            showFile(options.isRestrictEnabled() ? options.getRestrictFile() : options.getCheckFile());
        } else {
            view.showError("E-mail", message);
        }
    }

    private void showFile(String file) {
        // The whole asset is read into memory in 4096-byte chunks and decoded as UTF-8;
        // try-with-resources closes the stream on both paths.
        try (InputStream in = view.getContext().getAssets().open(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            // currentFile changes only after the read succeeds, so a failed read leaves the
            // previous value in place.
            currentFile = file;
            view.showPage(out.toString("UTF-8"));
        } catch (IOException e) {
            Log.d(TAG, "cannot read " + file, e);
            // A missing or unreadable asset ends the flow with an unknown error.
            fail(MRGSCOPPAException.unknownError());
        }
    }

    private void finish(MRGSCOPPAShowResult.Reason reason) {
        // The flag is set before the result is sent, so onDetach sees it whenever it runs.
        finished = true;
        ResultHandler.sendResult(callback, reason);
        view.closeDialog();
    }

    private void fail(MRGSError error) {
        finished = true;
        ResultHandler.sendError(callback, error);
        view.closeDialog();
    }
}
