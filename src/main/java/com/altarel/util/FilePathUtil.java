package com.altarel.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * File path helpers.
 */
public class FilePathUtil {

    /**
     * The path with repeated separators collapsed and "." and ".." segments resolved, so two spellings of one
     * file compare equal: "/sdcard//movies/./a/../b.srt" gives "/sdcard/movies/b.srt".
     */
    public static String normalizePath(String path) {
        Deque<String> segments = new ArrayDeque<String>();
        for (String segment : path.split("/+")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..") && !segments.isEmpty() && !segments.peekLast().equals("..")) {
                segments.removeLast();
            } else {
                segments.addLast(segment);
            }
        }
        StringBuilder sb = new StringBuilder(path.startsWith("/") ? "/" : "");
        sb.append(String.join("/", segments));
        return sb.toString();
    }
}
