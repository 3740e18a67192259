/*
 * Drives the notifications module through Robolectric's alarm manager, notification manager,
 * services and activities. Local pushes are stored and armed as alarms, fired by sending the
 * alarms' PendingIntents, shown, and tapped through the click handler activity. Remote pushes
 * arrive as FCM or HMS service intents, are shown, and are reported to the backend. setUp restarts
 * the SDK for every test. start() initialises it and sets one delegate as both the local and the
 * remote delegate, so calls records every callback in order.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.LocalBackend;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.huawei.hms.push.HmsMessageService;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.SdkRestart;
import games.my.mrgs.notifications.internal.MRGSFCMIntentService;
import games.my.mrgs.notifications.internal.MRGSGNotificationClickHandlerActivity;
import games.my.mrgs.notifications.internal.MRGSHuaweiPushMessageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private LocalBackend backend;
    private MRGSNotificationCenter center;
    /**
     * Each delegate callback appends one line here, and tests compare the whole list to check both
     * the content and the order.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * One delegate serves both local and remote pushes. isRemote is not recorded, so the lines
     * look the same for both kinds.
     */
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate =
            new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
                @Override
                public void clickOnNotification(int id, String title, String msg, MRGSMap payload, boolean isRemote) {
                    // The payload is recorded as JSON, for example {"level":3} for the payload
                    // that schedule sets.
                    calls.add("click " + id + " " + title + " " + msg + " " + payload.asJsonString());
                }

                @Override
                public void receivedNotification(int id, String title, String msg, MRGSMap payload, boolean isRemote) {
                    calls.add("received " + id);
                }
            };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = SdkRestart.newProcess();
    }

    private void start() {
        MRGService.init(app, MRGServiceParams.init("app1", "secret1", MRGSPlatform.ANDROID));
        // The center is fetched after init and the delegates are set on it; setUp's restart makes
        // the previous test's delegates irrelevant.
        center = MRGSNotificationCenter.getInstance();
        center.setLocalDelegate(delegate);
        center.setRemoteDelegate(delegate);
    }

    private ShadowAlarmManager alarms() {
        // Robolectric's shadow alarm manager records alarms without firing them. fireAll sends
        // them by hand.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Idling the main looper runs the work that the PendingIntent queued, so the notification
     * exists when the caller asserts.
     */
    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MRGSPushNotification schedule(int id, String message, int group) {
        // The trigger time is one minute ahead, so the alarm lies in the future. The first test
        // checks it to within five seconds.
        MRGSPushNotification push = MRGSPushNotification.create(message, id, new Date(System.currentTimeMillis() + 60_000));
        push.setTitle("iFly");
        push.setChannelId("fuel");
        push.setChannelName("Fuel");
        // Tests pass group 0 for a single notification and 77 for a grouped one. "Hangar" is the
        // title later seen on the group summary.
        push.setGroup(group, "Hangar", "News");
        // The payload {"level":3} shows up in the click callback and, after a restart, in the
        // stored push.
        push.setDeveloperPayload(new MRGSMap("level", 3));
        center.addLocalPush(push);
        return push;
    }

    private void fireAll() throws Exception {
        // Every alarm still held by the shadow is fired, in the order the shadow lists them.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            send(alarm.operation);
        }
    }

    private void tap(Notification n) {
        // A tap is imitated by starting the click handler activity with the intent saved in the
        // notification's content intent, then pausing and stopping it as a real tap would.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, intent).setup().pause().stop();
    }

    @Test
    public void scheduledLocalNotificationIsShownWhenItsAlarmFires() throws Exception {
        start();
        schedule(7, "Fuel is full", 0);
        schedule(8, "Other", 0);
        assertEquals(2, center.getAllLocalPushes().size());

        // Removing push 8 must drop both its stored copy and its alarm, which leaves one alarm.
        center.removeLocalPush(8);
        assertNull(center.getLocalPush(8));
        assertEquals("Fuel is full", center.getLocalPush(7).getMessage());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // For example, if the alarm were armed two seconds after schedule ran, the difference
        // would be about 2000 ms, which is under the 5000 ms allowed.
        assertTrue(Math.abs(System.currentTimeMillis() + 60_000 - scheduled.get(0).getTriggerAtMs()) < 5_000);

        fireAll();
        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("iFly", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fuel is full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("fuel", shown.getChannelId());
        // The small icon must be the app's drawable named mrgs_notification_icon, looked up by
        // name in the application's package.
        assertEquals(app.getResources().getIdentifier("mrgs_notification_icon", "drawable", app.getPackageName()),
                shown.getSmallIcon().getResId());
        assertEquals(1, shadowOf(notifications()).size());
        // A push that has been shown is removed from the stored local pushes.
        assertTrue(center.getAllLocalPushes().isEmpty());
    }

    @Test
    public void storedLocalNotificationIsArmedAgainInTheNextProcess() {
        start();
        schedule(9, "Come back", 0);
        // getNextScheduledAlarm removes the alarm from the shadow, so the single alarm counted
        // after the restart can only be the re-armed one.
        alarms().getNextScheduledAlarm();

        // The restart wipes the SDK state but not the application's storage, so push 9 must be
        // read back with its title, channel and payload.
        SdkRestart.newProcess();
        start();
        MRGSPushNotification stored = center.getLocalPush(9);
        assertEquals("iFly", stored.getTitle());
        assertEquals("fuel", stored.getChannelId());
        assertEquals(3, stored.getDeveloperPayload().get("level"));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void localNotificationsTurnedOffAreNotShown() throws Exception {
        start();
        schedule(10, "Fuel is full", 0);
        // The local push scheduled before notifications were turned off stays stored, but is still
        // not shown when its alarm fires.
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL);
        schedule(11, "Not kept", 0);

        // A push added while local notifications are off is not stored.
        assertNull(center.getLocalPush(11));
        fireAll();
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE));
        // ALL counts as enabled only when both types are, so turning off local alone makes it
        // false.
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL));
    }

    @Test
    public void tapOnLocalNotificationOpensTheAppAndReachesTheLocalDelegate() throws Exception {
        start();
        schedule(12, "Fuel is full", 0);
        fireAll();

        tap(shadowOf(notifications()).getNotification(12));
        // The tap first opens the app's start activity and then tells the delegate.
        assertEquals("com.my.ifly.StartActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // "received" is recorded when the notification is shown and "click" when it is tapped,
        // with the title, the message and the payload.
        assertEquals(List.of("received 12", "click 12 iFly Fuel is full {\"level\":3}"), calls);
    }

    @Test
    public void groupShowsOneSummaryAndASwipeClearsIt() throws Exception {
        start();
        List<String> groupClicks = new ArrayList<>();
        // The group delegate gets the group id and the ids of the pushes in that group, recorded
        // as for example "77 [22]".
        center.setLocalGroupDelegate((group, ids, payloads, isRemote) -> groupClicks.add(group + " " + ids));
        schedule(20, "First", 77);
        schedule(21, "Second", 77);
        fireAll();

        Notification summary = shadowOf(notifications()).getNotification(20);
        assertEquals("Hangar", summary.extras.getString(Notification.EXTRA_TITLE));
        // The summary lists the messages newest first, so "Second" comes before "First".
        assertArrayEquals(new CharSequence[]{"Second", "First"}, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // The group appears as a single notification, kept under the first push's id 20.
        assertEquals(1, shadowOf(notifications()).size());

        // Sending the delete intent imitates a swipe. The group is emptied, so the next push to
        // group 77 starts a summary holding only "Third".
        send(summary.deleteIntent);
        schedule(22, "Third", 77);
        fireAll();
        Notification next = shadowOf(notifications()).getNotification(22);
        assertArrayEquals(new CharSequence[]{"Third"}, next.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        tap(next);
        // A tap on the summary reaches the group delegate with only the id it now holds.
        assertEquals(List.of("77 [22]"), groupClicks);
    }

    @Test
    public void channelsAndGroupsAreCreatedAndDeleted() {
        start();
        center.createNotificationChannelGroup(app, new MRGSNotificationChannelGroup("races", "Races"));
        MRGSNotificationChannel channel = new MRGSNotificationChannel("cups", "Cups", NotificationManager.IMPORTANCE_HIGH);
        channel.setGroup("races");
        channel.setDescription("Cup results");
        center.createNotificationChannel(app, channel);

        assertTrue(center.isNotificationGroupExists(app, "races"));
        // Index 0 is taken because "cups" is the only channel created in this test.
        MRGSNotificationChannel stored = center.getNotificationChannels(app).get(0);
        assertEquals("Cups", stored.getName());
        assertEquals("races", stored.getGroup());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, stored.getImportance());

        center.deleteNotificationChannel(app, "cups");
        center.deleteNotificationChannelGroup(app, "races");
        // Channels and groups are checked for through the center, which reports both as gone after
        // the deletes.
        assertFalse(center.isNotificationChannelExists(app, "cups"));
        assertFalse(center.isNotificationGroupExists(app, "races"));
    }

    @Test
    public void pushTokenIsRegisteredWithTheBackend() throws Exception {
        start();
        // The activity is started before the token intent is delivered. The Huawei test keeps the
        // same order.
        Robolectric.buildActivity(Activity.class).setup();
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-1");
        // The token arrives the way FCM delivers it: a NEW_TOKEN intent with a "token" extra,
        // started on the service.
        Robolectric.buildService(MRGSFCMIntentService.class, newToken).create().startCommand(0, 1);

        LocalBackend.Request request = backend.await("action=deviceToken", 1, 10_000).get(0);
        assertEquals("fcm-token-1", request.fields().get("deviceToken"));
        // The handler keeps the token as well as registering it with the backend.
        assertEquals("fcm-token-1", MRGSPushNotificationHandler.getToken());
    }

    private void receivePush(String aps, String ref) {
        // aps holds the visible fields (title, alert, channelid). ref becomes both the
        // notification id and the pushArtikulId reported to the backend. params becomes the
        // payload.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("aps", aps).putExtra("ref", ref).putExtra("params", "{\"room\":\"a\"}");
        Robolectric.buildService(MRGSFCMIntentService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void pushIsShownReportedAndItsTapReachesTheRemoteDelegate() throws Exception {
        start();
        receivePush("{\"title\":\"Race\",\"alert\":\"Join now\",\"channelid\":\"races\"}", "4242");

        Notification shown = shadowOf(notifications()).getNotification(4242);
        assertEquals("Join now", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("races", shown.getChannelId());
        // Delivery is reported with the push's ref as pushArtikulId.
        assertEquals("4242", backend.await("action=PushNotificationDidDelivered", 1, 10_000).get(0).fields().get("pushArtikulId"));

        tap(shown);
        assertEquals("4242", backend.await("action=clickPushNotification", 1, 10_000).get(0).fields().get("pushArtikulId"));
        // The remote payload reaching the delegate is the params extra, {"room":"a"}.
        assertEquals(List.of("received 4242", "click 4242 Race Join now {\"room\":\"a\"}"), calls);
    }

    @Test
    public void pushNamingAnIconTheAppLacksKeepsTheDefaultIcon() {
        start();
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("aps", "{\"alert\":\"Join now\"}")
                .putExtra("ref", "4243").putExtra("params", "{\"icon\":\"no_such_icon\"}");
        Robolectric.buildService(MRGSFCMIntentService.class, message).create().startCommand(0, 1);

        // Even with an icon name the app does not have, the notification still gets a small icon.
        assertNotNull(shadowOf(notifications()).getNotification(4243).getSmallIcon());
    }

    @Test
    public void huaweiPushIsShownAndItsTokenRegistered() throws Exception {
        start();
        Intent event = new Intent(HmsMessageService.ACTION_MESSAGING_EVENT);
        // The push is built from a copy of the event intent, so event stays free of these extras
        // for the token delivery below.
        Intent push = new Intent(event).putExtra("aps", "{\"alert\":\"Join now\"}").putExtra("ref", "77");
        Robolectric.buildService(MRGSHuaweiPushMessageService.class, push).create().startCommand(0, 1);
        assertEquals("Join now", shadowOf(notifications()).getNotification(77).extras.getString(Notification.EXTRA_TEXT));

        Robolectric.buildActivity(Activity.class).setup();
        // putExtra returns the same event intent, which now carries only the token.
        Robolectric.buildService(MRGSHuaweiPushMessageService.class, event.putExtra("token", "hms-token-1")).create().startCommand(0, 1);
        assertEquals("hms-token-1", backend.await("action=deviceToken", 1, 10_000).get(0).fields().get("deviceToken"));
    }

    @Test
    public void pushesWithoutApsOrTurnedOffAreNeitherShownNorReported() throws Exception {
        start();
        // A push without aps is the first case. The second is a push arriving after remote
        // notifications are turned off.
        receivePush(null, "1");
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE);
        receivePush("{\"alert\":\"Off\"}", "2");

        assertEquals(0, shadowOf(notifications()).size());
        // An absent report can't be awaited, so a short pause gives any background send time to
        // show up before the backend is checked.
        Thread.sleep(300);
        assertTrue(backend.requests("PushNotificationDidDelivered").isEmpty());
    }
}
