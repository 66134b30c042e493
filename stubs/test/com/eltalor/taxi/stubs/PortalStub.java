// Stand-in for the driver portal's status service (POST /apidriver/app_kontrola_stavu.php), which
// can't be reached here. It answers from a register of drivers in a plain data file, one driver a
// line: idridice registrace amount; lines starting with # are left out.
package com.eltalor.taxi.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class PortalStub {
    public final AtomicInteger pocetDotazu = new AtomicInteger();
    private final HttpServer server;

    public PortalStub(Path registr) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apidriver/app_kontrola_stavu.php", vymena -> {
            if (!"POST".equals(vymena.getRequestMethod())) {
                vymena.sendResponseHeaders(405, -1);
                vymena.close();
                return;
            }
            pocetDotazu.incrementAndGet();
            String idridice = null;
            for (String par : new String(vymena.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (par.startsWith("idridice=")) {
                    idridice = URLDecoder.decode(par.substring(9), StandardCharsets.UTF_8);
                }
            }
            String odpoved = "{\"status\":\"ERROR\"}";
            for (String radek : Files.readAllLines(registr)) {
                String[] ridic = radek.trim().split("\\s+");
                if (ridic.length == 3 && !ridic[0].startsWith("#") && ridic[0].equals(idridice)) {
                    odpoved = "{\"status\":\"SUCCESS\",\"registrace\":\"" + ridic[1] + "\",\"amount\":\"" + ridic[2] + "\"}";
                }
            }
            byte[] telo = odpoved.getBytes(StandardCharsets.UTF_8);
            vymena.getResponseHeaders().set("Content-Type", "application/json");
            vymena.sendResponseHeaders(200, telo.length);
            try (OutputStream os = vymena.getResponseBody()) {
                os.write(telo);
            }
        });
        server.start();
    }

    // Adresa pro nastavení portal.url
    public String adresa() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void zastav() {
        server.stop(0);
    }
}
