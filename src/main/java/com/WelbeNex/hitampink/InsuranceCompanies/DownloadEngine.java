/*
 * Downloads an HTTP resource to a file in one blocking call. The status and MIME type are checked
 * before the file is opened, so a rejected response leaves an existing destination untouched. The
 * body is then copied in 8 KB reads, with a report each time at least bufferSize more bytes have
 * arrived, and the listener's answer to a report is the only way to cancel. Nested finally blocks
 * delete the file unless the copy completed, and they disconnect on every path.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HTTP, reporting progress to a listener that may cancel it. */
public class DownloadEngine {

    public interface ProgressListener {
        /** The response's length, or 0 when the server does not give it. */
        void setTotalBytes(long totalBytes);

        /** How many bytes are read between two progress reports. */
        int bufferSize();

        /** Reports the bytes written so far; returns true when the download was cancelled. */
        boolean onProgress(long progressBytes);
    }

    /**
     * A response that is not 2xx, or whose MIME type is one of the unacceptable ones, throws
     * IOException. A cancelled or failed download leaves no partial file behind.
     */
    public static void download(String fromUri, File destination, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header must be set before this
            // call.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the set must hold lowercase types.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);

            // getContentLength returns -1 when the length is unknown, and that is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int step = listener.bufferSize();
            long done = 0, reported = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a step of 8192 and reads of 8192, 8192 and 3616 bytes, reports go out
                    // at 8192 and 16384, and the remaining 3616 are reported after the loop.
                    if (done - reported >= step) {
                        reported = done;
                        // Returning on a cancel leaves complete false, so the finally block
                        // deletes the partial file.
                        if (listener.onProgress(done))
                            return;
                    }
                }
                // When the last bytes were already reported (done equal to reported, as for an
                // empty body at 0), there is no second report; otherwise a final report is sent,
                // and a cancel there also counts as incomplete.
                complete = done == reported || !listener.onProgress(done);
            } finally {
                // This is also reached when read or write throws; the exception propagates after
                // the file is deleted.
                if (!complete)
                    destination.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
