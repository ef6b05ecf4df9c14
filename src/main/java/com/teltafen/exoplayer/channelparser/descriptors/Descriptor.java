package com.teltafen.exoplayer.channelparser.descriptors;

/**
 * An SI descriptor: tag, length and body. getDescriptor reads the one at a position, as the kind
 * its tag names (service, ISO 639 language, local time offset, subtitling, teletext) or as a
 * plain descriptor for the other tags.
 */
public class Descriptor
{
    public int descriptorTag;
    public int descriptorLength;
    /** The body: the descriptorLength bytes after tag and length. */
    public byte[] body;

    protected Descriptor(byte[] data, int pos)
    {
        descriptorTag = data[pos] & 0xFF;
        descriptorLength = data[pos + 1] & 0xFF;
        body = new byte[descriptorLength];
        System.arraycopy(data, pos + 2, body, 0, descriptorLength);
    }

    public static Descriptor getDescriptor(byte[] data, int pos)
    {
        switch (data[pos] & 0xFF)
        {
            case 0x48:
                return new ServiceDescriptor(data, pos);
            case 0x0A:
                return new LanguageDescriptor(data, pos);
            case 0x58:
                return new LocalTimeOffsetDescriptor(data, pos);
            case 0x59:
            case 0x56:
                return new SubtitlingTeletextDescriptor(data, pos);
            default:
                return new Descriptor(data, pos);
        }
    }

    /** An ISO 639 language code: three ASCII letters. */
    static String language(byte[] bytes, int pos)
    {
        return new String(bytes, pos, 3, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public void printDescription(String prependString)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : body)
        {
            hex.append(String.format("%02X ", b));
        }
        System.out.println(prependString + String.format("Descriptor 0x%02X (%d bytes): %s", descriptorTag, descriptorLength, hex.toString().trim()));
    }
}
