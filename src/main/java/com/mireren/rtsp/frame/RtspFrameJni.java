/*
 * Loads the GetRtspFrame native library at class load and declares its native entry points.
 */
package com.mireren.rtsp.frame;

public  class RtspFrameJni{
    static{
        System.loadLibrary("GetRtspFrame");
    }
    public native void start();
    public native void stop();
    public native void init(int h264or265,String path);
    public native byte[] getFrame();//获取帧数据
}
