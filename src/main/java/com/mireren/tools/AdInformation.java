/*
 * Serializable holder that RemoteTools.mJsonXml fills from each entry of the ad array.
 */
package com.mireren.tools;

import java.io.Serializable;

public class AdInformation implements Serializable {
	public String title;
	public String url;
	public String url2;
	public String id; 
}
