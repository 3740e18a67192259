/*
 * Implements the notification center for Facebook cloud-game builds: local pushes become Facebook
 * app-to-user notifications, and most channel, delegate and enable/disable calls only log or
 * return fixed values. The constructor resolves small and large icon names once into fields, then
 * sets up push messaging for the configured platform and starts the notification handler. Each
 * addLocalPush needs a bitmap, which getMedia picks from the notification's own icon names before
 * those fields. The Graph request result comes back to this object through onCompleted.
 */
package games.my.mrgs.notifications.internal.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.MRGSPushMessaging;
import games.my.mrgs.notifications.internal.NotificationHandler;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.List;

public final class FacebookNotificationCenter extends MRGSNotificationCenter implements GraphRequest.Callback {

    private static final String TAG = "FacebookNotificationCenter";

    /**
     * Resource entry names, not ids; resolved once in the constructor and read by getMedia as its
     * last fallbacks.
     */
    private String pushIcon;
    private String pushLargeIcon;

    /**
     * Icon names are resolved first. MRGSPushMessaging is then set up for the configured platform
     * before its instance is initialized with the application context, and only after that is the
     * notification handler started.
     */
    public FacebookNotificationCenter(MRGServiceParams serviceParams) {
        // init attributes from MRGServiceParams
        updateOptions(serviceParams);

        MRGSPushMessaging.init(serviceParams.getPlatform());
        MRGSPushMessaging.getInstance().initialize(MRGService.getAppContext());

        NotificationHandler.runService();
    }

    private void updateOptions(MRGServiceParams params) {
        pushIcon = obtainSmallIcon(params.getPushIcon());
        pushLargeIcon = obtainLargeIcon(params.getPushIconLarge());
        // A missing or empty large icon name falls back to the small one. With only a small icon
        // "ic_push", both fields hold "ic_push".
        if (MRGSStringUtils.isEmpty(pushLargeIcon)) {
            pushLargeIcon = pushIcon;
        }

        // A null small icon name is reported to the integration check and logged, but construction
        // continues.
        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "could not create push notification icon");
            MRGSLog.error(TAG + " could not create push notification icon");
        }
    }

    /**
     * Resolves the small icon name from manifest meta-data first, then the options value, then the
     * entry name of the application's own icon.
     */
    private String obtainSmallIcon(String nameFromOptions) {
        String obtainedPushIcon = null;
        Context context = MRGService.getAppContext();

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // When the application has no meta-data, metaData is null and getString throws.
            // Catching Throwable turns that into the fallback below.
            obtainedPushIcon = bundle
                    .getString("games.my.mrgs.notifications.small_notification_icon");
        } catch (Throwable ignored) {
            MRGSLog.d(TAG + " could not take small icon from manifest");
        }

        // if icon name not set in manifest or empty then take it from options
        if (MRGSStringUtils.isEmpty(obtainedPushIcon)) {
            obtainedPushIcon = nameFromOptions;
        }

        // if icon name not set neither in manifest nor in options, take default.
        if (MRGSStringUtils.isEmpty(obtainedPushIcon)) {
            // Takes the entry name of the app icon rather than its numeric id, so getImageId can
            // later look it up by name.
            int defaultIcon = context.getApplicationInfo().icon;
            Resources res = context.getResources();
            obtainedPushIcon = res.getResourceEntryName(defaultIcon);

        }

        return obtainedPushIcon;
    }

    /**
     * Uses the same manifest-then-options lookup as obtainSmallIcon but has no app-icon default.
     * It may return null or empty, which updateOptions replaces with the small icon.
     */
    private String obtainLargeIcon(String nameFromOptions) {
        String obtainedPushLargeIcon = null;
        Context context = MRGService.getAppContext();

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            obtainedPushLargeIcon = bundle
                    .getString("games.my.mrgs.notifications.large_notification_icon");
        } catch (Throwable ignored) {
            MRGSLog.d(TAG + " could not take large icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(obtainedPushLargeIcon)) {
            obtainedPushLargeIcon = nameFromOptions;
        }

        return obtainedPushLargeIcon;
    }

    @Override
    public String getPushIcon() {
        return pushIcon;
    }

    @Override
    public String getPushLargeIcon() {
        return pushLargeIcon;
    }

    /**
     * None of the delegate and listener accessors below is backed by this center: getters return
     * null and setters only log, so callers must handle a null delegate.
     */
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        MRGSLog.d(TAG + " getLocalDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        MRGSLog.d(TAG + " setLocalDelegate not supported for Facebook Cloud");
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        MRGSLog.d(TAG + " getLocalGroupDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        MRGSLog.d(TAG + " setLocalGroupDelegate not supported for Facebook Cloud");
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
        MRGSLog.d(TAG + " getRemoteDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        MRGSLog.d(TAG + " setRemoteDelegate not supported for Facebook Cloud");
    }

    @Override
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener() {
        MRGSLog.d(TAG + " getOnShouldShowListener not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setOnShouldShowListener(MRGSPushNotificationHandler.OnShouldShowNotificationListener shouldShowNotificationListener) {
        MRGSLog.d(TAG + " setOnShouldShowListener not supported for Facebook Cloud");
    }

    /**
     * Nothing is stored locally, so getLocalPush and removeLocalPush cannot see a push scheduled
     * here.
     */
    @Override
    public void addLocalPush(MRGSPushNotification pushNotification) {
        MRGSLog.function();

        String title = pushNotification.getTitle();
        String body = pushNotification.getMessage();
        // The delay is the date's getTime() minus MRGS.timeUnix(), cast to int. For example, 1500
        // against 1200 gives 300, while 1100 against 1200 gives -100, which is rejected. A delay
        // of zero is accepted.
        int delay = (int) (pushNotification.getDate().getTime() - MRGS.timeUnix());
        if (delay < 0) {
            MRGSLog.error(TAG + " addLocalPush failed, " +
                    "the notification date cannot be less than the current date");
            return;
        }
        // The payload is null if the notification carries no developer payload.
        String payload = pushNotification.getDeveloperPayload() != null
                ? pushNotification.getDeveloperPayload().asJsonString() : null;

        Context context = MRGService.getAppContext();

        // A push with no resolvable icon anywhere is dropped with an error instead of being sent
        // without media.
        Bitmap media = getMedia(context, pushNotification);
        if (media == null) {
            MRGSLog.error(TAG + " addLocalPush failed, push icon null");
            return;
        }
        try {
            MRGSLog.vp(TAG + " bitmap byte count: " + media.getByteCount());
            MRGSLog.d(TAG + " addLocalPush with interval: " + delay);
            // Passing this as the callback routes the request result to onCompleted. Only a
            // failure thrown by the call itself is caught here, and it is logged at debug level,
            // not rethrown.
            AppToUserNotificationSender.scheduleAppToUserNotification(
                    title, body, media, delay, payload, this);
        } catch (Throwable e) {
            MRGSLog.d(TAG + " addLocalPush failed: " + e);
        }
    }

    /**
     * Tries names in a fixed order and stops at the first that decodes: the notification's large
     * icon, its small icon, then pushLargeIcon and pushIcon. Empty names are skipped without a
     * lookup.
     */
    private Bitmap getMedia(Context context, MRGSPushNotification notification) {
        Bitmap media = null;

        if (MRGSStringUtils.isNotEmpty(notification.getLargeIcon())) {
            media = getBitmap(context, notification.getLargeIcon());
        }

        if (media == null && MRGSStringUtils.isNotEmpty(notification.getIcon())) {
            media = getBitmap(context, notification.getIcon());
        }

        if (media == null && MRGSStringUtils.isNotEmpty(pushLargeIcon)) {
            media = getBitmap(context, pushLargeIcon);
        }

        if (media == null && MRGSStringUtils.isNotEmpty(pushIcon)) {
            media = getBitmap(context, pushIcon);
        }

        return media;
    }

    /**
     * Returns null when no drawable or mipmap has the name. BitmapFactory.decodeResource also
     * returns null for a resource it cannot decode, which lets getMedia move on to its next
     * candidate.
     */
    private Bitmap getBitmap(Context context, String iconName) {
        Bitmap bitmap = null;
        int imageId = getImageId(context, iconName);
        if (imageId != 0) {
            Resources resources = context.getResources();
            bitmap = BitmapFactory.decodeResource(resources, imageId);
        }
        return bitmap;
    }


    /**
     * getIdentifier returns 0 for an unknown name, so mipmap is searched only on a drawable miss,
     * and 0 from both means not found.
     */
    private int getImageId(Context context, String iconName) {
        final String resPackage = context.getPackageName();
        Resources resources = context.getResources();
        int imageId = resources.getIdentifier(iconName, "drawable", resPackage);
        if (imageId == 0) {
            imageId = resources.getIdentifier(iconName, "mipmap", resPackage);
        }
        return imageId;
    }

    /**
     * Success and error are only logged; nothing is retried or reported back to the addLocalPush
     * caller.
     */
    @Override
    public void onCompleted(GraphResponse response) {
        if (response.getError() != null) {
            MRGSLog.d(TAG + " addLocalPush error: " + response.getError());
        } else {
            MRGSLog.d(TAG + " addLocalPush succeed");
        }
    }

    @Override
    public void removeLocalPush(int pushId) {
        MRGSLog.d(TAG + " removeLocalPush not supported");
    }

    @Override
    public MRGSList getAllLocalPushes() {
        // not supported
        return new MRGSList();
    }

    @Override
    public MRGSPushNotification getLocalPush(int pushId) {
        // not supported
        return null;
    }

    @Override
    public boolean isNotificationChannelExists(Context context, String channelId) {
        // not supported
        return false;
    }

    @Override
    public boolean isNotificationGroupExists(Context context, String groupId) {
        // not supported
        return false;
    }

    /**
     * Returns true for every key, and enable/disable below only log, so this state cannot be
     * changed through this center.
     */
    @Override
    public boolean isNotificationsEnabled(int key) {
        // not supported
        return true;
    }

    @Override
    public void enableNotifications(int key) {
        MRGSLog.d(TAG + " enableNotifications not supported");
    }

    @Override
    public void disableNotifications(int key) {
        MRGSLog.d(TAG + " disableNotifications not supported");
    }

    @Override
    public void createNotificationChannel(Context context, MRGSNotificationChannel channel) {
        MRGSLog.d(TAG + " createNotificationChannel not supported");
    }

    @Override
    public void createNotificationChannelGroup(Context context, MRGSNotificationChannelGroup group) {
        MRGSLog.d(TAG + " createNotificationChannelGroup not supported");
    }

    @Override
    public List<MRGSNotificationChannel> getNotificationChannels(Context context) {
        // not supported
        return Collections.emptyList();
    }

    @Override
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(Context context) {
        // not supported
        return Collections.emptyList();
    }

    @Override
    public void deleteNotificationChannel(Context context, String channelId) {
        MRGSLog.d(TAG + " deleteNotificationChannel not supported");
    }

    @Override
    public void deleteNotificationChannelGroup(Context context, String groupId) {
        MRGSLog.d(TAG + " deleteNotificationChannelGroup not supported");
    }

    @Override
    public boolean areNotificationsEnabled(Context context) {
        return true;
    }
}
