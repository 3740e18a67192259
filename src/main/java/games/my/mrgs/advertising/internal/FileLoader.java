/*
 * Downloads the files of an advertising campaign in the background, checks them by MD5 and reports
 * the outcome to a delegate. LoadingTask walks its jobs in order. For each job, exists() compares
 * the local file with the hash, using a HEAD request to read the ETag. On any mismatch,
 * downloadFile fetches the file with GET, and the new file is checked again. The first failure
 * stops the walk. hashFromETag is shared state that each extractHash call overwrites.
 * ZipLoadingTask runs the same walk and then unpacks any .zip job into its own folder.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FileLoader {

    /**
     * Called from onPostExecute, so the callbacks run on the thread that AsyncTask delivers
     * results on, not on the worker.
     */
    public interface FileLoadingDelegate {

        void onContentLoaded(String campaignId);

        void onContentLoadingFailed(String campaignId, LoadingStatus status);
    }

    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE,
        INVALID_LINK,
    }

    /**
     * link is either a full URL or a path that is prefixed with the MRGS host. hash is the
     * expected MD5, used only when the server's ETag gives no usable hash.
     */
    public static class Job {

        final String link;
        final File data;
        final String hash;

        public Job(final String link, final File data, final String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {

        private final static String TAG = "LoadingTask";

        protected final List<Job> _data;
        protected final String _campaignId;
        private final FileLoadingDelegate _delegate;
        /**
         * Overwritten by every extractHash call, so it always reflects the latest HEAD or GET
         * response. It is null when that response's ETag was missing or was not an MD5 hash.
         */
        protected String hashFromETag = null;

        public LoadingTask(final String campaignId, final List<Job> data, final FileLoadingDelegate delegate) {

            this._data = data;
            this._campaignId = campaignId;
            this._delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            // Starts as OK, so an empty job list reports success.
            LoadingStatus status = LoadingStatus.OK;

            for (Job job : this._data) {

                // Any non-OK result from exists, such as a missing file, a hash mismatch, a
                // non-200 HEAD or a network error, leads to a download rather than a failure.
                status = this.exists(job.link, job.data, job.hash);

                if (status == LoadingStatus.OK) {
                    continue;
                }

                status = this.downloadFile(job.link, job.data);

                if (status != LoadingStatus.OK) {
                    return status;
                }

                String fileHash = MRGS.md5File(job.data.getAbsolutePath());

                // hashFromETag now comes from the GET response, because extractHash ran during
                // downloadFile. It takes priority over the hash in the job.
                String needHash = (MRGSStringUtils.isNotEmpty(this.hashFromETag) ? this.hashFromETag : job.hash);

                // String.equals is case-sensitive, so the computed hash and the expected hash must
                // use the same letter case.
                if (!fileHash.equals(needHash)) {
                    AdvertisingMetrics.hashCheckingError(this._campaignId);
                    MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                    return LoadingStatus.BROKEN_FILE;
                }
            }

            // Reached only when every job was either already valid or downloaded and verified.
            return status;
        }

        /**
         * Links that pass validateLink are used as they are. Anything else is appended to the MRGS
         * host, so "/ads/a.zip" becomes the host followed by "/ads/a.zip". The cast throws a
         * ClassCastException if the service instance is not an MRGServiceImpl.
         */
        private HttpURLConnection openConnection(String url) throws IOException {
            MRGServiceImpl mrgService = (MRGServiceImpl) MRGService.getInstance();

            URL fullUrl;
            if (MRGSAdvertisingUtils.validateLink(url)) {
                fullUrl = new URL(url);
            } else {
                fullUrl = new URL(mrgService.getHost().getMRGSHost() + url);
            }
            return (HttpURLConnection) fullUrl.openConnection();
        }

        private LoadingStatus exists(String url, final File data, final String hash) {

            try {

                // A missing local file returns at once, without a network call, which forces a
                // download.
                if (!data.exists()) {
                    MRGSLog.vp(TAG + " advert not exist for link: " + url + " at path " + data.getAbsolutePath());
                    return LoadingStatus.BROKEN_FILE;
                }

                HttpURLConnection connection = this.openConnection(url);
                connection.setRequestMethod("HEAD");
                MRGSLog.vp(TAG + " request hash by url: " + connection.getURL());

                // Only exactly 200 counts. Any other code, including 304, gives INVALID_REQUEST,
                // and the caller then downloads anyway.
                if (200 == connection.getResponseCode()) {

                    this.extractHash(connection);

                    String fileHash = MRGS.md5File(data.getAbsolutePath());

                    String needHash = (MRGSStringUtils.isNotEmpty(this.hashFromETag) ? this.hashFromETag : hash);

                    if (fileHash.equals(needHash)) {

                        MRGSLog.vp(TAG + " skip download advert cause it's already downloaded and hash file equals");
                        return LoadingStatus.OK;
                    } else {
                        // The metric is recorded here even though the download that follows may
                        // still produce a valid file.
                        AdvertisingMetrics.hashCheckingError(this._campaignId);
                        MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                        return LoadingStatus.BROKEN_FILE;
                    }
                } else {
                    MRGSLog.vp(TAG + " cannot download hash cause: " + connection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException fnfException) {

                fnfException.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException ioException) {

                ioException.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * Uses the connection's default GET method.
         */
        protected LoadingStatus downloadFile(String url, File data) {

            try {

                MRGSLog.vp(TAG + " saving content from url: " + url + " at path " + data.getAbsolutePath());

                HttpURLConnection connection = this.openConnection(url);

                if (200 == connection.getResponseCode()) {

                    // Runs before the file is written so that hashFromETag matches this response
                    // when doInBackground checks the saved file.
                    this.extractHash(connection);

                    this.extractFile(connection, data);

                    MRGSLog.vp(TAG + " saved content from url: " + connection.getURL() + " at path "
                            + data.getAbsolutePath());

                    return LoadingStatus.OK;
                } else {
                    MRGSLog.vp(TAG + " cannot download file cause: " + connection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException fnfException) {

                fnfException.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException ioException) {

                ioException.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        protected void extractHash(final HttpURLConnection connection) {

            String hash = connection.getHeaderField("ETag");

            // The ETag may arrive quoted. One leading quote and one trailing quote are stripped.
            // For example, "x" in quotes (length 3) gives start 1 and end 2, which leaves x.
            if (MRGSStringUtils.isNotEmpty(hash)) { // if we have Http header - check it

                MRGSLog.vp(TAG + " ETag: " + hash);

                int start = 0, end = hash.length();

                if (hash.startsWith("\"")) start = 1;

                if (hash.endsWith("\"")) --end;

                try {
                    // A lone quote character gives start 1 and end 0, so substring throws and the
                    // hash becomes null.
                    hash = hash.substring(start, end);
                } catch (IndexOutOfBoundsException e) {
                    MRGSLog.vp(TAG + " hash substring failed: " + hash);
                    hash = null; // Hash is incorrect
                }

                // Only a value that MRGS.isMd5Hash accepts is kept. Otherwise the field is
                // cleared, and the job's own hash is used.
                if (MRGS.isMd5Hash(hash)) {
                    this.hashFromETag = hash;
                    MRGSLog.vp(TAG + " hash from ETag: " + this.hashFromETag);
                } else {
                    this.hashFromETag = null;
                    MRGSLog.vp(TAG + " ETag is broken: " + hash);
                }
            } else {
                this.hashFromETag = null;
                MRGSLog.vp(TAG + " cannot extract hash cause ETag is null");
            }
        }

        private void extractFile(final HttpURLConnection connection, final File data) throws IOException {

            // The result of mkdirs is ignored. If the folder cannot be created, FileOutputStream
            // throws a FileNotFoundException, which becomes STORAGE_ERROR.
            data.getParentFile().mkdirs();

            final OutputStream output = new BufferedOutputStream(new FileOutputStream(data));

            final InputStream content = connection.getInputStream();

            MRGSStreamUtils.copy(content, output);

            output.flush();
            output.close();
            content.close();
        }

        /**
         * A null delegate means the result is silently dropped.
         */
        @Override
        protected void onPostExecute(final LoadingStatus result) {

            if (this._delegate != null) {

                if (result == LoadingStatus.OK) {
                    this._delegate.onContentLoaded(this._campaignId);
                } else {
                    this._delegate.onContentLoadingFailed(this._campaignId, result);
                }
            }
        }
    }

    public static class ZipLoadingTask extends LoadingTask {

        public ZipLoadingTask(final String campaignId, final List<Job> data, final FileLoadingDelegate delegate) {
            super(campaignId, data, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            final LoadingStatus result = super.doInBackground(params);

            // A download or hash failure is returned unchanged, and then nothing is unpacked.
            if (result != LoadingStatus.OK) {
                return result;
            }

            boolean unpacked = true;

            for (Job job : this._data) {

                // The suffix match is case-sensitive. Each archive is unpacked into the folder
                // that holds it.
                if (job.data.getName().endsWith(".zip")) {

                    // The &= lets every archive be attempted even after one fails. The combined
                    // result is true only if all of them unpacked.
                    unpacked &= ZipExtractor.unpackZip(job.data.getParentFile().getAbsolutePath(), job.data);
                }
            }

            if (unpacked) {
                return LoadingStatus.OK;
            } else {
                // A single failed archive marks the whole campaign BROKEN_FILE, even if the others
                // were unpacked.
                AdvertisingMetrics.zipExtractError(this._campaignId);
                return LoadingStatus.BROKEN_FILE;
            }
        }
    }
}
