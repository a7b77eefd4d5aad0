package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the banner library's image loader (the library is not served): the banner asks it
 * to show each of its items in an ImageView.
 */
public abstract class ImageLoader {
    /**
     * The library's ImageLoader also has createImageView to build each view; here Banner makes
     * plain ImageViews itself.
     */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
