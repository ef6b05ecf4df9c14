/*
 * Builds data sources that play a multicast stream. open joins the group named by the URI's host
 * and port. read serves the latest datagram in slices, receiving a new one once the previous is
 * used up. close leaves the group. A local address from Config picks the network interface;
 * without one the system default is used.
 */
package com.teltafen.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.teltafen.tvepg.config.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Data sources for igmp://group:port: join the multicast group and read the transport stream
 * from its datagrams. The interface is the one of Config's local address when that is set.
 */
public class IgmpDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private MulticastSocket socket;
            private InetSocketAddress group;
            private NetworkInterface networkInterface;
            private Uri uri;
            // 65,536 bytes is larger than any UDP payload, so a datagram is never cut short.
            private final byte[] packet = new byte[65536];
            // Both start at 0, so the first read receives a datagram.
            private int packetLength, packetOffset;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                group = new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort());
                String local = Config.getInstance().getLocalAddress();
                // A null or empty address leaves the interface null, so the system picks it.
                networkInterface = local == null || local.isEmpty() ? null
                        : NetworkInterface.getByInetAddress(InetAddress.getByName(local));
                // The socket binds to the group's port, so it gets the group's datagrams.
                socket = new MulticastSocket(uri.getPort());
                // receive throws SocketTimeoutException if no datagram arrives for 8 seconds.
                socket.setSoTimeout(8000);
                if (networkInterface != null) {
                    socket.setNetworkInterface(networkInterface);
                }
                socket.joinGroup(group, networkInterface);
                // -1 is ExoPlayer's C.LENGTH_UNSET: the stream has no known length.
                return -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                // A new datagram is received only once every byte of the last one has been handed
                // out.
                if (packetOffset == packetLength) {
                    DatagramPacket datagram = new DatagramPacket(packet, packet.length);
                    socket.receive(datagram);
                    packetLength = datagram.getLength();
                    packetOffset = 0;
                }
                // Example: a 1316-byte datagram read with a length of 1000 returns 1000, then 316,
                // then receives again.
                int count = Math.min(readLength, packetLength - packetOffset);
                System.arraycopy(packet, packetOffset, buffer, offset, count);
                packetOffset += count;
                return count;
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() throws IOException {
                // Does nothing if the socket was never opened, and nulls the socket so a second
                // close also does nothing.
                if (socket != null) {
                    socket.leaveGroup(group, networkInterface);
                    socket.close();
                    socket = null;
                }
            }
        };
    }
}
