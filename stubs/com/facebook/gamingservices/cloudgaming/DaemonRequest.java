// Stand-in for the Facebook gaming services' DaemonRequest (not served): only its callback type,
// through which InAppPurchaseLibrary answers.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public class DaemonRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private DaemonRequest() {
    }
}
