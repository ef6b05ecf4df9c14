package com.teltafen.exoplayer.channelparser.descriptors;

import java.util.ArrayList;

/**
 * Tag 0x59 (subtitling: language, type, composition and ancillary pages) and tag 0x56
 * (teletext: language, type, magazine and page), both a list of entries per language.
 */
public class SubtitlingTeletextDescriptor extends Descriptor
{
    public ArrayList<String> languages = new ArrayList<>();
    public ArrayList<Integer> types = new ArrayList<>();
    /** Subtitling: composition page; teletext: magazine number. */
    public ArrayList<Integer> firstIds = new ArrayList<>();
    /** Subtitling: ancillary page; teletext: page number (BCD as hex). */
    public ArrayList<Integer> secondIds = new ArrayList<>();

    SubtitlingTeletextDescriptor(byte[] data, int pos)
    {
        super(data, pos);
        boolean subtitling = descriptorTag == 0x59;
        int size = subtitling ? 8 : 5;
        for (int i = 0; i + size <= body.length; i += size)
        {
            languages.add(language(body, i));
            if (subtitling)
            {
                types.add(body[i + 3] & 0xFF);
                firstIds.add(((body[i + 4] & 0xFF) << 8) | (body[i + 5] & 0xFF));
                secondIds.add(((body[i + 6] & 0xFF) << 8) | (body[i + 7] & 0xFF));
            } else
            {
                types.add((body[i + 3] >> 3) & 0x1F);
                firstIds.add(body[i + 3] & 0x07);
                secondIds.add(body[i + 4] & 0xFF);
            }
        }
    }

    @Override
    public void printDescription(String prependString)
    {
        System.out.println(prependString + (descriptorTag == 0x59 ? "Subtitling Descriptor" : "Teletext Descriptor"));
        for (int i = 0; i < languages.size(); i++)
        {
            System.out.println(prependString + "    " + languages.get(i) + " type " + types.get(i) + ": "
                    + firstIds.get(i) + "/" + Integer.toHexString(secondIds.get(i)));
        }
    }
}
