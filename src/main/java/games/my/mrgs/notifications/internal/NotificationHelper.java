/*
 * Builds and posts Android notifications from two sources: remote push data given as a string map,
 * and local notifications given as an Intent's extras. makeRemote and makeLocal check that the
 * notification type is enabled in MRGSNotificationCenter, and makeRemote also checks the "aps"
 * JSON. Each then returns a subclass of MRGSNotification, or null. Each subclass constructor
 * parses its input into protected fields shared through the base class. show() then calls the
 * delegate, asks canShowNotification, ensures the channel group and channel exist, and posts a
 * Notification from createNotificationBuilder. That builder calls back into the subclass hooks
 * contentIntent and customContentView. Local notifications also register with
 * MRGSPushNotificationGrouping and may be posted as one combined inbox-style group notification.
 */
package games.my.mrgs.notifications.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSResources;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private factory: callers get an already parsed MRGSNotification from makeLocal or
 * makeRemote and then call show() on it.
 */
class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Returns null when local notifications are switched off, so callers must null-check.
     * Otherwise the LocalNotification constructor reads all intent extras immediately, before
     * show() is called.
     */
    static MRGSNotification makeLocal(Context context, Intent intent) {
        if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL)) {
            MRGSLog.d(TAG + " local notifications are disabled");
            return null;
        }

        return new LocalNotification(context, intent);
    }

    /**
     * Returns null when remote notifications are disabled, when "aps" is missing, or when it does
     * not parse into a map. "ref" is not checked here. The RemoteNotification constructor parses
     * it with Integer.parseInt, which throws NumberFormatException on a missing or non-numeric
     * value, and that exception reaches the caller of this method.
     */
    static MRGSNotification makeRemote(Context context, Map<String, String> data) {
        if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE)) {
            MRGSLog.d(TAG + " push notifications are disabled");
            return null;
        }

        Set<String> keySet = data.keySet();
        MRGSLog.d(TAG + " keyset is: " + keySet);
        String jsonData = data.get("aps");
        if (jsonData == null) {
            MRGSLog.d(String.format(
                    TAG + " Receive push notification with wrong format: %s. Skip it.",
                    data));
            return null;
        }

        // Parsed here only to validate the payload; the constructor parses the same string again
        // in analiseData.
        MRGSMap apsMap = MRGSJson.mapWithString(jsonData);
        if (apsMap == null) {
            MRGSLog.d(TAG + " Map with string " + jsonData + " returns null. Skip it.");
            return null;
        }

        return new RemoteNotification(context, data);
    }

    /**
     * Notification built from a remote push map: "ref" becomes the id, the "aps" JSON gives the
     * visible text, badge, sound and channel, and the optional "params" JSON can override icons,
     * vibration and visibility and can describe a custom layout.
     */
    private static class RemoteNotification extends MRGSNotification {

        private static final String TAG = RemoteNotification.class.getSimpleName() + ": ";

        /**
         * Raw "params" string, kept unparsed so it can be forwarded to the click intent, re-parsed
         * for the delegate and the preview, and left null when the push has no params.
         */
        private String developerPayloadJson = null;
        /**
         * The "custom_notification" sub-map from params, read by customContentView; null keeps the
         * standard notification layout.
         */
        private MRGSMap customNotification = null;

        RemoteNotification(Context context, Map<String, String> data) {
            super(context);

            // Lights are applied only when createChannelIfNeeded creates a new channel; a channel
            // that already exists keeps its own settings.
            enableLights = true;

            // Defaults come first so an "icon" or "largeIcon" in params can override them. A
            // params small icon name that is not found keeps the default small icon.
            setUpDefaultsNotificationIcon();
            analiseData(data);
        }

        /**
         * Resolves the icon names configured on the notification center, trying the drawable
         * folder first and then mipmap. Resources.getIdentifier returns 0 when a name is not
         * found, so either icon stays 0 if neither folder has it.
         */
        private void setUpDefaultsNotificationIcon() {
            Resources resources = context.getResources();
            String pushIcon = MRGSNotificationCenter.getInstance().getPushIcon();
            smallIcon = resources.getIdentifier(
                    pushIcon,
                    "drawable",
                    context.getPackageName());
            if (smallIcon == 0) {
                smallIcon = resources.getIdentifier(
                        pushIcon,
                        "mipmap",
                        context.getPackageName());
            }

            // The large icon follows the same drawable-then-mipmap lookup, and stays 0 when
            // neither is found.
            String pushLargeIcon = MRGSNotificationCenter.getInstance().getPushLargeIcon();
            largeIcon = resources.getIdentifier(
                    pushLargeIcon,
                    "drawable",
                    context.getPackageName());
            if (largeIcon == 0) {
                largeIcon = resources.getIdentifier(
                        pushLargeIcon,
                        "mipmap",
                        context.getPackageName());
            }
        }

        /**
         * Order matters: "aps" sets defaults such as title and channel, then "params" may override
         * icons and other fields, since it is parsed last.
         */
        private void analiseData(Map<String, String> data) {
            notificationId = Integer.parseInt(data.get("ref"));

            // Re-parses the string makeRemote already validated, so on that path aps is not null.
            MRGSMap aps = MRGSJson.mapWithString(data.get("aps"));
            analiseAps(aps);

            // "params" is optional. If it does not parse, mapWithString's result goes to
            // analiseParams, which returns early on null.
            developerPayloadJson = data.get("params");
            if (developerPayloadJson != null) {
                MRGSMap params = MRGSJson.mapWithString(developerPayloadJson);
                analiseParams(params);
            }
        }

        /**
         * Missing or non-string values fall back: example {"alert":"Hi"} gives title = application
         * bundle name, message "Hi", and all four channel fields set to the center's defaults.
         */
        private void analiseAps(MRGSMap map) {
            Object val = map.valueForKey("title");
            // An empty or non-string title also falls back to the bundle name, so the title is
            // never empty on this path.
            if (val instanceof String && !val.equals("")) {
                title = (String) val;
            } else {
                title = MRGSApplication.getInstance().getApplicationBundleName();
            }

            val = map.valueForKey("alert");
            // toString lets a non-string alert still show as text; a missing alert leaves message
            // null.
            message = val != null ? val.toString() : null;

            val = map.valueForKey("channelid");
            channelId = val != null ? val.toString() : MRGSNotificationCenter.DEFAULT_CHANNEL_ID;
            val = map.valueForKey("channelname");
            channelName = val != null ? val.toString() : MRGSNotificationCenter.DEFAULT_CHANNEL_NAME;

            val = map.valueForKey("channelgroupid");
            channelGroupId = val != null ? val.toString() : MRGSNotificationCenter.DEFAULT_GROUP_ID;
            val = map.valueForKey("channelgroupname");
            channelGroupName = val != null ? val.toString() : MRGSNotificationCenter.DEFAULT_GROUP_NAME;

            // Only an Integer is taken; any other type, such as the string "3", leaves badge at 0,
            // and createNotificationBuilder then sets no number.
            val = map.valueForKey("badge");
            if (val instanceof Integer) {
                badge = (int) val;
            }

            val = map.valueForKey("sound");
            // A null sound means the device default sound in createNotificationBuilder, the same
            // as the value "default".
            sound = val != null ? val.toString() : null;
        }

        /**
         * Each key is applied only when present with the expected type; anything else leaves the
         * value set by the constructor or by analiseAps.
         */
        private void analiseParams(MRGSMap params) {
            if (params == null) return;

            Resources resources = context.getResources();
            Object object;

            object = params.valueForKey("icon");
            if (object instanceof String && !object.equals("")) {
                // The params icon is looked up only as a drawable, never as a mipmap. An unknown
                // name yields 0, and the default found above is kept.
                int iconId = resources.getIdentifier(
                        (String)object,
                        "drawable",
                        context.getPackageName());
                if (iconId != 0) {
                    smallIcon = iconId;
                }
            }

            // Unlike the small icon, a name that is not found here sets largeIcon to 0 and
            // replaces the default. Decoding resource 0 yields no bitmap, so no large icon is
            // shown.
            object = params.valueForKey("largeIcon");
            if (object instanceof String && !object.equals("")) {
                largeIcon = resources.getIdentifier(
                        (String)object,
                        "drawable",
                        context.getPackageName());
            }

            // Affects both DEFAULT_VIBRATE in the builder and, for a newly created channel, its
            // vibration setting.
            object = params.valueForKey("vibrate");
            if (object instanceof Boolean) {
                shouldVibrate = (boolean) object;
            }

            // Only an Integer replaces the -1000 sentinel; without it, setVisibility leaves the
            // builder's visibility untouched.
            object = params.valueForKey("visibility");
            if (object instanceof Integer) {
                visibility = (int) object;
            }

            // A missing "custom_notification" key yields null, which keeps the standard layout.
            customNotification = (MRGSMap)params.get("custom_notification");
        }

        @Override
        public void show() {
            // The delegate runs before the show check, so the app is told about every remote push,
            // including ones that end up not displayed.
            callDelegate();

            if (canShowNotification(true)) {
                // The group is created before the channel because createChannelIfNeeded assigns
                // the channel to channelGroupId.
                createChannelGroupIfNeeded();
                createChannelIfNeeded();

                NotificationManagerCompat notificationManager
                        = NotificationManagerCompat.from(context);
                Notification notification = createNotification();
                // Posted under the "ref" id, so a later push with the same ref replaces the
                // earlier notification instead of adding a second one.
                notificationManager.notify(notificationId, notification);
            } else {
                MRGSLog.d(TAG + " App is active. Server push will not be shown.");
            }
        }

        @Override
        protected PendingIntent contentIntent() {
            Intent notificationIntent
                    = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            notificationIntent.putExtra("MRGSNotificationTitle", title);
            notificationIntent.putExtra("MRGSNotificationMessage", message);
            notificationIntent.putExtra("MRGSNotificationId", notificationId);
            if (developerPayloadJson != null) {
                notificationIntent.putExtra("MRGSNotificationDeveloperPayload",
                        developerPayloadJson);
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags;
            if (Build.VERSION.SDK_INT >= 23) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            return PendingIntent.getActivity(
                    context, notificationId, notificationIntent, flags);
        }

        @Override
        @Nullable
        protected RemoteViews customContentView() {
            if (context != null && customNotification != null) {
                String layoutName = (String)customNotification.get("layout");
                int layout = MRGSResources.getLayoutByName(
                        this.context, layoutName);
                if (layout == 0) {
                    return null;
                }

                RemoteViews customContentView
                        = new RemoteViews(context.getPackageName(), layout);
                withImages(customContentView, customNotification);
                withTexts(customContentView, customNotification);
                return customContentView;
            }
            return null;
        }

        /**
         * "images" maps view names to drawable names, for example {"icon_view":"gift"}. A pair is
         * skipped when either name resolves to 0, and the remaining pairs are still applied.
         */
        private void withImages(final RemoteViews contentView, final MRGSMap customMap) {
            Object object = customMap.get("images");
            if (object != null) {
                MRGSMap images = (MRGSMap)object;
                String viewName;
                String imagePath;
                int viewId;
                int imageId;
                for (Map.Entry<Object, Object> entry : images.entrySet()) {
                    viewName = (String)entry.getKey();
                    imagePath = (String)entry.getValue();

                    viewId = MRGSResources.getViewIdByName(context, viewName);
                    imageId = MRGSResources.getDrawableIdByName(context, imagePath);
                    if (viewId != 0 && imageId != 0) {
                        contentView.setImageViewResource(viewId, imageId);
                    }
                }
            }
        }

        /**
         * "texts" maps view names to text. "$TITLE$" and "$MESSAGE$" are replaced by the parsed
         * title and message. Example: {"header":"$TITLE$","body":"Sale"} puts the title in header
         * and the literal "Sale" in body. Unknown view names are skipped.
         */
        private void withTexts(final RemoteViews contentView, final MRGSMap customMap) {
            Object object = customMap.get("texts");
            if (object != null) {
                MRGSMap texts = (MRGSMap)object;
                String viewName;
                String text;
                int viewId;
                for (Map.Entry<Object, Object> entry : texts.entrySet()) {
                    viewName = (String)entry.getKey();
                    text = (String)entry.getValue();

                    viewId = MRGSResources.getViewIdByName(context, viewName);
                    if (viewId != 0) {
                        if (text.equals("$TITLE$")) {
                            contentView.setTextViewText(viewId, title);
                        } else if (text.equals("$MESSAGE$")) {
                            contentView.setTextViewText(viewId, message);
                        } else {
                            contentView.setTextViewText(viewId, text);
                        }
                    }
                }
            }
        }

        @Override
        protected void callDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate
                    = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                MRGSLog.d(TAG + " has delegate");
                MRGSMap params = new MRGSMap();
                if (developerPayloadJson != null) {
                    // Parsing failures that throw are caught and logged, so a bad payload never
                    // stops the notification from being shown.
                    try {
                        params = MRGSJson.mapWithString(developerPayloadJson);
                        MRGSLog.d(params.asJsonString());
                    } catch (Exception e) {
                        MRGSLog.d(TAG + " can not decode developerPayload");
                    }
                }
                delegate.receivedNotification(notificationId, title, message, params, false);
            } else {
                MRGSLog.d(TAG + " delegate is null");
            }
        }

        @Override
        protected MRGSPushNotification createPushNotificationPreview() {
            MRGSPushNotification n = MRGSPushNotification.create(
                message, notificationId, new Date());

            n.setTitle(title);
            n.setIcon(ResourcesUtils.getResourceEntryName(this.context, smallIcon));
            n.setLargeIcon(ResourcesUtils.getResourceEntryName(this.context, largeIcon));
            n.setChannelId(channelId);
            n.setChannelName(channelName);
            n.setChannelGroupId(channelGroupId);
            n.setChannelGroupName(channelGroupName);
            n.setBadgeNumber(badge);
            n.setSound(sound);
            n.setVisibility(visibility);

            if (developerPayloadJson != null) {
                n.setDeveloperPayload(MRGSJson.mapWithString(developerPayloadJson));
            }

            return n;
        }
    }

    /**
     * Notification built from a local notification Intent. Extras give the id and group id, the
     * texts, channel overrides, icons by name or id, sound, group texts, badge, a custom counter
     * view and a developer payload JSON.
     */
    private static class LocalNotification extends MRGSNotification {

        private static final String TAG = LocalNotification.class.getSimpleName();

        /**
         * The source intent is kept because customContentView and its helpers read the custom-view
         * extras later, when the notification is built.
         */
        private final Intent data;

        /**
         * Group id 0 when the extra is absent. It is used as the grouping key, as the delete
         * intent's request code, and as the click intent extra.
         */
        private int notificationGroupId = 0;
        private String groupTitle;
        private String groupMessage;
        /**
         * Id of a text view in the custom layout that shows the group's message count. When it is
         * non-zero, createGroupNotification uses the single-notification layout instead of the
         * inbox style.
         */
        private int customGroupCounterId = 0;

        private String developerPayloadJson;
        /**
         * Never null after analiseData: an empty map when the extra is missing or does not parse.
         */
        private MRGSMap developerPayload;

        private LocalNotification(Context context, Intent intent) {
            super(context);
            data = intent;

            // Local notifications neither light nor vibrate on the channels they create, and
            // DEFAULT_VIBRATE is left out of the builder defaults.
            enableLights = false;
            shouldVibrate = false;
            analiseData();
        }

        private void analiseData() {
            notificationId = data.getIntExtra("MRGSNotificationId", 0);
            notificationGroupId = data.getIntExtra("MRGSNotificationGroupId", 0);
            title = data.getStringExtra("MRGSNotificationTitle");
            message = data.getStringExtra("MRGSNotificationMessage");

            // Each channel extra replaces the base class default only when present.
            String channelId = data.getStringExtra("MRGSLargeNotificationChannelId");
            if (channelId != null) {
                this.channelId = channelId;
            }

            String channelName = data.getStringExtra("MRGSLargeNotificationChannelName");
            if (channelName != null) {
                this.channelName = channelName;
            }

            String channelGroupId = data.getStringExtra("MRGSLargeNotificationChannelGroupId");
            if (channelGroupId != null) {
                this.channelGroupId = channelGroupId;
            }

            String channelGroupName = data.getStringExtra("MRGSLargeNotificationChannelGroupName");
            if (channelGroupName != null) {
                this.channelGroupName = channelGroupName;
            }

            // -1000 is the same sentinel as the base default, meaning no visibility is set on the
            // builder.
            visibility = data.getIntExtra("MRGSLargeNotificationChannelVisibility", -1000);

            // Support for icon resource via string
            if (data.hasExtra("mrgs.notification.icon_small")) {
                // The name extra takes priority whenever its key exists. An empty name leaves
                // smallIcon at 0 and the integer extra is ignored, so the push icon fallback below
                // applies.
                String smallIconName = data.getStringExtra("mrgs.notification.icon_small");
                if (MRGSStringUtils.isNotEmpty(smallIconName)) {
                    smallIcon = ResourcesUtils.getDrawableOrMipmapId(context, smallIconName);
                }
            } else {
                smallIcon = data.getIntExtra(
                    "MRGSNotificationIcon",
                    0);
            }
            // Covers both a missing icon and a name that resolves to nothing, by falling back to
            // the center's push icon looked up in drawable or mipmap.
            if (smallIcon == 0) {
                smallIcon = ResourcesUtils.getDrawableOrMipmapId(context, MRGSNotificationCenter.getInstance().getPushIcon());
            }

            // Support for icon resource via string
            if (data.hasExtra("mrgs.notification.icon_large")) {
                // The large icon has no fallback; 0 means no large icon is shown.
                String largeIconName = data.getStringExtra("mrgs.notification.icon_large");
                if (MRGSStringUtils.isNotEmpty(largeIconName)) {
                    largeIcon = ResourcesUtils.getDrawableOrMipmapId(context, largeIconName);
                }
            } else {
                largeIcon = data.getIntExtra(
                    "MRGSLargeNotificationIcon",
                    0);
            }

            sound = data.getStringExtra("MRGSNotificationSound");
            groupTitle = data.getStringExtra("MRGSNotificationGroupTitle");
            groupMessage = data.getStringExtra("MRGSNotificationGroupMessage");
            // 0 when absent, and createNotificationBuilder sets a number only for values above 0.
            badge = data.getIntExtra("MRGSNotificationBadgeNumber", 0);

            // Support for custom group counter via string
            if (data.hasExtra("mrgs.notification.custom.group_counter_id")) {
                // Same precedence as the icons: when the name key exists, the integer extra is not
                // read, even if the name is empty.
                String customGroupCounterName = data.getStringExtra("mrgs.notification.custom.group_counter_id");
                if (MRGSStringUtils.isNotEmpty(customGroupCounterName)) {
                    customGroupCounterId = ResourcesUtils.getViewId(context, customGroupCounterName);
                }
            } else {
                customGroupCounterId = data.getIntExtra(
                    "MRGSNotificationCustomGroupCounterId",
                    0);
            }

            developerPayloadJson = data.getStringExtra(
                    "MRGSNotificationDeveloperPayload");
            MRGSMap payload = null;
            if (developerPayloadJson != null) {
                payload = MRGSJson.mapWithString(developerPayloadJson);
            }
            // A payload that fails to parse is replaced by an empty map, so the delegate and the
            // grouping always receive a map.
            developerPayload = payload != null ? payload : new MRGSMap();
        }

        @Override
        public void show() {
            // Catching Throwable means a failure in the delegate, channel creation, custom views
            // or building is logged and never propagates. removeLocalPush below then runs on every
            // path: shown, suppressed or failed.
            try {
                callDelegate();

                if (canShowNotification(false)) {
                    createChannelGroupIfNeeded();
                    createChannelIfNeeded();

                    MRGSPushNotificationGrouping grouping =
                            MRGSPushNotificationGrouping.instance(context);
                    // Registered before the visibility check and before building, so the group's
                    // message list already holds this message when isGroupVisible, withCountsByIds
                    // and createGroupNotification read it.
                    grouping.add(notificationGroupId, notificationId, developerPayload, message);

                    NotificationManager notificationManager =
                            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // A visible group is posted under the grouping's own id for that group,
                    // replacing the previous group notification. Otherwise this notification is
                    // posted under its own id.
                    if (grouping.isGroupVisible(notificationGroupId)) {
                        Notification notification = createGroupNotification();
                        // The delete intent is attached in both branches, so dismissing either
                        // kind of notification sends the group id to
                        // MRGSDeleteNotificationReceiver.
                        notification.deleteIntent = deleteIntent();
                        notificationManager.notify(grouping.getNotificationId(notificationGroupId), notification);
                    } else {
                        Notification notification = createNotification();
                        notification.deleteIntent = deleteIntent();
                        notificationManager.notify(notificationId, notification);
                    }

                    // Recorded only on the path where the notification is actually posted.
                    MRGSMetrics.addMetric(-6,
                            1,
                            0,
                            notificationId);

                    MRGSLog.d(TAG + " showNotification");
                } else {
                    MRGSLog.d(TAG + " App is active. Local push will not be shown.");
                }
            } catch (Throwable e) {
                MRGSLog.error(e);
            }

            MRGSNotificationCenter.getInstance().removeLocalPush(notificationId);
        }

        @Override
        protected PendingIntent contentIntent() {
            Intent notificationIntent
                    = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            notificationIntent.putExtra("MRGSNotificationTitle", title);
            notificationIntent.putExtra("MRGSNotificationMessage", message);
            notificationIntent.putExtra("MRGSNotificationId", notificationId);
            notificationIntent.putExtra("MRGSNotificationGroupId", notificationGroupId);
            notificationIntent.putExtra("MRGSNotificationIsLocal", true);
            if (developerPayloadJson != null) {
                notificationIntent.putExtra("MRGSNotificationDeveloperPayload",
                        developerPayloadJson);
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int notificationRequestCode = notificationId + 1000;

            int flags;
            if (Build.VERSION.SDK_INT >= 23) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            return PendingIntent.getActivity(
                    context, notificationRequestCode, notificationIntent, flags);
        }

        @Override
        protected RemoteViews customContentView() {
            // New approach via custom view names
            if (data.hasExtra("mrgs.notification.custom.view_id")) {
                return customContentViewByNames();
            }

            // Old approach via custom view ids
            if (data.hasExtra("MRGSNotificationCustomViewId")) {
                return customContentViewByIds();
            }

            return null;
        }

        @Nullable
        private RemoteViews customContentViewByNames() {
            // Returns null when the layout name is empty or unknown. Texts are applied after
            // images, and literal strings after string resources. Since a later setTextViewText on
            // the same view overwrites an earlier one, a literal string wins. Counts are applied
            // last.
            String customViewName = data.getStringExtra("mrgs.notification.custom.view_id");
            if (MRGSStringUtils.isEmpty(customViewName)) {
                return null;
            }

            int layout = ResourcesUtils.getLayoutId(context, customViewName);
            if (layout == 0) {
                return null;
            }

            RemoteViews customContentView
                    = new RemoteViews(context.getPackageName(), layout);
            withImagesByNames(customContentView);
            withTextsByNames(customContentView);
            withStringsByNames(customContentView);
            withCountsByIds(customContentView);
            return customContentView;
        }

        private void withImagesByNames(final RemoteViews contentView) {
            // A JSON map of view names to drawable names. An entry is skipped when either name
            // resolves to 0, and later entries are still applied.
            String customImagesJson = data.getStringExtra("mrgs.notification.custom.image");
            if (MRGSStringUtils.isEmpty(customImagesJson)) {
                return;
            }

            MRGSMap customImages = MRGSJson.mapWithString(customImagesJson);
            if (customImages == null) {
                return;
            }

            if (!customImages.isEmpty()) {
                for (Map.Entry<Object, Object> imagesEntry : customImages.entrySet()) {
                    String viewName = (String)imagesEntry.getKey();
                    int viewId = ResourcesUtils.getViewId(context, viewName);
                    if (viewId == 0) {
                        continue;
                    }

                    String drawableName = (String) imagesEntry.getValue();
                    int imageId = ResourcesUtils.getDrawableId(context, drawableName);
                    if (imageId == 0) {
                        continue;
                    }

                    contentView.setImageViewResource(viewId, imageId);
                }
            }
        }

        private void withTextsByNames(final RemoteViews contentView) {
            // A JSON map of view names to string resource names, shown as the resolved string. A
            // view or string name that resolves to 0 ends the method, so entries after it in
            // iteration order are not applied.
            String customTextsJson = data.getStringExtra("mrgs.notification.custom.text");
            if (MRGSStringUtils.isEmpty(customTextsJson)) {
                return;
            }

            MRGSMap customTexts = MRGSJson.mapWithString(customTextsJson);
            if (customTexts == null) {
                return;
            }

            if (!customTexts.isEmpty()) {
                for (Map.Entry<Object, Object> textsEntry : customTexts.entrySet()) {
                    String viewName = (String)textsEntry.getKey();
                    int viewId = ResourcesUtils.getViewId(context, viewName);
                    if (viewId == 0) {
                        return;
                    }

                    String textName = (String)textsEntry.getValue();
                    int textId = ResourcesUtils.getStringId(context, textName);
                    if (textId == 0) {
                        return;
                    }

                    String text = context.getString(textId);
                    contentView.setTextViewText(viewId, text);
                }
            }
        }

        private void withStringsByNames(final RemoteViews contentView) {
            // A JSON map of view names to literal text. A view name that resolves to 0 ends the
            // method, so later entries are not applied.
            String customStringsJson = data.getStringExtra("mrgs.notification.custom.text_strings");
            if (MRGSStringUtils.isEmpty(customStringsJson)) {
                return;
            }

            MRGSMap customStrings = MRGSJson.mapWithString(customStringsJson);
            if (customStrings == null) {
                return;
            }

            if (!customStrings.isEmpty()) {
                for (Map.Entry<Object, Object> stringsEntry : customStrings.entrySet()) {
                    String viewName = (String)stringsEntry.getKey();
                    int viewId = ResourcesUtils.getViewId(context, viewName);
                    if (viewId == 0) {
                        return;
                    }

                    String text = (String)stringsEntry.getValue();
                    contentView.setTextViewText(viewId, text);
                }
            }
        }

        /**
         * Using resource ids instead names is deprecated
         */
        @Deprecated
        @Nullable
        private RemoteViews customContentViewByIds() {
            // Raw layout resource id taken from an integer extra; 0 or absent gives null and the
            // standard layout.
            int customView =
                    data.getIntExtra("MRGSNotificationCustomViewId", 0);
            if (customView != 0) {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), customView);
                withImagesByIds(contentView);
                withTextsByIds(contentView);
                withCountsByIds(contentView);
                return contentView;
            } else {
                return null;
            }
        }

        /**
         * Using resource ids instead names is deprecated
         */
        @Deprecated
        private void withImagesByIds(final RemoteViews contentView) {
            // Keys must be view ids written as decimal strings and values drawable ids stored as
            // integers. Other shapes throw in parseInt or the cast, and that exception is caught
            // by show's catch Throwable.
            String customImage =
                    data.getStringExtra("MRGSNotificationCustomImage");
            if (!TextUtils.isEmpty(customImage)) {
                MRGSMap map = MRGSJson.mapWithString(customImage);
                Set<Map.Entry<Object, Object>> entrySet = map.entrySet();
                for (Map.Entry<Object, Object> stringObjectEntry : entrySet) {
                    int viewId = Integer.parseInt((String) stringObjectEntry.getKey());
                    int image = (int) stringObjectEntry.getValue();
                    contentView.setImageViewResource(viewId, image);
                }
            }
        }

        /**
         * Using resource ids instead names is deprecated
         */
        @Deprecated
        private void withTextsByIds(final RemoteViews contentView) {
            // Two optional extras share this method. "MRGSNotificationCustomText" maps view ids to
            // string resource ids. "MRGSNotificationCustomTextStrings" maps view ids to literal
            // text, applied second, so it overwrites the first for the same view.
            String customText =
                    data.getStringExtra("MRGSNotificationCustomText");
            if (!TextUtils.isEmpty(customText)) {
                MRGSMap map = MRGSJson.mapWithString(customText);
                Set<Map.Entry<Object, Object>> entrySet = map.entrySet();
                for (Map.Entry<Object, Object> stringIntegerEntry : entrySet) {
                    String viewId = (String) stringIntegerEntry.getKey();
                    String text =
                            context.getResources().getString((Integer) stringIntegerEntry.getValue());
                    contentView.setTextViewText(Integer.parseInt(viewId), text);
                }
            }
            String customTextString =
                    data.getStringExtra("MRGSNotificationCustomTextStrings");
            if (!TextUtils.isEmpty(customTextString)) {
                MRGSMap map = MRGSJson.mapWithString(customTextString);
                Set<Map.Entry<Object, Object>> entrySet = map.entrySet();
                for (Map.Entry<Object, Object> stringObjectEntry : entrySet) {
                    String viewId = (String) stringObjectEntry.getKey();
                    String text = (String) stringObjectEntry.getValue();
                    contentView.setTextViewText(Integer.parseInt(viewId), text);
                }
            }
        }

        /**
         * Works only after show has added this message to the grouping. For example, 3 messages in
         * the group shows "3" and makes the counter visible, while a single message hides the
         * counter with GONE.
         */
        private void withCountsByIds(final RemoteViews contentView) {
            if (customGroupCounterId != 0) {
                MRGSPushNotificationGrouping grouping =
                        MRGSPushNotificationGrouping.instance(context);
                List<String> messages = grouping.getGroupMessages(notificationGroupId);
                if (messages.size() > 1) {
                    contentView.setTextViewText(customGroupCounterId,
                            String.valueOf(messages.size()));
                    contentView.setViewVisibility(customGroupCounterId, View.VISIBLE);
                } else {
                    contentView.setViewVisibility(customGroupCounterId, View.GONE);
                }
            }
        }

        @Override
        protected void callDelegate() {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate
                    = notificationCenter.getLocalDelegate();
            if (delegate != null) {
                delegate.receivedNotification(notificationId,
                        title,
                        message,
                        developerPayload,
                        true);
            }
        }

        @Override
        protected MRGSPushNotification createPushNotificationPreview() {
            MRGSPushNotification n = MRGSPushNotification.create(
                    message, notificationId, new Date());

            n.setTitle(title);
            n.setIcon(ResourcesUtils.getResourceEntryName(this.context, smallIcon));
            n.setLargeIcon(ResourcesUtils.getResourceEntryName(this.context, largeIcon));
            n.setChannelId(channelId);
            n.setChannelName(channelName);
            n.setChannelGroupId(channelGroupId);
            n.setChannelGroupName(channelGroupName);
            n.setBadgeNumber(badge);
            n.setSound(sound);
            n.setVisibility(visibility);
            n.setDeveloperPayload(developerPayload);

            return n;
        }

        private Notification createGroupNotification() {
            // With a custom counter view, this notification's own title, message and custom layout
            // are reused, and withCountsByIds shows the group size instead of an inbox list.
            if (customGroupCounterId != 0) {
                return createNotification();
            }

            // The group title and message replace this notification's own texts. The InboxStyle
            // constructor attaches itself to the builder and replaces the BigTextStyle set there.
            NotificationCompat.Builder builder = createNotificationBuilder(groupTitle, groupMessage);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

            int messagesPerNotification = 5;
            int index = 0;
            int otherMessages = 0;
            MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
            List<String> messages = grouping.getGroupMessages(notificationGroupId);

            for (String message : messages) {
                // Because the test is "<=", six messages are listed (indexes 0 to 5). For example,
                // 8 messages give 6 lines and the summary "+2 more".
                if (index <= messagesPerNotification) {
                    inboxStyle.addLine(message);
                } else {
                    ++otherMessages;
                }

                index++;
            }

            if (otherMessages > 0) {
                inboxStyle.setSummaryText("+" + otherMessages + " more");
            }

            // Building through the style builds the attached builder, so the channel, icons,
            // intents and defaults from createNotificationBuilder are kept.
            Notification notification = inboxStyle.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            return notification;
        }

        private PendingIntent deleteIntent() {
            // Request code is the group id, so all notifications of one group share one
            // PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one with a new intent.
            // Ungrouped notifications all use request code 0.
            Intent intent = new Intent(context, MRGSDeleteNotificationReceiver.class);
            intent.putExtra("group_id", notificationGroupId);

            int flags;
            if (Build.VERSION.SDK_INT >= 23) {
                flags = PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_CANCEL_CURRENT;
            }

            return PendingIntent.getBroadcast(
                    context, notificationGroupId, intent, flags);
        }
    }

    /**
     * Base class holding the fields both subclasses fill in. createNotificationBuilder reads them
     * and calls the contentIntent and customContentView hooks. canShowNotification calls
     * createPushNotificationPreview. The private constructor limits subclasses to classes nested
     * in NotificationHelper.
     */
    abstract static class MRGSNotification {

        private static final String TAG = MRGSNotification.class.getSimpleName();

        protected int notificationId;

        protected String title;
        protected String message;
        /**
         * Channel and group fields start at the center's defaults, so they are never null unless a
         * subclass sets them.
         */
        protected String channelId = MRGSNotificationCenter.DEFAULT_CHANNEL_ID;
        protected String channelName = MRGSNotificationCenter.DEFAULT_CHANNEL_NAME;
        protected String channelGroupId = MRGSNotificationCenter.DEFAULT_GROUP_ID;
        protected String channelGroupName = MRGSNotificationCenter.DEFAULT_GROUP_NAME;

        protected int badge = 0;
        protected String sound = null;
        protected boolean enableLights = true;
        protected boolean shouldVibrate = true;
        /**
         * -1000 is a sentinel outside the NotificationCompat visibility constants and means leave
         * visibility unset; setVisibility and setPublicVersion both rely on it.
         */
        protected int visibility = -1000;

        /**
         * 0 means no resource: the builder skips the small icon, and the large icon decodes to no
         * bitmap.
         */
        protected int smallIcon = 0;
        protected int largeIcon = 0;

        protected Context context;

        private MRGSNotification(Context context) {
            this.context = context;
        }

        public abstract void show();

        /**
         * A registered listener decides alone and receives a preview plus whether the notification
         * is remote. Without a listener, a notification is shown only while the app is not active.
         * The preview is built only when a listener exists.
         */
        protected final boolean canShowNotification(boolean isRemote) {
            MRGSPushNotificationHandler.OnShouldShowNotificationListener showListener
                    = MRGSNotificationCenter.getInstance().getOnShouldShowListener();
            if (showListener != null) {
                MRGSPushNotification pushNotification = createPushNotificationPreview();
                return showListener.onShouldShowNotification(pushNotification, isRemote);
            }

            return !MRGService.getInstance().isAppActive();
        }

        /**
         * Only the existence of the group id is checked, so an existing group keeps its original
         * name even if channelGroupName differs.
         */
        protected final void createChannelGroupIfNeeded() {
            MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();

            if (!center.isNotificationGroupExists(context, channelGroupId)) {
                center.createNotificationChannelGroup(context,
                        new MRGSNotificationChannelGroup(channelGroupId, channelGroupName));

                MRGSLog.d(TAG + " notification group created: " + channelGroupId);
            } else {
                MRGSLog.d(TAG + " notification group exists: " + channelGroupId);
            }
        }

        /**
         * The channel's group, lights, vibration and sound apply only when the channel is first
         * created. Later notifications with the same channel id but another sound do not change
         * it. The sound is set only when it is non-empty.
         */
        protected final void createChannelIfNeeded() {
            MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();

            if (!center.isNotificationChannelExists(context, channelId)) {
                MRGSNotificationChannel channel =
                        new MRGSNotificationChannel(channelId, channelName);

                channel.setGroup(channelGroupId);
                channel.enableLights(enableLights);
                channel.enableVibration(shouldVibrate);

                if (!MRGSStringUtils.isEmpty(sound)) {
                    channel.setSound(sound);
                }

                center.createNotificationChannel(context, channel);

                MRGSLog.d(TAG + " notification channel created: " + channelId);
            } else {
                MRGSLog.d(TAG + " notification channel exists: " + channelId);
            }
        }

        protected final Notification createNotification() {
            // Uses the notification's own title and message; the group path passes its group texts
            // to createNotificationBuilder instead.
            NotificationCompat.Builder builder = createNotificationBuilder(title, message);
            return builder.build();
        }

        protected final NotificationCompat.Builder createNotificationBuilder(String title,
                                                                            String message) {
            NotificationCompat.Builder builder;

            // The builder's channel id is the same id createChannelIfNeeded ensured, so show must
            // call that before building.
            builder = new NotificationCompat.Builder(context, channelId);
            // BigTextStyle lets the full message show when expanded. Auto-cancel removes the
            // notification when it is tapped.
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon);
            }

            // Decoding a 0 or unknown id returns null, so the large icon is simply left out.
            Bitmap largeNotificationIcon
                    = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (largeNotificationIcon != null) {
                builder.setLargeIcon(largeNotificationIcon);
            }

            if (badge > 0) {
                builder.setNumber(badge);
            }

            int defaults = 0x0;
            if (shouldVibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            setVisibility(builder, visibility);
            if (sound == null || sound.equals("default")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                builder.setSound(Uri.parse(
                        "android.resource://" + context.getPackageName() + "/raw/" + sound
                ));
            }

            builder.setDefaults(defaults);

            // The same RemoteViews is used for the collapsed and the expanded layout.
            RemoteViews customContentView = customContentView();
            if (customContentView != null) {
                builder.setCustomContentView(customContentView);
                builder.setCustomBigContentView(customContentView);
            }

            // Runs last so that the public copy, built from the builder at this point, carries
            // every earlier setting. It runs only for VISIBILITY_PUBLIC.
            setPublicVersion(builder, visibility);

            return builder;
        }

        private void setVisibility(NotificationCompat.Builder builder, int visibility) {
            if (visibility != -1000) {
                builder.setVisibility(visibility);
            }
        }

        private void setPublicVersion(NotificationCompat.Builder builder, int visibility) {
            if (visibility == NotificationCompat.VISIBILITY_PUBLIC) {
                builder.setPublicVersion(builder.build());
            }
        }

        /**
         * Subclass hooks: the tap intent, an optional custom layout (null keeps the standard one),
         * the delegate callback run at the start of show, and the preview passed to the show
         * listener.
         */
        protected abstract PendingIntent contentIntent();
        @Nullable
        protected abstract RemoteViews customContentView();
        protected abstract void callDelegate();
        protected abstract MRGSPushNotification createPushNotificationPreview();
    }
}
