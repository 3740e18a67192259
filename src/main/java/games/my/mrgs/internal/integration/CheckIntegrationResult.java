/*
 * Turns the server's integration check reply map into fixed fields read through getters. Numeric
 * flags count as set when nonzero; a missing flag defaults to 0 and so to false, and missing
 * payments settings become an empty string. The client id flag accepts either a Boolean or an
 * Integer, and any other type or absence gives false. The reply map itself is kept as
 * originalResponse.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public final class CheckIntegrationResult
{
    private final boolean isInvalidPlatform;
    private final boolean isEmptyPaymentsSecret;
    private final boolean isEmptyNotificationsCertificate;
    private final String invalidPaymentsSettings;
    private final boolean isInvalidMyGamesClientId;
    private final MRGSMap originalResponse;

    CheckIntegrationResult(MRGSMap response)
    {
        isInvalidPlatform = response.get("ivalid_platform", 0) != 0;
        isEmptyPaymentsSecret = response.get("empty_payments_secret", 0) != 0;
        isEmptyNotificationsCertificate = response.get("empty_notifications_certificate", 0) != 0;
        invalidPaymentsSettings = response.get("invalid_payments_settings", "");

        // Read as a plain object first so its type can decide how to interpret it.
        Object tmp = response.get("invalid_mygames_client_id", null);
        if (tmp instanceof Boolean)
        {
            isInvalidMyGamesClientId = (boolean) tmp;
        }
        else if (tmp instanceof Integer)
        {
            // Re-read as a number, so for example 2 gives true and 0 gives false.
            isInvalidMyGamesClientId = (response.get("invalid_mygames_client_id", 0) != 0);
        }
        else
        {
            isInvalidMyGamesClientId = false;
        }

        originalResponse = response;
    }

    @NonNull
    public static CheckIntegrationResult fromMap(@NonNull MRGSMap response)
    {
        return new CheckIntegrationResult(response);
    }

    public boolean isInvalidPlatform()
    {
        return isInvalidPlatform;
    }

    public boolean isEmptyPaymentsSecret()
    {
        return isEmptyPaymentsSecret;
    }

    public boolean isEmptyNotificationsCertificate()
    {
        return isEmptyNotificationsCertificate;
    }

    public boolean isInvalidMyGamesClientId()
    {
        return isInvalidMyGamesClientId;
    }

    public String getInvalidPaymentsSettings()
    {
        return invalidPaymentsSettings;
    }
}
