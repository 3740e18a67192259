/*
 * Decides whether the COPPA age and email flow must be shown and reports the outcome to listeners.
 * showCoppaFlowIfNeed checks the activity and credentials, creates the shared CoppaStorage once,
 * then runs a chain of checks over stored flags, agreement state and the fetched country. A
 * positive answer opens CoppaDialog; otherwise a reason goes to the ResultHandler. sendEmail and
 * checkEmails run CoppaApi calls on a background thread and post their results back on the UI
 * thread. setUp must be called before the flow, or the flow fails with the appIdNotSet error.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.internal.AgreementCenter;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoppaIml extends MRGSCOPPA {

    /**
     * Country codes for which isUK returns true; matching is exact and case-sensitive.
     */
    private static final String[] countryCodes = {
            "GB",
            "US"
    };

    private final MRGSCOPPAParameters parameters;
    private final CoppaApi api;
    /**
     * Volatile because it is created lazily under a lock but read without one by getEmailStorage,
     * reset and the decision chain. It stays null until the first showCoppaFlowIfNeed call with a
     * non-null activity.
     */
    private volatile CoppaStorage storage;

    private String appId;
    private String appSecret;
    private OnShowResultListener listener;


    public CoppaIml() {
        parameters = new COPPAParameters();
        AppIdProvider appIdProvider = new AppIdProvider(this);
        AppSecretProvider appSecretProvider = new AppSecretProvider(this);
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // The api is built here with providers wrapping this instance, before setUp has supplied
        // any credentials.
        api = new CoppaApiImpl(appIdProvider, appSecretProvider, service.getHost());
    }

    /**
     * Synchronized so two concurrent first calls cannot create two storages. Later calls keep the
     * first storage and do not set the app context again.
     */
    private synchronized void initStorageOnce(Context context) {
        if (storage == null) {
            MRGServiceImpl.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    public CoppaStorage getEmailStorage() {
        return storage;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public void setUp(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void setOnShowResultListener(OnShowResultListener listener) {
        this.listener = listener;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }


    @Override
    public void showCoppaFlowIfNeed(final Activity activity) {
        showCoppaFlowIfNeed(activity, null);
    }

    /**
     * Shows the coppa flow if need
     *
     * @param activity activity
     * @param callback a callback of the client side
     */
    @Override
    public void showCoppaFlowIfNeed(final Activity activity, final OnShowResultCallback callback) {
        // Takes the listener field as it is now, so a listener set after this call does not get
        // this flow's result. The client callback is adapted to the same interface and notified
        // after that listener.
        List<OnShowResultListener> listeners = new ArrayList<>();
        OnShowResultListener listener = this.listener;
        if (listener != null) {
            listeners.add(listener);
        }
        if (callback != null) {
            listeners.add(new OnShowResultListenerAdapter(callback));
        }

        // Early errors and skip reasons both go through this handler, and the dialog receives the
        // same instance.
        final ResultHandler resultHandler = new ResultHandler(listeners);

        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.activityNotFound());
            return;
        }
        // Storage must exist before the decision chain, which otherwise reports UNKNOWN without
        // showing. It is created even when the credential check below fails.
        initStorageOnce(activity.getApplicationContext());
        // Null and empty strings both fail here, reporting error code 3.
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean shouldShow, MRGSCOPPAShowResult.Reason reason) {
                if (shouldShow) {
                    // Options are read from the parameters only once the decision is made, so
                    // parameter changes made before this point apply to this dialog.
                    CoppaOptions options = CoppaOptions.builder()
                            .setBirthdayFile(parameters.getBirthdayFile())
                            .setEmailFile(parameters.getEmailFile())
                            .setCheckFile(parameters.getCheckFile())
                            .setRestrictFile(parameters.getRestrictFile())
                            .setRestrictEnabled(parameters.isRestrictEnabled())
                            .build();
                    CoppaDialog.show(activity, options, resultHandler);
                } else {
                    ResultHandler.sendResult(resultHandler, reason);
                }
            }
        });
    }


    public void isUnderUk(final Consumer<Boolean> consumer) {
        if (consumer != null) {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country country) {
                    // A null country or a null country code counts as false, so the flow is
                    // skipped for it.
                    boolean isUK = !(country == null || country.country == null) && isUK(country.country);
                    consumer.accept(isUK);
                }
            });
        }
    }

    private boolean isUK(String countryCode) {
        Log.d(TAG, "isUK: " + countryCode);
        // Rebuilt on each call from the two fixed codes. "GB" and "US" both return true; anything
        // else, including lower-case "gb", returns false.
        TreeSet<String> countrySet = new TreeSet<>(Arrays.asList(countryCodes));
        return countrySet.contains(countryCode);
    }

    /**
     * The checks run in a fixed order and the first that applies wins: storage missing, adult
     * already accepted, pending emails, a past accepted email, an accepted agreement, then the
     * country. For example, a user with a stored accepted email and no new agreement version gets
     * NO_AGREEMENT_UPDATES without any country lookup.
     */
    private void shouldShowCoppaInternal(final BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> consumer) {
        if (storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            consumer.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        // Checked before pending emails, so an accepted adult is not shown the dialog again while
        // storage keeps that flag, even with requests still stored.
        if (storage.wasAcceptedAdultUser()) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            return;
        }

        // Any stored "emails" value counts, even one that later fails to decode.
        if (storage.hasSavedPendingEmails()) {
            // there are pending requests and we should parse it first of all
            consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        final AgreementCenter center = AgreementCenter.getInstance();
        // A past accepted email shows the flow again only when a newer agreement version exists.
        // The agreement and country checks below are not reached.
        if (storage.hasAtLeastOneAcceptedEmail()) {
            // user passed a check in past, should be checked for the new agreement version
            if (center.hasNewAgreementVersion()) {
                consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            } else {
                consumer.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
            }
            return;
        }

        if (center.isAgreementAcceptedAtLeastOnce()) {
            // the agreement was already accepted, we can proceed without coppa
            consumer.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
            return;
        }

        // we have no pending requests and no accepted agreement, so the country decides
        isUnderUk(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isUnder) {
                // This branch is reached only with no stored flags and no accepted agreement. True
                // shows the dialog with reason UNKNOWN; false reports OUTSIDE_SCOPE_COPPA.
                if (isUnder) {
                    consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
                } else {
                    consumer.accept(false, MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA);
                }
            }
        });
    }

    /**
     * Returns at once. The request runs on a background thread, and the callback, which may be
     * null, is called on the UI thread.
     */
    public void sendEmail(final String email, final OnResponseCallback<MRGSSendEmailResult> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                sendEmailInternal(email, callback);
            }
        });
    }

    private void sendEmailInternal(final String email, final OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(email, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) {
                    // Parsed on the background thread, so only the finished result crosses to the
                    // UI thread.
                    final MRGSSendEmailResult data = MRGSSendEmailResult.from(result);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(data);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    // Every failure the api reports maps to error code 4, carrying the exception's
                    // message, which may be null.
                    final MRGSError error = new MRGSError(4, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same threading as sendEmail: the token list goes to the API as passed, on a background
     * thread, and results come back on the UI thread.
     */
    public void checkEmails(final List<String> tokens, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                checkResultInternal(tokens, callback);
            }
        });
    }

    private void checkResultInternal(List<String> tokens, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(tokens, new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray result) {
                if (callback != null) {
                    // Parsed off the UI thread, as in sendEmailInternal.
                    final MRGSCheckEmailResult data = MRGSCheckEmailResult.from(result);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(data);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    final MRGSError error = new MRGSError(4, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears every stored value, including the adult and accepted-email flags, so the next flow
     * runs the decision chain afresh. Does nothing before storage exists. The volatile field is
     * read once so the null check and the clear use the same instance.
     */
    public void reset() {
        CoppaStorage storage = this.storage;
        if (storage != null) {
            storage.clear();
        }
    }

}
