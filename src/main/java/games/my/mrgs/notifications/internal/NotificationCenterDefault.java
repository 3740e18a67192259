/*
 * Implements the notification center: it resolves the small and large icon names, schedules local
 * notifications with AlarmManager, keeps their JSON in a list saved to a file, and manages Android
 * notification channels and groups. Construction runs in a fixed order. Icons are resolved first,
 * and a missing small icon aborts construction. Then push messaging starts, the enabled flags are
 * restored from NotificationCenterState, tracker events left from earlier are reported, and stored
 * local notifications are scheduled again. The delegate wrappers and the should-show listener
 * wrapper are supplied by the caller and shared with it. localNotifications is the in-memory copy
 * of the save file, and add and remove synchronize on it.
 */
package games.my.mrgs.notifications.internal;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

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
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

final class NotificationCenterDefault extends MRGSNotificationCenter
{
    /**
     * JSON strings of the local notifications that passed addLocalPush's checks, in insertion
     * order; it mirrors the file at savePath and can hold several entries with the same id,
     * because addLocalPush appends without looking for an existing one.
     */
    private final MRGSList localNotifications = new MRGSList();
    /**
     * Holds the enabled flags and the persisted icon names; its restoreState must run before
     * loadLocalPush, because addLocalPush checks the local flag.
     */
    private final NotificationCenterState state = new NotificationCenterState();
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate;
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate;
    private final OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper;
    /**
     * Filled lazily by initPath on first use and kept for the lifetime of the object.
     */
    private String savePath = null;
    private String pushIcon;
    private String pushLargeIcon;

    NotificationCenterDefault(
            MRGServiceParams options,
            MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate,
            MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate,
            OnShouldShowNotificationListenerWrapper listenerWrapper) throws IllegalStateException
    {
        this.singleDelegate = singleDelegate;
        this.groupDelegate = groupDelegate;
        this.shouldShowListenerWrapper = listenerWrapper;

        // Fails only when no small icon can be resolved; NotificationCenterImpl catches the
        // exception and reports initialization as failed.
        if(!updateOptions(options)) {
            throw new IllegalStateException("Couldn't update NotificationCenter");
        }

        MRGSPushMessaging.init(options.getPlatform());
        MRGSPushMessaging.getInstance().initialize(MRGService.getAppContext());

        // Must come before loadLocalPush: rescheduling goes through addLocalPush, which drops
        // entries while the local flag reads disabled, so the saved flag has to be loaded first.
        state.restoreState();
        initPush();
        loadLocalPush(MRGService.getAppContext());

        MRGSIntegrationCheck.getInstance().pushNotificationsInitialized();
    }

    private void loadLocalPush(Context context)
    {
        MRGSLog.d("MRGSNotification loadLocalPush");
        initPath(context);

        // A null result from open leaves the in-memory list empty.
        MRGSList list = MRGSList.open(savePath);
        // Cleared before refilling because addLocalPush appends and saves; without this a reload
        // would duplicate every entry in memory and in the file.
        localNotifications.clear();

        if (list != null) {
            for (Object obj : list) {
                if (obj != null) {
                    // Each stored entry goes through addLocalPush again. That re-registers its
                    // alarm if its time is still ahead and appends it back to the list and the
                    // file. Entries rejected by addLocalPush's early checks are not put back in
                    // memory.
                    addLocalPush(MRGSPushNotification.create(obj.toString()));
                }
            }
        }
        MRGSLog.d("MRGSNotification loadLocalPush = " + localNotifications);
    }

    private void initPath(Context context)
    {
        if (savePath == null) {
            // No separator is inserted, so the file name is appended directly to whatever path
            // getWritableAppPath returns.
            savePath = MRGSFileManager.getWritableAppPath(context) + "localPush.buf";
        }
    }

    private void initPush()
    {
        // Pending and clicked ids left by the tracker are read, removed and then tracked, so each
        // stored entry is used up by this start.
        if (NotificationTracker.hasPendingNotification()) {
            long regId = NotificationTracker.getPendingNotification();
            NotificationTracker.removePendingNotification();
            NotificationTracker.trackPending(regId);
        }

        if (NotificationTracker.hasClickedNotification()) {
            long regId = NotificationTracker.getClickedNotification();
            NotificationTracker.removeClickedNotificationAction();
            NotificationTracker.trackClick(regId);
        }

        NotificationHandler.runService();
    }

    private boolean updateOptions(MRGServiceParams params)
    {
        // The small icon is resolved first because an empty large icon falls back to it just
        // below.
        this.pushIcon = obtainSmallIcon(params.getPushIcon());
        this.pushLargeIcon = obtainLargeIcon(params.getPushIconLarge());

        if (MRGSStringUtils.isEmpty(pushLargeIcon)) {
            pushLargeIcon = pushIcon;
        }

        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems("MRGSNotification", "could not create push notification icon");
            MRGSLog.error("MRGSNotification could not create push notification icon");
        }

        // Only a null small icon counts as failure; a missing large icon is covered by the
        // fallback above.
        return pushIcon != null;
    }


    /**
     * Resolution order: manifest meta-data, then the icon passed in options, then the name
     * persisted by an earlier call, then the resource entry name of the application icon. The
     * options icon is persisted only when the manifest supplies nothing. Example: with no
     * meta-data and options icon "ic_push", "ic_push" is stored and returned; with no meta-data
     * and an empty options icon, the stored name is returned if there is one.
     */
    private String obtainSmallIcon(String icon)
    {
        Context context = MRGService.getAppContext();

        String customIcon = null;
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            customIcon = appinfo.metaData.getString("games.my.mrgs.notifications.small_notification_icon");
        } catch (Throwable e) {
            MRGSLog.d("MRGSNotification could not take small icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(customIcon)) {
            if (MRGSStringUtils.isNotEmpty(icon)) {
                state.setSmallIcon(icon);
            }
        } else {
            icon = customIcon;
        }

        if (MRGSStringUtils.isEmpty(icon)) {
            icon = state.getSmallIcon();
        }

        if (MRGSStringUtils.isEmpty(icon)) {
            // Last resort: the entry name of the application icon resource, which is the resource
            // name without package or type.
            int id = context.getApplicationInfo().icon;
            icon = context.getResources().getResourceEntryName(id);
        }

        return icon;
    }


    /**
     * Uses the same order as obtainSmallIcon but has no application-icon step, so it can return
     * null or empty; updateOptions then substitutes the small icon.
     */
    private String obtainLargeIcon(String icon)
    {
        Context context = MRGService.getAppContext();

        String customIcon = null;
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            customIcon = appinfo.metaData.getString("games.my.mrgs.notifications.large_notification_icon");
        } catch (Throwable e) {
            MRGSLog.d("MRGSNotification could not take large icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(customIcon)) {
            if (MRGSStringUtils.isNotEmpty(icon)) {
                state.setLargeIcon(icon);
            }
        } else {
            icon = customIcon;
        }

        if (MRGSStringUtils.isEmpty(icon)) {
            icon = state.getLargeIcon();
        }

        return icon;
    }


    /**
     * addLocalPush refuses to schedule anything while either icon name is null.
     */
    private boolean isInitialized()
    {
        return getPushIcon() != null && getPushLargeIcon() != null;
    }


    @Override
    public String getPushIcon()
    {
        return pushIcon;
    }


    @Override
    public String getPushLargeIcon()
    {
        return pushLargeIcon;
    }


    /**
     * Returns the shared wrapper object, not the delegate that was passed to setLocalDelegate.
     */
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate()
    {
        return singleDelegate;
    }


    @Override
    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate)
    {
        // Stores the delegate inside the wrapper that NotificationCenterImpl also holds, so both
        // objects see the change.
        singleDelegate.setDelegate(delegate);
    }


    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate()
    {
        return groupDelegate;
    }


    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate)
    {
        groupDelegate.setDelegate(delegate);
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate()
    {
        // The remote delegate is held statically by MRGSPushNotificationHandler, not by this
        // object.
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate)
    {
        // A null delegate is ignored, so the previously registered remote delegate stays in place.
        if (delegate != null) {
            MRGSLog.d("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }


    @Override
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener()
    {
        return shouldShowListenerWrapper.getBase();
    }


    @Override
    public void setOnShouldShowListener(MRGSPushNotificationHandler.OnShouldShowNotificationListener listener)
    {
        shouldShowListenerWrapper.setBase(listener);
    }

    @Override
    public void addLocalPush(MRGSPushNotification notification)
    {
        // These early returns happen before the save below, so a rejected notification is neither
        // scheduled nor stored.
        if (!isInitialized()) {
            MRGSLog.d("MRGSNotification#addLocalPush failed, because MRGSNotification is not initialized.");
            return;
        }

        if (!isNotificationsEnabled(NOTIFICATIONS_TYPE_LOCAL)) {
            MRGSLog.d("MRGSNotification#addLocalPush skipped, because local notifications are disabled.");
            return;
        }

        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.error("MRGSNotification#addLocalPush failed, because context is null.");
            return;
        }

        initPath(context);

        // The date's getTime value is treated as seconds and scaled to milliseconds; for example,
        // 90 becomes 90000. Both the comparison with currentTimeMillis and the alarm time use this
        // value.
        long dateMilli = notification.getDate().getTime() * 1000L;
        // Only a time strictly in the future gets an alarm; a past or equal time is still stored
        // below.
        if(dateMilli > System.currentTimeMillis()) {
            MRGSLog.d("MRGSNotification#addLocalPush success");
            Intent intent = NotificationUtils.newLocalNotificationIntent(context, notification);

            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
            // FLAG_IMMUTABLE is added only from API 23, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // The notification id is the request code. A second notification with the same id
            // therefore yields an equal PendingIntent, and AlarmManager.set replaces the earlier
            // alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.getId(), intent, flags);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateMilli, pendingIntent);
        } else {
            MRGSLog.d("MRGSNotification#addLocalPush skipped, because notification time is less than device time.");
        }

        // Save to local storage
        synchronized (localNotifications) {
            // The entry is appended and saved even when no alarm was set, and any older entry with
            // the same id is kept. The lock serializes this with removeLocalPush.
            localNotifications.add(notification.getJson());
            localNotifications.save(savePath);
        }
    }

    @Override
    public void removeLocalPush(int id)
    {
        // The whole scan runs under the list lock, so a concurrent add cannot shift indices during
        // the loop.
        synchronized (localNotifications) {
            Context context = MRGService.getAppContext();
            initPath(context);

            // Every entry with the given id is removed, not just the first; i advances only when
            // nothing was removed at that index.
            int i = 0;
            while (i < localNotifications.size()) {
                try {
                    MRGSPushNotification item = MRGSPushNotification.create(localNotifications.get(i).toString());
                    if (item != null && item.getId() == id) {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        // PendingIntent lookup compares the request code and Intent.filterEquals,
                        // which ignores extras, so this intent carries only the receiver class.
                        Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            flags |= PendingIntent.FLAG_IMMUTABLE;
                        }
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags);
                        alarmManager.cancel(pendingIntent);
                        localNotifications.remove(i);
                        // Saved after each removal, so the file matches the list even if a later
                        // entry throws.
                        localNotifications.save(savePath);
                        MRGSLog.d("MRGSNotification Local Notification Manager removed notification by id " + id);
                        // the next item has shifted into index i
                        continue;
                    }
                } catch (Throwable e) {
                    // An entry that fails to parse or cancel is logged and skipped, and i still
                    // advances.
                    Log.e("MRGService", e.getMessage(), e);
                }
                i++;
            }
        }
    }

    /**
     * Parses every entry and keeps the last match, so with duplicate ids the most recently added
     * one wins; returns null when nothing matches.
     */
    @Override
    public MRGSPushNotification getLocalPush(int id)
    {
        MRGSPushNotification notification = null;
        for (int i = 0; i < localNotifications.size(); i++) {
            MRGSPushNotification pn = MRGSPushNotification.create(localNotifications.get(i).toString());
            if (pn.getId() == id) {
                notification = pn;
            }
        }

        return notification;
    }

    @Override
    public MRGSList getAllLocalPushes()
    {
        // A new list of freshly parsed notifications with null entries skipped; changing it does
        // not touch localNotifications.
        MRGSList notificationList = new MRGSList();
        for (int i = 0; i < localNotifications.size(); ++i) {
            Object json = localNotifications.get(i);
            if (json != null) {
                notificationList.add(MRGSPushNotification.create(json.toString()));
            }
        }

        return notificationList;
    }

    @Override
    public void enableNotifications(int type)
    {
        MRGSLog.d("MRGSNotification enableNotifications with type: " + type);

        // The change is persisted at once by NotificationCenterState; alarms that are already
        // scheduled are left as they are.
        state.enableNotifications(type);
    }

    @Override
    public void disableNotifications(int type)
    {
        MRGSLog.d("MRGSNotification disableNotifications with type: " + type);

        state.disableNotifications(type);
    }

    @Override
    public boolean isNotificationsEnabled(int type)
    {
        return state.isNotificationsEnabled(type);
    }

    @Override
    public boolean areNotificationsEnabled(Context context)
    {
        // Reports the app's system-level notification setting, independent of the local and remote
        // flags kept in state.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    @Override
    public void createNotificationChannel(Context context, MRGSNotificationChannel notificationChannel)
    {
        MRGSLog.function();

        // Channels exist only from API 26; on older versions this method does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // create a notification channel with name, id, importance
            final int importance = notificationChannel.getImportance();
            NotificationChannel pushChannel = new NotificationChannel(notificationChannel.getId(), notificationChannel.getName(), importance);
            if (!MRGSStringUtils.isEmpty(notificationChannel.getDescription())) {
                pushChannel.setDescription(notificationChannel.getDescription());
            }
            pushChannel.enableLights(notificationChannel.shouldShowLights());
            // The light color is always blue; only whether lights are enabled comes from the
            // channel.
            pushChannel.setLightColor(Color.BLUE);
            pushChannel.enableVibration(notificationChannel.shouldVibrate());
            pushChannel.setGroup(notificationChannel.getGroup());

            if(!MRGSStringUtils.isEmpty(notificationChannel.getSound())) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                pushChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notificationChannel.getSound()), attributes);
            }

            MRGSLog.vp("MRGSNotification createNotificationChannel: " + notificationChannel.toString());
            NotificationManagerCompat.from(context).createNotificationChannel(pushChannel);
        }
    }

    @Override
    public void createNotificationChannelGroup(Context context, MRGSNotificationChannelGroup notificationChannelGroup)
    {
        MRGSLog.function();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create a notification channel group with name, id
            NotificationChannelGroup channelGroup = new NotificationChannelGroup(notificationChannelGroup.getId(), notificationChannelGroup.getName());
            MRGSLog.vp("MRGSNotification createNotificationChannelsGroup: " + notificationChannelGroup.toString());

            NotificationManagerCompat.from(context).createNotificationChannelGroup(channelGroup);
        }
    }

    @Override
    public boolean isNotificationChannelExists(Context context, String channelId)
    {
        // Linear search over the converted channel list; below API 26 that list is empty, so the
        // result is false.
        List<MRGSNotificationChannel> channels = getNotificationChannels(context);
        for (MRGSNotificationChannel channel : channels) {
            if (channel.getId().equals(channelId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isNotificationGroupExists(Context context, String groupId)
    {
        // Same search over groups, also false below API 26.
        List<MRGSNotificationChannelGroup> groups = getNotificationChannelGroups(context);
        for (MRGSNotificationChannelGroup group : groups) {
            if (group.getId().equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<MRGSNotificationChannel> getNotificationChannels(Context context)
    {
        MRGSLog.function();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = NotificationManagerCompat.from(context).getNotificationChannels();
            List<MRGSNotificationChannel> result = new ArrayList<>(channels.size());
            for (NotificationChannel channel : channels) {
                String id = channel.getId();
                // A null channel name becomes an empty string, and a null sound does too, just
                // below.
                String name = channel.getName() != null ? channel.getName().toString() : "";
                int importance = channel.getImportance();

                MRGSNotificationChannel nc = new MRGSNotificationChannel(id, name, importance);
                nc.setDescription(channel.getDescription());
                nc.setGroup(channel.getGroup());
                nc.enableVibration(channel.shouldVibrate());
                nc.enableLights(channel.shouldShowLights());
                if(channel.getSound() != null) {
                    nc.setSound(channel.getSound().toString());
                } else {
                    nc.setSound("");
                }

                result.add(nc);
            }
            return result;
        }

        // Below API 26 an empty list is returned, not null.
        return new ArrayList<>();
    }

    @Override
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(Context context)
    {
        MRGSLog.function();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannelGroup> channels = NotificationManagerCompat.from(context).getNotificationChannelGroups();
            List<MRGSNotificationChannelGroup> result = new ArrayList<>(channels.size());
            for (NotificationChannelGroup channel : channels) {
                String id = channel.getId();
                String name = channel.getName() != null ? channel.getName().toString() : "";
                result.add(new MRGSNotificationChannelGroup(id, name));
            }
            return result;
        }

        return new ArrayList<>();
    }

    @Override
    public void deleteNotificationChannel(Context context, String channelId)
    {
        MRGSLog.function();
        // Unlike creation, there is no API-level check here; the call goes straight to
        // NotificationManagerCompat.
        NotificationManagerCompat.from(context).deleteNotificationChannel(channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(Context context, String groupId)
    {
        MRGSLog.function();
        NotificationManagerCompat.from(context).deleteNotificationChannelGroup(groupId);
    }
}
