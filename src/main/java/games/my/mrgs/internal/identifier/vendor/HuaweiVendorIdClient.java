/*
 * Fetches the Huawei open device id (ODID) once through the OpenDevice client and caches it,
 * behind the same lazily created singleton and double-checked cache as the other id clients.
 * getInfo starts the asynchronous ODID task, hands a polling TaskRunner to a private single-thread
 * executor and blocks for up to 15 seconds on its result. Nothing is stored unless the fetch
 * succeeds, so errors and timeouts reach the caller and a later getInfo fetches again. getId and
 * hasId never fetch; they read the cache.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class HuaweiVendorIdClient
		implements IdClient
{
	private static volatile IdClient instance;
	/**
	 * Executes the polling runners; getInfo's lock means it starts at most one fetch at a time.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private volatile Info info = null;

	@SuppressWarnings("WeakerAccess")
	@NonNull
	public static IdClient getClient()
	{
		IdClient client = instance;
		if (client == null)
		{
			synchronized (HuaweiVendorIdClient.class)
			{
				client = instance;
				if (client == null)
				{
					instance = client = new HuaweiVendorIdClient();
				}
			}
		}
		return client;
	}

	HuaweiVendorIdClient()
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
					this.info = info = new HuaweiInfo(fetchOdidBlocking(context));
				}
			}
		}
		return info;
	}

	@NonNull
	String fetchOdidBlocking(@NonNull Context context) throws Exception
	{
		final Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();

		final FutureTask<OdidResult> runner = new FutureTask<>(new TaskRunner(task));
		executorService.submit(runner);

		// Fails with TimeoutException after 15 seconds, or ExecutionException carrying the
		// runner's exception.
		final OdidResult vendorIdInfo = runner.get(15, TimeUnit.SECONDS);

		return vendorIdInfo.getId();
	}

	private static class TaskRunner
			implements Callable<OdidResult>
	{
		final Task<OdidResult> task;

		private TaskRunner(Task<OdidResult> task)
		{
			this.task = task;
		}

		@Override
		public OdidResult call() throws Exception
		{
			// Polls twice a second, giving roughly 30 checks inside the 15 second limit.
			while (!task.isComplete())
			{
				Thread.sleep(500);
			}

			if (task.isSuccessful())
			{
				return task.getResult();
			}
			else
			{
				Exception exception = task.getException();
				if (exception != null)
				{
					throw exception;
				}
				else
				{
					// Turns a failed task without an exception into a thrown error instead of
					// returning null.
					throw new IllegalStateException();
				}
			}
		}
	}

	private static final class HuaweiInfo
			implements Info
	{
		@Nullable
		private final String vendorId;
		private final boolean isLimitAdTrackingEnabled;

		private HuaweiInfo(String vendorId)
		{
			// Fixed at false because the constructor receives only the id.
			this.isLimitAdTrackingEnabled = false;
			this.vendorId = vendorId;
		}

		@Nullable
		@Override
		public String getId()
		{
			return vendorId;
		}

		@NonNull
		@Override
		public String toString()
		{
			return "HuaweiVendor.Info{" +
						   "vendorId='" + vendorId + '\'' +
						   ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
						   '}';
		}
	}
}
