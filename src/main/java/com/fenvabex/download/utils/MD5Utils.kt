/*
 * Computes MD5 digests as lowercase hex, from a string's UTF-8 bytes or from a file's contents,
 * formatting each byte as two digits (for example 0x0a becomes "0a").
 */
package com.fenvabex.download.utils

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object MD5Utils {
    fun calculateString(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun calculate(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            // Reads 8192 bytes at a time, so large files never load whole, and hashes only the
            // read count from each chunk.
            while (input.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
