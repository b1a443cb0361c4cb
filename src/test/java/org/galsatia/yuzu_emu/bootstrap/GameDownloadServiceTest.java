/*
 * Runs GameDownloadService end to end under Robolectric, against a local HTTP server that serves a
 * two-game manifest and both zip files, and records every broadcast the service sends. Counters on
 * the server record manifest fetches and file requests, and forbiddenLeft makes the A.zip handler
 * answer 403 that many times. The manifest's address is passed in the bootstrap.manifest_url
 * system property, which is cleared after each test. The tests cover a first run followed by a
 * rerun, refreshing a forbidden link, and waiting while offline.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.galsatia.yuzu_emu.bootstrap.TestHost.respond;
import static org.galsatia.yuzu_emu.bootstrap.TestHost.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadServiceTest {
    /**
     * Prefix of the service's broadcast actions, each of which is this prefix plus PROGRESS,
     * PHASE, COMPLETE or ERROR.
     */
    private static final String ACTION = "org.galsatia.yuzu_emu.bootstrap.ACTION_";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AtomicInteger manifestFetches = new AtomicInteger();
    private final AtomicInteger fileRequests = new AtomicInteger();
    private final AtomicInteger forbiddenLeft = new AtomicInteger();
    /**
     * The sizes equal the manifest's sizes, 70000 and 50000, and the differing first bytes keep
     * the two games from being mistaken for each other.
     */
    private final byte[] gameA = new byte[70_000];
    private final byte[] gameB = new byte[50_000];
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        gameA[0] = 'A';
        gameB[0] = 'B';
        TestHost.setOnline(app);
        server = TestHost.startServer();
        String manifest = "{\"files\": [{\"name\": \"A.zip\", \"url\": \"" + url(server, "/A.zip")
                + "\", \"size\": 70000}, {\"name\": \"B.zip\", \"url\": \"" + url(server, "/B.zip")
                + "\", \"size\": 50000}]}";
        server.createContext("/manifest.json", exchange -> {
            manifestFetches.incrementAndGet();
            respond(exchange, 200, manifest.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/A.zip", exchange -> {
            fileRequests.incrementAndGet();
            // getAndDecrement returns the old value, so a count of 1 forbids exactly one request.
            // After that the counter goes negative and every later request is served.
            boolean forbidden = forbiddenLeft.getAndDecrement() > 0;
            respond(exchange, forbidden ? 403 : 200, forbidden ? new byte[0] : gameA);
        });
        server.createContext("/B.zip", exchange -> {
            fileRequests.incrementAndGet();
            respond(exchange, 200, gameB);
        });
        System.setProperty("bootstrap.manifest_url", url(server, "/manifest.json"));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PROGRESS", "PHASE", "COMPLETE", "ERROR"}) {
            filter.addAction(ACTION + action);
        }
        // Keeps every broadcast in arrival order; awaitEnd and sawPhase read this list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("bootstrap.manifest_url");
    }

    private ServiceController<GameDownloadService> startService() {
        // Cleared at each start so that awaitEnd and sawPhase see only this run's broadcasts.
        broadcasts.clear();
        return Robolectric.buildService(GameDownloadService.class).create().startCommand(0, 1);
    }

    /**
     * The service's last broadcast, complete or error.
     */
    private Intent awaitEnd() throws InterruptedException {
        // A run counts as ended once the newest broadcast is neither progress nor phase, which
        // leaves complete or error.
        TestHost.idleMainLooperUntil(() -> !broadcasts.isEmpty()
                && !broadcasts.get(broadcasts.size() - 1).getAction().endsWith("PROGRESS")
                && !broadcasts.get(broadcasts.size() - 1).getAction().endsWith("PHASE"), 30);
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent runService() throws InterruptedException {
        startService();
        return awaitEnd();
    }

    private boolean sawPhase(int phase) {
        // Both the extra and the action are checked, because progress intents carry a phase extra
        // too, as the phase 1 percent check shows.
        return broadcasts.stream().anyMatch(intent -> intent.getIntExtra("phase", -1) == phase
                && intent.getAction().endsWith("PHASE"));
    }

    @Test
    public void unpacksThenDownloadsEveryGameAsNspAndSkipsThemOnTheNextStart() throws Exception {
        // The first run must leave A.nsp and B.nsp holding exactly the served bytes and no A.zip,
        // must send phase 4, and must reach 100 percent in its phase 1 progress.
        assertEquals(ACTION + "COMPLETE", runService().getAction());

        File games = BootstrapPaths.getGamesDir(app);
        assertArrayEquals(gameA, Files.readAllBytes(new File(games, "A.nsp").toPath()));
        assertArrayEquals(gameB, Files.readAllBytes(new File(games, "B.nsp").toPath()));
        assertFalse(new File(games, "A.zip").exists());
        assertTrue(sawPhase(4));
        assertEquals(100, broadcasts.stream().filter(intent -> intent.getAction().endsWith("PROGRESS")
                && intent.getIntExtra("phase", -1) == 1).mapToInt(intent -> intent.getIntExtra("percent", -1)).max().getAsInt());

        // The rerun finds both games already present. The file request count must stay at 2 and
        // phase 4 must not appear.
        assertEquals(ACTION + "COMPLETE", runService().getAction());
        assertEquals(2, fileRequests.get());
        assertFalse(sawPhase(4));
    }

    @Test
    public void forbiddenLinkIsRetriedWithARefreshedManifestAtMostThreeTimes() throws Exception {
        // Every request for A.zip is forbidden. The service must end with an HTTP 403 error after
        // the first manifest fetch plus three refreshes, each followed by one file request, so
        // both counts are 4.
        forbiddenLeft.set(100);
        Intent error = runService();
        assertEquals(ACTION + "ERROR", error.getAction());
        assertTrue(error.getStringExtra("message"), error.getStringExtra("message").startsWith("HTTP 403 for A.nsp"));
        assertEquals(4, manifestFetches.get());
        assertEquals(4, fileRequests.get());

        // One 403 and then success: this run fetches the manifest twice, so the total goes from 4
        // to 6, and A.nsp must hold the served bytes.
        forbiddenLeft.set(1);
        assertEquals(ACTION + "COMPLETE", runService().getAction());
        assertEquals(6, manifestFetches.get());
        assertArrayEquals(gameA, Files.readAllBytes(new File(BootstrapPaths.getGamesDir(app), "A.nsp").toPath()));
    }

    @Test
    public void offlineRunWaitsForTheNetworkAndStopsWhenTheServiceIsDestroyed() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Empty network capabilities make the active network count as offline, so the service must
        // reach phase 3 without fetching the manifest.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        ServiceController<GameDownloadService> service = startService();
        TestHost.idleMainLooperUntil(() -> sawPhase(3), 10);
        // Destroying the service while it waits must end the run with a "Download cancelled"
        // error.
        service.destroy();
        assertEquals("Download cancelled", awaitEnd().getStringExtra("message"));
        assertEquals(0, manifestFetches.get());

        startService();
        TestHost.idleMainLooperUntil(() -> sawPhase(3), 10);
        // Once the network is back, the waiting run must carry on to completion.
        TestHost.setOnline(app);
        assertEquals(ACTION + "COMPLETE", awaitEnd().getAction());
    }
}
