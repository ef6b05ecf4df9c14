/*
 * Reads the service descriptor's fields out of the body that Descriptor already copied. The body
 * is laid out as service type, provider length, provider bytes, name length and name bytes.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.LanguageCodes;

import java.util.Arrays;

/**
 * Tag 0x48: the service's type, its provider's name and its name (text decoded by LanguageCodes).
 */
public class ServiceDescriptor extends Descriptor
{
    public int serviceType;
    public String providerName;
    public String serviceName;

    ServiceDescriptor(byte[] data, int pos)
    {
        super(data, pos);
        serviceType = body[0] & 0xFF;
        int providerLength = body[1] & 0xFF;
        // The provider text runs from index 2 for providerLength bytes. Example: with length 2,
        // the name length is at index 4.
        providerName = text(Arrays.copyOfRange(body, 2, 2 + providerLength));
        int nameLength = body[2 + providerLength] & 0xFF;
        // The name length sits right after the provider text, and the name follows it.
        serviceName = text(Arrays.copyOfRange(body, 3 + providerLength, 3 + providerLength + nameLength));
    }

    private static String text(byte[] bytes)
    {
        // Empty text gives "" without calling the decoder.
        return bytes.length == 0 ? "" : LanguageCodes.decodeBytes(bytes);
    }

    @Override
    public void printDescription(String prependString)
    {
        System.out.println(prependString + "Service Descriptor");
        System.out.println(prependString + "    Service Type:  " + serviceType);
        System.out.println(prependString + "    Provider Name: " + providerName);
        System.out.println(prependString + "    Service Name:  " + serviceName);
    }
}
