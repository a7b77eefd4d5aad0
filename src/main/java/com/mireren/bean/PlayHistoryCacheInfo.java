/*
 * Public fields with no checks; being Serializable, an entry can pass through Java object streams.
 */
package com.mireren.bean;

import java.io.Serializable;

/**
 * One played address in the play history.
 */
public class PlayHistoryCacheInfo implements Serializable {
    public String title;
    public String url;
    public String time;
}
