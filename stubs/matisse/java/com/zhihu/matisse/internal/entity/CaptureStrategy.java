// Stand-in for the Matisse media picker (com.zhihu.matisse): a small replacement written for this app.
package com.zhihu.matisse.internal.entity;

/**
 * Where a camera capture would be stored. This stand-in offers no camera tile, so the values
 * are only kept.
 */
public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
