/*
 * Writes each zip entry as a file or folder under the destination. Progress is measured by
 * counting the raw bytes that are pulled from the source stream through a wrapping
 * FilterInputStream, so it follows compressed bytes read, not bytes written. A report is made
 * after each entry, but only when the whole-number percent changes. It is capped at 99 inside the
 * loop, and 100 is sent once at the end. A stop request between entries returns false, and then
 * 100 is never sent.
 */
package org.galsatia.yuzu_emu.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a stream into a folder. The percent counts the zip's bytes read against its total
 * length, and the listener is polled for a stop before each entry.
 */
public final class UnzipHelper {
    /**
     * One 64 KiB copy buffer, reused for every entry.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    public interface ProgressListener {
        void onProgress(int percent);

        boolean shouldStop();
    }

    private UnzipHelper() {
    }

    /**
     * Returns true when every entry was written, false when the listener asked to stop first.
     */
    public static boolean unzip(InputStream in, long totalBytes, File destDir,
                                ProgressListener listener) throws IOException {
        // A one-element array lets the anonymous stream update the count. Only the array form of
        // read is counted; a single-byte read() passes through uncounted.
        final long[] consumed = new long[1];
        InputStream counting = new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    consumed[0] += n;
                }
                return n;
            }
        };
        byte[] buffer = new byte[BUFFER_SIZE];
        // Starting at -1 makes the first entry always report, even at 0%.
        int lastPercent = -1;
        try (ZipInputStream zip = new ZipInputStream(counting)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Polled after the next entry's header is read. A stop therefore leaves that entry
                // unwritten, while every earlier entry is complete.
                if (listener.shouldStop()) {
                    return false;
                }
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    target.mkdirs();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        int n;
                        // On ZipInputStream, read returns -1 at the end of the current entry, not
                        // at the end of the archive.
                        while ((n = zip.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                // Example: with a total of 1,000,000, 995,000 bytes consumed gives 99, and
                // 1,000,000 consumed would give 100 but is capped at 99. A total of 0 or less
                // keeps the percent at 0.
                int percent = totalBytes > 0 ? (int) Math.min(99L, consumed[0] * 100L / totalBytes) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    listener.onProgress(percent);
                }
            }
        }
        // Reached only after getNextEntry returns null, that is, once every entry has been
        // written.
        listener.onProgress(100);
        return true;
    }
}
