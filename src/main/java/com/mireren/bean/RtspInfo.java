/*
 * Address-and-size value with no setters. It is Serializable so it can travel as an Intent extra,
 * as the player's "RtspInfo" extra does.
 */
package com.mireren.bean;

import java.io.Serializable;

/**
 * An RTSP server to play: its address (an rtsp URL or a bare IP) and the stream's size.
 */
public class RtspInfo implements Serializable {
    private String rtspAddr;
    private int rtspStreamWidth;
    private int rtspStreamheight;

    /**
     * Stores the values as given: the address is not parsed or checked, and the sizes may be any
     * int.
     */
    public RtspInfo(String rtspAddr, int rtspStreamWidth, int rtspStreamheight) {
        this.rtspAddr = rtspAddr;
        this.rtspStreamWidth = rtspStreamWidth;
        this.rtspStreamheight = rtspStreamheight;
    }

    public String getRtspAddr() {
        return rtspAddr;
    }

    public int getRtspStreamWidth() {
        return rtspStreamWidth;
    }

    public int getRtspStreamheight() {
        return rtspStreamheight;
    }
}
