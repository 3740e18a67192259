/*
 * Downloads a profile picture from the Graph picture URL and decodes it into a Bitmap. The
 * constructors fix the URL once, choosing the host and optional size through FacebookUtils.
 * execute runs the download inside a task given to MRGSThreadUtil.invokeInBackground and reports
 * through the callback from within that task. Every failure becomes an MRGSError: no connectivity,
 * a non-200 status, undecodable bytes, or any Throwable.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.ByteArrayOutputStream;

public final class AvatarRequest {

    /**
     * Computed once per instance, so repeated execute calls re-download the same URL.
     */
    private final String path;

    public AvatarRequest(String userId, boolean isGameLogin) {
        path = FacebookUtils.getAvatarUrl(userId, isGameLogin);
    }

    public AvatarRequest(String userId, int width, int height, boolean isGameLogin) {
        path = FacebookUtils.getAvatarUrl(userId, width, height, isGameLogin);
    }

    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSPair<Bitmap, MRGSError> response = executeRequest();
            // An error takes priority; a bitmap is delivered only when no error is set.
            if (response.second != null) {
                callback.onError(response.second);
            } else if (response.first != null) {
                callback.onSuccess(response.first);
            } else {
                callback.onError(AuthErrors.apiError("Can not decode response"));
            }
        });
    }

    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        // Checks reachability first so that an offline device gets a noInternetConnection error
        // without a network attempt.
        if (MRGSDevice.getInstance().getReachability() > MRGSDevice.NOT_REACHABLE) {
            try {
                final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                MRGSRestClient request = createRequest();
                // The body is captured as raw bytes in this stream because image data is binary
                // and is decoded directly from it.
                request.setOutputStream(outStream);
                request.Execute(MRGSRestClient.RequestMethod.GET);
                // Any status other than 200, redirects included, is reported as an error carrying
                // the HTTP code and the client's error message.
                if (request.getResponseCode() == 200) {
                    final byte[] data = outStream.toByteArray();
                    // decodeByteArray returns null when the bytes are not an image format Android
                    // can decode, and that case is turned into an API error.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        return new MRGSPair<>(bitmap, null);
                    } else {
                        return new MRGSPair<>(null, AuthErrors.apiError("Can not decode bitmap"));
                    }
                } else {
                    return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(request.getResponseCode(), request.getErrorMessage()));
                }
            } catch (Throwable t) {
                String msg = t.getMessage();
                if (MRGSStringUtils.isEmpty(msg))
                    msg = "Unknown error.";
                return new MRGSPair<>(null, AuthErrors.apiError(msg));
            }
        } else {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient request = new MRGSRestClient(path);
        // Uses the same timeout values as GraphRequest.
        request.setConnectionTimeout(5000);
        request.setSocketTimeout(5000);

        return request;
    }
}
