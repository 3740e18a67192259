/*
 * Hands out one shared client per process and, on the first successful getInfo, asks Google Play
 * services for the advertising id and caches it as an immutable info object. getId and hasId only
 * read that cache, so they return null and false until getInfo has succeeded once. Both the
 * singleton and the cache use double-checked locking on volatile fields. If the lookup throws,
 * nothing is cached and the next getInfo tries again.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

public final class GoogleAdvertisingIdClient
		implements IdClient
{
	private static volatile IdClient instance;
	private volatile Info info = null;

	@SuppressWarnings("WeakerAccess")
	@NonNull
	public static IdClient getClient()
	{
		IdClient client = instance;
		if (client == null)
		{
			synchronized (GoogleAdvertisingIdClient.class)
			{
				// Re-read under the class lock so two racing callers cannot both construct a
				// client.
				client = instance;
				if (client == null)
				{
					instance = client = new GoogleAdvertisingIdClient();
				}
			}
		}
		return client;
	}

	GoogleAdvertisingIdClient()
	{
	}

	@Override
	@Nullable
	public String getId()
	{
		return (info != null) ? info.getId() : null;
	}

	@Override
	public boolean hasId()
	{
		return (info != null) && (info.getId() != null);
	}

	@NonNull
	@Override
	public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError
	{
		MRGSLog.function();
		Info info = this.info;
		if (info == null)
		{
			synchronized (this)
			{
				info = this.info;
				if (info == null)
				{
					// Only the first caller inside the lock does the lookup; later callers get the
					// value from the re-read above.
					this.info = info = new GoogleInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));

				}
			}
		}
		return info;
	}

	private static final class GoogleInfo
			implements Info
	{
		@Nullable
		private final String advertisingId;
		private final boolean isLimitAdTrackingEnabled;

		private GoogleInfo(AdvertisingIdClient.Info info)
		{
			advertisingId = info.getId();
			isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
		}

		@Nullable
		@Override
		public String getId()
		{
			return advertisingId;
		}

		@NonNull
		@Override
		public String toString()
		{
			return "GoogleAdvertising.Info{" +
					"advertisingId='" + advertisingId + '\'' +
					", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
					'}';
		}
	}
}
