/*
 * Tests GameManifestFetcher against a local server named by the bootstrap.manifest_url property. A
 * JSON manifest must give its files in listed order, with size 0 where the size is missing. A
 * redirect to a binary response must give one item, named from Content-Disposition, with the final
 * address and the body's length. A body that is not JSON must give one item named after the link's
 * last path segment. A 404 must fail with an IOException naming the code.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.galsatia.yuzu_emu.bootstrap.TestHost.respond;
import static org.galsatia.yuzu_emu.bootstrap.TestHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameManifestFetcherTest {
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("bootstrap.manifest_url");
    }

    @SuppressWarnings("unchecked")
    private List<BootstrapDownloadItem> fetch(String path) throws Exception {
        // Each test sets the property before fetching, and tearDown clears it so it does not reach
        // other tests.
        System.setProperty("bootstrap.manifest_url", url(server, path));
        return GameManifestFetcher.fetch();
    }

    @Test
    public void jsonManifestGivesItsFilesInOrder() throws Exception {
        // The leading newline and space check that whitespace before the JSON is accepted. The
        // second entry has no size, so 0 (unknown) is expected.
        String json = "\n {\"files\": [{\"name\": \"B.zip\", \"url\": \"http://h/b\", \"size\": 1234},"
                + " {\"name\": \"A.zip\", \"url\": \"http://h/a\"}]}";
        server.createContext("/manifest.json", exchange -> respond(exchange, 200,
                json.getBytes(StandardCharsets.UTF_8), "Content-Type", "application/json"));

        List<BootstrapDownloadItem> items = fetch("/manifest.json");

        assertEquals(2, items.size());
        assertEquals("B.zip", items.get(0).getZipFileName());
        assertEquals("http://h/b", items.get(0).url);
        assertEquals(1234, items.get(0).size);
        assertEquals("A.zip", items.get(1).getZipFileName());
        assertEquals(0, items.get(1).size);
    }

    @Test
    public void redirectToBinaryFileGivesOneItemFromTheResponse() throws Exception {
        // The relative Location has to be resolved against the server. The item's url is expected
        // to be the resolved final address, query included.
        server.createContext("/manifest", exchange -> respond(exchange, 302, new byte[0],
                "Location", "/dl/file?id=7"));
        // 4321 zero bytes sent as octet-stream, so the size must come from the response itself.
        server.createContext("/dl/file", exchange -> respond(exchange, 200, new byte[4321],
                "Content-Type", "application/octet-stream",
                "Content-Disposition", "attachment; filename=\"Big Game.zip\""));

        List<BootstrapDownloadItem> items = fetch("/manifest");

        assertEquals(1, items.size());
        assertEquals("Big Game.zip", items.get(0).getZipFileName());
        assertEquals(4321, items.get(0).size);
        assertEquals(url(server, "/dl/file?id=7"), items.get(0).url);
    }

    @Test
    public void bodyThatIsNotJsonIsTheFileNamedByItsLink() throws Exception {
        // The body starts with "PK" but is sent as text/plain and is not JSON. The expected size,
        // 11, is its length in bytes.
        server.createContext("/files/Small.zip", exchange -> respond(exchange, 200,
                "PK not json".getBytes(StandardCharsets.UTF_8), "Content-Type", "text/plain"));

        List<BootstrapDownloadItem> items = fetch("/files/Small.zip");

        assertEquals("Small.zip", items.get(0).getZipFileName());
        assertEquals(11, items.get(0).size);
    }

    @Test
    public void missingManifestFailsWithItsCode() throws Exception {
        try {
            // No handler is registered for this path, so the JDK server answers 404 by default.
            fetch("/nothing.json");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("HTTP 404"));
        }
    }
}
