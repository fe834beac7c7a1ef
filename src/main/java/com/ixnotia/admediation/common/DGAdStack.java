package com.ixnotia.admediation.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of values, such as a placement's tokens.
 */
public class DGAdStack<T> {
    private final List<T> mItems = new ArrayList<>();

    public void push(T item) {
        mItems.add(item);
    }

    /**
     * Replaces the whole stack with item; null leaves it empty.
     */
    public void set(T item) {
        mItems.clear();
        if (item != null) {
            mItems.add(item);
        }
    }

    /**
     * Null when empty.
     */
    public T top() {
        return mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
    }
}
