package ru.alritro.knowledge.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company's update servers: HTTPS on 127.0.0.1:443 with the build's test
 * certificate for updates.example and company.example, which stubs/hosts maps to this machine.
 * For the APK that it is given it serves the metadata JSON at /app-update.php?file=meta, with the
 * size and SHA-256 computed from the file, and the APK's bytes at /alritro-app-update.php.
 */
public final class UpdateServer implements AutoCloseable {
    public static final String APK_URL = "https://company.example/alritro-app-update.php";

    private final HttpsServer server;
    private volatile String metadata = "";
    private volatile byte[] apk = new byte[0];
    private volatile CountDownLatch apkGate = new CountDownLatch(0);
    private final List<String> requests = new ArrayList<>();

    public UpdateServer() throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore("server.p12"), System.getProperty("store.password").toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app-update.php", exchange -> {
            log(exchange);
            boolean meta = "file=meta".equals(exchange.getRequestURI().getQuery());
            respond(exchange, meta ? 200 : 404, metadata.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/alritro-app-update.php", exchange -> {
            log(exchange);
            try {
                apkGate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            respond(exchange, 200, apk);
        });
        server.start();
    }

    /** A file that the build made for the update server: server.p12, signer.p12, update.apk, other.apk. */
    public static File buildFile(String name) {
        return new File(System.getProperty("update.dir"), name);
    }

    /** A PKCS12 key store that the build made, opened with the build's store password. */
    public static KeyStore keyStore(String name) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(buildFile(name))) {
            keys.load(input, System.getProperty("store.password").toCharArray());
        }
        return keys;
    }

    /** Serves this APK as the given version, with metadata computed from the file. */
    public void serve(File apkFile, long versionCode, String versionName) throws Exception {
        byte[] bytes = Files.readAllBytes(apkFile.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha256.append(String.format("%02x", value & 0xff));
        }
        apk = bytes;
        metadata = String.format("{\"apkUrl\":\"%s\",\"versionCode\":%d,\"versionName\":\"%s\","
                + "\"sha256\":\"%s\",\"size\":%d,\"updatedAt\":%d}",
                APK_URL, versionCode, versionName, sha256, bytes.length, apkFile.lastModified() / 1000);
    }

    /** Replaces the metadata JSON as served, for a server that publishes something else. */
    public void serveMetadata(String json) {
        metadata = json;
    }

    public String metadata() {
        return metadata;
    }

    /** Holds APK downloads at the server until released, as a slow network would. */
    public void holdDownloads() {
        apkGate = new CountDownLatch(1);
    }

    public void releaseDownloads() {
        apkGate.countDown();
    }

    /** The requests received so far, as "host path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void log(HttpExchange exchange) {
        synchronized (requests) {
            requests.add(exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestURI());
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
