/*
 * Static helpers that convert between text, hexadecimal strings and byte arrays (some with a
 * length byte at index 0), format clock readings, check a hex-encoded SV against fixed field
 * ranges, and fold hash output down to 8 bytes. The format checkers slice the SV string two
 * characters at a time through HexFF_2_Int, so byte n of the vector sits at characters 2n to 2n+2.
 * The time-shift methods compute local minus server seconds, and calculatedServerGMTDateTime
 * subtracts that shift from the current clock. The hashing helpers call VDS_Crypto.VDS_bHash, fold
 * the result with XOR and render it through bytesToHexaString. SDV_Analyzer dumps fixed SV byte
 * positions through the VDS_log overloads, using the length-prefixed converters for its multi-byte
 * fields.
 */
package com.cyvevex.digipass.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Every member is static and the class declares no mutable fields, so its methods can be called in
 * any order.
 */
public class VDS_Utils {

    public static final String DGP_NEW_TRANSF_TABLE = "92825523907122633725" + "FEFFFAFBFCFD59530644" + "79758813643"
            + "6EFEAEBECEDEE" + "34463521572720657703" + "DADBDCDDDEDF1078" + "81498401329611" + "02CBCCCDCECFCA0424" +
            "0054457287097383" + "BCBDBEBFBABB769812" + "42383394059186" + "ADAEAFAAABAC28396847" + "15566017990" + "79E9F9A9B9C9D2618" +
            "50749389706131588F" + "8A8B8C8D8E16" + "69300843856762" + "95487A7B7C7D7E7F" + "526614291997514080" +
            "416B6C6D6E6F6AE5F4" + "A3B2C1D0E9F8A7B6" + "5C5D5E5F5A5BF5A4B3" + "C2D1E0F9A8B7C64D" + "4E4F4A4B4CA5B4C3D2" + "E1F0A9B8C7D63E3F" +
            "3A3B3C3DB5C4D3E2F1" + "A0B9C8D7E62F2A2B" + "2C2D2EC5D4E3F2A1B0C9" + "D8E7F61A1B1C1D1E1F" + "D5E4F3A2B1C0D9E8F7" +
            "A60B0C0D0E0F0A";

    /**
     * Blocks the calling thread for nbSec seconds; an interruption ends the sleep early and the
     * method still returns normally.
     */
    public static void manySec(long nbSec) {
        try {
            Thread.sleep(nbSec * 1000);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Copies the string's bytes after a length byte that counts itself, so "123" becomes
     * {4,'1','2','3'}. Each character must encode to one byte in the platform charset, because the
     * copy and the header both use the character count.
     */
    public static byte[] DigitsToBytesArrayLngIn0(String src) {
        if (src == null) return null;
        byte[] srcB = src.getBytes();
        byte[] res = new byte[1 + src.length()];
        System.arraycopy(srcB, 0, res, 1, (short) src.length());
        res[0] = (byte) (1 + src.length());
        return res;
    }

    /**
     * Same layout as DigitsToBytesArrayLngIn0, but byte 0 holds only the payload length: "123"
     * becomes {3,'1','2','3'}. This is the layout that BytesLngIn0ToDigitsNoLng reads back.
     */
    public static byte[] DigitsToBytesLngIn0(String src) {
        if (src == null) return null;
        byte[] srcB = src.getBytes();
        byte[] res = new byte[1 + src.length()];
        System.arraycopy(srcB, 0, res, 1, (short) src.length());
        res[0] = (byte) (src.length());
        return res;
    }

    /**
     * Null and empty strings count as valid. Otherwise every byte must be 0-9, A-F or a-f; "1aF"
     * passes and "1G" fails.
     */
    public static boolean isHexa(String hex) {
        if (null == hex || "".compareTo(hex) == 0) return true;

        int len = 0;
        byte[] tab = null;
        tab = hex.getBytes();
        if ((len = tab.length) == 0) return false;
        for (int i = 0; i < len; i++)
            // caractere 0..9 || a..f || A..F
            if (((tab[i] < '0') | (tab[i] > '9'))
                    && ((tab[i] < 'A') | (tab[i] > 'F'))
                    && ((tab[i] < 'a') | (tab[i] > 'f')))
                // uniquement des lettres hexa
                return false;
        return true;
    }

    /**
     * Null and empty strings count as valid; otherwise every byte must be an ASCII digit, so "-1"
     * and " 1" fail.
     */
    public static boolean isDec(String dec) {
        if (null == dec || "".compareTo(dec) == 0) return true;

        int len = 0;
        byte[] tab = null;
        tab = dec.getBytes();
        if ((len = tab.length) == 0) return false;
        for (int i = 0; i < len; i++)
            // caractere 0..9
            if ((tab[i] < '0') | (tab[i] > '9'))
                // uniquement des lettres Dec
                return false;
        return true;
    }

    /**
     * Parses only the first two characters as base 16, so "C8xyz" gives 200. A string shorter than
     * two characters throws StringIndexOutOfBoundsException, and non-hex characters throw
     * NumberFormatException.
     */
    public static int HexFF_2_Int(String stringOxFF) {
        return Integer.parseInt(stringOxFF.substring(0, 2), 16);
    }

    /**
     * Decodes at most array length modulo 256 bytes because of the 0xFF mask (a 300-byte array
     * decodes 44 bytes). trim then drops leading and trailing characters at or below space,
     * including zero bytes.
     */
    public static String BytesToDigits(byte[] src) {
        int len = (src.length & 0xFF);
        return new String(src, 0, len).trim();
    }

    /**
     * Reads byte 0 as an unsigned length and decodes that many bytes from index 1, so the array
     * must hold at least length + 1 bytes. Trailing zero padding is removed by trim.
     */
    public static String BytesLngIn0ToDigitsNoLng(byte[] src) {
        int len = (src[0] & 0xFF);
        return new String(src, 1, len).trim();
    }

    /**
     * Each pair of characters becomes one byte: "0A1F" gives {0x0A,0x1F}. An odd final character
     * is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] HexStringToBytes(String hex) {
        int hexLength;
        byte[] hexBuffer = new byte[(hexLength = (hex.length()) / 2)];
        for (int i = 0; i <= (hexLength - 1); i++)
            hexBuffer[i] = (byte) (Long.parseLong(hex.substring((2 * i), (2 * i + 2)), 16) & 0xFF);

        return hexBuffer;
    }

    /*
     * The first byte of src holds the length; bytes 1 to length - 1 are
     * converted
     */
    public static String BytesToHexString_LngIn0(byte[] a) {
        String buf = "";

        // Stops before index a[0], so a[0] - 1 bytes are converted. For example {3,0x0A,0xFF,0x55}
        // gives "0AFF", and a zero or negative a[0] gives "".
        for (int i = 1; i < a[0]; i++) {
            String hex = Integer.toHexString(a[i] & 0xFF);
            if (hex.length() == 1) hex = '0' + hex;
            buf += hex.toUpperCase();
        }
        return buf;
    }

    /**
     * Each byte becomes exactly two uppercase digits, so {0x05,0xAB} gives "05AB" and the output
     * is always twice the array length.
     */
    public static String BytesToHexString(byte[] a) {
        String buf = "";

        for (int i = 0; i < a.length; i++) {
            String hex = Integer.toHexString(a[i] & 0xFF);
            if (hex.length() == 1) hex = '0' + hex;
            buf += hex.toUpperCase();
        }
        return buf;
    }

    // -----------------------------------------------
    public static String from1To2Digits(String str) {
        // Pads only a one-character string: "7" becomes "07", while "12" and "" come back
        // unchanged.
        if (str.length() == 1)
            return "0" + str;
        else
            return str;
    }

    // -----------------------------------------------
    public static String myFormatDate(Calendar date, String nameLine) {
        String strMonth;
        String strAMOrPM;
        // Calendar.MONTH counts from 0, so month index 2 selects characters 6 to 9, "MAR".
        strMonth = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC".substring(date.get(Calendar.MONTH) * 3,
                date.get(Calendar.MONTH) * 3 + 3);
        if (date.get(Calendar.AM_PM) == Calendar.AM)
            strAMOrPM = " AM";
        else
            strAMOrPM = " PM";
        // Calendar.HOUR is the 12-hour field running 0 to 11, so 14:07:09 prints as "02:07:09 PM"
        // and noon prints as "00". The day is not padded.
        return nameLine
                + " : "
                + date.get(Calendar.DATE)
                + " "
                + strMonth
                + " "
                + date.get(Calendar.YEAR)
                + " "
                + from1To2Digits("" + date.get(Calendar.HOUR))
                + ":"
                + from1To2Digits("" + date.get(Calendar.MINUTE))
                + ":"
                + from1To2Digits("" + date.get(Calendar.SECOND))
                + strAMOrPM;
    }

    // -----------------------------------------------
    public static Calendar calculatedServerGMTDateTime(long csShiftTime) {
        // The result is the current instant minus csShiftTime seconds, expressed in a GMT
        // calendar. With a shift of 30 from getCSTimeShiftFromServerTime (local clock 30 s ahead
        // of the server), the result approximates the server's current time.
        Calendar gmtCal = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        java.util.Date dateL = new java.util.Date();
        gmtCal.setTime(dateL);
        dateL.setTime(dateL.getTime() - csShiftTime * 1000); // applying the
                                                             // shift between
                                                             // local Date and
                                                             // the Server Date
        gmtCal.setTime(dateL);

        return gmtCal;
    }

    // -----------------------------------------------
    public static String getFormattedGMTDateTime() {
        String str = "";
        // creation des objets calendriers
        java.util.Date dateAux = new java.util.Date(java.lang.System.currentTimeMillis());
        // Calendar.getInstance already holds the current time, so the GMT calendar needs no
        // setTime call before it is formatted.
        Calendar cGMT = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")); // Heure
                                                                                     // GMT
        Calendar cLoc = Calendar.getInstance(); // local
        cLoc.setTime(dateAux);
        // affichage de la date
        str += myFormatDate(cGMT, "GMT Time");

        TimeZone tZ = TimeZone.getDefault();
        String timeZoneId = tZ.getID();
        // The local-zone details are appended only when the default zone ID is neither "GMT" nor
        // "UTC"; the ID comparison is case-sensitive.
        if (timeZoneId.compareTo("GMT") != 0 && timeZoneId.compareTo("UTC") != 0)
        {
            myFormatDate(cLoc, "Local Time");
            // The raw offset is milliseconds without daylight saving, and integer division
            // truncates it, so a +5:30 zone shows 5 and -3:30 shows -3.
            str += "\n" + "Time Zone GMT offset : " + tZ.getRawOffset() / 3600000
                    + "\n" + "DayLight used : " + tZ.useDaylightTime() + "\n" + "Local time Zone Id : " + tZ.getID();
        }
        return str;
    }

    public static String getGMTDateTime() {
        // Formats the current instant in GMT with the same layout as myFormatDate, without the
        // local-zone lines.
        return myFormatDate(Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")), "GMT Time");
    }

    // -----------------------------------------------
    public static String Byte2Hex(byte oneByte) {
        String buf = "";
        // The hex digits are not zero-padded: 0x05 gives "0x5" and 0xAB gives "0xAB".
        String hex = Integer.toHexString(oneByte & 0xFF);
        buf += hex.toUpperCase();
        return "0x" + buf;
    }

    // -----------------------------------------------
    public static String getCounterDECValFromDV(byte[] dv, int iDom) {
        long counter = 0;
        int offsetDom = 0;
        // iDom 1 reads dv[34..37]; any other value reads dv[42..45], so dv must hold at least 38
        // or 46 bytes.
        if (iDom == 1)
            offsetDom = 0;
        else
            offsetDom = 8;
        // Subtraction binds tighter than <<, so the shift is (3 - i) * 8: dv byte 34 lands in bits
        // 24-31. Bytes 00 00 01 02 give "258", and all-FF gives "4294967295", because the long
        // keeps the value unsigned.
        for (int i = 3; i >= 0; i--) // big Endian
            counter += ((long) (dv[i + 34 + offsetDom] & 0xFF)) << (3 - i << 3);
        return (Long.toString(counter));
    }

    public static byte AsciiToHex_F(byte bValeur) {
        // Only '0'-'9' and uppercase 'A'-'F' map into 0-15: 'A' (0x41) minus '0' gives 17, minus 7
        // gives 10. A lowercase 'a' gives 42.
        bValeur -= '0';

        if (bValeur > 9) bValeur -= 0x07;

        return bValeur;
    }

    // ------------------------------------
    public static byte[] DigitsToBytesVC(String strSrc, int iLn) {
        char[] outb1;
        char[] outb2;
        byte[] dest;
        final int len = iLn;

        outb1 = strSrc.toCharArray();
        outb2 = new char[len];
        dest = new byte[len / 2];

        // Only the first iLn characters are used, and iLn larger than the string length throws
        // from arraycopy.
        System.arraycopy(outb1, 0, outb2, 0, len);

        for (int i = 0; i < len; i++) {
            // Characters above '9' are treated as uppercase hex letters ('B' becomes 11). Anything
            // else produces a value outside a nibble, and the 0x0F masks below cut it down.
            if (outb2[i] > '9') {
                outb2[i] -= 'A';
                outb2[i] += 10;
            }
            else {
                outb2[i] -= '0';
            }

        }

        // Two characters form one byte, high nibble first: "1A2B" with iLn 4 gives {0x1A,0x2B}. An
        // odd iLn leaves the last character unpacked.
        for (int i = 0; i < len / 2; i++)
            dest[i] = (byte) ((outb2[i << 1] << 4 & 0xF0) + (outb2[(i << 1) + 1] & 0x0F));

        return dest;
    }

    // ------------------------------------
    public static byte[] BytesToAscii(byte src[], int length) {
        // Inverse of DigitsToBytesVC: each of the first length bytes becomes two uppercase ASCII
        // hex characters, so 0x1A becomes '1','A'.
        byte[] dest = new byte[length << 1];
        for (int i = 0; i < length; i++) {
            dest[(2 * i) + 1] = (byte) (src[i] & 0x0F);
            // The 0x0F mask removes the sign extension of negative bytes, so 0xF0 still yields
            // nibble 15 rather than a negative value.
            dest[2 * i] = (byte) ((src[i] >> 4) & 0x0F);
        }
        for (int i = 0; i < (length << 1); i++) {
            if (dest[i] > 9)
                dest[i] += 'A' - 10;
            else
                dest[i] += '0';
        }

        return dest;
    }

    // ------------------------------------
    public static String replace(String srcChaine, String substituee, String remplacante) {
        String tmpChaine = srcChaine;
        int position = 0;
        position = tmpChaine.indexOf(substituee);
        // Resumes the search after each inserted replacement; an empty search text loops forever.
        while (position >= 0) {
            // Example: replace("aaa","a","aa") replaces at 0, resumes at 2, then at 4, and returns
            // "aaaaaa" instead of looping over its own output.
            tmpChaine = tmpChaine.substring(0, position) + remplacante + tmpChaine.substring(position + substituee.length());
            position = tmpChaine.indexOf(substituee, position + remplacante.length());
        }
        return tmpChaine;
    }

    // ------------------------------------
    /**
     * tests sur les contraintes de format de la SV.
     * 
     * @param svASCII
     *            la SV en hexadécimal
     * @return toujours un code. Si 0 alors pas d'erreur, sinon cela donne la nature de l'erreur (...regarder le code).
     */
    public static int isSVCorrect(String svASCII) {
        int res;

        // The string must be at least 108 characters long, since the last field read is characters
        // 106-108; a shorter string throws StringIndexOutOfBoundsException. The first failing
        // check decides the returned code.
        if (null == svASCII || "".compareTo(svASCII) == 0) return -34;

        res = 0;
        {
            /* Version Number is 0x38 */
            res = HexFF_2_Int(svASCII.substring(0, 2));
            // Byte 0 must be 0x38; byte 1 (characters 2-4) is parsed but no limit is applied to
            // it.
            if (res != 0x38) return -22;

            res = HexFF_2_Int(svASCII.substring(2, 4));

            res = HexFF_2_Int(svASCII.substring(42, 44));
            // Byte 21 must be one of the twelve listed values; 0x1B passes and 0x1C returns -23.
            if ((!((res == 0x1B) | (res == 0x2F)))
                    & (!((res == 0x8B) | (res == 0x9F)))
                    & (!((res == 0x22) | (res == 0x36)))
                    & (!((res == 0x92) | (res == 0xA6)))
                    & (!((res == 0x1E) | (res == 0x2E)))
                    & (!((res == 0x8E) | (res == 0x9E)))) return -23;

            res = HexFF_2_Int(svASCII.substring(46, 48));
            // Byte 23 accepts only 0x00, 0x01, 0x02 or 0x0F.
            if ((res != 0x02) && (res != 0x00) && (res != 0x01) && (res != 0x0F)) return -24;

            res = HexFF_2_Int(svASCII.substring(48, 50));
            if (((res < 0x02) | (res > 0x10))) return -25;

            res = HexFF_2_Int(svASCII.substring(50, 52));
            if (((res < 0x00) | (res > 0x02))) return -26;

            res = HexFF_2_Int(svASCII.substring(52, 54));
            if (((res < 0x00) | (res > 0x09))) return -27;

            res = HexFF_2_Int(svASCII.substring(54, 56));
            // & binds tighter than |, so this rejects values above 9 unless they equal 0x0F: 0x07
            // and 0x0F pass, 0x0A returns -28.
            if (((res < 0x00) | (res > 0x09) & (res != 0xF))) return -28;

            res = HexFF_2_Int(svASCII.substring(56, 58));
            if (((res < 0x00) | (res > 0xC8))) return -29;

            res = HexFF_2_Int(svASCII.substring(58, 60));
            res = HexFF_2_Int(svASCII.substring(58, 60));

            res = HexFF_2_Int(svASCII.substring(60, 62));
            if (((res < 0x0000) | (res > 0x0002))) return -31;

            res = HexFF_2_Int(svASCII.substring(70, 72));

            res = HexFF_2_Int(svASCII.substring(72, 74)) & 0x0F;

            // For application 1, the low nibble of byte 36 is the serial number length and the
            // high nibble is the actual serial number length; a low nibble of 0 means 16.
            int bAPPI_SerialNumberLength = res;
            int bAPPI_ActualSerialNumberLength = 0;
            if (bAPPI_SerialNumberLength == 0) bAPPI_SerialNumberLength = 16;

            int tDPLength_max = 16;
            {
                // When byte 39 is exactly "02", the maximum grows to 20 and lengths 1-4 are read
                // as 17-20. For example, low nibble 2 becomes 18 and passes, while without "02"
                // the same 2 is below 4 and returns -40.
                if (svASCII.substring(78, 80).equals("02")) {
                    tDPLength_max = 20;

                    switch (bAPPI_SerialNumberLength) {
                        case 1:
                            bAPPI_SerialNumberLength = 17;
                            break;
                        case 2:
                            bAPPI_SerialNumberLength = 18;
                            break;
                        case 3:
                            bAPPI_SerialNumberLength = 19;
                            break;
                        case 4:
                            bAPPI_SerialNumberLength = 20;
                            break;
                    }
                }
            }
            if (((bAPPI_SerialNumberLength < 4) | (bAPPI_SerialNumberLength > tDPLength_max)))
                return -40;

            // The high nibble is at most 15, so only values 11-15 return -45.
            bAPPI_ActualSerialNumberLength = (HexFF_2_Int(svASCII.substring(72, 74)) & 0xF0) >> 4;
            if (((bAPPI_ActualSerialNumberLength < 0) | (bAPPI_ActualSerialNumberLength > 10)))
                return -45;

            // The two lengths must fit together within the maximum: high nibble 5 with a length of
            // 16 and a maximum of 16 gives 21 and returns -43.
            if ((bAPPI_ActualSerialNumberLength + bAPPI_SerialNumberLength) > tDPLength_max)
                return -43;

            res = HexFF_2_Int(svASCII.substring(74, 76));
            int tDP_EPNLength = (res);
            // When byte 37 equals 1, any nonzero actual serial number length returns -44.
            if (tDP_EPNLength == 1) if (bAPPI_ActualSerialNumberLength > 0) return -44;

            res = HexFF_2_Int(svASCII.substring(76, 78));
            res = HexFF_2_Int(svASCII.substring(78, 80));

            // Application 2

            res = HexFF_2_Int(svASCII.substring(88, 90));

            res = HexFF_2_Int(svASCII.substring(90, 92)) & 0x0F;

            int bAPPI_SerialNumberLength2 = res;
            int bAPPI_ActualSerialNumberLength2 = 0;

            if (bAPPI_SerialNumberLength2 == 0) bAPPI_SerialNumberLength2 = 16;

            int tDPLength2_max = 16;
            {
                // Application 2 repeats the same length rules on bytes 45, 46 and 49, with codes
                // -50 to -55 in place of -40 to -45.
                if (svASCII.substring(98, 100).equals("02")) {
                    tDPLength2_max = 20;

                    switch (bAPPI_SerialNumberLength2) {
                        case 1:
                            bAPPI_SerialNumberLength2 = 17;
                            break;
                        case 2:
                            bAPPI_SerialNumberLength2 = 18;
                            break;
                        case 3:
                            bAPPI_SerialNumberLength2 = 19;
                            break;
                        case 4:
                            bAPPI_SerialNumberLength2 = 20;
                            break;
                    }
                }
            }

            if (((bAPPI_SerialNumberLength2 < 4) | (bAPPI_SerialNumberLength2 > tDPLength2_max)))
                return -50;

            bAPPI_ActualSerialNumberLength2 = (HexFF_2_Int(svASCII.substring(90, 92)) & 0xF0) >> 4;
            if (((bAPPI_ActualSerialNumberLength2 < 0) | (bAPPI_ActualSerialNumberLength2 > 10)))
                return -55;

            if ((bAPPI_ActualSerialNumberLength2 + bAPPI_SerialNumberLength2) > tDPLength2_max)
                return -53;

            res = HexFF_2_Int(svASCII.substring(92, 94));
            int tDP_EPNLength_DP2 = (res);
            if (tDP_EPNLength_DP2 == 1)
            {
                if (bAPPI_ActualSerialNumberLength2 > 0) return -54;
            }

            res = HexFF_2_Int(svASCII.substring(94, 96));
            // Bytes 47, 48 and 49 accept 0-3, 0-8 and 0-2 respectively.
            if ((res < 0x00) | (res > 0x03)) return -56;

            res = HexFF_2_Int(svASCII.substring(96, 98));
            if ((res < 0x00) | (res > 0x08)) return -57;

            res = HexFF_2_Int(svASCII.substring(98, 100));
            if ((res < 0x00) | (res > 0x02)) return -58;

            res = HexFF_2_Int(svASCII.substring(100, 102));
            // Byte 50 needs a low nibble of 0-9 or F (otherwise -59) and a high nibble of 0 or 1
            // (otherwise -60): 0x1F passes, 0x2A returns -59, 0x25 returns -60.
            if ((((res & 0x0F) >= 0) && ((res & 0x0F) <= 9)) ||
                    ((res & 0x0F) == 0x0F)) {
                res = res >> 4;
                if (res >= 0 && res <= 1)
                    res = 0;
                else
                    return -60;
            }
            else
                return -59;

            res = HexFF_2_Int(svASCII.substring(102, 104));
            // Bytes 51 and 52 each need a low nibble of 0-7 and a high nibble of 0-3; only the low
            // nibble of byte 53 is limited, to 0 or 1.
            if (((res & 0x0F) >= 0) && ((res & 0x0F) <= 7)) {
                res = res >> 4;
                if (res >= 0 && res <= 3)
                    res = 0;
                else
                    return -62;
            }
            else
                return -61;

            res = HexFF_2_Int(svASCII.substring(104, 106));
            if (((res & 0x0F) >= 0) && ((res & 0x0F) <= 7)) {
                res = res >> 4;
                if (res >= 0 && res <= 3)
                    res = 0;
                else
                    return -64;
            }
            else
                return -63;

            res = HexFF_2_Int(svASCII.substring(106, 108));
            if ((((res & 0x0F) >= 0) && ((res & 0x0F) <= 1))) {
                res = (res & 0x0F);
            }
            else
                return -65;

        }
        return 0;
    }

    // ------------------------------------
    /**
     * tests sur les contraintes de format de la SV pour DP110.
     * 
     * @param svASCII
     *            la SV en hexadécimal
     * @return toujours un code. Si 0 alors pas d'erreur, sinon cela donne la nature de l'erreur (...regarder le code).
     */
    public static int isSVForDP110Correct(String svASCII) {
        int res;

        // The string must be at least 100 characters long. Only byte 0, byte 23 and the
        // application-2 fields are limited; the other parsed bytes only have to be valid hex.
        if (null == svASCII || "".compareTo(svASCII) == 0) return -34;

        res = 0;
        {
            /* Version Number is 0x38 */
            res = HexFF_2_Int(svASCII.substring(0, 2));
            if (res != 0x38) return -22;

            res = HexFF_2_Int(svASCII.substring(2, 4));
            res = HexFF_2_Int(svASCII.substring(42, 44));

            res = HexFF_2_Int(svASCII.substring(46, 48));
            // Here byte 23 may only be 0x00 or 0x0F, a narrower set than in isSVCorrect.
            if ((res != 0x00) && (res != 0x0F)) return -24;

            res = HexFF_2_Int(svASCII.substring(48, 50));

            res = HexFF_2_Int(svASCII.substring(50, 52));

            res = HexFF_2_Int(svASCII.substring(52, 54));

            res = HexFF_2_Int(svASCII.substring(54, 56));

            res = HexFF_2_Int(svASCII.substring(56, 58));

            res = HexFF_2_Int(svASCII.substring(58, 60));
            res = HexFF_2_Int(svASCII.substring(58, 60));

            res = HexFF_2_Int(svASCII.substring(60, 62));

            res = HexFF_2_Int(svASCII.substring(88, 90));

            res = HexFF_2_Int(svASCII.substring(90, 92)) & 0x0F;

            int bAPPI_SerialNumberLength = res;
            int bAPPI_ActualSerialNumberLength = 0;
            // The serial length rules match application 2 in isSVCorrect and return the same codes
            // -50, -53, -54 and -55.
            if (bAPPI_SerialNumberLength == 0) bAPPI_SerialNumberLength = 16;

            int tDPLength_max = 16;
            {
                if (svASCII.substring(98, 100).equals("02")) {
                    tDPLength_max = 20;

                    switch (bAPPI_SerialNumberLength) {
                        case 1:
                            bAPPI_SerialNumberLength = 17;
                            break;
                        case 2:
                            bAPPI_SerialNumberLength = 18;
                            break;
                        case 3:
                            bAPPI_SerialNumberLength = 19;
                            break;
                        case 4:
                            bAPPI_SerialNumberLength = 20;
                            break;
                    }
                }
            }
            if (((bAPPI_SerialNumberLength < 4) | (bAPPI_SerialNumberLength > tDPLength_max)))
                return -50;

            bAPPI_ActualSerialNumberLength = (HexFF_2_Int(svASCII.substring(90, 92)) & 0xF0) >> 4;
            if (((bAPPI_ActualSerialNumberLength < 0) | (bAPPI_ActualSerialNumberLength > 10)))
                return -55;

            if ((bAPPI_ActualSerialNumberLength + bAPPI_SerialNumberLength) > tDPLength_max)
                return -53;

            res = HexFF_2_Int(svASCII.substring(92, 94));
            int tDP_EPNLength = (res);
            if (tDP_EPNLength == 1) if (bAPPI_ActualSerialNumberLength > 0) return -54;

            res = HexFF_2_Int(svASCII.substring(94, 96));
            if ((res < 0x00) | (res > 0x03)) return -56;

            res = HexFF_2_Int(svASCII.substring(96, 98));
            // Unlike isSVCorrect, byte 48 must be at least 1 here, so 0x00 returns -57.
            if ((res <= 0x00) | (res > 0x08)) return -57;

            res = HexFF_2_Int(svASCII.substring(98, 100));
            if ((res < 0x00) | (res > 0x02)) return -58;
        }
        return 0;
    }

    // -----------------------------------------------
    public static void VDS_log(short level, String title, byte buf[]) {
    }

    // ------------------------------------
    public static void VDS_log(int level, String title, byte buf[]) {
        // Narrows the level to short (values outside the short range wrap) and delegates to the
        // short overload; the two overloads below forward the same way.
        VDS_log((short) level, title, buf);
    }

    // -----------------------------------------------
    public static void VDS_log(short level, String message) {
    }

    // ------------------------------------
    public static void VDS_log(int level, String message) {
        VDS_log((short) level, message);
    }

    // -----------------------------------------------
    public static void VDS_log(short level, String title, String message) {
    }

    // ------------------------------------
    public static void VDS_log(int level, String title, String message) {
        VDS_log((short) level, title, message);
    }

    // -----------------------------------------------
    /**
     * Convert 8 bytes in hexadecimal format to a 20 long decimal format.
     * 
     * @param pbDH
     *            the 8 bytes DataHash
     * @return DataHash converted in DEC2 format
     */
    public static String from8BytesToDEC2(byte[] pbDH) {
        String strData = "";
        // Null or fewer than 8 bytes gives "", and bytes after index 7 are ignored. For example 00
        // 00 00 01 FF FF FF FF gives "0000000001" followed by "4294967295".
        if ((null == pbDH) || (pbDH.length < 8)) return strData;
        byte[] bBuffer = new byte[4];
        StringBuffer str = new StringBuffer("");

        System.arraycopy(pbDH, 0, bBuffer, 0, 4);
        str.append(fourBytesToDecimal(bBuffer));

        System.arraycopy(pbDH, 4, bBuffer, 0, 4);
        str.append(fourBytesToDecimal(bBuffer));

        return str.toString();
    }

    // -----------------------------------------------
    private static String fourBytesToDecimal(byte[] pbDH) {
        StringBuffer str = new StringBuffer("");
        long bValeur = 0;

        for (int i = 0; i < 4; i++) {
            // Parsed as ((byte & 0xFF) << (24 - 8i)) & 0xFFFFFFFFL. The int shift turns 0x80 at i
            // = 0 into a negative int, and the long mask restores it as unsigned 2147483648.
            bValeur += (pbDH[i] & 0x00FF) << 24 - (i << 3) & 0xFFFFFFFFL;
        }
        str.append(Long.toString(bValeur));
        // Four unsigned bytes give at most 4294967295, which is ten digits, so every half comes
        // out exactly ten characters long.
        while (str.length() < 10)
            str.insert(0, "0");
        return str.toString();
    }

    // -----------------------------------------------
    // Convert the 20 DigitsInput into 8 bytes
    public static byte[] from_20DEC_2_To_8Bytes(String szD2) {
        long dA = 0;
        long dB = 0;
        byte[] tByRes = new byte[8];
        // szD2 needs at least 20 characters, or substring throws. Each ten-digit half maps back to
        // four bytes, reversing from8BytesToDEC2.
        String szDataA = szD2.substring(0, 10);
        String szDataB = szD2.substring(10, 20);

        // If the first half does not parse, both halves stay 0. If only the second fails, the
        // first half is kept and the last four bytes are zero.
        try {
            dA = Long.parseLong(szDataA, 10);
            dB = Long.parseLong(szDataB, 10);
        }
        catch (NumberFormatException n) {}

        // Only the low 32 bits of each half are written, so "9999999999" wraps to 0x540BE3FF.
        for (int i = 0; i < 4; i++) {
            tByRes[i + 0] = (byte) ((dA >> (24 - (i << 3))) & 0x00FF);
            tByRes[i + 4] = (byte) ((dB >> (24 - (i << 3))) & 0x00FF);
        }
        return tByRes;
    }

    // -----------------------------------------------
    public static String strReplaceAll(String strToReplace, String searchText, String strReplacement) {
        StringBuffer result = new StringBuffer();
        String remaining = strToReplace;
        int matchIndex = 0;
        // Plain text search, not a regular expression; an empty search text never
        // ends the loop.
        while ((matchIndex = remaining.indexOf(searchText)) != -1) {
            // The already-processed text and the replacement go into the buffer, and the search
            // continues on what follows the match, so the replacement is never searched again:
            // "a-b-c" with "-" and "+" gives "a+b+c".
            result.append(remaining.substring(0, matchIndex));
            try {
                result.append(strReplacement);
                remaining = remaining.substring(matchIndex + searchText.length());
            }
            catch (StringIndexOutOfBoundsException e) {
                break;
            }
        }
        // Appends the tail that follows the last match, or the whole input when nothing matched.
        if (matchIndex == -1) result.append(remaining);
        return result.toString();
    }

    // ------------------------------------
    /**
     * Spliting the string source with the pattern
     * 
     * @param chaine
     *            text to split
     * @param separator
     *            Pattern to search in the line
     * 
     * @return {@code String[] }strSplit result splited, or separated string
     */
    public static String[] strSplit(String chaine, String separator) {
        if (chaine == null) return null;

        // Null input gives null, and a string without the separator gives a one-element array
        // holding the whole string.
        int index = chaine.indexOf(separator);
        String strTemp = chaine;
        Vector<String> vectStr = new Vector<String>();
        String[] strSplit;

        if (index == -1) {
            strSplit = new String[1];
            strSplit[0] = chaine;
        }
        else {
            do {
                vectStr.addElement(strTemp.substring(0, index));
                // Only one character is skipped past each match, so a separator longer than one
                // character leaves its remaining characters at the start of the next piece.
                if (strTemp.length() > (index + 1)) {
                    strTemp = strTemp.substring(index + 1);

                }
                else
                    strTemp = "";
                index = strTemp.indexOf(separator);

            }
            while (index != -1);

            // Empty pieces between separators are kept, but a trailing empty piece is dropped:
            // "a,,b," gives ["a","","b"], while ",a" gives ["","a"].
            if (strTemp != null && !"".equals(strTemp))
                vectStr.addElement(strTemp);
            strSplit = new String[vectStr.size()];
            for (int i = 0; i < strSplit.length; i++)
                strSplit[i] = vectStr.elementAt(i);
        }
        return strSplit;
    }

    // -----------------------------------------------
    /**
     * CS TIME SHIFT calculation : delta beetween local time and server time local time (s)- server time (s)
     * 
     * @return shift between the local time and the one from server, 0 if the server time can not be parsed
     */
    public static long getCSTimeShiftFromServerTime(String serverTimeString) {
        long timeShift = 0;
        try {
            // A null or non-numeric string makes parseLong throw NumberFormatException, and the
            // method returns 0.
            timeShift = getCSTimeShiftFromServerTime(Long.parseLong(serverTimeString));
        }
        catch (NumberFormatException nFE) {}

        return timeShift;
    }

    // -----------------------------------------------
    /**
     * CS TIME SHIFT calculation : delta beetween local time and server time local time (s)- server time (s)
     * 
     * @return shift between the local time and the one from server
     */
    public static long getCSTimeShiftFromServerTime(long serverTime) {
        long timeShift = 0;
        try {
            // Seconds on the local clock minus server seconds: with a local time of 1000 and a
            // server time of 970 the result is 30, the amount calculatedServerGMTDateTime
            // subtracts.
            timeShift = System.currentTimeMillis() / 1000 - serverTime;
        }
        catch (NumberFormatException nFE) {}

        return timeShift;
    }

    // -----------------------------------------------
    public static long getCodewordAppi(byte[] sv, int appi) {
        int offset = 0;
        // Application 1 reads sv[31..34]; any other appi reads sv[40..43]. These are the same
        // positions SDV_Analyzer prints as the two codewords.
        if (appi == 1) offset = 9 - 9;
        else
            offset = 18 - 9;

        long cw = 0;
        // The four bytes are combined big-endian as unsigned values: 00 01 80 00 gives 0x18000.
        cw = ((sv[offset + 31] & 0xFFL) << 24) + ((sv[offset + 31 + 1] & 0xFFL) << 16) + ((sv[offset + 31 + 2] & 0xFFL) << 8) +
                (sv[offset + 31 + 3] & 0xFFL);
        return (cw & 0xFFFFFFFFL);
    }

    // -----------------------------------------------
    /**
     * Check if one of the codeword of the SV DP sets the time based OTP
     * 
     * @param sv
     *            SV buffer
     * 
     * @return true if the DP work in time based mode
     */
    public static boolean isTimeBased(byte[] sv) {
        long cw1 = getCodewordAppi(sv, 1);
        long cw2 = getCodewordAppi(sv, 2);

        // Tests bit 15 of each codeword, so a first codeword of 0x00018000 makes the result true
        // even when the second is 0.
        if (((cw1 & 0x8000) == 0x8000) || ((cw2 & 0x8000) == 0x8000)) return true;
        return false;
    }

    // -----------------------------------------------
    /**
     * Convert byte Array to Hexa String representation.
     * 
     * @param bArray
     * @return {@code String} Hexadecimal string
     */
    public static String bytesToHexaString(byte[] bArray) {
        String buffer = "";
        // Two lowercase digits per byte; null gives "" rather than throwing.
        if (null != bArray) {
            for (int i = 0; i < bArray.length; i++) {
                String strHexa = Integer.toHexString(bArray[i] & 0xFF);
                if (strHexa.length() == 1) strHexa = '0' + strHexa;
                buffer += strHexa;
            }
        }
        return buffer;
    }

    // -----------------------------------------------
    /**
     * Hashes the concatenated data fields on 20 bytes and folds the hash on 8 bytes.
     * 
     * @param szDTF16chars
     *            String contening the values
     * @return the 8 bytes as a lowercase hexadecimal string
     */
    public static String szFormatDTF_To_8Bytes(String szDTF16chars) {
        // Indexes 0 to 19 of the returned array are read below, so VDS_bHash must return at least
        // 20 bytes.
        byte[] bSHAI = VDS_Crypto.VDS_bHash(szDTF16chars, VDS_Crypto.SHA_256, 20);

        byte[] bByteRes = new byte[8];
        for (int i = 0; i < 8; i++)
            bByteRes[i] = bSHAI[i]; // 8 premiers bytes
        for (int i = 0; i < 8; i++)
            bByteRes[i] ^= bSHAI[8 + i]; // 8 bytes suivants
        // The high nibble of hash bytes 16-19 is XORed into result bytes 0-3, and the next loop
        // XORs the low nibbles into result bytes 1-4, shifted one position, so result byte 4
        // receives only a low nibble.
        for (int i = 0; i < 4; i++)
            bByteRes[i] ^= (bSHAI[16 + i] >> 4) & 0x0F; // MSB des 4 derniers bytes
        for (int i = 0; i < 4; i++)
            bByteRes[i + 1] ^= (bSHAI[16 + i]) & 0x0F; // LSB des 4 derniers bytes

        return bytesToHexaString(bByteRes);

    }

    public static String allDTF_To_8Bytes(String szDTF16chars) {
        final int TAILLE_SHA = 32; // hash of 32 bytes

        // Thirty-two hash bytes are folded into 8 by bStack32BytesOn8Bytes, and the result is
        // returned as 16 uppercase hex characters.
        byte[] bSHAI = VDS_Crypto.VDS_bHash(szDTF16chars, VDS_Crypto.SHA_256, TAILLE_SHA);

        byte[] bByteRes;
        // stack the 32 bytes on 8 bytes
        bByteRes = bStack32BytesOn8Bytes(bSHAI);

        return bytesToHexaString(bByteRes).toUpperCase();
    }

    public static byte[] bStack32BytesOn8Bytes(byte[] bInputStack32) {
        byte[] bStck8 = new byte[8];
        // Result byte j is the XOR of input bytes j, 8+j, 16+j and 24+j, so the input needs at
        // least 32 bytes. If input[0] is 0x01, input[8] is 0x03 and the rest are zero, result[0]
        // is 0x02.
        for (int m = 0; m < 4; m++)
            for (int j = 0; j < 8; j++)
                bStck8[j] ^= bInputStack32[m * 8 + j];

        return bStck8;
    }

    public static String extendString(String strKey, int newLength) {
        String buffer = "";
        int origineLen = strKey.length();
        if (0 == origineLen) return "";

        // Whole copies are appended first, then a prefix for the remainder: ("abc",7) gives two
        // copies plus "a", "abcabca". A newLength shorter than the key gives a prefix, and a
        // negative one makes substring throw.
        int nbFoys = newLength / origineLen;

        for (int i = 1; i <= nbFoys; i++)
            buffer += strKey;

        buffer += strKey.substring(0, newLength - nbFoys * origineLen);
        return buffer;
    }

    // xor the longer string with the shorter one repeated up to its length
    private static byte[] xorStrings(String str1, String str2) {
        byte[] bXorres;
        byte[] bStrASCII1, bStrASCII2;

        // The shorter string is repeated up to the length of the longer one. With equal lengths,
        // str1 is extended to its own length and is unchanged. Example: "AB" with "A" gives
        // 0x41^0x41 and 0x42^0x41, that is {0x00,0x03}.
        if (str1.length() <= str2.length()) {
            String str1Impl = extendString(str1, str2.length());
            bStrASCII2 = str1Impl.getBytes();
            bStrASCII1 = str2.getBytes();
        }
        else {

            String str2Impl = extendString(str2, str1.length());
            bStrASCII2 = str2Impl.getBytes();
            bStrASCII1 = str1.getBytes();
        }

        bXorres = new byte[bStrASCII2.length];
        for (int i = 0; i < bXorres.length; i++)
            bXorres[i] = (byte) (bStrASCII2[i] ^ bStrASCII1[i]);

        return bXorres;
    }

    // -----------------------------------------------
    /**
     * Apply xor on two strings
     * 
     * @param str1
     *            string to convert
     * @param str2
     *            string to xor with
     * 
     * @return value of str1 xored by str2, coded on ascii on the maximum len of the strings
     * 
     */
    public static String strXORstrASCII(String str1, String str2) {

        byte[] bXorres = xorStrings(str1, str2);

        // The XOR bytes are decoded with the platform charset, so the result can contain control
        // characters such as NUL.
        return new String(bXorres);
    }

    // -----------------------------------------------
    /**
     * Apply xor on two strings
     * 
     * @param str1
     *            string to convert
     * @param str2
     *            string to xor with
     * 
     * @return value of str1 xored by str2, coded in hexadecimal on the maximum len of the strings
     * 
     */
    public static String strXORstrHexa(String str1, String str2) {
        // Same XOR as strXORstrASCII, rendered as two uppercase hex digits per byte: "AB" with "A"
        // gives "0003".
        return BytesToHexString(xorStrings(str1, str2));
    }

    // -----------------------------------------------
    // Params;
    // 1. The challenge
    // 2. The Certificate
    //
    // Returns : hash of certificate + challenge, stacked on 8 bytes, as an uppercase hexadecimal string
    public static String applyMITMAProtection(String Challenge, String Certificate) {
        // Both inputs are uppercased before hashing, so hex text in either case gives the same
        // result. The certificate comes before the challenge in the hashed string.
        Challenge = Challenge.toUpperCase();
        Certificate = Certificate.toUpperCase();
        String certificateAndChallenge = Certificate + Challenge;

        byte[] bSHAI = VDS_Crypto.VDS_bHash(certificateAndChallenge, VDS_Crypto.SHA_256, 32);

        return bytesToHexaString(bStack32BytesOn8Bytes(bSHAI)).toUpperCase();
    }

    // //////////////////////////
    // SV Analyzer
    // //////////////////////////
    /**
     * dump the static vector content to the debug log
     */
    public static void SDV_Analyzer(byte[] SV, boolean tDisplaySV, boolean tDisplayDV, boolean isLog) {
        int k;

        // Equals isLog, so output happens only when both tDisplaySV and isLog are true. Bytes are
        // concatenated as signed decimals, so 0xC8 prints as -56. SV must hold at least 56 bytes.
        k = (true & isLog) ? 1 : 0;

        // display SV pre calculated
        if (tDisplaySV & (k != 0)) {
            int svIndex = 0;
            VDS_Utils.VDS_log((short) 2, "******************* STATIC VECTOR CONTENT *****************");
            VDS_log((short) 2, "[----------------- Activation Settings -------------]");
            svIndex = 0;
            VDS_log((short) 2, "[0]= Overall length          = " + (SV[svIndex]));
            svIndex = 1;
            VDS_log((short) 2, "[1]= Version Number          = " + (SV[svIndex]));
            svIndex = 2;

            // Byte 0 of the buffer set to 4 makes BytesLngIn0ToDigitsNoLng decode buffer bytes
            // 1-4: SV[2..4] plus one zero byte, which trim removes.
            byte[] tByteRes = new byte[18];
            System.arraycopy(SV, svIndex, tByteRes, 1, 3);
            tByteRes[0] = (byte) 4;

            VDS_log((short) 2, "[2,4]=Serial Number Prefix   = " + (BytesLngIn0ToDigitsNoLng(tByteRes)));
            svIndex = 5;
            tByteRes = new byte[18];
            System.arraycopy(SV, svIndex, tByteRes, 1, 17);
            // With a length byte of 17, BytesToHexString_LngIn0 shows 16 bytes, SV[5..20]; the
            // seventeenth copied byte, SV[21], is not printed.
            tByteRes[0] = (byte) 17;
            VDS_log((short) 2, "[5,20]= Master Key           = " + (BytesToHexString_LngIn0(tByteRes)));
            svIndex = 21;
            VDS_log((short) 2, "[21]=ACode Length            = " + (Byte2Hex(SV[svIndex])));

            svIndex = 22;
            VDS_log((short) 2, "[22]=ACode Type              = " + (Byte2Hex(SV[svIndex])));

            VDS_log((short) 2, "[----------------- PIN Settings --------------------]");
            svIndex = 23;
            VDS_log((short) 2, "[23] PIN Check Level         = " + (SV[svIndex]));
            svIndex = 24;
            VDS_log((short) 2, "[24] PIN Min Length          = " + (SV[svIndex]));
            svIndex = 25;
            VDS_log((short) 2, "[25] PIN Change Allowed      = " + (SV[svIndex]));
            svIndex = 26;
            VDS_log((short) 2, "[26] PIN Error value         = " + (SV[svIndex]));
            svIndex = 27;
            VDS_log((short) 2, "[27] PIN Fatal value         = " + (SV[svIndex]));
            svIndex = 28;
            VDS_log((short) 2, "[28] PIN Time Out value      = " + (SV[svIndex]));
            svIndex = 29;
            // Byte 29 holds two values: the high nibble is printed as PIN wait and the low nibble
            // as the iteration number, so 0x35 shows 3 and 5.
            byte pinWait = (byte) ((0xF0 & SV[svIndex]) >> 4);
            byte iterationNumber = (byte) (0x0F & SV[svIndex]);
            VDS_log((short) 2, "[29] & 0xF0 PIN Wait        = " + pinWait);
            VDS_log((short) 2, "[29] & 0x0F Iteration Number        = " + iterationNumber);

            svIndex = 30;
            VDS_log((short) 2, "[30] PIN Error Action        = " + (SV[svIndex]));

            VDS_log((short) 2, "[----------------- APPLI 1 Settings ------------------]");
            svIndex = 31;

            byte[] tByteRes2 = new byte[18];
            System.arraycopy(SV, svIndex, tByteRes2, 1, 5);
            // Five bytes are copied, but the length byte 5 makes only SV[31..34] print, matching
            // the four bytes getCodewordAppi reads.
            tByteRes2[0] = (byte) 5;
            VDS_log((short) 2, "[31,34]= CodeWord            = 0x" + (BytesToHexString_LngIn0(tByteRes2)));

            tByteRes2 = new byte[18];
            svIndex = 35;
            VDS_log((short) 2, "[35] APPLI_" + 1 + " TDES_USED       = " + (SV[svIndex]));
            svIndex = 36;

            byte outputLength = SV[svIndex];
            // A stored output length of 0 is displayed as 16, the same convention the format
            // checkers apply to a zero serial length nibble.
            if (outputLength == 0) outputLength = 16;
            VDS_log((short) 2, "[36] APPLI_" + 1 + " output Length   = " + (outputLength));
            svIndex = 37;
            VDS_log((short) 2, "[37]=APPLI_" + 1 + " CHECKIGIT_USED  = " + (SV[svIndex]));
            svIndex = 38;
            VDS_log((short) 2, "[38] APPLICATION " + 1 + " ENABLED   = " + (SV[svIndex]));

            svIndex = 39;
            VDS_log((short) 2, "[39] OTP type(0=D,1=H)       = " + SV[svIndex]);

            VDS_log((short) 2, "[----------------- APPLI 2 Settings ------------------]");
            svIndex = 40;

            // Reuses the fresh 18-byte buffer allocated after the application 1 codeword; again
            // only SV[40..43] are printed.
            System.arraycopy(SV, svIndex, tByteRes2, 1, 5);
            tByteRes2[0] = (byte) 5;
            VDS_log((short) 2, "[40,43]= CodeWord            = 0x" + (BytesToHexString_LngIn0(tByteRes2)));

            svIndex = 44;
            VDS_log((short) 2, "[44] APPLI_" + 2 + " TDES_USED       = " + (SV[svIndex]));
            svIndex = 45;

            outputLength = SV[svIndex];
            if (outputLength == 0) outputLength = 16;
            VDS_log((short) 2, "[45] APPLI_" + 2 + " output Length   = " + (outputLength));
            svIndex = 46;
            VDS_log((short) 2, "[46]=APPLI_" + 2 + " CHECKIGIT_USED  = " + (SV[svIndex]));
            svIndex = 47;
            VDS_log((short) 2, "[47] APPLICATION " + 2 + " ENABLED   = " + (SV[svIndex]));
            svIndex = 48;
            VDS_log((short) 2, "[48] Number of Datafields    = " + SV[svIndex]);
            svIndex = 49;
            VDS_log((short) 2, "[49] Signature type(0=D,1=H) = " + SV[svIndex]);

            VDS_log((short) 2, "[----------------- Filler ------------------]");
            svIndex = 50;
            VDS_log((short) 2, "[50] *** FREE *** Set to 0   = " + SV[svIndex]);
            svIndex = 51;
            VDS_log((short) 2, "[51] *** FREE *** Set to 0   = " + SV[svIndex]);
            svIndex = 52;
            VDS_log((short) 2, "[52] *** FREE *** Set to 0   = " + SV[svIndex]);
            svIndex = 53;
            VDS_log((short) 2, "[53] *** FREE *** Set to 0   = " + SV[svIndex]);
            svIndex = 54;
            VDS_log((short) 2, "[54] *** FREE *** Set to 0   = " + SV[svIndex]);
            svIndex = 55;
            VDS_log((short) 2, "[55] *** FREE *** Set to 0   = " + SV[svIndex]);
        }

    }
}
