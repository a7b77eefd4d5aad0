/*
 * Keeps each Serializable value in its own file, named by the key, under files/CommonCache, and
 * reads it back with Java serialization. put overwrites any earlier value, and every failure is
 * only printed, never thrown.
 */
package com.mireren.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 对象缓存：每个key的值序列化后保存在应用私有目录的一个文件里，应用重启后仍然存在
 */
public class CommonCache {
	private final File mCacheDir;

	private CommonCache(File cacheDir) {
		mCacheDir = cacheDir;
		mCacheDir.mkdirs();
	}

	public static CommonCache get(Context context) {
		// Makes a new instance per call, but all instances share one directory, so a value written
		// through one is read through another.
		return new CommonCache(new File(context.getFilesDir(), "CommonCache"));
	}

	public void put(String key, Serializable value) {
		// The key is used directly as the file name, so it must be a legal single file name.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mCacheDir, key)))) {
			out.writeObject(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 没有缓存或读取失败时返回defaultValue
	 */
	public Object getAsObject(String key, Object defaultValue) {
		File file = new File(mCacheDir, key);
		if (!file.exists()) {
			return defaultValue;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// Returns Object for the caller to cast; a file that no longer deserializes falls back
			// to defaultValue.
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
}
