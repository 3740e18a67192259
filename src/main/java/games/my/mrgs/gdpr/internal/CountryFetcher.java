/*
 * Fetches the device country from the GEO host and caches a successful result for later callers.
 * fetchCountry passes a consumer to the singleton, which answers from the cache or starts a
 * background task. That task locks the instance and, if nothing is cached yet, runs the HTTP fetch
 * with retries. It then delivers the result, which may be null, on the UI thread.
 */
package games.my.mrgs.gdpr.internal;

import android.text.TextUtils;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class CountryFetcher {

    private static final   String           TAG         = "CountryFetcher";
    private static final   CountryFetcher   INSTANCE    = new CountryFetcher();
    private static final   long             RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    /**
     * Volatile, so the unlocked check in fetchCountyInternal sees a value written by the
     * background task; a null result leaves it unset, so the next call fetches again.
     */
    private volatile       Country          country     = null;

    public static void fetchCountry(Consumer<Country> consumer) {
        MRGSLog.function();

        if (consumer != null) {
            INSTANCE.fetchCountyInternal(consumer);
        }
    }

    CountryFetcher() {
    }

    private void fetchCountyInternal(final Consumer<Country> consumer) {
        if (country != null) {
            notifyListener(country, consumer);
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // The lock serializes concurrent fetches: a task waiting here finds the country
                // already set by the first task and only notifies its consumer.
                synchronized (CountryFetcher.this) {
                    if (country == null) {
                        country = fetchCountry(RETRY_DELAY, 0);
                    }

                    notifyListener(country, consumer);
                }
            }
        });
    }

    /**
     * Each attempt first sleeps delay times attempts, so with the 3 s delay the waits are 0, 3, 6
     * and 9 s across at most four tries. Any thrown failure, including a non-200 status, is
     * retried while attempts is below 3.
     */
    private Country fetchCountry(long delay, int attempts) {
        // Without a network the fetch ends at once, even partway through retries.
        if (DeviceUtils.isNetworkAvailable() == false) {
            return null;
        }

        try {
            Thread.sleep(delay * attempts);
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            MRGSRestClient client = new MRGSRestClient(service.getHost().getGEO());
            client.setConnectionTimeout(5000);
            client.setSocketTimeout(5000);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            if (client.getResponseCode() != 200) {
                int     responseCode    = client.getResponseCode();
                String  responseMessage = client.getErrorMessage();
                throw new IOException("status code: " + responseCode + " reason phrase: " + responseMessage);
            }

            return parseResponse(client.getResponse());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " cannot fetch country cause: " + e.getMessage(), e);
            if (attempts < 3) {
                MRGSLog.vp(TAG + " retry fetch country.");
                return fetchCountry(delay, attempts + 1);
            }

            return null;
        }
    }

    private Country parseResponse(String response) {
        // An empty or unparseable body returns null instead of throwing, so it is not retried.
        if (TextUtils.isEmpty(response)) {
            MRGSLog.vp(TAG + " Cannot fetch country cause: The response is empty.");
            return null;
        }

        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null) {
            MRGSLog.vp(TAG + " Cannot convert response: " + response);
            return null;
        }

        Country country = Country.fromMap(map);
        MRGSLog.vp(TAG + " fetching country result: " + country.toString());
        return country;
    }

    private void notifyListener(final Country countryResult, final Consumer<Country> consumer) {
        // Consumers are called on the UI thread whether the answer came from the cache or from the
        // background fetch.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSLog.vp(TAG + " fetchCountry result: " + countryResult);
                consumer.accept(countryResult);
            }
        });
    }
}
