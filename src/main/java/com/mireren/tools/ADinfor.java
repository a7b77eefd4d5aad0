/*
 * Plain mutable holder with three public string fields and no behaviour.
 */
package com.mireren.tools;

public class ADinfor extends Object {

	public String mDownLoadUrl; // 服务器地址
	
	public String mUrl; // 广告点击链接
	
	public String mImageName;
}
