/*
 * Stand-in for FileUtils of the maker's io.wellazo.core library, which no registry serves: only
 * the members this project calls.
 */
package io.wellazo.core.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {
    /**
     * Makes the folder and its missing parents; an existing folder is left as it is.
     */
    public static void createDirRecursionIfNotExist(String path) {
        new File(path).mkdirs();
    }
}
