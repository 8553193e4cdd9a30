/*
 * Static licence and formatting helpers that share three fields: checkKey, expiry and state.
 * verifyKey, activate and tryActivate write those fields, and getState, getStatusFlag and
 * getExpiry read them back, so callers must run a check before reading the getters. buildKeyString
 * writes numbers out as a 40-character hex string, and parseHexWord reads the second number back
 * from it. The remaining methods turn raw seconds or a year/day pair into display strings.
 */
package com.torbebex.wicardcl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LicenseUtil {
    /**
     * The mask argument last passed to verifyKey; its low nibble and the bits above it each
     * constrain one pair of the key.
     */
    public static int checkKey;
    /**
     * Epoch-style millisecond time at which the activation lapses; set only by activate and
     * tryActivate.
     */
    public static long expiry;
    /**
     * 0 after a reset or a failed verifyKey, 1 after a valid 100-character key, 2 after a valid
     * 200-character key or an activation.
     */
    public static int state;

    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000, so expiry lands seven days after j; always succeeds
     * and returns 1.
     */
    public static int activate(long j) {
        state = 2;
        expiry = j + 604800000;
        return 1;
    }

    /**
     * The nested finally blocks close the output before the input, and still close the input if
     * opening the output throws.
     */
    public static void copyFile(File file, File file2) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        try {
            OutputStream outputStream = new FileOutputStream(file2);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    // read returns -1 at end of stream, which ends the loop.
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Any value outside 0..14, negatives included, yields "F".
     */
    static String hexDigit(int i) {
        switch (i) {
            case 0:
                return "0";
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 4:
                return "4";
            case 5:
                return "5";
            case 6:
                return "6";
            case 7:
                return "7";
            case 8:
                return "8";
            case 9:
                return "9";
            case 10:
                return "A";
            case 11:
                return "B";
            case 12:
                return "C";
            case 13:
                return "D";
            case 14:
                return "E";
            default:
                return "F";
        }
    }

    /**
     * Adding 256 treats a negative byte as unsigned; values above 255 gain a third digit from bits
     * 8–11, so 15 gives "0F" and 300 gives "12C".
     */
    static String hexOfUnsigned(int i) {
        if (i < 0) {
            i += 256;
        }
        String str = i > 255 ? hexDigit((i >> 8) & 15) + "" : "";
        return str + hexDigit((i >> 4) & 15) + hexDigit(i & 15);
    }

    /**
     * Always two uppercase digits, e.g. 171 gives "AB"; bits above the low byte are dropped by the
     * 15 masks.
     */
    public static String hexByte(long j) {
        if (j < 0) {
            j += 256;
        }
        return (hexDigit((int) ((j >> 4) & 15)) + "") + hexDigit((int) (j & 15));
    }

    /**
     * Layout: j's bytes low first (chars 0–7), "0F", j's upper four bytes (10–17), "05", i's bytes
     * low first (20–27), "0D", i2's bytes (30–37), then i3, giving 40 characters when i3 is
     * 0..255.
     */
    public static String buildKeyString(long j, int i, int i2, int i3) {
        return "" + hexByte((j >> 0) & 255) + hexByte((j >> 8) & 255) + hexByte((j >> 16) & 255) + hexByte((j >> 24) & 255) + hexOfUnsigned(15) + hexByte((j >> 32) & 255) + hexByte((j >> 40) & 255) + hexByte((j >> 48) & 255) + hexByte((j >> 56) & 255) + hexOfUnsigned(5) + hexOfUnsigned((i >> 0) & 255) + hexOfUnsigned((i >> 8) & 255) + hexOfUnsigned((i >> 16) & 255) + hexOfUnsigned((i >> 24) & 255) + hexOfUnsigned(13) + hexOfUnsigned((i2 >> 0) & 255) + hexOfUnsigned((i2 >> 8) & 255) + hexOfUnsigned((i2 >> 16) & 255) + hexOfUnsigned((i2 >> 24) & 255) + hexOfUnsigned(i3);
    }

    public static void logError(String str) {
    }

    public static String formatDuration(int i) {
        // Turns seconds into H:MM:SS; e.g. 3725 gives "1:", remainder 125 is under 600 so the
        // minutes get a "0", then "1:02:05".
        String str = ("" + (i / 3600)) + ":";
        int i2 = i % 3600;
        // i2 holds the seconds left within the hour, so below 600 means fewer than ten minutes.
        if (i2 < 600) {
            str = str + "0";
        }
        String str2 = (str + (i2 / 60)) + ":";
        int i3 = i2 % 60;
        if (i3 < 10) {
            str2 = str2 + "0";
        }
        return str2 + i3;
    }

    // Turns a year and a day of that year into a "year/month/day" string
    public static String formatLocation(int i, int i2) {
        // Days before index 80 belong to the previous year of the output calendar, so the year
        // drops by 622 and the day shifts forward by 286 or 285 depending on whether the year has
        // (year & 3) == 1.
        String str;
        String str3;
        if ((i & 3) == 1) {
            if (i2 < 80) {
                i -= 622;
                i2 += 286;
            } else {
                i -= 621;
                i2 -= 80;
            }
        } else if (i2 < 80) {
            i -= 622;
            i2 += 285;
        } else {
            i -= 621;
            i2 -= 80;
        }
        str = "" + i;
        // The first 186 day indexes form six months of 31 days, the rest months of 30; e.g. year
        // 2023, day 200 becomes 1402, index 120, month 4, day 28, giving "1402/04/28".
        if (i2 < 186) {
            str3 = (str + "/0") + ((i2 / 31) + 1);
            i2 %= 31;
            if (i2 < 9) {
                str3 = str3 + "/0";
            } else {
                str3 = str3 + "/";
            }
        } else {
            // Index 276 is 186 + 90, where month 10 starts and needs no leading zero.
            if (i2 < 276) {
                str = str + "/0";
            } else {
                str = str + "/";
            }
            i2 -= 186;
            str3 = str + ((i2 / 30) + 7);
            i2 %= 30;
            if (i2 < 9) {
                str3 = str3 + "/0";
            } else {
                str3 = str3 + "/";
            }
        }
        return str3 + (i2 + 1);
    }

    /**
     * Follows the same steps as formatLocation and returns the same string for every input.
     */
    public static String formatLocationAlt(int i, int i2) {
        String str;
        String str3;
        if ((i & 3) == 1) {
            if (i2 < 80) {
                i -= 622;
                i2 += 286;
            } else {
                i -= 621;
                i2 -= 80;
            }
        } else if (i2 < 80) {
            i -= 622;
            i2 += 285;
        } else {
            i -= 621;
            i2 -= 80;
        }
        str = "" + i;
        if (i2 < 186) {
            str3 = (str + "/0") + ((i2 / 31) + 1);
            i2 %= 31;
            if (i2 < 9) {
                str3 = str3 + "/0";
            } else {
                str3 = str3 + "/";
            }
        } else {
            if (i2 < 276) {
                str = str + "/0";
            } else {
                str = str + "/";
            }
            i2 -= 186;
            str3 = str + ((i2 / 30) + 7);
            i2 %= 30;
            if (i2 < 9) {
                str3 = str3 + "/0";
            } else {
                str3 = str3 + "/";
            }
        }
        return str3 + (i2 + 1);
    }

    /**
     * Reads chars 20–27 as four little-endian bytes, high nibble first in each, which inverts the
     * i field of buildKeyString; throws if the string has fewer than 28 characters.
     */
    public static int parseHexWord(String str) {
        char[] charArray = str.toCharArray();
        return ((((((hexValue(charArray[21]) | (hexValue(charArray[20]) << 4)) | (hexValue(charArray[23]) << 8)) | (hexValue(charArray[22]) << 12)) | (hexValue(charArray[25]) << 16)) | (hexValue(charArray[24]) << 20)) | (hexValue(charArray[27]) << 24)) | (hexValue(charArray[26]) << 28);
    }

    /**
     * Characters up to '9' return c - '0', so characters below '0' give negative values; 'F', 'f'
     * and any other non-hex character give 15.
     */
    public static int hexValue(char c) {
        if (c <= '9') {
            return c - '0';
        }
        switch (c) {
            case 'A':
                return 10;
            case 'B':
                return 11;
            case 'C':
                return 12;
            case 'D':
                return 13;
            case 'E':
                return 14;
            default:
                switch (c) {
                    case 'a':
                        return 10;
                    case 'b':
                        return 11;
                    case 'c':
                        return 12;
                    case 'd':
                        return 13;
                    case 'e':
                        return 14;
                    default:
                        return 15;
                }
        }
    }

    /**
     * Succeeds only when j is more than one second and less than seven days after j2, e.g. j2 = 0,
     * j = 5000 sets expiry to 604800000; on failure state and expiry are left as they were.
     */
    public static int tryActivate(long j, long j2) {
        long j3 = j - j2;
        if (j3 >= 604800000 || j3 <= 1000) {
            return 0;
        }
        state = 2;
        expiry = j2 + 604800000;
        return 1;
    }

    public static int verifyKey(String str, String str2, int i) {
        int i2;
        // Clearing state first means every early return leaves the licence at 0.
        state = 0;
        char[] charArray = str.toCharArray();
        char[] charArray2 = str2.toCharArray();
        int length = charArray2.length;
        checkKey = i;
        if ((length != 100 && length != 200) || charArray.length != 40) {
            return 0;
        }
        int i3 = 0;
        // Each 100-character half is checked with its own sums, stored as decimal digits at offsets 80..87
        restart:
        while (true) {
            int i4 = 0;
            int i5 = 0;
            // Each step reads one two-digit pair; the XOR of its digits must equal the hex value
            // of a character of str, taken in reverse order (pair 0 against str[39], pair 39
            // against str[0]).
            for (; i3 < length; i3 += 2) {
                if (i3 >= 100) {
                    if (i3 == 180) {
                        int i6 = 0;
                        for (i2 = 180; i2 < 184; i2++) {
                            // Non-digit characters give values outside 0..9 here without an error;
                            // both sums fit in four digits, since i4 is at most 40 × 15 = 600 and
                            // i5 at most 40 × 30 = 1200.
                            i6 = (i6 * 10) + (charArray2[i2] - '0');
                        }
                        int i7 = 0;
                        while (i2 < 188) {
                            i7 = (i7 * 10) + (charArray2[i2] - '0');
                            i2++;
                        }
                        if (i6 == i4 && i7 == i5) {
                            state = 2;
                            return 1;
                        }
                        return 0;
                    }
                    int hexValue = hexValue(charArray2[i3]);
                    int hexValue2 = hexValue(charArray2[i3 + 1]);
                    i4 += hexValue2;
                    // In the second half, i3 = 100 maps to str[39] and i3 = 178 to str[0], so both
                    // halves are checked against the same 40 characters.
                    i2 = (89 - (i3 / 2));
                    i5 += hexValue(charArray[i2]) + hexValue2;
                    int i8 = hexValue ^ hexValue2;
                    if (i8 != hexValue(charArray[i2])) {
                        return 0;
                    }
                    // With checkKey = 0x35, the first pair's XOR must be 5 or 8 and the second's,
                    // below, must be 3 or 4; if checkKey exceeds 255, checkKey >> 4 can never
                    // match, so only 4 passes.
                    if (i3 == 100 && (checkKey & 15) != i8 && i8 != 8) {
                        return 0;
                    }
                    if (i3 == 102 && (checkKey >> 4) != i8 && i8 != 4) {
                        return 0;
                    }
                } else if (i3 == 80) {
                    int i6 = 0;
                    for (i2 = 80; i2 < 84; i2++) {
                        i6 = (i6 * 10) + (charArray2[i2] - '0');
                    }
                    int i7 = 0;
                    while (i2 < 88) {
                        i7 = (i7 * 10) + (charArray2[i2] - '0');
                        i2++;
                    }
                    if (i6 == i4 && i7 == i5) {
                        // Characters 88–99 are never read; a 200-character key restarts at 100
                        // with both sums cleared.
                        if (length == 100) {
                            state = 1;
                            return 1;
                        }
                        i3 = 100;
                        continue restart;
                    }
                    return 0;
                } else {
                    int hexValue3 = hexValue(charArray2[i3]);
                    int hexValue4 = hexValue(charArray2[i3 + 1]);
                    i4 += hexValue4;
                    i2 = (39 - (i3 / 2));
                    i5 += hexValue(charArray[i2]) + hexValue4;
                    int i8 = hexValue3 ^ hexValue4;
                    if (i8 != hexValue(charArray[i2])) {
                        return 0;
                    }
                    if (i3 == 0 && (checkKey & 15) != i8 && i8 != 8) {
                        return 0;
                    }
                    if (i3 == 2 && (checkKey >> 4) != i8 && i8 != 4) {
                        return 0;
                    }
                }
            }
            return 0;
        }
    }

    public static long getExpiry() {
        return expiry;
    }

    public static int getState() {
        return state;
    }

    /**
     * Returns the same field as getState.
     */
    public static int getStatusFlag() {
        return state;
    }

    public static void logMessage(String str) {
    }

    /**
     * Codes not listed return 0; the results are not in the same order as the codes, e.g. 1186
     * gives 45 but 1218 gives 40.
     */
    public static int codeToLevel(int i) {
        switch (i) {
            case 564:
                return 5;
            case 577:
                return 10;
            case 695:
                return 15;
            case 722:
                return 20;
            case 800:
                return 25;
            case 896:
                return 26;
            case 963:
                return 30;
            case 1029:
                return 33;
            case 1040:
                return 34;
            case 1042:
                return 35;
            case 1043:
                return 36;
            case 1057:
                return 37;
            case 1075:
                return 38;
            case 1095:
                return 39;
            case 1186:
                return 45;
            case 1218:
                return 40;
            case 1219:
                return 41;
            case 1264:
                return 42;
            case 1281:
                return 43;
            case 1282:
                return 44;
            default:
                return 0;
        }
    }

    /**
     * Leaves expiry and checkKey untouched.
     */
    public static void resetState() {
        state = 0;
    }

    /**
     * Like formatDuration, but hours and their colon are dropped when zero and minutes are then
     * unpadded: 125 gives "2:05", while 3725 gives "1:02:05".
     */
    public static String formatTime(int i) {
        int i1 = i / 3600;
        String str = "";
        if (i1 > 0) {
            str = "" + i1;
            str = str + ":";
        }
        int i2 = i % 3600;
        if (i2 < 600 && i1 > 0) {
            str = str + "0";
        }
        str = str + (i2 / 60);
        String str2 = str + ":";
        int i3 = i2 % 60;
        if (i3 < 10) {
            str2 = str2 + "0";
        }
        return str2 + i3;
    }
}
