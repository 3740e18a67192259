/*
 * Builds the server request for the checkIntegration action: the action goes into the query
 * parameters, and the platform plus the bank and notification usage flags go into the post body.
 * Callers can attach further post fields through addPostParam.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSRequest;

public final class CheckIntegrationRequest extends MRGSRequest
{
    private CheckIntegrationRequest(String platform, boolean isUsingMrgsBank, boolean isUsingMrgsNotifications)
    {
        mGet.put("action", "checkIntegration");

        // Flags are sent as numbers, true as 1 and false as 0.
        mPost.put("is_using_mrgs_bank", isUsingMrgsBank ? 1 : 0);
        mPost.put("is_using_mrgs_notifications", isUsingMrgsNotifications ? 1 : 0);
        mPost.put("platform", platform);
    }

	public static CheckIntegrationRequest createRequest(String platform, boolean isUsingMrgsBank, boolean isUsingMrgsNotifications)
    {
        return new CheckIntegrationRequest(platform, isUsingMrgsBank, isUsingMrgsNotifications);
    }

    public void addPostParam(@NonNull String key, @NonNull String value)
    {
        mPost.put(key, value);
    }
}
