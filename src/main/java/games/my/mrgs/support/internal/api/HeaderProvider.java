/*
 * Supplies HTTP headers for support requests: a Cookie that carries the support branch of the
 * current MRGSMyGamesSupport instance, and a fixed User-Agent.
 */
package games.my.mrgs.support.internal.api;

import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.internal.functions.Provider;

import java.util.HashMap;
import java.util.Map;

public class HeaderProvider implements Provider<Map<String, String>> {
    @Override
    public Map<String, String> get() {
        final String cookie;
        final MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        // If the support singleton does not exist yet, the cookie is sent with an empty value
        // rather than being left out.
        if (support != null) {
            cookie = "oprdev=" + support.getSupportBranch();
        } else {
            cookie = "oprdev=";
        }

        // A new map is built on each call, so a caller may change the returned headers without
        // affecting later calls.
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        headers.put("User-Agent", "MRGSHTTPRequest");
        return headers;
    }
}
