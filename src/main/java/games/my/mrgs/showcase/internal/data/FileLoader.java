/*
 * Downloads files over HTTP and checks them against an MD5 hash. A LoadingTask runs a list of Jobs
 * in the background; each Job holds a link, a target file and an expected hash. The single result
 * is delivered through FileLoadingDelegate. For a file already on disk, a HEAD request reads the
 * ETag, and the file is kept when its MD5 matches. Otherwise the file is fetched with GET, written
 * out and checked again. A valid MD5 taken from the ETag is used in place of the job's own hash.
 * LoadingStatus names the possible outcomes.
 */
package games.my.mrgs.showcase.internal.data;

import android.os.AsyncTask;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.utils.LinkUtils;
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
     * The link is either a full URL or a path relative to the service host; hash is the expected
     * MD5 of the file.
     */
    public static class Job {
        final String link;
        final File data;
        final String hash;

        public Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }

    public static class LoadingTask extends AsyncTask<Void, Void, FileLoader.LoadingStatus> {
        final protected List<Job> _data;
        final protected String _campaignId;
        /**
         * Overwritten by every extractHash call; it is null when the header is missing or is not
         * an MD5, and then the job's hash is used.
         */
        protected String hashFromETag = null;

        private static final String TAG = "LoadingTask";

        private final FileLoadingDelegate _delegate;

        public LoadingTask(String campaignId, List<Job> data, FileLoadingDelegate delegate) {
            super();
            _data = data;
            _campaignId = campaignId;
            _delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            LoadingStatus result = LoadingStatus.OK;
            for (Job job : _data) {
                final LoadingStatus status = exists(job.link, job.data, job.hash);
                if (status == LoadingStatus.OK) return status;

                result = downloadFile(job.link, job.data);
                if (result != LoadingStatus.OK) break;

                if (!isFileHashTheSame(job.data, MRGSStringUtils.isNotEmpty(hashFromETag) ? hashFromETag : job.hash)) {
                    AdsMetrics.hashCheckingError(this._campaignId);
                    MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                    return LoadingStatus.BROKEN_FILE;
                }

            }
            return result;
        }

        /**
         * Links that LinkUtils rejects are prefixed with the service host. The cast requires the
         * service instance to be MRGServiceImpl; otherwise a ClassCastException is thrown.
         */
        private HttpURLConnection openConnection(String link) throws IOException {
            MRGServiceImpl mrgs = (MRGServiceImpl) MRGService.getInstance();
            URL url = LinkUtils.validateLink(link) ? new URL(link) : new URL(mrgs.getHost().getMRGSHost() + link);
            return (HttpURLConnection) url.openConnection();
        }

        /**
         * A missing file gives BROKEN_FILE so the caller downloads it. A non-200 HEAD response
         * gives INVALID_REQUEST. A hash mismatch gives BROKEN_FILE and reports a metric.
         * FileNotFoundException must be caught before IOException because it is a subclass.
         */
        private LoadingStatus exists(String link, File filepath, String hash) {
            try {
                if (!filepath.exists()) {
                    MRGSLog.vp(TAG + " advert not exist for link: " + link + " at path " + filepath.getAbsolutePath());
                    return LoadingStatus.BROKEN_FILE;
                }
                HttpURLConnection urlConnection = openConnection(link);
                urlConnection.setRequestMethod("HEAD");
                MRGSLog.vp(TAG + " request hash by url: " + urlConnection.getURL());
                final int responseCode = urlConnection.getResponseCode();
                if (responseCode == 200) {
                    extractHash(urlConnection);
                } else {
                    MRGSLog.vp(TAG + " cannot download hash cause: " + urlConnection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }

                if (isFileHashTheSame(filepath, MRGSStringUtils.isNotEmpty(hashFromETag) ? hashFromETag : hash)) {
                    MRGSLog.vp(TAG + " skip download advert cause it's already downloaded and hash file equals");
                    return LoadingStatus.OK;
                }

                AdsMetrics.hashCheckingError(this._campaignId);
                MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                return LoadingStatus.BROKEN_FILE;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * A 200 response stores the ETag hash and then writes the body to the file; any other code
         * gives INVALID_REQUEST. FileOutputStream throws FileNotFoundException when the target
         * cannot be opened, which maps to STORAGE_ERROR.
         */
        protected LoadingStatus downloadFile(String link, File filepath) {
            try {
                MRGSLog.vp(TAG + " saving content from url: " + link + " at path " + filepath.getAbsolutePath());
                HttpURLConnection urlConnection = openConnection(link);
                final int responseCode = urlConnection.getResponseCode();
                if (responseCode == 200) {
                    extractHash(urlConnection);
                    extractFile(urlConnection, filepath);
                    MRGSLog.vp(TAG + " saved content from url: " + urlConnection.getURL() + " at path " + filepath.getAbsolutePath());
                } else {
                    MRGSLog.vp(TAG + " cannot download file cause: " + urlConnection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }

                return LoadingStatus.OK;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * Strips one leading and one trailing quote, so an ETag of "abc" in quotes becomes abc. A
         * failed substring leaves etag null. Only a value that passes MRGS.isMd5Hash is kept.
         */
        protected void extractHash(HttpURLConnection conn) {
            String ETag = conn.getHeaderField("ETag");
            if (MRGSStringUtils.isNotEmpty(ETag)) {
                MRGSLog.vp(TAG + " ETag: "+ ETag);
                final int start = ETag.startsWith("\"") ? 1 : 0;
                final int length = ETag.length();
                final int end = ETag.endsWith("\"") ? (length - 1) : length;
                String etag = null;
                try {
                    etag = ETag.substring(start, end);
                } catch (IndexOutOfBoundsException e) {
                    MRGSLog.vp(TAG + " hash substring failed: "+ ETag);
                }

                //check hash for correct syntax
                if (MRGS.isMd5Hash(etag)) {
                    hashFromETag = etag;
                    MRGSLog.vp(TAG + " hash from ETag: "+ hashFromETag);
                } else {
                    hashFromETag = null;
                    MRGSLog.vp(TAG + " ETag is broken: "+ etag);
                }
            } else {
                hashFromETag = null;
                MRGSLog.vp(TAG + " cannot extract hash cause ETag is null");
            }
        }

        /**
         * Parent directories are created before the file is opened, then the response body is
         * copied in and both streams are closed.
         */
        private void extractFile(HttpURLConnection conn, File filepath) throws IOException {
            final File parentDir = filepath.getParentFile();
            parentDir.mkdirs();
            final OutputStream output = new BufferedOutputStream(new FileOutputStream(filepath));
            final InputStream input = conn.getInputStream();
            MRGSStreamUtils.copy(input, output);
            output.flush();
            output.close();
            input.close();
        }

        /**
         * Exact string comparison, so the letter case of the computed and the expected hash must
         * agree.
         */
        private boolean isFileHashTheSame(File filePath, String hash) {
            return MRGS.md5File(filePath.getAbsolutePath()).equals(hash);
        }

        @Override
        protected void onPostExecute(FileLoader.LoadingStatus result) {
            if (this._delegate != null) {
                if (result == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, result);
                }
            }
        }
    }

    public interface FileLoadingDelegate {
        void onContentLoaded(String campaignId);
        void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus cause);
    }

    /**
     * DataSource removes a campaign only for BROKEN_FILE and INVALID_LINK.
     */
    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE,
        INVALID_LINK
    }

}
