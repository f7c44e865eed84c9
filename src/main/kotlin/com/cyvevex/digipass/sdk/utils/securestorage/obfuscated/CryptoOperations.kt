package com.cyvevex.digipass.sdk.utils.securestorage.obfuscated

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

/**
 * Each UtilitiesSDK failure is passed to SecureStorageSDK.throwWithErrorCode, so the null or true
 * returns after those calls are reached only if that call returns.
 */
internal object CryptoOperations {

    /**
     * A portion of the salt used for obfuscated security purposes.
     */
    @JvmField
    val saltPart1 = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).toByteArray()

    /**
     * A portion of the salt used for obfuscated security purposes.
     */
    @JvmField
    val saltPart2 = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).toByteArray()

    /**
     * A portion of the salt used for obfuscated security purposes.
     */
    @JvmField
    val saltPart3 = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).toByteArray()

    /**
     * A portion of the salt used for obfuscated security purposes.
     */
    @JvmField
    val saltPart4 = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).toByteArray()


    internal val keyStoreType: String = HexCodec.buildStringXored()

    private val macAlgorithm: String = HexCodec.buildStringRotated()

    @JvmStatic
    fun computeHmac(data: ByteArray?, hmacKey: ByteArray): String? {
        val md = UtilitiesSDK.hmac(UtilitiesSDKConstants.HMAC_MECHANISM_SHA256, data, hmacKey)
        if (md.returnCode != 0) {
            SecureStorageSDK.throwWithErrorCode(md.returnCode)
            return null
        }
        // The MAC is returned as hex text, not raw bytes.
        return HexCodec.toHex(md.outputData)
    }

    /**
     * Computes the salted HMAC of the given data.
     *
     *
     * The HMAC key is the hash of the salts and the provided
     * secureEncryptionKey.
     *
     * @param data                SENSITIVE: the data to authenticate.
     * @param secureEncryptionKey SENSITIVE: The current secure encryption key computed from the challenge.
     * @return The encoded salted HMAC.
     * @throws SecureStorageSDKException On internal error.
     */
    @JvmStatic
    fun computeSaltedHmac(data: ByteArray, secureEncryptionKey: ByteArray): String? {
        var hmacKey: ByteArray? = null
        var hmacKeySalt: ByteArray? = null
        var hashInput: ByteArray? = null
        try {
            // The four parts are joined in order 1 to 4, giving 64 bytes. Changing any part or the
            // order changes every HMAC key, so previously stored MACs no longer match.
            hmacKeySalt = ByteArray(saltPart1.size + saltPart2.size + saltPart3.size + saltPart4.size)
            System.arraycopy(saltPart1, 0, hmacKeySalt, 0, saltPart1.size)
            System.arraycopy(saltPart2, 0, hmacKeySalt, saltPart1.size, saltPart2.size)
            System.arraycopy(saltPart3, 0, hmacKeySalt, saltPart1.size + saltPart2.size, saltPart3.size)
            System.arraycopy(saltPart4, 0, hmacKeySalt, saltPart1.size + saltPart2.size + saltPart3.size, saltPart4.size)

            // The hash input is the salt followed by the key; for a 32-byte key that is 96 bytes.
            val buffer = ByteArrayOutputStream()
            buffer.write(hmacKeySalt)
            buffer.write(secureEncryptionKey)
            hashInput = buffer.toByteArray()

            run {
                val hash = UtilitiesSDK.hash(UtilitiesSDKConstants.HASH_MECHANISM_SHA256, hashInput)
                if (hash.returnCode != 0) {
                    SecureStorageSDK.throwWithErrorCode(hash.returnCode)
                }
                // This is reached only when the hash succeeded, so hmacKey is set before the call
                // below.
                hmacKey = hash.outputData
            }
            return computeHmac(data, hmacKey!!)
        } finally {
            HexCodec.wipe(hmacKeySalt)
            HexCodec.wipe(hmacKey)
            HexCodec.wipe(hashInput)
        }
    }

    /**
     * Joins the four salt parts into one salt and derives the key from it.
     *
     * @param password       Password to be used for the derived key.
     * @param numberOfCycles Number of iterations used for the key derivation.
     * @param derivedKey     Receives the derived key.
     * @param keyAlias       Alias of the KeyStore key.
     */
    @JvmStatic
    fun deriveKeyFromSaltParts(password: String?, numberOfCycles: Int, saltPart1: ByteArray, saltPart2: ByteArray,
                               saltPart3: ByteArray, saltPart4: ByteArray, derivedKey: ByteArray, keyAlias: String): Boolean {
        // The parts go at offsets 0, 16, 32 and 48. A part longer than 16 bytes makes arraycopy
        // throw, and a shorter one leaves zero bytes before the next offset.
        val salt = ByteArray(64)
        System.arraycopy(saltPart1, 0, salt, 0, saltPart1.size)
        System.arraycopy(saltPart2, 0, salt, 16, saltPart2.size)
        System.arraycopy(saltPart3, 0, salt, 32, saltPart3.size)
        System.arraycopy(saltPart4, 0, salt, 48, saltPart4.size)
        // With no KeyStore override the forged flag is never set, so this returns false whenever
        // derivation succeeds.
        return deriveAndVerifyKey(password, numberOfCycles, salt, false, false, derivedKey, keyAlias)
    }

    /**
     * Derives a 32 byte key from the password and the salt.
     *
     * @param password                 Password to be used for the derived key; null is used as an empty password.
     * @param numberCyclesIterations   Number of iterations used for the key derivation.
     * @param salt                     Salt used for the key derivation.
     * @param overrideSecureStorageKey If {@code true} the derived key is replaced by its HMAC
     * computed with the SecureStorage related KeyStore key. If that key does not exist the
     * derived key is filled with zeros.
     * @param obfuscateKeyName         If {@code true} the package name is used as KeyStore alias.
     * @param derivedKey               Receives the derived key.
     * @param keyAlias                 Alias of the SecureStorage related KeyStore key.
     * @return {@code true} If the key derivation failed or the key information of the
     * stored KeyStore key could not be queried, {@code false} otherwise.
     * @throws SecureStorageSDKException On error.
     */
    @JvmStatic
    fun deriveAndVerifyKey(password: String?, numberCyclesIterations: Int, salt: ByteArray,
                           overrideSecureStorageKey: Boolean, obfuscateKeyName: Boolean, derivedKey: ByteArray,
                           keyAlias: String): Boolean {
        // A null password derives from zero bytes. The UTF-8 bytes are wiped right after
        // derivation.
        val passwordBytes = password?.toByteArray() ?: ByteArray(0)
        val derivation = UtilitiesSDK.deriveKey(UtilitiesSDKConstants.SKD_MECHANISM_PBKDF2_HMAC_SHA256, passwordBytes, salt, numberCyclesIterations, 32)
        HexCodec.wipe(passwordBytes)
        if (derivation.returnCode != 0) {
            SecureStorageSDK.throwWithErrorCode(derivation.returnCode)
            return true
        }
        // derivedKey must hold at least 32 bytes; only the first 32 are written.
        System.arraycopy(derivation.outputData, 0, derivedKey, 0, 32)

        /*
             * The derived key is bound through an HMAC to an integrity key
             * stored in the keystore. If the key information of this integrity
             * key cannot be queried, the key is reported as potentially forged.
             */
        var potentiallyForged = false

        if (overrideSecureStorageKey) {
            // This starts zero-filled, so when the alias is absent derivedKey ends up all zeros.
            val bytesToEnrol = ByteArray(32)
            var integrityKey: SecretKey? = null
            try {
                val keyStore = KeyStore.getInstance(keyStoreType)
                keyStore.load(null)

                var keyStoreKeyAlias = keyAlias

                if (obfuscateKeyName) {
                    // The package name is used as key alias
                    keyStoreKeyAlias = SecureStorageSDK.packageName!!
                }

                if (keyStore.containsAlias(keyStoreKeyAlias)) {
                    // The entry is read with a null password. A non-SecretKey entry fails the cast
                    // and is reported as -4300.
                    integrityKey = keyStore.getKey(keyStoreKeyAlias, null)!! as SecretKey

                    val mac = Mac.getInstance(macAlgorithm)
                    mac.init(integrityKey)
                    val macValue = mac.doFinal(derivedKey)
                    // Only the first 32 bytes of the MAC replace the key, so the MAC output must
                    // be at least 32 bytes.
                    System.arraycopy(macValue, 0, bytesToEnrol, 0, 32)
                }
            } catch (e: UnrecoverableKeyException) {
                throw SecureStorageSDKException(-4317)
            } catch (e: Exception) {
                throw SecureStorageSDKException(-4300, e)
            }

            // Only whether KeyInfo can be read matters here; the hardware flag itself is
            // discarded. A failure sets the flag but the key is still replaced below.
            if (integrityKey != null) {
                try {
                    // Query the system keystore for the key information
                    val keyFactory = SecretKeyFactory.getInstance(integrityKey.algorithm, keyStoreType)
                    val keyInfo = keyFactory.getKeySpec(integrityKey, KeyInfo::class.java) as KeyInfo
                    keyInfo.isInsideSecureHardware
                } catch (e: Exception) {
                    potentiallyForged = true
                }
            }

            // This runs whether or not the alias existed.
            System.arraycopy(bytesToEnrol, 0, derivedKey, 0, 32)
        }

        return potentiallyForged
    }

    @JvmStatic
    fun deriveAndVerifyKeySimple(password: String?, numberCyclesIterations: Int, salt: ByteArray, withHandleForge: Boolean, derivedKey: ByteArray, keyAlias: String): Boolean {
        // The package-name alias is never used here, so keyAlias is always the alias.
        return deriveAndVerifyKey(password, numberCyclesIterations, salt, withHandleForge, false, derivedKey, keyAlias)
    }

    /**
     * Generates a byte array with random bytes.
     *
     * @param size Size of the byte array to generate.
     * @return Byte array with random bytes.
     * @throws SecureStorageSDKException On error during generating the random bytes.
     */
    @JvmStatic
    fun generateRandomBytes(size: Int): ByteArray {
        val rand = UtilitiesSDK.generateRandomByteArray(size)

        if (rand.returnCode != 0) {
            SecureStorageSDK.throwWithErrorCode(rand.returnCode)
        }
        return rand.outputData!!
    }

    /**
     * Creates a new HMAC key in the Android KeyStore.
     *
     * @param keyAlias the new name of the key
     * @throws SecureStorageSDKException
     */
    @JvmStatic
    @TargetApi(23)
    @SuppressLint("TrulyRandom")
    fun createHmacKey(keyAlias: String) {
        try {
            val spec = generateNewKeyGenParameterSpec(keyAlias)
            // Every failure becomes -4300 with no cause attached.
            val keyGen = KeyGenerator.getInstance("HmacSHA256", keyStoreType)
            keyGen.init(spec)

            keyGen.generateKey()

        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300)
        }

    }

    @Deprecated("Use the non static method {@link #isSecureHardwareProtected()} instead. Two\n\t     instances of the Secure Storage may have different results.")
    @JvmStatic
    @TargetApi(23)
    @SuppressLint("TrulyRandom")
    fun probeSecureHardware(): Boolean {
        // This returns without touching the KeyStore when the platform reports no support.
        if (!SecureStorageSDK.isSecureHardwareSupported) {
            return false
        }

        var isInSecureHardware = false

        try {
            // Random alias for a temporary probe key
            val keyName = HexCodec.toHex(generateRandomBytes(32))

            val spec = generateNewKeyGenParameterSpec(keyName)
            val keyGen = KeyGenerator.getInstance("HmacSHA256", keyStoreType)
            keyGen.init(spec)

            val key = keyGen.generateKey()

            // Query the system keystore to check if the key is secured in the
            // Secure Element
            val keyFactory = SecretKeyFactory.getInstance(key.algorithm, keyStoreType)
            val keyInfo = keyFactory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
            isInSecureHardware = keyInfo.isInsideSecureHardware

            val keyStore = KeyStore.getInstance(keyStoreType)
            keyStore.load(null)

            // The probe key is deleted only when every step above succeeded.
            keyStore.deleteEntry(keyName)

        } catch (e: Exception) {
            // Any failure is reported as not being in secure hardware.
            isInSecureHardware = false
        }

        return isInSecureHardware
    }

    /**
     * Decrypts data using the provided key and known parameters.
     *
     * @param encryptedData    SENSITIVE: the data to be decrypted.
     * @param dataEncryptionKey    SENSITIVE DO NOT LOG: the encryption key.
     * The key size needs to match the one used for encryption.
     * @return Decrypted data.
     */
    @JvmStatic
    fun decryptData(encryptedData: EncryptedValue, dataEncryptionKey: ByteArray): ByteArray? {
        // The IV stored with the value is used; a key of the wrong size makes the SDK return a
        // failure code.
        val dec = UtilitiesSDK.decrypt(UtilitiesSDKConstants.CRYPT_MECHANISM_AES, UtilitiesSDKConstants.CRYPT_MODE_CTR, dataEncryptionKey, encryptedData.iv, encryptedData.data)

        if (dec.returnCode != 0) {
            SecureStorageSDK.throwWithErrorCode(dec.returnCode)
            return null
        }
        // A null output on success becomes an empty array.
        return dec.outputData ?: ByteArray(0)
    }

    /**
     * Generates a new key generation parameter specification for an HMAC
     * signing key in the keystore.
     */
    @TargetApi(23)
    private fun generateNewKeyGenParameterSpec(keyName: String): KeyGenParameterSpec {
        val builder = KeyGenParameterSpec.Builder(
                keyName,
                KeyProperties.PURPOSE_SIGN)
        // Key size matches the SHA-256 input block size.
        builder.setKeySize(512)

        // The key is usable without the user authenticating first.
        builder.setUserAuthenticationRequired(false)

        return builder.build()
    }

    /**
     * Each Int keeps only its low 8 bits, so 200 becomes -56.
     */
    fun IntArray.toByteArray(): ByteArray = ByteArray(size) { get(it).toByte() }
}
