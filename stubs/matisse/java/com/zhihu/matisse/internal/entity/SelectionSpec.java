// Stand-in for the Matisse media picker (com.zhihu.matisse): a small replacement written for this app.
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The options of the current pick. The engine and filters cannot travel in an Intent, so the
 * builder fills this process-wide singleton and the picker Activity reads it.
 */
public final class SelectionSpec {
    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypes = EnumSet.noneOf(MimeType.class);
    public boolean showSingleMediaType;
    public int themeId;
    public boolean countable;
    public int maxSelectable = 1;
    public final List<Filter> filters = new ArrayList<>();
    public boolean capture;
    public CaptureStrategy captureStrategy;
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public float thumbnailScale = 0.5f;
    public ImageEngine imageEngine;

    private SelectionSpec() {
    }

    public static synchronized SelectionSpec getInstance() {
        return instance;
    }

    /** Starts a new pick with default options. */
    public static synchronized SelectionSpec getCleanInstance() {
        instance = new SelectionSpec();
        return instance;
    }
}
