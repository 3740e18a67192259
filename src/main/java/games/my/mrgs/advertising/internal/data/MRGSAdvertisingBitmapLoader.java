/*
 * Decodes an image stream into a Bitmap on an AsyncTask background thread and reports progress and
 * the result to a listener, tagged with the task's position. doInBackground first reads only the
 * image bounds from a marked buffer and then rewinds it. It then decodes with a sample size when
 * the heap limit is low or the scale factor is at least 2; otherwise it decodes at full size and
 * scales afterwards. Failures record a message in errorDescription, which onPostExecute hands to
 * the listener with the bitmap unless the task was cancelled. Progress values 0 to 50 show which
 * branch was taken.
 */
package games.my.mrgs.advertising.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSImageUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MRGSAdvertisingBitmapLoader extends AsyncTask<String, Integer, Bitmap> {

    /**
     * Input for one load: fileStream is the data source, filePath is only used in messages and
     * echoed back to the listener, width and height are the target size, and position is passed
     * back untouched in every callback.
     */
    public static class MRGSAdvertisingBitmapLoadingTask {
        public String filePath;
        public InputStream fileStream;
        public int width;
        public int height;
        public MRGSAdvertisingBitmapLoaderListener listener;
        public int position;
    }

    private final MRGSAdvertisingBitmapLoadingTask _task;
    /**
     * Starts empty and is only set on failure, so a successful load reports "" to the listener.
     */
    private String errorDescription = "";

    public MRGSAdvertisingBitmapLoader(MRGSAdvertisingBitmapLoadingTask task) {
        _task = task;
    }

    /**
     * Decodes at full resolution; a null stream is logged and gives null.
     */
    private Bitmap getBitmap(InputStream inputStream) {
        if (inputStream != null) {
            return BitmapFactory.decodeStream(inputStream);
        } else {
            MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + _task.filePath);
            return null;
        }
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated, but it consumes
     * the stream and the caller must reset it before decoding again. A null stream or any
     * Throwable yields a 0x0 rect, which the caller treats as failure.
     */
    private Rect getBitmapSize(InputStream inputStream) {
        if (inputStream != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                int width = options.outWidth;
                int height = options.outHeight;
                return new Rect(0, 0, width, height);
            } catch (Throwable th) {
                MRGSLog.error("MRGSAdvertising can not get bitmap size " + _task.filePath);
            }
        }
        return new Rect(0, 0, 0, 0);
    }

    private Bitmap getScaledBitmap(InputStream inputStream, int scaleFactor) {
        if (inputStream != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // The decoder keeps roughly one pixel in every scaleFactor along each axis, e.g. 4
                // turns a 2000x1000 image into about 500x250.
                options.inSampleSize = scaleFactor;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    options.inPurgeable = true;
                }
                return BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Throwable th) {
                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + _task.filePath);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // A task cancelled before it starts returns null, and onPostExecute then skips the
        // listener.
        if (isCancelled()) return null;

        if (_task == null) {
            errorDescription = "Task is null";
            return null;
        }

        // Marked so the stream can be rewound after reading the image bounds
        BufferedInputStream bufferedInputStream = new BufferedInputStream(_task.fileStream);
        // Integer.MAX_VALUE as the read limit keeps the mark valid however many bytes the bounds
        // pass consumes, because the buffer grows to hold them.
        bufferedInputStream.mark(Integer.MAX_VALUE);

        Bitmap bitmap = null;
        long startTimestamp = System.currentTimeMillis();
        MRGSLog.vp("MRGSAdvertising BitmapLoader start");
        publishProgress(0);
        // Holds the VM's maximum heap size in bytes, compared below against 68000000.
        long freeMemory = Runtime.getRuntime().maxMemory();
        MRGSLog.vp("MRGSAdvertising BitmapLoader got memory status " + (System.currentTimeMillis() - startTimestamp));
        publishProgress(10);
        Rect originalImageSize = getBitmapSize(bufferedInputStream);
        MRGSLog.vp("MRGSAdvertising BitmapLoader got bitmap size " + (System.currentTimeMillis() - startTimestamp));
        // Zero sizes from a failed bounds read, and negative ones from an undecodable header, both
        // end in the early null return below.
        if (originalImageSize.width() > 0 && originalImageSize.height() > 0) {
            try {
                bufferedInputStream.reset();
                // Truncated to int so it can serve directly as inSampleSize.
                int scaleFactor = (int) MRGSImageUtils.getScaleFactor(originalImageSize.width(), originalImageSize.height(), _task.width, _task.height);
                // The sampled decode is used when either condition holds, e.g. a 60000000-byte
                // heap limit with factor 1, or any heap with factor 2.
                if (freeMemory < 68000000 || scaleFactor >= 2) {
                    MRGSLog.vp("MRGSAdvertising BitmapLoader device with low mem " + (System.currentTimeMillis() - startTimestamp));
                    publishProgress(20);
                    bitmap = getScaledBitmap(bufferedInputStream, scaleFactor);
                    // Closing the buffer also closes the wrapped fileStream.
                    bufferedInputStream.close();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - startTimestamp));
                    if (bitmap == null) {
                        errorDescription = "prescaled bitmap is null at path: " + _task.filePath;
                    }
                } else {
                    MRGSLog.vp("MRGSAdvertising BitmapLoader enough mem " + (System.currentTimeMillis() - startTimestamp));
                    publishProgress(30);
                    bitmap = getBitmap(bufferedInputStream);
                    bufferedInputStream.close();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader got original bitmap " + (System.currentTimeMillis() - startTimestamp));
                    if (bitmap != null) {
                        publishProgress(40);
                        // scaleBitmap returns an optional value; orElse(null) turns an empty
                        // result into null, which is checked next.
                        bitmap = (Bitmap) MRGSImageUtils.scaleBitmap(bitmap, _task.width, _task.height).orElse(null);
                        MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - startTimestamp));
                        if (bitmap == null) {
                            MRGSLog.vp("MRGSAdvertising BitmapLoader can not scale bitmap " + (System.currentTimeMillis() - startTimestamp));
                            errorDescription = "after scaleBitmap is null at path: " + _task.filePath;
                        }
                    } else {
                        MRGSLog.vp("MRGSAdvertising BitmapLoader can not get original bitmap " + (System.currentTimeMillis() - startTimestamp));
                        errorDescription = "getBitmap is null at path: " + _task.filePath;
                    }
                }
            } catch (OutOfMemoryError e) {
                MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory " + (System.currentTimeMillis() - startTimestamp));
                publishProgress(50);
                System.gc();
                MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory after gc " + (System.currentTimeMillis() - startTimestamp));
                errorDescription = "Out of memory for image at path: " + _task.filePath;
            } catch (IOException e) {
                errorDescription = "Error resetting input stream: " + _task.filePath;
            }
        } else {
            MRGSLog.vp("MRGSAdvertising BitmapLoader can not get image size " + (System.currentTimeMillis() - startTimestamp));
            errorDescription = "Can not get image size at path: " + _task.filePath;
            return null;
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread after doInBackground; a cancelled task never notifies the
        // listener.
        if (_task.listener != null && !isCancelled()) {
            _task.listener.onLoadComplete(_task.position, _task.filePath, bitmap, errorDescription);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (_task.listener != null) {
            // Each publishProgress call passes a single value, so only values[0] is read.
            _task.listener.onLoadProgress(values[0], _task.position);
        }
    }

    public interface MRGSAdvertisingBitmapLoaderListener {
        void onLoadProgress(int progress, int position);

        void onLoadComplete(int position, String path, Bitmap bitmap, String error);
    }
}
