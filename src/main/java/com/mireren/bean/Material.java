/*
 * Adds a primitive file size, zero until set, to the inherited file fields.
 */
package com.mireren.bean;

/**
 * A local video of the MediaStore: a file entry with its size.
 */
public class Material extends FilterFileEntity {
    private long fileSize;

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
