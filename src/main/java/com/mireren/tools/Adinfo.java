/*
 * Plain holder of an id and a url string, with an empty public constructor.
 */
package com.mireren.tools;

public class Adinfo {
	public Adinfo(){
		
	}
	public String id;
	public String url;
}
