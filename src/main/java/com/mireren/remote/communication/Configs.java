/*
 * Holds the shared constants, including the TCP port that Server binds and Client connects to.
 * Also holds logging helpers: myDebugLog prints to stdout and myErrLog to stderr, and the tagged
 * forms join tag and text with a space. Both flags are true, so every call prints.
 */
package com.mireren.remote.communication;

public class Configs {
	public static final boolean DEBUG_SERVER = true;
	public static final boolean DEBUG_CLIENT = true;
	public static final int MAX_THREADS = 25;
	/**
	 * TCP only. The UDP discovery traffic uses port 8899, written directly in Client and Server.
	 */
	public static final int PORT = 8897;
	
	public static void myDebugLog(String strDebugInfo){
		if (Configs.DEBUG_SERVER || Configs.DEBUG_CLIENT) {
			System.out.println(strDebugInfo);
		}
	}
	
	public static void myErrLog(String strDebugInfo){
		if (Configs.DEBUG_SERVER || Configs.DEBUG_CLIENT) {
			System.err.println(strDebugInfo);
		}
	}
	
	public static void myDebugLog(String strDebugTag, String strDebugInfo){
		if (Configs.DEBUG_SERVER || Configs.DEBUG_CLIENT) {
			System.out.println(strDebugTag + " " + strDebugInfo);
		}
	}
	
	public static void myErrLog(String strErrTag, String strDebugInfo){
		if (Configs.DEBUG_SERVER || Configs.DEBUG_CLIENT) {
			System.err.println(strErrTag + " " + strDebugInfo);
		}
	}
	
}
