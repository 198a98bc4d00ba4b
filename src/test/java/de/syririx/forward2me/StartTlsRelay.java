/*
 * The constructor installs the TLS context as the JVM default and starts an accept thread on a
 * loopback listener. Each accepted client gets its own daemon thread and its own connection to the
 * SMTP port, and is counted in open while it lasts. Tests connect to port(), use allClosed() to
 * see that every connection ended, and call close() to stop accepting.
 */
package de.syririx.forward2me;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

// Test helper: offers STARTTLS in front of a GreenMail SMTP server, which has none. Before
// STARTTLS it passes the SMTP lines on and adds STARTTLS to the EHLO reply; after it, it passes
// the decrypted bytes on as they come. GreenMail's own test key serves the TLS side and becomes
// the JVM's trusted default, so the app's mail client accepts it.
final class StartTlsRelay implements Closeable {

    /**
     * Like Runnable, but run may throw checked exceptions, which start() swallows.
     */
    private interface Job {
        void run() throws Exception;
    }

    private final SSLContext tls;
    private final ServerSocket server;
    /**
     * Number of clients whose relay has not yet finished; raised on the accept thread and lowered
     * when the relay thread ends.
     */
    private final AtomicInteger open = new AtomicInteger();

    /**
     * A port of 0 lets the system choose one, which port() then reports.
     */
    StartTlsRelay(int port, int smtpPort) throws Exception {
        KeyStore keys = new DummySSLServerSocketFactory().getKeyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // setDefault is JVM-wide, so every later default SSL connection in the same JVM trusts
        // this key, including those made by other tests.
        SSLContext.setDefault(tls);

        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop ends only when close() makes accept throw.
        start(() -> {
            while (true) {
                Socket client = server.accept();
                open.incrementAndGet();
                start(() -> {
                    try {
                        relay(client, smtpPort);
                    } finally {
                        open.decrementAndGet();
                    }
                });
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    // Whether every client has hung up, waiting up to five seconds
    boolean allClosed() throws InterruptedException {
        // Polls every 100 ms, at most 50 times, and stops as soon as the count reaches zero.
        for (int i = 0; i < 50 && open.get() > 0; i++) Thread.sleep(100);
        return open.get() == 0;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void start(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // The connection or the relay has ended
            }
        });
        // Daemon threads do not keep the JVM alive if a relay is still blocked when the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    private void relay(Socket client, int smtpPort) throws Exception {
        try (Socket plain = client; Socket smtp = new Socket("127.0.0.1", smtpPort)) {
            // ISO-8859-1 maps every byte to one char and back, so any byte passes unchanged
            // through the line readers.
            BufferedReader fromClient = new BufferedReader(new InputStreamReader(plain.getInputStream(), StandardCharsets.ISO_8859_1));
            BufferedReader fromSmtp = new BufferedReader(new InputStreamReader(smtp.getInputStream(), StandardCharsets.ISO_8859_1));
            Writer toClient = new OutputStreamWriter(plain.getOutputStream(), StandardCharsets.ISO_8859_1);
            Writer toSmtp = new OutputStreamWriter(smtp.getOutputStream(), StandardCharsets.ISO_8859_1);
            // The SMTP server speaks first, so its greeting is passed on before any command is
            // read.
            reply(fromSmtp, toClient, false);
            for (String command; (command = fromClient.readLine()) != null; ) {
                if (command.equalsIgnoreCase("STARTTLS")) {
                    // STARTTLS is answered here and never sent on to the SMTP server.
                    toClient.write("220 Ready to start TLS\r\n");
                    toClient.flush();
                    // Layered on the open plain socket with autoClose false; a client following
                    // SMTP waits for this 220 before starting its handshake, so the line reader
                    // holds no handshake bytes.
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                    secure.setUseClientMode(false);
                    // Server-to-client runs on its own thread while this one copies
                    // client-to-server; when the client hangs up, return closes both sockets,
                    // which ends the other copy.
                    start(() -> smtp.getInputStream().transferTo(secure.getOutputStream()));
                    secure.getInputStream().transferTo(smtp.getOutputStream());
                    return;
                }
                toSmtp.write(command + "\r\n");
                toSmtp.flush();
                // Only an EHLO reply gets STARTTLS added, and the check ignores case.
                reply(fromSmtp, toClient, command.toUpperCase().startsWith("EHLO"));
            }
        }
    }

    // Passes one reply, of one or more lines, on to the client
    private static void reply(BufferedReader from, Writer to, boolean offerStartTls) throws IOException {
        String line;
        do {
            line = from.readLine();
            // STARTTLS goes in just before the last line, whose fourth char is a space, so it
            // stays a continuation line: '250-a' then '250 b' becomes '250-a', '250-STARTTLS',
            // '250 b'.
            if (offerStartTls && line.charAt(3) == ' ') to.write("250-STARTTLS\r\n");
            to.write(line + "\r\n");
        } while (line.charAt(3) == '-');
        to.flush();
    }
}
