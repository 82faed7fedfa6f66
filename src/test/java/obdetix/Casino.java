/*
 * Starts stubs/CasinoServer.java in a child JVM on a free local port and makes it this JVM's HTTP
 * proxy, so the game's requests reach it. The constructor fails unless the first output line
 * mentions listening. A daemon thread adds every later line to log, where tests can inspect it.
 * stop ends the process.
 */
package obdetix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The casino stand-in from stubs/, started as the README starts it, as this JVM's HTTP proxy. */
class Casino {
    final Process process;
    /** What it printed: a line a request, with the payload it read and its reply. */
    final List<String> log = new CopyOnWriteArrayList<>();

    Casino() throws IOException {
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error is merged into the output that is read, so the text of a startup failure
        // reaches the exception below.
        process = new ProcessBuilder(java, "stubs/CasinoServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        if (first == null || !first.contains("listening"))
            throw new IOException("the stand-in did not start: " + first);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;)
                    log.add(line);
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        proxy(port);
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Port 0 lets the OS pick any free port. The socket closes on return so that the child can
     * bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    void stop() {
        process.destroy();
    }
}
