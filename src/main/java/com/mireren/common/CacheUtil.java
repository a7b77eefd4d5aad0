/*
 * Process-wide singleton LRU cache of bitmaps keyed by path and sized by bitmap bytes. Once the
 * total passes an eighth of the heap limit, the least recently used entries are evicted.
 */
package com.mireren.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 视频缩略图的内存缓存，以文件路径为key
 */
public class CacheUtil {
	private static CacheUtil mCacheUtil;
	private final LruCache<String, Bitmap> mMemoryCache;

	private CacheUtil() {
		// 使用最大可用内存的1/8，按KB计
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Must be in KB like cacheSize; a 320x180 ARGB_8888 bitmap is 230,400 bytes and
				// counts as 225.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public static synchronized CacheUtil getInstance(Context context) {
		if (mCacheUtil == null) {
			mCacheUtil = new CacheUtil();
		}
		return mCacheUtil;
	}

	public Bitmap getBitmapFromCache(String path) {
		return mMemoryCache.get(path);
	}

	/**
	 * 空的bitmap不缓存
	 */
	public void putBitmapIntoCache(String path, Bitmap bitmap) {
		if (path != null && bitmap != null) {
			mMemoryCache.put(path, bitmap);
		}
	}
}
