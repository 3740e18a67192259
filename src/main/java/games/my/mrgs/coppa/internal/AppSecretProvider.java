/*
 * Reads the secret from CoppaIml on every get, so a value set later is still picked up.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.utils.optional.Provider;

final class AppSecretProvider implements Provider<String> {
    private final CoppaIml coppa;

    AppSecretProvider(CoppaIml coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        return coppa.getAppSecret();
    }
}
