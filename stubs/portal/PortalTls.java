/*
 * The TLS side of the portal's stand-in (stubs/): the app reaches the portal over https, so runs
 * and tests point the JVM's https proxy at this front on 127.0.0.1. It answers each CONNECT, takes
 * the TLS handshake with a certificate for the portal's host name, made once per run with the
 * JDK's keytool, and hands the plain HTTP inside on to a server on this machine (forwardTo). The
 * client side trusts that certificate alone (clientContext).
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class PortalTls {

    public static final String HOST = "www.studyportal.example";
    private static final char[] PASSWORD = "portal-stand-in".toCharArray();

    private static KeyStore keys;
    private static int port;
    private static volatile int target;

    private PortalTls() {
    }

    /** From now on hands tunnelled requests on to this port of 127.0.0.1; returns the front's port. */
    public static synchronized int forwardTo(int targetPort) throws IOException, GeneralSecurityException {
        target = targetPort;
        if (port == 0) {
            ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            SSLSocketFactory tls = serverSockets();
            Thread accepting = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = listener.accept();
                        new Thread(() -> tunnel(client, tls)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "portal-tls");
            accepting.setDaemon(true);
            accepting.start();
            port = listener.getLocalPort();
        }
        return port;
    }

    /** A client context that trusts the front's certificate and nothing else. */
    public static synchronized SSLContext clientContext() throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("portal", keys().getCertificate("portal"));
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    private static SSLSocketFactory serverSockets() throws IOException, GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    private static KeyStore keys() throws IOException, GeneralSecurityException {
        if (keys == null) {
            File store = File.createTempFile("portal", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            try {
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
        }
        return keys;
    }

    /** Reads the CONNECT head, answers it, and pipes the decrypted bytes to the target and back. */
    private static void tunnel(Socket client, SSLSocketFactory tls) {
        try {
            if (!readHead(client.getInputStream()).startsWith("CONNECT ")) {
                answer(client, "405 Method Not Allowed");
                return;
            }
            Socket plain;
            try {
                plain = new Socket(InetAddress.getLoopbackAddress(), target);
            } catch (IOException e) {
                answer(client, "502 Bad Gateway");
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.createSocket(client, HOST, client.getPort(), true);
            secure.setUseClientMode(false);
            new Thread(() -> pipe(plain, secure)).start();
            pipe(secure, plain);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void answer(Socket client, String status) throws IOException {
        client.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        client.close();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) return text;
        }
        throw new IOException("no CONNECT head");
    }

    /** Copies one way until either side ends, then closes both, which ends the other way too. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // the other way closed the sockets
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
