package com.cyvevex.digipass.sdk.utils.securestorage.obfuscated

import android.content.Context

/**
 * Utility for operations relative to stored data in the secure storage
 *
 */
internal object StorageFileHelper {

    val filePrefix: String = HexCodec.buildStringPlain()

    val fileMarker: String = HexCodec.buildStringShifted()

    /**
     * Checks if a saved key exists in the file system
     *
     * @param keyName the name of the stored keys file
     * @param context the current android context
     * @return true if a matching file exists and is at least as long as the file marker
     */
    @JvmStatic
    fun hasStoredFile(keyName: String?, context: Context): Boolean {
        // Only noBackupFilesDir is searched. listFiles returns null for an unreadable directory,
        // which yields false.
        val files = context.noBackupFilesDir.listFiles()
        if (files != null && files.isNotEmpty()) {
            for (file in files) {
                if (file.exists()
                        && file.name == filePrefix + keyName
                        && file.length() >= fileMarker.length) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Checks only for the presence of a file with the given name
     *
     * @param keyName the name of the stored keys file
     * @param context the current android context
     * @return true if a file with the given name exists
     */
    @JvmStatic
    fun hasStoredFileName(keyName: String?, context: Context): Boolean {
        // Unlike hasStoredFile, there is no length check, so an empty file counts.
        val fileNames = context.noBackupFilesDir.list()
        if (fileNames != null && fileNames.isNotEmpty()) {
            for (fileName in fileNames) {
                if (fileName == filePrefix + keyName) {
                    return true
                }
            }
        }
        return false
    }

}
