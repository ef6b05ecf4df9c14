package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;

/**
 * Stand-in for the set-top-box proxy (EAS) server on 127.0.0.1: TCP frames of a 4-byte length and
 * a Java-serialized object; a raw -4 (ping) is answered with -5 (pong). It keeps every
 * ResponseObject the box sends and sends the CommandObjects it is given to the box connected last.
 */
public class StbProxyServer {

    public static final int PORT = 19880;

    public final List<ResponseObject> received = new CopyOnWriteArrayList<ResponseObject>();
    public volatile int connections;
    public volatile int disconnections;
    private final ServerSocket server;
    private volatile Socket box;

    public StbProxyServer() throws IOException {
        server = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread("stb-proxy") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        box = socket;
                        connections++;
                        Thread reader = new Thread("stb-proxy-reader") {
                            @Override
                            public void run() {
                                read(socket);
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

    private void read(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = in.readInt();
                if (length == -4) {
                    synchronized (socket) {
                        new DataOutputStream(socket.getOutputStream()).writeInt(-5);
                    }
                    continue;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                received.add((ResponseObject) new ObjectInputStream(new ByteArrayInputStream(body)).readObject());
            }
        } catch (Exception closed) {
            // the box went away
            disconnections++;
        }
    }

    public void send(CommandObject command) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(command);
        out.close();
        Socket socket = box;
        synchronized (socket) {
            DataOutputStream frame = new DataOutputStream(socket.getOutputStream());
            frame.writeInt(bytes.size());
            frame.write(bytes.toByteArray());
            frame.flush();
        }
    }

    /** Drops the box's connection (it is expected to come back). */
    public void dropBox() throws IOException {
        box.close();
    }

    public boolean receivedObject(String object) {
        for (ResponseObject response : received) {
            if (object.equals(response.getObject())) return true;
        }
        return false;
    }

    public void stop() throws IOException {
        server.close();
        if (box != null) box.close();
    }

    public static void main(String[] args) throws Exception {
        new StbProxyServer();
        System.out.println("STB proxy stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
