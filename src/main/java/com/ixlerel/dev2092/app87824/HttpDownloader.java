package com.ixlerel.dev2092.app87824;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies an http(s) resource to a file. The data goes to a ".part" file beside the target, renamed
 * to the target only when the whole body has arrived, so a failed or cancelled download never
 * leaves a partial file at the target path.
 */
public final class HttpDownloader {

    public interface ProgressListener {

        /**
         * Called once before the copy starts, with the Content-Length, or -1 when unknown.
         */
        void setTotalBytes(long totalBytes);

        /**
         * @return the number of bytes between two onProgress calls
         */
        int getProgressInterval();

        /**
         * @return true to cancel the download
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Returns normally when the listener cancels the download; the target file is then left as it
     * was.
     *
     * @param acceptHeader sent as the Accept header when not empty
     * @param unacceptableMimeTypes response media types that are refused with an IOException; may
     *                              be null
     * @param listener may be null
     * @throws IOException on a network error, a response other than 2xx or an unacceptable type
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = connect(fromUri, acceptHeader);
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mediaType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mediaType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mediaType + ": " + fromUri);
                    }
                }
            }

            int interval = 0;
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLength());
                interval = listener.getProgressInterval();
            }

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long copied = 0;
                long nextProgress = interval;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (listener != null && copied >= nextProgress) {
                        nextProgress = copied + interval;
                        if (listener.onProgress(copied)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }

            if (!cancelled) {
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile.getPath());
                }
                complete = true;
            }
        }
        finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }

    /**
     * @return a connection with a 2xx response
     */
    private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        URLConnection urlConnection = url.openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an http url: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(String.format(Locale.US, "HTTP %d %s: %s", code, message, url));
        }
        return connection;
    }
}
