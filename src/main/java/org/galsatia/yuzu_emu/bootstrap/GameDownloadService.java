/*
 * Runs the first-launch setup as an Android foreground service. One worker thread unpacks bundled
 * data through AssetsExtractor, waits for a network, fetches the game list with
 * GameManifestFetcher, then downloads the listed items one by one with ResumableDownloader and
 * renames each finished download to its final name. Phase and progress events go both to
 * BootstrapUiBridge and to package-scoped broadcasts, while BootstrapNotifier keeps the foreground
 * notification current. The NetworkMonitor callbacks, the worker and the downloader listeners
 * share the volatile flags pausedForNetwork and stopRequested. onCreate must run before
 * onStartCommand, because the notifier it builds is needed for startForeground.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class GameDownloadService extends Service {
    private static final String TAG = "GameDownloadService";

    static final int FOREGROUND_NOTIFICATION_ID = 17732;
    /**
     * Values sent as the "phase" extra of phase and progress intents; no code 2 is sent by this
     * class.
     */
    private static final int PHASE_DOWNLOADING = 1;
    private static final int PHASE_OFFLINE = 3;
    private static final int PHASE_UNPACKING = 4;

    private BootstrapNotifier notifier;
    private NetworkMonitor networkMonitor;
    private Thread worker;
    /**
     * Set only by onDestroy on the main thread and polled from the worker thread through the
     * shouldStop callbacks and the wait loops, so it must be volatile to be seen across threads.
     */
    private volatile boolean stopRequested = false;
    /**
     * Written by the network callbacks, by the downloader's onOffline and by waitUntilOnline.
     * waitUntilOnline uses it to broadcast the offline phase once per outage and the downloading
     * phase once on return.
     */
    private volatile boolean pausedForNetwork = false;

    /**
     * Guards the check-and-create of worker, so two start commands handled close together cannot
     * both start a thread.
     */
    private final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = new BootstrapNotifier(this);
        // These callbacks only flip pausedForNetwork and report the phase. Resuming a stalled
        // transfer is left to ResumableDownloader, which polls isOnline itself.
        networkMonitor = new NetworkMonitor(this, new NetworkMonitor.Listener() {
            @Override
            public void onNetworkAvailable() {
                pausedForNetwork = false;
                broadcastPhase(PHASE_DOWNLOADING,
                        getString(R.string.bootstrap_downloading));
            }

            @Override
            public void onNetworkLost() {
                pausedForNetwork = true;
                broadcastPhase(PHASE_OFFLINE, getString(R.string.bootstrap_offline));
                notifier.update(getString(R.string.bootstrap_notification_title),
                        getString(R.string.bootstrap_offline), -1);
            }
        });
        networkMonitor.register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, before the worker check, so each start puts the service
        // into the foreground. From Android Q on, the data-sync foreground type is passed as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_NOTIFICATION_ID,
                    notifier.buildNotification(getString(R.string.bootstrap_notification_title),
                            getString(R.string.bootstrap_downloading), 0),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID,
                    notifier.buildNotification(getString(R.string.bootstrap_notification_title),
                            getString(R.string.bootstrap_downloading), 0));
        }

        synchronized (lock) {
            // A new worker starts only when none exists or the last one has ended. A start during
            // a run therefore only refreshes the notification, and stopRequested is cleared so the
            // new run is not cancelled at once.
            if (worker == null || !worker.isAlive()) {
                stopRequested = false;
                worker = new Thread(new Worker(), "GameDownloadWorker");
                worker.start();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so an
        // interrupted setup continues only after a new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only requests the stop and does not join the worker. The worker sees the flag at its
        // next poll, ends with an InterruptedException, and that is reported as an error.
        stopRequested = true;
        if (networkMonitor != null) {
            networkMonitor.unregister();
        }
        notifier.cancel();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Carries out the whole setup in a fixed order: unpack, wait for a network, fetch the
     * manifest, then download and rename each item. Any exception, cancellation included, ends in
     * dispatchError and stopSelf.
     */
    private final class Worker implements Runnable {
        @Override
        @SuppressWarnings("ConstantConditions")
        public void run() {
            try {
                // Extraction runs only when the data is not yet in place. Its shouldStop callback
                // lets onDestroy cut the unpack short.
                if (!AssetsExtractor.isAssetsExtracted(GameDownloadService.this)) {
                    broadcastPhase(PHASE_UNPACKING,
                            getString(R.string.bootstrap_unpacking_data));
                    notifier.update(getString(R.string.bootstrap_notification_title),
                            getString(R.string.bootstrap_unpacking_data), 0);

                    AssetsExtractor.extract(GameDownloadService.this, new UnzipHelper.ProgressListener() {
                        @Override
                        public void onProgress(int percent) {
                            broadcastProgress(PHASE_UNPACKING, percent,
                                    0, 0, 0, getString(R.string.bootstrap_unpacking_data),
                                    null, 0, 0);
                            notifier.update(getString(R.string.bootstrap_notification_title),
                                    getString(R.string.bootstrap_unpacking_data) + " " + percent + "%",
                                    percent);
                        }

                        @Override
                        public boolean shouldStop() {
                            return stopRequested;
                        }
                    });
                }

                // Checked again after extracting, so a failed or cancelled unpack ends the run
                // before any network use.
                if (!AssetsExtractor.isAssetsExtracted(GameDownloadService.this)) {
                    throw new Exception("Local data files were not prepared (files.zip unpack failed)");
                }

                // Blocks until isOnline is true, checking stopRequested once per second.
                waitUntilOnline("manifest");

                List<BootstrapDownloadItem> items = GameManifestFetcher.fetch();
                File gamesDir = BootstrapPaths.getGamesDir(GameDownloadService.this);

                // The overall figures count items already finished on disk as done, so the
                // percentage resumes where it left off. Example: sizes 400 and 600 with the first
                // already complete give totalBytes 1000 and completedBytes 400. Items with size 0
                // add nothing to either figure.
                long totalBytes = 0;
                long completedBytes = 0;
                for (BootstrapDownloadItem item : items) {
                    totalBytes += item.size;
                    if (isGameFileComplete(gamesDir, item)) {
                        completedBytes += item.size;
                    }
                }

                broadcastPhase(PHASE_DOWNLOADING,
                        getString(R.string.bootstrap_downloading));

                ResumableDownloader downloader = new ResumableDownloader();
                int index = 0;
                int fileCount = items.size();
                // An index loop rather than for-each, because the HTTP 403 path replaces items and
                // fileCount mid-loop.
                while (index < fileCount) {
                    if (stopRequested) {
                        throw new InterruptedException("Download cancelled");
                    }

                    BootstrapDownloadItem item = items.get(index);
                    File zipFile = new File(gamesDir, item.getZipFileName());
                    File nspFile = new File(gamesDir, item.getNspFileName());

                    if (isGameFileComplete(gamesDir, item)) {
                        index++;
                        continue;
                    }

                    // A download file that already reaches the listed size is renamed without
                    // fetching it again. With an unknown size (0) this shortcut is skipped.
                    if (item.size > 0 && zipFile.exists() && zipFile.length() >= item.size) {
                        finalizeZipToNsp(zipFile, nspFile);
                        completedBytes += item.size;
                        index++;
                        continue;
                    }

                    final String fileName = item.getNspFileName();
                    final int fileIndex = index + 1;

                    // Effectively final copies for the listener, which also pin the figures the
                    // listener reports for this item even if the 403 path later refreshes the
                    // manifest.
                    final long baseCompleted = completedBytes;
                    final long aggregateTotalBytes = totalBytes;
                    final int currentFileCount = fileCount;

                    try {
                        // With resume false the downloader empties zipFile and fetches from byte
                        // 0. Range resumption happens only inside the downloader's own retry loop.
                        downloader.download(zipFile, item.url, item.size, false,
                                new ResumableDownloader.ProgressListener() {
                                    @Override
                                    public void onProgress(long downloaded, long total, long speed) {
                                        // The percentage is overall when any size is known.
                                        // Example: baseCompleted 400, downloaded 300 and aggregate
                                        // 1000 give 70. Otherwise it is this file's share of the
                                        // server-reported total, and 0 when neither is known.
                                        // Math.min keeps it at most 100.
                                        long completed = baseCompleted + downloaded;
                                        long effectiveTotal = aggregateTotalBytes > 0 ? aggregateTotalBytes
                                                : total;

                                        int percent;
                                        if (aggregateTotalBytes > 0) {
                                            percent = (int) Math.min(100L,
                                                    completed * 100L / aggregateTotalBytes);
                                        } else if (total > 0) {
                                            percent = (int) Math.min(100L, downloaded * 100L / total);
                                        } else {
                                            percent = 0;
                                        }

                                        String status = String.format(Locale.getDefault(),
                                                getString(R.string.bootstrap_downloading_file),
                                                fileName, fileIndex, currentFileCount);

                                        // The downloaded extra is the overall byte count when the
                                        // aggregate total is known, otherwise only this file's
                                        // bytes, so it always matches effectiveTotal.
                                        broadcastProgress(PHASE_DOWNLOADING, percent,
                                                aggregateTotalBytes > 0 ? completed : downloaded,
                                                effectiveTotal, speed, status, fileName, fileIndex, currentFileCount);

                                        notifier.update(getString(R.string.bootstrap_notification_title),
                                                formatNotificationText(aggregateTotalBytes > 0 ? completed : downloaded,
                                                        effectiveTotal, speed),
                                                percent);
                                    }

                                    @Override
                                    public void onOffline() {
                                        // Only flags and reports the outage. ResumableDownloader
                                        // then waits until isOnline turns true again.
                                        pausedForNetwork = true;
                                        broadcastPhase(PHASE_OFFLINE,
                                                getString(R.string.bootstrap_offline));
                                    }

                                    @Override
                                    public boolean shouldStop() {
                                        return stopRequested;
                                    }

                                    @Override
                                    public boolean isOnline() {
                                        return networkMonitor.isOnline();
                                    }
                                });
                    } catch (Exception innerDownload) {
                        String message = innerDownload.getMessage();
                        // ResumableDownloader reports a non-2xx status as an IOException whose
                        // message starts with "HTTP <code>", so an expired link is recognised by
                        // that text. Any other failure propagates to the outer catch.
                        boolean forbidden = message != null && message.contains("HTTP 403");
                        if (!forbidden) {
                            throw innerDownload;
                        }
                        // An expired link is retried with a freshly fetched manifest, up to three times.
                        int refreshAttempt = 0;
                        while (forbidden && refreshAttempt < 3) {
                            refreshAttempt++;
                            Log.w(TAG, "Refreshing manifest after HTTP 403 for " + fileName
                                    + " (attempt " + refreshAttempt + ")");
                            // The redirect target cached next to the download is dropped, so the
                            // retry resolves the new manifest URL instead of reusing the rejected
                            // link.
                            File cachedUrl = new File(zipFile.getAbsolutePath() + ".url");
                            if (cachedUrl.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                cachedUrl.delete();
                            }
                            // Waits two seconds before asking the manifest server again.
                            Thread.sleep(2000);
                            items = GameManifestFetcher.fetch();
                            fileCount = items.size();
                            // Takes the entry at the same position in the refreshed manifest, so
                            // the manifest must list the files in the same order between fetches.
                            item = items.get(index);
                            try {
                                downloader.download(zipFile, item.url, item.size, false,
                                        new ResumableDownloader.ProgressListener() {
                                            @Override
                                            public void onProgress(long downloaded, long total, long speed) {
                                                long completed = baseCompleted + downloaded;
                                                long effectiveTotal = aggregateTotalBytes > 0 ? aggregateTotalBytes
                                                        : total;
                                                int percent;
                                                if (aggregateTotalBytes > 0) {
                                                    percent = (int) Math.min(100L,
                                                            completed * 100L / aggregateTotalBytes);
                                                } else if (total > 0) {
                                                    percent = (int) Math.min(100L, downloaded * 100L / total);
                                                } else {
                                                    percent = 0;
                                                }
                                                String status = String.format(Locale.getDefault(),
                                                        getString(R.string.bootstrap_downloading_file),
                                                        fileName, fileIndex, currentFileCount);
                                                broadcastProgress(PHASE_DOWNLOADING, percent,
                                                        aggregateTotalBytes > 0 ? completed : downloaded,
                                                        effectiveTotal, speed, status, fileName, fileIndex, currentFileCount);
                                                notifier.update(getString(R.string.bootstrap_notification_title),
                                                        formatNotificationText(aggregateTotalBytes > 0 ? completed : downloaded,
                                                                effectiveTotal, speed),
                                                        percent);
                                            }

                                            @Override
                                            public void onOffline() {
                                                pausedForNetwork = true;
                                                broadcastPhase(PHASE_OFFLINE,
                                                        getString(R.string.bootstrap_offline));
                                            }

                                            @Override
                                            public boolean shouldStop() {
                                                return stopRequested;
                                            }

                                            @Override
                                            public boolean isOnline() {
                                                return networkMonitor.isOnline();
                                            }
                                        });
                                // A successful retry ends the refresh loop and falls through to
                                // the rename below.
                                forbidden = false;
                            } catch (Exception retryEx) {
                                message = retryEx.getMessage();
                                // A further 403 loops for another refresh, while any other error
                                // is rethrown at once.
                                forbidden = message != null && message.contains("HTTP 403");
                                if (!forbidden) {
                                    throw retryEx;
                                }
                            }
                        }
                        // Reached only after three refreshes that each ended in 403.
                        if (forbidden) {
                            throw new Exception("HTTP 403 for " + fileName
                                    + " (download link expired or blocked)");
                        }
                    }

                    // Renames the finished download and adds its listed size to the running total
                    // that the next item's progress starts from.
                    finalizeZipToNsp(zipFile, nspFile);
                    completedBytes += item.size;
                    index++;
                }

                // Success path: the notification is removed before completion is reported, then
                // the service stops itself.
                notifier.cancel();
                dispatchComplete();
                stopSelf();
            } catch (Exception e) {
                Log.e(TAG, "Bootstrap failed", e);
                dispatchError(e.getMessage());
                notifier.cancel();
                stopSelf();
            }
        }
    }

    /**
     * A file counts as complete when it exists and is non-empty, and either the listed size is
     * unknown (0 or less) or the file is at least that long. With size 0, any non-empty file
     * passes.
     */
    private boolean isGameFileComplete(File gamesDir, BootstrapDownloadItem item) {
        File nsp = new File(gamesDir, item.getNspFileName());
        if (!nsp.exists() || nsp.length() <= 0) {
            return false;
        }
        return item.size <= 0 || nsp.length() >= item.size;
    }

    /**
     * Moves the downloaded file to its final name and removes the ".url" sidecar in which
     * ResumableDownloader caches the resolved link. When both names are the same path, only the
     * sidecar is removed.
     */
    private void finalizeZipToNsp(File zipFile, File nspFile) throws Exception {
        if (!zipFile.exists()) {
            throw new Exception("Downloaded file missing: " + zipFile.getName());
        }

        if (zipFile.getAbsolutePath().equals(nspFile.getAbsolutePath())) {
            File cachedUrl = new File(zipFile.getAbsolutePath() + ".url");
            if (cachedUrl.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cachedUrl.delete();
            }
            return;
        }

        // File.renameTo does not replace an existing target on every platform, so an old file is
        // deleted first, and failing to delete it ends the run.
        if (nspFile.exists() && !nspFile.delete()) {
            throw new Exception("Cannot replace existing file: " + nspFile.getName());
        }

        String fromName = zipFile.getName();
        String toName = nspFile.getName();
        // The sidecar path is derived from the download's name, and the sidecar is deleted only
        // after a successful rename.
        File cachedUrl = new File(zipFile.getAbsolutePath() + ".url");

        if (!zipFile.renameTo(nspFile)) {
            throw new Exception("Failed to rename " + fromName + " to " + toName);
        }
        if (cachedUrl.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachedUrl.delete();
        }
        Log.i(TAG, "Renamed " + fromName + " -> " + toName);
    }

    /**
     * Polls once per second, broadcasting the offline phase only on the first pass of an outage.
     * On return it broadcasts the downloading phase if an outage was flagged here or by the
     * callbacks. context appears only in the log line.
     */
    private void waitUntilOnline(String context) throws InterruptedException {
        while (!networkMonitor.isOnline()) {
            if (stopRequested) {
                throw new InterruptedException("Download cancelled");
            }
            if (!pausedForNetwork) {
                pausedForNetwork = true;
                Log.i(TAG, "Waiting for network before " + context);
                broadcastPhase(PHASE_OFFLINE, getString(R.string.bootstrap_offline));
            }
            //noinspection BusyWait
            Thread.sleep(1000);
        }
        if (pausedForNetwork) {
            pausedForNetwork = false;
            broadcastPhase(PHASE_DOWNLOADING,
                    getString(R.string.bootstrap_downloading));
        }
    }

    /**
     * An unknown total (0 or less) is shown as "?". Example: 1536, 0, 2048 gives "1.5 KB / ?  2.0
     * KB/s".
     */
    private String formatNotificationText(long downloaded, long total, long speedBps) {
        String done = formatBytes(downloaded);
        String totalStr = total > 0 ? formatBytes(total) : "?";
        return done + " / " + totalStr + "  " + formatSpeed(speedBps);
    }

    private void broadcastPhase(int phase, String status) {
        Intent intent = new Intent("org.galsatia.yuzu_emu.bootstrap.ACTION_PHASE");
        intent.setPackage(getPackageName());
        intent.putExtra("phase", phase);
        intent.putExtra("status", status);
        dispatchPhase(intent);
    }

    /**
     * The file extras are added only when fileName is set. The unpack progress passes null, so its
     * intents carry no file extras.
     */
    private void broadcastProgress(int phase, int percent, long downloaded, long total,
                                   long speedBps, String status, String fileName,
                                   int fileIndex, int fileCount) {
        Intent intent = new Intent("org.galsatia.yuzu_emu.bootstrap.ACTION_PROGRESS");
        intent.setPackage(getPackageName());
        intent.putExtra("phase", phase);
        intent.putExtra("percent", percent);
        intent.putExtra("downloaded", downloaded);
        intent.putExtra("total", total);
        intent.putExtra("speed_bps", speedBps);
        intent.putExtra("status", status);
        if (fileName != null) {
            intent.putExtra("file_name", fileName);
            intent.putExtra("file_index", fileIndex);
            intent.putExtra("file_count", fileCount);
        }
        dispatchProgress(intent);
    }

    /**
     * Each event goes both to the in-process bridge and out as a broadcast.
     */
    private void dispatchProgress(Intent intent) {
        BootstrapUiBridge.deliverProgress(intent);
        sendBroadcastCompat(intent);
    }

    private void dispatchPhase(Intent intent) {
        BootstrapUiBridge.deliverPhase(intent);
        sendBroadcastCompat(intent);
    }

    private void dispatchComplete() {
        BootstrapUiBridge.deliverComplete();
        sendBroadcastCompat(new Intent("org.galsatia.yuzu_emu.bootstrap.ACTION_COMPLETE")
                .setPackage(getPackageName()));
    }

    /**
     * The message may be null when the exception had none.
     */
    private void dispatchError(String message) {
        BootstrapUiBridge.deliverError(message);
        Intent intent = new Intent("org.galsatia.yuzu_emu.bootstrap.ACTION_ERROR");
        intent.putExtra("message", message);
        intent.setPackage(getPackageName());
        sendBroadcastCompat(intent);
    }

    private void sendBroadcastCompat(Intent intent) {
        // From Android 13 on, FLAG_RECEIVER_REGISTERED_ONLY keeps receivers declared in the
        // manifest from being started. setFlags replaces any flags already on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        }
        sendBroadcast(intent);
    }

    /**
     * Thresholds are binary (1024). Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", and 3 *
     * 1024^3 gives "3.00 GB". 1024 * 1024 * 1024 still fits in an int. Locale.US keeps the decimal
     * point a dot.
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Zero or negative speeds show "0 KB/s". Example: 512 gives "0.5 KB/s" and 2097152 gives "2.00
     * MB/s".
     */
    static String formatSpeed(long bytesPerSec) {
        if (bytesPerSec <= 0) {
            return "0 KB/s";
        }
        if (bytesPerSec < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB/s", bytesPerSec / 1024.0);
        }
        return String.format(Locale.US, "%.2f MB/s", bytesPerSec / (1024.0 * 1024.0));
    }
}
