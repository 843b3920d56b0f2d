/*
 * Describes an image to upload and is held only in memory, with a path, title and uuid plus
 * optional base64 data and size. getFileExtension returns an explicitly set extension, or else
 * takes the text after the last dot of the file name resolved from uri and falls back to JPG for
 * unknown text. getContentType maps PNG to JPG before giving the content type.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.net.Uri;

import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.utils.PhotoHandler;

// Plain object; it is not saved into the Database.
public final class Photo {
    public Uri uri;
    public String base64;
    public String type;
    public int base64hashCode;
    public long fileSize = 0L;

    public String pathTo;
    public String title;
    public String uuid;

    public String uploadFilename = "";

    public Photo(String pathTo, String title, String uuid) {
        this.pathTo = pathTo;
        this.title = title;
        this.uuid = uuid;
    }

    public ResponseFile.Extensions fileExtension;

    public static ResponseFile.Extensions getExtensionFromString(String typeString) {
        for (ResponseFile.Extensions fileType : ResponseFile.Extensions.values()) {
            if (fileType.getExt().equals(typeString)) {
                return fileType;
            }
        }

        return ResponseFile.Extensions.JPG;
    }

    public ResponseFile.Extensions getFileExtension(Context c) {
        if (fileExtension != null) {
            return fileExtension;
        }

        String fileName = PhotoHandler.getFileNameFromUri(c, uri);

        // With no dot, lastIndexOf returns -1, so the whole file name is compared against each
        // extension.
        return getExtensionFromString(fileName.substring(fileName.lastIndexOf(".") + 1));
    }

    String getContentType(Context c) {
        ResponseFile.Extensions fileType = getFileExtension(c);
        if (fileType.equals(ResponseFile.Extensions.PNG)) {
            fileType = ResponseFile.Extensions.JPG;
        }
        return fileType.getContentType();
    }
}
