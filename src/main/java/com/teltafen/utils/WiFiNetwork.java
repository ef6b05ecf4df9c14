/*
 * An immutable record read from a data stream and written back to one as two modified UTF-8
 * strings followed by a four-byte int. The constructor and serialize must keep the same field
 * order, or the two sides will misread each other.
 */
package com.teltafen.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Wi-Fi network as a PocketTV lists it: SSID, security and signal level, read and written in the
 * same order.
 */
public class WiFiNetwork {

    private final String ssid;
    private final String security;
    private final int level;

    public WiFiNetwork(DataInputStream in) throws IOException {
        ssid = in.readUTF();
        security = in.readUTF();
        level = in.readInt();
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeUTF(ssid);
        out.writeUTF(security);
        out.writeInt(level);
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public String toString() {
        // For example "Home (WPA2, -60 dBm)".
        return ssid + " (" + security + ", " + level + " dBm)";
    }
}
