// Stand-in for the remote dictionary catalogue host: serves catalogues and zipped packs from a local folder.
package com.calvotix.cyderen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves dataDir over HTTP on a loopback port picked at start(), so urlTemplate() works only after
 * start(). For the raw, undecoded id query value, id.txt is returned as is; otherwise the .txt
 * files in packs/id are zipped in sorted name order; a missing id or folder gives 404.
 */
public class CatalogueServer {

    private final File dataDir;
    private HttpServer server;

    public CatalogueServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/uc", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(idOf(exchange.getRequestURI().getRawQuery()));
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    public String urlTemplate() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/uc?id=%s&export=download";
    }

    public void stop() {
        server.stop(0);
    }

    private static String idOf(String query) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("id=")) {
                    return part.substring(3);
                }
            }
        }
        return null;
    }

    private byte[] answer(String id) throws IOException {
        if (id == null) {
            return null;
        }
        File catalogue = new File(dataDir, id + ".txt");
        if (catalogue.isFile()) {
            return Files.readAllBytes(catalogue.toPath());
        }
        File pack = new File(new File(dataDir, "packs"), id);
        if (!pack.isDirectory()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (String name : pack.list()) {
            if (name.endsWith(".txt")) {
                names.add(name);
            }
        }
        Collections.sort(names);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : names) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(new File(pack, name).toPath()));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }
}
