package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the log server on 127.0.0.1: keeps every line it receives.
 */
public class LogServer {

    public static final int PORT = 8190;

    public final List<String> lines = new CopyOnWriteArrayList<String>();
    private final ServerSocket server;

    public LogServer() throws IOException {
        server = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread("log-server") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        Thread reader = new Thread("log-server-reader") {
                            @Override
                            public void run() {
                                try {
                                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                                } catch (IOException closed) {
                                    // the app went away
                                }
                            }
                        };
                        reader.setDaemon(true);
                        reader.start();
                    }
                } catch (IOException closed) {
                    // stopped
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    public boolean received(String part) {
        for (String line : lines) {
            if (line.contains(part)) return true;
        }
        return false;
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        new LogServer();
        System.out.println("Log server stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
