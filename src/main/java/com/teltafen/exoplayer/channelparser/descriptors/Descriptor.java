/*
 * Reads a descriptor from a position in a byte array. getDescriptor picks the subclass by tag.
 * Each object keeps its own copy of the body, and printDescription writes it to standard output.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

/**
 * An SI descriptor: tag, length and body. getDescriptor reads the one at a position, as a
 * service descriptor for tag 0x48 or as a plain descriptor for the other tags.
 */
public class Descriptor
{
    public int descriptorTag;
    public int descriptorLength;
    /** The body: the descriptorLength bytes after tag and length. */
    public byte[] body;

    /**
     * Throws if fewer than descriptorLength bytes follow the two header bytes.
     */
    protected Descriptor(byte[] data, int pos)
    {
        descriptorTag = data[pos] & 0xFF;
        descriptorLength = data[pos + 1] & 0xFF;
        body = new byte[descriptorLength];
        System.arraycopy(data, pos + 2, body, 0, descriptorLength);
    }

    public static Descriptor getDescriptor(byte[] data, int pos)
    {
        // The tag is read unsigned, so tags above 0x7F match their case.
        switch (data[pos] & 0xFF)
        {
            case 0x48:
                return new ServiceDescriptor(data, pos);
            default:
                return new Descriptor(data, pos);
        }
    }

    public void printDescription(String prependString)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : body)
        {
            // Each body byte is printed as two upper-case hex digits and a space; trim drops the
            // trailing space. Example: 0A FF.
            hex.append(String.format("%02X ", b));
        }
        System.out.println(prependString + String.format("Descriptor 0x%02X (%d bytes): %s", descriptorTag, descriptorLength, hex.toString().trim()));
    }
}
