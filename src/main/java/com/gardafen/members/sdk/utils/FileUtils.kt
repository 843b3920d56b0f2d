/*
 * File helpers that build a path in the shared documents directory, write Base64 text to a file as
 * raw bytes, and read an asset as UTF-8 text.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.util.Base64
import com.gardafen.members.sdk.ApiInstance
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.nio.charset.Charset

object FileUtils {
    @JvmStatic
    @Throws(SecurityException::class)
    fun createFileInSharedDir(context: Context, fullFilename: String): File =
        File(Misc.getSharedDocumentsDir(context), fullFilename)

    @JvmStatic
    @Throws(
        IllegalArgumentException::class,
        IOException::class,
        IllegalAccessException::class,
        InvocationTargetException::class
    )
    fun decodeBase64(base64File: String, outFile: File) {
        val data = Base64.decode(base64File, Base64.DEFAULT)

        // Append is false, so any existing content of outFile is replaced; use closes the stream
        // even if write throws.
        FileOutputStream(outFile, false).use { fileOutput ->
            fileOutput.write(data)
            fileOutput.flush()
        }
    }

    @JvmStatic
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun loadFileContentFromAsset(fileName: String): String? {
        return try {
            val buffer = ApiInstance.getContext().assets.open(fileName).use { input ->
                val buffer = ByteArray(input.available())
                input.read(buffer)
                buffer
            }

            String(buffer, Charset.forName("UTF-8"))
        } catch (ex: IOException) {
            Logger.TDLogD(FileUtils, ex.message)
            null
        }
    }
}
