/*
 * Decodes an image file off the main thread into a bitmap sized for a target width and height, and
 * reports progress and the result to a listener. with() builds a task for one file and list
 * position. load() stores the listener and then runs the task on the given executor, so the
 * listener must be passed there. The background step reads the image bounds, then either decodes
 * with a sample size or decodes fully and rescales, and records an error message on each failure.
 * Callbacks carry the position, so one listener can serve several tasks.
 */
package games.my.mrgs.showcase.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSImageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public class BitmapLoaderUtils {

    public interface BitmapLoaderListener {
        void onLoadProgress(int index, int progress);

        void onLoadComplete(Bitmap bitmap, String finalPath, int index, String error);

    }

    public interface BitmapLoaderTask {
        void load(Executor executor, BitmapLoaderListener listener);

        /**
         * Same signature as AsyncTask.cancel, so the inherited AsyncTask method implements it.
         */
        boolean cancel(boolean mayInterruptIfRunning);
    }

    public static BitmapLoaderTask with(File file, int width, int height, int position){
        return new BitmapLoaderTaskImpl(file, width, height, position);
    }

    private static class BitmapLoaderTaskImpl extends AsyncTask<String, Integer, Bitmap> implements BitmapLoaderTask {
        private File source;
        public int width;
        public int height;
        public int position;
        public BitmapLoaderListener listener;
        private String errorMessage;

        private BitmapLoaderTaskImpl(File source, int width, int height, int position){
            this.source = source;
            this.width = width;
            this.height = height;
            this.position = position;
        }

        public void load(Executor executor, BitmapLoaderListener listener) {
            this.listener = listener;
            // An AsyncTask instance can be executed only once, so a task from with() supports a
            // single load call.
            executeOnExecutor(executor);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (isCancelled()) return null;
            publishProgress(0);

            long heapSize = Runtime.getRuntime().maxMemory();
            Bitmap bitmap = null;
            publishProgress(10);
            Rect imageSize = getBitmapSize(source);
            // Bounds decoding leaves outWidth and outHeight at -1 when the file cannot be decoded,
            // and getBitmapSize returns 0x0 on any throwable, so both cases end here with a null
            // bitmap.
            if (imageSize.width() <= 0 || imageSize.height() <= 0) {
                errorMessage = "Can not get image size at path: " + source.getAbsolutePath();
                return null;
            }
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source));
                bis.mark(Integer.MAX_VALUE);
                bis.reset();
                // The scale factor is truncated to an int before it drives both the branch choice
                // and inSampleSize.
                int scaleFactor = (int) MRGSImageUtils.getScaleFactor(imageSize.width(), imageSize.height(), width, height);

                // With a 256 MB heap limit and scale factor 1, the full-decode branch runs. A 64
                // MB limit (67,108,864 bytes) takes the sampled branch even at factor 1.
                if (heapSize < 68 * 1000 * 1000 || scaleFactor >= 2) {
                    publishProgress(20);
                    // Low heap or large downscale: decode with a sample size instead of the full bitmap
                    bitmap = getScaledBitmap(bis, scaleFactor);
                    bis.close();
                    if (bitmap == null) {
                        errorMessage = "prescaled bitmap is null at path: " + source.getAbsolutePath();
                    }
                } else {
                    publishProgress(30);
                    bitmap = getBitmap(bis);
                    bis.close();
                    if (bitmap != null) {
                        publishProgress(40);
                        // scaleBitmap returns an Optional, and an empty result becomes null, which
                        // is reported as an error.
                        bitmap = MRGSImageUtils.scaleBitmap(bitmap, width, height, true).orElse(null);
                        if (bitmap == null) {
                            errorMessage = "after scaleBitmap is null at path: " + source.getAbsolutePath();
                        }
                    } else {
                        errorMessage = "getBitmap is null at path: " + source.getAbsolutePath();
                    }
                }

            } catch (OutOfMemoryError e) {
                // If the error comes from scaleBitmap, bitmap still holds the unscaled decode, so
                // the listener can receive a bitmap together with an error message.
                publishProgress(50);
                System.gc();
                errorMessage = "Out of memory for image at path: " + source.getAbsolutePath();
            } catch (IOException e) {
                errorMessage = "Error resetting input stream: " + source.getAbsolutePath();
            }

            return bitmap;
        }

        private Bitmap getBitmap(InputStream is) {
            if (is != null) {
                return BitmapFactory.decodeStream(is);
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + source.getAbsolutePath());
                return null;
            }
        }

        private Rect getBitmapSize(File bitmapFile) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;                                                                     //read only size, not load bitmap into memory
                BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
                return new Rect(0, 0, options.outWidth, options.outHeight);
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not get bitmap size " + source.getAbsolutePath());
                return new Rect(0, 0, 0, 0);
            }
        }

        private Bitmap getScaledBitmap(InputStream is, int scaleFactor) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // The decoder rounds inSampleSize down to a power of two, so a factor of 3 decodes
                // at half size in each dimension. RGB_565 uses 2 bytes per pixel instead of 4.
                options.inSampleSize = scaleFactor;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                if (Build.VERSION.SDK_INT < 21) {
                    options.inPurgeable = true;
                }
                return BitmapFactory.decodeStream(is, null, options);
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + source.getAbsolutePath());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task reports no completion at all, not even an error.
            if (isCancelled()) return;
            if (listener != null) {
                listener.onLoadComplete(bitmap, source.getAbsolutePath(), position, errorMessage);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                // Progress values are fixed checkpoints (0, 10, then 20 or 30, 40, and 50 on
                // out-of-memory), not a byte count.
                listener.onLoadProgress(position, values[0]);
            }
        }
    }
}
