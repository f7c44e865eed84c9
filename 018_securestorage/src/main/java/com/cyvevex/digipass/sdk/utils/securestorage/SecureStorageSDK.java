package com.cyvevex.digipass.sdk.utils.securestorage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import java.io.IOException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public class SecureStorageSDK 
{
	//
	// Secure storage constants.
	//	
	public static final String  VERSION_2 						= "4.21.1";
	public static final int     FILENAME_MAX_LENGTH             = 100;
	public static final int     STORAGE_KEY_MAX_LENGTH          = 100;

	private static final String entrySeparator                  = UtilitiesSDK.decodeHiddenString("AF7E");
	private static final String fieldSeparator                  = UtilitiesSDK.decodeHiddenString("AF71");

	// each key part is 128 bits length.
	private static final byte[] keyPart1                        = new byte[ 16 ];
	private static final byte[] keyPart2                        = new byte[ 16 ];
	private static final byte[] keyPart3                        = new byte[ 16 ];
	private static final byte[] keyPart4                        = new byte[ 16 ];

	private static final byte[] keyPart5                        = new byte[ 16 ];
	private static final byte[] keyPart6                        = new byte[ 16 ];
	private static final byte[] keyPart7                        = new byte[ 16 ];
	private static final byte[] keyPart8                        = new byte[ 16 ];

	private static final byte[] encryptedMasterKey              = new byte[ 16 ];
	private static final byte[] hmacKey                         = new byte[ 16 ];

	private static final String formatTagPlain                  = UtilitiesSDK.decodeHiddenString("5DE67824");		// backward compatibility
	private static final String formatTagWrapped                = UtilitiesSDK.decodeHiddenString("5DE67827");
	private static final String formatTagLegacy                 = UtilitiesSDK.decodeHiddenString("5DE67826");		// obfuscated legacy secure storage
	private static final String formatTagDefault                = UtilitiesSDK.decodeHiddenString("5DE67821");
	private static final String filePrefix                      = formatTagDefault;

	private static final String fileNamePrefix                  = UtilitiesSDK.decodeHiddenString("3B921B4A");

	//
	// Secure storage fields.
	//
	private final String fileName;
	private byte[] cipherKey;
	private byte[] cipherIv;
	private Map<String, byte[]> stringEntries;
	private Map<String, byte[]> bytesEntries;

	//
	// Keystore constants.
	//	
	private static String packageName;
	/**
	 * Keystore key generation with KeyGenParameterSpec needs API 23 or higher, so older devices
	 * skip every keystore step.
	 */
	private static boolean secureHardwareSupported              = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	private static final String keyStoreProvider                = UtilitiesSDK.decodeHiddenString("2CB82C676B142867975AF6A413E372");			
	private static final String macAlgorithm                    = UtilitiesSDK.decodeHiddenString("25BB297657350D1EC715");
	
	//
	// Public API.
	//
	public static SecureStorageSDK init( String filename, String passphrase, int wrappingIterationNb, Context context ) throws SecureStorageSDKException
	{
		return new SecureStorageSDK( filename, passphrase, wrappingIterationNb, context );
	}

	//
	// Initialize the secure storage.
	//
	private SecureStorageSDK( String filename, String passphrase, int wrappingIterationNb, Context context ) throws SecureStorageSDKException
	{
		try
		{
	    	// validate the input parameters
	    	validateContext( context );
			validateFileName( filename );
			validateIterationNumber( wrappingIterationNb );
			
			// packageName is static, so the most recent init sets it for every instance; the
			// legacy key lookup uses it.
			SecureStorageSDK.packageName = context.getPackageName();
			this.fileName = filename;
                
            // generate the in-memory key and IV protecting the loaded entries.
            this.cipherKey = generateRandomBytes( 32 );
            this.cipherIv = generateRandomBytes( 16 );
			
            // A file counts as present only if it is listed in the context and long enough to hold
            // a format tag; otherwise the storage starts empty.
            if ( isStorageFileValid( filename, context ) )
            {
				boolean updateStorage = loadAndVerify( passphrase, wrappingIterationNb, filename, context );

				// if the storage must be updated, drop the keystore key and write the storage again.
				if ( updateStorage )
				{	
					// The old key is dropped first so that write() creates a fresh one, and the
					// storage is re-encrypted in the current default format.
					deleteHardwareKey();
					write( passphrase, wrappingIterationNb, context );
				}
            }
            else 
            {
            	// if not, we simply initialize the storage
            	this.stringEntries = new HashMap<String, byte[]>();
				this.bytesEntries = new HashMap<String, byte[]>();
            }
		}
		catch (SecureStorageSDKException e)
		{
			// pass through
			throw e;
		}
		catch (Exception e)
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}

	//
	// Write the secure storage on disk.
	//
	public void write( String passphrase, int wrappingIterationNb, Context context ) throws SecureStorageSDKException
	{
		try
		{
	    	// validate the input parameters
	    	validateContext( context );
	    	validateIterationNumber( wrappingIterationNb );
	    	
        	// check if a keystore key exists. If it is not the case, we must create one.
			if ( isProtectedBySecureHardware() 
	    			&& ! hasKey() )
	    	{
	    		createHardwareKey();
	    	}
			
	    	byte[] secureStorageKey = decryptWithMasterKey( encryptedMasterKey, "MASTER_KEY_PLACEHOLDER" );
	    	byte[] tmpSecureStorageKey = new byte[ 32 ];
	    		    	
            try
            {
				// update the secure storage key with the SDK key derivation algorithm and keystore private data
				if ( deriveKey( passphrase, wrappingIterationNb, secureStorageKey, isDefaultKeyAvailable(), tmpSecureStorageKey ) )
				{
					deleteHardwareKey();
					createHardwareKey();

					// This second derivation must come after createHardwareKey; otherwise
					// tmpSecureStorageKey would still hold the MAC from the deleted key.
					deriveKey( passphrase, wrappingIterationNb, secureStorageKey, isDefaultKeyAvailable(), tmpSecureStorageKey );
				}				
            }
            catch ( Exception e )
            {
                // if something goes wrong with the keystore key, delete it and derive the key without it.
                deleteHardwareKey();
                // Without the keystore step, the file can still be read later, because loading
                // only applies the keystore MAC when a key under the alias exists, and the key was
                // just deleted.
                deriveKey( passphrase, wrappingIterationNb, secureStorageKey, false, tmpSecureStorageKey );
            }

			// persist the encrypted secure storage on disk.
			persistEncrypted( tmpSecureStorageKey, context );

			// The derived keys are wiped so they do not stay in memory after the file is written.
			UtilitiesSDK.resetBytesArray( tmpSecureStorageKey );
			UtilitiesSDK.resetBytesArray( secureStorageKey );
		}
		catch ( SecureStorageSDKException e )
		{
			// pass-through
			throw e;
		}
		catch ( Exception e )
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	//
	// Insert an entry in the secure storage (local copy only, not written to the disk)
	//
	public void putString( String key, String value ) throws SecureStorageSDKException 
	{
		try
		{
			// validate the input parameters
			validateStorageKey( key );
			validateValue( value );
			
			// remove the key if it has already been inserted
			if ( bytesEntries.containsKey( key ) )
			{
				bytesEntries.remove( key );
			}
			
			// insert the encrypted secure storage entry
			byte[] encryptedEntry = encrypt( value.getBytes() );
			stringEntries.put( key, encryptedEntry );
		}		
		catch (SecureStorageSDKException e)
		{
			// pass through
			throw e;
		}
		catch (Exception e)
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	//
	// Insert an entry in the secure storage (local copy only, not written to the disk)
	//
	public void putBytes( String key, byte[] value ) throws SecureStorageSDKException 
	{
		try
		{
			// validate the input parameters
			validateStorageKey( key );
			validateBytes( value );
			
			// remove the key if it has already been inserted
			if ( stringEntries.containsKey( key ) )
			{
				stringEntries.remove( key );
			}
			
			// insert the encrypted secure storage entry
			byte[] encryptedEntry = encrypt( value );
			bytesEntries.put( key, encryptedEntry );
		}		
		catch ( SecureStorageSDKException e )
		{
			// pass through
			throw e;
		}
		catch ( Exception e )
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	//
	// Remove a secure storage entry.
	//
	public void remove( String key ) throws SecureStorageSDKException 
	{
		try
		{
			// validate the input parameters
			validateStorageKey( key );
			
			if ( stringEntries.containsKey( key ) )
			{
				stringEntries.remove( key );
			}
			else if ( bytesEntries.containsKey( key ) )
			{
				bytesEntries.remove( key );
			}
			else
			{
				throw new SecureStorageSDKException( -4311 );
			}
		}
		catch ( SecureStorageSDKException e )
		{
			// pass through
			throw e;
		}
		catch ( Exception e )
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	//
	// Retrieve a secure storage entry.
	//
	public String getString( String key ) throws SecureStorageSDKException 
	{
		try
		{
			// validate the input parameters
			validateStorageKey( key );
			
			String resultEntry = null;
			
			// A key stored as bytes is reported as a type mismatch (-4315) rather than as missing
			// (-4311).
			if ( bytesEntries.containsKey( key ) )
			{
				throw new SecureStorageSDKException( -4315 );
			}
			else if ( stringEntries.containsKey( key ) )
			{
				byte[] encryptedEntry = stringEntries.get( key );
				resultEntry = new String( decrypt( encryptedEntry ) );
			}
			else
			{
				throw new SecureStorageSDKException( -4311 );
			}
		
			return resultEntry;
		}
		catch ( SecureStorageSDKException e )
		{
			// pass through
			throw e;
		}
		catch ( Exception e )
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	//
	// Retrieve a secure storage entry.
	//
	public byte[] getBytes( String key ) throws SecureStorageSDKException 
	{
		try
		{
			// validate the input parameters
			validateStorageKey( key );
			
			byte[] resultEntry = null;
			
			// The reverse mismatch: a key stored as a string cannot be read as bytes.
			if ( stringEntries.containsKey( key ) )
			{
				throw new SecureStorageSDKException( -4315 );
			}
			else if ( bytesEntries.containsKey( key ) )
			{
				byte[] encryptedEntry = bytesEntries.get( key );
				resultEntry = decrypt( encryptedEntry );
			}
			else
			{
				throw new SecureStorageSDKException( -4311 );
			}
			
			return resultEntry;
		}
		catch ( SecureStorageSDKException e )
		{
			// pass through
			throw e;
		}
		catch ( Exception e )
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	//
	// Retrieve all secure storage entries
	//
	public Map<String,Object> getAll() throws SecureStorageSDKException 
	{
		try
		{
			Map<String,Object> resultStorageEntries = new HashMap<String,Object>();
			
			// decrypt all string entries
			for ( Entry<String,byte[]> entry : stringEntries.entrySet() )
			{
				String currKey = entry.getKey();
				byte[] currEntry = entry.getValue();
				byte[] currDecryptedEntry = decrypt( currEntry );
				
				resultStorageEntries.put( currKey, new String( currDecryptedEntry ) );
			}
			
			// decrypt all byte array entries
			for ( Entry<String,byte[]> entry : bytesEntries.entrySet() )
			{
				String currKey = entry.getKey();
				byte[] currEntry = entry.getValue();
				byte[] currDecryptedEntry = decrypt( currEntry );
				
				resultStorageEntries.put( currKey, currDecryptedEntry );
			}
			
			return resultStorageEntries;
		}
		catch ( Exception e )
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	//
	// Hard reset a secure storage file.
	// This doesn't depend on the password or encryption algorithms.
	// This operation is irreversible.
	//
	public static void delete( String filename, Context context ) throws SecureStorageSDKException 
	{
		try
		{
			// validate the input parameters
			validateFileName( filename );
			validateContext( context );
			
			if ( ! hasStorageFile( filename, context ) )
			{
				throw new SecureStorageSDKException( -4304 );
			}
			
			// The file is removed without checking the passphrase. Any keystore key for the file
			// is left in place.
			context.deleteFile( getStorageFileName( filename ) );			
		}
		catch ( SecureStorageSDKException e )
		{
			// pass through
			throw e;
		}
		catch ( Exception e )
		{
			throw new SecureStorageSDKException( -4300,
													 e );
		}
	}
	
	//
	// Indicates whether a key exists in the secure storage.
	//
	public boolean contains( String key ) throws SecureStorageSDKException 
	{
		try
		{
			// validate the input parameters
			validateStorageKey( key );
			
			return ( stringEntries.containsKey( key ) || bytesEntries.containsKey( key ) );
		}
		catch ( SecureStorageSDKException e )
		{
			// pass through
			throw e;
		}
		catch ( Exception e )
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	// 
	// Clear all local entries.
	//
	public void clear() throws SecureStorageSDKException 
	{
		try
		{
			stringEntries.clear();
			bytesEntries.clear();
		}
		catch ( Exception e )
		{
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	//
	// Indicates the number of entries in the secure storage.
	//
	public int size() throws SecureStorageSDKException 
	{
		try
		{
			// The sum is exact because putString and putBytes remove the key from the other map.
			return ( stringEntries.size() + bytesEntries.size() );
		}
		catch ( Exception e )
		{
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	    
	//
	// Utility methods.
	//
    private static void validateContext( Context context ) throws SecureStorageSDKException
	{
		if ( context == null )
		{
			throw new SecureStorageSDKException( -4306 );
		}
	}
	
	private static void validateIterationNumber( int iterationNumber ) throws SecureStorageSDKException
	{
		if ( iterationNumber <= 0 )
		{
			throw new SecureStorageSDKException( -4307 );
		}
	}
	
	//
	// file names must be between 1 and FILENAME_MAX_LENGTH characters long using alphanumeric characters.
	//
	private static void validateFileName( String filename ) throws SecureStorageSDKException
	{
		if ( filename == null )
		{
			throw new SecureStorageSDKException( -4301 );
		}
	
		// '-', '_' and '.' characters are accepted as well (replaced temporarily for the check).
		if ( ! UtilitiesSDK.isAlphanumeric( filename
											.replace( '-',  'x' )
											.replace( '_',  'x' )
											.replace( '.',  'x' ) ) )
		{
			throw new SecureStorageSDKException( -4303 );
		}
		
		// This also rejects the empty name; the limit is FILENAME_MAX_LENGTH characters before the
		// prefix is added.
		if ( ( filename.length() == 0 ) || ( filename.length() > FILENAME_MAX_LENGTH ) )
		{
			throw new SecureStorageSDKException( -4302 );
		}
	}
	
	//
	// secure storage keys must be between 1 and STORAGE_KEY_MAX_LENGTH characters long using alphanumeric characters.
	//
	private static void validateStorageKey( String key ) throws SecureStorageSDKException
	{
		if ( key == null )
		{
			throw new SecureStorageSDKException( -4308 );
		}
		
		// Keys must be 1 to STORAGE_KEY_MAX_LENGTH characters long, and they must be alphanumeric
		// so they never contain a separator.
		if ( ( key.length() > STORAGE_KEY_MAX_LENGTH ) 
				|| ( key.length() == 0 ) )
		{
			throw new SecureStorageSDKException( -4309 );
		}
		
		if ( ! UtilitiesSDK.isAlphanumeric( key ) )
		{
			throw new SecureStorageSDKException( -4310 );
		}
	}
	
	private static void validateValue( String value ) throws SecureStorageSDKException
	{
		if ( value == null )
		{
			throw new SecureStorageSDKException( -4312 );
		}
		
		// The entry and field separators cannot appear inside a string value, because the
		// serialized form is a plain join and such a value would split into extra fields on load.
		// Byte values need no such check because they are stored as hex.
		if ( value.contains( entrySeparator ) 
				|| value.contains( fieldSeparator ) )
		{
			throw new SecureStorageSDKException( -4314 );
		}
	}
	
	private static void validateBytes( byte[] value ) throws SecureStorageSDKException
	{
		if ( value == null )
		{
			throw new SecureStorageSDKException( -4312 );
		}
	}

	private static byte[] generateRandomBytes( int length ) throws SecureStorageSDKException
	{
        UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.generateRandomByteArray( length );
        if ( cryptoResponse.getReturnCode() != 0 )
        {
            throwCryptoError( cryptoResponse.getReturnCode() );
        }

        return cryptoResponse.getOutputData();
    }

	private static byte[] decryptWithMasterKey( byte[] data, String masterKey ) throws SecureStorageSDKException
	{
        // decrypt the hardwired key material with the given master key
        UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.decryptAESCTRWithMasterKey( data, UtilitiesSDK.hexaToBytes( masterKey ) );
        if ( cryptoResponse.getReturnCode() != 0 )
        {
            throwCryptoError( cryptoResponse.getReturnCode() );
        }

        return cryptoResponse.getOutputData();
    }

	//
	// Encrypt an entry with the in-memory key and IV.
	//
	private byte[] encrypt( byte[] data ) throws SecureStorageSDKException 
	{
		UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.encrypt( (byte) 3, 
																		  (byte) 4,
																		  cipherKey, 
																		  cipherIv, 
				  														  data );
		if (cryptoResponse.getReturnCode() != 0)
		{
			throwCryptoError( cryptoResponse.getReturnCode() );
			return null;
		}
		
		return cryptoResponse.getOutputData();		
	}
	
	//
	// Decrypt an entry with the in-memory key and IV.
	//
	private byte[] decrypt( byte[]data ) throws SecureStorageSDKException 
	{
		UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.decrypt( (byte) 3, 
																		  (byte) 4,
																		  cipherKey, 
																		  cipherIv, 
				  														  data );		

		if ( cryptoResponse.getReturnCode() != 0 )
		{
			throwCryptoError( cryptoResponse.getReturnCode() );
			return null;
		}

		return cryptoResponse.getOutputData();
	}
	

	//
	// Compute an HMAC (returned as a hexadecimal string)
	// The HMAC key is a hardwired key obfuscated in the SDK.
	//
	private String computeHmac( byte[] data ) throws SecureStorageSDKException
	{
		byte[] hmacKey = decryptWithMasterKey( SecureStorageSDK.hmacKey, "HMAC_MASTER_KEY_PLACEHOLDER" );

		String hmac = computeHmacWithKey( data, hmacKey );

		UtilitiesSDK.resetBytesArray( hmacKey );

		return hmac;
	}

	private String computeHmacWithKey( byte[] data, byte[] hmacKey ) throws SecureStorageSDKException
	{
		UtilitiesSDKCryptoResponse response = UtilitiesSDK.hmac(  (byte) 3, 
																  data,
																  hmacKey );
		
		if ( response.getReturnCode() != 0 )
		{
			throwCryptoError( response.getReturnCode() );
			return null;
		}
		
		return UtilitiesSDK.bytesToHexa( response.getOutputData() );
	}
	
	//
	// Indicates whether a secure storage file is present.
	//
	private static boolean hasStorageFile( String filename, Context context ) throws Exception
	{
		String[] files = context.fileList();
		
		for ( String file : files )
		{
			if ( file.equals( getStorageFileName( filename ) ) )
			{
				return true;
			}
		}

		return false;
	}
	
    //
    // Return true if the filename describes a valid secure storage.
    //
    private static boolean isStorageFileValid( String filename, Context context ) throws Exception
    {
    	// we verify if the filename is described in the context
    	String[] files = context.fileList();
        
        for ( String file : files )
        {
        	// if found in the context, we try to open the file
    		if ( file.equals( getStorageFileName( filename ) ) )
            {
        		// The path is built from the files directory and the same prefixed name used by
        		// openFileOutput and openFileInput.
        		String absoluteFileName = context.getFilesDir().getAbsolutePath() + "/" + getStorageFileName( filename );
        		
                File storageFile = new File( absoluteFileName );
                
                // we verify if the file is big enough to validate some basic conditions
				return ( storageFile.exists() && ( storageFile.length() >= formatTagPlain.length() ) );
            }
        }
        
        return false;
    }
   
	//  
	// Derive the secure storage key (without the keystore private data)
	//
	private boolean deriveKeyFromParts( String passphrase, int wrappingIterationNb, byte[] encryptedKeyPart1, byte[] encryptedKeyPart2, byte[] encryptedKeyPart3, byte[] encryptedKeyPart4, byte[] derivedKey ) throws Exception 
	{
		byte[] encryptedKey = new byte[ 64 ];
		// Each part is 16 bytes, placed at offsets 0, 16, 32 and 48 to form the 64-byte wrapped
		// key.
		System.arraycopy( encryptedKeyPart1, 0, encryptedKey,  0, encryptedKeyPart1.length );
		System.arraycopy( encryptedKeyPart2, 0, encryptedKey, 16, encryptedKeyPart2.length );
		System.arraycopy( encryptedKeyPart3, 0, encryptedKey, 32, encryptedKeyPart3.length );
		System.arraycopy( encryptedKeyPart4, 0, encryptedKey, 48, encryptedKeyPart4.length );

		return deriveKey( passphrase, wrappingIterationNb, encryptedKey, false, derivedKey );
	}

	//
	// Derive the secure storage key (with the keystore private data)
	//
	private boolean deriveKeyInto( final String passphrase, final int iterationNb, final byte[] encryptedKey, boolean handleKeystore, boolean keepIntermediate, byte[] result) throws Exception 
	{
		// decrypt the secure storage key with the sdk secure storage key derivation algorithm
	    final byte[] passphraseBytes = (passphrase==null) ? new byte[0] : passphrase.getBytes();
	    // A null passphrase is treated as an empty one, and the passphrase bytes are wiped right
	    // after derivation.
	    final UtilitiesSDKCryptoResponse decryptDeriveKeyResponse = UtilitiesSDK.deriveKey( (byte) 3, passphraseBytes, encryptedKey, iterationNb, 32);
		
		UtilitiesSDK.resetBytesArray( passphraseBytes );
		
		if ( decryptDeriveKeyResponse.getReturnCode() != 0 )
		{
			throwCryptoError( decryptDeriveKeyResponse.getReturnCode() );
			return true;
		}

		// Only the first 32 bytes of the derivation output are used as the storage key.
		System.arraycopy( decryptDeriveKeyResponse.getOutputData(), 0, result, 0, 32 );
		
		boolean mustRegenerateKey = false;

		if ( handleKeystore ) 
		{
			byte[] finalKey = new byte[32];
			mustRegenerateKey = computeKeystoreMac( result, keepIntermediate, finalKey);
			System.arraycopy( finalKey, 0, result, 0, 32 );
		}
		
		return mustRegenerateKey;
	}

	private boolean deriveKey( final String passphrase, final int iterationNb, final byte[] encryptedKey, boolean handleKeystore, byte[] result) throws Exception 
	{
		return deriveKeyInto( passphrase, iterationNb, encryptedKey, handleKeystore, false, result );
	}
	
	//  
	// Reencrypt and persist the secure storage.
	//
	private void persistEncrypted( byte[] secureStorageKey, Context context ) throws Exception 
	{
		// format secure storage entries
		String rawSecureStorage = serializeEntries();

		// regenerate IV
		byte[] iv = generateRandomBytes( 16 );

		// encrypt the secure storage data with the secure storage key
		UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.encrypt( (byte) 3, 
																	      (byte) 3,
																	      secureStorageKey, 
																	      iv, 
																	      rawSecureStorage.getBytes() );
		if ( cryptoResponse.getReturnCode() != 0 )
		{
			throwCryptoError( cryptoResponse.getReturnCode () );
			return;
		}
		
		String hexaIv = UtilitiesSDK.bytesToHexa( iv );
		String hexaEncryptedRawSecureStorage = UtilitiesSDK.bytesToHexa( cryptoResponse.getOutputData() );
		
		// HMAC fingerprint the formatTag, IV and the encrypted secure storage content.
		String hmac = computeHmac( UtilitiesSDK.hexaToBytes( filePrefix + hexaIv + hexaEncryptedRawSecureStorage ) );
		
		// This file layout (tag, IV, ciphertext, HMAC, all hex) is what loadAndVerify slices by
		// fixed offsets. Changing a length here breaks reading of existing files.
		writeFile( context, filePrefix + hexaIv + hexaEncryptedRawSecureStorage + hmac );
	}
	
	//  
	// Load and verify the secure storage fingerprint and store the result.
	//
	private boolean loadAndVerify( String passphrase, int wrappingIterationNb, String filename, Context context ) throws Exception 
	{
		boolean mustUpdateStorage = false;
		
		// read the secure storage from the disk
		String rawSecureStorage = readFile( filename, context );

		// optimistically read the formatTag from the secure storage and decrypt the secure storage depending on its value
		String formatTag = rawSecureStorage.substring( 0, 4 );
		UtilitiesSDKCryptoResponse decryptResponse = null;

		if ( formatTag.equals( formatTagPlain ) ) 
		{				
			// decrypt the secure storage key with the sdk secure storage key derivation algorithm
			byte[] tmpSecureStorageKey = new byte[32];
			mustUpdateStorage = deriveKeyFromParts( passphrase, wrappingIterationNb, keyPart1, keyPart2, keyPart3, keyPart4, tmpSecureStorageKey );
			
			// decrypt the secure storage with the secure storage key
			decryptResponse = UtilitiesSDK.decrypt( (byte) 3,
													(byte) 3,
													tmpSecureStorageKey, 
													null,
													UtilitiesSDK.hexaToBytes( rawSecureStorage.substring( 4 ) ) );

			UtilitiesSDK.resetBytesArray( tmpSecureStorageKey );
		}
		else 
		{
			// the content covered by the HMAC tag (everything but the trailing 64 hexadecimal characters)
			byte[] fileContent = UtilitiesSDK.hexaToBytes( rawSecureStorage.substring( 0, rawSecureStorage.length() - 64 ) );

			byte[] tmpSecureStorageKey = new byte[32];
			String computedHmac = null;

			if ( formatTag.equals( formatTagWrapped ) )
			{
				// derive encryption key
				mustUpdateStorage = deriveKeyFromParts( passphrase, wrappingIterationNb, keyPart1, keyPart2, keyPart3, keyPart4, tmpSecureStorageKey );

				// assemble MAC key
				byte[] macKey = new byte[64];
				// The MAC key for wrapped-format files is assembled from the second set of four
				// parts in the same 16-byte layout, then wiped after use.
				System.arraycopy( keyPart5, 0, macKey,  0, keyPart5.length );
				System.arraycopy( keyPart6, 0, macKey, 16, keyPart6.length );
				System.arraycopy( keyPart7, 0, macKey, 32, keyPart7.length );
				System.arraycopy( keyPart8, 0, macKey, 48, keyPart8.length );
				computedHmac = computeHmacWithKey( fileContent, macKey );

				UtilitiesSDK.resetBytesArray( macKey );
			}
			else
			{	
				boolean obfuscatedLegacyFile = formatTag.equals( formatTagLegacy );
							
				// decrypt the secure storage key with the sdk key derivation algorithm
				byte[] secureStorageKey = decryptWithMasterKey( encryptedMasterKey, "MASTER_KEY_PLACEHOLDER" );
				
				// For legacy files the keystore key is looked up under the package name rather
				// than the per-file alias, and only if that key exists.
				mustUpdateStorage = deriveKeyInto( passphrase, wrappingIterationNb, secureStorageKey, isKeyAvailable( obfuscatedLegacyFile ), obfuscatedLegacyFile, tmpSecureStorageKey );

				UtilitiesSDK.resetBytesArray( secureStorageKey );
				
    			computedHmac = computeHmac( fileContent );
			}
			
			// read the HMAC authentication tag from the secure storage (64 hexadecimal characters)
			String hmac = rawSecureStorage.substring( rawSecureStorage.length() - 64, rawSecureStorage.length() );
			
			// verify the secure storage HMAC fingerprint
			if ( ! computedHmac.equals( hmac ) )
			{
				throw new SecureStorageSDKException( -4316 );
			}
			
			// decrypt the secure storage with the secure storage key
			String iv = rawSecureStorage.substring( 4, 4 + 32 );
			String encryptedContent = rawSecureStorage.substring( 4 + 32, rawSecureStorage.length() - 64 );

			decryptResponse = UtilitiesSDK.decrypt( (byte) 3,
													(byte) 3,
													tmpSecureStorageKey, 
													UtilitiesSDK.hexaToBytes( iv ), 
													UtilitiesSDK.hexaToBytes( encryptedContent) );
			UtilitiesSDK.resetBytesArray( tmpSecureStorageKey );
		}

		if ( decryptResponse.getReturnCode() != 0 )
		{	
			throwCryptoError( decryptResponse.getReturnCode() );
			return mustUpdateStorage;
		}
		
		try
		{
			// parse correctly the secure storage
			String parsedDecryptedRawSecureStorage = new String( decryptResponse.getOutputData() );
			
			// we parse the secure storage to re-encrypt the entries with class vars
			parseEntries( parsedDecryptedRawSecureStorage );
		}
		catch ( SecureStorageSDKException e )
		{
			// A legacy file whose content did not parse is retried with a key derived without the
			// keystore MAC. This covers legacy files that were written when no keystore key was
			// used.
			if ( e.getErrorCode() == -4305 
					&& formatTag.equals( formatTagLegacy ) )
			{
				// decrypt the secure storage key with the sdk key derivation algorithm
				byte[] secureStorageKey = decryptWithMasterKey( encryptedMasterKey, "MASTER_KEY_PLACEHOLDER" );

				byte[] tmpSecureStorageKey = new byte[ 32 ];

				mustUpdateStorage = deriveKey( passphrase, wrappingIterationNb, secureStorageKey, false, tmpSecureStorageKey );

				UtilitiesSDK.resetBytesArray( secureStorageKey );

				decryptResponse = decryptPayload( rawSecureStorage, tmpSecureStorageKey );
				if ( decryptResponse.getReturnCode() != 0 )
				{
					throwCryptoError( decryptResponse.getReturnCode() );
					return mustUpdateStorage;
				}

				parseEntries( new String( decryptResponse.getOutputData() ) );
			}
			else
			{
				// pass through
				throw e;
			}
		}

		return mustUpdateStorage;
	}

	private static UtilitiesSDKCryptoResponse decryptPayload( String rawSecureStorage, byte[] tmpSecureStorageKey )
	{
		String iv = rawSecureStorage.substring( 4, 4 + 32 );
		String encryptedContent = rawSecureStorage.substring( 4 + 32, rawSecureStorage.length() - 64 );

		UtilitiesSDKCryptoResponse decryptResponse = UtilitiesSDK.decrypt( (byte) 3,
																		   (byte) 3,
																		   tmpSecureStorageKey,
																		   UtilitiesSDK.hexaToBytes( iv ),
																		   UtilitiesSDK.hexaToBytes( encryptedContent ) );
		// This wipes the caller's key array, so the caller must not use tmpSecureStorageKey
		// afterwards.
		UtilitiesSDK.resetBytesArray( tmpSecureStorageKey );

		return decryptResponse;
	}

	//
	// Parse the secure storage.
	//
	private void parseEntries( String rawSecureStorage ) throws SecureStorageSDKException
	{
		try
		{
			this.stringEntries = new HashMap<String, byte[]>();
			this.bytesEntries = new HashMap<String, byte[]>();
			
			// split entries
			String[] entries = rawSecureStorage.split( entrySeparator );
			
			// if it's an empty file there is an empty entry and nothing else
			if ( ( entries.length == 1 ) 
					&& ( entries[ 0 ].length() == 0 ) )
			{
				return;
			}
			
			for ( String entry : entries ) 
			{
				String[] currEntry = entry.split( fieldSeparator );
				
				if (currEntry.length < 2)
				{
					throw new SecureStorageSDKException( -4305 );
				}
				
				String currKey = currEntry[ 0 ];
				String currValue = currEntry[ 1 ];				
				// Each entry is key, value and type in that order, joined by the field separator,
				// as produced by serializeEntries.
				String currType = currEntry[ 2 ];
				
				// type 0 is a string entry, anything else a byte array entry
				if ( Byte.parseByte( currType ) == 0 )
				{
					byte[] currEncryptedValue = encrypt( currValue.getBytes() );
					stringEntries.put( currKey, currEncryptedValue );
				}
				else
				{
					byte[] currEncryptedValue = encrypt( UtilitiesSDK.hexaToBytes( currValue ) );
					bytesEntries.put( currKey, currEncryptedValue );
				}
			}
		}
		catch ( Exception e )
		{
			// Every parse failure, including a missing field or a non-numeric type, becomes -4305.
			// loadAndVerify relies on that code to trigger the legacy retry.
			throw new SecureStorageSDKException( -4305 );
		}
	}
	
	//
	// Format secure storage entries.
	//
	private String serializeEntries() throws SecureStorageSDKException
	{
		// format secure storage entries
		boolean isFirstEntry = true;
		
		StringBuilder ssBuilder = new StringBuilder();

		for ( Entry<String,byte[]> entry : stringEntries.entrySet() )
		{
			String currKey = (String) entry.getKey();
			byte[] currEntry = (byte[]) entry.getValue();
			byte[] currDecryptedEntry = decrypt( currEntry );
			
			if ( ! isFirstEntry )
			{
				ssBuilder.append( entrySeparator );
			}
			else
			{
				isFirstEntry = false;
			}
			
			ssBuilder.append( currKey );
			ssBuilder.append( fieldSeparator );
			ssBuilder.append( new String( currDecryptedEntry ) );
			ssBuilder.append( fieldSeparator );
			// The 0 and 1 written as type markers must match the check in parseEntries.
			ssBuilder.append( 0 );
		}
		
		for ( Entry<String,byte[]> entry : bytesEntries.entrySet() )
		{
			String currKey = (String) entry.getKey();
			byte[] currEntry = (byte[]) entry.getValue();
			byte[] currDecryptedEntry = decrypt( currEntry );
			
			if ( ! isFirstEntry )
			{
				ssBuilder.append( entrySeparator );
			}
			else
			{
				isFirstEntry = false;
			}
			
			ssBuilder.append( currKey );
			ssBuilder.append( fieldSeparator );
			ssBuilder.append( UtilitiesSDK.bytesToHexa( currDecryptedEntry ) );
			ssBuilder.append( fieldSeparator );
			ssBuilder.append( 1 );
		}
		
		return ssBuilder.toString();
	}
	
	//  
	// Write the secure storage file on the disk.
	//
	private void writeFile( Context context, String fileContent ) throws Exception 
	{
		FileOutputStream fos = null;

		try 
		{
	        String storageFileName = getStorageFileName( fileName );
	        // MODE_PRIVATE replaces any previous file content completely.
	        fos = context.openFileOutput( storageFileName, Context.MODE_PRIVATE );
	        fos.write( fileContent.getBytes() );
		}
		finally
		{
			if ( fos != null )
			{
				try 
				{
					// flush the stream, get the underlying file descriptor and close the stream
					fos.flush();
					// Syncing the descriptor before close pushes the bytes to storage, so a crash
					// right after write() does not leave a truncated file.
					fos.getFD().sync();
					fos.close();
				} 
				catch ( IOException ex )
				{
					// we can't do more
					throw ex;
				}
			}
		}
	}

	//  
    // Read the secure storage file from the disk.
	//
	private String readFile( String filename, Context context ) throws SecureStorageSDKException, Exception
	{
		String rawSecureStorage = null;

		FileInputStream fis = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		int length;

		try
		{
			fis = context.openFileInput( getStorageFileName( filename ) );				
			// The file is read in 1 KB chunks until end of stream; the whole content is then
			// decoded as one string.
			while ((length = fis.read( buffer )) != -1)
			{
				bos.write( buffer, 0, length );
			}

			rawSecureStorage = new String( bos.toByteArray() );
		}
		catch (Exception e)
		{
			// Any read failure is reported as a malformed storage (-4305).
			throw new SecureStorageSDKException( -4305, e );
		}
	    finally
	    {
	    	try
			{
				if ( fis != null )
				{
					fis.close();
				}
			}
			catch ( IOException e ) 
			{
				throw e;
			}
	    }
		
		return rawSecureStorage;
	}

    private static void throwCryptoError(int returnCode) throws SecureStorageSDKException
    {
        // Every failure from the crypto layer is mapped to -4300, with the library return code
        // carried in the cause.
        throw new SecureStorageSDKException(-4300,
                new Throwable(UtilitiesSDK.decodeHiddenString("24B83C7076132D40D270E19B5CF46574CCDE3167") + returnCode));
    }

	//
	// secure storage file name when written on disk.
	//
	private static String getStorageFileName( String filename )
	{
		// Every on-disk name carries this prefix, so delete, read and write must all go through
		// this method.
		return fileNamePrefix + filename;
	}

	//
	// KEYSTORE METHODS
	//
	@Deprecated
	@TargetApi(Build.VERSION_CODES.M)
	@SuppressLint("TrulyRandom")
	public static boolean isProtectedBySecureHardware()
	{
		boolean secureHardwareProtected = false;

		if ( secureHardwareSupported )
		{
			try
			{
				// Create a temporary key under a random alias
				String hexAlias = UtilitiesSDK.bytesToHexa( generateRandomBytes( 32 ) );

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder( hexAlias, KeyProperties.PURPOSE_SIGN );
                builder.setKeySize( 512 );
				builder.setUserAuthenticationRequired( false );

				KeyGenParameterSpec keySpec = builder.build();

				KeyGenerator keyGenerator = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_HMAC_SHA256, keyStoreProvider );
				keyGenerator.init( keySpec );
				SecretKey key = keyGenerator.generateKey();

				// query key information to retrieve the environment in which it is stored
				SecretKeyFactory factory = SecretKeyFactory.getInstance( key.getAlgorithm(), keyStoreProvider );
				KeyInfo info = (KeyInfo) factory.getKeySpec( key, KeyInfo.class );

				secureHardwareProtected = info.isInsideSecureHardware();

				// Delete the temporary key
				KeyStore keyStore = KeyStore.getInstance( keyStoreProvider );
				// The temporary key is deleted only after KeyInfo is read; if an exception is
				// thrown before this point, the probe key stays in the keystore.
				keyStore.load( null );
				keyStore.deleteEntry( hexAlias );
			}
			catch ( Exception e )
			{
				// any failure is reported as not protected
				secureHardwareProtected = false;
			}
		}

		return secureHardwareProtected;	
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean isSecureHardwareProtected()
	{
		boolean secureHardwareProtected = false;

		if ( secureHardwareSupported )
		{			
			try
			{
				KeyStore keyStore = KeyStore.getInstance( keyStoreProvider );
				keyStore.load( null );
				// If no key exists under the alias, the call throws and the method returns false.
				SecretKey key = (SecretKey) keyStore.getKey( getKeyAlias(), null );

				SecretKeyFactory factory = SecretKeyFactory.getInstance( key.getAlgorithm(), keyStoreProvider );
				KeyInfo info = (KeyInfo) factory.getKeySpec( key, KeyInfo.class );

				secureHardwareProtected = info.isInsideSecureHardware();
			}
			catch ( Exception e ) { /* reported as not protected */ }
		}

		return secureHardwareProtected;
	}
		
	@TargetApi(Build.VERSION_CODES.M)
	@SuppressLint("TrulyRandom")
	private void createHardwareKey() throws SecureStorageSDKException
	{
		try 
		{
			// the key alias is derived from the storage file name.
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder( getKeyAlias(), KeyProperties.PURPOSE_SIGN );
			builder.setKeySize( 512 );
			builder.setUserAuthenticationRequired( false );

			KeyGenParameterSpec keySpec = builder.build();

			// generate the HMAC-SHA256 key inside the keystore.
			KeyGenerator keyGenerator = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_HMAC_SHA256, keyStoreProvider );
			keyGenerator.init( keySpec );
			keyGenerator.generateKey();
		}
		catch (Exception e)
		{
			throw new SecureStorageSDKException( -4300 );
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@SuppressLint("TrulyRandom")
	private void deleteHardwareKey() throws SecureStorageSDKException
	{
		try 
		{
			KeyStore keyStore = KeyStore.getInstance( keyStoreProvider );
			keyStore.load( null );
			if ( keyStore.containsAlias( getKeyAlias() ) ) 
			{
				keyStore.deleteEntry( getKeyAlias() );
			}
		}
		catch (Exception e)
		{	
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}
	
	private boolean hasKeyForAlias(final boolean migrateFromLegacy) throws SecureStorageSDKException
	{
		boolean hasKey = false;
		
		// Legacy storages used the package name as the alias; current ones use the hashed
		// file-name alias.
		String alias = (migrateFromLegacy) ? SecureStorageSDK.packageName : getKeyAlias();

		try 
		{
			KeyStore keyStore = KeyStore.getInstance( keyStoreProvider );
			keyStore.load( null );

			hasKey = keyStore.containsAlias( alias );
		}
		catch ( Exception e ) { /* reported as missing */ }

		return hasKey;
	}

	
	private boolean hasKey() throws SecureStorageSDKException
	{
		return hasKeyForAlias(false);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean computeKeystoreMac(final byte[] secureStorageKey, boolean migrateFromLegacy, byte[] result) throws SecureStorageSDKException 
	{
		byte[] data = new byte[0];

		try 
		{
			KeyStore keyStore = KeyStore.getInstance( keyStoreProvider );
			keyStore.load( null );

			String actualAlias = (migrateFromLegacy) ? SecureStorageSDK.packageName : getKeyAlias();

			// With no key under the alias, the method returns false and leaves result untouched.
			// The caller then copies that unchanged array over its key.
			if ( keyStore.containsAlias(actualAlias) ) 
			{
				SecretKey key = (SecretKey) keyStore.getKey( actualAlias, null );
				Mac mac = Mac.getInstance( SecureStorageSDK.macAlgorithm );
				mac.init( key );

				byte[] finalResult = mac.doFinal( secureStorageKey );
				// The keystore HMAC-SHA256 output of the derived key becomes the final storage
				// key; only 32 bytes are copied.
				System.arraycopy(finalResult, 0, result, 0, 32);

				// the key must be regenerated if its information cannot be queried
				try
				{
					SecretKeyFactory factory = SecretKeyFactory.getInstance( key.getAlgorithm(), keyStoreProvider );
					( (KeyInfo) factory.getKeySpec( key, KeyInfo.class ) ).isInsideSecureHardware();
					// A readable KeyInfo means the key is usable as is, and false tells the caller
					// not to regenerate it.
					return false;
				}
				catch ( Exception e ) { }

				return true;
			} 
			else 
			{
				return false;
			}
		}
		catch ( UnrecoverableKeyException e )
		{
			// A key that exists but cannot be recovered is reported separately (-4317), so callers
			// can tell it apart from general failures.
			throw new SecureStorageSDKException( -4317 );
		}
		catch ( Exception e )
		{
			throw new SecureStorageSDKException( -4300,
												 e );
		}
	}

	private boolean isDefaultKeyAvailable() throws SecureStorageSDKException
	{
		return isKeyAvailable( false );
	}

	private boolean isKeyAvailable( boolean migrateFromLegacy) throws SecureStorageSDKException
	{
		return secureHardwareSupported && hasKeyForAlias(migrateFromLegacy);
	}
	
    private String getKeyAlias() throws SecureStorageSDKException
    {
        // the alias is the hexadecimal hash of the file name and a fixed suffix.
        String keyAlias = fileName + "329D2D6C";

        // The hash is hex encoded so the alias is a plain ASCII string usable by the keystore.
        UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.hash( (byte) 3, keyAlias.getBytes() );
        if ( cryptoResponse.getReturnCode() != 0 )
        {
            throwCryptoError( cryptoResponse.getReturnCode() );
        }

        return UtilitiesSDK.bytesToHexa( cryptoResponse.getOutputData() );
    }
}
