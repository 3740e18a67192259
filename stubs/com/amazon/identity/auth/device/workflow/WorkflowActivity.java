// Stand-in for Login with Amazon's WorkflowActivity (not served): receives the sign-in page's
// redirect to amzn://<package> and hands it to AuthorizationManager.
package com.amazon.identity.auth.device.workflow;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

public final class WorkflowActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            AuthorizationManager.onRedirect(getIntent().getData());
        }
        finish();
    }
}
