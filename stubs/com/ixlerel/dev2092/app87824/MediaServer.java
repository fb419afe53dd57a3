// Stand-in for the web hosts of the tracks (media server for development and tests; not part of the app).
package com.ixlerel.dev2092.app87824;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the web hosts of the tracks (not part of the app): a small HTTP server on
 * 127.0.0.1 that serves the audio files of one folder.
 * <ul>
 * <li>GET/HEAD /files/NAME: an audio file of the folder (.ogg, .mp3, .wav), or an image (.png,
 * .jpg) used as the feed's cover.</li>
 * <li>GET /feed.xml: an RSS 2.0 feed with one item per audio file (title, description,
 * enclosure).</li>
 * <li>GET /stream: a live stream that loops the audio files in name order, sent at the configured
 * bitrate; every listener hears the same position.</li>
 * <li>GET /7.html: the Shoutcast v1 status page
 * "current,status,peak,max,unique,bitrate,song title", counted from the open /stream
 * connections.</li>
 * </ul>
 * Run it with {@code java stubs/com/ixlerel/dev2092/app87824/MediaServer.java FOLDER [PORT]}
 * (default port 8765). Tests call {@link #start(File, int)} and {@link #stop()}.
 */
public class MediaServer implements HttpHandler {
    public static final int DEFAULT_PORT = 8765;
    /** Listener cap of the stream, shown as max listeners; more connections get 503. */
    public static final int MAX_LISTENERS = 32;
    /** Bitrate of the stream in kbit/s; the loop is sent at this rate. */
    public static final int BITRATE = 128;

    private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
    // The first second goes out at once, so a player can start without waiting.
    private static final long PREBUFFER_MILLIS = 1000;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final long sourceStart = System.currentTimeMillis();

    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<String>();

    private MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // One thread per exchange, so an open stream does not hold up the other requests.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "MediaServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts serving {@code folder} on 127.0.0.1. Port 0 picks a free port; see {@link #getPort()}.
     */
    public static MediaServer start(File folder, int port) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("Not a folder: " + folder);
        }
        return new MediaServer(folder, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Base url of the server, e.g. http://localhost:8765
     */
    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java MediaServer.java FOLDER [PORT]");
            System.exit(2);
        }
        MediaServer mediaServer = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("Serving " + mediaServer.folder.getAbsolutePath() + " at " + mediaServer.getUrl()
                + " (/files/NAME, /feed.xml, /stream, /7.html)");
        // The server's own dispatcher thread keeps the program running until it is killed.
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                sendText(exchange, 405, "text/plain", "Method not allowed");
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else if (path.equals("/feed.xml")) {
                sendText(exchange, 200, "application/rss+xml; charset=UTF-8", feed(exchange));
            } else if (path.equals("/stream")) {
                sendStream(exchange);
            } else if (path.equals("/7.html")) {
                sendText(exchange, 200, "text/html; charset=UTF-8", statusPage());
            } else {
                sendText(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    /** Audio files of the folder, sorted by name. */
    List<File> audioFiles() {
        List<File> files = new ArrayList<File>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && audioType(file.getName()) != null) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    static String audioType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".ogg") || lower.endsWith(".oga")) {
            return "audio/ogg";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        return null;
    }

    static String imageType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return null;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        String type = audioType(name) != null ? audioType(name) : imageType(name);
        // Only plain names of files directly in the folder.
        if (type == null || name.contains("/") || name.contains("\\") || !file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            headers.set("Content-Length", Long.toString(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        InputStream in = new FileInputStream(file);
        try {
            copy(in, exchange.getResponseBody());
        } finally {
            in.close();
        }
    }

    private String feed(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + getPort());
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        String name = folder.getAbsoluteFile().getName();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n")
                .append("<title>").append(xmlEscape(name)).append("</title>\n")
                .append("<link>").append(base).append("/feed.xml</link>\n")
                .append("<description>").append(xmlEscape("Audio files of the folder " + name)).append("</description>\n")
                .append("<itunes:author>MediaServer</itunes:author>\n");
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && imageType(file.getName()) != null) {
                    String imageUrl = base + "/files/" + urlName(file.getName());
                    xml.append("<image><url>").append(xmlEscape(imageUrl)).append("</url><title>")
                            .append(xmlEscape(name)).append("</title><link>").append(base)
                            .append("/feed.xml</link></image>\n")
                            .append("<itunes:image href=\"").append(xmlEscape(imageUrl)).append("\"/>\n");
                    break;
                }
            }
        }
        for (File file : audioFiles()) {
            String url = base + "/files/" + urlName(file.getName());
            xml.append("<item>\n")
                    .append("<title>").append(xmlEscape(baseName(file.getName()))).append("</title>\n")
                    .append("<description>").append(xmlEscape(file.getName() + ", " + file.length() + " bytes"))
                    .append("</description>\n")
                    .append("<enclosure url=\"").append(xmlEscape(url)).append("\" type=\"")
                    .append(audioType(file.getName())).append("\" length=\"").append(file.length()).append("\"/>\n")
                    .append("<guid>").append(xmlEscape(url)).append("</guid>\n")
                    .append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n")
                    .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        return xml.toString();
    }

    /**
     * Where the loop is now: the file index and the byte offset in it. The source runs in real time
     * from the server's start at BYTES_PER_SECOND, so every listener gets the same position.
     */
    private long[] sourcePosition(List<File> files, long totalBytes) {
        long position = (System.currentTimeMillis() - sourceStart) * BYTES_PER_SECOND / 1000 % totalBytes;
        int index = 0;
        while (position >= files.get(index).length()) {
            position -= files.get(index).length();
            index++;
        }
        return new long[]{index, position};
    }

    private static long totalBytes(List<File> files) {
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        return total;
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        List<File> files = audioFiles();
        long totalBytes = totalBytes(files);
        if (totalBytes == 0) {
            sendText(exchange, 503, "text/plain", "No stream source");
            return;
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", audioType(files.get(0).getName()));
        headers.set("icy-name", folder.getAbsoluteFile().getName());
        headers.set("icy-br", Integer.toString(BITRATE));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                sendText(exchange, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(address);
        }
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long[] start = sourcePosition(files, totalBytes);
            int index = (int) start[0];
            long offset = start[1];
            byte[] buffer = new byte[BYTES_PER_SECOND / 10];
            long sent = 0;
            long startMillis = System.currentTimeMillis();
            while (true) {
                RandomAccessFile in = new RandomAccessFile(files.get(index), "r");
                try {
                    in.seek(offset);
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                        sent += n;
                        long wait = startMillis + sent * 1000 / BYTES_PER_SECOND - PREBUFFER_MILLIS
                                - System.currentTimeMillis();
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                } finally {
                    in.close();
                }
                offset = 0;
                index = (index + 1) % files.size();
            }
        } catch (InterruptedException e) {
            // stop() ends the open streams.
        } catch (IOException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /**
     * The Shoutcast v1 status line: current listeners, stream status, peak, max, unique listeners,
     * bitrate, and the name of the file the loop is now playing.
     */
    String statusPage() {
        List<File> files = audioFiles();
        long totalBytes = totalBytes(files);
        String title = "";
        int status = 0;
        if (totalBytes > 0) {
            status = 1;
            title = baseName(files.get((int) sourcePosition(files, totalBytes)[0]).getName());
        }
        int current;
        int peak;
        int unique;
        synchronized (this) {
            current = currentListeners;
            peak = peakListeners;
            unique = listenerAddresses.size();
        }
        return "<html><body>" + current + "," + status + "," + peak + "," + MAX_LISTENERS + "," + unique
                + "," + BITRATE + "," + title + "</body></html>";
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String urlName(String name) {
        try {
            return java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xmlEscape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
