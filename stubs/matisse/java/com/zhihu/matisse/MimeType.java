// Stand-in for the Matisse media picker (com.zhihu.matisse): a small replacement written for this app.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** The media types the picker can offer, with their MIME names and file extensions. */
public enum MimeType {
    // images
    JPEG("image/jpeg,image/jpg,image/pjpeg", "jpg,jpeg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    BMP("image/bmp,image/x-ms-bmp", "bmp"),
    WEBP("image/webp", "webp"),
    HEIC("image/heic", "heic"),
    HEIF("image/heif", "heif"),
    // videos
    MPEG("video/mpeg", "mpeg,mpg"),
    MP4("video/mp4", "mp4,m4v"),
    QUICKTIME("video/quicktime", "mov"),
    THREEGPP("video/3gpp", "3gp,3gpp"),
    THREEGPP2("video/3gpp2", "3g2,3gpp2"),
    MKV("video/x-matroska", "mkv"),
    WEBM("video/webm", "webm"),
    TS("video/mp2ts", "ts"),
    AVI("video/avi,video/x-msvideo", "avi");

    private final String[] mimeNames;
    private final String[] extensions;

    MimeType(String mimeNames, String extensions) {
        this.mimeNames = mimeNames.split(",");
        this.extensions = extensions.split(",");
    }

    /** Every image type. */
    public static Set<MimeType> ofImage() {
        return EnumSet.range(JPEG, HEIF);
    }

    /** Every video type. */
    public static Set<MimeType> ofVideo() {
        return EnumSet.range(MPEG, AVI);
    }

    public boolean isImage() {
        return mimeNames[0].startsWith("image/");
    }

    public boolean isVideo() {
        return mimeNames[0].startsWith("video/");
    }

    /**
     * The type of a MediaStore row: by its MIME_TYPE column, else by the extension of its path.
     *
     * @return the type, or null if it is none of these
     */
    public static MimeType of(String mimeType, String path) {
        if (mimeType != null) {
            String m = mimeType.toLowerCase(Locale.US);
            for (MimeType t : values()) {
                for (String name : t.mimeNames) {
                    if (name.equals(m)) return t;
                }
            }
        }
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && dot > path.lastIndexOf('/')) {
                String ext = path.substring(dot + 1).toLowerCase(Locale.US);
                for (MimeType t : values()) {
                    for (String e : t.extensions) {
                        if (e.equals(ext)) return t;
                    }
                }
            }
        }
        return null;
    }
}
