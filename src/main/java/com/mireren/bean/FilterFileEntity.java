/*
 * Plain mutable holder for one found file. The setters store values as given, with no checks, and
 * only title, filePath and time have getters.
 */
package com.mireren.bean;

/**
 * A file found on the device: its name, path, type and times.
 */
public class FilterFileEntity {
    private String title;
    private String logo;
    private String filePath;
    private boolean checked;
    private int fileType;
    /**
     * Boxed Long, so it stays null until setUploadedSize is called.
     */
    private Long uploadedSize;
    /**
     * timeStamps and time are separate strings, and setting one leaves the other unchanged.
     */
    private String timeStamps;
    private String time;
    /**
     * Public with no accessors, so callers read and write it directly; it is false by default.
     */
    public boolean isSort;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setUploadedSize(Long uploadedSize) {
        this.uploadedSize = uploadedSize;
    }

    public void setTimeStamps(String timeStamps) {
        this.timeStamps = timeStamps;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
