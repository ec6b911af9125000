/*
 * Carries one download's state as an EventBus event. The downloading code fills it through setters
 * and posts it, and subscribers such as BackgroundJobsTest.onDownload read the package and
 * downloadStatus. It has no behavior of its own, so every field is only as current as the last
 * post.
 */
package com.evrirel.store.model;

/**
 * State of an app download, posted on EventBus. downloadStatus: 0 failed, 1 done, 2 running;
 * progress runs from 0 to 1.
 */
public class DownloadInfo {
    private String name;
    private String filePath;
    private String pkgName;
    private int downloadStatus;
    private int versioncode;
    private String url;
    private int essential;
    /**
     * A fraction rather than a percent, so a screen showing percent multiplies by 100: 0.25 shows
     * as 25.
     */
    private float progress;
    private int installStatus;
    /**
     * Byte counts of the whole file and of what has arrived so far. Both are long, so sizes above
     * 2 GiB fit.
     */
    private long fileSize;
    private long currentFileSize;
    /**
     * A long, as DownloadManager request ids are. This class gives it a getter but no setter.
     */
    private long downloadid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setVersioncode(int versioncode) {
        this.versioncode = versioncode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEssential(int essential) {
        this.essential = essential;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public long getDownloadid() {
        return downloadid;
    }
}
