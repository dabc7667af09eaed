/*
 * Moves whole small text files between disk and memory as UTF-8; write failures are logged and
 * returned as false, while read failures are thrown.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes small text files.
 */
public final class FileHelper {

    private static final String TAG = "ggsdk-file";

    private FileHelper() {
    }

    public static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes the text, making the parent folders; false when it could not.
     */
    public static boolean write(String path, String text) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // Opening the stream truncates any existing file, so the text replaces it; a parent folder
        // that mkdirs could not make surfaces here as an IOException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            AdLog.error(TAG, "write " + path + " failed", e);
            return false;
        }
    }
}
