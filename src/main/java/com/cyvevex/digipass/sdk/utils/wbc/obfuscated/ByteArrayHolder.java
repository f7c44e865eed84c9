/*
 * Pairs a public byte array with a separately stored public int length.
 */
package com.cyvevex.digipass.sdk.utils.wbc.obfuscated;

public class ByteArrayHolder {
  public byte[] data;
  public int length;
}
