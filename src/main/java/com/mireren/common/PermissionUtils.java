/*
 * Singleton that requests, in one call, whichever of camera, audio recording and storage
 * read/write are not yet granted. The result comes back to the activity under requestCode.
 */
package com.mireren.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请应用用到的危险权限（相机、麦克风、存储）
 */
public class PermissionUtils {
	private static PermissionUtils mPermissionUtils;
	private static final String[] PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static synchronized PermissionUtils getInstance() {
		if (mPermissionUtils == null) {
			mPermissionUtils = new PermissionUtils();
		}
		return mPermissionUtils;
	}

	/**
	 * 只申请还没有授予的权限，全部已授予时不申请
	 */
	public void needPermission(int requestCode, Activity activity) {
		// Keeps the order of PERMISSIONS: with only CAMERA granted, it requests RECORD_AUDIO,
		// READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE.
		List<String> needed = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				needed.add(permission);
			}
		}
		// No request is made when all are granted, so no result callback arrives either.
		if (!needed.isEmpty()) {
			ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), requestCode);
		}
	}
}
