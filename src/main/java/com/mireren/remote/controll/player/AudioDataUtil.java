/*
 * Decodes one Speex frame into a short PCM buffer sized by the shared Speex instance's frame size,
 * returning the whole buffer whatever count decode reports; free closes that shared instance.
 */
package com.mireren.remote.controll.player;

import android.util.Log;

import com.jd.wly.intercom.audio.Speex;

public class AudioDataUtil {
	private static  int encodedFrameSize=28;
	private static int decFrameSize=160;
	private static int encFrameSize=160;
	
	public static short[] spx2raw(byte[] data) {
		short[] tmp=new short[Speex.getInstance().getFrameSize()];
		int decsize= Speex.getInstance().decode(data, tmp, data.length);
		Log.v("0000000000"," "+decsize);
		return tmp;

	}
	public static void free(){

		Speex.getInstance().close();
	}

}
