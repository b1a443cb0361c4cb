/*
 * Turns the configured manifest address into an ordered list of BootstrapDownloadItem entries.
 * fetch follows redirects by hand. A 2xx answer with a non-binary content type whose body starts
 * with { or [ is parsed as JSON. Any other 2xx answer makes the address itself a single download,
 * which resolveDirectDownloadUrl probes for its final URL, file name and length. A process-wide
 * CookieManager that accepts all cookies is installed when none is set, so HttpURLConnection sends
 * cookies set on one hop with the later requests.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameManifestFetcher {
    private static final String REFERER = "https://downloads.example/";
    private static final String YANDEX_DISK_REFERER = "https://disk.yandex.ru/";
    /**
     * Both the mark limit for the JSON sniff and the cap on the manifest body read, so a longer
     * body is cut at 64 KiB.
     */
    private static final int MAX_BODY_BYTES = 64 * 1024;
    private static final String DEFAULT_DIRECT_FILE_NAME = "game.zip";
    private static final String MANIFEST_URL_PROPERTY = "bootstrap.manifest_url";
    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MS = 15_000;
    /**
     * The file name of a Content-Disposition header, plain or as filename*=UTF-8''...
     */
    private static final Pattern DISPOSITION_FILE_NAME =
            Pattern.compile("filename\\*?=\\s*(?:[\\w-]+'[^']*')?\"?([^\";]+)",
                    Pattern.CASE_INSENSITIVE);

    static {
        // Installed only when no handler exists, so a handler set elsewhere in the process is
        // kept.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    private GameManifestFetcher() {
    }

    /**
     * Reads the manifest at the system property bootstrap.manifest_url, by default the download
     * site's manifest. An address that answers with the game file itself gives one item.
     */
    public static List fetch() throws IOException, JSONException {
        String manifestUrl = System.getProperty(MANIFEST_URL_PROPERTY, REFERER + "manifest.json");
        String url = manifestUrl;
        // Once MAX_REDIRECTS redirects have been followed, a further redirect is not followed and
        // fails the 2xx check as an "HTTP 3xx" IOException.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = openManifestConnection(url);
            try {
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (isRedirect(code) && location != null && redirects < MAX_REDIRECTS) {
                    url = resolveLocation(location, url);
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for manifest " + url);
                }
                // A binary content type skips sniffing, and a text body that does not look like
                // JSON also falls through. Both cases reach the direct-download probe below.
                if (!isBinaryContentType(connection.getContentType())) {
                    BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                    if (looksLikeJson(in)) {
                        return parseJsonManifest(readUtf8Body(in));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Probed only once this connection is closed, so the server is not left sending
            // the file.
            return singletonFromDirectUrl(manifestUrl);
        }
    }

    /**
     * Issues a request whose body is never read, only to learn where the redirects end. The file
     * name comes from Content-Disposition when it matches, otherwise from the last URL path
     * segment. The size is Content-Length, or -1 when unknown.
     */
    private static ResolvedDirectDownload resolveDirectDownloadUrl(String url) throws IOException {
        String current = url;
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = openProbeConnection(current,
                    isYandexDownloadHost(new URL(current).getHost()) ? YANDEX_DISK_REFERER : REFERER);
            try {
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (isRedirect(code) && location != null && redirects < MAX_REDIRECTS) {
                    current = resolveLocation(location, current);
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + current);
                }
                String disposition = connection.getHeaderField("Content-Disposition");
                Matcher name = disposition == null ? null : DISPOSITION_FILE_NAME.matcher(disposition);
                // Uri.decode turns percent-escapes such as those of a filename*=UTF-8'' value back
                // into characters.
                String fileName = name != null && name.find() ? Uri.decode(name.group(1))
                        : fileNameFromUrl(current);
                return new ResolvedDirectDownload(current, normalizeDirectFileName(fileName),
                        connection.getContentLengthLong());
            } finally {
                connection.disconnect();
            }
        }
    }

    private static List singletonFromDirectUrl(String url) throws IOException {
        ResolvedDirectDownload resolved = resolveDirectDownloadUrl(url);
        return Collections.singletonList(
                new BootstrapDownloadItem(resolved.url, resolved.fileName, resolved.size));
    }

    private static boolean isRedirect(int code) {
        // 300 and 304 are not followed and fall through to the status check.
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    /**
     * True when the first non-blank byte opens a JSON object or array. The stream is reset.
     */
    private static boolean looksLikeJson(BufferedInputStream in) throws IOException {
        // An empty body reads -1 at once and gives false. reset rewinds to the mark, so the body
        // reader still sees the skipped whitespace.
        in.mark(MAX_BODY_BYTES);
        int first;
        do {
            first = in.read();
        } while (first == ' ' || first == '\t' || first == '\r' || first == '\n');
        in.reset();
        return first == '{' || first == '[';
    }

    private static boolean isBinaryContentType(String contentType) {
        // No Content-Type header is treated as not binary, so the body is still sniffed.
        if (contentType == null) {
            return false;
        }
        String type = contentType.toLowerCase(Locale.ROOT);
        return type.startsWith("application/octet-stream") || type.startsWith("application/zip")
                || type.startsWith("application/x-zip") || type.startsWith("binary/");
    }

    /**
     * {"files": [{"name": "A.zip", "url": "http://...", "size": 1234}, ...]}, in file order. A
     * missing size means unknown.
     */
    private static List parseJsonManifest(String body) throws JSONException {
        // "files", "url" and "name" are required and throw JSONException when missing. A missing
        // size becomes 0, which the service treats as unknown.
        JSONArray files = new JSONObject(body).getJSONArray("files");
        List<BootstrapDownloadItem> items = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            items.add(new BootstrapDownloadItem(file.getString("url"), file.getString("name"),
                    file.optLong("size", 0)));
        }
        return items;
    }

    private static String readUtf8Body(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Each read asks for at most the room left under MAX_BODY_BYTES. Example: after 60 KiB,
        // the next read requests at most 4096 bytes.
        while (body.size() < MAX_BODY_BYTES && (read = in.read(buffer, 0,
                Math.min(buffer.length, MAX_BODY_BYTES - body.size()))) != -1) {
            body.write(buffer, 0, read);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    static String resolveLocation(String location, String baseUrl) throws IOException {
        // An absolute Location replaces the base, while a relative one is resolved against the
        // base URL's path.
        return new URL(new URL(baseUrl), location).toString();
    }

    private static HttpURLConnection openManifestConnection(String url) throws IOException {
        HttpURLConnection connection = openProbeConnection(url, REFERER);
        applyManifestHeaders(connection);
        return connection;
    }

    private static HttpURLConnection openProbeConnection(String url, String referer)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Automatic redirects are off so that each hop can be given its own referer and the hop
        // count stays bounded.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Content-Length is then the file's own size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Referer", referer);
        return connection;
    }

    private static void applyManifestHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Accept", "application/json, */*");
        connection.setRequestProperty("Cache-Control", "no-cache");
    }

    /**
     * Delegates so the fetcher and the downloader use the same host rule for choosing the referer.
     */
    private static boolean isYandexDownloadHost(String host) {
        return ResumableDownloader.isYandexDownloadHost(host);
    }

    /**
     * Keeps the last path part and replaces characters that file systems refuse, with game.zip
     * when nothing is left.
     */
    private static String normalizeDirectFileName(String fileName) {
        String name = fileName == null ? "" : fileName;
        // Keeps only the part after the last slash or backslash, then replaces control characters
        // and :*?"<>| with "_". Example: "dir\sub/Game: 1.zip" becomes "Game_ 1.zip". Null, "" or
        // "a/" become "game.zip".
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[\\x00-\\x1f:*?\"<>|]", "_").trim();
        return name.isEmpty() ? DEFAULT_DIRECT_FILE_NAME : name;
    }

    private static String fileNameFromUrl(String url) {
        // getLastPathSegment returns null for a URL without a path, and normalizeDirectFileName
        // turns that into the default name.
        return Uri.parse(url).getLastPathSegment();
    }

    private static final class ResolvedDirectDownload {
        final String url;
        final String fileName;
        final long size;

        ResolvedDirectDownload(String url, String fileName, long size) {
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }
    }
}
