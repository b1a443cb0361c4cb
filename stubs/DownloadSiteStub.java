/*
 * Stand-in for the download site, which can't be had here. A small HTTP server that serves, at
 * /manifest.json, a manifest in GameManifestFetcher's JSON form listing every file of FOLDER with
 * its size and its link on this server, and serves those files under /files/, with Range.
 *
 *     java stubs/DownloadSiteStub.java PORT FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class DownloadSiteStub {
    private static File folder;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/manifest.json", exchange -> {
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
            StringBuilder json = new StringBuilder("{\"files\": [");
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                String link = base + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                json.append(i > 0 ? ", " : "").append("{\"name\": ").append(quote(name))
                        .append(", \"url\": ").append(quote(link))
                        .append(", \"size\": ").append(files[i].length()).append('}');
            }
            byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/files/", DownloadSiteStub::serveFile);
        server.start();
        System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + "/manifest.json");
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && range.matches("bytes=\\d+-")
                ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            Channels.newInputStream(in.getChannel()).transferTo(out);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
