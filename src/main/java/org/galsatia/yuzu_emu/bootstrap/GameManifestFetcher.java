package org.galsatia.yuzu_emu.bootstrap;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Resolves the download manifest into a raw List. GameDownloadService reads each element as a
 * BootstrapDownloadItem and reads it by position.
 */
public final class GameManifestFetcher {
    private static final String REFERER = "https://downloads.example/";
    private static final String YANDEX_DISK_REFERER = "https://disk.yandex.ru/";
    /**
     * Upper bound, 64 KiB, on how much of a response body is read as manifest text.
     */
    private static final int MAX_BODY_BYTES = 64 * 1024;
    private static final String DEFAULT_DIRECT_FILE_NAME = "game.zip";

    static {
        // Installs a process-wide cookie store that accepts every cookie, only if none exists yet.
        // ResumableDownloader does the same, so whichever class loads first sets the store both
        // share.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    private GameManifestFetcher() {
    }

    public static native List fetch();

    private static native ResolvedDirectDownload resolveDirectDownloadUrl(String url);

    private static native List singletonFromDirectUrl(String url);

    private static native boolean isRedirect(int code);

    private static native boolean looksLikeJson(BufferedInputStream in);

    private static native boolean isBinaryContentType(String contentType);

    private static native List parseJsonManifest(String body);

    private static native String readUtf8Body(InputStream in);

    private static native String resolveLocation(String location, String baseUrl);

    private static native HttpURLConnection openManifestConnection(String url);

    private static native HttpURLConnection openProbeConnection(String url, String referer);

    private static native void applyManifestHeaders(HttpURLConnection connection);

    private static native boolean isYandexDownloadHost(String host);

    private static native String normalizeDirectFileName(String fileName);

    private static native String fileNameFromUrl(String url);

    /**
     * Link, file name and size resolved for a single direct file.
     */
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
