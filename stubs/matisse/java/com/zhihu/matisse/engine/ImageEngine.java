// Stand-in for the Matisse media picker (com.zhihu.matisse): a small replacement written for this app.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/** Loads the picker's images; the app supplies one (GlideLoadEngine) through SelectionCreator.imageEngine. */
public interface ImageEngine {

    /** Loads a still thumbnail of {@code uri}, sized {@code resize} x {@code resize} pixels, into a grid cell. */
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    /** Loads the thumbnail of a GIF into a grid cell. */
    void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    /** Loads a full image, at most {@code resizeX} x {@code resizeY} pixels. */
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);

    /** Loads a full, animated GIF. */
    void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);

    /** Whether the engine can load animated GIFs. */
    boolean supportAnimatedGif();
}
