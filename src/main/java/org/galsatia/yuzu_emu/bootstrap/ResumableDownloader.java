package org.galsatia.yuzu_emu.bootstrap;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;

/**
 * Downloads one URL into a file, reporting progress and polling the listener for stop and
 * connectivity. The static block shares the accept-all cookie store with GameManifestFetcher.
 */
public final class ResumableDownloader {
    private static final String TAG = "ResumableDownloader";
    private static final String REFERER = "https://downloads.example/";
    private static final String YANDEX_DISK_REFERER = "https://disk.yandex.ru/";
    /**
     * Read and write chunk size, 64 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    static {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    /**
     * shouldStop and isOnline are polled by the downloader. onOffline signals a pause for the
     * network, and onProgress gets bytes for the current file only.
     */
    public interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes, long bytesPerSecond);

        void onOffline();

        boolean shouldStop();

        boolean isOnline();
    }

    public native long download(File destFile, String url, ProgressListener listener);

    /**
     * knownTotalBytes is the expected size, with 0 or less meaning unknown. GameDownloadService
     * always passes resume as false.
     */
    public native long download(File destFile, String url, long knownTotalBytes, boolean resume,
                                ProgressListener listener);

    private native long downloadOnce(File destFile, String url, long knownTotalBytes, boolean resume,
                                     ProgressListener listener);

    private native ConnectionResult connectWithRedirects(String startUrl, long offset, String freshUrl,
                                                         boolean allowCachedRedirect);

    private native HttpURLConnection openRawConnection(String urlString, long offset, String freshUrl);

    private static native boolean isYandexDownloadHost(String host);

    private native boolean shouldCacheResolvedUrl(String url, boolean fromCache);

    private native String resolveLocation(String location, String baseUrl);

    private native long parseTotalFromContentRange(String contentRange);

    private native boolean isRetriableError(Exception error);

    private native void truncate(File file);

    private native boolean isValidZip(File file);

    private native File getUrlCacheFile(File destFile);

    private native String readCachedUrl(File destFile, boolean refreshExpired);

    private native void saveCachedUrl(File destFile, String url);

    private native void deleteCachedUrl(File destFile);

    private native void waitForNetwork(ProgressListener listener);

    /**
     * An open connection with its response code and the URL reached after redirects.
     */
    private static final class ConnectionResult {
        HttpURLConnection connection;
        int responseCode;
        String finalUrl;
    }
}
