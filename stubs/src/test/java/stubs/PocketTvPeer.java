package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

/**
 * Stand-in for a PocketTV box on this machine (127.0.0.2:4500): it announces itself over mDNS as
 * "PeerBox" (the type the app browses), answers the UDP "where2" discovery, and on TCP records
 * the remote's op-codes as text ("down 30", "move 5,-3", "click", ...), answers a Wi-Fi scan (op 0A) with its networks and records a join (op 0B).
 */
public class PocketTvPeer {

    public static final String ADDRESS = "127.0.0.2";
    public static final int PORT = 4500;
    /** Its Wi-Fi networks: SSID, security, level. */
    static final Object[][] NETWORKS = {{"HomeNet", "WPA2", -40}, {"Cafe", "open", -70}};

    public final List<String> discoveries = new CopyOnWriteArrayList<String>();
    public final List<String> ops = new CopyOnWriteArrayList<String>();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private JmDNS mdns;

    public PocketTvPeer start() throws IOException {
        InetAddress address = InetAddress.getByName(ADDRESS);
        // 127.0.0.2 belongs to no interface, so JmDNS would multicast on the default route: keep it on loopback
        mdns = JmDNS.create(address);
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        MulticastSocket socket = ((JmDNSImpl) mdns).getSocket();
        socket.setNetworkInterface(loopback);
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName("224.0.0.251"), 5353), loopback);
        mdns.registerService(ServiceInfo.create("_fscdna._tcp.local.", "PeerBox", 9292, 0, 0,
                Collections.singletonMap("__k", "PeerBox")));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, PORT));
        thread("pockettv-udp", () -> {
            byte[] buffer = new byte[256];
            while (!udp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                discoveries.add(text);
                if (text.equals("where2")) {
                    byte[] answer = "here".getBytes("UTF-8");
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        });
        thread("pockettv-tcp", () -> {
            while (!tcp.isClosed()) {
                final Socket client = tcp.accept();
                thread("pockettv-client", () -> serve(client));
            }
        });
        return this;
    }

    private void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        try {
            while (true) {
                int op = in.readUnsignedByte();
                switch (op) {
                    case 2: ops.add("down " + in.readUnsignedShort()); break;
                    case 3: ops.add("up " + in.readUnsignedShort()); break;
                    case 4: ops.add("move " + in.readShort() + "," + in.readShort()); break;
                    case 5: ops.add("click"); break;
                    case 6: ops.add("release"); break;
                    case 7: ops.add("scroll " + in.readUnsignedByte() + " " + in.readShort() + "," + in.readShort()); break;
                    case 8: ops.add("scroll-start " + in.readUnsignedByte() + " " + in.readShort() + "," + in.readShort()); break;
                    case 10:
                        ops.add("wifi-scan");
                        out.writeByte(10);
                        out.writeInt(NETWORKS.length);
                        for (Object[] network : NETWORKS) {
                            out.writeUTF((String) network[0]);
                            out.writeUTF((String) network[1]);
                            out.writeInt((Integer) network[2]);
                        }
                        out.flush();
                        break;
                    case 11:
                        String ssid = in.readUTF();
                        in.readUTF();
                        in.readInt();
                        ops.add("wifi-join " + ssid + " " + in.readUTF());
                        break;
                    default: ops.add("unknown " + op);
                }
            }
        } catch (EOFException closed) {
            client.close();
        }
    }

    public void stop() throws IOException {
        mdns.close();
        udp.close();
        tcp.close();
    }

    interface Job {
        void run() throws IOException;
    }

    private static void thread(String name, final Job job) {
        Thread thread = new Thread(name) {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (IOException closed) {
                    // stopped
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        new PocketTvPeer().start();
        System.out.println("PocketTV peer stand-in on " + ADDRESS + ":" + PORT);
        Thread.currentThread().join();
    }
}
