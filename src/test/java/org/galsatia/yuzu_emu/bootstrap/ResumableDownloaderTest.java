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
import java.nio.charset.StandardCharsets;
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
    private final AtomicInteger offlinePolls = new AtomicInteger();
    private final AtomicInteger stopPolls = new AtomicInteger(Integer.MAX_VALUE);
    private final AtomicInteger offlineCalls = new AtomicInteger();
    private final AtomicInteger dropsLeft = new AtomicInteger();
    private final List<long[]> progress = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private File dest;

    private final ResumableDownloader.ProgressListener listener = new ResumableDownloader.ProgressListener() {
        @Override
        public void onProgress(long downloaded, long total, long speed) {
            progress.add(new long[]{downloaded, total});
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
        new Random(7).nextBytes(content);
        server = TestHost.startServer();
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add("/file " + range);
            if (range == null && dropsLeft.getAndDecrement() > 0) {
                exchange.sendResponseHeaders(200, content.length);
                exchange.getResponseBody().write(content, 0, 100_000);
                exchange.close();
            } else if (range == null) {
                respond(exchange, 200, content);
            } else {
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                respond(exchange, 206, Arrays.copyOfRange(content, from, content.length),
                        "Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            }
        });
        server.createContext("/start", exchange -> {
            requests.add("/start");
            respond(exchange, 302, new byte[0], "Location", "/file");
        });
        dest = new File(folder.getRoot(), "A.zip");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String cachedUrl() throws IOException {
        return new String(Files.readAllBytes(new File(dest.getPath() + ".url").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void redirectedFileArrivesWholeWithProgressAndItsLinkIsCached() throws Exception {
        long length = new ResumableDownloader().download(dest, url(server, "/start"), 0, false, listener);

        assertEquals(content.length, length);
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        long[] last = progress.get(progress.size() - 1);
        assertEquals(content.length, last[0]);
        assertEquals(content.length, last[1]);
        assertEquals(url(server, "/file"), cachedUrl());
    }

    @Test
    public void forbiddenAnswerFailsWithHttp403() throws Exception {
        server.createContext("/expired", exchange -> respond(exchange, 403, new byte[0]));
        try {
            new ResumableDownloader().download(dest, url(server, "/expired"), 0, false, listener);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("HTTP 403"));
        }
    }

    @Test
    public void droppedConnectionIsResumedWithRange() throws Exception {
        dropsLeft.set(1);

        new ResumableDownloader().download(dest, url(server, "/file"), content.length, false, listener);

        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        assertEquals(Arrays.asList("/file null", "/file bytes=100000-"), requests);
    }

    @Test
    public void offlineListenerPausesUntilOnline() throws Exception {
        offlinePolls.set(2);

        new ResumableDownloader().download(dest, url(server, "/file"), 0, false, listener);

        assertEquals(1, offlineCalls.get());
        assertTrue(offlinePolls.get() < 0);
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void cachedLinkIsReusedAndReplacedWhenItFails() throws Exception {
        server.createContext("/cached", exchange -> {
            requests.add("/cached");
            respond(exchange, 200, content);
        });
        server.createContext("/gone", exchange -> respond(exchange, 410, new byte[0]));
        File cache = new File(dest.getPath() + ".url");

        Files.write(cache.toPath(), url(server, "/cached").getBytes());
        new ResumableDownloader().download(dest, url(server, "/start"), 0, false, listener);
        assertEquals(Arrays.asList("/cached"), requests);

        Files.write(cache.toPath(), url(server, "/gone").getBytes());
        new ResumableDownloader().download(dest, url(server, "/start"), 0, false, listener);
        assertEquals(Arrays.asList("/cached", "/start", "/file null"), requests);
        assertEquals(url(server, "/file"), cachedUrl());
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void stopEndsTheDownloadWithNothingMoreWritten() throws Exception {
        stopPolls.set(2);
        try {
            new ResumableDownloader().download(dest, url(server, "/file"), 0, false, listener);
            fail();
        } catch (InterruptedException expected) {
            assertTrue(dest.length() < content.length);
        }
    }
}
