/*
 * Gives each outgoing request a User-Agent and a fresh unique id header, sends it down the chain,
 * and sends it again while the response is missing or has a code other than 200, 400 or 404. Each
 * resend replaces the id with a new one and adds headers carrying the previous id and the failed
 * response's code and message. At most three resends follow the first call, after waits of 3, 6
 * and 9 seconds.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RetryRequestInterceptor implements Interceptor {

    private static final int RETRY_COUNT = 3;
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = withRequestId(withUserAgent(chain.request()));

        HttpResponse response = chain.proceed(request);

        // Example: a 500, then a 503, then a 200 means a 3 s sleep, a resend, a 6 s sleep and
        // another resend, after which the 200 ends the loop, for three calls in all.
        for (int i = 0; i < RETRY_COUNT && canRetry(response); i++) {
            try {
                Thread.sleep(RETRY_DELAY * (i + 1));
            } catch (InterruptedException ignore) {
            }

            request = swapRequestId(request, response);
            response = chain.proceed(request);
        }
        return response;
    }

    private HttpRequest withUserAgent(HttpRequest originalRequest) {
        return originalRequest.newBuilder()
                .addHeader("User-Agent", "MRGSHTTPRequest")
                .build();
    }

    private HttpRequest withRequestId(HttpRequest originalRequest) {
        return originalRequest.newBuilder()
                .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
                .build();
    }

    private HttpRequest swapRequestId(HttpRequest originalRequest, HttpResponse errorResponse) {
        MRGSPair<String, String> requestIdPair = null;
        // Takes the first header with the id name so that its value can be sent as the previous
        // id.
        for (MRGSPair<String, String> header : originalRequest.headers()) {
            if (header.first.equals("mrgs-request-unique-id")) {
                requestIdPair = header;
                break;
            }
        }
        if (requestIdPair != null) {
            // The old id is removed from this request's own header list before the new id is added
            // below.
            originalRequest.headers.remove(requestIdPair);
        }

        final String failReason = "code: " + errorResponse.code() + " message: " + errorResponse.message();

        return originalRequest.newBuilder()
                .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
                .addHeader("mrgs-previous-request-identifier", requestIdPair != null ? requestIdPair.second : "")
                .addHeader("mrgs-previous-request-fail-reason", failReason)
                .build();
    }

    private boolean canRetry(HttpResponse response) {
        // A missing response counts as retryable.
        if (response == null) {
            return true;
        }
        int responseCode = response.code();
        switch (responseCode) {
            // Only 200, 400 and 404 stop the retries, and every other code, other 4xx codes
            // included, is retried.
            case 200:
            case 400:
            case 404:
                return false;
            default:
                return true;
        }
    }
}
