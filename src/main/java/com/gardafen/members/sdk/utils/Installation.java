/*
 * Gives a per-installation id: a random UUID written to the app's files directory on first use and
 * read back on later runs. The value is cached in a static field. The lock on id makes concurrent
 * first calls write the file only once.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id made on the first run and kept in the app's files, so it stays the same for this
 * installation.
 */
public final class Installation {

    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Filled by the first id call and kept for the rest of the process.
     */
    private static String sID;

    private Installation() {
    }

    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // Written only when absent, so later runs and restarts read the same id.
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                // Read back even right after writing, so the returned value always equals the
                // stored text.
                sID = readInstallationFile(installation);
            } catch (IOException e) {
                // File errors surface as an unchecked exception to the caller of id.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
            // Reads the whole file as the id, trimming nothing.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            // The UUID's 36-character text form, stored as UTF-8.
            out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
