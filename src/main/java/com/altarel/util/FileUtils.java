package com.altarel.util;

import java.io.File;

/**
 * Path name helpers: parts of a path and its file name, and joining.
 */
public final class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * The directory part of the path (everything before the last separator); the path itself
     * when it has none.
     */
    public static String getDirectoryPath(String path)
    {
        int slash = path.lastIndexOf(File.separatorChar);
        return slash > 0 ? path.substring(0, slash) : path;
    }

    /**
     * The last part of the path.
     */
    public static String getFileName(String path)
    {
        int slash = path.lastIndexOf(File.separatorChar);
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * The file name without its extension.
     */
    public static String getBaseName(String path)
    {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension of the file name, without the dot; "" when it has none.
     */
    public static String getExtension(String path)
    {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The path with its extension replaced (or added).
     */
    public static String replaceExtension(String path, String extension)
    {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? path.substring(0, path.length() - (name.length() - dot)) : path;
        return stem + "." + extension;
    }

    public static String joinPath(String directory, String name)
    {
        if (directory.endsWith(File.separator))
        {
            return directory + name;
        }
        return directory + File.separator + name;
    }
}
