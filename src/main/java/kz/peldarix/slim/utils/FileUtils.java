/*
 * Copies a file with java.nio, creating the target's missing parent folders first and overwriting
 * any existing target.
 */
package kz.peldarix.slim.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Copies the file, replacing the target and making its missing folders.
     */
    public static void copyFile(String from, String to) throws IOException {
        Path target = Paths.get(to);
        // A bare file name has no parent, so no folders are made.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.copy(Paths.get(from), target, StandardCopyOption.REPLACE_EXISTING);
    }
}
