/*
 * Decodes a time table section into a UTC date and, for the offset variant, a descriptor list,
 * then prints either form. The table ID chooses the variant; any other ID prints a message and
 * returns early with UTCDate null and no descriptors.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;
import java.util.Date;

public class TdtTot
{
    boolean tot = false;
    Date UTCDate;
    ArrayList<Descriptor> descriptors = new ArrayList<>();

    public TdtTot(Table type)
    {
        if (type.tableId == 0x70)
            tot = false;
        else if (type.tableId == 0x73)
            tot = true;
        else
        {
            System.out.println("TDT/TOT table ID mismatch");
            return;
        }

        // Five bytes from offset 3 hold the encoded date and time, copied out for MjdTime to
        // decode.
        byte[] utcDate = new byte[5];
        System.arraycopy(type.bytes, 3, utcDate, 0, 5);
        UTCDate = MjdTime.decodeDateTime(utcDate);

        if (tot)
        {
            // Only the offset variant carries a 12-bit descriptor length in bytes 8 and 9; adding
            // the low byte works like an OR because the masked high part has no low bits set.
            int descriptorLength = (type.bytes[8] << 8) & 0xF00;
            descriptorLength += type.bytes[9] & 0xFF;
            int b = 10;
            int s = 0;
            while (s < descriptorLength && descriptorFits(type.bytes, b))
            {
                Descriptor temp = Descriptor.getDescriptor(type.bytes, b);
                descriptors.add(temp);
                int step = temp.descriptorLength + 2;
                s += step;
                b += step;
            }
        }
    }

    private static boolean descriptorFits(byte[] data, int pos)
    {
        return pos >= 0 && pos + 2 <= data.length && pos + 2 + (data[pos + 1] & 0xFF) <= data.length;
    }

    public void printDescription(String prependString)
    {
        String indent = prependString + "    ";

        if (tot)
        {
            System.out.println(prependString + "Time Offset Table");
            System.out.println(indent + "UTC Time: " + MjdTime.getUtcDatetime(UTCDate));
            for (Descriptor desc : descriptors)
            {
                desc.printDescription(indent);
            }
        } else
        {
            System.out.println(prependString + "Time and Date Table");
            System.out.println(indent + "UTC Time: " + MjdTime.getUtcDatetime(UTCDate));
        }
    }
}
