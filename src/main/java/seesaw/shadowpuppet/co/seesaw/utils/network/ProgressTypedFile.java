package seesaw.shadowpuppet.co.seesaw.utils.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

/**
 * A file request body that reports how many bytes have been written so far. The listener is
 * called on the thread that writes the request, not on the main thread.
 */
public class ProgressTypedFile extends TypedFile {

    private static final int BUFFER_SIZE = 4096;

    public interface ProgressListener {
        void transferred(long bytesTransferred);
    }

    private ProgressListener mListener;

    public ProgressTypedFile(String mimeType, File file, ProgressListener listener) {
        super(mimeType, file);
        mListener = listener;
    }

    /**
     * Reported totals grow after every buffer written, and the last one equals the file length.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream in = new FileInputStream(file());
        long total = 0;
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                mListener.transferred(total);
            }
        } finally {
            in.close();
        }
    }
}
