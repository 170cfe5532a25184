/*
 * Classifies a path as image or video by the text after the last dot of its final path segment.
 * That text is lowercased and looked up in one of two fixed sets. Both public checks return false
 * for null, for names without a dot, and for names ending in a dot.
 */
package com.fentelix.safebox.folderPicker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells image and video files apart by their extension (case-insensitive). The two sets do
 * not overlap.
 */
public class MediaFileUtil {

    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "wbmp", "heic", "heif"));
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "mp4", "m4v", "3gp", "3gpp", "3g2", "3gpp2", "mkv", "webm", "ts", "avi", "mov",
            "wmv", "asf", "flv", "mpg", "mpeg"));

    public static boolean isImageFileType(String path) {
        String ext = getExtension(path);
        return ext != null && IMAGE_EXTENSIONS.contains(ext);
    }

    public static boolean isVideoFileType(String path) {
        String ext = getExtension(path);
        return ext != null && VIDEO_EXTENSIONS.contains(ext);
    }

    //取文件名最后一个"."之后的扩展名(小写)，没有则返回null
    private static String getExtension(String path) {
        if (path == null) return null;
        // Both separators are checked, so "a.b/c" gives the name "c" and no extension, instead of
        // "b/c".
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // For "movie." the dot is the last index, so the result is null. ".png" (dot at 0) still
        // gives "png".
        if (dot < 0 || dot == name.length() - 1) return null;
        // Locale.US keeps the lowercasing the same whatever the device locale; for example,
        // "IMG.JPG" gives "jpg".
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
