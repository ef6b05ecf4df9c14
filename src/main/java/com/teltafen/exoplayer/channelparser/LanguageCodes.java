/*
 * Turns an encoded byte array into a Java String, with the first byte choosing how the rest is
 * read. decodeBytes checks bytes[0]. At 0x20 or above, every byte, the first included, goes
 * through decodeLatin. Below 0x20, the value picks one of ten table methods, or a plain
 * byte-to-char copy for a selector with no case, and that is applied to each byte after the first.
 * Each table method is a static lookup from one byte, masked to 0-255, to one char; a byte its
 * switch does not list comes back as the char with the same number, U+0000 to U+00FF. No fields or
 * state are shared, so the methods can be called in any order.
 */
package com.teltafen.exoplayer.channelparser;

/*
    Name parsing for other languages.

    The first byte of the text selects the character table:

     0x20-0xFF  Latin (default table, the first byte is part of the text)
     0x01       Cyrillic
     0x02       Arabic
     0x03       Greek
     0x04       Hebrew
     0x05       Turkish
     0x06       Nordic
     0x07       Thai
     0x09       Baltic
     0x0A       Celtic
     0x0B       Western

    For any other first byte the remaining bytes are taken as they are.
*/
public class LanguageCodes {

    /**
     * Builds the result one char per input byte, so the output has bytes.length chars in the Latin
     * path and bytes.length - 1 in every switch path. bytes[0] is read before any check, so the
     * array must be non-null and hold at least one byte, or the call throws. A one-byte array
     * whose byte is below 0x20 yields an empty string, because that byte is the selector and is
     * skipped.
     */
    public static String decodeBytes(byte[] bytes){
        // Serves only as a first-pass flag inside whichever switch case runs. It starts at 1, so
        // the first loop iteration takes the skip branch and clears it, and every later iteration
        // sees 0 and decodes. The Latin path never reads it, and only one case runs per call, so
        // the flag is consumed once.
        int i = 1;
        // Starts empty and grows by concatenation. A selector-only input returns this empty value
        // unchanged.
        String sentence = "";

        // The mask reads the byte as unsigned. Java bytes are signed, so without it every byte
        // from 0x80 up would be negative, compare below 0x20 and land in the switch. For example,
        // 0xC5 is -59 as a byte but 197 after masking, so a name starting with 0xC5 takes the
        // Latin path. Only values 0x00 to 0x1F reach the switch.
        if((bytes[0] & 0xFF) >= 0x20){
            // No byte is skipped here, because the first byte is ordinary text in this path. For
            // {0x41, 0xA4} the loop yields 'A' from the fallback and then U+20AC from the 0xA4
            // case, giving a two-char string.
            for (byte b : bytes) {
                sentence += decodeLatin(b);
            }
        } else{
            // The switch uses the signed bytes[0] without masking, which matches the unsigned
            // value here because only 0x00 to 0x1F reach this point. Cases exist for 1 to 7 and 9
            // to 11; 0, 8 and 12 to 31 go to default.
            switch (bytes[0]) {
                // Trace for {0x01, 0xC5, 0xD0}: the first iteration skips 0x01, then
                // decodeCyrillic maps 0xC5 to U+0425 and 0xD0 to U+0430, so the result is those
                // two chars in that order.
                case 1:
                    sentence = "";
                    // The enhanced for visits bytes[0] too, so the skip branch is what keeps the
                    // selector out of the text. Every case below repeats this same loop with a
                    // different table method.
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeCyrillic(b);
                    }
                    break;
                // Selector 2 sends each byte after the first through decodeArabic, so {0x02, 0xC7}
                // gives the single char U+0627.
                case 2:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeArabic(b);
                    }
                    break;
                // Selector 3: for {0x03, 0xC1, 0x41}, decodeGreek returns U+0391 for 0xC1 and the
                // fallback 'A' for 0x41, since bytes below 0xA1 have no case in that table.
                case 3:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeGreek(b);
                    }
                    break;
                // Selector 4 uses decodeHebrew. For {0x04, 0xE0} the result is U+05D0, and any
                // ASCII byte after the selector passes through unchanged.
                case 4:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeHebrew(b);
                    }
                    break;
                // Selector 5 uses decodeTurkish, which changes only a handful of byte values, so
                // most of its output equals a plain byte-to-char copy.
                case 5:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeTurkish(b);
                    }
                    break;
                // Selector 6 uses decodeNordic; for {0x06, 0xA1} the result is U+0104.
                case 6:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeNordic(b);
                    }
                    break;
                // Selector 7 uses decodeThai; for {0x07, 0xA1, 0xA2} the result is U+0E01 then
                // U+0E02.
                case 7:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeThai(b);
                    }
                    break;
                // Selector 9 goes to decodeBaltic. There is no case 8, so a first byte of 0x08
                // falls to default and its remaining bytes are copied without any table.
                case 9:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeBaltic(b);
                    }
                    break;
                // Selector 10 (0x0A) goes to decodeCeltic, which changes only the bytes listed in
                // its switch.
                case 10:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeCeltic(b);
                    }
                    break;
                // Selector 11 (0x0B) goes to decodeWestern. Its eight cases make it differ from
                // the default copy only at 0xA4, 0xA6, 0xA8, 0xB4, 0xB8 and 0xBC to 0xBE.
                case 11:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + decodeWestern(b);
                    }
                    break;
                // Any other selector below 0x20, including 0x00 and 0x08, still drops the first
                // byte but copies each remaining byte as the char with the same unsigned value.
                // The mask in that cast keeps 0xE9 as U+00E9 instead of a sign-extended U+FFE9.
                default:
                    sentence = "";
                    for (byte b : bytes) {
                        if(i != 0)
                            //Language coding table name (Skip the first one)
                            i=0;
                        else
                            sentence = sentence + (char) (b & 0xFF);
                    }
                    break;
            }

        }
        // Returns the assembled text with no trimming or length limit. Every table leaves bytes
        // below 0xA0 as the same-numbered char, so a control byte such as 0x0A mid-name comes out
        // as U+000A.
        return sentence;
    }

    /**
     * Latin table, used for names whose first byte is 0x20 or above, and for that first byte
     * itself. Every listed case is 0xA0 or above. Bytes 0x00 to 0x9F and the unlisted 0xC0, 0xC9,
     * 0xCC, 0xD8 to 0xDB and 0xE5 come back as the same-numbered char. Several entries differ from
     * Latin-1: 0xA4 gives U+20AC, 0xA8 gives U+00A4 and 0xB4 gives U+00D7.
     */
    public static char decodeLatin(byte letter){
        // Boxing to Byte changes no value, since the & below unboxes it back to its primitive.
        // Every table method repeats this pattern.
        Byte b = letter;

        // Masking turns the signed byte into 0 to 255 so the hex case labels can match. Without
        // it, a byte of 0xA4 would be -92 and hit no case. With it, -92 & 0xFF is 164, which is
        // 0xA4, and the method returns U+20AC.
        switch (b & 0xFF) {
            case 0xA0:
                return '\u00A0';
            case 0xA1:
                return '\u00A1';
            case 0xA2:
                return '\u00A2';
            case 0xA3:
                return '\u00A3';
            case 0xA4:
                return '\u20AC';
            case 0xA5:
                return '\u00A5';
            case 0xA6:
                return '\u00A6';
            case 0xA7:
                return '\u00A7';
            case 0xA8:
                return '\u00A4';
            case 0xA9:
                return '\u2018';
            case 0xAA:
                return '\u201C';
            case 0xAB:
                return '\u00AB';
            case 0xAC:
                return '\u2190';
            case 0xAD:
                return '\u2191';
            case 0xAE:
                return '\u2192';
            case 0xAF:
                return '\u2193';
            case 0xB0:
                return '\u00B0';
            case 0xB1:
                return '\u00B1';
            case 0xB2:
                return '\u00B2';
            case 0xB3:
                return '\u00B3';
            case 0xB4:
                return '\u00D7';
            case 0xB5:
                return '\u00B5';
            case 0xB6:
                return '\u00B6';
            case 0xB7:
                return '\u00B7';
            case 0xB8:
                return '\u00F7';
            case 0xB9:
                return '\u2019';
            case 0xBA:
                return '\u201D';
            case 0xBB:
                return '\u00BB';
            case 0xBC:
                return '\u00BC';
            case 0xBD:
                return '\u00BD';
            case 0xBE:
                return '\u00BE';
            case 0xBF:
                return '\u00BF';
            // 0xC1 to 0xCF, except 0xC9 and 0xCC, return Unicode combining marks from U+0300 to
            // U+030C plus U+0327 and U+0328, each as a lone char. No composition with a
            // neighbouring letter is done here.
            case 0xC1:
                return '\u0300';
            case 0xC2:
                return '\u0301';
            case 0xC3:
                return '\u0302';
            case 0xC4:
                return '\u0303';
            case 0xC5:
                return '\u0304';
            case 0xC6:
                return '\u0306';
            case 0xC7:
                return '\u0307';
            case 0xC8:
                return '\u0308';
            case 0xCA:
                return '\u030A';
            case 0xCB:
                return '\u0327';
            case 0xCD:
                return '\u030B';
            case 0xCE:
                return '\u0328';
            case 0xCF:
                return '\u030C';
            // 0xD0 to 0xD7 map to symbols scattered across several Unicode blocks; 0xD8 to 0xDB
            // then have no case and keep their Latin-1 value.
            case 0xD0:
                return '\u2015';
            case 0xD1:
                return '\u00B9';
            case 0xD2:
                return '\u00AE';
            case 0xD3:
                return '\u00A9';
            case 0xD4:
                return '\u2122';
            case 0xD5:
                return '\u266A';
            case 0xD6:
                return '\u00AC';
            case 0xD7:
                return '\u00A6';
            // 0xDC to 0xDF map to the consecutive code points U+215B to U+215E.
            case 0xDC:
                return '\u215B';
            case 0xDD:
                return '\u215C';
            case 0xDE:
                return '\u215D';
            case 0xDF:
                return '\u215E';
            case 0xE0:
                return '\u2126';
            case 0xE1:
                return '\u00C6';
            case 0xE2:
                return '\u0110';
            case 0xE3:
                return '\u00AA';
            case 0xE4:
                return '\u0126';
            case 0xE6:
                return '\u0132';
            case 0xE7:
                return '\u013F';
            case 0xE8:
                return '\u0141';
            case 0xE9:
                return '\u00D8';
            case 0xEA:
                return '\u0152';
            case 0xEB:
                return '\u00BA';
            case 0xEC:
                return '\u00DE';
            case 0xED:
                return '\u0166';
            case 0xEE:
                return '\u014A';
            case 0xEF:
                return '\u0149';
            case 0xF0:
                return '\u0138';
            case 0xF1:
                return '\u00E6';
            case 0xF2:
                return '\u0111';
            case 0xF3:
                return '\u00F0';
            case 0xF4:
                return '\u0127';
            case 0xF5:
                return '\u0131';
            case 0xF6:
                return '\u0133';
            case 0xF7:
                return '\u0140';
            case 0xF8:
                return '\u0142';
            case 0xF9:
                return '\u00F8';
            case 0xFA:
                return '\u0153';
            case 0xFB:
                return '\u00DF';
            case 0xFC:
                return '\u00FE';
            case 0xFD:
                return '\u0167';
            case 0xFE:
                return '\u014B';
            case 0xFF:
                return '\u00AD';
        }

        // Fallback for every byte without a case. The mask keeps the result in U+0000 to U+00FF,
        // so 0x41 returns 'A' and 0xE5 returns U+00E5; without the mask, a byte of 0xE5 (-27)
        // would cast to U+FFE5.
        return (char) (b & 0xFF);
    }
    
    /**
     * Most of this table is a fixed offset: a byte from 0xA1 to 0xFF, other than 0xAD, 0xF0 and
     * 0xFD, maps to byte + 0x360. For example, 0xC5 + 0x360 = 0x425, matching the case that
     * returns U+0425. Here the fallback sits in the switch's default rather than after the switch,
     * with the same result as in the other tables.
     */
    public static char decodeCyrillic(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            case 0xA1:
                return '\u0401';
            case 0xA2:
                return '\u0402';
            case 0xA3:
                return '\u0403';
            case 0xA4:
                return '\u0404';
            case 0xA5:
                return '\u0405';
            case 0xA6:
                return '\u0406';
            case 0xA7:
                return '\u0407';
            case 0xA8:
                return '\u0408';
            case 0xA9:
                return '\u0409';
            case 0xAA:
                return '\u040A';
            case 0xAB:
                return '\u040B';
            case 0xAC:
                return '\u040C';
            // 0xAD has no case, so it falls to default and returns U+00AD rather than a value from
            // the offset range.
            case 0xAE:
                return '\u040E';
            case 0xAF:
                return '\u040F';
            case 0xB0:
                return '\u0410';
            case 0xB1:
                return '\u0411';
            case 0xB2:
                return '\u0412';
            case 0xB3:
                return '\u0413';
            case 0xB4:
                return '\u0414';
            case 0xB5:
                return '\u0415';
            case 0xB6:
                return '\u0416';
            case 0xB7:
                return '\u0417';
            case 0xB8:
                return '\u0418';
            case 0xB9:
                return '\u0419';
            case 0xBA:
                return '\u041A';
            case 0xBB:
                return '\u041B';
            case 0xBC:
                return '\u041C';
            case 0xBD:
                return '\u041D';
            case 0xBE:
                return '\u041E';
            case 0xBF:
                return '\u041F';
            case 0xC0:
                return '\u0420';
            case 0xC1:
                return '\u0421';
            case 0xC2:
                return '\u0422';
            case 0xC3:
                return '\u0423';
            case 0xC4:
                return '\u0424';
            case 0xC5:
                return '\u0425';
            case 0xC6:
                return '\u0426';
            case 0xC7:
                return '\u0427';
            case 0xC8:
                return '\u0428';
            case 0xC9:
                return '\u0429';
            case 0xCA:
                return '\u042A';
            case 0xCB:
                return '\u042B';
            case 0xCC:
                return '\u042C';
            case 0xCD:
                return '\u042D';
            case 0xCE:
                return '\u042E';
            case 0xCF:
                return '\u042F';
            case 0xD0:
                return '\u0430';
            case 0xD1:
                return '\u0431';
            case 0xD2:
                return '\u0432';
            case 0xD3:
                return '\u0433';
            case 0xD4:
                return '\u0434';
            case 0xD5:
                return '\u0435';
            case 0xD6:
                return '\u0436';
            case 0xD7:
                return '\u0437';
            case 0xD8:
                return '\u0438';
            case 0xD9:
                return '\u0439';
            case 0xDA:
                return '\u043A';
            case 0xDB:
                return '\u043B';
            case 0xDC:
                return '\u043C';
            case 0xDD:
                return '\u043D';
            case 0xDE:
                return '\u043E';
            case 0xDF:
                return '\u043F';
            case 0xE0:
                return '\u0440';
            case 0xE1:
                return '\u0441';
            case 0xE2:
                return '\u0442';
            case 0xE3:
                return '\u0443';
            case 0xE4:
                return '\u0444';
            case 0xE5:
                return '\u0445';
            case 0xE6:
                return '\u0446';
            case 0xE7:
                return '\u0447';
            case 0xE8:
                return '\u0448';
            case 0xE9:
                return '\u0449';
            case 0xEA:
                return '\u044A';
            case 0xEB:
                return '\u044B';
            case 0xEC:
                return '\u044C';
            case 0xED:
                return '\u044D';
            case 0xEE:
                return '\u044E';
            case 0xEF:
                return '\u044F';
            // 0xF0 breaks the offset pattern and returns U+2116, which lies outside the U+0400
            // block the other entries use.
            case 0xF0:
                return '\u2116';
            case 0xF1:
                return '\u0451';
            case 0xF2:
                return '\u0452';
            case 0xF3:
                return '\u0453';
            case 0xF4:
                return '\u0454';
            case 0xF5:
                return '\u0455';
            case 0xF6:
                return '\u0456';
            case 0xF7:
                return '\u0457';
            case 0xF8:
                return '\u0458';
            case 0xF9:
                return '\u0459';
            case 0xFA:
                return '\u045A';
            case 0xFB:
                return '\u045B';
            case 0xFC:
                return '\u045C';
            // 0xFD also breaks the pattern, returning U+00A7 instead of byte + 0x360.
            case 0xFD:
                return '\u00A7';
            case 0xFE:
                return '\u045E';
            case 0xFF:
                return '\u045F';
            // Covers 0x00 to 0xA0 and 0xAD, returning the same-numbered char; the mask keeps 0xA0
            // as U+00A0.
            default:
                return (char) (b & 0xFF);
        }
    }

    /**
     * Every listed case here equals byte + 0x560: 0xC7 + 0x560 = 0x627, and 0xAC + 0x560 = 0x60C.
     * The mapped ranges are 0xC1 to 0xDA and 0xE0 to 0xF2, plus 0xAC, 0xBB and 0xBF. Bytes such as
     * 0xDB to 0xDF and 0xF3 to 0xFF get the Latin-1 fallback instead.
     */
    public static char decodeArabic(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            case 0xAC:
                return '\u060C';
            case 0xBB:
                return '\u061B';
            case 0xBF:
                return '\u061F';
            case 0xC1:
                return '\u0621';
            case 0xC2:
                return '\u0622';
            case 0xC3:
                return '\u0623';
            case 0xC4:
                return '\u0624';
            case 0xC5:
                return '\u0625';
            case 0xC6:
                return '\u0626';
            case 0xC7:
                return '\u0627';
            case 0xC8:
                return '\u0628';
            case 0xC9:
                return '\u0629';
            case 0xCA:
                return '\u062A';
            case 0xCB:
                return '\u062B';
            case 0xCC:
                return '\u062C';
            case 0xCD:
                return '\u062D';
            case 0xCE:
                return '\u062E';
            case 0xCF:
                return '\u062F';
            case 0xD0:
                return '\u0630';
            case 0xD1:
                return '\u0631';
            case 0xD2:
                return '\u0632';
            case 0xD3:
                return '\u0633';
            case 0xD4:
                return '\u0634';
            case 0xD5:
                return '\u0635';
            case 0xD6:
                return '\u0636';
            case 0xD7:
                return '\u0637';
            case 0xD8:
                return '\u0638';
            case 0xD9:
                return '\u0639';
            case 0xDA:
                return '\u063A';
            case 0xE0:
                return '\u0640';
            case 0xE1:
                return '\u0641';
            case 0xE2:
                return '\u0642';
            case 0xE3:
                return '\u0643';
            case 0xE4:
                return '\u0644';
            case 0xE5:
                return '\u0645';
            case 0xE6:
                return '\u0646';
            case 0xE7:
                return '\u0647';
            case 0xE8:
                return '\u0648';
            case 0xE9:
                return '\u0649';
            case 0xEA:
                return '\u064A';
            case 0xEB:
                return '\u064B';
            case 0xEC:
                return '\u064C';
            case 0xED:
                return '\u064D';
            case 0xEE:
                return '\u064E';
            case 0xEF:
                return '\u064F';
            case 0xF0:
                return '\u0650';
            case 0xF1:
                return '\u0651';
            case 0xF2:
                return '\u0652';
        }

        // Unmapped bytes, including all below 0xAC, return the same-numbered char.
        return (char) (b & 0xFF);
       }

    /**
     * At 0xAA and from 0xB4 upward, every listed case equals byte + 0x2D0; for example, 0xC1 +
     * 0x2D0 = 0x391. Bytes 0xBB, 0xBD, 0xD2 and 0xFF have no case, so they keep their Latin-1
     * value rather than an offset one.
     */
    public static char decodeGreek(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            // 0xA1, 0xA2, 0xA4, 0xA5 and 0xAF do not follow the offset. They map to quotation
            // marks, a dash and currency signs in the U+2000 to U+20FF range instead.
            case 0xA1:
                return '\u2018';
            case 0xA2:
                return '\u2019';
            case 0xA4:
                return '\u20AC';
            case 0xA5:
                return '\u20AF';
            case 0xAA:
                return '\u037A';
            case 0xAF:
                return '\u2015';
            case 0xB4:
                return '\u0384';
            case 0xB5:
                return '\u0385';
            case 0xB6:
                return '\u0386';
            case 0xB7:
                return '\u0387';
            case 0xB8:
                return '\u0388';
            case 0xB9:
                return '\u0389';
            case 0xBA:
                return '\u038A';
            case 0xBC:
                return '\u038C';
            case 0xBE:
                return '\u038E';
            case 0xBF:
                return '\u038F';
            case 0xC0:
                return '\u0390';
            case 0xC1:
                return '\u0391';
            case 0xC2:
                return '\u0392';
            case 0xC3:
                return '\u0393';
            case 0xC4:
                return '\u0394';
            case 0xC5:
                return '\u0395';
            case 0xC6:
                return '\u0396';
            case 0xC7:
                return '\u0397';
            case 0xC8:
                return '\u0398';
            case 0xC9:
                return '\u0399';
            case 0xCA:
                return '\u039A';
            case 0xCB:
                return '\u039B';
            case 0xCC:
                return '\u039C';
            case 0xCD:
                return '\u039D';
            case 0xCE:
                return '\u039E';
            case 0xCF:
                return '\u039F';
            case 0xD0:
                return '\u03A0';
            case 0xD1:
                return '\u03A1';
            case 0xD3:
                return '\u03A3';
            case 0xD4:
                return '\u03A4';
            case 0xD5:
                return '\u03A5';
            case 0xD6:
                return '\u03A6';
            case 0xD7:
                return '\u03A7';
            case 0xD8:
                return '\u03A8';
            case 0xD9:
                return '\u03A9';
            case 0xDA:
                return '\u03AA';
            case 0xDB:
                return '\u03AB';
            case 0xDC:
                return '\u03AC';
            case 0xDD:
                return '\u03AD';
            case 0xDE:
                return '\u03AE';
            case 0xDF:
                return '\u03AF';
            case 0xE0:
                return '\u03B0';
            case 0xE1:
                return '\u03B1';
            case 0xE2:
                return '\u03B2';
            case 0xE3:
                return '\u03B3';
            case 0xE4:
                return '\u03B4';
            case 0xE5:
                return '\u03B5';
            case 0xE6:
                return '\u03B6';
            case 0xE7:
                return '\u03B7';
            case 0xE8:
                return '\u03B8';
            case 0xE9:
                return '\u03B9';
            case 0xEA:
                return '\u03BA';
            case 0xEB:
                return '\u03BB';
            case 0xEC:
                return '\u03BC';
            case 0xED:
                return '\u03BD';
            case 0xEE:
                return '\u03BE';
            case 0xEF:
                return '\u03BF';
            case 0xF0:
                return '\u03C0';
            case 0xF1:
                return '\u03C1';
            case 0xF2:
                return '\u03C2';
            case 0xF3:
                return '\u03C3';
            case 0xF4:
                return '\u03C4';
            case 0xF5:
                return '\u03C5';
            case 0xF6:
                return '\u03C6';
            case 0xF7:
                return '\u03C7';
            case 0xF8:
                return '\u03C8';
            case 0xF9:
                return '\u03C9';
            case 0xFA:
                return '\u03CA';
            case 0xFB:
                return '\u03CB';
            case 0xFC:
                return '\u03CC';
            case 0xFD:
                return '\u03CD';
            case 0xFE:
                return '\u03CE';
        }

        // Unlisted bytes, including 0xA0, 0xA3, 0xA6 to 0xA9 and 0xB0 to 0xB3, keep their Latin-1
        // value.
        return (char) (b & 0xFF);
    }

    /**
     * Letters run from 0xE0 to 0xFA and map to byte + 0x4F0, so 0xE0 gives U+05D0 and 0xFA gives
     * U+05EA. The remaining cases are single symbols and two invisible marks. Everything else,
     * including 0xFB and 0xFC, returns the same-numbered char.
     */
    public static char decodeHebrew(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            // 0xA3 is listed although its result equals the fallback, so this case alone does not
            // change output.
            case 0xA3:
                return '\u00A3';
            case 0xAA:
                return '\u00D7';
            case 0xBA:
                return '\u00F7';
            case 0xDF:
                return '\u2017';
            case 0xE0:
                return '\u05D0';
            case 0xE1:
                return '\u05D1';
            case 0xE2:
                return '\u05D2';
            case 0xE3:
                return '\u05D3';
            case 0xE4:
                return '\u05D4';
            case 0xE5:
                return '\u05D5';
            case 0xE6:
                return '\u05D6';
            case 0xE7:
                return '\u05D7';
            case 0xE8:
                return '\u05D8';
            case 0xE9:
                return '\u05D9';
            case 0xEA:
                return '\u05DA';
            case 0xEB:
                return '\u05DB';
            case 0xEC:
                return '\u05DC';
            case 0xED:
                return '\u05DD';
            case 0xEE:
                return '\u05DE';
            case 0xEF:
                return '\u05DF';
            case 0xF0:
                return '\u05E0';
            case 0xF1:
                return '\u05E1';
            case 0xF2:
                return '\u05E2';
            case 0xF3:
                return '\u05E3';
            case 0xF4:
                return '\u05E4';
            case 0xF5:
                return '\u05E5';
            case 0xF6:
                return '\u05E6';
            case 0xF7:
                return '\u05E7';
            case 0xF8:
                return '\u05E8';
            case 0xF9:
                return '\u05E9';
            case 0xFA:
                return '\u05EA';
            // 0xFD and 0xFE return U+200E and U+200F, the Unicode left-to-right and right-to-left
            // marks, which have no glyph but affect display direction.
            case 0xFD:
                return '\u200E';
            case 0xFE:
                return '\u200F';
        }

        return (char) (b & 0xFF);
    }

    /**
     * Only eight bytes are listed. 0xAA and 0xBA return the same value the fallback would, so the
     * visible changes are at 0xD0, 0xDD, 0xDE, 0xF0, 0xFD and 0xFE.
     */
    public static char decodeTurkish(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            case 0xAA:
                return '\u00AA';
            case 0xBA:
                return '\u00BA';
            case 0xD0:
                return '\u011E';
            case 0xDD:
                return '\u0130';
            case 0xDE:
                return '\u015E';
            case 0xF0:
                return '\u011F';
            case 0xFD:
                return '\u0131';
            case 0xFE:
                return '\u015F';
        }

        return (char) (b & 0xFF);
    }

    /**
     * Covers 0xA1 to 0xFF except 0xA7, 0xAD, 0xB0, 0xB7, 0xC3 and 0xC6, which, like 0xA0 and every
     * byte below it, keep their Latin-1 value. Many listed cases, such as 0xC1 giving U+00C1, also
     * return the same-numbered char, so only the differing entries change output.
     */
    public static char decodeNordic(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            case 0xA1:
                return '\u0104';
            case 0xA2:
                return '\u0112';
            case 0xA3:
                return '\u0122';
            case 0xA4:
                return '\u012A';
            case 0xA5:
                return '\u0128';
            case 0xA6:
                return '\u0136';
            case 0xA8:
                return '\u013B';
            case 0xA9:
                return '\u0110';
            case 0xAA:
                return '\u0160';
            case 0xAB:
                return '\u0166';
            case 0xAC:
                return '\u017D';
            case 0xAE:
                return '\u016A';
            case 0xAF:
                return '\u014A';
            case 0xB1:
                return '\u0105';
            case 0xB2:
                return '\u0113';
            case 0xB3:
                return '\u0123';
            case 0xB4:
                return '\u012B';
            case 0xB5:
                return '\u0129';
            case 0xB6:
                return '\u0137';
            case 0xB8:
                return '\u013C';
            case 0xB9:
                return '\u0111';
            case 0xBA:
                return '\u0161';
            case 0xBB:
                return '\u0167';
            case 0xBC:
                return '\u017E';
            case 0xBD:
                return '\u2015';
            case 0xBE:
                return '\u016B';
            case 0xBF:
                return '\u014B';
            // Capitals from 0xC0 and small letters from 0xE0 mostly pair up 0x20 apart. For
            // example, 0xC0 gives U+0100 and 0xE0 gives U+0101, and 0xC8 gives U+010C while 0xE8
            // gives U+010D.
            case 0xC0:
                return '\u0100';
            case 0xC1:
                return '\u00C1';
            case 0xC2:
                return '\u00C2';
            case 0xC4:
                return '\u00C4';
            case 0xC5:
                return '\u00C5';
            case 0xC7:
                return '\u012E';
            case 0xC8:
                return '\u010C';
            case 0xC9:
                return '\u00C9';
            case 0xCA:
                return '\u0118';
            case 0xCB:
                return '\u00CB';
            case 0xCC:
                return '\u0116';
            case 0xCD:
                return '\u00CD';
            case 0xCE:
                return '\u00CE';
            case 0xCF:
                return '\u00CF';
            case 0xD0:
                return '\u00D0';
            case 0xD1:
                return '\u0145';
            case 0xD2:
                return '\u014C';
            case 0xD3:
                return '\u00D3';
            case 0xD4:
                return '\u00D4';
            case 0xD5:
                return '\u00D5';
            case 0xD6:
                return '\u00D6';
            case 0xD7:
                return '\u0168';
            case 0xD8:
                return '\u00D8';
            case 0xD9:
                return '\u0172';
            case 0xDA:
                return '\u00DA';
            case 0xDB:
                return '\u00DB';
            case 0xDC:
                return '\u00DC';
            case 0xDD:
                return '\u00DD';
            case 0xDE:
                return '\u00DE';
            case 0xDF:
                return '\u00DF';
            case 0xE0:
                return '\u0101';
            case 0xE1:
                return '\u00E1';
            case 0xE2:
                return '\u00E2';
            case 0xE3:
                return '\u00E3';
            case 0xE4:
                return '\u00E4';
            case 0xE5:
                return '\u00E5';
            case 0xE6:
                return '\u00E6';
            case 0xE7:
                return '\u012F';
            case 0xE8:
                return '\u010D';
            case 0xE9:
                return '\u00E9';
            case 0xEA:
                return '\u0119';
            case 0xEB:
                return '\u00EB';
            case 0xEC:
                return '\u0117';
            case 0xED:
                return '\u00ED';
            case 0xEE:
                return '\u00EE';
            case 0xEF:
                return '\u00EF';
            case 0xF0:
                return '\u00F0';
            case 0xF1:
                return '\u0146';
            case 0xF2:
                return '\u014D';
            case 0xF3:
                return '\u00F3';
            case 0xF4:
                return '\u00F4';
            case 0xF5:
                return '\u00F5';
            case 0xF6:
                return '\u00F6';
            case 0xF7:
                return '\u0169';
            case 0xF8:
                return '\u00F8';
            case 0xF9:
                return '\u0173';
            case 0xFA:
                return '\u00FA';
            case 0xFB:
                return '\u00FB';
            case 0xFC:
                return '\u00FC';
            case 0xFD:
                return '\u00FD';
            case 0xFE:
                return '\u00FE';
            case 0xFF:
                return '\u0138';
        }

        // Fallback for the unlisted bytes named above and for all bytes below 0xA1.
        return (char) (b & 0xFF);
    }

    /**
     * Every listed case equals byte + 0xD60: 0xA1 + 0xD60 = 0xE01, and 0xFB + 0xD60 = 0xE5B. The
     * mapped ranges are 0xA1 to 0xDA and 0xDF to 0xFB.
     */
    public static char decodeThai(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            case 0xA1:
                return '\u0E01';
            case 0xA2:
                return '\u0E02';
            case 0xA3:
                return '\u0E03';
            case 0xA4:
                return '\u0E04';
            case 0xA5:
                return '\u0E05';
            case 0xA6:
                return '\u0E06';
            case 0xA7:
                return '\u0E07';
            case 0xA8:
                return '\u0E08';
            case 0xA9:
                return '\u0E09';
            case 0xAA:
                return '\u0E0A';
            case 0xAB:
                return '\u0E0B';
            case 0xAC:
                return '\u0E0C';
            case 0xAD:
                return '\u0E0D';
            case 0xAE:
                return '\u0E0E';
            case 0xAF:
                return '\u0E0F';
            case 0xB0:
                return '\u0E10';
            case 0xB1:
                return '\u0E11';
            case 0xB2:
                return '\u0E12';
            case 0xB3:
                return '\u0E13';
            case 0xB4:
                return '\u0E14';
            case 0xB5:
                return '\u0E15';
            case 0xB6:
                return '\u0E16';
            case 0xB7:
                return '\u0E17';
            case 0xB8:
                return '\u0E18';
            case 0xB9:
                return '\u0E19';
            case 0xBA:
                return '\u0E1A';
            case 0xBB:
                return '\u0E1B';
            case 0xBC:
                return '\u0E1C';
            case 0xBD:
                return '\u0E1D';
            case 0xBE:
                return '\u0E1E';
            case 0xBF:
                return '\u0E1F';
            case 0xC0:
                return '\u0E20';
            case 0xC1:
                return '\u0E21';
            case 0xC2:
                return '\u0E22';
            case 0xC3:
                return '\u0E23';
            case 0xC4:
                return '\u0E24';
            case 0xC5:
                return '\u0E25';
            case 0xC6:
                return '\u0E26';
            case 0xC7:
                return '\u0E27';
            case 0xC8:
                return '\u0E28';
            case 0xC9:
                return '\u0E29';
            case 0xCA:
                return '\u0E2A';
            case 0xCB:
                return '\u0E2B';
            case 0xCC:
                return '\u0E2C';
            case 0xCD:
                return '\u0E2D';
            case 0xCE:
                return '\u0E2E';
            case 0xCF:
                return '\u0E2F';
            case 0xD0:
                return '\u0E30';
            case 0xD1:
                return '\u0E31';
            case 0xD2:
                return '\u0E32';
            case 0xD3:
                return '\u0E33';
            case 0xD4:
                return '\u0E34';
            case 0xD5:
                return '\u0E35';
            case 0xD6:
                return '\u0E36';
            case 0xD7:
                return '\u0E37';
            case 0xD8:
                return '\u0E38';
            case 0xD9:
                return '\u0E39';
            case 0xDA:
                return '\u0E3A';
            // 0xDB to 0xDE have no case and fall back to U+00DB to U+00DE, so the offset resumes
            // only at 0xDF.
            case 0xDF:
                return '\u0E3F';
            case 0xE0:
                return '\u0E40';
            case 0xE1:
                return '\u0E41';
            case 0xE2:
                return '\u0E42';
            case 0xE3:
                return '\u0E43';
            case 0xE4:
                return '\u0E44';
            case 0xE5:
                return '\u0E45';
            case 0xE6:
                return '\u0E46';
            case 0xE7:
                return '\u0E47';
            case 0xE8:
                return '\u0E48';
            case 0xE9:
                return '\u0E49';
            case 0xEA:
                return '\u0E4A';
            case 0xEB:
                return '\u0E4B';
            case 0xEC:
                return '\u0E4C';
            case 0xED:
                return '\u0E4D';
            case 0xEE:
                return '\u0E4E';
            case 0xEF:
                return '\u0E4F';
            case 0xF0:
                return '\u0E50';
            case 0xF1:
                return '\u0E51';
            case 0xF2:
                return '\u0E52';
            case 0xF3:
                return '\u0E53';
            case 0xF4:
                return '\u0E54';
            case 0xF5:
                return '\u0E55';
            case 0xF6:
                return '\u0E56';
            case 0xF7:
                return '\u0E57';
            case 0xF8:
                return '\u0E58';
            case 0xF9:
                return '\u0E59';
            case 0xFA:
                return '\u0E5A';
            case 0xFB:
                return '\u0E5B';
        }

        // 0xA0 and 0xFC to 0xFF also fall back, along with every byte below 0xA0.
        return (char) (b & 0xFF);
    }

    /**
     * No single offset applies, so each entry stands alone. Upper and lower forms again sit 0x20
     * apart for most letters; for example, 0xC0 gives U+0104 and 0xE0 gives U+0105. Bytes without
     * a case, such as 0xC4, 0xC5 and 0xD6, keep their Latin-1 value.
     */
    public static char decodeBaltic(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            case 0xA1:
                // Quotation marks are spread over 0xA1, 0xA5, 0xB4 and 0xFF, giving U+201D,
                // U+201E, U+201C and U+2019.
                return '\u201D';
            case 0xA5:
                return '\u201E';
            case 0xA8:
                return '\u00D8';
            case 0xAA:
                return '\u0156';
            case 0xAF:
                return '\u00C6';
            case 0xB4:
                return '\u201C';
            case 0xB8:
                return '\u00F8';
            case 0xBA:
                return '\u0157';
            case 0xBF:
                return '\u00E6';
            case 0xC0:
                return '\u0104';
            case 0xC1:
                return '\u012E';
            case 0xC2:
                return '\u0100';
            case 0xC3:
                return '\u0106';
            case 0xC6:
                return '\u0118';
            case 0xC7:
                return '\u0112';
            case 0xC8:
                return '\u010C';
            case 0xCA:
                return '\u0179';
            case 0xCB:
                return '\u0116';
            case 0xCC:
                return '\u0122';
            case 0xCD:
                return '\u0136';
            case 0xCE:
                return '\u012A';
            case 0xCF:
                return '\u013B';
            case 0xD0:
                return '\u0160';
            case 0xD1:
                return '\u0143';
            case 0xD2:
                return '\u0145';
            case 0xD4:
                return '\u014C';
            case 0xD8:
                return '\u0172';
            case 0xD9:
                return '\u0141';
            case 0xDA:
                return '\u015A';
            case 0xDB:
                return '\u016A';
            case 0xDD:
                return '\u017B';
            case 0xDE:
                return '\u017D';
            case 0xE0:
                return '\u0105';
            case 0xE1:
                return '\u012F';
            case 0xE2:
                return '\u0101';
            case 0xE3:
                return '\u0107';
            case 0xE6:
                return '\u0119';
            case 0xE7:
                return '\u0113';
            case 0xE8:
                return '\u010D';
            case 0xEA:
                return '\u017A';
            case 0xEB:
                return '\u0117';
            case 0xEC:
                return '\u0123';
            case 0xED:
                return '\u0137';
            case 0xEE:
                return '\u012B';
            case 0xEF:
                return '\u013C';
            case 0xF0:
                return '\u0161';
            case 0xF1:
                return '\u0144';
            case 0xF2:
                return '\u0146';
            case 0xF4:
                return '\u014D';
            case 0xF8:
                return '\u0173';
            case 0xF9:
                return '\u0142';
            case 0xFA:
                return '\u015B';
            case 0xFB:
                return '\u016B';
            case 0xFD:
                return '\u017C';
            case 0xFE:
                return '\u017E';
            case 0xFF:
                return '\u2019';
        }

        // Every byte not listed, including all below 0xA1, returns the same-numbered char.
        return (char) (b & 0xFF);
    }

    /**
     * Maps 31 bytes, mostly to letters in U+1E00 to U+1EFF and a few in U+0100 to U+017F. All
     * other bytes, including most of 0xC0 to 0xFF, keep their Latin-1 value.
     */
    public static char decodeCeltic(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            case 0xA1:
                return '\u1E02';
            case 0xA2:
                return '\u1E03';
            case 0xA4:
                return '\u010A';
            case 0xA5:
                return '\u010B';
            case 0xA6:
                return '\u1E0A';
            case 0xA8:
                return '\u1E80';
            case 0xAA:
                return '\u1E82';
            case 0xAB:
                return '\u1E0B';
            case 0xAC:
                return '\u1EF2';
            case 0xAF:
                return '\u0178';
            case 0xB0:
                return '\u1E1E';
            case 0xB1:
                return '\u1E1F';
            case 0xB2:
                return '\u0120';
            case 0xB3:
                return '\u0121';
            case 0xB4:
                return '\u1E40';
            case 0xB5:
                return '\u1E41';
            case 0xB7:
                return '\u1E56';
            case 0xB8:
                return '\u1E81';
            case 0xB9:
                return '\u1E57';
            case 0xBA:
                return '\u1E83';
            case 0xBB:
                return '\u1E60';
            case 0xBC:
                return '\u1EF3';
            case 0xBD:
                return '\u1E84';
            case 0xBE:
                return '\u1E85';
            case 0xBF:
                return '\u1E61';
            // Only six bytes from 0xC0 up are remapped: 0xD0, 0xD7 and 0xDE to capitals, and 0xF0,
            // 0xF7 and 0xFE to their small forms, 0x20 higher.
            case 0xD0:
                return '\u0174';
            case 0xD7:
                return '\u1E6A';
            case 0xDE:
                return '\u0176';
            case 0xF0:
                return '\u0175';
            case 0xF7:
                return '\u1E6B';
            case 0xFE:
                return '\u0177';
        }

        return (char) (b & 0xFF);
    }

    /**
     * Eight cases; every other byte returns the same-numbered char, so this table matches Latin-1
     * except at those eight bytes.
     */
    public static char decodeWestern(byte letter){
        Byte b = letter;

        switch (b & 0xFF) {
            // 0xA4 returns U+20AC, the same result as the 0xA4 case in decodeLatin.
            case 0xA4:
                return '\u20AC';
            case 0xA6:
                return '\u0160';
            case 0xA8:
                return '\u0161';
            case 0xB4:
                return '\u017D';
            case 0xB8:
                return '\u017E';
            case 0xBC:
                return '\u0152';
            case 0xBD:
                return '\u0153';
            case 0xBE:
                return '\u0178';
        }

        // Same fallback shape as every table: mask, then cast, giving a char from U+0000 to
        // U+00FF.
        return (char) (b & 0xFF);
    }
}
