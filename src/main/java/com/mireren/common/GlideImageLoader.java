/*
 * Hands every banner image to Glide, which loads from whatever the path object is and sets the
 * result into the given view asynchronously.
 */
package com.mireren.common;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

/**
 * Banner的图片加载器：图片可以是资源id、图片url或本地路径
 */
public class GlideImageLoader extends ImageLoader {
	@Override
	public void displayImage(Context context, Object path, ImageView imageView) {
		Glide.with(context).load(path).into(imageView);
	}
}
