/*
 * Reads encrypted, MAC-protected byte tables from a text of "tag=hex" lines and rebuilds them into
 * caller-supplied arrays or into MzdMatrix objects. Every retrieve_ method first calls
 * retrieve_data_mac, which looks up the data and MAC hex strings for two tags, checks the
 * HMAC-SHA256 of the ciphertext against the stored MAC, and decrypts through WbcCrypto. The
 * plaintext then goes to a matching message_to_ method. For the byte tables, that method checks an
 * exact length and copies bytes in a fixed nested-loop order. For the two matrix retrievals, it
 * parses a header followed by 64-bit words. Results are reported as int status codes: 0 for
 * success, 2000–2008 for retrieval failures and 2100 for a plaintext of the wrong length.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.obfuscated.WbcCrypto;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class SerializationR {

    // returns the text that follows the "=" after the given tag, up to the next "\n"
    public static String get_value_for_tag(String data, String tag)
    {
        // The tag is found by plain substring search, so its first occurrence anywhere in data
        // wins, and the value starts after the first "=" at or after that point. Example: data
        // "k=ab\n" with tag "k" gives start 0, then 1, then 2, and end 4, so the result is "ab".
        String ret = null;
        int start = data.indexOf(tag,0);
        int end = -1;

        if (start >= 0)
        {
            start = data.indexOf("=", start);
        }
        // Each step is guarded so that a -1 from a failed search skips everything after it.
        // Without this guard, start++ would turn -1 into 0, and the newline search would run from
        // the beginning of the text.
        if (start >= 0)
        {
            start++; // move past the "="
        }
        if (start >= 0)
        {
            end = data.indexOf("\n", start);
        }
        // end > start rejects both a missing newline (end is -1) and an empty value. For example,
        // "k=\n" gives start 2 and end 2, so null is returned instead of an empty string.
        if (end > start)
        {
            ret = data.substring(start, end);
        }
        return ret;
    }


    // XOR mask for the serialized input s-boxes (placeholder values)
    private static final byte[] INPUT_SBOX_MASK = new byte[512];

    // XOR mask for the serialized inverse output s-boxes (placeholder values)
    private static final byte[] OUTPUT_SBOX_INV_MASK = new byte[512];

    //Error codes introduced by the Serialization class
    public static final int SERIAL_R_ERR_FILE_CONTENTS_NULL = 2000;
    public static final int SERIAL_R_ENCRYPTED_MESSAGE_HEX_NULL = 2001;
    public static final int SERIAL_R_MAC_HEX_NULL = 2002;
    public static final int SERIAL_R_ENCRYPTED_MESSAGE_BYT_NULL = 2003;
    public static final int SERIAL_R_MAC_BYT_NULL = 2004;
    public static final int SERIAL_R_ERR_ENCRYPTED_MESSAGE_INVALID_LENGTH = 2005;
    public static final int SERIAL_R_ERR_MAC_INVALID_LENGTH = 2006;
    public static final int SERIAL_R_ERR_INVALID_MAC = 2007;
    public static final int SERIAL_R_ERR_DECRYPT_MESSAGE = 2008;
    /**
     * This code comes from the message_to_ layout checks, while 2000–2008 come from
     * retrieve_data_mac. Callers of the retrieve_ wrappers can therefore tell which stage failed.
     */
    public static final int SERIAL_R_ERR_MSG_INVALID_LENGTH = 2100;

    /**
     * Runs a chain of steps, each guarded by status == 0. The first failing step sets its own
     * code, and every later step is skipped. The returned MacData is never null. Its data is
     * non-null only when status is 0, because decrypted_message is set only by the last step and a
     * null result there sets 2008.
     */
    public static MacData retrieve_data_mac(String filecontents,
            String data_tag, String mac_tag)
    {
        String data_hex = null;
        String mac_hex = null;
        byte[] data_byt = null;
        byte[] mac_byt = null;
        byte[] computed_mac = null;  
        byte[] decrypted_message = null;
        int status = 0;

        // Stopping here also keeps get_value_for_tag from being called with null data.
        if (filecontents == null) {
            status = SERIAL_R_ERR_FILE_CONTENTS_NULL;
        }

        if (status == 0) {
            // retrieve data in hex
            data_hex = get_value_for_tag(filecontents, data_tag);

            if (data_hex == null) {
                status = SERIAL_R_ENCRYPTED_MESSAGE_HEX_NULL;
            }
        }
        
        if (status == 0) {
            // retrieve mac in hex
            mac_hex = get_value_for_tag(filecontents, mac_tag);

            if (mac_hex == null) {
                status = SERIAL_R_MAC_HEX_NULL;
            }
        }

        if (status == 0) {
            // hex of data --> byte array
            data_byt = WbcCrypto.hexToBytes(data_hex);

            if (data_byt == null) {
                status = SERIAL_R_ENCRYPTED_MESSAGE_BYT_NULL;
            }
        }
        
        if (status == 0) {
            // hex of mac --> byte array
            mac_byt = WbcCrypto.hexToBytes(mac_hex);

            if (mac_byt == null) {
                status = SERIAL_R_MAC_BYT_NULL;
            }
        }
        
        if (status == 0) {
            // check length of data
            // The ciphertext must be a whole number of 16-byte blocks. For example, 512 plain
            // bytes need 32 blocks, and an empty value (0 bytes) passes this check.
            if (data_byt.length % 16 != 0) {
                status = SERIAL_R_ERR_ENCRYPTED_MESSAGE_INVALID_LENGTH;
            }
        }
        
        if (status == 0) {
            // check length of MAC
            if (mac_byt.length != 32) {
                status = SERIAL_R_ERR_MAC_INVALID_LENGTH;
            }
        }
        
        if (status == 0) {
            // compute mac of data
            computed_mac = WbcCrypto.hmacSha256(data_byt);
        }
        
        if (status == 0) {
            //check the MAC
            boolean equal = true;
            // The length test keeps the byte loop from indexing past the end of computed_mac. The
            // loop stops at the first byte that differs.
            if (mac_byt.length != computed_mac.length) {
                equal = false;
            } else {
                for (int i = 0; i < mac_byt.length; i++) {
                    if (mac_byt[i] != computed_mac[i]) {
                        equal = false;
                        break;
                    }
                }
            }

            if (!equal) {
                status = SERIAL_R_ERR_INVALID_MAC;
            }
        }
        
        if (status == 0) {
            // decrypt data
            decrypted_message = WbcCrypto.decrypt(data_byt);

            if (decrypted_message == null) {
                status = SERIAL_R_ERR_DECRYPT_MESSAGE;
            }
        }
                
        MacData ret = new MacData();
        if (decrypted_message == null) {
            ret.data = null;
        } else {
            // Copies into a fresh array, so the caller's data is a separate array from the one
            // decrypt returned.
            ret.data = new byte [decrypted_message.length];
            for (int i = 0; i < decrypted_message.length; i++) {
                ret.data[i] = decrypted_message[i];
            }
        }
        ret.status = status;
        return ret;
    }

    public static int message_to_typeIA_input_sbox(byte[] message, byte[][][][] typeIA_input_sbox)
    {
        int ret = 0;
        // The required length is 4*4*2*16 = 512, exactly the number of bytes the loops consume. On
        // any other length the output array is left unchanged. The caller must allocate at least
        // [4][4][2][16], and a null message throws.
        if (message.length != 512) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }

        if (ret == 0) {
            int r,c,s,j;
            int index = 0;
            int mask_index = 0;
            for (r = 0; r < 4; r++) {
                for (c = 0; c < 4; c++) {
                    for (s = 0; s < 2; s++) {
                        for (j = 0; j < 16; j++) {
                            // index and mask_index advance together, so plaintext byte k is XORed
                            // with mask byte k. Example: r=1, c=0, s=1, j=3 reads byte 1*128 +
                            // 0*32 + 1*16 + 3 = 147.
                            typeIA_input_sbox[r][c][s][j] 
                                              = (byte) (message[index++]^INPUT_SBOX_MASK[mask_index++]);
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIAs(byte[] message, byte[][][][] typeIAs)
    {
        int ret = 0;

        // 4*4*256*16 = 65536 bytes. Each run of 16 bytes fills one typeIAs[r][c][j]. Example:
        // [0][1][2][0] is read from offset 4096 + 2*16 = 4128.
        if (message.length != 65536) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
        
        if (ret == 0) {
            int r,c,j,s;
            int index = 0;
            for (r = 0; r < 4; r++) {
                for (c = 0; c < 4; c++) {
                    for (j = 0; j < 256; j++) {
                        for (s = 0; s < 16; s++) {
                            typeIAs[r][c][j][s] = message[index++];
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIV_IAs(byte[] message, byte[][][][][] typeIV_IAs)
    {
        int ret = 0;

        // 4*4*15*2*128 = 61440 bytes, with 3840 per c, 256 per j and 128 per s. Example:
        // [0][0][1][1][0] is read from offset 256 + 128 = 384.
        if (message.length != 61440) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
        
        if (ret == 0) {
            int r,c,j,s,t;
            int index = 0;
            for (r = 0; r < 4; r++) {
                for (c = 0; c < 4; c++) {
                    for (j = 0; j < 15; j++) {
                        for (s = 0; s < 2; s++) {
                            for (t = 0; t < 128; t++) {
                                typeIV_IAs[r][c][j][s][t] = message[index++];
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIIs(byte[] message, byte[][][][][] typeIIs)
    {
        int ret = 0;

        // 9*4*4*256*4 = 147456 bytes. The last index i varies fastest, so four consecutive bytes
        // fill one entry. Offsets step by 16384 per round, 4096 per box and 1024 per r.
        if (message.length != 147456) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
        
        if (ret == 0) {
            int round,box,r,c,i;
            int index = 0;
            for (round = 0; round < 9; round++) {
                for (box = 0; box < 4; box++) {
                    for (r = 0; r < 4; r++) {
                        for (c = 0; c < 256; c++) {
                            for (i = 0; i < 4; i++) {
                                typeIIs[round][box][r][c][i] = message[index++];
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIV_IIs(byte[] message, byte[][][][][][] typeIV_IIs)
    {
        int ret = 0;

        // 9*4*4*3*2*128 = 110592 bytes. Offsets step by 12288 per round, 3072 per box, 768 per r,
        // 256 per c and 128 per s.
        if (message.length != 110592) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
        
        if (ret == 0) {
            int round,box,r,c,s,t;
            int index = 0;
            for (round = 0; round < 9; round++) {
                for (box = 0; box < 4; box++) {
                    for (r = 0; r < 4; r++) {
                        for (c = 0; c < 3; c++) {
                            for (s = 0; s < 2; s++) {
                                for (t = 0; t < 128; t++) {
                                    typeIV_IIs[round][box][r][c][s][t] = message[index++];
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIIIs(byte[] message, byte[][][][][] typeIIIs)
    {
        int ret = 0;

        // Same size and byte order as message_to_typeIIs: 147456 bytes, with 16384 per round.
        if (message.length != 147456) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
        
        if (ret == 0) {
            int round,box,r,c,i;
            int index = 0;
            for (round = 0; round < 9; round++) {
                for (box = 0; box < 4; box++) {
                    for (r = 0; r < 4; r++) {
                        for (c = 0; c < 256; c++) {
                            for (i = 0; i < 4; i++) {
                                typeIIIs[round][box][r][c][i] = message[index++];
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIV_IIIs(byte[] message, byte[][][][][][] typeIV_IIIs)
    {
        int ret = 0;

        // Same size and byte order as message_to_typeIV_IIs: 110592 bytes, with 12288 per round.
        if (message.length != 110592) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
        
        if (ret == 0) {
            int round,box,r,c,s,t;
            int index = 0;
            for (round = 0; round < 9; round++) {
                for (box = 0; box < 4; box++) {
                    for (r = 0; r < 4; r++) {
                        for (c = 0; c < 3; c++) {
                            for (s = 0; s < 2; s++) {
                                for (t = 0; t < 128; t++) {
                                    typeIV_IIIs[round][box][r][c][s][t] = message[index++];
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIBs(byte[] message, byte[][][][] typeIBs)
    {
        int ret = 0;

        // Same size and byte order as message_to_typeIAs: 65536 bytes, with 16 per j.
        if (message.length != 65536) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
        
        if (ret == 0) {
            int r,c,j,s;
            int index = 0;
            for (r = 0; r < 4; r++) {
                for (c = 0; c < 4; c++) {
                    for (j = 0; j < 256; j++) {
                        for (s = 0; s < 16; s++) {
                            typeIBs[r][c][j][s] = message[index++];
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIV_IBs(byte[] message, byte[][][][][] typeIV_IBs)
    {
        int ret = 0;

        // Same size and byte order as message_to_typeIV_IAs: 61440 bytes, with 3840 per c.
        if (message.length != 61440) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
        
        if (ret == 0) {
            int r,c,j,s,t;
            int index = 0;
            for (r = 0; r < 4; r++) {
                for (c = 0; c < 4; c++) {
                    for (j = 0; j < 15; j++) {
                        for (s = 0; s < 2; s++) {
                            for (t = 0; t < 128; t++) {
                                typeIV_IBs[r][c][j][s][t] = message[index++];
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static int message_to_typeIB_output_sbox_inv(byte[] message, byte[][][][] typeIB_output_sbox_inv)
    {
        int ret = 0;
        // Same 512-byte layout as the input s-box decoder, but each byte is unmasked with
        // OUTPUT_SBOX_INV_MASK.
        if (message.length != 512) {
            ret = SERIAL_R_ERR_MSG_INVALID_LENGTH; 
        }
                
        if (ret == 0) {
            int r,c,s,j;
            int index = 0;
            int mask_index = 0;
            for (r = 0; r < 4; r++) {
                for (c = 0; c < 4; c++) {
                    for (s = 0; s < 2; s++) {
                        for (j = 0; j < 16; j++) {
                            typeIB_output_sbox_inv[r][c][s][j] 
                                    = (byte) (message[index++]^OUTPUT_SBOX_INV_MASK[mask_index++]);
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static long bytesToLong(byte b1, byte b2, byte b3, byte b4, 
            byte b5, byte b6, byte b7, byte b8)
    {
        // Little-endian: b1 is the least significant byte and b8 the most. Masking with 0xFFL
        // stops sign extension, since an unmasked byte -1 would add all ones. The shifted parts
        // never overlap, so += acts like OR, and a b8 of 0x80 or more gives a negative long.
        long ret = 0;
        ret += (b1&0xFFL);
        ret += ((b2&0xFFL)<<8);
        ret += ((b3&0xFFL)<<16);
        ret += ((b4&0xFFL)<<24);
        ret += ((b5&0xFFL)<<32);
        ret += ((b6&0xFFL)<<40);
        ret += ((b7&0xFFL)<<48);
        ret += ((b8&0xFFL)<<56);
        return ret;
    }
    
    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4)
    {
        // Little-endian as in bytesToLong. For example, bytes 0x10,0,0,0 give 16 and bytes
        // 0,0x01,0,0 give 256. A b4 of 0x80 or more gives a negative int.
        int ret = 0;
        ret += (b1&0xFF);
        ret += ((b2&0xFF)<<8);
        ret += ((b3&0xFF)<<16);
        ret += ((b4&0xFF)<<24);
        return ret;
    }
    
    public static short bytesToShort(byte b1, byte b2)
    {
        // The compound += narrows the int sum to short at each step. For example, 0x34,0x12 gives
        // 0x1234 = 4660, and a b2 of 0x80 or more gives a negative short.
        short ret = 0;
        ret += (b1&0xFF);
        ret += ((b2&0xFF)<<8);
        return ret;
    }
    
    public static MzdMatrix message_to_gf2matrix(byte[] message)
    {
        // Java evaluates arguments left to right, so the index++ calls inside one call read
        // consecutive bytes in order. The header takes 4*6 + 2 + 1 + 1 + 8 + 8 = 44 bytes,
        // followed by nr_rows*nr_cols 8-byte words. For example, a 2x3 matrix needs 44 + 48 = 92
        // bytes. There is no length check, so a shorter message throws
        // ArrayIndexOutOfBoundsException, and a null message throws NullPointerException.
        int index = 0;
        int nr_rows = bytesToInt(message[index++],message[index++],message[index++],message[index++]);
        int nr_cols = bytesToInt(message[index++],message[index++],message[index++],message[index++]);
        MzdMatrix ret = new MzdMatrix(nr_rows,nr_cols);
        ret.nrows = nr_rows;
        ret.ncols = nr_cols;
        ret.width = bytesToInt(message[index++],message[index++],message[index++],message[index++]); 
        ret.rowstride = bytesToInt(message[index++],message[index++],message[index++],message[index++]);
        ret.offset_vector = bytesToInt(message[index++],message[index++],message[index++],message[index++]);
        ret.row_offset = bytesToInt(message[index++],message[index++],message[index++],message[index++]);
        ret.offset = bytesToShort(message[index++],message[index++]);
        ret.flags = message[index++];
        ret.blockrows_log = message[index++];
        ret.high_bitmask = bytesToLong(message[index++],message[index++],message[index++],message[index++],
                message[index++],message[index++],message[index++],message[index++]);
        ret.low_bitmask = bytesToLong(message[index++],message[index++],message[index++],message[index++],
                message[index++],message[index++],message[index++],message[index++]);
        
        int r,c;
        // Depends on the rows array built by the MzdMatrix constructor covering at least nr_rows
        // by nr_cols entries. Each entry receives one little-endian 64-bit word.
        for (r = 0; r < nr_rows; r++) {
            for (c = 0; c < nr_cols; c++) {
                ret.rows[r][c] = bytesToLong(message[index++],message[index++],
                        message[index++],message[index++],message[index++],
                        message[index++],message[index++],message[index++]);
            }
        }
        return ret;
    }

    public static MatrixHolder retrieve_initial_encoding(String filecontents, String data_tag, String mac_tag)
    {
        // On any failure, matrix stays null and status carries the retrieval code. The plaintext
        // is not length-checked, so a message that passes the MAC but is too short throws during
        // parsing instead of returning a status.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        MatrixHolder ret = new MatrixHolder();

        if (macd.status == 0) {
            ret.matrix = message_to_gf2matrix(macd.data);
        }
        ret.status = macd.status;

        return ret;
    }

    public static int retrieve_typeIA_input_sbox(String filecontents,String data_tag, String mac_tag,
            byte[][][][] typeIA_input_sbox)
    {
        int ret = 0;

        // Retrieval codes 2000–2008 are returned unchanged. Otherwise the result of the layout
        // method is returned, either 0 or 2100. The array is written only when both stages
        // succeed.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIA_input_sbox(macd.data, typeIA_input_sbox);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static int retrieve_typeIAs(String filecontents,String data_tag, String mac_tag,
            byte[][][][] typeIAs)
    {
        int ret = 0;

        // Same two-stage flow as the input s-box wrapper. The array needs at least [4][4][256][16]
        // entries.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIAs(macd.data, typeIAs);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static int retrieve_typeIV_IAs(String filecontents,String data_tag, String mac_tag,
            byte[][][][][] typeIV_IAs)
    {
        int ret = 0;

        // Same two-stage flow. The array needs at least [4][4][15][2][128] entries.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIV_IAs(macd.data, typeIV_IAs);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static int retrieve_typeIIs(String filecontents,String data_tag, String mac_tag,
            byte[][][][][] typeIIs)
    {
        int ret = 0;

        // Same two-stage flow. The array needs at least [9][4][4][256][4] entries.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIIs(macd.data, typeIIs);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static int retrieve_typeIV_IIs(String filecontents,String data_tag, String mac_tag,
            byte[][][][][][] typeIV_IIs)
    {
        int ret = 0;

        // Same two-stage flow. The array needs at least [9][4][4][3][2][128] entries.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIV_IIs(macd.data, typeIV_IIs);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static int retrieve_typeIIIs(String filecontents,String data_tag, String mac_tag,
            byte[][][][][] typeIIIs)
    {
        int ret = 0;

        // Same two-stage flow as retrieve_typeIIs, with the same 147456-byte layout.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIIIs(macd.data, typeIIIs);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static int retrieve_typeIV_IIIs(String filecontents,String data_tag, String mac_tag,
            byte[][][][][][] typeIV_IIIs)
    {
        int ret = 0;

        // Same two-stage flow as retrieve_typeIV_IIs, with the same 110592-byte layout.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIV_IIIs(macd.data, typeIV_IIIs);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static int retrieve_typeIBs(String filecontents,String data_tag, String mac_tag,
            byte[][][][] typeIBs)
    {
        int ret = 0;

        // Same two-stage flow as retrieve_typeIAs, with the same 65536-byte layout.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIBs(macd.data, typeIBs);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static int retrieve_typeIV_IBs(String filecontents,String data_tag, String mac_tag,
            byte[][][][][] typeIV_IBs)
    {
        int ret = 0;

        // Same two-stage flow as retrieve_typeIV_IAs, with the same 61440-byte layout.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIV_IBs(macd.data, typeIV_IBs);
        } else {
            ret = macd.status;
        }

        return ret;
    }

    public static MatrixHolder retrieve_final_decoding(String filecontents, String data_tag, String mac_tag)
    {
        // Identical to retrieve_initial_encoding. Only the tags the caller passes choose which
        // matrix is read.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        MatrixHolder ret = new MatrixHolder();

        if (macd.status == 0) {
            ret.matrix = message_to_gf2matrix(macd.data);
        }
        ret.status = macd.status;

        return ret;
    }

    public static int retrieve_typeIB_output_sbox_inv(String filecontents, String data_tag, String mac_tag,
            byte[][][][] typeIB_output_sbox_inv)
    {
        int ret = 0;

        // Retrieval codes pass through unchanged. Otherwise the result of the masked 512-byte
        // decoder is returned.
        MacData macd = retrieve_data_mac(filecontents, data_tag, mac_tag);
        if (macd.status == 0) {
            ret = message_to_typeIB_output_sbox_inv(macd.data, typeIB_output_sbox_inv);
        } else {
            ret = macd.status;
        }

        return ret;
    }


}
