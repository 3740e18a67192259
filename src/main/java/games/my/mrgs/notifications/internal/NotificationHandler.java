/*
 * Obtains the device push token in the background and registers it with the MRGS server.
 * runService checks the API level, then obtainTokenAndSend asks MRGSPushMessaging for a token. An
 * empty result falls back to a token kept in NotificationTokenStore, which is then cleared. A
 * non-empty token is queued for the server through sendRegistrationToServer and written, encoded,
 * to the token file. Both sending paths lock on MRGSPushNotificationHandler.class, so a send from
 * sendTokenToServerAsync and one from the token callback never run at the same time.
 */
package games.my.mrgs.notifications.internal;

import android.os.Build;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

public final class NotificationHandler {
    private static final String TAG = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";

    /**
     * The token file sits in the pasteboard directory, and saveToken writes to this path.
     */
    static String getTokenPath(){
        return MRGSFileManager.getPastboardPath() + "token.dat";
    }

    /**
     * Starts obtaining the push token and sending it to the server.
     */
    public static void runService() {
        // Below API level 9 only an error is logged, and no token is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            MRGSLog.error(TAG + "GCM is not supported on API level < 9");
            return;
        }
        obtainTokenAndSend();
    }

    /**
     * Obtain and send the token to the server.
     */
    private static void obtainTokenAndSend() {
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                MRGSPushMessaging.getInstance().getToken(token -> {
                    // This is the same lock as in sendTokenToServerAsync, so the two paths queue
                    // token requests one at a time.
                    synchronized (MRGSPushNotificationHandler.class) {
                        String result = null;
                        try {
                            MRGSLog.d(TAG + " obtainToken() result: " + token);
                            result = token;
                            // An empty token from the provider falls back to a stored one.
                            // Clearing the stored token after reading it means it is used only
                            // once.
                            if (MRGSStringUtils.isEmpty(result)) {
                                Optional<String> optionalPushToken = NotificationTokenStore.getPushToken();
                                if (optionalPushToken.isPresent() && !MRGSStringUtils.isEmpty(optionalPushToken.get())) {
                                    result = optionalPushToken.get();
                                    MRGSLog.d(TAG + " obtainToken() result from settings: " + result);
                                    NotificationTokenStore.clearPushToken();
                                } else {
                                    MRGSLog.d(TAG + " obtainToken() failed, cause:  token is null");
                                }
                            }
                            // Nothing is sent or saved when both sources give an empty token.
                            if (!MRGSStringUtils.isEmpty(result)) {
                                sendRegistrationToServer(result);
                                saveToken(result);
                            }
                        } catch (Throwable e) {
                            MRGSLog.d(TAG + " obtainToken() failed, cause: " + e);
                        }
                    }
                });
            } catch (Throwable e) {
                MRGSLog.d(TAG + " obtainToken() failed, cause: " + e);
            }
        });
    }

    static void sendTokenToServerAsync(String token) {
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                synchronized (MRGSPushNotificationHandler.class) {
                    sendRegistrationToServer(token);
                }
            } catch (Exception e) {
                MRGSLog.error(TAG + "Fail to register GCM", e);
            }
        });
    }

    static void saveToken(String token) {
        // The token bytes are encoded with a key taken from MRGSDefine, and the result is written
        // to getTokenPath.
        MRGSFileManager.writeFile(MRGS.encode(token.getBytes(),
                MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes()), getTokenPath());
    }

    /**
     * Sends the token to the server.
     */
    private static void sendRegistrationToServer(String token) {
        // This marks for the integration check that a token was sent, before the request is even
        // queued.
        MRGSIntegrationCheck.getInstance().pushTokenSentToServer();
        MRGSMap request = new MRGSMap();
        // The request carries the action under GET and the device fields under POST.
        // addToSendingBuffer only queues the request, so the log line below does not mean it has
        // been delivered.
        request.put("GET", new MRGSMap("action", "deviceToken"));
        MRGSMap body = new MRGSMap();
        body.addObject("deviceToken", token);
        body.addObject("timeZone", MRGSDevice.getInstance().getTimeZone());
        body.addObject("testDevice", DeviceUtils.isTestDevice());
        body.addObject("language", MRGSDevice.getInstance().getLanguage());
        request.put("POST", body);
        MRGSTransferManager.addToSendingBuffer(request);
        MRGSLog.d(TAG + "Token has been sent to MRGS server");
    }

}
