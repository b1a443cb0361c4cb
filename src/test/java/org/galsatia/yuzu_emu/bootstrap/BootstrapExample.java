/*
 * Runs the screen and the download service together under Robolectric, with TestHost setting the
 * network online, and prints a line whenever the status, percent, size or speed changes. The loop
 * runs until the screen finishes or shows its retry button. It then lists the games folder with
 * each file's size.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The start: plays the Android host under Robolectric and prints the screen's lines as they
 * change. Surefire runs it only when it is named (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class BootstrapExample {
    @Test
    public void run() throws Exception {
        TestHost.setOnline(RuntimeEnvironment.getApplication());
        GameBootstrapActivity screen = Robolectric.buildActivity(GameBootstrapActivity.class).setup().get();
        // The service is built from the intent the screen actually started, and startCommand(0, 1)
        // passes flags 0 and start id 1.
        Robolectric.buildService(GameDownloadService.class,
                shadowOf(screen.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        View retry = screen.findViewById(R.id.bootstrap_retry_button);
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        String shown = "";
        do {
            // One delivery at a time, so that no change of the screen goes unprinted.
            if (mainLooper.isIdle()) {
                Thread.sleep(20);
            } else {
                mainLooper.runOneTask();
            }
            String now = text(screen, R.id.bootstrap_status) + " | " + text(screen, R.id.bootstrap_percent)
                    + " | " + text(screen, R.id.bootstrap_size) + " | " + text(screen, R.id.bootstrap_speed);
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
        } while (!screen.isFinishing() && retry.getVisibility() != View.VISIBLE);
        System.out.println(screen.isFinishing() ? "Screen closed. Games folder:" : "Retry button shown. Games folder:");
        for (File file : BootstrapPaths.getGamesDir(screen).listFiles()) {
            System.out.println("  " + file.getName() + " " + file.length() + " bytes");
        }
    }

    private static CharSequence text(GameBootstrapActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
