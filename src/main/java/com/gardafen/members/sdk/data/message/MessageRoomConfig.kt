/*
 * Turns a room's configuration JSON into flags and a file-type list that say which kinds of input
 * a chat room allows. When a key is absent, the three allow flags default to on and the
 * hidden-input flag defaults to off. Each flag is true only when its value reads as the integer 1.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class MessageRoomConfig(
    val isWritingAllowed: Boolean,
    val isPhotoLibraryAllowed: Boolean,
    val isCameraAllowed: Boolean,
    val isInputHidden: Boolean,
    val allowedFileTypes: List<String>?) {

    companion object Factory : JsonDeserializable<MessageRoomConfig> {
        private const val ALLOW_WRITING_KEY = "allow_writing"
        private const val ALLOW_PHOTO_LIBRARY_KEY = "allow_photo_library"
        private const val ALLOW_CAMERA_KEY = "allow_camera"
        private const val ALLOW_FILE_TYPES_KEY = "allow_file_types"
        private const val IS_INPUT_HIDDEN_KEY = "is_input_hidden"

        const val CONFIGURATION_KEY = "configuration"
        override fun fromJson(rawData: JSONObject): MessageRoomConfig {
            // A value of 0 or 2 gives false, while a value that cannot be read as a number falls
            // back to the default, just as a missing key does.
            val allowWriting = rawData.optInt(ALLOW_WRITING_KEY, 1) == 1
            val allowPhotoLibrary = rawData.optInt(ALLOW_PHOTO_LIBRARY_KEY, 1) == 1
            val allowCamera = rawData.optInt(ALLOW_CAMERA_KEY, 1) == 1
            val isInputHidden = rawData.optInt(IS_INPUT_HIDDEN_KEY, 0) == 1
            val allowFileTypesField = rawData.optJSONArray(ALLOW_FILE_TYPES_KEY)

            // Null when the key is absent or not an array, and an empty list for an empty array;
            // items that are not strings are kept as their toString text, so 5 becomes "5".
            val allowedFileTypes = allowFileTypesField?.let { field ->
                val fileTypes: MutableList<String> = mutableListOf()
                for (i in 0 until field.length()) {
                    val fileType = field.opt(i)
                    (fileType as? String ?: fileType?.toString())?.let {
                        fileTypes.add(it)
                    }
                }
                fileTypes
            }
            return MessageRoomConfig(
                isWritingAllowed = allowWriting,
                isPhotoLibraryAllowed = allowPhotoLibrary,
                isCameraAllowed = allowCamera,
                isInputHidden = isInputHidden,
                allowedFileTypes = allowedFileTypes
            )
        }
    }
}
