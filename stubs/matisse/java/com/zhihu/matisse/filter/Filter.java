// Stand-in for the Matisse media picker (com.zhihu.matisse): a small replacement written for this app.
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

/**
 * A check the picker runs on an item before the user may tick it. The picker runs it only for
 * items whose type is in {@link #constraintTypes()}; a non-null answer of {@link #filter} refuses
 * the item and is shown to the user.
 */
public abstract class Filter {
    /** 1024, to write sizes such as {@code 5 * K * K} bytes (5 MiB). */
    public static final int K = 1024;

    /** The media types this filter applies to. */
    public abstract Set<MimeType> constraintTypes();

    /**
     * Checks one item.
     *
     * @return a message for the user if the item is refused, or null if it is accepted
     */
    public abstract String filter(Context context, Item item);

    /** Whether this filter applies to the item (its type is one of {@link #constraintTypes()}). */
    public boolean needFiltering(Item item) {
        Set<MimeType> types = constraintTypes();
        return item != null && item.getType() != null && types != null && types.contains(item.getType());
    }
}
