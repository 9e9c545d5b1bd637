/*
 * Stand-in, on this machine, for the app's two servers: the update server (GET /update.json, the
 * manifest in stubs/update.json, read anew on each request so that an edit offers another version)
 * and the linked server of the radar's check-in (POST /device/ping with "Bearer TOKEN": prints the
 * ping's JSON and answers 204; any other token gets 401).
 * HTTPS at https://localhost:PORT with the self-signed certificate in stubs/localhost.p12.
 * Start from the project root: java stubs/Server.java PORT TOKEN
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a TLS context from the key store's key managers alone, then registers both handlers
 * before start; the ping handler reads the whole body before checking method and token, so a
 * rejected request is drained but never printed.
 */
public class Server {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/update.json", x -> {
            byte[] body = Files.readAllBytes(Path.of("stubs/update.json"));
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.createContext("/device/ping", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = "POST".equals(x.getRequestMethod())
                    && ("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"));
            if (ok) System.out.println("ping " + body);
            x.sendResponseHeaders(ok ? 204 : 401, -1);
            x.close();
        });
        server.start();
        System.out.println("ready https://localhost:" + port);
    }
}
