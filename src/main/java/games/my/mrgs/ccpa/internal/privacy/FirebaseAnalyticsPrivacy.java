/*
 * Fetches the analytics instance by reflection with the application context, then sets the user
 * property allow_personalized_ads to the text "true" or "false".
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import android.content.Context;

class FirebaseAnalyticsPrivacy extends BasePrivacy {
    FirebaseAnalyticsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.google.firebase.analytics.FirebaseAnalytics");
    }

    @Override
    void setSale(boolean allowed) {
        Object analytics = call("com.google.firebase.analytics.FirebaseAnalytics", "getInstance", new Class<?>[]{Context.class}, context);
        // A failed lookup returns null, and then the property is not set.
        if (analytics != null) {
            call(analytics, "setUserProperty", new Class<?>[]{String.class, String.class}, "allow_personalized_ads", String.valueOf(allowed));
        }
    }
}
