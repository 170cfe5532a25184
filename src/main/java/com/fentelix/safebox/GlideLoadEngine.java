package com.fentelix.safebox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * Image loader handed to the Matisse picker. Every request is tied to the given context through
 * Glide.with.
 */
public class GlideLoadEngine implements ImageEngine {
    /**
     * load thumbnail image
     *
     * @param context  context
     * @param resize   target width and height to resize image
     * @param placeholder placeholder drawable
     * @param imageView
     * @param uri      image uri
     */
    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Forces a square of resize by resize pixels and center-crops it, so non-square images
        // fill the cell and lose their edges.
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resize, resize)
                        .placeholder(placeholder)
                        .centerCrop()
                )
                .into(imageView);
    }

    /**
     * load gif thumbnail
     *
     * @param context  context
     * @param resize   target width and height to resize image
     * @param placeholder placeholder drawable
     * @param imageView
     * @param uri      image uri
     */
    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Decoded with asBitmap, so a GIF thumbnail shows one still frame instead of animating in
        // the grid.
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resize, resize).placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }

    /**
     * load image
     *
     * @param context  context
     * @param resizeX  resize width
     * @param resizeY  resize height
     * @param imageView
     * @param uri      image uri
     */
    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // fitCenter keeps the whole image inside resizeX by resizeY without cropping. HIGH
        // priority puts the full-size view ahead of queued thumbnails.
        Glide.with(context)
                .load(uri)
                .apply(new RequestOptions()
                        .override(resizeX, resizeY)
                        .priority(Priority.HIGH)
                        .fitCenter())
                .into(imageView);
    }

    /**
     * load gif image
     *
     * @param context  context
     * @param resizeX  resize width
     * @param resizeY  resize height
     * @param imageView
     * @param uri      image uri
     */
    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // asGif keeps the animation, which is what supportAnimatedGif promises below.
        Glide.with(context)
                .asGif()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resizeX, resizeY)
                        .priority(Priority.HIGH)
                        .fitCenter())
                .into(imageView);
    }


    /**
     * whether the engine can load gif image correctly or not
     *
     * @return true if can, otherwise false
     */
    @Override
    public boolean supportAnimatedGif() {
        return true;
    }
}
