package org.galsatia.yuzu_emu.bootstrap;

import java.util.Locale;

/**
 * One manifest entry. A size of 0 or less means unknown. The file is saved under its manifest
 * name while it downloads and is then renamed from ".zip" to ".nsp".
 */
public final class BootstrapDownloadItem {
    public final String url;
    public final long size;
    private final String fileName;

    public BootstrapDownloadItem(String url, String fileName, long size) {
        this.url = url;
        this.fileName = fileName;
        this.size = size;
    }

    public String getZipFileName() {
        return fileName;
    }

    /**
     * A name without ".zip" stays the same, so the zip and NSP names can be equal.
     */
    public String getNspFileName() {
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return fileName.substring(0, fileName.length() - 4) + ".nsp";
        }
        return fileName;
    }
}
