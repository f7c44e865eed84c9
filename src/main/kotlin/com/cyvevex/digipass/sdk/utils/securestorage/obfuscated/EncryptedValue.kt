package com.cyvevex.digipass.sdk.utils.securestorage.obfuscated

/**
 * Encrypted data together with its initialisation vector
 */
class EncryptedValue(@JvmField val iv: ByteArray, /**
 * SENSITIVE: The encrypted data.
 */
                              @JvmField val data: ByteArray)
