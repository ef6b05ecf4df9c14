/*
 * Builds a static table from remote key values to Linux input codes once, when the class loads,
 * and convert() only reads it. Each keyboard row is filled by row(), so a key's code is its row's
 * first code plus its position in the row.
 */
package com.teltafen.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns what the remotes send (a typed character, or 999 Home, 888 Tasks, 158 Back) into a Linux
 * input key code (US layout). A character typed with shift gives SHIFTED + its key's code.
 */
public class AndroidToLinuxKeyCode {

    public static final int SHIFTED = 2000;
    public static final int HOME = 999;
    public static final int TASKS = 888;
    public static final int BACK = 158;

    private static final Map<Integer, Integer> CODES = new HashMap<Integer, Integer>();

    static {
        row("1234567890-=", "!@#$%^&*()_+", 2);
        row("qwertyuiop[]", "QWERTYUIOP{}", 16);
        row("asdfghjkl;'`", "ASDFGHJKL:\"~", 30);
        row("\\zxcvbnm,./", "|ZXCVBNM<>?", 43);
        CODES.put((int) ' ', 57);
        CODES.put((int) '\n', 28);
        // no character: the delete key
        CODES.put(0, 14);
        CODES.put(HOME, 172);
        CODES.put(TASKS, 580);
        CODES.put(BACK, 158);
    }

    /**
     * Codes run on along a row: row("qwertyuiop[]", ..., 16) gives 'q' 16, 'w' 17 and 'Q' 2016.
     * The shifted string must be at least as long as the plain one, or charAt throws while the
     * class loads.
     */
    private static void row(String plain, String shifted, int firstCode) {
        for (int i = 0; i < plain.length(); i++) {
            CODES.put((int) plain.charAt(i), firstCode + i);
            CODES.put((int) shifted.charAt(i), SHIFTED + firstCode + i);
        }
    }

    /**
     * Any value with no entry throws instead of getting a default code.
     */
    public static int convert(int keyCode) throws UnsupportedKeyCodeException {
        Integer code = CODES.get(keyCode);
        if (code == null) {
            throw new UnsupportedKeyCodeException(keyCode);
        }
        return code;
    }
}
