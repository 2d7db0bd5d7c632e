/*
 * Supplies the tab count, a view per position and each position's item.
 */
package com.zensavia.readingclub.widget;

import android.view.View;

public interface TabAdapter<T> {
    public int getCount();
    public View getView(int position);

    public T getItem(int position);
}
