/*
 * Shared helper holding the storage path under which RemoteTools keeps its ad file, a tablet check
 * cached in isPad, and window setup for full-screen display.
 */
package com.mireren.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class TextUnix {

	public static final String PATH = "/sdcard/m/b/moblie";
	public static final String FILENAME = "moblie.png";

	private static TextUnix mTextUnix;

	public boolean isPad = false;

	/**
	 * Checks again inside the class lock, so callers racing past the outer test still get one
	 * instance.
	 */
	public static TextUnix init() {
		if (mTextUnix == null)
			synchronized (TextUnix.class) {
				if (mTextUnix == null) {
					mTextUnix = new TextUnix();
				}
			}
		return mTextUnix;
	}

	public boolean isTablet(Context context) {
		// Large and xlarge size classes count as a tablet.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;  
	
	}
	
	
	public  void initHeadTitle(Window window){
		// Translucent status and navigation bars are added only from API 19; full screen is set on
		// every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		} 
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void onCheckPad(Context context) {
		isPad = isTablet(context);
	}
}
