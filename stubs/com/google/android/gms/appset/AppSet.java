// Stand-in for Play services' App Set API (not served): hands out the App Set id client.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context);
    }
}
