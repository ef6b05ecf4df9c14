/*
 * Parses a section header and keeps a copy of exactly one section.
 */
package com.teltafen.exoplayer.channelparser;

/**
 * One DVB SI section: its table id, its section length and its bytes, from the table id to the
 * CRC (3 + section_length bytes).
 */
public class Table
{
    public int tableId;
    public int sectionLength;
    public byte[] bytes;

    public Table(byte[] section)
    {
        tableId = section[0] & 0xFF;
        // Twelve bits: the low 4 bits of byte 1 and all of byte 2. Example: 0x01 0x2C gives 300,
        // so 303 bytes are kept.
        sectionLength = ((section[1] & 0x0F) << 8) | (section[2] & 0xFF);
        bytes = new byte[3 + sectionLength];
        // Throws if section is shorter than 3 + sectionLength; extra bytes after it are ignored.
        System.arraycopy(section, 0, bytes, 0, bytes.length);
    }
}
