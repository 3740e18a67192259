// Stand-in for the ad-mediation SDK's token keys (the SDK is not served): the names of the
// global signals that go into an ad token.
package com.ironsource.environment.token;

import java.util.Arrays;
import java.util.List;

public final class TokenKeys {
    private TokenKeys() {
    }

    public static List<String> keys() {
        return Arrays.asList("sessionId", "appKey", "userId", "md");
    }
}
