/*
 * Holds the ad list for the banner. The list starts empty and is replaced by whatever RemoteTools'
 * mJsonXml returns each time onCheckMoblieInfor runs.
 */
package com.mireren.ad;

import android.content.Context;

import com.mireren.tools.AdInformation;
import com.mireren.tools.RemoteTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告：读取保存在设备上的广告（heap.txt），不连接广告服务器
 */
public class AdHelper {
	private List<AdInformation> mAdlist = new ArrayList<>();

	public AdHelper(Context context) {
	}

	public void onCheckMoblieInfor() {
		mAdlist = RemoteTools.getInit().mJsonXml();
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<AdInformation> getAdlist() {
		return mAdlist;
	}
}
