package com.almetix.uniplugin_iapppdf;

import android.view.View;
import android.view.ViewGroup;

/** Looks up views in the screen's view tree, as the tests drive it. */
final class Views {
    private Views() {
    }

    /** The first visible view of the given type under {@code v}, or null. */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
