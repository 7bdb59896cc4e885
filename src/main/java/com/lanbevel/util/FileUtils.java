package com.lanbevel.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Creates the file and its parent directories when missing. True when the file exists
     * afterwards; false when the path is a directory or cannot be created.
     */
    public static boolean createOrExistsFile(String path) {
        File file = new File(path);
        if (file.exists()) return file.isFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left at the path.
     */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
