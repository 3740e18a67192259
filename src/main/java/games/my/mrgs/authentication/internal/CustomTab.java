/*
 * Wraps a URL that is parsed once at construction and launches it either plainly or for a result,
 * which comes back to the calling activity's onActivityResult with the given request code.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens a page in the browser's Custom Tab: a VIEW intent carrying the Custom Tabs session extra.
 */
public final class CustomTab {
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private final Uri uri;

    public CustomTab(String url) {
        uri = Uri.parse(url);
    }

    public void openCustomTab(Activity activity) {
        activity.startActivity(createIntent());
    }

    public void openCustomTabForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(createIntent(), requestCode);
    }

    private Intent createIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Bundle extras = new Bundle();
        // A browser treats the intent as a Custom Tab only when the session extra is present. A
        // null binder asks for a tab with no session attached.
        extras.putBinder(EXTRA_SESSION, null);
        intent.putExtras(extras);
        return intent;
    }
}
