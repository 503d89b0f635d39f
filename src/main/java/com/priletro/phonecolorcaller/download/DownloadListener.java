package com.priletro.phonecolorcaller.download;

/**
 * Events of one download, delivered on the main thread.
 */
public interface DownloadListener {
    void onStarted();

    void onConnecting();

    /**
     * totalBytes is -1 when the server sends no usable Content-Length.
     */
    void onConnected(long totalBytes, boolean isRangeSupport);

    void onProgress(long downloadedBytes, long totalBytes, int progress);

    void onCompleted();

    void onPaused();

    void onCanceled();

    void onFailed(DownloadException e);
}
