package app.util.storage;

import java.io.File;

/**
 * File checks for the music folder.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    /**
     * A null path counts as absent rather than throwing.
     */
    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Creates the directory and any missing parents.
     */
    public static void ensureDirectoryExists(File directory) {
        // mkdirs also creates every missing parent directory.
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }
}
