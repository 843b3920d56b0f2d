package com.gardafen.members.sdk.api;

import java.io.File;

/**
 * A file that an API call returned instead of JSON, saved on the device.
 */
public final class ResponseFile {
    /**
     * The file types that can be downloaded and uploaded, with their extension and content type.
     */
    public enum Extensions {
        JPG("jpg", "image/jpeg"),
        JPEG("jpeg", "image/jpeg"),
        PNG("png", "image/png"),
        GIF("gif", "image/gif"),
        PDF("pdf", "application/pdf"),
        DOC("doc", "application/msword"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        XLS("xls", "application/vnd.ms-excel"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        private final String ext;
        private final String contentType;

        Extensions(String ext, String contentType) {
            this.ext = ext;
            this.contentType = contentType;
        }

        public String getExt() {
            return ext;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Parameters such as "; charset=..." are ignored.
         */
        public static boolean containsType(String contentType) {
            return extensionForType(contentType) != null;
        }

        /**
         * The extension of the first type matching the content type, or null.
         */
        public static String extensionForType(String contentType) {
            if (contentType == null) return null;
            String type = contentType.split(";")[0].trim();
            for (Extensions e : values()) {
                if (e.contentType.equalsIgnoreCase(type)) return e.ext;
            }
            return null;
        }
    }

    public File file;
    public String mediaType;

    public ResponseFile(File file, String mediaType) {
        this.file = file;
        this.mediaType = mediaType;
    }

    /**
     * The extension to save a download of this media type under, or null if it is not supported.
     */
    public static String fileNameForType(String mediaType) {
        return Extensions.extensionForType(mediaType);
    }
}
