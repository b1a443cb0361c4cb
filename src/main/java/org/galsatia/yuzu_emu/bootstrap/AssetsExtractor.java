package org.galsatia.yuzu_emu.bootstrap;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks the bundled files.zip asset into the app's data folder. A marker file is written only
 * after the whole zip is out, so a stopped or failed run is redone on the next start.
 */
public final class AssetsExtractor {
    private static final String ASSET_NAME = "files.zip";
    private static final String DONE_MARKER = ".files_extracted";

    private AssetsExtractor() {
    }

    public static boolean isAssetsExtracted(@NonNull Context context) {
        return new File(context.getFilesDir(), DONE_MARKER).exists();
    }

    public static void extract(@NonNull Context context,
                               @NonNull UnzipHelper.ProgressListener listener) throws IOException {
        File dataDir = context.getFilesDir();
        boolean complete;
        try (InputStream in = context.getAssets().open(ASSET_NAME)) {
            // An asset stream reports its remaining length as available.
            complete = UnzipHelper.unzip(in, in.available(), dataDir, listener);
        }
        if (complete && !new File(dataDir, DONE_MARKER).createNewFile()) {
            throw new IOException("Cannot mark " + ASSET_NAME + " as unpacked");
        }
    }
}
