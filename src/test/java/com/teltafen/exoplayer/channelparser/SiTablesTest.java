/*
 * Builds DVB SI sections byte by byte, wraps each in a Table, and checks what Pmt, Sdt and TdtTot
 * read from it, then checks LanguageCodes' character tables directly.
 */
package com.teltafen.exoplayer.channelparser;

import static org.junit.Assert.assertEquals;

import com.teltafen.exoplayer.channelparser.descriptors.ServiceDescriptor;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Date;

public class SiTablesTest {

    /** A section: table id, 12-bit section length, then the body (its CRC is not checked here). */
    private static byte[] section(int tableId, int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tableId);
        // The length's top four bits go under the fixed high bits 0xB0, so a 29-byte body gives
        // 0xB0, 0x1D; bodies must stay under 4096 bytes to fit.
        out.write(0xB0 | (body.length >> 8));
        out.write(body.length & 0xFF);
        for (int b : body) out.write(b);
        return out.toByteArray();
    }

    private static int[] utc(LocalDate date, int h, int m, int s) {
        // Epoch day plus 40587 gives the Modified Julian Date, sent as two bytes with the high
        // byte first. Hours, minutes and seconds follow as BCD, so 30 becomes 0x30.
        int mjd = (int) (date.toEpochDay() + 40587);
        return new int[] {mjd >> 8, mjd & 0xFF, (h / 10) << 4 | h % 10, (m / 10) << 4 | m % 10, (s / 10) << 4 | s % 10};
    }

    private static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] all = new int[n];
        int i = 0;
        for (int[] p : parts) for (int b : p) all[i++] = b;
        return all;
    }

    private static final int[] CRC = {0xDE, 0xAD, 0xBE, 0xEF};

    @Test
    public void pmtGivesTheProgramPcrAndStreamsWithTheirDescriptors() {
        // 0x0065 is program 101, and 0xE1 0x00 holds PID 0x100 in its low 13 bits. The second
        // stream, type 0x03 on PID 0x102, has a 6-byte loop holding one descriptor tagged 0x0A.
        Pmt pmt = new Pmt(new Table(section(0x02, concat(new int[] {0x00, 0x65, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0x00,
                0x1B, 0xE1, 0x01, 0xF0, 0x00,
                0x03, 0xE1, 0x02, 0xF0, 0x06, 0x0A, 0x04, 'd', 'e', 'u', 0x01}, CRC))));

        assertEquals(101, pmt.program);
        assertEquals(0x100, pmt.pcrPid);
        assertEquals(2, pmt.streams.size());
        assertEquals(0x1B, pmt.streams.get(0).streamType);
        assertEquals(0x102, pmt.streams.get(1).pid);
        assertEquals(0x0A, pmt.streams.get(1).descriptors.get(0).descriptorTag);
    }

    @Test
    public void sdtGivesTheServicesWithNamesDecodedPerTheirTable() {
        // the name uses selector 0x05 (Latin/Turkish): 0xAA is the feminine ordinal
        Sdt sdt = new Sdt(new Table(section(0x42, concat(new int[] {0x04, 0x01, 0xC3, 0, 0, 0x00, 0x22, 0xFF,
                0x00, 0x65, 0xFD, 0x80 | 0x10, 0x10,
                0x48, 0x0E, 0x01, 0x04, 'T', 'e', 'l', 't', 0x07, 0x05, 'K', 'a', 'n', 'a', 'l', 0xAA}, CRC))));

        // 0x0401 is 1025. In the service loop, 0x90 gives running status 4 in its top three bits
        // and, together with the next byte, a 16-byte descriptor loop that holds the 14-byte
        // service descriptor.
        assertEquals(1025, sdt.transportStreamId);
        assertEquals(0x22, sdt.originalNetworkId);
        assertEquals(1, sdt.services.size());
        Service service = sdt.services.get(0);
        assertEquals(101, service.serviceId);
        assertEquals(4, service.runningStatus);
        ServiceDescriptor names = (ServiceDescriptor) service.descriptors.get(0);
        assertEquals("Telt", names.providerName);
        assertEquals("Kanal\u00AA", names.serviceName);
    }

    @Test
    public void tdtGivesTheUtcTimeAndTotItsDescriptors() {
        LocalDate day = LocalDate.of(2026, 3, 29);
        TdtTot tdt = new TdtTot(new Table(section(0x70, utc(day, 1, 30, 15))));
        // 1:30:15 is 5415 seconds past midnight of the same day.
        assertEquals(new Date((day.toEpochDay() * 86400L + 5415) * 1000L), tdt.UTCDate);

        TdtTot tot = new TdtTot(new Table(section(0x73, concat(utc(day, 0, 59, 59), new int[] {0xF0, 0x0F,
                0x58, 0x0D, 'D', 'E', 'U', 0x02, 0x01, 0x00}, utc(day, 1, 0, 0), new int[] {0x02, 0x00}, CRC))));
        // The TOT's 15-byte loop holds one descriptor, tagged 0x58, with 13 bytes of data.
        assertEquals(0x58, tot.descriptors.get(0).descriptorTag);
    }

    @Test
    public void textTablesMapTheirOwnCharacters() {
        // The first byte picks the table and the remaining bytes map through it, so 0x05 followed
        // by 0xAA gives U+00AA.
        assertEquals("\u00AA\u00BA", LanguageCodes.decodeBytes(new byte[] {0x05, (byte) 0xAA, (byte) 0xBA}));
        assertEquals("\u00DA", LanguageCodes.decodeBytes(new byte[] {0x06, (byte) 0xDA}));
        assertEquals("\u0178\u1E6A", LanguageCodes.decodeBytes(new byte[] {0x0A, (byte) 0xAF, (byte) 0xD7}));
    }
}
