// Stand-in for the promotion server, which can't be had here: a small HTTPS server on the JDK's own
// HttpsServer that serves the consent policy, the waterfalls and the videos from a data folder.
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Paths, all answered from the data folder:
 * /config/{package}?country={CC}: {package}/config-{CC}.json, else {package}/config.json;
 * /waterfall/{type}/{package}: {package}/{type}.json; anything else: the file under that path.
 * Each answer carries an ETag made from the file's bytes, and a request whose ETag header equals
 * it gets 304 with no body. The certificate, self-signed for localhost, is made with keytool when
 * the key store is missing.
 */
public class PromotionServer {
    public static final String PASSWORD = "changeit";

    private final Path data;
    private final HttpsServer server;

    public PromotionServer(Path _data, int port, File keystore) throws Exception {
        data = _data.toAbsolutePath().normalize();
        makeKeyStore(keystore);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** Makes the self-signed certificate for localhost with the JDK's keytool, unless the key store exists. */
    public static void makeKeyStore(File keystore) throws Exception {
        if (keystore.exists()) {
            return;
        }
        keystore.getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        int exit = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IllegalStateException("keytool failed with " + exit);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    Path fileFor(String path, String query) {
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[1].equals("config")) {
            String country = query != null && query.startsWith("country=") ? query.substring(8) : "";
            Path own = data.resolve(parts[2]).resolve("config-" + country + ".json");
            return Files.isRegularFile(own) ? own : data.resolve(parts[2]).resolve("config.json");
        }
        if (parts.length == 4 && parts[1].equals("waterfall")) {
            return data.resolve(parts[3]).resolve(parts[2] + ".json");
        }
        return data.resolve(path.substring(1));
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 404;
        byte[] body = new byte[0];
        try {
            Path file = fileFor(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery()).normalize();
            if (file.startsWith(data) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 16) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                status = etag.equals(exchange.getRequestHeaders().getFirst("ETag")) ? 304 : 200;
            }
        } catch (Exception e) {
            status = 500;
        }
        if (status != 200) {
            body = new byte[0];
        }
        System.out.println("promotion server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the data folder and the port; the key store is the system property promotion.keystore. */
    public static void main(String[] args) throws Exception {
        File keystore = new File(System.getProperty("promotion.keystore", "target/promotion-server.p12"));
        PromotionServer server = new PromotionServer(Path.of(args[0]), Integer.parseInt(args[1]), keystore);
        server.start();
        System.out.println("promotion server: serving " + args[0] + " on https://localhost:" + args[1]);
    }
}
