package com.download.progress.callback;

/**
 * Receives a screen download's progress in percent, its failure and its pause.
 */
public interface ProgressReceiver {
    void onProgressChanged(int value);

    void onDownloadFailed();

    /**
     * Kept apart from onDownloadFailed, so a pause is not reported as a failure.
     */
    void onDownloadPaused();
}
