package com.ixlerel.dev2092.app87824;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the Shoutcast v1 status page of a live stream: for the stream url
 * scheme://host:port/path it requests scheme://host:port/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 * <p>
 * Exactly one onStreamInfo call ends every task that is not cancelled. A failure first calls
 * onError(url, code) with the stream url and then onStreamInfo(StreamInfo.empty()). Codes: -1 the
 * page is not a status line, -3 the server answered with another status than 200 or the url is not
 * http(s); both mean the stream has no usable 7.html. -2 is an I/O error or a timeout, which may
 * pass.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamInfo> {
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_NO_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    // DNAS 1.x may answer anything but a browser with the audio itself, so the read is bounded.
    private static final int MAX_PAGE_BYTES = 16384;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    public interface StreamCallback {
        void onStreamInfo(StreamInfo info);

        /**
         * @param url  the stream url the task was given
         * @param code one of the ERROR_ codes
         */
        void onError(String url, int code);
    }

    private final StreamCallback callback;
    private String url;
    private int errorCode;

    public ShoutcastInfoTask(StreamCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        url = params[0];
        URL pageUrl;
        try {
            URL streamUrl = new URL(url);
            String scheme = streamUrl.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            pageUrl = new URL(scheme, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (IOException e) {
            // Also a null url.
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            StreamInfo info = parse(readPage(connection));
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        callback.onStreamInfo(info);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        String charset = "ISO-8859-1";
        String type = connection.getContentType();
        int at = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
        if (at >= 0) {
            charset = type.substring(at + 8).split(";")[0].trim().replace("\"", "");
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0) {
                page.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return page.toString(charset);
    }

    /**
     * Parses the body of a 7.html page, or returns null when it is not a status line. The song
     * title may hold commas, so the line is split into at most seven fields.
     */
    static StreamInfo parse(String html) {
        String text = html;
        String lower = html.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body>", start);
            text = start > 0 ? html.substring(start, end >= 0 ? end : html.length()) : "";
        }
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
