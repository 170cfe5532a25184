package com.fentelix.safebox;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.Item;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Set;

/**
 * Picker filter (for the Matisse stand-in) that refuses GIFs smaller than minWidth x minHeight
 * pixels or larger than maxSize bytes. Other image types pass unchecked.
 */
public class GifSizeFilter extends Filter {
    private final int minWidth;
    private final int minHeight;
    private final int maxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxSize = maxSizeInBytes;
    }

    @Override
    public Set<MimeType> constraintTypes() {
        return EnumSet.of(MimeType.GIF);
    }

    @Override
    public String filter(Context context, Item item) {
        if (!needFiltering(item)) return null;

        int width = item.getWidth();
        int height = item.getHeight();
        if (width <= 0 || height <= 0) {
            // MediaStore does not know the size: read it from the GIF header.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(item.getContentUri())) {
                if (in != null) BitmapFactory.decodeStream(in, null, options);
            } catch (IOException | RuntimeException ignore) {
                // unreadable: width and height stay unknown and the GIF is refused below
            }
            width = options.outWidth;
            height = options.outHeight;
        }

        long size = item.getSize();
        if (size <= 0) {
            try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(item.getContentUri(), "r")) {
                if (fd != null) size = fd.getLength();
            } catch (IOException | RuntimeException ignore) {
                // size stays unknown; it is then not held against the GIF
            }
        }

        if (width < minWidth || height < minHeight || size > maxSize) {
            return "GIF 图片需至少 " + minWidth + "×" + minHeight + " 像素且不超过 " + formatSize(maxSize);
        }
        return null;
    }

    private static String formatSize(long bytes) {
        if (bytes >= K * K && bytes % (K * K) == 0) return bytes / (K * K) + "MB";
        if (bytes >= K * K) return String.format(java.util.Locale.US, "%.1fMB", bytes / (float) (K * K));
        return bytes / K + "KB";
    }
}
