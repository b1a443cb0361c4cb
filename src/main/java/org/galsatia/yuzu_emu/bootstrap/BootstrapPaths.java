package org.galsatia.yuzu_emu.bootstrap;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

public final class BootstrapPaths {
    private static final String GAMES_DIR = "games";

    private BootstrapPaths() {
    }

    /**
     * The games folder in the app's external files, or in its internal files when no external
     * storage is mounted. It is created when missing.
     */
    @NonNull
    public static File getGamesDir(@NonNull Context context) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), GAMES_DIR);
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }
}
