/*
 * Tests ResumableDownloader with a local server and a listener driven by counters. /file serves
 * 300,000 seeded random bytes. It answers a Range header with 206 and the bytes from that offset
 * on, and it cuts its first dropsLeft full answers off after 100,000 bytes. /start redirects to
 * /file, /gone answers 410 and /expired answers 403. Every request to /file and /start is logged
 * with its Range, so tests can check which links were used. The destination is A.zip in a
 * temporary folder, and the downloader's cached final link is expected beside it as A.zip.url.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.galsatia.yuzu_emu.bootstrap.TestHost.respond;
import static org.galsatia.yuzu_emu.bootstrap.TestHost.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ResumableDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] content = new byte[300_000];
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger dropsLeft = new AtomicInteger();
    /**
     * Counts down on each isOnline poll. With 2, the first two polls report offline and the third
     * reports online.
     */
    private final AtomicInteger offlinePolls = new AtomicInteger();
    /**
     * MAX_VALUE keeps shouldStop false unless a test lowers it. With 2 it returns false twice and
     * then true.
     */
    private final AtomicInteger stopPolls = new AtomicInteger(Integer.MAX_VALUE);
    private final AtomicInteger offlineCalls = new AtomicInteger();
    /**
     * Keeps only downloaded and total from the latest report; speed is ignored.
     */
    private volatile long[] lastProgress;
    private HttpServer server;
    private File dest;
    private File cachedUrl;

    private final ResumableDownloader.ProgressListener listener = new ResumableDownloader.ProgressListener() {
        @Override
        public void onProgress(long downloaded, long total, long speed) {
            lastProgress = new long[]{downloaded, total};
        }

        @Override
        public void onOffline() {
            offlineCalls.incrementAndGet();
        }

        @Override
        public boolean shouldStop() {
            return stopPolls.decrementAndGet() < 0;
        }

        @Override
        public boolean isOnline() {
            return offlinePolls.decrementAndGet() < 0;
        }
    };

    @Before
    public void setUp() throws IOException {
        // The fixed seed 7 gives the same content on every run.
        new Random(7).nextBytes(content);
        server = TestHost.startServer();
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add("/file " + range);
            if (range != null) {
                // Drops the six-character "bytes=" prefix and the trailing dash, so
                // "bytes=100000-" gives 100000. Only open-ended ranges are handled.
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                respond(exchange, 206, Arrays.copyOfRange(content, from, content.length),
                        "Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            } else if (dropsLeft.getAndDecrement() > 0) {
                // Announces the full length but writes only 100,000 bytes before closing, so the
                // client receives a short body.
                exchange.sendResponseHeaders(200, content.length);
                exchange.getResponseBody().write(content, 0, 100_000);
                exchange.close();
            } else {
                respond(exchange, 200, content);
            }
        });
        server.createContext("/start", exchange -> {
            requests.add("/start");
            respond(exchange, 302, new byte[0], "Location", "/file");
        });
        server.createContext("/gone", exchange -> respond(exchange, 410, new byte[0]));
        server.createContext("/expired", exchange -> respond(exchange, 403, new byte[0]));
        dest = new File(folder.getRoot(), "A.zip");
        cachedUrl = new File(dest.getPath() + ".url");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download(String path, long knownTotal) throws Exception {
        new ResumableDownloader().download(dest, url(server, path), knownTotal, false, listener);
    }

    @Test
    public void redirectedFileArrivesWholeAndItsCachedLinkIsReusedThenReplacedWhenItFails() throws Exception {
        // A download through the redirect must arrive whole, report 300,000 of 300,000, and store
        // the /file address in the .url file.
        download("/start", 0);
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        assertArrayEquals(new long[]{content.length, content.length}, lastProgress);
        assertEquals(url(server, "/file"), new String(Files.readAllBytes(cachedUrl.toPath())));

        // The second download must skip /start, go straight to the cached /file link, and fetch it
        // whole again with no Range.
        download("/start", 0);
        assertEquals(Arrays.asList("/start", "/file null", "/file null"), requests);

        // The cache is pointed at /gone, which answers 410 and is not logged. The downloader must
        // fall back to /start, follow the redirect again and store /file in the cache once more.
        Files.write(cachedUrl.toPath(), url(server, "/gone").getBytes());
        download("/start", 0);
        assertEquals(Arrays.asList("/start", "/file null", "/file null", "/start", "/file null"), requests);
        assertEquals(url(server, "/file"), new String(Files.readAllBytes(cachedUrl.toPath())));
    }

    @Test
    public void forbiddenAnswerFailsWithHttp403() throws Exception {
        try {
            download("/expired", 0);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("HTTP 403"));
        }
    }

    @Test
    public void droppedConnectionIsResumedWithRange() throws Exception {
        // One cut-off answer: the downloader must resume with Range from byte 100000, and the
        // joined file must equal the content.
        dropsLeft.set(1);
        download("/file", content.length);
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        assertEquals(Arrays.asList("/file null", "/file bytes=100000-"), requests);
    }

    @Test
    public void offlineListenerPausesUntilOnline() throws Exception {
        // isOnline is false twice and true on the third poll. onOffline must be called once for
        // the whole wait, and every poll must be used, so the counter ends below 0.
        offlinePolls.set(2);
        download("/file", 0);
        assertEquals(1, offlineCalls.get());
        assertTrue(offlinePolls.get() < 0);
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void stopEndsTheDownloadWithNothingMoreWritten() throws Exception {
        // shouldStop turns true on the third poll. The download must throw InterruptedException
        // and leave the file shorter than the content.
        stopPolls.set(2);
        try {
            download("/file", 0);
            fail();
        } catch (InterruptedException expected) {
            assertTrue(dest.length() < content.length);
        }
    }
}
