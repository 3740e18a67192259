/*
 * Forwards analytics events to Firebase and derives extra events from validated purchases and from
 * cumulative session time. init must run before any send, because every logging path uses the
 * firebaseAnalytics field that init sets. Purchases enter through trackPurchase, which parses the
 * SKU JSON. sendPurchase then logs a base event, price-tier events and per-window events keyed on
 * the registration time read from stored, encoded app info. onAppStart reports session-time
 * milestones once per instance, tracked by a flag and a persisted last-reported total.
 */
package games.my.mrgs.firebase.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FirebaseAnalyticsImpl extends MRGSFirebaseAnalytics {
    /**
     * Window lengths in seconds, compared against differences of MRGS.timeUnix() values; MONTH is
     * a fixed 28 days, not a calendar month.
     */
    private static final long DAY = TimeUnit.DAYS.toSeconds(1);
    private static final long WEEK = TimeUnit.DAYS.toSeconds(7);
    private static final long TWO_WEEKS = TimeUnit.DAYS.toSeconds(14);
    private static final long MONTH = TimeUnit.DAYS.toSeconds(28);
    private static final long THREE_MONTHS = TimeUnit.DAYS.toSeconds(90);

    /**
     * Cumulative session thresholds in seconds, the same unit as the stored session total (the log
     * divides by 60 to show minutes).
     */
    private static final long HALF_HOUR = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
    private static final long TWO_HOURS = TimeUnit.HOURS.toSeconds(2);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set on the first onAppStart so the session milestones are checked only once for this
     * instance, however many times onAppStart is called.
     */
    private boolean isEventSessionsSent = false;

    /**
     * Must run before any event call; until it does, firebaseAnalytics is null and every logEvent
     * call here would throw NullPointerException.
     */
    void init(Context context) {
        FirebaseApp.initializeApp(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    void onAppStart() {
        if (!isEventSessionsSent) {
            isEventSessionsSent = true;
            trackTotalSession();
        }
    }

    /**
     * Copies only String, Integer, Boolean and Float values into the Bundle, so entries of any
     * other type, such as Long or Double, and null values are dropped without notice. Nothing is
     * sent when the event name is empty or the map is null.
     */
    @Override
    public void sendEvent(final String logEvent, final Map<String,Object> params) {
        MRGSLog.function();
        if (!MRGSStringUtils.isEmpty(logEvent) && params != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof  String) {
                    bundle.putString(entry.getKey(), (String) entry.getValue());
                }
                if (entry.getValue() instanceof Integer) {
                    bundle.putInt(entry.getKey(), (Integer) entry.getValue());
                }
                if (entry.getValue() instanceof Boolean) {
                    bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                }
                if (entry.getValue() instanceof Float) {
                    bundle.putFloat(entry.getKey(), (Float) entry.getValue());
                }
            }

            sendEvent(logEvent, bundle);
        }
    }

    @Override
    public void sendEvent(final String event, final Bundle params) {
        MRGSLog.function();
        // Same guard as the map overload: an empty name or a null bundle sends nothing.
        if (!MRGSStringUtils.isEmpty(event) && params != null) {
            firebaseAnalytics.logEvent(event, params);
        }
    }

    void trackPurchase(String skuDetails, String purchaseData, String dataSignature, double paymentAmount, int quantity, boolean isFirstUserPayment) {
        // Returns without sending when the SKU details are not parseable JSON or lack any of the
        // four keys read below.
        MRGSMap details = MRGSJson.mapWithString(skuDetails);
        if (details == null) {
            return;
        }

        Object item_id = details.get("productId");
        Object price = details.get("price_amount_micros");
        Object currency = details.get("price_currency_code");
        Object type = details.get("type");
        if ((item_id == null) || (price == null) || (currency == null) || type == null) {
            return;
        }

        // price_amount_micros holds millionths of the currency unit, so 990000 becomes 0.99.
        double priceLocal = Double.valueOf(price.toString()) * 1e-6;
        String currency_local = currency.toString();

        sendPurchase((String) item_id, priceLocal, currency_local, paymentAmount, quantity, isFirstUserPayment);
    }

    private void sendPurchase(String sku, double priceLocal, String currency_local, double paymentAmount, int quantity, boolean isFirstUserPayment) {
        MRGSLog.function();
        Bundle purchaseParams = new Bundle();
        purchaseParams.putString("sku", sku);
        purchaseParams.putDouble("price_local", priceLocal);
        purchaseParams.putString("currency_local", currency_local);
        // is_first_payment is sent as 1 or 0, and quantity is widened to a long.
        purchaseParams.putInt("is_first_payment", isFirstUserPayment ? 1:0);
        purchaseParams.putLong("quantity", quantity);
        // value is the server-reported paymentAmount times quantity and is labelled USD, while
        // price_local keeps the store price in its own currency; for example, a paymentAmount of
        // 1.99 with a quantity of 3 gives 5.97.
        double value = quantity * paymentAmount;
        purchaseParams.putDouble("value", value);
        purchaseParams.putString("currency", "USD");

        MRGSLog.d(String.format("MRGSFirebase: Sending event - %s with parameters - %s",
                "mrgs_valid_inapp_purchase", purchaseParams.toString()
        ));

        firebaseAnalytics.logEvent("mrgs_valid_inapp_purchase", purchaseParams);
        sendValidPurchaseEvent(paymentAmount);



        // The windows overlap, so one purchase can fire several events. A purchase three days
        // after registration logs Purchases7D, 14D, 28D and 90D but not Purchases1D, and the
        // Unique variants are added only for a first payment. A regTime of -1 means there is no
        // registration record, and all window events are skipped.
        int regTime = getRegisterTime();
        if (regTime >= 0) {

            if (isFirstDayAfterRegistration(regTime)) {
                MRGSLog.d("MRGSFirebase Purchases1D");
                firebaseAnalytics.logEvent("Purchases1D", purchaseParams);
                if (isFirstUserPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases1d");
                    firebaseAnalytics.logEvent("UniquePurchases1d", purchaseParams);

                }
            }
            if (isFirstWeekAfterRegistration(regTime)) {
                firebaseAnalytics.logEvent("Purchases7D", purchaseParams);
                MRGSLog.d("MRGSFirebase Purchases7D");
                if (isFirstUserPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases7d");
                    firebaseAnalytics.logEvent("UniquePurchases7d", purchaseParams);

                }
            }
            if (isTwoWeeksAfterRegistration(regTime)) {
                firebaseAnalytics.logEvent("Purchases14D", purchaseParams);
                MRGSLog.d("MRGSFirebase Purchases14D");
                if (isFirstUserPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases14d");
                    firebaseAnalytics.logEvent("UniquePurchases14d", purchaseParams);
                }
            }
            if (isFirstMonthAfterRegistration(regTime)) {
                firebaseAnalytics.logEvent("Purchases28D", purchaseParams);
                MRGSLog.d("MRGSFirebase Purchases28D");
                if (isFirstUserPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases28d");
                    firebaseAnalytics.logEvent("UniquePurchases28d", purchaseParams);
                }
            }
            if (isThreeMonthAfterRegistration(regTime)) {
                firebaseAnalytics.logEvent("Purchases90D", purchaseParams);
                MRGSLog.d("MRGSFirebase Purchases90D");
                if (isFirstUserPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases90d");
                    firebaseAnalytics.logEvent("UniquePurchases90d", purchaseParams);
                }
            }
        }
        else {
            MRGSLog.d("MRGSFirebase no register time");
        }
    }

    /**
     * Tiers are cumulative, not exclusive: a paymentAmount of 60 logs the 5, 10 and 50 dollar
     * events. Each threshold sits 0.2 below its round figure, so 4.99 still counts as five dollars
     * plus. These events carry no parameters.
     */
    private void sendValidPurchaseEvent(double paymentAmount) {
        String actionSuffix;
        if (paymentAmount > 4.8) {
            actionSuffix = "mrgs_valid_inapp_5_dollars_plus";
            firebaseAnalytics.logEvent(actionSuffix, null);
            MRGSLog.d("Sending action - " + actionSuffix);
        }
        if (paymentAmount > 9.8) {
            actionSuffix = "mrgs_valid_inapp_10_dollars_plus";
            firebaseAnalytics.logEvent(actionSuffix, null);
            MRGSLog.d("Sending action - " + actionSuffix);
        }
        if (paymentAmount > 49.8) {
            actionSuffix = "mrgs_valid_inapp_50_dollars_plus";
            firebaseAnalytics.logEvent(actionSuffix, null);
            MRGSLog.d("Sending action - " + actionSuffix);
        }
        if (paymentAmount > 99.8) {
            actionSuffix = "mrgs_valid_inapp_100_dollars_plus";
            firebaseAnalytics.logEvent(actionSuffix, null);
            MRGSLog.d("Sending action - " + actionSuffix);
        }
    }

    /**
     * Reads the stored app info string, decodes it with loadAppInfo and returns
     * applicationRegisterTime in Unix seconds. It returns -1 when the string is absent, cannot be
     * turned into an MRGSMap, or lacks that key.
     */
    int getRegisterTime() {
        String encodedClientInfo = MRGS.getUserDefaults("MRGServiceApplication", null);
        MRGSMap info = encodedClientInfo != null ? loadAppInfo(encodedClientInfo) : null;
        if (info == null) {
            return (-1);
        }
        return (Integer) info.get("applicationRegisterTime", -1);
    }

    /**
     * A registration time in the future gives a negative difference and counts as outside the
     * window; a difference of exactly 86400 seconds still counts as inside DAY. The other window
     * checks below work the same way with their own limits.
     */
    boolean isFirstDayAfterRegistration(int regTime) {
        int timeDiff = MRGS.timeUnix() - regTime;
        return (timeDiff >= 0 && timeDiff <= DAY);
    }

    boolean isFirstWeekAfterRegistration(int regTime) {
        int timeDiff = MRGS.timeUnix() - regTime;
        return (timeDiff >= 0 && timeDiff <= WEEK);
    }

    boolean isTwoWeeksAfterRegistration(int regTime) {
        int timeDiff = MRGS.timeUnix() - regTime;
        return (timeDiff >= 0 && timeDiff <= TWO_WEEKS);
    }

    boolean isFirstMonthAfterRegistration(int regTime) {
        int timeDiff = MRGS.timeUnix() - regTime;
        return (timeDiff >= 0 && timeDiff <= MONTH);
    }

    boolean isThreeMonthAfterRegistration(int regTime) {
        int timeDiff = MRGS.timeUnix() - regTime;
        return (timeDiff >= 0 && timeDiff <= THREE_MONTHS);
    }

    /**
     * Each milestone fires once across launches, because it needs the current total at or past the
     * threshold and the last reported total below it. For example, a last reported 20 min and a
     * current total of 70 min fire the 30 and 60 minute events only. The new total is saved
     * afterwards and becomes the baseline for the next launch.
     */
    private void trackTotalSession() {
        long totalSession = loadTotalSessionTime();
        final String KEY_LAST_REPORTED_TOTAL_SESSION_TIME =
                "games.my.mrgs.firebase:last_reported_total_session_time";
        long lastReportedTotal = MRGS.getUserDefaults(KEY_LAST_REPORTED_TOTAL_SESSION_TIME, 0L);
        MRGSLog.vp(String.format(Locale.ENGLISH, "Received cumulative session time - %d min. Last reported - %d min.", totalSession / 60, lastReportedTotal / 60));
        if (totalSession >= HALF_HOUR && lastReportedTotal < HALF_HOUR) {
            firebaseAnalytics.logEvent("mrgs_cumulative_session_time_30min", null);
        }
        if (totalSession >= ONE_HOURS && lastReportedTotal < ONE_HOURS) {
            firebaseAnalytics.logEvent("mrgs_cumulative_session_time_60min", null);
        }
        if (totalSession >= TWO_HOURS && lastReportedTotal < TWO_HOURS) {
            firebaseAnalytics.logEvent("mrgs_cumulative_session_time_120min", null);
        }
        if (totalSession >= THREE_HOURS && lastReportedTotal < THREE_HOURS) {
            firebaseAnalytics.logEvent("mrgs_cumulative_session_time_180min", null);
        }
        MRGS.setUserDefaults(KEY_LAST_REPORTED_TOTAL_SESSION_TIME, totalSession);
    }

    private MRGSMap loadAppInfo(String info) {
        // The stored value is Base64 text. The decoded bytes go through MRGS.decode with a key
        // string from MRGSDefine and are then unarchived, and any result that is not an MRGSMap
        // yields null.
        byte[] data = Base64.decode(info, Base64.DEFAULT);
        Object res = MRGSArchive.unarchiveObjectWithData(MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes()));
        if (res instanceof MRGSMap) {
            return (MRGSMap) res;
        }
        return null;
    }

    private long loadTotalSessionTime() {
        // Cumulative session time in seconds, or 0 when nothing is stored.
        return MRGS.getUserDefaults("allSessionKey", 0);
    }
}
