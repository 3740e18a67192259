/*
 * Runs work on the main thread or on background executors. invokeInBackground uses a lazily built
 * fixed pool, sized to the processor count with a 50-slot queue. getExecutor lazily builds and
 * returns a separate single-thread executor. One main-looper Handler posts UI work. The Callable
 * variant runs its task in the pool and posts the result, wrapped in Optional, back to the main
 * thread.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MRGSThreadUtil {

    private static final int POOL_CORE_SIZE = Runtime.getRuntime().availableProcessors();
    private static final int POOL_MAX_SIZE = POOL_CORE_SIZE;
    private final static Handler uiHandler = new Handler(Looper.getMainLooper());

    private static ThreadPoolExecutor mExecutor = null;
    private static Executor mBackgroundExecutor = null;

    @Deprecated
    public static void invokeInUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * On the main thread the runnable runs before this method returns; from any other thread it is
     * queued on the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    static boolean initThreadPool() {
        if (mExecutor != null) {
            return true;
        }
        try {
            // Core and max sizes are equal, so the pool never grows past the processor count.
            // ThreadPoolExecutor keeps core threads alive by default, so the 5-second keep-alive
            // has no effect here.
            mExecutor = new ThreadPoolExecutor(
                    POOL_CORE_SIZE, POOL_MAX_SIZE, 5, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(50));
            return true;
        }
        catch (Throwable e) {
            MRGSLog.error("[" + "ThreadPool] Thread pool Init failed", e);
            return false;
        }
    }

    public static Executor getExecutor() {
        if (mBackgroundExecutor == null) {
            mBackgroundExecutor = Executors.newSingleThreadExecutor();
        }

        return mBackgroundExecutor;
    }

    public static void invokeInBackground(Runnable runnable) {
        if (initThreadPool()) {
            // When no queue slot is left, the runnable is not submitted; the overflow is only
            // logged.
            if (mExecutor.getQueue().remainingCapacity() > 0) {
                mExecutor.execute(runnable);
                MRGSLog.d(String.format(Locale.ENGLISH, "[ThreadPool] Current size: %d. Active threads count: %d. Blocking queue remaining capacity: %d",
                        mExecutor.getPoolSize(), mExecutor.getActiveCount(), mExecutor.getQueue().remainingCapacity()));
            }
            else {
                MRGSLog.error("[ThreadPool] Thread pool blocking queue is full. Something went wrong...");
            }
        }
        else {
            MRGSLog.error("[ThreadPool] Thread pool blocking queue is full. Something went wrong...");
        }
    }

    public static <T> void invokeInBackground(Callable<T> callable, MRGSAction<T> action) {
        invokeInBackground(new MainThreadResult<>(callable, action));
    }

    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e){
            MRGSLog.error("[" + "ThreadPool]  sleep exception", e);
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private static class MainThreadResult<T> implements Runnable {
        private final Callable<T> task;
        private final MRGSAction<T> result;

        MainThreadResult(Callable<T> task, MRGSAction<T> result) {
            this.task = task;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                T preProcessResult = task.call();

                // A null result becomes an empty Optional, and the action always runs on the main
                // thread.
                uiHandler.post(() -> result.execute(Optional.ofNullable(preProcessResult)));
            } catch (Exception e) {
                MRGSLog.error("MRGSThreadUtil error", e);
                // A thrown exception also becomes an empty Optional, so the action can't tell a
                // failure from a null result.
                uiHandler.post(() -> result.execute(Optional.<T>empty()));
            }
        }
    }

}
