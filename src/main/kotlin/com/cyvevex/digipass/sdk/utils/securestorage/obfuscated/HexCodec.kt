package com.cyvevex.digipass.sdk.utils.securestorage.obfuscated

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK

/**
 * Hex and wipe helpers (delegating to UtilitiesSDK) and the suppliers of the storage's hidden values.
 * The values are the project's own; the platform names are opaque, so the software path runs.
 */
internal object HexCodec {

    /**
     * Does nothing, like finishInitialization, so calling these in any order has no effect.
     */
    fun initialize() {}

    fun finishInitialization() {}

    fun isAlphanumeric(value: String): Boolean = UtilitiesSDK.isAlphanumeric(value)

    fun fromHex(hex: String): ByteArray = UtilitiesSDK.hexaToBytes(hex)

    fun toHex(bytes: ByteArray?): String = UtilitiesSDK.bytesToHexa(bytes)

    fun wipe(bytes: ByteArray?) = UtilitiesSDK.resetBytesArray(bytes)

    /** Header of the oldest storage format */
    fun storageMagic(): String = "0001"

    /** Storage file name prefix */
    fun buildStringPlain(): String = "ss_"

    /** Storage file marker */
    fun buildStringShifted(): String = "0005"

    /** KeyStore provider name (opaque) */
    fun keyStoreName(): String = buildStringXored()

    /**
     * keyStoreName returns this value, so changing it changes the provider name the storage asks
     * for.
     */
    fun buildStringXored(): String = "SSKS"

    /** MAC algorithm name (opaque) */
    fun buildStringRotated(): String = "SSMAC"
}
