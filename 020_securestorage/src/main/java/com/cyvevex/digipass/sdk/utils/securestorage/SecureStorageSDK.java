package com.cyvevex.digipass.sdk.utils.securestorage;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * <p>This class allows to store keys (String objects) in a file. Each entry stored can be either
 * a String value or a byte[] value. This class will verify the integrity of its stored data by
 * computing a MAC (Message Authentication Code) and save it in the file.
 * <p>The “fingerprint” parameter can be left blank the first time a SecureStorageSDK object is
 * created but it has to be repeated for all further executions. Therefore, it is important that
 * this value is saved by the application in a safe and secure way. If you wanted to write more
 * entries in the same file, the same fingerprint and passNumber should be used.
 * <p>The SecureStorageSDK detects and uses the Hardware Keystore to enhance the Key
 * Protection Strength (only on Android 6.0 and above). This enhanced key protection can be verified
 * by checking the <b>SecureStorageSDK.isProtectedBySecureHardware</b> method.
 */
public class SecureStorageSDK {

    /**
     * Version of the SDK.
     */
    public static final String VERSION = "4.13.0";

    /**
     * Maximum length in characters of the file name.
     */
    public static final int FILENAME_MAX_LENGTH = 100;

    /**
     * Maximum length in characters of each entry key.
     */
    public static final int STORAGE_KEY_MAX_LENGTH = 100;

    // Separators between entries and between the fields of an entry:
    private static final String entrySeparator = UtilitiesSDK.decodeHiddenString("AF7E");
    private static final String fieldSeparator = UtilitiesSDK.decodeHiddenString("AF71");

    // Package name, used as the keystore alias:
    private static String packageName;

    // Key material blocks:
    private static final byte[] keyBlock0 = new byte[16];
    private static final byte[] keyBlock1 = new byte[16];
    private static final byte[] keyBlock2 = new byte[16];
    private static final byte[] keyBlock3 = new byte[16];
    private static final byte[] keyBlock4 = new byte[16];
    private static final byte[] keyBlock5 = new byte[16];
    private static final byte[] keyBlock6 = new byte[16];
    private static final byte[] keyBlock7 = new byte[16];
    private static final byte[] wrapKeySeed = new byte[16];
    private static final byte[] integrityKeySeed = new byte[16];

    // Encoded format and file name prefixes:
    private static final String formatPrefixA = UtilitiesSDK.decodeHiddenString("5DE67824");
    private static final String formatPrefixB = UtilitiesSDK.decodeHiddenString("5DE67827");
    private static final String formatPrefixC = UtilitiesSDK.decodeHiddenString("5DE67826");
    private static final String filePrefix = UtilitiesSDK.decodeHiddenString("3B921B4A");

    // Hardware backed key store:
    private static boolean supportsKeystore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    private static final String keystoreProvider = UtilitiesSDK.decodeHiddenString("2CB82C676B142867975AF6A413E372");
    private static final String macAlgorithm = UtilitiesSDK.decodeHiddenString("25BB297657350D1EC715");

    // Non-public members:
    private Map textEntries;
    private Map binaryEntries;
    private byte[] encryptionKey;
    private byte[] encryptionIv;
    private final String storageFileName;

    /**
     * Entry point for the SDK. This can be used to create a SecureStorageSDK object from an existing
     * file or create the file if it does not already exist.
     *
     * @param storageFileName File name (without extension) of the file to be created/opened.
     * @param fingerprint Fingerprint used to access the values stored in this file. This value can
     * be obtained by any of the factors used for authentication (e.g password).
     * @param passNumber Number of iterations used to generate the storage key from fingerprint (must
     * be greater than 0, higher values increase the number of hashing operations making the
     * file more resistant to brute-force attacks).
     * @param context Android Activity context.
     * @throws SecureStorageSDKException
     */
    public static SecureStorageSDK init(String storageFileName, String fingerprint,
            int passNumber, Context context) throws SecureStorageSDKException {

        return new SecureStorageSDK(storageFileName,fingerprint,passNumber,context);

    }

    private SecureStorageSDK(String storageFileName, String fingerprint,
            int passNumber, Context context) throws SecureStorageSDKException {

        try {

            // Check that the application context is valid:
            requireContext(context);
            // Check that the storage file name is valid:
            validateFileName(storageFileName);
            // Check that the pass number is greater or equal than 1:
            requirePositiveIterations(passNumber);

            // Save the package name:
            packageName = context.getPackageName();

            // Store the storage file name:
            this.storageFileName = storageFileName;

            // Instantiate the encryption key used for the values:
            encryptionKey = generateRandomBytes(32);
            encryptionIv = generateRandomBytes(16);

            // Verify if the file already exists:
            if (fileExists(storageFileName, context)) {

                // Start generating the storage key:
                byte[] storageKey;

                // Read the data from the file:
                String fileContent = readFile(storageFileName, context);

                // Determine which the format used in the file:
                String formatPrefix = fileContent.substring(0, 4);
                UtilitiesSDKCryptoResponse openResp;
                // The first format has no IV field and no HMAC. Everything after the 4-character
                // prefix is ciphertext, decrypted with a null IV.
                if (formatPrefix.equals(formatPrefixA)) {

                    // Derive the storage key:
                    byte[] key = deriveKeyFromParts(fingerprint, passNumber, keyBlock0, keyBlock1, keyBlock2, keyBlock3);

                    // Decrypt the file content:
                    openResp = UtilitiesSDK
                            .decrypt((byte) 3, (byte) 3, key, null, UtilitiesSDK
                                    .hexaToBytes(fileContent.substring(4)));

                    // Reset the key from memory as soon as it is no longer in use:
                    UtilitiesSDK.resetBytesArray(key);

                } else {

                    // For the other file formats, the file content ends with a 64-chars hex string
                    // with the SHA-256 HMAC of the preceding part. The integrity key changes by file format:
                    String computedHmac;
                    String foundHmac;

                    // Remove the last 64 characters with the SHA-256 HMAC:
                    byte[] textWithPrefixIv = UtilitiesSDK.hexaToBytes(fileContent.substring(0, fileContent.length() - 64));

                    // Key for the 2nd file format:
                    if (formatPrefix.equals(formatPrefixB)) {

                        // Derive the storage key:
                        byte[] key = deriveKeyFromParts(fingerprint, passNumber, keyBlock0, keyBlock1, keyBlock2, keyBlock3);

                        // The second format checks integrity with a 64-byte key made of four
                        // 16-byte blocks placed at offsets 0, 16, 32 and 48.
                        byte[] integrityKey = new byte[64];
                        System.arraycopy(keyBlock4, 0, integrityKey, 0, keyBlock4.length);
                        System.arraycopy(keyBlock5, 0, integrityKey, 16, keyBlock5.length);
                        System.arraycopy(keyBlock6, 0, integrityKey, 32, keyBlock6.length);
                        System.arraycopy(keyBlock7, 0, integrityKey, 48, keyBlock7.length);
                        storageKey = key;

                        // Compute the HMAC of the file content:
                        computedHmac = hmacHex(textWithPrefixIv, integrityKey);

                        // Reset keys from memory:
                        UtilitiesSDK.resetBytesArray(integrityKey);

                    } else {

                        // Files in the third format use no fixed key blocks: the storage key is
                        // derived from the fingerprint with a key unwrapped from wrapKeySeed, and
                        // the HMAC is checked with the separate integrity key from
                        // computeIntegrity. This unwrap must match the one in write, or files
                        // written there cannot be reopened.
                        byte[] integrityKey = decryptWithMasterKey(wrapKeySeed, "D60847E138D1A5D80E0EFC27208DE574C20754237EAFCF0F5D0D512BEC7FC3997B5AE0BCC7FBD1BCF5F1D1399FDA8CAC3901F2781095305CFC0B67CBC345F83C");
                        storageKey = deriveKey(fingerprint, passNumber, integrityKey);
                        computedHmac = computeIntegrity(textWithPrefixIv);
                        UtilitiesSDK.resetBytesArray(integrityKey);

                    }

                    // Obtain the last 64 characters with the SHA-256 HMAC:
                    foundHmac = fileContent.substring(fileContent.length() - 64, fileContent.length());

                    // Check if the two HMACs match:
                    if (!computedHmac.equals(foundHmac)) {
                        throw new SecureStorageSDKException(-4316);
                    }

                    // Obtain the first 32 chars that corresponds to the 16-bytes IV:
                    String iv = fileContent.substring(4, 36);

                    // Obtain the remaining characters that corresponds to the value of the file:
                    String value = fileContent.substring(36, fileContent.length() - 64);

                    // Decrypt the value:
                    openResp = UtilitiesSDK.decrypt((byte) 3, (byte) 3, storageKey,
                            UtilitiesSDK.hexaToBytes(iv), UtilitiesSDK.hexaToBytes(value));

                    // Reset the storage key from memory as soon as it is no longer in use:
                    UtilitiesSDK.resetBytesArray(storageKey);

                }

                // Check the return code:
                if (openResp.getReturnCode() != 0) {
                    // A nonzero return code, for example from a wrong fingerprint in the first
                    // format, which has no HMAC, becomes -4300.
                    throwReturnCode(openResp.getReturnCode());
                } else {
                    // The decrypted bytes are turned into a String with the platform default
                    // charset, matching getBytes() in write.
                    parseEntries(new String(openResp.getOutputData()));
                }

            } else {

                // Instantiate the maps used for the entries:
                textEntries = new HashMap();
                binaryEntries = new HashMap();

            }

            // If we have support for the keystore but no key exists:
            if (supportsKeystore && !hasKeyAlias()) {

                // For Android 6.0 and above, generate a key to use with the keystore:
                try {

                    KeyGenParameterSpec keySpec;
                    // The alias is the package name. PURPOSE_SIGN with HmacSHA256 makes it a MAC
                    // key, which hmacWithKeystoreKey uses.
                    KeyGenParameterSpec.Builder keyBuilder = new KeyGenParameterSpec.Builder(packageName,
                            KeyProperties.PURPOSE_SIGN);
                    keyBuilder.setKeySize(512);
                    // Requiring no user authentication keeps the key usable without a lock-screen
                    // prompt each time the store is opened.
                    keyBuilder.setUserAuthenticationRequired(false);
                    keySpec = keyBuilder.build();
                    KeyGenerator keyGenerator =
                            KeyGenerator.getInstance("HmacSHA256", keystoreProvider);
                    keyGenerator.init(keySpec);
                    keyGenerator.generateKey();

                } catch (Exception ex) {
                    throw new SecureStorageSDKException(-4300);
                }

                // Create the file:
                write(fingerprint, passNumber, context);

            }

        } catch (SecureStorageSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    private static byte[] generateRandomBytes(int size) throws SecureStorageSDKException {

        // Generate the random bytes:
        UtilitiesSDKCryptoResponse resp;
        resp = UtilitiesSDK.generateRandomByteArray(size);

        // Check the return code:
        if (resp.getReturnCode() != 0) {
            throwReturnCode(resp.getReturnCode());
        }

        // Return the generated bytes:
        return resp.getOutputData();

    }

    private static byte[] decryptWithMasterKey(byte[] seed, String argIv) throws SecureStorageSDKException {

        // Decrypt the specified data with the master key:
        byte[] iv = UtilitiesSDK.hexaToBytes(argIv);
        UtilitiesSDKCryptoResponse resp;
        resp = UtilitiesSDK.decryptAESCTRWithMasterKey(seed, iv);

        // Check the return code:
        if (resp.getReturnCode() != 0) {
            throwReturnCode(resp.getReturnCode());
        }

        // Return the decrypted key:
        return resp.getOutputData();

    }


    /**
     * Writes the entries to the file, encrypted with a key derived from the provided fingerprint.
     * @param fingerprint
     * @param passNumber
     * @param context
     * @throws SecureStorageSDKException
     */
    public void write(String fingerprint, int passNumber, Context context) throws SecureStorageSDKException {

        try {

            // Check that the application context is valid:
            requireContext(context);
            // Check that the pass number is greater or equal than 1:
            requirePositiveIterations(passNumber);

            // Get the encryption key for the values to be encrypted:
            byte[] key;

            // The storage key comes from the same unwrapped key and derivation as the third-format
            // branch of the constructor. Changing either side alone makes existing files
            // unreadable.
            byte[] wrapKey = decryptWithMasterKey(wrapKeySeed, "D60847E138D1A5D80E0EFC27208DE574C20754237EAFCF0F5D0D512BEC7FC3997B5AE0BCC7FBD1BCF5F1D1399FDA8CAC3901F2781095305CFC0B67CBC345F83C");
            key = deriveKey(fingerprint, passNumber, wrapKey);

            // Save the text entries:
            boolean firstEntry = true;
            StringBuilder data = new StringBuilder();
            String entryKey;
            byte[] entryValue;
            Iterator<Map.Entry<String, byte[]>> it = textEntries.entrySet().iterator();
            while (it.hasNext()) {

                // Get the current entry:
                Map.Entry<String, byte[]> entry = it.next();

                // Extract the value:
                entryKey = entry.getKey();
                entryValue = entry.getValue();

                // Decrypt the value:
                entryValue = decryptValue(entryValue);

                // Serialized form: entries are joined by entrySeparator and each entry is key,
                // fieldSeparator, value, fieldSeparator, type. Type 0 marks a text value stored as
                // is; type 1 marks a binary value stored as hex.
                if (!firstEntry) {
                    data.append(entrySeparator);
                } else {
                    firstEntry = false;
                }
                data.append(entryKey).append(fieldSeparator);
                // Text values are written raw. putString rejects values containing either
                // separator, because such a value would split into extra fields when read back.
                data.append(new String(entryValue)).append(fieldSeparator);
                data.append(0);

            }

            // Save the byte[] entries:
            it = binaryEntries.entrySet().iterator();
            while (it.hasNext()) {

                // Get the current entry:
                Map.Entry<String, byte[]> entry = it.next();

                // Extract the value:
                entryKey = entry.getKey();
                entryValue = entry.getValue();

                // Decrypt the value:
                entryValue = decryptValue(entryValue);

                if (!firstEntry) {
                    data.append(entrySeparator);
                } else {
                    firstEntry = false;
                }
                data.append(entryKey).append(fieldSeparator);
                // Binary values are hex encoded, so they can never contain a separator.
                data.append(UtilitiesSDK.bytesToHexa(entryValue)).append(fieldSeparator);
                data.append(1);

            }

            // The values are encrypted and an integrity layer is added by computing the HMAC
            // of the saved content:

            // Generate a random IV:
            byte[] strIv = generateRandomBytes(16);

            // Build-up the new file format:
            UtilitiesSDKCryptoResponse saveResp;

            // Encrypt the data:
            saveResp = UtilitiesSDK.encrypt((byte) 3, (byte) 3, key,
                    strIv, data.toString().getBytes());

            // Check the return code:
            if (saveResp.getReturnCode() != 0) {
                throwReturnCode(saveResp.getReturnCode());
            } else {

                // Build-up the new file content (format prefix, IV and encrypted data):
                String formattedData = formatPrefixC + UtilitiesSDK.bytesToHexa(strIv) + UtilitiesSDK.bytesToHexa(saveResp.getOutputData());

                // Compute the hex string representation of the HMAC of the first part of the file:
                data = new StringBuilder(formattedData);
                // The HMAC is appended as 64 hex characters, because the reader takes exactly the
                // last 64 characters.
                data.append(computeIntegrity(UtilitiesSDK.hexaToBytes(formattedData)));

                // Save the data to a file:
                writeFile(context, data.toString());

            }

            // Reset keys from memory:
            UtilitiesSDK.resetBytesArray(key);
            UtilitiesSDK.resetBytesArray(wrapKey);

        } catch (SecureStorageSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    /**
     * Insert information in the storage through a String.
     *
     * @param entryKey File entry key.
     * @param entryValue File entry string value (Must not contain the entry or field separators).
     *
     * @throws SecureStorageSDKException
     */
    public void putString(String entryKey, String entryValue) throws SecureStorageSDKException {

        try {

            // Validate the specified key:
            validateKey(entryKey);

            // Validate the actual data:
            if (entryValue == null) {
                throw new SecureStorageSDKException(-4312);
            }

            // Check that the specified string does not contain any separator:
            if (entryValue.contains(entrySeparator) || entryValue.contains(fieldSeparator)) {
                throw new SecureStorageSDKException(-4314);
            }

            // If a binary entry exists with the same key, remove it:
            if (binaryEntries.containsKey(entryKey)) {
                binaryEntries.remove(entryKey);
            }

            // Encrypt and save the specified text value:
            byte[] encryptedValue = encryptValue(entryValue.getBytes());
            textEntries.put(entryKey, encryptedValue);

        } catch (SecureStorageSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    /**
     * Insert information in the storage through a byte array.
     *
     * @param entryKey File entry key.
     * @param entryValue File entry byte-array value.
     *
     * @throws SecureStorageSDKException
     */
    public void putBytes(String entryKey, byte[] entryValue) throws SecureStorageSDKException {

        try {

            // Validate the specified key:
            validateKey(entryKey);

            // Validate the actual data:
            if (entryValue == null) {
                throw new SecureStorageSDKException(-4312);
            }

            // If a text entry exists with the same key, remove it:
            if (textEntries.containsKey(entryKey)) {
                textEntries.remove(entryKey);
            }

            // Encrypt and save the specified byte array:
            byte[] encryptedValue = encryptValue(entryValue);
            binaryEntries.put(entryKey, encryptedValue);

        } catch (SecureStorageSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    /**
     * Remove information from the storage.
     *
     * @param entryKey File entry key.
     *
     * @throws SecureStorageSDKException
     */
    public void remove(String entryKey) throws SecureStorageSDKException {

        try {

            // Validate the specified key:
            validateKey(entryKey);

            // Find the entry in our list(s) if it exists, otherwise, throw an error:
            if (textEntries.containsKey(entryKey)) {
                textEntries.remove(entryKey);
            } else if (binaryEntries.containsKey(entryKey)) {
                binaryEntries.remove(entryKey);
            } else {
                throw new SecureStorageSDKException(-4311);
            }

        } catch (SecureStorageSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    /**
     * Retrieve information from the storage.
     *
     * @param entryKey Key to be used to retrieve the stored data.
     * @return String The decrypted string related to the stored key.
     * @throws SecureStorageSDKException
     */
    public String getString(String entryKey) throws SecureStorageSDKException {

        try {

            // Validate the specified key:
            validateKey(entryKey);

            // Check if this is a text value:
            if (binaryEntries.containsKey(entryKey)) {
                throw new SecureStorageSDKException(-4315);
            }

            // Extract the value for the specified key:
            byte[] retVal;
            if (textEntries.containsKey(entryKey)) {
                byte[] value = (byte[]) textEntries.get(entryKey);
                // Decrypt the value:
                value = decryptValue(value);
                retVal = value;
            } else {
                throw new SecureStorageSDKException(-4311);
            }

            return new String(retVal);

        } catch (SecureStorageSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    /**
     * Retrieve information from the storage.
     *
     * @param entryKey Key to be used to retrieve the stored data.
     * @return byte[] The decrypted byte-array related to the stored key.
     * @throws SecureStorageSDKException
     */
    public byte[] getBytes(String entryKey) throws SecureStorageSDKException {

        try {

            // Validate the specified key:
            validateKey(entryKey);

            // Check if this is a binary value:
            if (textEntries.containsKey(entryKey)) {
                throw new SecureStorageSDKException(-4315);
            }

            // Extract the value for the specified key:
            byte[] retVal;
            if (binaryEntries.containsKey(entryKey)) {
                byte[] value = (byte[]) binaryEntries.get(entryKey);
                // Decrypt the value:
                value = decryptValue(value);
                retVal = value;
            } else {
                throw new SecureStorageSDKException(-4311);
            }

            return retVal;

        } catch (SecureStorageSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    /**
     * Retrieve information all the information stored in the file.
     *
     * @return Map The decrypted data related to the stored keys.
     */
    public Map getAll() throws SecureStorageSDKException {

        // Text values come back as String and binary values as byte[]. Callers must check the
        // value type.
        try {

            // Create a HashMap containing all the text values from the storage:
            Map map = new HashMap();
            Iterator<Map.Entry<String, byte[]>> it = textEntries.entrySet().iterator();
            while(it.hasNext()) {
                // Get the current entry:
                Map.Entry<String, byte[]> entry = it.next();
                map.put(entry.getKey(), new String(decryptValue(entry.getValue())));
            }

            // Add all the byte arrays from the storage:
            it = binaryEntries.entrySet().iterator();
            while(it.hasNext()) {
                // Get the current entry:
                Map.Entry<String, byte[]> entry = it.next();
                map.put(entry.getKey(), decryptValue(entry.getValue()));
            }

            return map;

        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    /**
     * Deletes the specified storage file(Android only).
     *
     * @param storageFileName File name (without extension) of the storage file to delete.
     * @param context Android Activity context.
     * @throws SecureStorageSDKException
     */
    public static void delete(String storageFileName, Context context) throws SecureStorageSDKException {

        try {

            // Validate the specified file name:
            validateFileName(storageFileName);

            // Check that the application context is valid:
            requireContext(context);

            // Verify if the file exists:
            boolean fileFound = false;
            // The name is checked against the app's file list before deleting, so a missing file
            // gives -4304.
            String toFind = toInternalFileName(storageFileName);
            String[] fileList = context.fileList();
            for (String s : fileList) {
                if (s.equals(toFind)) {
                    fileFound = true;
                    break;
                }
            }
            if (!fileFound) {
                throw new SecureStorageSDKException(-4304);
            }

            // Delete the file:
            context.deleteFile(toInternalFileName(storageFileName));

        } catch (SecureStorageSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300, ex);
        }

    }

    /**
     * Returns “true” if the stored data is protected by the Secure Hardware. Only for Android 6.0
     * and above.
     *
     * @return Returns “true” if the key used by the SecureStorageSDK uses the Secure Hardware.
     */
    public static boolean isProtectedBySecureHardware() {

        if (supportsKeystore) {
            try {
                KeyStore keyStore = KeyStore.getInstance(keystoreProvider);
                keyStore.load(null);
                // Returns false when no key has been generated yet, for example before any
                // instance was created in this process.
                if (!keyStore.containsAlias(packageName)) {
                    return false;
                }
                SecretKey key = (SecretKey) keyStore.getKey(packageName, null);
                SecretKeyFactory factory;
                factory = SecretKeyFactory.getInstance(key.getAlgorithm(), keystoreProvider);
                KeyInfo secretKeyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
                return secretKeyInfo.isInsideSecureHardware();
            } catch (Exception ex) {
                return false;
            }
        }

        return false;

    }

    /**
     * Returns “true” if the file used by the SecureStorageSDK contains the specified key
     *
     * @param entryKey File entry key.
     * @return Returns “true” if the file contains the specified entry key, “false” otherwise.
     * @throws SecureStorageSDKException
     */
    public boolean contains(String entryKey) throws SecureStorageSDKException {
        try {
            validateKey(entryKey);
            return (textEntries.containsKey(entryKey) || binaryEntries.containsKey(entryKey));
        } catch (SecureStorageSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Removes all elements from the SecureStorageSDK.
     *
     * @throws SecureStorageSDKException
     */
    public void clear() throws SecureStorageSDKException {
        // Only memory is cleared. The file keeps its entries until write is called.
        try {
            textEntries.clear();
            binaryEntries.clear();
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * @return Returns the number of elements contained inside the SecureStorageSDK.
     * @throws SecureStorageSDKException
     */
    public int size() throws SecureStorageSDKException {
        try {
            return (textEntries.size() + binaryEntries.size());
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    // Checks that the context is valid:
    private static void requireContext(Context context) throws SecureStorageSDKException {
        if (context == null) {
            throw new SecureStorageSDKException(-4306);
        }
    }

    // Checks that the pass number is greater than 0:
    private static void requirePositiveIterations(int passNumber) throws SecureStorageSDKException {
        if (passNumber <= 0) {
            throw new SecureStorageSDKException(-4307);
        }
    }

    // Checks that the file name is valid:
    private static void validateFileName(String storageFileName) throws SecureStorageSDKException {

        // Check that the name is not null:
        if (storageFileName == null) {
            throw new SecureStorageSDKException(-4301);
        }

        // The name may only contain alphanumeric characters, dashes, underscores and dots:
        if (!UtilitiesSDK.isAlphanumeric(storageFileName.replace('-', 'x').replace('_', 'x').replace('.', 'x'))) {
            throw new SecureStorageSDKException(-4303);
        }

        // Make sure the provided name has a valid length:
        if (storageFileName.length() == 0 || storageFileName.length() > FILENAME_MAX_LENGTH) {
            throw new SecureStorageSDKException(-4302);
        }

    }

    // Checks that the specified key is valid:
    private static void validateKey(String key) throws SecureStorageSDKException {

        // Check that the key is not null:
        if (key == null) {
            throw new SecureStorageSDKException(-4308);
        }

        // Make sure the provided key has a valid length:
        if (key.length() > STORAGE_KEY_MAX_LENGTH || key.length() == 0) {
            throw new SecureStorageSDKException(-4309);
        }

        // The key cannot contain blank spaces or special characters:
        if (!UtilitiesSDK.isAlphanumeric(key)) {
            throw new SecureStorageSDKException(-4310);
        }

    }

    private byte[] encryptValue(byte[] value) throws SecureStorageSDKException {

        // Encrypt the value with the in-memory key:
        UtilitiesSDKCryptoResponse encResp = UtilitiesSDK.encrypt((byte) 3, (byte) 4, encryptionKey, encryptionIv, value);

        // Check if the return code is fine:
        if (encResp.getReturnCode() != 0) {
            throwReturnCode(encResp.getReturnCode());
            // Not reached, because throwReturnCode always throws. It is there only to satisfy the
            // compiler.
            return null;
        } else {
            value = encResp.getOutputData();
        }

        return value;

    }

    private byte[] decryptValue(byte[] value) throws SecureStorageSDKException {

        // Decrypt the value with the in-memory key:
        UtilitiesSDKCryptoResponse decResp = UtilitiesSDK.decrypt((byte) 3, (byte) 4, encryptionKey, encryptionIv, value);

        // Check if the return code is fine:
        if (decResp.getReturnCode() != 0) {
            // Set the exception:
            throwReturnCode(decResp.getReturnCode());
            return null;
        } else {
            value = decResp.getOutputData();
        }

        return value;

    }

    private String computeIntegrity(byte[] text) throws SecureStorageSDKException {

        // Obtain the SHA-256 HMAC of the current text:
        byte[] integrityKey = decryptWithMasterKey(integrityKeySeed, "8FEA62E73F5543468179F4D552BBF506E7949D53D3051E2CEDBF2E711CC694277C9064C2AE4042681D19B7531715C87A1029F1C9AD8DD8EBB2E3F110DD9683D5");
        String hexHmac = hmacHex(text, integrityKey);
        UtilitiesSDK.resetBytesArray(integrityKey);
        return hexHmac;

    }

    private static String hmacHex(byte[] text, byte[] key) throws SecureStorageSDKException {

        // Obtain the SHA256-HMAC of the specified bytes with the specified key:
        UtilitiesSDKCryptoResponse digestResp = UtilitiesSDK.hmac((byte) 3, text, key);

        // Check the return code:
        if (digestResp.getReturnCode() != 0) {
            throwReturnCode(digestResp.getReturnCode());
            return null;
        }

        // Return the hex string representation of the HMAC:
        return UtilitiesSDK.bytesToHexa(digestResp.getOutputData());

    }

    // Verifies if the current file exists:
    private static boolean fileExists(String fileName, Context context) throws Exception {

        String fullPath;

        // Verify if the file exists:
        boolean fileFound = false;
        String toFind = toInternalFileName(fileName);
        String[] fileList = context.fileList();
        for (String s : fileList) {
            if (s.equals(toFind)) {
                fullPath = context.getFilesDir().getAbsolutePath() + "/" + toFind;
                File file = new File(fullPath);
                // A file shorter than the format prefix counts as absent, so the constructor
                // starts a new empty store and then overwrites that file.
                if (file.exists() && file.length() >= formatPrefixA.length()) {
                    fileFound = true;
                    break;
                }
            }
        }

        return fileFound;

    }

    private static byte[] deriveKeyFromParts(String fingerprint, int iterations, byte[] p0, byte[] p1, byte[] p2, byte[] p3) throws Exception {

        byte[] keyBytes = new byte[64];
        System.arraycopy(p0, 0, keyBytes, 0, p0.length);
        System.arraycopy(p1, 0, keyBytes, 16, p1.length);
        System.arraycopy(p2, 0, keyBytes, 32, p2.length);
        System.arraycopy(p3, 0, keyBytes, 48, p3.length);
        return deriveKey(fingerprint, iterations, keyBytes);

    }

    // Derives a key from the fingerprint and the specified salt:
    private static byte[] deriveKey(String fingerprint, int iterations, byte[] key) throws Exception {

        // Use an empty array when no fingerprint is given:
        byte[] pwd;
        // A null fingerprint derives with an empty password. It therefore gives the same key as an
        // empty fingerprint.
        if (fingerprint == null) {
            pwd = new byte[0];
        } else {
            pwd = fingerprint.getBytes();
        }

        // Derive a key of length 32 bytes from the specified parameters:
        UtilitiesSDKCryptoResponse derResp = UtilitiesSDK.deriveKey((byte) 3, pwd, key, iterations, 32);

        // Reset the fingerprint from the memory as soon as possible and check the response from the SDK:
        UtilitiesSDK.resetBytesArray(pwd);
        if (derResp.getReturnCode() == 0) {
            key = derResp.getOutputData();
        } else {
            throwReturnCode(derResp.getReturnCode());
            return null;
        }

        // If the Android Keystore is used and the key is available, compute and return the HMAC of the derived key:
        if (supportsKeystore && hasKeyAlias()) {
            key = hmacWithKeystoreKey(key);
        }

        return key;

    }

    // Parses the specified data into text and binary entries:
    private void parseEntries(String data) throws SecureStorageSDKException {

        try {

            // Instantiate the maps used for the entries:
            textEntries = new HashMap();
            binaryEntries = new HashMap();

            // If the stored data is empty return now:
            String[] result = data.split(entrySeparator);
            // An empty payload splits into a single empty string. This is a store with no entries,
            // not a format error.
            if (result.length == 1 && result[0].length() == 0) {
                return;
            }

            // Fill the maps with the entries contained in the file:
            String[] tagValue;
            byte[] encVal;
            byte[] raw;

            for (String aResult : result) {
                tagValue = aResult.split(fieldSeparator);
                // There must be at least one entry key and one entry value fields:
                if (tagValue.length < 2) {
                    throw new SecureStorageSDKException(-4305);
                }

                // Extract the key and value from the entry:
                String entryKey = tagValue[0];
                String entryValue = tagValue[1];

                // The third field tells if it is a text value or a binary value:
                byte type = Byte.parseByte(tagValue[2]);
                // Any type other than 0 is treated as binary and hex decoded.
                if (type == 0) {
                    // Parsed values are re-encrypted with the in-memory key to keep the same rule
                    // as putString and putBytes.
                    encVal = encryptValue(entryValue.getBytes());
                    textEntries.put(entryKey, encVal);
                } else {
                    raw = UtilitiesSDK.hexaToBytes(entryValue);
                    encVal = encryptValue(raw);
                    binaryEntries.put(entryKey, encVal);
                }

            }

        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4305);
        }

    }

    // Writes the specified String data to the storage file:
    private void writeFile(Context context, String data) throws Exception {

        FileOutputStream fos = null;

        try {

            // Open the internal storage file:
            fos = context.openFileOutput(toInternalFileName(storageFileName), Context.MODE_PRIVATE);
            fos.write(data.getBytes());

        } finally {

            // Flush, sync and close the file:
            if (fos != null) {
                fos.flush();
                // sync forces the data to storage before close, so a completed write survives a
                // crash.
                fos.getFD().sync();
                fos.close();
            }

        }

    }

    // Reads the content of the storage file:
    private static String readFile(String fileName, Context context) throws SecureStorageSDKException, Exception {

        FileInputStream fis = null;
        try {

            // Open the storage file:
            fis = context.openFileInput(toInternalFileName(fileName));

            // Start reading from this file:
            ByteArrayOutputStream fileOutput = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                fileOutput.write(buffer, 0, length);
            }

            // Read the data from the file:
            return new String(fileOutput.toByteArray());

        } catch (Exception ex) {
            // Any read failure, including a missing file, is reported as a format error (-4305).
            throw new SecureStorageSDKException(-4305, ex);
        } finally {

            // Close the file if possible:
            if (fis != null) {
                fis.close();
            }

        }

    }

    // Throws the SDK exception for the specified return code:
    private static void throwReturnCode(int retCode) throws SecureStorageSDKException {
        // Every crypto failure becomes -4300, with the underlying return code kept in the message
        // of the cause.
        Throwable ex = new Throwable(UtilitiesSDK.decodeHiddenString("24B83C7076132D40D270E19B5CF46574CCDE3167") + retCode);
        throw new SecureStorageSDKException(-4300, ex);
    }

    // Returns the file name used for the file:
    private static String toInternalFileName(String fileName) {
        // The stored file name is filePrefix followed by the caller's name, so delete and
        // fileExists must use this same mapping.
        return filePrefix + fileName;
    }

    private static boolean hasKeyAlias() {
        try {
            KeyStore keyStore = KeyStore.getInstance(keystoreProvider);
            keyStore.load(null);
            return keyStore.containsAlias(packageName);
        } catch (Exception e) {
            return false;
        }
    }

    // Computes the MAC of the specified bytes with the keystore key:
    private static byte[] hmacWithKeystoreKey(byte[] bytes) throws SecureStorageSDKException {

        byte[] keyBytes = new byte[0];

        try {

            KeyStore keyStore = KeyStore.getInstance(keystoreProvider);
            keyStore.load(null);

            // Without the alias, an empty array is returned rather than a key.
            if (keyStore.containsAlias(packageName)) {
                SecretKey secretKey = (SecretKey) keyStore.getKey(packageName, null);
                Mac mac;
                mac = Mac.getInstance(macAlgorithm);
                mac.init(secretKey);
                keyBytes = mac.doFinal(bytes);
            }

        } catch (Exception ex) {
            throw new SecureStorageSDKException(-4300);
        } finally {

            // Reset specified parameters from memory:
            UtilitiesSDK.resetBytesArray(bytes);

        }

        return keyBytes;

    }

}
