/*
 * Holds one service entry's id, EIT flags, running status, CA flag and descriptors, filled in by
 * the Sdt constructor, and prints them. Its static helpers turn numeric running-status and
 * service-type codes into readable text.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;

public class Service
{
    /**
     * The constructor sets only the value it is given; Sdt then ORs in the low byte, so the id is
     * whole only after that second step.
     */
    public int serviceId;
    public boolean eitSchedulePresent;
    public boolean eitPFPresent;
    /**
     * A 3-bit value, 0 to 7, taken from the top bits of a flags byte.
     */
    public int runningStatus;
    /**
     * True when bit 4 of the flags byte was set; it is printed under the label CA present.
     */
    public boolean freeCA;
    public ArrayList<Descriptor> descriptors = new ArrayList<>();

    public Service(int id)
    {
        serviceId = id;
    }

    /**
     * Prints the fields, then each descriptor one indent level deeper, showing the running status
     * as text.
     */
    public void printDescription(String prependString)
    {
        String indent = prependString + "    ";

        System.out.println(prependString + "Service " + serviceId);
        System.out.println(indent + "Eit Schedule in Stream          " + eitSchedulePresent);
        System.out.println(indent + "Eit Present/Following in Stream " + eitPFPresent);
        System.out.println(indent + "Running Status                  " + runningStatusToString(runningStatus));
        System.out.println(indent + "CA present                      " + freeCA);

        for (Descriptor desc : descriptors)
        {
            desc.printDescription(indent);
        }
    }

    /**
     * Codes 0 to 5 have their own text; 6, 7 and any other value, including negative ones, return
     * reserved.
     */
    public static String runningStatusToString(int rsCode)
    {
        switch (rsCode)
        {
            case 0:
                return "undefined";
            case 1:
                return "not running";
            case 2:
                return "starts in a few seconds";
            case 3:
                return "pausing";
            case 4:
                return "running";
            case 5:
                return "service off-air";
            case 6:
            case 7:
            default:
                return "reserved";
        }
    }

    /**
     * Transforms code to type string
     *
     * @return String representing type declared in dvb service type descriptor, or can be in sdt as well
     */
    public static String serviceTypeToString(int serviceTypeCode)
    {
        // Lookup by exact code; for example 25 returns the advanced codec HD digital television
        // text, while 0, 9, 18 to 21 and 31 return reserved.
        switch (serviceTypeCode)
        {
            case 0:
                return "reserved";
            case 1:
                return "digital television service";
            case 2:
                return "digital radio sound service";
            case 3:
                return "Teletext service";
            case 4:
                return "NVOD reference service";
            case 5:
                return "NVOD time-shifted service";
            case 6:
                return "mosaic service";
            case 7:
                return "FM radio service";
            case 8:
                return "DVB SRM service";
            case 9:
                return "reserved";
            case 10:
                return "advanced codec digital radio sound service";
            case 11:
                return "advanced codec mosaic service";
            case 12:
                return "data broadcast service";
            case 13:
                return "reserved for Common Interface Usage";
            case 14:
                return "RCS Map";
            case 15:
                return "RCS FLS";
            case 16:
                return "DVB MHP service";
            case 17:
                return "MPEG-2 HD digital television service";
            case 18:
            case 19:
            case 20:
            case 21:
                return "reserved";
            case 22:
                return "advanced codec SD digital television service";
            case 23:
                return "advanced codec SD NVOD time-shifted service";
            case 24:
                return "advanced codec SD NVOD reference service";
            case 25:
                return "advanced codec HD digital television service";
            case 26:
                return "advanced codec HD NVOD time-shifted service";
            case 27:
                return "advanced codec HD NVOD reference service";
            case 28:
                return "advanced codec frame compatible plano-stereoscopic HD digital television service";
            case 29:
                return "advanced codec frame compatible plano-stereoscopic HD NVOD time-shifted service";
            case 30:
                return "advanced codec frame compatible plano-stereoscopic HD NVOD reference service";
            case 31:
                return "reserved";
            default:
                // Codes above 31 arrive here: 128 to 254 are user defined, while 32 to 127, 255
                // and negative values return reserved.
                if (serviceTypeCode >= 128 && serviceTypeCode <= 254)
                    return "user defined";
                else
                    return "reserved";
        }
    }

}
