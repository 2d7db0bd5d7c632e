/*
 * Callback for ObservableScrollView scroll changes, receiving new and old x/y offsets.
 */
package com.zensavia.readingclub.utils;

public interface ScrollViewListener {

	   void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);

}
