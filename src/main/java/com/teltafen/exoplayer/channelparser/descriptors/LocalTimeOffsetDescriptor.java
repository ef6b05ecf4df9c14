package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.MjdTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Tag 0x58: per country and region, the local time offset (minutes, signed), when it next
 * changes and the offset after that.
 */
public class LocalTimeOffsetDescriptor extends Descriptor
{
    public ArrayList<String> countries = new ArrayList<>();
    public ArrayList<Integer> regions = new ArrayList<>();
    public ArrayList<Integer> offsetMinutes = new ArrayList<>();
    public ArrayList<Date> timesOfChange = new ArrayList<>();
    public ArrayList<Integer> nextOffsetMinutes = new ArrayList<>();

    LocalTimeOffsetDescriptor(byte[] data, int pos)
    {
        super(data, pos);
        for (int i = 0; i + 13 <= body.length; i += 13)
        {
            countries.add(language(body, i));
            regions.add((body[i + 3] >> 2) & 0x3F);
            int sign = (body[i + 3] & 1) == 1 ? -1 : 1;
            offsetMinutes.add(sign * bcdMinutes(body[i + 4], body[i + 5]));
            timesOfChange.add(MjdTime.decodeDateTime(Arrays.copyOfRange(body, i + 6, i + 11)));
            nextOffsetMinutes.add(sign * bcdMinutes(body[i + 11], body[i + 12]));
        }
    }

    private static int bcdMinutes(byte hours, byte minutes)
    {
        return (((hours >> 4) & 0x0F) * 10 + (hours & 0x0F)) * 60 + ((minutes >> 4) & 0x0F) * 10 + (minutes & 0x0F);
    }

    @Override
    public void printDescription(String prependString)
    {
        System.out.println(prependString + "Local Time Offset Descriptor");
        for (int i = 0; i < countries.size(); i++)
        {
            System.out.println(prependString + "    " + countries.get(i) + " region " + regions.get(i) + ": offset "
                    + offsetMinutes.get(i) + " min, changes " + MjdTime.getUtcDatetime(timesOfChange.get(i))
                    + " to " + nextOffsetMinutes.get(i) + " min");
        }
    }
}
