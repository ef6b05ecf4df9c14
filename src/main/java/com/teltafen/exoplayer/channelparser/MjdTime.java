/*
 * Turns the 5-byte UTC time of EN 300 468 into a Date and formats a Date as UTC text.
 */
package com.teltafen.exoplayer.channelparser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * EN 300 468 Annex C times: a 16-bit Modified Julian Date and hours, minutes, seconds in BCD.
 */
public class MjdTime
{
    public static Date decodeDateTime(byte[] time)
    {
        // The two first bytes form the date big-endian, masked with 0xFF so that they count as
        // unsigned.
        int mjd = ((time[0] & 0xFF) << 8) | (time[1] & 0xFF);
        // Bytes 2 to 4 are the hours, minutes and seconds.
        long seconds = bcd(time[2]) * 3600L + bcd(time[3]) * 60L + bcd(time[4]);
        // MJD 40587 is 1970-01-01
        return new Date((mjd - 40587) * 86400000L + seconds * 1000L);
    }

    /**
     * Each nibble is one decimal digit. Example: 0x23 gives 2 * 10 + 3 = 23.
     */
    private static int bcd(byte b)
    {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    /**
     * Prints in UTC whatever the device's time zone is.
     */
    public static String getUtcDatetime(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
