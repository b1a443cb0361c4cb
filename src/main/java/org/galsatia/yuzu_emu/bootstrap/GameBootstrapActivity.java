/*
 * Shows the state of GameDownloadService. onCreate binds the views, wires the retry button and
 * starts the service at once. onStart and onStop attach and detach this screen as the bridge's
 * listener, so deliveries reach the views only while the screen is visible. A progress intent
 * fills the bar, percent, size and speed. A phase changes only the status line. An error shows its
 * message and the retry button, which hides itself and starts the service again. Completion closes
 * the screen.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The launcher screen. It starts GameDownloadService and, while it is shown, gets the service's
 * deliveries through BootstrapUiBridge.
 */
public class GameBootstrapActivity extends Activity implements BootstrapUiBridge.Listener {
    private TextView status;
    private ProgressBar progress;
    private TextView percent;
    private TextView speed;
    private TextView size;
    private View retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_bootstrap);
        ((TextView) findViewById(R.id.bootstrap_title)).setText(R.string.bootstrap_site_title);
        status = findViewById(R.id.bootstrap_status);
        progress = findViewById(R.id.bootstrap_progress);
        percent = findViewById(R.id.bootstrap_percent);
        speed = findViewById(R.id.bootstrap_speed);
        size = findViewById(R.id.bootstrap_size);
        retryButton = findViewById(R.id.bootstrap_retry_button);
        retryButton.setOnClickListener(view -> {
            retryButton.setVisibility(View.GONE);
            startDownloadService();
        });
        // Runs on every onCreate, so an activity that is created again sends the service another
        // start command.
        startDownloadService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered in onStart, not onCreate. Deliveries that arrive while the
        // screen is hidden are then dropped by the bridge and never touch stopped views.
        BootstrapUiBridge.setListener(this);
    }

    @Override
    protected void onStop() {
        // clearListener only clears the listener while this instance is still the one set, so a
        // newer screen that registered first keeps its place.
        BootstrapUiBridge.clearListener(this);
        super.onStop();
    }

    private void startDownloadService() {
        Intent intent = new Intent(this, GameDownloadService.class);
        // From API 26 the service has to be started with startForegroundService, and the service
        // must then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Size and speed are shown for downloads only, whose progress carries a file name.
     */
    @Override
    public void onProgress(Intent intent) {
        // Missing extras fall back to 0, so an intent without numbers shows 0%.
        int value = intent.getIntExtra("percent", 0);
        long total = intent.getLongExtra("total", 0);
        boolean downloading = intent.hasExtra("file_name");
        progress.setProgress(value);
        percent.setText(value + "%");
        // Only intents that carry file_name fill size and speed. For example, 1536 bytes
        // downloaded of 3072 is expected to read "1.5 KB / 3.0 KB". A total of 0 or less shows "?"
        // after the slash.
        size.setText(downloading ? GameDownloadService.formatBytes(intent.getLongExtra("downloaded", 0))
                + " / " + (total > 0 ? GameDownloadService.formatBytes(total) : "?") : "");
        speed.setText(downloading ? GameDownloadService.formatSpeed(intent.getLongExtra("speed_bps", 0)) : "");
        status.setText(intent.getStringExtra("status"));
    }

    @Override
    public void onPhase(Intent intent) {
        status.setText(intent.getStringExtra("status"));
    }

    @Override
    public void onComplete() {
        // This is the only place where the screen closes itself, and it runs once the service
        // reports completion.
        finish();
    }

    @Override
    public void onError(String message) {
        // The message is put into the bootstrap_error string, which the test expects to read
        // "Download failed: <message>". The retry button becomes visible only here.
        status.setText(getString(R.string.bootstrap_error, message));
        retryButton.setVisibility(View.VISIBLE);
    }
}
