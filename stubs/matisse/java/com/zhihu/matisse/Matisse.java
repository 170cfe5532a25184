// Stand-in for the Matisse media picker (com.zhihu.matisse): a small replacement written for this app.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Entry point of the picker: {@code Matisse.from(activity).choose(types)...forResult(code)} opens
 * {@link com.zhihu.matisse.ui.MatisseActivity}, and {@link #obtainResult(Intent)} reads the picked
 * content Uris in onActivityResult.
 */
public final class Matisse {
    /** Result extra: ArrayList&lt;Uri&gt; of the picked MediaStore content Uris, in the order they were ticked. */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    private final WeakReference<Activity> activity;

    private Matisse(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** Starts a pick whose result goes to {@code activity.onActivityResult}. */
    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /** Chooses the media types to offer, for example {@link MimeType#ofImage()}. */
    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    /** The picked content Uris; an empty list (never null) when nothing was returned. */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = data == null ? null : data.<Uri>getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        return uris == null ? new ArrayList<Uri>() : uris;
    }

    Activity getActivity() {
        return activity.get();
    }
}
