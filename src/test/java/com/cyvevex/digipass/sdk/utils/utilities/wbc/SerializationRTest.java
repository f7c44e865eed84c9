/*
 * Builds a table file in the text format that SerializationR reads and checks what it loads. Each
 * table is turned into bytes, AES-CBC encrypted, given an HMAC-SHA256 over the ciphertext, and
 * written as a "tag=HEX" line followed by a "tag_mac=HEX" line. The first test loads all twelve
 * tables into arrays from WbAesUtils and uses them in UtilitiesSDK.encrypt, whose AES-CTR output
 * must match the JCE. The second test damages one part of an entry at a time and checks the status
 * constant that results.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.cyvevex.digipass.sdk.obfuscated.WhiteBoxTables;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.WbAesUtils;

public class SerializationRTest {

	/**
	 * The 16-byte counter block is shared by the white-box encryption and the JCE reference
	 * cipher.
	 */
	private static final byte[] IV = UtilitiesSDK.hexaToBytes("00112233445566778899AABBCCDDEEFF");

	/** Flattens a nested byte array, last index fastest. */
	private static void flatten(Object array, ByteArrayOutputStream out) {
		// The recursion reaches each byte[] leaf in index order, so for a [2][3] array the bytes
		// of row 0 come before those of row 1.
		if (array instanceof byte[]) {
			out.write((byte[]) array, 0, ((byte[]) array).length);
		} else {
			for (int i = 0; i < Array.getLength(array); i++) {
				flatten(Array.get(array, i), out);
			}
		}
	}

	private static byte[] flatten(Object array) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		flatten(array, out);
		return out.toByteArray();
	}

	/**
	 * Writes the low bytes of value first; for example value 0x0102 with 2 bytes writes 02, then
	 * 01.
	 */
	private static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >>> (8 * i)));
		}
	}

	/** The 44-byte little-endian header and the row words that message_to_gf2matrix reads. */
	private static byte[] matrixMessage(MzdMatrix m) {
		// Six 4-byte fields, a 2-byte offset, two single bytes and two 8-byte masks add up to 24 +
		// 2 + 1 + 1 + 16 = 44 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int v : new int[] {m.nrows, m.ncols, m.width, m.rowstride, m.offset_vector, m.row_offset}) {
			le(out, v, 4);
		}
		le(out, m.offset, 2);
		out.write(m.flags);
		out.write(m.blockrows_log);
		le(out, m.high_bitmask, 8);
		le(out, m.low_bitmask, 8);
		// Row words follow row by row, each as 8 little-endian bytes.
		for (int r = 0; r < m.nrows; r++) {
			for (int c = 0; c < m.ncols; c++) {
				le(out, m.rows[r][c], 8);
			}
		}
		// CBC without padding needs a whole number of 16-byte blocks, so a 44-byte header with no
		// rows is padded to 48 bytes.
		while (out.size() % 16 != 0) {
			out.write(0);
		}
		return out.toByteArray();
	}

	/** A "tag=HEX" line of the message encrypted under the (zero placeholder) keys and its "tag_mac=HEX" line. */
	private static String entry(String tag, byte[] message) throws Exception {
		Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
		byte[] encrypted = cbc.doFinal(message);
		// The MAC is taken over the ciphertext, not over the plaintext, so changing one hex digit
		// of the data line breaks it.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(new byte[16], "HmacSHA256"));
		return tag + "=" + UtilitiesSDK.bytesToHexa(encrypted) + "\n" + tag + "_mac=" + UtilitiesSDK.bytesToHexa(mac.doFinal(encrypted)) + "\n";
	}

	@Test
	public void tablesLoadedFromFileEncryptLikeAes() throws Exception {
		WhiteBoxTables t = new WhiteBoxTables();
		// Each table is written under its own tag, and the retrieve calls below look each one up
		// by that tag and its "_mac" companion.
		String file = entry("initial_encoding", matrixMessage(t.getInitialEncoding()))
				+ entry("typeIA_input_sbox", flatten(t.getTypeIA_input_sbox()))
				+ entry("typeIAs", flatten(t.getTypeIAs()))
				+ entry("typeIV_IAs", flatten(t.getTypeIV_IAs()))
				+ entry("typeIIs", flatten(t.getTypeIIs()))
				+ entry("typeIV_IIs", flatten(t.getTypeIV_IIs()))
				+ entry("typeIIIs", flatten(t.getTypeIIIs()))
				+ entry("typeIV_IIIs", flatten(t.getTypeIV_IIIs()))
				+ entry("typeIBs", flatten(t.getTypeIBs()))
				+ entry("typeIV_IBs", flatten(t.getTypeIV_IBs()))
				+ entry("final_decoding", matrixMessage(t.getFinalDecoding()))
				+ entry("typeIB_output_sbox_inv", flatten(t.getTypeIB_output_sbox_inv()));

		// The two matrices come back inside holders that carry a status, while the other tables
		// are written into arrays passed in by the caller, and only a status is returned.
		MatrixHolder initial = SerializationR.retrieve_initial_encoding(file, "initial_encoding", "initial_encoding_mac");
		MatrixHolder last = SerializationR.retrieve_final_decoding(file, "final_decoding", "final_decoding_mac");
		assertEquals(0, initial.status);
		assertEquals(0, last.status);
		// The init_* methods allocate the arrays that the retrieve calls fill in, so they must
		// exist with the shape the loader expects.
		byte[][][][] inSbox = WbAesUtils.init_typeIA_input_sbox();
		byte[][][][] ia = WbAesUtils.init_typeIAs();
		byte[][][][][] ivIa = WbAesUtils.init_typeIV_IAs();
		byte[][][][][] ii = WbAesUtils.init_typeIIs();
		byte[][][][][][] ivIi = WbAesUtils.init_typeIV_IIs();
		byte[][][][][] iii = WbAesUtils.init_typeIIIs();
		byte[][][][][][] ivIii = WbAesUtils.init_typeIV_IIIs();
		byte[][][][] ib = WbAesUtils.init_typeIBs();
		byte[][][][][] ivIb = WbAesUtils.init_typeIV_IBs();
		byte[][][][] outSbox = WbAesUtils.init_typeIB_output_sbox_inv();
		assertEquals(0, SerializationR.retrieve_typeIA_input_sbox(file, "typeIA_input_sbox", "typeIA_input_sbox_mac", inSbox));
		assertEquals(0, SerializationR.retrieve_typeIAs(file, "typeIAs", "typeIAs_mac", ia));
		assertEquals(0, SerializationR.retrieve_typeIV_IAs(file, "typeIV_IAs", "typeIV_IAs_mac", ivIa));
		assertEquals(0, SerializationR.retrieve_typeIIs(file, "typeIIs", "typeIIs_mac", ii));
		assertEquals(0, SerializationR.retrieve_typeIV_IIs(file, "typeIV_IIs", "typeIV_IIs_mac", ivIi));
		assertEquals(0, SerializationR.retrieve_typeIIIs(file, "typeIIIs", "typeIIIs_mac", iii));
		assertEquals(0, SerializationR.retrieve_typeIV_IIIs(file, "typeIV_IIIs", "typeIV_IIIs_mac", ivIii));
		assertEquals(0, SerializationR.retrieve_typeIBs(file, "typeIBs", "typeIBs_mac", ib));
		assertEquals(0, SerializationR.retrieve_typeIV_IBs(file, "typeIV_IBs", "typeIV_IBs_mac", ivIb));
		assertEquals(0, SerializationR.retrieve_typeIB_output_sbox_inv(file, "typeIB_output_sbox_inv", "typeIB_output_sbox_inv_mac", outSbox));

		byte[] data = "white-box tables loaded from a file".getBytes("US-ASCII");
		// Mechanism 3 with mode 4 runs AES-CTR over the loaded tables; the 35-byte data ends in a
		// partial block.
		UtilitiesSDKCryptoResponse response = UtilitiesSDK.encrypt((byte) 3, (byte) 4, initial.matrix, inSbox, ia, ivIa, ii, ivIi,
				iii, ivIii, ib, ivIb, last.matrix, outSbox, IV, data);
		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		// The reference uses the same key as WBCSDKTest, which the built-in tables were checked
		// against there.
		ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(IV));
		assertEquals(0, response.getReturnCode());
		assertArrayEquals(ctr.doFinal(data), response.getOutputData());
	}

	@Test
	public void damagedEntriesGiveTheirStatus() throws Exception {
		// A valid entry for 512 bytes, whose encoding, MAC and sizes are all correct.
		String good = entry("m", new byte[512]);
		// A null file, a missing data tag and a missing MAC tag each give their own status, before
		// any hex is decoded.
		assertEquals(SerializationR.SERIAL_R_ERR_FILE_CONTENTS_NULL, SerializationR.retrieve_data_mac(null, "m", "m_mac").status);
		assertEquals(SerializationR.SERIAL_R_ENCRYPTED_MESSAGE_HEX_NULL, SerializationR.retrieve_data_mac(good, "x", "m_mac").status);
		assertEquals(SerializationR.SERIAL_R_MAC_HEX_NULL, SerializationR.retrieve_data_mac(good, "m", "x_mac").status);
		// Non-hex data gives ENCRYPTED_MESSAGE_BYT_NULL, and a single byte of data gives the
		// invalid-length status, since it is not a whole AES block.
		assertEquals(SerializationR.SERIAL_R_ENCRYPTED_MESSAGE_BYT_NULL, SerializationR.retrieve_data_mac("m=ZZ\nm_mac=00\n", "m", "m_mac").status);
		assertEquals(SerializationR.SERIAL_R_ERR_ENCRYPTED_MESSAGE_INVALID_LENGTH, SerializationR.retrieve_data_mac("m=00\nm_mac=00\n", "m", "m_mac").status);
		// Removing the first two hex digits of the MAC leaves 31 bytes instead of the 32 of
		// HMAC-SHA256.
		assertEquals(SerializationR.SERIAL_R_ERR_MAC_INVALID_LENGTH, SerializationR.retrieve_data_mac(good.replaceAll("m_mac=..", "m_mac="), "m", "m_mac").status);

		// one changed data byte breaks the MAC; the holder then carries the status and no matrix
		String tampered = good.replaceFirst("m=.", "m=" + (good.charAt(2) == '0' ? '1' : '0'));
		// The pattern first matches at the start of the data line, and the new first digit always
		// differs from the old one, so the ciphertext changes while the MAC stays the same.
		MatrixHolder holder = SerializationR.retrieve_initial_encoding(tampered, "m", "m_mac");
		assertEquals(SerializationR.SERIAL_R_ERR_INVALID_MAC, holder.status);
		assertNull(holder.matrix);
		assertEquals(SerializationR.SERIAL_R_ERR_INVALID_MAC, SerializationR.retrieve_typeIA_input_sbox(tampered, "m", "m_mac", WbAesUtils.init_typeIA_input_sbox()));

		// a valid entry of the wrong size
		assertEquals(SerializationR.SERIAL_R_ERR_MSG_INVALID_LENGTH, SerializationR.retrieve_typeIAs(good, "m", "m_mac", WbAesUtils.init_typeIAs()));
	}
}
