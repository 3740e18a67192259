/*
 * Runs the SDK's support screen end to end under Robolectric. Each test starts a fresh SDK process
 * whose HTTP calls reach a LocalBackend, initialises MRGService with user user-1, and then drives
 * the flow from MRGSMyGamesSupportDialog through MyGamesSupportActivity, its WebView clients,
 * SupportFragmentV2 and FileDownloaderActivity. Robolectric records started activities instead of
 * launching them, so each test takes the intent and builds the next activity itself. Background
 * work is waited for with await, and listener or delegate callbacks are gathered into
 * StringBuilders that the tests compare as one string.
 */
package games.my.mrgs.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.LocalBackend;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.SdkRestart;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;
import games.my.mrgs.support.internal.ui.support.v2.FileDownloaderActivity;
import games.my.mrgs.support.internal.ui.support.v2.SupportFragmentV2;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesSupportTest {
    /**
     * Body handed to the backend for every request whose path or query contains oauth/token,
     * installed in setUp before MRGService.init runs.
     */
    private static final String TOKEN = "{\"access_token\":\"t\",\"token_type\":\"bearer\",\"expires_in\":3600,\"access_token_expire\":3600}";

    private LocalBackend backend;
    private Activity game;
    /**
     * Collects what the openSupport listener hears, so tests can await a non-empty value and
     * compare the whole text, such as closed or error: no network (-2).
     */
    private final StringBuilder heard = new StringBuilder();
    /**
     * Returned by the openSupport listener's onError. Left false, the SDK goes on to show its own
     * Connection error alert, as the page error test checks.
     */
    private boolean errorHandled;

    @Before
    public void setUp() throws Exception {
        backend = SdkRestart.newProcess();
        // One LocalBroadcastManager per app, as in a fresh process.
        Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        // Clearing the private static field makes the next getInstance build a manager for this
        // test's application instead of reusing one that holds an earlier test's context and
        // receivers.
        manager.set(null, null);
        backend.answer("oauth/token", 200, TOKEN);
        MRGService.init(RuntimeEnvironment.getApplication(), MRGServiceParams.init("app", "secret", MRGSPlatform.ANDROID));
        MRGSUsers.getInstance().setUserId("user-1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls up to 250 times, 20 ms apart, idling the main looper before each call, and returns the
     * first result that is neither null nor Boolean.FALSE. A Callable giving false, false, true
     * returns true on the third poll, and one giving a String returns it once non-null. After
     * about 5 s of sleeping it fails with timed out.
     */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 250; i++) {
            // Tasks posted to the main looper run only when it is idled, so callbacks from the
            // SDK's background work would otherwise never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Opens support from the dialog as a game would and returns the screen once its page loads.
     */
    private MyGamesSupportActivity openSupport() throws Exception {
        // The login answer carries code c0de, which the first test expects to see as the code
        // query parameter of the page the WebView loads.
        backend.answer("/api/sdk/login", 200, "{\"code\":\"c0de\"}");
        MRGSMyGamesSupportDialog dialog = new MRGSMyGamesSupportDialog(game);
        dialog.setCategory("faq");
        dialog.setListener(new MRGSMyGamesSupportDialog.OnUiListener() {
            @Override
            public void onClosed() {
                heard.append("closed");
            }

            @Override
            public boolean onError(Exception exception) {
                heard.append("error: ").append(exception.getMessage());
                return errorHandled;
            }
        });
        dialog.show();
        // Robolectric does not start the screen itself, so the recorded intent is taken from the
        // host and then used to build the activity with the dialog's extras.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(MyGamesSupportActivity.class.getName(), started.getComponent().getClassName());
        final MyGamesSupportActivity screen = Robolectric.buildActivity(MyGamesSupportActivity.class, started).setup().get();
        // Waits until the WebView has loaded any URL. The first test shows that this URL is the
        // signed-in page, so the wait also covers the login round trip.
        await(() -> shadowOf(web(screen)).getLastLoadedUrl());
        return screen;
    }

    private static WebView web(Activity screen) {
        return screen.findViewById(R.id.web_view);
    }

    private static SupportFragmentV2 fragment(Activity screen) {
        return (SupportFragmentV2) screen.getFragmentManager().findFragmentByTag(SupportFragmentV2.TAG);
    }

    @Test
    public void dialogOpensSupportPageSignedInThroughBackend() throws Exception {
        MyGamesSupportActivity screen = openSupport();

        LocalBackend.Request login = backend.requests("/api/sdk/login").get(0);
        assertTrue(login.body, login.body.contains("\"user_id\":\"user-1\"") && login.body.contains("\"project_id\":\"app\""));
        assertEquals("oprdev=", login.header("Cookie"));
        Uri page = Uri.parse(shadowOf(web(screen)).getLastLoadedUrl());
        assertEquals("/api/auth", page.getPath());
        assertEquals("c0de", page.getQueryParameter("code"));
        assertEquals("/faq", page.getQueryParameter("redirect"));
        assertEquals("Android", page.getQueryParameter("os"));
    }

    @Test
    public void closeLinkClosesTheScreenAndTheListenerHearsIt() throws Exception {
        MyGamesSupportActivity screen = openSupport();

        shadowOf(web(screen)).getWebViewClient().onPageFinished(web(screen), "https://support.example/#/close");
        await(() -> heard.length() > 0);

        assertEquals("closed", heard.toString());
        assertTrue(screen.isFinishing());
        assertTrue(MRGSMyGamesSupport.getInstance().isUserHasInSupport());
    }

    @Test
    public void pageErrorReachesOnErrorAndShowsTheAlertWhenNotHandled() throws Exception {
        MyGamesSupportActivity screen = openSupport();

        // Reports a load error with code -2 and description no network. The listener's message is
        // expected to be the description followed by the code in parentheses.
        shadowOf(web(screen)).getWebViewClient().onReceivedError(web(screen), -2, "no network", "https://support.example/");
        await(() -> heard.length() > 0);

        assertEquals("error: no network (-2)", heard.toString());
        assertTrue(screen.isFinishing());
        // The alert may be shown from a posted task, so getLatestDialog, which is null until a
        // dialog appears, is polled.
        AlertDialog alert = (AlertDialog) await(ShadowAlertDialog::getLatestDialog);
        assertEquals("Connection error", shadowOf(alert).getTitle().toString());
    }

    @Test
    public void failedSignInReportsTheErrorWithoutAlertWhenHandled() throws Exception {
        errorHandled = true;
        MRGSMyGamesSupportDialog dialog = new MRGSMyGamesSupportDialog(game);
        dialog.setListener(new MRGSMyGamesSupportDialog.OnUiListener() {
            @Override
            public void onClosed() {
            }

            @Override
            public boolean onError(Exception exception) {
                heard.append(exception.getMessage());
                return true;
            }
        });
        dialog.show();
        // No answer is handed in for /api/sdk/login, so LocalBackend replies with its 404 default,
        // as long as no answer for that path is left over. That failure reaches onError with code:
        // 404 in its message, and because onError returns true, no alert may appear.
        Robolectric.buildActivity(MyGamesSupportActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        await(() -> heard.length() > 0);

        assertTrue(heard.toString(), heard.toString().contains("code: 404"));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void chosenFileIsHandedBackToThePage() throws Exception {
        MyGamesSupportActivity screen = openSupport();
        // A one-slot array lets the lambda store the result, since locals captured by a lambda
        // must be effectively final.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = value -> chosen[0] = value;

        shadowOf(web(screen)).getWebChromeClient().onShowFileChooser(web(screen), page, null);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // RESULT_OK with a content URI, delivered to the screen, must reach the page's callback as
        // a one-element array.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, chosen[0]);
    }

    @Test
    public void downloadStartAndEndReachThePage() throws Exception {
        MyGamesSupportActivity screen = openSupport();
        // Calls the fragment's download hook directly with the arguments a WebView would pass. The
        // attachment_id 42 that the page later gets is the number after attachments in this URL.
        fragment(screen).onDownloadStart("https://support.example/attachments/42/report.txt", "agent",
                "attachment; filename=report.txt", "text/plain", 10);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(FileDownloaderActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(FileDownloaderActivity.class, started).setup();
        await(() -> shadowOf(web(screen)).getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"start\", \"attachment_id\": 42})",
                shadowOf(web(screen)).getLastLoadedUrl());

        DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download queued by FileDownloaderActivity is the first row of an unfiltered query.
        // Its id links the Robolectric request to the completion broadcast.
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(id));
        assertEquals("https://support.example/attachments/42/report.txt", request.getUri().toString());
        // Because the status is set before the broadcast is sent, any status query made on receipt
        // already sees success.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        await(() -> shadowOf(web(screen)).getLastLoadedUrl().contains("success"));
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"success\", \"attachment_id\": 42})",
                shadowOf(web(screen)).getLastLoadedUrl());
    }

    @Test
    public void profileDeletionReturnsATicketAndItsCancellationSucceedsOrReportsAnUnknownTicket() throws Exception {
        final StringBuilder results = new StringBuilder();
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        support.setDelegate(new MRGSMyGamesSupport.MRGSMyGamesSupportDelegate() {
            @Override
            public void onAccountDeletionRequested(MRGSMyGamesSupportTicket ticket, MRGSError error) {
                // A null error is appended as the text null, so a successful request reads ticket
                // 7 1700600000000null;.
                results.append("ticket ").append(ticket.getId()).append(' ').append(ticket.getCancelUntil()).append(error).append(';');
            }

            @Override
            public void onAccountDeletionCancelled(long ticketId, MRGSError error) {
                results.append("cancel ").append(ticketId).append(' ').append(error == null ? "ok" : error.getErrorCode()).append(';');
            }
        });

        // cancel_to is 1700600000 and getCancelUntil is expected to be 1700600000000, which is the
        // value multiplied by 1000.
        backend.answer("support/deleteProfile", 200, "{\"action\":\"support_deleteProfile\",\"response\":{\"ticket\":"
                + "{\"id\":7,\"mask\":\"u***\",\"dateline\":1700000000,\"cancel_to\":1700600000}}}");
        support.requestAccountDeletion();
        await(() -> results.length() > 0);
        assertEquals("{\"userId\":\"user-1\"}", backend.requests("app/support/deleteProfile").get(0).body);

        backend.answer("support/cancelProfileDeletion", 200, "{\"action\":\"support_cancelProfileDeletion\",\"response\":{\"tickets\":[7]}}");
        support.cancelAccountDeletion(7);
        // Waiting here keeps the first cancel from being answered by the empty list handed in
        // next. LocalBackend.answer replaces any earlier answer for the same match.
        await(() -> results.toString().contains("cancel"));
        backend.answer("support/cancelProfileDeletion", 200, "{\"action\":\"support_cancelProfileDeletion\",\"response\":{\"tickets\":[]}}");
        // Ticket 8 is not in the answered list, so the delegate is expected to get an error with
        // code 1023 instead of ok.
        support.cancelAccountDeletion(8);
        await(() -> results.toString().contains("cancel 8"));

        assertEquals("ticket 7 1700600000000null;cancel 7 ok;cancel 8 1023;", results.toString());
    }
}
