package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Hashtable;

/**
 * Splits an activation hex string into device fields, deciphers them when a seed or challenge is
 * given, and checks the device type against the SV. All results are written into the caller's
 * table.
 */
public class VDS_FADManager {

    /**
     * Method that supports the activation of the new devices with central system.
     * The results are stored back into <code>hashT</code>.
     * 
     * @param hashT a HashTable containing all the activation data
     * 
     *            <ul>
     *            <li><code>alea </code>(optional): a seed used during the activation
     *           <li><code>xfad </code>(mandatory): a hex String holding the information necessary to activate the device
     *           <li><code>chs </code>(optional): a challenge used during the activation
     *           </ul>
     * @throws VDS_FADException if the activation data is not correct
     */
    public void getActivationData(Hashtable hashT) throws VDS_FADException {
        String chs;
        String alea;
        int xfadLength;
        byte[] hash;
        Integer typeInt;
        String typeString;
        int intType;

        // A missing "xfad" entry fails here with a NullPointerException, before any other check.
        xfadLength = ((String) hashT.get("xfad")).length();

        // The length alone selects the type, and each length equals the sum of its field sizes.
        // For example, 146 = 112 SV + 14 SNS + 20 acode1, and 158 = 112 + 14 + 16 + 16 with
        // acode2.
        if (xfadLength == 146) { //'CUSTOM BASIC DEC_2'
            typeString = "CUSTOM BASIC DEC_2";
            intType = 146;
        } else if (xfadLength == 166) { //'CUSTOM HIGH DEC_2'
            typeString = "CUSTOM HIGH DEC_2";
            intType = 162;
        } else if (xfadLength == 142) {//'CUSTOM BASIC HEX'
            typeString = "CUSTOM BASIC HEX";
            intType = 144;
        } else if (xfadLength == 158) { //'CUSTOM HIGH HEX'
            typeString = "CUSTOM HIGH HEX";
            intType = 160;
        } else {
            throw new VDS_FADException(-20);
        }

        // always set bit 0x40
        intType |= 64;
        // This keeps the type to one byte so that it can be compared with the SV enable byte.
        // After the OR, the four types become 210, 226, 208 and 224.
        intType &= 255;

        typeInt = new Integer(intType);
        hashT.put("atype_string", typeString);
        hashT.put("atype_int", typeInt);

        if (!hashT.containsKey("alea")) {
            hashT.put("alea", "");
        }
        alea = (String) hashT.get("alea");
        // The type entries and a default alea are already in the table when this check throws.
        if (!VDS_Utils.isHexa((String) hashT.get("xfad"))) {
            throw new VDS_FADException(-19);
        }

        // check the combined length of alea and chs
        if (!hashT.containsKey("chs")) {
            hashT.put("chs", "");
        }
        chs = (String) hashT.get("chs");
        if ((alea.length() + chs.length()) > 512) {
            throw new VDS_FADException(-17);
        }

        Hashtable envData;
        String aleaParam;
        String chsParam;
        aleaParam = (String) hashT.get("alea");
        chsParam = (String) hashT.get("chs");
        // The hash is computed even when both inputs are empty, but it is only used when at least
        // one of them is non-empty.
        hash = VDS_Crypto.VDS_bHash(aleaParam + chsParam, 4, 16);

        //////////////////////////
        //
        // DECRYPT VALUES
        //
        /////////////////////////

        envData = hashT;
        String f_xsv; // String containing data encrypted
        int f_atype_int;

        // envData is the caller's table itself, so every entry put below is visible to the caller.
        f_xsv = (String) envData.get("xfad");
        f_atype_int = ((Integer) envData.get("atype_int")).intValue();
        String tmp;
        //
        // format is as follows
        // |sv_string|sns if present|acode1|acode2 if present|
        //
        int acodeSize = 8;
        int positionOffset;
        // This is 112 hex chars, that is 56 SV bytes.
        int svSize = 14 * acodeSize;

        tmp = f_xsv.substring(0, svSize); // 112 hex chars: the device configuration
        envData.put("sv_string", tmp);
        positionOffset = svSize;
        // Get SNS value when device has the SNS option
        if ((f_atype_int & 0x40) == 0x40) {
            // The SNS is always read, because 0x40 is forced into the type above.
            tmp = f_xsv.substring(positionOffset, positionOffset + 14);
            String sns = hexPairsToDecimal(tmp);
            envData.put("sns", sns);
            positionOffset += 14;
        }
        acodeSize = 16; // 16 chars for acode1
        // Bit 0x02 is set only by the DEC_2 types (146 = 0x92 and 162 = 0xA2).
        if ((f_atype_int & 2) == 2) {
            acodeSize = 20; // 20 chars for acode1 in DEC_2 format
        }
        // A 16-char hex field becomes 20 decimal digits, and a 20-char field is kept unchanged. So
        // acode1 is always 20 chars after this.
        String acode1 = hexToPaddedDec(f_xsv.substring(positionOffset, positionOffset + acodeSize));
        envData.put("acode1", acode1);
        positionOffset += acodeSize;
        // Get ACODE2 when device has the ACODE2 option
        if ((f_atype_int & 0x20) == 0x20) {
            // Bit 0x20 is set only by the HIGH types (162 and 160).
            String acode2 = hexToPaddedDec(f_xsv.substring(positionOffset, positionOffset + acodeSize));
            envData.put("acode2", acode2);
        }

        //////////////////////////
        //
        // When a challenge or an alea is given, the 16 SV bytes at offset 5,
        // the activation codes and the ERC are DES-ciphered with the hash as key.
        //
        /////////////////////////////

        if (((chs != null && "".compareTo(chs) != 0) || (alea != null && "".compareTo(alea) != 0))) {

            Hashtable fadData;

            fadData = envData;

            byte[] hashData = hash; // 16 bytes

            byte[] sv = VDS_Utils.HexStringToBytes((String) fadData.get("sv_string"));
            byte[] hashData2 = new byte[16];
            byte[] result = new byte[16];

            System.arraycopy(sv, 5, hashData2, 0, 16);
            byte[] keySV1 = new byte[8]; // sv[5..12]
            System.arraycopy(sv, 5, keySV1, 0, 8);
            // SV bytes 5-20 are enciphered as two separate 8-byte blocks under the hash, and both
            // results are written back over the same bytes.
            byte[] cipherBlock = VDS_Crypto.vdsDESCipher((byte) 9, hashData, keySV1, null);
            System.arraycopy(cipherBlock, 0, result, 0, 8);
            // the first output buffer is reused as input for sv[13..20]
            System.arraycopy(sv, 13, cipherBlock, 0, 8);
            System.arraycopy(VDS_Crypto.vdsDESCipher((byte) 9, hashData, cipherBlock, null), 0, result, 8, 8);
            System.arraycopy(result, 0, sv, 5, 16);
            fadData.put("sv_string", VDS_Utils.BytesToHexString(sv));

            fadData.put("acode1", encryptField(hashData, (String) fadData.get("acode1")));
            if (fadData.containsKey("acode2")) {
                fadData.put("acode2", encryptField(hashData, (String) fadData.get("acode2")));
            }
            if (fadData.containsKey("xerc")) {
                fadData.put("erc_hex", encryptErc(hashData, (String) fadData.get("xerc"), (Integer) fadData.get("atype_int")));
            }
        }

        int enableByteHEX;
        int atype_int;
        int SNSBit;
        int aCODE2Bit;
        int notOldDSDDevice;
        int aSChallengeResponseSelectorBit;
        Hashtable fadData;
        int f_notOldDSDDevice;
        int f_SNSBit;
        int f_aCODE2Bit;
        int f_aSChallengeResponseSelectorBit;
        fadData = envData;

        tmp = (String) fadData.get("sv_string");
        atype_int = ((Integer) fadData.get("atype_int")).intValue();
        // The enable byte is SV byte 22 (hex chars 44-45). It lies outside the deciphered bytes
        // 5-20, so deciphering never changes it.
        enableByteHEX = VDS_Utils.HexFF_2_Int(tmp.substring(44, 46)) & 255;
        // Compare Atype with the functionalities enabled by the SV 
        f_SNSBit = enableByteHEX & 0x40;
        SNSBit = atype_int & 0x40;
        if (f_SNSBit != SNSBit) {
            throw new VDS_FADException(-91);
        }

        // Because the enable byte is masked to 255, this compares only bit 0x80. All four types
        // have that bit set.
        f_notOldDSDDevice = enableByteHEX & ~0x7f;
        notOldDSDDevice = atype_int & ~0x7f;
        if (f_notOldDSDDevice != notOldDSDDevice) {
            throw new VDS_FADException(-92);
        }

        f_aSChallengeResponseSelectorBit = enableByteHEX & 0x10;
        aSChallengeResponseSelectorBit = atype_int & 0x10;
        if (f_aSChallengeResponseSelectorBit != aSChallengeResponseSelectorBit) {
            throw new VDS_FADException(-93);
        }

        f_aCODE2Bit = enableByteHEX & 0x20;
        aCODE2Bit = atype_int & 0x20;
        if (f_aCODE2Bit != aCODE2Bit) {
            throw new VDS_FADException(-94);
        }

        // The individual bits are checked first so that a mismatch reports its specific code (-91
        // to -94). This final check catches any other differing bit.
        if (atype_int != enableByteHEX) {
            throw new VDS_FADException(-90);
        }

        int errorCodeSVCorrect;
        // "sv" is stored as bytes only when the SV check passes.
        errorCodeSVCorrect = VDS_Utils.isSVCorrect((String) fadData.get("sv_string"));
        if (errorCodeSVCorrect < 0) {
            throw new VDS_FADException(errorCodeSVCorrect);
        } else {
            hashT.put("sv", VDS_Utils.HexStringToBytes((String) fadData.get("sv_string")));
        }

    }

    /**
     * A 20-char value is treated as DEC_2 decimal, and anything else as hex. The result is always
     * 8 ciphered bytes rendered as 20 decimal digits.
     */
    private static String encryptField(byte[] hash, String s) {
        byte[] data;
        if (s != null && s.length() == 20) {
            data = VDS_Utils.from_20DEC_2_To_8Bytes(s);
        } else {
            data = VDS_Utils.HexStringToBytes(s);
        }
        return hexToPaddedDec(VDS_Utils.BytesToHexString(VDS_Crypto.vdsDESCipher((byte) 9, hash, data, null)));
    }

    /**
     * The ERC layout is a length prefix, then 64 hex chars to cipher, then one trailing char that
     * is kept unchanged. Inputs shorter than 65 chars throw StringIndexOutOfBoundsException.
     */
    private static String encryptErc(byte[] hash, String erc, Integer typeInt) throws VDS_FADException {
        String ret;
        String stringLength;
        String stringCRYPTED;
        String currentChar;

        currentChar = "";

        ret = "";

        if ((typeInt.intValue() & 2) == 2) {
            // DEC_2 format: convert to hex first
            erc = decToHex(erc);
        }

        // A DEC_2 ERC has already been converted by this point, so only the hex form is validated.
        // Non-digit decimal input fails earlier with a NumberFormatException.
        if (erc.length() == 0 || !VDS_Utils.isHexa(erc)) {
            throw new VDS_FADException(-9);
        }

        int intCRYPTED;
        int offsetERC;
        int end;
        String erc1;
        String erc2;
        int i;

        erc1 = erc.substring(erc.length() - 65, (erc.length() - 1));
        erc2 = VDS_Utils.BytesToHexString(VDS_Crypto.vdsDESCipher((byte) 9, hash, VDS_Utils.HexStringToBytes(erc1), null));
        // For example, the prefix "88" selects 8 and then 8 chars of ciphered hex. Ciphered chars
        // beyond the sum of the prefix digits are dropped.
        stringLength = erc.substring(0, erc.length() - 65);
        stringCRYPTED = erc2;
        offsetERC = 0;
        i = 0;
        ret += stringLength;
        for (; i < stringLength.length(); i++) {
            // each hex char of the first group holds the length of one ciphered group
            currentChar = stringLength.charAt(i) + "";
            intCRYPTED = Integer.parseInt(currentChar, 16);
            end = offsetERC + intCRYPTED;
            currentChar = stringCRYPTED.substring(offsetERC, end);
            ret += currentChar;
            offsetERC += intCRYPTED;
        }

        ret += erc.charAt(erc.length() - 1);

        return ret;
    }

    /**
     * Method that transforms 7 bytes of hexa information into a String
     * by concatenating the decimal value of each byte.
     * @param value the hex String of the SNS value
     * @return the string of decimals
     */
    private static String hexPairsToDecimal(String value) {
        int i;
        int byteInt;
        String byteDec;
        String result = "";

        // Bytes are not zero-padded, so the output is 7 to 21 digits long. For example,
        // "0A01FF00000000" gives "10"+"1"+"255"+"0000".
        for (i = 0; i < 7; i++) {
            byteInt = VDS_Utils.HexFF_2_Int(value.substring(2 * i, 2 * i + 2));
            byteDec = Integer.toString(byteInt);
            result += byteDec;
        }

        return result;

    }

    /**
     * Only the first 16 hex chars are used, as two 32-bit halves. Each half fits in 10 digits
     * (FFFFFFFF = 4294967295), so "0000000A0000FFFF" gives "00000000100000065535". A null value is
     * returned as is.
     */
    private static String hexToPaddedDec(String value) {

        String tmp;
        String high;
        long hexNumber;

        if (value != null && value.length() != 20) {
            tmp = value.substring(0, 8);
            hexNumber = Long.parseLong(tmp, 16);
            tmp = String.valueOf(hexNumber);

            while (tmp.length() < 10) {
                tmp = "0" + tmp;
            }

            high = tmp;
            tmp = value.substring(8, 16);
            hexNumber = Long.parseLong(tmp, 16);
            tmp = String.valueOf(hexNumber);

            while (tmp.length() < 10) {
                tmp = "0" + tmp;
            }

            value = high + tmp;
        }
        return value;
    }

    /**
     * Retrieves the value of ERC option hex from decimal 2 and stores it under <code>erc_hex</code>.
     * 
     * @param hashT table holding the ERC in decimal 2 under <code>erc_dec2</code>
     * @throws VDS_FADException if <code>erc_dec2</code> has non decimal chars
     */
    public void getERCHexFromERCDec2(Hashtable hashT) throws VDS_FADException {
        // A null or empty entry leaves the table unchanged.
        String decs = (String) hashT.get("erc_dec2");
        if (decs != null && decs.length() != 0) {
            if (!VDS_Utils.isDec(decs)) {
                throw new VDS_FADException(-9);
            } else {
                decs = decToHex(decs);
                hashT.put("erc_hex", decs);
            }
        }
    }

    /**
     * Method that converts a string of decimals into its hexadecimal value,
     * 10 decimal digits at a time.
     * @param value the value to be converted
     * @return the value in hexadecimal format
     */
    private static String decToHex(String value) {

        long decNumber;
        String hexNumberString;
        // The value is split from the right into 10-digit blocks, and each full block is padded to
        // 8 hex chars. The leading remainder is not padded, so "00000000255" gives "0" +
        // "000000FF".
        int nb_bloc = value.length() / 10;
        int rest = value.length() % 10;
        int pos_start;
        int pos_end;
        String res = "";
        int i;

        for (i = 0; i < nb_bloc; i++) {
            pos_start = value.length() - 10 * (i + 1);
            pos_end = pos_start + 10;
            decNumber = Long.parseLong(value.substring(pos_start, pos_end));
            hexNumberString = longToHex(decNumber);

            while (hexNumberString.length() < 8) {
                hexNumberString = "0" + hexNumberString;
            }
            res = hexNumberString + res;
        }
        if (rest != 0) {
            decNumber = Long.parseLong(value.substring(0, rest));
            hexNumberString = longToHex(decNumber);
            res = hexNumberString + res;
        }

        return res;

    }

    /**
     * Method that converts a long value into its hexadecimal value
     * @param x the long to be converted
     * @return the <code>x</code> in hexadecimal format
     */
    private static String longToHex(long x) {

        char digits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
            'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
            'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z'};
        char[] buf = new char[64];
        int charPos = 64;
        int radix = 16;
        long mask = radix - 1;
        // The do-while emits "0" for zero. The unsigned shift turns a negative value into 16 hex
        // digits, and only the digits 0-F of the table are reachable.
        do {
            buf[--charPos] = digits[(int) (x & mask)];
            x >>>= 4;
        } while (x != 0);
        return new String(buf, charPos, (64 - charPos));
    }
}
