// Stand-in for the Matisse media picker (com.zhihu.matisse): a small replacement written for this app.
package com.zhihu.matisse.internal.entity;

import android.net.Uri;

import com.zhihu.matisse.MimeType;

/** One MediaStore row offered by the picker. Width, height and size are 0 when MediaStore does not know them. */
public final class Item {
    private final long id;
    private final Uri contentUri;
    private final String mimeType;
    private final MimeType type;
    private final long size;
    private final int width;
    private final int height;
    private final long duration;
    private final long dateAdded;

    public Item(long id, Uri contentUri, String mimeType, MimeType type, long size, int width, int height,
                long duration, long dateAdded) {
        this.id = id;
        this.contentUri = contentUri;
        this.mimeType = mimeType;
        this.type = type;
        this.size = size;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.dateAdded = dateAdded;
    }

    public long getId() { return id; }

    /** The MediaStore content Uri ({@code ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, id)}). */
    public Uri getContentUri() { return contentUri; }

    /** The MIME_TYPE column, for example "image/gif". */
    public String getMimeType() { return mimeType; }

    public MimeType getType() { return type; }

    /** Size in bytes. */
    public long getSize() { return size; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** Video length in ms (0 for images). */
    public long getDuration() { return duration; }

    /** Seconds since the epoch. */
    public long getDateAdded() { return dateAdded; }

    public boolean isGif() { return type == MimeType.GIF; }

    public boolean isVideo() { return type != null && type.isVideo(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Item && contentUri.equals(((Item) o).contentUri);
    }

    @Override
    public int hashCode() {
        return contentUri.hashCode();
    }
}
