/*
 * Searches a view tree depth-first, children in index order, and returns the first view of the
 * given type, counting the starting view itself, or null when there is none.
 */
package br.social.qg;

import android.view.View;
import android.view.ViewGroup;

/** Finds the views that MainActivity builds in code without ids. */
final class Views {
    private Views() {}

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
