/*
 * Helpers for Robolectric tests. setOnline marks the context's active network as having internet
 * and validated capabilities through the ConnectivityManager shadow. startServer, url and respond
 * run a JDK HTTP server on the loopback address and write its replies. idleMainLooperUntil polls a
 * condition while draining the main looper. url needs a started server, because it reads the port
 * the server was bound to.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * What the Android host and the network give the package in tests: an online device, an HTTP
 * server on 127.0.0.1 and a main looper that runs while the worker thread works.
 */
final class TestHost {
    private TestHost() {
    }

    static void setOnline(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever network getActiveNetwork reports, so code that
        // looks up the active network's capabilities sees both.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    static HttpServer startServer() throws IOException {
        // Port 0 lets the OS pick a free port, so servers in separate tests don't clash. A backlog
        // of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread as needed, so a handler that blocks
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** headers are name, value pairs. */
    static void respond(HttpExchange exchange, int code, byte[] body, String... headers)
            throws IOException {
        // headers must have an even length. An odd count throws ArrayIndexOutOfBoundsException
        // when reading the last value.
        for (int i = 0; i < headers.length; i += 2) {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        // HttpServer reads a length of 0 as chunked with unknown size, so an empty body is sent as
        // -1, meaning no body at all. A 5-byte body sends Content-Length 5.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void idleMainLooperUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds is widened to long before scaling, so a large value can't overflow int. For
        // example, 5 sets the deadline 5000 ms ahead.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws AssertionError, which ends the loop and the test.
                fail("Timed out waiting");
            }
            // This runs the tasks queued on Robolectric's main looper, such as callbacks posted
            // from the worker thread. The 20 ms sleep gives that thread time to progress before
            // the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
