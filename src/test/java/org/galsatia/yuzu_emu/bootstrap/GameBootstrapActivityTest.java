/*
 * Tests the screen against the bridge without running the service. Creating the activity must
 * start GameDownloadService. A progress intent must fill percent, size, speed and status. An error
 * must show its message with the retry button. A click must hide the button and start the service
 * again.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GameBootstrapActivityTest {
    private static String text(GameBootstrapActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void startsTheServiceShowsItsProgressThenItsErrorAndRetries() throws Exception {
        GameBootstrapActivity screen = Robolectric.buildActivity(GameBootstrapActivity.class).setup().get();
        ShadowApplication host = shadowOf(screen.getApplication());
        Intent started = host.getNextStartedService();
        assertEquals(GameDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("Game Downloads", text(screen, R.id.bootstrap_title));

        // The file_name extra marks this intent as a download, so size and speed are filled: 1536
        // of 3072 bytes at 2048 bytes per second should read "1.5 KB / 3.0 KB" and "2.0 KB/s".
        BootstrapUiBridge.deliverProgress(new Intent().putExtra("percent", 55).putExtra("downloaded", 1536L)
                .putExtra("total", 3072L).putExtra("speed_bps", 2048L).putExtra("file_name", "A.nsp")
                .putExtra("status", "Downloading A.nsp (1 of 2)"));
        // The bridge posts to the main looper, so the looper must be run before the views change.
        TestHost.idleMainLooperUntil(() -> text(screen, R.id.bootstrap_percent).equals("55%"), 5);
        assertEquals("1.5 KB / 3.0 KB", text(screen, R.id.bootstrap_size));
        assertEquals("2.0 KB/s", text(screen, R.id.bootstrap_speed));
        assertEquals("Downloading A.nsp (1 of 2)", text(screen, R.id.bootstrap_status));

        BootstrapUiBridge.deliverError("HTTP 404 for manifest");
        View retry = screen.findViewById(R.id.bootstrap_retry_button);
        TestHost.idleMainLooperUntil(() -> retry.getVisibility() == View.VISIBLE, 5);
        assertEquals("Download failed: HTTP 404 for manifest", text(screen, R.id.bootstrap_status));

        retry.performClick();
        // Checked right after the click without running the looper, because the click handler
        // hides the button directly.
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(GameDownloadService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }
}
