package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Static helpers for MIME types and extensions, copying and deleting files, and writing data URLs,
 * bitmaps and picked images into the cache directory.
 */
public class FileUtils {

    private static final String LOG_TAG = "FileUtils";

    private static final int BUFFER_SIZE = 8192;

    /***************
     *
     * MIME types and extensions
     *
     ***************/

    /**
     * The MIME type for the extension of the last path segment, e.g. "a/b.mp4" gives "video/mp4".
     * Null when the path has no extension or the extension is unknown.
     */
    public static String getMimeTypeFromPath(String path) {
        String extension = getFileExtensionFromPath(path);
        if (extension == null) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Reads the extension from the URI's path only, so query and fragment are ignored. Null when
     * the URI has no path or the extension is unknown.
     */
    public static String getMimeTypeFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        return getMimeTypeFromPath(uri.getPath());
    }

    /**
     * The usual extension for the MIME type, without the dot, e.g. "image/jpeg" gives "jpg". Null
     * for a null or unknown type.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * The text after the last dot of the last path segment, without the dot: "/a/b.c/d.jpg" gives
     * "jpg". Null when the segment has no dot or ends with one.
     */
    public static String getFileExtensionFromPath(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == name.length() - 1) {
            return null;
        }
        return name.substring(dotIndex + 1);
    }

    public static boolean isVideoMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * Same check as isVideoMimeType.
     */
    public static boolean isMimeTypeVideo(String mimeType) {
        return isVideoMimeType(mimeType);
    }

    public static boolean isAudioMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    /**
     * True for an absolute file path such as "/data/x.jpg". Data URLs and URIs with a scheme give
     * false.
     */
    public static boolean isStringFilePath(String string) {
        return string != null && string.startsWith(File.separator);
    }

    /***************
     *
     * Files
     *
     ***************/

    /**
     * The size in bytes of the content behind the URI, or -1 when it cannot be determined. Files
     * and plain paths are measured directly; for content the provider's size column is asked
     * first, then the file descriptor.
     */
    public static long getFileSize(Context context, Uri uri) {
        if (uri == null) {
            return -1;
        }

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            File file = new File(uri.getPath());
            return file.exists() ? file.length() : -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    return cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to query the size of " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The provider gave no size column, so the descriptor is asked. statSize is -1 when the
        // size is unknown.
        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = contentResolver.openFileDescriptor(uri, "r");
            if (fileDescriptor != null) {
                return fileDescriptor.getStatSize();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to open " + uri, e);
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to close " + uri, e);
                }
            }
        }
        return -1;
    }

    /**
     * Copies src over dst, creating dst's parent directories. An existing dst is replaced.
     */
    public static void copy(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        InputStream inputStream = new FileInputStream(src);
        try {
            OutputStream outputStream = new FileOutputStream(dst);
            try {
                writeStream(inputStream, outputStream);
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Copies the content behind the URI (content, file, or a plain path) to directory/fileName,
     * creating the directory. Returns false when the content cannot be read or the file cannot be
     * written.
     */
    public static boolean copyUri(Context context, Uri uri, String directory, String fileName) {
        File dir = new File(directory);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // A URI without a scheme is a plain file path, which the content resolver cannot open.
            inputStream = uri.getScheme() == null
                    ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return false;
            }
            outputStream = new FileOutputStream(new File(dir, fileName));
            writeStream(inputStream, outputStream);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to copy " + uri + " to " + directory, e);
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * A new path in the cache directory under a random name, with the extension of the MIME type,
     * e.g. "video/mp4" gives "<cache>/<uuid>.mp4". No file is created.
     */
    public static String createCachePath(Context context, String mimeType) {
        String extension = getExtensionFromMimeType(mimeType);
        String fileName = UUID.randomUUID().toString();
        if (extension != null) {
            fileName += "." + extension;
        }
        return context.getCacheDir().getAbsolutePath() + File.separator + fileName;
    }

    public static String readJSONStringFromAsset(Context context, String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            writeStream(inputStream, outputStream);
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to read asset " + fileName, e);
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /***************
     *
     * Cache
     *
     ***************/

    /**
     * Writes the data of a data URL ("data:image/png;base64,....") to the cache directory under a
     * random name with the extension of its MIME type, and returns the file's absolute path.
     */
    public static String saveDataUrlToCache(String dataUrl) throws IOException {
        String mimeType = getMimeTypeFromDataUrl(dataUrl);
        String extension = getExtensionFromMimeType(mimeType);
        String fileName = UUID.randomUUID().toString();
        if (extension != null) {
            fileName += "." + extension;
        }

        String cachePath = Session.getInstance().getApplication().getCacheDir().getAbsolutePath();
        String path = cachePath + File.separator + fileName;
        saveDataUrlToPath(dataUrl, path);
        return path;
    }

    /**
     * Writes the data of a data URL to path, replacing any file there. Throws IOException for a
     * string that is not a data URL.
     */
    public static void saveDataUrlToPath(String dataUrl, String path) throws IOException {
        byte[] data = getDataFromDataUrl(dataUrl);

        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        OutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(data);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Writes the bitmap to the cache directory under a random name and returns the path, or null
     * when it could not be written.
     */
    public static String saveImageBitmapToCache(Bitmap bitmap, Bitmap.CompressFormat format) {
        String extension = format == Bitmap.CompressFormat.PNG ? "png" : format == Bitmap.CompressFormat.JPEG ? "jpg" : "webp";
        String cachePath = Session.getInstance().getApplication().getCacheDir().getAbsolutePath();
        return ImageUtils.writeBitmapToPath(bitmap, cachePath + File.separator + UUID.randomUUID() + "." + extension, format);
    }

    /**
     * Copies the picked image into the cache, turns it upright by its EXIF orientation, scales it
     * down to the full resolution size and writes it as a JPEG. Returns the JPEG's path, or null
     * when the image cannot be read or written. The intermediate copy is deleted.
     */
    public static String saveImageUriToCache(Context context, Uri uri) {
        File cacheDir = context.getCacheDir();
        String copyName = UUID.randomUUID().toString();
        if (!copyUri(context, uri, cacheDir.getAbsolutePath(), copyName)) {
            return null;
        }

        File copy = new File(cacheDir, copyName);
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(copy.getAbsolutePath());
            if (bitmap == null) {
                return null;
            }

            float rotation = ImageUtils.getExifOrientation(copy.getAbsolutePath());
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            Bitmap resizedBitmap = ImageUtils.getResizedBitmap(bitmap);
            String path = cacheDir.getAbsolutePath() + File.separator + UUID.randomUUID() + ".jpg";
            return ImageUtils.writeBitmapToPath(resizedBitmap, path, Bitmap.CompressFormat.JPEG);
        } finally {
            copy.delete();
        }
    }

    /***************
     *
     * Helpers
     *
     ***************/

    /**
     * The MIME type between "data:" and the first ';' or ',', e.g. "image/png". Null when the
     * header names none.
     */
    private static String getMimeTypeFromDataUrl(String dataUrl) throws IOException {
        int commaIndex = checkDataUrl(dataUrl);
        String header = dataUrl.substring("data:".length(), commaIndex);
        int semicolonIndex = header.indexOf(';');
        String mimeType = semicolonIndex >= 0 ? header.substring(0, semicolonIndex) : header;
        return mimeType.length() > 0 ? mimeType : null;
    }

    /**
     * Base64 data is decoded; other data is percent-decoded text.
     */
    private static byte[] getDataFromDataUrl(String dataUrl) throws IOException {
        int commaIndex = checkDataUrl(dataUrl);
        String header = dataUrl.substring(0, commaIndex);
        String data = dataUrl.substring(commaIndex + 1);
        if (header.endsWith(";base64")) {
            try {
                return Base64.decode(data, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid base64 data in data URL", e);
            }
        }
        return Uri.decode(data).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the index of the comma that ends the header.
     */
    private static int checkDataUrl(String dataUrl) throws IOException {
        int commaIndex = dataUrl != null ? dataUrl.indexOf(',') : -1;
        if (dataUrl == null || !dataUrl.startsWith("data:") || commaIndex < 0) {
            throw new IOException("Not a data URL");
        }
        return commaIndex;
    }

    private static void writeStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to close a stream", e);
            }
        }
    }
}
