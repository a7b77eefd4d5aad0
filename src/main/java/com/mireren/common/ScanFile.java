/*
 * Walks the device's /sdcard tree depth-first, entirely from the constructor, and appends a
 * FilterFileEntity for each regular file whose absolute path ends with one of the given suffixes.
 * The caller passes the list to fill plus a suffix array, usually one of the two static arrays,
 * and both the recursive scan and the suffix check read those two fields. The scan is synchronous,
 * so the list is complete when construction returns, and construction blocks for as long as the
 * walk takes.
 */
package com.mireren.common;

import android.annotation.SuppressLint;

import com.mireren.bean.FilterFileEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 读取设备上的所有文件
 */
@SuppressLint("SdCardPath")
public class ScanFile {
	private List<FilterFileEntity> listFolder;  //保存文件路径
	String[] filterNames;  //需要扫描的文件后缀
	private static String jpg = ".jpg";
	private static String JPG = ".JPG";
	private static String png = ".png";
	private static String bmp = ".bmp";
	public static String[] photoFilterName = { jpg,JPG,png,bmp };
	/**
	 * Unlike the photo suffixes these have no leading dot, so a name such as "xmp4" also matches
	 * "mp4".
	 */
	public static  String[] videoFilterName = {"avi","rmvb","mp4"};

	public ScanFile(List<FilterFileEntity> list,String[] filterNames) {
		this.listFolder = list;
		this.filterNames = filterNames;
		startScan("/sdcard");
	}

	/**
	 * 开始扫描，并得到符合过滤条件的文件
	 * 
	 * @param path
	 */
	@SuppressLint("SdCardPath")
	private void startScan(String path) {
			File dir = new File(path);
			System.out.println("path:" + path);
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.getPath().equals("/sdcard/aG")) {
					continue;
				} else if (file.getPath().equals("/sdcard/bG")) {
					continue;
				} else if (file.getPath().equals("/sdcard/inshtml_en")) {
					continue;
				} else if (file.getPath().startsWith("/sdcard/inshtml")) {
					continue;
				} else if (file.getPath().equals("/sdcard/Sideslip")) {
					continue;
				}
				if (file.isDirectory()) {
					startScan(file.getAbsolutePath()); // 递归扫描文件夹
				} else {
					if (filterByName(file)) {
						FilterFileEntity videoPath = new FilterFileEntity();
						long t = file.lastModified();
						String ctime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(t);
						videoPath.setTime(ctime);
						videoPath.setLogo(file.getPath());
						videoPath.setFilePath(file.getPath());
						videoPath.setChecked(false);
						videoPath.setFileType(6);
						videoPath.setUploadedSize(0L);
						videoPath.setTimeStamps(System.currentTimeMillis()+"");
						videoPath.setTitle(file.getName());
						videoPath.isSort = false;
						listFolder.add(videoPath); // 符合过滤条件的文件
						}
					}
				}
		}

	/**
	 * 根据后缀名判断文件是否符合过滤条件
	 * @param file
	 * @return 符合返回true，否则返回false
	 * 
	 */
	private boolean  filterByName(File file) {
		for (int i = 0; i < filterNames.length; i++) {
			if (file.getAbsolutePath().endsWith(filterNames[i])) {
				return true;
			}
		}
		return false;
	}
}
