/*
 * Downloads files over HTTP(S) into app storage and reports completion, failure and percent
 * progress through listener callbacks. The context-based downloadFile builds a path inside a
 * per-file folder under getFilesDir, clearing that folder first. It then hands off to the
 * path-based downloadFile, which makes the request through one static AsyncHttpClient built on
 * first use. downloadFiles chains path-based downloads one after another and folds each file's
 * progress into one overall percentage. A listener callback may fire before a download method
 * returns, and in that case the method returns null instead of a request handle.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.RequestHandle;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.http.Header;

import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class NetworkUtils {

    /**
     * Built by the path-based downloadFile and then shared by every later download. It stays null
     * if setting the SSL socket factory threw, so the next call tries again.
     */
    private static AsyncHttpClient mHttpClient;

    public interface NetworkUtilsDownloadListener {
        void didFinishDownloadFile(String fileURI);
        void didFailToDownloadFile(String errorMessage);
        void updateDownloadProgress(int progress);
    }

    /**
     * Callbacks for a batch: progress runs from 0 to 100 across all files, and a failure ends the
     * batch.
     */
    public interface NetworkUtilsBatchDownloadListener {
        void didFinishDownloadFiles();
        void didFailToDownloadFile(String errorMessage);
        void updateDownloadProgress(int progress);
    }

    /**
     * Checks whether the network is accessible based on the activity provided
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Saves to getFilesDir()/fileName/fileName.extension. If shouldSkipIfExists is set and that
     * file is present, the listener gets its absolute path at once and null is returned; otherwise
     * the folder is rebuilt and the download starts.
     */
    public static RequestHandle downloadFile(Context context, String urlString, String fileName,
                                   String extension, boolean shouldSkipIfExists,
                                   final NetworkUtilsDownloadListener listener) {

        if (shouldSkipIfExists) {
            // Must match the path getStoragePath builds: fileName "intro" with extension "mp4"
            // gives files/intro/intro.mp4.
            File existing = new File(context.getFilesDir() + "/" + fileName, fileName + "." + extension);
            if (existing.exists()) {
                listener.didFinishDownloadFile(existing.getAbsolutePath());
                return null;
            }
        }

        // Otherwise getStoragePath empties and recreates the folder first, so the file never exists
        // yet when the download starts.
        String savePath = getStoragePath(context, fileName, extension);
        if (savePath != null) {
            return downloadFile(urlString, savePath, shouldSkipIfExists, listener);
        } else {
            listener.didFailToDownloadFile("Failed to read/write the external storage");
            return null;
        }
    }

    /**
     * Both lists are consumed, since each start removes the head element, so callers must pass
     * mutable lists of equal length. Empty lists report completion straight away.
     */
    public static void downloadFiles(List<String> urlStrings, List<String> savePaths,
                                     final NetworkUtilsBatchDownloadListener listener) {
        downloadFilesHelper(urlStrings.size(), urlStrings, savePaths, listener);
    }

    /**
     * fileCount is the original batch size, carried through the recursive calls so progress can be
     * scaled against it. The next file starts only from the previous file's success callback, so
     * files download one at a time in list order. A failure is passed on and no further files are
     * started.
     */
    public static void downloadFilesHelper(final int fileCount, final List<String> urlStrings,
                                           final List<String> savePaths,
                                           final NetworkUtilsBatchDownloadListener listener) {

        if (urlStrings.size() == 0) {
            listener.didFinishDownloadFiles();
        } else {
            String urlString = urlStrings.get(0);
            String savePath = savePaths.get(0);
            // Removed before the download starts, so inside the callbacks urlStrings.size() counts
            // only the files still waiting after the current one.
            urlStrings.remove(0);
            savePaths.remove(0);

            downloadFile(urlString, savePath, false, new NetworkUtilsDownloadListener() {
                @Override
                public void didFinishDownloadFile(String fileURI) {
                    if (urlStrings.size() == 0) {
                        listener.didFinishDownloadFiles();
                    } else {
                        downloadFilesHelper(fileCount, urlStrings, savePaths, listener);
                    }
                }

                @Override
                public void didFailToDownloadFile(String errorMessage) {
                    listener.didFailToDownloadFile(errorMessage);
                }

                @Override
                public void updateDownloadProgress(int progress) {
                    // Finished files are fileCount minus the waiting files minus the current one.
                    // With 4 files and the second at 50%, 2 are waiting: (4-2-1)*0.25 = 0.25, plus
                    // 0.125 for the current file, gives 37 after truncation.
                    float downloadedFileProgress = (fileCount - urlStrings.size() - 1) * (1.0f / fileCount);
                    float currentFileProgress = (1.0f / fileCount) * ((float)progress / 100.0f);
                    float totalProgress = downloadedFileProgress + currentFileProgress;
                    listener.updateDownloadProgress((int)(totalProgress * 100.0f));
                }
            });
        }
    }

    /**
     * Recursively deletes getFilesDir()/folder if it exists and recreates it with a single mkdir,
     * so any earlier download in it is lost. Returns folder/folder.filename inside it, with the
     * third argument used as the extension, or null if the directory could not be made.
     */
    private static String getStoragePath(Context context, String folder, String filename) {

        String basePath = context.getFilesDir() + "/" + folder;
        File dir = new File(basePath);
        if (dir.exists()) {
            FileUtils.deleteRecursive(dir);
        }

        if (dir.mkdir()) {
            String fullPath = String.format("%s/%s.%s", dir.getAbsolutePath(), folder, filename);
            return fullPath;
        }

        return null;
    }

    /**
     * Fails at once when savePath lies under external storage that is not both readable and
     * writable. An existing file is either reported as done (shouldSkipIfExists) or deleted, so
     * the response writes a fresh one. Returns the request handle for cancelRequest, or null when
     * nothing was requested.
     */
    public static RequestHandle downloadFile(final String urlString, final String savePath,
                                   boolean shouldSkipIfExists,
                                   final NetworkUtilsDownloadListener listener) {

        if (savePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                && (!Utils.isExternalStorageReadable() || !Utils.isExternalStorageWritable())) {
            listener.didFailToDownloadFile("Failed to read/write the external storage");
            return null;
        }

        File file = new File(savePath);
        if (file.exists()) {
            if (shouldSkipIfExists) {
                listener.didFinishDownloadFile(file.getAbsolutePath());
                return null;
            } else {
                file.delete();
            }
        }

        if (mHttpClient == null) {
            AsyncHttpClient httpClient = new AsyncHttpClient(true, 80, 443);
            try {
                SPSSLSocketFactory spSSLSocketFactory = new SPSSLSocketFactory(MySSLSocketFactory.getKeystore());
                httpClient.setSSLSocketFactory(spSSLSocketFactory);
                mHttpClient = httpClient;
            } catch (NoSuchAlgorithmException e) {
                listener.didFailToDownloadFile("Failed to download file: NoSuchAlgorithmException.");
                return null;
            } catch (KeyManagementException e) {
                listener.didFailToDownloadFile("Failed to download file: KeyManagementException.");
                return null;
            } catch (KeyStoreException e) {
                listener.didFailToDownloadFile("Failed to download file: KeyStoreException.");
                return null;
            } catch (UnrecoverableKeyException e) {
                listener.didFailToDownloadFile("Failed to download file: UnrecoverableKeyException.");
                return null;
            }
        }

        FileAsyncHttpResponseHandler fileResponseHandler = new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The partial file is removed before the failure is reported, so a retry with
                // shouldSkipIfExists set starts over.
                file.delete();
                listener.didFailToDownloadFile("Failed to download file. " +
                        throwable.getLocalizedMessage());
            }

            @Override
            public void onCancel() {
                // A cancelled download leaves a partial file, which a later skip must not reuse.
                file.delete();
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // 512 of 2048 bytes gives 25. A totalSize that is not positive or is below the bytes
                // written is not the real size, so no progress is reported.
                if (totalSize <= 0 || bytesWritten > totalSize) {
                    return;
                }
                int progress = (int)((float) bytesWritten * 100.0f / totalSize);
                listener.updateDownloadProgress(progress);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                listener.didFinishDownloadFile(file.getAbsolutePath());
            }
        };

        return mHttpClient.get(urlString, fileResponseHandler);
    }

    /**
     * The cancel runs on AsyncTask's default background executor, not on the calling thread. A
     * null handle, as returned by skipped or failed downloads, is ignored.
     */
    public static void cancelRequest(final RequestHandle requestHandle) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (requestHandle != null) {
                    requestHandle.cancel(true);
                }
            }
        });
    }

}
