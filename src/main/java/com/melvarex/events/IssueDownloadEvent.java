/*
 * Holds one content id, a download state from the nested enum and a progress value; progress
 * starts at 0 and changes only through setProgress, while the id and state are fixed at
 * construction.
 */
package com.melvarex.events;

public class IssueDownloadEvent {
    private String contentId;
    private DownloadState downloadState;
    private int progress;

    public IssueDownloadEvent(String contentId, DownloadState downloadState) {
        this.contentId = contentId;
        this.downloadState = downloadState;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public String getIssueContentId() {
        return contentId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public enum DownloadState {
        PENDING,STARTED, RUNNING, SUCCESSFUL, PAUSED, DOWNLOAD_CANCELLED, PENDING_CANCELLED, FAILED
    }

}
