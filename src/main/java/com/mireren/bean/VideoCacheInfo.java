package com.mireren.bean;

/**
 * A cached local video; only named as a list's type.
 */
public class VideoCacheInfo {
}
