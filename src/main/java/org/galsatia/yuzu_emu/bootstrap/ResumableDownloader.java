/*
 * Downloads one URL into a file with retries, HTTP range resumption and a cached redirect target.
 * download loops over downloadOnce, waiting while the listener reports offline and retrying
 * network errors until the MAX_FAILED_TRIES-th failure counted while online. After the first
 * failure it switches to resume mode, so later tries send a Range header from the file's current
 * length. downloadOnce follows redirects by hand through connectWithRedirects, keeps the final
 * link in a sidecar file named after the destination plus ".url", and streams the body to disk,
 * reporting progress about every PROGRESS_INTERVAL_MS. The listener supplies connectivity,
 * cancellation and progress.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.zip.ZipFile;

public final class ResumableDownloader {
    private static final String TAG = "ResumableDownloader";
    private static final String REFERER = "https://downloads.example/";
    private static final String YANDEX_DISK_REFERER = "https://disk.yandex.ru/";
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final int MAX_FAILED_TRIES = 5;
    private static final int MAX_REDIRECTS = 10;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final long RETRY_DELAY_MS = 1000;
    /**
     * One hour. Cached redirect targets older than this are discarded on a fresh start.
     */
    private static final long CACHED_URL_MAX_AGE_MS = 60 * 60 * 1000L;

    static {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    public interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes, long bytesPerSecond);

        void onOffline();

        boolean shouldStop();

        boolean isOnline();
    }

    /**
     * Unknown size and a fresh start from byte 0.
     */
    public long download(File destFile, String url, ProgressListener listener)
            throws IOException, InterruptedException {
        return download(destFile, url, 0, false, listener);
    }

    public long download(File destFile, String url, long knownTotalBytes, boolean resume,
                         ProgressListener listener) throws IOException, InterruptedException {
        // A resumed file that is already whole is not fetched again.
        if (resume && knownTotalBytes > 0 && destFile.length() == knownTotalBytes
                && isValidZip(destFile)) {
            listener.onProgress(knownTotalBytes, knownTotalBytes, 0);
            return knownTotalBytes;
        }
        // Emptying the file first means a later resumed try measures its offset only from bytes
        // written during this call.
        if (!resume) {
            truncate(destFile);
        }
        int failures = 0;
        while (true) {
            // Before each try a lost network is reported once and then waited out, checking once
            // per second.
            if (!listener.isOnline()) {
                listener.onOffline();
                waitForNetwork(listener);
            }
            if (listener.shouldStop()) {
                throw new InterruptedException("Download cancelled");
            }
            try {
                return downloadOnce(destFile, url, knownTotalBytes, resume, listener);
            } catch (IOException e) {
                // Tries that fail while offline are not counted: the loop waits for the network.
                if (listener.shouldStop() || !isRetriableError(e)
                        || (listener.isOnline() && ++failures >= MAX_FAILED_TRIES)) {
                    // The fifth retriable failure seen while online is rethrown. A non-retriable
                    // error, such as the "HTTP <code>" IOException for a bad status, is rethrown
                    // at once. An InterruptedException is not caught here.
                    throw e;
                }
                Log.w(TAG, "Download of " + destFile.getName() + " interrupted, resuming", e);
                // Every later try goes on from the bytes already written.
                resume = true;
                Thread.sleep(RETRY_DELAY_MS);
            }
        }
    }

    private long downloadOnce(File destFile, String url, long knownTotalBytes, boolean resume,
                              ProgressListener listener) throws IOException, InterruptedException {
        // readCachedUrl applies its age limit only on a fresh start (resume false). A resumed try
        // keeps using a cached link of any age.
        long offset = resume ? destFile.length() : 0;
        String cachedUrl = readCachedUrl(destFile, !resume);
        // A cached link is tried first, with the manifest URL as the fallback.
        ConnectionResult result = cachedUrl != null
                ? connectWithRedirects(cachedUrl, offset, url, true)
                : connectWithRedirects(url, offset, url, false);
        // fromCache is true only when the cached link answered without a further redirect. A
        // cached link that led elsewhere, or was replaced by the fresh URL, has its sidecar
        // deleted.
        boolean fromCache = result.finalUrl.equals(cachedUrl);
        if (cachedUrl != null && !fromCache) {
            deleteCachedUrl(destFile);
        }
        HttpURLConnection connection = result.connection;
        try {
            int code = result.responseCode;
            if (code < 200 || code >= 300) {
                // The service refreshes the manifest on the text "HTTP 403".
                throw new IOException("HTTP " + code + " for " + url);
            }
            // Saved only when redirects actually led away from the manifest URL, so later tries
            // can skip the redirect chain.
            if (!result.finalUrl.equals(url) && shouldCacheResolvedUrl(result.finalUrl, fromCache)) {
                saveCachedUrl(destFile, result.finalUrl);
            }
            // A 206 answer appends to the bytes already written, and a 200 answer starts over.
            boolean append = offset > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            // Example: an offset of 1000 answered 206 with "Content-Range: bytes 1000-4999/5000"
            // starts the count at 1000 with a total of 5000. A 200 answer to the same request
            // rewrites the file from byte 0.
            long downloaded = append ? offset : 0;
            long total = append
                    ? parseTotalFromContentRange(connection.getHeaderField("Content-Range"))
                    : connection.getContentLengthLong();
            // Falls back to the caller's size when the server gives none. A total of 0 or less
            // disables the short-body check below.
            if (total <= 0) {
                total = knownTotalBytes;
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            long speed = 0;
            long lastReportNanos = System.nanoTime();
            long lastReportBytes = downloaded;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destFile, append)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (listener.shouldStop()) {
                        throw new InterruptedException("Download cancelled");
                    }
                    out.write(buffer, 0, read);
                    downloaded += read;
                    long elapsedMs = (System.nanoTime() - lastReportNanos) / 1_000_000L;
                    if (elapsedMs >= PROGRESS_INTERVAL_MS) {
                        // Bytes since the last report scaled to one second. Example: 3145728 bytes
                        // in 600 ms gives 5242880 B/s.
                        speed = (downloaded - lastReportBytes) * 1000L / elapsedMs;
                        listener.onProgress(downloaded, total, speed);
                        lastReportNanos = System.nanoTime();
                        lastReportBytes = downloaded;
                    }
                }
            }
            // A body that ends short is raised as EOFException, which isRetriableError accepts, so
            // the next try resumes from the bytes written.
            if (total > 0 && downloaded < total) {
                throw new EOFException("Connection closed after " + downloaded + " of " + total
                        + " bytes");
            }
            // A final report is always sent, so files read in under PROGRESS_INTERVAL_MS still
            // report their end state.
            long elapsedMs = (System.nanoTime() - lastReportNanos) / 1_000_000L;
            if (elapsedMs > 0) {
                speed = (downloaded - lastReportBytes) * 1000L / elapsedMs;
            }
            listener.onProgress(downloaded, total, speed);
            return downloaded;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * With allowCachedRedirect, startUrl is the cached link: it is used when it answers 2xx, and
     * otherwise freshUrl is resolved again. Redirects are followed by hand so that each hop gets
     * its own referer.
     */
    private ConnectionResult connectWithRedirects(String startUrl, long offset, String freshUrl,
                                                  boolean allowCachedRedirect) throws IOException {
        if (allowCachedRedirect) {
            try {
                ConnectionResult cached = connectWithRedirects(startUrl, offset, freshUrl, false);
                if (cached.responseCode >= 200 && cached.responseCode < 300) {
                    return cached;
                }
                // A cached link that answered a non-2xx status is closed before the fresh URL is
                // tried. Failures of the fresh URL propagate to the caller.
                cached.connection.disconnect();
                Log.i(TAG, "Cached link answered HTTP " + cached.responseCode);
            } catch (IOException e) {
                Log.i(TAG, "Cached link failed: " + e);
            }
            return connectWithRedirects(freshUrl, offset, freshUrl, false);
        }
        ConnectionResult result = new ConnectionResult();
        result.finalUrl = startUrl;
        for (int redirects = 0; ; redirects++) {
            result.connection = openRawConnection(result.finalUrl, offset, freshUrl);
            result.responseCode = result.connection.getResponseCode();
            String location = result.connection.getHeaderField("Location");
            // Returns the first answer that is not a 3xx with a Location header. After
            // MAX_REDIRECTS hops the last 3xx is returned as it is, and the caller rejects it as
            // non-2xx.
            if (result.responseCode < 300 || result.responseCode >= 400 || location == null
                    || redirects >= MAX_REDIRECTS) {
                return result;
            }
            // Each hop's connection is closed before the next one opens, and the Range header is
            // sent again on every hop.
            result.connection.disconnect();
            result.finalUrl = resolveLocation(location, result.finalUrl);
        }
    }

    /**
     * freshUrl appears only in the debug log. The referer is chosen per host, so a hop onto a
     * Yandex download host is sent the Yandex Disk referer.
     */
    private HttpURLConnection openRawConnection(String urlString, long offset, String freshUrl)
            throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Byte counts and ranges are of the file itself, not of a compressed body.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Referer",
                isYandexDownloadHost(url.getHost()) ? YANDEX_DISK_REFERER : REFERER);
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        Log.d(TAG, "GET " + urlString + " from byte " + offset + " for " + freshUrl);
        return connection;
    }

    static boolean isYandexDownloadHost(String host) {
        if (host == null) {
            return false;
        }
        String name = host.toLowerCase(Locale.ROOT);
        // Matches hosts ending in ".yandex.net" or starting with "downloader.disk.yandex.",
        // case-insensitively.
        return name.endsWith(".yandex.net") || name.startsWith("downloader.disk.yandex.");
    }

    /**
     * A link that came from the cache is already saved there.
     */
    private boolean shouldCacheResolvedUrl(String url, boolean fromCache) {
        // The "http" prefix also matches https links.
        return !fromCache && url.startsWith("http");
    }

    private String resolveLocation(String location, String baseUrl) throws IOException {
        return GameManifestFetcher.resolveLocation(location, baseUrl);
    }

    /**
     * "bytes 100-999/1000" gives 1000. A missing header or an unknown "*" total gives -1.
     */
    private long parseTotalFromContentRange(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Time-outs, resets, refused or dropped connections and failed lookups, anywhere in the
     * cause chain.
     */
    private boolean isRetriableError(Exception error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            // A null message becomes the text "null", so the substring checks never see null.
            String message = String.valueOf(cause.getMessage());
            if (cause instanceof SocketException || cause instanceof SocketTimeoutException
                    || cause instanceof EOFException || cause instanceof UnknownHostException
                    || message.contains("Premature EOF") || message.contains("unexpected end of stream")) {
                return true;
            }
        }
        return false;
    }

    private void truncate(File file) throws IOException {
        // Opening without append cuts the file to zero length, creating it if missing.
        new FileOutputStream(file).close();
    }

    private boolean isValidZip(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            // Used only by the short-circuit for a resumed file that is already whole. An archive
            // with no entries counts as invalid.
            return zip.size() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private File getUrlCacheFile(File destFile) {
        return new File(destFile.getAbsolutePath() + ".url");
    }

    /**
     * Returns the cached link, or null. With refreshExpired, a link cached longer ago than
     * CACHED_URL_MAX_AGE_MS is dropped, since download links are signed for a limited time.
     */
    private String readCachedUrl(File destFile, boolean refreshExpired) {
        File cacheFile = getUrlCacheFile(destFile);
        if (!cacheFile.isFile()) {
            return null;
        }
        if (refreshExpired
                && System.currentTimeMillis() - cacheFile.lastModified() > CACHED_URL_MAX_AGE_MS) {
            deleteCachedUrl(destFile);
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(cacheFile))) {
            String url = reader.readLine();
            // Only the first line is used, trimmed. A blank or empty file gives null.
            return url == null || url.trim().isEmpty() ? null : url.trim();
        } catch (IOException e) {
            return null;
        }
    }

    private void saveCachedUrl(File destFile, String url) {
        try (FileWriter writer = new FileWriter(getUrlCacheFile(destFile))) {
            writer.write(url);
        } catch (IOException e) {
            // A failed write is only logged, and the download goes on without a cached link.
            Log.w(TAG, "Cannot cache the link for " + destFile.getName(), e);
        }
    }

    private void deleteCachedUrl(File destFile) {
        //noinspection ResultOfMethodCallIgnored
        getUrlCacheFile(destFile).delete();
    }

    private void waitForNetwork(ProgressListener listener) throws InterruptedException {
        // Returns when the network is back or a stop is requested. The caller checks shouldStop
        // right after.
        while (!listener.isOnline() && !listener.shouldStop()) {
            Thread.sleep(RETRY_DELAY_MS);
        }
    }

    /**
     * Mutable holder, so connectWithRedirects can return the open connection together with its
     * status and the URL that produced it.
     */
    private static final class ConnectionResult {
        HttpURLConnection connection;
        int responseCode;
        String finalUrl;
    }
}
