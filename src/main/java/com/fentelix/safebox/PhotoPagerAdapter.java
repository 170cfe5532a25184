/*
 * Supplies one zoomable page per image path for a ViewPager. Each page decodes its file with the
 * key string read once in the constructor and shows the bytes through Glide. On tap, the page
 * reads the file's ".idb" sidecar and passes a formatted date and a name to the registered
 * OnViewClick. The page object that instantiateItem returns is the PhotoView itself, which
 * isViewFromObject and destroyItem rely on.
 */
package com.fentelix.safebox;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片浏览子视图adapter
 */
public class PhotoPagerAdapter extends PagerAdapter {
    public static final String TAG = PhotoPagerAdapter.class.getSimpleName();
    private List<String> imageUrls;
    private OnViewClick onViewClick;
    private AppCompatActivity activity;
    /**
     * Fetched once per adapter, so every page is decoded with the same keys.
     */
    private String keys;

    public PhotoPagerAdapter(List<String> urls, AppCompatActivity activity) {
        imageUrls = urls;
        this.activity = activity;
        keys = Util.getKeys(activity);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        String s = imageUrls.get(position);
        // The whole file is decoded into memory before the view is built, on the thread that asks
        // for the page.
        byte[] decode = Util.deCodeFileScale(new File(s), keys);
        PhotoView photoView = new PhotoView(activity);
        if(decode != null) {
            final PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);
            // Disk caching is off, so Glide keeps no on-disk copy of the decoded bytes and loads
            // them straight from the in-memory array.
            Glide.with(activity)
                    .load(decode)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(photoView);
            attacher.update();
            attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // Both values stay the text "null" when the sidecar cannot be read, so the
                    // callback always receives two non-null strings.
                    String time = "null";
                    String name = "null";
                    String res = imageUrls.get(position);
                    // The sidecar path is the image path with ".idb" appended, for example
                    // "x/a.dat" becomes "x/a.dat.idb".
                    MyFileInfo fi = Util.readFileInfo(res + ".idb");
                    if(fi != null) {
                        time = Util.formatTimeStamp(fi.getDate(),"yyyy-MM-dd HH:mm");
                        name = fi.getName();
                    }
                    onViewClick.onViewClick(time, name);
                }

                public void onOutsidePhotoTap() {

                }
            });
            container.addView(photoView);
        }

        return photoView;
    }

    @Override
    public int getCount() {
        return imageUrls != null ? imageUrls.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because the object returned for each page is the very view that was added
        // to the container.
        return view == object;
    }

    public void setOnViewClick(OnViewClick onViewClick) {
        this.onViewClick = onViewClick;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged
        // instead of reusing existing pages.
        return POSITION_NONE;
    }

    public interface OnViewClick {
       void onViewClick(String date, String name);
    }
}
