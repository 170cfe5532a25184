// Stand-in for the Matisse media picker (com.zhihu.matisse): a small replacement written for this app.
package com.zhihu.matisse.ui;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The picker: a grid of the device's MediaStore images and/or videos of the chosen types, with a
 * tick per cell. Confirm returns RESULT_OK with the ticked content Uris
 * ({@link Matisse#EXTRA_RESULT_SELECTION}); Back or Cancel returns RESULT_CANCELED.
 * It runs inside the app's process, so opening it does not count as leaving the app.
 */
public class MatisseActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSION = 1;
    private static final String STATE_SELECTION = "state_selection";
    private static final int COLUMNS = 4;

    private SelectionSpec spec;
    private final List<Item> items = new ArrayList<>();
    private final ArrayList<Item> selected = new ArrayList<>();   // in the order they were ticked
    private ArrayList<Uri> restoreSelection;
    private GridView grid;
    private TextView emptyView;
    private Button confirmButton;
    private final ItemAdapter adapter = new ItemAdapter();
    private final Drawable placeholder = new ColorDrawable(Color.DKGRAY);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spec = SelectionSpec.getInstance();
        if (spec.themeId != 0) setTheme(spec.themeId);
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        if (spec.imageEngine == null || spec.mimeTypes.isEmpty()) {
            // No pick was set up (for example the process was restarted): nothing to offer.
            finish();
            return;
        }
        if (spec.orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(spec.orientation);
        }
        if (savedInstanceState != null) {
            restoreSelection = savedInstanceState.getParcelableArrayList(STATE_SELECTION);
        }
        buildViews();

        // The picker asks for the storage permission itself here; Matisse leaves that to the
        // calling app and only queries MediaStore.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void buildViews() {
        boolean images = false, videos = false;
        for (MimeType t : spec.mimeTypes) {
            if (t.isVideo()) videos = true; else images = true;
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(images && videos ? "选择图片和视频" : videos ? "选择视频" : "选择图片");
            bar.setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout content = new FrameLayout(this);
        grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(2));
        grid.setVerticalSpacing(dp(2));
        grid.setPadding(dp(2), dp(2), dp(2), dp(2));
        grid.setClipToPadding(false);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(items.get(position));
            }
        });
        content.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(videos && !images ? "没有可选择的视频" : "没有可选择的图片");
        emptyView.setVisibility(View.GONE);
        content.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(8), dp(4), dp(8), dp(4));
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        bottom.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottom.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        confirmButton = new Button(this);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        bottom.addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        updateConfirm();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            Toast.makeText(this, "需要存储权限才能选择文件", Toast.LENGTH_SHORT).show();
            cancel();
        }
    }

    /** Reads the device's media of the chosen types from MediaStore, newest first. */
    private void loadMedia() {
        // MediaStore is queried synchronously on the main thread into one flat list with no album
        // choice, unlike Matisse, which loads media through loaders in the background and offers
        // an album spinner.
        items.clear();
        boolean images = false, videos = false;
        for (MimeType t : spec.mimeTypes) {
            if (t.isVideo()) videos = true; else images = true;
        }
        if (images) query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        if (videos) query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        if (images && videos) {
            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(Item a, Item b) {
                    return Long.compare(b.getDateAdded(), a.getDateAdded());
                }
            });
        }
        if (restoreSelection != null) {
            for (Uri uri : restoreSelection) {
                for (Item item : items) {
                    if (item.getContentUri().equals(uri)) {
                        selected.add(item);
                        break;
                    }
                }
            }
            restoreSelection = null;
        }
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void query(Uri collection, boolean video) {
        List<String> projection = new ArrayList<>();
        Collections.addAll(projection, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED);
        if (video) projection.add(MediaStore.Video.VideoColumns.DURATION);
        Cursor c;
        try {
            c = getContentResolver().query(collection, projection.toArray(new String[0]),
                    MediaStore.MediaColumns.SIZE + ">0", null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        } catch (RuntimeException e) {   // SecurityException without the storage permission, or no provider
            return;
        }
        if (c == null) return;
        try {
            int iId = c.getColumnIndex(MediaStore.MediaColumns._ID);
            int iMime = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            int iSize = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
            int iWidth = c.getColumnIndex(MediaStore.MediaColumns.WIDTH);
            int iHeight = c.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
            int iData = c.getColumnIndex(MediaStore.MediaColumns.DATA);
            int iDate = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
            int iDuration = video ? c.getColumnIndex(MediaStore.Video.VideoColumns.DURATION) : -1;
            while (c.moveToNext()) {
                long id = c.getLong(iId);
                String mime = iMime >= 0 ? c.getString(iMime) : null;
                MimeType type = MimeType.of(mime, iData >= 0 ? c.getString(iData) : null);
                if (type == null || !spec.mimeTypes.contains(type)) continue;
                items.add(new Item(id, ContentUris.withAppendedId(collection, id), mime, type,
                        iSize >= 0 ? c.getLong(iSize) : 0,
                        iWidth >= 0 ? c.getInt(iWidth) : 0,
                        iHeight >= 0 ? c.getInt(iHeight) : 0,
                        iDuration >= 0 ? c.getLong(iDuration) : 0,
                        iDate >= 0 ? c.getLong(iDate) : 0));
            }
        } finally {
            c.close();
        }
    }

    /** Ticks or unticks an item; an item is ticked only within maxSelectable and when every filter accepts it. */
    private void toggle(Item item) {
        if (selected.remove(item)) {
            adapter.notifyDataSetChanged();
            updateConfirm();
            return;
        }
        if (selected.size() >= spec.maxSelectable) {
            Toast.makeText(this, String.format(Locale.getDefault(), "最多只能选择 %d 项", spec.maxSelectable),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        for (Filter filter : spec.filters) {
            if (!filter.needFiltering(item)) continue;
            String cause = filter.filter(this, item);
            if (cause != null) {
                Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        selected.add(item);
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        confirmButton.setEnabled(!selected.isEmpty());
        confirmButton.setText(selected.isEmpty() ? "确定"
                : String.format(Locale.getDefault(), "确定(%d/%d)", selected.size(), spec.maxSelectable));
    }

    private void confirm() {
        if (selected.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        for (Item item : selected) uris.add(item.getContentUri());
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris);
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            cancel();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<Uri> uris = new ArrayList<>();
        if (restoreSelection != null) uris.addAll(restoreSelection);   // not loaded yet
        for (Item item : selected) uris.add(item.getContentUri());
        outState.putParcelableArrayList(STATE_SELECTION, uris);
    }

    private static String formatDuration(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private static final class Holder {
        ImageView image;
        CheckBox check;
        TextView badge;
        Uri shown;
    }

    /**
     * Every cell is a media item: spec.capture is never read, so no camera cell appears, unlike
     * Matisse, which puts a capture tile first in the all-media album when capture is enabled.
     */
    private final class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int size = grid.getColumnWidth();
            if (size <= 0) size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
            Holder h;
            if (convertView == null) {
                FrameLayout cell = new FrameLayout(MatisseActivity.this);
                h = new Holder();
                h.image = new ImageView(MatisseActivity.this);
                h.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(h.image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                h.check = new CheckBox(MatisseActivity.this);
                h.check.setClickable(false);
                h.check.setFocusable(false);
                h.check.setTextColor(Color.WHITE);
                cell.addView(h.check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                h.badge = new TextView(MatisseActivity.this);
                h.badge.setTextColor(Color.WHITE);
                h.badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                h.badge.setBackgroundColor(0x80000000);
                h.badge.setPadding(dp(3), 0, dp(3), 0);
                cell.addView(h.badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
                cell.setTag(h);
                convertView = cell;
            } else {
                h = (Holder) convertView.getTag();
            }
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));

            Item item = items.get(position);
            if (!item.getContentUri().equals(h.shown)) {
                int resize = Math.max(1, (int) (size * spec.thumbnailScale));
                if (item.isGif()) {
                    spec.imageEngine.loadGifThumbnail(MatisseActivity.this, resize, placeholder, h.image, item.getContentUri());
                } else {
                    spec.imageEngine.loadThumbnail(MatisseActivity.this, resize, placeholder, h.image, item.getContentUri());
                }
                h.shown = item.getContentUri();
            }
            int index = selected.indexOf(item);
            h.check.setChecked(index >= 0);
            h.check.setText(spec.countable && index >= 0 ? String.valueOf(index + 1) : "");
            String badge = item.isVideo() ? formatDuration(item.getDuration()) : item.isGif() ? "GIF" : null;
            h.badge.setText(badge);
            h.badge.setVisibility(badge == null ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
