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
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * This class represents a key-value store and provides an easy way to store them in a password-encrypted file.
 */
public class SecureStorageSDK {

    /**
     * SDK version.
     */
    public static final String VERSION = "4.16.1";

	/**
	 * Maximum length of the storage file name (in characters).
	 */
	public static final int FILENAME_MAX_LENGTH = 100;

    /**
     * Maximum length of a storage key (in characters).
     */
    public static final int STORAGE_KEY_MAX_LENGTH = 100;

	private static final String entrySeparator = UtilitiesSDK.decodeHiddenString("AF7E");

	private static final String fieldSeparator = UtilitiesSDK.decodeHiddenString("AF71");

	private static final byte[] keyPartOne = new byte[16];

	private static final byte[] keyPartTwo = new byte[16];

	private static final byte[] keyPartThree = new byte[16];

	private static final byte[] keyPartFour = new byte[16];

	private static final byte[] keyPartFive = new byte[16];

	private static final byte[] keyPartSix = new byte[16];

	private static final byte[] keyPartSeven = new byte[16];

	private static final byte[] keyPartEight = new byte[16];

	private static final byte[] wrappedMasterKey = new byte[16];

	private static final byte[] hmacKey = new byte[16];

	private static final String headerTagOne   = UtilitiesSDK.decodeHiddenString("5DE67824");

    private static final String headerTagTwo   = UtilitiesSDK.decodeHiddenString("5DE67827");

	private static final String headerTagThree = UtilitiesSDK.decodeHiddenString("5DE67826");

	private static final String encodedFilePrefix = UtilitiesSDK.decodeHiddenString("5DE67821");

	private static final String filePrefix = encodedFilePrefix;

	private static final String fileNamePrefix = UtilitiesSDK.decodeHiddenString("3B921B4A");

	private Map stringEntries;

    private Map byteEntries;

	private byte[] storageKey;

	private byte[] storageIv;

	private static String packageName;

    /**
     * KeyGenParameterSpec and Keystore HMAC keys need API 23. Below that every hardware path
     * returns false.
     */
    private static boolean hardwareKeystoreSupported =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	private final String storageName;

    private static final String keystoreProvider = UtilitiesSDK.decodeHiddenString("2CB82C676B142867975AF6A413E372");

    private static final String macAlgorithm = UtilitiesSDK.decodeHiddenString("25BB297657350D1EC715");

	/**
	 * Initializes the SDK and loads the specified file.
	 * If it does not exist, an empty storage is initialized.
	 * <p>This method is CPU intensive when loading a file.</p>
	 * @param fileName Name of the storage file to create or load. Must be alphanumeric (hyphens, underscores and points are accepted) and its length must not exceed {@link SecureStorageSDK#FILENAME_MAX_LENGTH FILENAME_MAX_LENGTH} characters.
	 * @param fingerprint A string representing the password of this storage file. It can be empty or <code>null</code>.
	 * @param iterationNumber A positive integer used for the PBKDF2 algorithm. Recommended minimal value : 3000.
	 * @param context A valid Android application context. This method will throw an exception if this parameter is <code>null</code>.
	 * @return A new instance, loaded from the specified file if it already exists.
	 * @throws SecureStorageSDKException In case of error during initialization.
	 */
	public static SecureStorageSDK init(String fileName, String fingerprint, int iterationNumber, Context context) throws SecureStorageSDKException {
		return new SecureStorageSDK(fileName, fingerprint, iterationNumber, context);
	}

	/**
	 * appData is the fingerprint given to init and serves as the PBKDF2 password.
	 */
	private SecureStorageSDK(String storageName, String appData, int iterationNumber, Context context) throws SecureStorageSDKException {
		try {
			requireContext(context);
			validateFileName(storageName);
			validateIterations(iterationNumber);

            // packageName is static, so each init overwrites it for every instance. It is the
            // alias of the tag-three Keystore key.
            packageName = context.getPackageName();
			this.storageName = storageName;

			// Entries are held in memory encrypted under a random key and IV made per instance.
			// Only this instance can read its maps, and nothing persists until write.
			storageKey = generateRandomBytes(32);
			storageIv = generateRandomBytes(16);

			if (fileExists(storageName, context)) {
				String fileContent = readFile(storageName, context);
				String headerTag = fileContent.substring(0, 4);

				UtilitiesSDKCryptoResponse response = null;
				// Tag-one files carry no IV and no MAC. The whole remainder is ciphertext
				// decrypted with a null IV.
				if (headerTag.equals(headerTagOne)) {
					byte[] keyToDecrypt = deriveKeyMaterial(appData, iterationNumber, keyPartOne, keyPartTwo, keyPartThree, keyPartFour);
					response = UtilitiesSDK.decrypt((byte) 3, (byte) 3, keyToDecrypt, null, UtilitiesSDK.hexaToBytes(fileContent.substring(4)));
					UtilitiesSDK.resetBytesArray(keyToDecrypt);
				} else {
					// Everything except the trailing 64 hex characters is MAC input: header tag,
					// IV and ciphertext together. In a 200-character file, characters 0–135 are
					// verified against characters 136–199.
					byte[] headerAndContent = UtilitiesSDK.hexaToBytes(fileContent.substring(0, fileContent.length() - 64));
					byte[] keyToVerifyAndDecrypt = null;
					String contentMac = null;
					// Tag-two files use parts one to four for the content key and parts five to
					// eight, concatenated to 64 bytes, as the MAC key.
					if (headerTag.equals(headerTagTwo)) {
						keyToVerifyAndDecrypt = deriveKeyMaterial(appData, iterationNumber, keyPartOne, keyPartTwo, keyPartThree, keyPartFour);
						byte[] macKey = new byte[64];
						System.arraycopy(keyPartFive, 0, macKey, 0, keyPartFive.length);
						System.arraycopy(keyPartSix, 0, macKey, keyPartFive.length, keyPartSix.length);
						System.arraycopy(keyPartSeven, 0, macKey, keyPartFive.length + keyPartSix.length, keyPartSeven.length);
						System.arraycopy(keyPartEight, 0, macKey, keyPartFive.length + keyPartSix.length + keyPartSeven.length, keyPartEight.length);
						contentMac = hmacToHex(headerAndContent, macKey);
						UtilitiesSDK.resetBytesArray(macKey);
					} else {
                        boolean useManager = headerTag.equals(headerTagThree);
						// The derivation separator is unwrapped with the built-in master key only
						// for the duration of derivation and wiped afterwards.
						byte[] derivationSep = decryptWithMasterKey(wrappedMasterKey, "D60847E138D1A5D80E0EFC27208DE574C20754237EAFCF0F5D0D512BEC7FC3997B5AE0BCC7FBD1BCF5F1D1399FDA8CAC3901F2781095305CFC0B67CBC345F83C");
						// Tag three selects the Keystore key stored under the package name. Any
						// other tag here uses the per-storage alias. Either way it is applied only
						// if that key exists and can sign.
						keyToVerifyAndDecrypt = deriveKeyWrapped(appData, iterationNumber, derivationSep, isHardwareKeyAvailable(useManager), useManager);
						contentMac = computeHmacHex(headerAndContent);
						UtilitiesSDK.resetBytesArray(derivationSep);
					}

					String verificationMac = fileContent.substring(fileContent.length() - 64, fileContent.length());
					if (!contentMac.equals(verificationMac)) {
						// The MAC is checked before any decryption, so a tampered or foreign file
						// fails with -4316 rather than yielding garbage entries.
						throw new SecureStorageSDKException(-4316);
					}
					response = decryptStoredContent(fileContent, keyToVerifyAndDecrypt);
				}

				if (response.getReturnCode() != 0) {
					throwForReturnCode(response.getReturnCode());
				} else {
				    try {
                        loadEntries(new String(response.getOutputData()));
                    } catch (SecureStorageSDKException sdkException) {
				        // A -4305 from loadEntries on a tag-three file means the content decrypted
				        // to something unparseable. It is retried with a key derived without the
				        // package-name Keystore key, the same derivation write uses when no
				        // Keystore key is present. Any other error is rethrown unchanged.
				        if (sdkException.getErrorCode() == -4305 && headerTag.equals(headerTagThree)) {
                            byte[] derivationSep = decryptWithMasterKey(wrappedMasterKey, "D60847E138D1A5D80E0EFC27208DE574C20754237EAFCF0F5D0D512BEC7FC3997B5AE0BCC7FBD1BCF5F1D1399FDA8CAC3901F2781095305CFC0B67CBC345F83C");
                            byte[] fallbackKey = deriveKey(appData, iterationNumber, derivationSep, false);
                            UtilitiesSDK.resetBytesArray(derivationSep);
                            response = decryptStoredContent(fileContent, fallbackKey);
                            if (response.getReturnCode() != 0) {
                                throwForReturnCode(response.getReturnCode());
                            } else {
                                loadEntries(new String(response.getOutputData()));
                            }
                        } else {
                            throw sdkException;
                        }
                    }
				}
			} else {
				// No usable file yet, so the storage starts empty and the file is created only on
				// write.
				this.stringEntries = new HashMap();
				this.byteEntries = new HashMap();
			}
		} catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
	}
    
    private String getKeyAlias() throws SecureStorageSDKException {
        // The alias is a hex hash of the storage name plus a fixed suffix, so each storage file
        // gets its own Keystore key.
        UtilitiesSDKCryptoResponse sresponse = UtilitiesSDK.hash((byte) 3, (storageName + "329D2D6C").getBytes());
        if (sresponse.getReturnCode() != 0) {
            throwForReturnCode(sresponse.getReturnCode());
        }
        return UtilitiesSDK.bytesToHexa(sresponse.getOutputData());
    }

	private static byte[] generateRandomBytes(int nSize) throws SecureStorageSDKException {
        UtilitiesSDKCryptoResponse sresponse = UtilitiesSDK.generateRandomByteArray(nSize);
        if (sresponse.getReturnCode() != 0) {
            throwForReturnCode(sresponse.getReturnCode());
        }
        return sresponse.getOutputData();
    }

	private static byte[] decryptWithMasterKey(byte[] encryptedKey, String encodedIv) throws SecureStorageSDKException {
        UtilitiesSDKCryptoResponse sresponse = UtilitiesSDK.decryptAESCTRWithMasterKey(encryptedKey, UtilitiesSDK.hexaToBytes(encodedIv));
        if (sresponse.getReturnCode() != 0) {
            throwForReturnCode(sresponse.getReturnCode());
        }
        return sresponse.getOutputData();
    }

	/**
	 * Writes the storage file.
	 * <p>This method is CPU intensive.</p>
	 * @param fingerprint A string representing the password of this storage file. It can be empty or <code>null</code>.
	 * @param iterationNumber A positive integer used for the PBKDF2 algorithm. Recommended minimal value : 3000.
	 * @param context A valid Android application context. This method will throw an exception if this parameter is <code>null</code>.
	 * @throws SecureStorageSDKException In case of error.
	 */
    public void write(String fingerprint, int iterationNumber, Context context) throws SecureStorageSDKException {
		try {
			requireContext(context);
			validateIterations(iterationNumber);

            // When keys can live in secure hardware, a per-storage HMAC key is created once before
            // deriving. isHardwareKeyAvailable(false) then finds it, and the file key is bound to
            // this device's Keystore.
            if (isProtectedBySecureHardware()){
                if (!keyExists(false)) {
                    //create new key in secure hardware

                    try{
                        //create new key
                        KeyGenParameterSpec.Builder builderSpec =  new KeyGenParameterSpec.Builder(getKeyAlias(), KeyProperties.PURPOSE_SIGN);

                        //define key size and auth requirement
                        builderSpec.setKeySize(512);
                        builderSpec.setUserAuthenticationRequired(false);
                        KeyGenParameterSpec spec = builderSpec.build();

                        //Create an HMAC key for signatures
                        KeyGenerator keyGenerator =
                                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, keystoreProvider);
                        keyGenerator.init(spec);
                        keyGenerator.generateKey();

                    }catch (Exception e){
                        throw new SecureStorageSDKException(-4300);
                    }


                }
            }

            byte[] separator = decryptWithMasterKey(wrappedMasterKey, "D60847E138D1A5D80E0EFC27208DE574C20754237EAFCF0F5D0D512BEC7FC3997B5AE0BCC7FBD1BCF5F1D1399FDA8CAC3901F2781095305CFC0B67CBC345F83C");
			// This uses the per-storage alias, the same one a later read picks for any tag other
			// than tag three, so write and read derive the same key.
			byte[] keyToEncrypt = deriveKey(fingerprint, iterationNumber, separator, isHardwareKeyAvailable(false));

			String value = serializeEntries();
			// Each write uses a fresh random IV, stored in clear right after the tag.
			byte[] iv = generateRandomBytes(16);

			UtilitiesSDKCryptoResponse response = UtilitiesSDK.encrypt((byte) 3, (byte) 3, keyToEncrypt, iv, value.getBytes());
			if (response.getReturnCode() != 0) {
				throwForReturnCode(response.getReturnCode());
			} else {
				String encodedIv = UtilitiesSDK.bytesToHexa(iv);
				String encryptedContent = UtilitiesSDK.bytesToHexa(response.getOutputData());
				String fileContent = filePrefix + encodedIv + encryptedContent;
				// The MAC covers the decoded bytes of tag, IV and ciphertext. It is appended as
				// hex and must match what the constructor recomputes over everything but the last
				// 64 characters.
				String contentMac = computeHmacHex(UtilitiesSDK.hexaToBytes(fileContent));
				writeFile(context, fileContent + contentMac);
			}
			UtilitiesSDK.resetBytesArray(keyToEncrypt);
			UtilitiesSDK.resetBytesArray(separator);
		} catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
	}

    /**
     * Stores a String with the provided key in the SDK memory.
	 * @param key The String key. Must be alphanumeric and its length must not exceed {@link SecureStorageSDK#STORAGE_KEY_MAX_LENGTH STORAGE_KEY_MAX_LENGTH} characters.
     * @param value The String value.
     * @throws SecureStorageSDKException In case of an illegal parameter value.
     */
    public void putString(String key, String value) throws SecureStorageSDKException {
    	try {
	        validateKey(key);
	
	        if (value == null) {
				throw new SecureStorageSDKException(-4312);
			}
	
			// Values containing a separator would split into extra entries or fields when the file
			// is parsed. Byte values need no check because they are serialized as hex.
			if (value.contains(entrySeparator) || value.contains(fieldSeparator)) {
				throw new SecureStorageSDKException(-4314);
			}

            // A key lives in at most one map. getString and getBytes rely on this to report a type
            // mismatch with -4315.
            if (byteEntries.containsKey(key)) {
            	byteEntries.remove(key);
            }
                        	
            byte[] encryptedValue = encryptValue(value.getBytes());
            stringEntries.put(key, encryptedValue);
       	} catch (SecureStorageSDKException e) {
       		throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
    	}
    }

    /**
     * Stores a byte array with the provided key in the SDK dictionary.
	 * @param key The byte array key. Must be alphanumeric and its length must not exceed {@link SecureStorageSDK#STORAGE_KEY_MAX_LENGTH STORAGE_KEY_MAX_LENGTH} characters.
     * @param value The byte array value.
     * @throws SecureStorageSDKException In case of an illegal parameter value.
     */
    public void putBytes(String key, byte[] value) throws SecureStorageSDKException {
    	try {
	        validateKey(key);
	
	        if (value == null) {
				throw new SecureStorageSDKException(-4312);
			}

	        if (stringEntries.containsKey(key)) {
            	stringEntries.remove(key);
            }	        
	        
            byte[] encryptedValue = encryptValue(value);
            byteEntries.put(key, encryptedValue);
	    } catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
    }

    /**
     * Removes the value associated with the provided key in the SDK memory.
     * Removing a non-existing element throws an exception.
	 * @param key The key to remove from SDK memory. Must be alphanumeric and its length must not exceed {@link SecureStorageSDK#STORAGE_KEY_MAX_LENGTH STORAGE_KEY_MAX_LENGTH} characters.
     * @throws SecureStorageSDKException In case of an illegal parameter value or a missing key.
     */
    public void remove(String key) throws SecureStorageSDKException {
    	try {
	        validateKey(key);       
	        if (stringEntries.containsKey(key)) {
	        	stringEntries.remove(key);
	        } else if (byteEntries.containsKey(key)) {
				byteEntries.remove(key);
	        } else {
				throw new SecureStorageSDKException(-4311);
			}
	    } catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
    }

    /**
     * Gets a String from the SDK memory, paired with the provided key.
     * If no String has been stored, an exception is thrown.
	 * @param key The requested String key. Must be alphanumeric and its length must not exceed {@link SecureStorageSDK#STORAGE_KEY_MAX_LENGTH STORAGE_KEY_MAX_LENGTH} characters.
     * @return The String value paired with the provided key.
     * @throws SecureStorageSDKException In case of a key - value mismatch or an illegal parameter value.
     */
    public String getString(String key) throws SecureStorageSDKException {
    	try {
	        validateKey(key);       
	        if (byteEntries.containsKey(key)) {
				throw new SecureStorageSDKException(-4315);
			} else if (stringEntries.containsKey(key)) {
				byte[] encryptedValue = (byte[])stringEntries.get(key);
				byte[] decryptedValue = decryptValue(encryptedValue);
				return new String(decryptedValue);
	        } else {
				throw new SecureStorageSDKException(-4311);
			}
	    } catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
    }

    /**
     * Gets a byte array from the SDK memory, paired with the provided key.
     * If no byte array has been stored, an exception is thrown.
	 * @param key The requested byte array key. Must be alphanumeric and its length must not exceed {@link SecureStorageSDK#STORAGE_KEY_MAX_LENGTH STORAGE_KEY_MAX_LENGTH} characters.
     * @return The byte array value paired with the provided key.
     * @throws SecureStorageSDKException In case of a key - value mismatch or an illegal parameter value.
     */
    public byte[] getBytes(String key) throws SecureStorageSDKException {
    	try {
	        validateKey(key);       
	        if (stringEntries.containsKey(key)) {
				throw new SecureStorageSDKException(-4315);
			} else if (byteEntries.containsKey(key)) {
				byte[] encryptedValue = (byte[])byteEntries.get(key);
				return decryptValue(encryptedValue);
	        } else {
				throw new SecureStorageSDKException(-4311);
			}
	    } catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
    }

    /**
     * Returns the entire SDK memory.
     * @return A map containing all the currently stored keys. In case of error, a {@link SecureStorageSDKException} is thrown.
     * @throws SecureStorageSDKException
     */
    public Map getAll() throws SecureStorageSDKException {
        try {
			HashMap keys = new HashMap();
			// Returns decrypted copies: String values for string entries, byte arrays for byte
			// entries. Any failure, including an SDK exception, surfaces as -4300.
			for (Map.Entry<String, byte[]> entry : (Set<Map.Entry<String, byte[]>>) stringEntries.entrySet()) {				
				String key = entry.getKey();
				byte[] value = entry.getValue();				
				byte[] decryptedValue = decryptValue(value);
				String decryptedStringValue = new String(decryptedValue);			
				keys.put(key, decryptedStringValue);
			}
			for (Map.Entry<String, byte[]> entry : (Set<Map.Entry<String, byte[]>>) byteEntries.entrySet()) {
				String key = entry.getKey();
				byte[] value = entry.getValue();				
				byte[] decryptedValue = decryptValue(value);
				keys.put(key, decryptedValue);
			}
			return keys;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
    	}
    }
    
    /**
     * Deletes the specified file.
	 * @param fileName Name of the file to delete. Must be alphanumeric (hyphens, underscores and points are accepted) and its length must not exceed {@link SecureStorageSDK#FILENAME_MAX_LENGTH FILENAME_MAX_LENGTH} characters.
     * @param context A valid Android application context. This method will throw an exception if this parameter is <code>null</code>.
     * @throws SecureStorageSDKException
     */
    public static void delete(String fileName, Context context) throws SecureStorageSDKException {
    	try {
	    	validateFileName(fileName);
	    	requireContext(context);
	    	boolean fileFound = false;
	    	for (String storedFileName : context.fileList()) {
	    		// The existence check makes a missing file fail with -4304 instead of deleteFile
	    		// silently returning false.
	    		if (storedFileName.equals(toStorageFileName(fileName))) { 
		    		fileFound = true;
		    		break;
	    		}
	    	}
	    	if (!fileFound) {
				throw new SecureStorageSDKException(-4304);
			}	    		
	    	context.deleteFile(toStorageFileName(fileName));
    	} catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
    	}
    }
    
	/**
	 * Checks the existence of a key in the current storage instance.
	 * @param key The key to check. Must be alphanumeric and its length must not exceed {@link SecureStorageSDK#STORAGE_KEY_MAX_LENGTH STORAGE_KEY_MAX_LENGTH} characters.
	 * @return <code>true</code> if the key is associated with a value in the storage instance, <code>false</code> otherwise.
	 * @throws SecureStorageSDKException
	 */
	public boolean contains(String key) throws SecureStorageSDKException {
		try {
			validateKey(key);
			return stringEntries.containsKey(key) || byteEntries.containsKey(key);
		} catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
    	}
	}
	
	/**
	 * Clears all entries (key-value) pairs stored in the current instance.
	 */
	public void clear() throws SecureStorageSDKException {
		try {
			stringEntries.clear();
			byteEntries.clear();
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
	}
	
	/**
	 * Returns the number of entries stored in the current instance.
	 */
	public int size() throws SecureStorageSDKException {
		try {
			return stringEntries.size() + byteEntries.size();
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
	}

	private static void requireContext(Context context) throws SecureStorageSDKException {
		if (context == null) {
			throw new SecureStorageSDKException(-4306);
		}
	}

	private static void validateIterations(int iterations) throws SecureStorageSDKException {
		if (iterations <= 0) {
			throw new SecureStorageSDKException(-4307);
		}		
	}

    private static void validateFileName(String filename) throws SecureStorageSDKException {
        if (filename == null) {
			throw new SecureStorageSDKException(-4301);
		}           
        // Hyphens, underscores and dots are mapped to an alphanumeric character only for the
        // check. The length is unchanged, so the limit still applies to the real name.
        filename = filename.replace('-', 'x').replace('_', 'x').replace('.', 'x');
		if (!UtilitiesSDK.isAlphanumeric(filename)) {
			throw new SecureStorageSDKException(-4303);
		}	
        if (filename.length() == 0 || filename.length() > FILENAME_MAX_LENGTH) {
			throw new SecureStorageSDKException(-4302);
		}	}

    private static void validateKey(String key) throws SecureStorageSDKException {
    	if (key == null) {
			throw new SecureStorageSDKException(-4308);
		}
        if (key.length() > STORAGE_KEY_MAX_LENGTH || key.length() == 0) {
			throw new SecureStorageSDKException(-4309);
		}    	
		if (!UtilitiesSDK.isAlphanumeric(key)) {
			throw new SecureStorageSDKException(-4310);
		}	
    }
    
    private byte[] encryptValue(byte[] value) throws SecureStorageSDKException {
    	// Every in-memory value is encrypted with the same per-instance key and IV, so
    	// decryptValue must use exactly these two fields.
    	UtilitiesSDKCryptoResponse response = UtilitiesSDK.encrypt((byte) 3, (byte) 4, storageKey, storageIv, value);
		if (response.getReturnCode() != 0) {
			throwForReturnCode(response.getReturnCode()); 
			// throwForReturnCode always throws. This return only satisfies the compiler.
			return null;
		} else {
			return response.getOutputData();
		}	
    }
    
    private byte[] decryptValue(byte[] value) throws SecureStorageSDKException {
		UtilitiesSDKCryptoResponse response = UtilitiesSDK.decrypt((byte) 3, (byte) 4, storageKey, storageIv, value);
		if (response.getReturnCode() != 0) {
			throwForReturnCode(response.getReturnCode()); 
			return null;
		} else {
			return response.getOutputData();
		}	
    }

	private String computeHmacHex(byte[] data) throws SecureStorageSDKException {
		byte[] hmacRawKey = decryptWithMasterKey(hmacKey, "8FEA62E73F5543468179F4D552BBF506E7949D53D3051E2CEDBF2E711CC694277C9064C2AE4042681D19B7531715C87A1029F1C9AD8DD8EBB2E3F110DD9683D5");
		String mac = hmacToHex(data, hmacRawKey);
		UtilitiesSDK.resetBytesArray(hmacRawKey);
		return mac;
    }

    private static String hmacToHex(byte[] data, byte[] key) throws SecureStorageSDKException {
    	UtilitiesSDKCryptoResponse hmacResponse = UtilitiesSDK.hmac((byte) 3, data, key);
		if (hmacResponse.getReturnCode() != 0) {
    		throwForReturnCode(hmacResponse.getReturnCode());
			return null;
    	}
    	return UtilitiesSDK.bytesToHexa(hmacResponse.getOutputData());
    }
    
	private static boolean fileExists(String fileName, Context context) throws Exception {
		for (String storedFileName : context.fileList()) {
			if (storedFileName.equals(toStorageFileName(fileName))) {
				String filePath = context.getFilesDir().getAbsolutePath() + "/" + toStorageFileName(fileName);
				File file = new File(filePath);
				// A file shorter than the tag counts as absent, so a truncated or empty file
				// starts a fresh storage instead of failing on substring.
				if (file.exists() && file.length() >= headerTagOne.length()) { 
					return true;
				}
			}
		}
		return false;
	}
	
	private byte[] deriveKeyMaterial(String appData, int iterationNumber, byte[] keyPartOne, byte[] keyPartTwo, byte[] keyPartThree, byte[] keyPartFour) throws Exception {
		// Four 16-byte parts give a 64-byte separator passed as the derivation salt.
		byte[] separator = new byte[64];
		System.arraycopy(keyPartOne, 0, separator, 0, keyPartOne.length);
		System.arraycopy(keyPartTwo, 0, separator, keyPartOne.length, keyPartTwo.length);
		System.arraycopy(keyPartThree, 0, separator, keyPartOne.length + keyPartTwo.length, keyPartThree.length);
		System.arraycopy(keyPartFour, 0, separator, keyPartOne.length + keyPartTwo.length + keyPartThree.length, keyPartFour.length);
		return deriveKey(appData, iterationNumber, separator, false);
	}

    private byte[] deriveKeyWrapped(String appData, int iterationNumber, byte[] separator, boolean hardwareKey, boolean hardwareKeyType) throws Exception {
        UtilitiesSDKCryptoResponse derivationResponse = null;
        byte[] returnedValue = null;
        byte[] appDataBytes = (appData == null ? new byte[0] : appData.getBytes());
        // A null fingerprint is treated as an empty password, so null and "" derive the same
        // 32-byte key.
        derivationResponse = UtilitiesSDK.deriveKey((byte) 3, appDataBytes, separator, iterationNumber, 32);
        UtilitiesSDK.resetBytesArray(appDataBytes);
        if (derivationResponse.getReturnCode() != 0) {
            throwForReturnCode(derivationResponse.getReturnCode());
        } else {
            returnedValue = derivationResponse.getOutputData();
            //hmac -> derived-key
            if(hardwareKey){
                // signWithKeystoreKey wipes the PBKDF2 output it is given and returns its MAC in
                // place of it. It returns an empty array if the alias disappears between the
                // existence check and this call.
                returnedValue = this.signWithKeystoreKey(returnedValue, hardwareKeyType);
            }
        }

        return returnedValue;
    }

    private byte[] deriveKey(String appData, int iterationNumber, byte[] separator, boolean hardwareKey) throws Exception {
        return deriveKeyWrapped(appData, iterationNumber, separator, hardwareKey, false);
	}

	private static UtilitiesSDKCryptoResponse decryptStoredContent(String fileContent, byte[] keyToDecrypt) {
		// Layout after the 4-character tag is 32 hex characters of IV (16 bytes), then the
		// ciphertext, then the 64-character MAC. In a 200-character file the ciphertext is
		// characters 36–135, 100 hex characters or 50 bytes.
		String encodedIv = fileContent.substring(4, 4 + 32);
		String encryptedContent = fileContent.substring(4 + 32, fileContent.length() - 64);
		UtilitiesSDKCryptoResponse response = UtilitiesSDK.decrypt((byte) 3, (byte) 3, keyToDecrypt, UtilitiesSDK.hexaToBytes(encodedIv), UtilitiesSDK.hexaToBytes(encryptedContent));
		// The key is wiped here, so callers must not reuse it after this call.
		UtilitiesSDK.resetBytesArray(keyToDecrypt);
		return response;
	}
    
    private void loadEntries(String content) throws SecureStorageSDKException {
    	try {
			// Maps are replaced before parsing, so a failed load leaves no entries from a previous
			// attempt.
			stringEntries = new HashMap();
			byteEntries = new HashMap();
			// String.split takes a regular expression. An empty content string yields one empty
			// element, which means an empty storage, not an error.
			String[] splitEntries = content.split(entrySeparator);
			if (splitEntries.length == 1 && splitEntries[0].length() == 0) {
				return;
			}		
			for (String se : splitEntries) {
				String[] splitValues = se.split(fieldSeparator);
				// A well-formed entry is key, value, type. The type field is read below, and any
				// parsing exception there is also reported as -4305.
				if (splitValues.length < 2) {
					throw new SecureStorageSDKException(-4305);
				}
				String key = splitValues[0];
				String value = splitValues[1];
				byte type = Byte.parseByte(splitValues[2]);
				// Type 0 is a plain string value. Any other type is treated as hex-encoded bytes.
				if (type == 0) {
					byte[] encryptedValue = encryptValue(value.getBytes());
					stringEntries.put(key, encryptedValue);
				} else {
					byte[] encryptedValue = encryptValue(UtilitiesSDK.hexaToBytes(value));
					byteEntries.put(key, encryptedValue);
				}
			}
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4305);
    	}
    }

    private String serializeEntries() throws SecureStorageSDKException {
    	StringBuilder serializedKeys = new StringBuilder();
    	boolean first = true;
    	for (Map.Entry<String, byte[]> mapEntry : (Set<Map.Entry<String, byte[]>>) stringEntries.entrySet()) {
    		String key = mapEntry.getKey();
			byte[] value = (byte[]) mapEntry.getValue();
			byte[] decryptedValue = decryptValue(value);
			if (first) {
				first = false;
			} else {
				serializedKeys.append(entrySeparator);
			}
			serializedKeys.append(key);
			serializedKeys.append(fieldSeparator);
			serializedKeys.append(new String(decryptedValue));
			serializedKeys.append(fieldSeparator);
			// append(byte) widens to int, so the type is written as the digit "0" (string) or "1"
			// (bytes), as loadEntries parses it.
			serializedKeys.append((byte) 0);
    	}
		for (Map.Entry<String, byte[]> mapEntry : (Set<Map.Entry<String, byte[]>>) byteEntries.entrySet()) {
			String key = mapEntry.getKey();
			byte[] encryptedValue = (byte[]) mapEntry.getValue();
			byte[] decryptedValue = decryptValue(encryptedValue);
			if (first) {
				first = false;
			} else {
				serializedKeys.append(entrySeparator);
			}
			serializedKeys.append(key);
			serializedKeys.append(fieldSeparator);
			serializedKeys.append(UtilitiesSDK.bytesToHexa(decryptedValue));
			serializedKeys.append(fieldSeparator);
			serializedKeys.append((byte) 1);
		}		
		return serializedKeys.toString();
    }
    
    private void writeFile(Context context, String value) throws Exception {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file completely.
			fos = context.openFileOutput(toStorageFileName(storageName), Context.MODE_PRIVATE);
			fos.write(value.getBytes());
		} finally {
			if (fos != null) {
				fos.flush();
				// Data is forced to disk before close, so a crash right after write does not leave
				// a half-written file.
				fos.getFD().sync();
				fos.close();
			}
		}
	}

	private static String readFile(String fileName, Context context) throws SecureStorageSDKException, Exception {
		FileInputStream fis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;

		try {
			fis = context.openFileInput(toStorageFileName(fileName));
			while ((len = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			// Bytes are decoded with the platform default charset, matching getBytes in writeFile.
			return new String(baos.toByteArray());
		} catch (Exception e ) {
			throw new SecureStorageSDKException(-4305, e);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	private static void throwForReturnCode(final int returnCode) throws SecureStorageSDKException {
		// Every crypto-library failure becomes -4300, with the library's return code kept in the
		// cause message.
		throw new SecureStorageSDKException(-4300, new Throwable(UtilitiesSDK.decodeHiddenString("24B83C7076132D40D270E19B5CF46574CCDE3167") + returnCode));
	}

	/**
	 * Validation applies to the name without the prefix, so the on-disk name is longer than
	 * FILENAME_MAX_LENGTH allows.
	 */
	private static String toStorageFileName(String fileName) {
		return fileNamePrefix + fileName;
	}



    public static boolean isProtectedBySecureHardware(){

        boolean insideSecureHardware=false;

        if(hardwareKeystoreSupported){
            try {
                // A random alias keeps the probe key from colliding with real storage keys.
                String testKeyId=UtilitiesSDK.bytesToHexa(generateRandomBytes(32));

                KeyGenParameterSpec.Builder builderSpec =  new KeyGenParameterSpec.Builder(
                        testKeyId,
                        KeyProperties.PURPOSE_SIGN);

                //define key size and auth requirement
                builderSpec.setKeySize(512);

                builderSpec.setUserAuthenticationRequired(false);

                KeyGenParameterSpec spec = builderSpec.build();

                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_HMAC_SHA256, keystoreProvider);

                keyGenerator.init(spec);
                SecretKey key = keyGenerator.generateKey();

                // these next steps will throw if the key cannot be used in an operation
                try {
                    byte[] integrityValue = new byte[32];
                    Mac mac = Mac.getInstance(macAlgorithm);
                    mac.init(key);
                    mac.doFinal(integrityValue);
                } catch (Exception e) {
                    // The probe key could not be used, so it is deleted and the device is reported
                    // as lacking secure hardware.
                    KeyStore keyStore = KeyStore.getInstance(keystoreProvider);
                    keyStore.load(null); // Force clean up
                    keyStore.deleteEntry(testKeyId);
                    return false;
                }

                // KeyInfo is the only way to ask the provider whether the key material stays
                // inside secure hardware.
                SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), keystoreProvider);
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
                insideSecureHardware = keyInfo.isInsideSecureHardware();

                KeyStore keyStore = KeyStore.getInstance(keystoreProvider);
                keyStore.load(null); // Force clean up
                keyStore.deleteEntry(testKeyId);
            } catch (Exception e) {
                insideSecureHardware = false;
            }
        }
        return insideSecureHardware;
    }

    private boolean keyExists(boolean hardwareKeyType) throws SecureStorageSDKException {

        KeyStore keyStore;
        // true selects the package-wide key, false the per-storage key.
        String keyExistId = (hardwareKeyType)?packageName:getKeyAlias();

        try {
            keyStore = KeyStore.getInstance(keystoreProvider);
            keyStore.load(null);

            if(!keyStore.containsAlias(keyExistId))
                return false;

            // An alias that exists but cannot sign, for example after a lock-screen change
            // invalidated it, is reported as absent.
            signWithKeystoreKey(new byte[32], hardwareKeyType);
        }catch (Exception e){
            return false;
        }

        return true;
    }

    private byte[] signWithKeystoreKey(byte[] message, boolean hardwareKeyType) throws SecureStorageSDKException {

        // Stays empty when the alias is missing, so the caller then gets a zero-length key.
        byte[] hashed = new byte[0];
        KeyStore keyStore;

        try {

            keyStore = KeyStore.getInstance(keystoreProvider);
            keyStore.load(null);
            String keyExistId = (hardwareKeyType)?packageName:getKeyAlias();

            if(keyStore.containsAlias(keyExistId)){
                SecretKey myKey = (SecretKey) keyStore.getKey(keyExistId, null);
                Mac mac = Mac.getInstance(macAlgorithm);
                mac.init(myKey);
                hashed = mac.doFinal(message);
            }

        }catch (Exception e){
            throw new SecureStorageSDKException(-4300);
        } finally {
            // The input is wiped even when signing fails.
            UtilitiesSDK.resetBytesArray(message);
        }

        return hashed;
    }

    private boolean isHardwareKeyAvailable(boolean hardwareKeyType) throws SecureStorageSDKException {

        if(hardwareKeystoreSupported){

            return this.keyExists(hardwareKeyType);
        }

        return false;
    }

}
