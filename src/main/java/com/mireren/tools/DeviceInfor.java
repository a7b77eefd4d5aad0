package com.mireren.tools;

/**
 * Plain device-info holder. String fields start null and mCode starts at 0 until they are set.
 */
public class DeviceInfor  extends Object{
	/**
	 * 唯一编码
	 */
	public String mDeviceId;
	/**
	 * SIM 卡序列
	 */
	public String mSimSerialNumber;
	/**
	 * sim 卡号
	 */
	public String mLine1Number;
	/**
	 * 网卡号
	 */
	public String mSubscriberId;
	/**
	 * Mac地址
	 */
	public String mMac;
	/**
	 * 型号
	 */
	public String mMODEL;
	/**
	 * 语言
	 */
	public String mLan;
	/**
	 * 码流
	 */
	public String mTyb;
	/**
	 * 当前模组
	 */
	public int mCode;
}
