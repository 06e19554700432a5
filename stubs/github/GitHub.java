/*
 * Serves one HTTPS request per connection as the JVM's proxy. It builds the latest-release JSON
 * and asset downloads from folders under root.
 */
package github;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for GitHub's release API and release downloads, written from Updates.latest() and
 * Updates.download() alone. It is the JVM's HTTPS proxy on a loopback port and speaks TLS as
 * github.com and api.github.com with the self-signed certificate in github.p12 beside it, made by
 * keytool -genkeypair -storetype PKCS12 -keystore github.p12 -storepass changeit -alias github
 * -keyalg RSA -dname CN=github.com -ext SAN=dns:github.com,dns:api.github.com -validity 36500.
 * Releases are folders root/owner/repo/tag: the newest is "latest", its notes.md is the body and
 * every other file is an asset.
 */
public final class GitHub implements AutoCloseable {
    private static final Pattern LATEST = Pattern.compile("/repos/([^/]+)/([^/]+)/releases/latest");
    private static final Pattern ASSET = Pattern.compile("/([^/]+)/([^/]+)/releases/download/([^/]+)/([^/]+)");
    private final File root;
    private final SSLContext tls;
    private final ServerSocket server;

    private GitHub(File root) throws Exception {
        this.root = root;
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream input = new FileInputStream("stubs/github/github.p12")) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Serves the releases under root and points the JVM's HTTPS traffic at this stand-in. */
    public static GitHub start(File root) throws Exception {
        GitHub github = new GitHub(root);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(github.server.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(github.tls.getSocketFactory());
        Thread thread = new Thread(github::serve, "github-stand-in");
        thread.setDaemon(true);
        thread.start();
        return github;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket plain = server.accept()) {
                // "CONNECT host:443 HTTP/1.1", then headers up to an empty line.
                String host = line(plain.getInputStream()).split("[ :]")[1];
                while (!line(plain.getInputStream()).isEmpty()) { }
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, false);
                socket.setUseClientMode(false);
                String path = line(socket.getInputStream()).split(" ")[1];
                while (!line(socket.getInputStream()).isEmpty()) { }
                answer(host, path, socket.getOutputStream());
                socket.close();
            } catch (Exception ignored) {
                // A closed server ends the loop; a failed exchange leaves the client with its error.
            }
        }
    }

    private void answer(String host, String path, OutputStream output) throws Exception {
        Matcher latest = LATEST.matcher(path);
        Matcher asset = ASSET.matcher(path);
        if (host.equals("api.github.com") && latest.matches()) {
            File release = newest(new File(root, latest.group(1) + "/" + latest.group(2)));
            if (release != null) {
                respond(output, 200, release(latest.group(1) + "/" + latest.group(2), release));
                return;
            }
        } else if (host.equals("github.com") && asset.matches()) {
            File file = new File(root, asset.group(1) + "/" + asset.group(2) + "/" + asset.group(3) + "/" + asset.group(4));
            if (file.isFile() && !file.getName().equals("notes.md")) {
                // Asset bytes come back directly with 200, whereas github.com answers download
                // URLs with a redirect to a separate content host.
                respond(output, 200, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        respond(output, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static File newest(File repository) {
        File[] releases = repository.listFiles(File::isDirectory);
        File newest = null;
        if (releases != null) for (File release : releases) {
            // The latest release is the folder with the newest modification time; GitHub sorts by
            // creation date and skips drafts and prereleases, which this stub cannot represent.
            if (newest == null || release.lastModified() > newest.lastModified()) newest = release;
        }
        return newest;
    }

    private static byte[] release(String repository, File release) throws Exception {
        // The JSON carries only tag_name, body (absent without notes.md) and each asset's name,
        // size, digest and browser_download_url, far fewer fields than GitHub returns.
        JSONObject object = new JSONObject().put("tag_name", release.getName());
        JSONArray assets = new JSONArray();
        File[] files = release.listFiles(File::isFile);
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (file.getName().equals("notes.md")) {
                object.put("body", new String(bytes, StandardCharsets.UTF_8));
                continue;
            }
            assets.put(new JSONObject().put("name", file.getName()).put("size", bytes.length)
                    .put("digest", "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                    .put("browser_download_url", "https://github.com/" + repository + "/releases/download/"
                            + release.getName() + "/" + file.getName()));
        }
        return object.put("assets", assets).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream output, int status, byte[] body) throws IOException {
        output.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int read = input.read(); read != -1 && read != '\n'; read = input.read()) {
            if (read != '\r') bytes.write(read);
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }
}
