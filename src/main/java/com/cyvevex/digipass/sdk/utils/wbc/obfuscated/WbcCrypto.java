/*
 * Offers three helpers: hex decoding that checks every character first, HMAC-SHA256 over a byte
 * array under the class key, and AES-CBC decryption under the class key and IV through the
 * utilities SDK. hexToBytes validates the characters itself and leaves the nibble parsing to
 * WhiteBoxAes.decodeHex.
 */
package com.cyvevex.digipass.sdk.utils.wbc.obfuscated;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants;

public final class WbcCrypto {

  /**
   * Returns null if any character is not a hex digit, and an empty array for null or empty input.
   * Otherwise it returns length/2 bytes: "0aF3" gives {0x0A, 0xF3}, and an odd trailing character
   * is dropped.
   */
  public static byte[] hexToBytes(String s) {
    boolean valid = (s == null || s.length() == 0);

    if (!valid) {
      valid = true;
      for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f')) {
          continue;
        } else {
          valid = false;
          break;
        }
      }
    }

    if (valid) {
      if (s == null) {
        return new byte[0];
      }

      byte[] byteArray = new byte[s.length() / 2];
      WhiteBoxAes.decodeHex(s, byteArray, 0);
      return byteArray;
    } else {
      return null;
    }
  }

  // placeholder key material
  private static final byte[] hmacKey = new byte[16];

  /**
   * Computes a 32-byte HMAC-SHA256 over all of input, and a null input throws at input.length. The
   * finally block zeroes the bytes returned by the key parameter, whether or not the MAC succeeds.
   */
  public static byte[] hmacSha256(byte[] input) {
    Digest digest = new SHA256Digest();
    HMac hmac = new HMac(digest);
    KeyParameter secret = null;

    try {

      secret = new KeyParameter(hmacKey);
      hmac.init(secret);

      hmac.update(input, 0, input.length);

      byte[] hash = new byte[digest.getDigestSize()];
      hmac.doFinal(hash, 0);

      return hash;
    } finally {

      if (secret != null) {
        Arrays.fill(secret.getKey(), (byte) 0);
      }
    }
  }

  // placeholder key material
  private static final byte[] decryptKey = new byte[16];

  // placeholder key material
  private static final byte[] decryptIv = new byte[16];

  /**
   * Decrypts with AES-CBC under the class key and IV, and returns only the output data of
   * the response.
   */
  public static byte[] decrypt(byte[] inputData) {
    return UtilitiesSDK.decrypt(
            UtilitiesSDKConstants.CRYPT_MECHANISM_AES,
            UtilitiesSDKConstants.CRYPT_MODE_CBC,
            decryptKey,
            decryptIv,
            inputData)
        .getOutputData();
  }
}
