/*
 * Builds a fresh list of network-and-token maps on every call from the four sign-in singletons, so
 * the list shows who is signed in at that moment.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands other modules (loaded by name) one {network, token} entry per signed-in provider.
 */
final class CredentialsProvider implements Provider<List<MRGSMap>> {

    CredentialsProvider() {
    }

    @Override
    public List<MRGSMap> get() {
        List<MRGSMap> result = new ArrayList<>();
        // This array fixes the list order: Amazon, Facebook, Google Games, then MyGames. A
        // provider that is not signed in adds nothing, so with no sign-ins the list is empty.
        MRGSAuthentication[] providers = {MRGSAmazon.getInstance(), MRGSFacebook.getInstance(),
                MRGSGoogleGames.getInstance(), MRGSMyGames.getInstance()};
        for (MRGSAuthentication provider : providers) {
            // isLoggedIn is checked first, so getAuthInfo is asked only of signed-in providers. A
            // signed-in provider that still returns null auth info is skipped as well.
            MRGSAuthInfo info = provider.isLoggedIn() ? provider.getAuthInfo() : null;
            if (info != null) {
                MRGSMap entry = new MRGSMap("network", provider.getSocialId());
                entry.put("token", info.accessToken());
                result.add(entry);
            }
        }
        return result;
    }
}
