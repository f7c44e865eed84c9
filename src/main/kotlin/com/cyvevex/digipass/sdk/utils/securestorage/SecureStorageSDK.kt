package com.cyvevex.digipass.sdk.utils.securestorage

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.keystore.KeyInfo

import com.cyvevex.digipass.sdk.utils.securestorage.obfuscated.CryptoOperations
import com.cyvevex.digipass.sdk.utils.securestorage.obfuscated.StorageFileHelper
import com.cyvevex.digipass.sdk.utils.securestorage.obfuscated.EncryptedValue
import com.cyvevex.digipass.sdk.utils.securestorage.obfuscated.HexCodec
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import java.util.HashMap

import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

import kotlin.text.Charsets

/**
 * Secure storage - Main class version 2.
 *
 * Stores [String] and [ByteArray] entries in an encrypted file, protected by a key derived
 * from a fingerprint, using the Android KeyStore when available.
 */
open class SecureStorageSDK(
    fileName: String?,
    fingerprint: String,
    iterationNumber: Int,
    context: Context?
) {

    /**
     * Contains hidden methods
     */
    companion object {
        /**
         * Version
         */
        const val VERSION_2: String = "4.28.0"

        /**
         * Maximum length of a storage file name
         */
        const val FILENAME_MAX_LENGTH: Int = 100

        /**
         * Maximum length of an entry key
         */
        const val STORAGE_KEY_MAX_LENGTH: Int = 100

        /**
         * Separator between two entries of the storage content
         */
        @JvmField
        val entrySeparator: String = intArrayOf(126, 100).let { values ->
            String(ByteArray(2) { i -> (values[i] - 148 - 40).toByte() })
        }

        /**
         * Separator between the fields of an entry
         */
        @JvmField
        val fieldSeparator: String = intArrayOf(2, 231).let { values ->
            String(ByteArray(2) { i -> (values[i] + 186 - 250).toByte() })
        }

        /**
         * Salt parts of the older storage formats (placeholder values)
         */
        @JvmField
        val saltA: ByteArray = ByteArray(16)

        @JvmField
        val saltB: ByteArray = ByteArray(16)

        @JvmField
        val saltC: ByteArray = ByteArray(16)

        @JvmField
        val saltD: ByteArray = ByteArray(16)

        /**
         * Checksum key parts of the legacy format (placeholder values)
         */
        @JvmField
        val keyPartAltA: ByteArray = ByteArray(16)

        @JvmField
        val keyPartAltB: ByteArray = ByteArray(16)

        @JvmField
        val keyPartAltC: ByteArray = ByteArray(16)

        @JvmField
        val keyPartAltD: ByteArray = ByteArray(16)

        /**
         * Parts of the default key material (placeholder values)
         */
        @JvmField
        val keyPart1: ByteArray = ByteArray(16)

        @JvmField
        val keyPart2: ByteArray = ByteArray(16)

        @JvmField
        val keyPart3: ByteArray = ByteArray(16)

        @JvmField
        val keyPart4: ByteArray = ByteArray(16)

        /**
         * File header of the oldest storage format
         */
        @JvmField
        val magicHeader: String = HexCodec.storageMagic()

        @JvmField
        val magicLegacy: String = intArrayOf(59, 59, 59, 61).let { values ->
            String(ByteArray(4) { i -> ((values[i] - 11) xor i xor i).toByte() })
        }

        @JvmField
        val magicV2: String = intArrayOf(23, 24, 25, 29).let { values ->
            String(ByteArray(4) { i -> (values[i] - i + 67 - 42).toByte() })
        }

        @JvmField
        val magicV3: String = intArrayOf(80, 80, 80, 88).let { values ->
            String(ByteArray(4) { i ->
                ((((values[i] shl 7) or ((values[i] and 0xff) shr 1)) and 0xff) + 8).toByte()
            })
        }

        @JvmField
        val magicV5: String = intArrayOf(101, 101, 101, 90).let { values ->
            String(ByteArray(4) { i -> (((values[i] xor 0x44) + 157) xor 0x8e).toByte() })
        }

        /**
         * File header written by [saveEntries]
         */
        @JvmField
        val fileMagic: String = magicV5

        init {
            HexCodec.initialize()
        }

        /**
         * Application package name, obtained from the context in the [init] method
         */
        @JvmField
        var packageName: String? = null

        /**
         * Indicate the Android API is supporting the Keystore.
         */
        @JvmField
        var isSecureHardwareSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        /**
         * Android KeyStore name
         */
        @JvmField
        val keyStoreType: String = HexCodec.keyStoreName()

        init {
            HexCodec.finishInitialization()
        }

        /**
         * SecureStorageSDK initialization
         * @param fileName Unique name to identify your storage object and its content.
         *                 Must be alphanumeric and can also used [-_.].
         * @param fingerprint Fingerprint used as password to secure storage.
         * @param iterationNumber Number of iterations for the key derivation.
         * @throws SecureStorageSDKException If an error occurred.
         */
        @JvmStatic
        fun init(
            fileName: String?,
            fingerprint: String,
            iterationNumber: Int,
            context: Context?
        ): SecureStorageSDK {
            return SecureStorageSDK(fileName, fingerprint, iterationNumber, context)
        }

        /**
         * Delete storage file.
         * Notice, the Android KeyStore is not deleted.
         * @param fileName Storage file name.
         */
        @JvmStatic
        fun delete(fileName: String?, context: Context?) {
            try {
                checkFileName(fileName)
                requireContext(context)
                // Deleting a storage that does not exist is an error (-4304), not a no-op.
                if (!StorageFileHelper.hasStoredFileName(fileName!!, context!!)) {
                    throw SecureStorageSDKException(-4304)
                }
                val path = context.noBackupFilesDir.absolutePath
                // The result of File.delete() is not checked.
                File(path + "/" + (StorageFileHelper.filePrefix + fileName)).delete()
            } catch (e: SecureStorageSDKException) {
                throw e
            } catch (e: Exception) {
                throw SecureStorageSDKException(-4300, e)
            }
        }

        /**
         * Check Context
         */
        @JvmStatic
        fun requireContext(context: Context?) {
            if (context == null) {
                throw SecureStorageSDKException(-4306)
            }
        }

        /**
         * Check iteration number
         */
        @JvmStatic
        fun requirePositive(enrollKey: Int) {
            if (enrollKey <= 0) {
                throw SecureStorageSDKException(-4307)
            }
        }

        /**
         * Check the provided file name
         */
        @JvmStatic
        fun checkFileName(fileName: String?) {
            if (fileName != null) {
                // The allowed punctuation is replaced with a letter so that the alphanumeric check
                // accepts it. The character check runs before the length check.
                val clone = fileName.replace('-', 'x').replace('_', 'x').replace('.', 'x')
                if (!HexCodec.isAlphanumeric(clone)) {
                    throw SecureStorageSDKException(-4303)
                } else if (fileName.isEmpty() || fileName.length > FILENAME_MAX_LENGTH) {
                    throw SecureStorageSDKException(-4302)
                }
            } else {
                throw SecureStorageSDKException(-4301)
            }
        }

        /**
         * Check the provided key
         */
        @JvmStatic
        fun checkKey(key: String?) {
            if (key != null) {
                // Keys must be 1 to 100 characters and alphanumeric.
                if (key.length <= STORAGE_KEY_MAX_LENGTH && key.isNotEmpty()) {
                    if (!HexCodec.isAlphanumeric(key)) {
                        throw SecureStorageSDKException(-4310)
                    }
                } else {
                    throw SecureStorageSDKException(-4309)
                }
            } else {
                throw SecureStorageSDKException(-4308)
            }
        }

        /**
         * Check the provided value
         */
        @JvmStatic
        fun checkValue(value: String?) {
            if (value != null) {
                // Values are joined into the file with these separators, so a value containing one
                // would split incorrectly on reload.
                if (value.contains(entrySeparator) || value.contains(fieldSeparator)) {
                    throw SecureStorageSDKException(-4314)
                }
            } else {
                throw SecureStorageSDKException(-4312)
            }
        }

        /**
         * Throw an unexpected-error exception carrying the given error code
         */
        @JvmStatic
        fun throwWithErrorCode(errorCode: Int) {
            val values = intArrayOf(68, 106, 113, 97, 113, 102, 98, 102, 35, 85, 73, 59, 39, 99, 119, 120, 122, 94, 35)
            // The error code is appended to the message, and the message is carried as the cause
            // of a -4300 exception.
            val message = String(ByteArray(19) { i -> ((values[i] + 5) xor i).toByte() })
            throw SecureStorageSDKException(-4300, Throwable(message + errorCode))
        }

        /**
         * Decrypt the storage content: characters 4 to 36 hold the IV, the rest up to the checksum the encrypted data
         */
        @JvmStatic
        fun decodeCryptoBlob(fileContent: String, key: ByteArray): UtilitiesSDKCryptoResponse {
            // Characters 0 to 3 are the format header and 4 to 35 are the IV as 32 hex characters
            // (16 bytes). The last 64 characters are the checksum, and everything between them is
            // the hex ciphertext. For example, a 164-character file leaves characters 36 to 99,
            // which is 64 hex characters, or 32 bytes of ciphertext.
            val iv = fileContent.substring(4, 36)
            val input = fileContent.substring(36, fileContent.length - 64)
            val result = UtilitiesSDK.decrypt(UtilitiesSDKConstants.CRYPT_MECHANISM_AES, UtilitiesSDKConstants.CRYPT_MODE_CFB, key, HexCodec.fromHex(iv), HexCodec.fromHex(input))
            // The caller's key is wiped here even when decryption fails, so callers must not reuse
            // it afterwards.
            HexCodec.wipe(key)
            return result
        }
    }

    /**
     * Storage file name
     */
    val fileName: String

    /**
     * Entries map - [String]
     */
    lateinit var stringEntries: MutableMap<String, EncryptedValue>

    /**
     * Entries map - [ByteArray]
     */
    lateinit var bytesEntries: MutableMap<String, EncryptedValue>

    /**
     * AES key used to protect the entries content
     */
    lateinit var masterKey: ByteArray

    // region general
    init {
        try {
            // Raise if context is null
            requireContext(context)
            // Throw exception if the file name is wrong
            checkFileName(fileName)
            // Raise exception if the number of iterations is wrong
            requirePositive(iterationNumber)

            // Migrate storage file if needed
            migrateFileToNoBackup(context, fileName!!)
            // This sets the shared companion field. isKeyStoreAliasPresent(true) uses it as the
            // legacy alias.
            packageName = context!!.packageName
            this.fileName = fileName
            // Create new master key
            masterKey = CryptoOperations.generateRandomBytes(32)
            // Check if storage file exists
            if (StorageFileHelper.hasStoredFile(fileName, context)) {
                val hasMigrated = loadEntries(fingerprint, iterationNumber, fileName, context)

                // For files in an older format, the old KeyStore entry is removed first, and then
                // write() creates a fresh key and saves the file with fileMagic.
                if (hasMigrated) {
                    // remove Keystore entry
                    deleteKeyStoreKey()
                    // write file entries with new format
                    write(fingerprint, iterationNumber, context)
                } else {
                    // Do nothing
                }
            } else {
                // Only a new storage starts with empty maps. Otherwise the maps are filled by
                // parseEntries inside loadEntries.
                stringEntries = HashMap()
                bytesEntries = HashMap()
            }
        } catch (e: SecureStorageSDKException) {
            throw e
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }

    /**
     * Concatenate the four default key parts
     * @return The 64-byte key material
     */
    fun buildDefaultKey(): ByteArray {
        val defaultKey = ByteArray(64)
        // The parts are placed at offsets 0, 16, 32 and 48, which assumes each part is 16 bytes
        // long to fill the 64-byte buffer.
        System.arraycopy(keyPart1, 0, defaultKey, 0, keyPart1.size)
        System.arraycopy(keyPart2, 0, defaultKey, 16, keyPart2.size)
        System.arraycopy(keyPart3, 0, defaultKey, 32, keyPart3.size)
        System.arraycopy(keyPart4, 0, defaultKey, 48, keyPart4.size)
        return defaultKey
    }

    /**
     * Encrypt a value with a fresh IV, using the master key (shared by put* and the loading of the entries)
     * @param plaintext Clear value bytes
     * @return The resulting [EncryptedValue] (IV + ciphertext)
     * @throws SecureStorageSDKException If the encryption fails
     */
    fun encryptValue(plaintext: ByteArray): EncryptedValue {
        val initVector = CryptoOperations.generateRandomBytes(16)
        val encrypted = UtilitiesSDK.encrypt(
            UtilitiesSDKConstants.CRYPT_MECHANISM_AES,
            UtilitiesSDKConstants.CRYPT_MODE_CTR,
            masterKey, initVector, plaintext
        )
        // A failed encryption raises -4300 through throwWithErrorCode instead of returning an
        // empty value.
        if (encrypted.getReturnCode() != 0) throwWithErrorCode(encrypted.getReturnCode())
        return EncryptedValue(initVector, encrypted.getOutputData())
    }

    /**
     * Migrate old storage file to noBackup directory.
     * @param context The application context
     * @param fileName The name of the storage file
     */
    fun migrateFileToNoBackup(context: Context?, fileName: String) {
        // The file is only moved when it is listed by fileList() and exists in filesDir. The
        // result of renameTo is not checked.
        val files: Array<String> = context!!.fileList()
        for (file in files) {
            if (file == StorageFileHelper.filePrefix + fileName) {
                val source = File(context.filesDir.absolutePath + "/" + (StorageFileHelper.filePrefix + fileName))
                if (source.exists()) {
                    val dest = File(context.noBackupFilesDir.absolutePath + "/" + (StorageFileHelper.filePrefix + fileName))
                    source.renameTo(dest)
                    return
                }
            }
        }
    }

    /**
     * Save the current entries into the storage file.
     * @param key AES key derived from the fingerprint.
     * @param context The application context used to write the storage file.
     * @throws SecureStorageSDKException If an error occurred.
     */
    fun saveEntries(key: ByteArray, context: Context?) {
        // Prepare output buffer
        val outputBuffer = ByteArrayOutputStream()

        // Content of the storage file: entries joined by entrySeparator, each entry being
        // key + fieldSeparator + value + fieldSeparator + type ("0" for String, "1" for ByteArray)
        var first = true
        // The values are decrypted from the master key only to build this plaintext buffer, which
        // is wiped after encryption.
        val storageFileContent: ByteArray
        try {
            // STRING
            for ((entryKey, value) in stringEntries) {
                val valueBytes = CryptoOperations.decryptData(value, masterKey)
                if (!first) {
                    // A separator goes before every entry except the very first, across both maps.
                    // An empty storage therefore produces empty content.
                    outputBuffer.write(entrySeparator.toByteArray())
                } else {
                    first = false
                }
                outputBuffer.write(entryKey.toByteArray())
                outputBuffer.write(fieldSeparator.toByteArray())
                outputBuffer.write(valueBytes)
                outputBuffer.write(fieldSeparator.toByteArray())
                outputBuffer.write("0".toByteArray())
            }

            // BYTES
            for ((entryKey, value) in bytesEntries) {
                val valueBytes = CryptoOperations.decryptData(value, masterKey)
                if (!first) {
                    outputBuffer.write(entrySeparator.toByteArray())
                } else {
                    first = false
                }
                outputBuffer.write(entryKey.toByteArray())
                outputBuffer.write(fieldSeparator.toByteArray())
                outputBuffer.write(HexCodec.toHex(valueBytes).toByteArray())
                outputBuffer.write(fieldSeparator.toByteArray())
                outputBuffer.write("1".toByteArray())
            }

            // Get the storage file content
            storageFileContent = outputBuffer.toByteArray()
            outputBuffer.flush()
        } catch (e: IOException) {
            throw SecureStorageSDKException(-4300)
        }

        // Encrypt storage file content with key
        val initVectorBytes = CryptoOperations.generateRandomBytes(16)
        val result = UtilitiesSDK.encrypt(UtilitiesSDKConstants.CRYPT_MECHANISM_AES, UtilitiesSDKConstants.CRYPT_MODE_CFB, key, initVectorBytes, storageFileContent)
        // Reset copy of storage content for security
        HexCodec.wipe(storageFileContent)
        if (result.getReturnCode() != 0) {
            throwWithErrorCode(result.getReturnCode())
        }

        // File body: magic + hex IV + hex encrypted content + checksum
        val iv = HexCodec.toHex(initVectorBytes)
        val encryptedStorageFileContent = HexCodec.toHex(result.getOutputData())
        val fileStructure = fileMagic + iv + encryptedStorageFileContent
        // The checksum is computed over the hex-decoded header + IV + ciphertext with the same
        // key. It is appended as text and must be 64 characters long, because loadEntries cuts
        // exactly that many.
        val checksum = CryptoOperations.computeSaltedHmac(HexCodec.fromHex(fileStructure), key)
        val fileStructureWithCheckSum = fileStructure + checksum

        // Write to file
        val storageFile = File(context!!.noBackupFilesDir, StorageFileHelper.filePrefix + fileName)
        val stream = FileOutputStream(storageFile)
        try {
            stream.write(fileStructureWithCheckSum.toByteArray())
        } finally {
            // Close file output stream safely
            stream.flush()
            // The sync forces the data to storage before close, so a completed write survives a
            // crash.
            stream.fd.sync()
            stream.close()
        }
    }

    /**
     * Load the entries from the storage file.
     * @param fingerprint Fingerprint used as password to secure storage.
     * @param iterationNumber Number of iterations for the key derivation.
     * @param fileName The name of the storage file
     * @param context The application context
     * @return The key derivation result; true makes the caller rewrite the file.
     * @throws SecureStorageSDKException If an error occurred or if bad fingerprint.
     */
    fun loadEntries(fingerprint: String, iterationNumber: Int, fileName: String, context: Context?): Boolean {
        val checkSumLength = 64
        val outputBuffer = ByteArrayOutputStream()
        val dataBuffer = ByteArray(1024)
        val storageFileInputStream: FileInputStream

        try {
            storageFileInputStream = FileInputStream(File(context!!.noBackupFilesDir, StorageFileHelper.filePrefix + fileName))
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4305, e)
        }

        val storageFileContent: String
        try {
            while (true) {
                val length = storageFileInputStream.read(dataBuffer)
                if (length == -1) {
                    break
                }
                outputBuffer.write(dataBuffer, 0, length)
            }
            storageFileContent = outputBuffer.toByteArray().toString(Charsets.UTF_8)
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4305, e)
        } finally {
            storageFileInputStream.close()
        }

        // Read the file header, i.e. the 4 first characters
        // to determine the format of the file
        val magic = storageFileContent.substring(0, 4)

        var keyPotentiallyForged: Boolean
        val decodedResult: UtilitiesSDKCryptoResponse
        // The oldest format has no IV and no checksum. Everything after the 4-character header is
        // ciphertext, and it is decrypted with a null IV.
        if (magic == magicHeader) {
            val storageKey = ByteArray(32)
            keyPotentiallyForged = CryptoOperations.deriveKeyFromSaltParts(fingerprint, iterationNumber, saltA, saltB, saltC, saltD, storageKey, keyName)
            // Decipher file content
            decodedResult = UtilitiesSDK.decrypt(
                UtilitiesSDKConstants.CRYPT_MECHANISM_AES,
                UtilitiesSDKConstants.CRYPT_MODE_CFB,
                storageKey,
                null,
                HexCodec.fromHex(storageFileContent.substring(4))
            )
            // Reset local copy of key for security
            HexCodec.wipe(storageKey)
        } else {
            val storedHmac: String
            val dataKey: ByteArray
            val recomputedHmac: String
            // The checksum covers the hex-decoded text from the header up to, but not including,
            // the trailing 64 checksum characters. This matches what saveEntries hashes: header +
            // IV + ciphertext.
            val storageFileContentBytes = HexCodec.fromHex(storageFileContent.substring(0, storageFileContent.length - checkSumLength))
            val storedTag = magic
            if (storedTag == magicLegacy) {
                dataKey = ByteArray(32)
                keyPotentiallyForged = CryptoOperations.deriveKeyFromSaltParts(fingerprint, iterationNumber, saltA, saltB, saltC, saltD, dataKey, keyName)
                // Fixed key used for the checksum of this format
                val keyForComputingHmac = ByteArray(64)
                System.arraycopy(keyPartAltA, 0, keyForComputingHmac, 0, keyPartAltA.size)
                System.arraycopy(keyPartAltB, 0, keyForComputingHmac, 16, keyPartAltB.size)
                System.arraycopy(keyPartAltC, 0, keyForComputingHmac, 32, keyPartAltC.size)
                System.arraycopy(keyPartAltD, 0, keyForComputingHmac, 48, keyPartAltD.size)
                recomputedHmac = CryptoOperations.computeHmac(storageFileContentBytes, keyForComputingHmac)!!
                // Reset local copy for security
                HexCodec.wipe(keyForComputingHmac)
            } else {
                val hasHmacSha256Header = storedTag == magicV2
                val storageKey = buildDefaultKey()
                dataKey = ByteArray(32)
                // The KeyStore takes part only from API 23 and only if the alias for this format
                // is already present.
                val useHardwareKeystore = isSecureHardwareSupported && isKeyStoreAliasPresent(hasHmacSha256Header)
                keyPotentiallyForged = CryptoOperations.deriveAndVerifyKey(fingerprint, iterationNumber, storageKey, useHardwareKeystore, hasHmacSha256Header, dataKey, keyName)
                if (storedTag == magicV2 || storedTag == magicV3) {
                    val keyForComputingHmac = ByteArray(64)
                    System.arraycopy(CryptoOperations.saltPart1, 0, keyForComputingHmac, 0, CryptoOperations.saltPart1.size)
                    System.arraycopy(CryptoOperations.saltPart2, 0, keyForComputingHmac, 16, CryptoOperations.saltPart2.size)
                    System.arraycopy(CryptoOperations.saltPart3, 0, keyForComputingHmac, 32, CryptoOperations.saltPart3.size)
                    System.arraycopy(CryptoOperations.saltPart4, 0, keyForComputingHmac, 48, CryptoOperations.saltPart4.size)
                    try {
                        recomputedHmac = CryptoOperations.computeHmac(storageFileContentBytes, keyForComputingHmac)!!
                    } finally {
                        HexCodec.wipe(keyForComputingHmac)
                    }
                } else {
                    recomputedHmac = CryptoOperations.computeSaltedHmac(storageFileContentBytes, dataKey)!!
                }
                HexCodec.wipe(storageKey)
            }

            storedHmac = storageFileContent.substring(
                storageFileContent.length - checkSumLength,
                storageFileContent.length
            )
            // A wrong fingerprint normally shows up here as -4316, because the checksum fails
            // before any decryption is tried.
            if (recomputedHmac != storedHmac) {
                throw SecureStorageSDKException(-4316)
            }

            // decodeCryptoBlob wipes dataKey after use.
            decodedResult = decodeCryptoBlob(storageFileContent, dataKey)
        }

        if (decodedResult.getReturnCode() != 0) {
            throwWithErrorCode(decodedResult.getReturnCode())
        } else {
            try {
                parseEntries(decodedResult.getOutputData())
            } catch (e: SecureStorageSDKException) {
                // For this format, retry with a key derived without the KeyStore
                if (e.errorCode == -4305 && magic == magicV2) {
                    val storageKey = buildDefaultKey()
                    val dataKey = ByteArray(32)
                    keyPotentiallyForged = CryptoOperations.deriveAndVerifyKeySimple(fingerprint, iterationNumber, storageKey, false, dataKey, keyName)
                    HexCodec.wipe(storageKey)

                    val fallbackResult = decodeCryptoBlob(storageFileContent, dataKey)
                    if (fallbackResult.getReturnCode() != 0) {
                        throwWithErrorCode(fallbackResult.getReturnCode())
                    } else {
                        parseEntries(fallbackResult.getOutputData())
                    }
                } else {
                    throw e
                }
            }
        }

        // This is the last derivation result, including the one from the retry path. When it is
        // true, init deletes the KeyStore entry and rewrites the file in the current format.
        return keyPotentiallyForged
    }

    /**
     * Parse the entries contained in the decrypted storage content and populate the in-memory maps
     * @param contentBytes The decrypted storage content
     * @throws SecureStorageSDKException If the content is malformed
     */
    fun parseEntries(contentBytes: ByteArray) {
        try {
            stringEntries = HashMap()
            bytesEntries = HashMap()
            // The content is split byte for byte (ISO-8859-1 maps each byte to one character), so a
            // separator is found only on byte boundaries; each field is then taken in hex form.
            val content = String(contentBytes, Charsets.ISO_8859_1).split(String(entrySeparator.toByteArray(), Charsets.ISO_8859_1))

            // Empty content
            if (content.size == 1 && content[0].isEmpty()) {
                return
            }

            for (entry in content) {
                val entriesField = entry.split(String(fieldSeparator.toByteArray(), Charsets.ISO_8859_1)).map { HexCodec.toHex(it.toByteArray(Charsets.ISO_8859_1)) }
                // Every entry must have exactly key, value and type fields. Anything else is
                // reported as -4305.
                if (entriesField.size == 3) {
                    val key = HexCodec.fromHex(entriesField[0])
                    val entryBytes = HexCodec.fromHex(entriesField[1])
                    val isString = String(HexCodec.fromHex(entriesField[2])) == "0"

                    // Re-encrypt the value with the master key and a fresh IV
                    if (isString) {
                        stringEntries[String(key)] = encryptValue(entryBytes)
                    } else {
                        // Byte values are stored as hex text, so binary data can never contain a
                        // separator. Only string values need checkValue.
                        val valueBytes = HexCodec.fromHex(String(entryBytes))
                        bytesEntries[String(key)] = encryptValue(valueBytes)
                    }
                    HexCodec.wipe(key)
                    HexCodec.wipe(entryBytes)
                } else {
                    throw SecureStorageSDKException(-4305)
                }
            }
        } catch (e: Exception) {
            // Every failure, including encryption errors, is reported as -4305. This also triggers
            // the magicV2 retry in loadEntries.
            throw SecureStorageSDKException(-4305)
        } finally {
            // The decrypted content is wiped whether parsing succeeds or fails.
            HexCodec.wipe(contentBytes)
        }
    }

    /**
     * Delete old key from KeyStore.
     * This called also be useful to get rid of an outdated key.
     *
     * @throws SecureStorageSDKException If an error occurred.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("TrulyRandom")
    fun deleteKeyStoreKey() {
        try {
            // Initialize KeyStore object from AndroidKeystore
            val keyStore = KeyStore.getInstance(keyStoreType)

            // Load AndroidKeyStore file
            keyStore.load(null)

            if (keyStore.containsAlias(keyName)) {
                keyStore.deleteEntry(keyName)
            }
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }

    /**
     * Check whether the KeyStore contains the alias we use
     *
     * @param legacyKey Legacy key compatibility
     * @return Boolean True or false
     */
    fun isKeyStoreAliasPresent(legacyKey: Boolean): Boolean {
        var containsKeyAlias: Boolean
        // The legacy alias is the package name, the current one the key name
        val keyAlias: String? = if (legacyKey) packageName else keyName
        try {
            val keyStore = KeyStore.getInstance(keyStoreType)
            // Load AndroidKeyStore file
            keyStore.load(null)
            containsKeyAlias = keyStore.containsAlias(keyAlias)
        } catch (e: Exception) {
            // Any KeyStore failure is treated as the alias being absent.
            return false
        }
        return containsKeyAlias
    }

    /**
     * Check if the key is in secure hardware.
     * Returns false if secure hardware is not supported or if an exception occurred.
     *
     * @return true if is in secure hardware, false if not or an exception occurred.
     */
    @TargetApi(Build.VERSION_CODES.M)
    open fun isSecureHardwareProtected(): Boolean {
        if (isSecureHardwareSupported) {
            try {
                val hashKey = keyName
                val keyStore = KeyStore.getInstance(CryptoOperations.keyStoreType)
                keyStore.load(null)
                // If the alias is missing, the cast fails and the method returns false.
                val secretKey = keyStore.getKey(hashKey, null) as SecretKey
                val factory = SecretKeyFactory.getInstance(secretKey.algorithm, keyStoreType)
                val keyInfo = factory.getKeySpec(secretKey, KeyInfo::class.java) as KeyInfo
                return keyInfo.isInsideSecureHardware
            } catch (exception: Exception) {
                return false
            }
        }
        return false
    }

    /**
     * Check if secure hardware is usable.
     * - Before API 23, return false.
     * - From API 23, check if the Android Keystore already contains the key of this storage.
     *
     * @return true if secure hardware is usable, false otherwise.
     */
    fun usesSecureHardware(): Boolean {
        return isSecureHardwareSupported && isKeyStoreAliasPresent(false)
    }

    /**
     * The Keystore key alias is generated from the storage file name, with a constant suffix
     */
    open val keyName: String
        get() {
            // The alias depends only on the file name and a fixed suffix, so the same storage
            // always maps to the same KeyStore entry. It is recomputed on every access.
            val hashInput = fileName + "329D2D6C"
            val digest = UtilitiesSDK.hash(UtilitiesSDKConstants.HASH_MECHANISM_SHA256, hashInput.toByteArray())
            if (digest.getReturnCode() != 0) throwWithErrorCode(digest.getReturnCode())
            return HexCodec.toHex(digest.getOutputData())
        }

    /**
     * Write the current state into the storage file.
     */
    open fun write(fingerprint: String, iterationNumber: Int, context: Context?) {
        var key: ByteArray? = null
        var storageKey: ByteArray? = null
        try {
            // Raise error if context is null
            requireContext(context)
            // Raise exception if the number of iterations is wrong
            requirePositive(iterationNumber)
            // KeyStore usable but no key for this storage yet: create it
            if (CryptoOperations.probeSecureHardware() && !isKeyStoreAliasPresent(false)) {
                CryptoOperations.createHmacKey(keyName)
            }

            storageKey = buildDefaultKey()
            key = ByteArray(32)

            try {
                val keyPotentiallyForged = CryptoOperations.deriveAndVerifyKeySimple(fingerprint, iterationNumber, storageKey, usesSecureHardware(), key, keyName)

                // A true result makes write() replace the KeyStore key and derive the key again
                // with the new one.
                if (keyPotentiallyForged) {
                    // Replace the KeyStore key and derive the key again
                    deleteKeyStoreKey()
                    CryptoOperations.createHmacKey(keyName)
                    CryptoOperations.deriveAndVerifyKeySimple(fingerprint, iterationNumber, storageKey, usesSecureHardware(), key, keyName)
                }

            } catch (e: Exception) {
                // Delete the KeyStore key and derive the key without it
                deleteKeyStoreKey()
                CryptoOperations.deriveAndVerifyKeySimple(fingerprint, iterationNumber, storageKey, false, key, keyName)
            }

            // Save the storage file
            saveEntries(key, context)
        } catch (e: SecureStorageSDKException) {
            throw e
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        } finally {
            // Reset local copies of the keys for security
            key?.let { HexCodec.wipe(it) }
            storageKey?.let { HexCodec.wipe(it) }
        }
    }
    //endregion

    //region put get etc

    // region put

    /**
     * Stores a string value.
     * @param key      Key used to identify the content.
     *                 Max length is [STORAGE_KEY_MAX_LENGTH]. Must be alphanumeric.
     * @param value    String value.
     *                 Can not contain values contained in [fieldSeparator] or [entrySeparator].
     * @throws SecureStorageSDKException If an error occurred.
     */
    open fun putString(key: String?, value: String?) {
        try {
            checkKey(key)
            checkValue(value)
            // Check if bytesEntries contains the key and remove the old value
            if (bytesEntries.containsKey(key)) {
                bytesEntries.remove(key)
            }

            // Put new key and encrypt value
            val encryptedValue = encryptValue(value!!.toByteArray())

            // If String key in stringEntries, this put will erase the former one
            stringEntries[key!!] = encryptedValue
        } catch (e: SecureStorageSDKException) {
            throw e
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }

    /**
     * Stores a ByteArray.
     * @param key   Key used to identify the content.
     *              Max length is [STORAGE_KEY_MAX_LENGTH]. Must be alphanumeric.
     * @param value ByteArray.
     * @throws SecureStorageSDKException If an error occurred.
     */
    open fun putBytes(key: String?, value: ByteArray?) {
        try {
            checkKey(key)

            if (value == null) {
                throw SecureStorageSDKException(-4312)
            }

            // Check if stringEntries contains the key and remove the old value
            if (stringEntries.containsKey(key)) {
                stringEntries.remove(key)
            }

            // Put new key and encrypt value
            val encryptedValue = encryptValue(value)

            // If ByteArray key in bytesEntries, this put will erase the former one
            bytesEntries[key!!] = encryptedValue
        } catch (e: SecureStorageSDKException) {
            throw e
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }

    // endregion

    // region access
    /**
     * Removes the value associated with key [key].
     * @param key Key.
     * @throws SecureStorageSDKException If an error occurred.
     */
    open fun remove(key: String?) {
        try {
            // Check key respects constraints
            checkKey(key)

            // remove the String key in stringEntries or the Byte from the bytesEntries and return
            if (stringEntries.containsKey(key)) {
                stringEntries.remove(key)
            } else if (bytesEntries.containsKey(key)) {
                bytesEntries.remove(key)
            } else {
                throw SecureStorageSDKException(-4311)
            }
        } catch (e: SecureStorageSDKException) {
            throw e
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }
    //endregion

    //region get
    /**
     * Gets the current string value associated with key [key].
     * This method fails if the content is not stored as string or if the key does not exists.
     *
     * @param key Key.
     * @return String value.
     * @throws SecureStorageSDKException If an error occurred, including key not found.
     */
    open fun getString(key: String?): String? {
        try {
            // Check key
            checkKey(key)

            // Get key value and return
            if (bytesEntries.containsKey(key)) {
                // A key stored as ByteArray is reported as a type mismatch (-4315), not as
                // missing.
                throw SecureStorageSDKException(-4315)
            } else if (stringEntries.containsKey(key)) {
                val plaintext = CryptoOperations.decryptData(stringEntries[key]!!, masterKey)!!
                return String(plaintext)
            } else {
                throw SecureStorageSDKException(-4311)
            }
        } catch (e: SecureStorageSDKException) {
            throw e
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }

    /**
     * Gets the current ByteArray value associated with key [key].
     * This method fails if the content is not stored as ByteArray or if the key does not exists.
     *
     * @param key Key.
     * @return ByteArray value.
     * @throws SecureStorageSDKException If an error occurred, including key not found.
     */
    open fun getBytes(key: String?): ByteArray? {
        try {
            // Check key
            checkKey(key)

            // Get key value and return
            if (stringEntries.containsKey(key)) {
                // A key stored as String is reported as a type mismatch (-4315).
                throw SecureStorageSDKException(-4315)
            } else if (bytesEntries.containsKey(key)) {
                return CryptoOperations.decryptData(bytesEntries[key]!!, masterKey)
            }
            throw SecureStorageSDKException(-4311)
        } catch (e: SecureStorageSDKException) {
            throw e
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }

    /**
     * Gets all values contained in the storage.
     * ByteArray type is not converted.
     *
     * @return All storage content.
     * @throws SecureStorageSDKException If an error occurred.
     */
    open fun getAll(): Map<String, Any?>? {
        try {
            val values = HashMap<String, Any?>()
            for ((key, value) in stringEntries) {
                val plaintext = CryptoOperations.decryptData(value, masterKey)!!
                values[key] = String(plaintext)
            }
            for ((key, value) in bytesEntries) {
                values[key] = CryptoOperations.decryptData(value, masterKey)
            }
            return values
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }
    //endregion

    //region other
    /**
     * Checks wether a key is defined in the storage.
     *
     * @param key Key.
     * @return true if key exists, false if not.
     * @throws SecureStorageSDKException If an error occurred.
     */
    open fun contains(key: String?): Boolean {
        try {
            // Check key
            checkKey(key)
            // Run checks for both type storage and return
            return if (stringEntries.containsKey(key)) {
                true
            } else bytesEntries.containsKey(key)
        } catch (e: SecureStorageSDKException) {
            throw e
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }

    /**
     * Removes all values stored in memory.
     * Values stored in the file will be erased when calling [write].
     *
     * @throws SecureStorageSDKException If an error occurred.
     */
    open fun clear() {
        try {
            // Clear both maps
            stringEntries.clear()
            bytesEntries.clear()
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }

    /**
     * @return The number of values stored in memory.
     * @throws SecureStorageSDKException If an error occurred.
     */
    open fun size(): Int {
        try {
            // Return size
            return stringEntries.size + bytesEntries.size
        } catch (e: Exception) {
            throw SecureStorageSDKException(-4300, e)
        }
    }
    //endregion
    //endregion

}
