/*
 * Parses a program map section from a Table's byte array into program-level fields, a list of
 * program descriptors and a list of Stream entries, and can print them as an indented tree. The
 * constructor moves one cursor, ps, through the header, then the program-info descriptor loop,
 * then the stream loop, so each stage starts where the one before it ended. Stream is an inner
 * class that decodes one elementary-stream entry and reports how many bytes it used, and the outer
 * loop adds that to its cursor. The shared descriptorFits check bounds every descriptor read
 * against the array length.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;

/**
 * A table that identifies and describes the streams that make up a service or program.
 * <p>&nbsp;</p>
 * <p>Each Program Map table defines a program.</p>
 * <p>The PMT table provides the mapping between program numbers and the program elements that comprise them.</p>
 * <p>A program may consist of several elementary audio, video and data streams.</p>
 * <p>The program map table also specifies the PID containing the specific field of the PCR for the program.</p>
 */
public class Pmt
{
    /**
     * Read from bytes 3 and 4 as a 16-bit value; for example 0x12 then 0x34 gives 0x1234.
     */
    public int program;
    public boolean current;
    /**
     * Bits 1 to 5 of byte 5; bit 0 of the same byte sets current.
     */
    public int version;
    public int section;
    public int lastSection;
    /**
     * Only 13 bits are kept, because the high byte is masked with 0x1F00.
     */
    public int pcrPid;
    public ArrayList<Stream> streams = new ArrayList<>();
    public ArrayList<Descriptor> programInfo = new ArrayList<>();

    /**
     * @param pmt A PMT fragment
     */
    public Pmt(Table pmt)
    {
        // Parsing starts at offset 3, past the table header read elsewhere, and each read advances
        // ps, so the order of these lines fixes the byte layout. Shifting a Java byte sign-extends
        // it, so the mask after each shift is needed to drop those high bits.
        int ps = 3;
        program = pmt.bytes[ps++] << 8 & 0xFF00;
        program |= pmt.bytes[ps++] & 0xFF;
        int tmp = pmt.bytes[ps++] & 0xFF;
        // Example: 0xC3 gives current true from bit 0 and version (0xC3 >> 1) & 0x1F = 1.
        current = ((tmp & 0x1) == 1);
        version = (tmp >> 1) & 0x1F;
        section = pmt.bytes[ps++] & 0xFF;
        lastSection = pmt.bytes[ps++] & 0xFF;


        pcrPid = pmt.bytes[ps++] << 8 & 0x1F00;
        pcrPid |= pmt.bytes[ps++] & 0xFF;

        // A 12-bit size in bytes, not a number of descriptors, since pI grows by each descriptor's
        // full size.
        int programInfoCount = pmt.bytes[ps++] << 8 & 0xF00;
        programInfoCount |= pmt.bytes[ps++] & 0xFF;
        int pI = 0;
        // Stops once the declared byte count is used up or the next descriptor would run past the
        // array; each step consumes the descriptor length plus its 2 header bytes.
        while (pI < programInfoCount && descriptorFits(pmt.bytes, ps))
        {
            Descriptor desc = Descriptor.getDescriptor(pmt.bytes, ps);
            programInfo.add(desc);
            int temp = desc.descriptorLength + 2;
            pI += temp;
            ps += temp;
        }
        // sectionLength + 3 is taken as the section's end offset and the last 4 bytes are left
        // out; for example sectionLength 40 with ps at 12 leaves 27 bytes of stream entries.
        int streamLength = pmt.sectionLength + 3 - ps - 4;
        int s = 0;
        // Each entry needs at least 5 bytes for its fixed fields, so a shorter tail ends the loop
        // instead of reading out of range.
        while (s < streamLength && ps + 5 <= pmt.bytes.length)
        {
            Stream str = new Stream(pmt.bytes, ps);
            streams.add(str);
            s += str.streamSize;
            ps += str.streamSize;
        }
    }

    /**
     * True only when the 2-byte tag and length header and the body size given in the second byte
     * both lie inside data; for example pos 10 with data[11] equal to 5 needs an array length of
     * at least 17.
     */
    private static boolean descriptorFits(byte[] data, int pos)
    {
        return pos >= 0 && pos + 2 <= data.length && pos + 2 + (data[pos + 1] & 0xFF) <= data.length;
    }


    /**
     * Prints the program fields and each stream with its index, nesting each level four spaces
     * deeper; the programInfo descriptors are not printed.
     */
    public void printDescription(String prependString)
    {
        String indent = prependString + "    ";

        System.out.println(prependString + "Program Map Table");
        System.out.println(indent + "Program:      " + program);
        System.out.println(indent + "Version:      " + version);
        System.out.println(indent + "Current:      " + current);
        System.out.println(indent + "Section:      " + section);
        System.out.println(indent + "Last Section: " + lastSection);
        System.out.println(indent + "PCR Pid:      " + pcrPid);
        for (int s = 0; s < streams.size(); ++s)
        {
            System.out.println(indent + "Stream " + s);
            Pmt.Stream stream = streams.get(s);
            stream.printDescription(indent);
        }
    }

    /*
    ----------------- Inner Class -----------------
     */


    public class Stream
    {
        /**
         * Bytes this entry occupies, 5 fixed bytes plus its descriptor area, which the Pmt
         * constructor uses to step to the next entry.
         */
        public int streamSize;
        public int streamType;

        public String streamTypeString = "";
        public int pid;
        public ArrayList<Descriptor> descriptors = new ArrayList<>();

        /**
         * @param start Beginning of the data area for a stream within a PMT
         */
        public Stream(byte[] data, int start)
        {
            // Layout is a type byte, a 13-bit PID in the next two bytes, and a 12-bit descriptor
            // length in the two bytes after that.
            int offset = start;
            int pos = offset;
            streamType = data[pos++] & 0xFF;
            streamTypeString = getStreamTypeString(streamType);
            pid = data[pos++] << 8 & 0x1F00;
            pid |= data[pos++] & 0xFF;

            int length = data[pos++] << 8 & 0xF00;
            length |= data[pos++] & 0xFF;
            // For example a descriptor length of 6 gives a streamSize of 11.
            streamSize = length + 5;
            // Descriptors begin right after the 5 fixed bytes; p is kept apart from pos but lands
            // on the same offset.
            int p = start + 5;
            int i = 0;
            while (i < length && descriptorFits(data, p))
            {
                Descriptor desc = Descriptor.getDescriptor(data, p);
                descriptors.add(desc);
                int temp = desc.descriptorLength + 2;

                i += temp;
                p += temp;
            }
        }


        /**
         * Prints the numeric type, its name, the PID and each descriptor, all one indent level
         * deeper than prependString.
         */
        public void printDescription(String prependString)
        {
            String indent = prependString + "    ";

            System.out.println(indent + "Stream Type Code: " + streamType);
            System.out.println(indent + "Stream Type:      " + streamTypeString);
            System.out.println(indent + "Pid:              " + pid);
            for (Descriptor desc : descriptors)
            {
                desc.printDescription(indent);
            }
        }

        /**
         * streamType is already masked to 0 to 255, so cases 0 to 20 cover the named values and
         * the default only sees 21 to 255.
         */
        private String getStreamTypeString(int streamType)
        {
            String streamTypeString = "";
            switch (streamType)
            {
                case (0):
                    streamTypeString = "ITU-T | ISO/IEC Reserved";
                    break;
                case (1):
                    streamTypeString = "ISO/IEC 11172 Video";
                    break;
                case (2):
                    streamTypeString = "ITU-T Rec. H.262 | ISO/IEC 13818-2 Video " +
                            "or ISO/IEC 11172-2 constrained parameter video stream";
                    break;
                case (3):
                    streamTypeString = "ISO/IEC 11172 Audio";
                    break;
                case (4):
                    streamTypeString = "ISO/IEC 13818-3 Audio";
                    break;
                case (5):
                    streamTypeString = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 private_sections";
                    break;
                case (6):
                    streamTypeString = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 PES packets containing private data";
                    break;
                case (7):
                    streamTypeString = "ISO/IEC 13522 MHEG";
                    break;
                case (8):
                    streamTypeString = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Annex A DSM-CC";
                    break;
                case (9):
                    streamTypeString = "ITU-T Rec. H.222.1";
                    break;
                case (10):
                    streamTypeString = "ISO/IEC 13818-6 type A";
                    break;
                case (11):
                    streamTypeString = "ISO/IEC 13818-6 type B";
                    break;
                case (12):
                    streamTypeString = "ISO/IEC 13818-6 type C";
                    break;
                case (13):
                    streamTypeString = "ISO/IEC 13818-6 type D";
                    break;
                case (14):
                    streamTypeString = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 auxiliary";
                    break;
                case (15):
                    streamTypeString = "ISO/IEC 13818-7 Audio with ADTS transport syntax";
                    break;
                case (16):
                    streamTypeString = "ISO/IEC 14496-2 Visual";
                    break;
                case (17):
                    streamTypeString = "ISO/IEC 14496-3 Audio with the LATM transport syntax as defined in ISO/IEC 14496-3 / AMD 1";
                    break;
                case (18):
                    streamTypeString = "ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in PES packets";
                    break;
                case (19):
                    streamTypeString = "ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in ISO/IEC14496_sections.";
                    break;
                case (20):
                    streamTypeString = "ISO/IEC 13818-6 Synchronized Download Protocol";
                    break;
                default:
                    // Within the default, 21 to 127 map to the reserved text and 128 to 255 to
                    // user private; the under-21 test cannot match here.
                    streamTypeString = (streamType < 21 || streamType > 127 ?
                            "User Private" : "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Reserved");
                    break;
            }

            return streamTypeString;
        }
    }
}
