/*
 * Decodes a service description section from a Table into header fields and a list of Service
 * objects, each with its own descriptors, and prints them as an indented tree. The constructor
 * reads fixed header offsets 3 to 9, then loops over service entries from offset 11, using a
 * shared descriptorFits check to bound each descriptor read.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;

public class Sdt
{
    /**
     * Set only when tableId is 0x42; any other table ID leaves it false.
     */
    boolean actual = false;
    int transportStreamId;
    int version;
    boolean current = false;
    int section;
    int lastSection;
    int originalNetworkId;

    ArrayList<Service> services = new ArrayList<>();

    public Sdt(Table type)
    {
        if (type.tableId == 0x42)
            actual = true;

        transportStreamId = (type.bytes[3] << 8) & 0xFF00;
        transportStreamId |= (type.bytes[4] & 0xFF);

        int c = type.bytes[5] & 0xFF;
        if ((c & 1) == 1)
            current = true;
        version = (c >> 1) & 0x1F;
        section = type.bytes[6] & 0xFF;
        lastSection = type.bytes[7] & 0xFF;

        originalNetworkId = (type.bytes[8] << 8) & 0xFF00;
        originalNetworkId |= (type.bytes[9] & 0xFF);

        // Service entries begin at offset 11, so byte 10 is skipped; the loop stops 4 bytes before
        // the array end.
        int b = 11;

        while (b < type.bytes.length - 4)
        {
            //Create a new service
            Service s = new Service((type.bytes[b++] << 8) & 0xFF00);
            // The constructor got the high byte already shifted into place, and this line ORs in
            // the low byte to complete the 16-bit id.
            s.serviceId |= (type.bytes[b++] & 0xFF);

            //If (c2 & 0b00000010) is set, schedule is present in this stream
            //If (c2 & 0b00000001) is set, present/following is present in this stream
            int c2 = type.bytes[b++] & 0xFF;
            if ((c2 & 0b00000010) == 0b00000010)
                s.eitSchedulePresent = true;
            if ((c2 & 0b00000001) == 0b00000001)
                s.eitPFPresent = true;

            //If (c3 & 0b00010000) is set, service CA is present
            int c3 = type.bytes[b++] & 0xFF;
            // c3 holds three fields: running status in its top 3 bits, the CA flag in bit 4, and
            // the high 4 bits of the descriptor length; for example 0x92 gives status 4, freeCA
            // true and a high part of 0x200.
            s.runningStatus = (c3 >> 5) & 7;
            if ((c3 & 0b00010000) == 0b00010000)
                s.freeCA = true;

            int desLength = (c3 << 8) & 0xF00;
            desLength = desLength | (type.bytes[b++] & 0xFF);

            int temp = 0;
            // Each descriptor consumes its length plus 2 header bytes; reading stops at the
            // declared length or when a descriptor would overflow the array.
            while (temp < desLength && descriptorFits(type.bytes, b))
            {
                Descriptor desc = Descriptor.getDescriptor(type.bytes, b);
                s.descriptors.add(desc);
                int t = desc.descriptorLength + 2;
                temp += t;
                b += t;
            }

            services.add(s);

        }
    }

    /**
     * Same check as in the other table parsers: both the header and the declared body must fit
     * inside data.
     */
    private static boolean descriptorFits(byte[] data, int pos)
    {
        return pos >= 0 && pos + 2 <= data.length && pos + 2 + (data[pos + 1] & 0xFF) <= data.length;
    }


    public void printDescription(String prependString)
    {
        String indent = prependString + "    ";

        System.out.println(prependString + "Service Description Table");
        System.out.println(indent + "Represents current stream: " + actual);
        System.out.println(indent + "Transport Stream Id:       " + transportStreamId);
        System.out.println(indent + "Version:                   " + version);
        System.out.println(indent + "Original Network Id:       " + originalNetworkId);
        System.out.println(indent + "Applies at Current Time:   " + current);
        System.out.println(indent + "Section:                   " + section);
        System.out.println(indent + "Last Section:              " + lastSection);
        for (Service s : services)
        {
            s.printDescription(indent);
        }
    }

}
