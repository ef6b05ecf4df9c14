package com.teltafen.exoplayer.channelparser.descriptors;

import java.util.ArrayList;

/**
 * Tag 0x0A: the stream's languages (ISO 639) with their audio types.
 */
public class LanguageDescriptor extends Descriptor
{
    public ArrayList<String> languages = new ArrayList<>();
    public ArrayList<Integer> audioTypes = new ArrayList<>();

    LanguageDescriptor(byte[] data, int pos)
    {
        super(data, pos);
        for (int i = 0; i + 4 <= body.length; i += 4)
        {
            languages.add(language(body, i));
            audioTypes.add(body[i + 3] & 0xFF);
        }
    }

    @Override
    public void printDescription(String prependString)
    {
        System.out.println(prependString + "ISO 639 Language Descriptor");
        for (int i = 0; i < languages.size(); i++)
        {
            System.out.println(prependString + "    Language: " + languages.get(i) + ", audio type " + audioTypes.get(i));
        }
    }
}
