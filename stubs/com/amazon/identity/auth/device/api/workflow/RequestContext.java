// Stand-in for Login with Amazon's RequestContext (not served): holds the app context and the
// listener that authorization results go to.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public final class RequestContext {
    private final Context context;
    private AuthorizeListener listener;

    private RequestContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public AuthorizeListener getListener() {
        return listener;
    }
}
